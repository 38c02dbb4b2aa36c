package unnamed;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A program associated with a file extension: how a file of that kind is opened.
 * Stored in assoc.prop by {@link FileAssociations}.
 */
public class Association
{
	private static Log log = LogFactory.getLog(Association.class);

	/** Placeholder for the file path in the path and the parameters */
	public static final String FILE_VARIABLE = "%file";

	/** Run the program with the parameters */
	public static final int EDIT = 0;
	/** Execute the file itself */
	public static final int EXECUTE = 1;
	/** Open the file with the system's own program */
	public static final int OPEN_NATIVELY = 2;

	/** Name shown in the menus */
	public String name;
	/** Program to run (kind {@link #EDIT}), may hold %file */
	public String path;
	/** Program arguments, %file is replaced by the file path */
	public String parameters;
	/** {@link #EDIT}, {@link #EXECUTE} or {@link #OPEN_NATIVELY} */
	public int type;

	public Association(String name, String path, String parameters, int type)
	{
		this.name = name;
		this.path = path;
		this.parameters = parameters;
		this.type = type;
		// Only the native kind gets a default name; other kinds may keep a null name.
		if (this.name == null && type == OPEN_NATIVELY)
			this.name = Translations.getMessage("Open Natively");
	}

	/**
	 * Opens the local file with this association. Failures are logged.
	 *
	 * @return false if the file could not be opened
	 */
	public boolean open(FileEntry entry)
	{
		// Only entries backed by a local File can be opened.
		File file = entry == null ? null : entry.getFile();
		if (file == null)
		{
			log.warn("Only local files can be opened: " + entry);
			return false;
		}
		String filePath = file.getAbsolutePath();
		try
		{
			switch (type)
			{
				case EDIT:
					// Blank parameters mean just the file path. Inside the arguments the path is
					// put in double quotes, so a path with blanks stays one argument.
					String args = parameters == null || parameters.trim().equals("") ? FILE_VARIABLE : parameters;
					Platform.execute(path == null ? null : path.replace(FILE_VARIABLE, filePath), args.replace(FILE_VARIABLE, '"' + filePath + '"'),
							file.getParentFile(), null);
					return true;
				case EXECUTE:
					// A blank program means the file itself is run.
					String command = path == null || path.trim().equals("") ? FILE_VARIABLE : path;
					Platform.execute(command.replace(FILE_VARIABLE, filePath),
							parameters == null ? "" : parameters.replace(FILE_VARIABLE, '"' + filePath + '"'), file.getParentFile(), null);
					return true;
				// Reached by OPEN_NATIVELY and any other type value.
				default:
					if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
					{
						try
						{
							Desktop.getDesktop().open(file);
							return true;
						}
						catch (IOException e)
						{
							// A Desktop failure falls through to opening the file's URI instead.
							log.debug("Desktop open failed: " + e.getMessage());
						}
					}
					return Platform.openUrl(file.toURI().toString());
			}
		}
		catch (IOException e)
		{
			log.error("Failed to open " + filePath + " with " + name + ": " + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Association))
			return false;
		Association a = (Association) o;
		return type == a.type && same(name, a.name) && same(path, a.path) && same(parameters, a.parameters);
	}

	@Override
	public int hashCode()
	{
		// Only fields that equals compares, so equal associations always hash alike.
		return type * 31 + (path == null ? 0 : path.hashCode());
	}

	@Override
	public String toString()
	{
		// May be null for an association that is not opened natively.
		return name;
	}

	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
