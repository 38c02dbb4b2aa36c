/*
 * A panel that joins an icon label on the left to a borderless text field filling the rest, both
 * coloured and fonted from GlobalOptions' table settings so the pair reads as one cell. Most
 * methods forward to the text field. setEnabled switches editability rather than enabled state and
 * then re-copies the field's colours onto the label.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class LabeledField extends JPanel {

    protected JLabel iconLabel = new JLabel();

    protected JTextField textField = new JTextField();

    public LabeledField() {

        //   adjust gui colors
        textField.setBackground(GlobalOptions.getInstance().getTableBackgroundColor());
        iconLabel.setBackground(GlobalOptions.getInstance().getTableBackgroundColor());
        // The label copies the field's own colours. setOpaque(true) is needed for a JLabel to
        // paint its background.
        iconLabel.setBackground(textField.getBackground());
        iconLabel.setForeground(textField.getForeground());
        iconLabel.setOpaque(true);
        textField.setFont(GlobalOptions.getInstance().getTablesFont());

        // give it a right click menu
        textField.addMouseListener(new TextPopupListener(textField));

        // Removes the field's frame so it joins the label with no visible edge.
        textField.setBorder(null);

        setLayout(new BorderLayout());
        add(iconLabel, BorderLayout.WEST);
        add(textField, BorderLayout.CENTER);
    }

    @Override
    public void setEnabled(boolean flag) {
        // Does not call super, so the panel stays enabled and the field only changes editability.
        // The label's colours are then copied again so it follows whatever the field now reports.
        textField.setEditable(flag);
        iconLabel.setBackground(textField.getBackground());
        iconLabel.setForeground(textField.getForeground());
    }

    public final JTextField getTextField() {
        return textField;
    }

    /** The label showing the icon at the left of the field. */
    public final JLabel getIconLabel() {
        return iconLabel;
    }

    public final void setText(String text) {
        textField.setText(text);
    }

    public final String getText() {
        return textField.getText();
    }

    public final void setIcon(Icon icon) {
        iconLabel.setIcon(icon);
        repaint();
    }

    public final void selectAll() {
        textField.selectAll();
    }

    /**
     * Selects the text up to the last dot, or all of it when there is none.
     */
    public final void selectBaseName() {
        String nameOnly = textField.getText();
        int dotPos = nameOnly.lastIndexOf(".");
        textField.setSelectionStart(0);
        if (dotPos > 0) {
            textField.setSelectionEnd(dotPos);
        } else {
            textField.setSelectionEnd(nameOnly.length());
        }
        textField.requestFocus();
    }

    @Override
    public void requestFocus() {
        // Focus goes to the text field, not the panel.
        textField.requestFocus();
    }

    public final void addActionListener(ActionListener l) {
        textField.addActionListener(l);
    }

    public final void removeActionListener(ActionListener l) {
        textField.removeActionListener(l);
    }

    @Override
    public void addKeyListener(KeyListener listener) {
        textField.addKeyListener(listener);
    }

    public final void addLabelMouseListener(MouseListener listener) {
        // Lets callers react to clicks on the icon separately from the text field.
        iconLabel.addMouseListener(listener);
    }
}
