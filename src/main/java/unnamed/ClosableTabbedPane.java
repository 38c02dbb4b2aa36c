/*
 * Extends a Swing tabbed pane so each closable tab shows a close button, drawn by a TabCloseIcon
 * wrapper with hover and pressed images. The pane listens to its own mouse events. handleMouse
 * maps the pointer to a tab and tests it against where that tab's icon was last painted, shifted
 * by the scroll viewport's position, then updates the icon's hovered and pressed flags. Two kinds
 * of state are shared: armedTab, which a selection change clears and a background thread sets
 * again after half a second, and lastX and lastY, which painting must fill before any hit test can
 * succeed. A click on the button asks each registered TabClosingListener whether the tab may
 * close.
 */
package unnamed;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Class representing a JTabbedPane where each tab has a
 * close button.
 */
public final class ClosableTabbedPane extends JTabbedPane implements
        MouseListener, MouseMotionListener {
    
    /**
     * Hides JComponent's inherited listenerList, so this list holds only the TabClosingListener
     * entries added through addTabClosingListener, while change listeners stay in the inherited
     * list.
     */
    private EventListenerList listenerList = null;

    /**
     * Scroll viewport of the tab strip, found by addTab; while it is null, no scroll offset is
     * applied to hit tests.
     */
    private JViewport viewport = null;

    private Icon normalIcon = null;

    private Icon hoveredIcon = null;

    private Icon pressedIcon = null;

    /**
     * Index of the tab whose close button reacts to the mouse, or -1 for none; handleMouse ignores
     * every other tab.
     */
    int armedTab = -1;

    public ClosableTabbedPane() {

        listenerList = new EventListenerList();
        addMouseListener(this);
        addMouseMotionListener(this);
  
        Icon icon = AppResources.closeHooveredIcon;
        Icon iconPressed = AppResources.closePressedIcon;
        normalIcon = null;
        hoveredIcon = icon;
        pressedIcon = iconPressed;
      
        addChangeListener(new ChangeListener() {

            @Override
            public final void stateChanged(ChangeEvent event) {
                ClosableTabbedPane tabbedPane = (ClosableTabbedPane) event
                        .getSource();
                final int selectedIndex = tabbedPane.getSelectedIndex();
                // Disarms at once, so the click that changed the selection cannot also press the
                // new tab's close button.
                armedTab = -1;

                // The close button of the newly selected tab is armed after a short delay
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        // Waits 500 ms on a shared lock object and then arms the tab captured at
                        // selection time; an interrupt only cuts the wait short.
                        synchronized ("") {
                            try {
                                "".wait(500);
                            } catch (InterruptedException e) {
                            }
                            armedTab = selectedIndex;
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    public final void setIconAt(int index, Icon icon) {
        // Wraps every icon, so the close button is drawn in its place and the given icon shows
        // only when no close image fits the state.
        super.setIconAt(index, new TabCloseIcon(icon));
    }

    @Override
    public final void addTab(String title, Component c) {

        Icon icon = null;

        // A component without the property, or one that is not a JComponent or holds no Boolean,
        // stays closable because the failed cast is swallowed.
        boolean isClosable = true;
        try {
            Object isClosableObj = ((JComponent) c)
                    .getClientProperty("isClosable");
            if (isClosableObj != null) {
                isClosable = ((Boolean) isClosableObj).booleanValue();
            }
        } catch (Exception e) {
        }

        if (isClosable) {
            icon = new TabCloseIcon(null);
        }

        super.addTab(title, icon, c);

        // Searched on each addTab until found, by the viewport's component name; if several
        // children match, the last one wins.
        if (viewport == null) {
            Component[] childrens = getComponents();
            for (Component c2 : childrens) {
                if ("TabbedPane.scrollableViewport".equals(c2.getName())) {
                    viewport = (JViewport) c2;
                }
            }
        }
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        handleMouse(e);
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
    }

    @Override
    public final void mouseExited(MouseEvent e) {

        // Clears hover on every icon when the pointer leaves the pane, so no button stays
        // highlighted.
        for (int i = 0; i < getTabCount(); i++) {
            TabCloseIcon aIcon = (TabCloseIcon) getIconAt(i);
            if (aIcon != null) {
                aIcon.hovered = false;
            }
        }

        repaint();
    }

    @Override
    public final void mousePressed(MouseEvent e) {
        handleMouse(e);
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
    }

    @Override
    public final void mouseDragged(MouseEvent e) {
        handleMouse(e);
    }

    @Override
    public final void mouseMoved(MouseEvent e) {
        handleMouse(e);
    }

    private void handleMouse(MouseEvent e) {

        int index = getUI().tabForCoordinate(this, e.getX(), e.getY());
        if (index < 0) {
            return;
        }

        // Only the armed tab reacts, so for 500 ms after a selection change nothing happens.
        if (index != armedTab) {
            return;
        }

        TabCloseIcon aIcon = (TabCloseIcon) getIconAt(index);
        if (aIcon == null) {
            return;
        }
        
        // Normal position is 0 -- without the offset of the JViewport
        Rectangle normal = new Rectangle(aIcon.lastX, aIcon.lastY, aIcon
                .getIconWidth(), aIcon.getIconHeight());
        
        // The view position is added to the mouse point so it can be compared with lastX and
        // lastY; for example, view position (40,0) and mouse (10,5) give (50,5).
        Point offset = (viewport == null) ? new Point() :
            viewport.getViewPosition();
        
        Rectangle dirtyRegion = normal;

        // A press is recorded before any hit test: pressed becomes true only for a plain
        // left-button press with no modifier keys, anywhere on the armed tab.
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            aIcon.pressed = (e.getModifiers() == InputEvent.BUTTON1_MASK);
            repaint(dirtyRegion);
            return;
        }

        // Only move, drag and click events go on to the hit test below.
        if ((e.getID() != MouseEvent.MOUSE_MOVED)
                && (e.getID() != MouseEvent.MOUSE_DRAGGED)
                && (e.getID() != MouseEvent.MOUSE_CLICKED)) {
            return;
        }

        offset.x += e.getX();
        offset.y += e.getY();

        if (normal.contains(offset)) {
            int selectedIndex = getSelectedIndex();

            if (armedTab == selectedIndex) {

                // Lo que hay que hacer cuando se clickea en el tab.
                if (e.getID() == MouseEvent.MOUSE_CLICKED) {
                    if (allListenersAllow(selectedIndex)) {
                        // With no listeners and a tab to the left of the selected one, an event
                        // with id MOUSE_CLICKED + 1, which is MOUSE_PRESSED, is sent at the
                        // top-left corner of the previous tab's bounds, so the pane handles it as
                        // a press on that tab.
                        if (listenerList.getListenerCount() == 0
                                && selectedIndex > 0) {
                            Rectangle r = getUI().getTabBounds(this,
                                    selectedIndex - 1);
                            dispatchEvent(new MouseEvent((Component) e
                                    .getSource(), e.getID() + 1, System
                                    .currentTimeMillis(), e.getModifiers(),
                                    r.x, r.y, e.getClickCount(), e
                                            .isPopupTrigger(), e.getButton()));
                        }
                    } else {
                        aIcon.hovered = false;
                        aIcon.pressed = false;
                        repaint(dirtyRegion);
                    }
                } else {
                    // Moving or dragging over the button highlights it, and pressed follows the
                    // same plain-left-button rule as for presses.
                    aIcon.hovered = true;
                    aIcon.pressed = (e.getModifiers() == InputEvent.BUTTON1_MASK);
                }
            } else {
                aIcon.hovered = false;
            }
        } else {
            aIcon.hovered = false;
        }
        repaint(dirtyRegion);
    }

    public final void addTabClosingListener(TabClosingListener listener) {
        listenerList.add(TabClosingListener.class, listener);
    }

    /**
     * getListenerList alternates class entries and listener entries, and the instanceof test skips
     * the class entries. Returns true when there are no listeners, and stops at the first veto.
     */
    private boolean allListenersAllow(int tab) {
        boolean allow = true;
        for (Object o : listenerList.getListenerList()) {
            if (o instanceof TabClosingListener) {
                TabClosingListener l = (TabClosingListener) o;
                if (!l.allowsClose(tab)) {
                    allow = false;
                    break;
                }
            }
        }

        return allow;
    }



    /**
     * Icon of a tab that paints the close button.
     */
    final class TabCloseIcon extends ImageIcon implements Icon {
        /**
         * Origin where the icon was last painted, read by handleMouse for hit tests; both stay 0
         * until the first paint.
         */
        int lastX;

        int lastY;

        private Icon wrappedIcon;

        private boolean hovered = false;

        private boolean pressed = false;

        private ClosableTabbedPane owner;

        public TabCloseIcon(Icon icony) {
            this.owner = ClosableTabbedPane.this;
            this.wrappedIcon = icony;
        }

        @Override
        public final void paintIcon(Component c, Graphics g, int x, int y) {

            // The tab is found from the paint coordinates; if that fails, for example when
            // getComponentAt throws for index -1, the tab is treated as closable.
            boolean isClosable = true;
            try {
                JTabbedPane tabbedPane = (JTabbedPane) c;
                int index = tabbedPane.getUI().tabForCoordinate(
                        tabbedPane, x, y);
                Component tab = tabbedPane.getComponentAt(index);

                Object isClosableObj = ((JComponent) tab)
                        .getClientProperty("isClosable");
                if (isClosableObj != null) {
                    isClosable = ((Boolean) isClosableObj).booleanValue();
                }
            } catch (Exception e) {
            }

            if (!isClosable) {
                return;
            }

            // Recorded only for closable tabs, so a tab that is not closable keeps stale or zero
            // coordinates.
            lastX = x;
            lastY = y;

            // State images are drawn one pixel lower than the wrapped icon.
            int imageY = lastY + 1;

            // Hover without a press shows hoveredIcon, and hover with a press shows pressedIcon.
            // Any state without a matching image falls back to the wrapped icon, and with no
            // wrapped icon nothing is drawn.
            if (owner.normalIcon != null && !hovered) {
                // icon without the mouse over it
                owner.normalIcon.paintIcon(c, g, x, imageY);
            } else if (owner.hoveredIcon != null && hovered && !pressed) {
                // hovered icon
                owner.hoveredIcon.paintIcon(c, g, x, imageY);
            } else if (owner.pressedIcon != null && hovered && pressed) {
                // pressed icon
                owner.pressedIcon.paintIcon(c, g, x, imageY);
            } else if (wrappedIcon != null) {
                // no close icon for this state
                wrappedIcon.paintIcon(c, g, x, y);
            }
        }

        @Override
        public final int getIconWidth() {

            // Size comes from the wrapped icon if set, else from hoveredIcon, else 0, so the
            // layout reserves the same room in every state.
            if (wrappedIcon != null) {
                return wrappedIcon.getIconWidth();
            } else {
                return owner.hoveredIcon == null ? 0 : owner.hoveredIcon.getIconWidth();
            }
        }

        @Override
        public final int getIconHeight() {

            if (wrappedIcon != null) {
                return wrappedIcon.getIconHeight();
            } else {
                return owner.hoveredIcon == null ? 0 : owner.hoveredIcon.getIconHeight();
            }
        }
    }
}
