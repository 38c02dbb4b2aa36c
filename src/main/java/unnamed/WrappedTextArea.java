package unnamed;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A read-only text area that wraps its text at word boundaries and looks like
 * a label: used for the explanations at the top of dialogs.
 */
public class WrappedTextArea extends JTextArea
{
	private static final long serialVersionUID = 1L;

	public WrappedTextArea()
	{
		setEditable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		// Not opaque, so the dialog's background shows through, as behind a label.
		setOpaque(false);
		setFocusable(false);
		// The area's own font stays when the look and feel has no label font.
		if (UIManager.getFont("Label.font") != null)
			setFont(UIManager.getFont("Label.font"));
	}
}
