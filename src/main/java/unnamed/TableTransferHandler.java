/*
 * A Swing TransferHandler for one JTable that exports the selected FileEntry rows and, on a drop,
 * queues them for transfer into this table's panel. createTransferable stores the dragging
 * component in sourceComponent. canImport and importData use it to refuse a drop onto the same
 * table or panel, and exportDone clears it. When the drop is accepted, the items go to the
 * bookmark tree's enqueue, with the target panel's selected item as the destination. The queue
 * then starts at once when the drag-pane behaviour option is 1.
 */
package unnamed;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * perform drag and drop of file entries between file tables
 */
public class TableTransferHandler extends TransferHandler {

	private static Log log=LogFactory.getLog(TableTransferHandler.class);


	/**
	 * source component is required, to check whether it is from source or targetpanel.
	 * drop is only allowed from source to target and not to source.
	 */
	private JComponent sourceComponent=null;
	/**
	 * The table this handler drops into.
	 */
	private JTable	   table=null;


	public TableTransferHandler(JTable table)
	{
		this.table=table;
	}



	/**
	 * drop file entries onto the target table
	 */
	@Override
	public boolean importData(JComponent comp,
							  Transferable t) {
		// The flavour and panel checks are run again at drop time.
		if (!canImport(comp, t.getTransferDataFlavors())) {
			return false;
		}

		FileEntryList itemList=null;
		// A transferable that cannot become a FileEntryList is refused.
		if((itemList=FileListTransferable.fromTransferable(t))==null)
			return false;

		//dropped item
		FileEntry[] clientItemList=new FileEntry[itemList.size()];
		itemList.toArray(clientItemList);


		FilePanel sourcePanel=null;
		if(sourceComponent!=null)
		{
			if(sourceComponent instanceof JTable)
			{
				JTable sourceTable=(JTable)sourceComponent;
				// A drop back onto the same table is refused.
				if(sourceComponent.equals(table))
					return false;
				else if(sourceTable.getModel() instanceof ListTableModel)
				{
					ListTableModel tableModel=(ListTableModel)sourceTable.getModel();
					// sourcePanel stays null when the drag did not come from a table with a
					// ListTableModel.
					sourcePanel=tableModel.getOwner();
				}
			}
		}

		FilePanel targetPanel=null;
		FileEntry targetItem=null;
		TableModel tableModel=table.getModel();

		if(tableModel instanceof ListTableModel)
		{
			// With no owner, only an error is logged: targetItem stays null and the enqueue is
			// still attempted.
			if((targetPanel=((ListTableModel)tableModel).getOwner())==null)
			{
				log.error("target panel is empty!");
			}else
			{
				targetItem=targetPanel.getSelectedItem();
			}
		}


		try
		{
			AppResources
				.getInstance()
				.bookmarkTree
				.enqueue(
							clientItemList,
							sourcePanel,
							targetItem,
							targetPanel,
							(short) 0,
							null,
							false
						);
		}catch(UnsupportedOperationException ex)
		{

			// A rejected enqueue is shown as a warning, and the drop reports failure.
			AppResources.getInstance().createSourcePanel(null).notifyWarning(ex.getMessage());
			return false;
		}catch(TransferException ex)
		{
			AppResources.getInstance().createSourcePanel(null).notifyWarning(ex.getMessage());
			return false;
		}

		LogSetup.refresh();


		boolean isAutoRun=false;
		GlobalOptions options=GlobalOptions.getInstance();
		// A value of 1 makes the queue start right after the drop.
		if(options.behaviorDragPane==1)
			isAutoRun=true;
		if(isAutoRun)
			AppResources.getInstance().bookmarkTree.startQueue();
		return true;
	}




	protected void exportDone(JComponent c, Transferable data, int action) {

		// Cleared after each drag so the next canImport call does not see a stale source.
		sourceComponent=null;
	}


	@Override
	public boolean canImport(JComponent comp, DataFlavor[] flavors) {
		if(comp.equals(sourceComponent))
			return false;

		boolean ok=false;
		// Any one of the four accepted flavours is enough.
		for(int i=0;i<flavors.length;i++)
		{
			if(flavors[i].equals(FileListTransferable.FILEX_SET_DATA_FLAVOR)||
				flavors[i].equals(DataFlavor.javaFileListFlavor)||
				flavors[i].equals(DataFlavor.getTextPlainUnicodeFlavor())||
				flavors[i].equals(FileListTransferable.TEXT_URI_FLAVOR)
				)
			{
				ok=true;
			}
		}


		if(ok)
		{
			// A drag from a table with a ListTableModel is allowed only when both panels exist and
			// differ and both have selected items that are not equal. A source table with any
			// other model is refused. A drag from a non-table component keeps ok as it is.
			if(sourceComponent!=null)
			{
				if(sourceComponent instanceof JTable)
				{
					JTable sourceTable=(JTable)sourceComponent;
					if(sourceTable.getModel() instanceof ListTableModel)
					{
						ListTableModel sourceModel=(ListTableModel)sourceTable.getModel();
						ListTableModel targetModel=(ListTableModel)this.table.getModel();
						FilePanel srcPanel=sourceModel.getOwner();
						FilePanel targetPanel=targetModel.getOwner();
						if(srcPanel==targetPanel)
							return false;

						if(targetPanel==null)
							return false;

						//only allowed when both panels have different selected items
						if(srcPanel.getSelectedItem()!=null&&targetPanel.getSelectedItem()!=null)
						{
							if(!srcPanel.getSelectedItem().equals(targetPanel.getSelectedItem()))
								return ok;
						}
					}
					ok=false;
				}
			}
		}

		return ok;

	}

	@Override
	public void exportToClipboard(JComponent comp, Clipboard clip,
							int action) throws IllegalStateException {
		super.exportToClipboard(comp, clip, action);
	}


	protected Transferable createTransferable(JComponent c) {
		sourceComponent=c;


		if(c instanceof JTable)
		{
			JTable table=(JTable)c;

			FileEntryList targetFiles=new FileEntryList();

			if(table.getSelectedRowCount()>0)
			{
				int[] selectedRows=table.getSelectedRows();
				for(int i=0;i<selectedRows.length;i++)
				{
					// Column 0 must hold the FileEntry for the row.
					FileEntry targetItem=(FileEntry)table.getValueAt(selectedRows[i],0);
					if(targetItem!=null)
					{
						targetFiles.add(targetItem);
					}
				}
			}

			// With no rows selected, the transferable carries an empty list.
			return new FileListTransferable(targetFiles);
		}else
		{
			// Components other than tables export nothing.
			return null;
		}
	}





	/**
	 * Only copy is offered; the source never removes items.
	 */
	public int getSourceActions(JComponent comp) {
		return
			COPY;
	}

}
