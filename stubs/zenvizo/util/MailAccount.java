// Stand-in for the maker's utility library (zenvizo.util): one POP3/IMAP mailbox of a user (MAIL_ACCOUNTS).
package zenvizo.util;

import java.io.Serializable;

public class MailAccount implements Serializable {
	private static final long serialVersionUID = 1L;

	private String uid, sp4mwarsUser, user, password, host, email, info, lastError;
	private String proto = "pop3", mbox = "INBOX";
	/** -1: the protocol's default port. */
	private int port = -1, debugLevel;
	private long time, pollingTimeout;
	private boolean ssl, tls, securedAuth, leaveMessagesOnServer, webmailMode, pause, enable, delete;

	public MailAccount() {}

	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
	public String getSp4mwarsUser() { return sp4mwarsUser; }
	public void setSp4mwarsUser(String sp4mwarsUser) { this.sp4mwarsUser = sp4mwarsUser; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public String getProto() { return proto; }
	public void setProto(String proto) { this.proto = proto; }
	public String getMbox() { return mbox; }
	public void setMbox(String mbox) { this.mbox = mbox; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }
	public boolean isSsl() { return ssl; }
	public void setSsl(boolean ssl) { this.ssl = ssl; }
	public boolean isTls() { return tls; }
	public void setTls(boolean tls) { this.tls = tls; }
	public boolean isSecuredAuth() { return securedAuth; }
	public void setSecuredAuth(boolean securedAuth) { this.securedAuth = securedAuth; }
	public boolean isLeaveMessagesOnServer() { return leaveMessagesOnServer; }
	public void setLeaveMessagesOnServer(boolean b) { this.leaveMessagesOnServer = b; }
	public int getDebugLevel() { return debugLevel; }
	public void setDebugLevel(int debugLevel) { this.debugLevel = debugLevel; }
	public boolean isWebmailMode() { return webmailMode; }
	public void setWebmailMode(boolean webmailMode) { this.webmailMode = webmailMode; }
	public boolean isPause() { return pause; }
	public void setPause(boolean pause) { this.pause = pause; }
	public boolean getEnable() { return enable; }
	public void setEnable(boolean enable) { this.enable = enable; }
	public boolean getDelete() { return delete; }
	public void setDelete(boolean delete) { this.delete = delete; }
	public String getInfo() { return info; }
	public void setInfo(String info) { this.info = info; }
	public String getLastError() { return lastError; }
	public void setLastError(String lastError) { this.lastError = lastError; }
	/** Polling period in ms of the gateway reading the account; 0 = unknown. */
	public long getPollingTimeout() { return pollingTimeout; }
	public void setPollingTimeout(long pollingTimeout) { this.pollingTimeout = pollingTimeout; }

	/** Same mailbox: same address, host, login, protocol and folder. */
	public boolean equals(Object o) {
		if (!(o instanceof MailAccount))
			return false;
		MailAccount m = (MailAccount) o;
		return key().equals(m.key());
	}

	public int hashCode() { return key().hashCode(); }

	private String key() {
		return (email == null ? null : email.toLowerCase()) + "\f" + host + "\f" + user + "\f" + proto + "\f" + mbox;
	}

	public String toStringShort() {
		return email != null ? email : user + "@" + host;
	}

	public String toString() { return toString(false); }

	/** Log text; never the password. */
	public String toString(boolean full) {
		StringBuilder sb = new StringBuilder(toStringShort()).append(" [").append(proto).append("://").append(user)
			.append("@").append(host).append(port > 0 ? ":" + port : "").append("/").append(mbox).append("]");
		if (full)
			sb.append(" uid=").append(uid).append(" owner=").append(sp4mwarsUser).append(" ssl=").append(ssl)
				.append(" tls=").append(tls).append(" apop=").append(securedAuth).append(" leave=").append(leaveMessagesOnServer)
				.append(" webmail=").append(webmailMode).append(" enable=").append(enable).append(" pause=").append(pause)
				.append(" debug=").append(debugLevel).append(" time=").append(time).append(" polling=").append(pollingTimeout)
				.append(" info=").append(info).append(" lastError=").append(lastError);
		return sb.toString();
	}
}
