package unnamed;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.SAXParserFactory;

/**
 * Sites > Site Manager... as a user works it: New Site in the selected
 * category, the form's fields filled in, Apply and Close, which saves
 * sites.xml. Tests make their sites here, so that a field saved into the
 * wrong member fails them.
 */
final class SiteManager
{
	private SiteManager()
	{
	}

	/**
	 * Makes a site with the form filled in by <code>fill</code> (on the
	 * event thread) and returns it as the program finds it by its id.
	 */
	static Site newSite(Consumer<Protocols> fill) throws Exception
	{
		// The store is rebuilt for the current config folder before the dialog reads it.
		restart();
		AtomicReference<String> id = new AtomicReference<String>();
		try (DialogAnswers answers = new DialogAnswers())
		{
			// leaving the site the dialog showed first: its form may differ (an S3 site's port is put back to 80)
			answers.on(window -> DialogAnswers.text(window).contains(Translations.getMessage("Do you want to save the changes for the site?"))
					&& DialogAnswers.answer(window, JOptionPane.NO_OPTION));
			SwingUtilities.invokeAndWait(() -> {
				JFrame frame = new JFrame();
				BookmarkManagerDialog dialog = new BookmarkManagerDialog(frame);
				BookmarkPanel sites = dialog.getSiteList();
				// the Sites category, whatever site the dialog selected for the active panel
				BookmarkStore2 store = BookmarkStore2.getInstance();
				// Breadth-first over the whole tree; the node whose user object is the Sites
				// category gets selected.
				Enumeration<?> nodes = ((DefaultMutableTreeNode) store.getRoot()).breadthFirstEnumeration();
				while (nodes.hasMoreElements())
				{
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
					if (node.getUserObject() == store.getSiteCategory())
						sites.tree.setSelectionPath(new TreePath(node.getPath()));
				}
				// The new site goes into the category just selected.
				sites.getNewSiteAction().actionPerformed(null);
				fill.accept(dialog.getSiteTree());
				// Apply saves sites.xml; the site is then looked up by its id, as the program
				// finds it.
				sites.getApplyAction().actionPerformed(null);
				// Read before the dialog closes and its selection is gone.
				id.set(sites.getSelectedSite().getId());
				dialog.closeDialog();
				frame.dispose();
			});
		}
		return AppResources.getInstance().findSite(id.get());
	}

	/**
	 * A site on 127.0.0.1 that logs in as <code>user</code>: the protocol
	 * chosen, then the fields typed (Anonymous unticked), then <code>more</code>.
	 */
	static Site newSite(int protocolType, String name, int port, String user, String password,
			Consumer<Protocols> more) throws Exception
	{
		return newSite(form -> {
			protocol(form, protocolType);
			type(form, "labelField", name);
			type(form, "hostField", "127.0.0.1");
			type(form, "portField", String.valueOf(port));
			// Unticked so that the user name and password typed next are saved and used.
			DialogAnswers.<JCheckBox>field(form, "anonymousCheck").setSelected(false);
			type(form, "userNameField", user);
			type(form, "passwordField", password);
			more.accept(form);
		});
	}

	/**
	 * The site with <code>id</code> as the next start reads it from sites.xml.
	 */
	static Site reload(String id) throws Exception
	{
		restart();
		BookmarkStore2 store = BookmarkStore2.getInstance();
		store.load();
		for (SiteEntry entry : store.getAllSites())
		{
			if (id.equals(entry.getId()))
				return Site.createFromSite(entry);
		}
		throw new AssertionError("site " + id + " not in sites.xml");
	}

	/**
	 * The site store as a start with the current config folder makes it (with
	 * the XML reader MainFrameWindow makes), in place of one another test left;
	 * it loads sites.xml when first asked for.
	 */
	static void restart() throws Exception
	{
		// the config folder another test class set may be gone with its temporary folder
		Files.createDirectories(AppPaths.getConfigDir().toPath());
		// A reader set earlier is kept.
		if (AppResources.xmlReader == null)
			AppResources.xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		Field instance = BookmarkStore2.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clears the cached store, so the next getInstance() makes a new one that reads sites.xml
		// again.
		instance.set(null, null);
	}

	/** Chooses the protocol as the form's combo box lists them. */
	static void protocol(Protocols form, int protocolType)
	{
		JComboBox<?> combo = DialogAnswers.field(form, "protocolCombo");
		// The combo lists protocols in order of their number starting at 1, so protocolType 1 is
		// index 0.
		combo.setSelectedIndex(protocolType - 1);
	}

	/** Types <code>text</code> into the form's field <code>name</code>. */
	static void type(Protocols form, String name, String text)
	{
		JTextComponent field = DialogAnswers.field(form, name);
		// A field name that no longer exists fails here, naming it.
		assertNotNull(field, name);
		field.setText(text);
	}
}
