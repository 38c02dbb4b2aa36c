/*
 * Shows a modal dialog where the user lists remote files, one per line as plain paths or full
 * URLs, picks a site and a local destination directory, and queues those files for download. The
 * constructor builds the layout and wires the listeners. It then prefills the site from the remote
 * panel and the destination from the local panel. The OK handler checks both fields and turns each
 * non-blank line into an FtpFile on the chosen site, whatever host a URL names. It hands the batch
 * to the bookmark tree's enqueue. The dialog closes only when that call does not throw.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddBatchDownloadDialog extends JDialog {
    /**
     * Receives URL parse failures from the OK handler and destination path errors from the prefill
     * step.
     */
    private static Log LOG = LogFactory.getLog(AddBatchDownloadDialog.class);

    /**
     * Every entered path is resolved against this site. It is set by the prefill step or by the
     * site chooser, and OK refuses to go on while it is null.
     */
    private Site site = null;

    /**
     * Used only to prefill the destination field. OK reads the field text, so edits made in the
     * field win over this value.
     */
    private String destinationPath = null;

    public AddBatchDownloadDialog(final JFrame frame) {
        super(frame, ResourceBundle.getBundle("resources/bundle/strings")
                .getString("Add_Batch_Download"), true);
        // Captured so the anonymous listeners below can reach this dialog's private fields.
        final AddBatchDownloadDialog dialog = this;

        this.buttonPanel = new JPanel();
        this.okButton = new JButton();
        this.cancelButton = new JButton();
        this.contentPanel = new JPanel();
        this.filesLabel = new JLabel();
        this.urlScrollPane = new JScrollPane();
        this.urlTextArea = new JTextArea();
        this.destinationPathLabel = new JLabel();
        this.destinationPathField = new JTextField();
        this.browseButton = new JButton();
        this.siteLabel = new JLabel();
        this.siteField = new JTextField();
        this.browseSiteButton = new JButton();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        this.okButton.setText(ResourceBundle.getBundle(
                "resources/bundle/strings").getString("ok"));
        this.okButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                // The site is checked before the path. Each warning returns early and leaves the
                // dialog open with its input intact.
                if (dialog.site == null) {
                    JOptionPane.showMessageDialog(dialog,
                            "The site is not selected", "Warn",
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }

                if (dialog.destinationPathField.getText().trim().equals("")) {
                    JOptionPane.showMessageDialog(dialog,
                            "The download path is not selected", "Warn",
                            JOptionPane.WARNING_MESSAGE);
                    return;
                } else {
                    String urls = dialog.urlTextArea.getText();
                    // Splits only on newline. StringTokenizer skips empty tokens between repeated
                    // newlines, and the trim below removes a trailing carriage return left by CRLF
                    // text.
                    StringTokenizer tokenizer = new StringTokenizer(urls,
                            "\n");
                    List<FtpFile> files = new ArrayList<FtpFile>();
                    while (tokenizer.hasMoreTokens()) {
                        FtpFile file = null;
                        String url = tokenizer.nextToken();
                        url = url.trim();
                        if (!url.equals("")) {
                            int slashIndex = url.indexOf("//");
                            // With no "//", the whole trimmed line is taken as a path on the
                            // selected site, for example "/pub/a.zip".
                            if (slashIndex < 0) {
                                file = FtpFile.ofSite(dialog.site, url);
                            } else {
                                // A full URL: only its path is used, relative to the selected site
                                Site site = new Site();
                                try {
                                    site.parseUrl(url);
                                    file = FtpFile.ofSite(dialog.site,
                                            site.path);
                                } catch (MalformedURLException ue) {
                                    LOG.error(ue);
                                    slashIndex = url.indexOf("/", slashIndex + 2);
                                    if (slashIndex >= 0) {
                                        String path = url.substring(slashIndex);
                                        file = FtpFile.ofSite(dialog.site, path);
                                    } else {
                                        // A URL with no path after the host gives no file. The
                                        // line is dropped and only logged.
                                        LOG.error("cannot find the proper files");
                                    }
                                }
                            }
                            // Lines that yield no file are skipped silently. If no line is usable,
                            // a zero-length array still reaches enqueue.
                            if (file != null) {
                                files.add(file);
                            }
                        }
                    }
                    FtpFile[] fileArray = new FtpFile[files.size()];
                    for (int j = 0; j < files.size(); j++) {
                        fileArray[j] = (FtpFile) files.get(j);
                    }

                    try {
                        AppResources resources = AppResources.getInstance();
                        // The destination is built from the field's current text. Only the file
                        // array and the destination are supplied, and the other arguments are
                        // passed as null, zero or false.
                        resources.bookmarkTree
                                .enqueue(fileArray, null, FileEntry
                                                .fromFile(new File(dialog.destinationPathField
                                                        .getText())), null,
                                        (short) 0, null, false);
                    } catch (UnsupportedOperationException uoe) {
                        // Enqueue failures are shown as a warning in a new source panel. The early
                        // return keeps the dialog open so the user can correct the input.
                        TextPaneLogger transferPanel = AppResources
                                .getInstance().createSourcePanel(null);
                        transferPanel
                                .notifyWarning(uoe
                                        .getMessage());
                        return;
                    } catch (TransferException te) {
                        TextPaneLogger transferPanel = AppResources
                                .getInstance().createSourcePanel(null);
                        transferPanel
                                .notifyWarning(te
                                        .getMessage());
                        return;
                    }
                    // Reached only after enqueue returns normally.
                    dialog.dispose();
                }

            }

        });
        this.buttonPanel.add(this.okButton);

        this.cancelButton.setText(ResourceBundle.getBundle(
                "resources/bundle/strings").getString("cancel"));
        this.cancelButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                dialog.dispose();
            }

        });
        this.buttonPanel.add(this.cancelButton);

        getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);

        this.contentPanel.setLayout(new GridBagLayout());

        this.filesLabel.setText(ResourceBundle.getBundle(
                "resources/bundle/strings").getString("FTP_Files_on_this_site"));
        // Rows 1 to 4 are placed explicitly. The site label, field and button set no grid
        // position, so GridBagLayout puts each one in row 0 at the next free column (0, 1, 2),
        // above the others.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.contentPanel.add(this.filesLabel, gridBagConstraints);

        this.urlScrollPane
                .setPreferredSize(new java.awt.Dimension(164, 150));
        this.urlTextArea.setColumns(20);
        this.urlTextArea.setRows(5);
        this.urlScrollPane.setViewportView(this.urlTextArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.contentPanel.add(this.urlScrollPane, gridBagConstraints);

        this.destinationPathLabel.setText(ResourceBundle.getBundle(
                "resources/bundle/strings").getString("Destination_Path"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.contentPanel.add(this.destinationPathLabel, gridBagConstraints);

        this.destinationPathField
                .setPreferredSize(new java.awt.Dimension(150, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        // The path field spans columns 0 and 1, leaving column 2 for the browse button.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.contentPanel.add(this.destinationPathField, gridBagConstraints);

        this.browseButton.setText("....");
        this.browseButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                // The chooser is created on the first click and then reused. Its starting
                // directory comes from the field only at creation, so later clicks reopen wherever
                // the chooser last was.
                if (dialog.fileChooser == null) {
                    dialog.fileChooser = new FileChooserHelper((byte) 0);
                    if (!dialog.destinationPathField.getText().trim().equals(
                            "")) {
                        dialog.fileChooser.setCurrentDirectory(new File(
                                dialog.destinationPathField.getText()));
                    }
                    dialog.fileChooser
                            .setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                }
                // Used in directories-only mode, so an approved choice is the destination
                // directory itself.
                int r = dialog.fileChooser.showSaveDialog(dialog);
                if (r == JFileChooser.APPROVE_OPTION) {
                    File selectedFile = dialog.fileChooser
                            .getSelectedFile();
                    try {
                        // The canonical path is preferred. If resolving it throws IOException, the
                        // absolute path is used instead.
                        dialog.destinationPathField.setText(selectedFile
                                .getCanonicalPath());
                    } catch (IOException e) {
                        dialog.destinationPathField
                                .setText(selectedFile.getAbsolutePath());
                    }
                }
            }

        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.contentPanel.add(this.browseButton, gridBagConstraints);

        this.siteLabel.setText(ResourceBundle.getBundle(
                "resources/bundle/strings").getString("Site"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.contentPanel.add(this.siteLabel, gridBagConstraints);

        // Read-only: its text changes only through the site chooser or the prefill below, so it
        // always shows the name of dialog.site.
        this.siteField.setEditable(false);
        this.siteField.setPreferredSize(new java.awt.Dimension(130, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.contentPanel.add(this.siteField, gridBagConstraints);

        this.browseSiteButton.setText("...");
        this.browseSiteButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                SelectionDialog selectionDialog = new SelectionDialog(
                        dialog, dialog.site, false);
                selectionDialog.setVisible(true);
                // Only result 0 applies the choice. A null selection leaves the current site
                // unchanged.
                if (selectionDialog.result == 0) {
                    SiteEntry se = selectionDialog.selectionPanel
                            .getSelectedSite();
                    if (se != null) {
                        // The site is looked up by id through AppResources rather than taking the
                        // entry itself, so dialog.site is the application's own Site object.
                        dialog.site = AppResources.getInstance()
                                .findSite(se.getId());
                        dialog.siteField.setText(dialog.site
                                .getName());
                    }
                }
            }

        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.contentPanel.add(this.browseSiteButton, gridBagConstraints);

        getContentPane().add(this.contentPanel, BorderLayout.CENTER);

        pack();
        this.urlTextArea.addMouseListener(new TextPopupListener(this.urlTextArea));

        // The site comes from the remote panel, the destination from the local one
        AppResources resources = AppResources.getInstance();
        // If the active pane is the local browser, the other pane is taken instead. A site is set
        // only when that pane is a RemoteDirectoryPanel with a current directory whose site id is
        // in bookmarkMap. Otherwise site stays null and OK will warn.
        ContentView activeContentView = resources.activeSite;
        if (activeContentView instanceof FileBrowserPanel) {
            activeContentView = resources.getOtherSite();
        }
        if (activeContentView instanceof RemoteDirectoryPanel) {
            RemoteDirectoryPanel panel = (RemoteDirectoryPanel) activeContentView;
            FtpFile dir = (FtpFile) panel.currentDir;
            if (dir != null) {
                String sid = dir.getSite().getId();
                this.site = (Site) resources.bookmarkMap.get(sid);
                if (this.site != null) {
                    this.siteField.setText(this.site.getName());
                }
            }
        }

        // The same swap is mirrored for the local side: if the active pane is remote, the other
        // pane is used as the source of the destination.
        activeContentView = resources.activeSite;
        if (activeContentView instanceof RemoteDirectoryPanel) {
            activeContentView = resources.getOtherSite();
        }
        if (activeContentView instanceof FileBrowserPanel) {
            FileBrowserPanel panel = (FileBrowserPanel) activeContentView;
            FileEntry dir = panel.currentDirectory;
            try {
                // The destination falls back in order: the local pane's current directory, then
                // the global default download path, then the default directory of the
                // application's file chooser. An IOException here is logged and moves on to the
                // fallbacks.
                this.destinationPath = dir.getCanonicalPath();
            } catch (IOException e) {
                LOG.error(e);
            }
            if (this.destinationPath == null) {
                this.destinationPath = GlobalOptions.getInstance()
                        .getDefaultDownloadPath();
                if (this.destinationPath == null) {
                    this.destinationPath = resources.getFileChooser().getFileSystemView()
                            .getDefaultDirectory().getPath();
                }
            }
            if (this.destinationPath != null) {
                this.destinationPathField.setText(this.destinationPath);
            }
        }
        // The fixed size set after pack replaces the packed size. The dialog is then centred on
        // the owner frame.
        setSize(350, 400);
        DialogUtils.center(frame, this);
    }

    private JButton okButton;
    private JButton cancelButton;
    private JPanel buttonPanel;
    private JPanel contentPanel;
    private JScrollPane urlScrollPane;
    private JTextArea urlTextArea;
    private JLabel filesLabel;
    private JLabel destinationPathLabel;
    private JTextField destinationPathField;
    private JButton browseButton;
    private JLabel siteLabel;
    private JTextField siteField;
    private JButton browseSiteButton;

    /**
     * Stays null until the first click on the browse button.
     */
    private FileChooserHelper fileChooser = null;
}
