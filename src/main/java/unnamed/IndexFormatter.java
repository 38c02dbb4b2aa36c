package unnamed;

import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Formatting and small UI helpers: sizes, durations, zero-padded indexes,
 * the transfer rule table, tool button style, row selection, combo box history,
 * web search and the completion sound.
 */
public final class IndexFormatter
{
	private static Log log = LogFactory.getLog(IndexFormatter.class);

	/** Web search used by the search box and "Search Web"; the query is appended URL-encoded */
	public static String SEARCH_URL = "https://duckduckgo.com/?q=";

	/** Most entries kept in a history combo box */
	public static final int MAX_HISTORY = 20;

	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };

	private IndexFormatter()
	{
	}

	/**
	 * Formats a byte count: "512B", "1.5KB", "20.0MB" (units of 1024).
	 */
	public static String formatSize(long bytes)
	{
		// Below 1024 the count is shown whole with no decimals, e.g. 512 gives "512B"; negative
		// counts also land here.
		if (bytes < 1024)
			return bytes + SIZE_UNITS[0];
		double value = bytes;
		int unit = 0;
		// Stops at EB so the index never runs past the unit table; 1536 divides once to 1.5 and
		// gives "1.5KB".
		while (value >= 1024 && unit < SIZE_UNITS.length - 1)
		{
			value /= 1024;
			unit++;
		}
		// The ENGLISH locale keeps the decimal point a dot whatever the default locale is.
		return String.format(java.util.Locale.ENGLISH, "%.1f%s", value, SIZE_UNITS[unit]);
	}

	/**
	 * Formats a duration in seconds as "HH:MM:SS".
	 */
	public static String formatTime(double seconds)
	{
		// Invalid or negative durations show a placeholder instead of a garbled time.
		if (Double.isNaN(seconds) || Double.isInfinite(seconds) || seconds < 0)
			return "--:--:--";
		// Rounded to whole seconds; hours are not wrapped, so 90061 seconds give "25:01:01".
		long total = Math.round(seconds);
		long h = total / 3600;
		long m = (total / 60) % 60;
		long s = total % 60;
		return (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s;
	}

	/**
	 * Formats an index with as many digits as the count has ("03" for 3 of 12).
	 */
	public static String format(int index, int count)
	{
		// The width is the digit count of count, so 3 of 12 gives "03"; a negative count counts as
		// 0, giving width 1.
		return FileUtil.zeroPad(index, String.valueOf(Math.max(count, 0)).length());
	}

	/**
	 * Writes a rule table as its values in row order, separated by commas.
	 */
	public static String format(int[][] rules)
	{
		StringBuilder sb = new StringBuilder();
		// A null table or null row adds no values, so a null table writes an empty string.
		for (int i = 0; rules != null && i < rules.length; i++)
		{
			for (int j = 0; rules[i] != null && j < rules[i].length; j++)
			{
				if (sb.length() > 0)
					sb.append(',');
				sb.append(rules[i][j]);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads a rule table written by {@link #format(int[][])}: the values are
	 * filled into rows of the given width; malformed values read as 0.
	 */
	public static int[][] parse(String text, int columns)
	{
		StringTokenizer st = new StringTokenizer(text == null ? "" : text, ",");
		int count = st.countTokens();
		// Rounds up to whole rows and keeps at least one: 5 values in 2 columns give 3 rows, the
		// last padded with 0, and empty text gives one row of zeros. columns must be positive.
		int rows = Math.max(1, (count + columns - 1) / columns);
		int[][] rules = new int[rows][columns];
		for (int i = 0; st.hasMoreTokens(); i++)
			rules[i / columns][i % columns] = ArgValues.parseInt(st.nextToken(), 0);
		return rules;
	}

	/**
	 * Shortens a text to the width with a trailing "..."; with pad, a shorter
	 * text is filled up with blanks to the width.
	 */
	public static String abbreviate(String text, int width, boolean pad)
	{
		String s = text == null ? "" : text;
		if (s.length() > width)
			s = width > 3 ? s.substring(0, width - 3) + "..." : s.substring(0, width);
		if (pad)
		{
			StringBuilder sb = new StringBuilder(s);
			while (sb.length() < width)
				sb.append(' ');
			s = sb.toString();
		}
		return s;
	}

	/**
	 * Gives a button the flat tool bar look: the default border, raised and
	 * lowered borders on mouse over and press.
	 */
	public static void applyStyle(AbstractButton button)
	{
		if (button == null)
			return;
		button.setBorder(ButtonBorders.DEFAULT_BORDER);
		button.setFocusPainted(false);
		button.setRolloverEnabled(true);
		// Removed before adding so repeated calls keep a single listener on the button.
		button.removeMouseListener(ToolButtonBorderListener.getInstance());
		button.addMouseListener(ToolButtonBorderListener.getInstance());
	}

	/**
	 * Selects a table row and scrolls it into view; rows out of range are ignored.
	 */
	public static void selectRow(JTable table, int row)
	{
		if (table == null || row < 0 || row >= table.getRowCount())
			return;
		table.setRowSelectionInterval(row, row);
		Rectangle cell = table.getCellRect(row, 0, true);
		table.scrollRectToVisible(cell);
	}

	/**
	 * Puts a text at the top of a combo box history (removing an older copy)
	 * and selects it; at most {@link #MAX_HISTORY} entries are kept.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void addHistory(JComboBox combo, String text)
	{
		if (combo == null || text == null || text.trim().length() == 0)
			return;
		// Walks backwards so removing an item does not shift the ones still to be checked.
		for (int i = combo.getItemCount() - 1; i >= 0; i--)
		{
			if (text.equals(String.valueOf(combo.getItemAt(i))))
				combo.removeItemAt(i);
		}
		combo.insertItemAt(text, 0);
		// The new text is already on top, so only the oldest entries at the bottom are dropped.
		while (combo.getItemCount() > MAX_HISTORY)
			combo.removeItemAt(combo.getItemCount() - 1);
		combo.setSelectedIndex(0);
	}

	/**
	 * Copies a link to the system clipboard.
	 */
	public static void copyLink(String link)
	{
		new ClipboardTextCopier().copyToClipboard(link);
	}

	/**
	 * Opens a web search for the query in the browser.
	 *
	 * @return false if no browser could be started
	 */
	public static boolean search(String query)
	{
		try
		{
			// A null query or an encoding failure ends in the catch and returns false.
			return Platform.openUrl(SEARCH_URL + URLEncoder.encode(query.trim(), "UTF-8"));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Reloads the listings of both file panels (after the queue finished).
	 */
	public static void resetIndex()
	{
		// Runs on the event thread, where Swing components must be touched.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				AppResources res = AppResources.getInstance();
				if (res.leftSite instanceof FilePanel)
					((FilePanel) res.leftSite).reloadListing();
				// When both sides are the same panel it is reloaded only once.
				if (res.rightSite instanceof FilePanel && res.rightSite != res.leftSite)
					((FilePanel) res.rightSite).reloadListing();
			}
		});
	}

	/**
	 * Plays a sound file (WAV, AU, AIFF) in the background.
	 */
	public static void play(final String soundFile)
	{
		if (soundFile == null || soundFile.trim().length() == 0)
			return;
		Thread t = new Thread("Sound")
		{
			public void run()
			{
				try
				{
					InputStream in = new BufferedInputStream(new FileInputStream(new File(soundFile.trim())));
					AudioInputStream audio = AudioSystem.getAudioInputStream(in);
					// Closing the clip on STOP releases the audio line once playback ends.
					final Clip clip = AudioSystem.getClip();
					clip.addLineListener(new LineListener()
					{
						public void update(LineEvent event)
						{
							if (event.getType() == LineEvent.Type.STOP)
								clip.close();
						}
					});
					clip.open(audio);
					// Opening the clip has already read the audio, so the stream can be closed
					// before start.
					audio.close();
					clip.start();
				}
				catch (Exception e)
				{
					// Errors are only logged; a missing or unsupported file just plays nothing.
					log.warn("Cannot play " + soundFile + ": " + e.getMessage());
				}
			}
		};
		// A daemon thread so a playing sound does not keep the program from exiting.
		t.setDaemon(true);
		t.start();
	}
}
