package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.IOException;

import javax.swing.Icon;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Helpers for dialogs and windows: placement, icon overlay, image scaling,
 * error texts and JSON pretty printing.
 */
public final class DialogUtils
{
	private static final ObjectMapper JSON = new ObjectMapper();

	private DialogUtils()
	{
	}

	/**
	 * Centres a window over its owner, or on the screen when it has none.
	 */
	public static void center(Component window)
	{
		// Only a Window has an owner; other components are centred on the screen.
		center(window instanceof Window ? ((Window) window).getOwner() : null, window);
	}

	/**
	 * Centres a window over the parent component, or on the screen when the parent
	 * is null or not shown. The window is kept inside the screen.
	 */
	public static void center(Component parent, Component window)
	{
		if (window == null)
			return;
		Dimension size = window.getSize();
		// Before pack() or show the size can be 0, so the preferred size is used.
		if (size.width == 0 || size.height == 0)
			size = window.getPreferredSize();
		// The screen of a shown parent, so the window opens on the parent's monitor.
		Rectangle screen = getScreenBounds(parent != null && parent.isShowing() ? parent : window);
		Rectangle area;
		// getLocationOnScreen needs a showing component, hence the same check.
		if (parent != null && parent.isShowing())
			area = new Rectangle(parent.getLocationOnScreen(), parent.getSize());
		else
			area = screen;
		int x = area.x + (area.width - size.width) / 2;
		int y = area.y + (area.height - size.height) / 2;
		if (screen != null)
		{
			// max is applied after min so the top left corner stays on screen even when the window
			// is larger, e.g. width 1200 on a 1024 screen gives x 0.
			x = Math.max(screen.x, Math.min(x, screen.x + screen.width - size.width));
			y = Math.max(screen.y, Math.min(y, screen.y + screen.height - size.height));
		}
		window.setLocation(new Point(x, y));
	}

	private static Rectangle getScreenBounds(Component c)
	{
		if (GraphicsEnvironment.isHeadless())
			return new Rectangle(0, 0, 1024, 768);
		GraphicsConfiguration gc = c == null ? null : c.getGraphicsConfiguration();
		if (gc == null)
			gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		return gc.getBounds();
	}

	/**
	 * Returns the factor that fits an image of the given size into the box,
	 * keeping the aspect ratio.
	 */
	public static double computeScale(Dimension image, Dimension box)
	{
		// Guards the division by zero; the box size is not checked.
		if (image.width <= 0 || image.height <= 0)
			return 1.0;
		// Image 400x200 in a 100x100 box gives min(0.25, 0.5) = 0.25; a result above 1 enlarges.
		return Math.min((double) box.width / image.width, (double) box.height / image.height);
	}

	/**
	 * Returns an icon that paints the overlay on top of the base icon.
	 */
	public static Icon combineIcons(final Icon base, final Icon overlay)
	{
		if (overlay == null)
			return base;
		if (base == null)
			return overlay;
		return new Icon()
		{
			public void paintIcon(Component c, Graphics g, int x, int y)
			{
				// The base is centred in the combined box and the overlay sits in its bottom right
				// corner.
				base.paintIcon(c, g, x + (getIconWidth() - base.getIconWidth()) / 2, y + (getIconHeight() - base.getIconHeight()) / 2);
				overlay.paintIcon(c, g, x + getIconWidth() - overlay.getIconWidth(), y + getIconHeight() - overlay.getIconHeight());
			}

			public int getIconWidth()
			{
				return Math.max(base.getIconWidth(), overlay.getIconWidth());
			}

			public int getIconHeight()
			{
				return Math.max(base.getIconHeight(), overlay.getIconHeight());
			}
		};
	}

	/**
	 * Returns a readable message for an error: the message of the innermost cause
	 * that has one, or the class name.
	 */
	public static String getErrorMessage(Throwable e)
	{
		if (e == null)
			return "";
		String message = null;
		// Stops when a cause is the throwable itself; the last non-blank message found, the
		// innermost, wins.
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause())
		{
			if (t.getMessage() != null && t.getMessage().trim().length() > 0)
				message = t.getMessage().trim();
		}
		// The class name is that of the outermost throwable.
		return message != null ? message : e.getClass().getSimpleName();
	}

	/**
	 * Pretty prints a JSON text.
	 *
	 * @throws IOException if the text is not valid JSON
	 */
	public static String format(String json) throws IOException
	{
		JsonNode node = JSON.readTree(json);
		// A null tree is reported as an error instead of being printed as "null".
		if (node == null)
			throw new IOException("No JSON content");
		return JSON.writerWithDefaultPrettyPrinter().writeValueAsString(node);
	}
}
