/*
 * Switches a button's border among the shared ButtonBorders styles as the mouse enters, leaves,
 * presses and releases it. It keeps no state and reads everything from the event source, so one
 * instance can be shared by many buttons. Selected buttons keep the pressed border. Disabled
 * buttons are left alone on every event except release.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

/**
 * Implements a mouse listener that changes the button border
 * according to button states.
 */
public final class ToolButtonBorderListener extends MouseAdapter {

	/** Instance of this class (Singleton) */
	private static final ToolButtonBorderListener INSTANCE = new ToolButtonBorderListener();
	
	/**
	 * Returns the instance of the class (Singleton)
	 * @return instance of this class
	 */
	public static ToolButtonBorderListener getInstance() {
		return INSTANCE;
	}
	
	public final void mouseEntered(MouseEvent event) {
		// The event source must be an AbstractButton, or this cast throws ClassCastException.
		AbstractButton button = (AbstractButton)event.getSource();

		if (!button.isEnabled()) return;
		if (button.isSelected()) return;
		
		// Shows the pressed border if the button's model is still pressed. Otherwise the hover
		// border is set only when the event modifiers are not 16.
		if (button.getModel().isPressed()) {
			button.setBorder(ButtonBorders.PRESSED_BORDER);
		} else if (event.getModifiers() != 16) {			
			button.setBorder(ButtonBorders.ENTERED_BORDER);		
		}
	}

	public final void mouseExited(MouseEvent event) {
		AbstractButton button = (AbstractButton)event.getSource();

		if (!button.isEnabled()) return;
		
		if (button.isSelected()) {
			button.setBorder(ButtonBorders.PRESSED_BORDER);	
		} else {
			button.setBorder(ButtonBorders.DEFAULT_BORDER);
		}
	}

	public final void mousePressed(MouseEvent event) {
		AbstractButton button = (AbstractButton)event.getSource();

		if (!button.isEnabled()) return;
		if (button.isSelected()) return;
		
		button.setBorder(ButtonBorders.PRESSED_BORDER);
	}

	public final void mouseReleased(MouseEvent event) {
		AbstractButton button = (AbstractButton)event.getSource();

		// There is no enabled check here, so a disabled button also returns to its default or
		// pressed border on release.
		if (button.isSelected()) {
			button.setBorder(ButtonBorders.PRESSED_BORDER);	
		} else {
			button.setBorder(ButtonBorders.DEFAULT_BORDER);
		}
	}
}
