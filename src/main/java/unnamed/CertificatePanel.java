package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Shows a server certificate that is not trusted yet and asks whether to trust it.
 */
public class CertificatePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Answers of {@link #confirm}. */
	public static final int ACCEPT_ONCE = 0;
	public static final int ACCEPT_ALWAYS = 1;
	public static final int REJECT = 2;

	Window owner;

	CertificateViewer viewer;

	public CertificatePanel(Window owner, X509Certificate certificate, String message) {
		super(new BorderLayout(8, 8));
		this.owner = owner;
		add(new JLabel(message), BorderLayout.NORTH);
		JTextArea text = new JTextArea(CertificateViewer.describe(certificate));
		text.setEditable(false);
		add(text, BorderLayout.CENTER);
		JButton viewButton = new JButton(Translations.getMessage("View Certificate"));
		viewButton.addActionListener(new ViewListener(this, certificate));
		JPanel buttons = new JPanel();
		buttons.add(viewButton);
		add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Asks whether to trust the certificate: {@link #ACCEPT_ONCE}, {@link #ACCEPT_ALWAYS}, or {@link #REJECT}
	 * (also when the dialog is closed).
	 */
	public static int confirm(Window owner, X509Certificate certificate, String message) {
		CertificatePanel panel = new CertificatePanel(owner, certificate, message);
		// The labels follow the order of the answer constants: index 0 is ACCEPT_ONCE, 1 is
		// ACCEPT_ALWAYS, 2 is REJECT. The return loop below depends on this order.
		String[] labels = { "Accept Once", "Accept Always", "Reject" };
		JButton[] buttons = new JButton[labels.length];
		for (int i = 0; i < labels.length; i++) {
			buttons[i] = new JButton(Translations.getMessage(labels[i]));
			buttons[i].addActionListener(new OptionListener(panel));
		}
		JOptionPane pane = new JOptionPane(panel, JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
				buttons, buttons[REJECT]);
		JDialog dialog = pane.createDialog(owner, Translations.getMessage("Untrusted Certificate"));
		dialog.setVisible(true);
		// The dialog is modal, so setVisible returns only after a button is pressed or the window
		// is closed. The pane's value is read after that.
		dialog.dispose();
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] == pane.getValue()) {
				return i;
			}
		}
		// Closing the window leaves a value that matches no button, so the answer is REJECT.
		return REJECT;
	}

	/**
	 * Opens a certificate viewer for the given certificate.
	 */
	static final class ViewListener implements ActionListener
	{

		/** The certificate. */
		private X509Certificate certificate;

		/** The outer. */
		private CertificatePanel outer;

		/**
		 * Instantiates the listener.
		 * 
		 * @param certificatepanel the certificatepanel
		 * @param x509certificate the x509certificate
		 */
		ViewListener(CertificatePanel certificatepanel, X509Certificate x509certificate)
		{
			outer = certificatepanel;
			certificate = x509certificate;
		}

		public final void actionPerformed(ActionEvent actionevent)
		{
			// Each click opens a new viewer on its first tab and keeps it in outer.viewer.
			outer.viewer = new CertificateViewer(outer.owner, certificate, 0);
			outer.viewer.setVisible(true);
		}
	}

	/**
	 * Sets the pressed button as the value of the enclosing option pane.
	 */
	static final class OptionListener implements ActionListener
	{

		/**
		 * Instantiates the listener.
		 * 
		 * @param certificatepanel the certificatepanel
		 */
		OptionListener(CertificatePanel certificatepanel)
		{
		}

		public final void actionPerformed(ActionEvent actionevent)
		{
			Component component = (Component)actionevent.getSource();
			// Relies on the button sitting in a panel directly inside the JOptionPane. A different
			// nesting throws ClassCastException.
			JOptionPane joptionpane = (JOptionPane)component.getParent().getParent();
			// Setting the value closes the dialog that createDialog made, and confirm then reads
			// that value.
			joptionpane.setValue(component);
		}
	}
}
