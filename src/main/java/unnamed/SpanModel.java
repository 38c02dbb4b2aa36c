package unnamed;

/**
 * getSpan is per row, so each row has at most one spanned cell in SpanTable and SpanTableUI.
 */
public interface SpanModel {

    /**
     * Devuelve el numero de columnas que ocupa la celda con span de esa fila.
     * 
     * @param rowIndex indice de fila
     * @return numero de columnas ocupadas. 1 si no ocupa mas de una celda.
     */
    int getSpan(int rowIndex);

    /**
     * Devuelve la columna del internModel que se pinta en esa columna del
     * presentModel.
     * 
     * Tambien vale para saber que columna se debe pintar cuando se recorre
     * todo el presentModel (recibe una columna del presentModel y devuelve
     * una del internModel).
     * 
     * @param rowIndex indice de fila
     * @param internIndex indice de la columna en presentModel
     * @return columna correspondiente de internModel
     */
    int resolveColumn(int rowIndex, int internIndex);

}
