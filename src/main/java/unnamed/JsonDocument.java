/*
 * Colours JSON text as it is edited. Every insert and every removal goes through the overrides
 * below, which repaint the whole text with highlight(). Highlighting first resets all text to a
 * plain monospaced style. In Java style it then scans the text once, left to right, and colours
 * strings, keys, numbers and the literals true, false and null.
 */
package unnamed;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A styled document for JSON text (the bucket policy editor) that colours
 * keys, strings, numbers and the literals true, false and null.
 * 
 * @see BucketPolicyDialog
 */
public final class JsonDocument extends DefaultStyledDocument {
	/** No colouring. */
	public static final int PLAIN_STYLE = 0;
	/** The colours of a Java editor. */
	public static final int JAVA_STYLE = 1;

	private int style = PLAIN_STYLE;

	private final SimpleAttributeSet normal = new SimpleAttributeSet();
	private final SimpleAttributeSet key = new SimpleAttributeSet();
	private final SimpleAttributeSet string = new SimpleAttributeSet();
	private final SimpleAttributeSet number = new SimpleAttributeSet();
	private final SimpleAttributeSet literal = new SimpleAttributeSet();

	public JsonDocument() {
		StyleConstants.setFontFamily(normal, "Monospaced");
		StyleConstants.setForeground(normal, Color.black);
		StyleConstants.setBold(normal, false);
		StyleConstants.setForeground(key, new Color(0x00, 0x00, 0xC0));
		StyleConstants.setForeground(string, new Color(0x2A, 0x00, 0xFF));
		StyleConstants.setForeground(number, new Color(0x80, 0x40, 0x00));
		StyleConstants.setForeground(literal, new Color(0x7F, 0x00, 0x55));
		StyleConstants.setBold(literal, true);
	}

	/**
	 * Chooses the colouring.
	 * @param style {@link #PLAIN_STYLE} or {@link #JAVA_STYLE}
	 */
	public final void setStyle(int style) {
		this.style = style;
		highlight();
	}

	@Override
	public final void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
		// The caller's attributes are ignored, so inserted text always starts plain and only
		// highlight() decides its colour.
		super.insertString(offset, str, normal);
		highlight();
	}

	@Override
	public final void remove(int offset, int length) throws BadLocationException {
		super.remove(offset, length);
		highlight();
	}

	/** Colours the whole text again. */
	private void highlight() {
		String text;
		try {
			text = getText(0, getLength());
		} catch (BadLocationException e) {
			return;
		}
		int n = text.length();
		// Replacing the attributes wipes the colours of the previous pass; in plain style this
		// reset is all that happens.
		setCharacterAttributes(0, n, normal, true);
		if (style != JAVA_STYLE) {
			return;
		}
		int i = 0;
		while (i < n) {
			char c = text.charAt(i);
			if (c == '"') {
				int end = i + 1;
				// A backslash skips the next character, so in "a\"b" the escaped quote does not
				// end the string; a newline ends an unclosed string.
				while (end < n && text.charAt(end) != '"' && text.charAt(end) != '\n') {
					if (text.charAt(end) == '\\') {
						end++;
					}
					end++;
				}
				// Adding 1 takes in the closing quote; min keeps an unclosed string at the end of
				// the text within the length.
				end = Math.min(end + 1, n);
				// a string followed by ':' is a key
				int next = end;
				while (next < n && Character.isWhitespace(text.charAt(next))) {
					next++;
				}
				// Whitespace is skipped first, so in "id" : 1 the string "id" still counts as a
				// key.
				boolean isKey = next < n && text.charAt(next) == ':';
				setCharacterAttributes(i, end - i, isKey ? key : string, false);
				i = end;
			} else if (c == '-' || Character.isDigit(c)) {
				int end = i + 1;
				// The run is greedy, so -1.5e+3 is coloured as one number, and a lone '-' is
				// coloured too.
				while (end < n && "0123456789.eE+-".indexOf(text.charAt(end)) >= 0) {
					end++;
				}
				setCharacterAttributes(i, end - i, number, false);
				i = end;
			} else if (Character.isLetter(c)) {
				int end = i + 1;
				while (end < n && Character.isLetter(text.charAt(end))) {
					end++;
				}
				String word = text.substring(i, end);
				// Only exact lower-case matches are coloured; True or nullable stay plain.
				if (word.equals("true") || word.equals("false") || word.equals("null")) {
					setCharacterAttributes(i, end - i, literal, false);
				}
				i = end;
			} else {
				i++;
			}
		}
	}
}
