package unnamed;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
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
		restart();
		AtomicReference<String> id = new AtomicReference<String>();
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			BookmarkManagerDialog dialog = new BookmarkManagerDialog(frame);
			BookmarkPanel sites = dialog.getSiteList();
			sites.tree.setSelectionRow(1);
			sites.getNewSiteAction().actionPerformed(null);
			fill.accept(dialog.getSiteTree());
			sites.getApplyAction().actionPerformed(null);
			id.set(sites.getSelectedSite().getId());
			dialog.closeDialog();
			frame.dispose();
		});
		return AppResources.getInstance().findSite(id.get());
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
	 * the XML reader MainFrameWindow makes), in place of one another test left.
	 */
	private static void restart() throws Exception
	{
		if (AppResources.xmlReader == null)
			AppResources.xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		Field instance = BookmarkStore2.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Chooses the protocol as the form's combo box lists them. */
	static void protocol(Protocols form, int protocolType)
	{
		JComboBox<?> combo = DialogAnswers.field(form, "protocolCombo");
		combo.setSelectedIndex(protocolType - 1);
	}

	/** Types <code>text</code> into the form's field <code>name</code>. */
	static void type(Protocols form, String name, String text)
	{
		JTextComponent field = DialogAnswers.field(form, name);
		assertNotNull(field, name);
		field.setText(text);
	}
}
