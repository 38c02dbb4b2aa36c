package unnamed;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Status line of a viewer window: numbered text parts from the left, and a progress bar at the
 * right that shows while something loads.
 */
public class StatusBar extends JPanel
{
	private final List<JLabel> labels = new ArrayList<JLabel>();
	private final JProgressBar progressBar = new JProgressBar(0, 100);

	public StatusBar()
	{
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		// The glue sits between the labels and the bar, keeping text parts left and the bar right.
		add(Box.createHorizontalGlue());
		progressBar.setStringPainted(true);
		progressBar.setMaximumSize(new Dimension(150, progressBar.getPreferredSize().height));
		progressBar.setVisible(false);
		add(progressBar);
	}

	/**
	 * Shows text in part index (0 is the leftmost); missing parts before it are added empty.
	 */
	public void setLabel(int index, String text)
	{
		while (labels.size() <= index)
		{
			JLabel label = new JLabel(" ");
			label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
					BorderFactory.createEmptyBorder(0, 4, 0, 4)));
			// Inserted at position labels.size(), just before the glue, so parts keep their order.
			add(label, labels.size());
			labels.add(label);
		}
		// A null or empty text shows a space so the part keeps its height.
		labels.get(index).setText(text == null || text.equals("") ? " " : text);
		revalidate();
	}

	/**
	 * Shows the load progress in percent; the bar hides again at 100.
	 */
	public void setProgress(double percent)
	{
		// Clamped to 0..100. E.g. 99.6 rounds to 100 and hides the bar; -5 becomes 0.
		int value = (int) Math.max(0, Math.min(100, Math.round(percent)));
		progressBar.setValue(value);
		progressBar.setVisible(value < 100);
		revalidate();
	}
}
