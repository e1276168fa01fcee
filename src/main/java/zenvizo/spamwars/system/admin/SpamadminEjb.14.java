package zenvizo.spamwars.system.admin;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import javax.ejb.SessionBean;
import zenvizo.jms.MailMessage;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.server.Manager;
import zenvizo.spamwars.AntiSpamUser;
import zenvizo.spamwars.AntispamUtil;
import zenvizo.spamwars.RegistrationMail;
import zenvizo.spamwars.RulesPlugin;
import zenvizo.spamwars.mailserver.smtp.SMTPMessage;
import zenvizo.util.ClassVersion;
import zenvizo.util.MailAccount;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * administration layer for spamwars platform.
 * It manages user accounts, rules and properties
 */
@ClassVersion(date = { "29/04/2008",
						"09/05/2008",
						"15/05/2008",
						"21/05/2008",
						"28/05/2008",
						"05/06/2008",
						"13/08/2008",
						"19/08/2008",
						"08/09/2008",
						"17/09/2008",
						"30/09/2008",
						"04/10/2008",
						"24/10/2008",
						"16/12/2008",
						"13/01/2009",
						"19/01/2009",
						"23/01/2009",
						"29/01/2009",
						"06/02/2009",
						"16/02/2009",
						"17/03/2009",
						"31/03/2009",
						"08/04/2009",
						"09/04/2009",
						"28/05/2009",
						"17/06/2009",
						"22/06/2009",
						"29/06/2009" ,
					}, reason = { "POPManagement",
								  "update management",
								  "database management + add grey list in export",
								  "sync files gzipped",
								  "usePersonalGreetingMessage + serverConfig uses Introspector.getBeanInfo",
								  "add language management",
								  "add removeSenders + removeAllMails + checkSmtpServer",
								  "white-list * rules sends pending mails + tryMessage uses proxy if needed",
								  "limit personal edition to 2 mail account",
								  "send-express + userMailRate",
								  "check-admin-preferences + check-unicode-names + setSender (retry mode)",
								  "remove from AS_MAIL_REF + AS_POP_UIDL when removing mail account",
								  "fix bugs in multi-domain configuration",
								  "synchronize-db",
								  "fix bug when modifying user name : add changeAsUser() when setUser() + change userdir (remove @domain)",
								  "add read-mailbox-from: in registerPopManagement",
								  "bug fixed in getMail (from daily report)",
								  "getSender() adds from: name in hexa",
								  "getMails() search status in * rules",
								  "getMails() search status in as_sender_accept rules",
								  "fix bug removing user (delete MAIL_ACCOUNTS) + checkRules",
								  "mail accounts checks license + add some checks on alias/user creation",
								  "'smtp-send-usage' and 'smtp-proxy-send-usage' info added",
								  "fix bug ps+rs not closed",
								  "fix bug in checkRules() + getMails() handles plugin-rules",
								  "debug option added in tryMessage",
								  "fix bug in getMail : status is search in user's rule before '*' by 2 sql request",
								  "fix bug in checkRules (set licensedUser to true for perso/pro version)",
								  
				})
public class SpamadminEjb implements SessionBean {
	private static Log log4j = LogFactory.getLog("Sp4mWars");
	private static Log swlog = LogFactory.getLog("smtp");

	Connection conn;

	private boolean useInternal;

	String domain;

	boolean debug;

	File quarantineDir;

	RegistrationMail util;

	private HashMap<String, RulesPlugin> loadPlugins() throws SQLException {
		HashMap<String, RulesPlugin> rulesPlugins = new HashMap<String, RulesPlugin>();
		PreparedStatement ps = conn
				.prepareStatement("select VALUE,NAME from AS_PROPERTIES where NAME like 'rules_plugin=%' and USER_NAME='*'");
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			String className = rs.getString(1);
			String pluginName = rs.getString(2).substring(13);
			try {
				RulesPlugin plugin = (RulesPlugin) Class.forName(className).newInstance();
				rulesPlugins.put(pluginName, plugin);
			}
			catch (Throwable t) {
				log4j.error("loading rules-plugin " + className, t);
			}
		}
		rs.close();
		ps.close();
		return rulesPlugins;
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Case-insensitive match of a header value.
	 * 
	 * @param how
	 *            - 1:Contains / 2:Starts with / 3:Ends with / 5:Equals
	 */
	private boolean matchHeader(int how, String value, String s) {
		if (s == null) {
			return false;
		}

		switch (how) {
		case 1:
			if (s.toLowerCase().indexOf(value.toLowerCase()) != -1) {
				return true;
			}
			break;
		case 2:
			if (s.toLowerCase().startsWith(value.toLowerCase())) {
				return true;
			}
			break;
		case 3:
			if (s.toLowerCase().endsWith(value.toLowerCase())) {
				return true;
			}
			break;
		case 5:
			if (s.toLowerCase().equals(value.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public MailMessage getMail(File rfc822file) {
		renameThread();
		try {
			MailMessage mm = new MailMessage(rfc822file, true, false);
			return mm;
		}
		catch (IllegalArgumentException e) {
			throw e;
		}
		catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e.getMessage());
		}
	}

	public MailMessage getMail(String user, String pass, String name) {
		renameThread();
		try {
			AntiSpamUser as = getUser(user, pass);
			if (as == null) {
				return null;
			}

			File dir = new File(quarantineDir, user);
			dir.mkdirs();
			File rfc822file = new File(dir, name);
			if (!isInsideDirectory(dir, rfc822file)) {
				throw new IllegalArgumentException(name);
			}

			MailMessage mm = new MailMessage(rfc822file, true, false);

			return mm;
		}
		catch (IllegalArgumentException e) {
			throw e;
		}
		catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public void sendMail(String user, String ename) {
		renameThread();
		log4j.debug("sendMail(" + user + "," + ename + ")");
		try {
			connect();
			useInternal = true;
			PreparedStatement ps = conn
					.prepareStatement("select MAIL_USERS.FORWARD,MAIL_USERS.DELIVER_LOCAL,AS_MAIL.FROM_ADDR,AS_MAIL.TO_ADDR from MAIL_USERS,AS_MAIL where MAIL_USERS.USER_NAME=AS_MAIL.USER_NAME and AS_MAIL.USER_NAME=? and AS_MAIL.NAME=?");
			PreparedStatement ps3 = conn.prepareStatement("update AS_MAIL_REF set POP_REF=?,MAIL_NAME='' where USER_NAME=? and MAIL_NAME=?");
			ps.setString(1, user);
			ps.setString(2, ename);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String remoteAddress = rs.getString(1);
				if (remoteAddress != null && remoteAddress.length() == 0) {
					remoteAddress = null;
				}
				boolean deliverLocal = "1".equals(rs.getString(2));
				if (remoteAddress == null) {
					deliverLocal = true;
				}
				String from = rs.getString(3);
				String toAddr = rs.getString(4);

				MailAccount ma = getMailAccountInternal(toAddr);

				String mailTo = user + "@" + domain;

				File dir = new File(quarantineDir, user);
				dir.mkdirs();
				File rfc822file = new File(dir, ename);

				if (rfc822file.exists()) {
					MailMessage mm = null;
					if (deliverLocal) {
						File userDirectory = new File(SMTPMessage.getConfigurationManager().getMailDirectory() + File.separator + "users"
								+ File.separator + user);
						userDirectory.mkdirs();
						File popFile = File.createTempFile("pop", ".jmsg", userDirectory);

						mm = new MailMessage();
						mm.setPopFile(popFile);

						ps3.setString(1, popFile.getName());
						ps3.setString(2, user);
						ps3.setString(3, ename);
						try {
							int ret = ps3.executeUpdate();
							if (debug) {
								System.err.println("--> update AS_MAIL_REF : ret=" + ret);
							}
						}
						catch (Exception e) {
							log4j.error("", e);
						}
					}

					if (debug) {
						System.err.println("  forwardMail(" + from + "," + (deliverLocal ? mailTo : null) + "," + remoteAddress + ")");
					}
					util.forwardMail(rfc822file, from, (deliverLocal ? mailTo : null), remoteAddress, mm);

					if (ma != null && ma.isWebmailMode()) {
						util.reInjectMail(rfc822file, from, ma.getEmail());
					}
				}
			}
			rs.close();
			ps.close();
			ps3.close();

			removeMail(user, ename);
		}
		catch (Exception e) {
			log4j.error("sendMail", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public void sendMail(String user) {
		renameThread();
		log4j.debug("sendMail(" + user + ")");
		try {
			connect();
			useInternal = true;
			PreparedStatement ps = conn
					.prepareStatement("select MAIL_USERS.FORWARD,MAIL_USERS.DELIVER_LOCAL,AS_MAIL.FROM_ADDR,AS_MAIL.NAME,AS_MAIL.TO_ADDR from MAIL_USERS,AS_MAIL where MAIL_USERS.USER_NAME=AS_MAIL.USER_NAME and AS_MAIL.USER_NAME=?");
			PreparedStatement ps3 = conn.prepareStatement("update AS_MAIL_REF set POP_REF=?,MAIL_NAME='' where USER_NAME=? and MAIL_NAME=?");
			ps.setString(1, user);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String remoteAddress = rs.getString(1);
				if (remoteAddress != null && remoteAddress.length() == 0) {
					remoteAddress = null;
				}
				boolean deliverLocal = "1".equals(rs.getString(2));
				if (remoteAddress == null) {
					deliverLocal = true;
				}
				String from = rs.getString(3);
				String ename = rs.getString(4);
				String toAddr = rs.getString(5);

				MailAccount ma = getMailAccountInternal(toAddr);

				String mailTo = user + "@" + domain;

				File dir = new File(quarantineDir, user);
				dir.mkdirs();
				File rfc822file = new File(dir, ename);

				if (rfc822file.exists()) {
					MailMessage mm = null;
					if (deliverLocal) {
						File userDirectory = new File(SMTPMessage.getConfigurationManager().getMailDirectory() + File.separator + "users"
								+ File.separator + user);
						userDirectory.mkdirs();
						File popFile = File.createTempFile("pop", ".jmsg", userDirectory);

						mm = new MailMessage();
						mm.setPopFile(popFile);

						ps3.setString(1, popFile.getName());
						ps3.setString(2, user);
						ps3.setString(3, ename);
						try {
							int ret = ps3.executeUpdate();
							if (debug) {
								System.err.println("--> update AS_MAIL_REF : ret=" + ret);
							}
						}
						catch (Exception e) {
							log4j.error("", e);
						}
					}

					if (debug) {
						System.err.println("  forwardMail(" + from + "," + (deliverLocal ? mailTo : null) + "," + remoteAddress + ")");
					}
					util.forwardMail(rfc822file, from, (deliverLocal ? mailTo : null), remoteAddress, mm);

					if (ma != null && ma.isWebmailMode()) {
						util.reInjectMail(rfc822file, from, ma.getEmail());
					}
				}
			}
			rs.close();
			ps.close();
			ps3.close();

			removeMail(user);
		}
		catch (Exception e) {
			log4j.error("sendMail", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public void removeMail(String user, String[] ename) {
		renameThread();
		if (ename == null) {
			return;
		}

		try {
			connect();

			for (int i = 0; i < ename.length; i++) {
				removeMail(user, ename[i]);
			}

			util.setMailReferenceDeleteFlag(user, ename);
			swlog.info(ename.length + " mail removed for user " + user);
		}
		catch (Exception e) {
			swlog.error("while removing " + ename.length + " mails for user " + user, e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	private void removeMail(String user, String ename) {
		log4j.debug("removeMail(" + user + "," + ename + ")");
		try {
			PreparedStatement ps = conn.prepareStatement("delete from AS_MAIL where USER_NAME=? and NAME=?");
			ps.setString(1, user);
			ps.setString(2, ename);
			ps.executeUpdate();
			ps.close();

			File dir = new File(quarantineDir, user);
			File rfc822file = new File(dir, ename);
			if (isInsideDirectory(dir, rfc822file)) {
				rfc822file.delete();
			}
		}
		catch (Exception e) {
			log4j.error("", e);
			log4j.error("removeMail", e);
			throw new RuntimeException(e.getMessage());
		}
	}

	public int removeAllMails(String user, String pass, String date, int status, String from) {
		renameThread();
		long t0 = System.currentTimeMillis();
		if (debug) {
			System.err.println("==> ADMIN removeAllMails(" + user + ",***," + date + "," + status + "," + from + ")");
		}
		try {
			useInternal = true;
			connect();
			Object[] ret = getMails(user, pass, date, status, from, null, -1, -1, null);

			List<String[]> list = (List) ret[1];

			PreparedStatement ps = conn.prepareStatement("delete from AS_MAIL where USER_NAME=? and NAME=?");
			ps.setString(1, user);
			File dir = new File(quarantineDir, user);
			for (int i = 0; i < list.size(); i++) {
				String ename = list.get(i)[4];
				if (debug) {
					System.err.println("--> ename=" + ename);
				}
				try {
					ps.setString(2, ename);
					ps.executeUpdate();
				}
				catch (Exception e) {
					log4j.error("", e);
				}
			}
			ps.close();
			for (int i = 0; i < list.size(); i++) {
				String ename = list.get(i)[4];
				try {
					File rfc822file = new File(dir, ename);
					if (debug) {
						System.err.println("--> mail=" + rfc822file.getAbsolutePath());
					}
					rfc822file.delete();
				}
				catch (Exception e) {
					log4j.error("", e);
				}
			}

			if (debug) {
				System.err.println("==> ADMIN removeAllMails done in " + (System.currentTimeMillis() - t0) + " ms");
			}

			return list.size();
		}
		catch (RuntimeException e) {
			log4j.error("", e);
			throw e;
		}
		catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			useInternal = false;
			close();
		}
	}

	public void removeMail(String user) {
		renameThread();
		try {
			connect();
			PreparedStatement ps = conn.prepareStatement("select NAME from AS_MAIL where USER_NAME=?");
			ps.setString(1, user);
			ResultSet rs = ps.executeQuery();
			ArrayList<String> list = new ArrayList<String>();
			while (rs.next()) {
				String ename = rs.getString(1);
				list.add(ename);
			}
			rs.close();
			ps.close();
			ps = conn.prepareStatement("delete from AS_MAIL where USER_NAME=?");
			ps.setString(1, user);
			ps.executeUpdate();
			ps.close();

			File dir = new File(quarantineDir, user);
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}

			String[] enames = list.toArray(new String[list.size()]);
			util.setMailReferenceDeleteFlag(user, enames);
		}
		catch (Exception e) {
			swlog.error("while removing mails of user " + user, e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public Properties getProperties(String user) {
		renameThread();
		try {
			Properties p = new Properties();
			connect();
			PreparedStatement ps = conn.prepareStatement("select NAME,VALUE from AS_PROPERTIES where USER_NAME=? order by NAME");
			ps.setString(1, user);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				p.put(rs.getString(1), rs.getString(2));
			}
			rs.close();
			ps.close();
			return p;
		}
		catch (Exception e) {
			log4j.error("getProperties", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public String getUserProperty(String name, String user) {
		renameThread();
		try {
			connect();

			AntispamUtil util = new AntispamUtil();
			util.setDebug(debug);
			util.setConnection(conn);

			return util.getProperty(name, user, true);
		}
		catch (Exception e) {
			log4j.error("getUserProperty", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public List listProperties(String user) {
		renameThread();
		try {
			ArrayList<String[]> l = new ArrayList<String[]>();
			connect();
			PreparedStatement ps = conn.prepareStatement("select NAME,VALUE from AS_PROPERTIES where USER_NAME=? order by NAME");
			ps.setString(1, user);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String[] entry = new String[3];
				entry[0] = rs.getString(1);
				entry[1] = rs.getString(2);
				entry[2] = user;
				l.add(entry);
			}
			rs.close();
			ps.close();
			return l;
		}
		catch (Exception e) {
			log4j.error("listProperties " + user, e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public List listProperties() {
		renameThread();
		try {
			ArrayList<String[]> l = new ArrayList<String[]>();
			connect();
			PreparedStatement ps = conn.prepareStatement("select NAME,VALUE,USER_NAME from AS_PROPERTIES order by USER_NAME,NAME");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String[] entry = new String[3];
				entry[0] = rs.getString(1);
				entry[1] = rs.getString(2);
				entry[2] = rs.getString(3);
				l.add(entry);
			}
			rs.close();
			ps.close();
			return l;
		}
		catch (Exception e) {
			log4j.error("listProperties", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public void setProperty(String name, String value, String user) {
		renameThread();
		try {
			connect();
			PreparedStatement ps = conn.prepareStatement("select VALUE from AS_PROPERTIES where USER_NAME=? and NAME=?");
			ps.setString(1, user);
			ps.setString(2, name);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				rs.close();
				ps.close();
				ps = conn.prepareStatement("insert into AS_PROPERTIES values(?,?,?)");
				ps.setString(1, name);
				ps.setString(2, user);
				ps.setString(3, value);
				ps.executeUpdate();
				ps.close();
			}
			else {
				rs.close();
				ps.close();
				ps = conn.prepareStatement("update AS_PROPERTIES set VALUE=? where USER_NAME=? and NAME=?");
				ps.setString(1, value);
				ps.setString(2, user);
				ps.setString(3, name);
				ps.executeUpdate();
				ps.close();
			}
		}
		catch (Exception e) {
			log4j.error("setProperty", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public void removeProperty(String name, String user) {
		renameThread();
		try {
			connect();
			PreparedStatement ps = conn.prepareStatement("delete from AS_PROPERTIES where USER_NAME=? and NAME=?");
			ps.setString(1, user);
			ps.setString(2, name);
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception e) {
			log4j.error("removeProperty", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public String getProperty(String name, String user) {
		renameThread();
		try {
			String ret = null;
			connect();
			PreparedStatement ps = conn.prepareStatement("select VALUE from AS_PROPERTIES where USER_NAME=? and NAME=?");
			ps.setString(1, user);
			ps.setString(2, name);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				ret = rs.getString(1);
			}
			rs.close();
			ps.close();
			return ret;
		}
		catch (Exception e) {
			log4j.error("getProperty", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public boolean isGatewayRunning() {
		renameThread();
		try {
			return Manager.getInstance().getFsBroker().getAdminRem().isGatewayRunning("SP4MWARS_READ");
		}
		catch (Exception e) {
			log4j.error("isGatewayRunning", e);
			return false;
		}
	}

	public void toggleGatewayState(String state) {
		renameThread();
		try {
			if ("stop".equals(state)) {
				Manager.getInstance().getFsBroker().getAdminRem().stopGateway("SP4MWARS_READ");
				Manager.getInstance().getFsBroker().getAdminRem().stopGateway("SP4MWARS_REGISTER");
			}
			else {
				Manager.getInstance().getFsBroker().getAdminRem().startGateway("SP4MWARS_READ");
				Manager.getInstance().getFsBroker().getAdminRem().startGateway("SP4MWARS_REGISTER");
			}
		}
		catch (Exception e) {
			log4j.error("toggleGatewayState", e);
		}
	}

	public GatewayDefinition getGatewayDefinition(String gw) {
		renameThread();
		try {
			return Manager.getInstance().getFsBroker().getAdminRem().getGatewayDefinition(gw);
		}
		catch (Exception e) {
			log4j.error("getGatewayDefinition", e);
			return null;
		}
	}
}
