package unnamed;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.Icon;

public final class HandlerRegistry extends ActionHandler
{
    private static HandlerRegistry instance = null;
    private static String computerName = null;
    private static String hostName = null;
    private static String userName = null;

    public HandlerRegistry()
    {
        super((byte) 0);
    }

    /**
     * Created on the first call and reused after that.
     */
    public static ActionHandler getInstance()
    {
        if (instance == null)
        {
            instance = new HandlerRegistry();
        }

        return instance;
    }

    @Override
    public final String getHostname()
    {
        return hostName;
    }

    @Override
    public final String getId()
    {
        return "0";
    }

    /**
     * Runs once when the class loads, so host and user names are fixed for the process.
     */
    static
    {
        if ("false".equals("true"))
        {
            hostName = "localhost";
            userName = "user";
        }
        else
        {
            try
            {
                InetAddress host = InetAddress.getLocalHost();
                computerName = host.getHostName();
            }
            catch (UnknownHostException e)
            {
                // When the lookup fails, the translated label becomes the host name.
                computerName = Translations.getMessage("My Computer");
                log.error(e.getMessage(), e);
            }
            // A null host name falls back to "localhost", so hostName is never null.
            hostName = (computerName != null) ? computerName : "localhost";

            // Get user name
            String userNameSetting = System.getProperty("user.name");
            // With no user.name property, "anonymous" is used.
            userName = (userNameSetting != null) ? userNameSetting : "anonymous";  // default is anonymous
        }
    }

    public static String getLocalHostName()
    {
        return hostName;
    }

    @Override
    public final String getDisplayName()
    {
        return hostName;
    }

    @Override
    public final String getUsername()
    {
        return userName;
    }

    @Override
    public final String getPathSeparator()
    {
        return File.separator;
    }

    public static final char getPathSeparatorChar()
    {
        return File.separatorChar;
    }

    @Override
    public final int getTransferRule(int oldIndex, int newIndex)
    {
        int index = GlobalOptions.getInstance().getFileExistsOption(oldIndex, newIndex);
        // A global option of 0 means no choice was made, so the handler's default rule applies.
        if (index == 0)
        {
            index = getDefaultTransferRule(oldIndex, newIndex);
        }
        return index;
    }

    @Override
    public final int getMetadataRule()
    {
        GlobalOptions globalOptions = GlobalOptions.getInstance();

        // As with transfer rules, 0 defers to the session rule.
        return (globalOptions.fileExistsMetadata != 0) ?
            globalOptions.fileExistsMetadata : getSessionMetadataRule();
    }

    @Override
    public final Icon getIcon()
    {
        return AppResources.computerIcon;
    }
}
