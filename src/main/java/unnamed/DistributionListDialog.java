/*
 * Shows a modal dialog that lists the account's distributions in a filterable table and lets the
 * user create, edit, delete and refresh them. The constructor builds the widgets, configures the
 * table and starts a background listing thread. The listing and delete threads each open a
 * RemoteSession, report progress through a ProgressDialog, update the shared
 * DistributionTableModel and then close the session. The delivery and status combo boxes and the
 * query field write their selection or text into the model's filter fields and call applyFilters.
 * Bucket names fetched during listing are kept and passed to the create and edit dialogs.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;

import org.jets3t.service.model.cloudfront.Distribution;
import org.jets3t.service.model.cloudfront.S3Origin;

public final class DistributionListDialog extends JDialog
{
    /**
     * Together with accountSettings it is passed to RemoteSession.open and to each
     * DistributionDialog; its path also yields the bucket name for new distributions.
     */
    private FtpFile session = null;
    private FilePanel accountSettings = null;
    
    /**
     * Package-visible so the inner threads and listeners can set its filter fields and items
     * directly; it is created once in the constructor and shared by every thread this dialog
     * starts.
     */
    DistributionTableModel tableModel = null;
    
    /**
     * Bucket names from the last successful listing. It stays null until one completes, and
     * whatever it holds at click time goes to the create and edit dialogs.
     */
    private String[] distributionStatusFilters = null;
    
    /**
     * Translated header texts, in the same order as the COL_ indices below.
     */
    public static final String[] DISTRIBUTION_TABLE_COLUMN_NAMES = { Translations.getMessage("Delivery Method"), Translations.getMessage("Domain Name"), Translations.getMessage("Comments"), Translations.getMessage("Origin"), Translations.getMessage("Status"), Translations.getMessage("Enabled"), Translations.getMessage("Last Modified") };
    
    /**
     * The combo box shows these entries, but only the selected index is copied into the model's
     * deliveryFilter. The model's handling therefore depends on this order.
     */
    public static final String[] DISTRIBUTION_DELIVERY_METHOD = { Translations.getMessage("Any Delivery Method"), Translations.getMessage("Streaming"), Translations.getMessage("Download") };
    
    public static final String[] DISTRIBUTION_STATUS = { Translations.getMessage("Any Status"), Translations.getMessage("Enabled"), Translations.getMessage("Disabled") };
    
    /**
     * Preferred pixel widths in header order. setUpTable indexes this array by model column, so it
     * needs at least as many entries as the model has columns.
     */
    public static final int[] DISTRIBUTION_TABLE_COLUMN_WIDTHS = { 90, 160, 120, 150, 50, 30, 70 };
    
    public static final int COL_DELIVERY_METHOD = 0;
    public static final int COL_DOMAIN_NAME = 1;
    public static final int COL_COMMENT = 2;
    public static final int COL_ORIGIN = 3;
    public static final int COL_STATUS = 4;
    public static final int COL_ENABLED = 5;
    public static final int COL_LAST_MODIFIED = 6;
    
    /**
     * setUpTable must follow initComponents, because it needs the table and its column model to
     * exist. setSize runs after pack, so the final size is 850 by 400 whatever the packed size
     * was.
     */
    public DistributionListDialog(JFrame paramJFrame, FtpFile paramFtpFile, FilePanel paramFilePanel)
    {
        super(paramJFrame, Translations.getMessage("List Distributions"), true);
        
        this.session = paramFtpFile;
        this.accountSettings = paramFilePanel;
        
        this.tableModel = new DistributionTableModel();
        
        initComponents();
        
        pack();
        
        setUpTable();
        
        setSize(850, 400);
    }
    
    /**
     * Registers one shared renderer for each column's class, so every column renders alike. It
     * then sets preferred widths, matches both backgrounds to the global table color and adds the
     * hover tooltip. Finally it starts the first listing in the background, so the dialog opens
     * empty and fills when the thread finishes.
     */
    private void setUpTable()
    {
        DistributionCellRenderer localDistributionCellRenderer = new DistributionCellRenderer();
        
        for (int i = 0; i < this.tableModel.getColumnCount(); i++)
        {
            this.distributionTable.setDefaultRenderer(this.tableModel.getColumnClass(i), localDistributionCellRenderer);
            TableColumn localTableColumn = this.distributionTable.getColumnModel().getColumn(i);
            localTableColumn.setPreferredWidth(DISTRIBUTION_TABLE_COLUMN_WIDTHS[i]);
        }
        this.tableScrollPane.getViewport().setBackground(GlobalOptions.getInstance().getTableBackgroundColor());
        
        this.distributionTable.setBackground(GlobalOptions.getInstance().getTableBackgroundColor());
        
        // Each mouse move sets the table tooltip to the text of the cell under the pointer;
        // String.valueOf turns a null cell value into the text null.
        this.distributionTable.addMouseMotionListener(new MouseMotionAdapter()
        {
            public void mouseMoved(MouseEvent paramAnonymousMouseEvent)
            {
                Point p = paramAnonymousMouseEvent.getPoint();
                int row = DistributionListDialog.this.distributionTable.rowAtPoint(p);
                int col = DistributionListDialog.this.distributionTable.columnAtPoint(p);

                Object value = DistributionListDialog.this.distributionTable.getValueAt(row, col);
                DistributionListDialog.this.distributionTable.setToolTipText(String.valueOf(value));
            }

        });
        
        new ListDistributionsThread().start();
    }
    
    private void initComponents()
    {
        ButtonGroup localButtonGroup = new ButtonGroup();
        
        this.mainPanel = new JPanel();
        this.tableScrollPane = new JScrollPane();
        this.distributionTable = new JTable();
        this.searchPanel = new JPanel();
        this.queryLabel = new JLabel();
        this.deliveryMethodComboBox = new JComboBox();
        this.statusComboBox = new JComboBox();
        this.queryField = new JTextField();
        this.searchButton = new JButton();
        this.buttonPanel = new JPanel();
        this.newButton = new JButton();
        this.editButton = new JButton();
        this.deleteButton = new JButton();

        this.refreshButton = new JButton();

        this.closeButton = new JButton();
        
        // Value 2 is WindowConstants.DISPOSE_ON_CLOSE, which has the same effect as the Close
        // button.
        setDefaultCloseOperation(2);
        
        this.mainPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        this.mainPanel.setLayout(new BorderLayout());
        
        this.distributionTable.setModel(this.tableModel);
        // Mode 0 is ListSelectionModel.SINGLE_SELECTION, so Edit and Delete act on the single row
        // that getSelectedRow reports.
        this.distributionTable.setSelectionMode(0);
        this.tableScrollPane.setViewportView(this.distributionTable);
        this.mainPanel.add(this.tableScrollPane, "Center");
        
        // Labels for the search row and the button row come from this bundle, while the headers
        // and filter choices come from Translations.
        ResourceBundle res = ResourceBundle.getBundle("resources/bundle/strings");
        this.queryLabel.setText(res.getString("Query"));
        this.searchPanel.add(this.queryLabel);
        
        this.deliveryMethodComboBox.setModel(new DefaultComboBoxModel(DISTRIBUTION_DELIVERY_METHOD));
        this.deliveryMethodComboBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent paramAnonymousActionEvent)
            {
                // Copies the selected index and reapplies the filters at once, without contacting
                // the server.
                DistributionListDialog.this.tableModel.deliveryFilter = DistributionListDialog.this.deliveryMethodComboBox.getSelectedIndex();
                DistributionListDialog.this.tableModel.applyFilters();
            }
        });
        this.searchPanel.add(this.deliveryMethodComboBox);
        
        this.statusComboBox.setModel(new DefaultComboBoxModel(DISTRIBUTION_STATUS));
        this.statusComboBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent paramAnonymousActionEvent)
            {
                DistributionListDialog.this.tableModel.statusFilter = DistributionListDialog.this.statusComboBox.getSelectedIndex();
                DistributionListDialog.this.tableModel.applyFilters();
            }
        });
        this.searchPanel.add(this.statusComboBox);
        
        this.queryField.setPreferredSize(new Dimension(200, 22));
        // Filters on every key release, so typing narrows the table live; the Search button runs
        // the same applyQuery.
        this.queryField.addKeyListener(new KeyAdapter()
        {
            public void keyReleased(KeyEvent paramAnonymousKeyEvent)
            {
                DistributionListDialog.this.applyQuery();
            }
        });
        this.searchPanel.add(this.queryField);
        
        this.searchButton.setIcon(AppResources.searchIcon);
        this.searchButton.setText(res.getString("Search"));
        this.searchButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent paramAnonymousActionEvent)
            {
                DistributionListDialog.this.applyQuery();
            }
        });
        this.searchPanel.add(this.searchButton);
        
        this.mainPanel.add(this.searchPanel, "North");
        
        getContentPane().add(this.mainPanel, "Center");
        
        this.newButton.setText(res.getString("New"));
        this.newButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent paramAnonymousActionEvent)
            {
                // The bucket is derived from the session path, so the new-distribution dialog
                // starts with that bucket.
                String str = S3Session.getBucketName(DistributionListDialog.this.session.getPath());
 
                // The dialog gets null for the distribution here, unlike the edit path, which
                // passes the selected one.
                DistributionDialog localDistributionDialog = new DistributionDialog(DistributionListDialog.this, 1, null, DistributionListDialog.this.session, DistributionListDialog.this.accountSettings, DistributionListDialog.this.distributionStatusFilters, str);
                DialogUtils.center(localDistributionDialog);
                localDistributionDialog.setVisible(true);
            }
        });
        this.buttonPanel.add(this.newButton);
        
        this.editButton.setText(res.getString("Edit"));
        this.editButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent paramAnonymousActionEvent)
            {
                // Nothing happens when no row is selected, since getSelectedRow then returns -1.
                int i = DistributionListDialog.this.distributionTable.getSelectedRow();
                if (i >= 0)
                {
                    // The cast relies on the model returning the Distribution object itself for
                    // column 1.
                    Distribution localDistribution = (Distribution)DistributionListDialog.this.distributionTable.getValueAt(i, 1);
                    // A distribution without a config, or with an empty or null origins array,
                    // opens no editor; the user is told to refresh instead.
                    if ((localDistribution.getConfig() != null) && (localDistribution.getConfig().getOrigins() != null) && (localDistribution.getConfig().getOrigins().length != 0))
                    {
                        String str = null;
                        // Every origin is scanned and the last S3Origin found wins. If none is an
                        // S3Origin, str stays null and the editor gets null.
                        for (int j = 0; j < localDistribution.getConfig().getOrigins().length; j++) {
                            if ((localDistribution.getConfig().getOrigins()[j] instanceof S3Origin)) {
                                str = ((S3Origin) localDistribution.getConfig().getOrigins()[j]).getDomainName();

                                // Strips the S3 endpoint suffix to leave the bucket name, for
                                // example photos.s3.amazonaws.com becomes photos. Other domain
                                // names pass through unchanged.
                                if (str.endsWith(".s3.amazonaws.com")) {
                                    str = str.substring(0, str.length() - ".s3.amazonaws.com".length());
                                }
                            }
                        }
                        DistributionDialog localDistributionDialog = new DistributionDialog(DistributionListDialog.this, 2, localDistribution, DistributionListDialog.this.session, DistributionListDialog.this.accountSettings, DistributionListDialog.this.distributionStatusFilters, str);
                        DialogUtils.center(localDistributionDialog);
                        localDistributionDialog.setVisible(true);
                    }
                    else
                    {
                        // Message type 1 is JOptionPane.INFORMATION_MESSAGE.
                        JOptionPane.showMessageDialog(DistributionListDialog.this, Translations.getMessage("Please refresh the list first"), Translations.getMessage("Refresh"), 1);
                    }
                }
            }
        });
        this.buttonPanel.add(this.editButton);
        
        this.deleteButton.setText(res.getString("Delete"));
        this.deleteButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent paramAnonymousActionEvent)
            {
                int i = DistributionListDialog.this.distributionTable.getSelectedRow();
                if (i >= 0)
                {
                    Distribution localDistribution = (Distribution)DistributionListDialog.this.distributionTable.getValueAt(i, 1);
                    // The selected Distribution object goes to a background thread, which later
                    // removes that same object from the model's item list.
                    DeleteDistributionThread localDeleteDistributionThread = new DeleteDistributionThread(localDistribution);
                    localDeleteDistributionThread.start();
                }
            }
        });
        this.buttonPanel.add(this.deleteButton);
        
        this.refreshButton.setText(res.getString("Refresh"));
        this.refreshButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent paramAnonymousActionEvent)
            {
                // Starts a fresh listing thread, which clears the model's items and replaces them
                // with the new result.
                ListDistributionsThread localListDistributionsThread = new ListDistributionsThread();
                localListDistributionsThread.start();
            }
        });
        this.buttonPanel.add(this.refreshButton);
        
        this.closeButton.setText(res.getString("Close"));
        this.closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent paramAnonymousActionEvent)
            {
                DistributionListDialog.this.dispose();
            }
        });
        this.buttonPanel.add(this.closeButton);
        
        getContentPane().add(this.buttonPanel, "South");
    }
    
    private void applyQuery()
    {
        // The text is trimmed, so leading or trailing spaces don't change the match.
        this.tableModel.searchText = this.queryField.getText().trim();
        this.tableModel.applyFilters();
    }
    
    /**
     * Deletes one distribution on its own thread while a collapsed ProgressDialog is shown, then
     * updates the table model.
     */
    final class DeleteDistributionThread extends Thread {
    private Distribution distribution = null;
  
    public DeleteDistributionThread(Distribution paramDistribution) { this.distribution = paramDistribution; }
  
    public final void run() {
    DistributionListDialog owner = DistributionListDialog.this;
    ProgressDialog dialog = new ProgressDialog(owner, Translations.getMessage("Delete Distribution"), Translations.getMessage("Delete"));
    dialog.setExpanded(false, true);
    DialogUtils.center(dialog);
    dialog.setVisible(true);
    // When open returns null, no deletion is attempted and the progress dialog is left as it is.
    RemoteSession remoteSede = RemoteSession.open(owner.session, owner.accountSettings);
    if (remoteSede != null) {
    try {
    remoteSede.deleteDistribution(this.distribution);
    DistributionTableModel tableModel = owner.tableModel;
    // Refilters only when the object was actually in allItems, so the visible rows are rebuilt
    // after a real removal and not otherwise.
    if (tableModel.allItems.remove(this.distribution)) {
      tableModel.applyFilters();
    }

    // On success the progress dialog is marked finished and dismissed. On error it is expanded
    // instead, so the logged message stays visible.
    dialog.onFinished(true);
    dialog.cancel();
    } catch (IOException ioException) {
    dialog.log(Translations.getMessage("Error") + ": " + ioException.getMessage());
    dialog.onFinished(true);
    dialog.setExpanded(true, true);
    } catch (ServiceException serviceException) {
    dialog.log(Translations.getMessage("Error") + ": " + serviceException.getMessage());
    dialog.onFinished(true);
    dialog.setExpanded(true, true);
    } finally {
    // Runs on success and after either exception, clearing the session's view before closing it.
    remoteSede.setView(null);
    remoteSede.close();
    }

  }
    }
    }

  /**
   * Fetches the full distribution list under a ProgressDialog and reloads the table model; it runs
   * for the first load and for each Refresh click.
   */
  final class ListDistributionsThread extends Thread {
      ListDistributionsThread() {
      }

      @Override
      public final void run() {
          DistributionListDialog owner = DistributionListDialog.this;
          ProgressDialog dialog = new ProgressDialog(owner, Translations.getMessage("List Distributions"), Translations.getMessage("Retrieve"));

          dialog.setExpanded(false, true);
          DialogUtils.center(dialog);
          dialog.setVisible(true);
          RemoteSession remoteSede = RemoteSession.open(owner.session, owner.accountSettings);
          if (remoteSede != null) {
              try {
                  List distributions = new ArrayList();
                  int deliveryIndex = owner.deliveryMethodComboBox.getSelectedIndex();
                  // listDistributions is called twice, first with false and then with true, and
                  // both arrays are appended in that order into one list.
                  Distribution[] listed = remoteSede.listDistributions(false, null);

                  for (int i = 0; i < listed.length; ++i) {
                      distributions.add(listed[i]);
                  }

                  listed = remoteSede.listDistributions(true, null);

                  for (int i = 0; i < listed.length; ++i) {
                      distributions.add(listed[i]);
                  }

                  // The model is cleared and its filter fields are re-read from the combo boxes
                  // and query field before addItems. The new rows are thus filtered by the current
                  // selections, even if they changed while loading.
                  owner.tableModel.clearItems();
                  owner.tableModel.deliveryFilter = deliveryIndex;
                  owner.tableModel.statusFilter = owner.statusComboBox.getSelectedIndex();
                  owner.tableModel.searchText = owner.queryField.getText().trim();
                  owner.tableModel.addItems(distributions);
                  // Stored only after the items are loaded, so a failure earlier in the block
                  // keeps the previous bucket names.
                  owner.distributionStatusFilters = remoteSede.getBucketNames(true);
                  dialog.onFinished(true);
                  dialog.cancel();
              } catch (IOException ioException) {
                  dialog.log(Translations.getMessage("Error") + ": " + ioException.getMessage());
                  dialog.onFinished(true);
                  dialog.setExpanded(true, true);
                  return;
              } catch (ServiceException serviceException) {
                  dialog.log(Translations.getMessage("Error") + ": " + serviceException.getMessage());
                  dialog.onFinished(true);
                  dialog.setExpanded(true, true);
              } finally {
                  remoteSede.setView(null);
                  remoteSede.close();
              }
          }
      }
  }
  private JButton closeButton;
  private JButton deleteButton;
  private JButton editButton;
  private JButton newButton;
  private JButton refreshButton;
  private JButton searchButton;
  private JComboBox statusComboBox;
  private JComboBox deliveryMethodComboBox;
  private JLabel queryLabel;
  private JPanel buttonPanel;
  private JPanel mainPanel;
  private JPanel searchPanel;
  private JScrollPane tableScrollPane;
  private JTable distributionTable;
  private JTextField queryField;
}
