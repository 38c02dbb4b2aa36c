package dalrinex.common;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

import unnamed.ArgValues;

/**
 * Command line options shared by the program's starts.
 */
public class Commander {

	/**
	 * The -configDir option: the folder that holds the settings, sites and queues.
	 */
	public static Option configDirOption() {
		// hasArgs lets the option take several values, so a folder path the shell split at its
		// blanks is still collected whole.
		return Option.builder("configDir").longOpt("configDir").argName("config_dir")
				.desc("Folder for the configuration files").hasArgs().build();
	}

	/**
	 * Returns the values given to the option joined by spaces (a path with spaces may come split), or null.
	 */
	public static String joinArgValues(CommandLine commandLine, String name) {
		// Null when the option is absent; several values come back as one string with single
		// blanks between them.
		return ArgValues.join(commandLine.getOptionValues(name));
	}
}
