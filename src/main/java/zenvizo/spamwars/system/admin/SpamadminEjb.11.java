package zenvizo.spamwars.system.admin;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import javax.ejb.SessionBean;
import zenvizo.jms.MailMessage;
import zenvizo.spamwars.RegistrationMail;
import zenvizo.spamwars.mailserver.smtp.SMTPMessage;
import zenvizo.util.ClassVersion;
import zenvizo.util.MailAccount;
import zenvizo.util.ZipUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ClassVersion(date = {"29/04/2008", "09/05/2008", "15/05/2008", "21/05/2008",
		"28/05/2008", "05/06/2008", "13/08/2008", "19/08/2008", "08/09/2008",
		"17/09/2008", "30/09/2008", "04/10/2008", "24/10/2008", "16/12/2008",
		"13/01/2009", "19/01/2009", "23/01/2009", "29/01/2009", "06/02/2009",
		"16/02/2009", "17/03/2009", "31/03/2009", "08/04/2009", "09/04/2009",
		"28/05/2009", "17/06/2009", "22/06/2009", "29/06/2009" }, reason = {
		"POPManagement", "update management",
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
		"fix bug ps+rs not closed", "fix bug in checkRules() + getMails() handles plugin-rules",
		"debug option added in tryMessage",
		"fix bug in getMail : status is search in user's rule before '*' by 2 sql request",
		"fix bug in checkRules (set licensedUser to true for perso/pro version)" })
public class SpamadminEjb implements SessionBean {

	// General log. Rule changes and rule errors go to the "smtp" log below.
	private static Log log4j = LogFactory.getLog("Sp4mWars");

	private static Log swlog = LogFactory.getLog("smtp");

	// Each method that uses conn opens it with connect() and releases it with close() in its
	// finally block.
	Connection conn;

	private boolean useInternal;

	String domain;

	boolean debug;

	File quarantineDir;

	RegistrationMail util;

	public int setSender(String from, String name, String oldName,
			boolean useName, String to, String status, String captcha) {
		renameThread();
		return setSender(from, name, oldName, useName, to, status, captcha,
				null);
	}

	public int setSender(String from, String name, String oldName,
			boolean useName, String to, String status, String captcha,
			String oldTo) {
		renameThread();

		int ret = 0;
		if (name != null)
			name = name.toLowerCase();
		else
			name = "";
		if (from != null)
			from = from.trim();
		if (to != null)
			to = to.trim();
		log4j.debug("setSender(" + from + "," + name + "," + oldName + ","
				+ useName + "," + to + "," + status + "," + captcha + ","
				+ oldTo + ")");

		try {
			connect();
			useInternal = true;

			boolean createUserRule = false;
			String cause = "";
			// Only a recipient-specific change can split off from a global rule. When this sender
			// has no rule for the recipient (looked up under oldTo if given) but has a '*' rule, a
			// new user rule is inserted and the global one is left untouched.
			if (!"*".equals(to)) {
				PreparedStatement ps = conn
						.prepareStatement("select * from AS_SENDER where FROM_ADDR=? and TO_ADDR=?");
				ps.setString(1, from);
				ps.setString(2, oldTo == null ? to : oldTo);
				ResultSet rs = ps.executeQuery();
				if (!rs.next()) {
					rs.close();
					ps.close();
					//
					// Si pas de regle de l'utilisateur,
					// mettre à jour la regle en cours ou créer une nouvelle
					// regle spécifique à l'utilisateur si la regle globale est
					// modifiée.
					//
					ps = conn
							.prepareStatement("select * from AS_SENDER where FROM_ADDR=? and TO_ADDR='*'");
					ps.setString(1, from);
					rs = ps.executeQuery();
					if (rs.next()) {
						createUserRule = true;
					}
					rs.close();
					ps.close();
				} else {
					rs.close();
					ps.close();
				}
			}
			String sql = null;
			String msg = "";
			PreparedStatement ps;
			if (createUserRule) {
				// si utilisateur rule n'existe pas mais regle globale si
				if (captcha == null)
					if ("OK".equals(status))
						captcha = "_WL_";
					else if ("KO".equals(status))
						captcha = "_BL_";
				// CDATE and LAST_SENT both start at the same creation timestamp.
				long now = System.currentTimeMillis();
				sql = "insert into AS_SENDER (FROM_ADDR,TO_ADDR,FROM_NAME,USE_NAME,STATUS,CAPTCHA,CDATE,LAST_SENT) "
						+ "values(?,?,?,?,?,?,?,?)";
				PreparedStatement ps1 = conn.prepareStatement(sql);

				ps1.setString(1, from);
				ps1.setString(2, to);
				ps1.setString(3, name);
				ps1.setString(4, useName ? "1" : "0");
				ps1.setString(5, status);
				ps1.setString(6, captcha);
				ps1.setLong(7, now);
				ps1.setLong(8, now);
				cause = "insert";
				String rule = "grey-list";
				if ("OK".equals(status))
					rule = "white-list";
				else if ("KO".equals(status))
					rule = "black-list";
				msg = "add new rule in " + rule + " from=" + from + " to=" + to
						+ " name='" + name + "' useName=" + useName + " status="
						+ status + " captcha=" + captcha;
				ret = ps1.executeUpdate();
				ps1.close();
			} else if ("KO".equals(status)) {
				// With oldTo the rule is also moved to the new recipient. That adds one
				// placeholder (seven instead of six), so the idx order below must follow the
				// placeholder order exactly.
				if (oldTo == null)
					sql = "update AS_SENDER "
							+ "set STATUS='KO',CDATE=?,CAPTCHA='_BL_',USE_NAME=?,FROM_NAME=? "
							+ "where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?";
				else
					sql = "update AS_SENDER "
							+ "set STATUS='KO',CDATE=?,CAPTCHA='_BL_',USE_NAME=?,FROM_NAME=?,TO_ADDR=? "
							+ "where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?";
				PreparedStatement ps1 = conn.prepareStatement(sql);
				int idx = 1;
				ps1.setLong(idx++, System.currentTimeMillis());
				ps1.setString(idx++, useName ? "1" : "0");
				ps1.setString(idx++, name);
				if (oldTo != null)
					ps1.setString(idx++, to); // nouveau "to" à renseigner si
				// "oldTo" est renseigné
				ps1.setString(idx++, from);
				ps1.setString(idx++, oldTo == null ? to : oldTo);
				// oldName is matched as passed, not lowercased, so it must equal the stored
				// FROM_NAME exactly.
				ps1.setString(idx++, oldName);
				cause = "update-1";
				msg = "change rule in black-list from=" + from + " to=" + to
						+ " name='" + name + "' useName=" + useName
						+ " status=KO captcha=_BL_";
				ret = ps1.executeUpdate();
				ps1.close();

				// No row was updated. A KO rule is inserted for (from, to, name), but only if no
				// such row already exists. The check uses the new 'to', not oldTo.
				if (ret == 0) {
					//
					// ajout règle si un from n'est pas encore affilié à un
					// nom (cas très probablement impossible mais à traiter au
					// cas où !)
					//
					ps1 = conn
							.prepareStatement("select * from AS_SENDER where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?");
					ps1.setString(1, from);
					ps1.setString(2, to);
					ps1.setString(3, name);
					ResultSet rs = ps1.executeQuery();
					if (!rs.next()) {
						rs.close();
						ps1.close();
						sql = "insert into AS_SENDER (FROM_ADDR,TO_ADDR,FROM_NAME,USE_NAME,STATUS,CAPTCHA,CDATE,LAST_SENT) "
								+ "values(?,?,?,?,?,?,?,?)";
						long now = System.currentTimeMillis();

						ps1 = conn.prepareStatement(sql);

						ps1.setString(1, from);
						ps1.setString(2, to);
						ps1.setString(3, name);
						ps1.setString(4, useName ? "1" : "0");
						ps1.setString(5, "KO");
						ps1.setString(6, "_BL_");
						ps1.setLong(7, now);
						ps1.setLong(8, now);
						msg = "add new rule in black-list from=" + from + " to="
								+ to + " name='" + name + "' useName="
								+ useName + " status=KO captcha=_BL_";
						ret = ps1.executeUpdate();
						ps1.close();
					} else {
						rs.close();
						ps1.close();
					}
				}
			} else if (captcha == null) {
				if (oldTo == null)
					sql = "update AS_SENDER "
							+ "set STATUS=?,USE_NAME=?,FROM_NAME=? "
							+ "where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?";
				else
					sql = "update AS_SENDER "
							+ "set STATUS=?,USE_NAME=?,FROM_NAME=?,TO_ADDR=? "
							+ "where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?";
				PreparedStatement ps1 = conn.prepareStatement(sql);
				int idx = 1;

				ps1.setString(idx++, status);
				ps1.setString(idx++, useName ? "1" : "0");
				ps1.setString(idx++, name);
				if (oldTo != null)
					ps1.setString(idx++, to); // nouveau "to" à renseigner si
				// "oldTo" est renseigné
				ps1.setString(idx++, from);
				ps1.setString(idx++, oldTo == null ? to : oldTo);
				ps1.setString(idx++, oldName);
				cause = "update-2";
				String rule = "grey-list";
				if ("OK".equals(status))
					rule = "white-list";
				else if ("KO".equals(status))
					rule = "black-list";
				msg = "change rule in " + rule + " from=" + from + " to=" + to
						+ " name='" + name + "' useName=" + useName
						+ " status=" + status;
				ret = ps1.executeUpdate();
				ps1.close();
			} else {
				if (oldTo == null)
					sql = "update AS_SENDER "
							+ "set STATUS=?,CAPTCHA=?,USE_NAME=?,FROM_NAME=? "
							+ "where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?";
				else
					sql = "update AS_SENDER "
							+ "set STATUS=?,CAPTCHA=?,USE_NAME=?,FROM_NAME=?,TO_ADDR=? "
							+ "where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?";
				ps = conn.prepareStatement(sql);

				int idx = 1;

				ps.setString(idx++, status);
				ps.setString(idx++, captcha);
				ps.setString(idx++, useName ? "1" : "0");
				ps.setString(idx++, name);
				if (oldTo != null)
					ps.setString(idx++, to); // nouveau "to" à renseigner si
				// "oldTo" est renseigné
				ps.setString(idx++, from);
				ps.setString(idx++, oldTo == null ? to : oldTo);
				ps.setString(idx++, oldName);
				cause = "update-3";
				String rule = "grey-list";
				if ("OK".equals(status))
					rule = "white-list";
				else if ("KO".equals(status))
					rule = "black-list";
				msg = "change rule in " + rule + " from=" + from + " to=" + to
						+ " name='" + name + "' useName=" + useName
						+ " status=" + status + " captcha=" + captcha;
				ret = ps.executeUpdate();
				ps.close();

				// Same fallback as the KO branch: insert the rule with the given status and
				// captcha when the update matched nothing and no (from, to, name) row exists.
				if (ret == 0) {
					ps = conn
							.prepareStatement("select * from AS_SENDER where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?");
					ps.setString(1, from);
					ps.setString(2, to);
					ps.setString(3, name);
					ResultSet rs = ps.executeQuery();
					if (!rs.next()) {
						rs.close();
						ps.close();
						sql = "insert into AS_SENDER (FROM_ADDR,TO_ADDR,FROM_NAME,USE_NAME,STATUS,CAPTCHA,CDATE,LAST_SENT) "
								+ "values(?,?,?,?,?,?,?,?)";
						long now = System.currentTimeMillis();
						ps = conn.prepareStatement(sql);
						ps.setString(1, from);
						ps.setString(2, to);
						ps.setString(3, name);
						ps.setString(4, useName ? "1" : "0");
						ps.setString(5, status);
						ps.setString(6, captcha);
						ps.setLong(7, now);
						ps.setLong(8, now);
						msg = "add new rule in " + rule + " from=" + from
								+ " to=" + to + " name='" + name
								+ "' useName=" + useName + " status=" + status
								+ " captcha=" + captcha;
						ret = ps.executeUpdate();
						ps.close();
					} else {
						rs.close();
						ps.close();
					}
				}
			}
			// A zero row count is logged as an error together with the SQL that ran. The method
			// still returns 0 rather than throwing.
			if (ret == 0) {
				swlog.error("change rule error: from=[" + from + "] name=["
						+ name + "] oldName=[" + oldName + "] useName="
						+ useName + " to=[" + to + "] status=[" + status
						+ "] captcha=[" + captcha + "] oldTo=[" + oldTo
						+ "] - cause: " + cause);
				swlog.error("sql=[" + sql + "]");
			} else
				swlog.info(msg);
			// Forward local mails
			if ("OK".equals(status)) {
				if ("*".equals(to)) {
					ps = conn
							.prepareStatement("select AS_MAIL.USER_NAME,AS_MAIL.NAME,MAIL_USERS.FORWARD,MAIL_USERS.DELIVER_LOCAL,AS_MAIL.TO_ADDR "
									+ "from AS_MAIL,MAIL_USERS "
									+ "where AS_MAIL.USER_NAME=MAIL_USERS.USER_NAME and AS_MAIL.FROM_ADDR=? ");
				} else {
					ps = conn
							.prepareStatement("select AS_MAIL.USER_NAME,AS_MAIL.NAME,MAIL_USERS.FORWARD,MAIL_USERS.DELIVER_LOCAL,AS_MAIL.TO_ADDR "
									+ "from AS_MAIL,MAIL_USERS "
									+ "where AS_MAIL.USER_NAME=MAIL_USERS.USER_NAME and AS_MAIL.FROM_ADDR=? and AS_MAIL.TO_ADDR=?");
				}
				ps.setString(1, from);
				if (!"*".equals(to)) {
					ps.setString(2, oldTo == null ? to : oldTo);
				}
				ResultSet rs = ps.executeQuery();

				// One statement is reused for every row. It points AS_MAIL_REF at the new POP file
				// and blanks MAIL_NAME.
				PreparedStatement ps3 = conn
						.prepareStatement("update AS_MAIL_REF set POP_REF=?,MAIL_NAME='' "
								+ "where USER_NAME=? and MAIL_NAME=?");

				while (rs.next()) {
					String user = rs.getString(1);
					String mailName = rs.getString(2);
					String remoteAddress = rs.getString(3);
					// An empty FORWARD counts as no forward address. With no forward address,
					// local delivery is forced so the mail always has a destination.
					if (remoteAddress != null && remoteAddress.length() == 0)
						remoteAddress = null;
					boolean deliverLocal = "1".equals(rs.getString(4));
					if (remoteAddress == null)
						deliverLocal = true;
					String toAddr = rs.getString(5);

					MailAccount ma = getMailAccountInternal(toAddr);
					String mailTo = user + "@" + domain;

					// The user's quarantine directory is created even when the mail file turns out
					// to be missing.
					File dir = new File(quarantineDir, user);
					dir.mkdirs();
					File rfc822file = new File(dir, mailName);
					// If the quarantined file is gone, the row is skipped and removeMail is not
					// called for it.
					if (rfc822file.exists()) {
						MailMessage mm = null;
						if (deliverLocal) {
							File userDirectory = new File(SMTPMessage
									.getConfigurationManager()
									.getMailDirectory()
									+ File.separator
									+ "users"
									+ File.separator + user);
							userDirectory.mkdirs();
							// createTempFile gives each delivered mail a unique "pop*.jmsg" name
							// in the user's mail directory.
							File popFile = File.createTempFile("pop", ".jmsg",
									userDirectory);
							mm = new MailMessage();
							mm.setPopFile(popFile);

							ps3.setString(1, popFile.getName());
							ps3.setString(2, user);
							ps3.setString(3, mailName);
							// A failed AS_MAIL_REF update is only logged. Forwarding still goes
							// ahead.
							try {
								int ret2 = ps3.executeUpdate();
								if (debug)
									System.err
											.println("--> update AS_MAIL_REF : ret="
													+ ret2);
							} catch (Exception e) {
								log4j.error("", e);
							}
						}
						util.forwardMail(rfc822file, from, deliverLocal ? mailTo : null, remoteAddress, mm);
						// Accounts in webmail mode also get the mail re-injected to the account
						// address.
						if (ma != null && ma.isWebmailMode()) {
							util.reInjectMail(rfc822file, from, ma.getEmail());
						}
						// The quarantine entry is removed only after forwarding returns.
						removeMail(user, mailName);
						
					}
				}
				rs.close();
				ps.close();
				ps3.close();
			}
		} catch (Exception e) {
			log4j.error("setSender", e);
			throw new RuntimeException(e.getMessage());
		} finally {
			close();
		}
		return ret;
	}

	public void forwardMailFile(String user, String from, String mailName) {
		renameThread();
		try {
			connect();
			useInternal = true;

			// compte de messagerie du destinataire du mail
			PreparedStatement ps0 = conn
					.prepareStatement("select TO_ADDR from AS_MAIL where NAME=?");
			ps0.setString(1, mailName);
			ResultSet rs0 = ps0.executeQuery();
			MailAccount ma = null;
			if (rs0.next())
				ma = getMailAccountInternal(rs0.getString(1));
			rs0.close();
			ps0.close();
			PreparedStatement ps = conn
					.prepareStatement("select FORWARD,DELIVER_LOCAL from MAIL_USERS where USER_NAME=?");
			ps.setString(1, user);
			ResultSet rs = ps.executeQuery();

			PreparedStatement ps3 = conn
					.prepareStatement("update AS_MAIL_REF set POP_REF=?,MAIL_NAME='' "
							+ "where USER_NAME=? and MAIL_NAME=?");

			// A user with no MAIL_USERS row gets nothing forwarded and nothing removed.
			if (rs.next()) {
				String remoteAddress = rs.getString(1);
				if (remoteAddress != null && remoteAddress.length() == 0)
					remoteAddress = null;
				boolean deliverLocal = "1".equals(rs.getString(2));
				if (remoteAddress == null)
					deliverLocal = true;

				String mailTo = user + "@" + domain;

				File dir = new File(quarantineDir, user);
				File rfc822file = new File(dir, mailName);
				// user and mailName come from the caller. The file is handled only when its
				// canonical path lies inside quarantineDir, so a name such as "../x" is ignored.
				if (isInQuarantine(rfc822file)) {
					dir.mkdirs();
				}
				if (rfc822file.exists() && isInQuarantine(rfc822file)) {
					MailMessage mm = null;
					if (deliverLocal) {
						File userDirectory = new File(SMTPMessage
								.getConfigurationManager().getMailDirectory()
								+ File.separator
								+ "users"
								+ File.separator + user);
						userDirectory.mkdirs();
						File popFile = File.createTempFile("pop", ".jmsg",
								userDirectory);
						mm = new MailMessage();
						mm.setPopFile(popFile);

						ps3.setString(1, popFile.getName());
						ps3.setString(2, user);
						ps3.setString(3, mailName);
						try {
							int ret = ps3.executeUpdate();
							if (debug)
								System.err
										.println("--> update AS_MAIL_REF : ret="
												+ ret);
						} catch (Exception e) {
							log4j.error("", e);
						}
					}
					util.forwardMail(rfc822file, from, deliverLocal ? mailTo
							: null, remoteAddress, mm);
					if (ma != null && ma.isWebmailMode()) {
						util.reInjectMail(rfc822file, from, ma.getEmail());
					}
					removeMail(user, mailName);
				}
			}
			rs.close();
			ps.close();
			ps3.close();
		} catch (Exception e) {
			// Unlike setSender, the exception is not logged here before being rethrown.
			throw new RuntimeException(e.getMessage());
		} finally {
			close();
		}
	}

	public void deleteMailFile(String user, String filename) {

		try {
			File dir = new File(quarantineDir, user);
			File mail = new File(dir, filename);
			// Paths outside the quarantine directory are silently ignored, and the result of
			// delete() is not checked.
			if (isInQuarantine(mail))
				mail.delete();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	// True only for paths strictly below quarantineDir. The trailing separator stops a sibling
	// from matching: with base "/q/", the path "/q2/x" is rejected.
	private boolean isInQuarantine(File file) throws IOException {
		String base = quarantineDir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	// The name is lowercased to match how setSender stores FROM_NAME. Only the exact (from, to,
	// name) rule is deleted.
	public void removeSender(String from, String name, String to) {
		renameThread();
		if (name != null)
			name = name.toLowerCase();
		else
			name = "";
		if (debug)
			System.err.println("==> ADMIN setSender(" + from + "," + name + ","
					+ to + ")");
		try {
			connect();
			PreparedStatement ps = conn
					.prepareStatement("delete from AS_SENDER where FROM_ADDR=? "
							+ "and TO_ADDR=? and FROM_NAME=?");
			ps.setString(1, from);
			ps.setString(2, to);
			ps.setString(3, name);
			int ret = ps.executeUpdate();
			ps.close();
			// The deletion is logged only when a row was actually removed.
			if (ret > 0)
				swlog
						.info("delete rule from=" + from + " to=" + to
								+ " name='" + name + "'");
		} catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e.getMessage());
		} finally {
			close();
		}
	}

	public int removeSenders(String to, int status, String filter, String date) {
		renameThread();
		return 0;
	}

	// The first list element is the result count as a string. Any failure, including a bad count,
	// returns 0.
	public int removeAddress(String fileName) {
		renameThread();
		try {
			connect();
			List l = fileOperation(conn, "delete", fileName, "sp4mwars", null,
					0, null);
			return Integer.parseInt((String) l.get(0));
		} catch (Exception e) {
			return 0;
		} finally {
			close();
		}
	}


	// Only SQLException is caught here and rethrown with its message. The connection is closed in
	// every case.
	public List importAddress(String fileName, String format, String separator,
			int position, Object to) {
		renameThread();
		try {
			connect();
			return fileOperation(conn, "import", fileName, format, separator,
					position, to);
		} catch (SQLException e) {
			log4j.error("", e);
			throw new RuntimeException(e.getMessage());
		} finally {
			close();
		}
	}

	// Uses the caller's connection, with no connect() or close(), so the caller owns it.
	public void importSyncFile(Connection sqlConn, String fileName)
			throws IOException {
		renameThread();
		// A ".gz" file is unpacked next to itself without the suffix (for example "sync.txt.gz"
		// becomes "sync.txt"). The archive is then deleted and the unpacked file is imported.
		if (fileName.endsWith(".gz")) {
			File in = new File(fileName);
			File out = new File(in.getParentFile(), in.getName().substring(0,
					in.getName().length() - 3));
			ZipUtility.Gunzip(in, out);
			in.delete();
			fileName = out.getAbsolutePath();
		}
		fileOperation(sqlConn, "import", fileName, "sp4mwars", null, 0, "");
	}

}
