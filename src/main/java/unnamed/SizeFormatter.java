package unnamed;

import java.awt.Component;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shows error messages to the user.
 */
public final class SizeFormatter
{
	private static Log log = LogFactory.getLog(SizeFormatter.class);

	private SizeFormatter()
	{
	}

	/**
	 * Shows an error dialog over the parent (the main frame when null); the
	 * error's readable message, if any, is added below the text.
	 */
	public static void showError(Component parent, String message, Throwable error)
	{
		String text = message == null ? "" : message;
		if (error != null)
		{
			log.error(text, error);
			String detail = DialogUtils.getErrorMessage(error);
			// The detail is added only when it is non-empty and not already in the text, so it
			// never shows twice.
			if (detail.length() > 0 && !text.contains(detail))
				text = text.length() == 0 ? detail : text + "\n" + detail;
		}
		// A null parent falls back to the main frame once the resources exist.
		if (parent == null && AppResources.getInstance() != null)
			parent = AppResources.getInstance().mainFrame;
		JOptionPane.showMessageDialog(parent, text, Translations.getMessage("Error"), JOptionPane.ERROR_MESSAGE);
	}
}
