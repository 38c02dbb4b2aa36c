package unnamed;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The body of an {@link OkCancelDialog}: components are stacked one per row,
 * stretched to the width of the dialog.
 */
public class ContentPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private int row = 0;

	public ContentPanel()
	{
		super(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
	}

	/**
	 * Adds a component on a new row.
	 */
	@Override
	public Component add(Component component)
	{
		addContent(component);
		return component;
	}

	/**
	 * Adds a component on a new row.
	 */
	public final void addContent(Component component)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		// Each component goes one row below the previous one, and rows are never reused.
		c.gridy = row++;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		// Two pixels of space above and below every row, none at the sides.
		c.insets = new Insets(2, 0, 2, 0);
		add(component, c);
	}
}
