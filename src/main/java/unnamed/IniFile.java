/*
 * Parses a text INI file into a tree of nodes that can print it back. parseFile reads the file
 * with the given encoding and returns a flat list: lines before the first header become IniLine
 * nodes, and each "[name]" header becomes an IniSection holding IniKeyValue entries and IniLine
 * comment blocks. The constructor appends that list to root, an unnamed IniSection, so
 * root.toString() rebuilds the parsed text line by line. Sections answer lookups through getString
 * and getInt, which fall back to a default on any failure.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Read INI config file.
 */
public class IniFile {
	
	private static Log log = LogFactory.getLog(IniFile.class);
	
	public IniFile(File file, String encoding ) throws IOException {
		List elements = parseFile(file, encoding );
		for (int i = 0; i < elements.size(); i++ ) {
			IniNode node = (IniNode) elements.get( i );
			try {
				root.addEntry( node );
			} catch (NullPointerException e) {}
		}
	}
	
	private static List parseFile(File file, String encoding ) throws IOException {
		List elements = new LinkedList();
		String line;
		char c;
		
		log.debug( "Reading INI file " + file.getAbsolutePath() + "..." );
		if( file==null ) {
			return null;
		}
		BufferedReader r = new BufferedReader( new InputStreamReader(new FileInputStream( file ), encoding ) );
		try {

		line = r.readLine();
		// firstNonBlankChar returns '?' for both a null line and a blank line, and '?' also counts
		// as a comment character below, so blank lines join comment blocks.
		c = firstNonBlankChar( line );
		String pendingComment = null;
		while( line != null ) {
			if ( c == '[' ) {
				String tag;
				String after;
				
				// The tag lies between the first character and the first ']', and whatever follows
				// the ']' is kept as the section's text so it prints back unchanged.
				tag = line.substring( 1, line.indexOf( ']' ) );
				after = line.substring( line.indexOf( ']' ) + 1, line.length() );
				
				IniSection section = new IniSection( tag, new ArrayList(), after );
				// Comment lines gathered at the end of the previous section belong to this header
				// and print above it.
				section.leadingComment = pendingComment;
				pendingComment = null;
				elements.add( section );
				
				line = r.readLine();
				c= firstNonBlankChar( line );
				
				while( c != '[' && line != null ) {
					// Blank lines, comment lines and lines with neither '=' nor '-' pile up in
					// pendingComment joined by newlines; the block is stored as one IniLine just
					// before the next key-value entry.
					if ( c == '?' || isCommentChar(c) || (line.indexOf( '=' ) == -1 && line.indexOf('-') == -1) ) {
						if ( pendingComment == null ) {
							pendingComment = line;
						} else {
							pendingComment = pendingComment + "\n" + line;
						}
					} else {
						if ( pendingComment != null ) {
							section.addEntry( new IniLine( pendingComment ) );
							pendingComment = null;
						}
						int equ;
						equ = line.indexOf( '=' );
						
						String value;
						String comment = "";
						int commpos = findCommentIndex(line);
						// The key ends at the first '='; only when there is none does the first
						// '-' act as the separator, and the key keeps any spaces before it.
						if (equ == -1) {
							equ = line.indexOf('-');
						}
						String key = line.substring(0, equ);
						// Example "a= 5 ;x": '=' at 1, ';' at 5, leading spaces skipped to 3, next
						// space at 4, so the value is " 5" and the comment " ;x", and toString
						// prints the original line back.
						if (commpos > 1) {
							int valend = commpos;
							int valstart = equ + 1;
							while (valstart < commpos && line.charAt(valstart) == ' ') {
								valstart++;
							}
							int spacePos = line.indexOf(' ', valstart);
							if (spacePos >= 0) {
								valend = Math.min(valend, spacePos);
							}
							value = line.substring( equ + 1, valend);
							comment = line.substring( valend, line.length() );
						} else {
							value = line.substring( equ + 1, line.length() );
						}
						section.addEntry( new IniKeyValue( key, value, comment ) );
					}
					line = r.readLine();
					c= firstNonBlankChar( line );
				}
			} else {
				elements.add( new IniLine( line ) );
				line = r.readLine();
			}
			
			c= firstNonBlankChar( line );
		}
		return elements;
		} finally {
			r.close();
		}
	}

	private static char firstNonBlankChar(String line) {
		if( line==null ) {
			return '?';
		}
		for( int i = 0; i < line.length(); i++ ) {
			if( line.charAt( i )!=' ' && line.charAt( i ) != '\t' ) {
				return line.charAt( i );
			}
		}
		return '?';
	}
	
	private static int findCommentIndex(String line) {
		if( line==null ) {
			return -1;
		}
		for( int i = 0; i < line.length(); i++ ) {
			if( isCommentChar(line.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	private static boolean isCommentChar(char c) {
		// '?' is included so that the marker for blank or null lines is treated as a comment.
		return (c == '*' || c == ';' || c == '?');
	}
	
	@Override
	public String toString() {
		return root.toString();
	}
	
	public static abstract class IniNode {
		
		public String name;
		public String text;
		
		public IniNode() {
			text = "";
		}
		
		@Override
		public abstract String toString();
	}
		
	public static final class IniSection extends IniNode {
		
		public List entries = null;
		public String leadingComment = null;
		
		public IniSection() {
			entries = new ArrayList();
			name = null;
			text = null;
		}
		
		public IniSection(String name, List entries, String text) {
			this.entries = entries;
			this.name = name;
			
			this.text = text;
		}
		
		public final void addEntry(IniNode node) {
			entries.add( node );
		}
		
		/**
		 * Returns the first entry whose name matches ignoring case; IniLine nodes have a null name
		 * and are skipped.
		 */
		private IniNode findEntry(String tag) throws NotFoundException {
			for( int i = 0; i < entries.size(); i++ ) {
				IniNode node = (IniNode) entries.get( i );
				if( node.name!=null ) {
					if( node.name.equalsIgnoreCase( tag ) ) {
						return node;
					}
				}
			}
			throw new NotFoundException();
		}
		
		/**
		 * Any exception, including a missing key or a match that is not an IniKeyValue, returns
		 * defaultValue.
		 */
		public final String getString(String key, String defaultValue) {
			try {
				return ((IniKeyValue) findEntry( key )).value;
			} catch ( Exception ex) {
				return defaultValue;
			}
		}
		
		public final int getInt(String key, int defaultValue) {
			try {
				return Integer.parseInt(( (IniKeyValue) findEntry( key )).value);
			} catch ( Exception ex) {
				return defaultValue;
			}
		}
		
		@Override
		public final String toString() {
			String result = "";
			if( leadingComment!=null ) {
				result += leadingComment + "\n";
			}
			if( name!=null ) {
				result += "[" + name + "]" + text + "\n";
			}
			for( int i = 0; i < entries.size(); i++ ) {
				IniNode node = (IniNode) entries.get( i );
				result += node.toString();
			}
			return result;
		}

	}
	
	public static final class IniKeyValue extends IniNode {
		
		public String value;
		
		public IniKeyValue(String name, String value, String comment) {
			super();
			this.name = name;
			this.value = value;
			text = comment;
		}
		
		@Override
		public final String toString() {
			return name + "=" + value + text + "\n";
		}
	}
	
	public static final class IniLine extends IniNode {
	
		public IniLine(String text) {
			name = null;
			this.text = text;
		}
		
		@Override
		public final String toString() {
			return text+"\n";
		}

	}
	
	public static final class NotFoundException extends Exception {
	}
	
	/**
	 * Unnamed container section: its toString prints no header, only the nodes added by the
	 * constructor.
	 */
	public IniSection root = new IniSection();
}
