package unnamed;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * Model for the combo box that displays the path
 */
public final class PathComboBoxModel extends AbstractListModel implements ComboBoxModel
{
	/* The vector of path entries */
	Vector items;
	/* The depth of each entry */
	int[] depths;
	/* The entry currently selected */
	FtpFile selected;
	/* The browser panel this model works with */
	private RemoteDirectoryPanel browser;
	/**
	 * One-element array reused to wrap the root for addAll.
	 */
	FtpFile[] selectionBuffer = new FtpFile[1];
	/* Set while the model follows a folder the browser already shows */
	private boolean following = false;

	public PathComboBoxModel(RemoteDirectoryPanel browser)
	{
		super();
		items = new Vector();
		depths = null;
		selected = null;
		this.browser = null;
		this.browser = browser;
		FtpFile current = (FtpFile) this.browser.currentDir;
		if (current != null)
			rebuildPath(current); 
	}

	/* Builds the path vector */
	protected final void rebuildPath(FtpFile file)
	{
		if (file == null)
		{
			return;
		}
		items.clear();
		selectionBuffer[0] = (FtpFile) file.getRoot();
		items.addAll(Arrays.asList(selectionBuffer)); // only root for now
		// and finally the actual path
		FtpFile original = file;
		// newItems runs from the file up to its top ancestor. The first one already in items,
		// normally the root, anchors the rest. Each entry goes below it in descending order: for
		// /a/b, newItems is [b, a, root], fi=0, i=2, and this puts a at 1 and b at 2, giving
		// [root, a, b].
		try
		{
			Vector newItems = new Vector(10);
			do
			{
				newItems.addElement(file);
			} while ((file = (FtpFile) file.getParentFile()) != null);
			int ni = newItems.size();
			for (int i = 0; i < ni; i++)
			{
				file = (FtpFile) newItems.get(i);
				if (items.contains(file))
				{
					int fi = items.indexOf(file);
					for (int j = i - 1; j >= 0; j--)
					{
						items.insertElementAt(newItems.get(j), fi + i - j);
					}
					break;
				}
			}
			computeDepths();
			setSelectedItem(original);
		}
		catch (Exception x)
		{
			// Depths are still recomputed so they match items. The selection stays unchanged.
			computeDepths();
		}
	}

	/**
	 * Shows the folder the browser changed to (with its parents) as the
	 * selection, without asking the browser to open it again.
	 */
	public final void selectDirectory(FtpFile dir)
	{
		// This stops setSelectedItem from calling browser.setCurrentDirectory. finally clears it
		// even if rebuilding throws.
		following = true;
		try
		{
			rebuildPath(dir);
		}
		finally
		{
			following = false;
		}
	}

	private void computeDepths()
	{
		// An entry is one deeper than the nearest earlier entry equal to its parent, and gets 0 if
		// there is none.
		depths = new int[items.size()];
		for (int i = 0; i < depths.length; i++)
		{
			FtpFile f = (FtpFile) items.get(i);
			FtpFile parent = (FtpFile) f.getParentFile();
			depths[i] = 0;
			if (parent != null)
			{
				for (int j = i - 1; j >= 0; j--)
				{
					if (parent.equals((FtpFile) items.get(j)))
					{
						depths[i] = depths[j] + 1;
						break;
					}
				}
			}
		}
	}

	@Override
	public final void setSelectedItem(Object selection)
	{
		// Null and non-FtpFile selections are ignored.
		if (selection instanceof FtpFile)
		{
			selected = (FtpFile) selection;
			if (!following)
				browser.setCurrentDirectory(selected);
			// The index range -1,-1 marks a change of selection rather than of the entries.
			fireContentsChanged(this, -1, -1);
		}
	}

	@Override
	public final Object getSelectedItem()
	{
		return selected;
	}

	@Override
	public final int getSize()
	{
		return items.size();
	}

	@Override
	public final Object getElementAt(int index)
	{
		return items.elementAt(index);
	}
}
