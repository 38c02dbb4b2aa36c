/*
 * A modal Find dialog that collects a search string, a case-sensitivity flag and a search
 * direction, and leaves them in package-visible fields for its owner to read after
 * setVisible(true) returns. The OK button and the Enter key in the combo editor both copy the
 * editor text and the two checkbox states into findText, caseSensitive and forward, and set
 * confirmed. The Cancel button and the bound cancel action both clear confirmed. Both kinds of
 * handler then hide the dialog. The combo is seeded from BookmarkStore's recentSites list, and
 * each accepted search string is passed to IndexFormatter.addHistory along with the combo.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Show Find text dialog
 */
public final class FindDialog extends JDialog {

    private JPanel buttonPanel = new JPanel();
    private JButton okButton = new JButton();
    private JButton cancelButton = new JButton();
    private JPanel optionPanel = new JPanel();
    private JLabel label = new JLabel();
    private JCheckBox caseSensitiveBox = new JCheckBox();
    private JCheckBox forwardBox = new JCheckBox();
    private JComboBox findCombo = new JComboBox();
    private CancelAction cancelAction = new CancelAction();
    /**
     * The owner reads these after the modal wait ends; confirmed says whether findText and the two
     * flags come from an accepted search (true) or a cancel (false), although initHistory can set
     * findText without any confirmation.
     */
    String findText;
    boolean caseSensitive;
    /**
     * Starts true to match forwardBox, which is selected by default below.
     */
    boolean forward = true;
    boolean confirmed = false;

    public FindDialog(JFrame parent) {
        // The true argument makes the dialog modal, so the owner's setVisible(true) call blocks
        // until one of the handlers below hides it.
        super(parent, "Find", true);
        FindDialog _this = this;
        okButton.setText("OK");
        _this = this;
        final FindDialog this_ = this;
        okButton.addActionListener(new ActionListener() {

            public final void actionPerformed(ActionEvent e) {
                // Reads the editor's current item rather than the selected list item, so text
                // typed but not yet in the list is used.
                this_.findText = (String) this_.findCombo.getEditor().getItem();

                // On empty input the dialog stays open; findText is now empty, but confirmed and
                // the two flags keep their previous values.
                if (this_.findText.equals("")) {
                    return;
                }
                IndexFormatter.addHistory(this_.findCombo, this_.findText);

                this_.caseSensitive = this_.caseSensitiveBox.isSelected();
                this_.forward = this_.forwardBox.isSelected();
                // confirmed must be set before hiding, because hiding ends the caller's modal wait
                // and the caller checks confirmed straight away.
                this_.confirmed = true;
                this_.setVisible(false);

            }
        });
        _this = this;
        _this.buttonPanel.add(_this.okButton);

        cancelButton.setText("Cancel");
        _this = this;
        cancelButton.addActionListener(new ActionListener() {

            public final void actionPerformed(ActionEvent e) {
                this_.confirmed = false;
                this_.setVisible(false);
            }
        });
        _this = this;
        _this.buttonPanel.add(_this.cancelButton);

        _this = this;
        _this.getContentPane().add(_this.buttonPanel, BorderLayout.SOUTH);

        // Grid rows: 0 holds the label, 1 holds the combo spanning two columns, and 2 holds the
        // two checkboxes side by side in columns 0 and 1.
        optionPanel.setLayout(new GridBagLayout());

        label.setText("Find what:");
        _this = this;
        {
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
            gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
            _this.optionPanel.add(_this.label, gridBagConstraints);
        }

        caseSensitiveBox.setText("case sensitive");
        caseSensitiveBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        caseSensitiveBox.setMargin(new Insets(0, 0, 0, 0));
        _this = this;
        {
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 2;
            gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
            _this.optionPanel.add(_this.caseSensitiveBox, gridBagConstraints);
        }

        forwardBox.setSelected(true);
        forwardBox.setText("search forwards");
        forwardBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        forwardBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        _this = this;
        {
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 2;
            gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
            _this.optionPanel.add(_this.forwardBox, gridBagConstraints);
        }

        findCombo.setEditable(true);
        _this = this;
        {
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;
            // A gridwidth of 2 with HORIZONTAL fill stretches the combo across both checkbox
            // columns.
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
            _this.optionPanel.add(_this.findCombo, gridBagConstraints);
        }

        _this = this;
        _this.getContentPane().add(_this.optionPanel, BorderLayout.CENTER);

        _this = this;
        _this.pack();
        initHistory();
        {
            JComponent component = (JComponent) findCombo.getEditor().getEditorComponent();
            FindDialog this_1 = this;
            {
                // Binds cancelAction in the combo editor's input map with
                // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so its keystroke (whatever ActionBase
                // assigns) cancels while focus is inside the editor.
                ActionBase.bindActionToInputMap(component, this_1.cancelAction, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            }
        }
    }

    /**
     * Adds the shared recentSites list to the combo in reverse order, so element 0 is added last
     * and becomes the preselected findText. It also installs the Enter handler and requests focus
     * for the editor. Example: a list [a, b, c] gives combo items c, b, a and sets findText to a.
     */
    private void initHistory() {
    	BookmarkStore store = BookmarkStore.getInstance();
        List sites = store.recentSites;
        for (int i = sites.size() - 1; i >= 0; i--) {
            String findText = (String) sites.get(i);
            findCombo.addItem(findText);
            if (i == 0) {
                this.findText = findText;
            }
        }
        final FindDialog this_ = this;
        findCombo.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
            public final void keyReleased(KeyEvent e) {
                // Enter repeats the OK button's steps exactly, so a change to one path must be
                // made in the other as well.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    this_.findText = (String) this_.findCombo.getEditor().getItem();

                    if (this_.findText.equals("")) {
                        return;
                    }
                    IndexFormatter.addHistory(this_.findCombo, this_.findText);

                    this_.caseSensitive = this_.caseSensitiveBox.isSelected();
                    this_.forward = this_.forwardBox.isSelected();
                    this_.confirmed = true;
                    this_.setVisible(false);
                }
            }
        });
        findCombo.getEditor().getEditorComponent().requestFocus();
    }

    /**
     * Keyboard cancel; like the Cancel button, it clears confirmed before hiding, so the owner
     * skips the search.
     */
    public final class CancelAction extends ActionBase {
        private FindDialog owner;

        protected CancelAction() {
            super(Translations.getMessage("cancel"), null, null, null, "cancel");
            owner = FindDialog.this;
        }

        public final void actionPerformed(ActionEvent e) {
            owner.confirmed = false;
            owner.setVisible(false);
        }
    }
}
