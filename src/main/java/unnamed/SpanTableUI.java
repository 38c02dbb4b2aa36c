package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.TableCellRenderer;

/**
 * UI for painting spans.
 */
public final class SpanTableUI extends BasicTableUI {

    /**
     * Recorre las filas modificadas por el paint e invoca paintRow() en
     * cada una de ellas.
     */
    @Override
    public final void paint(Graphics g, JComponent c) {

        // get size of paintable space and deduce first and last drawn row
        Rectangle clip = g.getClipBounds();
        int firstRow = table.rowAtPoint(new Point(0, clip.y));
        // clip.y + clip.height is the first pixel below the clip. A -1 there means the clip runs
        // past the last row.
        int lastRow = table.rowAtPoint(new Point(0, clip.y + clip.height));

        // if we exceed the row count - draw only until the last row
        if (lastRow < 0) {
            lastRow = table.getRowCount() - 1;
        }

        // draw each cell in the damaged clipping rectangle
        for (int rowIndex = firstRow; rowIndex <= lastRow; rowIndex++) {
            paintRow(rowIndex, g);
        }
    }

    /**
     * Pinta las celdas dirty de una determinada fila marcada para
     * repintar por el paint().
     *
     * @param rowIndex fila a pintar
     * @param g contexto grafico
     */
    private void paintRow(int rowIndex, Graphics g) {

        Rectangle clipBounds = g.getClipBounds();

        for (int presentIndex = 0; presentIndex < table.getColumnCount();
                presentIndex++) {

            // This is SpanTable's getCellRect, so a spanned cell yields its full width.
            Rectangle rect = table.getCellRect(rowIndex, presentIndex, true);

            // Only a cell that meets the clip skips the rest of its span afterwards.
            if (rect.intersects(clipBounds)) {
                
                int internIndex = ((SpanTable) table).spanModel.resolveColumn(
                		rowIndex, presentIndex);
                
                // Drawing the cell.
                int verticalMargin = table.getRowMargin();
                int horizontalMargin = table.getColumnModel().getColumnMargin();

                Color c = g.getColor();
                g.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
                g.setColor(c);

                // Insets the cell by half the margin on each side. With a margin of 1, the offset
                // is 0 and the size shrinks by 1.
                rect.setBounds(rect.x + horizontalMargin / 2, rect.y +
                        verticalMargin / 2, rect.width - horizontalMargin,
                        rect.height - verticalMargin);

                // The cell being edited shows the live editor component instead of a rendered
                // image.
                if (table.isEditing() && table.getEditingRow() == rowIndex &&
                        table.getEditingColumn() == internIndex) {

                    Component component = table.getEditorComponent();
                    component.setBounds(rect);
                    component.validate();
                } else {
                    TableCellRenderer renderer = table.getCellRenderer(
                    		rowIndex, internIndex);

                    Component component = table.prepareRenderer(renderer,
                    		rowIndex, internIndex);
                    
                    // The renderer is parented once, so that paintComponent can paint it.
                    if( component.getParent()==null ) {
                    	rendererPane.add(component);
                    }
                    
                    rendererPane.paintComponent(g, component, table, rect.x,
                            rect.y, rect.width, rect.height, true);
                }
                
                // For skipping whole span.
                presentIndex += ((SpanTable) table).spanModel.getSpan(
                		rowIndex) - 1;
            }
        }
    }

}
