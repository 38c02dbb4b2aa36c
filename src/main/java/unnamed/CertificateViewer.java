/*
 * Builds a modal dialog for one X.509 certificate with two tabs: a text summary and a table of its
 * fields and extensions, opening on the tab given. describe and extensionText are static so other
 * code can use them without a dialog, as CertificatePanel does with describe. Extensions are
 * listed in OID order and shown decoded when a parser exists for them, else as hex.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

/**
 * Shows a certificate: its general facts and each field and extension.
 */
public class CertificateViewer extends JDialog {
	private static final long serialVersionUID = 1L;

	public CertificateViewer(Window owner, X509Certificate certificate, int tab) {
		super(owner, Translations.getMessage("Certificate Viewer"), ModalityType.APPLICATION_MODAL);
		JTabbedPane tabs = new JTabbedPane();
		JTextArea general = new JTextArea(describe(certificate));
		general.setEditable(false);
		tabs.addTab(Translations.getMessage("General"), new JScrollPane(general));
		DefaultTableModel model = new DefaultTableModel(new Object[] { Translations.getMessage("Field"),
				Translations.getMessage("Value") }, 0);
		// getVersion gives 3 for a version 3 certificate, shown as "V3".
		model.addRow(new Object[] { "Version", "V" + certificate.getVersion() });
		// Base-16 digits without padding, e.g. serial 255 shows as "ff".
		model.addRow(new Object[] { "Serial Number", certificate.getSerialNumber().toString(16) });
		model.addRow(new Object[] { "Signature Algorithm", certificate.getSigAlgName() });
		model.addRow(new Object[] { "Public Key", certificate.getPublicKey().getAlgorithm() });
		// The TreeSet merges critical and non-critical OIDs and sorts them as strings; both
		// getters give null when there are no extensions, hence the checks.
		Set<String> oids = new TreeSet<String>();
		if (certificate.getCriticalExtensionOIDs() != null) {
			oids.addAll(certificate.getCriticalExtensionOIDs());
		}
		if (certificate.getNonCriticalExtensionOIDs() != null) {
			oids.addAll(certificate.getNonCriticalExtensionOIDs());
		}
		for (String oid : oids) {
			// The dotted OID is shown when no name is known.
			String name = OidNameLookup.lookup(oid);
			model.addRow(new Object[] { name == null ? oid : name, extensionText(oid, certificate.getExtensionValue(oid)) });
		}
		tabs.addTab(Translations.getMessage("Details"), new JScrollPane(new JTable(model)));
		// tab must be 0 or 1; JTabbedPane throws IndexOutOfBoundsException for any other index.
		tabs.setSelectedIndex(tab);
		getContentPane().add(tabs, BorderLayout.CENTER);
		setSize(new Dimension(560, 420));
		setLocationRelativeTo(owner);
	}

	/**
	 * Subject, issuer, validity and fingerprints.
	 */
	static String describe(X509Certificate certificate) {
		StringBuilder sb = new StringBuilder();
		sb.append("Issued To: ").append(certificate.getSubjectX500Principal().getName()).append('\n');
		sb.append("Issued By: ").append(certificate.getIssuerX500Principal().getName()).append('\n');
		// Dates are appended with Date.toString rather than the program's date format.
		sb.append("Valid From: ").append(certificate.getNotBefore()).append('\n');
		sb.append("Valid Until: ").append(certificate.getNotAfter()).append('\n');
		// One try covers both fingerprints, so a failure puts the exception message in their place
		// and the summary is still returned.
		try {
			sb.append("SHA-1 Fingerprint: ").append(fingerprint("SHA-1", certificate)).append('\n');
			sb.append("SHA-256 Fingerprint: ").append(fingerprint("SHA-256", certificate)).append('\n');
		} catch (Exception e) {
			sb.append(e.getMessage()).append('\n');
		}
		return sb.toString();
	}

	private static String fingerprint(String algorithm, X509Certificate certificate) throws Exception {
		return DelimitedParser.toDelimitedHex(MessageDigest.getInstance(algorithm).digest(certificate.getEncoded()), 1);
	}

	/**
	 * The readable value of an extension where the program knows its form, else its bytes in hex.
	 */
	static String extensionText(String oid, byte[] encoded) {
		ExtensionValue value = null;
		// Only three extension OIDs get a parser; the rest fall through to hex.
		if ("2.5.29.37".equals(oid)) {
			value = new ExtendedKeyUsageValue();
		} else if ("2.5.29.33".equals(oid)) {
			value = new PolicyMappingsValue();
		} else if ("2.5.29.14".equals(oid)) {
			value = new SubjectKeyIdValue();
		}
		if (value != null) {
			// A parse failure drops to the hex output below instead of breaking the dialog.
			try {
				value.parse(DerValue.ofExtension(encoded));
				return String.valueOf(value);
			} catch (Exception e) {
				// shown as bytes below
			}
		}
		return DelimitedParser.toDelimitedHex(encoded, 1);
	}
}
