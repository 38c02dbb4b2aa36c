package unnamed;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jets3t.service.CloudFrontService;
import org.jets3t.service.CloudFrontServiceException;
import org.jets3t.service.model.cloudfront.Distribution;
import org.jets3t.service.model.cloudfront.DistributionConfig;
import org.jets3t.service.model.cloudfront.StreamingDistribution;
import org.jets3t.service.model.cloudfront.StreamingDistributionConfig;
import org.jets3t.service.utils.ServiceUtils;

/**
 * Expects a non-empty entries list: the constructor, updateControls, generate and the loader
 * thread all read index 0, and that first entry decides the site, the session and the
 * distributions used for every entry.
 */
public class UrlGeneratorDialog extends JDialog {
	private static Log log = LogFactory.getLog(UrlGeneratorDialog.class);

	/**
	 * Protocol codes that generate picks from the selected radio, with FTP as the fallback when
	 * none is selected; buildUrl handles only HTTP, HTTPS and RTMP and returns null for the rest.
	 */
	public static final int FTP = 0;
	public static final int HTTP = 1;
	public static final int HTTPS = 2;
	public static final int RTMP = 3;
	public static final int HTML = 4;
	public static final int PATH = 5;

	/**
	 * Prefixes put in front of combo items and matched with startsWith, so the trailing space in
	 * DOMAIN_NAME and ORIGIN is part of the match and is removed with the prefix;
	 * PRIVATE_DOMAIN_NAME has none, and the loader appends the host directly after it.
	 */
	public static String DOMAIN_NAME = "<Domain Name> ";
	public static String ORIGIN = "<Origin> ";
	public static String PRIVATE_DOMAIN_NAME = "<Private Domain>";

	/**
	 * One output line is produced per element, in list order, when its URL is not null.
	 */
	private List entries;
	/**
	 * Distribution objects for the first entry's bucket, taken from site.attributes in the
	 * constructor or listed by the loader thread, whose config pass replaces each element in
	 * place.
	 */
	private List distributions;
	/**
	 * policyCombo is filled from this model's rows in order, so a combo index equals the index
	 * into container.getPolicies() that generate reads.
	 */
	private PolicyTableModel policyModel = new PolicyTableModel();
	/**
	 * Private key bytes by key file path, so each key file is read at most once per dialog; a
	 * failed read stores nothing and is tried again on the next signing.
	 */
	private Hashtable<String, byte[]> keyCache = new Hashtable<String, byte[]>();

	/**
	 * null until loadTemplateFile has read the template file; replaced directly when the user
	 * saves an edited template.
	 */
	private String customTemplate = null;
	/**
	 * Starts null and becomes at least an empty string after the first loadDefaultTemplate call,
	 * so the bundled resource is read only once.
	 */
	private String defaultTemplate = null;

	/**
	 * Creates the URL dialog for the given entries.
	 * 
	 * @param owner the owning frame
	 * @param entries the file entries to generate URLs for
	 */
	public UrlGeneratorDialog(java.awt.Frame owner, List entries) {
		// The third argument makes the dialog modal.
		super(owner, Translations.getMessage("URL"), true);
		this.entries = entries;

		// A bucket's distributions cached under bucket + ".s3.amazonaws.com" by an earlier listing
		// are reused here; when found, DistributionLoader skips listing them again.
		FileEntry file = (FileEntry) entries.get(0);
		if (file.isRemote()) {
			Site site = (Site)file.getSite();
			if (site != null && site.isS3()) {
				String bucket = S3Session.getBucketName(file.getPath());
				if (bucket != null) {
					distributions = (List) site.attributes.get(bucket + ".s3.amazonaws.com");
				}
			}
		}

		// initComponents must run first: it creates every control the rest of the constructor
		// touches.
		initComponents();

		// All protocol radios except Path start hidden; the switch below shows those that fit the
		// site, and DistributionLoader shows RTMP and HTML only when a streaming distribution
		// exists.
		ftpRadio.setVisible(false);
		httpRadio.setVisible(false);
		httpsRadio.setVisible(false);
		rtmpRadio.setVisible(false);
		htmlRadio.setVisible(false);

		// The policy controls stay hidden until a private domain is chosen in domainCombo or
		// streamingCombo.
		setKeyControlsVisible(false);

		// Default expiration is two weeks from now
		long time = System.currentTimeMillis() + 1209600000L;
		// 1209600000 ms is 14 × 24 × 60 × 60 × 1000; the spinner's date model then steps by day
		// from this value.
		Date date = new Date(time);
		expirationSpinner.setValue(date);

		file = (FileEntry) entries.get(0);
		if (file.isRemote()) {
			Site site = (Site)file.getSite();
			// protocolType chooses which radios appear; for values outside 1 to 9 no radio is
			// shown besides Path.
			switch (site.protocolType) {
			// FTP, FTPS, SFTP and WebDAV sites
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				ftpRadio.setVisible(true);
				httpRadio.setVisible(true);
				httpsRadio.setVisible(true);
				// A non-blank site path becomes the default root directory, which generate strips
				// from the front of paths in web URLs.
				if (site.path != null && !site.path.trim().equals("")) {
					rootDirField.setText(site.path.trim());
				}
				break;
			// S3 sites
			case 8:
			case 9:
				ftpRadio.setVisible(true);
				httpRadio.setVisible(true);
				httpsRadio.setVisible(true);
				// Listing distributions goes over the network, so it runs on its own thread; the
				// constructor returns at once and the combos fill in later.
				DistributionLoader loader = new DistributionLoader();
				loader.start();
				break;
			default:
				break;
			}

			// Add a default origin
			String origin = site.getHostname();
			if (origin != null && ! origin.equals("")) {
				origin = origin.toLowerCase();
				if (origin.startsWith("ftp.")) {
					origin = "www." +origin.substring(4);
				}
				int idx = origin.indexOf(site.getPathSeparator());
				if (idx >= 0) {
					origin = origin.substring(0, idx);
				}
				originCombo.addItem(ORIGIN +origin);
			}
			// The site's CNAME goes into all three combos, so it is offered for origin, download
			// and streaming URLs alike.
			if (site.cname != null && ! site.cname.equals("")) {
				String name = DOMAIN_NAME +site.cname;
				originCombo.addItem(name);
				domainCombo.addItem(name);
				streamingCombo.addItem(name);
			}
		} else {
			// Local entries can only give paths, so Path is preselected.
			pathRadio.setSelected(true);
		}

		// updateControls ends by calling generate, so the output area is filled before the dialog
		// is shown; for S3 sites this happens before the loader has added any domain.
		updateControls();

		setSize(560, 500);
	}

	/**
	 * Returns the text after whichever of the three prefixes it starts with, or null when none
	 * matches, which tells a prefixed combo item from free text. Example: "<Domain Name> cdn.host"
	 * gives "cdn.host", while "cdn.host" alone gives null.
	 */
	private static String stripDomainPrefix(String domain) {
		String value = null;
		if (domain.startsWith(DOMAIN_NAME)) {
			value = domain.substring(DOMAIN_NAME.length());
		} else if (domain.startsWith(ORIGIN)) {
			value = domain.substring(ORIGIN.length());
		} else if (domain.startsWith(PRIVATE_DOMAIN_NAME)) {
			value = domain.substring(PRIVATE_DOMAIN_NAME.length());
		}
		return value;
	}

	/**
	 * Returns the key file's bytes, from keyCache when present, otherwise read through FileEntry
	 * and cached; on a read error it shows an error dialog and returns null, which signUrl turns
	 * into a null URL.
	 */
	private byte[] loadPrivateKey(String path) {
		byte[] keyContent = keyCache.get(path);
		if (keyContent != null) {
			return keyContent;
		}
		try {
			FileEntry file = FileEntry.fromPath(path);
			keyContent = ServiceUtils.readInputStreamToBytes(file.openInputStream());
			keyCache.put(path, keyContent);
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(),
					Translations.getMessage("Error"), JOptionPane.ERROR_MESSAGE);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(),
					Translations.getMessage("Error"), JOptionPane.ERROR_MESSAGE);
		}
		return keyContent;
	}

	private String buildUrl(int protocol, FileEntry file, String domain) {
		String value = null;
		String cname = stripDomainPrefix(domain);
		if (cname == null) {
			cname = "domain.name";
		}
		String fileKey = S3Session.getObjectKey(file.getPath());
		if (fileKey == null) {
			fileKey = "";
		}
		switch (protocol) {
		case RTMP:
			value ="rtmp://"+cname+"/cfx/st/" +fileKey;
			break;
		case HTTP:
			value = "http://"+cname+"/" +fileKey;
			break;
		case HTTPS:
			value = "https://"+cname+"/" +fileKey;
			break;
		}
		return value;
	}

	/**
	 * Signs the string passed as domain, which is a whole URL from buildUrl or, for HTML, an
	 * object key, through jets3t's CloudFrontService with the policy's key pair. A canned policy
	 * signs with just the expiry; a custom policy is first built from the resource path, the
	 * expiry and an optional CIDR. Returns null after an error dialog when the key can't be read,
	 * signing fails or the subtype is neither "Canned Policy" nor "Custom Policy".
	 */
	private String signUrl(String domain, PolicyElement policy, Date expires) {
		String value = null;
		// signed as requested: with the spaces escaped as in the generated URL
		String cname = domain.replaceAll(" ", "%20");
		if ("Canned Policy".equals(policy.getSubType())) {
			byte[] keyContent = loadPrivateKey(policy.getPrivateKeyFile());
			if (keyContent != null) {
				try {
					value = CloudFrontService.signUrlCanned(cname, policy.getKeyPairId().trim(), keyContent, expires);
				} catch (CloudFrontServiceException e) {
					JOptionPane.showMessageDialog(this, e.getMessage(),
							Translations.getMessage("Error"), JOptionPane.ERROR_MESSAGE);
				}
			}
		} else if ("Custom Policy".equals(policy.getSubType())) {
			byte[] keyContent = loadPrivateKey(policy.getPrivateKeyFile());
			if (keyContent != null) {
				try {
					String ip = policy.getLimitToIpAddressCIDR();
					// A blank CIDR is turned into null, so a policy with only spaces there gets no
					// IP limit.
					if (ip != null && ip.trim().equals("")) {
						ip = null;
					}
					String custom = CloudFrontService.buildPolicyForSignedUrl(
							policy.getResourcePath(), expires, ip, null);
					value = CloudFrontService.signUrl(cname, policy.getKeyPairId().trim(), keyContent, custom);
				} catch (CloudFrontServiceException e) {
					JOptionPane.showMessageDialog(this, e.getMessage(),
							Translations.getMessage("Error"), JOptionPane.ERROR_MESSAGE);
				}
			}
		} else {
			JOptionPane.showMessageDialog(this, Translations.getMessage("Unknown policy type"),
					Translations.getMessage("Error"), JOptionPane.ERROR_MESSAGE);
		}
		return value;
	}

	/**
	 * Rebuilds the output from the current controls: picks the protocol, opens one session when
	 * the first entry is on an S3 site, builds one URL per entry and joins the non-null ones with
	 * newlines. Entries whose URL comes out null are left out; if nothing is produced, the
	 * previous output stays. A failed session open or expiration without a date ends the method
	 * with the output unchanged.
	 */
	private void generate() {
		int protocol = FTP;
		boolean bitTorrent = bitTorrentCheck.isSelected();
		boolean enableExpiration = expirationCheck.isSelected();
		Date expires = null;
		StringBuffer buffer = new StringBuffer();

		if (ftpRadio.isSelected()) {
			protocol = FTP;
		} else if (httpRadio.isSelected()) {
			protocol = HTTP;
		} else if (httpsRadio.isSelected()) {
			protocol = HTTPS;
		} else if (rtmpRadio.isSelected()) {
			protocol = RTMP;
		} else if (htmlRadio.isSelected()) {
			protocol = HTML;
		} else if (pathRadio.isSelected()) {
			protocol = PATH;
		}

		// expires stays null unless the expiration box is checked.
		if (expirationCheck.isSelected()) {
			expires = (Date)expirationSpinner.getValue();
		}

		FileEntry file = (FileEntry) entries.get(0);
		RemoteSession session = null;
		S3Session s3Session = null;
		// The session is opened from the first entry only and reused for every entry; for an S3
		// site whose session can't be opened, generate returns with the output unchanged.
		if (file.isRemote()) {
			Site site = (Site)file.getSite();
			if (site.isS3()) {
				session = RemoteSession.open((FtpFile)file, null);
				if (session == null) {
					return;
				}
				s3Session = (S3Session)session.client;
			}
		}

		// The finally block closes the session on every exit, including the early return for a
		// missing expiry date.
		try {
			for (int i = 0; i < entries.size(); i++) {
				file = (FileEntry) entries.get(i);
				String url = null;

				if (file.isRemote()) {
					Site site = (Site)file.getSite();
					if (site.isS3()) {
						switch (protocol) {
						case FTP:
							url = buildFtpUrl(site, file);
							break;

						case HTTP:
						case HTTPS:
							// The editor text is read, so a value typed into the combo is used as
							// typed, prefix included.
							String cname = domainCombo.getEditor().getItem().toString();
							// Three ways to build the HTTP(S) URL, in this order: an expiring URL
							// (signed with a policy for private distributions, otherwise signed by
							// the S3 session), a BitTorrent URL, or a plain distribution URL.
							if (enableExpiration) {
								Color bkgColor = domainCombo.getBackground();
								// With expiration on but no date, the spinner gets the warning
								// color and generate stops; a later run with a date resets it to
								// the combo's background color.
								if (expires == null) {
									expirationSpinner.setBackground(AppResources.warningColor);
									return;
								} else {
									expirationSpinner.setBackground(bkgColor);
								}
								// s3Session is null when the first entry is not on an S3 site;
								// then no expiring URL is built and this entry gets no line.
								if (s3Session != null) {
									if (isPrivateDomainSelected()) {
										// The selected index must point at an existing policy row;
										// otherwise an error dialog appears and break leaves only
										// the switch, so this entry gets no line and the loop goes
										// on, showing the dialog again for each later entry.
										if (policyCombo.getSelectedIndex() < 0 || policyModel.getRowCount() <= policyCombo.getSelectedIndex()) {
											JOptionPane.showMessageDialog(this,
													Translations.getMessage("Please specify a policy first"),
													Translations.getMessage("Policy"),
													JOptionPane.ERROR_MESSAGE);
											break;
										}
										PolicyElement policy = policyModel.container.getPolicies().get(policyCombo.getSelectedIndex());
										// Private distribution
										url = buildUrl(protocol, file, cname);
										// The whole URL is built first and then signed, so the
										// signature covers scheme, host and key.
										url = signUrl(url, policy, expires);
										if (url == null)
											break;
									} else {
										// An origin item signs a URL for the entry's own bucket
										// and key with the last flag false; any other text has its
										// prefix stripped and is passed as the bucket name with
										// the flag true.
										if (cname.startsWith(ORIGIN)) {
											url = s3Session.createSignedUrl(
													S3Session.getBucketName(file.getPath()),
													S3Session.getObjectKey(file.getPath()),
													expires, false);
										} else {
											url = s3Session.createSignedUrl(
													stripDomainPrefix(cname),
													S3Session.getObjectKey(file.getPath()),
													expires, true);
										}
									}
								}
								
							} else if (bitTorrent) {
								// BitTorrent uses the session's public URL for the file; the HTTPS
								// rewrite below still applies to it.
								if (s3Session != null) {
									url = s3Session.getPublicUrl((FtpFile)file);
								}
							} else {
								url = buildUrl(protocol, file, cname);
							}
							if (protocol == HTTPS) {
								if (url != null && url.startsWith("http://")) {
									url = "https://" +url.substring("http://".length());
								}
							}
							break;
						case RTMP:
							cname = streamingCombo.getEditor().getItem().toString();
							if (isPrivateDomainSelected()) {
								if (policyCombo.getSelectedIndex() < 0 || policyModel.getRowCount() <= policyCombo.getSelectedIndex()) {
									JOptionPane.showMessageDialog(this,
											Translations.getMessage("Please specify a policy first"),
											Translations.getMessage("Policy"),
											JOptionPane.ERROR_MESSAGE);
									break;
								}
								PolicyElement policy = policyModel.container.getPolicies().get(policyCombo.getSelectedIndex());
								url = buildUrl(protocol, file, cname);
								url = signUrl(url, policy, expires);
								if (url == null)
									break;
							} else {
								url = buildUrl(protocol, file, cname);
							}
							break;
						case HTML:
							// HTML builds no URL: it fills the template, putting the object key
							// (signed when a private streaming domain is selected) in {$filename}
							// and the streaming domain without its prefix in {$cname}.
							cname = streamingCombo.getEditor().getItem().toString();
							String stripped = stripDomainPrefix(cname);
							if (stripped != null)
								cname = stripped;
							String template = loadTemplateFile();
							if (isPrivateDomainSelected()) {
								if (policyCombo.getSelectedIndex() < 0 || policyModel.getRowCount() <= policyCombo.getSelectedIndex()) {
									JOptionPane.showMessageDialog(this,
											Translations.getMessage("Please specify a policy first"),
											Translations.getMessage("Policy"),
											JOptionPane.ERROR_MESSAGE);
									break;
								}
								PolicyElement policy = policyModel.container.getPolicies().get(policyCombo.getSelectedIndex());
								url = S3Session.getObjectKey(file.getPath());
								url = signUrl(url, policy, expires);
								if (url == null)
									break;
							} else {
								url = S3Session.getObjectKey(file.getPath());
							}
							// Spaces, = and ? are percent-escaped in both values. Example: key
							// "v/my clip.flv" becomes "v/my%20clip.flv", and a signed key's "?"
							// and "=" become %3F and %3D.
							url = ArgValues.replace(template, "{$filename}", url.replaceAll(" ", "%20").replaceAll("=", "%3D").replaceAll("\\?", "%3F"));
							url = ArgValues.replace(url, "{$cname}", cname.replaceAll(" ", "%20").replaceAll("=", "%3D").replaceAll("\\?", "%3F"));
							break;
						case PATH:
							// Path gives the entry's path unchanged.
							url = file.getPath();
							break;
						}

					} else {
						switch (protocol) {
						case FTP:
							url = buildFtpUrl(site, file);
							break;

						case HTTP:
						case HTTPS:
							// On other sites the user name goes before the host only when the box
							// is checked, the login isn't anonymous and the name isn't blank; no
							// password is added in this branch.
							String prefix = "http://";
							if (protocol == HTTPS) {
								prefix = "https://";
							}
							if (userNameCheck.isSelected() && ! site.anonymousLogin
									&& site.getUsername() != null && !site.getUsername().trim().equals("")) {
								prefix += site.getUsername().trim() + "@";
							}
							// Only DOMAIN_NAME and ORIGIN prefixes are removed here; any other
							// text is used as typed.
							String domain = originCombo.getEditor().getItem().toString();
							if (domain.startsWith(DOMAIN_NAME)) {
								domain = domain.substring(DOMAIN_NAME.length());
							} else if (domain.startsWith(ORIGIN)) {
								domain = domain.substring(ORIGIN.length());
							}

							prefix += domain;
							String rootDir = rootDirField.getText().trim();
							String path = file.getPath();
							if (path.startsWith(rootDir)) {
								path = path.substring(rootDir.length());
								if (path.startsWith(site.getPathSeparator())) {
									path = path.substring(site.getPathSeparator().length());
								}
							}
							url = prefix + site.getPathSeparator() + path;
							break;
						case PATH:
							url = file.getPath();
							break;
						}
					}
				} else {
					// Local entries always give their path.
					url = file.getPath();
				}

				if (url != null) {
					// The newline goes only before the second and later lines.
					if (buffer.length() > 0) {
						buffer.append("\n");
					}
					// Remote URLs get spaces escaped as %20; HTML output and paths are kept as
					// they are. URLs from signUrl have no spaces left by then, so their signature
					// still matches.
					if (file.isRemote() && protocol != HTML && protocol != PATH) {
						url = url.replaceAll(" ", "%20");
					}
					buffer.append(url);
				}
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}

		// An empty result keeps the previous text; the caret goes to the start so the first line
		// is in view.
		if (buffer.length() > 0) {
			outputArea.setText(buffer.toString());
			outputArea.setCaretPosition(0);
		}
	}

	/**
	 * True when the combo used by the selected protocol holds private-domain text: domainCombo for
	 * HTTP or HTTPS, streamingCombo for RTMP or HTML. The editor text is read, so typed text that
	 * starts with the prefix counts too; FTP and Path always give false.
	 */
	private boolean isPrivateDomainSelected() {
		String domain = null;
		boolean wwwEnabled = httpRadio.isSelected() || httpsRadio.isSelected();
		if (wwwEnabled) {
			domain = domainCombo.getEditor().getItem().toString();
			if (domain.startsWith(PRIVATE_DOMAIN_NAME)) {
				return true;
			}
		}
		boolean streamingEnabled = rtmpRadio.isSelected() || htmlRadio.isSelected();
		if (streamingEnabled) {
			domain = streamingCombo.getEditor().getItem().toString();
			if (domain.startsWith(PRIVATE_DOMAIN_NAME)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Puts a fresh container into the policy model, reloads it from the policy file and refills
	 * policyCombo with column 0 of each row, keeping combo index equal to policy index. The loader
	 * thread calls it after adding the combo items, and the Configure button calls it after the
	 * policy list dialog.
	 */
	private void loadPolicies() {
		policyModel.container = PolicyDocument.createInstance();
		policyModel.load(FileEntry.fromFile(AppPaths.getPolicyFile()));
		policyCombo.removeAllItems();
		policyCombo.setEditable(false);
		for (int i = 0; i < policyModel.getRowCount(); i++) {
			policyCombo.addItem(policyModel.getValueAt(i, 0));
		}
	}

	private String buildFtpUrl(Site site, FileEntry file) {
		String prefix;
		switch (site.protocolType) {
		case 1:
			prefix = "ftp://";
			break;
		case 2:
		case 3:
		case 4:
			prefix = "ftps://";
			break;
		case 5:
			prefix = "sftp://";
			break;
		case 6:
			prefix = "http://";
			break;
		case 7:
			prefix = "https://";
			break;
		case 8:
		case 9:
			prefix = "s3://";
			break;
		default:
			prefix = "ftp://";
		}

		String url = prefix;
		boolean hasUserName = false;
		if (userNameCheck.isSelected()) {
			if (site.anonymousLogin) {
				url += "anonymous";
				hasUserName = true;
			} else if (site.getUsername() != null && !site.getUsername().trim().equals("")) {
				url += site.getUsername().trim();
				hasUserName = true;
			}
		}
		if (passwordCheck.isSelected()) {
			String password = new String(passwordField.getPassword());
			if (hasUserName && ! password.trim().equals("")) {
				url += (":" +password);
			}
		}
		if (hasUserName) {
			url += ("@");
		}
		url += (site.getHostname());
		url += (file.getPath());

		return url;
	}

	/**
	 * Returns the user's HTML template, reading the template file once and caching it with each
	 * line ended by the platform separator. Returns null when there is no template file location.
	 * If opening fails, the cache stays null and the next call tries again; if reading fails
	 * partway, the text read so far stays cached.
	 */
	private String loadTemplateFile() {
		if (customTemplate == null) {
			File file = AppPaths.getHtmlTemplateFile();
			if (file == null) {
				return null;
			}
			BufferedReader reader = null;
			try {
				FileEntry templateFile = FileEntry.fromFile(file);
				reader = new BufferedReader(new InputStreamReader(templateFile.openInputStream()));
				String line = null;
				customTemplate = "";
				while ((line = reader.readLine()) != null) {
					customTemplate += line;
					customTemplate += Platform.SYSTEM_LINE_SEPARATOR;
				}
			} catch (IOException e) {
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e2) {
					}
				}
			}
		}
		return customTemplate;
	}

	/**
	 * Reads the bundled resources/html.template once through the class loader; the cache is set to
	 * an empty string before reading, so after a read error the empty string is returned from then
	 * on.
	 */
	private String loadDefaultTemplate() {
		if (defaultTemplate == null) {
			InputStream input = null;
			defaultTemplate = "";
			try {
				ClassLoader loader = getClass().getClassLoader();
				input = loader.getResourceAsStream("resources/html.template");
				BufferedReader reader = new BufferedReader(new InputStreamReader(input));
				String line;
				while ((line = reader.readLine()) != null) {
					defaultTemplate += line;
					defaultTemplate += Platform.SYSTEM_LINE_SEPARATOR;
				}
			} catch (IOException e) {
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return defaultTemplate;
	}

	/**
	 * The four policy controls are always shown or hidden together.
	 */
	private void setKeyControlsVisible(boolean visible) {
		policyNeededLabel.setVisible(visible);
		signingPolicyLabel.setVisible(visible);
		policyCombo.setVisible(visible);
		configurePolicyButton.setVisible(visible);
	}

	/**
	 * Shows the controls the selected protocol uses, then sets the policy controls from
	 * isPrivateDomainSelected and regenerates the output, so every radio change refreshes the
	 * text.
	 */
	private void updateControls() {
		FileEntry file = (FileEntry) entries.get(0);
		Site site = null;
		if (file.isRemote()) {
			site = (Site)file.getSite();
		}

		// The three domain combos share one grid cell, so each branch leaves exactly one of them
		// visible: origin for Path, FTP and non-S3 HTTP(S), domain for S3 HTTP(S), streaming for
		// RTMP and HTML.
		if (pathRadio.isSelected()) {
			expirationCheck.setVisible(false);
			expirationSpinner.setVisible(false);
			bitTorrentCheck.setVisible(false);
			domainCombo.setVisible(false);
			streamingCombo.setVisible(false);
			rootDirLabel.setVisible(false);
			rootDirField.setVisible(false);
			cnameLabel.setVisible(true);
			originCombo.setVisible(true);
			originCombo.setEnabled(false);

			userNameCheck.setVisible(true);
			userNameCheck.setEnabled(false);
			passwordCheck.setVisible(true);
			passwordCheck.setEnabled(false);
			passwordField.setVisible(true);
			passwordField.setEnabled(false);
			openLinkButton.setEnabled(false);
		} else if (ftpRadio.isSelected()) {
			expirationCheck.setVisible(false);
			expirationSpinner.setVisible(false);
			bitTorrentCheck.setVisible(false);
			domainCombo.setVisible(false);
			streamingCombo.setVisible(false);
			rootDirLabel.setVisible(false);
			rootDirField.setVisible(false);
			cnameLabel.setVisible(true);
			originCombo.setVisible(true);
			originCombo.setEnabled(false);

			userNameCheck.setVisible(true);
			userNameCheck.setEnabled(true);
			passwordCheck.setVisible(true);
			passwordCheck.setEnabled(true);
			passwordField.setVisible(true);
			passwordField.setEnabled(true);
			openLinkButton.setEnabled(false);
		} else if (httpRadio.isSelected() || httpsRadio.isSelected()) {
			// S3 HTTP(S) hides the credential controls; generate builds those URLs from buckets
			// and distributions without the user name.
			if (site != null && site.isS3()) {
				expirationCheck.setVisible(true);
				expirationCheck.setEnabled(true);
				expirationSpinner.setVisible(true);
				expirationSpinner.setEnabled(true);
				bitTorrentCheck.setVisible(true);
				bitTorrentCheck.setEnabled(true);
				rootDirLabel.setVisible(false);
				rootDirField.setVisible(false);
				userNameCheck.setVisible(false);
				passwordCheck.setVisible(false);
				passwordField.setVisible(false);
				originCombo.setVisible(false);
				streamingCombo.setVisible(false);
				domainCombo.setVisible(true);
			} else {
				expirationCheck.setVisible(false);
				expirationSpinner.setVisible(false);
				bitTorrentCheck.setVisible(false);
				rootDirLabel.setVisible(true);
				rootDirField.setVisible(true);
				userNameCheck.setVisible(true);
				userNameCheck.setEnabled(true);
				passwordCheck.setVisible(false);
				passwordField.setVisible(false);
				originCombo.setVisible(true);
				originCombo.setEnabled(true);
				streamingCombo.setVisible(false);
				domainCombo.setVisible(false);
			}
			cnameLabel.setVisible(true);
			openLinkButton.setEnabled(true);
		} else if (rtmpRadio.isSelected() || htmlRadio.isSelected()) {
			expirationCheck.setVisible(true);
			expirationCheck.setEnabled(true);
			expirationSpinner.setVisible(true);
			expirationSpinner.setEnabled(true);
			bitTorrentCheck.setVisible(true);
			// BitTorrent stays visible but disabled for streaming protocols.
			bitTorrentCheck.setEnabled(false);
			originCombo.setVisible(false);
			domainCombo.setVisible(false);
			streamingCombo.setVisible(true);
			cnameLabel.setVisible(true);

			rootDirLabel.setVisible(false);
			rootDirField.setVisible(false);
			userNameCheck.setVisible(false);
			passwordCheck.setVisible(false);
			passwordField.setVisible(false);

			openLinkButton.setEnabled(false);
		}

		// This must follow the radio change, because isPrivateDomainSelected picks its combo by
		// the selected radio.
		setKeyControlsVisible(isPrivateDomainSelected());

		generate();
	}

	/**
	 * The distribution with the full configuration read from the server
	 * (jets3t's Distribution cannot take a new configuration, so a copy is made).
	 */
	private static Distribution withConfig(Distribution dist, DistributionConfig config) {
		// Without a config the distribution is returned unchanged. Only a streaming distribution
		// paired with a streaming config stays streaming; any other pairing gives a plain
		// Distribution, which also keeps the in-progress invalidation batches.
		if (config == null) {
			return dist;
		}
		if (dist instanceof StreamingDistribution && config instanceof StreamingDistributionConfig) {
			return new StreamingDistribution(dist.getId(), dist.getStatus(), dist.getLastModifiedTime(),
					dist.getDomainName(), dist.getActiveTrustedSigners(), (StreamingDistributionConfig) config);
		}
		return new Distribution(dist.getId(), dist.getStatus(), dist.getLastModifiedTime(),
				dist.getInProgressInvalidationBatches(), dist.getDomainName(), dist.getActiveTrustedSigners(), config);
	}

	/**
	 * The download and streaming distributions of the bucket of
	 * <code>file</code>, kept in the site's settings under
	 * "bucket.s3.amazonaws.com"; null when they cannot be listed.
	 */
	private static List listDistributions(FtpFile file, Site site) {
		// A missing bucket, or a bucket that is just the path separator, means there is nothing to
		// list.
		String bucket = S3Session.getBucketName(file.getPath());
		if (bucket == null || bucket.equals(site.getPathSeparator())) {
			return null;
		}
		// Opens its own session, separate from generate's, and closes it in finally.
		RemoteSession session = RemoteSession.open(file, null);
		if (session == null) {
			return null;
		}
		try {
			List result = new java.util.ArrayList();
			// The non-streaming listing comes first, then the streaming one, so download
			// distributions come first in the list and in the combos.
			result.addAll(java.util.Arrays.asList(session.listDistributions(false, file)));
			result.addAll(java.util.Arrays.asList(session.listDistributions(true, file)));
			// Stored under the same key the constructor reads, so later dialogs for this bucket
			// skip the listing.
			site.attributes.put(bucket + ".s3.amazonaws.com", result);
			return result;
		} catch (Exception e) {
			// Any failure is logged and gives null; the loader then adds only the origin item and
			// the policies.
			log.warn("Failed to list the distributions of " + bucket + ": " + e.getMessage());
			return null;
		} finally {
			session.close();
		}
	}

	/**
	 * Fills the S3 domain combos off the constructor's thread. When the site hides the CloudFront
	 * panel or there are no distributions, it adds items from the configs the distributions
	 * already hold. Otherwise it first fetches each distribution's full config over one session
	 * behind a progress dialog, then adds the items in finally so they appear even if a fetch
	 * fails. Both paths end with loadPolicies.
	 */
	final class DistributionLoader extends Thread {

		private UrlGeneratorDialog dialog;

		DistributionLoader() {
			dialog = UrlGeneratorDialog.this;
		}

		public final void run() {
			FtpFile file = (FtpFile) entries.get(0);
			Site site = (Site)file.getSite();
			// Lists distributions only when the constructor found none cached.
			if (dialog.distributions == null) {
				dialog.distributions = listDistributions(file, site);
			}
			if (! site.showCloudFrontPanel || dialog.distributions == null || dialog.distributions.isEmpty()) {
				// Example: bucket "media" and hostname "s3.host" give "<Origin> media.s3.host"; a
				// bucket equal to the separator keeps the bare hostname.
				String name = site.getHostname();
				String bucket = S3Session.getBucketName(file.getPath());
				if (bucket != null) {
					if (! bucket.equals(site.getPathSeparator())) {
						name = bucket +"." +name;
					}
				}
				dialog.domainCombo.addItem(ORIGIN +name);
				if (distributions != null && distributions.size() > 0) {
					// Each streaming distribution shows the RTMP and HTML radios and goes into
					// streamingCombo; download distributions go into domainCombo. Private configs
					// get PRIVATE_DOMAIN_NAME, others DOMAIN_NAME, and each CNAME is added with
					// the same prefix.
					for (Iterator iter = distributions.iterator(); iter.hasNext();) {
						Distribution dist = (Distribution) iter.next();
						boolean streaming = false;
						if (dist instanceof StreamingDistribution) {
							streaming = true;
							dialog.rtmpRadio.setVisible(true);
							dialog.htmlRadio.setVisible(true);
							if (dist.getConfig().isPrivate()) {
								dialog.streamingCombo.addItem(PRIVATE_DOMAIN_NAME +dist.getDomainName());
							} else {
								dialog.streamingCombo.addItem(DOMAIN_NAME +dist.getDomainName());
							}
						} else {
							if (dist.getConfig().isPrivate()) {
								dialog.domainCombo.addItem(PRIVATE_DOMAIN_NAME +dist.getDomainName());
								// continue skips the CNAME loop, so a private download
								// distribution is offered only under its own domain name, while
								// private streaming distributions also list their CNAMEs.
								continue;
							}
							dialog.domainCombo.addItem(DOMAIN_NAME +dist.getDomainName());
						}

						String[] cnames = dist.getConfig().getCNAMEs();
						for (int i = 0; i < cnames.length; i++) {
							if (streaming) {
								if (dist.getConfig().isPrivate()) {
									dialog.streamingCombo.addItem(PRIVATE_DOMAIN_NAME +cnames[i]);
								} else {
									dialog.streamingCombo.addItem(DOMAIN_NAME +cnames[i]);
								}
							} else {
								if (dist.getConfig().isPrivate()) {
									dialog.domainCombo.addItem(PRIVATE_DOMAIN_NAME +cnames[i]);
								} else {
									dialog.domainCombo.addItem(DOMAIN_NAME +cnames[i]);
								}
							}
						}
					}
				}
				dialog.loadPolicies();
				return;
			}

			// Fetch the config of each distribution
			String message = Translations.getMessage("Get distribution config");
			// The progress dialog and hourglass cursor stay up while configs are fetched; both
			// exits below reset the cursor.
			ProgressDialog progressDialog = new ProgressDialog(dialog, message, message);
			progressDialog.setExpanded(false, true);
			progressDialog.setVisible(true);
			UrlGeneratorDialog.this.setCursor(AppResources.hourglassCursor);
			RemoteSession session = RemoteSession.open(file, null);

			// Without a session it warns in a source panel and in the log, then returns without
			// adding any combo item or loading policies.
			if (session == null) {
				String error = "Failed to get a session connection to get distribution config";
				AppResources r = AppResources.getInstance();
				TextPaneLogger p = r.createSourcePanel(null);
				p.notifyWarning(error);
				log.warn(error);
				UrlGeneratorDialog.this.setCursor(AppResources.normalCursor);
				return;
			}
			try {
				for (int i = 0; i < distributions.size() && i < distributions.size(); i++) {
					Distribution dist = (Distribution) distributions.get(i);
					// Each element is replaced in place by a copy carrying its full config, asked
					// for with the streaming flag of its type. The list can be the one cached in
					// site.attributes, and then the cache gets the configured copies too.
					dist = withConfig(dist, session.getDistributionConfig(dist instanceof StreamingDistribution, dist.getId()));
					distributions.set(i, dist);
					progressDialog.log(Translations.getMessage("ok") + " " +dist.toString());
					progressDialog.onItem(file);
				}
				// The progress dialog is disposed only when every config was fetched; after an
				// IOException, TransferException or ServiceException it gets onFinished(false)
				// instead.
				progressDialog.dispose();
			} catch (IOException e) {
				AppResources.getInstance().createSourcePanel(null).notifyWarning(e.getMessage());
				progressDialog.onFinished(false);
			} catch (TransferException e) {
				AppResources.getInstance().createSourcePanel(null).notifyWarning(e.getMessage());
				progressDialog.onFinished(false);
			} catch (ServiceException e) {
				AppResources.getInstance().createSourcePanel(null).notifyWarning(e.getMessage());
				progressDialog.onFinished(false);
			} finally {
				// The items are added and policies loaded whether or not every fetch succeeded;
				// distributions fetched before a failure carry their full config, the rest keep
				// the one from the listing.
				session.close();
				UrlGeneratorDialog.this.setCursor(AppResources.normalCursor);

				String name = site.getHostname();
				String bucket = S3Session.getBucketName(file.getPath());
				if (bucket != null) {
					if (! bucket.equals(site.getPathSeparator())) {
						name = bucket +"." +name;
					}
				}
				dialog.domainCombo.addItem(ORIGIN +name);
				if (distributions != null && distributions.size() > 0) {
					for (Iterator iter = distributions.iterator(); iter.hasNext();) {
						Distribution dist = (Distribution) iter.next();
						boolean streaming = false;
						if (dist instanceof StreamingDistribution) {
							streaming = true;
							dialog.rtmpRadio.setVisible(true);
							dialog.htmlRadio.setVisible(true);
							if (dist.getConfig().isPrivate()) {
								dialog.streamingCombo.addItem(PRIVATE_DOMAIN_NAME +dist.getDomainName());
							} else {
								dialog.streamingCombo.addItem(DOMAIN_NAME +dist.getDomainName());
							}
						} else {
							if (dist.getConfig().isPrivate()) {
								dialog.domainCombo.addItem(PRIVATE_DOMAIN_NAME +dist.getDomainName());
								continue;
							}
							dialog.domainCombo.addItem(DOMAIN_NAME +dist.getDomainName());
						}

						String[] cnames = dist.getConfig().getCNAMEs();
						for (int i = 0; i < cnames.length; i++) {
							if (streaming) {
								if (dist.getConfig().isPrivate()) {
									dialog.streamingCombo.addItem(PRIVATE_DOMAIN_NAME +cnames[i]);
								} else {
									dialog.streamingCombo.addItem(DOMAIN_NAME +cnames[i]);
								}
							} else {
								if (dist.getConfig().isPrivate()) {
									dialog.domainCombo.addItem(PRIVATE_DOMAIN_NAME +cnames[i]);
								} else {
									dialog.domainCombo.addItem(DOMAIN_NAME +cnames[i]);
								}
							}
						}
					}
				}
				dialog.loadPolicies();
			}
		}
	}

	/**
	 * Creates and lays out the controls: a GridBagLayout form at the top, the output area in the
	 * center and the buttons at the bottom, with labels from resources/bundle/strings. Every
	 * protocol radio calls updateControls; the domain and streaming combos only toggle the policy
	 * controls and do not regenerate.
	 */
	private void initComponents() {
		typeGroup = new javax.swing.ButtonGroup();
		formPanel = new javax.swing.JPanel();
		policyNeededLabel = new javax.swing.JLabel();
		signingPolicyLabel = new javax.swing.JLabel();
		configurePolicyButton = new javax.swing.JButton();
		policyCombo = new javax.swing.JComboBox();
		passwordCheck = new javax.swing.JCheckBox();
		passwordField = new javax.swing.JPasswordField();
		userNameCheck = new javax.swing.JCheckBox();
		rootDirLabel = new javax.swing.JLabel();
		rootDirField = new javax.swing.JTextField();
		expirationSpinner = new javax.swing.JSpinner();
		expirationCheck = new javax.swing.JCheckBox();
		bitTorrentCheck = new javax.swing.JCheckBox();
		cnameLabel = new javax.swing.JLabel();
		domainCombo = new javax.swing.JComboBox();
		typePanel = new javax.swing.JPanel();
		httpsRadio = new javax.swing.JRadioButton();
		httpRadio = new javax.swing.JRadioButton();
		rtmpRadio = new javax.swing.JRadioButton();
		htmlRadio = new javax.swing.JRadioButton();
		ftpRadio = new javax.swing.JRadioButton();
		pathRadio = new javax.swing.JRadioButton();
		urlLabel = new javax.swing.JLabel();
		streamingCombo = new javax.swing.JComboBox();
		originCombo = new javax.swing.JComboBox();
		generateButton = new javax.swing.JButton();
		centerPanel = new javax.swing.JPanel();
		textScroll = new javax.swing.JScrollPane();
		outputArea = new javax.swing.JTextArea();
		generatedPanel = new javax.swing.JPanel();
		generatedLabel = new javax.swing.JLabel();
		buttonPanel = new javax.swing.JPanel();
		copyButton = new javax.swing.JButton();
		openLinkButton = new javax.swing.JButton();
		configTemplateButton = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		formPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 6, 6, 6));
		formPanel.setLayout(new java.awt.GridBagLayout());

		ResourceBundle resource = ResourceBundle.getBundle("resources/bundle/strings");

		policyNeededLabel.setText(resource.getString("Policy_is_needed_to_sign_URL_for_private_distribution"));
		java.awt.GridBagConstraints gridBagConstraints;
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(policyNeededLabel, gridBagConstraints);

		signingPolicyLabel.setText(resource.getString("Signing_policy"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(signingPolicyLabel, gridBagConstraints);

		configurePolicyButton.setText(resource.getString("Configure"));
		configurePolicyButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				AppResources r = AppResources.getInstance();
				// loadPolicies runs after setVisible returns and rereads the policy file into the
				// combo.
				PolicyListDialog dialog = new PolicyListDialog(r.mainFrame);
				dialog.setVisible(true);
				loadPolicies();
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 5;
		formPanel.add(configurePolicyButton, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(policyCombo, gridBagConstraints);

		passwordCheck.setText(resource.getString("Password"));
		passwordCheck.setEnabled(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(passwordCheck, gridBagConstraints);

		passwordField.setEnabled(false);
		passwordField.setPreferredSize(new java.awt.Dimension(100, 22));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(passwordField, gridBagConstraints);

		userNameCheck.setText(resource.getString("User_Name"));
		// Only the password controls follow this box; the user name itself is read from the site
		// when a URL is built.
		userNameCheck.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				if (userNameCheck.isSelected()) {
					passwordCheck.setEnabled(true);
					passwordField.setEnabled(true);
				} else {
					passwordCheck.setEnabled(false);
					passwordField.setEnabled(false);
				}
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(userNameCheck, gridBagConstraints);

		rootDirLabel.setText(resource.getString("Root_directory"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(rootDirLabel, gridBagConstraints);

		rootDirField.setPreferredSize(new java.awt.Dimension(100, 22));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(rootDirField, gridBagConstraints);

		// An unbounded date model stepping by day; the constructor replaces its initial value with
		// two weeks ahead.
		expirationSpinner.setModel(new javax.swing.SpinnerDateModel(new java.util.Date(), null, null, Calendar.DAY_OF_YEAR));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(expirationSpinner, gridBagConstraints);

		expirationCheck.setText(resource.getString("Sign_URL_with_expiration_date"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(expirationCheck, gridBagConstraints);

		bitTorrentCheck.setText(resource.getString("Generate_BitTorrent_URL"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(6, 3, 3, 3);
		formPanel.add(bitTorrentCheck, gridBagConstraints);

		cnameLabel.setText("CNAME");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(cnameLabel, gridBagConstraints);

		domainCombo.setEditable(true);
		domainCombo.setPreferredSize(new java.awt.Dimension(400, 22));
		domainCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				if (isPrivateDomainSelected()) {
					setKeyControlsVisible(true);
				} else {
					setKeyControlsVisible(false);
				}
			}
		});
		// domainCombo, streamingCombo and originCombo all sit in cell (1,1); updateControls keeps
		// only one visible at a time.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(domainCombo, gridBagConstraints);

		typePanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEADING));

		typeGroup.add(httpRadio);
		// HTTP is the initial selection; the constructor switches local entries to Path.
		httpRadio.setSelected(true);
		httpRadio.setText("HTTP");
		httpRadio.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				updateControls();
			}
		});
		typePanel.add(httpRadio);

		typeGroup.add(httpsRadio);
		httpsRadio.setText("HTTPS");
		httpsRadio.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				updateControls();
			}
		});
		typePanel.add(httpsRadio);

		typeGroup.add(rtmpRadio);
		rtmpRadio.setText("RTMP");
		rtmpRadio.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				updateControls();
			}
		});
		typePanel.add(rtmpRadio);

		typeGroup.add(htmlRadio);
		htmlRadio.setText("HTML");
		htmlRadio.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				updateControls();
			}
		});
		typePanel.add(htmlRadio);

		typeGroup.add(ftpRadio);
		ftpRadio.setText("FTP");
		ftpRadio.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				updateControls();
			}
		});
		typePanel.add(ftpRadio);

		typeGroup.add(pathRadio);
		pathRadio.setText(resource.getString("Path"));
		pathRadio.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				updateControls();
			}
		});
		typePanel.add(pathRadio);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		formPanel.add(typePanel, gridBagConstraints);

		urlLabel.setText("URL");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(urlLabel, gridBagConstraints);

		streamingCombo.setEditable(true);
		streamingCombo.setPreferredSize(new java.awt.Dimension(400, 22));
		streamingCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				if (isPrivateDomainSelected()) {
					setKeyControlsVisible(true);
				} else {
					setKeyControlsVisible(false);
				}
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(streamingCombo, gridBagConstraints);

		originCombo.setEditable(true);
		originCombo.setPreferredSize(new java.awt.Dimension(400, 22));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		formPanel.add(originCombo, gridBagConstraints);

		generateButton.setText(resource.getString("Generate"));
		generateButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// Text typed into a combo reaches the output through this button, since the combos
				// don't call generate themselves.
				generate();
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(20, 3, 3, 3);
		formPanel.add(generateButton, gridBagConstraints);

		getContentPane().add(formPanel, java.awt.BorderLayout.NORTH);

		centerPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 12, 6, 12));
		centerPanel.setLayout(new java.awt.BorderLayout());

		textScroll.setPreferredSize(new java.awt.Dimension(500, 100));
		outputArea.setColumns(20);
		outputArea.setRows(5);
		textScroll.setViewportView(outputArea);

		centerPanel.add(textScroll, java.awt.BorderLayout.CENTER);

		generatedPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 6, 6, 6));
		generatedPanel.setLayout(new java.awt.BorderLayout());

		generatedLabel.setText(resource.getString("Generated_content"));
		generatedPanel.add(generatedLabel, java.awt.BorderLayout.NORTH);

		centerPanel.add(generatedPanel, java.awt.BorderLayout.NORTH);
		getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);

		buttonPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 6, 6, 6));

		copyButton.setText(resource.getString("Copy_to_Clipboard"));
		copyButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				ClipboardTextCopier helper = new ClipboardTextCopier();
				helper.copyToClipboard(outputArea.getText());
			}
		});
		buttonPanel.add(copyButton);

		openLinkButton.setText(resource.getString("Open_link"));
		openLinkButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// Only the first output line is opened, so with several entries only the first URL
				// opens.
				String text = outputArea.getText();

				BufferedReader reader = new BufferedReader(new StringReader(text));
				try {
					String url = reader.readLine();
					if (url != null) {
						Platform.openUrl(url);
					}
				} catch (IOException e) {
				}
			}
		});
		buttonPanel.add(openLinkButton);

		configTemplateButton.setText(resource.getString("Config_HTML_Template"));
		configTemplateButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// The editor gets the current template and the bundled default; a cancelled edit
				// (null) or an unchanged text returns here. Changed text replaces the cached
				// template at once and is then written to the template file; when that write
				// fails, the new text still stays cached for this dialog.
				String template = loadTemplateFile();
				TextEditDialog dialog = new TextEditDialog(UrlGeneratorDialog.this,
						Translations.getMessage("Config HTML Template"),
						template, loadDefaultTemplate(),
						Translations.getMessage("Restore Default (JW Player)"));
				dialog.setVisible(true);
				if (dialog.text == null || dialog.text.equals(loadTemplateFile())) {
					return;
				}
				String text = dialog.text;
				customTemplate = text;
				File file = AppPaths.getHtmlTemplateFile();
				if (file != null) {
					BufferedWriter writer = null;
					try {
						FileEntry templateFile = FileEntry.fromFile(file);
						writer = new BufferedWriter(new OutputStreamWriter(templateFile.openOutputStream()));
						writer.write(text);
					} catch (IOException e) {
					} finally {
						if (writer != null) {
							try {
								writer.close();
							} catch (IOException e2) {
							}
						}
					}
				}
			}
		});
		buttonPanel.add(configTemplateButton);

		getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);
		// pack gives the dialog its preferred size; the constructor then overrides it with a fixed
		// 560 by 500.
		pack();
	}

	/**
	 * All these controls are created in initComponents, so it has to run before any other method
	 * of the dialog.
	 */
	private javax.swing.JPanel buttonPanel;
	private javax.swing.JLabel policyNeededLabel;
	private javax.swing.JLabel signingPolicyLabel;
	private javax.swing.JSpinner expirationSpinner;
	private javax.swing.JCheckBox bitTorrentCheck;
	private javax.swing.JButton configTemplateButton;
	private javax.swing.JButton configurePolicyButton;
	private javax.swing.JPanel centerPanel;
	private javax.swing.JButton copyButton;
	private javax.swing.JLabel cnameLabel;
	private javax.swing.JCheckBox expirationCheck;
	private javax.swing.JComboBox domainCombo;
	private javax.swing.JLabel urlLabel;
	private javax.swing.JPanel typePanel;
	private javax.swing.JRadioButton htmlRadio;
	private javax.swing.JComboBox policyCombo;
	private javax.swing.JRadioButton httpRadio;
	private javax.swing.JRadioButton httpsRadio;
	private javax.swing.JRadioButton rtmpRadio;
	private javax.swing.JRadioButton ftpRadio;
	private javax.swing.JRadioButton pathRadio;
	private javax.swing.ButtonGroup typeGroup;
	private javax.swing.JButton generateButton;
	private javax.swing.JPanel generatedPanel;
	private javax.swing.JLabel generatedLabel;
	private javax.swing.JPanel formPanel;
	private javax.swing.JLabel rootDirLabel;
	private javax.swing.JCheckBox userNameCheck;
	private javax.swing.JTextArea outputArea;
	private javax.swing.JTextField rootDirField;
	private javax.swing.JPasswordField passwordField;
	private javax.swing.JCheckBox passwordCheck;
	private javax.swing.JComboBox originCombo;
	private javax.swing.JScrollPane textScroll;
	private javax.swing.JComboBox streamingCombo;
	private javax.swing.JButton openLinkButton;
}
