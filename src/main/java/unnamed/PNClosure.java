/*
 * Deletes the files selected in the owner's table after asking the user to confirm. It reads
 * column 0 of each selected row, runs a DeleteHandler over them with a progress dialog, and then
 * reloads the model's file list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

    final class PNClosure implements Runnable {

        private FileListModel model;

        PNClosure(FileListModel model) {
            this.model = model;
        }

        public final void run() {
            // 1. collect the selected files
            final int[] selectedRows = model.owner.fileTable.getSelectedRows();
            if (selectedRows.length == 0) {
                // An empty selection is logged as an error and nothing is deleted.
                FileListModel.LOG.error("No file was selected for deletion.");
                return;
            }
            final List filez = new ArrayList(selectedRows.length);
            FileEntry f = null;
            for (int i = 0; i < selectedRows.length; i++) {
                f = (FileEntry)model.owner.fileTable.getModel().getValueAt(selectedRows[i], 0);
                // Rows whose column 0 value is null are skipped, so filez can be shorter than the
                // selection.
                if (f != null) {
                    filez.add(f);
                }
            }

            String firstFewFiles = "";
            for (int i = 0; i < filez.size(); i++) {
                // The preview holds at most three names; the loop only reaches i == 3 when there
                // are more, so five files show three names and then "...".
                if (i == 3) {
                    firstFewFiles += "\n   ...";
                    break;
                }
                firstFewFiles += "\n   " + ((FileEntry) filez.get(i)).getName();
            }

            // If every selected row gave null, the method returns without asking anything.
            if (filez.size() == 0)  {
                return;
            }
            // 1. take care of the confirmation
            int reply = JOptionPane.showConfirmDialog(null, Translations.getMessage("Do you really want to PERMANENTLY delete") + " " +
                                                      (filez.size() == 1 ?
                                                       ((FileEntry) filez.get(0)).getName() + "?" :
                                                       (Translations.getMessage("these") + " " + filez.size() + " " +
                                                        Translations.getMessage("file(s)/folder(s)") + "?" + firstFewFiles)) + "\n" +
                                                  Translations.getMessage("Deleted files CANNOT be recovered") + "!",
                                                  Translations.getMessage("Confirm"),
                                                  JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (reply == JOptionPane.YES_OPTION) {
                final AppResources ar = AppResources.getInstance();
                ProgressDialog pDlg = new ProgressDialog(ar.mainFrame, Translations.getMessage("Delete"),
                                                              Translations.getMessage("Deleting"));
                pDlg.setVisible(true);
                final DeleteHandler operation = new DeleteHandler();
                try {
                    FileListModel.runOperation(filez, operation, pDlg);
                    // The progress dialog is closed after runOperation returns normally.
                    pDlg.cancel();
                } catch (TransferException e) {
                    // nothing to do
                }
                // The list is reloaded after a confirmed delete even when runOperation threw, so
                // files removed before the failure disappear from the table.
                model.reloadFiles();
            }
        }
    }
