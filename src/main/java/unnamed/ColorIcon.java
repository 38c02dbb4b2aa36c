package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A square icon filled with one colour and drawn with a dark outline
 * (category colours of the site manager, thread tabs of the queue panel).
 */
public class ColorIcon implements Icon
{
	private final Color color;
	private final int size;

	/**
	 * @param color fill colour
	 * @param size width and height in pixels
	 */
	public ColorIcon(Color color, int size)
	{
		this.color = color;
		this.size = size;
	}

	public Color getColor()
	{
		return color;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		Color old = g.getColor();
		// A null colour leaves the inside unpainted, so only the outline shows.
		if (color != null)
		{
			g.setColor(color);
			g.fillRect(x, y, size, size);
		}
		g.setColor(Color.DARK_GRAY);
		// drawRect covers width + 1 pixels, so size - 1 keeps the outline inside the size-by-size
		// square.
		g.drawRect(x, y, size - 1, size - 1);
		// Restores the caller's colour on the shared Graphics.
		g.setColor(old);
	}

	public int getIconWidth()
	{
		return size;
	}

	public int getIconHeight()
	{
		return size;
	}
}
