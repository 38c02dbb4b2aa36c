/*
 * A reusable two-list chooser for protocols. The left list shows the supported names and the right
 * list the enabled ones, and four arrow buttons move entries between them. Two radio buttons
 * switch between default and customized mode. The lists and arrows are usable only in customized
 * mode, and the current mode is kept in the package-visible customized field. Both list models
 * wrap the caller's List objects without copying them. Every add or remove therefore changes the
 * enabled list that was passed in, and callers read it back through enabledProtocols. The caller
 * supplies the title and radio texts; only the two column labels come from the resource bundle.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

public final class ProtocolSelectionPanel extends JPanel{
    /**
     * Never changed by this panel. It is only read to fill the left list and as the source for the
     * add-all button.
     */
    private List<String> supportedProtocols;
    /**
     * The same list object the enabled model edits in place, so it always matches the right-hand
     * list as shown.
     */
    List<String> enabledProtocols;
    private ProtocolListModel supportedModel;
    private ProtocolListModel enabledModel;
    /**
     * True while the customize radio is selected. It is set from the constructor argument and then
     * updated on each radio click.
     */
    boolean customized;
    private String titleText;
    private String defaultRadioText;
    private String customizeRadioText;
    private ButtonGroup radioGroup;
    private JButton addOneButton;
    private JButton addAllButton;
    private JButton removeOneButton;
    private JButton removeAllButton;
    private JLabel supportedLabel;
    private JLabel enabledLabel;
    private JLabel titleLabel;
    private JList enabledList;
    private JList supportedList;
    private JRadioButton defaultRadio;
    private JRadioButton customizeRadio;
    private JScrollPane supportedScroll;
    private JScrollPane enabledScroll;

    public ProtocolSelectionPanel(List<String> supported, List<String> enabled, boolean customized, String title, String defaultRadioText, String customRadioText){
        supportedProtocols = supported;
        enabledProtocols = enabled;
        this.customized = customized;
        titleText = title;
        this.defaultRadioText = defaultRadioText;
        customizeRadioText = customRadioText;
        supportedModel = new ProtocolListModel(supportedProtocols);
        enabledModel = new ProtocolListModel(enabledProtocols);
        radioGroup = new ButtonGroup();
        supportedScroll = new JScrollPane();
        supportedList = new JList();
        addAllButton = new JButton();
        addOneButton = new JButton();
        removeOneButton = new JButton();
        removeAllButton = new JButton();
        enabledScroll = new JScrollPane();
        enabledList = new JList();
        defaultRadio = new JRadioButton();
        customizeRadio = new JRadioButton();
        supportedLabel = new JLabel();
        enabledLabel = new JLabel();
        titleLabel = new JLabel();
        setLayout(new GridBagLayout());
        // Each list fills five rows from row 4, in column 0 and column 2. The four buttons are
        // stacked in column 1, in rows 4 to 7.
        supportedScroll.setPreferredSize(new Dimension(250, 150));
        supportedList.setModel(supportedModel);
        supportedScroll.setViewportView(supportedList);
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridheight = 5;
        add(supportedScroll, gridBagConstraints);
        addAllButton.setText(">>");
        addAllButton.addActionListener(new ActionListener(){
        
        	final void onAddAll (){
                // Replaces the enabled entries with every supported entry, in supported order. Any
                // existing entries and their order are discarded.
                enabledModel.setItems(supportedProtocols);
            }
            @Override
            public final void actionPerformed(ActionEvent e){
                onAddAll();
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 5, 3, 5);
        add(addAllButton, gridBagConstraints);
        addOneButton.setText(">");
        addOneButton.addActionListener(new ActionListener(){
        	final void onAddSelected (){
                // Copies the selected supported entries to the right. The model skips entries that
                // are already enabled, so pressing this twice adds nothing more.
                enabledModel.addItems(supportedList.getSelectedValues());
            }
            @Override
            public final void actionPerformed(ActionEvent e){
                onAddSelected();
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 5, 3, 5);
        add(addOneButton, gridBagConstraints);
        removeOneButton.setText("<");
        removeOneButton.addActionListener(new ActionListener(){
        
        	final void onRemoveSelected (){
                // Removes the selected enabled entries. The supported list is never affected.
                enabledModel.removeItems(enabledList.getSelectedValues());
            }
            @Override
            public final void actionPerformed(ActionEvent e){
                onRemoveSelected();
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 5, 3, 5);
        add(removeOneButton, gridBagConstraints);
        removeAllButton.setText("<<");
        removeAllButton.addActionListener(new ActionListener(){
        	final void onRemoveAll (){
                // Empties the caller's enabled list itself, not just what the list shows.
                enabledModel.clear();
            }
            @Override
            public final void actionPerformed(ActionEvent e){
               onRemoveAll();
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 5, 3, 5);
        add(removeAllButton, gridBagConstraints);
        enabledScroll.setPreferredSize(new Dimension(250, 150));
        enabledList.setModel(enabledModel);
        enabledScroll.setViewportView(enabledList);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridheight = 5;
        add(enabledScroll, gridBagConstraints);
        radioGroup.add(defaultRadio);
        // Default starts selected so that one radio of the pair is always on. The constructor's
        // last step switches to customize when customized is true.
        defaultRadio.setSelected(true);
        defaultRadio.setText(defaultRadioText);
        defaultRadio.setMargin(new Insets(0, 0, 0, 0));
        defaultRadio.addActionListener(new ActionListener(){
        
        	final void onModeChanged (){
                // Both radios use the same logic and read customizeRadio. The result is therefore
                // the same whichever radio was clicked.
                ProtocolSelectionPanel.this.customized = customizeRadio.isSelected();
                setListsEnabled(ProtocolSelectionPanel.this.customized);
            }
            @Override
            public final void actionPerformed(ActionEvent e){
                onModeChanged();
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 9, 3, 3);
        add(defaultRadio, gridBagConstraints);
        radioGroup.add(customizeRadio);
        customizeRadio.setText(customizeRadioText);
        customizeRadio.setMargin(new Insets(0, 0, 0, 0));
        customizeRadio.addActionListener(new ActionListener(){
        
        	final void onModeChanged (){
                // Same logic as the default radio's handler. The mode always comes from
                // customizeRadio.
                ProtocolSelectionPanel.this.customized = customizeRadio.isSelected();
                setListsEnabled(ProtocolSelectionPanel.this.customized);
            }
            @Override
            public final void actionPerformed(ActionEvent e){
               onModeChanged();
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 9, 3, 3);
        add(customizeRadio, gridBagConstraints);
        supportedLabel.setHorizontalAlignment(SwingConstants.CENTER);
        ResourceBundle resourceBundle = ResourceBundle.getBundle("resources/bundle/strings");
        supportedLabel.setText(resourceBundle.getString("Supported"));
        supportedLabel.setBorder(BorderFactory.createEtchedBorder());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(7, 0, 0, 0);
        add(supportedLabel, gridBagConstraints);
        enabledLabel.setHorizontalAlignment(SwingConstants.CENTER);
        enabledLabel.setText(resourceBundle.getString("Enabled"));
        enabledLabel.setBorder(BorderFactory.createEtchedBorder());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(7, 0, 0, 0);
        add(enabledLabel, gridBagConstraints);
        titleLabel.setText(titleText);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(9, 3, 3, 3);
        add(titleLabel, gridBagConstraints);
        // setSelected does not fire action events, so the radio handlers never run during
        // construction. The lists must therefore be enabled here directly from the argument.
        setListsEnabled(this.customized);
        // With true, the group deselects the default radio. With false nothing changes and default
        // stays selected.
        customizeRadio.setSelected(this.customized);
    }

    /**
     * Switches the four arrow buttons and both lists together. The radios are never disabled, so
     * the mode can always be switched back.
     */
    private void setListsEnabled(boolean flag){
        addAllButton.setEnabled(flag);
        addOneButton.setEnabled(flag);
        removeOneButton.setEnabled(flag);
        removeAllButton.setEnabled(flag);
        supportedList.setEnabled(flag);
        enabledList.setEnabled(flag);
    }

  /**
   * A list model over a caller-owned List, with no copy taken. Each change edits that list
   * directly and then sends a single change event.
   */
  final class ProtocolListModel extends AbstractListModel implements ListModel{
        private List items = null;

        public ProtocolListModel(List itemList){
            items = itemList;
        }
        public final int getSize(){
            return items.size();
        }
        public final Object getElementAt(int index){
            // An out-of-range index returns null instead of throwing.
            if (index < 0 || index >= items.size()){
                return null;
            }
            return items.get(index);
        }
        private void notifyListChanged(){
            // One broad change event after each edit makes the JList re-read the model. The end
            // index is the size after the edit, e.g. 3 for a three-item list.
            fireContentsChanged(this, 0, items.size());
        }
        public final void setItems(List newList){
            // Precondition: newList must be a different list from items, because clearing first
            // would otherwise empty the source before the copy. The only caller passes the
            // supported list.
            items.clear();
            items.addAll(newList);
            notifyListChanged();
        }
   
        public final void clear(){
            items.clear();
            notifyListChanged();
        }
       
        public final void addItems(Object[] objArray){
            for (int i = 0; i < objArray.length; i++){
                // A linear contains check skips duplicates, so this path never adds the same entry
                // twice. New entries go at the end, in the order they were selected.
                if (items.contains(objArray[i])){
                    continue;
                }
                items.add(objArray[i]);
            }
            notifyListChanged();
        }
        
        public final void removeItems(Object[] objArray){
            for (int i = 0; i < objArray.length; i++){
                // List.remove(Object) drops only the first equal entry. Values that are not
                // present are ignored.
                items.remove(objArray[i]);
            }
            notifyListChanged();
        }
    }
}
