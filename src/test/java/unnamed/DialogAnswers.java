package unnamed;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Answers the modal dialogs a job opens, as a user would, so that tests never
 * wait on a dialog: each handler answers the first opened window it accepts
 * (it returns true) and is then dropped. Every opened window is kept in
 * {@link #opened}; {@link #close()} disposes those still showing.
 */
public final class DialogAnswers implements AWTEventListener, AutoCloseable
{
	/**
	 * Handlers are kept in the order added, and the first one that accepts a window wins.
	 */
	private final List<Predicate<Window>> handlers = new ArrayList<Predicate<Window>>();
	public final List<Window> opened = new ArrayList<Window>();

	public DialogAnswers()
	{
		// Registered for the lifetime of this object; close() removes it, so use it in
		// try-with-resources.
		Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.WINDOW_EVENT_MASK);
	}

	/** Adds a handler for the next window it accepts. */
	public synchronized DialogAnswers on(Predicate<Window> handler)
	{
		handlers.add(handler);
		return this;
	}

	@Override
	public void eventDispatched(AWTEvent event)
	{
		// Only WINDOW_OPENED counts, so each window is recorded once per opening.
		if (event.getID() != WindowEvent.WINDOW_OPENED)
			return;
		final Window window = ((WindowEvent) event).getWindow();
		// The lock is needed because events arrive on the event thread while await() reads the
		// list from the test thread.
		synchronized (this)
		{
			opened.add(window);
		}
		// The handlers run later on the event thread, after the event that opened the window has
		// been handled.
		SwingUtilities.invokeLater(() -> {
			Predicate<Window> taken = null;
			synchronized (this)
			{
				// A window is answered by at most one handler.
				for (Predicate<Window> handler : handlers)
				{
					if (handler.test(window))
					{
						taken = handler;
						break;
					}
				}
				// When no handler accepts, taken stays null and the list is left as it is.
				handlers.remove(taken);
			}
		});
	}

	/** Waits up to 30 s for an opened window that passes the test. */
	public Window await(Predicate<Window> test) throws InterruptedException
	{
		// 300 polls of 100 ms give the 30 s limit.
		for (int i = 0; i < 300; i++)
		{
			synchronized (this)
			{
				for (Window window : opened)
				{
					// Disposed windows stay in the list but no longer match.
					if (window.isShowing() && test.test(window))
						return window;
				}
			}
			Thread.sleep(100);
		}
		// The message lists every window opened, showing or not.
		throw new AssertionError("no such window opened: " + opened);
	}

	/** Whether every handler was used. */
	public synchronized boolean allAnswered()
	{
		return handlers.isEmpty();
	}

	@Override
	public void close() throws Exception
	{
		// Removed first, so no further window is added to the list while it is walked.
		Toolkit.getDefaultToolkit().removeAWTEventListener(this);
		SwingUtilities.invokeAndWait(() -> {
			synchronized (this)
			{
				for (Window window : opened)
					window.dispose();
			}
		});
	}

	/** The first component of the type under root that passes the test, or null. */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test)
	{
		// Depth first, in component order: a match on a child wins over anything inside it.
		for (Component child : root.getComponents())
		{
			if (type.isInstance(child) && test.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Container)
			{
				T found = find((Container) child, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Clicks the button with the given text, else the first whose text starts with it (case ignored). */
	public static void click(Container root, String text)
	{
		// An exact match is tried before a prefix, so "OK" does not land on a longer button that
		// starts with the same text.
		AbstractButton button = find(root, AbstractButton.class, b -> text.equalsIgnoreCase(b.getText()));
		if (button == null)
			button = find(root, AbstractButton.class,
					b -> b.getText() != null && b.getText().toLowerCase().startsWith(text.toLowerCase()));
		if (button == null)
			throw new AssertionError("no button " + text + " in " + root);
		button.doClick();
	}

	/** Answers a JOptionPane window with the value (e.g. JOptionPane.YES_OPTION); false when it is none. */
	public static boolean answer(Window window, int value)
	{
		JOptionPane pane = find(window, JOptionPane.class, p -> true);
		if (pane == null)
			return false;
		// Setting the value lets the dialog built around the pane close, as if the user had
		// chosen.
		pane.setValue(Integer.valueOf(value));
		return true;
	}

	/** Picks the file in a file chooser window and approves it; false when it is none. */
	public static boolean choose(Window window, File file)
	{
		JFileChooser chooser = find(window, JFileChooser.class, c -> true);
		if (chooser == null)
			return false;
		chooser.setSelectedFile(file);
		chooser.approveSelection();
		return true;
	}

	/** The texts of the labels, text fields and option pane messages under root, one a line. */
	public static String text(Container root)
	{
		StringBuilder text = new StringBuilder();
		collect(root, text);
		return text.toString();
	}

	private static void collect(Container root, StringBuilder text)
	{
		if (root instanceof JOptionPane)
			text.append(((JOptionPane) root).getMessage()).append('\n');
		for (Component child : root.getComponents())
		{
			if (child instanceof JLabel)
				text.append(((JLabel) child).getText()).append('\n');
			else if (child instanceof JTextComponent)
				text.append(((JTextComponent) child).getText()).append('\n');
			if (child instanceof Container)
				collect((Container) child, text);
		}
	}

	/** A private field of a dialog (its text fields and check boxes). */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name)
	{
		try
		{
			// Looks only at the runtime class itself; a field declared in a superclass is not
			// found and ends in AssertionError.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			// The cast is unchecked; a wrong T shows up as a ClassCastException at the caller.
			return (T) field.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
