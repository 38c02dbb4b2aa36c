/*
 * Shows a right-click menu of edit actions for a text component. The constructor keeps the
 * component only if it is a JTextComponent; otherwise every mouse event is ignored. On each popup
 * trigger the menu and all five actions are built anew for that component, and cut and copy are
 * left out for password fields. Each action works out its enabled state from the component's
 * current selection, editability and contents, and paste also checks the system clipboard.
 */
package unnamed;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class TextPopupListener extends MouseAdapter {
	
	JPopupMenu popupMenu = null;
	JTextComponent textComponent = null;

	protected Action cutAction = null;
	protected Action copyAction = null;
	protected Action pasteAction = null;
	protected Action deleteAction = null;
	protected Action selectAllAction = null;

	/**
	 * Creates a new instance of TextPopupListener.
	 * 
	 * @param component
	 */
	public TextPopupListener(Component component) {
		if (component instanceof JTextComponent) {
			popupMenu = new JPopupMenu();
			textComponent = (JTextComponent) component;
		}
	}

	/**
	 * Both press and release are checked because which of them counts as the popup trigger differs
	 * between platforms.
	 */
	public void mousePressed(MouseEvent event) {
		this.showPopup(event);
	}

	public void mouseReleased(MouseEvent event) {
		this.showPopup(event);
	}

	protected void showPopup(MouseEvent event) {

		if (textComponent == null) {
			return;
		}
		if (event.isPopupTrigger()) {
			// A fresh menu replaces the one made in the constructor, so no items carry over from
			// an earlier popup.
			popupMenu = new JPopupMenu();
			copyAction = new CopyAction(textComponent);									
			pasteAction = new PasteAction(textComponent);			
			cutAction = new CutAction(textComponent);
			deleteAction = new DeleteAction(textComponent);
			selectAllAction = new SelectAllAction(textComponent);
			// Password fields get no cut or copy, so their text cannot be moved to the clipboard
			// from this menu.
			if (!(textComponent instanceof JPasswordField)) {
				popupMenu.add(cutAction);
				popupMenu.add(copyAction);
			}
			popupMenu.add(pasteAction);
			popupMenu.add(deleteAction);
			popupMenu.addSeparator();
			popupMenu.add(selectAllAction);
			popupMenu.show(event.getComponent(), event.getX(), event.getY());
		}
	}

	final class CopyAction extends ActionBase {
		
		private JTextComponent textComponent;

		public CopyAction(JTextComponent textComponent) {
			super(Translations.getMessage("Copy"), null, null, null, "copy");
			this.textComponent = textComponent;
		}

		public final void actionPerformed(ActionEvent e) {
			textComponent.copy();
		}

		public final boolean isEnabled() {
			// Copy needs a selection and an enabled component but not an editable one, so
			// read-only text can still be copied.
			if (textComponent.getSelectedText() == null || !textComponent.isEnabled()) {
				return false;
			}
			
			return true;
		}
	}

	final class CutAction extends ActionBase {
		
		private JTextComponent textComponent;

		public CutAction(JTextComponent textComponent) {
			super(Translations.getMessage("Cut"), null, null, null, "cut");
			this.textComponent = textComponent;
		}

		public final void actionPerformed(ActionEvent e) {
			textComponent.cut();
		}
		
		public final boolean isEnabled() {
			// Cut needs editability and a selection; unlike delete, it does not test isEnabled.
			if (!textComponent.isEditable() || textComponent.getSelectedText() == null) {
				return false;
			}
			
			return true;
		}
	}

	final class DeleteAction extends ActionBase {
		
		private JTextComponent textComponent;

		public DeleteAction(JTextComponent textComponent) {
			super(Translations.getMessage("Delete"), null, null, null, "delete");
			this.textComponent = textComponent;
		}

		public final void actionPerformed(ActionEvent e) {
			// Replacing the selection with null removes the selected text without touching the
			// clipboard.
			textComponent.replaceSelection(null);
		}
		
		public final boolean isEnabled() {
			if (!textComponent.isEditable() || !textComponent.isEnabled() || textComponent.getSelectedText() == null) {
				return false;
			}
			
			return true;
		}
	}

	final class PasteAction extends ActionBase {
		
		private JTextComponent textComponent;

		public PasteAction(JTextComponent textComponent) {
			super(Translations.getMessage("Paste"), null, null, null, "paste");
			this.textComponent = textComponent;
		}

		public final void actionPerformed(ActionEvent ae) {
			textComponent.paste();
		}
		
		public final boolean isEnabled() {
			if (!textComponent.isEditable() || !textComponent.isEnabled()) {
				return false;
			}
			// The clipboard may be empty (null) or hold non-text data, and in either case paste
			// stays disabled.
			Transferable content = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
			if (content == null || !content.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				return false;
			}
			return true;
		}
	}

	final class SelectAllAction extends ActionBase {

		protected JTextComponent textComponent;

		public SelectAllAction(JTextComponent component) {
			super(Translations.getMessage("Select All"), null, null, null, "select_all");
			textComponent = component;
		}

		public final void actionPerformed(ActionEvent e) {
			textComponent.selectAll();
			SwingUtilities.invokeLater(new Runnable() {
				
				public final void run() {
					// select again once pending events are processed
					textComponent.selectAll();
				}
			});
		}

		public final boolean isEnabled() {
			// Select All is offered only when the component holds at least one character.
			if (textComponent.getText().length() <= 0) {
				return false;
			}

			return true;
		}
	}
}
