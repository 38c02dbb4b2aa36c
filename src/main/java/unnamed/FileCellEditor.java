/*
 * Table cell editor that edits file names in place with one bordered LabeledField. Editing is
 * gated by the editable flag, and the value handed back to the table is the field's text. For each
 * edit the field is filled from the cell value: FtpFile entries and existing FileEntry entries get
 * a matching icon and their name, with the text selected for replacement.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.FocusListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellEditor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileCellEditor extends AbstractCellEditor implements TableCellEditor
{
	
    private static Log log = LogFactory.getLog(FileCellEditor.class); 
    
    /**
     * One field instance is reused for every cell edit; its text is reset each time
     * getTableCellEditorComponent runs.
     */
    LabeledField editorField = null;
	boolean editable = false;


	public FileCellEditor(final JTable table, FocusListener listener)
	{
		super();
		editorField = new LabeledField();
		// The one-pixel border uses the table's foreground color.
		LineBorder b = new LineBorder(table.getForeground(), 1);
		editorField.setBorder(b);
		editorField.addFocusListener(listener);
	}

	/**
	 * Cells are editable only while the editable flag is set.
	 */
	@Override
	public boolean isCellEditable(EventObject evt)
	{
        return this.editable;
	}

	@Override
	public void cancelCellEditing()
	{
		// Only notifies listeners; the field keeps its text until the next edit overwrites it.
		this.fireEditingCanceled();
		}
	
	/* Implement the one CellEditor method that AbstractCellEditor doesn't. */
	@Override
	public Object getCellEditorValue()
	{
		// Returns the field text unchanged, so the model receives an untrimmed String.
		return editorField.getText();
	}
    /* this function is called every time a cell editor is called */
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		Icon icon;
		// Default text for any value type, with null shown as an empty field; FtpFile and existing
		// FileEntry values replace it below.
		editorField.setText(value != null ? value.toString() : "");
		// pick icon and text according to the type of the value
	    if (value instanceof FtpFile)
        {
			FtpFile resource = (FtpFile) value;
			if (resource.isDirectory())
				icon = AppResources.getInstance().getChooserHelper().getFolderIcon();
			else
				icon = AppResources.getInstance().getChooserHelper().getIconForName(resource.getName());
			editorField.setIcon(icon);
            editorField.setText(resource.getName());
            editorField.selectBaseName();
            // selectAll runs last, so the whole name ends up selected.
            editorField.selectAll();
        }
        else if (value instanceof FileEntry)
        {
			FileEntry resource = (FileEntry) value;
            // A FileEntry that does not exist keeps its toString text and whatever icon the reused
            // field last had, and only a warning is logged.
            if (resource.exists())
            {
                 	icon = AppResources.getInstance().getChooserHelper().getIcon(resource);
                	editorField.setIcon(icon);
                    editorField.setText(resource.getName());
                    editorField.selectBaseName();
                    editorField.selectAll();
            }
            else
                log.warn("Warning: Unknown File type!");
        }
		return editorField;
	}
}
