package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Typed access to a set of configuration properties (the logging
 * configuration, the file associations). Changes go straight to the wrapped
 * {@link Properties}.
 */
public class ConfigProperties
{
	private final Properties properties;

	/**
	 * @param properties the properties read and written through this wrapper
	 */
	public ConfigProperties(Properties properties)
	{
		this.properties = properties;
	}

	public Properties getProperties()
	{
		return properties;
	}

	/**
	 * Sets an option; a null value removes it.
	 */
	public void setOption(String key, String value)
	{
		if (value == null)
			properties.remove(key);
		else
			properties.setProperty(key, value);
	}

	/**
	 * Writes the properties in the {@link Properties#store} format.
	 */
	public void store(OutputStream out, String comment) throws IOException
	{
		properties.store(out, comment);
	}

	/**
	 * Writes the properties to the file through a temporary file, so a failed write leaves the old file.
	 */
	public void storeTo(File file, String comment) throws IOException
	{
		// The temporary file is "<name>.tmp" in the same folder as the target, and an existing one
		// is overwritten.
		File temp = new File(file.getParentFile(), file.getName() + ".tmp");
		OutputStream out = new FileOutputStream(temp);
		try
		{
			store(out, comment);
		}
		finally
		{
			// The stream is closed before the move so all bytes are written. If storing fails, the
			// exception skips the move and the old file stays.
			out.close();
		}
		// REPLACE_EXISTING lets the move overwrite the old file; without it an existing file would
		// make the move fail.
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
