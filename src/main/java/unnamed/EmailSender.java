package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends the notification e-mails through an SMTP server (javax.mail).
 */
public class EmailSender
{
	/**
	 * Sends a plain-text mail.
	 *
	 * @param smtp the session properties (see {@link EmailSettings#getSmtpServer()})
	 * @param to comma-separated addresses
	 * @param cc comma-separated addresses, or null
	 * @param username the SMTP login, used when mail.smtp.auth is true
	 * @param attachments files attached to the mail, or null
	 */
	public static void send(Properties smtp, String from, String to, String cc, String subject, String body,
		String username, String password, File[] attachments) throws MessagingException, IOException
	{
		// A new session from the given properties, not the shared default session.
		Session session = Session.getInstance(smtp);
		MimeMessage message = new MimeMessage(session);
		// Strict parsing: a malformed address throws an AddressException, a MessagingException.
		message.setFrom(new InternetAddress(from, true));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, true));
		// A blank cc adds no CC header.
		if (cc != null && cc.trim().length() > 0)
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, true));
		message.setSubject(subject, "UTF-8");
		message.setSentDate(new Date());
		// Without attachments the mail is a single text part; otherwise the text is the first part
		// of a multipart.
		if (attachments == null || attachments.length == 0)
		{
			message.setText(body, "UTF-8");
		}
		else
		{
			MimeMultipart content = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(body, "UTF-8");
			content.addBodyPart(text);
			for (File file : attachments)
			{
				MimeBodyPart part = new MimeBodyPart();
				// An unreadable file surfaces as an IOException from here.
				part.attachFile(file);
				content.addBodyPart(part);
			}
			message.setContent(content);
		}
		// Updates the headers (MIME and Message-ID) before sending.
		message.saveChanges();

		Transport transport = session.getTransport("smtp");
		try
		{
			// The credentials are used only when mail.smtp.auth is "true"; otherwise they are
			// ignored.
			if (Boolean.parseBoolean(smtp.getProperty("mail.smtp.auth")))
				transport.connect(username, password);
			else
				transport.connect();
			// Every recipient, CC included, in one transaction.
			transport.sendMessage(message, message.getAllRecipients());
		}
		finally
		{
			// Closed even when connecting or sending fails.
			transport.close();
		}
	}
}
