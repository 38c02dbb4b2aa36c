/*
 * Builds an editor panel for a Permission target and picks its widgets by the target's runtime
 * type. A ReadOnlyPermission gets two checkboxes. Access lists, ACL permissions and blob
 * permissions get a table from target.createTableModel(), and UnixPermissions get that table plus
 * a permission text field. Edits go straight into the target object, and after each grantee change
 * the table model is told to reload with fireTableDataChanged. For ACL permissions the add button
 * opens a popup of grantee kinds built by buildPopupMenu; for access control lists it asks for one
 * user id or email instead.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.jets3t.service.acl.CanonicalGrantee;
import org.jets3t.service.acl.EmailAddressGrantee;
import org.jets3t.service.acl.GranteeInterface;
import org.jets3t.service.acl.gs.AllAuthenticatedUsersGrantee;
import org.jets3t.service.acl.gs.AllUsersGrantee;
import org.jets3t.service.acl.gs.GroupByDomainGrantee;
import org.jets3t.service.acl.gs.GroupByEmailAddressGrantee;
import org.jets3t.service.acl.gs.GroupByIdGrantee;
import org.jets3t.service.acl.gs.UserByEmailAddressGrantee;
import org.jets3t.service.acl.gs.UserByIdGrantee;

public final class PermissionPanel extends javax.swing.JPanel {
  /**
   * The object being edited. Its concrete type decides the layout in initComponents, and the
   * button handlers and actions cast it back to the type they need.
   */
  Permission target;
  private boolean showSubfolders;
  /**
   * Stays null for a null target or a ReadOnlyPermission. Otherwise it holds the result of
   * target.createTableModel(), which must be a DefaultTableModel for the cast to succeed.
   */
  DefaultTableModel tableModel = null;
  private ActionBase applyAction;
  private javax.swing.JCheckBox hiddenBox;
  private javax.swing.JCheckBox readOnlyBox;
  JCheckBox subfolderBox;
  private javax.swing.JTextField permissionField;
  private javax.swing.JScrollPane tableScroll;
  JTable table;
  private JLabel permissionLabel;
  private JButton addButton;
  private JButton removeButton;
  /**
   * Rebuilt on each left press of the add button by buildPopupMenu; it stays null unless the
   * target is an AclPermissions.
   */
  private JPopupMenu popupMenu = null;

  /**
   * The fields are stored before building because initComponents reads target, showSubfolders and
   * applyAction.
   */
  public PermissionPanel(Permission target, boolean showSubfolders, ActionBase applyAction) {
    this.target = target;
    this.showSubfolders = showSubfolders;
    this.applyAction = applyAction;
    initComponents();
  }

  private void initComponents() {

    this.setLayout(new java.awt.GridBagLayout());
    // With a null target nothing is created or added, so the panel is left empty.
    if (target != null) {
      if (target instanceof ReadOnlyPermission) {
        readOnlyBox = new javax.swing.JCheckBox();
        hiddenBox = new javax.swing.JCheckBox();
      } else {
        // The cast throws ClassCastException if createTableModel returns a TableModel that is not
        // a DefaultTableModel. These components are created for every target that is not
        // read-only, but only the type branches below add them to the panel.
        tableModel = (DefaultTableModel) target.createTableModel();
        tableScroll = new javax.swing.JScrollPane();
        table = new JTable();
        subfolderBox = new javax.swing.JCheckBox();
        permissionLabel = new javax.swing.JLabel();
        permissionField = new javax.swing.JTextField();
        addButton = new javax.swing.JButton();
        removeButton = new javax.swing.JButton();

        tableScroll.setPreferredSize(new Dimension(430, 120));
        tableScroll.setBorder(null);
        table.setModel(tableModel);
        table.getTableHeader().setBorder(null);
        table.setBorder(null);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        // Updates the table's tooltip on every pointer move to the text of the cell under the
        // pointer.
        table.addMouseMotionListener(new MouseMotionAdapter() {
          public void mouseMoved(MouseEvent e) {
            Point p = e.getPoint();
            int row = table.rowAtPoint(p);
            int col = table.columnAtPoint(p);
            Object value = table.getValueAt(row, col);
            table.setToolTipText(String.valueOf(value));
          }
        });
        tableScroll.setViewportView(table);
        // Paints the viewport in the table's background so the area below the last row matches the
        // rows, since the grid and borders are removed above.
        tableScroll.getViewport().setBackground(table.getBackground());
        // Registers applyAction through ActionBase.bindActionToInputMap under
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the binding works while focus is on the table or
        // on a component inside it.
        ActionBase.bindActionToInputMap(table, applyAction, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      }
      java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
      if (target instanceof ReadOnlyPermission) {
        ReadOnlyPermission flags = (ReadOnlyPermission) target;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        readOnlyBox.setText(Translations.getMessage("Read Only"));
        readOnlyBox.setSelected(flags.readOnly);
        readOnlyBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        readOnlyBox.setMargin(new Insets(0, 0, 0, 0));
        // Each checkbox is added with fresh constraints whose only setting is a 3-pixel inset, so
        // GridBagLayout places the two boxes by default relative positioning, one after the other
        // in a row.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        this.add(readOnlyBox, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        hiddenBox.setText(Translations.getMessage("Hidden"));
        hiddenBox.setSelected(flags.hidden);
        hiddenBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        hiddenBox.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        this.add(hiddenBox, gridBagConstraints);
      } else if (target instanceof AccessControlList ||
              target instanceof AclPermissions ||
              target instanceof BlobPermission) {
        // The table spans all three grid columns of row 0. Row 1 holds the add and remove buttons
        // in columns 0 and 1 and the optional subfolder box in column 2.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        this.add(tableScroll, gridBagConstraints);
        if (showSubfolders) {
          subfolderBox.setText(Translations.getMessage("Apply changes to subfolders"));
          subfolderBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
          subfolderBox.setMargin(new Insets(0, 0, 0, 0));
          gridBagConstraints = new java.awt.GridBagConstraints();
          gridBagConstraints.gridx = 2;
          gridBagConstraints.gridy = 1;
          gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
          gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
          this.add(subfolderBox, gridBagConstraints);
        }
        // Blob permissions get only the table and the optional subfolder box, with no add or
        // remove buttons.
        if (target instanceof AclPermissions ||
                target instanceof AccessControlList) {
          addButton.setText("+");
          gridBagConstraints = new java.awt.GridBagConstraints();
          gridBagConstraints.gridx = 0;
          gridBagConstraints.gridy = 1;
          this.add(addButton, gridBagConstraints);
          removeButton.setText("-");
          gridBagConstraints = new java.awt.GridBagConstraints();
          gridBagConstraints.gridx = 1;
          gridBagConstraints.gridy = 1;
          this.add(removeButton, gridBagConstraints);
          if (target instanceof AclPermissions) {
            // ACL permissions show a menu of grantee kinds on mouse press rather than through an
            // action listener, so the menu can be placed just beneath the button.
            addButton.addMouseListener(new PopupMouseAdapter());
          } else if (target instanceof AccessControlList) {
            addButton.addActionListener(new java.awt.event.ActionListener() {
              public void actionPerformed(java.awt.event.ActionEvent e) {
                AccessControlList aclList = (AccessControlList) target;
                // showInputDialog returns null when the user cancels, and then nothing is added.
                // Any other text becomes a CanonicalGrantee when ArgValues.isNumericId accepts it,
                // and an EmailAddressGrantee otherwise.
                String userId = JOptionPane.showInputDialog(PermissionPanel.this,
                        Translations.getMessage("User Email/ID"),
                        Translations.getMessage("Add User"),
                        JOptionPane.QUESTION_MESSAGE);
                if (userId != null) {
                  if (ArgValues.isNumericId(userId)) {
                    CanonicalGrantee grantee = new CanonicalGrantee(userId);
                    aclList.addGrantee(grantee);
                  } else {
                    EmailAddressGrantee grantee = new EmailAddressGrantee(userId);
                    aclList.addGrantee(grantee);
                  }
                  // The grantee list changed outside the model, so the table is told to reload all
                  // its rows.
                  tableModel.fireTableDataChanged();
                }
              }
            });
          }
          // The selected view row is passed as the grant index; this holds because the table has
          // no sorter, so view rows equal model rows. With no selection getSelectedRow returns -1
          // and nothing happens, and the table reloads only when removeGrant reports a removal.
          removeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
              AccessControlList aclList = (AccessControlList) target;
              int row = table.getSelectedRow();
              if (row >= 0) {
                boolean removed = aclList.removeGrant(row);
                if (removed) {
                  tableModel.fireTableDataChanged();
                }
              }
            }
          });
        }
      } else if (target instanceof UnixPermissions) {
        // The Unix layout puts the table in row 0, the optional subfolder box across row 1, and
        // the permission label and field in row 2.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        this.add(tableScroll, gridBagConstraints);
        if (showSubfolders) {
          subfolderBox.setText(Translations.getMessage("Apply changes to subfolders"));
          subfolderBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
          subfolderBox.setMargin(new Insets(0, 0, 0, 0));
          gridBagConstraints = new java.awt.GridBagConstraints();
          gridBagConstraints.gridx = 0;
          gridBagConstraints.gridy = 1;
          gridBagConstraints.gridwidth = 3;
          gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
          gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
          this.add(subfolderBox, gridBagConstraints);
        }
        permissionLabel.setText(Translations.getMessage("Permission"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        this.add(permissionLabel, gridBagConstraints);

        permissionField.setPreferredSize(new Dimension(60, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        this.add(permissionField, gridBagConstraints);
        permissionField.setHorizontalAlignment(SwingConstants.TRAILING);
        // On each key release the trimmed field text is parsed with Integer.parseInt and written
        // to the target through setPermissionValue. An empty field counts as 0, and text that
        // fails to parse is ignored, which leaves the previous value in place.
        permissionField.addKeyListener(new KeyAdapter() {
          public void keyReleased(java.awt.event.KeyEvent e) {
            try {
              int val;
              String number = permissionField.getText().trim();
              if (number.equals("")) {
                number = "0";
              }
              if (target != null && target instanceof UnixPermissions) {
                UnixPermissions perm = (UnixPermissions) target;
                val = Integer.parseInt(number);
                perm.setPermissionValue(val);
              }
            }
            catch (NumberFormatException ex) {
            }
          }
        });
        // Keeps the field in step with table edits: any model change rewrites the field with the
        // target's octal string. Together with the key listener above, this keeps the field and
        // the table consistent in both directions.
        tableModel.addTableModelListener(new TableModelListener() {
          public void tableChanged(TableModelEvent e) {
            String value = getPermissionValue();
            permissionField.setText(value);
          }
        });
        permissionField.addMouseListener(new TextPopupListener(permissionField));
        // Fills the field once at build time, because the model listener only reacts to later
        // changes.
        String value = getPermissionValue();
        permissionField.setText(value);
      }
    }
  }

  /**
   * Menu action that adds one grantee to an AclPermissions target. The key given at construction
   * picks the grantee class, the name doubles as the prompt text, and the user's trimmed input
   * becomes the grantee identifier.
   */
  public final class AddEntryAction extends ActionBase {
    private String actionKey;
    private String label;
    private PermissionPanel panel;

    protected AddEntryAction(String name, String key) {
      super(name,
              null,
              null,
              null,
              null);
      // Kept for the handler, which reaches the target and the table model through the enclosing
      // panel.
      panel = PermissionPanel.this;
      actionKey = key;
      label = name;
    }

    public final void actionPerformed(java.awt.event.ActionEvent event) {
      AclPermissions aclList = (AclPermissions) panel.target;
      String value = JOptionPane.showInputDialog(
              panel,
              label,
              Translations.getMessage("Input"),
              JOptionPane.INFORMATION_MESSAGE);
      // Cancel (null) and blank or whitespace-only input add nothing.
      if (value != null && !value.trim().equals("")) {
        GranteeInterface grantee = null;
        // Keys are compared exactly and case-sensitively. A key that matches none of these
        // branches leaves grantee null, so nothing is added.
        if (actionKey.equals("UserById")) {
          grantee = new UserByIdGrantee();
        } else if (actionKey.equals("UserByEmail")) {
          grantee = new UserByEmailAddressGrantee();
        } else if (actionKey.equals("GroupById")) {
          grantee = new GroupByIdGrantee();
        } else if (actionKey.equals("GroupByEmail")) {
          grantee = new GroupByEmailAddressGrantee();
        } else if (actionKey.equals("GroupByDomain")) {
          grantee = new GroupByDomainGrantee();
        } else if (actionKey.equals("AllUsers")) {
          grantee = new AllUsersGrantee();
        } else if (actionKey.equals("AllAuthenticatedUsers")) {
          grantee = new AllAuthenticatedUsersGrantee();
        }
        if (grantee != null) {
          grantee.setIdentifier(value.trim());
          aclList.addGrantee(grantee);
          // Reloads the table so the new grantee row appears.
          panel.tableModel.fireTableDataChanged();
        }
      }
    }
  }

  /**
   * Opens the menu built by buildPopupMenu when the add button is pressed.
   */
  final class PopupMouseAdapter extends java.awt.event.MouseAdapter {
    private PermissionPanel panel;

    PopupMouseAdapter() {
      super();
      panel = PermissionPanel.this;
    }

    public void mouseReleased(java.awt.event.MouseEvent e) {
    }

    /**
     * Only the left button triggers it, and the menu is rebuilt on every press. It is shown at x 0
     * and y equal to the add button's height, so it drops just below the button's bottom edge; if
     * popupMenu is still null, nothing is shown.
     */
    public void mousePressed(java.awt.event.MouseEvent e) {
      if (e.getButton() == MouseEvent.BUTTON1) {
        panel.buildPopupMenu();
        if (panel.popupMenu != null) {
          panel.popupMenu.show(e.getComponent(), 0, panel.addButton.getHeight());
        }
      }
    }
  }

  /**
   * Returns the target's toOctalString for Unix permissions and the fixed text "000" for any other
   * or null target. initComponents and the table model listener write this value into the
   * permission field.
   */
  public String getPermissionValue() {
    if (target != null && target instanceof UnixPermissions) {
      UnixPermissions perms = (UnixPermissions) target;
      return perms.toOctalString();
    }
    return "000";
  }

  /**
   * For an AclPermissions target, replaces popupMenu with a fresh menu of five grantee kinds. Each
   * entry is an AddEntryAction whose key matches one branch of AddEntryAction.actionPerformed. For
   * other targets the previous popupMenu is kept.
   */
  protected void buildPopupMenu() {
    if(target!=null&&target instanceof AclPermissions){
      popupMenu=new JPopupMenu();
      popupMenu.add(new AddEntryAction("User By Id","UserById"));
      popupMenu.add(new AddEntryAction("User By Email","UserByEmail"));
      popupMenu.add(new AddEntryAction("Group By Id","GroupById"));
      popupMenu.add(new AddEntryAction("Group By Email","GroupByEmail"));
      popupMenu.add(new AddEntryAction("Group By Domain","GroupByDomain"));
    }
  }
}
