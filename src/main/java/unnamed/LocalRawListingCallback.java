/*
 * Lists the raw entry names of a directory and sends them as one debug message to a source panel,
 * showing an hourglass cursor on the owner's owner while it works. Any exception is reported as a
 * warning, and the normal cursor comes back in every case.
 */
package unnamed;

final class LocalRawListingCallback implements FileListModel.FileCallback {

        private FileListModel owner;

        LocalRawListingCallback(FileListModel owner) {
              this.owner = owner;
        }

        public final void process(FileEntry file) {
            owner.owner.setCursor(AppResources.hourglassCursor);
            try {
                String[] files = file.list();
                // A null listing ends quietly; the finally block still restores the cursor.
                if (files == null) {
                    return;
                }
                final StringBuffer buffer = new StringBuffer();
                // The platform line separator is used, so the text breaks lines the local way.
                final String newLine = System.getProperty("line.separator");
                buffer.append("Raw Directory Content for \"" + file.toString() + "\"");
                buffer.append(newLine);
                for (int i = 0; i < files.length; i++) {
                     final String line = files[i];
                     buffer.append(line);
                     buffer.append(newLine);
                }

                AppResources.getInstance().createSourcePanel(null).notifyDebug(buffer.toString());
            } catch (Exception ctue) {
                AppResources.getInstance().createSourcePanel(null).notifyWarning(ctue.getMessage());
            } finally {
                owner.owner.setCursor(AppResources.normalCursor);
            }
       }
    }
