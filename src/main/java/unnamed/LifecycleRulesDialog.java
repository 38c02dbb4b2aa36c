/*
 * Shows, as a modal dialog, the lifecycle rules of one storage bucket in a table. Adding, editing
 * and deleting change only the in-memory LifecycleConfig held by the table model. The rules are
 * fetched on a background thread that starts during construction and replaces the model's config
 * when a result arrives. Any edit marks the dialog modified and enables Save. Save writes the
 * whole config back on another background thread and closes the dialog on success. Close asks for
 * confirmation while edits are unsaved.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;

import org.jets3t.service.model.LifecycleConfig;

public final class LifecycleRulesDialog extends JDialog {
    /**
     * Passed to Platform.openUrl by the help button. It is public, static and non-final, so its
     * value is whatever it holds at the moment of the click.
     */
    public static String URL_HELP = "";

    /**
     * The client is the view handed to RemoteSession.open for both loading and saving. The bucket
     * supplies both the path shown in the header and the target of the session calls.
     */
    public LifecycleRulesDialog(Frame frame, ContentView client, FtpFile bucket) {
        super(frame, Translations.getMessage("Lifecycle Rules"), true);
        this.bucket = bucket;
        this.client = client;
        final LifecycleRulesDialog dialog = this;
        this.contentPanel = new JPanel();
        this.headerPanel = new JPanel();
        this.descriptionPanel = new JPanel();
        this.lifecycleRulesLabel = new JLabel();
        this.descriptionArea = new WrappedTextArea();
        this.separator = new JSeparator();
        this.tablePanel = new JPanel();
        this.headLabel = new JLabel();
        this.tableScrollPane = new JScrollPane();
        this.rulesTable = new JTable();
        this.southPanel = new JPanel();
        this.editButtonsPanel = new JPanel();
        this.addButton = new JButton();
        this.editButton = new JButton();
        this.deleteButton = new JButton();
        this.actionPanel = new JPanel();
        this.saveButton = new JButton();
        this.closeButton = new JButton();
        this.helpButton = new JButton();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        this.contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10,
                10));
        this.contentPanel.setLayout(new BorderLayout());

        this.headerPanel.setLayout(new BorderLayout());

        this.descriptionPanel.setLayout(new BorderLayout());

        this.lifecycleRulesLabel.setFont(new Font("Lucida Grande", Font.BOLD,
                13));
        ResourceBundle bundle1 = ResourceBundle.getBundle("resources/bundle/strings");
        this.lifecycleRulesLabel.setText(bundle1.getString("Lifecycle_Rules"));
        this.descriptionPanel.add(this.lifecycleRulesLabel, BorderLayout.NORTH);

        this.descriptionArea.setColumns(20);
        this.descriptionArea.setRows(4);
        this.descriptionArea.setText(bundle1
                .getString("Bucket_Lifecycle_Rules_Description"));
        this.descriptionPanel.add(this.descriptionArea, BorderLayout.PAGE_END);

        this.headerPanel.add(this.descriptionPanel, BorderLayout.CENTER);
        this.headerPanel.add(this.separator, BorderLayout.SOUTH);

        this.contentPanel.add(this.headerPanel, BorderLayout.NORTH);

        this.tablePanel.setLayout(new BorderLayout());

        this.headLabel.setText("Head");
        this.headLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 5, 3));
        this.tablePanel.add(this.headLabel, BorderLayout.NORTH);

        // The model comes from a field initializer, so it already exists here. Its rules are
        // replaced later by loadRules.
        this.rulesTable.setModel(this.tableModel);

        this.tableScrollPane.setViewportView(this.rulesTable);

        this.tablePanel.add(this.tableScrollPane, BorderLayout.CENTER);

        this.contentPanel.add(this.tablePanel, BorderLayout.CENTER);

        getContentPane().add(this.contentPanel, BorderLayout.CENTER);

        this.southPanel.setLayout(new BorderLayout());

        this.addButton.setText(bundle1.getString("Add"));
        this.addButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                // The template rule has id "rule-" plus the formatted current date, an empty
                // prefix and enabled set to true. It is built on a separate LifecycleConfig, so
                // cancelling the rule dialog leaves the table's rules untouched.
                LifecycleConfig.Rule rule = new LifecycleConfig().newRule("rule-"
                                + DateFormats.formatDate(new Date()), "",
                        Boolean.valueOf(true));
                final LifecycleRuleDialog ruleDialog = new LifecycleRuleDialog(dialog,
                        rule);
                ruleDialog.setVisible(true);
                if (ruleDialog.saved) {
                    LifecycleConfig.Rule edited = ruleDialog.rule;
                    if (edited != null) {
                        // The edited rule is copied into the table's config. Only id, prefix,
                        // enabled, expiration and transition carry over.
                        LifecycleConfig.Rule added = dialog.tableModel.rules.newRule(
                                edited.getId(), edited.getPrefix(), edited.getEnabled());
                        added.setExpiration(edited.getExpiration());
                        added.setTransition(edited.getTransition());
                        dialog.tableModel.fireTableDataChanged();
                        dialog.setModified(true);
                    }
                }
            }
        });
        this.editButtonsPanel.add(this.addButton);

        this.editButton.setText(bundle1.getString("Edit"));
        this.editButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                int r = dialog.rulesTable.getSelectedRow();
                if (r >= 0) {
                    // The view row is used directly as the list index, and no sorter is set on
                    // this table. The rule object itself goes to the rule dialog, so edits apply
                    // in place and a save needs only a table refresh.
                    LifecycleConfig.Rule rule = (LifecycleConfig.Rule) dialog.tableModel.rules.getRules().get(r);
                    final LifecycleRuleDialog ruleDialog = new LifecycleRuleDialog(dialog,
                            rule);
                    ruleDialog.setVisible(true);
                    if (ruleDialog.saved) {
                        dialog.tableModel.fireTableDataChanged();
                        dialog.setModified(true);
                    }
                }
            }
        });
        this.editButtonsPanel.add(this.editButton);

        this.deleteButton.setText(bundle1.getString("Delete"));
        this.deleteButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                int r = dialog.rulesTable.getSelectedRow();
                if (r >= 0) {
                    int confirm = JOptionPane.showConfirmDialog(dialog,
                            Translations.getMessage("Are you sure to delete the rule?"),
                            Translations.getMessage("Confirm Deletion"),
                            JOptionPane.YES_NO_CANCEL_OPTION);
                    // Only YES deletes; NO, CANCEL or closing the prompt keeps the rule.
                    if (confirm == JOptionPane.YES_OPTION) {
                        dialog.tableModel.removeRow(r);
                        dialog.setModified(true);
                    }
                }
            }
        });
        this.editButtonsPanel.add(this.deleteButton);

        this.southPanel.add(this.editButtonsPanel, BorderLayout.WEST);

        this.saveButton.setText(bundle1.getString("Save"));
        // Save stays disabled until setModified runs after the first add, edit or delete.
        this.saveButton.setEnabled(false);
        this.saveButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                final FtpFile b = dialog.bucket;
                // The whole config is sent, not just the changed rules. It is read when Save is
                // clicked, so later edits are not part of this save.
                final LifecycleConfig l = dialog.tableModel.rules;
                // Runs the network call off the event dispatch thread. The progress dialog shows
                // its state while the call runs.
                new Thread(new Runnable() {
                    public void run() {
                        final ProgressDialog pd = new ProgressDialog(dialog,
                                Translations.getMessage("List"),
                                Translations.getMessage("Save"));
                        pd.setExpanded(false, true);
                        DialogUtils.center(pd);
                        pd.setVisible(true);
                        RemoteSession session = RemoteSession.open(b, dialog.client);
                        if (session == null) {
                            return;
                        }
                        try {
                            // On success the progress dialog is closed and this dialog is
                            // disposed. On failure the error is logged into the expanded progress
                            // dialog, and this dialog stays open with the edits kept.
                            session.saveLifecycle(b, l);
                            pd.onFinished(true);
                            pd.cancel();
                            dialog.dispose();
                        } catch (IOException ioe) {
                            pd.log(Translations.getMessage("Error") + ": "
                                    + ioe.getMessage());
                            pd.onFinished(true);
                            pd.setExpanded(true, true);
                        } catch (ServiceException se) {
                            pd.log(Translations.getMessage("Error") + ": "
                                    + se.getMessage());
                            pd.onFinished(true);
                            pd.setExpanded(true, true);
                        } finally {
                            // Runs after both success and failure. When open returns null, the
                            // method returns before the try block, so this cleanup is not reached.
                            session.setView(null);
                            session.close();
                        }
                    }
                }).start();
            }
        });
        this.actionPanel.add(this.saveButton);

        this.closeButton.setText(bundle1.getString("Close"));
        this.closeButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                // With unsaved edits, only YES closes the dialog; otherwise it closes at once.
                if (dialog.modified) {
                    int confirm = JOptionPane
                            .showConfirmDialog(
                                    dialog,
                                    Translations
                                            .getMessage("Lifecycle rule(s) have been modified. Do you want to close the dialog without saving them?"),
                                    Translations.getMessage("Confirm"),
                                    JOptionPane.YES_NO_CANCEL_OPTION);
                    if (confirm == JOptionPane.YES_OPTION) {
                        dialog.dispose();
                    }
                } else {
                    dialog.dispose();
                }
            }
        });
        this.actionPanel.add(this.closeButton);

        this.helpButton.setText(bundle1.getString("help"));
        this.helpButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                Platform.openUrl(URL_HELP);
            }
        });
        this.actionPanel.add(this.helpButton);

        this.southPanel.add(this.actionPanel, BorderLayout.EAST);

        getContentPane().add(this.southPanel, BorderLayout.SOUTH);

        pack();

        // Loading starts after the layout is packed. The fixed size below then replaces the packed
        // size.
        loadRules();

        setSize(700, 600);
        DialogUtils.center(frame, this);
    }

    private void loadRules() {
        RuleCellRenderer renderer = new RuleCellRenderer();
        // The same renderer is registered for the class of each column index from 0 to
        // COL_NAMES.length - 1. Columns that share a class simply register it again.
        for (int i = 0; i < RuleTableModel.COL_NAMES.length; i++) {
            this.rulesTable.setDefaultRenderer(this.rulesTable.getModel()
                    .getColumnClass(i), renderer);
        }
        // The header shows the bucket name taken from the bucket's path.
        String bucketName = S3Session.getBucketName(this.bucket.getPath());
        this.headLabel.setText(Translations.getFormattedMessage(
                "Lifecycle_rules_for_bucket", bucketName));
        final LifecycleRulesDialog dialog = this;
        final FtpFile b = this.bucket;
        final RuleTableModel m = this.tableModel;
        new Thread(new Runnable() {
            public void run() {
                final ProgressDialog pd = new ProgressDialog(dialog,
                        Translations.getMessage("List"),
                        Translations.getMessage("Get Properties"));
                pd.setExpanded(false, true);
                DialogUtils.center(pd);
                pd.setVisible(true);
                RemoteSession session = RemoteSession.open(b, dialog.client);
                if (session == null) {
                    return;
                }
                try {
                    // A null result keeps the model's existing config. A non-null one replaces it
                    // wholesale, and the table is redrawn.
                    LifecycleConfig lifecycle = session.getLifecycle(b);
                    if (lifecycle != null) {
                        m.rules = lifecycle;
                        m.fireTableDataChanged();
                    }
                    pd.onFinished(true);
                    pd.cancel();
                } catch (IOException ioe) {
                    pd.log(Translations.getMessage("Error") + ": "
                            + ioe.getMessage());
                    pd.onFinished(true);
                    pd.setExpanded(true, true);
                } catch (ServiceException se) {
                    pd.log(Translations.getMessage("Error") + ": "
                            + se.getMessage());
                    pd.onFinished(true);
                    pd.setExpanded(true, true);
                } finally {
                    session.setView(null);
                    session.close();
                }
            }
        }).start();
    }

    /**
     * Marks unsaved changes and enables Save. All three callers pass true, and nothing in this
     * class clears the flag, so after the first edit Close always asks for confirmation.
     */
    private void setModified(boolean modified) {
        this.modified = true;
        this.saveButton.setEnabled(true);
    }

    private JButton addButton;
    private JButton closeButton;
    private JButton deleteButton;
    private JButton editButton;
    private JButton helpButton;
    private JButton saveButton;
    private JLabel headLabel;
    private JLabel lifecycleRulesLabel;

    private WrappedTextArea descriptionArea;
    private JPanel southPanel, editButtonsPanel, actionPanel;
    private JPanel contentPanel;
    private JPanel tablePanel;
    private JPanel headerPanel;
    private JPanel descriptionPanel;
    private JScrollPane tableScrollPane;
    private JSeparator separator;
    private JTable rulesTable;

    /**
     * Created when the object is initialised, before the constructor body runs, so setModel and
     * the listeners can use it straight away.
     */
    private RuleTableModel tableModel = new RuleTableModel();

    private FtpFile bucket = null;
    /**
     * Package-private; used only as the view argument when opening remote sessions.
     */
    ContentView client = null;

    /**
     * Read by the Close handler to decide whether to ask for confirmation.
     */
    private boolean modified = false;
}
