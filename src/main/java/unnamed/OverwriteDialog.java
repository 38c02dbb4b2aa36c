package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Modal dialog that asks how to resolve either a name clash of a transfer job or clashing metadata
 * keys of one file. It returns the decision through result and choice. Rules stored on a handler
 * can answer in the user's place and close it without a click.
 */
public class OverwriteDialog extends JDialog {

    /**
     * The logger also serves as the class-wide monitor that openSingle and openConflicts hold.
     */
    private static final Log logger = LogFactory.getLog(OverwriteDialog.class);

    private TransferJob queueItem = null;
    private FileEntry sourceFile = null;
    private FileEntry targetFile = null;

    /**
     * Stays CANCEL_OPTION when the dialog is cancelled or closed from the title bar. It becomes
     * OK_OPTION whenever a button other than cancel or a stored rule decides.
     */
    public int result = JOptionPane.CANCEL_OPTION;
    /**
     * Codes used throughout are 1 overwrite, 2 skip, 3 resume and 4 rename, with -1 until a single
     * choice is made. The "All" buttons pass their code to a handler instead of writing it here.
     */
    public int choice = -1;

    /**
     * Only changes the size description and keeps both resume buttons disabled.
     */
    private boolean asciiType = false;

    /**
     * The dialog is modal, so setVisible blocks until it is disposed. The caller gets the instance
     * back only after it has closed and reads result and choice from it.
     */
    public static OverwriteDialog openSingle(TransferJob queueItem, boolean asciiType) {
        OverwriteDialog instance = null;
        // Holding the class-wide lock while the modal dialog is open makes concurrent callers
        // wait, so these factories show at most one dialog at a time.
        synchronized (logger) {
            instance = new OverwriteDialog(queueItem, asciiType);
            instance.setVisible(true);
        }
        return instance;
    }

    /**
     * Same blocking and locking contract as openSingle, used for metadata clashes of a single
     * file.
     */
    public static OverwriteDialog openConflicts(FileEntry targetFile, Map sourceMetadata, Map targetMetadata) {
        OverwriteDialog instance = null;
        synchronized (logger) {
            instance = new OverwriteDialog(targetFile, sourceMetadata, targetMetadata);
            instance.setVisible(true);
        }
        return instance;
    }

    /**
     *  This constructor checks for file name duplications.
     *  If conflict is found, ask user to make a decision for overwriting.
     */
    private OverwriteDialog(TransferJob queueItem, boolean asciiType) {
        super(AppResources.getInstance().mainFrame, Translations.getMessage("Site Overwrite Rules"), true);
        this.queueItem = queueItem;
        this.asciiType = asciiType;
        // A null job leaves the dialog unbuilt, with no layout, no size and no polling thread.
        if (queueItem == null) {
            logger.error("The input item is null!");
            return;
        }
        // pollResult and showComparison read these copies, while the button listeners read
        // queueItem.source and queueItem.target directly.
        sourceFile = queueItem.source;
        targetFile = queueItem.target;

        // A failure while building or filling the dialog is only logged, and sizing and polling
        // still go ahead.
        try {
            buildUi();
            showComparison();
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        // Resize and center the dialog
        setSize(650, 300);
        // The fixed size replaces the one pack() computed from placeholder texts. Centering comes
        // after it so the final size is the one centered.
        DialogUtils.center(AppResources.getInstance().mainFrame, this);

        // Poll the overwrite rules once a second while the dialog is visible
        new Thread(new Runnable() {
            // Lives only while the dialog is visible and ends on interruption.
            public void run() {
                // Waiting on this lock for 1000 ms acts as a one-second pause between polls.
                String lock = "";
                synchronized (lock) {
                    try {
                        // The constructor returns before the factory calls setVisible. Without
                        // this first pause, isVisible() would still read false and the loop would
                        // end at once.
                        lock.wait(1000);
                        while (isVisible()) {
                            // May dispose the dialog, which ends the loop on the next check.
                            pollResult();
                            lock.wait(1000);
                        }
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }

    /**
     * Instance field initializers run after the super call and before the rest of each constructor
     * body. So conflictKeys is already an empty list, and conflictIndex zero, when showConflicts
     * runs.
     */
    List conflictKeys = new ArrayList();
    int conflictIndex = 0;
    /**
     * Set only by the metadata constructor and null in the transfer-job case.
     */
    Map sourceMetadata = null;
    Map targetMetadata = null;

    /**
     *  This constructor checks for metadata duplications.
     *  If conflict is found, ask user to make a decision for overwriting.
     */
    private OverwriteDialog(FileEntry item, Map sourceMetadata, Map targetMetadata) {
        // queueItem stays null in this mode, and that null is how the listeners and pollResult
        // pick the metadata branch. targetFile also stays null.
        super(AppResources.getInstance().mainFrame, Translations.getMessage("Site Overwrite Rules"), true);
        sourceFile = item;
        this.sourceMetadata = sourceMetadata;
        this.targetMetadata = targetMetadata;
        // Any missing input disposes the dialog without building it.
        if (sourceFile == null || sourceMetadata == null || targetMetadata == null) {
            dispose();
            return;
        }

        try {
            buildUi();
            // showConflicts disposes the dialog when the two maps share no key. Sizing and the
            // polling thread still follow.
            showConflicts();
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        // Resize and center the dialog
        setSize(650, 300);
        DialogUtils.center(AppResources.getInstance().mainFrame, this);

        // Poll the overwrite rules once a second while the dialog is visible
        new Thread(new Runnable() {
            public void run() {
                String lock = "";
                synchronized (lock) {
                    try {
                        lock.wait(1000);
                        while (isVisible()) {
                            pollResult();
                            lock.wait(1000);
                        }
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }

    private JLabel connectionLabel;
    private JButton cancelButton;
    private JButton configureButton;
    private JButton overwriteButton;
    private JButton overwriteAllButton;
    private JButton renameButton;
    private JButton resumeButton;
    private JButton resumeAllButton;
    private JButton skipButton;
    private JButton skipAllButton;
    private JLabel conditionLabel;
    private JLabel existingSizeLabel;
    private JLabel directionLabel;
    private JPanel panel;
    private JLabel questionLabel;
    private JLabel sourceFileLabel;
    private JLabel targetFileLabel;
    private JLabel messageLabel;
    /**
     * Lays out a four-column grid. Row 0 holds the message, row 1 the size caption and condition,
     * and rows 2 to 6 the question, target, direction, connection and source lines. Rows 7 and 8
     * hold the action buttons, with Configure at column 3 of row 6. Texts set here are
     * placeholders that showComparison or showConflicts replace.
     */
    private void buildUi() {
        panel = new JPanel();
        messageLabel = new JLabel();
        conditionLabel = new JLabel();
        questionLabel = new JLabel();
        targetFileLabel = new JLabel();
        connectionLabel = new JLabel();
        sourceFileLabel = new JLabel();
        overwriteButton = new JButton();
        overwriteAllButton = new JButton();
        resumeButton = new JButton();
        resumeAllButton = new JButton();
        skipButton = new JButton();
        skipAllButton = new JButton();
        renameButton = new JButton();
        cancelButton = new JButton();
        existingSizeLabel = new JLabel();
        configureButton = new JButton();
        directionLabel = new JLabel();

        // Closing from the title bar disposes without touching result, so it reads as
        // CANCEL_OPTION.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        panel.setLayout(new GridBagLayout());

        messageLabel.setText("<html>The folder already contains a file named \"1234567890123456789012345678901234567890\"</html>");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 6, 3, 6);
        panel.add(messageLabel, gridBagConstraints);

        conditionLabel.setText("jLabelCondition");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 6, 3, 6);
        panel.add(conditionLabel, gridBagConstraints);

        questionLabel.setText("questionLabel");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 6, 3, 6);
        panel.add(questionLabel, gridBagConstraints);

        targetFileLabel.setText("targetFileLabel");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 6, 3, 6);
        panel.add(targetFileLabel, gridBagConstraints);

        connectionLabel.setText("connectionLabel");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 6, 3, 6);
        panel.add(connectionLabel, gridBagConstraints);

        sourceFileLabel.setText("sourFileLabel");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 6, 3, 6);
        panel.add(sourceFileLabel, gridBagConstraints);

        // The bundle must define every key read below, or getString throws
        // MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        overwriteButton.setText(bundle.getString("Overwrite"));
        overwriteButton.setMinimumSize(new Dimension(100, 23));
        overwriteButton.setPreferredSize(new Dimension(140, 23));
        // Every button gets this same listener body, which dispatches on the event source. The
        // branch taken depends on the pressed button, not on the button the listener is attached
        // to. The local result declared below shadows the field, which is why the field is written
        // through OverwriteDialog.this.
        overwriteButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent event) {
				final JButton button = (JButton)event.getSource();
				// A null queueItem marks metadata mode, where handlers come from
				// resolveHandler(8), the source file's site.
				if (queueItem == null) {
					// In the case of conflict of metadata

					// In case of overwrite
					if (button == overwriteButton) {
						// Resume and rename have no case in this branch, and showConflicts
						// disables both buttons.
						choice = 1;
					}

					// In case of skip
					else if (button == skipButton) {
						choice = 2;
					}

					// In case of overwrite all
					else if (button == overwriteAllButton) {
						// Passes the rule to the handler and leaves choice as it was, yet the
						// dialog still closes with OK_OPTION.
						resolveHandler(8).apply(1);
					}

					// In case of skip all
					else if (button == skipAllButton) {
						resolveHandler(8).apply(2);
					}

					// In case of cancel
					else if (button == cancelButton) {
						// Returns before result is set, so it stays CANCEL_OPTION.
						dispose();
						return;
					}
				} else {
					// In case of conflict of file names

					// Get the direction of data transfer
					short direction = queueItem.getJobDirection();

					// Compare the file sizes of source and target files
					int result = AppResources.compareSizes(queueItem.source.getSize(), queueItem.target.getSize());

					// In case of overwrite
					if (button == overwriteButton) {
						choice = 1;
					}

					// In case of resume
					else if (button == resumeButton) {
						choice = 3;
					}

					// In case of rename
					else if (button == renameButton) {
						choice = 4;
					}

					// In case of skip
					else if (button == skipButton) {
						choice = 2;
					}

					// In case of overwrite all
					else if (button == overwriteAllButton) {
						// The handler for this job's direction receives the rule. pollResult later
						// asks that same handler with the same size comparison and direction,
						// which lets a stored rule answer later dialogs.
						resolveHandler(direction).apply(result, direction, 1);
					}

					// In case of resume all
					else if (button == resumeAllButton) {
						resolveHandler(direction).apply(result, direction, 3);
					}

					// In case of skip all
					else if (button == skipAllButton) {
						resolveHandler(direction).apply(result, direction, 2);
					}

					// In case of cancel
					else if (button == cancelButton) {
						dispose();
						return;
					}
				}

				// Dispose the dialog
				OverwriteDialog.this.result = JOptionPane.OK_OPTION;
				// Reached for every button except cancel, after result was set to OK_OPTION.
				dispose();
			}
		});

        // Buttons sit in rows 7 and 8: column 0 overwrite, 1 resume, 2 skip, and 3 rename above
        // cancel.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        panel.add(overwriteButton, gridBagConstraints);

        overwriteAllButton.setText(bundle.getString("Overwrite_All"));
        overwriteAllButton.setMinimumSize(new Dimension(100, 23));
        overwriteAllButton.setPreferredSize(new Dimension(140, 23));
        // This and the following button listeners repeat the overwrite button's body, so a change
        // to the dispatch has to be made in every copy.
        overwriteAllButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent event) {
				final JButton button = (JButton)event.getSource();
				if (queueItem == null) {
					// In the case of conflict of metadata

					// In case of overwrite
					if (button == overwriteButton) {
						choice = 1;
					}

					// In case of skip
					else if (button == skipButton) {
						choice = 2;
					}

					// In case of overwrite all
					else if (button == overwriteAllButton) {
						resolveHandler(8).apply(1);
					}

					// In case of skip all
					else if (button == skipAllButton) {
						resolveHandler(8).apply(2);
					}

					// In case of cancel
					else if (button == cancelButton) {
						dispose();
						return;
					}
				} else {
					// In case of conflict of file names

					// Get the direction of data transfer
					short direction = queueItem.getJobDirection();

					// Compare the file sizes of source and target files
					int result = AppResources.compareSizes(queueItem.source.getSize(), queueItem.target.getSize());

					// In case of overwrite
					if (button == overwriteButton) {
						choice = 1;
					}

					// In case of resume
					else if (button == resumeButton) {
						choice = 3;
					}

					// In case of rename
					else if (button == renameButton) {
						choice = 4;
					}

					// In case of skip
					else if (button == skipButton) {
						choice = 2;
					}

					// In case of overwrite all
					else if (button == overwriteAllButton) {
						resolveHandler(direction).apply(result, direction, 1);
					}

					// In case of resume all
					else if (button == resumeAllButton) {
						resolveHandler(direction).apply(result, direction, 3);
					}

					// In case of skip all
					else if (button == skipAllButton) {
						resolveHandler(direction).apply(result, direction, 2);
					}

					// In case of cancel
					else if (button == cancelButton) {
						dispose();
						return;
					}
				}

				// Dispose the dialog
				OverwriteDialog.this.result = JOptionPane.OK_OPTION;
				dispose();
			}
		});

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        panel.add(overwriteAllButton, gridBagConstraints);

        resumeButton.setText(bundle.getString("Resume"));
        resumeButton.setMinimumSize(new Dimension(100, 23));
        resumeButton.setPreferredSize(new Dimension(140, 23));
        resumeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent event) {
				final JButton button = (JButton)event.getSource();
				if (queueItem == null) {
					// In the case of conflict of metadata

					// In case of overwrite
					if (button == overwriteButton) {
						choice = 1;
					}

					// In case of skip
					else if (button == skipButton) {
						choice = 2;
					}

					// In case of overwrite all
					else if (button == overwriteAllButton) {
						resolveHandler(8).apply(1);
					}

					// In case of skip all
					else if (button == skipAllButton) {
						resolveHandler(8).apply(2);
					}

					// In case of cancel
					else if (button == cancelButton) {
						dispose();
						return;
					}
				} else {
					// In case of conflict of file names

					// Get the direction of data transfer
					short direction = queueItem.getJobDirection();

					// Compare the file sizes of source and target files
					int result = AppResources.compareSizes(queueItem.source.getSize(), queueItem.target.getSize());

					// In case of overwrite
					if (button == overwriteButton) {
						choice = 1;
					}

					// In case of resume
					else if (button == resumeButton) {
						choice = 3;
					}

					// In case of rename
					else if (button == renameButton) {
						choice = 4;
					}

					// In case of skip
					else if (button == skipButton) {
						choice = 2;
					}

					// In case of overwrite all
					else if (button == overwriteAllButton) {
						resolveHandler(direction).apply(result, direction, 1);
					}

					// In case of resume all
					else if (button == resumeAllButton) {
						resolveHandler(direction).apply(result, direction, 3);
					}

					// In case of skip all
					else if (button == skipAllButton) {
						resolveHandler(direction).apply(result, direction, 2);
					}

					// In case of cancel
					else if (button == cancelButton) {
						dispose();
						return;
					}
				}

				// Dispose the dialog
				OverwriteDialog.this.result = JOptionPane.OK_OPTION;
				dispose();
			}
		});

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        panel.add(resumeButton, gridBagConstraints);

        resumeAllButton.setText(bundle.getString("Resume_All"));
        resumeAllButton.setMinimumSize(new Dimension(100, 23));
        resumeAllButton.setPreferredSize(new Dimension(140, 23));
        resumeAllButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent event) {
				final JButton button = (JButton)event.getSource();
				if (queueItem == null) {
					// In the case of conflict of metadata

					// In case of overwrite
					if (button == overwriteButton) {
						choice = 1;
					}

					// In case of skip
					else if (button == skipButton) {
						choice = 2;
					}

					// In case of overwrite all
					else if (button == overwriteAllButton) {
						resolveHandler(8).apply(1);
					}

					// In case of skip all
					else if (button == skipAllButton) {
						resolveHandler(8).apply(2);
					}

					// In case of cancel
					else if (button == cancelButton) {
						dispose();
						return;
					}
				} else {
					// In case of conflict of file names

					// Get the direction of data transfer
					short direction = queueItem.getJobDirection();

					// Compare the file sizes of source and target files
					int result = AppResources.compareSizes(queueItem.source.getSize(), queueItem.target.getSize());

					// In case of overwrite
					if (button == overwriteButton) {
						choice = 1;
					}

					// In case of resume
					else if (button == resumeButton) {
						choice = 3;
					}

					// In case of rename
					else if (button == renameButton) {
						choice = 4;
					}

					// In case of skip
					else if (button == skipButton) {
						choice = 2;
					}

					// In case of overwrite all
					else if (button == overwriteAllButton) {
						resolveHandler(direction).apply(result, direction, 1);
					}

					// In case of resume all
					else if (button == resumeAllButton) {
						resolveHandler(direction).apply(result, direction, 3);
					}

					// In case of skip all
					else if (button == skipAllButton) {
						resolveHandler(direction).apply(result, direction, 2);
					}

					// In case of cancel
					else if (button == cancelButton) {
						dispose();
						return;
					}
				}

				// Dispose the dialog
				OverwriteDialog.this.result = JOptionPane.OK_OPTION;
				dispose();
			}
		});

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        panel.add(resumeAllButton, gridBagConstraints);

        skipButton.setText(bundle.getString("Skip"));
        skipButton.setMinimumSize(new Dimension(100, 23));
        skipButton.setPreferredSize(new Dimension(140, 23));
        skipButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent event) {
				final JButton button = (JButton)event.getSource();
				if (queueItem == null) {
					// In the case of conflict of metadata

					// In case of overwrite
					if (button == overwriteButton) {
						choice = 1;
					}

					// In case of skip
					else if (button == skipButton) {
						choice = 2;
					}

					// In case of overwrite all
					else if (button == overwriteAllButton) {
						resolveHandler(8).apply(1);
					}

					// In case of skip all
					else if (button == skipAllButton) {
						resolveHandler(8).apply(2);
					}

					// In case of cancel
					else if (button == cancelButton) {
						dispose();
						return;
					}
				} else {
					// In case of conflict of file names

					// Get the direction of data transfer
					short direction = queueItem.getJobDirection();

					// Compare the file sizes of source and target files
					int result = AppResources.compareSizes(queueItem.source.getSize(), queueItem.target.getSize());

					// In case of overwrite
					if (button == overwriteButton) {
						choice = 1;
					}

					// In case of resume
					else if (button == resumeButton) {
						choice = 3;
					}

					// In case of rename
					else if (button == renameButton) {
						choice = 4;
					}

					// In case of skip
					else if (button == skipButton) {
						choice = 2;
					}

					// In case of overwrite all
					else if (button == overwriteAllButton) {
						resolveHandler(direction).apply(result, direction, 1);
					}

					// In case of resume all
					else if (button == resumeAllButton) {
						resolveHandler(direction).apply(result, direction, 3);
					}

					// In case of skip all
					else if (button == skipAllButton) {
						resolveHandler(direction).apply(result, direction, 2);
					}

					// In case of cancel
					else if (button == cancelButton) {
						dispose();
						return;
					}
				}

				// Dispose the dialog
				OverwriteDialog.this.result = JOptionPane.OK_OPTION;
				dispose();
			}
		});

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        panel.add(skipButton, gridBagConstraints);

        skipAllButton.setText(bundle.getString("Skip_All"));
        skipAllButton.setMinimumSize(new Dimension(100, 23));
        skipAllButton.setPreferredSize(new Dimension(140, 23));
        skipAllButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent event) {
				final JButton button = (JButton)event.getSource();
				if (queueItem == null) {
					// In the case of conflict of metadata

					// In case of overwrite
					if (button == overwriteButton) {
						choice = 1;
					}

					// In case of skip
					else if (button == skipButton) {
						choice = 2;
					}

					// In case of overwrite all
					else if (button == overwriteAllButton) {
						resolveHandler(8).apply(1);
					}

					// In case of skip all
					else if (button == skipAllButton) {
						resolveHandler(8).apply(2);
					}

					// In case of cancel
					else if (button == cancelButton) {
						dispose();
						return;
					}
				} else {
					// In case of conflict of file names

					// Get the direction of data transfer
					short direction = queueItem.getJobDirection();

					// Compare the file sizes of source and target files
					int result = AppResources.compareSizes(queueItem.source.getSize(), queueItem.target.getSize());

					// In case of overwrite
					if (button == overwriteButton) {
						choice = 1;
					}

					// In case of resume
					else if (button == resumeButton) {
						choice = 3;
					}

					// In case of rename
					else if (button == renameButton) {
						choice = 4;
					}

					// In case of skip
					else if (button == skipButton) {
						choice = 2;
					}

					// In case of overwrite all
					else if (button == overwriteAllButton) {
						resolveHandler(direction).apply(result, direction, 1);
					}

					// In case of resume all
					else if (button == resumeAllButton) {
						resolveHandler(direction).apply(result, direction, 3);
					}

					// In case of skip all
					else if (button == skipAllButton) {
						resolveHandler(direction).apply(result, direction, 2);
					}

					// In case of cancel
					else if (button == cancelButton) {
						dispose();
						return;
					}
				}

				// Dispose the dialog
				OverwriteDialog.this.result = JOptionPane.OK_OPTION;
				dispose();
			}
		});

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        panel.add(skipAllButton, gridBagConstraints);

        renameButton.setText(bundle.getString("Rename"));
        renameButton.setMinimumSize(new Dimension(100, 23));
        renameButton.setPreferredSize(new Dimension(140, 23));
        renameButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent event) {
				final JButton button = (JButton)event.getSource();
				if (queueItem == null) {
					// In the case of conflict of metadata

					// In case of overwrite
					if (button == overwriteButton) {
						choice = 1;
					}

					// In case of skip
					else if (button == skipButton) {
						choice = 2;
					}

					// In case of overwrite all
					else if (button == overwriteAllButton) {
						resolveHandler(8).apply(1);
					}

					// In case of skip all
					else if (button == skipAllButton) {
						resolveHandler(8).apply(2);
					}

					// In case of cancel
					else if (button == cancelButton) {
						dispose();
						return;
					}
				} else {
					// In case of conflict of file names

					// Get the direction of data transfer
					short direction = queueItem.getJobDirection();

					// Compare the file sizes of source and target files
					int result = AppResources.compareSizes(queueItem.source.getSize(), queueItem.target.getSize());

					// In case of overwrite
					if (button == overwriteButton) {
						choice = 1;
					}

					// In case of resume
					else if (button == resumeButton) {
						choice = 3;
					}

					// In case of rename
					else if (button == renameButton) {
						choice = 4;
					}

					// In case of skip
					else if (button == skipButton) {
						choice = 2;
					}

					// In case of overwrite all
					else if (button == overwriteAllButton) {
						resolveHandler(direction).apply(result, direction, 1);
					}

					// In case of resume all
					else if (button == resumeAllButton) {
						resolveHandler(direction).apply(result, direction, 3);
					}

					// In case of skip all
					else if (button == skipAllButton) {
						resolveHandler(direction).apply(result, direction, 2);
					}

					// In case of cancel
					else if (button == cancelButton) {
						dispose();
						return;
					}
				}

				// Dispose the dialog
				OverwriteDialog.this.result = JOptionPane.OK_OPTION;
				dispose();
			}
		});

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        panel.add(renameButton, gridBagConstraints);

        cancelButton.setText(bundle.getString("cancel"));
        cancelButton.setMinimumSize(new Dimension(100, 23));
        cancelButton.setPreferredSize(new Dimension(140, 23));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent event) {
				final JButton button = (JButton)event.getSource();
				if (queueItem == null) {
					// In the case of conflict of metadata

					// In case of overwrite
					if (button == overwriteButton) {
						choice = 1;
					}

					// In case of skip
					else if (button == skipButton) {
						choice = 2;
					}

					// In case of overwrite all
					else if (button == overwriteAllButton) {
						resolveHandler(8).apply(1);
					}

					// In case of skip all
					else if (button == skipAllButton) {
						resolveHandler(8).apply(2);
					}

					// In case of cancel
					else if (button == cancelButton) {
						dispose();
						return;
					}
				} else {
					// In case of conflict of file names

					// Get the direction of data transfer
					short direction = queueItem.getJobDirection();

					// Compare the file sizes of source and target files
					int result = AppResources.compareSizes(queueItem.source.getSize(), queueItem.target.getSize());

					// In case of overwrite
					if (button == overwriteButton) {
						choice = 1;
					}

					// In case of resume
					else if (button == resumeButton) {
						choice = 3;
					}

					// In case of rename
					else if (button == renameButton) {
						choice = 4;
					}

					// In case of skip
					else if (button == skipButton) {
						choice = 2;
					}

					// In case of overwrite all
					else if (button == overwriteAllButton) {
						resolveHandler(direction).apply(result, direction, 1);
					}

					// In case of resume all
					else if (button == resumeAllButton) {
						resolveHandler(direction).apply(result, direction, 3);
					}

					// In case of skip all
					else if (button == skipAllButton) {
						resolveHandler(direction).apply(result, direction, 2);
					}

					// In case of cancel
					else if (button == cancelButton) {
						dispose();
						return;
					}
				}

				// Dispose the dialog
				OverwriteDialog.this.result = JOptionPane.OK_OPTION;
				dispose();
			}
		});

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        panel.add(cancelButton, gridBagConstraints);

        // Row 1, column 0, beside the condition label.
        existingSizeLabel.setText(bundle.getString("Existing_files_size_is"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 6, 3, 6);
        panel.add(existingSizeLabel, gridBagConstraints);

        configureButton.setText(bundle.getString("Configure"));
        configureButton.setMinimumSize(new Dimension(100, 23));
        configureButton.setPreferredSize(new Dimension(140, 23));
        // Lets the user edit the stored overwrite rules, then polls again so that a rule matching
        // now closes the dialog at once.
        configureButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent event) {
				// Get the active site on which we can config the overwrite
				// rules.
				Site site = null;
				if (queueItem == null) {
					site = (Site)resolveHandler(8);
				} else {
					// Direction 2 resolves to HandlerRegistry rather than a site's handler, so
					// site stays null.
					if (queueItem.getJobDirection() != 2) {
						site = (Site)resolveHandler(queueItem.getJobDirection());
					}
				}

				// Open dialog of site overwrite rules
				SiteOverwriteDialog siteOverwriteDialog = new SiteOverwriteDialog(OverwriteDialog.this, true, site);
				DialogUtils.center(AppResources.getInstance().mainFrame, siteOverwriteDialog);
				siteOverwriteDialog.setVisible(true);

				// Save the site options
				if (siteOverwriteDialog.changed) {
					// applyTo and the bookmark save run only when the rules dialog reports a
					// change.
					siteOverwriteDialog.applyTo(site);
					BookmarkStore2.getInstance().save(false);
				}

				// Refresh the result
				pollResult();
			}
		});

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.insets = new Insets(3, 6, 3, 6);
        panel.add(configureButton, gridBagConstraints);

        directionLabel.setIcon(AppResources.arrowUpIcon);
        directionLabel.setText("DirectionalLabel");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 6, 0, 0);
        panel.add(directionLabel, gridBagConstraints);

        getContentPane().add(panel, BorderLayout.CENTER);

        // Sizes to the placeholder texts; both constructors override this with setSize.
        pack();
    }

    /**
     * Called every second by the polling thread and after Configure. A non-zero rule from the
     * handler becomes the choice and closes the dialog with OK_OPTION, while 0 leaves it open.
     */
    public final void pollResult() {
    	int result;
    	if (queueItem == null) {
            // In the case of conflicts of meta data
    		ActionHandler handler = resolveHandler(8);
    		// Metadata rules are looked up without sizes or direction.
    		result = handler.getMetadataRule();
    	} else {
    		// Get the handler on which we can configure the overwrite rules.
    		ActionHandler handler = resolveHandler(queueItem.getJobDirection());
            // Looked up by size comparison and direction on the same handler the "All" buttons
            // write to.
            result = handler.getTransferRule(AppResources.compareSizes(sourceFile.getSize(), targetFile.getSize()), queueItem.getJobDirection());
    	}

    	// Apply the overwrite action
        if (result != 0) {
            choice = result;
            OverwriteDialog.this.result = JOptionPane.OK_OPTION;
            dispose();
            return;
        }
    }

    /**
     * Maps a direction to the object holding its overwrite rules. 0 gives the source file's site,
     * 1 and 3 the target file's site, 2 the HandlerRegistry singleton, and 8 the source file's
     * site in metadata mode. Any other value yields null.
     */
    private ActionHandler resolveHandler(int direction) {
        // Decide on which handler the overwrite rule should be set
        ActionHandler handler = null;
        switch (direction) {
            case 0:
                // For directions 0, 1 and 3 the file on that side must be an FtpFile, or the cast
                // throws ClassCastException.
                handler = ((FtpFile)sourceFile).getSite();
            break;

            case 1:
            case 3:
                handler = ((FtpFile)targetFile).getSite();
            break;

            case 2:
                handler = HandlerRegistry.getInstance();
            break;

            case 8:
                // No cast here, and only sourceFile is read, because metadata mode leaves
                // targetFile null.
                handler = sourceFile.getSite();
            break;
        }

        return handler;
    }

    /**
     * Fills the dialog for metadata clashes, showing one key at a time. A clash is a key present
     * in both maps, and they are listed in targetMetadata's iteration order.
     */
    private void showConflicts() {
        // Collect the conflict keys.
        for (Object key : targetMetadata.keySet()) {
            if (sourceMetadata.containsKey(key)) {
            conflictKeys.add(key);
            }
        }

        // If there is no conflict keys, then exit this dialog immediately
        if (conflictKeys.size() == 0) {
            // No shared key means nothing to ask. The dialog is disposed with result still
            // CANCEL_OPTION and the buttons left as built.
            dispose();
            return;
        }

        // Show the message about the duplicated metadata keys
        messageLabel.setText(Translations.getMessage("Duplicated Metadata key is found in the file named \"" + sourceFile.getName() + "\""));

        // Format the size and modification date of the file
        String description =
            IndexFormatter.formatSize(sourceFile.getSize()) +
            ", " +
            Translations.getMessage("Modified") +
            ": " +
            (sourceFile.getLastModified() == null ? "" :
                GlobalOptions.getInstance().getDateFormat().format(sourceFile.getLastModified()));
        conditionLabel.setText(description);
        questionLabel.setText(Translations.getMessage("Would you like to replace the key"));

        // The first conflict key will be shown in the beginning
        conflictIndex = 0;
        Object key = conflictKeys.get(conflictIndex);
        Object sourceValue = sourceMetadata.get(key);
        Object targetValue = targetMetadata.get(key);
        // targetFileLabel shows the source value and connectionLabel the target value, with
        // directionLabel between them.
        targetFileLabel.setText(key + " = " + sourceValue);
        directionLabel.setText(Translations.getMessage("with the new key?"));
        connectionLabel.setText(key + " = " + targetValue);

        // Detect if it is possible to show more conflict keys
        if (conflictKeys.size() > 1) {
            sourceFileLabel.setText(Translations.getMessage("Show next conflict key ->"));
            // The clickable label to cycle keys is set up only for two or more keys; with one key
            // it is blanked.
            sourceFileLabel.addMouseListener(new MouseListener() {
                public void mouseClicked(MouseEvent e) {
                    // Increase the index to point to the next entry
                    conflictIndex ++;
                    // Wraps around, so with 3 keys the index runs 0, 1, 2, 0 and so on.
                    conflictIndex = conflictIndex % conflictKeys.size();

                    // Show the conflict key in the list by cycle
                    Object key = conflictKeys.get(conflictIndex);
                    Object sourceValue = sourceMetadata.get(key);
                    Object targetValue = targetMetadata.get(key);
                    targetFileLabel.setText(key + " = " + sourceValue);
                    connectionLabel.setText(key + " = " + targetValue);
                }
                public void mousePressed(MouseEvent e) {
                    // Do nothing
                }
                public void mouseReleased(MouseEvent e) {
                    // Do nothing
                }

                public void mouseEntered(MouseEvent e) {
                    sourceFileLabel.setCursor(AppResources.handCursor);
                }
                public void mouseExited(MouseEvent e) {
                    sourceFileLabel.setCursor(AppResources.normalCursor);
                }
            });
        } else {
            sourceFileLabel.setText("");
        }

        // Only overwrite and skip, single or for all, apply to metadata.
        overwriteButton.setEnabled(true);
        overwriteAllButton.setEnabled(true);
        resumeButton.setEnabled(false);
        resumeAllButton.setEnabled(false);
        skipButton.setEnabled(true);
        skipAllButton.setEnabled(true);
        renameButton.setEnabled(false);
    }

    /**
     * Fills the dialog for a name clash of the transfer job. It enables only the actions the
     * protocol permits for this direction and size comparison.
     */
    private void showComparison() {
        directionLabel.setText("");

        // Compare the file sizes of source and target files
        int result = AppResources.compareSizes(queueItem.source.getSize(), queueItem.target.getSize());
        String description = "";
        // compareSizes yields 0, 1 or 2, shown as Smaller, Same and Larger. Any other value leaves
        // only the "." appended below.
        switch (result) {
            case 0:
                description += Translations.getMessage("Smaller");
            break;
            case 2:
                description += Translations.getMessage("Larger");
            break;
            case 1:
                description += Translations.getMessage("Same");
            break;
        }

        // Include the additional information of ASCII type
        if (asciiType) {
            description += " " + Translations.getMessage("with ASCII type");
        }

        // Compose the description of conditions
        description += ".";
        conditionLabel.setText(description);

        // Show the message about the conflicts of file names
        String text = Translations.getMessage("The folder already contains a file named") + " \"" + targetFile.getName() + "\".";
        StringBuffer buffer = new StringBuffer("<html>");
    	// Breaks the message into 80-character pieces separated by <p>, cutting mid-word if
    	// needed. A 170-character text becomes pieces of 80, 80 and 10.
    	while (text.length() > 0) {
    		int rpt = Math.min(80, text.length());
    		buffer.append(text.substring(0, rpt));
    		text = text.substring(rpt);
    		if (text.length() > 0) {
    			buffer.append("<p>");
    		}
    	}
    	buffer.append("</html>");
        messageLabel.setText(buffer.toString());
        questionLabel.setText(Translations.getMessage("Would you like to replace the existing file") + " " + targetFile.getSite().getDisplayName());

        // Format the origin and target file sizes
        sourceFileLabel.setIcon(AppResources.getInstance().getChooserHelper().getIcon(sourceFile));
        sourceFileLabel.setText(
            Translations.getMessage("Size") +
            ": " +
            IndexFormatter.formatSize(sourceFile.getSize()) +
            ", " +
            Translations.getMessage("Modified") +
            ": " +
            (sourceFile.getLastModified()==null?"":
                GlobalOptions.getInstance().getDateFormat().format(sourceFile.getLastModified())));
        connectionLabel.setText(Translations.getMessage("with this one hosted at") + " " + sourceFile.getSite().getDisplayName() + "?");
        targetFileLabel.setIcon(AppResources.getInstance().getChooserHelper().getIcon(targetFile));
        targetFileLabel.setText(
        		Translations.getMessage("Size") + ": " + IndexFormatter.formatSize(targetFile.getSize()) + ", " +
        		Translations.getMessage("Modified") + ": " + (targetFile.getLastModified()==null?"":GlobalOptions.getInstance().getDateFormat().format(targetFile.getLastModified())));

        // Check if the file transfer limitations are imposed by the protocol
        // of sites on which the files are hosted.
        int protocolType = 1;
        // protocolType keeps its default of 1 for direction 2 and any other unlisted direction. It
        // is also reset to 1 whenever the lookup throws, for instance on a null site or one that
        // is not a Site.
        try {
            Site site = null;
            switch (queueItem.getJobDirection()) {
                case 0:
                    site = (Site)queueItem.source.getSite();
                    protocolType = site.protocolType;
                break;
                case 1:
                    site = (Site)queueItem.target.getSite();
                    protocolType = site.protocolType;
                break;
                case 3:
                    site = (Site)queueItem.source.getSite();
                    protocolType = site.protocolType;
                break;
            }
        }
        catch (Exception e) {
            protocolType = 1;
        }

        // Change the available actions of the dialog
        overwriteButton.setEnabled(AppResources.isPermitted(protocolType, queueItem.getJobDirection(), result, 1));
        overwriteAllButton.setEnabled(AppResources.isPermitted(protocolType, queueItem.getJobDirection(), result, 1));
        // Resume is never offered for ASCII transfers, whatever the protocol permits.
        resumeButton.setEnabled(!asciiType && AppResources.isPermitted(protocolType, queueItem.getJobDirection(), result, 3));
        resumeAllButton.setEnabled(!asciiType && AppResources.isPermitted(protocolType, queueItem.getJobDirection(), result, 3));
        skipButton.setEnabled(AppResources.isPermitted(protocolType, queueItem.getJobDirection(), result, 2));
        skipAllButton.setEnabled(AppResources.isPermitted(protocolType, queueItem.getJobDirection(), result, 2));
        // Rename has no "All" counterpart.
        renameButton.setEnabled(AppResources.isPermitted(protocolType, queueItem.getJobDirection(), result, 4));
    }

}
