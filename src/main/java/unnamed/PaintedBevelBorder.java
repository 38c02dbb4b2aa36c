/*
 * Paints a one-pixel bevel whose light and dark edges swap between the raised and lowered styles,
 * using the component's colors from BevelBorder. Each method moves the origin to the border's
 * corner, draws the left and top edges, then the bottom and right edges, and finally restores the
 * origin and the previous color.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.BevelBorder;

/**
 * A subclass of BevelBorder that paints its raised and lowered
 * bevels with its own choice of colors.
 */
public final class PaintedBevelBorder extends BevelBorder {
	
    public PaintedBevelBorder(int bevelType) {
        super(bevelType);
    }
    
    /**
     * Raised style: highlight inner color on the top and left edges, shadow inner color on the
     * bottom and right.
     */
    protected final void paintRaisedBevel(Component c, Graphics g, int x, int y, int width, int height) {

		try {
			Color oldColor = g.getColor();
	        int h = height;
	        int w = width;
	
	        g.translate(x, y);
	
	        g.setColor(getHighlightInnerColor(c));
	        g.drawLine(0, 0, 0, h-1);
	        g.drawLine(1, 0, w-1, 0);
	
	        g.setColor(getShadowInnerColor(c));
	        g.drawLine(1, h-1, w-1, h-1);
	        g.drawLine(w-1, 1, w-1, h-2);
	
	        g.translate(-x, -y);
	        g.setColor(oldColor);
		} catch (NullPointerException excp) {
			return;
		}
    }

    /**
     * Lowered style: shadow inner color on the top and left edges, highlight outer color on the
     * bottom and right.
     */
    protected final void paintLoweredBevel(Component c, Graphics g, int x, int y, int width, int height) {

    	try {
    	
	        Color oldColor = g.getColor();
	        int h = height;
	        int w = width;
	
	        g.translate(x, y);
	
	        g.setColor(getShadowInnerColor(c));
	        g.drawLine(0, 0, 0, h-1);
	        g.drawLine(1, 0, w-1, 0);
	
	        g.setColor(getHighlightOuterColor(c));
	        g.drawLine(1, h-1, w-1, h-1);
	        g.drawLine(w-1, 1, w-1, h-2);
	
	        g.translate(-x, -y);
	        g.setColor(oldColor);
    	} catch (NullPointerException excp) {
    		return;
    	}
    }
}
