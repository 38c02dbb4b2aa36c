package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A small monitor drawing two sampled values over time (View > Monitor):
 * the upper value (allocated memory, the speed scale) and the current one.
 */
public class StatusMonitor extends JPanel
{
	/** Milliseconds between two samples. */
	public static final int INTERVAL = 1000;

	/**
	 * Takes the samples of a monitor on a Swing timer.
	 */
	public abstract static class Sampler
	{
		private Timer timer = null;

		/**
		 * Returns the two values of a sample: the upper value and the current value.
		 */
		protected abstract long[] sample();

		/**
		 * The timer is made once; a later start only resumes it.
		 */
		final synchronized void start(final StatusMonitor monitor)
		{
			if (timer == null)
			{
				timer = new Timer(INTERVAL, new ActionListener()
				{
					@Override
					public final void actionPerformed(ActionEvent e)
					{
						monitor.addSample(sample());
					}
				});
				// The first sample comes at once instead of after one interval.
				timer.setInitialDelay(0);
			}
			if (!timer.isRunning())
				timer.start();
		}

		/**
		 * Stops sampling.
		 */
		public final synchronized void stop()
		{
			if (timer != null)
				timer.stop();
		}
	}

	public final Sampler sampler;
	private final String upperLabel;
	private final String currentLabel;
	/**
	 * Ring buffer of the last 120 samples, two minutes at one sample a second.
	 */
	private final long[][] history = new long[120][];
	private int count = 0;
	private int next = 0;

	public StatusMonitor(Sampler sampler, String upperLabel, String currentLabel)
	{
		this.sampler = sampler;
		this.upperLabel = upperLabel;
		this.currentLabel = currentLabel;
		setBackground(Color.black);
		setPreferredSize(new Dimension(400, 150));
	}

	/**
	 * Starts (or resumes) sampling.
	 */
	public final void start()
	{
		sampler.start(this);
	}

	final synchronized void addSample(long[] values)
	{
		// Samples with fewer than two values are dropped.
		if (values == null || values.length < 2)
			return;
		history[next] = values;
		// next wraps to 0 and overwrites the oldest sample once full; count stops at 120.
		next = (next + 1) % history.length;
		if (count < history.length)
			count++;
		repaint();
	}

	@Override
	protected synchronized void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth();
		int h = getHeight();
		g2.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
		int textHeight = g2.getFontMetrics().getHeight();
		// The newest sample is just before next. Adding the length keeps the index non-negative
		// when next is 0.
		long[] last = count == 0 ? null : history[(next - 1 + history.length) % history.length];

		// the values of the last sample
		g2.setColor(Color.green);
		g2.drawString((last == null ? "-" : String.valueOf(last[0])) + " " + upperLabel, 6, textHeight);
		g2.setColor(Color.yellow);
		g2.drawString((last == null ? "-" : String.valueOf(last[1])) + " " + currentLabel, 6, h - 6);

		// the graph of the samples, scaled to the largest value shown
		int top = textHeight + 6;
		int bottom = h - textHeight - 6;
		int left = 6;
		int right = w - 6;
		// A panel too small for a graph shows only the two values.
		if (bottom <= top || right <= left)
			return;
		g2.setColor(new Color(0, 100, 0));
		// The step is at least 1, so a short graph cannot loop forever.
		for (int y = top; y <= bottom; y += Math.max(1, (bottom - top) / 5))
			g2.drawLine(left, y, right, y);
		if (count < 2)
			return;
		// Starting at 1 avoids dividing by zero when all samples are 0.
		long max = 1;
		for (int i = 0; i < count; i++)
		{
			// next - count is the oldest sample, so the lines run oldest to newest.
			long[] s = history[(next - count + i + history.length) % history.length];
			max = Math.max(max, Math.max(s[0], s[1]));
		}
		// Spacing comes from the full buffer, not count. E.g. width 400 gives 388 / 119 ≈ 3.26 px,
		// so a partial history is not stretched.
		double step = (double) (right - left) / (history.length - 1);
		g2.setStroke(new BasicStroke(1.5f));
		for (int v = 0; v < 2; v++)
		{
			g2.setColor(v == 0 ? Color.green : Color.yellow);
			int px = -1;
			int py = -1;
			for (int i = 0; i < count; i++)
			{
				long[] s = history[(next - count + i + history.length) % history.length];
				// The newest sample sits at the right edge and older ones go left.
				int x = (int) (right - (count - 1 - i) * step);
				int y = bottom - (int) ((double) s[v] / max * (bottom - top));
				if (px >= 0)
					g2.drawLine(px, py, x, y);
				px = x;
				py = y;
			}
		}
	}
}
