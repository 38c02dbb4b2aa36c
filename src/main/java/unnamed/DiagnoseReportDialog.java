/*
 * Builds a diagnose report once, when the modal dialog is constructed, from the program title and
 * version, the licence state, selected Java and system properties, runtime memory, a few global
 * options and the tail of the log pane. The report sits in an editable text area under a short
 * instruction, so the user can type a problem description into it. Save and Copy both read the
 * area's current text, so those edits are kept. A failed save is logged and shown in an error
 * message box.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Help > Send Diagnose Report: a report of the program, Java and system
 * settings and the recent log messages, with room for a problem description.
 * It is saved as a text file in the reports folder (or copied) to be sent to
 * the support.
 */
public class DiagnoseReportDialog extends JDialog
{
	private static Log log = LogFactory.getLog(DiagnoseReportDialog.class);

	/** Number of log lines put into the report. */
	public static final int LOG_LINES = 200;

	/**
	 * The single holder of the report text; it is filled by createReport in the constructor and
	 * never rebuilt.
	 */
	private final JTextArea reportArea = new JTextArea(24, 72);

	/** The file of the last saved report, null before saving. */
	public File savedFile = null;

	public DiagnoseReportDialog(JFrame parent)
	{
		// The true flag makes the dialog modal, so showing it blocks input to the parent until it
		// is closed.
		super(parent, Translations.getMessage("Send Diagnose Report"), true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		WrappedTextArea description = new WrappedTextArea();
		description.setText(Translations.getMessage("Describe the problem at the top of the report, save it and send the file to the support."));
		description.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		getContentPane().add(description, BorderLayout.NORTH);

		reportArea.setText(createReport());
		// Scrolls the view to the top, where the problem description goes.
		reportArea.setCaretPosition(0);
		getContentPane().add(new JScrollPane(reportArea), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton saveButton = new JButton(Translations.getMessage("Save"));
		saveButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// A missing reports folder also arrives here as an IOException and is shown
					// like any write failure.
					File file = save();
					JOptionPane.showMessageDialog(DiagnoseReportDialog.this, Translations.getMessage("The report was saved to")
						+ ":\n" + file.getAbsolutePath(), Translations.getMessage("Send Diagnose Report"),
						JOptionPane.INFORMATION_MESSAGE);
				}
				catch (IOException x)
				{
					log.error("Failed to save the diagnose report", x);
					JOptionPane.showMessageDialog(DiagnoseReportDialog.this, x.getMessage(), Translations.getMessage("Error"),
						JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		JButton copyButton = new JButton(Translations.getMessage("Copy"));
		copyButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				StringSelection text = new StringSelection(reportArea.getText());
				// The selection serves as both the contents and its own clipboard owner.
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(text, text);
			}
		});
		JButton closeButton = new JButton(Translations.getMessage("Close"));
		closeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		buttons.add(saveButton);
		buttons.add(copyButton);
		buttons.add(closeButton);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		pack();
		// Centring runs after pack so the dialog's final size is known.
		DialogUtils.center(parent, this);
	}

	/**
	 * Writes the report text to a new file in the reports folder.
	 */
	public final File save() throws IOException
	{
		File dir = AppPaths.getReportsDir();
		if (dir == null)
			throw new IOException(Translations.getMessage("No reports folder"));
		// The stamp uses local time to the second, so saving twice within one second gives the
		// same name.
		String name = "diagnose-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".txt";
		File file = new File(dir, name);
		// Files.write with no options creates the file or truncates an existing one, so an earlier
		// report of the same name is replaced.
		Files.write(file.toPath(), reportArea.getText().getBytes(StandardCharsets.UTF_8));
		// Set only after a successful write; a failed save leaves the previous value.
		savedFile = file;
		return file;
	}

	/**
	 * The report: program, licence state, Java, system, folders and the recent log.
	 */
	public static String createReport()
	{
		String nl = System.getProperty("line.separator", "\n");
		StringBuilder b = new StringBuilder();
		// Two empty lines after the heading leave room for the user's text above the generated
		// part.
		b.append("Problem description:").append(nl).append(nl).append(nl);
		b.append("---- Diagnose report ").append(new Date()).append(nl);
		AppResources resources = AppResources.getInstance();
		b.append("Program: ").append(resources.getAppTitle()).append(" ").append(UpdateChecker.CURRENT_VERSION).append(nl);
		LicenseInfo license = LicenseInfo.getInstance();
		b.append("Registered: ").append(license.registered).append(nl);
		for (String key : new String[] { "java.version", "java.vendor", "java.vm.name", "os.name", "os.version",
			"os.arch", "user.language", "file.encoding" })
		{
			b.append(key).append(": ").append(System.getProperty(key)).append(nl);
		}
		Runtime runtime = Runtime.getRuntime();
		// Sizes are in KiB by integer division; for example, 5,000,000 bytes used shows as 4882 K.
		b.append("Memory: ").append((runtime.totalMemory() - runtime.freeMemory()) / 1024).append(" K used, ")
			.append(runtime.totalMemory() / 1024).append(" K allocated, ").append(runtime.maxMemory() / 1024)
			.append(" K max").append(nl);
		b.append("Processors: ").append(runtime.availableProcessors()).append(nl);
		b.append("Config folder: ").append(AppPaths.getConfigDir()).append(nl);
		GlobalOptions options = GlobalOptions.getInstance();
		b.append("Threads: ").append(options.getConcurrentConnections()).append(nl);
		b.append("Default proxy: ").append(options.getDefaultProxyName()).append(nl);
		b.append(nl).append("---- Recent log").append(nl);
		// Without a log pane, the section keeps its heading but has no lines.
		if (resources.logPane != null)
		{
			String text = resources.logPane.getText();
			// Matches both CRLF and LF endings; split drops trailing empty lines.
			String[] lines = text.split("\r?\n");
			// Starts LOG_LINES from the end: with 350 lines it starts at 150; with 50 lines
			// Math.max gives 0 and every line is copied.
			for (int i = Math.max(0, lines.length - LOG_LINES); i < lines.length; i++)
				b.append(lines[i]).append(nl);
		}
		return b.toString();
	}
}
