/*
 * Renames a file from the file browser's name column by editing a table cell. setValueAt resolves
 * the new name next to the original, either in a plain directory or inside an archive, and checks
 * for an existing target. A clash with a directory aborts, while a clash with a file needs the
 * user's consent to delete the target first. Only then does the panel's file model perform the
 * rename. isCellEditable decides which cells are open to editing at all.
 */
package unnamed;

import javax.swing.JOptionPane;
import javax.swing.event.ListDataListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileNameEditorTable extends ListTableModel implements ListDataListener {
    private static Log LOG = LogFactory.getLog(FileNameEditorTable.class);
    /**
     * When true, isCellEditable returns false for every cell, so no rename can start.
     */
    private boolean editingDisabled;

    public FileNameEditorTable(FileBrowserPanel fileBrowserPanel) {
        super(fileBrowserPanel.fileModel, fileBrowserPanel);

      // Changes to this model are also forwarded through a TableChangeForwarder built from the
      // panel.
      super.addTableModelListener(new TableChangeForwarder(fileBrowserPanel));
    }

    public final void setEditingDisabled(boolean disabled) {
        this.editingDisabled = disabled;
    }

    public void setValueAt(Object aValue, int row, int col) {
        if (col == 0) {
            FileEntry original = (FileEntry) this.getValueAt(row, col);
            String originalCleanBaseName = original.getName();
            String originalBaseName = original.getName();

            // The text is trimmed, so a name that only differs by surrounding spaces counts as
            // unchanged and nothing happens.
            String name = ((String) aValue).trim();
            if (!name.equals(originalCleanBaseName)) {
                // 2. check for extension add
                String newName = name;
                final int originalLen = originalBaseName.length();
                final int cleanLen = originalCleanBaseName.length();
                // If the original name runs past the clean length with a '.' at that spot, the
                // rest is appended. For example, clean "report" and original "report.txt" turn
                // "memo" into "memo.txt".
                if (originalLen > cleanLen) {
                    char ch = originalBaseName.charAt(cleanLen);
                    if (ch == '.') {
                        newName += originalBaseName.substring(cleanLen);
                    }
                }
                FileEntry parent = original.getParentFile();
                // Without a parent the target cannot be resolved, so the edit is dropped after
                // logging.
                if (parent == null) {
                    LOG.error("Parent is null");
                    return;
                }
                FileEntry next = null;
                if (!parent.isArchive()) {
                    next = FileEntry.resolve(parent, newName);
                } else {
                    next = ArchiveFile.resolveChild((ArchiveFile) parent, newName, false);
                }
                boolean execute = true;
                if (next.exists()) {
                    if (next.isDirectory()) {
                        final AppResources ar = AppResources.getInstance();
                        JOptionPane.showMessageDialog(ar.mainFrame, Translations.getMessage("Directory already exists") + "!",
                                                Translations.getMessage("Target Exists"), JOptionPane.WARNING_MESSAGE);
                        execute = false;
                    } else if (!(Platform.isWindows() || Platform.isMacOs()) || next.getName().compareToIgnoreCase(original.getName()) != 0) {
                        final AppResources ar = AppResources.getInstance();
                        int reply = JOptionPane.showConfirmDialog(ar.mainFrame, Translations.getMessage("Overwrite the existing file") + "?",
                                                  Translations.getMessage("Confirm"), JOptionPane.YES_NO_CANCEL_OPTION);
                        if (reply == JOptionPane.YES_OPTION) {
                          try {
                              // A failed delete is only logged and execute stays true, so the
                              // rename is still attempted.
                              next.delete();
                          } catch (TransferException ex) {
                              LOG.error(ex);
                          }
                        } else {
                          execute = false;
                        }
                    }
                }
                if (execute) {
                    FileBrowserPanel owner = (FileBrowserPanel) this.owner;
                    if (owner.fileModel.renameFile(original, next)) {
                      if (parent.equals(this.owner.getSelectedItem())) {
                      }
                    }
                }
            }
        }
    }

    public boolean isCellEditable(int row, int column) {
        // Only column 0 is editable, and row 0 never is.
        return (column == 0 && row != 0 && !editingDisabled);

    }

}
