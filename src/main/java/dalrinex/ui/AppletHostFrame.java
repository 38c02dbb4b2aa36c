package dalrinex.ui;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Example host for {@link MainJApplet}: does the browser's part (no browser can host an applet
 * on current Java). It creates the applet in a frame, passes it its parameters, calls
 * <code>init</code> and <code>start</code>, and <code>stop</code> and <code>destroy</code> when
 * the frame is closed.
 * <p>
 * Arguments are the applet parameters as name=value, e.g.
 * <code>host=ftp.example.com protocol=FTP user=alice pass=secret</code>.
 */
public class AppletHostFrame extends JFrame implements AppletStub {

	/**
	 * the hosted applet
	 */
	public final MainJApplet applet = new MainJApplet();

	/**
	 * Looked up by exact name in getParameter; the map passed in is used as given.
	 */
	private final Map<String, String> parameters;

	/**
	 * Reported by isActive; true only between start and the frame's closing.
	 */
	private boolean active = false;

	/**
	 * @param parameters the applet parameters (name, value)
	 */
	public AppletHostFrame(Map<String, String> parameters) {
		super("DalriNex");
		this.parameters = parameters;
		// The stub must be set before init, since the applet reads its parameters through
		// getParameter.
		applet.setStub(this);
		getContentPane().add(applet);
		// The window listener's windowClosing runs before the frame is disposed, so stop and
		// destroy come first.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Cleared before stop so the applet already sees itself as inactive while it
				// stops.
				active = false;
				applet.stop();
				applet.destroy();
			}
		});
	}

	/**
	 * Shows the applet's area (950 x 650, as MainContainer sizes an applet), then initialises and
	 * starts the applet.
	 */
	public void launch() {
		// Sizing the content pane, not the frame, leaves pack to add the title bar and borders
		// around the 950 x 650 area.
		getContentPane().setPreferredSize(new Dimension(950, 650));
		pack();
		setVisible(true);
		applet.init();
		// Lays out the components the applet added in init.
		validate();
		// Set before start, so isActive is already true while start runs.
		active = true;
		applet.start();
	}

	@Override
	public boolean isActive() {
		return active;
	}

	/**
	 * not loaded from a web page: no document base
	 */
	@Override
	public URL getDocumentBase() {
		return null;
	}

	/**
	 * not loaded from a web page: no code base
	 */
	@Override
	public URL getCodeBase() {
		return null;
	}

	@Override
	public String getParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public AppletContext getAppletContext() {
		// No browser context here; applet code must cope with a null context.
		return null;
	}

	@Override
	public void appletResize(int width, int height) {
		// Only the applet is resized; the frame keeps its size.
		applet.setSize(width, height);
	}

	/**
	 * @param args the applet parameters as name=value
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		for (String arg : args) {
			int i = arg.indexOf('=');
			// Arguments without '=', or starting with it, are skipped; a later duplicate name
			// overwrites an earlier one.
			if (i > 0) {
				// Only the first '=' splits, so the value may hold more; "a=" gives an empty
				// value.
				parameters.put(arg.substring(0, i), arg.substring(i + 1));
			}
		}
		// like a browser's applet thread (and MainFrameWindow.main), not the event thread
		new AppletHostFrame(parameters).launch();
	}
}
