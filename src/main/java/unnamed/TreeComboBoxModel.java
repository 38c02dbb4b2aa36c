package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Combo box model listing the root directories, with the current directory's ancestor chain
 * inserted under its root; depths holds each item's indentation level.
 */
public class TreeComboBoxModel extends AbstractListModel implements ComboBoxModel
{
	private static Log log = LogFactory.getLog(TreeComboBoxModel.class);

	/*
	 * The list of items in the model.
	 */
	private List items;

	/*
	 * The array of item depths -- the depth of each object in the
	 * {@link #items items} array.  This is recalculated whenever an object is
	 * added to or removed from the combo box list.
	 *
	 * @see #computeDepths
	 */
	int depths[];

	/*
	 * The selected item in the combo box.
	 */
	FileEntry selectedItem;
	FileBrowserPanel browser;

	boolean unusedFlag;
	FileEntry roots[];

	{
		// Owner list with currently selected directory only
		items = new ArrayList();
		depths = null;
		selectedItem = null;
		browser = null;
	}


	public TreeComboBoxModel(FileBrowserPanel browser)
	{
		this.browser = browser;
		// The roots array is read once here; if the browser later assigns a different array, this
		// model does not see it.
		this.roots = this.browser.rootDirectories;
		FileEntry currentDir;
		// With no current directory, the list stays empty until addPathItems is called.
		if ((currentDir = this.browser.currentDirectory) != null) this.addPathItems(currentDir);
	}

	protected final void addPathItems(FileEntry item)
	{
		if (item == null) return;

		log.debug("Combobox add item: " + item.getName());
		items.clear();
		items.addAll(Arrays.asList(roots));

		// Get list of parent directories for current display directory
		List parents = new ArrayList(10);
		FileEntry folder = item;
		// parents holds the item first, then each ancestor up to the top, e.g. [C:\a\b, C:\a,
		// C:\].
		do { parents.add(folder); } while ((folder = folder.getParentFile()) != null);

		// Add current folder parents to the tree in the appropriate order
		for (int i = 0, j = parents.size(); i < j; i++)
		{
			FileEntry el = (FileEntry) parents.get(i);
			// The first element of parents found among the items is the anchor, and the entries
			// before it are inserted after it, outermost first. Example: roots [C:\, D:\] with
			// item C:\a\b give [C:\, C:\a, C:\a\b, D:\]. If no element is found, only the roots
			// are listed.
			if (!items.contains(el)) continue;
			int idx = items.indexOf(el);
			for (int m = i - 1; m >= 0; m--)
				items.add((idx + i) - m, parents.get(m));
			break;
		}

		// Compute the depth of each item in the new list
		this.computeDepths();

		// Select current directory node
		this.setSelectedItem(item);
	}

	/**
	 * Compute the tree depths of each combo box item in order to correctly
	 * display a hierarchical list of directories.
	 */
	private void computeDepths()
	{
		// An item whose parent is not among the earlier items keeps depth 0. Example: [C:\, C:\a,
		// C:\a\b, D:\] gives depths [0, 1, 2, 0].
		depths = new int[items.size()];
		for (int i = 0; i < depths.length; i++)
		{
			// Set the current item depth (first level, e.g. root, starts with zero)
			FileEntry item, parent = (item = (FileEntry) items.get(i)).getParentFile();
			depths[i] = 0;
			if (parent == null) continue;
			// Find the parent among the preceding items and assign its depth plus one
			for (int m = i - 1; m >= 0; m--)
			{
				if (parent.equals((FileEntry) items.get(m)))
				{
					depths[i] = depths[m] + 1;
					break;
				}
			}
		}
	}

	/**
	 * Set the selected item in the combo box model.
	 *
	 * @param anItem		set selected item to this
	 */
	public void setSelectedItem(Object anItem)
	{
		// Values other than FileEntry, null included, are ignored.
		if (anItem instanceof FileEntry)
		{
			// Do special handling if this is to "Browse" for a directory
			final Object item = anItem;
			// On Windows, a non-local entry opens a folder chooser instead of switching directly.
			// The chooser runs later on the event queue, so the selection changes only after it
			// closes.
			if (Platform.isWindows() && !((FileEntry) item).isLocal())
			{
				// Do indirect handling to avoid trapping the EDT
				SwingUtilities.invokeLater(new Runnable()
				{
					public final void run()
					{
						AppResources context = AppResources.getInstance();
						JFrame parent = context.mainFrame;
						FileChooserHelper chooser = new FileChooserHelper();
						chooser.setSelectedFileAlias(((FileEntry) item).getFile());
						chooser.setFileSelectionMode(1);
						context = AppResources.getInstance();
						if (chooser.showOpenDialog(context.mainFrame) != 0 || (chooser.getSelectedFile()==null))
						{
							// Both cancel paths redisplay, but only the non-local one resets
							// selectedItem to the current directory.
							if (TreeComboBoxModel.this.browser.currentDirectory == null || TreeComboBoxModel.this.browser.currentDirectory.isLocal())
							{
								// Cancelled: refresh the current directory display
								TreeComboBoxModel.this.browser.updateSelectedFiles();
								TreeComboBoxModel.this.fireContentsChanged(this, -1, -1);
							}
							else
							{
								// Cancelled: keep the current directory selected
								TreeComboBoxModel.this.selectedItem = TreeComboBoxModel.this.browser.currentDirectory;
								TreeComboBoxModel.this.browser.updateSelectedFiles();
								TreeComboBoxModel.this.fireContentsChanged(this, -1, -1);
							}
							return;
						}
						TreeComboBoxModel.this.selectedItem = FileEntry.fromPath(chooser.getSelectedFile().getAbsolutePath());
						TreeComboBoxModel.this.browser.setCurrentDirectory(TreeComboBoxModel.this.selectedItem);
						TreeComboBoxModel.this.browser.updateSelectedFiles();
						TreeComboBoxModel.this.fireContentsChanged(this, -1, -1);
					}
				});
				return;
			}
			// Selecting an item also makes it the browser's current directory.
			this.selectedItem = (FileEntry) item;
			this.browser.setCurrentDirectory(this.selectedItem);
			this.browser.updateSelectedFiles();
			// A -1, -1 range is how combo box models report a change of the selected item.
			this.fireContentsChanged(this, -1, -1);
		}
	}

	/**
	 * Get the selected item in the combo box model.
	 *
	 * @return the selected item in the combo box model.
	 */
	public Object getSelectedItem()
	{
		return this.selectedItem;
	}

	/**
	 * Get the number of items in the combo box model.
	 *
	 * @return the number of items in the combo box model.
	 */
	public int getSize()
	{
		return items.size();
	}

	/**
	 * Get the item in combo box list at <code>index</code> location.
	 *
	 * @param index		location of item to get
	 * @return the item at the <code>index</code> location in the combo box list.
	 */
	public Object getElementAt(int index)
	{
		return items.get(index);
	}

}
