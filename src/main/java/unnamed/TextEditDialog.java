/*
 * A modal dialog edits a text in a scrollable area. The text field starts as the given value and
 * is replaced with the area's contents only when OK is pressed; Cancel or closing the window
 * leaves it as it was, so callers read it once the dialog returns. An optional extra button puts
 * the default text into the area, and is hidden when its label is null or empty.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A dialog for modifying a short text.
 * 
 * 
 */
public final class TextEditDialog extends JDialog {
	/**
	 * Package-visible so the caller can read the result after the modal dialog is disposed.
	 */
	String text = null;
	private String defaultText = null;
	private String extraButtonLabel = null;

	// Variables declaration - do not modify
	private JButton okButton;
	private JButton cancelButton;
	private JButton extraButton;

	private JLabel contentLabel;
	private JPanel buttonPanel;
	private JPanel labelPanel;
	private JPanel mainPanel;
	private JScrollPane scrollPane;
	private JTextArea textArea;

	/**
	 * Create a new text edit dialog.
	 * @param parent a reference to another dialog
	 * @param title the title of the dialog
	 * @param value the value to edit
	 * @param defaultValue the default value to set on request
	 * @param extraButtonLabel additional button name
	 */
	public TextEditDialog(final Dialog parent, final String title, final String value, final String defaultValue, final String extraButtonLabel) {
		// The true flag makes the dialog modal, so showing it blocks the caller until dispose.
		super(parent, title, true);
		this.text = value;
		this.defaultText = defaultValue;
		this.extraButtonLabel = extraButtonLabel;

		mainPanel = new JPanel();
		scrollPane = new JScrollPane();
		textArea = new JTextArea();
		labelPanel = new JPanel();
		contentLabel = new JLabel();
		buttonPanel = new JPanel();
		extraButton = new JButton();
		okButton = new JButton();
		cancelButton = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
		mainPanel.setLayout(new BorderLayout());

		scrollPane.setPreferredSize(new Dimension(320, 180));
		textArea.setColumns(20);
		textArea.setRows(5);
		scrollPane.setViewportView(textArea);

		mainPanel.add(scrollPane, BorderLayout.CENTER);

		labelPanel.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
		labelPanel.setLayout(new BorderLayout());

		final ResourceBundle rb =
		        ResourceBundle.getBundle("resources/bundle/strings"); //$NON-NLS-1$

		contentLabel.setText(rb.getString("Content")); //$NON-NLS-1$
		labelPanel.add(contentLabel, BorderLayout.CENTER);

		mainPanel.add(labelPanel, BorderLayout.PAGE_START);

		getContentPane().add(mainPanel, BorderLayout.CENTER);

		buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 1, 6, 1));

		extraButton.setText(this.extraButtonLabel);
		extraButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				// Only fills the area; the default reaches text only if OK is pressed afterwards.
				textArea.setText(defaultText);
			}
		});
		buttonPanel.add(extraButton);

		okButton.setText(rb.getString("ok")); //$NON-NLS-1$
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				// Read before dispose so the stored result is the area's final contents.
				text = textArea.getText();
				dispose();
			}
		});
		buttonPanel.add(okButton);

		cancelButton.setText(rb.getString("cancel")); //$NON-NLS-1$
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				dispose();
			}
		});
		buttonPanel.add(cancelButton);

		getContentPane().add(buttonPanel, BorderLayout.PAGE_END);

		// Lays out from preferred sizes; the fixed 500 by 320 size set below replaces the packed
		// size.
		pack();

		// The area is filled after the buttons are built, from the value stored at the start of
		// the constructor.
		textArea.setText(text);
		// The button is still added to the panel; hiding it keeps OK and Cancel as the only
		// visible buttons.
		if (this.extraButtonLabel == null || this.extraButtonLabel.equals("")) { //$NON-NLS-1$
			extraButton.setVisible(false);
		}

		setSize(500, 320);
		// Centring runs after setSize so it uses the final 500 by 320 size rather than the packed
		// one.
		DialogUtils.center(parent, this);
	}
}
