package zenvizo.spamwars.system.registration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.ejb.CreateException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.mail.internet.ContentType;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import zenvizo.jms.Delegate;
import zenvizo.jms.JBodyPart;
import zenvizo.jms.MailMessage;
import zenvizo.spamwars.AntispamUtil;
import zenvizo.spamwars.MailLocalization;
import zenvizo.spamwars.RegistrationMail;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.TextCreator;
import zenvizo.spamwars.mailserver.EmailAddress;
import zenvizo.spamwars.mailserver.smtp.SMTPMessage;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.MailAccount;
import zenvizo.util.StringUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ClassVersion(date = {
		"06/05/2008", "20/05/2008", "05/06/2008", "23/07/2008", "27/08/2008",
		"10/09/2008", "24/09/2008", "11/10/2008", "18/10/2008", "20/10/2008",
		"06/11/2008", "13/01/2009", "09/04/2009", "27/05/2009", "28/05/2009" }, reason = {

		"mailer-daemon corrected (attachment saved) -  ready to use 'SP4MWARS-FROM' header (thus, noreply@mail.example as 'from:' can be used too)",
		"search for customerId and productId in subject",
		"add language recognition for greeting mail",
		"search for SWUID in mailer-daemon text (not only subject)",
		"improved mailer-daemon recognition (cleanMimeFile + search for '> To:' + tryMailerDaemon)",
		"bug fix : retry message with global-management was sending '*' as email address",
		"bug fix : mailer-daemon definition (use of AntispamUtil.isMailerDaemon(from)) + response => last-sent was sometime 0 in rules table",
		"captcha : return AntispamUtil.REGISTRATION_CODE when AntispamUtil.REGISTRATION_HEADER found",
		"buildRegistrationFrom + getRegistrationAddress now encode . as _dot_ - not (dot) - due to gmail + orange errors",
		"rescue registration (when cannot found rcpt for registration mail - ie: neuf.fr's webmail)",
		"check 'RCPT TO:' in mailer-daemon (add to OK status)",
		"change userdir (remove @domain)", "fix bug ps+rs not closed",
		"fix bug ps closed too early in processMessage()",
		"fix bug: registering for an smtp-alias" })
public class RegisterEjb implements MessageDrivenBean,
		SessionSynchronization, MessageListener, SessionBean {

	// Diagnostic logger. The private log helpers write only at debug level, so most per-mail
	// tracing here appears only when debug logging is enabled for this logger.
	private static Log log4j = LogFactory.getLog("Sp4mWars");
	// Second logger for the per-sender event lines (rule found, sender registered, black-listed,
	// wrong code) written at info, warn or error level.
	private static Log swlog = LogFactory.getLog("smtp");

	SessionContext sessionContext;
	// Shared generator for the confirmation tokens of admin commands. Retry captchas use a fresh
	// TextCreator instead. Both paths lowercase the text, which fits getCodeFromCaptcha, whose
	// second pass searches a lowercased copy of the message.
	TextCreator textCreator = new TextCreator();
	Pattern pDel = Pattern.compile("(?s)<.*?>");

	Context context;
	DataSource ds;
	// Single connection taken in ejbCreate and used by every query in this bean. It is committed
	// when auto-commit is off and then closed in ejbRemove.
	Connection sqlConn;
	// Directory under the base property's var/attachments, created at startup; sendLocalMail
	// writes its temporary mail files here and deletes them after forwarding.
	File attachmentDir;
	// Root of held mail. Each user has a subdirectory named after the user, and each held file is
	// named by the NAME column of its AS_MAIL row.
	File quarantineDir;
	// Copies of unrecognised mail land here, but only when the save-unknown-mailer-daemon property
	// is "true".
	File backupDir;
	// Helper bound to sqlConn, used to read properties, build greeting, retry and vacation mails,
	// forward held mail and send locally.
	RegistrationMail util;
	// First configured domain; user names get "@" plus this value to form local delivery
	// addresses.
	String domain;
	// Sender address of the admin replies and error reports. ejbCreate fails if it cannot be read.
	String registrationEmail;
	// Turns on extra tracing. Set from the debug-register property, by setDebug, or by
	// processCommand from a per-user property, and then it stays set for this instance.
	boolean debug;
	// Per-user trace level parsed in processCommand; any value above zero switches debug on.
	int debugLevel = 0;

	// Subject of outgoing admin mail. processMessage also treats a mail with exactly this subject
	// as an admin mail, so a reply that keeps the subject unchanged is routed back to
	// processCommand.
	String sp4mwarsAdmin = "Re: Zenvizo SP4MWARS administration";
	// Display name used in the error report that backupMail sends.
	String spamwars = "SpamWars";

	// A non-null system property renames the product and rebuilds the admin subject from it.
	// Because this runs after the field initialisers, it overrides their default values.
	public RegisterEjb() {
		if (System.getProperty("_SPAMWARS-NAME_") != null) {
			spamwars = System.getProperty("_SPAMWARS-NAME_");
			sp4mwarsAdmin = "Re: " + spamwars + " administration";
		}
	}

	// Sets up the directories, the connection and the helper in a required order. The quarantine
	// and backup folders come from RegistrationMail's mail directory, and the helper needs the
	// connection. A missing domain or registration address aborts creation with CreateException.
	// Naming and SQL failures are turned into CreateException, keeping only their message.
	public void ejbCreate() throws CreateException {
		try {
			this.context = new InitialContext();
			ds = (DataSource) context
					.lookup("java:comp/env/jdbc/database");

			// StringBuilder with a null argument throws, so the base-directory system property
			// must be set before the bean is created.
			StringBuilder sb = new StringBuilder(System
					.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("var");
			sb.append(File.separatorChar).append("attachments");
			attachmentDir = new File(sb.toString());
			attachmentDir.mkdirs();

			sb = new StringBuilder(RegistrationMail.getMailDirectory());
			sb.append(File.separatorChar).append("quarantine");
			quarantineDir = new File(sb.toString());
			quarantineDir.mkdirs();

			// The mailer-daemon backup folder sits inside the quarantine folder, so the quarantine
			// folder must be built first.
			backupDir = new File(quarantineDir, "mailer-daemon");
			backupDir.mkdirs();

			sqlConn = ds.getConnection();

			// The helper is built on the connection just opened; every later util call works on
			// this same connection.
			util = new RegistrationMail(sqlConn, true);
			domain = Sp4mwarsManager.getInstance().getFirstDomain();
			if (domain == null)
				throw new CreateException("can't read domain");

			registrationEmail = util.getRegistrationEmailAddress();
			if (registrationEmail == null)
				throw new CreateException("can't read registrationEmail");

			// Any failure while reading the debug property is ignored, so debug stays false.
			try {
				debug = "true".equals(util.getProperty("debug-register", "*",
						false));
			} catch (Exception ignore) {
			}

		} catch (NamingException e) {
			throw new CreateException(e.getMessage());
		} catch (java.sql.SQLException e) {
			throw new CreateException(e.getMessage());
		}
	}

	// Commits pending work only when auto-commit is off, then closes the shared connection.
	// Exceptions are swallowed, so removal does not fail.
	public void ejbRemove() {
		try {
			if (!sqlConn.getAutoCommit())
				sqlConn.commit();
			sqlConn.close();
		} catch (Exception ignore) {
		}
	}

	// Container callbacks with no work to do; all state is prepared in ejbCreate.
	public void setMessageDrivenContext(MessageDrivenContext ctx) {
	}

	public void afterBegin() {
	}

	public void beforeCompletion() {
	}

	public void afterCompletion(boolean committed) {
	}

	// Entry point for each JMS message. Bounces are settled here when the analysis yields KO or AS
	// with an address; a bare KO drops the mail. Every other result (OK, ??, or an AS without an
	// address) falls through to processMessage, which runs the bounce analysis a second time with
	// its own handling.
	public void onMessage(Message jmsMessage) {
		renameThread();
		MailMessage mail = null;

		File rfc822file = null;

		try {

			// The JMS payload must be a File holding the raw RFC 822 mail. Any other content fails
			// the cast and ends in the general-error log.
			rfc822file = (File) Delegate.getContent(jmsMessage);

			// The file is checked before it is parsed, so MailMessage only sees files that pass
			// this check.
			MailMessage.checkMimeFile(rfc822file);

			mail = new MailMessage(rfc822file, true, false);

			// An empty string stands in for a missing From, so the mailer-daemon test gets a
			// string rather than null.
			String from = "";
			if (mail.getFrom() != null)
				from = AntispamUtil.getEmailAddress(mail.getFrom()[0]);

			if (AntispamUtil.isMailerDaemon(from)) {
				String s = processMailerDaemonMessage(mail, rfc822file);
				// "KO" followed by an address black-lists that address; a bare "KO" (for example,
				// undisclosed recipients) is dropped without any rule change.
				if (s.startsWith("KO")) {
					if (s.length() > 2) {
						s = s.substring(2);
						mailerDaemon(s, from);
					}
					return;
				} else if (s.startsWith("AS") && s.length() > 2) {
					whiteList(s.substring(2));
					return;
				}
			}

			processMessage(rfc822file, mail);

		} catch (Exception e) {
			log4j.error("general error", e);
		} finally {

			// Attachment files extracted during parsing are removed whatever the outcome,
			// including after errors.
			try {
				if (mail != null)
					mail.removeAttachments();
			} catch (Exception ignore) {
			}
			
			jmsMessage = null;
		}
	}

	// Wraps the single address in a list and white-lists it with a fixed origin label. Failures
	// are only logged.
	public void whiteList(String addr) {
		try {
			List<EmailAddress> rcpt = new ArrayList<EmailAddress>();
			rcpt.add(new EmailAddress(addr));

			util.whiteListAddresses(rcpt, "altospam.eu mailer-daemon");
		} catch (Exception e) {
			log4j.error("whiteListing " + addr, e);
		}
	}

	public void ejbActivate() {
	}

	// Passivation closes the connection through ejbRemove, so the bean holds no open connection
	// while it is passivated.
	public void ejbPassivate() {
		ejbRemove();
	}

	public void setSessionContext(SessionContext sc) {
		sessionContext = sc;
	}

	// Lets the command-line main turn on tracing without ejbCreate.
	public void setDebug(boolean b) {
		debug = b;
	}

	// Returns null unless the sender has at least one non-OK rule whose CAPTCHA does not start
	// with an underscore, which means a real challenge is still open. When one exists, it returns
	// the users holding mail from that sender in AS_MAIL. That array can be empty, which sends
	// processMessage into its users.length == 0 branch.
	private String[] searchInGreyList(String from) throws SQLException {

		PreparedStatement ps = sqlConn
				.prepareStatement("select TO_ADDR,CAPTCHA from AS_SENDER where FROM_ADDR=? and STATUS<>'OK'");
		ps.setString(1, from);
		ResultSet rs = ps.executeQuery();
		boolean found = false;
		while (rs.next()) {
			rs.getString(1);
			String captcha = rs.getString(2);

			// Underscore-prefixed codes are markers, not challenges, so they do not count as an
			// open challenge.
			if (captcha.startsWith("_")) {

			} else {
				found = true;
			}
		}
		rs.close();
		ps.close();
		if (!found)
			return null;

		// Users are collected per held mail, so a user with several held mails from the sender
		// appears several times.
		ArrayList<String> users = new ArrayList<String>();
		ps = sqlConn
				.prepareStatement("select USER_NAME from AS_MAIL where FROM_ADDR=?");
		ps.setString(1, from);
		rs = ps.executeQuery();
		while (rs.next()) {
			users.add(rs.getString(1));
		}
		rs.close();
		ps.close();

		return (String[]) users.toArray(new String[users.size()]);
	}

	// Handles a non-admin, non-bounce mail as a possible answer to a challenge. It resolves the
	// recipient to one or more local users, finds each user's rule for the sender, and then takes
	// one of three paths. If the rule is already OK, held mail is released. If the code matches,
	// the sender is white-listed, held mail is released and a greeting is sent. If the code is
	// wrong, a new captcha may be sent, counting retries in STATUS. Errors are caught and logged;
	// attachments are removed at the end.
	@SuppressWarnings("unchecked")
	public void processMessage(File rfc822file, MailMessage mail) {
		String from = null;
		String realTo = null;
		String toAddr = "";
		String status = "";
		String captcha = "";
		long date = 0;
		// Set true only when the recipient resolved through AS_ALIASES; updates then target the
		// ALIAS column, and held mail of every user is released.
		boolean isAlias = false;
		String aliasAddr = null;
		int nbMail = 0;

		// Set when gateway-mode SMTP aliases resolved the recipient. In that case the greeting
		// goes out with an empty display name.
		boolean isSmtpAlias = false;

		renameThread();

		// One timestamp for the whole mail, used for every CDATE written and for the vacation
		// expiry test.
		long time = System.currentTimeMillis();

		try {
			// A mail without From cannot be tied to a sender rule, so processing stops here.
			if (mail.getFrom() == null) {
				log(from, null, "receive", "no <from> field - aborting...",
						mail, 0, null);
				swlog.info("from=" + from + " receive : no <from> field - aborting...");
				return;
			}

			// Only the first From address counts.
			from = AntispamUtil.getEmailAddress(mail.getFrom()[0]);

			// The sender-override header, when present, replaces the From address for all later
			// lookups and updates.
			if (mail.getHeader("SP4MWARS-FROM") != null) {
				from = AntispamUtil.getEmailAddress(mail
						.getHeader("SP4MWARS-FROM"));
			}

			log4j.debug("from=" + from + " receive mail " + rfc822file.getName());

			// check mailer-daemon case
			if (AntispamUtil.isMailerDaemon(from)) {
				// Level 0 skips the marker-header test that applies only to nested messages. Any
				// result other than KO, including AS or ??, is only logged here.
				String s = processMailerDaemonMessage(mail, 0);
				if (s.startsWith("KO")) {
					status = "KO";
					if (s.length() > 2)
						mailerDaemon(s.substring(2), from);
					return;

				} else {
					status = "OK";
					log(from, null, "mailer-daemon-unknown", null, mail, 3, null);
					return;
				}
			}

			// A sender without '@' cannot match AS_SENDER addresses, so the mail is dropped.
			if (from.indexOf('@') == -1) {
				if (debug)
					log(from, null, "invalid-address", from, null, 0, null);
				swlog.info("from=" + from + " invalid-address");
				return;
			}

			// Filled only when the mail is not recognised as an answer: the searchInGreyList call
			// is inside the second test, so for answers it stays null and the recipient is taken
			// from the mail itself.
			String pendingUsers[] = null;

			// search in pending mail if needed
			if (mail.getSubject() != null
					&& mail.getSubject().toLowerCase().startsWith("admin")
					|| (sp4mwarsAdmin.equals(mail.getSubject()))) {
				// The subject test relies on && binding tighter than ||: the null check guards
				// only the "admin" prefix test, while equals on the admin subject copes with a
				// null subject. The recipient is passed as null.
				processCommand(mail, from, null);
				return;
			} else if (!isAnswer(mail)
					&& (pendingUsers = searchInGreyList(AntispamUtil
							.getEmailAddress(mail.getFromAddress()))) == null) {

				// This mail is neither an answer nor from a sender with an open challenge, so it
				// is logged and optionally saved, then ignored.
				log(from, null, "bad-mail", rfc822file.getName()
						+ " neither admin, registration or mailer-daemon mail",
						null, 0, null);
				swlog.warn("from=" + mail.getFromAddress()
						+ (mail.getTo() != null ? " to=" + mail.getTo()[0] : "") 
						+ " bad-mail : "
						+ rfc822file.getName()
						+ " neither admin, registration or mailer-daemon mail");

				// Both the property read and the copy are wrapped so that a failure here cannot
				// turn a dropped mail into a general error.
				try {
					if ("true".equals(util.getProperty(
							"save-unknown-mailer-daemon", "*", false))) {
						try {
							FileUtility.CopyFile(rfc822file, backupDir);
						} catch (Exception ignore) {
						}
					}
				} catch (Exception ignore) {
				}
				return;
			}

			// getTo returns either an address or an account name, depending on which marker the
			// mail carries.
			String to = getTo(mail);
			log4j.debug("to=" + to);

			realTo = to;
			String[] users = null;
			// The users come from one of three sources: pending users (the account names holding
			// mail), SMTP aliases in gateway mode, or AS_ALIASES. The first two are account names,
			// and the ps0 query below switches to USER_NAME for them.
			if (pendingUsers != null) {
				for (int ii = 0; ii < pendingUsers.length; ii++)
					log4j.debug("pendingUsers[" + ii + "]=" + pendingUsers[ii]);
				isAlias = false;
				users = pendingUsers;
			} else {
				log4j.debug("pendingUsers=" + pendingUsers);

				if (Sp4mwarsManager.getInstance().isGatewayMode()) {
					users = getSmtpAliases(to);
					if (users == null)
						users = getAliases(to);
					else {
						// SMTP-alias users are stored as pendingUsers so that ps0 matches them by
						// USER_NAME and isAlias stays false.
						pendingUsers = users;
						isSmtpAlias = true;
					}
				} else {
					users = getAliases(to);
				}
			}

			log4j.debug("users=" + printArray(users));

			// With no alias, the recipient itself is the only entry. For example, to =
			// "sales@host" with two AS_ALIASES rows gives users = [first, second], isAlias true
			// and aliasAddr "sales@host".
			if (users == null) {
				isAlias = false;
				users = new String[1];
				users[0] = to;
			} else {

				if (pendingUsers == null) {
					isAlias = true;
					aliasAddr = to;
				}
			}

			StringBuilder sb = new StringBuilder("isAlias=" + isAlias);
			if (isAlias)
				sb.append(" alias=" + aliasAddr);
			sb.append(" users=");

			for (int i = 0; i < users.length; i++) {
				if (i > 0)
					sb.append(", ");
				sb.append("<").append(users[i]).append(">");
			}
			log(from, to,
					"sender-found: ", sb.toString(), 
					null, 0, null);

			boolean registrationMailAlreadySent = false;

			// The shared select is saved as sql before the WHERE condition is appended, so ps02
			// can reuse it with a LIKE condition instead.
			sb = new StringBuilder("select ");
			sb
					.append("MAIL_USERS.USER_NAME, MAIL_USERS.SEND_CAPTCHA,");
			sb.append("MAIL_USERS.AUTO_REPLY, MAIL_USERS.FORWARD, MAIL_USERS.DELIVER_LOCAL, MAIL_USERS.NAME, AS_USERS.REMAIL ");
			sb
					.append("from AS_USERS,MAIL_USERS ");
			sb
					.append("where AS_USERS.USER_NAME=MAIL_USERS.USER_NAME");

			String sql = sb.toString();

			// Addresses are matched against REMAIL; account names (pending or SMTP-alias users)
			// are matched against USER_NAME.
			if (pendingUsers == null)
				sb.append(" and AS_USERS.REMAIL=?");
			else
				sb.append(" and AS_USERS.USER_NAME=?");
			log4j.debug("PS0 SQL=[" + sb.toString() + "]");
			PreparedStatement ps0 = sqlConn.prepareStatement(sb.toString());

			// Fallback for an address with no exact REMAIL match: it matches any REMAIL with the
			// same local part, e.g. "bob@other" is looked up as "bob@%".
			sb = new StringBuilder(sql);
			sb.append(" and AS_USERS.REMAIL like ?");
			PreparedStatement ps02 = sqlConn.prepareStatement(sb.toString());

			// Reached only when searchInGreyList returned an empty array: the sender has an open
			// challenge but no held mail. Every rule of that sender is then checked against the
			// code in the message. The branch sends at most one greeting or retry mail.
			if (users.length == 0) {
				
				// A value of "false" suppresses the mail, and so do read errors.
				boolean sendNotification = true;
				try {
					String sndGreeting = util.getProperty(
							"send-registration-notification", "*", false);
					if ("false".equals(sndGreeting))
						sendNotification = false;
				} catch (Exception ex) {
				}

				PreparedStatement ps = sqlConn
						.prepareStatement("select TO_ADDR,CDATE,STATUS,CAPTCHA,TO_ADDR,NB_MAIL from AS_SENDER where FROM_ADDR=?");
				// The lookup uses the mail's own From address, while the update below uses from,
				// which the override header may have changed.
				ps.setString(1, AntispamUtil.getEmailAddress(mail
						.getFromAddress()));
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					toAddr = rs.getString(1);
					date = rs.getLong(2);
					status = rs.getString(3);
					captcha = rs.getString(4);

					toAddr = rs.getString(5);
					nbMail = rs.getInt(6);

					// The result is either the expected captcha itself or null, so the equality
					// below amounts to "the code was found in the mail".
					String code = getCodeFromCaptchaInMessage(mail, captcha);

					if (captcha.equals(code)) {

						// The update leaves black-list and bounce markers alone, so a matching
						// code cannot re-open a refused sender.
						PreparedStatement ps1 = sqlConn
								.prepareStatement("update AS_SENDER set STATUS='OK',CDATE=? where FROM_ADDR=? and TO_ADDR=? and STATUS<>'OK' and CAPTCHA<>'_BL_' and CAPTCHA<>'_MD_'");
						ps1.setLong(1, time);
						ps1.setString(2, from);
						ps1.setString(3, toAddr);
						int sqlret = ps1.executeUpdate();
						ps1.close();

						if (sqlret > 0)
							swlog.info("change rule in white-list from=" + from);

						if (sendNotification) {
							// A wildcard rule has no concrete recipient, so the greeting names the
							// domain instead.
							if ("*".equals(toAddr)) {
								toAddr = domain;
							}
							MailMessage mm = util.getGreetingMessage("*", "",
									from, toAddr, time, 1, status, "");
							log4j.debug("Send greetings for addr to " + from);
							sendRegistrationMail(mm);
							sendNotification = false;
						}

						swlog.info("sender registered (received captcha OK) from=" + from);

					} else if (Sp4mwarsManager.getInstance().isEntrepriseEdition()) {
						swlog
						.warn("from="
								+ from
								+ " to="
								+ toAddr
								+ " registration-failed : received wrong captcha : "
								+ "waiting for [" + captcha
								+ "] got [" + code + "]");
						// STATUS holds the number of retries sent so far. OK, KO or any other
						// non-number becomes -1, which blocks further retries.
						int nb = 0;
						try {
							try {
								nb = Integer.parseInt(status);
							} catch (Exception e) {
								nb = -1;
							}

							// Default retry limit of 7 unless the RETRY_SEND_CAPTCHA property
							// parses. A limit of 0 means unlimited, because the comparison below
							// runs only when the limit is non-zero. With limit 7, status "3" leads
							// to a new mail and STATUS "4", while status "7" stops.
							int maxRetry = 7;

							try {
								maxRetry = Integer
										.parseInt(util
												.getProperty(
														"RETRY_SEND_CAPTCHA",
														"*", false));
							} catch (Exception ignore) {
							}

							log(from, to, "max-retry", "maxRetry="
									+ maxRetry + " nb=" + nb, null, 0, null);

							if (nb == -1 || (maxRetry != 0 && nb >= maxRetry))
								; // don't send any message

							else {
								if (sendNotification) {

									// A fresh lowercase captcha replaces the old one. STATUS and
									// NB_MAIL both grow by one for this sender and recipient.
									TextCreator tc = new TextCreator();
									String newCaptcha = tc.getText()
											.toLowerCase();

									PreparedStatement ps1 = sqlConn
											.prepareStatement("update AS_SENDER set STATUS=?,CAPTCHA=?,NB_MAIL=? where FROM_ADDR=? and TO_ADDR=?");
									ps1.setString(1, "" + (nb + 1));
									ps1.setString(2, newCaptcha);
									ps1.setInt(3, nbMail + 1);
									ps1.setString(4, from);
									ps1.setString(5, toAddr);
									ps1.executeUpdate();
									ps1.close();
									swlog.info("update grey-list rule from="
											+ from + " to=" + toAddr + " status="
											+ (nb + 1) + " captcha=" + newCaptcha);

									// The retry goes back to the rule's recipient, or to the
									// alias. A wildcard is replaced by the registration address
									// derived from the mail's sender and first To.
									String returnPath = toAddr;
									if (isAlias)
										returnPath = aliasAddr;

									if ("*".equals(returnPath)) {
										returnPath = RegistrationMail
												.getRegistrationAddress(
														mail.getFromAddress(),
														mail.getTo()[0]);
									}

									// Content id for the inline part of the retry mail, made
									// unique by the current time and local to the domain.
									String cid = "part1."
											+ System.currentTimeMillis()
											+ "@" + domain;
									MailMessage mm = util.getRetryMessage("*",
											domain, from, returnPath, time,
											newCaptcha, 1, cid);
									sendRegistrationMail(mm);
									sendNotification = false;
								}
							}

						} catch (Exception ex) {
							swlog.error("registration failure", ex);
						}
					} // !captcha.equals(code)
				}

				rs.close();
				ps.close();
			}

			// At most one grey-list rule gets a new captcha per mail. The first wrong-code update
			// clears this flag, so later users in the loop leave their rules unchanged.
			boolean updateGreyCode = true;
			// Each resolved user is handled on its own; a user with no account or no rule is
			// skipped with a log line.
			for (int idxusr = 0; idxusr < users.length; idxusr++) {

				to = users[idxusr];

				// ps0 is reused for every user; only its single parameter changes.
				ps0.setString(1, to);
				ResultSet rs = ps0.executeQuery();

				// The LIKE fallback applies only to addresses; an account name without '@' that is
				// not found is skipped at once.
				if (!rs.next()) {
					rs.close();
					String toUSer = to;
					int at = toUSer.indexOf('@');
					if (at == -1) {
						log(from, to, "user-not-found", "to=" + to
								+ " - skipping...", null, 0, null);
						swlog.info("user-not-found: to=[" + to + "] - skipping...");
						continue;
					}

					toUSer = toUSer.substring(0, at + 1);
					ps02.setString(1, toUSer + "%");
					rs = ps02.executeQuery();
					if (!rs.next()) {
						rs.close();
						log(from, to, "user-not-found", "to=" + to
								+ " - skipping...", null, 0, null);
						swlog.info("user-not-found: to=[" + to + "] - skipping...");
						continue;
					}
				}

				// After the fallback, rs points at the first row of the ps02 result instead of the
				// ps0 result. Both have the same columns.
				String user = rs.getString(1);
				String email = user + "@" + domain;
				int sendCaptcha = rs.getInt(2);
				String ar = rs.getString(3);
				boolean autoReply = false;
				try {
					// AUTO_REPLY is read as a bit set; only bit 1 enables auto reply, and a
					// non-numeric value leaves it off.
					int flags = Integer.parseInt(ar);
					if ((flags & 1) == 1)
						autoReply = true;
				} catch (Exception ignore) {
				}
				// An empty forward address counts as none, and a user with no forward address is
				// delivered locally whatever DELIVER_LOCAL says.
				String remoteAddress = rs.getString(4);
				if (remoteAddress != null && remoteAddress.length() == 0)
					remoteAddress = null;

				boolean deliverLocal = "1".equals(rs.getString(5));
				if (remoteAddress == null)
					deliverLocal = true;

				String userName = rs.getString(6);
				if (userName == null)
					userName = "";

				String remail = rs.getString(7);
				rs.close();

				log4j.debug("From=" + from + " To=" + to + " Remail="
						+ remail + " userName=[" + userName + "]");

				// With an address, the rule must match the exact recipient. With an account name,
				// any rule for the sender matches, and only the first row is used.
				sb = new StringBuilder(
						"select CDATE,STATUS,CAPTCHA,TO_ADDR,NB_MAIL from AS_SENDER where FROM_ADDR=?");
				if (to.indexOf('@') != -1)
					sb.append(" and TO_ADDR=?");
				PreparedStatement ps = sqlConn.prepareStatement(sb
						.toString());
				ps.setString(1, from);
				if (to.indexOf('@') != -1)
					ps.setString(2, to);

				rs = ps.executeQuery();
				// When there is no exact rule, the same statement is run again with the wildcard
				// recipient "*". If that matches, to becomes "*" for the updates and logs that
				// follow.
				if (!rs.next()) {
					rs.close();

					boolean found = false;
					if (!"*".equals(to) && to.indexOf('@') != -1) {
						ps.setString(2, "*");
						rs = ps.executeQuery();
						if (rs.next()) {
							found = true;
							to = "*";
						}
					}

					if (!found) {
						rs.close();
						ps.close();
						log(from, to, "entry-not-found",
								"skipping...", null, 0, null);
						continue;
					}
				}

				// This reads the rule found by either query: the exact one or the wildcard one.
				date = rs.getLong(1);
				status = rs.getString(2);
				captcha = rs.getString(3);
				toAddr = rs.getString(4);

				nbMail = rs.getInt(5);

				rs.close();
				ps.close();

				log4j.debug("found rule: from=" + from + " to="
						+ to + " - toAddr=" + toAddr + " status=" + status
						+ " captcha=" + captcha + " isAlias=" + isAlias
						+ (aliasAddr != null ? " aliasAddr=" + aliasAddr : ""));

				swlog.info("found rule: from=" + from + " to="
						+ to + " - toAddr=" + toAddr + " status=" + status
						+ " captcha=" + captcha + " isAlias=" + isAlias
						+ (aliasAddr != null ? " aliasAddr=" + aliasAddr : ""));
				
				// A sender who is already accepted only needs the mail held since then delivered;
				// no greeting or captcha is sent.
				if ("OK".equals(status)) {

					log4j.debug("status is already OK - only send pending mails");

					// Without an alias, only this user's held mail is released; with an alias, all
					// held mail from the sender is, whichever user it was held for.
					if (!isAlias) {
						ps = sqlConn
								.prepareStatement("select USER_NAME,NAME,TO_ADDR from AS_MAIL where FROM_ADDR=? and USER_NAME=?");
						ps.setString(1, from);
						ps.setString(2, user);
					} else {
						ps = sqlConn
								.prepareStatement("select USER_NAME,NAME,TO_ADDR from AS_MAIL where FROM_ADDR=?");
						ps.setString(1, from);
					}
					rs = ps.executeQuery();

					PreparedStatement ps2 = sqlConn
							.prepareStatement("delete from AS_MAIL where NAME=? and USER_NAME=?");

					// This redirects the user's mail reference from the quarantine name to the new
					// POP file, so the reference follows the delivered copy.
					PreparedStatement ps3 = sqlConn
							.prepareStatement("update AS_MAIL_REF set POP_REF=?,MAIL_NAME='' where USER_NAME=? and MAIL_NAME=?");

					// For each held mail that still exists on disk, the steps run in order: create
					// the local POP target, forward, re-inject for webmail accounts, delete the
					// file. The AS_MAIL row is deleted even when the file is missing, which clears
					// rows whose file is gone.
					while (rs.next()) {

						String mailUser = rs.getString(1);
						String mailName = rs.getString(2);
						String toAddress = rs.getString(3);
						MailAccount ma = getMailAccountInternal(toAddress);

						if (debug) {
							System.err
									.println("--> Extract mail from DB for addr "
											+ from + " to user " + mailUser);
						}
						String mailTo = mailUser + "@" + domain;

						File dir = new File(quarantineDir, mailUser);
						dir.mkdirs();
						// Held mail lives at quarantine/<user>/<AS_MAIL.NAME>.
						File rfc822db = new File(dir, mailName);

						if (rfc822db.exists()) {
							MailMessage mm = null;

							if (deliverLocal) {
								File userDirectory = new File(
										SMTPMessage.getConfigurationManager()
												.getMailDirectory()
												+ File.separator + "users"
												+ File.separator + mailUser);
								userDirectory.mkdirs();
								// The POP file is created before forwarding so that its name can
								// be stored in AS_MAIL_REF and handed to forwardMail through the
								// MailMessage.
								File popFile = File.createTempFile("pop",
										".jmsg", userDirectory);

								mm = new MailMessage();
								mm.setPopFile(popFile);

								ps3.setString(1, popFile.getName());
								ps3.setString(2, mailUser);
								ps3.setString(3, mailName);
								try {
									int ret = ps3.executeUpdate();
									if (debug) {
										System.err
												.println("--> update AS_MAIL_REF : ret="
														+ ret);
									}
								} catch (Exception e) {
									log4j.error("", e);
								}
							}

							// A null local target means forward-only delivery to the remote
							// address.
							util.forwardMail(rfc822db, from,
									deliverLocal ? mailTo : null,
									remoteAddress, mm);

							// Accounts in webmail mode also get the mail re-injected under their
							// own address.
							if (ma != null && ma.isWebmailMode()) {
								util.reInjectMail(rfc822db, from, ma.getEmail());
							}

							rfc822db.delete();

							Sp4mwarsManager.getInstance().addOkMail(user);
						}
						ps2.setString(1, mailName);
						ps2.setString(2, mailUser);
						ps2.executeUpdate();
					}
					rs.close();
					ps.close();
					ps2.close();
					ps3.close();

				} else {
					// Pending rule: the mail is searched for the stored captcha. Underscore
					// markers are skipped, a match accepts the sender, and anything else counts as
					// a wrong code.
					String code = getCodeFromCaptchaInMessage(mail, captcha);
					log4j.debug("code=[" + code + "]");
					if (captcha.startsWith("_")) {

					} else if (captcha.equals(code)) {
						// Without an alias only the one recipient's rule is accepted; with an
						// alias every rule from this sender under that alias becomes OK.
						if (!isAlias) {
							ps = sqlConn
									.prepareStatement("update AS_SENDER set STATUS='OK',CDATE=? where FROM_ADDR=? and TO_ADDR=?");
							ps.setLong(1, time);
							ps.setString(2, from);
							ps.setString(3, toAddr);
						} else {
							ps = sqlConn
									.prepareStatement("update AS_SENDER set STATUS='OK',CDATE=? where FROM_ADDR=? and ALIAS=?");
							ps.setLong(1, time);
							ps.setString(2, from);
							ps.setString(3, aliasAddr);
						}

						int sqlret = ps.executeUpdate();
						ps.close();

						if (sqlret > 0)
							swlog.info("change rule in white-list from=" + from + " to="
									+ to + " status=" + status + " captcha="
									+ captcha);

						if (!isAlias) {
							ps = sqlConn
									.prepareStatement("select USER_NAME,NAME,TO_ADDR from AS_MAIL where FROM_ADDR=? and USER_NAME=?");
							ps.setString(1, from);
							ps.setString(2, user);
						} else {
							ps = sqlConn
									.prepareStatement("select USER_NAME,NAME,TO_ADDR from AS_MAIL where FROM_ADDR=?");
							ps.setString(1, from);
						}

						rs = ps.executeQuery();

						PreparedStatement ps2 = sqlConn
								.prepareStatement("delete from AS_MAIL where NAME=? and USER_NAME=?");

						PreparedStatement ps3 = sqlConn
								.prepareStatement("update AS_MAIL_REF set POP_REF=?,MAIL_NAME='' where USER_NAME=? and MAIL_NAME=?");

						// The greeting can be turned off per user; a read error keeps it on.
						boolean sendRegistrationNotification = true;

						try {
							String sndGreeting = util.getProperty(
									"send-registration-notification", user,
									true);
							if ("false".equals(sndGreeting))
								sendRegistrationNotification = false;
						} catch (Exception ex) {
						}

						// Release loop, the same as in the OK case: create the POP target,
						// forward, re-inject, delete the file, delete the row.
						while (rs.next()) {

							String mailUser = rs.getString(1);
							String mailName = rs.getString(2);
							String toAddress = rs.getString(3);

							MailAccount ma = getMailAccountInternal(toAddress);

							if (debug) {
								System.err
										.println("--> Extract mail from DB for addr "
												+ from + " to user " + mailUser);
							}
							String mailTo = mailUser + "@" + domain;

							File dir = new File(quarantineDir, mailUser);
							dir.mkdirs();
							File rfc822db = new File(dir, mailName);

							if (rfc822db.exists()) {
								MailMessage mm = null;

								if (deliverLocal) {
									File userDirectory = new File(
											SMTPMessage
													.getConfigurationManager()
													.getMailDirectory()
													+ File.separator
													+ "users"
													+ File.separator
													+ mailUser);
									userDirectory.mkdirs();
									File popFile = File.createTempFile("pop",
											".jmsg", userDirectory);

									mm = new MailMessage();
									mm.setPopFile(popFile);

									ps3.setString(1, popFile.getName());
									ps3.setString(2, mailUser);
									ps3.setString(3, mailName);
									try {
										int ret = ps3.executeUpdate();
										if (debug) {
											System.err
													.println("--> update AS_MAIL_REF : ret="
															+ ret);
										}
									} catch (Exception e) {
										log4j.error("", e);
									}
								}

								util.forwardMail(rfc822db, from,
										deliverLocal ? mailTo : null,
										remoteAddress, mm);

								if (ma != null && ma.isWebmailMode()) {
									util.reInjectMail(rfc822db, from,
											ma.getEmail());
								}

								rfc822db.delete();

								Sp4mwarsManager.getInstance().addOkMail(user);
							}

							ps2.setString(1, mailName);
							ps2.setString(2, mailUser);
							ps2.executeUpdate();
						}
						rs.close();
						ps.close();
						ps2.close();
						ps3.close();

						// A greeting goes out only if the user's SEND_CAPTCHA is positive and no
						// registration mail has been sent for this mail yet. It also carries the
						// optional auto reply.
						if (sendCaptcha > 0 && !registrationMailAlreadySent) {
							registrationMailAlreadySent = true;

							String returnPath = realTo;
							if (isAlias)
								returnPath = aliasAddr;

							if (sendRegistrationNotification) {

								String lang = "";

								// Language choice is skipped for the personal edition. Otherwise
								// it needs the per-user language-recognition property set to
								// "true".
								if (!Sp4mwarsManager.getInstance()
										.isPersonalEdition()) {
									String ul = util.getProperty(
											"language-recognition", user, true);
									boolean languageRecognition = "true"
											.equals(ul);
									if (languageRecognition) {
										try {
											ArrayList<String> languages = new ArrayList<String>();

											// These are the languages for which the user has
											// registration messages of TYPE "3".
											PreparedStatement psl = sqlConn
													.prepareStatement("select MSG_LANG from AS_REGISTRATION_MSG where USER_NAME=? and TYPE=?");
											psl.setString(1, user);
											psl.setString(2, "3");

											ResultSet rsl = psl.executeQuery();
											while (rsl.next()) {
												languages.add(rsl.getString(1));
											}
											rsl.close();
											psl.close();

											// With no user-specific messages, four default
											// languages are offered.
											if (!Sp4mwarsManager.getInstance()
													.isPersonalEdition()
													&& languages.size() == 0) {
												languages.add("french");
												languages.add("english");
												languages.add("spanish");
												languages.add("italian");
											}

											// The mail's language header is mapped through
											// MailLocalization and used only if it is in the list.
											// For example, a header mapping to "english" with
											// "english" available gives lang "english"; otherwise
											// lang stays empty.
											if (languages.size() != 0) {
												String lng = mail
														.getHeader("SP4MWARS-LANG");
												if (lng != null) {
													lng = MailLocalization
															.getCountryLanguage(lng);
													for (int i = 0; i < languages
															.size(); i++) {
														if (lng
																.equals(languages
																		.get(i))) {
															lang = lng;
															swlog
																	.info("from="
																			+ from
																			+ " to="
																			+ realTo
																			+ " - registration mail language="
																			+ lang + " on available: " + languages);
															break;
														}
													}
												}
											}
										} catch (Exception ex) {
											log4j.error("from=" + from
													+ " to=" + realTo
													+ " registration-language-error",
													ex);
											swlog
													.error("from="
															+ from
															+ " to="
															+ realTo
															+ " registration-language-error : "
															+ ex.toString());
										}
									}
								}

								// If no recipient could be derived, the greeting's return path
								// falls back to the user's REMAIL.
								if (returnPath == null
										|| returnPath.length() == 0)
									returnPath = remail;

								// For SMTP aliases the user's real name is not shown.
								String displayName = userName;
								if (isSmtpAlias)
									displayName = "";

								MailMessage mm = util.getGreetingMessage(user,
										displayName, from, returnPath, time,
										sendCaptcha, status, lang);
								log4j.debug("Send greetings for addr to " + from);
								sendRegistrationMail(mm);
							}

							// Auto reply needs bit 1 of AUTO_REPLY. For an alias it also needs the
							// alias to be listed in AS_USERALIAS for this user.
							if (autoReply) {

								boolean sendAutoReply = true;
								if (isAlias) {
									sendAutoReply = false;
									ps = sqlConn
											.prepareStatement("select ALIAS from AS_USERALIAS where USER_NAME=?");
									ps.setString(1, user);
									rs = ps.executeQuery();
									String addr = AntispamUtil
											.getEmailAddress(aliasAddr);
									while (rs.next()) {
										String s = rs.getString(1);
										if (s.equals(addr)) {
											sendAutoReply = true;
											break;
										}
									}
									rs.close();
									ps.close();
								}

								// No vacation reply is sent when the recipient and the sender are
								// the same address.
								if (realTo.equals(from))
									sendAutoReply = false;

								if (sendAutoReply) {
									try {
										// END_DATE of 0 (or no row) means no vacation; nothing is
										// sent or cleared.
										long end = 0;
										ps = sqlConn
												.prepareStatement("select END_DATE from AS_VACATION_MSG where USER_NAME=?");
										ps.setString(1, user);
										rs = ps.executeQuery();
										if (rs.next())
											end = rs.getLong(1);
										rs.close();
										ps.close();

										boolean sendVacation = false;

										// While the vacation is running, each sender gets at most
										// one reply per day, tracked in AS_VACATION by recipient
										// and sender.
										if (end > 0 && end > time) {
											// 86,400,000 ms is one day. A reply last sent 30 hours
											// ago is older than this and is sent again; one sent
											// 10 hours ago is not.
											long yesterday = time - 86400000L;
											ps = sqlConn
													.prepareStatement("select CDATE from AS_VACATION where USER_NAME=? and FROM_ADDR=?");
											ps.setString(1, realTo);
											ps.setString(2, from);
											rs = ps.executeQuery();

											// The first contact from this sender during the
											// vacation inserts the tracking row and sends a reply.
											if (!rs.next()) {
												rs.close();
												ps.close();
												ps = sqlConn
														.prepareStatement("insert into AS_VACATION values(?,?,?)");
												// Both key values are cut to 64 characters before
												// the insert.
												ps.setString(1, StringUtility
														.truncate(realTo, 64));
												ps.setString(2, StringUtility
														.truncate(from, 64));
												ps.setLong(3, time);
												ps.executeUpdate();
												sendVacation = true;
											} else {
												long lastSent = rs.getLong(1);
												rs.close();
												ps.close();
												if (lastSent < yesterday) {
													ps = sqlConn
															.prepareStatement("update AS_VACATION set CDATE=? where USER_NAME=? and FROM_ADDR=?");
													ps.setLong(1, time);
													ps.setString(2, realTo);
													ps.setString(3, from);
													ps.executeUpdate();
													ps.close();
													sendVacation = true;
												}
											}
										} else if (end > 0 && end <= time) {
											// The vacation has ended: auto reply is switched off
											// for the user and the tracking rows are cleared, and
											// no reply is sent.
											ps = sqlConn
													.prepareStatement("update MAIL_USERS set AUTO_REPLY='0' where USER_NAME=?");
											ps.setString(1, user);
											ps.executeUpdate();
											ps.close();

											ps = sqlConn
													.prepareStatement("delete from AS_VACATION where USER_NAME=?");
											ps.setString(1, realTo);
											ps.executeUpdate();
											ps.close();
										}

										if (debug) {
											System.err
													.println(">>> sendVacation="
															+ sendVacation);
										}
										// The vacation mail is built from the user, the alias
										// data, the end date and the received mail, then sent
										// locally.
										if (sendVacation) {
											String reply = realTo;
											if (isAlias)
												reply = aliasAddr;

											MailMessage vacation = util
													.getVacationMail(user,
															userName, from,
															realTo, isAlias,
															aliasAddr, end,
															mail, time);
											if (debug) {
												log(from, to, "vacation",
														"from=" + reply
																+ " to=" + from,
														vacation, 0, null);
											}

											util.sendLocalMail(vacation);
										}
									} catch (Exception ex) {
										// Vacation errors are only logged, so one failure here
										// does not abort registration of the sender.
										swlog.info("from=" + realTo
														+ " to="
														+ from
														+ " sender-vacation : error while sending vacation mail : "
														+ ex.toString());
									}
								}
							} // autoreply
						} // registrationMailAlreadySent

						swlog
								.info("sender registered (received captcha OK) from="
										+ from + " to=" + to);

					} else {
						swlog
								.info("from="
										+ from
										+ " to="
										+ to
										+ " registration-failed : received wrong captcha : "
										+ "waiting for [" + captcha
										+ "] got [" + code + "]");

						// Retry mails after a wrong code exist only in the enterprise edition;
						// other editions only log the failure.
						if (Sp4mwarsManager.getInstance().isEntrepriseEdition()) {
							try {

								// The parsing and limit rules are the same as in the no-user
								// branch, except that RETRY_SEND_CAPTCHA is read per user.
								int nb = 0;
								try {
									nb = Integer.parseInt(status);
								} catch (Exception e) {
									nb = -1;
								}

								int maxRetry = 7;

								try {
									maxRetry = Integer.parseInt(util
											.getProperty("RETRY_SEND_CAPTCHA",
													user, true));
								} catch (Exception ignore) {
								}

								log(from, to, "max-retry", "maxRetry="
										+ maxRetry + " nb=" + nb, null, 0, null);

								if (nb == -1 || (maxRetry != 0 && nb >= maxRetry))
									; // don't send any message

								else {
									// Only the first user with a wrong code in this mail gets a
									// new captcha.
									if (updateGreyCode) {

										boolean updateGrey = true;

										// For an alias, a new captcha is issued only when the
										// numbers of codes received and sent are equal; the sent
										// count NB_CAPTCHA_SENT is then increased. For example,
										// STATUS "2" with NB_CAPTCHA_SENT 2 leads to a new captcha
										// and NB_CAPTCHA_SENT 3, while STATUS "2" with 3 sent
										// leads to none.
										if (isAlias) {
											updateGrey = false;
											ps = sqlConn
													.prepareStatement("select STATUS,NB_CAPTCHA_SENT from AS_SENDER where FROM_ADDR=? and TO_ADDR=? and ALIAS=?");
											ps.setString(1, from);
											ps.setString(2, to);
											ps.setString(3, aliasAddr);
											rs = ps.executeQuery();
											if (rs.next()) {
												String s = rs.getString(1);
												// An alias rule already accepted or refused gets no
												// new captcha. With no row at all, updateGrey stays
												// false too.
												if ("OK".equals(s) || "KO".equals(s)) {
													// ignore
												} else {
													int nb_rcv = Integer.parseInt(s);
													int nb_snd = rs.getInt(2);
													if (debug)
														log(from, to,
																"max-retry",
																"nb_rcv=" + nb_rcv + " nb_snd=" + nb_snd,
																null, 0, null);
													if (nb_rcv == nb_snd) {
														updateGrey = true;
														PreparedStatement psu = sqlConn
																.prepareStatement("update AS_SENDER set NB_CAPTCHA_SENT=?,NB_MAIL=? where FROM_ADDR=? and TO_ADDR=?");
														psu
																.setInt(1,
																		nb_snd + 1);
														psu.setInt(2,
																nbMail + 1);
														psu.setString(3, from);
														psu.setString(4, to);
														psu.executeUpdate();
														psu.close();
														swlog
																.warn("update grey-list rule (max-retry reached) from="
																		+ from + " to="
																		+ to + " status="
																		+ (nbMail + 1));
													}
												}
											}
											rs.close();
											ps.close();
										}

										// Replaces the captcha and raises STATUS to nb + 1 and
										// NB_MAIL by one, keyed by recipient, or by alias for
										// alias rules.
										if (updateGrey) {
											TextCreator tc = new TextCreator();
											String newCaptcha = tc.getText()
													.toLowerCase();

											if (!isAlias) {
												ps = sqlConn
														.prepareStatement("update AS_SENDER set STATUS=?,CAPTCHA=?,NB_MAIL=? where FROM_ADDR=? and TO_ADDR=?");
												ps.setString(1, "" + (nb + 1));
												ps.setString(2, newCaptcha);
												ps.setInt(3, nbMail + 1);
												ps.setString(4, from);
												ps.setString(5, to);
											} else {
												ps = sqlConn
														.prepareStatement("update AS_SENDER set STATUS=?,CAPTCHA=?,NB_MAIL=? where FROM_ADDR=? and ALIAS=?");
												ps.setString(1, "" + (nb + 1));
												ps.setString(2, newCaptcha);
												ps.setInt(3, nbMail + 1);
												ps.setString(4, from);
												ps.setString(5, aliasAddr);
											}
											ps.executeUpdate();
											ps.close();
											// Cleared right after the update so that later users
											// in this mail keep their rules unchanged.
											updateGreyCode = false;
											swlog
													.info("update grey-list rule from="
															+ from + " to="
															+ (isAlias ? aliasAddr
																	: to)
															+ " status="
															+ (nb + 1)
															+ " captcha="
															+ newCaptcha);

											// The retry mail follows the same once-per-mail and
											// SEND_CAPTCHA rules as the greeting.
											if (sendCaptcha > 0
													&& !registrationMailAlreadySent) {
												registrationMailAlreadySent = true;
												String returnPath = to;
												if (isAlias)
													returnPath = aliasAddr;

												// A wildcard rule is answered through the
												// registration address derived from the mail's
												// sender and first To.
												if ("*".equals(returnPath)) {
													returnPath = RegistrationMail
															.getRegistrationAddress(
																	mail
																			.getFromAddress(),
																	mail
																			.getTo()[0]);
												}

												String cid = "part1."
														+ System
																.currentTimeMillis()
														+ "@" + domain;
												MailMessage mm = util
														.getRetryMessage(user,
																userName, from,
																returnPath,
																time, newCaptcha,
																sendCaptcha, cid);
												sendRegistrationMail(mm);
											}
										}
									}
								}

							} catch (Exception ex) {
								swlog.error("registration failure", ex);
							}
						}
					} // captcha - code matching
				}
			}

			ps0.close();
			ps02.close();

		} catch (Exception e) {
			// Any failure in the steps above ends processing for this mail and is logged at three
			// places. Updates already executed stay as they are.
			log(from, null, "general-error", "FORCE", mail, 1, e);
			swlog.error("from=" + from + " general-error", e);
			log4j.error("from=" + from + " general-error", e);
		} finally {
			try {
				// Attachment files are cleaned up even after errors. onMessage removes them again
				// in its own finally block.
				mail.removeAttachments();
			} catch (Exception ignore) {
			}
		}
	}

	// Three signs mark an answer: the registration header, the product subject marker, or a first
	// To that RegistrationMail turns into an address containing '@'.
	private boolean isAnswer(MailMessage mail) {
		if (mail.getHeader("SP4MWARS-REGISTRATION") != null)
			return true;

		if (mail.getSubject() != null
				&& mail.getSubject().indexOf("Zenvizo SP4MWARS - ") != -1)
			return true;

		// Without a To, the last test is not possible, so the mail is not an answer.
		if (mail.getTo() == null)
			return false;

		String to = RegistrationMail.getRegistrationAddress(mail
				.getFromAddress(), mail.getTo()[0]);
		return (to.indexOf('@') != -1);
	}

	// Recipient resolution follows the same order as isAnswer. A version "1.1" registration header
	// means the first To is taken as it is.
	private String getTo(MailMessage mail) {
		if ("1.1".equals(mail.getHeader("SP4MWARS-REGISTRATION"))) {
			return mail.getTo()[0];
		}

		int idx = mail.getSubject() != null ? mail.getSubject().indexOf(
				"Zenvizo SP4MWARS - ") : -1;
		if (idx != -1) {
			// The length of the marker plus 3 skips the following " - ". The value then ends at
			// the first space or comma, so a subject ending "<marker> - user@host, code" gives
			// "user@host".
			String ret = mail.getSubject().substring(
					idx + "Zenvizo SP4MWARS".length() + 3).trim();
			idx = ret.indexOf(' ');
			if (idx != -1)
				ret = ret.substring(0, idx);
			idx = ret.indexOf(',');
			if (idx != -1)
				ret = ret.substring(0, idx);

			return ret;
		}

		// No marker and no To means there is no recipient; the caller then works with null.
		if (mail.getTo() == null)
			return null;

		return RegistrationMail.getRegistrationAddress(mail.getFromAddress(),
				mail.getTo()[0]);
	}

	// Returns the accounts behind an AS_ALIASES entry. Null means either "not an alias" or a query
	// error, which is logged.
	private String[] getAliases(String alias) {
		try {
			PreparedStatement ps = sqlConn
					.prepareStatement("select ACCOUNT from AS_ALIASES where ALIAS=?");
			ps.setString(1, alias);
			ResultSet rs = ps.executeQuery();
			ArrayList<String> l = new ArrayList<String>();
			while (rs.next()) {
				l.add(rs.getString(1));
			}
			rs.close();
			ps.close();

			if (l.size() == 0)
				return null;
			else
				return (String[]) l.toArray(new String[l.size()]);

		} catch (Exception e) {
			log4j.error("getAliases", e);
		}

		return null;
	}

	// Looks up only the local part. The domain is re-appended to each user name, so "info@host"
	// with rows "ann" and "tom" gives ["ann@host", "tom@host"]. Null means no match or an error.
	private String[] getSmtpAliases(String alias) {

		// This local variable hides the domain field; here it holds the recipient's own domain.
		String domain = "";
		int at = alias.indexOf('@');
		if (at != -1) {
			domain = alias.substring(at + 1);
			alias = alias.substring(0, at);
		}

		try {
			PreparedStatement ps = sqlConn
					.prepareStatement("select USER_NAME from AS_SMTPALIAS where ALIAS=?");
			ps.setString(1, alias);
			ResultSet rs = ps.executeQuery();
			ArrayList<String> l = new ArrayList<String>();
			while (rs.next()) {
				String s = rs.getString(1);
				if (domain.length() > 0)
					s += "@" + domain;
				l.add(s);
			}
			rs.close();
			ps.close();

			if (l.size() == 0)
				return null;
			else
				return (String[]) l.toArray(new String[l.size()]);

		} catch (Exception e) {
			log4j.error("getSmtpAliases", e);
		}

		return null;
	}

	// Search order: the code header for version "1.1" mails, then the plain text, the body parts,
	// the text/html attachments and finally the subject. The first hit wins. Except for the header
	// case, the result is the expected captcha itself or null.
	private String getCodeFromCaptchaInMessage(MailMessage mail, String captcha) {
		if ("1.1".equals(mail.getHeader("SP4MWARS-REGISTRATION"))) {

			return mail.getHeader("SP4MWARS-CODE");
		}

		String code = null;
		if (mail.getText() != null)
			code = getCodeFromCaptcha(mail.getText(), captcha);

		if (code == null && mail.getBodyPart() != null) {
			for (int i = 0; i < mail.getBodyPart().size(); i++) {
				code = getCodeFromCaptchaInBodyPart((JBodyPart) mail
						.getBodyPart().get(i), captcha, 0);
				if (code != null)
					break;
			}
		}

		// Only HTML attachments are searched; each is decoded with the platform default charset.
		if (code == null && mail.getAttachmentCount() > 0) {
			for (int i = 0; i < mail.getAttachmentCount(); i++) {
				try {
					ContentType ct = new ContentType(
							mail.getAttachmentType(i));
					if (ct.match("text/html")) {
						String html = new String(mail.getAttachment(i));
						code = getCodeFromCaptcha(html, captcha);
						if (code != null)
							break;
					}

				} catch (Exception e) {
					log4j.error("", e);
				}
			}
		}

		// The subject is searched last. A null subject is harmless here, since getCodeFromCaptcha
		// catches the exception and returns null.
		if (code == null) {
			code = getCodeFromCaptcha(mail.getSubject(), captcha);
		}

		return code;
	}

	// Looks for the captcha in one MIME part: first its file line by line, then any attached
	// messages through getCodeFromCaptchaInMessage, then nested multiparts through recursion.
	private String getCodeFromCaptchaInBodyPart(JBodyPart bodyPart,
			String captcha, int level) {
		String code = null;
		try {
			// Line-by-line reading means a code split across two lines is not found.
			if (bodyPart.getFile() != null) {
				BufferedReader in = new BufferedReader(new FileReader(bodyPart
						.getFile()));
				try {
					String line;
					while ((line = in.readLine()) != null) {
						code = getCodeFromCaptcha(line, captcha);
						if (code != null)
							break;
					}
				} finally {
					in.close();
				}
			}

			if (code == null && bodyPart.getMessage() != null) {
				for (int j = 0; j < bodyPart.getMessage().size(); j++) {
					code = getCodeFromCaptchaInMessage((MailMessage) bodyPart
							.getMessage().get(j), captcha);
					if (code != null)
						break;
				}

			}

			// The first nested part that yields a code returns at once.
			if (bodyPart.getMultiPart() != null) {
				for (int j = 0; j < bodyPart.getMultiPart().size(); j++) {
					code = getCodeFromCaptchaInBodyPart((JBodyPart) bodyPart
							.getMultiPart().get(j), captcha, ++level);
					if (code != null)
						return code;
				}
			}

		} catch (Exception e) {
			log4j.error("", e);
		}

		return code;
	}

	// A plain substring test: first on the text as it is, then on a lowercased copy. The code is
	// found whatever its case in the mail, e.g. "abcde" matches "Code: ABCDE". A null or empty
	// captcha never matches.
	private String getCodeFromCaptcha(String s, String captcha) {
		if (captcha == null || captcha.length() == 0)
			return null;

		try {
			int idx = s.indexOf(captcha);
			if (idx < 0) {
				String l = s.toLowerCase();
				idx = l.indexOf(captcha);
			}

			if (idx >= 0)
				return captcha;

			return null;

		} catch (Exception e) {
			log4j.error("", e);
			return null;
		}
	}

	// The third argument is not used; the call goes to the two-argument version.
	public void mailerDaemon(String toAddr, String from, String to) {
		mailerDaemon(toAddr, from);
	}

	// Black-lists a bounced address with a wildcard KO rule marked _MD_. An existing marker stops
	// at once. LAST_SENT is taken from the latest rule by CDATE, or set to now when missing or 0,
	// and is carried into the new row. Pending rules are deleted; OK rules stay in place.
	public void mailerDaemon(String toAddr, String from) {
		try {

			long time = System.currentTimeMillis();
			PreparedStatement ps = sqlConn
					.prepareStatement("select FROM_ADDR from AS_SENDER where FROM_ADDR=? and TO_ADDR='*' and STATUS='KO' and CAPTCHA='_MD_'");
			ps.setString(1, toAddr);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				swlog.info(toAddr + " already black-listed (mailer-daemon response)");
				rs.close();
				ps.close();
				return;
			}
			rs.close();
			ps.close();

			long lastSent = 0;
			// Ordering by CDATE descending makes the first row the newest rule.
			ps = sqlConn
					.prepareStatement("select LAST_SENT from AS_SENDER where FROM_ADDR=? order by CDATE desc");
			ps.setString(1, toAddr);
			rs = ps.executeQuery();

			if (rs.next()) {
				lastSent = rs.getLong(1);
			}
			rs.close();
			ps.close();

			if (lastSent == 0L)
				lastSent = time;

			// Only non-OK rules are removed, so recipients who had already accepted this address
			// keep their OK rule next to the new black-list entry.
			ps = sqlConn
					.prepareStatement("delete from AS_SENDER where FROM_ADDR=? and STATUS<>'OK'");
			ps.setString(1, toAddr);
			int ret = ps.executeUpdate();
			ps.close();

			if (ret > 0)
				swlog.info("delete " + ret + " rules from=" + toAddr + " status<>OK");

			ps = sqlConn
					.prepareStatement("insert into AS_SENDER (FROM_ADDR,TO_ADDR,STATUS,CAPTCHA,CDATE,NB_MAIL,LAST_SENT,FROM_NAME,USE_NAME) values(?,'*','KO','_MD_',?,1,?,'','0')");
			ps.setString(1, StringUtility.truncate(toAddr, 64));
			ps.setLong(2, time);
			ps.setLong(3, lastSent);
			// Insert errors are logged only when debug logging is enabled.
			try {
				ret = ps.executeUpdate();
				if (ret > 0)
					swlog.info(toAddr + " black-listed (mailer-daemon)");

			} catch (SQLException ignore) {
				if (log4j.isDebugEnabled())
					log4j.error("mailerDaemon error: from=" + toAddr,
							ignore);
			}

			ps.close();

		} catch (Exception e) {
			log4j.error("", e);
		}
	}

	// Classifies a bounced address against existing rules and returns "white-listed",
	// "black-listed" or "unknown". The exact rule (sender toAddr, recipient from) is checked
	// before the wildcard rule. A pending rule results in a wildcard KO _MD_ entry, by update or
	// by insert. For example, an exact rule with STATUS "2" and no wildcard rule inserts a
	// wildcard KO and returns "black-listed".
	public String tryMailerDaemon(String toAddr, String from) {

		renameThread();

		try {

			long time = System.currentTimeMillis();

			swlog.info("search for " + toAddr + " in sent registration");

			boolean found = false;
			boolean foundStar = false;
			boolean foundOk = false;
			boolean foundKo = false;
			long lastSent = 0L;

			PreparedStatement ps = sqlConn
					.prepareStatement("select STATUS,LAST_SENT from AS_SENDER where FROM_ADDR=? and TO_ADDR=?");
			ps.setString(1, toAddr);
			ps.setString(2, from);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				found = true;
				String status = rs.getString(1);
				lastSent = rs.getLong(2);
				if ("OK".equals(status))
					foundOk = true;
				else if ("KO".equals(status))
					foundKo = true;
			}
			rs.close();
			ps.close();

			// An exact OK or KO decides at once, before the wildcard rule is read.
			if (foundOk) {
				swlog.info(toAddr + " found and is white-listed - mailer-daemon mail routed");
				return "white-listed";
			} else if (foundKo) {
				swlog.info(toAddr + " found and is black-listed - mailer-daemon mail ignored");
				return "black-listed";
			}

			ps = sqlConn
					.prepareStatement("select STATUS,LAST_SENT from AS_SENDER where FROM_ADDR=? and TO_ADDR='*'");
			ps.setString(1, toAddr);
			rs = ps.executeQuery();
			if (rs.next()) {
				found = true;
				foundStar = true;
				String status = rs.getString(1);
				lastSent = rs.getLong(2);
				if ("OK".equals(status))
					foundOk = true;
				else if ("KO".equals(status))
					foundKo = true;
			}
			rs.close();
			ps.close();

			if (foundOk) {
				swlog.info(toAddr + " found and is white-listed - mailer-daemon mail routed");
				return "white-listed";
			} else if (foundKo) {
				swlog.info(toAddr + " found and is black-listed - mailer-daemon mail ignored");
				return "black-listed";
			}

			// Neither rule exists: the address was never challenged, so nothing is changed.
			if (!found)
				return "unknown";

			// A pending wildcard rule is converted in place. Otherwise a new wildcard row is
			// inserted that carries the LAST_SENT of the exact rule.
			if (foundStar) {
				ps = sqlConn
						.prepareStatement("update AS_SENDER set STATUS='KO',CAPTCHA='_MD_' where FROM_ADDR=? and TO_ADDR='*' and STATUS<>'OK'");
				ps.setString(1, toAddr);
				try {
					ps.executeUpdate();
				} catch (SQLException ignore) {
				}
				ps.close();
			} else {
				ps = sqlConn
						.prepareStatement("insert into AS_SENDER (FROM_ADDR,TO_ADDR,STATUS,CAPTCHA,CDATE,NB_MAIL,LAST_SENT,FROM_NAME,USE_NAME) values(?,'*','KO','_MD_',?,1,?,'','0')");
				ps.setString(1, StringUtility.truncate(toAddr, 64));
				ps.setLong(2, time);
				ps.setLong(3, lastSent);
				try {
					ps.executeUpdate();
				} catch (SQLException ignore) {
				}
				ps.close();
			}

			swlog.info("from=" + toAddr + " mailer-daemon : black-listed");
			return "black-listed";

		} catch (Exception e) {
			log4j.error("", e);
		}

		return "unknown";
	}

	// Stand-alone version for a file on disk, used by main. It parses the file, runs the analysis
	// from level 0 and removes attachments afterwards. Failures are rethrown unchecked.
	public String processMailerDaemonMessage(File rfc822file) {
		renameThread();

		log4j.debug("process mailer-daemon message " + rfc822file.getName());

		MailMessage mail = null;

		try {

			MailMessage.checkMimeFile(rfc822file);
			mail = new MailMessage(rfc822file, true, debug);

			String ret = processMailerDaemonMessage(mail, 0);

			log4j.debug("mailer-daemon message " + rfc822file.getName()
					+ " returns " + ret);

			return ret;

		} catch (Exception e) {
			log4j.debug("error processing mail " + rfc822file.getName(), e);
			throw new RuntimeException(e);
		} finally {

			try {
				mail.removeAttachments();
			} catch (Exception ignore) {
			}
		}
	}

	// Version for a mail already parsed by onMessage; the file is used only for log messages.
	private String processMailerDaemonMessage(MailMessage mail, File rfc822file) {

		log4j.debug("process mailer-daemon message " + rfc822file.getName());

		try {

			String ret = processMailerDaemonMessage(mail, 0);

			log4j.debug("mailer-daemon message " + rfc822file.getName()
					+ " returns " + ret);

			return ret;

		} catch (Exception e) {
			log4j.debug("error processing mail " + rfc822file.getName(), e);
			throw new RuntimeException(e);
		}
	}

	// returns a status prefix (KO, AS, ?? or OK) followed by the address found, if any
	private String processMailerDaemonMessage(MailMessage mail, int level) {
		
		// level is 0 for the bounce itself and grows for parts and attached messages. The result
		// starts with KO (our own mail bounced, black-list), AS (white-list), ?? (address guessed
		// from a delivery-status subject) or OK (not ours). An address may follow the prefix.
		if( debug ) {
			log4j.debug("processMailerDaemonMessage: level=" + level);
			log4j.debug(mail);
		}

		// The marker headers are tested only on nested messages (level > 0), because there they
		// mean that a copy of our own registration mail came back. The recipient comes from
		// X-Original-To, or else from the first To.
		if (level > 0 && (mail.getHeader("X-SP4MWARS") != null || mail.getHeader("Register-SP4MWARS") != null)) {
			String who;
			if (mail.getHeader("X-Original-To") != null)
				who = AntispamUtil.getEmailAddress(mail
						.getHeader("X-Original-To"));
			else
				who = AntispamUtil.getEmailAddress(mail.getTo()[0]);

			swlog
					.info("mailer-daemon coming from SpamWars (multipart) - from=["
							+ who + "]");
			log("mailer-daemon", "coming from SpamWars (multipart) - from=["
					+ who + "]", null, 0, null);
			return "KO" + who;
		}

		// Bounces addressed to undisclosed recipients give a bare "KO" with no address, so
		// onMessage drops them without any rule change.
		if (mail.getTo() != null && mail.getTo()[0].startsWith("undisclosed-recipients")) {
			swlog.info("mailer-daemon (undisclosed-recipients)");
			log("mailer-daemon", "(undisclosed-recipients)", null, 0, null);
			return "KO";
		}

		String rcptTo = null;

		try {

			String mailAddress = null;

			// Scans the body text line by line and collects several things: the bounced recipient
			// from "To:" style lines, whether a marker, the product id or the special domain
			// appears, the first token containing '@', and the value of the last "RCPT TO:" line.
			if (mail.getText() != null) {

				LineNumberReader lnr = new LineNumberReader(new StringReader(mail.getText()));

				String who = "";
				boolean isZspam = false;
				boolean altospam = false;

				int nb = 0;

				String line;
				while ((line = lnr.readLine()) != null) {
					nb++;

					// A marker line stops the scan early only when a recipient is already known;
					// otherwise reading continues in search of a "To:" line.
					if (line.startsWith("X-SP4MWARS") || line.startsWith("Register-SP4MWARS")) {
						isZspam = true;
						if (who.length() > 0)
							break;

					} else if (line.startsWith("In-Reply-To: ")) {
						// Skipped on purpose: "In-Reply-To: " contains "To: " and would otherwise
						// be read as the recipient by the substring test below. The continue also
						// skips address and RCPT extraction for this line.
						continue;

					} else if (line.startsWith("To: ")) {
						who = AntispamUtil.getEmailAddress(line.substring(4));

					} else if (line.startsWith("> To: ")) {
						who = AntispamUtil.getEmailAddress(line.substring(6));

					} else {

						int pos;

						// A "To: " anywhere in the line counts too, such as in an "Original-To: "
						// line. The last such line seen wins.
						if ((pos = line.indexOf("To: ")) != -1) {

							who = AntispamUtil.getEmailAddress(line
									.substring(pos + 4));

						} else if (Sp4mwarsManager.getInstance().getProductId() != null
								&& Sp4mwarsManager.getInstance().getProductId().length() > 0
								&& line.indexOf(Sp4mwarsManager.getInstance().getProductId()) != -1) {
							isZspam = true;
							if (who.length() > 0)
								break;
						} else if (line.toLowerCase().indexOf("altospam.eu") != -1) {
							altospam = true;
							isZspam = true;
						} else if (who.length() == 0 && line.startsWith("<")) {
							int sup = line.indexOf('>');
							if (sup != -1)
								who = line.substring(1, sup);
						}
					}

					int pos;
					// Only the first token containing '@' is kept. The scan walks out from the '@'
					// to the nearest space or tab on each side. In "550 user <ann@host>...
					// unknown" the token is "<ann@host>...", which getEmailAddress then reduces.
					if (mailAddress == null && (pos = line.indexOf('@')) != -1) {
						try {
							// begin stops on the space itself, so the substring starts with it;
							// trim removes it.
							int begin = pos;
							while (begin > 0 && line.charAt(begin) != ' '
									&& line.charAt(begin) != '\t')
								begin--;

							int end = pos;
							while (end < line.length() && line.charAt(end) != ' '
									&& line.charAt(end) != '\t')
								end++;

							mailAddress = AntispamUtil.getEmailAddress(line
									.substring(begin, end).trim());

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					int pos1;
					// Matched case-insensitively; everything after the colon is kept, and a later
					// match replaces an earlier one.
					if ((pos1 = line.toUpperCase().indexOf("RCPT TO:")) != -1) {
						rcptTo = line.substring(pos1 + 8).trim();
					}

				}

				// Our own mail was found in the text: KO, or AS when the special domain appeared,
				// followed by the recipient, which may be empty.
				if (isZspam) {
					String status = "KO";
					if (altospam)
						status = "AS";
					swlog
							.info("mailer-daemon coming from SpamWars (text) - from=["
									+ who + "] status=" + status);
					log("mailer-daemon",
							"coming from SpamWars (text) - from=[" + who
									+ "] status=" + status, null, 0, null);
					return status + who;
				}
			}

			// level grows with each part, so attached messages reach the marker-header test with
			// level > 0. Only KO or AS results stop the search.
			if (mail.getBodyPart() != null) {
				for (int i = 0; i < mail.getBodyPart().size(); i++) {
					String r = processMailerDaemonBodyPart((JBodyPart) mail
							.getBodyPart().get(i), ++level);
					if (r.startsWith("KO") || r.startsWith("AS"))
						return r;
				}
			}

			// Subject tests come after the body: the product id or the product marker means a bare
			// KO.
			if (mail.getSubject() != null) {
				if (Sp4mwarsManager.getInstance().getProductId() != null
						&& Sp4mwarsManager.getInstance().getProductId().length() > 0
						&& mail.getSubject().indexOf(Sp4mwarsManager.getInstance().getProductId()) != -1) {
					swlog.info("mailer-daemon coming from SpamWars (productId found in subject)");
					log("mailer-daemon",
							"coming from SpamWars (productId found in subject)",
							null, 0, null);
					return "KO";
				}

				if (mail.getSubject().indexOf("Zenvizo SP4MWARS") != -1) {
					swlog.info("mailer-daemon coming from SpamWars (subject)");
					log("mailer-daemon",
							"coming from SpamWars (subject)", null, 0, null);
					return "KO";
				}

				// A delivery-status subject with an address found in the text gives "??" plus that
				// address; both callers handle this as a non-KO result.
				if (mail.getSubject().toLowerCase().startsWith(
						"delivery status notification")) {
					if (mailAddress != null) {
						return "??" + mailAddress;
					}
				}
			}

		} catch (Exception e) {
			log4j.error("processMailerDaemonMessage", e);
		}

		// The fallback is "OK", followed by the RCPT TO value when one was seen.
		if (rcptTo != null)
			return "OK" + rcptTo;

		return "OK";
	}

	// Searches one MIME part for signs of our own bounced mail: first its file, then its string
	// content, then attached messages, then nested multiparts. The first KO or AS result wins, and
	// errors end in "OK".
	private String processMailerDaemonBodyPart(JBodyPart bodyPart, int level) {
		String type = "";
		try {
			type = bodyPart.getContentType();
		} catch (Exception ex) {
		}

		if( debug ) {
			log4j.debug("processMailerDaemonBodyPart: level=" + level + " mime="
				+ type);
		}
		try {
			// Same markers as in the text scan. Delivery-status parts also supply the recipient
			// and can show a hard failure.
			if (bodyPart.getFile() != null) {
				BufferedReader in = new BufferedReader(new FileReader(bodyPart
						.getFile()));
				try {
				String who = "";
				boolean isZspam = false;
				boolean altospam = false;

				String line;
				while ((line = in.readLine()) != null) {
					if( debug ) 
						log4j.debug("==> [" + line + "]");

					if (line.startsWith("X-SP4MWARS") || line.startsWith("Register-SP4MWARS")) {
						isZspam = true;
						if (who.length() > 0)
							break;

					} else if (line.startsWith("To: ")) {
						who = AntispamUtil.getEmailAddress(line.substring(4));

					} else if (line.startsWith("> To: ")) {
						who = AntispamUtil.getEmailAddress(line.substring(6));
					}

					if (Sp4mwarsManager.getInstance().getProductId() != null
							&& Sp4mwarsManager.getInstance().getProductId().length() > 0
							&& line.indexOf(Sp4mwarsManager.getInstance().getProductId()) != -1) {
						isZspam = true;
						swlog.info("mailer-daemon coming from SpamWars (productId found in text)");
						log("mailer-daemon",
								"coming from SpamWars (productId found in text)",
								null, 0, null);
					}

					if ("message/delivery-status".equals(type)) {

						// 16 is the length of "final-recipient:". The value after ';' is kept, so
						// "Final-Recipient: rfc822; ann@host" gives "ann@host".
						if (line.toLowerCase().startsWith("final-recipient:")) {
							who = line.substring(16);
							if (who.indexOf(';') != -1)
								who = who.substring(who.indexOf(';') + 1).trim();

						} else if (line.toLowerCase().startsWith("status:")) {
							// A 5.x.x status (a permanent failure) counts as our own bounce even
							// without any marker.
							String status = line.substring(7).trim();
							if (status.startsWith("5."))
								isZspam = true;

						} else if (line.toLowerCase().indexOf("altospam.eu") != -1) {
							// The special domain in a delivery-status part turns the result into
							// AS. It may also supply the recipient from a line starting with '<'.
							altospam = true;
							if (who.length() == 0 && line.startsWith("<")) {
								int sup = line.indexOf('>');
								if (sup != -1)
									who = line.substring(1, sup);
							}
						}
					}
				}

				if (isZspam) {
					String status = "KO";
					if (altospam)
						status = "AS";
					swlog
							.info("mailer-daemon coming from SpamWars (attachment) - from=["
									+ who + "] status=" + status);
					log("mailer-daemon",
							"coming from SpamWars (attachment) - who=["
									+ who + "] status=" + status, null, 0, null);
					return status + who;
				}
				} finally {
					in.close();
				}
			}

			// The string content is checked only for markers and the product id, and a hit gives
			// KO, never AS.
			if (bodyPart.getContent() != null) {
				BufferedReader in = new BufferedReader(new StringReader(
						bodyPart.getContent()));
				String who = "";
				boolean isZspam = false;

				String line;
				while ((line = in.readLine()) != null) {
					
					if( debug )
						log4j.debug("--> [" + line + "]");

					if (line.startsWith("X-SP4MWARS") || line.startsWith("Register-SP4MWARS")) {
						isZspam = true;
						if (who.length() > 0)
							break;

					} else if (line.startsWith("To: ")) {
						who = AntispamUtil.getEmailAddress(line.substring(4));
					}

					if (Sp4mwarsManager.getInstance().getProductId() != null
							&& Sp4mwarsManager.getInstance().getProductId().length() > 0
							&& line.indexOf(Sp4mwarsManager.getInstance().getProductId()) != -1) {
						isZspam = true;
						swlog.info("mailer-daemon coming from SpamWars (productId found in text)");
						log("mailer-daemon",
								"coming from SpamWars (productId found in text)",
								null, 0, null);
					}
				}

				if (isZspam) {
					swlog
							.info("mailer-daemon coming from SpamWars (content) - from=["
									+ who + "]");
					log("mailer-daemon",
							"coming from SpamWars (content) - who=["
									+ who + "]", null, 0, null);
					return "KO" + who;
				}
			}

			if (bodyPart.getMessage() != null) {
				for (int j = 0; j < bodyPart.getMessage().size(); j++) {
					String r = processMailerDaemonMessage((MailMessage) bodyPart
							.getMessage().get(j), ++level);
					if (r.startsWith("KO") || r.startsWith("AS"))
						return r;
				}

			}

			if (bodyPart.getMultiPart() != null) {
				for (int j = 0; j < bodyPart.getMultiPart().size(); j++) {
					String r = processMailerDaemonBodyPart((JBodyPart) bodyPart
							.getMultiPart().get(j), ++level);
					if (r.startsWith("KO") || r.startsWith("AS"))
						return r;
				}
			}

			return "OK";

		} catch (Exception e) {
		}
		return "OK";
	}

	// The plain text is tried first, then each body part file. HTML line breaks are turned into
	// newlines so that commands in HTML bodies fall on separate lines. Only the four spellings
	// listed are converted.
	private String[] readCommandFromMail(MailMessage mail) {
		String[] ret = null;
		try {
			if ((ret = readCommand(mail.getText())) != null)
				return ret;

			if (mail.getBodyPart() != null) {
				for (int i = 0; i < mail.getBodyPart().size(); i++) {
					if (((JBodyPart) mail.getBodyPart().get(i)).getFile() != null) {

						try {
							String s = new String(FileContent.getContent(((JBodyPart) mail
									.getBodyPart().get(i)).getFile()));

							s = s.replaceAll("<br>", "\n");
							s = s.replaceAll("<br/>", "\n");
							s = s.replaceAll("<BR>", "\n");
							s = s.replaceAll("<BR/>", "\n");

							if ((ret = readCommand(s)) != null)
								return ret;

						} catch (Exception ex) {
						}
					}
				}
			}

			return null;

		} catch (Exception e) {
			log4j.error("", e);
			return null;
		}
	}

	// Handles an admin mail. The sender must be the REMAIL of a user. Pending commands of that
	// user from the last hour (3,600,000 ms) are loaded from AS_ADMIN, and a command runs once its
	// token appears in the mail. Otherwise a command read from the mail is either run at once
	// (status) or recorded with a new token that the user must send back.
	private void processCommand(MailMessage mail, String from, String to)
			throws Exception {

		swlog.info("processCommand from=[" + from + "]");

		long time = System.currentTimeMillis();

		PreparedStatement ps = sqlConn
				.prepareStatement("select USER_NAME from AS_USERS where REMAIL=?");

		ps.setString(1, from);
		ResultSet rs = ps.executeQuery();
		if (!rs.next()) {
			rs.close();
			ps.close();
			log(from, to, "mail-admin", from
					+ ": no user using this mailbox", null, 0, null);
			return;
		}

		String user = rs.getString(1);
		rs.close();
		ps.close();

		// The per-user debug property can switch debug on or off for the whole bean instance, not
		// only for this mail.
		try {
			String traces = util.getProperty("debug", user, true);
			debugLevel = Integer.parseInt(traces);
			if (!debug && debugLevel > 0)
				log(from, to, "receive", null, mail, 0, null);
			debug = debugLevel > 0;

		} catch (Exception ignore) {
		}

		ps = sqlConn
				.prepareStatement("select TOKEN,CMD,CDATE from AS_ADMIN where USER_NAME=? and CDATE > ?");
		ps.setString(1, user);
		ps.setLong(2, time - 3600000);
		rs = ps.executeQuery();

		boolean foundUser = false;
		boolean foundCmd = false;

		String token = null;
		String cmd = null;
		String code = null;
		long t = 0;

		// Maps each pending command to its token, so they can be listed in reminders. A matched
		// command is removed so that it is not listed.
		TreeMap<String, String> map = new TreeMap<String, String>();

		while (rs.next()) {
			foundUser = true;

			String tok = rs.getString(1);
			String c = rs.getString(2);
			map.put(c, tok);
			long t0 = rs.getLong(3);

			code = getCodeFromCaptchaInMessage(mail, tok);

			if (debug)
				log(from, to, "mail-admin", "found" + " from="
						+ from + " user=" + user + " cmd=[" + c + "] token=["
						+ tok + "] code=[" + code + "]", null, 0, null);

			// When several tokens match, the last row read decides which command runs.
			if (tok.equals(code)) {

				foundCmd = true;
				token = tok;
				cmd = c;
				t = t0;
				map.remove(cmd);
			}
		}
		rs.close();
		ps.close();

		if (foundCmd) {
			if (debug)
				log(from, to, "mail-admin",
						"process cmd=[" + cmd + "] for user " + user, null, 0, null);

			processCommand(cmd, user, from);

			// The executed command is removed by user and creation time.
			ps = sqlConn
					.prepareStatement("delete from AS_ADMIN where USER_NAME=? and CDATE=?");
			ps.setString(1, user);
			ps.setLong(2, t);
			ps.executeUpdate();
			ps.close();

		} else if (foundUser) {

			// cmd is assigned only when a token matched, so in this branch the second test reduces
			// to param != null. The wrong-code reply below goes out only when no command could be
			// read from the mail.
			String[] param = readCommandFromMail(mail);

			// Status requests run at once without a token.
			if (param != null && param[0].startsWith("status")) {
				processCommand(param[0], user, from);

			} else if (param != null && (cmd == null || !cmd.equals(param[0]))) {

				ps = sqlConn
						.prepareStatement("insert into AS_ADMIN values(?,?,?,?)");
				ps.setString(1, StringUtility.truncate(user, 64));
				ps.setLong(2, time);
				ps.setString(3, param[0]);
				// A new lowercase token is stored with the command; the reply asks the user to
				// send it back.
				String captcha = textCreator.getText().toLowerCase();
				ps.setString(4, captcha);

				if (debug)
					log(from, to, "mail-admin", "record" + " (2) user="
							+ user + " cmd=[" + param[0] + "] token=["
							+ captcha + "]", null, 0, null);

				MailMessage mm = new MailMessage();
				mm.setDate(new Date());
				mm.setName(time + "_" + "0001");
				mm.setFromAddress(registrationEmail);
				mm.setToAddress(from);
				mm.setSubject(sp4mwarsAdmin);

				StringBuilder sb = new StringBuilder();

				try {

					// If the insert fails, the catch below reports the command as already recorded
					// and lists the pending ones.
					ps.executeUpdate();
					ps.close();

					sb.append("Votre nouvelle commande ").append("\"").append(
							param[0]).append("\"").append(
							" a bien été enregistrée.\n");
					sb
							.append(
									"Par mesure de sécurité, veuillez renvoyer par réponse à ce message le code suivant: \n\n")
							.append(captcha).append("\n\n");
					sb
							.append(
									"Dès réception du code, votre commande sera exécutée, et une notification vous sera envoyée par e-mail.\n\n");

					sb.append(
							"Rappel : vous avez par ailleurs les commandes suivantes en instance :\n");

					Iterator<String> it = map.keySet().iterator();
					while (it.hasNext()) {
						String cmd0 = it.next();
						String code0 = insertSpace((String) map.get(cmd0));
						sb.append("\n").append("\"").append(
								insertSpace(cmd0)).append("\"").append(
								"    (code  ").append(code0).append(")");
					}

					sb
							.append(
									"\n\nVeuillez renvoyer le code correspondant à la commande pour qu'elle soit exécutée.\n");

					mm.setText(sb.toString());

				} catch (SQLException e) {

					sb.append("Une commande ").append("\"").append(param[0])
							.append("\"").append(" a déjà été enregistrée.\n");
					sb
							.append(
									"Rappel : vous avez les commandes suivantes en instance :\n");

					Iterator<String> it = map.keySet().iterator();
					while (it.hasNext()) {
						String cmd0 = it.next();
						String code0 = insertSpace((String) map.get(cmd0));
						sb.append("\n").append("\"").append(
								insertSpace(cmd0)).append("\"").append(
								"    (code  ").append(code0).append(")");
					}

					sb
							.append(
									"\n\nVeuillez renvoyer le code correspondant à la commande pour qu'elle soit exécutée.\n");

					mm.setText(sb.toString());
				}

				// The reply goes to the user's own delivery settings, not to an outside mailer.
				sendLocalMail(mm, user);

			} else {

				MailMessage mm = new MailMessage();
				mm.setDate(new Date());
				mm.setName(time + "_" + "0001");
				mm.setFromAddress(registrationEmail);
				mm.setToAddress(from);
				mm.setSubject(sp4mwarsAdmin);

				StringBuilder sb = new StringBuilder();

				sb.append("Le code retourné (").append(code).append(
						") n'est pas bon.");
				sb
						.append(
								"Veuillez renvoyer par réponse à ce message le code suivant: \n\n")
						.append(token).append("\n\n");
				sb
						.append(
								"Dès réception du code, votre commande sera exécutée, et une notification vous sera envoyée par e-mail.\n");
				mm.setText(sb.toString());

				sendLocalMail(mm, user);
			}

		} else {
			rs.close();

			// No pending command: the same reading is done, but without a reminder list.
			String[] param = readCommandFromMail(mail);

			if (param != null && param[0].startsWith("status")) {
				processCommand(param[0], user, from);

			} else if (param != null) {
				
				// Here an insert failure is not caught locally; it ends the method with an
				// exception for processMessage to log.
				ps = sqlConn
						.prepareStatement("insert into AS_ADMIN values(?,?,?,?)");
				ps.setString(1, StringUtility.truncate(user, 64));
				ps.setLong(2, time);
				ps.setString(3, param[0]);
				String captcha = textCreator.getText().toLowerCase();
				ps.setString(4, captcha);
				ps.executeUpdate();

				if (debug)
					log(from, to, "mail-admin", "record"
							+ " user=" + user + " cmd=[" + param[0] + "]"
							+ " token=[" + captcha + "]", null, 0, null);

				MailMessage mm = new MailMessage();
				mm.setDate(new Date());
				mm.setName(time + "_" + "0001");
				mm.setFromAddress(registrationEmail);
				mm.setToAddress(from);
				mm.setSubject(sp4mwarsAdmin);

				StringBuilder sb = new StringBuilder();
				sb.append("Votre commande ").append("\"").append(param[0])
						.append("\"").append(
								" a bien été enregistrée.\n");
				sb
						.append(
								"Par mesure de sécurité, veuillez renvoyer par réponse à ce message le code suivant: \n\n")
						.append(captcha).append("\n\n");
				sb
						.append(
								"Dès réception du code, votre commande sera exécutée, et une notification vous sera envoyée par e-mail.\n");

				mm.setText(sb.toString());

				sendLocalMail(mm, user);

			} else {
				// A mail with no recognisable command gets no reply; it is only logged in debug
				// mode.
				if (debug)
					log(from, to, "mail-admin", from + ": bad mail format", mail, 1, null);
			}
		}
	}

	// Returns [command line, whole content] for the first line that starts with a known command
	// word, after lowercasing and trimming. "resume" must match exactly. For example,
	// "Hello\nAccept bob@host" gives ["accept bob@host", content]. nb is 0 or 1, so no match
	// returns null.
	private String[] readCommand(String content) throws Exception {
		if (content == null)
			return null;

		String cmd = null;
		int nb = 0;

		LineNumberReader lnr = new LineNumberReader(new StringReader(content));

		String line;
		while ((line = lnr.readLine()) != null) {
			line = line.toLowerCase().trim();

			if (cmd == null && line.startsWith("status")) {
				cmd = line;
				nb++;
				break;
			} else if (cmd == null && line.startsWith("pause")) {
				cmd = line;
				nb++;
				break;
			} else if (cmd == null && line.equals("resume")) {
				cmd = line;
				nb++;
				break;
			} else if (cmd == null && line.startsWith("accept ")) {
				cmd = line;
				nb++;
				break;
			} else if (cmd == null && line.startsWith("deny ")) {
				cmd = line;
				nb++;
				break;
			} else if (cmd == null && line.startsWith("autoreply ")) {
				cmd = line;
				nb++;
				break;
			}
		}

		if (nb == 1) {
			String[] ret = new String[2];
			ret[0] = cmd;
			ret[1] = content;
			return ret;
		} else
			return null;
	}

	// Runs one confirmed command for a user, builds a French text report and mails it to the
	// sender through sendLocalMail. The status command lists rules per REMAIL of the user; pause
	// and resume shift BLOCK_MODE; accept and deny set OK or KO rules; autoreply sets the flag.
	// Errors are logged and no report is sent.
	private void processCommand(String cmd, String user, String from) {
		long time = System.currentTimeMillis();

		try {

			StringBuilder sb = new StringBuilder();

			if (cmd.startsWith("status")) {

				long t0;

				// The default window is one hour. "status " plus a duration uses DateUtil's value,
				// and a duration of 0 falls back to one hour; 7 is the length of "status ".
				if ("status".equals(cmd)) {
					t0 = System.currentTimeMillis() - 3600000;
				} else {

					long tt = DateUtil.getDuration(cmd.substring(7).trim());
					if (tt == 0)
						tt = 3600000;

					t0 = System.currentTimeMillis() - tt;
				}

				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");
				sb.append("Nouvelles règles pour le compte ").append(from)
						.append(" depuis le ").append(sdf.format(new Date(t0)))
						.append(" :\n\n");

				sb.append("Liste des adresses passées en liste grise :\n");
				PreparedStatement ps = sqlConn
						.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
				ps.setString(1, user);

				// Grey list: rules neither OK nor KO created after t0, newest first, for each
				// REMAIL of the user.
				PreparedStatement ps2 = sqlConn
						.prepareStatement("select FROM_ADDR,CDATE from AS_SENDER where TO_ADDR=? and STATUS<>'OK' and STATUS<>'KO' and CDATE>? order by CDATE desc");
				ps2.setLong(2, t0);

				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					ps2.setString(1, rs.getString(1));
					ResultSet rs2 = ps2.executeQuery();
					while (rs2.next()) {
						String addr = rs2.getString(1);
						long t = rs2.getLong(2);
						sb.append(sdf.format(new Date(t))).append("  ").append(
								addr).append("\n");
					}
					rs2.close();
				}
				rs.close();

				sb
						.append("----------------------------------------------\n");

				sb
						.append("\n\nListe des adresses passées en liste noire :\n");

				ps2.close();
				// The black list also includes wildcard rules, which hold the bounce
				// black-listings.
				ps2 = sqlConn
						.prepareStatement("select FROM_ADDR,CDATE from AS_SENDER where (TO_ADDR=? or TO_ADDR='*') and STATUS='KO' and CDATE>? order by CDATE desc");
				ps2.setLong(2, t0);

				rs = ps.executeQuery();
				while (rs.next()) {
					ps2.setString(1, rs.getString(1));
					ResultSet rs2 = ps2.executeQuery();
					while (rs2.next()) {
						String addr = rs2.getString(1);
						long t = rs2.getLong(2);
						sb.append(sdf.format(new Date(t))).append("  ").append(
								addr).append("\n");
					}
					rs2.close();
				}
				rs.close();

				sb
						.append("----------------------------------------------\n");

				sb
						.append("\n\nListe des adresses passées en liste blanche :\n");

				ps2.close();
				ps2 = sqlConn
						.prepareStatement("select FROM_ADDR,CDATE from AS_SENDER where TO_ADDR=? and STATUS='OK' and CDATE>? order by CDATE desc");
				ps2.setLong(2, t0);

				rs = ps.executeQuery();
				while (rs.next()) {
					ps2.setString(1, rs.getString(1));
					ResultSet rs2 = ps2.executeQuery();
					while (rs2.next()) {
						String addr = rs2.getString(1);
						long t = rs2.getLong(2);
						sb.append(sdf.format(new Date(t))).append("  ").append(
								addr).append("\n");
					}
					rs2.close();
				}
				rs.close();

				sb
						.append("----------------------------------------------\n");
				ps2.close();
				ps.close();

			} else if (cmd.startsWith("pause")) {
				// The pause end is now plus one hour, or plus the duration after "pause"; 5 is the
				// length of that word.
				long t;

				if ("pause".equals(cmd)) {
					t = System.currentTimeMillis() + 3600000;
				} else {
					t = System.currentTimeMillis()
							+ DateUtil.getDuration(cmd.substring(5).trim());
				}

				StringBuilder sb3 = new StringBuilder(
						"Le filtrage des mails pour les comptes");
				PreparedStatement ps = sqlConn
						.prepareStatement("select BLOCK_MODE,REMAIL from AS_USERS where USER_NAME=?");
				ps.setString(1, user);
				ResultSet rs = ps.executeQuery();
				PreparedStatement ps2 = sqlConn
						.prepareStatement("update AS_USERS set BLOCK_MODE=?,CDATE=? where USER_NAME=? and REMAIL=?");

				while (rs.next()) {
					int bm = rs.getInt(1);
					String remail = rs.getString(2);
					// Adding 10 marks a paused mode, and resume takes the 10 off again, e.g. 2
					// becomes 12 and back; a value already at 10 or above is left as it is.
					if (bm < 10)
						bm += 10;

					ps2.setInt(1, bm);
					ps2.setLong(2, t);
					ps2.setString(3, user);
					ps2.setString(4, remail);
					ps2.executeUpdate();

					sb3.append("\n").append(remail);
				}
				rs.close();
				ps.close();
				ps2.close();

				SimpleDateFormat sdf = new SimpleDateFormat(
						"dd/MM/yyyy HH:mm:ss");
				sb
						.append(sb3.toString())
						.append("\nest désactivé jusqu'au ").append(
								sdf.format(new Date(t)));

			} else if ("resume".equals(cmd)) {

				StringBuilder sb3 = new StringBuilder(
						"Le filtrage des mails pour les comptes");
				PreparedStatement ps = sqlConn
						.prepareStatement("select BLOCK_MODE,REMAIL from AS_USERS where USER_NAME=?");
				ps.setString(1, user);
				ResultSet rs = ps.executeQuery();
				PreparedStatement ps2 = sqlConn
						.prepareStatement("update AS_USERS set BLOCK_MODE=?,CDATE=? where USER_NAME=? and REMAIL=?");

				while (rs.next()) {
					int bm = rs.getInt(1);
					String remail = rs.getString(2);
					// Resume restores the mode and sets CDATE to 0, clearing the pause end time.
					if (bm >= 10)
						bm -= 10;

					ps2.setInt(1, bm);
					ps2.setLong(2, 0);
					ps2.setString(3, user);
					ps2.setString(4, remail);
					ps2.executeUpdate();

					sb3.append("\n").append(remail);
				}
				rs.close();
				ps.close();
				ps2.close();

				sb.append(sb3.toString()).append("\nest activé.");

			} else if (cmd.startsWith("accept ")) {
				PreparedStatement ps = sqlConn
						.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
				ps.setString(1, user);

				// 7 is the length of "accept "; the rest of the line is the address.
				String addr = cmd.substring(7).trim();

				// Pending rules become OK with the _WL_ marker for each REMAIL. If none was
				// updated, a new OK rule is inserted; insert errors, such as an existing OK or KO
				// rule, are ignored.
				PreparedStatement ps2 = sqlConn
						.prepareStatement("update AS_SENDER set STATUS='OK',CAPTCHA='_WL_' where FROM_ADDR=? and TO_ADDR=? and STATUS<>'OK' and STATUS<>'KO'");

				PreparedStatement ps3 = sqlConn
						.prepareStatement("insert into  AS_SENDER (FROM_ADDR,TO_ADDR,CDATE,STATUS,CAPTCHA,FROM_NAME,USE_NAME) values(?,?,?,'OK','_WL_','','0')");

				ps2.setString(1, StringUtility.truncate(addr, 64));

				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					String remail = rs.getString(1);
					ps2.setString(2, remail);
					int ret = ps2.executeUpdate();
					if (ret == 0) {
						ps3.setString(1, addr);
						ps3.setString(2, remail);
						ps3.setLong(3, time);
						try {
							ps3.executeUpdate();
						} catch (Exception ignore) {
						}
					}
				}

				rs.close();
				ps.close();
				ps2.close();
				ps3.close();

				sb.append("L'adresse ").append(addr).append(
						" est maintenant autorisée.");

				// Held mail from the accepted address is released right away, using the user's
				// forward and local-delivery settings.
				ps = sqlConn
						.prepareStatement("select AS_MAIL.NAME,MAIL_USERS.FORWARD,MAIL_USERS.DELIVER_LOCAL from AS_MAIL,MAIL_USERS where AS_MAIL.USER_NAME=MAIL_USERS.USER_NAME and AS_MAIL.FROM_ADDR=? and AS_MAIL.USER_NAME=?");
				ps.setString(1, addr);
				ps.setString(2, user);
				rs = ps.executeQuery();
				int nbMails = 0;

				String mailTo = user + "@" + domain;

				File dir = new File(quarantineDir, user);
				dir.mkdirs();

				if (debug)
					System.err.println("--> Extract mails from DB for addr "
							+ addr + " to user " + user);

				while (rs.next()) {
					String mailName = rs.getString(1);
					String remoteAddress = rs.getString(2);

					if (remoteAddress != null && remoteAddress.length() == 0)
						remoteAddress = null;

					boolean deliverLocal = "1".equals(rs.getString(3));
					if (remoteAddress == null)
						deliverLocal = true;

					File rfc822file = new File(dir, mailName);

					if (debug)
						System.err.println("--> found mail " + mailName + " ("
								+ rfc822file.exists() + ")");

					// Each existing held file is forwarded and deleted. The AS_MAIL rows are
					// deleted afterwards in one statement, including those whose file was missing.
					if (rfc822file.exists()) {

						AntispamUtil util = new AntispamUtil();
						util.forwardMail(rfc822file, from, deliverLocal ? mailTo
								: null, remoteAddress);

						rfc822file.delete();
						nbMails++;
					}
				}
				rs.close();
				ps.close();

				// The report wording depends on the count: several, one or none.
				if (nbMails > 1)
					sb.append("\n").append(nbMails).append(
							" mails en attente vous ont été envoyés.");
				else if (nbMails == 1)
					sb.append("\n").append(
							"Un mail en attente vous a été envoyé.");
				else if (nbMails == 0)
					sb.append("\n").append(
							"Aucun mail en attente ne vous a été envoyé.");

				ps = sqlConn
						.prepareStatement("delete from AS_MAIL where FROM_ADDR=? and USER_NAME=?");
				ps.setString(1, addr);
				ps.setString(2, user);
				ps.executeUpdate();
				ps.close();

			} else if (cmd.startsWith("deny ")) {
				PreparedStatement ps = sqlConn
						.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
				ps.setString(1, user);

				// 5 is the length of "deny "; the same update-or-insert scheme is used with KO and
				// _BL_, but no held mail is released.
				String addr = cmd.substring(5).trim();

				PreparedStatement ps2 = sqlConn
						.prepareStatement("update AS_SENDER set STATUS='KO',CAPTCHA='_BL_' where FROM_ADDR=? and TO_ADDR=? and STATUS<>'OK' and STATUS<>'KO'");

				PreparedStatement ps3 = sqlConn
						.prepareStatement("insert into  AS_SENDER (FROM_ADDR,TO_ADDR,CDATE,STATUS,CAPTCHA,FROM_NAME,USE_NAME) values(?,?,?,'KO','_BL_','','0')");

				ps2.setString(1, addr);

				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					String remail = rs.getString(1);
					ps2.setString(2, remail);
					int ret = ps2.executeUpdate();

					if (ret == 0) {
						ps3.setString(1, addr);
						ps3.setString(2, remail);
						ps3.setLong(3, time);
						try {
							ps3.executeUpdate();
						} catch (Exception ignore) {
						}
					}
				}

				rs.close();
				ps.close();
				ps2.close();
				ps3.close();

				sb.append("L'adresse ").append(addr).append(
						" est maintenant refusée.");

			} else if (cmd.startsWith("autoreply ")) {

				String ar = null;

				// Only the exact forms "autoreply on" and "autoreply off" are accepted; anything
				// else is reported as an unknown command.
				if ("autoreply on".equals(cmd))
					ar = "1";
				else if ("autoreply off".equals(cmd))
					ar = "0";

				if (ar != null) {
					PreparedStatement ps = sqlConn
							.prepareStatement("update MAIL_USERS set AUTO_REPLY=? where USER_NAME=?");

					ps.setString(1, ar);
					ps.setString(2, user);
					ps.executeUpdate();
					ps.close();

					sb.append("L'utilisateur ").append(user).append(
							" a maintenant son mode de réponse automatique ");

					if ("1".equals(ar))
						sb.append("activé.");
					else
						sb.append("désactivé.");
				} else {
					sb.append("Erreur: [").append(cmd).append(
							"] : commande inconnue");
				}

			} else {
				sb.append("Erreur: [").append(cmd).append(
						"] : commande inconnue");
			}

			// Every command ends with a report mail from the registration address, using the admin
			// subject, so that a reply routes back to processCommand.
			MailMessage mm = new MailMessage();
			mm.setDate(new Date());
			mm.setName(time + "_" + "0001");

			mm.setFromAddress(registrationEmail);
			mm.setToAddress(from);

			mm.setSubject(sp4mwarsAdmin);
			mm.setText(sb.toString());

			sendLocalMail(mm, user);

		} catch (Exception e) {
			log4j.error("", e);
		}
	}

	// Adds the marker headers that processMailerDaemonMessage looks for when one of these mails
	// bounces. The registration header carries the mail's MD5 sum. If sending fails, the mail is
	// backed up or reported, and then the error is rethrown.
	private void sendRegistrationMail(MailMessage mm) throws Exception {

		mm.setHeader("Zenvizo-SP4MWARS", "1.0");
		mm.setHeader("Register-SP4MWARS", mm.getMD5Sum());

		if (debug) {
			log("send-mail", null, mm, -1, null);
		}
		// backupMail swallows its own errors, so the original send error is the one that reaches
		// the caller.
		try {
			util.sendLocalMail(mm);
		} catch (Exception e) {
			backupMail(mm, e);
			throw e;
		}
	}

	// Delivers a generated mail to a local user according to MAIL_USERS: forward address, local
	// delivery or both. A user without a row gets nothing and no error. The mail goes through a
	// temporary file in attachmentDir, which is deleted after forwarding.
	private void sendLocalMail(MailMessage mm, String user) throws Exception {

		if (debug) {
			System.err.println("sendLocalMail(" + user + ")");
			System.err.println(mm);
		}

		PreparedStatement ps = sqlConn
				.prepareStatement("select FORWARD,DELIVER_LOCAL from MAIL_USERS where USER_NAME=?");
		ps.setString(1, user);
		ResultSet rs = ps.executeQuery();

		if (!rs.next()) {
			rs.close();
			ps.close();
			return;
		}

		String remoteAddress = rs.getString(1);
		if (remoteAddress != null && remoteAddress.length() == 0)
			remoteAddress = null;

		// The local-delivery rules are the same as for held mail: an empty forward address forces
		// local delivery.
		boolean deliverLocal = "1".equals(rs.getString(2));
		if (remoteAddress == null)
			deliverLocal = true;
		rs.close();
		ps.close();

		String mailTo = user + "@" + domain;
		File attachmentDir = this.attachmentDir;
		File rfc822file = File.createTempFile("mail", ".tmp", this.attachmentDir);

		mm.writeTo(rfc822file);

		if (debug) {
			System.err.println("  forwardMail(" + mm.getFromAddress() + ","
					+ (deliverLocal ? mailTo : null) + "," + remoteAddress
					+ ")");
		}
		AntispamUtil util = new AntispamUtil();
		util.forwardMail(rfc822file, mm.getFromAddress(),
				deliverLocal ? mailTo : null, remoteAddress);

		rfc822file.delete();
	}

	// If the sp4mwars-postmasters property is set, the failed mail is sent as an attachment to
	// that comma-separated list, with the stack trace in the text. If that send fails, or no list
	// is set, the mail is written under the jeefs.home backup folder. All errors are swallowed.
	private void backupMail(MailMessage mm, Exception ex) throws Exception {
		try {

			String adminMail = util.getProperty("sp4mwars-postmasters", "*",
					false);

			if (adminMail != null) {
				MailMessage fwd = new MailMessage();
				fwd.setDate(new Date());

				String[] addr = StringUtility.toArray(adminMail, ",");
				fwd.setTo(addr);
				fwd.setFromAddress(registrationEmail);
				fwd.setSubject("Erreur " + spamwars + " registration");

				StringBuilder sb = new StringBuilder("Une erreur s'est produite dans "
						+ spamwars + " :\n");
				sb.append("lors de l'envoi de mail d'enregistrement de ")
						.append(registrationEmail).append(" vers ").append(
								mm.getTo()[0]).append(" :\n\n");

				for (int i = 0; i < ex.getStackTrace().length; i++)
					sb.append(ex.getStackTrace()[i].toString()).append("\n");

				fwd.setText(sb.toString());

				fwd.addMailMessage(mm);

				try {

					util.sendLocalMail(fwd);
				} catch (Exception e) {
					sb = new StringBuilder(System.getProperty("jeefs.home"));
					sb.append(File.separatorChar).append("SP4MWARS");
					sb.append(File.separatorChar).append("BACKUP");
					sb.append(File.separatorChar).append("REGISTER");
					File dir = new File(sb.toString());
					if (!dir.exists())
						dir.mkdirs();

					String fname = mm.getName();
					File file = new File(dir, fname);
					// ".1" is appended until the name is free, so repeated backups of "n" become
					// "n.1", "n.1.1" and so on.
					while (file.exists()) {
						fname = fname + ".1";
						file = new File(dir, fname);
					}

					mm.writeTo(file);
					mm.removeAttachments();
				}

			} else {
				StringBuilder sb = new StringBuilder(System.getProperty("jeefs.home"));
				sb.append(File.separatorChar).append("SP4MWARS");
				sb.append(File.separatorChar).append("BACKUP");
				sb.append(File.separatorChar).append("REGISTER");
				File dir = new File(sb.toString());
				if (!dir.exists())
					dir.mkdirs();

				String fname = mm.getName();
				File file = new File(dir, fname);
				while (file.exists()) {
					fname = fname + ".1";
					file = new File(dir, fname);
				}

				mm.writeTo(file);

				mm.removeAttachments();
			}

		} catch (Exception ex2) {
		}
	}

	// Variant of the log helper without sender and recipient.
	private void log(String header, String mess, MailMessage mm, int mailLevel,
			Exception ex) {
		log(null, null, header, mess, mm, mailLevel, ex);
	}

	// Writes one debug line built from the non-null parts, then the exception and the mail as
	// separate debug entries. Nothing appears unless debug logging is enabled.
	private void log(String from, String to, String header, String mess,
			MailMessage mm, int mailLevel, Exception ex) {
		StringBuilder sb = new StringBuilder();
		if (from != null)
			sb.append(" from=").append(from);
		if (to != null)
			sb.append(" to=").append(to);
		if (header != null)
			sb.append(" ").append(header);
		if (mess != null)
			sb.append(" ").append(mess);

		log4j.debug(sb.toString());
		if (ex != null)
			log4j.debug(ex);
		if (mm != null)
			log4j.debug(mm);
	}

	// Spaces out the characters so that codes in reminder mails are easy to read, e.g. "abc"
	// becomes "a b c".
	private String insertSpace(String s) {
		if (s == null)
			return null;

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			sb.append(s.charAt(i)).append(" ");
		}

		return sb.toString().trim();
	}

	// Names the thread once with "Register-" and the last three digits of the current time in
	// milliseconds, e.g. a time ending in 456 gives "Register-456". Threads already named this way
	// keep their name, and failures are ignored.
	private void renameThread() {
		try {
			if (!Thread.currentThread().getName().startsWith("Register")) {
				String x = "" + System.currentTimeMillis();
				Thread.currentThread().setName(
						"Register-" + x.substring(x.length() - 3));
			}

		} catch (Throwable e) {
		}
	}

	// Builds a MailAccount from the MAIL_ACCOUNTS row whose EMAIL equals the address, or returns
	// null when there is none. processMessage uses it only to decide on webmail re-injection.
	private MailAccount getMailAccountInternal(String addr) throws SQLException {
		PreparedStatement ps = sqlConn
				.prepareStatement("select USER_NAME,PASSWD,HOST,PORT,PROTO,MBOX,ACTIVE,UID,SECURE_CNX,LEAVE_ON_SERVER,TRACE_MODE,WM_MODE from MAIL_ACCOUNTS where EMAIL=?");
		ps.setString(1, addr);
		ResultSet rs = ps.executeQuery();

		if (rs.next()) {
			MailAccount ma = new MailAccount();

			ma.setEmail(addr);
			ma.setUser(rs.getString(1));

			// The stored password is decrypted, and the result is used only if it starts with the
			// expected prefix, which is then removed. Otherwise, or if decryption is not
			// supported, the stored value is kept.
			String s = rs.getString(2);
			try {
				String p = Cipher.decrypt("WL", s);
				if (p.startsWith("WL"))
					s = p.substring(2);
			} catch (UnsupportedOperationException ex) {
			}

			ma.setPassword(s);

			ma.setHost(rs.getString(3));

			// A port of 0 or less is not set, which leaves the account's default.
			int p = rs.getInt(4);
			if (p > 0)
				ma.setPort(p);

			s = rs.getString(5);
			if (s != null)
				ma.setProto(s);

			s = rs.getString(6);
			if (s != null)
				ma.setMbox(s);

			s = rs.getString(7);
			ma.setEnable("1".equals(s));

			ma.setUid(rs.getString(8));

			// "ssl" sets SSL, "aut" sets secured authentication, "sau" sets both; any other value
			// sets neither.
			String sec = rs.getString(9);
			if ("ssl".equals(sec))
				ma.setSsl(true);
			else if ("aut".equals(sec))
				ma.setSecuredAuth(true);
			else if ("sau".equals(sec)) {
				ma.setSsl(true);
				ma.setSecuredAuth(true);
			}

			ma.setLeaveMessagesOnServer("1".equals(rs.getString(10)));

			ma.setDebugLevel(("1".equals(rs.getString(11))) ? 1 : 0);

			ma.setWebmailMode("1".equals(rs.getString(12)));

			rs.close();
			ps.close();
			return ma;
		} else {
			rs.close();
			ps.close();
			return null;
		}
	}

	// Joins the entries with commas for logging; a null array gives null.
	private String printArray(String[] t) {
		if (t == null)
			return null;

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t.length; i++) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(t[i]);
		}
		return sb.toString();
	}

	// Command-line test of the bounce analysis for one mail file. The options are -f for the file,
	// -p for the product id, -c for the customer id and -d for debug. ejbCreate is not called,
	// since this path makes no database calls.
	public static void main(String[] args) {
		File file = null;
		String pid = null;
		String cid = null;
		boolean debug = false;

		// An option that needs a value is honoured only when a value follows; a trailing option
		// without one is ignored.
		for (int i = 0; i < args.length; i++) {
			if ("-f".equals(args[i]) && i < args.length - 1) {
				file = new File(args[++i]);
			} else if ("-p".equals(args[i]) && i < args.length - 1) {
				pid = args[++i];
			} else if ("-c".equals(args[i]) && i < args.length - 1) {
				cid = args[++i];
			} else if ("-d".equals(args[i])) {
				debug = true;
			}
		}

		// The manager must be initialised before the product id is set, because the analysis reads
		// the id from it.
		Sp4mwarsManager.initialize();
		Sp4mwarsManager.getInstance().setCustomerId(cid);
		Sp4mwarsManager.getInstance().setProductId(pid);

		RegisterEjb ejb = new RegisterEjb();
		ejb.setDebug(debug);

		// Prints the status string, e.g. "KO" followed by an address, or "OK".
		String s = ejb.processMailerDaemonMessage(file);
		System.err.println(file.getName() + " : ret=[" + s + "]");
	}
}
