package zenvizo.spamwars.system.admin;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import javax.ejb.SessionBean;
import zenvizo.spamwars.MailLocalization;
import zenvizo.spamwars.MailUser;
import zenvizo.spamwars.RegistrationMail;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.MailAccount;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ClassVersion(date = { "29/04/2008", "09/05/2008", "15/05/2008", "21/05/2008", "28/05/2008", "05/06/2008", "13/08/2008", "19/08/2008", "08/09/2008",
		"17/09/2008", "30/09/2008", "04/10/2008", "24/10/2008", "16/12/2008", "13/01/2009", "19/01/2009", "23/01/2009", "29/01/2009", "06/02/2009",
		"16/02/2009", "17/03/2009", "31/03/2009", "08/04/2009", "09/04/2009", "28/05/2009", "17/06/2009", "22/06/2009", "29/06/2009" }, reason = {
		"POPManagement", "update management", "database management + add grey list in export", "sync files gzipped",
		"usePersonalGreetingMessage + serverConfig uses Introspector.getBeanInfo", "add language management", "add removeSenders + removeAllMails + checkSmtpServer",
		"white-list * rules sends pending mails + tryMessage uses proxy if needed", "limit personal edition to 2 mail account", "send-express + userMailRate",
		"check-admin-preferences + check-unicode-names + setSender (retry mode)", "remove from AS_MAIL_REF + AS_POP_UIDL when removing mail account",
		"fix bugs in multi-domain configuration", "synchronize-db",
		"fix bug when modifying user name : add changeAsUser() when setUser() + change userdir (remove @domain)", "add read-mailbox-from: in registerPopManagement", "bug fixed in getMail (from daily report)",
		"getSender() adds from: name in hexa", "getMails() search status in * rules", "getMails() search status in as_sender_accept rules",
		"fix bug removing user (delete MAIL_ACCOUNTS) + checkRules", "mail accounts checks license + add some checks on alias/user creation",
		"'smtp-send-usage' and 'smtp-proxy-send-usage' info added", "fix bug ps+rs not closed", "fix bug in checkRules() + getMails() handles plugin-rules", "debug option added in tryMessage",
		"fix bug in getMail : status is search in user's rule before '*' by 2 sql request", "fix bug in checkRules (set licensedUser to true for perso/pro version)" })
public class SpamadminEjb implements SessionBean {

	private static Log log4j = LogFactory.getLog("Sp4mWars");

	Connection conn;

	private boolean useInternal;

	boolean debug;

	RegistrationMail util;

	private void addMailUser(MailUser mu) throws SQLException {
		if (debug)
			System.err.println("==> ADMIN.addMailUser " + mu);

		try {
			connect();

			int i;
			PreparedStatement ps;

			ps = conn.prepareStatement("insert into MAIL_USERS values(?,?,?,?,?,?,'0',?,?,?,?,?)");
			ps.setString(1, mu.getUser());
			String pass = Cipher.crypt("WL", "WL" + mu.getPassword());
			ps.setString(2, pass);
			ps.setString(3, mu.getForward());
			ps.setString(4, mu.getForgot());
			ps.setString(5, mu.getForgotAnswer());
			ps.setString(6, mu.getDeliverBothLocalAndForward() ? "1" : "0");
			ps.setString(7, mu.getOwnquestion());
			ps.setString(8, mu.getName());
				ps.setLong(9, System.currentTimeMillis());
				ps.setInt(10, mu.getBlockMode());
				ps.setInt(11, mu.getSendCaptcha());

			ps.executeUpdate();
			ps.close();

			if (mu.getAlias() != null) {
				ps = conn.prepareStatement("insert into AS_USERALIAS values(?,?)");
				ps.setString(1, mu.getUser());

				for (i = 0; i < mu.getAlias().length; i++) {
					if (mu.getAlias()[i] != null && mu.getAlias()[i].trim().length() > 0) {
						ps.setString(2, mu.getAlias()[i]);
						ps.executeUpdate();
					}
				}
				ps.close();
			}
			if (Sp4mwarsManager.getInstance().isEntrepriseEdition() && Sp4mwarsManager.getInstance().isGatewayMode()) {
				Sp4mwarsManager.getInstance().addUser(mu.getUser());
			}
		}

		finally {
			close();
		}
	}

	/**
	 * check the forwarding addresses against the MAIL_ACCOUNTS table and the
	 * given mail accounts.<br>
	 * if a forwarding mail address is already a protected mail account, or a
	 * local forward points to the same user : throw IllegalArgumentException<br>
	 * 
	 * @param fwd
	 *            the forwarding addresses, comma separated
	 * @param ma
	 *            the array of mail account to check (may be null)
	 * @param user
	 *            the user name
	 * @throws SQLException
	 */
	private void checkForward(String fwd, MailAccount[] ma, String user) throws SQLException {
		connect();
		ResultSet rs;
		PreparedStatement ps;
		ps = conn.prepareStatement("select * from MAIL_ACCOUNTS where EMAIL=?");

		if (fwd != null && fwd.length() > 0) {
			StringParser sp = new StringParser(fwd, ",");
			while (sp.hasMoreTokens()) {
				String addr = sp.nextToken().trim();
				if (addr.indexOf('@') == -1) {
					if (addr.equals(user))
						throw new IllegalArgumentException(addr + ": forward not allowed on same user");
					continue;
				}
				ps.setString(1, addr);
				rs = ps.executeQuery();
				if (rs.next()) {
					// this forwarding is a mail account :
					rs.close();
					ps.close();
					throw new IllegalArgumentException(addr + ": forward address not allowed (already protected by SpamWars)");
				}
				rs.close();
				if (ma != null) {
					for (int i = 0; i < ma.length; i++) {
						if (addr.equals(ma[i].getEmail())) {
							throw new IllegalArgumentException(addr + ": forward address not allowed (already protected by SpamWars)");
						}
					}
				}
			}
		}
		ps.close();
	}

	private void setMailUser(MailUser mu) throws SQLException {
		if (debug)
			System.err.println("==> ADMIN.setMailUser " + mu);
		try {
			connect();

			int i;
			PreparedStatement ps;

			ps = conn.prepareStatement("update MAIL_USERS set PASSWD=?,FORWARD=?,FORGOT_PASS=?," + "FORGOT_ANSWER=?,DELIVER_LOCAL=?,OWN_QUESTION=?,NAME=?,BLOCK_MODE=?,SEND_CAPTCHA=? where USER_NAME=?");

			String pass = Cipher.crypt("WL", "WL" + mu.getPassword());
			ps.setString(1, pass);
			ps.setString(2, mu.getForward());
			ps.setString(3, mu.getForgot());
			ps.setString(4, mu.getForgotAnswer());
			ps.setString(5, mu.getDeliverBothLocalAndForward() ? "1" : "0");
			ps.setString(6, mu.getOwnquestion());
			ps.setString(7, mu.getName());
			ps.setInt(8, mu.getBlockMode());
			ps.setInt(9, mu.getSendCaptcha());
			ps.setString(10, mu.getUser());

			ps.executeUpdate();
			ps.close();

			ps = conn.prepareStatement("delete from AS_USERALIAS where USER_NAME=?");
			ps.setString(1, mu.getUser());
			ps.executeUpdate();
			ps.close();

			if (mu.getAlias() != null && mu.getAlias().length > 0) {
				ps = conn.prepareStatement("insert into AS_USERALIAS values(?,?)");
				ps.setString(1, mu.getUser());
				for (i = 0; i < mu.getAlias().length; i++) {
					if (mu.getAlias()[i].length() > 0) {
						ps.setString(2, mu.getAlias()[i]);
						ps.executeUpdate();
					}
				}
				ps.close();
			}
		}

		finally {
			close();
		}

	}


	/**
	 * remove a user
	 * 
	 * @param name
	 * @throws SQLException
	 */
	private void removeMailUser(String name) throws SQLException {
		log4j.debug("removeMailUser " + name);
		PreparedStatement ps;
		try {
			connect();
			ps = conn.prepareStatement("delete from MAIL_USERS where USER_NAME=?");
			ps.setString(1, name);
			ps.executeUpdate();
			ps.close();
		} catch (Exception ex) {
			log4j.debug("removeMailUser " + name, ex);
		} finally {
			Sp4mwarsManager.getInstance().removeUser(name);
			updateLicenses();
			util.checkForUnlicensedUsers();
			close();
		}
	}

	public void setAutoReply(String user, String lang, boolean autoreply, String text, String type, long endTime, String dateFormat) {
		renameThread();
		try {
			useInternal = true;
			connect();
			MailUser mu = getMailUser(user);
			PreparedStatement ps;
			ps = conn.prepareStatement("update MAIL_USERS set AUTO_REPLY=? where USER_NAME=?");
			ps.setString(1, autoreply ? "1" : "0");
			ps.setString(2, mu.getUser());
			ps.executeUpdate();
			ps.close();

			if (!autoreply && mu.getAutoReply()) {
				// the user has finished the auto reply : clears the database
				ps = conn.prepareStatement("delete from AS_VACATION where USER_NAME=?");
				ps.setString(1, user);
				ps.executeUpdate();
				ps.close();
			}
			if (text != null)
				setAutoReplyMessage(user, lang, text, type, endTime, dateFormat);
		} catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e);
		} finally {
			close();
		}
	}

	/**
	 * set an auto-reply message for user
	 * 
	 * @param user
	 *            user name
	 * @param lang
	 *            language for message
	 * @param text
	 *            autoreply text
	 * @param dateFormat
	 *            date format
	 */
	public void setAutoReplyMessage(String user, String lang, String text, String type, long endTime, String dateFormat) {
		renameThread();
		if (lang == null)
			lang = "";
		try {
			connect();

			PreparedStatement ps;
			ResultSet rs;
			ps = conn.prepareStatement("select TEXT from AS_VACATION_MSG where USER_NAME=?");
			ps.setString(1, user);
			rs = ps.executeQuery();
			if (!rs.next()) {
				rs.close();
				ps.close();

				ps = conn.prepareStatement("insert into AS_VACATION_MSG(USER_NAME,END_DATE,DATE_FORMAT,TYPE,MSG_LANG,TEXT) values(?,?,?,?,?,?)");
				int idx = 1;
				ps.setString(idx++, user);
				ps.setLong(idx++, endTime);
				ps.setString(idx++, dateFormat);
				ps.setString(idx++, type);
				ps.setString(idx++, lang);
				if (text == null) {
					ps.setBytes(idx++, null);
				} else {
					ps.setBytes(idx++, text.getBytes());
				}
				ps.executeUpdate();
				ps.close();
			} else {
				// update condition
				String old = rs.getString(1);
				rs.close();
				ps.close();
				if (text == null ? old != null : !text.equals(old)) {
					// update only if text has changed
					ps = conn.prepareStatement("update AS_VACATION_MSG set END_DATE=?,DATE_FORMAT=?,TYPE=?,MSG_LANG=?,TEXT=? where USER_NAME=?");
					int idx = 1;

					ps.setLong(idx++, endTime);
					ps.setString(idx++, dateFormat);
					ps.setString(idx++, type);
					ps.setString(idx++, lang);

					if (text == null) {
						ps.setBytes(idx++, null);
					} else {
						ps.setBytes(idx++, text.getBytes());
					}
					ps.setString(idx++, user);
					ps.executeUpdate();
					ps.close();
				}
			}
		} catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e);
		} finally {
			close();
		}
	}

	public String[] getAutoReplyMessage(String user) {
		renameThread();
		try {
			connect();
			PreparedStatement ps = conn.prepareStatement("select DATE_FORMAT,TYPE,TEXT,MSG_LANG from AS_VACATION_MSG where USER_NAME=?");
			ps.setString(1, user);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				rs.close();
				ps.close();
				return null;
			}
			String t[] = new String[4];
			t[0] = rs.getString(1);
			t[1] = rs.getString(2);
			byte buff[] = rs.getBytes(3);
			if (buff != null)
				t[2] = new String(buff);
			t[3] = rs.getString(4);
			rs.close();
			ps.close();
			return t;
		} catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e);
		} finally {
			close();
		}
	}

	/**
	 * Remove the registration message for a user / type
	 * 
	 * @param user
	 * @param type
	 * @param lang
	 */
	public void removeRegistrationMessage(String user, int type, String lang) {
		renameThread();
		if (lang == null)
			lang = "";
		try {
			connect();
			PreparedStatement ps = conn.prepareStatement("delete from AS_REGISTRATION_MSG where USER_NAME=? and TYPE=? and MSG_LANG=?");
			ps.setString(1, user);
			ps.setString(2, "" + type);
			ps.setString(3, lang);
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e);
		} finally {
			close();
		}
	}

	public void setRegistrationMessage(String user, int type, String text, String dateFormat, boolean useOwn, String lang) {
		renameThread();
		if (lang == null)
			lang = "";
		try {
			connect();
			PreparedStatement ps;
			ResultSet rs;

			ps = conn.prepareStatement("select NAME from AS_REGISTRATION_MSG where USER_NAME=? and TYPE=? and MSG_LANG=?");
			ps.setString(1, user);
			ps.setString(2, "" + type);
			ps.setString(3, lang);
			rs = ps.executeQuery();
			if (rs.next()) {
				rs.close();
				ps.close();

				ps = conn.prepareStatement("update AS_REGISTRATION_MSG set NAME=?,DATA=? where USER_NAME=? and TYPE=? and MSG_LANG=?");
				ps.setString(1, dateFormat);
				ps.setBytes(2, text.getBytes());
				ps.setString(3, user);
				ps.setString(4, "" + type);
				ps.setString(5, lang);
				ps.executeUpdate();

			} else {
				rs.close();
				ps.close();

				ps = conn.prepareStatement("insert into AS_REGISTRATION_MSG values(?,?,?,?,?)");
				ps.setString(1, user);
				ps.setString(2, "" + type);
				ps.setString(3, dateFormat);
				ps.setString(4, lang);
				ps.setBytes(5, text.getBytes());
				ps.executeUpdate();

			}

			if (!"*".equals(user) && type == 1) {
				// captcha message
				rs.close();
				ps.close();
				ps = conn.prepareStatement("select SEND_CAPTCHA from MAIL_USERS where USER_NAME=?");
				ps.setString(1, user);
				rs = ps.executeQuery();
				if (rs.next()) {
					int sendCaptcha = rs.getInt(1);
					if (sendCaptcha > 0) {
						ps = conn.prepareStatement("update MAIL_USERS set SEND_CAPTCHA=? where USER_NAME=?");
						ps.setInt(1, useOwn ? 2 : 1);
						ps.setString(2, user);
						ps.executeUpdate();
					}
				}
			} else if (type == 1) {
				// * captcha message
				rs.close();
				ps.close();
				ps = conn.prepareStatement("select VALUE from AS_PROPERTIES where NAME='use-db-register' and USER_NAME='*'");
				rs = ps.executeQuery();
				if (rs.next()) {
					rs.close();
					ps.close();
					ps = conn.prepareStatement("update AS_PROPERTIES set VALUE=? where NAME='use-db-register' and USER_NAME='*'");
					ps.setString(1, "" + useOwn);
					ps.executeUpdate();
					ps.close();
				} else {
					rs.close();
					ps.close();
					ps = conn.prepareStatement("insert into AS_PROPERTIES values('use-db-register','*',?)");
					ps.setString(1, "" + useOwn);
					ps.executeUpdate();
					ps.close();
				}
			}
		} catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e);
		} finally {
			close();
		}
	}

	public void setPersonalRegistrationMessage(String user, boolean useOwn) {
		renameThread();
		try {
			connect();
			PreparedStatement ps;
			ResultSet rs;
			if ("*".equals(user)) {
				ps = conn.prepareStatement("select VALUE from AS_PROPERTIES where NAME='use-db-register' and USER_NAME='*'");
				rs = ps.executeQuery();
				if (rs.next()) {
					rs.close();
					ps.close();
					ps = conn.prepareStatement("update AS_PROPERTIES set VALUE=? where NAME='use-db-register' and USER_NAME='*'");
					ps.setString(1, "" + useOwn);
					ps.executeUpdate();
					ps.close();
				} else {
					rs.close();
					ps.close();
					ps = conn.prepareStatement("insert into AS_PROPERTIES values('use-db-register','*',?)");
					ps.setString(1, "" + useOwn);
					ps.executeUpdate();
					ps.close();
				}
				rs.close();
			} else {
				ps = conn.prepareStatement("select SEND_CAPTCHA from MAIL_USERS where USER_NAME=?");
				ps.setString(1, user);
				rs = ps.executeQuery();
				if (rs.next()) {
					int sendCaptcha = rs.getInt(1);
					if (sendCaptcha > 0) {
						rs.close();
						ps.close();
						ps = conn.prepareStatement("update MAIL_USERS set SEND_CAPTCHA=? where USER_NAME=?");
						ps.setInt(1, useOwn ? 2 : 1);
						ps.setString(2, user);
						ps.executeUpdate();
						ps.close();
					} else {
						rs.close();
						ps.close();
					}
				} else {
					rs.close();
					ps.close();
				}
			}
		} catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e);
		} finally {
			close();
		}
	}

	public boolean usePersonalRegistrationMessage(String user) {
		renameThread();
		try {
			connect();
			if ("*".equals(user)) {
				return !"false".equals(util.getProperty("use-db-register", "*", false));
			} else {
				PreparedStatement ps = conn.prepareStatement("select SEND_CAPTCHA from MAIL_USERS where USER_NAME=?");
				ps.setString(1, user);
				ResultSet rs = ps.executeQuery();
				boolean ret = false;
				if (rs.next()) {
					int regmod = rs.getInt(1);
					ret = regmod == 2;
				}
				rs.close();
				ps.close();
				return ret;
			}
		} catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e);
		} finally {
			close();
		}
	}

	public boolean usePersonalGreetingMessage(String user) {
		renameThread();
		try {
			try {
				connect();
				if ("*".equals(user)) {
					return !"false".equals(util.getProperty("use-db-register", "*", false));
				} else {
					PreparedStatement ps = conn.prepareStatement("select SEND_CAPTCHA from MAIL_USERS where USER_NAME=?");
					ps.setString(1, user);
					ResultSet rs = ps.executeQuery();
					int sendCaptcha = 0;
					if (rs.next()) {
						sendCaptcha = rs.getInt(1);
					}
					rs.close();
					ps.close();

					String ownMessProp = util.getProperty("allow-user-register", user, true);
					boolean ownmess = false;
					if ("true".equals(ownMessProp) && sendCaptcha == 2) {
						ps = conn.prepareStatement("select NAME from AS_REGISTRATION_MSG where USER_NAME=? and TYPE='3'");
						ps.setString(1, user);
						rs = ps.executeQuery();
						if (rs.next()) {
							ownmess = true;
						}
						rs.close();
						ps.close();
					}
					return ownmess;
				}
			} catch (Exception e) {
				log4j.error("", e);
				throw new RuntimeException(e);
			}
		} finally {
			close();
		}
	}

	/**
	 * return the list of available language for auto-response localization see
	 * ressources for supported languages
	 * 
	 * @return list of language code
	 */
	public String[] getAvailableLanguage() {
		renameThread();
		log4j.debug("getAvailableLanguage");
		ArrayList<String> l = MailLocalization.getSupportedLanguages();
		if (l.size() == 0)
			return null;
		l.add(0, "");
		String tab[] = l.toArray(new String[l.size()]);
		return tab;
	}

	/**
	 * return the list of modified language for registration message
	 * 
	 * @param user
	 * @param type
	 * @return the language codes, or null if there is none
	 */
	public String[] getRegistrationLanguage(String user, int type) {
		renameThread();
		try {
			connect();
			PreparedStatement ps;
			ResultSet rs;

			ps = conn.prepareStatement("select MSG_LANG from AS_REGISTRATION_MSG where USER_NAME=? and TYPE=?");
			ps.setString(1, user);
			ps.setString(2, "" + type);
			rs = ps.executeQuery();
			ArrayList<String> l = new ArrayList<String>();
			while (rs.next()) {
				l.add(rs.getString(1));
			}
			rs.close();
			ps.close();

			if (l.size() == 0)
				return null;
			String tab[] = l.toArray(new String[l.size()]);
			return tab;
		} catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e);
		} finally {
			close();
		}
	}

	private String cleanupMessage(String text) {
		if (text.indexOf("[dealer]") != -1)
			text = StringUtility.replace(text, "[dealer]", "");
		if (text.indexOf("[dealer:fr]") != -1)
			text = StringUtility.replace(text, "[dealer:fr]", "");
		if (text.indexOf("[dealer:sp]") != -1)
			text = StringUtility.replace(text, "[dealer:sp]", "");
		if (text.indexOf("[dealer:it]") != -1)
			text = StringUtility.replace(text, "[dealer:it]", "");
		if (text.indexOf("[dealer:en]") != -1)
			text = StringUtility.replace(text, "[dealer:en]", "");
		return text;
	}

}
