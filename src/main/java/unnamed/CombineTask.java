/*
 * Runnable that joins numbered pieces into one output file across one or more locations and
 * reports to a ProgressDialog. It copies the run found from sequence number 1 in the starting
 * directory. It then asks for another location through a modal DiskPromptDialog and continues the
 * numbering there, until the prompt's cancelled flag is set.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.List;

final class CombineTask implements Runnable {
  private CombineDialog owner;
  /**
   * Despite its name, this holds the directory searched first, and postfix holds the base name;
   * both go straight into buildCandidates.
   */
  private FileEntry inputFile;
  private String postfix;
  private int postfixKind;
  private FileEntry outputFile;

  CombineTask(CombineDialog owner, FileEntry inputFile, String postfix,
                     int postfixKind, FileEntry outputFile
  ) {
    this.owner = owner;
    this.inputFile = inputFile;
    this.postfix = postfix;
    this.postfixKind = postfixKind;
    this.outputFile = outputFile;
  }

  @Override
  public void run() {
    Combiner combiner = new Combiner();
    ProgressDialog progressDialog = new ProgressDialog(
        owner, Translations.getMessage("Combine"), Translations.getMessage("Combine")
    );
    progressDialog.setExpanded(false, true);
    progressDialog.setCursor(AppResources.hourglassCursor);
    // Progress from the combiner's copies goes to the progress dialog.
    combiner.fileListener = progressDialog;
    try {
      progressDialog.setVisible(true);

      int seqNumStart = 1;
      List<FileEntry> entries = CombineDialog.buildCandidates(inputFile, postfix, postfixKind, seqNumStart);
      if (entries.size() > 0) {
        combiner.copyFiles(entries, outputFile, false, false);
        // Advancing by the count found keeps the numbering continuous across locations: three
        // pieces found here means the next location is searched from 4.
        seqNumStart += entries.size();
      }

      for (; ;) {
        progressDialog.setVisible(false);
        DiskPromptDialog diskPrompt = new DiskPromptDialog(owner, inputFile.getPath());
        // The prompt is modal, so this call blocks until the prompt is disposed, and its fields
        // can be read after that.
        diskPrompt.setVisible(true);
        if (diskPrompt.cancelled) {
          break;
        } else {
          String path = diskPrompt.diskPathField.getText().trim();
          FileEntry inputDir = FileEntry.fromFile(new File(path));
          if (inputDir.exists()) {
            List<FileEntry> remaining;
            if (inputDir.isDirectory()) {
              remaining = CombineDialog.buildCandidates(inputDir, postfix, postfixKind, seqNumStart);
            } else {
              // A file path is accepted too, in which case the search uses its parent directory. A
              // path that does not exist just leads to another prompt.
              remaining = CombineDialog.buildCandidates(inputDir.getParentFile(), postfix, postfixKind, seqNumStart);
            }

            progressDialog.setVisible(true);
            if (remaining.size() > 0) {
              combiner.copyFiles(remaining, outputFile, true, false);
              seqNumStart += remaining.size();
            }
            progressDialog.setVisible(false);
          }
        }
      }

      // Reached only after the prompt sets cancelled; both dialogs are then closed.
      owner.dispose();
      progressDialog.dispose();
    } catch (IOException e) {
      // Report the failure and stop the task
      progressDialog.onError(null, e);
      progressDialog.onFinished(false);
      progressDialog.setExpanded(true, true);
    } catch (TransferException e) {
      // Stop the task
      progressDialog.onFinished(false);
    } finally {
      progressDialog.setCursor(AppResources.normalCursor);
    }
  }
}
