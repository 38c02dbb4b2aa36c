/*
 * Shows a modal dialog with a content panel above a row of OK, Cancel and optional Help buttons,
 * whose labels come from the strings resource bundle. The Cancel button, the key-bound cancel
 * action and closing the window all set cancelled before hiding and disposing, while OK only
 * closes. Callers therefore read cancelled after setVisible(true) returns to tell the two apart.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class OkCancelDialog extends JDialog
{

	/**
	 * Stays false unless cancel() runs; read it after the modal dialog returns.
	 */
	public boolean cancelled = false;
	// OK button
	private JButton okButton;
	public JButton cancelButton;
	public ContentPanel content;
	protected Frame owner;

	/**
	 * Button panel
	 */
	protected JPanel buttonPanel;


	/**
	 * Construct dialog
	 */
	public OkCancelDialog(Frame owner, String title, String helpURL)
	{
		super(owner);
		this.owner = owner;
		setModal(true);
		setTitle(title);
		content = new ContentPanel();
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());

		buttonPanel = new JPanel();
		ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
		String ok = bundle.getString("ok");
		okButton = new JButton(ok);
		buttonPanel.add(okButton);
		String cancel = bundle.getString("cancel");
		cancelButton = new JButton(cancel);
		buttonPanel.add(cancelButton);
		// The Help button is added only when a help URL is given.
		if(helpURL != null)
			buttonPanel.add(new JButton(ResourceBundle.getBundle("resources/bundle/strings").getString("Help")));

		cp.add(content);
		cp.add(buttonPanel, BorderLayout.SOUTH);

		// Bind the cancel action to the content panel
		ActionBase.bindActionToInputMap(content, new CancelAction(), 2);

		// Cancel button pressed
		cancelButton.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}

		});

		// OK button pressed
		okButton.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				ok();
			}

		});

		// Cancel when user closes dialog
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent evt)
			{
				cancel();
			}

		});
	}

	/**
	 * Add component to content panel
	 */
	@Override
	public Component add(Component comp)
	{
		// Overrides JDialog.add so components go into the content panel rather than the content
		// pane, which already holds the content and button panels.
		content.add(comp);
		return comp;
	}

	public final void addContent(Component component)
	{
		content.addContent(component);
	}

	/**
	 * Cancel, close dialog
	 */
	public void cancel()
	{
		cancelled = true;
		close();
	}

	/**
	 * OK, close dialog
	 */
	public void ok()
	{
		close();
	}

	/**
	 * Close dialog
	 */
	private void close()
	{
		// Hides before disposing, so a blocked modal setVisible(true) call returns to its caller.
		setVisible(false);
		dispose();
	}

	/**
	 * Cancel action
	 */
	public final class CancelAction extends ActionBase
	{
		/**
		 * The label comes from Translations and the action key is cancel; this is the key-bound
		 * counterpart of the Cancel button.
		 */
		protected CancelAction()
		{
			super(Translations.getMessage("cancel"), null, null, null, "cancel");
		}

		public final void actionPerformed(ActionEvent evt)
		{
			cancel();
		}
	}

}
