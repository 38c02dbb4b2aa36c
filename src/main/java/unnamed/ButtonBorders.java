package unnamed;

import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * The borders of flat tool bar buttons: none at rest, raised under the mouse,
 * lowered when pressed or selected. All three take the same space.
 */
public final class ButtonBorders
{
	/**
	 * The empty border at rest is 2 + PAD on each side, the same as the bevel plus PAD of the
	 * other two. A button therefore keeps its size when its border changes.
	 */
	private static final int PAD = 1;

	/** Border of a button at rest */
	public static final Border DEFAULT_BORDER = new EmptyBorder(2 + PAD, 2 + PAD, 2 + PAD, 2 + PAD);

	/** Border of a button under the mouse */
	public static final Border ENTERED_BORDER = new CompoundBorder(new PaintedBevelBorder(BevelBorder.RAISED), new EmptyBorder(PAD, PAD, PAD, PAD));

	/** Border of a pressed or selected button */
	public static final Border PRESSED_BORDER = new CompoundBorder(new PaintedBevelBorder(BevelBorder.LOWERED), new EmptyBorder(PAD, PAD, PAD, PAD));

	private ButtonBorders()
	{
	}
}
