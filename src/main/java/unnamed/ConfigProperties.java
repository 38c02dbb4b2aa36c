package unnamed;

import java.io.IOException;
import java.io.OutputStream;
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
}
