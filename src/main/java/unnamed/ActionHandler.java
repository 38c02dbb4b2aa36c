package unnamed;

import java.util.List;
import java.util.Vector;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The host of file entries: a remote {@link Site}, or the local computer
 * ({@link HandlerRegistry}). Holds the identity of the host (id, name,
 * address, login) and the overwrite rules applied to its transfers: the
 * configured rule, else the choice made with an "... All" button of the
 * overwrite dialog during this session.
 */
public abstract class ActionHandler
{
	protected static Log log = LogFactory.getLog(ActionHandler.class);

	/**
	 * The path separator of remote sites.
	 */
	public static String separator = "/";

	/**
	 * Kind of host: 0 the local computer, 1 a remote site.
	 */
	public final byte kind;

	/**
	 * Never null as first set; the public fields can still be set to null from outside.
	 */
	public String id = "";
	public String name = "";
	public String hostname = "";
	public String loginPassword = "";
	private int port;
	private String username = "";

	/**
	 * Folder history of the host (getHistory).
	 */
	public List files = null;

	private FileEntry workingDirectory = null;

	/**
	 * Overwrite choices of this session by size comparison and transfer direction.
	 */
	private final int[][] sessionRules = new int[3][4];

	/**
	 * Overwrite choice of this session for metadata conflicts.
	 */
	private int sessionMetadataRule = 0;

	protected ActionHandler()
	{
		// Without a kind the host is a remote site (1).
		this((byte) 1);
	}

	protected ActionHandler(byte kind)
	{
		this.kind = kind;
	}

	public String getId()
	{
		return this.id;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * The name shown to the user: the name, else the host name.
	 */
	public String getDisplayName()
	{
		// An empty name falls back to the host name too.
		if (this.name != null && this.name.length() > 0)
		{
			return this.name;
		}
		return getHostname();
	}

	public String getHostname()
	{
		return this.hostname;
	}

	public int getPort()
	{
		return this.port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getUsername()
	{
		return this.username;
	}

	public void setUsername(String username)
	{
		// Null is stored as "", so getUsername never returns null.
		this.username = (username == null) ? "" : username;
	}

	public String getPasswordText()
	{
		// setLoginPassword stores null as given; here it is read as "".
		return (this.loginPassword == null) ? "" : this.loginPassword;
	}

	public void setLoginPassword(String password)
	{
		this.loginPassword = password;
	}

	/**
	 * The login used on the host.
	 */
	public String getEffectiveLogin()
	{
		return getUsername();
	}

	/**
	 * The address shown for the host.
	 */
	public String getHost()
	{
		return getHostname();
	}

	/**
	 * The protocol shown for the host.
	 */
	public String getProtocol()
	{
		return Translations.getMessage("Local");
	}

	public String getPathSeparator()
	{
		return separator;
	}

	public boolean isObjectStore()
	{
		return false;
	}

	public boolean isGlacier()
	{
		return false;
	}

	/**
	 * Records the folder last opened on the host.
	 */
	public void setWorkingDirectory(FileEntry directory)
	{
		this.workingDirectory = directory;
	}

	/**
	 * Folder history of the host.
	 */
	public List getHistory()
	{
		if (this.files == null)
		{
			// Created on first use; Vector is synchronized.
			this.files = new Vector();
		}
		return this.files;
	}

	public abstract Icon getIcon();

	/**
	 * Stores the host into a bookmark entry.
	 */
	public void writeToSite(SiteEntry entry, boolean includeCredentials)
	{
	}

	/**
	 * Reads the host from a bookmark entry.
	 */
	public void readFromSite(SiteEntry entry)
	{
	}

	/**
	 * The rule (an AppResources.FILE_EXIST_STRINGS index; 0 asks the user)
	 * for a transfer that would overwrite a file.
	 *
	 * @param sizeCompare the result of AppResources.compareSizes(source, target)
	 * @param direction the direction of the transfer (TransferJob.getJobDirection)
	 */
	public abstract int getTransferRule(int sizeCompare, int direction);

	/**
	 * The rule for a metadata conflict (0 asks the user).
	 */
	public abstract int getMetadataRule();

	/**
	 * The overwrite choice made during this session, 0 if none.
	 */
	protected int getDefaultTransferRule(int sizeCompare, int direction)
	{
		return this.sessionRules[sizeCompare][direction];
	}

	/**
	 * The metadata choice made during this session, 0 if none.
	 */
	protected int getSessionMetadataRule()
	{
		return this.sessionMetadataRule;
	}

	/**
	 * Keeps an overwrite choice for the rest of this session.
	 */
	public void apply(int sizeCompare, int direction, int rule)
	{
		// Same index ranges as getDefaultTransferRule.
		this.sessionRules[sizeCompare][direction] = rule;
	}

	/**
	 * Keeps a metadata choice for the rest of this session.
	 */
	public void apply(int rule)
	{
		this.sessionMetadataRule = rule;
	}

	/**
	 * Forgets the overwrite choices made during this session.
	 */
	public void clearSessionState()
	{
		// Sets every size and direction cell back to 0, so the user is asked again.
		for (int i = 0; i < this.sessionRules.length; i++)
		{
			for (int j = 0; j < this.sessionRules[i].length; j++)
			{
				this.sessionRules[i][j] = 0;
			}
		}
	}
}
