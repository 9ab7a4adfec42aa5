/*
 * Holds one authentication request for askCredentials. The constructor fixes the challenge (realm,
 * scheme) and the http and proxy flags, which have no setters; server alone can change. The dialog
 * fills username, password, host and domain.
 */
package zalderex.transfer.client.mdesign;

/**
 * Data of an authentication request: what the server asks (server, realm, scheme) and what the
 * user answers in the AuthenticationPane.
 */
public class AuthenticationModel {
	private String server = null;
	private String realm = null;
	private String scheme = null;
	private boolean http = true;
	private boolean proxy = false;
	private String username = null;
	/**
	 * A char array, not a String, so the caller can overwrite it after use.
	 */
	private char[] password = null;
	/**
	 * Host and domain are read only for NTLM, in HTTPUploadTransfer.getCredentials.
	 */
	private String host = null;
	private String domain = null;

	public AuthenticationModel(String server, String realm, String scheme, boolean http, boolean proxy) {
		this.server = server;
		this.realm = realm;
		this.scheme = scheme;
		this.http = http;
		this.proxy = proxy;
	}

	/**
	 * Case-insensitive; a null scheme gives false.
	 */
	public boolean isNTLM() {
		return "ntlm".equalsIgnoreCase(scheme);
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getRealm() {
		return realm;
	}

	public String getScheme() {
		return scheme;
	}

	public boolean isHttp() {
		return http;
	}

	public boolean isProxy() {
		return proxy;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
}
