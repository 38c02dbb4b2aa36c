package unnamed;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Drawing canvas of the image viewer: loads an image in the background and paints it scaled and
 * rotated about its centre. The load progress goes to the listeners on the Swing thread.
 */
public class ImageCanvas extends JPanel
{
	private static Log log = LogFactory.getLog(ImageCanvas.class);

	/** Readers by file suffix, shared by all canvases */
	private static ImageReaderRegistry readers;

	/** Rotation in degrees, clockwise: 0, 90, 180 or 270 */
	public double rotation = 0.0;

	private double scaleX = 1.0;
	private double scaleY = 1.0;
	/**
	 * The image is volatile because the loader thread writes it and paintComponent reads it on the
	 * Swing thread.
	 */
	private volatile BufferedImage image;
	/** Least time in milliseconds between two progress reports */
	private double delay = 0.0;
	/**
	 * Copy on write lets listeners be added while a Swing task iterates over them.
	 */
	private final List<IIOReadProgressListener> listeners = new CopyOnWriteArrayList<IIOReadProgressListener>();
	/** The reader of the load in progress, aborted when another load starts */
	private ImageReader currentReader;

	public void addProgressListener(IIOReadProgressListener listener)
	{
		listeners.add(listener);
	}

	/** Sets the least time in milliseconds between two progress reports while loading. */
	public void setDelay(double delay)
	{
		this.delay = delay;
	}

	/** Returns the image shown, or null while none is loaded. */
	public BufferedImage getImage()
	{
		return image;
	}

	public void setScale(double scaleX, double scaleY)
	{
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		repaint();
	}

	/** Turns the image clockwise by the angle in degrees. */
	public void rotate(double degrees)
	{
		// For example, 90 turned by -180 gives -90 % 360 = -90, which then becomes 270.
		rotation = (rotation + degrees) % 360.0;
		if (rotation < 0)
			rotation += 360.0;
		repaint();
	}

	/**
	 * Starts loading the image of the file; an earlier load still running is aborted.
	 */
	public void loadImage(final FileEntry entry)
	{
		// The reader is null for an unknown suffix; read() then chooses one from the content.
		final ImageReader reader = createReader(entry.getName());
		synchronized (this)
		{
			if (currentReader != null)
			{
				try
				{
					currentReader.abort();
				}
				catch (IllegalStateException e)
				{
					// some readers refuse another thread: the old result is dropped when it comes
				}
			}
			// From here on, the new reader is current. An older loader finds its reader is no
			// longer current and drops its result.
			currentReader = reader;
		}
		// The old image is cleared at once so it is not shown while the new one loads.
		image = null;
		repaint();
		Thread loader = new Thread("Image loader " + entry.getName())
		{
			@Override
			public void run()
			{
				read(entry, reader);
			}
		};
		loader.setDaemon(true);
		loader.start();
	}

	private static synchronized ImageReader createReader(String name)
	{
		// The registry is created lazily under the class lock, and all canvases share it.
		if (readers == null)
			readers = new ImageReaderRegistry();
		String suffix = NameSorter.getExtension(name);
		return suffix == null ? null : readers.getReaderForSuffix(suffix.toLowerCase());
	}

	private void read(FileEntry entry, ImageReader chosen)
	{
		ImageReader reader = chosen;
		InputStream in = null;
		ImageInputStream iis = null;
		try
		{
			in = entry.openInputStream();
			iis = ImageIO.createImageInputStream(in);
			if (reader == null)
			{
				// unknown suffix: let ImageIO tell the format from the content
				Iterator<ImageReader> found = ImageIO.getImageReaders(iis);
				if (!found.hasNext())
					throw new IOException("Unknown image format");
				reader = found.next();
				synchronized (this)
				{
					// A newer load started in the meantime, so this one leaves without reading;
					// finally still disposes the reader.
					if (currentReader != chosen)
						return;
					currentReader = reader;
				}
			}
			// The stream is read forward only, and metadata is ignored.
			reader.setInput(iis, true, true);
			fireStarted(reader);
			reader.addIIOReadProgressListener(new ProgressForwarder());
			BufferedImage loaded = reader.read(0);
			synchronized (this)
			{
				// A newer load replaced this one, so the result is dropped rather than overwriting
				// the newer image.
				if (currentReader != reader)
					return;
				currentReader = null;
			}
			image = loaded;
			repaint();
		}
		catch (IOException e)
		{
			log.error("Cannot load image " + entry.getPath() + ": " + e.getMessage());
		}
		finally
		{
			// The reader is disposed in every case, including when its result is dropped.
			if (reader != null)
				reader.dispose();
			try
			{
				if (iis != null)
					iis.close();
				if (in != null)
					in.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		BufferedImage img = image;
		if (img == null)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		try
		{
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// The origin moves to the panel centre before rotating and scaling, so both act about
			// the centre; the image is drawn centred on that origin.
			g2.translate(getWidth() / 2.0, getHeight() / 2.0);
			g2.rotate(Math.toRadians(rotation));
			g2.scale(scaleX, scaleY);
			g2.drawImage(img, -img.getWidth() / 2, -img.getHeight() / 2, null);
		}
		finally
		{
			g2.dispose();
		}
	}

	/**
	 * Tells the listeners that the image starts, on the Swing thread while this loader waits:
	 * they may ask the reader for the image size, and a reader serves one thread at a time.
	 */
	private void fireStarted(final ImageReader reader)
	{
		Runnable call = new Runnable()
		{
			public void run()
			{
				for (IIOReadProgressListener l : listeners)
					l.imageStarted(reader, 0);
			}
		};
		try
		{
			SwingUtilities.invokeAndWait(call);
		}
		catch (InterruptedException e)
		{
			// The interrupt status is restored so the loader thread still sees it.
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException e)
		{
			log.error("Image progress listener failed", e.getCause());
		}
	}

	/**
	 * Hands the reader's progress to the canvas listeners on the Swing thread (the start is told
	 * by {@link ImageCanvas#fireStarted(ImageReader)}).
	 */
	private final class ProgressForwarder implements IIOReadProgressListener
	{
		private long lastReport = 0;

		@Override
		public void imageStarted(ImageReader source, int imageIndex)
		{
			lastReport = System.currentTimeMillis();
		}

		@Override
		public void imageProgress(final ImageReader source, final float percentageDone)
		{
			long now = System.currentTimeMillis();
			// For example, with a delay of 200, events within 200 ms of the last report are
			// skipped; a delay of 0 forwards every event.
			if (now - lastReport < delay)
				return;
			lastReport = now;
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					for (IIOReadProgressListener l : listeners)
						l.imageProgress(source, percentageDone);
				}
			});
		}

		@Override
		public void imageComplete(final ImageReader source)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					for (IIOReadProgressListener l : listeners)
						l.imageComplete(source);
				}
			});
		}

		@Override
		public void readAborted(final ImageReader source)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					for (IIOReadProgressListener l : listeners)
						l.readAborted(source);
				}
			});
		}

		@Override
		public void sequenceStarted(ImageReader source, int minIndex)
		{
		}

		@Override
		public void sequenceComplete(ImageReader source)
		{
		}

		@Override
		public void thumbnailStarted(ImageReader source, int imageIndex, int thumbnailIndex)
		{
		}

		@Override
		public void thumbnailProgress(ImageReader source, float percentageDone)
		{
		}

		@Override
		public void thumbnailComplete(ImageReader source)
		{
		}
	}
}
