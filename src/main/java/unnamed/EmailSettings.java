package unnamed;

import java.util.Properties;

/**
 * The SMTP settings of the e-mail notification (Global Options > E-mail).
 */
public class EmailSettings
{
	public String from = "";
	public String to = "";
	public String subject = "";
	public String host = "";
	public int port = 25;
	/** SSL/TLS from the first byte (SMTPS) */
	public boolean tls = false;
	/** STARTTLS after the greeting */
	public boolean starttls = false;
	public boolean auth = false;
	public String username = "";
	public String password = "";

	/**
	 * The javax.mail session properties for these settings.
	 */
	public Properties getSmtpServer()
	{
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		// Properties rejects null values, so a null host becomes empty.
		props.setProperty("mail.smtp.host", host == null ? "" : host);
		props.setProperty("mail.smtp.port", String.valueOf(port));
		props.setProperty("mail.smtp.auth", String.valueOf(auth));
		// ssl.enable speaks TLS from connect on; starttls upgrades a plain connection, and the two
		// flags are set independently.
		props.setProperty("mail.smtp.ssl.enable", String.valueOf(tls));
		props.setProperty("mail.smtp.starttls.enable", String.valueOf(starttls));
		// Required: when the server does not offer STARTTLS the send fails instead of going on in
		// plain text.
		props.setProperty("mail.smtp.starttls.required", String.valueOf(starttls));
		// Milliseconds: 30 seconds for connecting and for each read.
		props.setProperty("mail.smtp.connectiontimeout", "30000");
		props.setProperty("mail.smtp.timeout", "30000");
		return props;
	}
}
