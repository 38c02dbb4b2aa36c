package unnamed;

import java.awt.Toolkit;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Keeps the focus in a text field until it holds a whole number
 * (a positive one when asked, e.g. a port).
 */
public class IntegerVerifier extends InputVerifier
{
	private final boolean positive;

	public IntegerVerifier(boolean positive)
	{
		this.positive = positive;
	}

	@Override
	public boolean verify(JComponent input)
	{
		// Components that are not text fields always pass.
		if (!(input instanceof JTextComponent))
			return true;
		String text = ((JTextComponent) input).getText().trim();
		try
		{
			int value = Integer.parseInt(text);
			// Without the positive flag zero and negatives pass; with it only values above zero
			// do.
			if (!positive || value > 0)
				return true;
		}
		catch (NumberFormatException e)
		{
		}
		// Anything that fails beeps and keeps the focus.
		Toolkit.getDefaultToolkit().beep();
		return false;
	}
}
