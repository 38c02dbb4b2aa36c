package unnamed;

import java.awt.event.ActionEvent;

import dalrinex.ui.MainContainer;

/**
 * Opens the bookmark manager on the folder bookmarks, with the site of the
 * panel selected when it shows a remote site.
 */
public final class OpenBookmarksManagerAction extends ContentAction
{
	private final FilePanel panel;

	public OpenBookmarksManagerAction(FilePanel panel)
	{
		super(Translations.getMessage("Bookmarks") + "...", null, Translations.getMessage("Bookmarks"), null, "open_bookmarks_manager");
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// A local panel has no site to preselect, so the manager opens with no site chosen.
		Site site = panel.isRemote() ? panel.getSelectedSite() : null;
		MainContainer.openSiteManager(site, Protocols.TAB_BOOKMARKS);
	}
}
