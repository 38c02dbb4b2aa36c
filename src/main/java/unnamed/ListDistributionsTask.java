/*
 * Runnable that lists the CloudFront distributions for the selected nodes and starts an
 * invalidation transfer for them. The first node picks the session, and the session is released in
 * finally before any dialog opens. With several distributions the user picks rows in a table
 * inside a confirm dialog, while a single one is used directly. The chosen distributions go into a
 * TransferRequest that startTransfer runs over the whole node list, with a progress dialog.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

import org.jets3t.service.model.cloudfront.Distribution;

final class ListDistributionsTask implements Runnable
{

	private List nodes;

	private RemoteDirectoryModel controller;

	ListDistributionsTask(RemoteDirectoryModel x, List nodes)
	{
		super();
		this.controller = x;
		this.nodes = nodes;
	}

	@Override
	public final void run()
	{
		this.controller.browser.setCursor(AppResources.hourglassCursor);
		// nodes must be non-empty; the first element alone decides which session and which listing
		// are used.
		FtpFile node = (FtpFile) nodes.get(0);
		RemoteSession session = this.controller.lockOrCreateSession(node, this.controller.browser);
		if (session == null)
		{
			this.controller.browser.setCursor(AppResources.normalCursor);
			return;
		}
		Distribution[] allDistributions = null;
		try
		{
			allDistributions = session.listDistributions(false, node);
		}
		catch (TransferException e)
		{
			// TransferException is treated as a user abort and only sent as debug text to the
			// source panel, when one is returned.
			if (AppResources.getInstance().createSourcePanel(this.controller.browser) != null)
				AppResources.getInstance().createSourcePanel(this.controller.browser).notifyDebug("User Aborted");
		}
		catch (ServiceException e)
		{
			JOptionPane.showMessageDialog(this.controller.browser, new StringBuilder().append(Translations.getMessage("Failed to list distribution")).append(": ").append(e.getMessage()).toString(), Translations.getMessage("Error"), JOptionPane.ERROR_MESSAGE);
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(this.controller.browser, new StringBuilder().append(Translations.getMessage("Failed to list distribution")).append(": ").append(e.getMessage()).toString(), Translations.getMessage("Error"), JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			this.controller.unlockSession();
			this.controller.browser.setCursor(AppResources.normalCursor);
		}
		// A failed or empty listing leaves allDistributions null or empty, and the task ends here
		// with the lock already released.
		if (allDistributions == null || allDistributions.length <= 0)
			return;
		Distribution[] ds = null;
		// Only more than one distribution needs a choice; a single one is taken as is.
		if (allDistributions.length > 1)
		{
			DistributionTableModel tm = new DistributionTableModel();
			tm.addItems(Arrays.asList(allDistributions));
			JTable dt = new JTable(tm);
			JScrollPane tablePanel = new JScrollPane();
			tablePanel.setViewportView(dt);
			tablePanel.getViewport().setBackground(GlobalOptions.getInstance().getTableBackgroundColor());
			dt.setBackground(GlobalOptions.getInstance().getTableBackgroundColor());
			tablePanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(tablePanel, BorderLayout.CENTER);
			panel.setPreferredSize(new Dimension(400, 100));
			
			DistributionCellRenderer w = new DistributionCellRenderer();
			for (int i = 0; i < tm.getColumnCount(); i++)
			{
				// One renderer serves every column's class, and widths come from the dialog's
				// width table indexed by column, so that table needs at least getColumnCount
				// entries.
				dt.setDefaultRenderer(tm.getColumnClass(i), w);
				TableColumn column = dt.getColumnModel().getColumn(i);
				column.setPreferredWidth(DistributionListDialog.DISTRIBUTION_TABLE_COLUMN_WIDTHS[i]);
			}	
			// All rows start selected, e.g. 3 distributions select rows 0 to 2, so OK with no
			// change invalidates all of them.
			dt.setRowSelectionInterval(0, tm.getRowCount()-1);
			int result = JOptionPane.showConfirmDialog(AppResources.getInstance().mainFrame, 
				panel,
				Translations.getMessage("Please select CloudFront distribution(s)"),
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
			// Any other answer, cancel or closing included, leaves ds null, so nothing is started.
			if (result == JOptionPane.OK_OPTION)
			{
				// Selected view rows index allDistributions directly, which matches because the
				// table was built without a row sorter and keeps the list order.
				int[] indices = dt.getSelectedRows();
				ds = new Distribution[indices.length];
				for (int i = 0; i < indices.length; i++)
				{
					ds[i] = allDistributions[indices[i]];
				}
			}
		}
		else
		{
			ds = allDistributions;
		}

		// OK with every row deselected gives an empty array, which also starts nothing.
		if (ds != null && ds.length > 0)
		{
			ProgressDialog progress = new ProgressDialog(AppResources.getInstance().mainFrame,
				Translations.getMessage("CloudFront Invalidate"), Translations.getMessage("CloudFront Invalidate"));
			progress.setExpanded(false, true);
			progress.setVisible(true);
			TransferRequest req = new TransferRequest(Arrays.asList(ds));
			// The whole node list is passed, not only the first node, with the chosen
			// distributions carried in the request.
			this.controller.startTransfer(nodes, req, progress, true);
		}
	}
}
