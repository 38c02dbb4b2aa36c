/*
 * Swing panel for editing a list of file extensions, with a help text shown beside it. The
 * caller's list is sorted in place and becomes the model's backing list, so the + and - buttons
 * change that list directly. getExtensions returns a sorted copy of whatever the model holds.
 * Selecting an entry copies it into the text field, which the + button reads from.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ExtensionListPanel extends JPanel {

	/**
	 * Help text shown in the right-hand pane.
	 */
	private String initialText;
	/**
	 * Optional title; when non-null it replaces the bundle's title text.
	 */
	private String labelText;
	/**
	 * Caller-supplied list, sorted in place and used as the model's backing store.
	 */
	private List extensions;
	private JPanel leftPanel;
	private JLabel titleLabel;
	private JScrollPane listScrollPane;
	private JList extensionList;
	private JTextField extensionField;
	private JPanel buttonPanel;
	private JButton addButton;
	private JButton removeButton;
	private JPanel rightPanel;
	private JScrollPane textScrollPane;
	private JTextPane textPane;
	
	public ExtensionListPanel(List extoinsions, String lable,
			String helpTecxt){
		this.extensions = extoinsions;
		this.initialText = helpTecxt;
		this.labelText = lable;
		final ExtensionListPanel panel = this;
		leftPanel = new JPanel();
		titleLabel = new JLabel();
		listScrollPane = new JScrollPane();
		extensionList = new JList();
		extensionField = new JTextField();
		buttonPanel = new JPanel();
		addButton = new JButton();
		removeButton = new JButton();
		rightPanel = new JPanel();
		textScrollPane = new JScrollPane();
		textPane = new JTextPane();
		
		setLayout(new BorderLayout());
		leftPanel.setLayout(new GridBagLayout());
		// The title first comes from the resource bundle; a missing bundle or key throws
		// MissingResourceException.
		ResourceBundle bundle = ResourceBundle.getBundle( "resources/bundle/strings");
		
		titleLabel.setText(bundle.getString("File_Extensions"));
		
		GridBagConstraints gridBagConstraints;
		
		// Left column rows: title at the top, text field at row 1, list at row 2, buttons at row
		// 3; gridy, not the order of the add calls, decides the rows.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3,3,3,3);
		leftPanel.add(titleLabel, gridBagConstraints);
		
		listScrollPane.setMinimumSize(new Dimension(200,150));
		listScrollPane.setPreferredSize(new Dimension(200,150));
		
		extensionList.setModel(new SortedListModel(extensions));
		listScrollPane.setViewportView(extensionList);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3,3,3,3);
		leftPanel.add(listScrollPane, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3,3,3,3);
		leftPanel.add(extensionField, gridBagConstraints);
		
		buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,5));
		
		addButton.setText("+");
		addButton.addActionListener(new ActionListener(){
			public final void actionPerformed( ActionEvent event){
				// Blank or whitespace-only input is ignored; other text is trimmed and appended
				// even if it is already listed.
				if(panel.extensionField.getText().trim().equals("")){
					return;
				}
				((SortedListModel) panel.extensionList.getModel())
					.addItem(panel.extensionField.getText().trim());
				
				// addItem appends, so the new entry is the last row; it is selected and scrolled
				// into view.
				int index = panel.extensionList.getModel().getSize();
				panel.extensionList.setSelectedIndex(index - 1);
				panel.extensionList.scrollRectToVisible(
						panel.extensionList.getCellBounds(index - 1, index - 1));
			}
		});
		buttonPanel.add(addButton);
		
		removeButton.setText("-");
		removeButton.addActionListener(new ActionListener(){
			public final void actionPerformed(ActionEvent event){
				// Nothing happens when no row is selected, which gives index -1.
				if (panel.extensionList.getSelectedIndex() >= 0){
					((SortedListModel) panel.extensionList.getModel())
							.removeItem(panel.extensionList.getSelectedIndex());
				}
			}
		});
		buttonPanel.add(removeButton);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		leftPanel.add(buttonPanel, gridBagConstraints);
		
		add(leftPanel, BorderLayout.WEST);
		
		rightPanel.setLayout(new BorderLayout());
		
		textScrollPane.setPreferredSize(new Dimension(200,24));
		
		textPane.setText(initialText);
		textScrollPane.setViewportView(textPane);
		
		rightPanel.add(textScrollPane, BorderLayout.CENTER);
		
		add(rightPanel, BorderLayout.CENTER);
		
		final ExtensionListPanel self= this;
		
		// Matching the panel background lets the help pane blend with the panel.
		textPane.setBackground(getBackground());
		
		if(self.labelText != null){
			self.titleLabel.setText(self.labelText);
		}
		
		extensionList.addListSelectionListener(new ListSelectionListener(){
			public final void valueChanged(ListSelectionEvent listSelectionEvent){
				Object selectedValue;
				// Skipped when nothing is selected, so the field keeps its last text.
				if((selectedValue = self.extensionList.getSelectedValue()) != null)
					self.extensionField.setText((String) selectedValue);
			}
		});
	}
	/**
	 * Copies the model's entries and sorts the copy, so entries added out of order come back
	 * sorted; the elements must be mutually comparable.
	 */
	public final List getExtensions(){
		List extensions = new ArrayList(extensionList.getModel().getSize());
		for(int i = 0; i < extensionList.getModel().getSize(); i++){
			extensions.add(extensionList.getModel().getElementAt(i));
		}
		Collections.sort(extensions);
		return extensions;
	}
	
	/**
	 * List model over the backing list. It is sorted only when constructed; after that, additions
	 * go to the end and fire an interval-added event for that last index.
	 */
	final class SortedListModel extends AbstractListModel{
		private List items = null;
		public SortedListModel(List list){
			Collections.sort(list);
			items = list;
		}
		
		public final Object getElementAt(int i){
			return items.get(i);
		}
		
		public final void addItem(Object obj) {
			items.add(obj);
			fireIntervalAdded(this, items.size() - 1, items.size() - 1);
		}
		
		public final void removeItem(int index) {
			// Indexes at or beyond the size are ignored and fire no event.
			if(index < items.size()){
				items.remove(index);
				fireIntervalRemoved(this, index, index);
			}
		}
		
		public final int getSize() {
			return items.size();
		}
	}

}
