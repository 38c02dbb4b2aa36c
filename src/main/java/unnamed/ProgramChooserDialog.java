/*
 * Lets the user pick, add, edit, reorder and delete the external programs associated with one key,
 * and stores the edited list back in the shared association registry. The constructor loads the
 * key's list into programs, collects each distinct program path registered under any key into a
 * sorted name list for the editable combo, then builds the Swing form. A JList backed by
 * ProgramListModel shows a fixed "[New]" row at index 0 followed by the programs, so list row i
 * maps to programs index i - 1 throughout. SelectionListener copies the selected entry into the
 * form fields, while Update, OK and addEntry copy the fields back; OK then stores and saves the
 * list and disposes the modal dialog.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ProgramChooserDialog extends JDialog {

  // key under which the edited associations are stored
  private String programName = "";

  /**
   * Association entries edited by this dialog, shown at list rows 1..n; the list model reads and
   * mutates this vector directly, and OK stores it under programName.
   */
  Vector programs = null;
  /**
   * Distinct programs gathered from all keys, sorted by name; its index i matches programNames[i]
   * and combo item i, which the combo listener relies on.
   */
  private Vector programEntries = new Vector();
  private String[] programNames = null;

  /**
   * Set by OK or addEntry to the chosen entry; stays null when nothing is chosen, so the caller
   * can read it after the modal dialog closes.
   */
  public Association selectedProgram = null;

  /**
   * Created at the end of the constructor; the browse listener dereferences it only when clicked,
   * which is after construction.
   */
  private FileChooserHelper pathPicker = null;

  // GUI Variables
  private JPanel mainPanel;
  private JPanel detailsPanel;
  private JLabel nameLabel;
  private JComboBox nameCombo;
  private JLabel pathLabel;
  private JTextField pathField;
  private JButton browseButton;
  private JLabel parametersLabel;
  private JTextField parametersField;
  private JButton hintButton;
  private JRadioButton editRadio;
  private JRadioButton executeRadio;
  private JRadioButton openNativelyRadio;
  private ButtonGroup typeGroup;
  private JScrollPane listScroll;
  private JList programsView;
  private JPanel southPanel;
  private JPanel actionsPanel;
  private JButton addButton;
  private JButton deleteButton;
  private JButton updateButton;
  private JButton moveUpButton;
  private JButton moveDownButton;
  private JPanel okCancelPanel;
  private JButton okButton;
  private JButton cancelButton;

  public ProgramChooserDialog(JFrame owner, String name) {
    // The final true makes the dialog modal.
    super(owner, Translations.getMessage("Choose Program") + ": " + name, true);

    programName = name;
    programs = FileAssociations.load().getAssociations(programName);
    // With no stored list, one placeholder association is created with null name, path and
    // parameters and type 2, which showType displays as open natively.
    if (programs == null) {
      programs = new Vector();
      // There is always an association with a null external program
      programs.add(new Association(null, null, null, 2));
    }

    // prepare an association names list (shown in proposed name)
    Hashtable programsHash = new Hashtable();
    FileAssociations associationRegistry = FileAssociations.getInstance();
    // Walks every key in the registry so that programs used for other keys can be proposed in the
    // name combo.
    for (Iterator iterator = associationRegistry.extensionAssociations.keySet().iterator(); iterator.hasNext();) {
      Vector registeredPrograms;
      if ((registeredPrograms = FileAssociations.getInstance().getAssociations((String) iterator.next())) != null) {
        for (Iterator programIterator = registeredPrograms.iterator(); programIterator.hasNext();) {
          Association program;
          // Skips entries without a path and keeps only the first association seen for each path,
          // so a program registered under several keys is listed once.
          if ((program = (Association) programIterator.next()).path != null && programsHash.get(program.path) == null) {
            programsHash.put(program.path, program);
            programEntries.add(program);
          }
        }
      }
    }

    // Sorting happens before programNames is filled in the same iteration order, keeping combo
    // indexes aligned with programEntries.
    Collections.sort(programEntries, new ProgramNameComparator());

    programNames = new String[programEntries.size()];
    int i = 0;

    for (Iterator iterator = programEntries.iterator(); iterator.hasNext();) {
      programNames[i++] = ((Association) iterator.next()).name;
    }

    // Alias used by the anonymous listeners below to reach this dialog's fields.
    ProgramChooserDialog dialog = this;

    typeGroup = new ButtonGroup();
    mainPanel = new JPanel();
    detailsPanel = new JPanel();
    nameLabel = new JLabel();

    nameCombo = new JComboBox(programNames);
    pathLabel = new JLabel();
    pathField = new JTextField();
    browseButton = new JButton();
    parametersLabel = new JLabel();
    parametersField = new JTextField();
    hintButton = new JButton();
    editRadio = new JRadioButton();
    executeRadio = new JRadioButton();
    openNativelyRadio = new JRadioButton();

    listScroll = new JScrollPane();
    programsView = new JList();

    southPanel = new JPanel();
    actionsPanel = new JPanel();
    addButton = new JButton();
    deleteButton = new JButton();
    updateButton = new JButton();

    moveUpButton = new JButton();
    moveDownButton = new JButton();

    okCancelPanel = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    mainPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    mainPanel.setLayout(new BorderLayout());

    ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");

    detailsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Program_Details")));
    detailsPanel.setLayout(new GridBagLayout());
    nameLabel.setText(bundle.getString("Name"));
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    detailsPanel.add(nameLabel, gridBagConstraints);
    // Editable so a new name can be typed; a typed name not in the list gives getSelectedIndex()
    // of -1, which the range check below ignores.
    nameCombo.setEditable(true);
    nameCombo.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent paramActionEvent) {
        // user changed the name from the combobox list - we need to update the fields
        int selectedIndex = dialog.nameCombo.getSelectedIndex();
        if (selectedIndex >= 0 && selectedIndex < dialog.programEntries.size()) {
          Association association = (Association) dialog.programEntries.get(selectedIndex);
          dialog.showType(association);
          // Writes the chosen name into the editor and fills path and parameters from the proposed
          // program.
          dialog.nameCombo.getEditor().setItem(association.name);
          dialog.pathField.setText(association.path);
          dialog.parametersField.setText(association.parameters);
        }
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    detailsPanel.add(nameCombo, gridBagConstraints);
    pathLabel.setText(bundle.getString("Path"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    detailsPanel.add(pathLabel, gridBagConstraints);
    pathField.setPreferredSize(new Dimension(250, 22));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    detailsPanel.add(pathField, gridBagConstraints);
    browseButton.setText("...");
    browseButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent paramActionEvent) {

        // On macOS the chooser is pointed at a fixed directory under /Applications before each
        // open.
        if (Platform.isMacOs()) {
          File theFile = new File("/Applications/iTunes.app");
          dialog.pathPicker.setCurrentDirectory(theFile);
        }

        // Only an approved selection replaces the path text; cancelling the chooser leaves it as
        // it was.
        if (dialog.pathPicker.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
          dialog.pathField.setText(dialog.pathPicker.getSelectedFile().getAbsolutePath());
        }
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 4;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    detailsPanel.add(browseButton, gridBagConstraints);
    parametersLabel.setText(bundle.getString("Parameters"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    detailsPanel.add(parametersLabel, gridBagConstraints);
    // Default parameters text, also restored by SelectionListener when the "[New]" row is
    // selected.
    parametersField.setText("%file");
    parametersField.setPreferredSize(new Dimension(250, 22));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    detailsPanel.add(parametersField, gridBagConstraints);
    hintButton.setText(bundle.getString("Hint"));
    hintButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent paramActionEvent) {
        AppResources.getInstance().showParametersHelp(1);
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 4;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    detailsPanel.add(hintButton, gridBagConstraints);

    typeGroup.add(editRadio);
    // Edit is the default type, matching type 0 in showType and the OK handler.
    editRadio.setSelected(true);
    editRadio.setText(bundle.getString("Edit_Open_with"));
    editRadio.setMargin(new Insets(0, 0, 0, 0));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    detailsPanel.add(editRadio, gridBagConstraints);

    typeGroup.add(executeRadio);
    executeRadio.setText(bundle.getString("Execute"));
    executeRadio.setMargin(new Insets(0, 0, 0, 0));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    detailsPanel.add(executeRadio, gridBagConstraints);

    typeGroup.add(openNativelyRadio);
    openNativelyRadio.setText(bundle.getString("Open_Natively"));
    openNativelyRadio.setMargin(new Insets(0, 0, 0, 0));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    detailsPanel.add(openNativelyRadio, gridBagConstraints);
    mainPanel.add(detailsPanel, BorderLayout.SOUTH);
    programsView.setModel(new ProgramListModel());
    programsView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    listScroll.setViewportView(programsView);
    mainPanel.add(listScroll, BorderLayout.CENTER);
    getContentPane().add(mainPanel, BorderLayout.CENTER);

    southPanel.setLayout(new BorderLayout());
    addButton.setText(bundle.getString("Add"));
    addButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent paramActionEvent) {
        dialog.addEntry();
      }
    });

    actionsPanel.add(addButton);
    deleteButton.setText(bundle.getString("Delete"));
    deleteButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent paramActionEvent) {
        int selectedIndex = dialog.programsView.getSelectedIndex();
        // A value greater than 0 excludes both the "[New]" row 0 and -1 for no selection.
        if (selectedIndex > 0) {
          ((ProgramListModel) dialog.programsView.getModel()).removeEntry(selectedIndex);
        }
      }
    });

    actionsPanel.add(deleteButton);
    updateButton.setText(bundle.getString("Update"));
    updateButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent paramActionEvent) {
        if (dialog.programsView.getSelectedIndex() > 0) {
          // List row minus one gives the programs index; the type precedence below (execute, then
          // open natively, else edit) matches OK and addEntry.
          Association association = (Association) dialog.programs.get(dialog.programsView.getSelectedIndex() - 1);
          association.name = dialog.nameCombo.getEditor().getItem().toString();
          association.path = dialog.pathField.getText();
          association.parameters = dialog.parametersField.getText();
          association.type = dialog.executeRadio.isSelected() ? Association.EXECUTE
              : dialog.openNativelyRadio.isSelected() ? Association.OPEN_NATIVELY : Association.EDIT;
          ((ProgramListModel) dialog.programsView.getModel()).entryChanged(dialog.programsView.getSelectedIndex());
        }
      }
    });

    actionsPanel.add(updateButton);
    moveUpButton.setText(bundle.getString("Move_Up"));
    moveUpButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent paramActionEvent) {
        int selectedIndex = dialog.programsView.getSelectedIndex();
        // Direction 1 and 2 are the values of MOVE_UP and MOVE_DOWN.
        if (selectedIndex > 0) {
          ((ProgramListModel) dialog.programsView.getModel()).moveEntry(selectedIndex, 1);
        }
      }
    });

    actionsPanel.add(moveUpButton);
    moveDownButton.setText(bundle.getString("Move_Down"));
    moveDownButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent paramActionEvent) {
        int selectedIndex = dialog.programsView.getSelectedIndex();
        if (selectedIndex > 0) {
          ((ProgramListModel) dialog.programsView.getModel()).moveEntry(selectedIndex, 2);
        }
      }
    });

    actionsPanel.add(moveDownButton);
    southPanel.add(actionsPanel, BorderLayout.NORTH);

    okButton.setText(bundle.getString("ok"));
    okButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent paramActionEvent) {
        try {
          // An existing entry is selected: its fields are overwritten from the form exactly as
          // Update does, using 0 edit, 1 execute, 2 open natively.
          if (dialog.programsView.getSelectedIndex() > 0) {
            Association association = (Association) dialog.programs.get(dialog.programsView.getSelectedIndex() - 1);
            association.name = dialog.nameCombo.getEditor().getItem().toString();
            association.path = dialog.pathField.getText();
            association.parameters = dialog.parametersField.getText();
            int type = 0;
            if (dialog.executeRadio.isSelected()) {
              type = 1;
            } else if (dialog.openNativelyRadio.isSelected()) {
              type = 2;
            }
            association.type = type;
            dialog.selectedProgram = association;
          } else {
            // "[New]" or no row is selected. A blank path with edit type asks for confirmation; No
            // returns and keeps the dialog open, Yes continues with selectedProgram unchanged
            // (null unless Add ran earlier) and still saves the list.
            if (dialog.pathField.getText().trim().equals("") && dialog.editRadio.isSelected()) {
              int response = JOptionPane.showConfirmDialog(
                  dialog,
                  Translations.getMessage("No program is selected, are you sure to close?"),
                  Translations.getMessage("Confirm"), JOptionPane.YES_NO_OPTION);

              if (response == JOptionPane.NO_OPTION) {
                return;
              }

            } else {
              // The case for adding a new program (the actions should be same as ADD): so we just do addEntry()
              dialog.addEntry();
            }
          }

          // Moves the chosen program to index 0 so the stored list starts with the last choice;
          // for an entry just added by addEntry, which is already at index 0, removing and
          // re-adding keeps it there.
          if (dialog.selectedProgram != null) {
            // move the program to be first
            if (dialog.programs.remove(dialog.selectedProgram)) {
              dialog.programs.add(0, dialog.selectedProgram);
            } else {
              // should never happen
              Asserts.reportBugMessage("Failed to find the program in list");
            }
          }
        } catch (Exception e) {
          // Any exception is shown as a warning, but control continues to the save and dispose
          // below, so the list is stored in whatever state it reached.
          AppResources.getInstance().createSourcePanel(null).notifyWarning(e.getMessage());
        }

        // update the associations
        FileAssociations.getInstance().extensionAssociations.put(dialog.programName, dialog.programs);
        // save all associations
        FileAssociations.getInstance().save();

        // Disposing ends the modal wait of whoever opened the dialog.
        dialog.dispose();
      }
    });

    okCancelPanel.add(okButton);
    cancelButton.setText(bundle.getString("cancel"));
    cancelButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent paramActionEvent) {
        // Cancel neither puts nor saves programs; edits already made in memory by Add, Update,
        // Delete or Move are not stored by this dialog.
        dialog.dispose();
      }
    });

    okCancelPanel.add(cancelButton);
    southPanel.add(okCancelPanel, BorderLayout.SOUTH);
    getContentPane().add(southPanel, BorderLayout.SOUTH);
    pack();

    // Runs after pack, clearing the editor text that would otherwise show the combo's first
    // program name.
    nameCombo.getEditor().setItem("");
    programsView.setCellRenderer(new ProgramCellRenderer());
    // The selection listener is added only after all form fields exist, since it writes to them.
    programsView.addListSelectionListener(new SelectionListener());
    DialogUtils.center(owner, this);
    pathPicker = new FileChooserHelper((byte) 0);
  }

  /** Called when a new entry in the special list is added (using the ADD or OK) */
  private void addEntry() {
    // Builds a new association from the form and puts it first in programs, selecting it in the
    // list and recording it as selectedProgram.
    if (pathField.getText() != null) {
      FileEntry file = FileEntry.fromPath(pathField.getText());
      // If the path cannot be turned into a file entry nothing is added and selectedProgram keeps
      // its previous value.
      if (file != null) {
        // A blank name is replaced by the file's name, e.g. a path ending in editor.exe yields the
        // name editor.exe.
        if (nameCombo.getEditor().getItem().toString().trim().equals("")) {
          nameCombo.getEditor().setItem(file.getName());
        }

        int type = 0;
        if (executeRadio.isSelected()) {
          type = 1;
        } else if (openNativelyRadio.isSelected()) {
          type = 2;
        }

        // Name, path and parameters are trimmed before being stored, unlike the Update and OK
        // handlers.
        Association program = new Association(nameCombo.getEditor().getItem().toString().trim(), pathField.getText()
            .trim(), parametersField.getText().trim(), type);
        ((ProgramListModel) programsView.getModel()).insertEntry(1, program);
        // Selecting row 1 fires SelectionListener, which reloads the form from programs[0], the
        // entry just inserted.
        programsView.setSelectedIndex(1); // 0 - reserved for "NEW"
        selectedProgram = program;
      }
    } else {
      // Clears the choice when the path text is null.
      selectedProgram = null;
    }
  }

  /**
   * Selects the radio button for the association's type and allows path editing only for edit.
   */
  protected final void showType(Association association) {
    // Update the mode: 0 - edit, 1 - execute, 2 - open natively
    switch (association.type) {
      case 0:
        editRadio.setSelected(true);
        break;
      case 1:
        executeRadio.setSelected(true);
        break;
      case 2:
        openNativelyRadio.setSelected(true);
        break;
      // Any type other than 0, 1 or 2 is shown as open natively.
      default:
        openNativelyRadio.setSelected(true);
        break;
    }
    // Execute and open natively types lock the path field; edit (0) unlocks it.
    if (association.type != 0) {
      pathField.setEditable(false);
    } else {
      pathField.setEditable(true);
    }
  }

  /**
   * Orders associations by name with the default-locale Collator; a null association sorts after
   * any non-null one, and two nulls compare equal.
   */
  public final class ProgramNameComparator implements Comparator {
    private Collator collator = Collator.getInstance();

    public final int compare(Object o1, Object o2) {
      if (o1 == null) {
        if (o2 == null) {
          return 0;
        }
        return 1;
      } else if (o2 == null) {
        return -1;
      }

      Association p1 = (Association) o1;
      Association p2 = (Association) o2;

      return collator.compare(p1.name, p2.name);
    }
  }

  /**
   * Renders the "[New]" label with the new-tab icon and each association with the icon of its path
   * and its name.
   */
  public final class ProgramCellRenderer extends DefaultListCellRenderer {
    protected ProgramCellRenderer() {
    }

    public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      // Only row 0 supplies a String; every other value is an Association from programs.
      if (value instanceof String) {
        setIcon(AppResources.newTabIcon);
        setText((String) value);
      } else {
        Association assoc = (Association) value;
        setIcon(AppResources.getInstance().getChooserHelper().getIcon(FileEntry.fromPath(assoc.path)));
        setText(assoc.name);
      }

      return this;
    }
  }

  /**
   * Keeps the form fields in step with the list selection.
   */
  public final class SelectionListener implements ListSelectionListener {
    private ProgramChooserDialog dialog;

    public SelectionListener() {
      dialog = ProgramChooserDialog.this;
    }

    public final void valueChanged(ListSelectionEvent e) {
      // Intermediate events while the selection is still changing are ignored; only the final one
      // updates the form.
      if (!e.getValueIsAdjusting()) {
        int selectedIndex = dialog.programsView.getSelectedIndex();
        // Row 0 and -1 (selection cleared) both reset the form to a blank new entry with edit
        // type.
        if (selectedIndex <= 0) { // "new"
          dialog.pathField.setEditable(true);
          dialog.editRadio.setSelected(true);
          dialog.nameCombo.getEditor().setItem("");
          dialog.pathField.setText("");
          dialog.parametersField.setText("%file");
          return;
        } else if (selectedIndex > 0) { // entry
          // The selected list row maps to programs index selectedIndex - 1; e.g. row 3 shows
          // programs[2].
          Association program = (Association) dialog.programs.get(selectedIndex - 1);
          dialog.showType(program);
          dialog.nameCombo.getEditor().setItem(program.name);
          dialog.pathField.setText(program.path);
          dialog.parametersField.setText(program.parameters);
        }
      }
    }
  }

  /**
   * Presents programs behind a leading "[New]" row and fires list events after each change to
   * programs.
   */
  final class ProgramListModel extends AbstractListModel {
    private ProgramChooserDialog dialog;

    ProgramListModel() {
      dialog = ProgramChooserDialog.this;
    }

    /**
     * Row 0 is the localized "[New]" label, positive rows map to programs[index - 1], and negative
     * indexes give null.
     */
    public final Object getElementAt(int index) {
      if (index == 0) {
        return "[" + Translations.getMessage("New") + "]";
      } else if (index > 0) {
        return dialog.programs.get(index - 1);
      } else {
        return null;
      }
    }

    /**
     * Places the item at programs index 0, which is list row 1, and reports one row added there.
     */
    public final void insertEntry(int index, Object item) {
      dialog.programs.add(0, item);
      fireIntervalAdded(this, 1, 1);
    }

    /**
     * Removes programs[index - 1] when it is in range and reports list row index as removed.
     */
    public final void removeEntry(int index) {
      if (index - 1 < dialog.programs.size()) {
        dialog.programs.remove(index - 1);
        fireIntervalRemoved(this, index, index);
      }
    }

    /**
     * Only repaints the row; Update has already changed the association in place.
     */
    public final void entryChanged(int index) {
      fireContentsChanged(this, index, index);
    }

    /**
     * One more than programs for the "[New]" row, so the size is at least 1.
     */
    public final int getSize() {
      return dialog.programs.size() + 1;
    }

    /**
     * Swaps an entry with its neighbour and keeps it selected. Moving up from list row 3: index 2
     * becomes programs index 1, rows 2 to 3 repaint, and row 2 is selected. Moving down from row
     * 2: index 1 becomes 2, rows 2 to 3 repaint, and row 3 is selected. The first entry cannot
     * move up and the last cannot move down; other direction values do nothing.
     */
    public final void moveEntry(int index, int direction) {
      index--; // list index 0 is the "New" entry, so shift to the programs index

      switch (direction) {
        case MOVE_UP: {
          if (index > 0 && index < dialog.programs.size()) {
            Object programToMove = dialog.programs.remove(index);
            dialog.programs.add(index - 1, programToMove);
            fireContentsChanged(this, index + 1, index);
            dialog.programsView.setSelectedIndex(index);
          }

          break;
        }

        case MOVE_DOWN: {
          if (index >= 0 && index < dialog.programs.size() - 1) {
            Object programToMove = dialog.programs.remove(index);
            dialog.programs.add(index + 1, programToMove);
            fireContentsChanged(this, index + 1, index + 2);
            dialog.programsView.setSelectedIndex(index + 2);
          }
          break;
        }
      }
    }
  }

  /**
   * Direction codes accepted by ProgramListModel.moveEntry.
   */
  public static final int MOVE_UP = 1;
  public static final int MOVE_DOWN = 2;
}
