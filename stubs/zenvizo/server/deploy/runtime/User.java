// Stand-in for the maker's application server (zenvizo.server): a host user, with a clear or an encrypted password.
package zenvizo.server.deploy.runtime;

import zenvizo.util.Cipher;

/** The encrypted password is Cipher.crypt("WL", password). */
public class User {
	String name;
	String password;
	String encryptedPassword;

	public String getName() { return name; }
	public void setName(String s) { name = s; }
	/** Clear password, null when only an encrypted one is stored. */
	public String getPassword() { return password; }
	public void setPassword(String s) { password = s; }
	/** Encrypted password, null when a clear one is stored. */
	public String getEncryptedPassword() { return encryptedPassword; }
	public void setEncryptedPassword(String s) { encryptedPassword = s; }

	public String decrypt(String s) {
		return Cipher.decrypt("WL", s);
	}
}
