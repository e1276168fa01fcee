/*
 * Serializable SMTP connection settings that round-trip through XML using the zenvizo.convert
 * converters. equals and hashCode compare port, security, rules, host, user, password and
 * mailFrom. timeout is left out of both but is copied by clone. Both string forms hide the
 * password: toString prints "***", and toString2 prints one asterisk per character in a compact
 * user@host:port form.
 */
package zenvizo.spamwars;

import java.io.Serializable;
import java.util.Objects;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;

public class Smtp implements Serializable
{
	static final long serialVersionUID = -3127913354637707850L;

	String rules;
	String host;
	/**
	 * Defaults to 25, the standard SMTP port; the XML constructor overrides it only if the XML
	 * supplies a port.
	 */
	int port = 25;
	String mailFrom;
	String user;
	String password;
	/**
	 * Index into MailUtil.SECURITY when printed by toString2, where 0 prints nothing.
	 */
	int security;
	int timeout;

	public Smtp() {}

	/**
	 * Fields absent from the XML keep their defaults, such as port 25 and timeout 0.
	 */
	public Smtp(String xml)
	{
		XMLJava conv = new XMLJava();
		conv.convert(xml, this);
	}

	public String toXml()
	{
		JavaXML conv = new JavaXML();
		// Both format options are applied before conversion so they shape the produced XML.
		conv.setFormat("allow-java-encodings=false");
		conv.setFormat("class-comments=false");
		String xml = (String)conv.convert(this);
		return xml;
	}

	public void setRules(String rules)
	{
		this.rules = rules;
	}

	public String getRules()
	{
		return rules;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public void setMailFrom(String mailFrom)
	{
		this.mailFrom = mailFrom;
	}
	
	public String getMailFrom()
	{
		return mailFrom;
	}
	
	public void setUser(String user)
	{
		this.user = user;
	}
	
	public String getUser()
	{
		return user;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPassword()
	{
		return password;
	}
	
	public int getSecurity()
	{
		return security;
	}
	
	public void setSecurity(int security)
	{
		this.security = security;
	}
	
	/**
	 * Each string field counts as equal when both sides are null or both hold equal values.
	 * timeout is not compared, which matches hashCode.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o == null)
			return false;
		if (!(o instanceof Smtp))
			return false;
			
		Smtp smtp = (Smtp)o;
		if (smtp.getPort() != getPort())
			return false;
		if (smtp.getSecurity() != getSecurity())
			return false;
		if (smtp.getRules() == null && getRules() != null)
			return false;
		if (smtp.getRules() != null && !smtp.getRules().equals(getRules()))
			return false;
		if (smtp.getHost() == null && getHost() != null)
			return false;
		if (smtp.getHost() != null && !smtp.getHost().equals(getHost()))
			return false;
		if (smtp.getUser() == null && getUser() != null)
			return false;
		if (smtp.getUser() != null && !smtp.getUser().equals(getUser()))
			return false;
		if (smtp.getPassword() == null && getPassword() != null)
			return false;
		if (smtp.getPassword() != null && !smtp.getPassword().equals(getPassword()))
			return false;
		if (smtp.getMailFrom() == null && getMailFrom() != null)
			return false;
		if (smtp.getMailFrom() != null && !smtp.getMailFrom().equals(getMailFrom()))
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(port, security, rules, host, user, password, mailFrom);
	}
	
	/**
	 * Builds a fresh instance through the setters instead of calling super.clone. The strings are
	 * shared, which is harmless because they are immutable.
	 */
	@Override
	public Object clone()
	{
		Smtp smtp = new Smtp();
		smtp.setHost(getHost());
		smtp.setPort(getPort());
		smtp.setUser(getUser());
		smtp.setPassword(getPassword());
		smtp.setMailFrom(getMailFrom());
		smtp.setSecurity(getSecurity());
		smtp.setRules(getRules());
		smtp.setTimeout(getTimeout());
		return smtp;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("host=").append(host);
		sb.append(" port=").append(port);
		sb.append(" security=").append(security);
		if (user != null)
			sb.append(" user=").append(user);
		// The password is always shown as "***", whatever its length.
		if (password != null)
			sb.append(" password=").append("***");
		if (mailFrom != null)
			sb.append(" mailFrom=").append(mailFrom);
		if (rules != null)
			sb.append(" rules=").append(rules);

		return sb.toString();
	}

	// short form with the password masked
	public String toString2()
	{
		StringBuilder sb = new StringBuilder();

		// For user "bob", password "pw", host "mail", port 587 and security 0, this yields
		// "bob:**@mail:587". An empty user or password is treated like null.
		if (user != null && user.length() > 0)
		{
			sb.append(user);
			if (password != null && password.length() > 0)
			{
				sb.append(":");
				for (int i=0; i<password.length(); i++)
					sb.append("*");
			}
			sb.append("@");
		}
		sb.append(host);
		sb.append(":").append(port);
		// Any non-zero security must be a valid index into MailUtil.SECURITY, or the lookup throws
		// ArrayIndexOutOfBoundsException.
		if (0 != security)
			sb.append(" security ").append(MailUtil.SECURITY[security]);
		
		return sb.toString();
	}
	
	/**
	 * @return the timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * @param timeout the timeout to set
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
