/*
 * Opens real viewer windows from a local file panel and drives them through their menu items on
 * the event thread. view disposes any open MainFrame first and waits for the new one, so each test
 * works only on its own viewer. The text test checks the selection offset after each find. The
 * image test paints the canvas into an off-screen image and samples pixels around its centre
 * before and after rotating and zooming.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The viewers a local panel opens (FilePanel.viewItem): the text viewer with
 * Find, Find Next and Reverse Find Next, and the image viewer zoomed in and
 * rotated, seen in what its canvas paints. Driven through their menus.
 */
class ViewersTest
{
	@TempDir
	static Path tmp;

	private static FileBrowserPanel panel;

	@BeforeAll
	static void openWindow() throws Exception
	{
		ProgramWindow.start(tmp);
		// One local panel, opened once, from which both tests open their viewers.
		panel = ProgramWindow.openLocal(tmp.toFile());
	}

	private static MainFrame view(File file) throws Exception
	{
		// Leftover viewer frames are closed first so that waitForWindow returns the new viewer.
		for (java.awt.Window w : java.awt.Window.getWindows())
		{
			if (w instanceof MainFrame)
			{
				SwingUtilities.invokeAndWait(w::dispose);
			}
		}
		SwingUtilities.invokeAndWait(() -> panel.viewItem(FileEntry.fromFile(file)));
		return ProgramWindow.waitForWindow(MainFrame.class, 10000);
	}

	/**
	 * Depth-first search of the menu tree for the first item whose text matches exactly; it
	 * returns null when none does.
	 */
	private static JMenuItem menuItem(MenuElement root, String text)
	{
		for (MenuElement e : root.getSubElements())
		{
			if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText()))
			{
				return (JMenuItem) e;
			}
			// Recurses into every element, because a menu's items sit under its popup menu rather
			// than directly under it.
			JMenuItem found = menuItem(e, text);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private static void click(MainFrame frame, String text) throws Exception
	{
		JMenuBar bar = frame.getJMenuBar();
		JMenuItem item = menuItem(bar, text);
		assertNotNull(item, text);
		// invokeAndWait makes the item's action finish before the caller's assertions.
		SwingUtilities.invokeAndWait(item::doClick);
	}

	@Test
	void textViewerFinds() throws Exception
	{
		File file = tmp.resolve("notes.txt").toFile();
		// The matches start at 4 (apple), 14 (Apple) and 26 (apple), so the second match is found
		// only if Find ignores case.
		Files.write(file.toPath(), "one apple\ntwo Apple\nthree apple\n".getBytes(StandardCharsets.US_ASCII));
		MainFrame frame = view(file);
		JTextArea text = ProgramWindow.find(frame.getContentPane(), JTextArea.class, null);
		assertEquals("one apple\ntwo Apple\nthree apple\n", text.getText());

		JMenuItem find = menuItem(frame.getJMenuBar(), "Find");
		// invokeLater keeps the test thread free to wait for the Find dialog while the click's
		// handler may still be running.
		SwingUtilities.invokeLater(find::doClick);
		FindDialog dialog = ProgramWindow.waitForWindow(FindDialog.class, 10000);
		SwingUtilities.invokeAndWait(() -> {
			ProgramWindow.find(dialog.getContentPane(), JComboBox.class, null).getEditor().setItem("apple");
			ProgramWindow.find(dialog.getContentPane(), javax.swing.JButton.class, "OK").doClick();
		});
		// Polled because the first match may be selected only after the dialog's OK has been
		// handled.
		ProgramWindow.waitUntil(() -> text.getSelectionStart() == 4, 5000, "the first match");
		click(frame, "Find Next");
		assertEquals(14, text.getSelectionStart());
		click(frame, "Find Next");
		assertEquals(26, text.getSelectionStart());
		// Reverse Find Next has a key of its own, not a menu item
		SwingUtilities.invokeAndWait(() -> text.getActionMap().get("reverse_find_next").actionPerformed(null));
		assertEquals(14, text.getSelectionStart());
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	void imageViewerZoomsAndRotates() throws Exception
	{
		// 40 x 20: the left half red, the right half blue
		BufferedImage picture = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 20, 20);
		g.setColor(Color.BLUE);
		g.fillRect(20, 0, 20, 20);
		g.dispose();
		File file = tmp.resolve("picture.png").toFile();
		ImageIO.write(picture, "png", file);

		MainFrame frame = view(file);
		ImageCanvas canvas = find(frame.getContentPane());
		// The image loads after the frame appears, so the test waits for it.
		ProgramWindow.waitUntil(() -> canvas.getImage() != null, 10000, "the image to load");

		BufferedImage shown = paint(canvas);
		int cx = shown.getWidth() / 2;
		int cy = shown.getHeight() / 2;
		// Ten pixels either side of the centre fall within the red and blue halves of the
		// unrotated image.
		assertEquals(Color.RED.getRGB(), shown.getRGB(cx - 10, cy));
		assertEquals(Color.BLUE.getRGB(), shown.getRGB(cx + 10, cy));
		// 22 pixels left of the centre lies past the image's 20-pixel half-width, so this is the
		// background colour, kept to compare with after rotating.
		int outside = shown.getRGB(cx - 22, cy);

		// turned clockwise, red is on top; zoomed in twice (x 1.2) it reaches 24 pixels up
		click(frame, Translations.getMessage("Rotate clockwise"));
		click(frame, Translations.getMessage("Zoom in"));
		click(frame, Translations.getMessage("Zoom in"));
		shown = paint(canvas);
		cx = shown.getWidth() / 2;
		cy = shown.getHeight() / 2;
		// After turning clockwise the left half points up, so red is above the centre and blue
		// below.
		assertEquals(Color.RED.getRGB(), shown.getRGB(cx, cy - 10));
		assertEquals(Color.BLUE.getRGB(), shown.getRGB(cx, cy + 10));
		assertEquals(Color.RED.getRGB(), shown.getRGB(cx, cy - 22));
		// The rotated image is only 20 pixels wide, so the point 22 pixels left of the centre
		// still shows the background after zooming.
		assertEquals(outside, shown.getRGB(cx - 22, cy));
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	private static ImageCanvas find(Container root)
	{
		// Depth-first search for the first ImageCanvas; it returns null when there is none.
		for (Component c : root.getComponents())
		{
			if (c instanceof ImageCanvas)
			{
				return (ImageCanvas) c;
			}
			if (c instanceof Container)
			{
				ImageCanvas found = find((Container) c);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	private static BufferedImage paint(ImageCanvas canvas) throws Exception
	{
		// A one-element array carries the image out of the lambda, which cannot assign a local
		// variable.
		BufferedImage[] result = new BufferedImage[1];
		SwingUtilities.invokeAndWait(() -> {
			// The image is canvas-sized and painted on the event thread, so the pixels match what
			// the canvas shows.
			result[0] = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = result[0].createGraphics();
			canvas.paint(g);
			g.dispose();
		});
		return result[0];
	}
}
