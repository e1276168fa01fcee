// Stand-in for the maker's tools (zenvizo.tools): answers every HTTP authentication request with one user.
package zenvizo.tools;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class HttpAuthenticator extends Authenticator {
	private final String user;
	private final String password;

	public HttpAuthenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
	}
}
