/*
 * Modal dialog with no owner frame that shows a crash report: a request to send it to the given
 * address, an empty problem description section, and the full stack trace of the given exception.
 * The constructor calls initComponents first because it then fills the report text area that call
 * creates. After that it sets a fixed size and centres the dialog. Closing the window or pressing
 * Close disposes the dialog.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

/**
 * Dialog showing a crash report with the stack trace of the given exception
 */
public final class CrashReportDialog extends JDialog {

	private JLabel contentLabel;
	private JButton closeButton;
	private JScrollPane scrollPane;
	private JLabel titleLabel;
	private JTextArea reportTextArea;
	private JPanel contentPanel;
	private JPanel buttonPanel;
	private WrappedTextArea descriptionArea;
	private JSeparator separator;
	private JPanel headerPanel;
	
	private final String recipientEmail;
	private final Exception exception;

	public CrashReportDialog(String recipientEmail, Exception exception) {
		// Casting null to Frame selects the JDialog(Frame, String, boolean) constructor, so the
		// dialog is modal while having no parent window.
		super((Frame)null, "Crash Report", true);
		this.recipientEmail = recipientEmail;
		this.exception = exception;
		
		initComponents();
		
		StringBuilder buffer = new StringBuilder();
		buffer.append("Please send this report to ").append(this.recipientEmail).append(".\n");
		buffer.append("\n");
		buffer.append("Problem description:\n");
		buffer.append("\n");
		
		StringWriter stringWriter = new StringWriter();
		// printStackTrace writes into the StringWriter through this PrintWriter, which turns the
		// trace, including any chained causes, into text.
		PrintWriter writer = new PrintWriter(stringWriter);
		this.exception.printStackTrace(writer);
		
		
		buffer.append("Crash log: \n");
		buffer.append(stringWriter.toString());
		this.reportTextArea.setText(buffer.toString());
		// Putting the caret at 0 keeps the scroll view at the top of the report instead of at the
		// end of the trace.
		this.reportTextArea.setCaretPosition(0);
		// This comes after the pack in initComponents, so the fixed 400 by 400 size replaces the
		// packed size.
		this.setSize(400, 400);
		
		DialogUtils.center(this);
	}
	
                        
    /**
     * Builds the content pane as a BorderLayout: the header (title, description, separator) goes
     * north, the labelled scrollable report goes in the centre, and the Close button panel goes
     * south.
     */
    private void initComponents() {
    	headerPanel = new JPanel();
        titleLabel = new JLabel();
        descriptionArea = new WrappedTextArea();
        separator = new JSeparator();
        contentPanel = new JPanel();
        contentLabel = new JLabel();
        scrollPane = new JScrollPane();
        reportTextArea = new JTextArea();
        buttonPanel = new JPanel();
        closeButton = new JButton();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                
        headerPanel.setLayout(new BorderLayout());

        // Style 1 is Font.BOLD, so the title is bold 13 point text.
        titleLabel.setFont(new Font("Lucida Grande", 1, 13));
        titleLabel.setText("Crash Report");
        headerPanel.add(titleLabel, BorderLayout.NORTH);
        descriptionArea.setColumns(20);
        descriptionArea.setRows(4);
        descriptionArea.setText("We detected that the application has unexpectedly quit. " +
               "We'd like to use this crash report to help find a future solution to this problem.");
        headerPanel.add(descriptionArea, BorderLayout.CENTER);

        headerPanel.add(separator, BorderLayout.SOUTH);

        getContentPane().add(headerPanel, BorderLayout.NORTH);

        contentPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        contentPanel.setLayout(new BorderLayout());

        contentLabel.setText("Report Content");
        contentLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        contentPanel.add(contentLabel, BorderLayout.PAGE_START);
        scrollPane.setViewportView(reportTextArea);
        contentPanel.add(scrollPane, BorderLayout.CENTER);

        getContentPane().add(contentPanel, BorderLayout.CENTER);

        closeButton.setText("Close");
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The dialog disposes itself here, so the Close button and the window close
                // operation end it the same way.
                CrashReportDialog.this.dispose();
            }
        });
        buttonPanel.add(closeButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        
        this.pack();
    }
}
