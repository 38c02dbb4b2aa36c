/*
 * Holds one proxy setting as plain mutable fields with getters and setters. clone gives a
 * field-by-field copy; every field is a String or an int, and the setters replace references, so
 * setting a field on the copy leaves the original unchanged.
 */
package unnamed;

/**
 * A named proxy server from the options: type, address and credentials.
 * Types: 1 none, 2 HTTP, 3 SOCKS4, 4 SOCKS5, 5 FTP OPEN, 6 FTP SITE.
 */
public class ProxyEntry implements Cloneable {

	private String name = null;
	/**
	 * Starts at 1, which the class comment gives as no proxy.
	 */
	private int type = 1;
	private String host = null;
	/**
	 * Stays 0 until setPort is called.
	 */
	private int port = 0;
	private String user = null;
	private String password = null;
	private String domain = null;
	/** The user name as typed, untrimmed. */
	public String rawUser = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setRawUser(String rawUser) {
		this.rawUser = rawUser;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen in practice, because the class implements Cloneable.
			throw new InternalError(e.toString());
		}
	}
}
