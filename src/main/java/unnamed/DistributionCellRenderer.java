/*
 * Draws the cells of a table whose every cell value is a Distribution, using the column index to
 * choose which field to show. Column 0 tells streaming distributions from download ones by icon
 * and label, column 5 returns a new checkbox showing the enabled flag, and the other columns set
 * text on this reused label. Selection colours and the table font are then applied to whichever
 * component is returned.
 */
package unnamed;

import java.awt.Component;
import java.text.DateFormat;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.jets3t.service.model.cloudfront.Distribution;
import org.jets3t.service.model.cloudfront.StreamingDistribution;

final class DistributionCellRenderer extends DefaultTableCellRenderer
{
    public final Component getTableCellRendererComponent(JTable table, Object value,
                                                         boolean isSelected, boolean hasFocus,
                                                         int row, int column)
    {
        JComponent cmp = this;
        if (value != null)
        {
            Distribution b = (Distribution) value;
            // This label is reused for every cell, so the icon from column 0 is cleared first to
            // keep it out of other columns.
            setIcon(null);
            switch (column)
            {
                case 0:
                    setIcon(b instanceof StreamingDistribution ?
                            AppResources.bucketStreamingDistIcon : AppResources.bucketDownloadDistIcon);
                    setText(b instanceof StreamingDistribution ?
                            Translations.getMessage("Streaming") : Translations.getMessage("Download"));
                    break;
                case 1:
                    setText(b.getDomainName());
                    break;
                case 2:
                    String comment = b.getComment();
                    if (comment == null)
                    {
                        comment = "";
                    }
                    else
                    {
                        comment = b.getComment();
                    }
                    setText(comment);
                    break;
                case 3:
                    // A distribution without an origin shows an empty cell instead of a domain
                    // name.
                    String origin = b.getOrigin() == null ? "" : b.getOrigin().getDomainName();
                    setText(origin);
                    break;
                case 4:
                    setText(b.getStatus());
                    break;
                case 5:
                    // Column 5 returns a new checkbox rather than this label; it receives the same
                    // tooltip, colours and font below.
                    cmp = new JCheckBox();
                    ((JCheckBox) cmp).setSelected(b.isEnabled());
                    ((JCheckBox) cmp).setHorizontalAlignment(JCheckBox.CENTER);
                    break;
                case 6:
                    // Dates follow the global date format option, so a change to that option shows
                    // up the next time the cell is painted.
                    DateFormat df = GlobalOptions.getInstance().getDateFormat();
                    setText(df.format(b.getLastModifiedTime()));

                    break;
                default:
                    // default to original table cell rendering
                    break;
            }
        }

        // The tooltip repeats the label text so that truncated values can still be read in full.
        cmp.setToolTipText(getText());

        if (isSelected)
        {
            cmp.setForeground(table.getSelectionForeground());
            cmp.setBackground(table.getSelectionBackground());
        }
        else
        {
            cmp.setForeground(table.getForeground());
            cmp.setBackground(table.getBackground());
        }
        cmp.setFont(table.getFont());

        return cmp;
    }
}
