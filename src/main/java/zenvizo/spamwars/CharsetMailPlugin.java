package zenvizo.spamwars;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import zenvizo.jms.JBodyPart;
import zenvizo.jms.MailMessage;

/**
 * The class to check a mail in function of the char set
 */
public class CharsetMailPlugin implements RulesPlugin
{
	Properties properties;
	boolean debug = true;
	String defaultPolicy = "accept";

	public static final void main(String[] args) throws Exception
	{
		Session session = Session.getInstance(System.getProperties());
		MimeMessage msg = new MimeMessage(session,
			new FileInputStream(args[0]));
		MailMessage mail = MailMessage.readEnveloppe(msg);
		CharsetMailPlugin plugin = new CharsetMailPlugin();
		int status = plugin.getMailStatus(mail);
		System.err.println("status="+statusText[status]);
	}

	/**
	 * New instance of CharsetMailPlugin object
	 */
	public CharsetMailPlugin()
	{
		try
		{
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("conf");
			sb.append(File.separatorChar).append("charset.properties");
			File conf = new File(sb.toString());
			if (conf.exists())
			{
				properties = new Properties();
				FileInputStream in = new FileInputStream(conf);
				try
				{
					properties.load(in);
				}
				finally
				{
					in.close();
				}
				defaultPolicy = properties.getProperty("default");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Gets the name of the plugin
	 *
	 * @return the name of the plugin
	 */
	public String getName() {return "Charset-Plugin";}

	/**
	 * Gets the description of the plugin
	 *
	 * @return the description of the plugin
	 */
	public String getDescription() {return "deny mail which charset is listed in charset.properties file";}

	/**
	 * Gets the configuration page of the plugin
	 *
	 * @return null: the plugin is configured by its charset.properties file
	 */
	public String getConfigPage() {return null;}

	/**
	 * Gets the mail status (ACCEPT/DENY)
	 *
	 * @param mail the message to filter
	 * @return the mail status
	 */
	public int getMailStatus(MailMessage mail)
	{
		if (properties == null)
		{
			return 0;
		}
		try
		{
			int ret = getMail(mail);
			if (ret == -1)
				return 0;
			return ret;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Check the mail status
	 *
	 * @param mail the message to filter
	 * @return the mail status
	 */
	public int getMail(MailMessage mail)
	{
		try
		{
			if (mail.getTextCharset() != null)
			{
				if (debug)
					System.err.println("Text charset="+mail.getTextCharset());
				String policy = properties.getProperty(mail.getTextCharset());
				if (policy == null)
					policy = defaultPolicy;
				if ("deny".equals(policy))
					return 2;
				else if ("accept".equals(policy))
					return 0;
			}
			if (mail.getBodyPart() ==  null)
				return -1;
			int ret = getBody(mail.getBodyPart());
			if (ret == -1)
				return -1;
			return ret;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Check the mail body
	 *
	 * @param body the body of the mail to check
	 * @return the mail status
	 */
	private int getBody(ArrayList<JBodyPart> body)
	{
		for (int i=0; i<body.size(); i++)
		{
			if (body.get(i).getCharset() != null)
			{
				if (debug)
					System.err.println("Body "+i+" charset="+body.get(i).getCharset());
				String policy = properties.getProperty(body.get(i).getCharset());
				if (policy == null)
					policy = defaultPolicy;
				if ("deny".equals(policy))
					return 2;
				else if ("accept".equals(policy))
					return 0;
			}
			else if (body.get(i).getMultiPart() != null)
			{
				int ret = getBody(body.get(i).getMultiPart());
				if (ret != -1)
					return ret;
			}
			else if (body.get(i).getMessage() != null)
			{
				for (int j=0; j<body.get(i).getMessage().size(); j++)
				{
					int ret = getMail((MailMessage)body.get(i).getMessage().get(j));
					if (ret != -1)
						return ret;
				}
			}
		}
		return -1;
	}

}
