/*
 * Copies consecutive byte ranges of one file into a list of part files on a background thread,
 * while a ProgressDialog shows which part is being written. The part count is recomputed from the
 * input channel's size and must equal the number of part entries. Each part is filled in chunks of
 * at most 1 MiB with transferTo, and the cancel flag is checked before every chunk. An IOException
 * reports a warning and leaves the split dialog open; otherwise the split dialog is disposed at
 * the end.
 */
package unnamed;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * 文件切割任务
 */
final class SplitTask implements Runnable
{
    private FileEntry file;
    /**
     * The part entries must be in write order, since entry i receives the i-th slice of the input.
     */
    private List parts;
    private long partSize;
    private SplitDialog dialog;

    SplitTask(SplitDialog dialog, FileEntry file, List parts, long partSize)
    {
        this.dialog = dialog;
        this.file = file;
        this.parts = parts;
        this.partSize = partSize;
    }

    public final void run()
    {
        // Here Combiner only carries the cancel flag and the listener that receives progress.
        Combiner combiner = new Combiner();
        final ProgressDialog progressDialog = new ProgressDialog(dialog, Translations.getMessage("Split"), Translations.getMessage("Split")); //$NON-NLS-1$ //$NON-NLS-2$
        progressDialog.setExpanded(false, true);
        progressDialog.setVisible(true);
        progressDialog.setCursor(AppResources.hourglassCursor);
        combiner.fileListener = progressDialog;
        try
        {
            FileChannel input = file.openChannel("r"); //$NON-NLS-1$
            try
            {
                long size = input.size();
                // This uses the same ceiling formula as SplitDialog, so a 250 MB file with 100 MB
                // parts needs 3 parts.
                long npart = size / partSize + (size % partSize > 0 ? 1 : 0);
                // A mismatch, for example when the file changed size after the dialog counted the
                // parts, aborts the split before any part is opened.
                if (parts.size() != npart)
                    throw new IOException("Part count not match"); //$NON-NLS-1$
                // position is an absolute offset into the input and carries over from one part to
                // the next.
                long position = 0;
                partLoop:
                for (int i = 0; i < npart; i++)
                {
                    FileChannel output = ((FileEntry) parts.get(i)).openChannel("rw"); //$NON-NLS-1$
                    try
                    {
                        // the last part takes the remainder, unless the size divides evenly
                        long length = partSize;
                        // With 250 MB and 100 MB parts the last part gets 50 MB; with 200 MB it
                        // gets a full 100 MB.
                        if (i == npart - 1 && size % partSize != 0)
                            length = size % partSize;
                        long end = position + length;
                        while (position < end)
                        {
                            if (combiner.cancelled)
                                break partLoop;
                            if (combiner.fileListener != null)
                                combiner.fileListener.onItem((FileEntry) parts.get(i));
                            // transferTo may move fewer bytes than asked, so the loop advances by
                            // the count it returns; the 1 MiB cap keeps cancel checks frequent.
                            position += input.transferTo(position, Math.min(1024L * 1024, end - position), output);
                        }
                    }
                    finally
                    {
                        // Each part is closed before the next one is opened.
                        if (output != null)
                            output.close();
                    }
                    if (combiner.fileListener != null)
                        combiner.fileListener.log(Translations.getMessage("ok") + ":" + ((FileEntry) parts.get(i)).getPath()); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            finally
            {
                if (input != null)
                    input.close();
            }
        }
        catch (IOException ie)
        {
            TextPaneLogger table = AppResources.getInstance().createSourcePanel(null);
            table.notifyWarning(ie.getMessage());
            // Returning here skips dispose, so the split dialog stays open after a failure.
            return;
        }
        catch (TransferException te)
        {
            // The progress dialog is marked as not successful, and the split dialog is left open.
            progressDialog.onFinished(false);
            return;
        }
        finally
        {
            // The normal cursor is restored on every exit path.
            progressDialog.setCursor(AppResources.normalCursor);
        }
        // This is reached both after a full copy and after a cancel.
        dialog.dispose();
    }

}
