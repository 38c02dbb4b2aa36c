/*
 * Loads a key store file into memory, shows its entries sorted by alias in a read-only table, and
 * lets the user import, view or delete them. Each change is made on the in-memory store, written
 * back to the same file with the same password, and only then is the table rebuilt. The aliases
 * list mirrors the table rows in order, so a selected row number maps to its alias. When loading
 * fails, keyStore stays null and every action returns without doing anything. The trust store
 * confirms each certificate one by one; the key-pair store copies every key entry of a PKCS#12
 * file under a free alias.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Security > Trusted Servers and CAs / Client Certificates: lists the entries
 * of a key store file (JKS) and imports, shows and deletes them. The trust
 * store takes X.509 certificates (PEM or DER); the client store
 * ({@code create} true) takes key pairs from PKCS#12 files.
 */
public class CertificateManagerDialog extends JDialog
{
	private static Log log = LogFactory.getLog(CertificateManagerDialog.class);

	private final String storePath;
	private final char[] password;
	private final String storeType;
	private final boolean keyPairs;
	/**
	 * Set only when load succeeds, so null here also means the pending chain is not offered.
	 */
	private KeyStore keyStore = null;

	/**
	 * Rows are only ever replaced by refresh, so cells are read-only.
	 */
	private final DefaultTableModel tableModel = new DefaultTableModel(new Object[] {
		Translations.getMessage("Alias"), Translations.getMessage("Subject"), Translations.getMessage("Issuer"),
		Translations.getMessage("Expires") }, 0)
	{
		@Override
		public boolean isCellEditable(int row, int column)
		{
			return false;
		}
	};
	private final JTable table = new JTable(tableModel);
	/**
	 * Filled in the same loop as the table rows, so index i holds the alias of row i; viewSelected
	 * and deleteSelected rely on this to turn a selected row into an alias.
	 */
	private final List<String> aliases = new ArrayList<String>();

	/**
	 * @param props not used
	 * @param storePath the key store file; an empty store is made when it is missing
	 * @param create true for the store of the user's own key pairs, false for trusted certificates
	 * @param pending a certificate chain to offer for trusting (e.g. of a server), or null
	 */
	public CertificateManagerDialog(JFrame parent, Properties props, String storePath, char[] password, String storeType,
		String title, boolean create, X509Certificate[] pending)
	{
		super(parent, title, true);
		this.storePath = storePath;
		this.password = password;
		// A null type falls back to AppPaths.KEYSTORE_TYPE.
		this.storeType = storeType == null ? AppPaths.KEYSTORE_TYPE : storeType;
		this.keyPairs = create;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(createButton(keyPairs ? "Import Key Pair" : "Import Certificate", new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (keyPairs)
					importKeyPair();
				else
					importCertificate();
			}
		}));
		buttons.add(createButton("View", new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				viewSelected();
			}
		}));
		buttons.add(createButton("Delete", new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				deleteSelected();
			}
		}));
		buttons.add(createButton("Close", new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		}));
		getContentPane().add(buttons, BorderLayout.SOUTH);

		// The store must be loaded before the pending chain is offered, because offerCertificates
		// reads and changes keyStore.
		load();
		pack();
		DialogUtils.center(parent, this);
		// The prompts for the pending chain appear after the dialog is sized and centred, and only
		// when the store opened.
		if (pending != null && pending.length > 0 && keyStore != null)
			offerCertificates(java.util.Arrays.asList(pending));
	}

	private static JButton createButton(String name, ActionListener listener)
	{
		JButton button = new JButton(Translations.getMessage(name));
		button.addActionListener(listener);
		return button;
	}

	/**
	 * Loads the store (an empty one when the file does not exist yet).
	 */
	private void load()
	{
		try
		{
			KeyStore store = KeyStore.getInstance(storeType);
			File file = new File(storePath);
			// A missing or zero-length file counts as a new store: load(null, password) gives an
			// empty store of that type, and the file is written on the first save.
			if (file.isFile() && file.length() > 0)
			{
				try (InputStream in = new FileInputStream(file))
				{
					store.load(in, password);
				}
			}
			else
			{
				store.load(null, password);
			}
			keyStore = store;
		}
		catch (Exception e)
		{
			log.error("Failed to open " + storePath, e);
			JOptionPane.showMessageDialog(getOwner(), Translations.getMessage("Failed to open the key store") + " "
				+ storePath + ":\n" + e.getMessage(), Translations.getMessage("Error"), JOptionPane.ERROR_MESSAGE);
		}
		// Runs after a failure too, leaving the table empty.
		refresh();
	}

	/**
	 * Overwrites the whole file with the in-memory store; returns false after reporting the error,
	 * and callers then skip refresh.
	 */
	private boolean save()
	{
		try (OutputStream out = new FileOutputStream(storePath))
		{
			keyStore.store(out, password);
			return true;
		}
		catch (Exception e)
		{
			log.error("Failed to save " + storePath, e);
			JOptionPane.showMessageDialog(this, Translations.getMessage("Failed to save the key store") + ":\n"
				+ e.getMessage(), Translations.getMessage("Error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	private void refresh()
	{
		// Clearing the model and aliases together keeps them in step, even when keyStore is null.
		tableModel.setRowCount(0);
		aliases.clear();
		if (keyStore == null)
			return;
		try
		{
			List<String> names = Collections.list(keyStore.aliases());
			// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
			Collections.sort(names);
			for (String alias : names)
			{
				Certificate cert = keyStore.getCertificate(alias);
				String subject = "";
				String issuer = "";
				String expires = "";
				// Entries without an X.509 certificate still get a row, with empty subject, issuer
				// and expiry.
				if (cert instanceof X509Certificate)
				{
					X509Certificate x = (X509Certificate) cert;
					subject = x.getSubjectX500Principal().getName();
					issuer = x.getIssuerX500Principal().getName();
					expires = GlobalOptions.getInstance().getDateFormat().format(x.getNotAfter());
				}
				aliases.add(alias);
				tableModel.addRow(new Object[] { alias, subject, issuer, expires });
			}
		}
		catch (Exception e)
		{
			// An exception ends the loop; rows added so far stay and still match aliases.
			log.error(e.getMessage(), e);
		}
	}

	private File chooseFile()
	{
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getSelectedFile();
	}

	/**
	 * Imports the X.509 certificates of a PEM or DER file as trusted entries.
	 */
	private void importCertificate()
	{
		if (keyStore == null)
			return;
		File file = chooseFile();
		if (file == null)
			return;
		try (InputStream in = new FileInputStream(file))
		{
			// generateCertificates reads every certificate in the stream, so a PEM file holding
			// several certificates works as well as a single DER one.
			Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
			List<X509Certificate> list = new ArrayList<X509Certificate>();
			for (Certificate cert : certs)
			{
				if (cert instanceof X509Certificate)
					list.add((X509Certificate) cert);
			}
			// Thrown into the catch below so an empty file is reported with the same error dialog.
			if (list.isEmpty())
				throw new IllegalArgumentException(Translations.getMessage("No certificate found in") + " " + file.getName());
			offerCertificates(list);
		}
		catch (Exception e)
		{
			log.error("Failed to import " + file, e);
			JOptionPane.showMessageDialog(this, Translations.getMessage("Failed to import the certificate") + ":\n"
				+ e.getMessage(), Translations.getMessage("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Asks for each certificate whether to trust it, and stores the trusted ones.
	 */
	private void offerCertificates(List<X509Certificate> certs)
	{
		boolean changed = false;
		for (X509Certificate cert : certs)
		{
			try
			{
				// A non-null alias means an equal certificate is already stored, so it is skipped
				// without asking.
				if (keyStore.getCertificateAlias(cert) != null)
					continue;
				int answer = JOptionPane.showConfirmDialog(this, Translations.getMessage("Trust this certificate?") + "\n\n"
					+ describe(cert), Translations.getMessage("Confirm"), JOptionPane.YES_NO_OPTION);
				if (answer != JOptionPane.YES_OPTION)
					continue;
				// The alias comes from the subject's common name, made unique against existing
				// entries.
				keyStore.setCertificateEntry(uniqueAlias(aliasOf(cert)), cert);
				changed = true;
			}
			catch (Exception e)
			{
				// One failing certificate is logged and the loop goes on with the next.
				log.error(e.getMessage(), e);
			}
		}
		// The file is written once for the whole batch, and only when at least one certificate was
		// added.
		if (changed && save())
			refresh();
	}

	/**
	 * Imports the key pairs of a PKCS#12 file.
	 */
	private void importKeyPair()
	{
		if (keyStore == null)
			return;
		File file = chooseFile();
		if (file == null)
			return;
		JPasswordField passwordField = new JPasswordField(20);
		if (JOptionPane.showConfirmDialog(this, new Object[] { Translations.getMessage("Password of") + " " + file.getName(),
			passwordField }, Translations.getMessage("Import Key Pair"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		char[] filePassword = passwordField.getPassword();
		try (InputStream in = new FileInputStream(file))
		{
			// The typed password opens the PKCS#12 file and is reused below to read each key.
			KeyStore source = KeyStore.getInstance("PKCS12");
			source.load(in, filePassword);
			int count = 0;
			for (Enumeration<String> e = source.aliases(); e.hasMoreElements();)
			{
				String alias = e.nextElement();
				// Entries holding only certificates are skipped; only key entries are copied.
				if (!source.isKeyEntry(alias))
					continue;
				Key key = source.getKey(alias, filePassword);
				Certificate[] chain = source.getCertificateChain(alias);
				String name = alias;
				if (chain != null && chain.length > 0 && chain[0] instanceof X509Certificate)
					name = aliasOf((X509Certificate) chain[0]);
				// The key is stored under the key store's own password, not the PKCS#12 one.
				keyStore.setKeyEntry(uniqueAlias(name), key, password, chain);
				count++;
			}
			// With no key entry found, nothing was added, so the error skips save and is reported
			// by the catch below.
			if (count == 0)
				throw new IllegalArgumentException(Translations.getMessage("No key pair found in") + " " + file.getName());
			if (save())
				refresh();
		}
		catch (Exception e)
		{
			log.error("Failed to import " + file, e);
			JOptionPane.showMessageDialog(this, Translations.getMessage("Failed to import the key pair") + ":\n"
				+ e.getMessage(), Translations.getMessage("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	private void viewSelected()
	{
		int row = table.getSelectedRow();
		if (row < 0 || keyStore == null)
			return;
		try
		{
			String alias = aliases.get(row);
			// Trusted-certificate entries have no chain and give null, so the single certificate
			// is wrapped into a one-element array.
			Certificate[] chain = keyStore.getCertificateChain(alias);
			if (chain == null)
				chain = new Certificate[] { keyStore.getCertificate(alias) };
			StringBuilder text = new StringBuilder();
			for (Certificate cert : chain)
			{
				if (cert instanceof X509Certificate)
					text.append(describe((X509Certificate) cert)).append("\n\n");
			}
			JTextArea area = new JTextArea(text.toString(), 14, 60);
			area.setEditable(false);
			JOptionPane.showMessageDialog(this, new JScrollPane(area), alias, JOptionPane.INFORMATION_MESSAGE);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	private void deleteSelected()
	{
		int row = table.getSelectedRow();
		if (row < 0 || keyStore == null)
			return;
		String alias = aliases.get(row);
		if (JOptionPane.showConfirmDialog(this, Translations.getMessage("Delete") + " " + alias + "?",
			Translations.getMessage("Confirm"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		try
		{
			// Removed in memory first; if save fails the table is not refreshed.
			keyStore.deleteEntry(alias);
			if (save())
				refresh();
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	private static String describe(X509Certificate cert) throws Exception
	{
		return Translations.getMessage("Subject") + ": " + cert.getSubjectX500Principal().getName() + "\n"
			+ Translations.getMessage("Issuer") + ": " + cert.getIssuerX500Principal().getName() + "\n"
			+ Translations.getMessage("Valid from") + ": " + GlobalOptions.getInstance().getDateFormat().format(cert.getNotBefore()) + "\n"
			+ Translations.getMessage("Valid until") + ": " + GlobalOptions.getInstance().getDateFormat().format(cert.getNotAfter()) + "\n"
			+ "SHA-256: " + fingerprint(cert);
	}

	private static String fingerprint(X509Certificate cert) throws Exception
	{
		// The hash covers the DER encoding; its 32 bytes become 32 pairs of uppercase hex digits
		// joined by 31 colons, e.g. "0A:FF:...".
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < digest.length; i++)
		{
			if (i > 0)
				text.append(':');
			text.append(String.format("%02X", digest[i] & 0xFF));
		}
		return text.toString();
	}

	/**
	 * The common name of the subject, else the whole subject, as an alias.
	 */
	private static String aliasOf(X509Certificate cert)
	{
		String subject = cert.getSubjectX500Principal().getName();
		// getName gives the RFC 2253 form, so "CN=Example Server,O=Org" yields "example server";
		// without a CN part the whole subject is lower-cased.
		for (String part : subject.split(","))
		{
			part = part.trim();
			if (part.startsWith("CN="))
				return part.substring(3).toLowerCase();
		}
		return subject.toLowerCase();
	}

	private String uniqueAlias(String alias) throws Exception
	{
		String name = alias;
		// If "example" is taken, "example (2)", then "example (3)" and so on are tried until one
		// is free.
		for (int i = 2; keyStore.containsAlias(name); i++)
			name = alias + " (" + i + ")";
		return name;
	}
}
