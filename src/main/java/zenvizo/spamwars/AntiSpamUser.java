package zenvizo.spamwars;

import java.io.Serializable;

import zenvizo.convert.JavaXML;
import zenvizo.util.MailAccount;

/**
 * This class represent anti-spam user info like his mail account
 */
public class AntiSpamUser implements Serializable
{
	static final long serialVersionUID = 7911591733420896534L;
	MailUser mailUser;
	MailAccount[] mailAccount;
	String[] greyHeader;
	String[] blackHeader;

	public MailUser getMailUser() {return mailUser;}
	public void setMailUser(MailUser value) {mailUser = value;}

	public MailAccount[] getMailAccount() {return mailAccount;}
	public void setMailAccount(MailAccount[] value) {mailAccount = value;}

	public String[] getGreyHeader() {return greyHeader;}
	public void setGreyHeader(String[] value) {greyHeader = value;}

	public String[] getBlackHeader() {return blackHeader;}
	public void setBlackHeader(String[] value) {blackHeader = value;}

	public String toString()
	{
		StringBuilder sb = new StringBuilder("AntiSpamUser: ");
		sb.append(String.valueOf(mailUser));
		if (mailAccount != null)
		{
			for (int i=0; i<mailAccount.length; i++)
				sb.append(" ma[").append(i).append("]=").append(mailAccount[i].toString());
		}
		else
			sb.append(" no-mail-account");
		return sb.toString();
	}

	/**
	 * Convert an AntiSpamUser to its XML representation.
	 *
	 * @return the XML string representation of the AntiSpamUser
	 */
	public String toXml()
	{
		return (String)new JavaXML().convert(this);
	}

} // end of class AntiSpamUser
