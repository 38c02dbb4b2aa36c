package unnamed;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.LogFactory;

public class IoUtils {

	static {
		LogFactory.getLog(IoUtils.class);
	}
	
	public static final String UTF8_ENCODING = "UTF-8";
	public static final String GLACIER_EMPTY_FILE_CONTENT = "\n";
	
	/**
	 * A stream that reads the UTF-8 bytes of a string.
	 * 
	 * @param s the string to read
	 * @return the stream over the string's bytes
	 * @throws UnsupportedEncodingException
	 */
	public static InputStream toStream(String s) throws UnsupportedEncodingException {
		// Every Java platform must support UTF-8, so the declared exception does not occur in
		// practice.
		return new ByteArrayInputStream( s.getBytes( UTF8_ENCODING ));
	}
	
	/**
	 * Closing an io object, but nothing if it's null.
	 */
	public final static void closeQuietly( Reader r ) {
		if( r==null ) {
			return;
		}
		try {
			r.close();
		} catch ( Exception ignored ) {}
	}
	
	/**
	 * Closing an io object, but nothing if it's null.
	 */
	public final static void closeQuietly( InputStream os ) {
		if( os == null ) {
			return;
		}
		try {
			os.close();
		} catch ( Exception ignored ) {}
	}
	
	/**
	 * Closing an io object, but nothing if it's null.
	 */
	public final static void closeQuietly( Closeable c ) {
		if( c == null ) {
			return;
		}
		try {
			c.close();
		} catch ( Exception ignored ) {}
	}
	
	/**
	 * Devuelve un File cuyo nombre aun no existe en el directorio dado por AppPaths.
	 */
	public static File uniqueFile( String filename ) {
		// Mirar si ya existe uno con un nombre parecido
		File copy = AppPaths.getTmpDir();
		if( copy==null ) {
			return null;
		}
		
		File candidate = new File( copy, filename );
		
		int i = 1;
		while ( candidate.exists() ) {
			String ext = NameSorter.getExtension( filename );
			String name;
			if (ext == null) {
				name = filename + "(" + i + ")";
			}
			else {
				// Cuts the extension and the dot before it, so that "a.txt" is tried as
				// "a(1).txt", then "a(2).txt", and so on.
				String base =  filename.substring( 0, filename.length()-1-ext.length() );
				name = base + "(" + i + ")." + ext;
			}
			candidate = new File( copy, name );
			i++;
		}
		return candidate;
	}
}
