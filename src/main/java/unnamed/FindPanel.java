/*
 * A Swing strip that takes a search term and passes it to a Searcher, which the owner sets through
 * the package-visible searcher field. Pressing Enter in the text field or clicking the down button
 * searches forward. The up button calls the same find method with the direction flag false. Both
 * paths pass the trimmed text and the state of the case-sensitive checkbox. The close button only
 * hides the panel, so the panel stays in its parent and can be shown again.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class FindPanel extends JPanel{
    /**
     * Null until set from outside. Every search path returns without doing anything while it is
     * null.
     */
    Searcher searcher;
    JButton closeButton;
    private JButton findNextButton;
    private JButton findPrevButton;
    JCheckBox caseSensitiveBox;
    private JPanel controlPanel;
    JTextField searchField;
    public FindPanel(){
        closeButton = new JButton();
        controlPanel = new JPanel();
        searchField = new JTextField();
        findPrevButton = new JButton();
        findNextButton = new JButton();
        caseSensitiveBox = new JCheckBox();
        setLayout(new BorderLayout());
        closeButton.setText(" X ");
        closeButton.addActionListener(new ActionListener(){
            // The panel is hidden, not removed, so the owner can show it again with the typed text
            // and the checkbox setting unchanged.
            final void onClose (){
                setVisible(false);
            }
            @Override
            public final void actionPerformed(ActionEvent e){
                onClose();
            }
        });
        add(closeButton, "East");
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
        searchField.setPreferredSize(new Dimension(120, 28));
        searchField.addKeyListener(new KeyAdapter(){
         final void onEnterPressed (){
                searchForward();
            }
            @Override
            public final void keyPressed(KeyEvent e){
                // Only the Enter key starts a search. All other keys, including typed characters,
                // are left to the text field's normal handling.
                if (e.getKeyCode() != KeyEvent.VK_ENTER){
                    /* VK_ENTER = 10
                    */
                    return;
                }
               onEnterPressed();
            }
        });
        controlPanel.add(searchField);
        findPrevButton.setText(" ^ ");
        findPrevButton.addActionListener(new ActionListener(){
         final void onFindPrevious (){
                // Blank or whitespace-only input, or an unset searcher, makes this a no-op. The
                // only difference from searchForward is the false direction flag passed to find.
                if (searchField.getText().trim().equals("") || searcher == null){
                    return;
                }
                searcher.find(searchField.getText().trim(), false, caseSensitiveBox.isSelected());
            }
            @Override
            public final void actionPerformed(ActionEvent e){
                onFindPrevious();
            }
        });
        controlPanel.add(findPrevButton);
        findNextButton.setText(" v ");
        findNextButton.addActionListener(new ActionListener(){
            final void onFindNext (){
                searchForward();
            }
            @Override
            public final void actionPerformed(ActionEvent e){
                onFindNext();
            }
        });
        controlPanel.add(findNextButton);
        // Only the checkbox label comes from the resource bundle. The button captions are fixed
        // symbol strings.
        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        caseSensitiveBox.setText(bundle.getString("Case_Sensitive"));
        controlPanel.add(caseSensitiveBox);
        add(controlPanel, "West");
        IndexFormatter.applyStyle(findNextButton);
        IndexFormatter.applyStyle(findPrevButton);
        IndexFormatter.applyStyle(closeButton);
    }
    /**
     * Enter and the down button both use this method, so they behave the same. The text is trimmed
     * for the emptiness check and again for the call, so surrounding spaces never reach the
     * Searcher, e.g. "  foo " is searched as "foo".
     */
    private void searchForward(){
        if (searchField.getText().trim().equals("") || searcher == null){
            return;
        }
        searcher.find(searchField.getText().trim(), true, caseSensitiveBox.isSelected());
    }
}
