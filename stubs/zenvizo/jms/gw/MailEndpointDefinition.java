// Stand-in for the maker's gateway library (zenvizo.jms.gw): the mailbox a gateway reads, a bean
// kept in server.xml (java.beans.XMLEncoder) and sent over RMI.
package zenvizo.jms.gw;

import java.io.Serializable;

public class MailEndpointDefinition implements Serializable {
	private static final long serialVersionUID = 1L;

	private String url, host, user, password, proto, mbox, mailAccountClass;
	private int port;
	private boolean autoEnable;

	public MailEndpointDefinition() {
	}

	/** The mailbox's e-mail address. */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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

	/** "pop3" or "imap". */
	public String getProto() {
		return proto;
	}

	public void setProto(String proto) {
		this.proto = proto;
	}

	public String getMbox() {
		return mbox;
	}

	public void setMbox(String mbox) {
		this.mbox = mbox;
	}

	public boolean isAutoEnable() {
		return autoEnable;
	}

	public void setAutoEnable(boolean autoEnable) {
		this.autoEnable = autoEnable;
	}

	/** Class name of the MailAccounts that hands out the accounts to read (none: this mailbox). */
	public String getMailAccountClass() {
		return mailAccountClass;
	}

	public void setMailAccountClass(String mailAccountClass) {
		this.mailAccountClass = mailAccountClass;
	}
}
