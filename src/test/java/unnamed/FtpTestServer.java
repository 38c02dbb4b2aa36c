package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Apache FtpServer on free loopback ports, started, with one user who may write in its home folder.
 */
public final class FtpTestServer
{
	public final FtpServer server;
	/** The first listener: plain FTP unless others are given. */
	public final Listener listener;

	/**
	 * @param dir folder for the server's users file
	 * @param listeners the server's listeners (see {@link #listener}); none for one plain FTP listener
	 */
	public FtpTestServer(Path dir, String name, String password, Path home, Listener... listeners) throws Exception
	{
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		// createFile fails if users.properties already exists, so each directory can hold only one
		// server.
		users.setFile(Files.createFile(dir.resolve("users.properties")).toFile());
		UserManager userManager = users.createUserManager();
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(home.toString());
		List<Authority> authorities = new ArrayList<Authority>();
		// Without WritePermission the user could only read; the tests upload, make, rename and
		// delete.
		authorities.add(new WritePermission());
		user.setAuthorities(authorities);
		userManager.save(user);

		if (listeners.length == 0)
			listeners = new Listener[] { listener(null, false) };
		listener = listeners[0];
		FtpServerFactory serverFactory = new FtpServerFactory();
		serverFactory.setUserManager(userManager);
		for (int i = 0; i < listeners.length; i++)
			serverFactory.addListener(i == 0 ? "default" : "listener" + i, listeners[i]);
		server = serverFactory.createServer();
		server.start();
	}

	/**
	 * A listener on a free loopback port, its passive data connections on 127.0.0.1.
	 *
	 * @param ssl TLS for control and data connections, or null for plain FTP
	 * @param implicitSsl TLS from the start (implicit FTPS), else after AUTH TLS
	 */
	public static Listener listener(SslConfiguration ssl, boolean implicitSsl)
	{
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		// Both addresses are loopback, so PASV replies send the client to 127.0.0.1.
		data.setPassiveAddress("127.0.0.1");
		data.setPassiveExternalAddress("127.0.0.1");
		// Data connections use the same TLS and the same implicit mode as the control connection.
		data.setSslConfiguration(ssl);
		data.setImplicitSsl(implicitSsl);
		ListenerFactory factory = new ListenerFactory();
		factory.setServerAddress("127.0.0.1");
		// 0 lets the system pick a free port; getPort gives the real one once the server has
		// started.
		factory.setPort(0);
		factory.setSslConfiguration(ssl);
		factory.setImplicitSsl(implicitSsl);
		factory.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		return factory.createListener();
	}

	/** TLS with the key of a JKS keystore whose passwords are "changeit". */
	public static SslConfigurationFactory ssl(File keystore)
	{
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore);
		ssl.setKeystorePassword("changeit");
		ssl.setKeyPassword("changeit");
		ssl.setKeystoreType("JKS");
		return ssl;
	}

	/**
	 * Runs the JDK's keytool on a JKS keystore whose passwords are "changeit"; new keys and certificates are
	 * valid for two days.
	 */
	public static void keytool(String... args) throws Exception
	{
		List<String> command = new ArrayList<String>();
		// The keytool of the JDK running the tests, so it writes a keystore this JDK reads.
		command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		command.addAll(Arrays.asList(args));
		// Store type and password are added here, so callers pass only the command and its own
		// options.
		command.addAll(Arrays.asList("-storetype", "JKS", "-storepass", "changeit"));
		// The key gets the store's password, which ssl() also gives as the key password.
		if (args[0].equals("-genkeypair"))
			command.addAll(Arrays.asList("-keypass", "changeit"));
		if (args[0].equals("-genkeypair") || args[0].equals("-gencert"))
			command.addAll(Arrays.asList("-validity", "2"));
		// no input: a question fails at once
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
		// All output is read before waitFor so a full pipe cannot stall keytool; it also becomes
		// the failure message.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
	}

	/** The certificate stored under an alias in a JKS keystore whose password is "changeit". */
	public static X509Certificate certificate(File keystore, String alias) throws Exception
	{
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore))
		{
			store.load(in, "changeit".toCharArray());
		}
		// Null when the alias is absent.
		return (X509Certificate) store.getCertificate(alias);
	}

	/** A site of an FTP protocol type (plain, explicit or implicit TLS) on a loopback port, logging in as a user, made in the Site Manager. */
	public static Site site(String name, int protocolType, int port, String user, String password) throws Exception
	{
		return SiteManager.newSite(protocolType, name, port, user, password, form -> {
		});
	}
}
