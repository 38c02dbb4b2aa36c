/*
 * Filters file entries during a traversal: apply(FileEntry, SyncContext) runs matches and passes
 * each accepted entry to listener. matches checks name, then size, dates, attributes and content,
 * returning false at the first failed check. Compiled patterns and matchers are built on first use
 * and kept in fields, so changing their settings afterwards does not affect them. Remote content
 * is downloaded to a temporary file through the context's session and read from there.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileSearchOption implements TraversalOptions {

	private static Log log = LogFactory.getLog(FileSearchOption.class);
    /**
     * sizeMode values: exact size, strictly larger than size, or strictly smaller than size.
     */
    public static final int SIZE_EQUAL  = 0;
    public static final int SIZE_LARGE  = 1;
    public static final int SIZE_SMALL  = 2;
    public String namePattern;
    public boolean recursive;
    public int maxDepth;
    public boolean nameIsRegex;
    /**
     * Compiled lazily by matches and findFirstMatchingLine and reused for every later entry.
     */
    private Pattern compiledName = null;
    private Pattern compiledContent = null;
    private Pattern attributesRegex = null;
    private NameMatcher nameMatcher = null;

    public boolean useSize = false;
    public long size = 0;
    public int sizeMode = SIZE_EQUAL;

    public boolean useDates = false;
    public Date latestDate = null;
    public Date earliestDate = null;

    /**
     * Affects name matching only; content matching uses contentCaseSensitive.
     */
    public boolean caseSensitive = false;

    public boolean useContent = false;
    public String contentPattern;
    public boolean contentCaseSensitive = false;
    public boolean contentIsRegex = false;
    public boolean invertContent = false;

    private boolean unusedFlag = false;

    /** Filter by attributes: remote, a regex on the permission string; local, the flags below */
    public boolean attributeFilter = false;
    /**
     * For remote searches, a regex that must match the whole permission string of an entry.
     */
    public String attributes;
    /** The search runs on a remote site */
    public boolean remote = false;
    public boolean linkOnly = false;
    public boolean hiddenOnly = false;
    public boolean readOnly = false;
    /** Look inside archives too (not applied by the traversal yet) */
    public boolean searchArchives = false;

    /**
     * Receives each accepted entry; when null, entries are checked but not collected.
     */
    public LogListModel listener = null;
    private LineMatcher lineMatcher = null;

    private NameMatcher getNameMatcher() {
        if (nameMatcher == null) {
            // Without case sensitivity the pattern is lowercased once here and names are
            // lowercased before matching, so both sides are compared in lower case.
            nameMatcher = new NameMatcher(caseSensitive ? namePattern : namePattern.toLowerCase());
        }
        return nameMatcher;
    }

    @Override
    public final int getMaxDepth(){
		return maxDepth;
	}

	/**
	 * Fixed traversal settings: retries are on, and the cache is neither used nor invalidated.
	 */
	@Override
	public final boolean isRetryEnabled(){
		return true;
	}

	@Override
	public final boolean useCache(){
		return false;
	}

	@Override
	public final boolean isRecursive(){
		return this.recursive;
	}

	@Override
	public final boolean isInvalidateCache(){
		return false;
	}

	@Override
	public final void apply( final SyncContext parm_context) throws IOException, ServiceException{}

	private boolean matches(FileEntry filex, SyncContext context) {
        if (filex == null) {
            log.error("Filex is null in SearchOption's match");
            return false;
        }

        String name = filex.getName();
        if (name == null) {
            log.error("Filex's name is null in SearchOption's match");
            return false;
        }

        if (nameIsRegex) {
            if(compiledName == null) {
                // The case flag is fixed at first compile. matches() needs the whole name, so
                // ".*\\.txt" accepts "a.txt" but "txt" does not.
                compiledName = Pattern.compile(namePattern, (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE) | Pattern.UNICODE_CASE);
            }

            Matcher mtchr = compiledName.matcher(name);

            if (!mtchr.matches()) {
                return false;
            }
        } else {
                if (!caseSensitive) {
                    if (!getNameMatcher().matches(name.toLowerCase())) {
                        return false;
                    }
                } else if (!getNameMatcher().matches(name)) {
                    return false;
                }
        }

        if (useSize) {
            // a folder has no size of its own
            if (filex.isSizeUnknown() || filex.isDirectory()) {
                return false;
            }
            // With size 100, SIZE_LARGE accepts 101 but not 100, and SIZE_SMALL accepts 99. Any
            // other sizeMode value passes every size.
            switch (sizeMode) {
                case SIZE_EQUAL:
                    if (filex.getSize() != size)
                        return false;
                    break;

                case SIZE_LARGE:
                    if (filex.getSize() <= size)
                        return false;
                    break;

                case SIZE_SMALL:
                    if (filex.getSize() >= size) {
                        return false;
                    }
                    break;
            }
        }

        if (this.useDates){
            // Both bounds are inclusive, and a null bound leaves that side open.
            if ((this.latestDate != null) && (filex.getLastModified().getTime() > latestDate.getTime())) {
                return false;
            }
            if ((this.earliestDate != null) && (filex.getLastModified().getTime() < earliestDate.getTime())) {
                return false;
            }
        }

        if (this.attributeFilter) {
            if (this.remote) {
                if ( attributesRegex == null ) {
                    // Compiled once; entries without a permission string are rejected.
                    attributesRegex = Pattern.compile( attributes );
                }

                String permissions = filex.getPermissions();
                if (permissions == null || !attributesRegex.matcher(permissions).matches()) {
                    return false;
                }
            } else {
                /* now check if the path matches the hidden file and link only flag: */
                if (hiddenOnly != filex.isHidden()) {
                    return false;
                }
                if (linkOnly != filex.isLink()) {
                    return false;
                }
                if (readOnly == filex.canWrite()) {
                    return false;
                }
            }
        }

        if (this.useContent) {
            // Read failures leave -1, so an unreadable entry counts as having no matching line:
            // rejected normally, accepted when invertContent is set.
            int lineNo = -1;

            try {
                // Remote entries are read from a downloaded temporary copy, local ones straight
                // from their own stream.
                lineNo = findFirstMatchingLine(filex.isRemote() ? openRemote(filex, context) : filex.openInputStream());
            } catch( final FileNotFoundException e ) {
            } catch (IOException ex) {
            }

            if (invertContent && lineNo >= 0) {
                return false;
            }

            if (!invertContent && lineNo < 0) {
                return false;
            }
        }

        return true;
    }

	@Override
	public final void apply( final FileEntry file, final SyncContext parm_context) {
        if (matches(file, parm_context)) {
            if(listener != null) {
                listener.addItem(file);
            }
        }
	}

    /**
     * Reads a remote file through the session of the search, from a temporary copy.
     */
    private static InputStream openRemote(FileEntry file, SyncContext context) throws IOException {
        // No session, or a directory, surfaces as FileNotFoundException, which matches treats as
        // no matching line.
        if (context == null || context.session == null || file.isDirectory()) {
            throw new FileNotFoundException(file.getPath());
        }
        final File temp = File.createTempFile("search", ".tmp");
        try {
            // On failure the temporary file is deleted and the error is rethrown as IOException
            // carrying its message.
            context.session.client.get(temp.getPath(), file.getPath(), new DownloadOptions());
        } catch (ServiceException e) {
            temp.delete();
            throw new IOException(e.getMessage());
        }
        // The temporary file is deleted when the stream is closed, which findFirstMatchingLine
        // does in its finally block.
        return new FileInputStream(temp) {
            @Override
            public void close() throws IOException {
                super.close();
                temp.delete();
            }
        };
    }

    /**
     * Searches a line in an InputStream. Starts at line 0 (not 1). Closes the stream after use.
     * @param inStrm file to search
     * @return first line number of a matching line or -1 if no match
     */
    private int findFirstMatchingLine(InputStream inStrm) throws IOException {
        // Lines are decoded with the platform default charset; the first line is number 0.
        BufferedReader bReader = new BufferedReader(new InputStreamReader(inStrm));
        int lineNo = -1;
        Matcher mtchr = null;
        try {
            String line;
            while ((line = bReader.readLine()) != null) {
                lineNo++;
                if (contentIsRegex) {
                    String taggedLine = line;
                    // One Matcher per call is reset for each line. find() accepts a match anywhere
                    // in the line, unlike the whole-name match used for names.
                    if (mtchr == null) {
                        if (compiledContent == null) {
                            int flags = 0;
                            if (!contentCaseSensitive) {
                                flags |= Pattern.CASE_INSENSITIVE;
                            }
                            flags |= Pattern.UNICODE_CASE;
                            compiledContent = Pattern.compile(this.contentPattern, flags);
                        }
                        mtchr = compiledContent.matcher(taggedLine);                    
                    } else {
                        mtchr.reset(taggedLine);
                    }
                    if ((mtchr != null) && mtchr.find()) {
                        return lineNo;
                    }
                } else {
                    if(lineMatcher == null) {
                        // Built once and reused for every later file.
                        lineMatcher = new LineMatcher(contentPattern, contentCaseSensitive);
                    }
                    if(lineMatcher.indexOfMatch(line) >= 0 ) {
                        return lineNo;
                    }
                }
            }
            return -1;
        } finally {
            inStrm.close();
        }
    }

}
