/*
 * Drives the policy list dialog through its own buttons on the Swing event thread. It creates a
 * policy, then edits it, and checks that both rounds reach the policy file in a temporary config
 * folder. clickAndFill pairs each button click with a background thread that waits for the edit
 * dialog, fills it and presses OK. button and find walk the component tree depth-first, so
 * controls are reached without knowing where they sit in the layout. The result is read back
 * through a fresh PolicyTableModel, not the dialog, so only what was written to disk is checked.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The signed-URL policies (Tools > Policies): a policy made with New and
 * changed with Edit in PolicyListDialog / PolicyEditDialog is saved to
 * policy.xml in the config folder and loaded from it again.
 */
class SignedUrlPolicyTest
{
	/**
	 * JUnit makes a new temporary folder for the test and removes it afterwards; the config folder
	 * is placed inside it.
	 */
	@TempDir
	Path tmp;

	/**
	 * Buttons are found by caption, so the keys New, Edit and ok must resolve in this bundle to
	 * the same text the dialogs show.
	 */
	private static final ResourceBundle STRINGS = ResourceBundle.getBundle("resources/bundle/strings");

	/**
	 * Returns the first button in component order whose caption equals text, searching nested
	 * containers depth-first; null if none matches.
	 */
	private static AbstractButton button(Container parent, String text)
	{
		for (Component c : parent.getComponents())
		{
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
			{
				return (AbstractButton) c;
			}
			if (c instanceof Container)
			{
				AbstractButton found = button((Container) c, text);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The same depth-first walk as button, but matched by class; the test uses it to reach the
	 * single policy table.
	 */
	private static <T extends Component> T find(Container parent, Class<T> type)
	{
		for (Component c : parent.getComponents())
		{
			if (type.isInstance(c))
			{
				return type.cast(c);
			}
			if (c instanceof Container)
			{
				T found = find((Container) c, type);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks <code>text</code> in <code>list</code>; the edit dialog it opens is filled and closed with OK. */
	private static void clickAndFill(PolicyListDialog list, String text, Consumer<PolicyEditDialog> fill)
			throws Exception
	{
		// Polls up to 100 times, 50 ms apart (about 5 seconds), for a showing edit dialog; the
		// fill and the OK click are posted with invokeLater because Swing components must be
		// touched on the event thread.
		Thread closer = new Thread(() -> {
			for (int i = 0; i < 100; i++)
			{
				for (Window w : Window.getWindows())
				{
					if (w instanceof PolicyEditDialog && w.isShowing())
					{
						SwingUtilities.invokeLater(() -> {
							PolicyEditDialog edit = (PolicyEditDialog) w;
							fill.accept(edit);
							button(edit.getContentPane(), STRINGS.getString("ok")).doClick();
						});
						// Stops after the first showing dialog, so OK is clicked only once per
						// call.
						return;
					}
				}
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the polling quietly, which lets join return.
					return;
				}
			}
		});
		closer.start();
		// invokeAndWait blocks this thread until the click's handler, including the edit dialog it
		// opens, has returned.
		SwingUtilities.invokeAndWait(() -> button(list.getContentPane(), STRINGS.getString(text)).doClick());
		closer.join();
	}

	@Test
	void savesEditsAndLoadsAPolicy() throws Exception
	{
		// Points the config folder at the temporary directory so policy.xml is written there and
		// not into a real profile.
		AppPaths.setConfigDir(tmp.resolve("config").toString());
		AppResources.xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		// One-element array because the lambda run on the event thread cannot assign a local
		// variable.
		PolicyListDialog[] list = new PolicyListDialog[1];
		SwingUtilities.invokeAndWait(() -> list[0] = new PolicyListDialog(null));

		clickAndFill(list[0], "New", edit -> {
			edit.cannedPolicyButton.setSelected(true);
			edit.nameField.setText("movies");
			edit.descriptionArea.setText("two weeks");
			edit.keyPairIdField.setText("APKAEXAMPLE");
			edit.privateKeyFileField.setText("/keys/pk-APKAEXAMPLE.der");
		});
		// After the first OK the file must already hold the new policy's name and key pair id.
		String xml = new String(Files.readAllBytes(AppPaths.getPolicyFile().toPath()), "UTF-8");
		assertTrue(xml.contains("movies") && xml.contains("APKAEXAMPLE"), xml);

		// Selects the only row so that Edit acts on the policy just made.
		SwingUtilities.invokeAndWait(() -> find(list[0].getContentPane(), JTable.class).setRowSelectionInterval(0, 0));
		// The second round changes only the subtype, the URL and the CIDR; the asserts below check
		// that the name, key pair and key file from the first round survived.
		clickAndFill(list[0], "Edit", edit -> {
			edit.customPolicyButton.setSelected(true);
			edit.resourceUrlField.setText("http://d1.cloudfront.net/movies/*");
			edit.cidrField.setText("10.0.0.0/8");
		});

		// A fresh model, so the values come from the file and not from the dialog's memory.
		PolicyTableModel loaded = new PolicyTableModel();
		assertTrue(loaded.load(FileEntry.fromFile(AppPaths.getPolicyFile())));
		assertEquals(1, loaded.getRowCount());
		PolicyElement policy = loaded.container.getPolicies().get(0);
		assertEquals("movies", policy.getName());
		assertEquals("two weeks", policy.getDescription());
		assertEquals(PolicyListDialog.POLICY_TYPE_S3_CLOUDFRONT_SIGNED_URL, policy.getType());
		assertEquals(PolicyListDialog.POLICY_SUBTYPE_CUSTOM_POLICY, policy.getSubType());
		assertEquals("http://d1.cloudfront.net/movies/*", policy.getResourcePath());
		assertEquals("10.0.0.0/8", policy.getLimitToIpAddressCIDR());
		assertEquals("APKAEXAMPLE", policy.getKeyPairId());
		assertEquals("/keys/pk-APKAEXAMPLE.der", policy.getPrivateKeyFile());
		SwingUtilities.invokeAndWait(list[0]::dispose);
	}
}
