/*
 * Saves or deletes the policy of the dialog's bucket on a background thread while a progress
 * dialog is shown. It opens a RemoteSession from the dialog's account and session. Blank pane text
 * asks for confirmation and then deletes the policy; other text is uploaded trimmed. Success
 * closes the editor, while an IOException or ServiceException logs the message in the progress
 * dialog, expands it and leaves the editor open. Once a session is opened, it is detached and
 * closed in every case.
 */
package unnamed;

import java.io.IOException;

import javax.swing.JOptionPane;

final class PolicySaveTask implements Runnable {

    private BucketPolicyDialog dialog;

    PolicySaveTask(BucketPolicyDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        final ProgressDialog dlg = new ProgressDialog(dialog, Translations.getMessage("Bucket Policy"), Translations.getMessage("Bucket Policy"));
        dlg.setExpanded(false, true);
        DialogUtils.center(dlg);
        // Show dialog
        dlg.setVisible(true);
        RemoteSession remote = RemoteSession.open(dialog.account, dialog.session);
        if (null != remote) {
            try {
                if (dialog.policyPane.getText().trim().equals("")) {
                    int choice = JOptionPane.showConfirmDialog(dialog, Translations.getMessage("Do you want to delete the bucket policy?"), Translations
                            .getMessage("Delete"), JOptionPane.YES_NO_OPTION);
                    if (choice == JOptionPane.YES_OPTION) {
                        remote.deleteBucketPolicy(dialog.bucket);
                    }
                }
                else {
                    remote.setBucketPolicy(dialog.bucket, dialog.policyPane.getText().trim());
                }
                // Also runs after a declined delete, so answering No still closes the editor.
                dialog.dispose();
            } catch (IOException ex) {
                dlg.log(Translations.getMessage("Error") + ": " + ex.getMessage());
                dlg.onFinished(true);
                dlg.setExpanded(true, true);
                return;
            } catch (ServiceException ex) {
                dlg.log(Translations.getMessage("Error") + ": " + ex.getMessage());
                dlg.onFinished(true);
                dlg.setExpanded(true, true);
                return;
            } finally {
                remote.setView(null);
                remote.close();
            }
        }
    }
}
