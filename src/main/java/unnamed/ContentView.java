package unnamed;

/**
 * The content of a browser tab: a local or remote file panel
 * ({@link FilePanel} and its subclasses).
 */
public interface ContentView
{
	/**
	 * Returns true for a panel showing a remote site.
	 */
	boolean isRemote();

	/**
	 * Returns true while a file name in the panel is being edited.
	 */
	boolean isEditing2();

	/**
	 * Applies the current colour settings to the panel.
	 */
	void refreshColors();

	/**
	 * Returns the site (or the local computer) the panel shows.
	 */
	ActionHandler getCurrentSite();

	/**
	 * Returns true for the view in the left pane of the main window.
	 */
	default boolean isLeft()
	{
		AppResources res = AppResources.getInstance();
		// False while no AppResources instance exists. The check compares identity with the left
		// pane's view.
		return res != null && res.leftSite == this;
	}

	/**
	 * Returns true when typed commands are sent to the remote server
	 * (FTP, FTPS and SFTP sites); otherwise they run on this computer.
	 */
	default boolean supportsRemoteCommands()
	{
		if (!isRemote())
			return false;
		ActionHandler site = getCurrentSite();
		// This relies on every protocol constant up to PROTOCOL_SFTP_SSH being one that accepts
		// commands, so reordering those constants changes the result.
		return site instanceof Site && ((Site) site).protocolType <= Site.PROTOCOL_SFTP_SSH;
	}
}
