/*
 * Shows a list of file entries one image at a time on a black canvas inside a scroll pane, with a
 * status bar, a View menu, keyboard shortcuts and drag-to-scroll. load records the entries, finds
 * the position of the current entry and starts the canvas reading it. When reading starts, the
 * progress listener calls updateImageInfo, which reads the image size and hands it to resizeWindow
 * to pick a frame state, scale and canvas size. Menu items and keys both go through the actions
 * map, whose ViewerAction dispatches on command strings to navigation, zoom, fit and rotation.
 * index, images, zoom and fitToScreen are shared by all of these paths.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * confirmOpen gates which entries this viewer accepts, and createViewer returns a new instance, so
 * each viewer keeps its own image list, index and zoom.
 */
public final class ImageViewer extends BaseViewer implements Viewer {
	/**
	 * Commands and actions managed by this viewer. 
	 */
    Map actions;
		
	/**
	 * Scrollbar for scrolling the image on the drawing canvas.
	 */
    JScrollBar verticalScrollBar;
    
    /**
     * Scrollbar for scrolling the image on the drawing canvas.
     */
    JScrollBar horizontalScrollBar;
    
    /**
     * Last mouse X-position. Used while dragging to compute how many pixels to scroll horizontally or vertically.
     */
    int lastX;
	
	/**
	 * Last mouse Y-position. Used while dragging to compute how many pixels to scroll horizontally or vertically.
	 */
    int lastY;
    
    /**
     * Image list.
     */
    List images;
    /**
     * Position of the shown entry in images; -1 means the current entry was not found in the list,
     * and showImage then falls back to currentImage.
     */
    int index = -1;
    /**
     * Scale applied to the canvas: set to the fit scale by resizeWindow, reset to 1.0 by showImage
     * and stepped by 0.1 in zoom.
     */
    private double zoom;
    
    /**
     * Status bar.
     */
    StatusBar statusBar = new StatusBar();
    
    /**
     * Scrollpane managing the drawing canvas showing the image.
     */
    private JScrollPane scrollPane = new JScrollPane();
    
    /**
     * Drawing canvas containing the image.
     */
    ImageCanvas canvas = new ImageCanvas();
    
    @Override
    public final boolean confirmOpen(FileEntry entry) {
        // A null entry or an entry without a name is never accepted.
        if (entry == null) {
            return false;
        }
        
        String filename;
        if ((filename = entry.getName()) == null) {
            return false;
        }
        
        // The name is upper-cased first, so "a.Png" matches ".PNG", while "a.jpeg" is rejected
        // because ".JPEG" is not in the list.
        for (int i = 0; i < ImageViewer.imageExtensions.length; i++) {
            if (filename.toUpperCase().endsWith(ImageViewer.imageExtensions[i])) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * When true, resizeWindow scales an image that exceeds the available space; the constructor
     * turns it on.
     */
    private boolean fitToScreen;
    
    /**
     * String array describing all image extensions which can be previewed.
     */
    private static String[] imageExtensions = ".JPG|.PNG|.BMP|.GIF".split("\\|");

    public ImageViewer() {
    	
    	// The constructor wires the listeners before the scroll bar fields are assigned; this
    	// works because the handlers only run after construction has finished.
    	canvas.setBackground(Color.BLACK);
        scrollPane.getViewport().setBorder(null);
        scrollPane.setBorder(null);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Until an image has been measured, the canvas asks for the whole screen.
        canvas.setPreferredSize(screenSize);
        // imageStarted fires before pixels arrive, so the window is sized from the reader's
        // dimensions while loading continues. imageProgress rounds the percentage to a whole
        // number.
        canvas.addProgressListener(new IIOReadProgressListener() {
            @Override
            public final void imageComplete(ImageReader source) {
                ImageViewer.this.statusBar.setProgress(100.0);
            }
            
            @Override
            public final void imageProgress(ImageReader source, float percent) {
            	ImageViewer.this.statusBar.setProgress(Math.round(percent));
            }
            
            @Override
            public final void imageStarted(ImageReader source, int imageIndex) {
                ImageViewer.this.updateImageInfo(source);
            }
            
            @Override
            public final void readAborted(ImageReader source) {
            	
            }
            
            @Override
            public final void sequenceComplete(ImageReader source) {
            	
            }
            
            @Override
            public final void sequenceStarted(ImageReader source, int minIndex) {
            	
            }
            
            @Override
            public final void thumbnailComplete(ImageReader source) {
            	
            }
            
            @Override
            public final void thumbnailProgress(ImageReader source, float percentageDone) {
            	
            }
            
            @Override
            public final void thumbnailStarted(ImageReader source, int imageIndex, int thumbnailIndex) {
            	
            }
        });
        
        // Focusable so that the key listener below receives key presses.
        scrollPane.setFocusable(true);
        
        // Scrolls against the pointer's motion so the image follows the hand. For example, with
        // lastX 100 and x 130 the horizontal value drops by 30. The scroll bar model keeps the
        // value inside its range.
        scrollPane.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public final void mouseDragged(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();
                
                if (lastX < x) {
                	horizontalScrollBar.setValue(horizontalScrollBar.getValue()-(x-lastX));
                } else {
                	horizontalScrollBar.setValue(horizontalScrollBar.getValue()+(lastX-x));
                }
                
                if (lastY < y) {
                	verticalScrollBar.setValue(verticalScrollBar.getValue()-(y-lastY));
                } else {
                	verticalScrollBar.setValue(verticalScrollBar.getValue()+(lastY-y));
                }
                
                // The anchor moves on every event, so each step scrolls only by the motion since
                // the previous event.
                lastX = x;
                lastY = y;
                frame.setCursor(AppResources.handCursor);
            }
        });
        
        // Pressing records the drag anchor; without it, the first drag step would be measured from
        // wherever the last drag ended.
        scrollPane.addMouseListener(new MouseAdapter() {
            @Override
            public final void mousePressed(MouseEvent e) {
            	lastX = e.getX();
            	lastY = e.getY();
            }
            
            @Override
            public final void mouseReleased(MouseEvent e) {
            	frame.setCursor(AppResources.normalCursor);
            }
        });
        
        // Most keys fire the same named actions that the menu uses, so each key looked up here
        // must exist in the actions map. Every key event is consumed, including keys that are not
        // handled.
        scrollPane.addKeyListener(new KeyAdapter() {
        	@Override
        	public final void keyPressed(KeyEvent event) {
        		if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
        			Action action;
        			(action = (Action)actions.get("close")).actionPerformed(new ActionEvent(ImageViewer.this, ActionEvent.ACTION_PERFORMED, "close"));
        		} else if (event.getKeyCode() == KeyEvent.VK_SPACE || event.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
        			Action action;
        			(action = (Action)actions.get("next_image")).actionPerformed(new ActionEvent(ImageViewer.this, ActionEvent.ACTION_PERFORMED, "next_image"));
        		} else if (event.getKeyCode() == KeyEvent.VK_BACK_SPACE || event.getKeyCode() == KeyEvent.VK_PAGE_UP) {
        			Action action;
        			(action = (Action)actions.get("previous_image")).actionPerformed(new ActionEvent(ImageViewer.this, ActionEvent.ACTION_PERFORMED, "previous_image"));
        		} else if (event.getKeyCode() == KeyEvent.VK_HOME) {
        			// Home and End set index directly and skip the rotation reset done by next and
        			// previous. End on an empty list leaves index at -1, so showImage uses
        			// currentImage.
        			index = 0;
        			showImage();
        		} else if (event.getKeyCode() == KeyEvent.VK_END) {
        			index = images.size()-1;
        			showImage();
        		} else if (event.getKeyCode() == KeyEvent.VK_PLUS || event.getKeyCode() == KeyEvent.VK_ADD || event.getKeyCode() == KeyEvent.VK_EQUALS) {
        			Action action;
        			(action = (Action)actions.get("zoom_in")).actionPerformed(new ActionEvent(ImageViewer.this, ActionEvent.ACTION_PERFORMED, "zoom_in"));
        		} else if (event.getKeyCode() == KeyEvent.VK_MINUS || event.getKeyCode() == KeyEvent.VK_SUBTRACT) {
        			Action action;
        			(action = (Action)actions.get("zoom_out")).actionPerformed(new ActionEvent(ImageViewer.this, ActionEvent.ACTION_PERFORMED, "zoom_out"));
        		} else if (event.getKeyCode() == KeyEvent.VK_UP) {
        			// Arrow keys move by the block increment rather than the 20-pixel unit
        			// increment set below.
        			verticalScrollBar.setValue(verticalScrollBar.getValue()-verticalScrollBar.getBlockIncrement());
        		} else if (event.getKeyCode() == KeyEvent.VK_DOWN) {
        			verticalScrollBar.setValue(verticalScrollBar.getValue()+verticalScrollBar.getBlockIncrement());
        		} else if (event.getKeyCode() == KeyEvent.VK_LEFT) {
        			horizontalScrollBar.setValue(horizontalScrollBar.getValue()-horizontalScrollBar.getBlockIncrement());
        		} else if (event.getKeyCode() == KeyEvent.VK_RIGHT) {
        			horizontalScrollBar.setValue(horizontalScrollBar.getValue()+horizontalScrollBar.getBlockIncrement());
        		} else if (event.getKeyCode() == KeyEvent.VK_L) {
        			Action action;
        			(action = (Action)actions.get("rotate_left")).actionPerformed(new ActionEvent(ImageViewer.this, ActionEvent.ACTION_PERFORMED, "rotate_left"));
        		} else if (event.getKeyCode() == KeyEvent.VK_R) {
        			Action action;
        			(action = (Action)actions.get("rotate_right")).actionPerformed(new ActionEvent(ImageViewer.this, ActionEvent.ACTION_PERFORMED, "rotate_right"));
        		}
        		event.consume();
        	}
        });
        
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.getViewport().setBackground(Color.black);
        scrollPane.setViewportView(canvas);
        // The drag handler and key handler scroll through these two fields.
        verticalScrollBar = scrollPane.getVerticalScrollBar();
        horizontalScrollBar = scrollPane.getHorizontalScrollBar();
        verticalScrollBar.setUnitIncrement(20);
        horizontalScrollBar.setUnitIncrement(20);        
        // Each map key equals the command string given to its ViewerAction, which is what
        // actionPerformed dispatches on.
        actions = new HashMap();
        actions.put("reload_image", new ViewerAction(Translations.getMessage("Reload"), AppResources.refreshIcon, "Reload image", null, "reload_image"));
        actions.put("next_image", new ViewerAction(Translations.getMessage("Next"), AppResources.nextIcon, "Next image", null, "next_image"));
        actions.put("previous_image", new ViewerAction(Translations.getMessage("Previous"), AppResources.previousIcon, "Previous image", null, "previous_image"));
        actions.put("close", new ViewerAction(Translations.getMessage("Close"), null, "Close", null, "close"));
        actions.put("zoom_in", new ViewerAction(Translations.getMessage("Zoom in"), AppResources.zoomInIcon, "Zoom in", null, "zoom_in"));
        actions.put("zoom_out", new ViewerAction(Translations.getMessage("Zoom out"), AppResources.zoomOutIcon, "Zoom out", null, "zoom_out"));
        
        actions.put("fit_to_screen", new ViewerAction(Translations.getMessage("Fit to screen"), AppResources.zoomFitIcon, "Fit to screen", null, "fit_to_screen"));
        actions.put("rotate_left", new ViewerAction(Translations.getMessage("Rotate counter-clockwise"), AppResources.rotateLeftIcon, "Rotate counter-clockwise", null, "rotate_left"));
        actions.put("rotate_right", new ViewerAction(Translations.getMessage("Rotate clockwise"), AppResources.rotateRightIcon, "Rotate clockwise", null, "rotate_right"));
    	fitToScreen = true;
    	images = new ArrayList();
        index = 0;
    }
    
    private FileEntry currentImage = null;
    
    @Override
    public final Viewer createViewer() {
        return new ImageViewer();
    }
    
    @Override
    public final boolean load(FileEntry currentEntry, List entries, String mimeType) 
	 {        
        // Entries are appended to images. index counts positions in entries, which line up with
        // images when the list started empty, as it does after construction.
        this.index = -1;
        this.currentImage = currentEntry;        
        if (entries != null) {
        	images.addAll(entries);
        }
        // equals is used, and a later match overwrites an earlier one; if there is no match, index
        // stays -1.
        for (int i = 0; entries != null && i < entries.size(); i++) {
        	if (currentEntry.equals(entries.get(i))) {
        		this.index = i;
        	}
        }
        showTitle(currentEntry.getName());
        // Label 0 shows position/total, e.g. "3/12" for the third of twelve entries, or "0/12"
        // when the entry was not found. Label 1 is filled in later by updateImageInfo.
        this.statusBar.setLabel(0, (this.index+1)+"/"+(entries != null ? entries.size() : images.size()));
        this.statusBar.setLabel(2, IndexFormatter.formatSize(currentEntry.getSize()));
        canvas.setDelay(10.0);
        // Reading reports through the progress listener registered in the constructor, which
        // triggers updateImageInfo and so the window sizing.
        canvas.loadImage(currentEntry);           
        return true;
    }
    
    /**
     * Makes the viewer window fit to screen.
     * @param fit if <code>true</code> make the viewer window fit to screen.
     */
    protected final void fitToScreen(boolean fit) {
    	// The flag is stored even when no image is loaded yet. Turning fit off resizes nothing
    	// now; it only affects the next resizeWindow.
    	fitToScreen = fit;
        if (fitToScreen) {            
            BufferedImage image;
            
            if ((image = (canvas.getImage())) == null) {
                return;
            }
            
            int width = image.getWidth();
            int height = image.getHeight();
            
            // At a quarter turn (within 0.1 degrees) the rotated image fills a transposed box, so
            // width and height swap before sizing.
            if (Math.abs(canvas.rotation - 90.0) < 0.1d || 
                Math.abs(canvas.rotation - 270.0) < 0.1d) {
                int temp = width;
                width = height;
                height = temp;
            }
            
            this.resizeWindow(width, height);
        }
    }
    
    /**
     * Makes viewer window resized.
     * @param width the image width.
     * @param height the image height.
     */
    private void resizeWindow(int width, int height) {
        // Starts from a 500x500 available area when the frame is hidden. For a visible frame, the
        // frame-to-pane offsets are subtracted. Example: frame at (100,50), pane at (104,80) and
        // status bar 20 high give offsetX 8 and offsetY 30+20+16=66. On a 1920x1080 screen with a
        // 40-pixel bottom inset, this leaves 1912x974.
        double scale = 1.0d;
        Dimension imageSize, newSize = Toolkit.getDefaultToolkit().getScreenSize();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(frame.getGraphicsConfiguration());
        int availableWidth = 500;
        int availableHeight = 500;
        
        if (frame.isVisible()) {
            Point position = frame.getLocationOnScreen();
            Point scrollpaneCorner = scrollPane.getLocationOnScreen();
            int offsetX = scrollpaneCorner.x-position.x;
            int offsetY = scrollpaneCorner.y-position.y;
            offsetX <<= 1;
            offsetY += statusBar.getBounds().height+(offsetX << 1);
            availableWidth = (newSize.width-(insets.left+insets.right)-offsetX);
            availableHeight = (newSize.height-(insets.top+insets.bottom)-offsetY);
        }
        
    	// 0 is the normal state when the image fits. Overflowing one or both dimensions selects
    	// the matching maximized state.
    	int state = 0;
        if (availableWidth <= (width) && availableHeight <= (height)) {
        	state = Frame.MAXIMIZED_BOTH;
        } else if (availableWidth <= (width)) {
        	state = Frame.MAXIMIZED_HORIZ;
        } else if (availableHeight <= (height)) {
        	state = Frame.MAXIMIZED_VERT;
        }
                
        // checking of supported
        if (Toolkit.getDefaultToolkit().isFrameStateSupported(state)) {
            frame.setExtendedState(state);
        } else {
            frame.setExtendedState(Frame.MAXIMIZED_BOTH);
        }
        
        imageSize = new Dimension(width, height);
        newSize = new Dimension(availableWidth, availableHeight);        
        // The image is scaled only when it overflows and fit is on. A one-sided maximize keeps the
        // image's own size on the axis that fits. Otherwise the canvas takes the unscaled image
        // size with scale 1.0.
        if (state != 0 && fitToScreen) {
            scale = DialogUtils.computeScale(imageSize, newSize);
            if (state == Frame.MAXIMIZED_HORIZ) {
                newSize.height = imageSize.height;
            } else if (state == Frame.MAXIMIZED_VERT) {
                newSize.width = imageSize.width;
            }
        } else {
        	newSize = imageSize;
        }
        
        // zooming                
        this.zoom = scale;
        // Storing the scale in zoom makes later zoom steps start from the fitted scale.
        canvas.setScale(scale, scale);

        // Resizing and revalidating happen only when the size actually changes.
        if (!canvas.getSize().equals(newSize)) {
            canvas.setSize(newSize);
            canvas.setPreferredSize(newSize);
            canvas.revalidate();
        }
        
        // Only a frame in normal state is packed to the canvas's preferred size; maximized frames
        // keep their maximized bounds.
        if (state == 0) {
            frame.pack();
        }
    }
    
    /**
     * Chooses the entry at index, or currentImage when index is -1. Rotation is not reset here;
     * next and previous do that before calling this method.
     */
    public final void showImage() {
    	FileEntry currentEntry;
    	if (index >= 0) {
    		currentEntry = (FileEntry)images.get(index);
    	} else {
    		currentEntry = currentImage;
    	}
        showTitle(currentEntry.getName());
        this.statusBar.setLabel(0, (this.index+1)+"/"+this.images.size());
        this.statusBar.setLabel(2, IndexFormatter.formatSize(currentEntry.getSize()));
        // Zoom is reset to 1.0, but the canvas scale is set afresh by resizeWindow once
        // updateImageInfo runs for the new image.
        zoom = 1.0d;
        canvas.setDelay(10.0);
        canvas.loadImage(currentEntry);           
    }
    
    protected final void zoom(boolean zoomin){
        // Steps by 0.1 and ignores steps that would leave the range 0.1 to 16. For example,
        // zooming out from 0.15 gives 0.05, which is rejected.
        double factor = (zoomin?0.1d:-0.1d);
        double scale = zoom+factor;
        BufferedImage image;
        int imageWidth;
        int imageHeight;
        
        if (scale < 0.1) {
            return;
        }
        
        if (scale > 16.0) {
            return;
        }
        
        zoom = scale;
        
        canvas.setScale(zoom, zoom);
    
        if ((image = canvas.getImage()) != null) {
	        // Canvas size rounds up, e.g. scale 0.5 on an 801x600 image gives 401x300, swapped at
	        // a quarter turn. The frame itself is not resized here.
	        imageWidth = (int)Math.ceil(image.getWidth()*scale); 
	        imageHeight = (int)Math.ceil(image.getHeight()*scale);
			if(Math.abs(canvas.rotation - 90.0d) < 0.1d ||
					 Math.abs(canvas.rotation - 270.0d) < 0.1d) {
					int temp = imageWidth;
					imageWidth = imageHeight;
					imageHeight = temp;
				}
		        Dimension currentSize = new Dimension(imageWidth, imageHeight);
				canvas.setSize(currentSize);		
				canvas.setPreferredSize(currentSize);
				canvas.revalidate();
        }
    }
            
    protected final void updateImageInfo(ImageReader reader) {
        int w = 0;
        int h = 0;
        // dimension
        try {
            // Only image 0 is measured; an IOException leaves 0x0, which is still shown and passed
            // on to resizeWindow.
            w = reader.getWidth(0);
            h = reader.getHeight(0);
        } catch(IOException e) {
        }
        
        statusBar.setLabel(1,w+"x"+h);
        // Progress is reset because a new read is starting.
        statusBar.setProgress(0.0);
        resizeWindow(w, h);
    }
    
    /**
     * Nothing is released here; the close action disposes the frame.
     */
    @Override
    public final void dispose() {
    	
    }
    
    @Override
    public final void focus() {
    	
    }
    
    @Override
    public final JMenu[] createMenus() {
        // A single View menu. Close is not on it and is reached through Escape. JMenu.add(Action)
        // creates a plain JMenuItem, so fit_to_screen arrives from a non-checkbox source.
        JMenu menus[] = new JMenu[1];
        JMenu menu = new JMenu("View");
        menu.add((Action)actions.get("reload_image"));
        menu.add((Action)actions.get("previous_image"));
        menu.add((Action)actions.get("next_image"));
        menu.addSeparator();        
        menu.add((Action)actions.get("rotate_left"));
        menu.add((Action)actions.get("rotate_right"));
        menu.addSeparator();
        menu.add((Action)actions.get("zoom_in"));
        menu.add((Action)actions.get("zoom_out"));
        menu.addSeparator();
        menu.add((Action)actions.get("fit_to_screen"));
        menus[0] = menu;
        return menus;
    }
                     
    @Override
    public final Component createComponent() {
        // The host shows this scroll pane as the viewer's body and the status bar returned by
        // getPanel below it.
        return scrollPane;
    }

    @Override
    public final JPanel getPanel() {
    	return statusBar;
    }
    
    /**
     * Custom Action class ancestors. Used by commands and menubar-toolbar instances.
     */
    final class ViewerAction extends ActionBase {
        /**
         * The enclosing viewer whose fields the commands change.
         */
        private ImageViewer viewer;
        
        public ViewerAction(String text, Icon icon, String description, Integer mnemonic, String cmd) {
            super(text, icon, description, null, cmd);
            this.viewer = ImageViewer.this;
        }
        
        @Override
        public final void actionPerformed(ActionEvent event) {
            // Dispatches on the event's action command, so the key handler passes the same strings
            // it uses as map keys.
            String command;
            if ((command = event.getActionCommand()).equals("close")) {
                viewer.frame.dispose();			              
			} else if(command.equals("previous_image")) {
                ImageViewer image = viewer;
                // An empty list ignores the command; from the first image it wraps to the last,
                // e.g. index 0 of 5 becomes 4. Rotation is cleared so the new image starts
                // unrotated.
                if (image.images.size() != 0) {
                    if (image.index > 0) {
	                    image.index--;
	                } else {
	                	image.index = image.images.size()-1;
	                }
                    image.canvas.rotation = 0.0;
                    image.showImage();
                }
            } else if (command.equals("next_image")) {
                ImageViewer image = viewer;
                if (image.images.size() != 0) {
                	// Wraps from the last image to the first, e.g. index 4 of 5 becomes 0; from -1
                	// it moves to 0.
                	if (image.index < image.images.size()-1) {
                		image.index++;
	                } else {
	                	image.index = 0;
	                }
                    image.canvas.rotation = 0.0;
                	image.showImage();
                }
	        } else if(command.equals("reload_image")) {
	        	// Reload reads the same entry again through showImage, which resets zoom.
	        	viewer.showImage();
	        } else if(command.equals("zoom_out")) {
	        	viewer.zoom(false);
	        } else if(command.equals("zoom_in")) {
	        	viewer.zoom(true);
	        } else if(command.equals("fit_to_screen")) {
	        	// A checkbox source passes its selection; any other source, including the plain
	        	// menu item, turns fit on.
	        	if (event.getSource() instanceof JCheckBoxMenuItem) {
		        	JCheckBoxMenuItem item = (JCheckBoxMenuItem)event.getSource();
		        	viewer.fitToScreen(item.isSelected());
	        	} else {
	        		viewer.fitToScreen(true);
	        	}
            } else if (command.equals("rotate_left")) {
                // Rotation changes only the canvas; the window is resized the next time
                // resizeWindow runs, and zoom and fit read canvas.rotation to swap dimensions.
                viewer.canvas.rotate(270.0d);
            } else if (command.equals("rotate_right")) {
                viewer.canvas.rotate(90.0d);
            }
        }        
    }
}
