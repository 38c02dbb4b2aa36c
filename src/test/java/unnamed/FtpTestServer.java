package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Apache FtpServer on a free loopback port, started, with one user who may write in its home folder.
 */
public final class FtpTestServer
{
	public final FtpServer server;
	public final Listener listener;

	/**
	 * @param dir folder for the server's users file
	 */
	public FtpTestServer(Path dir, String name, String password, Path home) throws Exception
	{
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setFile(Files.createFile(dir.resolve("users.properties")).toFile());
		UserManager userManager = users.createUserManager();
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(home.toString());
		List<Authority> authorities = new ArrayList<Authority>();
		authorities.add(new WritePermission());
		user.setAuthorities(authorities);
		userManager.save(user);

		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		data.setPassiveExternalAddress("127.0.0.1");
		ListenerFactory factory = new ListenerFactory();
		factory.setServerAddress("127.0.0.1");
		factory.setPort(0);
		factory.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		listener = factory.createListener();
		FtpServerFactory serverFactory = new FtpServerFactory();
		serverFactory.setUserManager(userManager);
		serverFactory.addListener("default", listener);
		server = serverFactory.createServer();
		server.start();
	}
}
