package unnamed;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import dalrinex.ui.MainContainer;

/**
 * Asks the version page for the latest version (Help > Check for Update, and
 * at start with -checkUpdate true) and offers the download page when it is
 * newer than this one. The system property {@link #UPDATE_URL_PROPERTY}
 * points the check at another address (e.g. a local stand-in).
 */
public class UpdateChecker extends Thread
{
	private static Log log = LogFactory.getLog(UpdateChecker.class);

	/** System property with the URL of the version page (default {@link AppResources#VERSION_URL}). */
	public static final String UPDATE_URL_PROPERTY = "dalrinex.updateUrl";

	/**
	 * Sent as ver= in the query and compared with the page's answer.
	 */
	public static final String CURRENT_VERSION = "1.99.4";

	private final boolean alertNoUpdate;

	/** The version the page answered, null before the check or when it failed. */
	public volatile String latestVersion = null;

	/**
	 * @param alertNoUpdate also tell the user when there is no newer version or the check failed
	 */
	public UpdateChecker(boolean alertNoUpdate)
	{
		super("Update checker");
		this.alertNoUpdate = alertNoUpdate;
		// Daemon, so a slow check never keeps the JVM from ending.
		setDaemon(true);
	}

	/**
	 * The URL of the version page, with this version and the OS as query.
	 */
	public static String getUpdateUrl()
	{
		String url = System.getProperty(UPDATE_URL_PROPERTY);
		// A blank property falls back to the default address.
		if (url == null || url.trim().length() == 0)
			url = AppResources.VERSION_URL;
		url = url.trim();
		String os = System.getProperty("os.name", "Unknown") + " v " + System.getProperty("os.version", "");
		// Adds with '&' when the address already has a query. An os of "Linux v 5.4" is sent as
		// "Linux+v+5.4".
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + "ver=" + CURRENT_VERSION + "&os="
			+ URLEncoder.encode(os, StandardCharsets.UTF_8);
	}

	@Override
	public void run()
	{
		String answer = null;
		try
		{
			answer = MainContainer.fetchTextFrom(getUpdateUrl());
		}
		catch (Exception e)
		{
			// A failure leaves answer null, and it is then reported like an unreadable answer.
			log.warn("Update check failed: " + e.getMessage());
		}
		if (answer != null)
		{
			answer = answer.trim();
			int end = 0;
			// Only the first word counts: "2.0.1 beta" gives "2.0.1".
			while (end < answer.length() && !Character.isWhitespace(answer.charAt(end)))
				end++;
			answer = answer.substring(0, end);
		}
		// An empty answer, or one not starting with a digit, counts as a failed check.
		if (answer == null || answer.length() == 0 || !Character.isDigit(answer.charAt(0)))
		{
			if (alertNoUpdate)
				show(Translations.getMessage("Failed to check for update") + ".", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Kept even when the answer is not newer.
		latestVersion = answer;
		if (compareVersions(answer, CURRENT_VERSION) > 0)
		{
			log.info("New version available: " + answer);
			// The dialog is shown on the event thread, since run executes on the checker thread.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					int choice = JOptionPane.showConfirmDialog(AppResources.getInstance().mainFrame,
						Translations.getMessage("A new version is available") + ": " + latestVersion + "\n"
							+ Translations.getMessage("Do you want to go to the download page?"),
						Translations.getMessage("Check for Update"), JOptionPane.YES_NO_OPTION);
					if (choice == JOptionPane.YES_OPTION)
						Platform.openUrl(AppResources.DONWLOAD_URL);
				}
			});
		}
		else if (alertNoUpdate)
		{
			show(Translations.getMessage("You have the latest version") + ": " + CURRENT_VERSION, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	private static void show(final String message, final int type)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				JOptionPane.showMessageDialog(AppResources.getInstance().mainFrame, message,
					Translations.getMessage("Check for Update"), type);
			}
		});
	}

	/**
	 * Compares dotted version numbers ("1.99.4"); a missing part counts as 0.
	 */
	public static int compareVersions(String a, String b)
	{
		// Splits on any run of non-digits, so "1-99-4" equals "1.99.4", "2.0b3" reads as 2.0.3 and
		// "1.100" is newer than "1.99".
		String[] pa = a.split("[^0-9]+");
		String[] pb = b.split("[^0-9]+");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++)
		{
			// Empty parts (from a leading non-digit) count as 0; a part too large for a long
			// throws NumberFormatException.
			long va = i < pa.length && pa[i].length() > 0 ? Long.parseLong(pa[i]) : 0;
			long vb = i < pb.length && pb[i].length() > 0 ? Long.parseLong(pb[i]) : 0;
			if (va != vb)
				return va < vb ? -1 : 1;
		}
		return 0;
	}
}
