/*
 * Shows an image centred on screen in an undecorated frame, waiting first for the image to finish
 * loading if it is not ready. showSplash creates the frame and asks the toolkit to prepare the
 * image. If the image is not yet loaded, the toolkit later calls imageUpdate, which shows the
 * frame once all bits have arrived. close disposes the frame and clears the field, so any later
 * showFrame call does nothing. getInstance lazily creates one shared instance.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

import javax.swing.JFrame;

/**
 * Displays the splash screen image in an undecorated frame. 
 */
public final class SplashScreen implements ImageObserver {
	public JFrame splashFrame;
	private final Label statusLabel;
	private Image image;

	private static SplashScreen instance = null;

	public SplashScreen() {
		this.statusLabel = new Label("", Label.CENTER);
	}

	public final void showSplash(Image image) {
		this.image = image;
		this.splashFrame = new JFrame();
		this.splashFrame.setUndecorated(true);
		this.splashFrame.getContentPane().setLayout(new BorderLayout());
		Toolkit tk = Toolkit.getDefaultToolkit();
		// prepareImage returns true only when the image is fully loaded already (the -1 sizes ask
		// for its natural size); otherwise this object is registered to receive imageUpdate calls.
		if (!tk.prepareImage(this.image, -1, -1, this)) {
			return;
		}
		this.showFrame();
	}

	@Override
	public final boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
		// Returning false once all bits are present tells the toolkit that no further updates are
		// needed.
		boolean done = flags == ALLBITS;
		if (done) { 
			this.showFrame();
		}
		return !done;
	}

	/**
	 * Synchronized together with close, so the frame cannot be shown while another thread is
	 * disposing it.
	 */
	private synchronized void showFrame() {
		if (this.splashFrame == null) {
			return;
		}

		final int width = this.image.getWidth(null);
		final int height = this.image.getHeight(null);

		Canvas splashCanvas = new Canvas() {
			@Override
			public final void update(Graphics g) {
				// Overriding update to paint directly skips the background clear that update would
				// otherwise do first.
				paint(g);
			}

			@Override
			public final void paint(Graphics g) {
				g.drawImage(image, 0, 0, this);
			}

			@Override
			public final Dimension getPreferredSize() {
				return new Dimension(width, height);
			}
		};

		Color darkGray = new Color(13158);
		this.statusLabel.setBackground(darkGray);
		Font labelFont = this.statusLabel.getFont();
		if (labelFont != null) { 
			this.statusLabel.setFont(new Font(labelFont.getName(), labelFont.getStyle(), 11));
		}

		this.splashFrame.getContentPane().add(splashCanvas, BorderLayout.CENTER);
		this.splashFrame.pack();

		Toolkit toolkit = Toolkit.getDefaultToolkit();

		Dimension d = toolkit.getScreenSize();
		Dimension labelSize = this.splashFrame.getSize();	
		// Shifting right by one halves the gap; for example, a 1920 pixel wide screen and a 600
		// pixel wide frame give x = 660.
		this.splashFrame.setLocation((d.width - labelSize.width) >> 1, (d.height - labelSize.height) >> 1);

		this.splashFrame.setVisible(true);
		System.currentTimeMillis();
	}

	/**
	 * Sets the given textual loading status
	 */
	public final void setStatus(String value) {
		this.statusLabel.setText(value);
	}

	/** 
	 * Hides the splash screen
	 */
	public final synchronized void close() {
		this.splashFrame.remove(this.statusLabel);
		this.splashFrame.dispose();
		this.splashFrame = null;
	}

	/**
	 * Returns the singleton instance of the {@link SplashScreen} class
	 */
	public synchronized static SplashScreen getInstance() {
		if (instance == null) {
			instance = new SplashScreen();
		}

		return instance;
	}
}
