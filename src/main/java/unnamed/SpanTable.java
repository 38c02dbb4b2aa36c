package unnamed;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Clase generica de tabla en la que se pueden hacer spans de las celdas.
 *
 * Para poder hacer el span hay que setear en la clase un objeto que
 * implemente la interfaz SpanModel.
 * 
 */
public final class SpanTable extends QueueTable {

    /**
     * When this is null, getCellRect falls back to plain cells. columnAtPoint and SpanTableUI use
     * it without a null check.
     */
    public SpanModel spanModel;

    public SpanTable(SpanModel spanModel, TableModel tableModel) {
        super(tableModel);
        this.spanModel = spanModel;
        // SpanTableUI paints through spanModel, so each spanned cell is drawn once.
        setUI(new SpanTableUI());
    }

    /**
     * Devuelve el rectangulo del la celda en (row, column).
     * 
     * @param rowIndex fila donde consultar el rectangulo.
     * @param columnIndex columna donde consultar el rectangulo
     * @param includeSpacing seteado a true, el rectangulo incluye
     *            intercellSpacing, seteado a false el rectangulo incluye el
     *            area actual de la celda.
     * @return rectangulo que guarda la posicion fisica de la celda.
     */
    @Override
    public final Rectangle getCellRect(int rowIndex, int columnIndex,
            boolean includeSpacing) {
        
        if (spanModel == null) {
            return super.getCellRect(rowIndex, columnIndex, includeSpacing);
        }

        // we need to find the column that actually displays the span
        // in our table, spans are specified to start by their "left" most
        // column, so we do know the internIndex of the column number that
        // will be displayed rather than the internIndex of the column number
        // being asked for.

        int internIndex = spanModel.resolveColumn(rowIndex, columnIndex);
        // The rectangle starts at the column that actually displays the cell.
        Rectangle toReturn = super.getCellRect(rowIndex, internIndex,
                includeSpacing);
        
        // if we have a span, set our width to the width of the rest of the
        // columns
        if (spanModel.getSpan(rowIndex) != 1) {
        	
            // Adds the widths of the span - 1 columns to the right. For example, span 3 at column
            // 2 adds columns 3 and 4. internIndex + span - 1 must be a valid column index, or
            // getColumn throws.
            for (int i = 1; i < spanModel.getSpan(rowIndex); i++) {
                // don't look at the cols at internIndex, we'll add that when
                // we set toReturn's initial value
                TableColumn nextColumn = getColumnModel().getColumn(
                		internIndex + i);
                toReturn.width += nextColumn.getWidth();
            }
        }

        return toReturn;
    }

    /**
     * Devuelve el indice de la columna que ocupa esa posicion en pantalla.
     * 
     * @param p la coordenada de pixel aproximada
     * @return la columna correspondiente, -1 si no se puede identificar
     *         porque no esta en ninguna columna.
     */
    @Override
    public final int columnAtPoint(Point p) {

        // A point outside every column returns -1 unchanged. The row is passed to resolveColumn as
        // rowAtPoint gives it.
        int columnIndex = super.columnAtPoint(p);
        if (columnIndex < 0) {
            return columnIndex;
        }

        // Vemos que fila esta clicada en el punto dado por p.
        int rowIndex = super.rowAtPoint(p);

        // Devolvemos la columna del modelo que ocupa esa posicion.
        return spanModel.resolveColumn(rowIndex, columnIndex);
    }
}
