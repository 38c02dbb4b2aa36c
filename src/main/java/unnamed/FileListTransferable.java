package unnamed;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The transferable of a drag from a file table. Inside the program the
 * entries travel as they are (local and remote); other programs get the
 * local files as a file list, a text/uri-list and plain text.
 */
public class FileListTransferable implements Transferable
{
	private static Log log = LogFactory.getLog(FileListTransferable.class);

	/** The entries themselves, within this program. */
	public static final DataFlavor FILEX_SET_DATA_FLAVOR = createFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + FileEntryList.class.getName());

	/** A list of URIs, one a line (what file managers on X11 use). */
	public static final DataFlavor TEXT_URI_FLAVOR = createFlavor("text/uri-list;class=java.lang.String");

	private final FileEntryList entries;

	public FileListTransferable(FileEntryList entries)
	{
		this.entries = entries;
	}

	/**
	 * A MIME type with a class parameter loads that class, so the checked ClassNotFoundException
	 * is rethrown unchecked; this lets the flavors be built in static field initializers.
	 */
	private static DataFlavor createFlavor(String mimeType)
	{
		try
		{
			return new DataFlavor(mimeType);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the entries of a dropped transferable: entries of this program,
	 * a file list, or URIs/paths as text. Returns null when none can be read.
	 */
	public static FileEntryList fromTransferable(Transferable t)
	{
		try
		{
			// Flavors are tried from the richest down. The program's own list keeps remote and
			// archive entries, then come a file list, URIs and plain text.
			if (t.isDataFlavorSupported(FILEX_SET_DATA_FLAVOR))
			{
				return (FileEntryList) t.getTransferData(FILEX_SET_DATA_FLAVOR);
			}
			if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				FileEntryList list = new FileEntryList();
				// Each element of a javaFileListFlavor list is a java.io.File.
				for (Object o : (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor))
				{
					list.add(FileEntry.fromFile((File) o));
				}
				return list;
			}
			if (t.isDataFlavorSupported(TEXT_URI_FLAVOR))
			{
				return fromText((String) t.getTransferData(TEXT_URI_FLAVOR));
			}
			DataFlavor plain = DataFlavor.getTextPlainUnicodeFlavor();
			if (t.isDataFlavorSupported(plain))
			{
				Reader reader = plain.getReaderForText(t);
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[4096];
				int n;
				// Reads the whole text in 4096-character chunks before parsing it.
				while ((n = reader.read(buf)) > 0)
					sb.append(buf, 0, n);
				return fromText(sb.toString());
			}
		}
		catch (UnsupportedFlavorException e)
		{
			log.warn(e.getMessage());
		}
		catch (IOException e)
		{
			log.warn(e.getMessage());
		}
		// Null means that no flavor matched or that reading failed, so callers must handle null.
		return null;
	}

	/**
	 * Local files from text: file: URIs or absolute paths, one a line;
	 * comment lines (#) are skipped.
	 */
	private static FileEntryList fromText(String text) throws IOException
	{
		FileEntryList list = new FileEntryList();
		BufferedReader reader = new BufferedReader(new StringReader(text));
		String line;
		while ((line = reader.readLine()) != null)
		{
			// Trimmed so that spaces around a path or URI do not become part of the file name.
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			File file;
			if (line.startsWith("file:"))
			{
				try
				{
					// A malformed or non-hierarchical file: URI makes URI or File throw, and such
					// a line is skipped.
					file = new File(new URI(line));
				}
				catch (Exception e)
				{
					continue;
				}
			}
			else
			{
				file = new File(line);
			}
			// Names that do not exist locally are dropped, so arbitrary dropped text yields no
			// entries.
			if (file.exists())
				list.add(FileEntry.fromFile(file));
		}
		// Null rather than an empty list, so that "nothing readable" looks the same as in
		// fromTransferable.
		return list.isEmpty() ? null : list;
	}

	/** The local files among the entries. */
	private List<File> getLocalFiles()
	{
		List<File> files = new ArrayList<File>();
		for (FileEntry entry : entries)
		{
			// Remote and archive entries have no local file another program could open, so they
			// travel only in the program's own flavor.
			if (entry != null && !entry.isRemote() && !entry.isArchive() && entry.getFile() != null)
				files.add(entry.getFile());
		}
		return files;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		// With no local files, only the program's own flavor is offered, and other programs see
		// nothing to drop.
		if (getLocalFiles().isEmpty())
			return new DataFlavor[] { FILEX_SET_DATA_FLAVOR };
		return new DataFlavor[] { FILEX_SET_DATA_FLAVOR, DataFlavor.javaFileListFlavor, TEXT_URI_FLAVOR, DataFlavor.stringFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		for (DataFlavor f : getTransferDataFlavors())
		{
			if (f.equals(flavor))
				return true;
		}
		return false;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
	{
		// The program's own flavor returns the list object itself, including remote and archive
		// entries.
		if (FILEX_SET_DATA_FLAVOR.equals(flavor))
			return entries;
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		// Any other supported flavor from here on is a text one, except the file list.
		List<File> files = getLocalFiles();
		if (DataFlavor.javaFileListFlavor.equals(flavor))
			return files;
		StringBuilder sb = new StringBuilder();
		for (File file : files)
		{
			// URIs end with CRLF and plain paths with LF; stringFlavor gets the absolute paths.
			if (TEXT_URI_FLAVOR.equals(flavor))
				sb.append(file.toURI().toString()).append("\r\n");
			else
				sb.append(file.getAbsolutePath()).append('\n');
		}
		return sb.toString();
	}
}
