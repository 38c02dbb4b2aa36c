/*
 * A modal dialog that asks before archives are retrieved from Amazon Glacier and lets the user
 * pick the retrieval tier. The caller shows it and, once it closes, reads the public confirmed and
 * retrievalTier fields. Only the Retrieve button sets confirmed and copies the selected radio
 * button into retrievalTier; Cancel, or closing the window, leaves confirmed false.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Asks before archives are retrieved from Amazon Glacier, and with which
 * retrieval tier (Standard, Expedited or Bulk).
 */
public class RetrieveConfirmationDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	/** Set when the user chose to retrieve. */
	public boolean confirmed = false;

	/** The tier chosen (GlacierRetrievalTask.TIER_*). */
	public Short retrievalTier = Short.valueOf(GlacierRetrievalTask.TIER_STANDARD);

	/**
	 * Standard starts selected, and the ButtonGroup below keeps a single choice, so
	 * getSelectedTier always has a selection to fall back on.
	 */
	private final JRadioButton standardButton = new JRadioButton(Translations.getMessage("Standard (3-5 hours)"), true);
	private final JRadioButton expeditedButton = new JRadioButton(Translations.getMessage("Expedited (1-5 minutes)"));
	private final JRadioButton bulkButton = new JRadioButton(Translations.getMessage("Bulk (5-12 hours)"));

	public RetrieveConfirmationDialog(Frame owner)
	{
		// The true flag makes the dialog modal, so showing it blocks the caller until one of the
		// buttons calls dispose.
		super(owner, Translations.getMessage("Retrieve from Amazon Glacier"), true);

		JPanel tiers = new JPanel(new GridLayout(0, 1));
		tiers.setBorder(BorderFactory.createTitledBorder(Translations.getMessage("Retrieval tier")));
		ButtonGroup group = new ButtonGroup();
		group.add(this.standardButton);
		group.add(this.expeditedButton);
		group.add(this.bulkButton);
		tiers.add(this.standardButton);
		tiers.add(this.expeditedButton);
		tiers.add(this.bulkButton);

		JLabel message = new JLabel("<html>" + Translations.getMessage("The archives must be restored by Amazon Glacier before they can be downloaded.")
				+ "<br>" + Translations.getMessage("The download starts when the retrieval job is done.") + "</html>");
		message.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JButton okButton = new JButton(Translations.getMessage("Retrieve"));
		okButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				confirmed = true;
				// The tier is read only here, so after a cancel retrievalTier keeps its Standard
				// default.
				retrievalTier = Short.valueOf(getSelectedTier());
				dispose();
			}
		});
		JButton cancelButton = new JButton(Translations.getMessage("Cancel"));
		cancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				confirmed = false;
				dispose();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(okButton);
		buttons.add(cancelButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(message, BorderLayout.NORTH);
		getContentPane().add(tiers, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Pressing Enter confirms with the selected tier, the same as clicking Retrieve.
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Checks Expedited, then Bulk, and otherwise returns Standard; for example, with Bulk selected
	 * it returns TIER_BULK.
	 */
	private short getSelectedTier()
	{
		if (this.expeditedButton.isSelected())
		{
			return GlacierRetrievalTask.TIER_EXPEDITED;
		}
		if (this.bulkButton.isSelected())
		{
			return GlacierRetrievalTask.TIER_BULK;
		}
		return GlacierRetrievalTask.TIER_STANDARD;
	}
}
