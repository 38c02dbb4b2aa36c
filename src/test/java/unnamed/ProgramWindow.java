package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import dalrinex.ui.MainContainer;

/**
 * The program's main window for the tests that drive its panels: built
 * once, as MainFrameWindow.main builds it, without the start-up prompts
 * (silent mode; the purchase reminder marked as seen). The options name a
 * test editor (a shell script that records its argument and appends
 * " edited" to the file).
 */
final class ProgramWindow
{
	static MainContainer container;
	static JFrame frame;
	static File config;
	static File editorLog;
	/** The program's resources the window was built with. */
	private static AppResources windowResources;

	private ProgramWindow()
	{
	}

	/**
	 * Builds the window once; later calls point the program's shared state
	 * (config dir, options, queue) back at it, as other tests change it.
	 */
	static synchronized MainContainer start(Path unused) throws Exception
	{
		if (config == null)
		{
			System.setProperty(Platform.SILENT_PROPERTY, "true");
			config = Files.createTempDirectory("window-config").toFile();
			editorLog = new File(config, "editor.log");
			File editor = script(new File(config, "editor.sh"),
					"echo \"$1\" >> '" + editorLog + "'\nprintf ' edited' >> \"$1\"\n");
			Files.write(new File(config, GlobalOptions.OPTIONS_FILE).toPath(),
					("editorCommand=" + editor.getPath() + "\n").getBytes("UTF-8"));
		}
		AppPaths.setConfigDir(config.getPath());
		GlobalOptions.loadOptions();
		GlobalOptions.getInstance().hidePromptVersion = "1.99.4";
		if (container == null)
		{
			SwingUtilities.invokeAndWait(() -> {
				frame = new JFrame();
				container = new MainContainer(frame, frame.getContentPane(), new LaunchParams());
				frame.setSize(1000, 700);
				frame.setVisible(true);
			});
			windowResources = AppResources.getInstance();
		}
		else if (AppResources.getInstance() != windowResources)
		{
			// another test reset the program's resources (AppResources.resetInstance): the window's come back
			java.lang.reflect.Field instance = AppResources.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, windowResources);
		}
		AppResources resources = AppResources.getInstance();
		resources.mainContainer = container;
		resources.mainFrame = frame;
		resources.bookmarkTree = container.getQueueSession();
		resources.filePanel = resources.bookmarkTree.queueModel;
		return container;
	}

	/**
	 * Opens a local tab on <code>dir</code> and makes it the active panel.
	 */
	static FileBrowserPanel openLocal(File dir) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			container.openTab(false, true, FileEntry.fromFile(dir), null, false);
			AppResources.getInstance().activeSite = AppResources.getInstance().leftSite;
		});
		FileBrowserPanel panel = (FileBrowserPanel) AppResources.getInstance().leftSite;
		waitUntil(() -> panel.fileTable.getRowCount() > 0 || dir.list().length == 0, 10000, "listing of " + dir);
		return panel;
	}

	/**
	 * Opens a local tab on <code>dir</code> in the right pane, the other
	 * pane of the transfers from the left one.
	 */
	static FileBrowserPanel openOther(File dir) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> container.openTab(false, false, FileEntry.fromFile(dir), null, false));
		return (FileBrowserPanel) AppResources.getInstance().rightSite;
	}

	/**
	 * Waits until the queue runs nothing and has nothing waiting (failed
	 * items stay in the queue).
	 */
	static void waitForQueue() throws Exception
	{
		QueueModel queue = AppResources.getInstance().filePanel;
		waitUntil(() -> {
			synchronized (queue)
			{
				for (TransferJob job : queue.items)
				{
					if (job.status == TransferJob.STATUS_QUEUING || job.status == TransferJob.STATUS_TRANSFERING)
					{
						return false;
					}
				}
				return true;
			}
		}, 30000, "the queue to finish");
	}

	/**
	 * A shell script with the given body.
	 */
	static File script(File file, String body) throws Exception
	{
		Files.write(file.toPath(), ("#!/bin/sh\n" + body).getBytes("UTF-8"));
		assertTrue(file.setExecutable(true));
		return file;
	}

	/**
	 * The first component of <code>type</code> under <code>root</code>
	 * (a button: the one with <code>text</code>).
	 */
	static <T extends Component> T find(Container root, Class<T> type, String text)
	{
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c) && (text == null || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))))
			{
				return type.cast(c);
			}
			if (c instanceof Container)
			{
				T found = find((Container) c, type, text);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Waits for a showing window of <code>type</code>.
	 */
	static <T extends Window> T waitForWindow(Class<T> type, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			for (Window w : Window.getWindows())
			{
				if (type.isInstance(w) && w.isShowing())
				{
					return type.cast(w);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	static void waitUntil(BooleanSupplier condition, long millis, String what) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** Reads the window's state on the event thread, where the program changes it. */
	static <T> T onEdt(Supplier<T> read)
	{
		if (SwingUtilities.isEventDispatchThread())
			return read.get();
		AtomicReference<T> value = new AtomicReference<T>();
		try
		{
			SwingUtilities.invokeAndWait(() -> value.set(read.get()));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		return value.get();
	}

	/** The row of a file panel's table that lists the named entry (past the parent row), or -1. */
	static int row(FilePanel panel, String name)
	{
		return onEdt(() -> {
			for (int r = 1; r < panel.fileTable.getRowCount(); r++)
			{
				Object value = panel.fileTable.getValueAt(r, 0);
				if (value instanceof FileEntry && name.equals(((FileEntry) value).getName()))
					return r;
			}
			return -1;
		});
	}

	/** Selects the named entry in a file panel; a listing still loading clears the selection: select until it stays. */
	static void select(FilePanel panel, String name) throws Exception
	{
		for (int i = 0; i < 20; i++)
		{
			SwingUtilities.invokeAndWait(() -> {
				int row = row(panel, name);
				if (row >= 0) // else not listed yet
					panel.fileTable.setRowSelectionInterval(row, row);
			});
			Thread.sleep(100);
			int row = row(panel, name);
			if (row >= 0 && onEdt(() -> panel.fileTable.getSelectedRow()) == row)
				return;
		}
	}
}
