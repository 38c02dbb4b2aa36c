/*
 * Shows a modal list of the bookmarked sites and, on OK, queues the given source entries once per
 * chosen site, each to the same folder path as the target. initComponents fills the list from the
 * bookmark store and preselects the site the target already belongs to. queueToSelectedSites
 * builds a target on each chosen site from that path and passes it to the bookmark tree's enqueue.
 * The first failure shows a warning and stops with confirmed left false; full success sets
 * confirmed, refreshes the main window and closes the dialog.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Queues the selected entries to the same folder on several sites: the user
 * picks the bookmarked sites, and one transfer per site is queued to the
 * path of the target folder.
 */
public final class MultipleSitesDialog extends JDialog
{
	private final FileEntry[] sources;
	private final ContentView sourceTab;
	private final FileEntry target;
	private final ContentView targetTab;

	/**
	 * Holds Site objects resolved from bookmark ids, each site at most once, in bookmark store
	 * order.
	 */
	private final DefaultListModel siteModel = new DefaultListModel();
	private JList siteList;

	/** True once the transfers were queued. */
	public boolean confirmed = false;

	public MultipleSitesDialog(Frame parent, FileEntry[] sources, ContentView sourceTab, FileEntry target, ContentView targetTab)
	{
		super(parent, Translations.getMessage("Multiple Sites"), true);
		this.sources = sources;
		this.sourceTab = sourceTab;
		this.target = target;
		this.targetTab = targetTab;
		initComponents();
		pack();
		DialogUtils.center(parent, this);
	}

	private void initComponents()
	{
		List<Integer> preselected = new ArrayList<Integer>();
		for (SiteEntry entry : BookmarkStore2.getInstance().getAllSites())
		{
			Site site = AppResources.getInstance().findSite(entry.getId());
			// Bookmarks whose id resolves to no site are dropped; contains compares with equals,
			// so a site reached through two bookmarks is listed only once.
			if (site == null || siteModel.contains(site))
				continue;
			if (target.getSite() instanceof Site && site.isSameSite((Site) target.getSite(), true))
				preselected.add(Integer.valueOf(siteModel.size()));
			siteModel.addElement(site);
		}
		siteList = new JList(siteModel);
		siteList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		int[] indices = new int[preselected.size()];
		for (int i = 0; i < indices.length; i++)
			indices[i] = preselected.get(i).intValue();
		// Applied only after the model is complete, so every saved index points at an existing
		// row.
		siteList.setSelectedIndices(indices);

		JScrollPane scroll = new JScrollPane(siteList);
		scroll.setPreferredSize(new Dimension(320, 220));

		JPanel main = new JPanel(new BorderLayout(0, 6));
		main.setBorder(BorderFactory.createEmptyBorder(10, 10, 4, 10));
		main.add(new JLabel(Translations.getMessage("Queue to") + " " + target.getPath()), BorderLayout.NORTH);
		main.add(scroll, BorderLayout.CENTER);

		JButton okButton = new JButton(Translations.getMessage("OK"));
		okButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				queueToSelectedSites();
			}
		});
		JButton cancelButton = new JButton(Translations.getMessage("cancel"));
		cancelButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(main, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
	}

	/**
	 * Queues the sources to the target path on every selected site.
	 */
	private void queueToSelectedSites()
	{
		Object[] sites = siteList.getSelectedValues();
		// With nothing selected, OK does nothing and the dialog stays open.
		if (sites.length == 0)
			return;
		for (int i = 0; i < sites.length; i++)
		{
			Site site = (Site) sites[i];
			FtpFile siteTarget = FtpFile.ofSite(site, target.getPath());
			siteTarget.setType((short) 2);
			try
			{
				AppResources.getInstance().bookmarkTree.enqueue(sources, sourceTab, siteTarget, targetTab, (short) 0, null, false);
			}
			catch (UnsupportedOperationException e)
			{
				// Stops at the first failing site; transfers queued for earlier sites stay queued,
				// and the dialog stays open with confirmed still false.
				AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning(e.getMessage());
				return;
			}
			catch (TransferException e)
			{
				AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning(e.getMessage());
				return;
			}
		}
		// Reached only when every selected site was queued without an exception.
		confirmed = true;
		MainContainerStatus.update();
		dispose();
	}
}
