package zenvizo.spamwars.mailserver;

/**
 * An email address "user@domain"; the empty address stands for the null sender (MAIL FROM:&lt;&gt;).
 * Two addresses are equal when they are the same ignoring case.
 */
public class EmailAddress {

	private String username = "";
	private String domain = "";

	/**
	 * The empty address.
	 */
	public EmailAddress() {
	}

	/**
	 * Parses "user@domain".
	 * @throws InvalidAddressException (without message) if the address is not fully qualified
	 */
	public EmailAddress(String address) throws InvalidAddressException {
		if (address == null) throw new InvalidAddressException();
		address = address.trim();
		int at = address.lastIndexOf('@');
		if (at <= 0 || at == address.length() - 1) throw new InvalidAddressException();
		for (int i = 0; i < address.length(); i++) {
			char c = address.charAt(i);
			if (Character.isWhitespace(c) || c == '<' || c == '>' || c == ',') throw new InvalidAddressException();
		}
		username = address.substring(0, at);
		domain = address.substring(at + 1);
		if (domain.indexOf('@') != -1) throw new InvalidAddressException();
	}

	public EmailAddress(String user, String domain) {
		this.username = user == null ? "" : user.trim();
		this.domain = domain == null ? "" : domain.trim();
	}

	public String getUsername() {
		return username;
	}

	public String getDomain() {
		return domain;
	}

	public String getAddress() {
		if (username.length() == 0 && domain.length() == 0) return "";
		return username + "@" + domain;
	}

	public String toString() {
		return getAddress();
	}

	public boolean equals(Object o) {
		if (!(o instanceof EmailAddress)) return false;
		return getAddress().equalsIgnoreCase(((EmailAddress) o).getAddress());
	}

	public int hashCode() {
		return getAddress().toLowerCase().hashCode();
	}
}
