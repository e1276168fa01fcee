package zenvizo.spamwars.system.admin;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;
import zenvizo.convert.XMLJava;
import zenvizo.spamwars.AntiSpamUser;
import zenvizo.spamwars.MailUser;
import zenvizo.spamwars.MailUtil;
import zenvizo.spamwars.RegistrationMail;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.mailserver.smtp.SMTPMessage;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;
import zenvizo.util.MailAccount;
import zenvizo.util.StringParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ClassVersion(
		date = { "29/04/2008", "09/05/2008", "15/05/2008", "21/05/2008", "28/05/2008", "05/06/2008", "13/08/2008", "19/08/2008", "08/09/2008", "17/09/2008", "30/09/2008", "04/10/2008", "24/10/2008", "16/12/2008", "13/01/2009",
			"19/01/2009", "23/01/2009", "29/01/2009", "06/02/2009", "16/02/2009", "17/03/2009", "31/03/2009", "08/04/2009", "09/04/2009", "28/05/2009", "17/06/2009", "22/06/2009", "29/06/2009" },
		reason = { "POPManagement", "update management", "database management + add grey list in export",
				"sync files gzipped", "usePersonalGreetingMessage + serverConfig uses Introspector.getBeanInfo",
				"add language management", "add removeSenders + removeAllMails + checkSmtpServer",
				"white-list * rules sends pending mails + tryMessage uses proxy if needed",
				"limit personal edition to 2 mail account", "send-express + userMailRate",
				"check-admin-preferences + check-unicode-names + setSender (retry mode)",
				"remove from AS_MAIL_REF + AS_POP_UIDL when removing mail account", "fix bugs in multi-domain configuration",
				"synchronize-db", "fix bug when modifying user name : add changeAsUser() when setUser() + change userdir (remove @domain)",
				"add read-mailbox-from: in registerPopManagement", "bug fixed in getMail (from daily report)", "getSender() adds from: name in hexa",
				"getMails() search status in * rules", "getMails() search status in as_sender_accept rules",
				"fix bug removing user (delete MAIL_ACCOUNTS) + checkRules", "mail accounts checks license + add some checks on alias/user creation", "'smtp-send-usage' and 'smtp-proxy-send-usage' info added", "fix bug ps+rs not closed",
				"fix bug in checkRules() + getMails() handles plugin-rules", "debug option added in tryMessage",
				"fix bug in getMail : status is search in user's rule before '*' by 2 sql request",
				"fix bug in checkRules (set licensedUser to true for perso/pro version)" } )
public class SpamadminEjb implements SessionBean {

	private static Log log4j = LogFactory.getLog("Sp4mWars");

	private static Log swlog = LogFactory.getLog("smtp");

	Connection conn;

	private boolean useInternal;

	String domain;

	boolean debug = false;

	RegistrationMail util;

	// Replaces every character below 32, tabs and line breaks included, with a space. The length
	// of the string is unchanged.
	private String cleanupString(String s) {
		for(int i = 0; i < 32; i++)
			s = s.replace((char) i, ' ');
		return s;
	}

	private void checkUserDirectory(String user) throws IOException {
		String[] subs = { "quarantine", "users" };
		for(String sub : subs) {
			String base = SMTPMessage.getConfigurationManager().getMailDirectory() + File.separatorChar + sub;
			// Both paths are canonicalized, so ".." segments and links in the user name are
			// resolved before the comparison. A name that climbs out of either subdirectory
			// throws.
			String root = new File(base).getCanonicalPath();
			String dir = new File(base + File.separatorChar + user).getCanonicalPath();
			// The root gets a trailing separator before the prefix test, so a sibling directory
			// such as "users2" cannot pass as inside "users". A root that already ends in a
			// separator, as a filesystem root does, is used as it is. An empty name resolves to
			// the root itself and is rejected as well.
			if(!dir.startsWith(root.endsWith(File.separator) ? root : root + File.separator)) throw new IllegalArgumentException(user + ": invalid user name");
		}
	}

	// Returns the per-line warnings and errors, which is empty when every line was imported.
	// Failures outside the per-line checks, a read error included, are rethrown as
	// IllegalArgumentException.
	public List importUsers(File file) {

		renameThread();

		ArrayList<String> error = new ArrayList<String>();

		try {

			ArrayList<AntiSpamUser> users = new ArrayList<AntiSpamUser>();

			BufferedReader in = new BufferedReader(new FileReader(file));

			String line;

			// The counter runs before blank and comment lines are skipped, so messages give the
			// line's position in the file.
			int nbline = 0;

			while((line = in.readLine()) != null) {

				line = line.trim();

				nbline++;

				if(line.startsWith("#") || line.length() == 0) continue;

				// This runs after trim, so only interior control characters are left to turn into
				// spaces. A tab inside a field becomes a space.
				line = cleanupString(line);

				// With LDAP authentication the whole cleaned line goes to addLdapUser. The field
				// counts and checks below do not apply.
				if(Sp4mwarsManager.getInstance().isLdapAuth()) {
					try {
						addLdapUser(line);
					} catch(IllegalArgumentException iae) {
						error.add("Error line " + nbline + " : " + iae.getMessage());
					}
					continue;
				}

				StringParser sp = new StringParser(line, ":");
				int nb = 0;
				while(sp.hasMoreTokens()) {
					sp.nextToken();
					nb++;
				}

				// Proxy SMTP mode needs only user, password and name. Otherwise 11 fields are
				// required, which reaches the mail account host. The field order is user,
				// password, name, forward, question, answer and own question. Then come the mail
				// account email, user, password and host, followed by an optional port, protocol
				// and mailbox.
				if(Sp4mwarsManager.getInstance().isProxySmtpMode() && nb < 3) {
					error.add("Warning (2) line " + nbline + " : parse error (" + nb + " fields)");
					continue;
				} else if((!Sp4mwarsManager.getInstance().isProxySmtpMode()) && nb < 11) {
					error.add("Warning (3) line " + nbline + " : parse error (" + nb + " fields)");
					continue;
				}

				// Counting used up the first parser, so a new one reads the fields from the start.
				sp = new StringParser(line, ":");

				AntiSpamUser as = new AntiSpamUser();

				as.setMailUser(new MailUser());

				// The user name is stored in lower case. The other fields are kept as written.
				as.getMailUser().setUser(sp.nextToken().toLowerCase());

				as.getMailUser().setPassword(sp.nextToken());

				as.getMailUser().setName(sp.nextToken());

				if(sp.hasMoreTokens()) as.getMailUser().setForward(sp.nextToken());

				if(sp.hasMoreTokens()) as.getMailUser().setForgot(sp.nextToken());

				if(sp.hasMoreTokens()) as.getMailUser().setForgotAnswer(sp.nextToken());

				if(sp.hasMoreTokens()) as.getMailUser().setOwnquestion(sp.nextToken());

				as.getMailUser().setDeliverBothLocalAndForward(true);

				as.getMailUser().setBlockMode(0);

				as.getMailUser().setSendCaptcha(1);

				as.getMailUser().setBlackHeader("");

				as.getMailUser().setGreyHeader("");

				// Any token left after the seventh field starts one mail account. Email, user,
				// password and host are read without checking for more tokens.
				if(sp.hasMoreTokens()) {

					MailAccount[] ma = new MailAccount[1];

					ma[0] = new MailAccount();

					ma[0].setEnable(true);

					ma[0].setEmail(sp.nextToken());

					ma[0].setUser(sp.nextToken());

					ma[0].setPassword(sp.nextToken());

					ma[0].setHost(sp.nextToken());

					if(sp.hasMoreTokens()) {

						// A non-numeric port throws outside the per-line try. It ends the whole
						// import through the outer catch instead of being reported for this line.
						int i = Integer.parseInt(sp.nextToken());

						ma[0].setPort(i);

						if(sp.hasMoreTokens()) {

							ma[0].setProto(sp.nextToken());

							if(sp.hasMoreTokens()) {

								ma[0].setMbox(sp.nextToken());
							}
						}
					}

					as.setMailAccount(ma);
				}

				try {
					// Proxy SMTP mode skips the required-field checks, since its lines may stop
					// after the name.
					if(!Sp4mwarsManager.getInstance().isProxySmtpMode()) checkUser(as);
					users.add(as);
				} catch(IllegalArgumentException iae) {
					error.add("Error line " + nbline + " : " + iae.getMessage());
				}
			}

			in.close();

			// Users are added only after the whole file has been read and checked. A failing
			// addUser is recorded, and the remaining users are still added.
			for(int i = 0; i < users.size(); i++) {

				try {
					addUser(users.get(i));
				} catch(Exception e) {
					error.add("Error adding user " + users.get(i).getMailUser().getUser() + " : " + e.getMessage());
				}
			}

			return error;

		} catch(Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	// Only the first mail account is checked, since an imported line carries at most one.
	private void checkUser(AntiSpamUser as) {
		if(as.getMailUser().getUser() == null || as.getMailUser().getUser().length() == 0) throw new IllegalArgumentException("user not defined");

		if(as.getMailUser().getPassword() == null || as.getMailUser().getPassword().length() == 0) throw new IllegalArgumentException("password not defined");

		if(as.getMailUser().getForgot() == null || as.getMailUser().getForgot().length() == 0) throw new IllegalArgumentException("question not defined");

		if(as.getMailUser().getForgotAnswer() == null || as.getMailUser().getForgotAnswer().length() == 0) throw new IllegalArgumentException("answer not defined");

		// Question "0" requires an own question, which must then be non-empty.
		if("0".equals(as.getMailUser().getForgot()) && (as.getMailUser().getOwnquestion() == null || as.getMailUser().getOwnquestion().length() == 0)) throw new IllegalArgumentException("own question not defined");

		if(as.getMailAccount() != null) {
			if(as.getMailAccount()[0].getEmail() == null || as.getMailAccount()[0].getEmail().length() == 0) throw new IllegalArgumentException("email not defined");

			if(as.getMailAccount()[0].getUser() == null || as.getMailAccount()[0].getUser().length() == 0) throw new IllegalArgumentException("email user not defined");

			if(as.getMailAccount()[0].getPassword() == null || as.getMailAccount()[0].getPassword().length() == 0) throw new IllegalArgumentException("email password not defined");

			if(as.getMailAccount()[0].getHost() == null || as.getMailAccount()[0].getHost().length() == 0) throw new IllegalArgumentException("email host not defined");
		}
	}

	// Runtime exceptions reach the caller. Checked exceptions from the XML conversion are only
	// logged, and no user is changed.
	public void setUser(String xml) {

		renameThread();

		try {

			XMLJava x2j = new XMLJava();
			AntiSpamUser as = (AntiSpamUser) x2j.convert(xml, new AntiSpamUser());

			setUser(as);

		} catch(IllegalArgumentException e) {
			throw e;
		} catch(RuntimeException e) {
			throw e;
		} catch(Exception e) {
			log4j.error("", e);
		}
	}

	public void setUser(AntiSpamUser as) {

		renameThread();

		if(debug) System.err.println("==> ADMIN.setUser " + as);

		try {

			useInternal = true;

			connect();

			// The stored user is looked up by the old name, but the error message names the new
			// one.
			MailUser mu = getMailUser(as.getMailUser().getOlduser());
			if(mu == null) throw new IllegalArgumentException(as.getMailUser().getUser() + ": user does not exists");

			// un mode >= 10 correspond a une desactivation de l'utilisateur
			int oldActive = mu.getBlockMode();

			checkForward(as.getMailUser().getForward(), null, as.getMailUser().getUser());

			// A rename removes the old record, adds the new one and moves the rows in the other
			// tables, rather than updating in place.
			if(as.getMailUser().getOlduser().equals(as.getMailUser().getUser()))
				setMailUser(as.getMailUser());
			else {
				removeMailUser(as.getMailUser().getOlduser());
				addMailUser(as.getMailUser());
				changeMailUser(as.getMailUser().getOlduser(), as.getMailUser().getUser());
				// Rows in AS_USERS move to the new name before the REMAIL lookup below. That
				// lookup uses the new name, so existing links are found and updated instead of
				// being inserted twice.
				changeAsUser(as.getMailUser().getOlduser(), as.getMailUser().getUser());
			}

			if(as.getMailAccount() != null) {

				// These are the addresses already linked to this user. An address found here is
				// updated, and any other is inserted.
				PreparedStatement ps = conn.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
				ps.setString(1, as.getMailUser().getUser());
				ResultSet rs = ps.executeQuery();
				Map m = new HashMap();
				while(rs.next()) {
					m.put(rs.getString(1), "");
				}
				rs.close();
				ps.close();

				MailUtil mutil = new MailUtil();
				mutil.setDebug(debug);

				PreparedStatement ins = conn.prepareStatement("insert into AS_USERS (REMAIL,USER_NAME,BLOCK_MODE,SEND_CAPTCHA,GREY_HEADER,BLACK_HEADER,CDATE) values(?,?,?,?,?,?,0)");
				PreparedStatement upd = conn.prepareStatement("update AS_USERS set BLOCK_MODE=?,SEND_CAPTCHA=?,GREY_HEADER=?,BLACK_HEADER=? where USER_NAME=? and REMAIL=?");
				PreparedStatement del = conn.prepareStatement("delete from AS_USERS where REMAIL=?");

				for(int i = 0; i < as.getMailAccount().length; i++) {

					MailAccount ma = getMailAccountInternal(as.getMailAccount()[i].getEmail());

					if(ma == null) {
						// An enabled account is checked against its mailbox before it is stored. A
						// disabled account is stored without that check.
						if(as.getMailAccount()[i].getEnable()) mutil.checkMailbox(as.getMailAccount()[i]);
						addMailAccount(as.getMailAccount()[i]);
					} else {
						if(as.getMailAccount()[i].getDelete())
							removeMailAccount(as.getMailAccount()[i]);
						else {
							if(as.getMailAccount()[i].getEnable()) mutil.checkMailbox(as.getMailAccount()[i]);
							setMailAccount(as.getMailAccount()[i]);
						}
					}

					// The delete filters on REMAIL only, so a deleted account loses its AS_USERS
					// rows for every user, not just this one.
					if(as.getMailAccount()[i].getDelete()) {

						del.setString(1, as.getMailAccount()[i].getEmail());
						del.executeUpdate();

					} else if(m.get(as.getMailAccount()[i].getEmail()) == null) {

						ins.setString(1, as.getMailAccount()[i].getEmail());
						ins.setString(2, as.getMailUser().getUser());
						ins.setInt(3, as.getMailUser().getBlockMode());
						ins.setInt(4, as.getMailUser().getSendCaptcha());
						ins.setString(5, as.getMailUser().getGreyHeader());
						ins.setString(6, as.getMailUser().getBlackHeader());
						ins.executeUpdate();

					} else {

						upd.setInt(1, as.getMailUser().getBlockMode());
						upd.setInt(2, as.getMailUser().getSendCaptcha());
						upd.setString(3, as.getMailUser().getGreyHeader());
						upd.setString(4, as.getMailUser().getBlackHeader());
						upd.setString(5, as.getMailUser().getUser());
						upd.setString(6, as.getMailAccount()[i].getEmail());
						upd.executeUpdate();

						m.remove(as.getMailAccount()[i].getEmail());
					}
				}

				ins.close();
				upd.close();
				del.close();
			}

			// A block mode of 10 or more turns filtering off for the user. The user is then
			// dropped from the manager, and the license checks run again.
			if(as.getMailUser().getBlockMode() >= 10)
			{
				Sp4mwarsManager.getInstance().removeUser(as.getMailUser().getUser());
				updateLicenses();
				util.checkForUnlicensedUsers();
			} else if(Sp4mwarsManager.getInstance().isEntrepriseEdition() && Sp4mwarsManager.getInstance().isGatewayMode()) {
				Sp4mwarsManager.getInstance().addUser(as.getMailUser().getUser());
			}

			swlog.info("user " + as.getMailUser().getUser() + " modified");

			if(oldActive != as.getMailUser().getBlockMode()) swlog.info("spamwars filtering is " + (as.getMailUser().getBlockMode() >= 10 ? "inactive" : "active"));

		} catch(SQLException e) {
			log4j.error("", e);
			throw new RuntimeException(e.getMessage());

		} finally {

			// The flag is reset in finally, so it is cleared after a failure as well.
			useInternal = false;
			close();
		}
	}

	// Any failure, from the XML conversion or from the removal, is logged and not passed to the
	// caller.
	public void removeUser(String xml) {

		renameThread();

		try {

			XMLJava x2j = new XMLJava();
			AntiSpamUser as = (AntiSpamUser) x2j.convert(xml, new AntiSpamUser());

			removeUser(as, false);

		} catch(Exception e) {
			log4j.error("", e);
		}
	}

	public void removeUser(AntiSpamUser as) {

		renameThread();

		removeUser(as, false);
	}

	public void removeUser(String xml, boolean removeMails) {

		renameThread();

		try {

			XMLJava x2j = new XMLJava();
			AntiSpamUser as = (AntiSpamUser) x2j.convert(xml, new AntiSpamUser());

			removeUser(as, removeMails);

		} catch(Exception e) {
			log4j.error("", e);
		}
	}

	// A failure is rethrown as a RuntimeException that carries only the original message.
	public void removeUser(AntiSpamUser as, boolean removeMails) {

		renameThread();

		log4j.debug("removeUser " + as);

		try {

			useInternal = true;

			// The name is checked before connecting or deleting anything, because it later becomes
			// part of the quarantine and users paths that are removed from disk.
			checkUserDirectory(as.getMailUser().getUser());

			connect();

			PreparedStatement ps = conn.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
			ps.setString(1, as.getMailUser().getUser());
			ResultSet rs = ps.executeQuery();

			// The accounts are collected before the AS_USERS rows are deleted, because those rows
			// are the only link from the user to them.
			ArrayList<MailAccount> mailAccount = new ArrayList<MailAccount>();
			String remail = null;
			while(rs.next()) {

				remail = rs.getString(1);

				MailAccount m = getMailAccountInternal(remail);
				if(m != null) mailAccount.add(m);
			}
			rs.close();
			ps.close();

			if(mailAccount.size() > 0) as.setMailAccount((MailAccount[]) mailAccount.toArray(new MailAccount[mailAccount.size()]));

			removeMail(as.getMailUser().getUser());

			removeMailUser(as.getMailUser().getUser());

			// Avant d'effacer l'enregistrement AS_USERS, effacement des
			// enregistrements MAIL_ACCOUNTS
			if(as.getMailAccount() != null) for(int i = 0; i < as.getMailAccount().length; i++) {
				MailAccount ma = getMailAccountInternal(as.getMailAccount()[i].getEmail());
				removeMailAccount(ma);
			}

			ps = conn.prepareStatement("delete from AS_USERS where USER_NAME=?");
			ps.setString(1, as.getMailUser().getUser());
			ps.executeUpdate();
			ps.close();

			ps = conn.prepareStatement("delete from AS_PROPERTIES where USER_NAME=?");
			ps.setString(1, as.getMailUser().getUser());
			ps.executeUpdate();
			ps.close();

			ps = conn.prepareStatement("delete from AS_VACATION where USER_NAME=?");
			ps.setString(1, as.getMailUser().getUser());
			ps.executeUpdate();
			ps.close();

			ps = conn.prepareStatement("delete from AS_USERALIAS where USER_NAME=?");
			ps.setString(1, as.getMailUser().getUser());
			ps.executeUpdate();
			ps.close();

			ps = conn.prepareStatement("delete from AS_ADMIN where USER_NAME=?");
			ps.setString(1, as.getMailUser().getUser());
			ps.executeUpdate();
			ps.close();

			ps = conn.prepareStatement("delete from AS_VACATION_MSG where USER_NAME=?");
			ps.setString(1, as.getMailUser().getUser());
			ps.executeUpdate();
			ps.close();

			ps = conn.prepareStatement("delete from AS_REGISTRATION_MSG where USER_NAME=?");
			ps.setString(1, as.getMailUser().getUser());
			ps.executeUpdate();
			ps.close();

			ps = conn.prepareStatement("delete from AS_MAIL_REF where USER_NAME=?");
			ps.setString(1, as.getMailUser().getUser());
			ps.executeUpdate();
			ps.close();

			// The quarantine directory is always removed. The users directory is removed only when
			// removeMails is true.
			StringBuilder sb = new StringBuilder(SMTPMessage.getConfigurationManager().getMailDirectory());
			sb.append(File.separatorChar).append("quarantine");
			sb.append(File.separatorChar).append(as.getMailUser().getUser());

			File dir = new File(sb.toString());
			FileUtility.RemoveDirectory(dir, false, true);

			sb = new StringBuilder(SMTPMessage.getConfigurationManager().getMailDirectory());
			sb.append(File.separatorChar).append("users");
			sb.append(File.separatorChar).append(as.getMailUser().getUser());

			dir = new File(sb.toString());
			if(removeMails) FileUtility.RemoveDirectory(dir, false, true);

			swlog.info("user " + as.getMailUser().getUser() + " removed" + (removeMails ? " (" + dir.getAbsolutePath() + " removed)" : ""));

		} catch(Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e.getMessage());

		} finally {

			useInternal = false;
			close();
		}
	}

	// Moves the property, vacation, alias and admin rows to the new name. AS_USERS is handled by
	// changeAsUser.
	private void changeMailUser(String olduser, String user) throws SQLException {

		if(debug) System.err.println("==> ADMIN.changeMailUser " + olduser + " -> " + user);

		PreparedStatement ps = conn.prepareStatement("update AS_PROPERTIES set USER_NAME=? where USER_NAME=?");
		ps.setString(1, user);
		ps.setString(2, olduser);
		ps.executeUpdate();
		ps.close();

		ps = conn.prepareStatement("update AS_VACATION set USER_NAME=? where USER_NAME=?");
		ps.setString(1, user);
		ps.setString(2, olduser);
		ps.executeUpdate();
		ps.close();

		ps = conn.prepareStatement("update AS_USERALIAS set USER_NAME=? where USER_NAME=?");
		ps.setString(1, user);
		ps.setString(2, olduser);
		ps.executeUpdate();
		ps.close();

		ps = conn.prepareStatement("update AS_ADMIN set USER_NAME=? where USER_NAME=?");
		ps.setString(1, user);
		ps.setString(2, olduser);
		ps.executeUpdate();
		ps.close();
	}

	// Moves the AS_USERS rows from olduser to user. Linked addresses that have no mail account get
	// the new name as their local part.
	private void changeAsUser(String olduser, String user) throws SQLException {

		if(debug) System.err.println("==> ADMIN.changeAsUser " + olduser + " -> " + user);

		PreparedStatement ps = conn.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
		PreparedStatement ps2 = conn.prepareStatement("update AS_USERS set REMAIL=? where REMAIL=? and USER_NAME=?");
		PreparedStatement ps3 = conn.prepareStatement("select * from MAIL_ACCOUNTS where EMAIL=?");

		ps.setString(1, olduser);
		ResultSet rs = ps.executeQuery();
		while(rs.next()) {

			String remail = rs.getString(1);

			int at = remail.indexOf('@');
			// An address without "@" keeps its value, and only its USER_NAME changes below.
			if(at == -1) continue;

			// seules les adresses sans compte de messagerie suivent le nouveau nom
			ps3.setString(1, remail);
			ResultSet rs3 = ps3.executeQuery();
			boolean found = rs3.next();
			rs3.close();

			if(!found) {
				String domain = remail.substring(at);
				ps2.setString(1, user + domain);
				ps2.setString(2, remail);
				ps2.setString(3, olduser);
				ps2.executeUpdate();
			}
		}
		rs.close();
		ps.close();

		// This runs after the REMAIL loop, because that loop's update still matches rows by the
		// old USER_NAME.
		ps = conn.prepareStatement("update AS_USERS set USER_NAME=? where USER_NAME=?");
		ps.setString(1, user);
		ps.setString(2, olduser);
		ps.executeUpdate();
		ps.close();

		ps2.close();
		ps3.close();
	}

	// Returns null when addr has no mail account, when that lookup fails, or when no user links
	// the address. If several users link it, only the first row returned is used.
	public String mailAccountUsed(String addr) throws RemoteException {

		renameThread();

		String user = null;

		try {
			MailAccount ma = getMailAccountInternal(addr);
			if(ma == null) return null;
		} catch(SQLException e) {
			return null;
		}

		try {

			connect();

			PreparedStatement ps = conn.prepareStatement("select USER_NAME from AS_USERS where REMAIL=?");
			ps.setString(1, addr);
			ResultSet rs = ps.executeQuery();
			if(rs.next()) user = rs.getString(1);
			rs.close();
			ps.close();

			return user;

		} catch(SQLException e) {
			log4j.error("", e);
			throw new RuntimeException(e.getMessage());
		} finally {
			close();
		}
	}
}
