/*
 * Splits a 2500-byte random file into 1 KB parts through the Split File dialog and rejoins them
 * with Combine Files, comparing the bytes. It also writes an SFV file with the file model's CRC
 * writer thread, changes one listed file, and reads the verification result lines from the
 * progress dialog. Dialog controls are found and driven on the Swing event thread, while the test
 * thread waits with timeouts through ProgramWindow helpers. Both tests share one static temporary
 * folder and use different file names in it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tools on local files: Split File and Combine Files (their dialogs and
 * tasks), and SFV checksum files created and verified by a local panel's
 * file model (Create / Verify CRC Checksums).
 */
class FileToolsTest
{
	@TempDir
	static Path tmp;

	@Test
	void splitAndCombine() throws Exception
	{
		byte[] content = new byte[2500];
		// A fixed seed makes the content the same on every run.
		new Random(3).nextBytes(content);
		File file = tmp.resolve("data.bin").toFile();
		Files.write(file.toPath(), content);

		// Split File: parts of 1 KB
		SplitDialog split = new SplitDialog(null, FileEntry.fromFile(file));
		SwingUtilities.invokeAndWait(() -> {
			// These two settings together must yield 1024-byte parts, as the length checks below
			// require.
			ProgramWindow.find(split.getContentPane(), JSpinner.class, null).setValue(1);
			ProgramWindow.find(split.getContentPane(), JComboBox.class, null).setSelectedIndex(1);
			ProgramWindow.find(split.getContentPane(), JButton.class, "Split").doClick();
		});
		// 2500 = 1024 + 1024 + 452, so a 452-byte third part means the background split has
		// finished writing.
		File last = tmp.resolve("data.bin.003").toFile();
		ProgramWindow.waitUntil(() -> last.length() == 452, 10000, "the last part");
		assertEquals(1024, tmp.resolve("data.bin.001").toFile().length());
		assertEquals(1024, tmp.resolve("data.bin.002").toFile().length());
		// There is no fourth part because the third already holds the last 452 bytes.
		assertTrue(!tmp.resolve("data.bin.004").toFile().exists());

		// Combine Files from the first part; then "Finished" at the prompt for the next disk
		CombineDialog combine = new CombineDialog(null, FileEntry.fromFile(tmp.resolve("data.bin.001").toFile()));
		File joined = tmp.resolve("joined.bin").toFile();
		SwingUtilities.invokeAndWait(() -> {
			// The output field is taken by its position among the siblings of the first text
			// field; the assertion confirms the choice by its default, the original file's path
			// without the part suffix.
			JTextField output = (JTextField) ProgramWindow.find(combine.getContentPane(), JTextField.class, null)
					.getParent().getComponent(4);
			assertEquals(file.getPath(), output.getText());
			output.setText(joined.getPath());
		});
		// This is queued with invokeLater so the test thread is not held by the click and can go
		// on to wait for and answer the disk prompt.
		SwingUtilities.invokeLater(() -> ProgramWindow.find(combine.getContentPane(), JButton.class, "Combine").doClick());
		DiskPromptDialog prompt = ProgramWindow.waitForWindow(DiskPromptDialog.class, 10000);
		SwingUtilities.invokeAndWait(() -> ProgramWindow.find(prompt.getContentPane(), JButton.class, "Finished").doClick());
		// The rejoined file must equal the original byte for byte, so all three parts were read in
		// order.
		assertArrayEquals(content, Files.readAllBytes(joined.toPath()));
	}

	@Test
	void sfvCreatedAndVerified() throws Exception
	{
		ProgramWindow.start(tmp);
		File dir = Files.createDirectories(tmp.resolve("sfv")).toFile();
		File one = new File(dir, "one.txt");
		File two = new File(dir, "two.txt");
		Files.write(one.toPath(), "123456789".getBytes(StandardCharsets.US_ASCII));
		Files.write(two.toPath(), "second".getBytes(StandardCharsets.US_ASCII));
		FileBrowserPanel panel = ProgramWindow.openLocal(dir);

		File sfv = new File(dir, "sfv.sfv");
		// The writer runs on its own thread, so the test polls the output file instead of joining.
		panel.fileModel.new CrcWriterThread(FileEntry.fromFile(sfv),
				Arrays.asList(FileEntry.fromFile(one), FileEntry.fromFile(two))).start();
		ProgramWindow.waitUntil(() -> {
			try
			{
				// The entry name followed by a space shows that the second line has been written;
				// while the file is missing or unreadable, the exception yields false and polling
				// goes on.
				return new String(Files.readAllBytes(sfv.toPath()), StandardCharsets.UTF_8).contains("two.txt ");
			}
			catch (Exception e)
			{
				return false;
			}
		}, 10000, "the SFV file");
		// the CRC-32 check value of "123456789"
		assertTrue(new String(Files.readAllBytes(sfv.toPath()), StandardCharsets.UTF_8).contains("one.txt CBF43926"));

		// After this, one.txt still matches its stored CRC and two.txt does not.
		Files.write(two.toPath(), "changed".getBytes(StandardCharsets.US_ASCII));
		panel.fileModel.verifyCrc(Arrays.asList(FileEntry.fromFile(sfv)));
		ProgressDialog progress = ProgramWindow.waitForWindow(ProgressDialog.class, 10000);
		ListModel lines = ProgramWindow.find(progress.getContentPane(), JList.class, null).getModel();
		ProgramWindow.waitUntil(() -> lines.getSize() >= 4, 10000, "the verification");
		// Expected strings come from Translations, so the check holds in any interface language.
		String ok = Translations.getMessage("ok");
		String error = Translations.getMessage("Error");
		assertEquals(ok + " one.txt", lines.getElementAt(0));
		assertEquals(error + " two.txt", lines.getElementAt(1));
		// Only the start of the summary is fixed; the failure message shows the whole line.
		assertTrue(((String) lines.getElementAt(3)).startsWith(ok + " 1/2, " + error + " 1 ("), (String) lines.getElementAt(3));
		SwingUtilities.invokeAndWait(progress::dispose);
	}
}
