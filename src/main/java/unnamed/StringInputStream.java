package unnamed;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the characters of a string as UTF-8 bytes (e.g. text sent to the
 * standard input of a remote command). A null string reads as empty.
 * 
 */
public final class StringInputStream extends ByteArrayInputStream {

	/**
	 * Creates a stream over the bytes of <code>text</code>.
	 * 
	 */
	public StringInputStream(String text) {
		// Always UTF-8, whatever the platform default, so "é" reads as two bytes.
		super(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
	}
}
