package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jets3t.service.utils.Mimetypes;

/**
 * The user's MIME types file (Tools > MIME Types): "type ext1 ext2 ..." lines
 * in the config folder, used for the content type of uploaded objects.
 */
public final class MimeTypeConfig
{
	private static Log log = LogFactory.getLog(MimeTypeConfig.class);

	public static final String FILE_NAME = "mime.types";

	private static final String HEADER =
		"# MIME types used for the Content-Type of uploaded files.\n"
		+ "# One type per line, followed by its file extensions, e.g.:\n"
		+ "# text/html html htm\n"
		+ "# Lines starting with # are comments.\n";

	private MimeTypeConfig()
	{
	}

	/**
	 * Returns the MIME types file, created with a commented header when missing;
	 * null when it cannot be created.
	 */
	public static FileEntry getConfigFile()
	{
		File dir = AppPaths.getConfigDir();
		if (dir == null)
			return null;
		File file = new File(dir, FILE_NAME);
		// The file is created only when missing, so an existing file is never overwritten.
		if (!file.exists())
		{
			// The stream is closed even if the write fails. The file may then remain with part of
			// the header.
			try (OutputStream out = new FileOutputStream(file))
			{
				out.write(HEADER.getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException e)
			{
				log.error("Failed to create " + file + ": " + e.getMessage());
				return null;
			}
		}
		// Gives the same result whether the file already existed or was just created.
		return FileEntry.fromFile(file);
	}

	/**
	 * Loads the MIME types file again, adding its types to those in use.
	 */
	public static void reload()
	{
		File dir = AppPaths.getConfigDir();
		// With no config folder or no file, nothing is loaded and the current types stay.
		File file = dir == null ? null : new File(dir, FILE_NAME);
		if (file == null || !file.isFile())
			return;
		try (InputStream in = new FileInputStream(file))
		{
			Mimetypes.getInstance().loadAndReplaceMimetypes(in);
		}
		catch (IOException e)
		{
			// A read failure is only logged.
			log.error("Failed to load " + file + ": " + e.getMessage());
		}
	}
}
