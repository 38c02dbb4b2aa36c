/*
 * Renders table header cells with a sort arrow and bold text for the one sorted column. A table
 * mapping columns to states holds at most one entry, because toggleSort clears it before each put.
 * Rendering a cell copies that state into the shared sorted and descending flags, which the inner
 * SortIcon reads when painting, so each cell must be configured before its icon is drawn. Columns
 * listed in sortColumns are trailing-aligned.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public final class SortHeaderRenderer extends DefaultTableCellRenderer {
    /**
     * These are the values stored per column; a missing entry reads as NONE.
     */
    public static final int NONE = 0;
    public static final int DOWN = 1;
    public static final int UP = 2;
    private Hashtable sortStates;
    private Icon sortIcon = new SortIcon();
    public int iconSize = 9;
    boolean descending;
    boolean sorted;
    private Font plainFont = null;
    private Font boldFont = null;
    private int[] sortColumns = null;

    /**
     * Starts with columns 1 and 7 trailing-aligned and the given column in state UP when up is
     * set, else DOWN; no toggle happens.
     */
    public SortHeaderRenderer(int column, boolean up) {
        this.sortColumns = new int[]{1, 7};
        this.setHorizontalTextPosition(SwingConstants.LEFT);
        this.setIcon(this.sortIcon);
        this.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        this.sortStates = new Hashtable();
        this.sortStates.put(new Integer(column), up ? new Integer(2) : new Integer(1));
    }

    public SortHeaderRenderer(int[] sortColumns) {
        this.sortColumns = sortColumns;
        this.setHorizontalTextPosition(SwingConstants.LEFT);
        this.setIcon(this.sortIcon);
        this.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        this.sortStates = new Hashtable();
        // Column 0 has no state yet, so the toggle puts it in state 2 (UP).
        this.toggleSort(0);
    }

    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        int i;
        // When the column is not listed, the loop ends with i equal to the array length, which
        // selects leading alignment below; i is then reused for the sort state.
        for(i = 0; i < this.sortColumns.length; ++i) {
            if (column == this.sortColumns[i]) {
                this.setHorizontalAlignment(SwingConstants.TRAILING);
                break;
            }
        }

        if (i >= this.sortColumns.length) {
            this.setHorizontalAlignment(SwingConstants.LEADING);
        }

        this.setFont(GlobalOptions.getInstance().getTablesFont());
        if ((i = this.getSortState(column)) != 0) {
            this.sorted = true;
            Font bold;
            // Bold and plain fonts are each derived once, from the tables font current at first
            // use, and reused afterwards, so later changes to that font do not reach them.
            if (this.boldFont != null) {
                bold = this.boldFont;
            } else {
                this.boldFont = this.getFont().deriveFont(1);
                bold = this.boldFont;
            }

            this.setFont(bold);
            // State 1 (DOWN) draws the non-descending arrow; any other nonzero state draws the
            // descending one.
            if (i == 1) {
                this.descending = false;
            } else {
                this.descending = true;
            }
        } else {
            this.sorted = false;
            Font plain;
            if (this.plainFont != null) {
                plain = this.plainFont;
            } else {
                this.plainFont = this.getFont().deriveFont(0);
                plain = this.plainFont;
            }

            this.setFont(plain);
        }

        JTableHeader header;
        if (table != null) {
            header = table.getTableHeader();
            if (header != null) {
                this.setForeground(header.getForeground());
                this.setBackground(header.getBackground());
            }
        }

        this.setText(value == null ? "" : value.toString());
        return this;
    }

    /**
     * Cycles the column's state: absent or 1 becomes 2, 2 becomes 1, and every other column loses
     * its state. Toggling column 3 from nothing gives 2, then 1, then 2. Negative columns are
     * ignored.
     */
    public final void toggleSort(int column) {
        if (column < 0) {
            return;
        }

        Object current;
        Integer next;
        if ((current = this.sortStates.get(new Integer(column))) == null) {
            next = new Integer(2);
        } else if (((Integer)current).intValue() == 1) {
            next = new Integer(2);
        } else {
            next = new Integer(1);
        }

        this.sortStates.clear();
        this.sortStates.put(new Integer(column), next);
    }

    /**
     * Any stored value other than 1 reads as 2.
     */
    public final int getSortState(int column) {
        Object current;
        int state;
        if ((current = this.sortStates.get(new Integer(column))) == null) {
            state = 0;
        } else if (((Integer)current).intValue() == 1) {
            state = 1;
        } else {
            state = 2;
        }

        return state;
    }

    final class SortIcon implements Icon {
        private SortHeaderRenderer header;

        private SortIcon() {
            this.header = SortHeaderRenderer.this;
        }

        /**
         * The size is zero when unsorted, so no space is reserved beside the label.
         */
        public final int getIconWidth() {
            return this.header.sorted ? this.header.iconSize : 0;
        }

        public final int getIconHeight() {
            return this.header.sorted ? this.header.iconSize : 0;
        }

        public final void paintIcon(Component component, Graphics graphics, int x, int y) {
            if (this.header.sorted) {
                Color light = component.getBackground().brighter();
                Color dark = component.getBackground().darker();
                int size;
                // With iconSize 9, half is 4, so the apex sits 4 pixels in. Not descending draws a
                // downward triangle with a light right edge; descending draws an upward one with a
                // dark left edge and a light base and right edge.
                int half = (size = this.header.iconSize) / 2;
                if (!this.header.descending) {
                    graphics.setColor(dark);
                    graphics.drawLine(x, y, x + size, y);
                    graphics.drawLine(x, y, x + half, y + size);
                    graphics.setColor(light);
                    graphics.drawLine(x + size, y, x + half, y + size);
                } else {
                    graphics.setColor(dark);
                    graphics.drawLine(x + half, y, x, y + size);
                    graphics.setColor(light);
                    graphics.drawLine(x, y + size, x + size, y + size);
                    graphics.drawLine(x + half, y, x + size, y + size);
                }
            }
        }
    }
}
