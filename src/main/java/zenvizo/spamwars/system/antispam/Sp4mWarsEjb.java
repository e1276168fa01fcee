package zenvizo.spamwars.system.antispam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.ejb.CreateException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.ejb.SessionSynchronization;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import zenvizo.jms.Delegate;
import zenvizo.jms.MailMessage;
import zenvizo.server.Manager;
import zenvizo.spamwars.AntispamUtil;
import zenvizo.spamwars.DefaultMessages;
import zenvizo.spamwars.MailLocalization;
import zenvizo.spamwars.MailPlugin;
import zenvizo.spamwars.MailUser;
import zenvizo.spamwars.RecordLicense;
import zenvizo.spamwars.RegistrationMail;
import zenvizo.spamwars.RestartJob;
import zenvizo.spamwars.RulesPlugin;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.TextCreator;
import zenvizo.spamwars.mailserver.smtp.SMTPMessage;
import zenvizo.spamwars.system.registration.Register;
import zenvizo.spamwars.system.registration.RegisterHome;
import zenvizo.tools.MD5Sum;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;
import zenvizo.util.MimeCodec;
import zenvizo.util.Serialization;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;

/**
 * SP4M-WARS
 */
@ClassVersion(
		date = {"05/05/2008", "28/05/2008", "05/06/2008", "24/06/2008", "23/07/2008", "12/08/2008", "19/08/2008",
				"27/08/2008", "03/09/2008", "10/09/2008", "12/09/2008", "25/09/2008", "29/09/2008", "01/10/2008",
				"24/10/2008", "28/10/2008", "30/10/2008", "06/11/2008", "17/11/2008", "09/01/2009", "13/01/2009",
				"16/02/2009", "17/02/2009", "10/03/2009", "09/04/2009"},
		reason = {"Deletes mailer-daemon answer",
				"checks from: is not null before startWith mailerdaemon",
				"add language recognition for registration mail",
				"use 3 default languages if no custom language set up",
				"enforce mailer-daemon recognition + add 'ignore-mailer-daemon' property + add italian language + ACK mail",
				"black-hole-mailer-daemon + global-management properties for EE version",
				"use LDAP to check To: address exists even if disable-dynamic-user is set to true + LICENSE_DESACTIVATION",
				"improved mailer-daemon recognition (tryMailerDaemon)",
				"ignore-mailer-daemon property for entreprise version too + LICENSE_DESACTIVATION",
				"LDAP handles aliases + ignored mailer-daemon are now removed from server + handles mailer-daemon white-listed addresses answer + sending from support-fix@vendor.example to spamwars-support-fix@xxx => saveSupportFixMail",
				"add star rules xxx* and *xxx", "forward message to another user (enterprise version only)",
				"'accept' rules can refuse",
				"bug fixed : when global-mgmt grey-listed mails could be lost + address name from unicode",
				"fix bugs in multi-domain configuration",
				"bug fixed when receive From: is null (use smtp 'MAIL FROM:' command)", "check-domain mail",
				"user mailer-daemon for enterprise edition (SMTP)", "users in passthru mode don't consume license",
				"mail from support-update@vendor.example to spamwars-support-update@xxx => saveSupportUpdateMail",
				"change userdir (remove @domain)",
				"fix bug sender-accept (rule not found) : matchHeader call MimeCode.decode + lowercase + trim header + user not found in proxy-mode uses bounce-unknownuser-message property to bounce message in place of sending to proxy if black-hole-mailer-daemon is not true",
				"registration mail is sent to reply-to: (if exists) in place of from: header",
				"truncate AS_MAIL_REF.MAIL_NAME and AS_MAIL.NAME to 64 (was 32)", "fix bug ps+rs not closed"})
public class Sp4mWarsEjb implements MessageDrivenBean, SessionSynchronization, MessageListener {
	// General log used for debug traces and stack traces; swlog below receives the one-line
	// per-message status and the decisions about special mails.
	private static Log log4j = LogFactory.getLog("Sp4mWars");
	private static Log swlog = LogFactory.getLog("smtp");
	// Source of the random challenge codes stored in AS_SENDER.CAPTCHA; processMessage lowercases
	// each generated text before storing it.
	TextCreator textCreator = new TextCreator();
	Pattern pDel = Pattern.compile("(?s)<.*?>");

	// Set only by ejbCreate, so the Register session bean lookups in onMessage run only when
	// testProcess is false; init leaves it null.
	Context context;
	DataSource ds;

	// The single connection every query and update in this class runs on, opened by init or
	// ejbCreate and committed and closed by closeConnection.
	Connection sqlConn;
	// Directory under the zenvizo.base property where MailMessage extracts attachments while
	// parsing incoming mail.
	File attachmentDir;
	// Holds one subdirectory per user name with copies of held mail, named after
	// MailMessage.getName(), plus a mailer-daemon subdirectory for saved bounces.
	File quarantineDir;
	// Receives copies of messages that failed processing (pop*.jmsg, with a .prop file of JMS
	// properties) and debug copies of registration and mailer-daemon mails.
	File backupDir;
	// Helper bound to sqlConn that reads properties, looks up and creates users, builds
	// registration, acknowledge and vacation mails and sends or forwards mail.
	RegistrationMail util;
	// Formats rule dates in the status line; saveSupportUpdateMail declares a local formatter with
	// another pattern that hides this one.
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	// Rules plugins keyed by the part of the property name after the 'rules_plugin=' prefix;
	// findRule asks them in HashMap iteration order and stops at the first decisive answer.
	HashMap<String, RulesPlugin> rulesPlugins = new HashMap<String, RulesPlugin>();
	// Mail plugins applied in load order to each message about to be delivered; a
	// SecurityException from one blocks delivery.
	ArrayList<MailPlugin> plugins = new ArrayList<MailPlugin>();
	// First configured domain; local mailboxes are built as user@domain and onMessage compares
	// sender domains against it to detect its own mailer-daemon.
	String domain;
	String registrationEmail;
	// Both values are first set from the global 'debug' property in onMessage and then overridden
	// by the per-user value in processMessage; if parsing fails the previous values stay.
	boolean debug;
	int debugLevel = 0;
	// Chooses the SMTP branch of onMessage (several comma-separated recipients, bounces, dynamic
	// users) over the mailbox-gateway branch.
	boolean fromSmtp = false;
	String mailerDaemon; // mailer-daemon@domain.tld
	// Reset at the start of each processMessage from the per-user 'global-management' property;
	// when true new grey-list rows use TO_ADDR '*' so one decision covers every recipient.
	boolean globalManagement;
	// Product name used in the subject and body of postmaster error mails; the constructor
	// replaces it with the _SPAMWARS-NAME_ system property when that is set.
	String spamwars = "SpamWars";
	// Set only by init; when true processMessage skips grey-list inserts, registration mail,
	// quarantine storage, forwarding and counters, and appends what it would have done to
	// testMessage.
	boolean testProcess;
	// Trace returned by the public processMessage(MailMessage, MailUser); it is created anew for
	// each such call.
	StringBuilder testMessage;
	String nl = System.getProperty("line.separator");

	public Sp4mWarsEjb() {
		if (System.getProperty("_SPAMWARS-NAME_") != null) {
			spamwars = System.getProperty("_SPAMWARS-NAME_");
		}
	}

	/**
	 * Init method for test process
	 * 
	 * @throws Exception
	 */
	public void init() throws Exception {
		// Test-mode setup: the connection comes from the server Manager pool rather than JNDI, and
		// testProcess is set only after initialize succeeds.
		sqlConn = Manager.getInstance().getConnection("jdbc/sp4mwars");
		initialize();
		testProcess = true;
	}

	/**
	 * Default create method
	 * 
	 * @throws javax.ejb.CreateException
	 */
	public void ejbCreate() throws CreateException {
		try {
			// The InitialContext is kept for the Register bean lookups in onMessage; naming and
			// SQL failures are logged and turned into CreateException so the container discards
			// the instance.
			context = new InitialContext();
			ds = (javax.sql.DataSource) context.lookup("java:comp/env/jdbc/database");
			sqlConn = ds.getConnection();
			initialize();
		} catch (NamingException e) {
			log4j.error("", e);
			throw new CreateException(e.getMessage());
		} catch (SQLException e) {
			log4j.error("", e);
			throw new CreateException(e.getMessage());
		}
	}

	/**
	 * Initialize
	 * 
	 * @throws javax.ejb.CreateException
	 */
	public void initialize() throws CreateException {
		try {
			// Requires the zenvizo.base system property; the directories are created before
			// loadPlugins and before util, which both need sqlConn to be open already.
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("var");
			sb.append(File.separatorChar).append("attachments");
			attachmentDir = new File(sb.toString());
			// mkdirs returns false when the directory exists, which is harmless here; the result
			// is not checked.
			attachmentDir.mkdirs();
			sb = new StringBuilder(RegistrationMail.getMailDirectory());
			sb.append(File.separatorChar).append("quarantine");
			quarantineDir = new File(sb.toString());
			quarantineDir.mkdirs();
			loadPlugins();
			util = new RegistrationMail(sqlConn, true);
			domain = Sp4mwarsManager.getInstance().getFirstDomain();
			// Without a domain the bean could not build local mailboxes or recognise its own
			// mailer-daemon, so creation fails.
			if (domain == null) {
				throw new CreateException("can't read domain");
			}
			mailerDaemon = "mailer-daemon@" + domain;

			sb = new StringBuilder(RegistrationMail.getMailDirectory());
			sb.append(File.separatorChar).append("users");
			sb.append(File.separatorChar).append("quarantine");
			backupDir = new File(sb.toString());
			backupDir.mkdirs();

			// Needed to avoid bouncing mail sent by the registration address and as the From of
			// postmaster error mails, so a missing value also aborts creation.
			registrationEmail = util.getRegistrationEmailAddress();
			if (registrationEmail == null) {
				throw new CreateException("can't read registrationEmail");
			}
		} catch (SQLException e) {
			log4j.error("", e);
			throw new CreateException(e.getMessage());
		}
	}

	/**
	 * remove method
	 */
	public void ejbRemove() {
		closeConnection();
	}

	/**
	 * Close connection
	 */
	public void closeConnection() {
		// Commits pending work only when auto-commit is off, then closes; any failure, including a
		// connection that was never opened, is swallowed so removal always completes.
		try {
			if (!sqlConn.getAutoCommit()) {
				sqlConn.commit();
			}
			sqlConn.close();
		} catch (Exception ignore) {
		}
	}

	// Container and transaction-synchronization callbacks; the bean keeps no context and does no
	// work around transaction boundaries.
	public void setMessageDrivenContext(MessageDrivenContext ctx) {
	}

	public void afterBegin() {
	}

	public void beforeCompletion() {
	}

	public void afterCompletion(boolean committed) {
	}

	/**
	 * This method is called when a new message arrives. Message could arrive
	 * from SMTP or POP3
	 * 
	 * @param jmsMessage
	 */
	public void onMessage(Message jmsMessage) {
		String from = null;
		String to = null;
		File rfc822file = null;
		MailMessage mail = null;
		// One timestamp per message, reused for file names, CDATE and LAST_SENT columns and
		// vacation checks, so all rows written for this message agree.
		long time = System.currentTimeMillis();
		// Dynamic creation of unknown recipients in SMTP proxy mode is allowed unless the global
		// 'disable-dynamic-user' property is exactly "true".
		boolean allowProxyDynamicUser = true;

		try {
			// Gives the worker thread a name ending in the last three digits of the current time
			// in milliseconds, for example a time ending in 123 gives the suffix 123, to tell
			// concurrent messages apart in logs.
			String x = "" + System.currentTimeMillis();
			Thread.currentThread().setName("SpamWars-" + x.substring(x.length() - 3));
		} catch (Throwable ignore) {
		}

		Sp4mwarsManager.getInstance().incNumberOfSpamwarsEjbCall(); // status
		try {
			// Global debug level from the '*' user; a missing or non-numeric value makes parseInt
			// throw, the exception is ignored and the previous debug state is kept.
			String dbg = util.getProperty("debug", "*", false);
			debugLevel = Integer.parseInt(dbg);
			debug = debugLevel > 0;
		} catch (Exception ignore) {
		}

		try {
			String tr = util.getProperty("disable-dynamic-user", "*", false);
			if ("true".equals(tr)) {
				allowProxyDynamicUser = false;
			}
		} catch (Exception ignore) {
		}

		try {
			// A missing property yields null and so false; the field is rewritten on every message
			// unless reading the property throws.
			String s = jmsMessage.getStringProperty("fromSmtp");
			fromSmtp = "true".equals(s);
		} catch (Exception ignore) {
		}

		try {
			// Get content
			rfc822file = (File) Delegate.getContent(jmsMessage);
			Session session = Session.getInstance(System.getProperties());
			MimeMessage msg = new MimeMessage(session, Delegate.prepareRead(jmsMessage));
			mail = MailMessage.readEnveloppe(msg);

			try {
				// The gateway's own message id replaces the header id, so AS_MAIL_REF rows and
				// deletion flags refer to the id the mailbox provider knows.
				String s = jmsMessage.getStringProperty("mail-id");
				if (s != null) {
					mail.setMessageId(s);
				}
			} catch (Exception ignore) {
			}
			mail.setAttachmentDir(attachmentDir);

			// A header value of "1.1" marks an answer to a challenge mail: it goes to the Register
			// session bean and processing stops here, even in test mode where nothing is done.
			if ("1.1".equals(mail.getHeader("SP4MWARS-REGISTRATION"))) {
				swlog.info("sw-registration mail - sent to registration process");
				if (!testProcess) {
					RegisterHome home = (RegisterHome) context
							.lookup("java:comp/env/ejb/RegisterEjbSess");
					Register ejb = home.create();
					ejb.setDebug(debug);
					ejb.processMessage(rfc822file, mail);
					ejb.remove();

					// Marks the provider copy for deletion; leaveOnServer becomes false when the
					// property is absent, because equals(null) is false, and stays true only if
					// reading the property throws.
					if (mail.getMessageId() != null) {
						String email = "?";
						boolean leaveOnServer = true;
						try {
							leaveOnServer = "true".equals(jmsMessage
									.getStringProperty("gatewayProperties/leaveOnServer"));
						} catch (Exception ignore) {
						}
						try {
							email = jmsMessage.getStringProperty("gatewayProperties/email");
							util.setProviderReferenceDeleteFlag(email, mail.getMessageId(),
									leaveOnServer);
						} catch (Exception err) {
							log4j.debug("error removing msg " + mail.getMessageId() + " from " + email,
									err);
						}
					}

					// In debug mode a copy of the registration mail is kept in backupDir with a
					// register*.eml name.
					if (debug) {
						try {
							File popFile = File.createTempFile("register", ".eml", backupDir);
							FileUtility.CopyFile(rfc822file, popFile);
						} catch (Exception ex) {
						}
					}
				}
				return; // message has been processed
			}

			if (mail.getFrom() != null) {
				// Only the first From: address counts; from stays null when the mail has no From
				// header, and the SMTP branch later fills it from the envelope.
				from = AntispamUtil.getEmailAddress(mail.getFrom()[0]);
			}

			// Neither personal nor professional means the enterprise edition, where a bounce is
			// only examined and never ends processing here.
			if (!Sp4mwarsManager.getInstance().isPersonalEdition()
					&& !Sp4mwarsManager.getInstance().isProfessionalEdition()) {
				// ENTERPRISE edition
				if (AntispamUtil.isMailerDaemon(from)) {
					Register ejb = null;
					try {
						if (!testProcess) {
							RegisterHome home = (RegisterHome) context
									.lookup("java:comp/env/ejb/RegisterEjbSess");
							ejb = home.create();
							ejb.setDebug(debug);
							// The result starts with a two-character status mark; when more
							// follows, the rest is retried through tryMailerDaemon, and a
							// "white-listed" answer adds a header holding the product id so
							// processMessage treats the bounce as the user's own mailer-daemon
							// reply.
							String s = ejb.processMailerDaemonMessage(rfc822file);
							swlog.info("s=" + s);
							if (s.length() > 2) {
								to = jmsMessage.getStringProperty("gatewayProperties/email");
								s = s.substring(2); // skip status mark
								String retcode = ejb.tryMailerDaemon(s, from);
								swlog.info("s=" + s + " retcode=" + retcode + " to=" + to);
								if ("white-listed".equals(retcode)) {
									mail.addHeader("white-listed", Sp4mwarsManager.getInstance()
											.getProductId());
								}
							}
						}
					} catch (Exception e) {
						swlog.error("error processing mailer-daemon message", e);
						log4j.debug("error processing mailer-daemon message", e);
					} finally {
						try {
							// Runs even after the returns below; when no bean was created, as in
							// test mode, the failing remove is ignored.
							ejb.remove();
						} catch (Exception ignore) {
						}
					}
				}
			} else {
				// personal and professional editions
				if (AntispamUtil.isMailerDaemon(from)) {
					{
						try {
							// With 'save-all-mailer-daemon' set to "true" every bounce is copied
							// to backupDir as mailer-daemon_*.eml before being analysed.
							String s = util.getProperty("save-all-mailer-daemon", "*", false);
							if ("true".equals(s)) {
								try {
									File emlFile = File.createTempFile("mailer-daemon_", ".eml",
											backupDir);
									FileUtility.CopyFile(rfc822file, emlFile);
								} catch (Exception ex) {
								}
							}
						} catch (Exception ignore) {
						}
					}

					Register ejb = null;
					try {
						if (!testProcess) {
							RegisterHome home = (RegisterHome) context
									.lookup("java:comp/env/ejb/RegisterEjbSess");
							ejb = home.create();
							ejb.setDebug(debug);
							String s = ejb.processMailerDaemonMessage(rfc822file);
							// "KO" means the bounce answers a challenge mail:
							// Register.mailerDaemon records it, the provider copy is flagged for
							// deletion, and the method returns even when nothing follows the mark.
							if (s.startsWith("KO")) {
								to = jmsMessage.getStringProperty("gatewayProperties/email");
								if (s.length() > 2) {
									s = s.substring(2); // skip 'KO' mark
									swlog.info("sw-registration from mailer-daemon (" + s
											+ ") - sent to register - mesage-id: "
											+ mail.getMessageId());
									ejb.mailerDaemon(s, from, to);
									if (mail.getMessageId() != null) {
										String email = "?";
										boolean leaveOnServer = true;
										try {
											leaveOnServer = "true"
													.equals(jmsMessage
															.getStringProperty("gatewayProperties/leaveOnServer"));
										} catch (Exception ignore) {
										}
										try {
											email = jmsMessage.getStringProperty("gatewayProperties/email");
											util.setProviderReferenceDeleteFlag(email,
													mail.getMessageId(), leaveOnServer);
										} catch (Exception err) {
											log4j.debug("error removing msg " + mail.getMessageId()
													+ " from " + email, err);
										}
									}
								}
								return;
							} else if (s.startsWith("AS") && s.length() > 2) {
								to = jmsMessage.getStringProperty("gatewayProperties/email");
								s = s.substring(2); // skip 'AS' mark
								swlog.info("sw-registration from mailer-daemon (" + s
										+ ") - sent to register - mesage-id: "
										+ mail.getMessageId());
								ejb.whiteList(s);
								if (mail.getMessageId() != null) {
									String email = "?";
									boolean leaveOnServer = true;
									try {
										leaveOnServer = "true".equals(jmsMessage
												.getStringProperty("gatewayProperties/leaveOnServer"));
									} catch (Exception ignore) {
									}
									try {
										email = jmsMessage.getStringProperty("gatewayProperties/email");
										util.setProviderReferenceDeleteFlag(email,
												mail.getMessageId(), leaveOnServer);
									} catch (Exception err) {
										log4j.debug("error removing msg " + mail.getMessageId()
												+ " from " + email, err);
									}
								}
								return;
							} else if (s.startsWith("??") && s.length() > 2) {
								to = jmsMessage.getStringProperty("gatewayProperties/email");
								s = s.substring(2); // skip '??' mark
								String retcode = ejb.tryMailerDaemon(s, from);
								if ("black-listed".equals(retcode)) { // should be removed
									if (mail.getMessageId() != null) {
										String email = "?";
										boolean leaveOnServer = true;
										try {
											leaveOnServer = "true".equals(jmsMessage
													.getStringProperty("gatewayProperties/leaveOnServer"));
										} catch (Exception ignore) {
										}
										try {
											email = jmsMessage.getStringProperty("gatewayProperties/email");
											util.setProviderReferenceDeleteFlag(email,
													mail.getMessageId(), leaveOnServer);
										} catch (Exception err) {
											log4j.debug("error removing msg " + mail.getMessageId()
													+ " from " + email, err);
										}
									}
									return;
								} else if ("white-listed".equals(retcode)) {
									mail.addHeader("white-listed", Sp4mwarsManager.getInstance()
											.getProductId());
								}
							}
						}
					} catch (Exception e) {
						swlog.error("error processing mailer-daemon message", e);
						log4j.debug("error processing mailer-daemon message", e);
					} finally {
						try {
							ejb.remove();
						} catch (Exception ignore) {
						}
					}
				}

				// License mails carry a "1.1" SP4MWARS-LICENSE header; one naming another
				// PRODUCTID is ignored, one without PRODUCTID is applied, and the license is
				// reloaded right after setLicense.
				if ("1.1".equals(mail.getHeader("SP4MWARS-LICENSE"))) {
					String licenseKey = mail.getHeader("LICENSE");
					String productId = mail.getHeader("PRODUCTID");
					String customerId = mail.getHeader("CUSTOMERID");
					if (productId != null
							&& !Sp4mwarsManager.getInstance().getProductId().equals(productId)) {
						swlog.info("received license mail for productId " + productId + " - ignored");
					} else {
						try {
							RecordLicense rl = new RecordLicense();
							String mess = rl.setLicense(licenseKey, productId, customerId);
							Sp4mwarsManager.getInstance().reloadLicense();
							if (mess != null && mess.length() > 0) {
								swlog.info("sw-license mail - new license set up : '" + mess + "'");
							}
						} catch (IllegalArgumentException iae) {
							// Only an invalid license argument is caught here; other failures
							// reach the general handler at the end of onMessage.
							swlog.error("sw-license mail error", iae);
						}
					}
				}
				if (Sp4mwarsManager.getInstance().isProfessionalEdition()) {
					// A professional install receiving X-SP4MWARS-UNLICENSED equal to its own
					// product id resets its license, unless the DISABLE_LICENSE_DESACTIVATION
					// system property is "true"; the mail itself still continues through normal
					// processing.
					String disable = mail.getHeader("X-SP4MWARS-UNLICENSED");
					if (Sp4mwarsManager.getInstance().getProductId().equals(disable)) {
						String licenseKey = mail.getHeader("LICENSE");
						if (!"true".equals(System.getProperty("DISABLE_LICENSE_DESACTIVATION"))) {
							RecordLicense rl = new RecordLicense();
							rl.resetLicense(disable, Sp4mwarsManager.getInstance().getCustomerId(),
									licenseKey);
							swlog.info("received professional license desactivation mail for productId "
									+ Sp4mwarsManager.getInstance().getProductId());
						}
					}
				}
			}

			// A mail is forced through when X-SP4MWARS-MESSAGE equals this install's product id or
			// equals the mail's own MD5 sum; processMessage then accepts it as _SW_MSG_ and an
			// acknowledge mail goes back, with send failures ignored.
			boolean forceSent = false;
			if (Sp4mwarsManager.getInstance().getProductId() != null
					&& Sp4mwarsManager.getInstance().getProductId()
					.equals(mail.getHeader("X-SP4MWARS-MESSAGE"))) {
				forceSent = true;
			} else if (mail.getHeader("X-SP4MWARS-MESSAGE") != null
					&& mail.getHeader("X-SP4MWARS-MESSAGE").equals(mail.getMD5Sum())) {
				forceSent = true;
			}
			if (forceSent) { // send acknowledge mail to caller
				try {
					MailMessage mm = util.getAcknowledgeMail(mail.getSubject());
					util.sendLocalMail(mm);
				} catch (Exception ex) {
				}
			}

			// Builds the stored name from the time and the spool file name without extension: time
			// 1700000000000 and file abc.tmp give 1700000000000_abc.eml.
			String eml = rfc822file.getName();
			int dot = eml.lastIndexOf('.');
			if (dot != -1) {
				eml = eml.substring(0, dot);
			}
			mail.setName(time + "_" + eml + ".eml");

			// See if who forward this callback
			try {
				// The address the gateway collected the mail for; in the SMTP branch the same
				// property holds the comma-separated recipient list.
				to = jmsMessage.getStringProperty("gatewayProperties/email");
			} catch (Exception ignore) {
			}
			if (!fromSmtp) {
				boolean hasNoLicense = false;
				try {
					// A "pause" value of "true" marks the mailbox as unlicensed, which makes
					// processMessage accept the mail as _NO_LICENSE_ without auto-reply.
					String isPaused = jmsMessage.getStringProperty("pause");
					hasNoLicense = "true".equals(isPaused);
				} catch (Exception ignore) {
				}

				boolean firstRead = false;
				try {
					firstRead = "true".equals(jmsMessage.getStringProperty("firstRead"));
				} catch (Exception ignore) {
				}

				String fwdUser = null;
				try {
					fwdUser = jmsMessage.getStringProperty("forward-user");
				} catch (Exception ignore) {
				}

				MailUser mu;
				// A forwarded message whose target user cannot be found is dropped silently;
				// otherwise the user is looked up by the gateway mailbox address.
				if (fwdUser != null) { // it's a forwarded message to a user
					mu = util.getForwardMailUser(fwdUser);
					if (mu == null) {
						return;
					}
				} else {
					mu = util.getMailUser(to);
				}
				mu.setLicensed(!hasNoLicense);

				processMessage(time, rfc822file, mail, mu, firstRead, forceSent, jmsMessage);
			} else {
				// Without a From header the SMTP envelope sender ('from' property) is used, both
				// for logging and as the bounce address.
				if (from == null) {
					// From mail is received via SMTP gateway
					try {
						from = jmsMessage.getStringProperty("from");
						mail.setFromAddress(from);
					} catch (Exception ignore) {
					}
				}

				// Each recipient is processed separately with its own MailUser and a numbered
				// name, e.g. 1700000000000-1_abc.eml then -2_; rcpt keeps the raw token passed to
				// bounceMessage.
				StringParser sp = new StringParser(to, ",");
				int i = 1;
				while (sp.hasMoreTokens()) {
					String rcpt = sp.nextToken();
					to = AntispamUtil.getEmailAddress(rcpt);
					mail.setName(time + "-" + (i++) + "_" + eml + ".eml");
					MailUser mu = util.getMailUser(to);
					log4j.debug("from=" + from + " rcpt=" + rcpt + " to=" + to + " mu=" + mu);

					// Fixed sender and recipient-prefix pairs route support mails and domain-check
					// replies to dedicated handlers instead of user processing; the sender test is
					// an exact string match.
					if ("support-fix@vendor.example".equals(mail.getFromAddress())
							&& to.startsWith("spamwars-support-fix@")) {
						saveSupportFixMail(rfc822file);
					} else if ("support-update@vendor.example".equals(mail.getFromAddress())
							&& to.startsWith("spamwars-support-update@")) {
						saveSupportUpdateMail(rfc822file);
					} else if (("enterprise@vendor.example".equals(mail.getFromAddress()) && to
							.startsWith("sw-check-license@"))) {
						Sp4mwarsManager.getInstance().processCheckDomainReturnMail(rfc822file);
					} else {
						boolean checkedLdapUserDoesNotExist = false;

						// In SMTP proxy mode an unknown recipient becomes a user with block mode 0
						// and challenges on (off when the SP4MWARS-DEBUG system property exists);
						// with LDAP, a null map means a lookup failure and an empty map means no
						// such user, and both leave mu null.
						if (mu == null && Sp4mwarsManager.getInstance().isProxySmtpMode()
								&& allowProxyDynamicUser) {
							// create user dynamically (from SMTP)
							mu = new MailUser();
							mu.setRemail(to);
							mu.setBlockMode(0);
							mu.setSendCaptcha(1);
							if (System.getProperty("SP4MWARS-DEBUG") != null) {
								mu.setSendCaptcha(0);
							}

							if (Sp4mwarsManager.getInstance().isLdapAuth()) {
								Map<String, String> map = Sp4mwarsManager.getInstance().getUser(to);
								if (map == null) {
									mu = null;
									swlog.error("LDAP communication error : can't get information for email "
											+ to);
								} else if (map.size() == 0) {
									mu = null;
									checkedLdapUserDoesNotExist = true;
									swlog.warn("no user found in LDAP with email " + to);
								} else {
									String emailAddr = to;
									if (map.get("mail") != null) {
										emailAddr = map.get("mail");
									}
									int at = emailAddr.indexOf('@');
									mu.setUser(emailAddr.substring(0, at));
									mu.setName(map.get("name"));
									mu.setForgotAnswer(map.get("user"));
									log4j.debug("found LDAP user '" + mu.getName() + "' ("
											+ mu.getForgotAnswer() + ")");
								}
							} else {
								int at = to.indexOf('@');
								mu.setUser(to.substring(0, at));
								mu.setName("");
								// Without LDAP the user name is the recipient's local part and the
								// password is random text.
								TextCreator tc = new TextCreator();
								mu.setPassword(tc.getText()); // not used here so
																// generate a
																// random
																// password
							}

							if (mu != null) {
								log4j.debug("createUserDynamically = " + mu);
								util.createUserDynamically(mu);
							}
						} else if (mu == null && Sp4mwarsManager.getInstance().isProxySmtpMode()
								&& !allowProxyDynamicUser) {
							if (Sp4mwarsManager.getInstance().isLdapAuth()) {
								Map<String, String> map = Sp4mwarsManager.getInstance().getUser(to);
								if (map == null) {
									swlog.error("LDAP communication error : can't get information for email "
											+ to);
								} else if (map.size() == 0) {
									checkedLdapUserDoesNotExist = true;
									swlog.warn("no user found in LDAP with email " + to);
								} else {
									log4j.debug("LDAP user found with email " + to + " : " + map);
									String userMail = map.get("mail");
									if (userMail != null && userMail.indexOf('@') != -1) {
										mu = util.getMailUser(userMail);
										if (mu != null) {
											mu.setRemail(to);
											swlog.info("from=" + from + " to=" + to + " is an alias of "
													+ userMail);
										}
									}
								}
							}
						}

						if (mu == null) {
							// A sender whose local part is mailer-daemon (any case) at exactly the
							// configured domain is this server's own bounce, never bounced again
							// to avoid a loop.
							boolean mailerDaemon = false;
							int at = -1;
							if (from != null) {
								at = from.indexOf('@');
							}
							if (at != -1) {
								String fromName = from.substring(0, at);
								String fromDomain = from.substring(at + 1);
								if ("mailer-daemon".equalsIgnoreCase(fromName)
										&& fromDomain.equals(domain)) {
									mailerDaemon = true;
								}
							}
							if (Sp4mwarsManager.getInstance().isProxySmtpMode()) {
								// In proxy mode 'bounce-unknownuser-message' chooses between
								// bouncing (unless 'black-hole-mailer-daemon' is "true") and
								// handing the mail to the proxy untouched.
								boolean bouceUnknownuserMessage = "true".equals(util.getProperty(
										"bounce-unknownuser-message", "*", false));
								if (bouceUnknownuserMessage) {
									if (mailerDaemon) {
										swlog.info("mail from my own mailer-daemon - ignored");
									} else if ("true".equals(util.getProperty("black-hole-mailer-daemon",
											"*", false))) {
										swlog.info("from=" + from + " to=" + to
												+ " : SpamWars user not found - bouncing disabled - message ignored");
									} else {
										swlog.info("from=" + from + " to=" + to
												+ " : SpamWars user not found - message bounced");
										SMTPMessage.bounceMessage(rfc822file, mail.getFromAddress(), rcpt);
									}
								} else {
									// forward undelivered mail to proxy
									swlog
											.info("from=" + from + " to=" + to
													+ " : SpamWars user not found - message forwarded to proxy");
									util.forwardProxy(rfc822file, from, to);
								}
							} else if (!mailerDaemon) {
								boolean sendBounce = true;
								// Outside proxy mode unknown recipients are bounced except for
								// mail sent by the registration address or when
								// 'black-hole-mailer-daemon' is "true".
								if (mail.getFromAddress().equals(registrationEmail)) {
									// never bounce error from registration mail
									sendBounce = false;
									swlog
											.info("from="
													+ from
													+ " to="
													+ to
													+ " : no such user - never bounce to registration email - message ignored");
								}
								try {
									String imd = util.getProperty("black-hole-mailer-daemon", "*",
											false);
									if ("true".equals(imd)) {
										sendBounce = false;
										swlog
												.info("from="
														+ from
														+ " to="
														+ to
														+ " : no such user - bouncing disabled - message ignored");
									}
								} catch (Exception ignore) {
								}
								if (sendBounce) {
									swlog.info("from=" + from + " to=" + to
											+ " : no such user - message bounced");
									SMTPMessage.bounceMessage(rfc822file, mail.getFromAddress(), rcpt);
								}
							} else {
								swlog.info("mail from my own mailer-daemon - ignored");
							}
						} else {
							// check if user is licensed
							if (mu.getBlockMode() < 10) {
								mu.setLicensed(Sp4mwarsManager.getInstance().hasLicense(mu.getUser()));
							}
							// SMTP mail never counts as a first mailbox read, so firstRead is
							// false here.
							processMessage(time, rfc822file, mail, mu, false, forceSent, jmsMessage);
						}
					}
				}
			}
		} catch (AddressException bae) {
			// Malformed addresses are logged with the spool file's state and the file is copied to
			// backupDir as pop*.jmsg for later inspection.
			String msg = "";
			if (rfc822file != null) {
				msg = "rfc822file=" + rfc822file.getAbsolutePath() + " exists=" + rfc822file.exists()
						+ " size=" + rfc822file.length();
			} else {
				msg = "rfc822file is null...";
			}
			swlog.error("from=" + from + " to=" + to + " " + msg + " bad-address : " + bae.toString());
			// backup for investigation
			File popFile;
			try {
				popFile = File.createTempFile("pop", ".jmsg", backupDir);
				FileUtility.CopyFile(rfc822file, popFile);
			} catch (Exception ignore) {
			}
		} catch (Exception e) {
			// Any other failure is logged with a full mail dump, and the spool file is copied to
			// backupDir together with a .prop file of the JMS properties, e.g. pop123.jmsg and
			// pop123.prop.
			log(from, to, "general-error", "FORCE", mail, 1, e);
			String msg = "";
			if (rfc822file != null) {
				msg = "rfc822file=" + rfc822file.getAbsolutePath() + " exists=" + rfc822file.exists()
						+ " size=" + rfc822file.length();
			} else {
				msg = "rfc822file is null";
			}
			// backup for investigation
			File popFile;
			try {
				popFile = File.createTempFile("pop", ".jmsg", backupDir);
				FileUtility.CopyFile(rfc822file, popFile);
				try {
					String x = popFile.getName();
					int dot = x.lastIndexOf('.');
					if (dot != -1) {
						x = x.substring(0, dot);
					}
					x += ".prop";
					File propFile = new File(backupDir, x);
					Properties p = getMessageProperties(jmsMessage);
					java.io.FileOutputStream fos = new java.io.FileOutputStream(propFile);
					try {
						p.store(fos, "");
					} finally {
						fos.close();
					}
				} catch (Throwable ignore2) {
				}
				swlog.error("from '" + from + "' to '" + to + "' " + msg
						+ " general-error - message backed-up in " + popFile.getAbsolutePath(), e);
			} catch (Exception f) {
				swlog.error("from '" + from + "' to '" + to + "' " + msg + " general-error", e);
			}
		} finally {
			rfc822file = null;
			jmsMessage = null;
		}
	}

	/**
	 * This method test the processing of a message for a user
	 * 
	 * @return the trace of message
	 */
	public String processMessage(MailMessage mail, MailUser mu) {
		// Test entry for rule checking: it writes a header to a new trace, runs the full pipeline
		// with no spool file and no JMS message, and returns the trace; INFO lines appear only
		// when init has set testProcess, and the mail needs at least one To: address.
		log4j.debug("processMessage: mail=" + mail + "\n user=" + mu);
		long time = System.currentTimeMillis();
		testMessage = new StringBuilder();
		testMessage.append("Test for user=").append(mu.getUser()).append(" - mail from '")
				.append(mail.getFromAddress() + "' to '" + mail.getTo()[0]).append("'").append(nl);
		if (mail.getSubject() != null && mail.getSubject().length() > 0) {
			testMessage.append("subject='").append(mail.getSubject()).append("'").append(nl);
		}
		processMessage(time, null, mail, mu, false, false, null);
		return testMessage.toString();
	}

	// Decision pipeline for one recipient: forced cases (forced mail, no license, block mode 3,
	// expired pass-through, first read) come first, then findRule, forwarding, mailer-daemon and
	// bad-address fallbacks, header rules and pass-through; unknown senders are grey-listed and
	// challenged, known ones are delivered or held by status, and a status line is logged last.
	private void processMessage(long time, File rfc822file, MailMessage mail, MailUser mu,
			boolean firstRead, boolean forceSent, Message jmsMessage) {
		String from = null;
		// The recipient address this user received on, possibly an alias set by onMessage; it is
		// the TO_ADDR used in every lookup and insert.
		String to = mu.getRemail();
		String logMess = null;
		try {
			boolean foundSender = false;
			String fromName = "";
			String toAddr = "";
			String fromDomainPart = "";
			String status = "";
			String captcha = "";
			long date = 0;

			boolean sendMail = false;
			boolean isSpam = false;
			String aliasAddr = null;
			boolean dontSendAutoReply = false;

			int nbMail = 0;
			boolean domainFound = false;
			boolean savedInDatabase = false;
			String requiredName = null;
			boolean foundBadName = false;
			boolean useName = false; // from name must be used
			boolean mailBlockedByPlugin = false;
			String bolckingPluginName = null;
			String bolckingPluginReason = null;

			if (mail.getFrom() != null) {
				from = AntispamUtil.getEmailAddress(mail.getFrom()[0]);
				// The display name is trimmed, lowercased and re-encoded with the platform charset
				// so it compares with FROM_NAME columns; if extraction fails it stays empty.
				try {
					fromName = new String(AntispamUtil.getEmailName(mail.getFrom()[0]).trim().toLowerCase()
							.getBytes());
				} catch (Exception ignore) {
				} // change name to remove unicode handling in where clause
			} else {
				from = "";
			}

			// Unlicensed users never get auto-replies, whatever rule later matches.
			boolean hasNoLicense = !mu.isLicensed();
			mail.setRecipient(to);

			if (hasNoLicense) {
				dontSendAutoReply = true;
			}

			boolean isAlias = isAlias(mail, to);
			// alias management
			if (isAlias) {
				aliasAddr = getAlias(mail, to);
			}

			if (debug) {
				log(from, to, "receive", "fromName=[" + fromName + "] "
						+ (isAlias ? " alias " + aliasAddr : ""), mail, 0, null);
			}

			String user = mu.getUser();
			// Local mailbox address, used for local delivery and, via its local part, for the
			// user's pop directory.
			String email = user + "@" + domain;
			int blockMode = mu.getBlockMode();
			int sendCaptcha = mu.getSendCaptcha();
			boolean autoReply = mu.getAutoReply();
			long userDate = mu.getCdate();
			// An empty forward address counts as none, and with no forward local delivery is
			// forced so accepted mail always has a destination.
			String remoteAddress = mu.getForward();
			if (remoteAddress != null && remoteAddress.length() == 0) {
				remoteAddress = null;
			}
			boolean deliverLocal = mu.getDeliverBothLocalAndForward();
			if (remoteAddress == null) {
				deliverLocal = true;
			}
			String userName = mu.getName();
			if (userName == null) {
				userName = "";
			}

			globalManagement = false;
			try {
				if ("true".equals(util.getProperty("global-management", user, true))) {
					globalManagement = true;
				}
			} catch (Exception ignore) {
			}

			boolean userMailerDaemon = false;
			// A bounce not tagged with this install's product id is optionally copied to
			// quarantine/mailer-daemon and, when the user's 'ignore-mailer-daemon' is "true",
			// dropped; a tagged one is the user's own bounce and gets its own captcha later.
			if (AntispamUtil.isMailerDaemon(from)) {
				if (!Sp4mwarsManager.getInstance().getProductId().equals(
						mail.getHeader("white-listed"))) {
					{
						String s = util.getProperty("save-unknown-mailer-daemon", "*", false);
						if ("true".equals(s)) {
							// keep a copy of the mailer-daemon message in quarantine
							File mddir = new File(quarantineDir, "mailer-daemon");
							mddir.mkdirs();
							try {
								File emlFile = File.createTempFile("mailer-daemon", ".eml", mddir);
								FileUtility.CopyFile(rfc822file, emlFile);
							} catch (Exception ex) {
							}
						}
					}

					try {
						if ("true".equals(util.getProperty("ignore-mailer-daemon", user, true))) {
							swlog.info("mail from mailer-daemon (" + from
									+ ") ignored - dropped - message-id: " + mail.getMessageId());
							if (testProcess) {
								testMessage.append(nl).append("INFO: ").append(
										"mail from mailer-daemon (" + from
												+ ") ignored - dropped - message-id: "
												+ mail.getMessageId());
							}
							// Only mailbox-gateway editions flag the provider copy for deletion,
							// and only when a message id and JMS message exist.
							if ((Sp4mwarsManager.getInstance().isPersonalEdition() || Sp4mwarsManager
									.getInstance().isProfessionalEdition())
									&& mail.getMessageId() != null && jmsMessage != null) {
								String emailaddr = "?";
								boolean leaveOnServer = true;
								try {
									leaveOnServer = "true".equals(jmsMessage
											.getStringProperty("gatewayProperties/leaveOnServer"));
								} catch (Exception ignore) {
								}
								try {
									emailaddr = jmsMessage.getStringProperty("gatewayProperties/email");
									util.setProviderReferenceDeleteFlag(emailaddr, mail.getMessageId(),
											leaveOnServer);
								} catch (Exception err) {
									log4j.debug("error removing msg " + mail.getMessageId() + " from "
											+ emailaddr, err);
								}
							}
							return;
						}
					} catch (Exception ignore) {
					}
				} else {
					userMailerDaemon = true;
				}
			}

			try {
				// The per-user level replaces the global one; the receive line is logged here only
				// when global debug was off, so it is not written twice.
				String dbg = util.getProperty("debug", user, true);
				debugLevel = Integer.parseInt(dbg);
				if (!debug && debugLevel > 0) {
					// log all rule matching if the 'debug' property is
					// activated (use * if need to
					// to debug all users)
					log(from, to, "receive", "fromName=[" + fromName + "] "
							+ (isAlias ? " alias " + aliasAddr : ""), mail, 0, null);
				}
				debug = debugLevel > 0;
			} catch (Exception ignore) {
			}

			// Order matters: a forced mail wins over no license, which wins over block mode 3; an
			// unlicensed user in pass-through mode (10 or more) is labelled _PASSTHRU_ instead of
			// _NO_LICENSE_.
			if (forceSent) {
				foundSender = true;
				status = "OK";
				captcha = "_SW_MSG_";
			} else if (hasNoLicense) {
				// no license => we accept the message anyway
				foundSender = true;
				status = "OK";
				captcha = "_NO_LICENSE_";
				if (blockMode >= 10) {
					captcha = "_PASSTHRU_";
				}
			} else if (blockMode == 3) {
				foundSender = true;
				status = "OK";
				captcha = "_PASSTHRU_";
			} else if (blockMode >= 10 && userDate > 0 && time > userDate && blockMode < 20) {
				// pass-thru period is over: change mode automatically
				PreparedStatement psPassThru = sqlConn
						.prepareStatement("update AS_USERS set BLOCK_MODE=?,CDATE=0 where USER_NAME=?");
				psPassThru.setInt(1, blockMode - 10);
				psPassThru.setString(2, user);
				psPassThru.executeUpdate();
				psPassThru.close();

				if (debug) {
					log(from, to, "reset-passthru", "reset PASS THRU mode for user " + user, null, 0, null);
				}
				blockMode -= 10;
			}

			// First-read acceptance applies only to licensed users and overrides any forced
			// captcha with _FIRST_.
			if (!hasNoLicense) {
				if (debug && firstRead) {
					log(from, to, "first-read", null, null, 0, null);
				}

				if (firstRead) {
					foundSender = true;
					status = "OK";
					captcha = "_FIRST_";
				}
			}

			if (!foundSender) {
				// Only reached when nothing above decided; an alias found from headers is kept,
				// otherwise the alias comes from a _USE_TO_ or _USE_RTO_ rule.
				RuleDef rd = findRule(mail);
				foundSender = rd.foundSender;
				toAddr = rd.toAddr;
				fromDomainPart = rd.fromDomainPart;
				status = rd.status;
				captcha = rd.captcha;
				date = rd.date;
				sendMail = rd.sendMail;
				isSpam = rd.isSpam;
				if (!isAlias) {
					isAlias = rd.isAlias;
					aliasAddr = rd.aliasAddr;
				}
				dontSendAutoReply = rd.dontSendAutoReply;
				nbMail = rd.nbMail;
				domainFound = rd.domainFound;
				savedInDatabase = rd.savedInDatabase;
				requiredName = rd.requiredName;
				foundBadName = rd.foundBadName;
				useName = rd.useName;
				bolckingPluginName = rd.pluginName;
			}

			// forwarded message: accepted unless denied
			try {
				// A forwarded message is accepted unless a rule already denied it: an existing OK
				// keeps its captcha, anything else becomes OK with _FWD_; without a JMS message
				// the lookup throws and is ignored.
				String fwdUser = jmsMessage.getStringProperty("forward-user");
				if (fwdUser != null) {
					foundSender = true;
					if (!"KO".equals(status)) {
						if (!"OK".equals(status)) {
							captcha = "_FWD_";
						}
						status = "OK";
					}
				}
			} catch (Exception ignore) {
			}

			// A denying stored rule gets its LAST_SENT and NB_MAIL counters updated; a bad-name
			// result is skipped because its KO was derived, not read from one row.
			if (foundSender && "KO".equals(status) && !testProcess && !foundBadName) {
				// update sender status
				PreparedStatement psBadName = sqlConn
						.prepareStatement("update AS_SENDER set LAST_SENT=?,NB_MAIL=? where FROM_ADDR=? and TO_ADDR=?");
				psBadName.setLong(1, time);
				psBadName.setInt(2, nbMail + 1);
				psBadName.setString(3, from);
				psBadName.setString(4, to);
				psBadName.executeUpdate();
				psBadName.close();
			}

			if (!firstRead) {
				// A bounce matching no rule is accepted unless the per-user 'mailer-daemon'
				// property is exactly "false", and never triggers an auto-reply.
				if (!foundSender && AntispamUtil.isMailerDaemon(from)) {
					dontSendAutoReply = true;
					foundSender = true;
					boolean sendMailerDaemon = true;
					String smd = null;

					try {
						smd = util.getProperty("mailer-daemon", user, true);
						if ("false".equals(smd)) {
							sendMailerDaemon = false;
						}
					} catch (Exception ignore) {
					} // mailer-daemon allowed

					status = (sendMailerDaemon ? "OK" : "KO");
					captcha = "_MAILER_DAEMON_";
					if (userMailerDaemon) {
						captcha = "_USER_MAILER_DAEMON_";
					}

					if (debug) {
						log(from, to, "mailer-daemon", (sendMailerDaemon ? "send" : "stop")
								+ " using " + (smd == null ? "default behavior" : "property"), null, 0,
								null);
					}
				}

				// A sender without '@', such as the empty string used when From is missing, is
				// denied and a '*' rule with captcha _MD_ is inserted so findRule denies it
				// directly next time; a duplicate insert is reported and ignored.
				if (!"OK".equals(status) && from.indexOf('@') == -1) {
					status = "KO";
					captcha = "_BAD_ADDR_";
					foundSender = true;
					if (!testProcess) {
						try {
							PreparedStatement psBadAddr = sqlConn.prepareStatement(
									"insert into AS_SENDER (FROM_ADDR,TO_ADDR,STATUS,CAPTCHA,CDATE,"
											+ "NB_MAIL,FROM_NAME,USE_NAME) values(?,'*','KO','_MD_',?,0,'','0')");
							psBadAddr.setString(1, StringUtility.truncate(from, 64));
							psBadAddr.setLong(2, time);
							psBadAddr.executeUpdate();
							psBadAddr.close();
						} catch (SQLException sqle) {
							System.err.println("Ignored SQL error (from=" + from + ") : " + sqle.getMessage());
						}
						if (debug) {
							log(from, to, "invalid-address", from, null, 0, null);
						}
					}
				}
			}

			String useHeader = null;
			String statusHeader = null;

			// ignore check-header if sender found (except ends-with or KO and
			// no name use-name)
			if (!foundSender || !"OK".equals(status)) {
				boolean log = "true".equals(util.getProperty("log-special-filter", user, true));

				PreparedStatement psAccept = sqlConn
						.prepareStatement("select NAME,HEADER,VALUE,HOW,STATUS from AS_SENDER_ACCEPT");
				ResultSet rs = psAccept.executeQuery();
				HashMap<String, ArrayList<String>> map = mail.getAllHeadersIgnoreCase();
				// Without headers there is nothing to match, so the whole special-filter search is
				// skipped.
				if (map != null) {
					acceptRules: do {
						if (rs.next()) {
							String raname = rs.getString(1);
							String header = rs.getString(2).trim().toLowerCase();
							String value = rs.getString(3);
							int how = rs.getInt(4);
							statusHeader = rs.getString(5);

							ArrayList<String> l = null;
							if (testProcess) {
								testMessage.append(nl).append("INFO: ").append(
										"trying special-filter rule '" + raname + "' using header=[" + header
												+ "]");
							}
							if (log) {
								swlog.info("trying special-filter rule '" + raname + "' using header=["
										+ header + "]");
							}
							// Inside this do-while(true), continue re-tests the constant condition
							// and so moves on to the next row.
							if ((l = map.get(header)) == null) {
								// header not found in mail
								if (testProcess) {
									testMessage.append(nl).append("INFO: ").append(
											"header [" + header + "] not found in mail - skipped");
								}
								if (log) {
									swlog.info("header [" + header + "] not found in mail - skipped");
								}
								continue;
							}

							boolean testHeaderValue = false;
							ArrayList<String> hd = null;
							// A value starting with $ names a second header whose values are
							// compared with the first header's values, e.g. HEADER to, VALUE
							// $delivered-to, HOW 5 matches when some Delivered-To equals some To:
							// value.
							if (value.startsWith("$")) { // exchange value by another
								hd = map.get(value.substring(1).toLowerCase());
								if (hd == null) {
									if (testProcess) {
										testMessage.append(nl).append("INFO: ").append(
												"no header [" + value + "] found in mail - skipped");
									}
									if (log) {
										swlog.info("no header [" + value + "] found in mail - skipped");
									}
									continue; // header not found in mail
								}
								testHeaderValue = true;
							}

							// Each value of the rule's header is tried in turn; the first match
							// breaks out of both the header loop and the row loop through the
							// acceptRules label.
							for (int i = 0; i < l.size(); i++) {
								String s = l.get(i);
								if (testProcess) {
									testMessage.append(nl).append("INFO: ").append(
											"trying match-header (" + AntispamUtil.rulesText[how]
													+ ") : value=[" + value + "] on [" + s + "]");
								}
								if (log) {
									swlog.info("trying match-header (" + AntispamUtil.rulesText[how]
											+ ") : value=[" + value + "] on [" + s + "]");
								}
								if (testHeaderValue && hd != null) {
									for (int j = 0; j < hd.size(); j++) {
										if (matchHeader(how, hd.get(j), s)) { // match header-value
											if (testProcess) {
												testMessage.append(nl).append("INFO: ").append(
														"header-value '" + hd.get(j) + "' matches ;-)");
											}
											if (log) {
												swlog.info("header-value '" + hd.get(j) + "' matches ;-)");
											}
											useHeader = raname;
											if (statusHeader == null) {
												statusHeader = "OK";
											}
											break acceptRules;
										} else {
											if (testProcess) {
												testMessage.append(nl).append("INFO: ").append(
														"header-value '" + hd.get(j) + "' doesn't match...");
											}
											if (log) {
												swlog.info("header-value '" + hd.get(j)
														+ "' doesn't match...");
											}
										}
									}
								} else if (matchHeader(how, value, s)) { // match
																			// header
									if (testProcess) {
										testMessage.append(nl).append("INFO: ").append("header matches ;-)");
									}
									if (log) {
										swlog.info("header matches ;-)");
									}
									useHeader = raname;
									if (statusHeader == null) {
										statusHeader = "OK";
									}
									break acceptRules;
								} else {
									if (testProcess) {
										testMessage.append(nl).append("INFO: ").append("doesn't match...");
									}
									if (log) {
										swlog.info("doesn't match...");
									}
								}
							}
						} else {
							break acceptRules;
						}
					} while (true);
				} else {
					if (testProcess) {
						testMessage.append(nl).append("INFO: ").append(
								"no header found in mail - special-filter search skipped");
					}
					if (log) {
						swlog.info("no header found in mail - special-filter search skipped");
					}
				}
				rs.close();
				psAccept.close();
				if (useHeader != null) {
					foundSender = true;
					status = statusHeader;
					captcha = "_FROM_HEADER_";
				}
			}

			// In pass-through mode a sender still unknown is accepted without auto-reply instead
			// of being challenged.
			if (!foundSender && blockMode >= 10) { // pass thru mode
				foundSender = true;
				status = "OK";
				captcha = "_PASSTHRU_";
				dontSendAutoReply = true;
			}

			if (!foundSender) {
				log4j.debug("from=" + from + " to=" + to + " sender-not-found isAlias=" + isAlias);
				if (debug) {
					log(from, to, "sender-not-found", from, null, 0, null);
				}

				// Unknown sender: the mail counts as spam, a new row is stored with STATUS "1"
				// (neither OK nor KO), so a later mail from the same sender finds that row and is
				// held without a new challenge.
				isSpam = true;
				boolean sendRegistrationMail = true;

				boolean storeMailInDatabase = true;
				String newStatus = "1";
				// For aliases an existing row keyed on sender and alias decides: OK delivers
				// without storing, KO with a real code stays held, and KO with an internal marker
				// starting with '_' is held and challenged again.
				if (isAlias) {
					PreparedStatement psIsAlias = sqlConn
							.prepareStatement("select CAPTCHA,STATUS from AS_SENDER where FROM_ADDR=? and ALIAS=?");
					psIsAlias.setString(1, from);
					psIsAlias.setString(2, aliasAddr);
					ResultSet rs = psIsAlias.executeQuery();
					if (!rs.next()) {
						sendRegistrationMail = true;
					} else {
						captcha = rs.getString(1);
						String stat = rs.getString(2);
						sendRegistrationMail = false;
						if ("OK".equals(stat)) {
							newStatus = "OK";
							sendMail = true;
							storeMailInDatabase = false;
							isSpam = false;
						} else if ("KO".equals(stat)) {
							if (!captcha.startsWith("_")) {
								newStatus = "KO";
								sendMail = false;
								storeMailInDatabase = true;
								isSpam = true;
							} else {
								// (internal status) resend registration mail
								// for black-listed address
								sendMail = false;
								storeMailInDatabase = true;
								isSpam = true;
								sendRegistrationMail = true;
							}
						}
						if (debug) {
							log(from, to, "alias-found", "sender found as alias " + aliasAddr
									+ " - registration mail already sent (" + captcha + ") status=" + stat,
									null, 0, null);
						}
					}
					rs.close();
					psIsAlias.close();
				}

				if (sendRegistrationMail) {
					// A fresh code is generated only when a challenge will be sent; otherwise the
					// code read from the alias row is stored.
					captcha = textCreator.getText().toLowerCase();
				}

				if (!testProcess) {
					PreparedStatement psGreyList = sqlConn
							.prepareStatement("insert into AS_SENDER (FROM_ADDR,TO_ADDR,CDATE,STATUS,CAPTCHA,"
									+ "LAST_SENT,ALIAS,NB_CAPTCHA_SENT,NB_MAIL,FROM_NAME,USE_NAME)"
									+ " values(?,?,?,?,?,?,?,?,?,?,'0')");
					// The code is cut to 10 characters and names and addresses to 64, matching the
					// column sizes.
					psGreyList.setString(1, StringUtility.truncate(from, 64));

					if (globalManagement) {
						psGreyList.setString(2, "*");
					} else {
						psGreyList.setString(2, StringUtility.truncate(to, 64));
					}

					psGreyList.setLong(3, time); // cdate
					psGreyList.setString(4, newStatus); // status
					psGreyList.setString(5, StringUtility.truncate(captcha, 10));
					psGreyList.setLong(6, time); // last sent
					psGreyList.setString(7, (isAlias ? aliasAddr : "0"));
					psGreyList.setInt(8, 1);
					psGreyList.setInt(9, 1);
					psGreyList.setString(10, StringUtility.truncate(fromName, 64).toLowerCase());

					try {
						psGreyList.executeUpdate();
						swlog
								.info("new rule created in grey-list from=" + StringUtility.truncate(from, 64)
										+ " to=" + (globalManagement ? "*" : StringUtility.truncate(to, 64))
										+ " name='" + StringUtility.truncate(fromName, 64).toLowerCase()
										+ "' status=" + newStatus + " captcha=" + captcha);
					} catch (SQLException sqle) {
						// When the insert fails no challenge is sent, since its code could never
						// be matched against a stored row.
						sendRegistrationMail = false; // captcha not stored
					} // silently ignore error
					
					psGreyList.close();
				} else {
					// In test mode only the intended actions are reported; no mail is sent or
					// stored.
					if (sendRegistrationMail) {
						testMessage.append(nl).append("INFO: ").append("registration mail would be send");
					}
					sendRegistrationMail = false;
					storeMailInDatabase = false;
					testMessage.append(nl).append("INFO: ").append(
							"new rule would be created in grey-list from="
									+ StringUtility.truncate(from, 64) + " to="
									+ (globalManagement ? "*" : StringUtility.truncate(to, 64)) + " name='"
									+ StringUtility.truncate(fromName, 64).toLowerCase() + "' status="
									+ newStatus + " captcha=" + captcha);
				}

				if (sendRegistrationMail) {
					// Send captcha
					if (sendCaptcha > 0) {
						if (debug) {
							log(from, to, "send-registration", "captcha=" + captcha, null, 0, null);
						}

						// For an alias the challenge goes out from the alias address, and the pair
						// recipient/alias is recorded in AS_ALIASES, ignoring duplicates.
						String returnPath = to;
						if (isAlias) {
							returnPath = aliasAddr;
							if (!to.equals(returnPath)) {
								PreparedStatement ps = sqlConn.prepareStatement("insert into AS_ALIASES" + " values(?,?)");
								ps.setString(1, StringUtility.truncate(to, 64));
								ps.setString(2, StringUtility.truncate(returnPath, 64));
								try {
									ps.executeUpdate();
								} catch (SQLException ignore) {
								}
								ps.close();
							}
						}

						String lang = "";

						// Language recognition (not in the personal edition) picks among the
						// user's registration message languages plus the system ones not already
						// listed; any failure leaves lang empty and the default message is used.
						if (!Sp4mwarsManager.getInstance().isPersonalEdition()) {
							try {
								String ul = util.getProperty("language-recognition", user, true);
								boolean languageRecognition = "true".equals(ul);

								if (languageRecognition) {
									ArrayList<String> languages = new ArrayList<String>();
									PreparedStatement psl = sqlConn.prepareStatement("select MSG_LANG from"
											+ " AS_REGISTRATION_MSG where USER_NAME=? and TYPE=?");
									psl.setString(1, user);
									psl.setString(2, "1");
									ResultSet rsl = psl.executeQuery();
									while (rsl.next()) {
										String lng = rsl.getString(1);
										if (lng.length() > 0) {
											languages.add(lng);
										}
									}
									rsl.close();
									psl.close();

									// add system languages
									String[] sys = DefaultMessages.getSystemLanguages();
									for (int i = 0; i < sys.length; i++) {
										boolean found = false;
										for (int j = 0; j < languages.size(); j++) {
											if (sys[i].equals(languages.get(j))) {
												found = true;
												break;
											}
										}
										if (!found) {
											languages.add(sys[i]);
										}
									}

									if (languages.size() != 0) {
										MailMessage mm = null;
										try {
											mm = new MailMessage(rfc822file, true, false);
											MailLocalization lm = new MailLocalization(languages);
											lang = lm.getMailLanguage(mm);
											logMess = "language=" + lang + " - available: " + languages;
											log4j.debug("from=" + from + " to=" + to + " - mail language="
													+ lang + " - available: " + languages);
										} catch (Exception ex) {
											log4j.error("from=" + from + " to=" + to + " language-error", ex);
											swlog.error("from=" + from + " to=" + to + " language-error : "
													+ ex.toString());
										} finally {
											// delete attachments created when loading mail
											if (mm != null) {
												mm.removeAttachments();
											}
										}
									}
								}
							} catch (Exception ex) {
								swlog.error("from=" + from + " to=" + to + " language-error : "
										+ ex.toString());
							}
						}

						// test if "smtpAlias" property is set
						boolean smtpAlias = false;
						try {
							// An smtpAlias JMS property replaces the challenge's return address
							// and blanks the user name shown in it.
							String s = jmsMessage.getStringProperty("smtpAlias");
							if (s != null) {
								returnPath = s;
								userName = ""; // replaces user-name by nothing
								smtpAlias = true;
							}
						} catch (Exception ignore) {
						}
						log4j.debug("create registration mail : user=" + user + " userName=" + userName
								+ " from=" + from + " returnPath=" + returnPath + " lang=" + lang
								+ " smtpAlias=" + smtpAlias);

						// The challenge goes to Reply-To only when exactly one Reply-To address is
						// present, otherwise to the From address.
						String replyTo = from;
						if (mail.getReplyTo() != null && mail.getReplyTo().length == 1) {
							replyTo = AntispamUtil.getEmailAddress(mail.getReplyTo()[0]);
						}
						MailMessage mm = util.getRegistrationMessage(user, userName, replyTo, returnPath,
								mail, time, captcha, sendCaptcha, lang, smtpAlias);

						sendMail(mm, from, to);
					} else {
						if (debug) {
							log(from, to, "no-send-registration", "captcha=" + captcha, null, 0, null);
						}
					}
				}

				// Block modes 1 and 2 still deliver mail from unknown senders after challenging
				// them; other modes store the envelope in AS_MAIL, the message id in AS_MAIL_REF
				// and the raw file under quarantine/<user>/<name>.
				if (blockMode == 1 || blockMode == 2) { // delivery-mode
					sendMail = true;
				} else if (storeMailInDatabase) {
					PreparedStatement psWriteMail = sqlConn
							.prepareStatement("insert into AS_MAIL values(?,?,?,?,?,?)");
					psWriteMail.setString(1, StringUtility.truncate(from, 64)); // from
					psWriteMail.setString(2, StringUtility.truncate(user, 64));
					psWriteMail.setString(3, StringUtility.truncate(to, 64)); // to
					psWriteMail.setString(4, StringUtility.truncate(mail.getName(), 64)); // name
					psWriteMail.setLong(5, time); // cdate

					// Prevent attachment string conversion
					MailMessage mm = MailMessage.cloneEnveloppe(mail);
					psWriteMail.setBytes(6, Serialization.getByteBuffer(mm));
					psWriteMail.executeUpdate();
					psWriteMail.close();

					if (mail.getMessageId() != null) {
						PreparedStatement psWriteRefMail = sqlConn
								.prepareStatement("insert into AS_MAIL_REF values(?,?,?,?,?,?,'0')");
						psWriteRefMail.setString(1, StringUtility.truncate(user, 64));
						psWriteRefMail.setString(2, StringUtility.truncate(to, 64)); // to
						psWriteRefMail.setString(3, mail.getMessageId());
						psWriteRefMail.setString(4, "");
						psWriteRefMail.setString(5, StringUtility.truncate(mail.getName(), 64));
						psWriteRefMail.setLong(6, time);
						psWriteRefMail.executeUpdate();
						psWriteRefMail.close();
					}

					// Save RFC822 object
					File dir = new File(quarantineDir, user);
					dir.mkdirs();
					File file = new File(dir, mail.getName());
					try {
						FileUtility.CopyFile(rfc822file, file);
						savedInDatabase = true;
					} catch (IOException e) {
						System.err.println(">>> quarantineDir=" + quarantineDir.getAbsolutePath());
						System.err.println(">>> user=" + user);
						System.err.println(">>> dir=" + dir.getAbsolutePath() + " exists="
								+ dir.exists());
						System.err.println(">>> name=" + mail.getName());
						System.err.println(">>> file=" + file.getAbsolutePath());
						log4j.error("", e);
						throw e;
					}
				}
			} else {
				log4j.debug("from=" + from + " to=" + to + " sender-found "
						+ (domainFound ? "domain " : "") + " toAddr=" + toAddr
						+ (isAlias ? " (alias)" : "") + (useHeader != null ? " useHeader=" + useHeader : "")
						+ " status=" + status + " captcha=" + captcha + " useName=" + useName
						+ (useName ? " fromName=[" + fromName + "]" : "") + " date="
						+ sdf.format(new Date(date)));
				if (debug) {
					log(from, to, "sender-found", ((domainFound ? "domain " : "") + " toAddr=" + toAddr
							+ (isAlias ? " (alias)" : "") + (useHeader != null ? " useHeader=" + useHeader
							: "") + " status=" + status + " captcha=" + captcha + " useName=" + useName
							+ (useName ? " fromName=[" + fromName + "]" : "") + " date=" + sdf.format(new Date(
							date))), null, 0, null);
				}

				// A known sender is delivered on OK; on KO mail is delivered only in block mode 2,
				// otherwise stored as black-listed exactly like held unknown mail.
				if ("OK".equals(status)) {
					sendMail = true;
					isSpam = false;
				} else if ("KO".equals(status)) {
					isSpam = true;
					if (blockMode == 2) { // save-mail mode
						// save mail
						sendMail = true;
					} else {
						// don't send mail here and save info in database
						sendMail = false;
						if (!testProcess) {
							PreparedStatement psWriteMail = sqlConn
									.prepareStatement("insert into AS_MAIL values(?,?,?,?,?,?)");
							psWriteMail.setString(1, StringUtility.truncate(from, 64)); // from
							psWriteMail.setString(2, StringUtility.truncate(user, 64));
							psWriteMail.setString(3, StringUtility.truncate(to, 64)); // to
							psWriteMail.setString(4, StringUtility.truncate(mail.getName(), 64)); // name
							psWriteMail.setLong(5, time); // cdate

							// Prevent attachment string conversion
							MailMessage mm = MailMessage.cloneEnveloppe(mail);
							psWriteMail.setBytes(6, Serialization.getByteBuffer(mm));
							psWriteMail.executeUpdate();
							psWriteMail.close();

							if (mail.getMessageId() != null) {
								PreparedStatement psWriteRefMail = sqlConn
										.prepareStatement("insert into AS_MAIL_REF values(?,?,?,?,?,?,'0')");
								psWriteRefMail.setString(1, StringUtility.truncate(user, 64));
								psWriteRefMail.setString(2, StringUtility.truncate(to, 64)); // to
								psWriteRefMail.setString(3, mail.getMessageId());
								psWriteRefMail.setString(4, "");
								psWriteRefMail.setString(5, StringUtility.truncate(mail.getName(), 64));
								psWriteRefMail.setLong(6, time);
								psWriteRefMail.executeUpdate();
								psWriteRefMail.close();
							}

							// Save RFC822 object
							File dir = new File(quarantineDir, user);
							dir.mkdirs();
							File file = new File(dir, mail.getName());
							FileUtility.CopyFile(rfc822file, file);
							savedInDatabase = true;
							if (debug) {
								log(from, to, "mail-saved", "blacked-listed", null, 0, null);
							}
						}
					}
				} else if (!to.equals(toAddr) && !"*".equals(toAddr)) {
					if (!testProcess) {
						try {
							// backup for investigation
							File popFile = File.createTempFile("pop", ".jmsg", backupDir);
							FileUtility.CopyFile(rfc822file, popFile);
							swlog.error("from '" + from + "' to '" + to + "' unknown rcpt mail saved in "
									+ popFile.getName());
						} catch (Exception ignore) {
						}
					} else {
						testMessage.append(nl).append("INFO: ").append(
								"from '" + from + "' to '" + to + "' unknown rcpt mail saved in popFile");
					}
				} else {
					isSpam = true;
					if (blockMode == 1 || blockMode == 2) { // delivery-mode
															// (always send)
						sendMail = true;
					} else {
						sendMail = false;

						if (!testProcess) {
							PreparedStatement psWriteMail = sqlConn
									.prepareStatement("insert into AS_MAIL values(?,?,?,?,?,?)");
							psWriteMail.setString(1, StringUtility.truncate(from, 64)); // from
							psWriteMail.setString(2, StringUtility.truncate(user, 64));
							psWriteMail.setString(3, StringUtility.truncate(to, 64)); // to
							psWriteMail.setString(4, StringUtility.truncate(mail.getName(), 64)); // name
							psWriteMail.setLong(5, time); // cdate

							// Prevent attachment string conversion
							MailMessage mm = MailMessage.cloneEnveloppe(mail);
							psWriteMail.setBytes(6, Serialization.getByteBuffer(mm));
							psWriteMail.executeUpdate();
							psWriteMail.close();

							if (mail.getMessageId() != null) {
								PreparedStatement psWriteRefMail = sqlConn
										.prepareStatement("insert into AS_MAIL_REF values(?,?,?,?,?,?,'0')");
								psWriteRefMail.setString(1, StringUtility.truncate(user, 64));
								psWriteRefMail.setString(2, StringUtility.truncate(to, 64)); // to
								psWriteRefMail.setString(3, mail.getMessageId());
								psWriteRefMail.setString(4, "");
								psWriteRefMail.setString(5, StringUtility.truncate(mail.getName(), 64));
								psWriteRefMail.setLong(6, time);
								psWriteRefMail.executeUpdate();
								psWriteRefMail.close();
							}

							// Save RFC822 object
							File dir = new File(quarantineDir, user);
							dir.mkdirs();
							File file = new File(dir, mail.getName());
							FileUtility.CopyFile(rfc822file, file);

							savedInDatabase = true;
							if (debug) {
								log(from, to, "mail-saved", "grey-listed", null, 0, null);
							}
						}
					}
				}
			}

			if (sendMail) {
				if (mail.getMessageId() != null && deliverLocal) { // store
																	// message-id
																	// only
					String mailUserName = email;
					int at = mailUserName.indexOf('@');
					if (at != -1) {
						mailUserName = mailUserName.substring(0, at);
					}
					File userDirectory = new File(SMTPMessage.getConfigurationManager().getMailDirectory()
							+ File.separator + "users" + File.separator + mailUserName);
					userDirectory.mkdirs();
					File popFile = File.createTempFile("pop", ".jmsg", userDirectory);

					PreparedStatement psWriteRefMail = sqlConn
							.prepareStatement("insert into AS_MAIL_REF values(?,?,?,?,?,?,'0')");
					psWriteRefMail.setString(1, StringUtility.truncate(user, 64));
					psWriteRefMail.setString(2, StringUtility.truncate(to, 64)); // to
					psWriteRefMail.setString(3, mail.getMessageId());
					psWriteRefMail.setString(4, popFile.getName());
					psWriteRefMail.setString(5, "");
					psWriteRefMail.setLong(6, time);
					psWriteRefMail.executeUpdate();
					psWriteRefMail.close();
					mail.setPopFile(popFile);
				}

				// send auto-reply mail
				if (!isSpam && !dontSendAutoReply && autoReply) {
					boolean sendAutoReply = true;
					if (isAlias) {
						PreparedStatement ps = sqlConn
								.prepareStatement("select ALIAS from AS_USERALIAS where USER_NAME=?");
						ps.setString(1, user);
						ResultSet rs = ps.executeQuery();
						sendAutoReply = false;

						String addr = AntispamUtil.getEmailAddress(aliasAddr);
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

					if (to.equals(from)) {
						sendAutoReply = false;
					}

					if (sendAutoReply) {
						try {
							long end = 0;
							PreparedStatement ps = sqlConn
									.prepareStatement("select END_DATE from AS_VACATION_MSG where USER_NAME=?");
							ps.setString(1, user);
							ResultSet rs = ps.executeQuery();
							if (rs.next()) {
								end = rs.getLong(1);
							}
							rs.close();
							ps.close();

							// check vacation
							boolean sendVacation = false;
							// While END_DATE is ahead, each sender gets at most one reply per 24
							// hours tracked in AS_VACATION, e.g. a last reply 30 hours ago is
							// renewed and one 2 hours ago is skipped; once END_DATE passes,
							// auto-reply is switched off and the tracking rows removed.
							if (end > 0 && end > time) { // vacation message
								// 24 * 3600000 is 86,400,000 milliseconds, one day before this
								// message's time.
								long yesterday = time - 24 * 3600000;
								ps = sqlConn
										.prepareStatement("select CDATE from AS_VACATION where USER_NAME=? and FROM_ADDR=?");
								ps.setString(1, to);
								ps.setString(2, from);
								rs = ps.executeQuery();
								if (!rs.next()) { // new vacation
									rs.close();
									ps.close();
									ps = sqlConn.prepareStatement("insert into AS_VACATION values(?,?,?)");
									ps.setString(1, StringUtility.truncate(to, 64));
									ps.setString(2, StringUtility.truncate(from, 64));
									ps.setLong(3, time);
									ps.executeUpdate();
									ps.close();
									sendVacation = true; // send vacation
								} else {
									long lastSent = rs.getLong(1);
									rs.close();
									ps.close();

									if (lastSent < yesterday) { // never send auto
																// reply in 24
																// hours
										ps = sqlConn
												.prepareStatement("update AS_VACATION set CDATE=? where USER_NAME=? and FROM_ADDR=?");
										ps.setLong(1, time);
										ps.setString(2, to);
										ps.setString(3, from);
										ps.executeUpdate();
										ps.close();
										sendVacation = true; // re-send vacation
									}
								}
							} else if (end > 0 && end <= time) {
								// reset user parameter if end date has come
								ps = sqlConn
										.prepareStatement("update MAIL_USERS set AUTO_REPLY='0' where USER_NAME=?");
								ps.setString(1, user);
								ps.executeUpdate();
								ps.close();

								ps = sqlConn
										.prepareStatement("delete from AS_VACATION where USER_NAME=?");
								ps.setString(1, to);
								ps.executeUpdate();
								ps.close();
								log4j.debug("removing auto-reply for user " + user);
							}

							if (sendVacation) {
								String reply = to;
								if (isAlias) {
									reply = aliasAddr;
								}
								MailMessage vacation = util.getVacationMail(user, userName, from, to, isAlias,
										aliasAddr, end, mail, time);
								if (debug) {
									log(from, to, "vacation", "from=" + reply + " to=" + from, vacation, 0,
											null);
								}
								sendMail(vacation, from, to);
								log4j.debug("sending auto-reply mail from '" + vacation.getFromAddress()
										+ "' to '" + vacation.getTo()[0] + "'");
							}
						} catch (Throwable t) {
							log4j.error("", t);
						}
					}
				}

				// activate plugins if registered
				if (plugins.size() > 0) {
					// Each plugin receives the raw file and the JMS properties; a
					// SecurityException marks the mail blocked and stops the loop, while any other
					// failure is logged and the next plugin runs.
					Properties p = getMessageProperties(jmsMessage);
					for (int i = 0; i < plugins.size(); i++) {
						try {
							plugins.get(i).process(rfc822file, p); // a plugin blocks
																	// the message by
																	// throwing a
																	// SecurityException
						} catch (SecurityException se) {
							mailBlockedByPlugin = true;
							bolckingPluginName = plugins.get(i).getName();
							bolckingPluginReason = se.getMessage();
							status = "KO";
							captcha = "_PLUGIN_BLOCKED_";
							log4j.error("in plugin " + i + " (" + plugins.get(i).getClass().getName() + ") : "
									+ bolckingPluginReason);
							break;
						} catch (Throwable t) {
							log4j.error("in plugin " + i + " (" + plugins.get(i).getClass().getName() + ")", t);
						}
					}
				}

				if (!mailBlockedByPlugin) {
					if (debug) {
						log(from, to, "fwd-mail", "local=" + (deliverLocal ? email : null)
								+ (remoteAddress != null ? " remote=" + remoteAddress : ""), null, 0, null);
					}

					if (!testProcess) {
						// Delivers locally when deliverLocal is set and also to the forward
						// address when one exists.
						util.forwardMail(rfc822file, from, (deliverLocal ? email : null), remoteAddress, mail);
					}

					// reInjectMail
					try {
						// In wmMode the mail is also re-injected for the gateway's mailbox
						// address; failures there are ignored.
						String s = jmsMessage.getStringProperty("gatewayProperties/wmMode");
						if ("true".equals(s)) {
							String emailAddr = jmsMessage.getStringProperty("gatewayProperties/email");
							log4j.debug("reInjectMail " + rfc822file.getName() + " from '" + from
									+ "' to '" + emailAddr + "'");
							util.reInjectMail(rfc822file, from, emailAddr);
						}
					} catch (Exception ignore) {
					}

					if (!testProcess) {
						Sp4mwarsManager.getInstance().addOkMail(); // status
						Sp4mwarsManager.getInstance().addOkMail(user); // per-user
					}
				}
			} else {
				if (!testProcess) {
					Sp4mwarsManager.getInstance().addBlockedMail(); // status
					Sp4mwarsManager.getInstance().addBlockedMail(user);
				}
			}

			// Status line: KO reads deny, OK accept, anything else pending with the awaited code;
			// a real code (no leading '_') means registered when OK and timed-out when KO, and
			// markers map to readable reasons.
			String stat = "pending";
			if ("KO".equals(status)) {
				stat = "deny";
			} else if ("OK".equals(status)) {
				stat = "accept";
			}
			StringBuilder sb = new StringBuilder(stat);
			if (savedInDatabase) {
				sb.append(" (mail kept)");
			}
			if ("OK".equals(status) || "KO".equals(status)) {
				sb.append(" reason : ");
				if ("OK".equals(status) && !captcha.startsWith("_")) {
					sb.append("registered");
				} else if ("KO".equals(status) && !captcha.startsWith("_")) {
					sb.append("timed-out");
				} else {
					if ("_MD_".equals(captcha)) {
						sb.append("false address");
					} else if ("_BL_".equals(captcha)) {
						sb.append("manually black-listed");
					} else if ("_WL_".equals(captcha)) {
						sb.append("manually white-listed");
					} else if ("_ADD_".equals(captcha)) {
						sb.append("manually white-listed");
					} else if ("_SMTP_".equals(captcha)) {
						sb.append("smtp white-listed");
					} else if ("_SW_MSG_".equals(captcha)) {
						sb.append("SpamWars message");
					} else if ("_NO_LICENSE_".equals(captcha)) {
						sb.append("no license");
					} else if ("_PASSTHRU_".equals(captcha)) {
						sb.append("paused");
					} else if ("_FIRST_".equals(captcha)) {
						sb.append("mailbox first read");
					} else if ("_ADMIN_".equals(captcha)) {
						sb.append("spamwars admin");
					} else if ("_SW_REGISTER_".equals(captcha)) {
						sb.append("spamwars registration request");
					} else if ("_USE_TO_".equals(captcha)) {
						sb.append("'To:' rule");
					} else if ("_USE_RTO_".equals(captcha)) {
						sb.append("'Reply-To:' rule");
					} else if (captcha.startsWith("_PLUGIN")) {
						sb.append("plugin");
						if (bolckingPluginName != null) {
							sb.append(" '").append(bolckingPluginName).append("'");
						}
					} else if ("_FROM_HEADER_".equals(captcha)) {
						sb.append("header rule '").append(useHeader).append("'");
					} else if ("_BAD_NAME_".equals(captcha)) {
						sb.append("bad name");
					} else if ("_MAILER_DAEMON_".equals(captcha)) {
						sb.append("mailer daemon");
					} else if ("_USER_MAILER_DAEMON_".equals(captcha)) {
						sb.append("user mail mailer-daemon reply");
					} else if ("_BAD_ADDR_".equals(captcha)) {
						sb.append("bad address");
					} else if ("_STARTS_WITH_".equals(captcha)) {
						// The stored pattern is printed without its '*': news* reads "starts with
						// 'news'" and *.example.org reads "ends with '.example.org'".
						sb.append("starts with '").append(
								fromDomainPart.substring(0, fromDomainPart.length() - 1)).append("'");
					} else if ("_ENDS_WITH_".equals(captcha)) {
						sb.append("ends with '").append(fromDomainPart.substring(1)).append("'");
					} else if ("_FWD_".equals(captcha)) {
						sb.append("message forwarded");
					} else if ("_PLUGIN_BLOCKED_".equals(captcha)) {
						sb.append("blocked by plugin " + bolckingPluginName + " (" + bolckingPluginReason
								+ ")");
					} else {
						sb.append(captcha);
					}
					if (useName) {
						sb.append(" (sent name '").append(fromName).append("' - required '").append(
								requiredName).append("')");
					}
				}
				if (date > 0) {
					sb.append(" at ").append(sdf.format(new Date(date)));
				}
			} else {
				sb.append(" waiting for code '").append(captcha).append("'");
			}

			if (logMess != null) {
				sb.append(" - ").append(logMess);
			}

			// Under global management the rule's recipient is '*', so the log shows that;
			// no-license and plugin-blocked results are logged as warnings.
			String realTo = (globalManagement ? "*" : to);
			if (!"_NO_LICENSE_".equals(captcha) && !"_PLUGIN_BLOCKED_".equals(captcha)) {
				swlog.info("from=" + from + " to=" + realTo + " status : " + sb.toString());
				if (testProcess) {
					testMessage.append(nl).append("INFO: ").append(
							"from=" + from + " to=" + realTo + " status : " + sb.toString());
				}
			} else {
				swlog.warn("from=" + from + " to=" + realTo + " status : " + sb.toString());
				if (testProcess) {
					testMessage.append(nl).append("WARN: ").append(
							"from=" + from + " to=" + realTo + " status : " + sb.toString());
				}
			}
		} catch (Exception e) {
			// Errors inside the pipeline are logged with a mail dump and the spool file is backed
			// up, or reported as an ERROR trace line in test mode.
			log(from, to, "general-error", "FORCE", mail, 1, e);
			swlog.error("from '" + from + "' to '" + to + "' general-error", e);
			if (!testProcess) {
				// backup for investigation
				File popFile;
				try {
					popFile = File.createTempFile("pop", ".jmsg", backupDir);
					FileUtility.CopyFile(rfc822file, popFile);
				} catch (Exception ignore) {
				}
			} else {
				testMessage.append(nl).append("ERROR: ").append(
						"from '" + from + "' to '" + to + "' general-error: " + e.toString());
			}
		}
	}

	// Lookup order, first match wins: registration confirmation, To and Reply-To rules, rules
	// plugins, sender+recipient with name, domain+recipient with name, sender+'*' with name, then
	// rules without name (sender+recipient, domain+recipient, wildcard+recipient, sender+'*',
	// domain+'*') and finally wildcard+'*'.
	private RuleDef findRule(MailMessage mail) throws Exception {
		RuleDef rd = new RuleDef();

		String from = "";
		String fromName = "";
		String fromDomain = "";
		if (mail.getFrom() != null) {
			from = AntispamUtil.getEmailAddress(mail.getFrom()[0]);
			fromName = AntispamUtil.getEmailName(mail.getFrom()[0]).trim().toLowerCase();
			int at = from.lastIndexOf('@');
			if (at != -1) {
				fromDomain = from.substring(at + 1);
			}
		}
		String to = mail.getRecipient();

		// Check special mails
		if (mail.getMD5Sum().equals(mail.getHeader("Register-SP4MWARS"))) {
			rd.foundSender = true;
			rd.status = "OK";
			rd.captcha = "_SW_REGISTER_";
		}

		// new user reply-to + keep pro user reply-to rule
		if (rd.status.length() == 0) {
			// _USE_TO_ rules store an address in FROM_ADDR that, when found in To (or Reply-To,
			// reported as _USE_RTO_), accepts the mail; each list is tried with the recipient
			// first and then with '*', and the matching header entry becomes the alias.
			if (mail.getTo() != null) {
				// find To: if rule set up to check To:
				PreparedStatement psReplyTo = sqlConn.prepareStatement("select CDATE from AS_SENDER "
						+ "where STATUS='OK' and CAPTCHA='_USE_TO_' and FROM_ADDR=? and TO_ADDR=?");
				for (int i = 0; i < mail.getTo().length; i++) {
					String mailTo = AntispamUtil.getEmailAddress(mail.getTo()[i]);
					psReplyTo.setString(1, mailTo);
					psReplyTo.setString(2, to);
					ResultSet rs = psReplyTo.executeQuery();
					if (rs.next()) {
						rd.foundSender = true;
						rd.status = "OK";
						rd.captcha = "_USE_TO_";
						rd.aliasAddr = mail.getTo()[i];
						rs.close();
						break;
					}
					rs.close();
				}
				if (!rd.foundSender) {
					for (int i = 0; i < mail.getTo().length; i++) {
						String mailTo = AntispamUtil.getEmailAddress(mail.getTo()[i]);
						psReplyTo.setString(1, mailTo);
						psReplyTo.setString(2, "*"); // find To: rule for any
														// domain
						ResultSet rs = psReplyTo.executeQuery();
						if (rs.next()) {
							rd.foundSender = true;
							rd.status = "OK";
							rd.captcha = "_USE_TO_";
							rd.aliasAddr = mail.getTo()[i];
							rs.close();
							break;
						}
						rs.close();
					}
				}

				if (!rd.foundSender && mail.getReplyTo() != null) {
					for (int i = 0; i < mail.getReplyTo().length; i++) {
						String mailTo = AntispamUtil.getEmailAddress(mail.getReplyTo()[i]);
						psReplyTo.setString(1, mailTo);
						psReplyTo.setString(2, to);
						ResultSet rs = psReplyTo.executeQuery();
						if (rs.next()) {
							rd.foundSender = true;
							rd.status = "OK";
							rd.captcha = "_USE_RTO_";
							rd.aliasAddr = mail.getReplyTo()[i];
							rs.close();
							break;
						}
						rs.close();
					}
					if (!rd.foundSender) {
						for (int i = 0; i < mail.getReplyTo().length; i++) {
							String mailTo = AntispamUtil.getEmailAddress(mail.getReplyTo()[i]);
							psReplyTo.setString(1, mailTo);
							psReplyTo.setString(2, "*"); // find To: rule for any
															// domain
							ResultSet rs = psReplyTo.executeQuery();
							if (rs.next()) {
								rd.foundSender = true;
								rd.status = "OK";
								rd.captcha = "_USE_RTO_";
								rd.aliasAddr = mail.getReplyTo()[i];
								rs.close();
								break;
							}
							rs.close();
						}
					}
				}
				psReplyTo.close();
			}
		}

		// try to find if rules-plugins activated
		if (!rd.foundSender) {
			// Status 1 accepts and 2 denies with captcha _PLUGIN.<name>_; any other value or an
			// exception moves on to the next plugin.
			Iterator<String> it = rulesPlugins.keySet().iterator();
			while (it.hasNext()) {
				String pluginName = it.next();
				log4j.debug("trying plugin " + pluginName);
				try {
					int pluginStatus = rulesPlugins.get(pluginName).getMailStatus(mail);
					log4j.debug(pluginName + " returns " + pluginStatus);
					if (pluginStatus == 1) {
						rd.foundSender = true;
						rd.status = "OK";
						rd.captcha = "_PLUGIN." + pluginName + "_";
						rd.pluginName = pluginName;
						log(from, to, "plugin", pluginName + " set status to OK", null, 0, null);
						break;
					} else if (pluginStatus == 2) {
						rd.foundSender = true;
						rd.status = "KO";
						rd.captcha = "_PLUGIN." + pluginName + "_";
						rd.pluginName = pluginName;
						log(from, to, "plugin", pluginName + " set status to KO", null, 0, null);
						break;
					}
				} catch (Exception ex) {
					log(from, to, "plugin", "error " + pluginName, null, 0, ex);
				}
			}
		}

		// for each rule: check rule-address+to+name exists
		// first rule wins
		if (!rd.foundSender) {
			// try with FROM_NAME
			PreparedStatement psRule1 = sqlConn.prepareStatement("select CDATE,STATUS,CAPTCHA,TO_ADDR,"
					+ "NB_MAIL,FROM_NAME from AS_SENDER where " + "FROM_ADDR=? and TO_ADDR=? and USE_NAME='1'");
			psRule1.setString(1, from);
			psRule1.setString(2, to);
			ResultSet rs = psRule1.executeQuery();
			boolean okRuleFound = false;
			StringBuilder ro = new StringBuilder();
			while (rs.next()) {
				rd.date = rs.getLong(1);
				rd.status = rs.getString(2);
				rd.captcha = rs.getString(3);
				rd.toAddr = rs.getString(4);
				rd.nbMail = rs.getInt(5);
				rd.requiredName = rs.getString(6);
				if ("OK".equals(rd.status) && fromName.equals(rd.requiredName)) {
					rd.foundSender = true;
					rd.useName = true;
					rd.sendMail = true;
					rd.isSpam = false;
					break;
				} else if ("OK".equals(rd.status) && !fromName.equals(rd.requiredName)) {
					okRuleFound = true;
					if (ro.length() > 0) {
						ro.append(",");
					}
					ro.append(rd.requiredName);
				} else if ("KO".equals(rd.status) && fromName.equals(rd.requiredName)) {
					rd.foundSender = true;
					rd.useName = true;
					rd.isSpam = true;
					if (rd.blockMode == 2) { // save-mail mode
						// save mail
						rd.sendMail = true;
					} else {
						rd.sendMail = false;
					}
					break;
				}
			}
			rs.close();
			psRule1.close();

			if (okRuleFound && !rd.foundSender) {
				// rules exist but from header name is not in them
				rd.requiredName = ro.toString();
				rd.foundSender = true;
				rd.useName = true;
				rd.status = "KO";
				rd.captcha = "_BAD_NAME_";
				rd.foundBadName = true;
				if (debug) {
					log(from, to, "invalid-name", "[" + fromName + "] - required [" + rd.requiredName + "]",
							null, 0, null);
				}
				rd.isSpam = true;
				if (rd.blockMode == 2) { // save-mail mode
					// save mail
					rd.sendMail = true;
				} else {
					rd.sendMail = false;
				}
			}
		}

		// rule on domain with name
		// first rule wins
		if (!rd.foundSender) {
			// Same name logic for rules keyed on the sender's domain; these rows carry no captcha
			// or TO_ADDR, and domainFound is set.
			PreparedStatement psRule2 = sqlConn.prepareStatement("select CDATE,STATUS,NB_MAIL,FROM_NAME from AS_SENDER where "
					+ "FROM_ADDR=? and TO_ADDR=? and USE_NAME='1'");
			psRule2.setString(1, fromDomain);
			psRule2.setString(2, to);
			ResultSet rs = psRule2.executeQuery();
			boolean okRuleFound = false;
			StringBuilder ro = new StringBuilder();
			while (rs.next()) {
				rd.date = rs.getLong(1);
				rd.status = rs.getString(2);
				rd.nbMail = rs.getInt(3);
				rd.requiredName = rs.getString(4);
				rd.domainFound = true;

				if ("OK".equals(rd.status) && fromName.equals(rd.requiredName)) {
					rd.foundSender = true;
					rd.useName = true;
					rd.sendMail = true;
					rd.isSpam = false;
					break;
				} else if ("OK".equals(rd.status) && !fromName.equals(rd.requiredName)) {
					okRuleFound = true;
					if (ro.length() > 0) {
						ro.append(",");
					}
					ro.append(rd.requiredName);
				} else if ("KO".equals(rd.status) && fromName.equals(rd.requiredName)) {
					rd.foundSender = true;
					rd.useName = true;
					rd.isSpam = true;
					if (rd.blockMode == 2) { // save-mail mode
						// save mail
						rd.sendMail = true;
					} else {
						rd.sendMail = false;
					}
					break;
				}
			}
			rs.close();
			psRule2.close();

			if (okRuleFound && !rd.foundSender) {
				// rules exist but from header name is not in them
				rd.requiredName = ro.toString();
				rd.foundSender = true;
				rd.useName = true;
				rd.status = "KO";
				rd.captcha = "_BAD_NAME_";
				rd.foundBadName = true;
				if (debug) {
					log(from, to, "invalid-name", "[" + fromName + "] - required [" + rd.requiredName + "]",
							null, 0, null);
				}
				rd.isSpam = true;
				if (rd.blockMode == 2) { // save-mail mode
					// save mail
					rd.sendMail = true;
				} else {
					rd.sendMail = false;
				}
			}
		}

		// find rule with name for any domain
		if (!rd.foundSender) {
			// try with FROM_NAME
			PreparedStatement psRule3 = sqlConn.prepareStatement("select CDATE,STATUS,CAPTCHA,TO_ADDR,"
					+ "NB_MAIL,FROM_NAME from AS_SENDER where " + "FROM_ADDR=? and TO_ADDR='*' and USE_NAME='1'");
			psRule3.setString(1, from);
			ResultSet rs = psRule3.executeQuery();
			boolean okRuleFound = false;
			StringBuilder ro = new StringBuilder();
			while (rs.next()) {
				rd.date = rs.getLong(1);
				rd.status = rs.getString(2);
				rd.captcha = rs.getString(3);
				rd.toAddr = rs.getString(4);
				rd.nbMail = rs.getInt(5);
				rd.requiredName = rs.getString(6);
				if ("OK".equals(rd.status) && fromName.equals(rd.requiredName)) {
					rd.foundSender = true;
					rd.useName = true;
					rd.sendMail = true;
					rd.isSpam = false;
					break;
				} else if ("OK".equals(rd.status) && !fromName.equals(rd.requiredName)) {
					okRuleFound = true;
					if (ro.length() > 0) {
						ro.append(",");
					}
					ro.append(rd.requiredName);
				} else if ("KO".equals(rd.status) && fromName.equals(rd.requiredName)) {
					rd.foundSender = true;
					rd.useName = true;
					rd.isSpam = true;
					if (rd.blockMode == 2) { // delivery-mode
						// save mail
						rd.sendMail = true;
					} else {
						rd.sendMail = false;
					}
					break;
				}
			}
			rs.close();
			psRule3.close();

			if (okRuleFound && !rd.foundSender) {
				// rules exist but from header name is not in them
				rd.requiredName = ro.toString();
				rd.foundSender = true;
				rd.useName = true;
				rd.status = "KO";
				rd.captcha = "_BAD_NAME_";
				rd.foundBadName = true;
				if (debug) {
					log(from, to, "invalid-name", "[" + fromName + "] - required [" + rd.requiredName + "]",
							null, 0, null);
				}
				rd.isSpam = true;
				if (rd.blockMode == 2) { // delivery-mode
					// save mail
					rd.sendMail = true;
				} else {
					rd.sendMail = false;
				}
			}
		}

		// No name
		if (!rd.foundSender) {
			PreparedStatement psRule5 = sqlConn.prepareStatement("select CDATE,STATUS,CAPTCHA,TO_ADDR,NB_MAIL"
					+ " from AS_SENDER where FROM_ADDR=? and TO_ADDR=? and USE_NAME='0'");
			psRule5.setString(1, from);
			psRule5.setString(2, to);
			ResultSet rs = psRule5.executeQuery();
			// An exact sender+recipient rule without name sets only status and captcha;
			// processMessage decides delivery from that status.
			if (rs.next()) { // found sender
				rd.foundSender = true;
				rd.date = rs.getLong(1);
				rd.status = rs.getString(2);
				rd.captcha = rs.getString(3);
				rd.toAddr = rs.getString(4);
				rd.nbMail = rs.getInt(5);
				rs.close();
				psRule5.close();
			} else {
				rs.close();
				psRule5.close();
				PreparedStatement psRule6 = sqlConn.prepareStatement("select CDATE,STATUS,NB_MAIL"
						+ " from AS_SENDER where FROM_ADDR=? and TO_ADDR=? and USE_NAME='0'");
				psRule6.setString(1, fromDomain);
				psRule6.setString(2, to);
				rs = psRule6.executeQuery();
				if (!rs.next()) { // try domain
					rs.close();
					psRule6.close();

					// Try with * domain rule
					PreparedStatement psRule22 = sqlConn
							.prepareStatement("select FROM_ADDR,CDATE,STATUS,NB_MAIL,FROM_NAME from AS_SENDER where"
									+ " (FROM_ADDR like '*%' or FROM_ADDR like '%*') and TO_ADDR=?");
					psRule22.setString(1, to);
					rs = psRule22.executeQuery();
					while (rs.next()) {
						rd.fromDomainPart = rs.getString(1);
						boolean ruleApplies = false;
						int type = 0;
						if (rd.fromDomainPart.startsWith("*")
								&& from.endsWith(rd.fromDomainPart.substring(1))) {
							ruleApplies = true;
							type = 1; // *.zzz.fr
						} else if (rd.fromDomainPart.endsWith("*")
								&& from.startsWith(rd.fromDomainPart.substring(0, rd.fromDomainPart.length() - 1))) {
							ruleApplies = true;
							type = 2; // xxx.*
						}
						if (ruleApplies) {
							rd.date = rs.getLong(2);
							rd.status = rs.getString(3);
							rd.nbMail = rs.getInt(4);
							rd.requiredName = rs.getString(5);
							rd.foundSender = true;

							rd.captcha = type == 2 ? "_STARTS_WITH_" : "_ENDS_WITH_";

							if ("OK".equals(rd.status) && fromName.equals(rd.requiredName)) {
								rd.sendMail = true;
								rd.isSpam = false;
							} else {
								rd.isSpam = true;
								if (rd.blockMode == 2) { // save-mail mode
									// save mail
									rd.sendMail = true;
								} else {
									rd.sendMail = false;
								}
							}
							break;
						}
					}
					rs.close();
					psRule22.close();

					if (!rd.foundSender) {
						// find rule for any domain
						PreparedStatement psRule7 = sqlConn.prepareStatement("select CDATE,STATUS,CAPTCHA,TO_ADDR,"
								+ "NB_MAIL from AS_SENDER where FROM_ADDR=? and TO_ADDR='*' and USE_NAME='0'");
						psRule7.setString(1, from);
						rs = psRule7.executeQuery();
						if (rs.next()) { // found sender
							rd.foundSender = true;
							rd.date = rs.getLong(1);
							rd.status = rs.getString(2);
							rd.captcha = rs.getString(3);
							rd.toAddr = rs.getString(4);
							rd.nbMail = rs.getInt(5);
							rs.close();
						} else {
							rs.close();
							PreparedStatement psRule8 = sqlConn.prepareStatement("select CDATE,STATUS,NB_MAIL"
									+ " from AS_SENDER where FROM_ADDR=? and TO_ADDR='*' and USE_NAME='0'");
							psRule8.setString(1, fromDomain);
							rs = psRule8.executeQuery();
							// A domain rule for '*' sets sendMail and isSpam from its status like
							// the domain+recipient case.
							if (rs.next()) { // try domain
								rd.foundSender = true;
								rd.date = rs.getLong(1);
								rd.status = rs.getString(2);
								rd.nbMail = rs.getInt(3);
								rd.domainFound = true;
								if ("OK".equals(rd.status)) {
									rd.sendMail = true;
									rd.isSpam = false;
								} else if ("KO".equals(rd.status)) {
									rd.isSpam = true;
									if (rd.blockMode == 2) { // delivery-mode
										// save mail
										rd.sendMail = true;
									} else {
										rd.sendMail = false;
									}
								}
							}
							rs.close();
							psRule8.close();
						}
						psRule7.close();
					}
				} else {
					rd.foundSender = true;
					rd.date = rs.getLong(1);
					rd.status = rs.getString(2);
					rd.nbMail = rs.getInt(3);
					rd.domainFound = true;
					if ("OK".equals(rd.status)) {
						rd.sendMail = true;
						rd.isSpam = false;
					} else if ("KO".equals(rd.status)) {
						rd.isSpam = true;
						if (rd.blockMode == 2) { // delivery-mode
							// save mail
							rd.sendMail = true;
						} else {
							rd.sendMail = false;
						}
					}
					rs.close();
					psRule6.close();
				}
			}
		}

		// Last resort: wildcard patterns for '*'; unlike the recipient-specific wildcard stage, OK
		// here accepts whatever the From name.
		if (!rd.foundSender) {
			// Try with 'any' domain
			PreparedStatement psRule23 = sqlConn
					.prepareStatement("select FROM_ADDR,CDATE,STATUS,NB_MAIL,FROM_NAME from AS_SENDER where"
							+ " (FROM_ADDR like '*%' or FROM_ADDR like '%*') and TO_ADDR='*'");
			ResultSet rs = psRule23.executeQuery();
			while (rs.next()) {
				rd.fromDomainPart = rs.getString(1);
				boolean ruleApplies = false;
				int type = 0;

				if (rd.fromDomainPart.startsWith("*") && from.endsWith(rd.fromDomainPart.substring(1))) {
					ruleApplies = true;
					type = 1; // *.zzz.fr
				} else if (rd.fromDomainPart.endsWith("*")
						&& from.startsWith(rd.fromDomainPart.substring(0, rd.fromDomainPart.length() - 1))) {
					ruleApplies = true;
					type = 2; // xxx.*
				}

				if (ruleApplies) {
					rd.date = rs.getLong(2);
					rd.status = rs.getString(3);
					rd.nbMail = rs.getInt(4);
					rd.requiredName = rs.getString(5);
					rd.foundSender = true;

					rd.captcha = type == 2 ? "_STARTS_WITH_" : "_ENDS_WITH_";

					if ("OK".equals(rd.status)) {
						rd.sendMail = true;
						rd.isSpam = false;
					} else {
						rd.isSpam = true;
						if (rd.blockMode == 2) { // delivery-mode
							// save mail
							rd.sendMail = true;
						} else {
							rd.sendMail = false;
						}
					}
					break;
				}
			}
			rs.close();
			psRule23.close();
		}

		return rd;
	}

	private boolean matchHeader(int how, String value, String s) {
		try {
			// Encoded header words are decoded first, and a decoding failure keeps the raw value;
			// all comparisons ignore case, e.g. how 2 with value "Re:" matches "RE: hello".
			s = MimeCodec.decode(s);
		} catch (Exception ignore) {
		}

		switch (how) {
		case 1: // contains
			if (s.toLowerCase().indexOf(value.toLowerCase()) != -1) {
				return true;
			}
			break;
		case 2: // starts with
			if (s.toLowerCase().startsWith(value.toLowerCase())) {
				return true;
			}
			break;
		case 3: // ends with
			if (s.toLowerCase().endsWith(value.toLowerCase())) {
				return true;
			}
			break;
		case 5: // equals
			if (s.toLowerCase().equals(value.toLowerCase())) {
				return true;
			}
			break;
		// Any other HOW value, 4 included, never matches.
		default:
			break;
		}

		return false;
	}

	private Properties getMessageProperties(Message jmsMessage) {
		Properties p = new Properties();
		try {
			// Copies every JMS property; a failure, such as a null message, stops copying and
			// returns what was gathered so far.
			Enumeration en = jmsMessage.getPropertyNames();
			while (en.hasMoreElements()) {
				String name = (String) en.nextElement();
				p.put(name, jmsMessage.getObjectProperty(name));
			}
		} catch (Throwable ignore) {
		}
		return p;
	}

	private void sendMail(MailMessage mm, String from, String to) throws Exception {
		// Every outgoing mail is marked with the product header and, when absent, a
		// Register-SP4MWARS header equal to its MD5 sum so findRule can recognise it coming back.
		mm.checkRecipient(to);
		mm.setHeader("Zenvizo-SP4MWARS", "1.0");
		if (mm.getHeader("Register-SP4MWARS") == null) {
			mm.setHeader("Register-SP4MWARS", mm.getMD5Sum()); // use to setup
																// the rule
																// after user
																// clicks on
																// registration
																// link
		}

		if (debug) {
			log(from, to, "send-mail", null, mm, -1, null);
		}

		// Attachments are removed only after a successful send; on failure the mail is handed to
		// backupMail and the exception rethrown to the caller.
		try {
			util.sendLocalMail(mm);
			mm.removeAttachments();
			mm.cleanup();
		} catch (Exception e) {
			backupMail(mm, from, to, e);
			throw e;
		}
	}

	/**
	 * Save a e-mail to backup directory
	 * 
	 * @param mm
	 *            the message to backup
	 * @param from
	 *            from address to appear in error message
	 * @param to
	 *            to address to appear in error message
	 * @param ex
	 *            the exception that must be notified to postmaster
	 * @throws Exception
	 */
	private void backupMail(MailMessage mm, String from, String to, Exception ex) throws Exception {
		// With 'sp4mwars-postmasters' set, a French error mail listing the stack trace and
		// attaching the failed mail goes to each comma-separated address; if that send fails or no
		// postmaster is set, the mail is written under jeefs.home/SP4MWARS/BACKUP/<to>.
		try {
			String adminMail = util.getProperty("sp4mwars-postmasters", "*", false);
			if (adminMail != null) { // send mail to superadmin
				MailMessage fwd = new MailMessage();
				fwd.setDate(new Date());
				String[] addr = StringUtility.toArray(adminMail, ",");
				fwd.setTo(addr);
				fwd.setFromAddress(registrationEmail);
				fwd.setSubject("Erreur " + spamwars + "");

				StringBuilder sb = new StringBuilder("Une erreur s'est produite dans " + spamwars + " :\n");
				sb.append("lors de l'envoi de mail de ").append(from).append(" vers ").append(to).append(
						" :\n\n");
				for (int i = 0; i < ex.getStackTrace().length; i++) {
					sb.append(ex.getStackTrace()[i].toString()).append("\n");
				}
				fwd.setText(sb.toString());
				fwd.addMailMessage(mm);

				try {
					util.sendLocalMail(fwd);
				} catch (Exception ignore) {
					// can't send mail to admin (this can avoid looping if
					// postmaster address sends an exception)
					// save fwd mail
					sb = new StringBuilder(System.getProperty("jeefs.home"));
					sb.append(File.separatorChar).append("SP4MWARS");
					sb.append(File.separatorChar).append("BACKUP");
					sb.append(File.separatorChar).append(to);
					File dir = new File(sb.toString());
					if (!dir.exists()) {
						dir.mkdirs();
					}
					String fname = mm.getName();
					File file = new File(dir, fname);
					// A free name is found by appending ".1" repeatedly, e.g. x.eml, then x.eml.1,
					// then x.eml.1.1.
					while (file.exists()) {
						fname = fname + ".1";
						file = new File(dir, fname);
					}
					mm.writeTo(file);
					mm.removeAttachments();
				}
			} else { // save mail in backup directory
				StringBuilder sb = new StringBuilder(System.getProperty("jeefs.home"));
				sb.append(File.separatorChar).append("SP4MWARS");
				sb.append(File.separatorChar).append("BACKUP");
				sb.append(File.separatorChar).append(to);
				File dir = new File(sb.toString());
				if (!dir.exists()) {
					dir.mkdirs();
				}
				String fname = mm.getName();
				File file = new File(dir, fname);
				while (file.exists()) {
					fname = fname + ".1";
					file = new File(dir, fname);
				}
				mm.writeTo(file);
				mm.removeAttachments();
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Load plugins defined in database table AS_PROPERTIES
	 * 
	 * @throws java.sql.SQLException
	 */
	private void loadPlugins() throws SQLException {
		// Only global ('*') properties load plugins; a rules plugin's name is the property name
		// minus the 13-character 'rules_plugin=' prefix, e.g. rules_plugin=spf gives spf.
		PreparedStatement ps = sqlConn
				.prepareStatement("select VALUE,NAME from AS_PROPERTIES where NAME like 'rules_plugin=%' and USER_NAME='*'");
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			String className = rs.getString(1);
			String pluginName = rs.getString(2).substring(13);
			try {
				// Plugins are built through their no-argument constructor; a class that fails to
				// load or cast is logged and skipped so other plugins still load.
				RulesPlugin plugin = (RulesPlugin) Class.forName(className).newInstance();
				rulesPlugins.put(pluginName, plugin);
			} catch (Throwable t) {
				log4j.error("loading rules-plugin " + className, t);
			}
		}
		rs.close();
		ps.close();

		ps = sqlConn
				.prepareStatement("select VALUE from AS_PROPERTIES where NAME like 'plugin=%' and USER_NAME='*'");
		rs = ps.executeQuery();
		while (rs.next()) {
			String className = rs.getString(1);
			try {
				MailPlugin plugin = (MailPlugin) Class.forName(className).newInstance();
				plugins.add(plugin);
			} catch (Throwable t) {
				log4j.error("loading plugin " + className, t);
			}
		}
		rs.close();
		ps.close();
	}

	/**
	 * Get the alias for a e-mail
	 * 
	 * @param mm
	 *            the mail message object containing all mail headers
	 * @param addr
	 *            the address to search alias for
	 * @return the alias address in Delivered-To: header or addr is no alias
	 *         found
	 */
	private String getAlias(MailMessage mm, String addr) {
		// Delivered-To entries equal to addr are skipped; the first other entry also found in To,
		// Cc or Bcc is returned, with exact case-sensitive comparison.
		for (int ii = 0; mm.getDeliveredTo() != null && ii < mm.getDeliveredTo().length; ii++) {
			if (!mm.getDeliveredTo()[ii].equals(addr)) { // Check delivered-to
				for (int i = 0; mm.getTo() != null && i < mm.getTo().length; i++) {
					if (mm.getDeliveredTo()[ii].equals(AntispamUtil.getEmailAddress(mm.getTo()[i]))) {
						return mm.getDeliveredTo()[ii]; // return delivered-to
					}
				}
				for (int i = 0; mm.getCc() != null && i < mm.getCc().length; i++) {
					if (mm.getDeliveredTo()[ii].equals(AntispamUtil.getEmailAddress(mm.getCc()[i]))) {
						return mm.getDeliveredTo()[ii]; // return delivered-to
					}
				}
				for (int i = 0; mm.getBcc() != null && i < mm.getBcc().length; i++) {
					if (mm.getDeliveredTo()[ii].equals(AntispamUtil.getEmailAddress(mm.getBcc()[i]))) {
						return mm.getDeliveredTo()[ii]; // return delivered-to
					}
				}
			}
		}
		return addr; // return to if not found
	}

	/**
	 * Check is addr is an alias
	 * 
	 * @param mm
	 *            the mail message object containing all mail headers
	 * @param addr
	 *            the address to check
	 * @return true if addr is not null and appears in none of the To:, Cc:
	 *         and Bcc: headers
	 */
	private boolean isAlias(MailMessage mm, String addr) {
		if (addr == null) {
			return false;
		}
		for (int i = 0; mm.getTo() != null && i < mm.getTo().length; i++) {
			if (addr.equals(AntispamUtil.getEmailAddress(mm.getTo()[i]))) {
				return false;
			}
		}
		for (int i = 0; mm.getCc() != null && i < mm.getCc().length; i++) {
			if (addr.equals(AntispamUtil.getEmailAddress(mm.getCc()[i]))) {
				return false;
			}
		}
		for (int i = 0; mm.getBcc() != null && i < mm.getBcc().length; i++) {
			if (addr.equals(AntispamUtil.getEmailAddress(mm.getBcc()[i]))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param from
	 *            from address
	 * @param to
	 *            to address
	 * @param header
	 *            the header to prepend to log message
	 * @param mess
	 *            the message to display
	 * @param mm
	 *            the MailMessage object to log
	 * @param ex
	 *            an exception to log
	 */
	private void log(String from, String to, String header, String mess, MailMessage mm, int mailLevel,
			Exception ex) {
		// The summary line is always logged at debug level; a mail dump follows only when
		// debugLevel has bit 2 set and a mail is given, e.g. level 3 uses mailLevel while level 10
		// forces debugDisplay; mailLevel -1 prints nothing extra.
		log4j.debug("from=" + from + " to=" + to + " " + header + " " + mess, ex);
		if ((debugLevel & 2) == 2 && mm != null) {
			if ((debugLevel & 8) == 8) {
				log4j.debug(mm.debugDisplay(""));
			} else {
				if (mailLevel == 0) {
					log4j.debug(mm.simpleDisplay());
				} else if (mailLevel == 1) {
					log4j.debug(mm.toString(true));
				} else if (mailLevel == 2) {
					log4j.debug(mm.toString(false));
				} else if (mailLevel == 3) {
					log4j.debug(mm.debugDisplay(""));
				}
			}
		}
	}

	/**
	 * Save a support fix message and its attachments in the fix directory.
	 * 
	 * @param rfc822file
	 *            the mail to save
	 */
	private void saveSupportFixMail(File rfc822file) {
		try {
			// Stores the mail text and attachments under a subdirectory of the zenvizo.home
			// directory; errors are only logged.
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
			sb.append(File.separatorChar).append("fix");
			File dir = new File(sb.toString());
			dir.mkdirs();
			saveSupportMail(rfc822file, dir);
		} catch (Exception ex) {
			swlog.error("saveSupportFixMail", ex);
		}
	}

	/**
	 * Save a support update message, prepare the update and schedule a restart
	 * if the message asks for it.
	 * 
	 * @param rfc822file
	 *            the mail to save
	 */
	private void saveSupportUpdateMail(File rfc822file) {
		try {
			// Update mails are saved under zenvizo.base/update; only the first attachment named
			// swupdate.zip or swupdate-ee.zip is used, its update.jar extracted and
			// update.properties written with the class, jar, zip name, size and MD5 of the
			// archive.
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("update");
			File dir = new File(sb.toString());
			dir.mkdirs();
			MailMessage mm = saveSupportMail(rfc822file, dir);

			// An empty text keeps the restart checks below from failing on a mail without body.
			if (mm.getText() == null) {
				mm.setText("");
			}

			// Extract update.jar
			boolean hasUpdate = false;
			for (int i = 0; i < mm.getAttachmentCount(); i++) {
				String name = mm.getAttachmentName(i);
				// Handle swupdate
				if (name.equals("swupdate.zip") || name.equals("swupdate-ee.zip")) {
					File zip = new File(dir, name);
					ZipUtility.Unzip(zip, dir, "update.jar");
					Properties p = new Properties();
					p.put("class", "zenvizo.util.JBUpdate");
					p.put("jar", "update.jar");
					p.put("zip", name);
					p.put("size", "" + zip.length());
					p.put("md5", MD5Sum.getFileMD5Sum(zip));

					File prop = new File(dir, "update.properties");
					FileOutputStream fos = new FileOutputStream(prop);
					try {
						p.store(fos, "SpamWars update");
					} finally {
						fos.close();
					}
					hasUpdate = true;
					swlog
							.info("SpamWars update ready - server must be restarted in order to apply patches.");
					break;
				}
			}

			// restart server if asked
			long duration = 300000L; // do not restart server automatically for
										// 5 minutes
			if (hasUpdate && mm.getText().toLowerCase().indexOf("restart spamwars now") != -1) {
				long now = System.currentTimeMillis();
				if ((now - Sp4mwarsManager.getInstance().getSpamwarsStartTime()) < duration) {
					swlog
							.info("can't restart SpamWars before "
									+ sdf.format(new Date(Sp4mwarsManager.getInstance()
											.getSpamwarsStartTime()
											+ duration)));
					try {
						Scheduler scheduler = Manager.getInstance().getScheduler();
						JobDetail jbd = new JobDetail("sw-restart", "spamwars", RestartJob.class);
						scheduler.addJob(jbd, true); // replace if already
														// exists
						Date start = new Date(new Date().getTime() + duration);
						SimpleTrigger st = new SimpleTrigger("sw-restart", "spamwars", start);
						st.setMisfireInstruction(0);
						st.setJobName("sw-restart");
						st.setJobGroup("spamwars");
						scheduler.scheduleJob(st);
						swlog.warn("server will be restarted at " + st.getNextFireTime());
					} catch (Exception e) {
						swlog.error("can't setup Restart Job", e);
					}
				} else {
					swlog.warn("restarting server now");
					System.err.println("SpamWars must be restarted.");
				}
			} else if (hasUpdate && mm.getText().toLowerCase().indexOf("restart spamwars at <") != -1) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
				// The stamp follows "restart spamwars at <", 21 characters long, up to the next
				// '>' and is read as yyyyMMddHHmm; a past time is refused, and one less than five
				// minutes away is pushed back by five minutes.
				int begin = mm.getText().toLowerCase().indexOf("restart spamwars at <") + 21;
				int end = mm.getText().toLowerCase().indexOf(">", begin);
				if (end != -1 && end > begin) {
					String txt = mm.getText().substring(begin, end);
					try {
						Date start = sdf.parse(txt);
						long now = System.currentTimeMillis();
						long x = start.getTime() - now;
						if (x < 0) {
							swlog.warn("restart time ellapsed : " + start);
							return;
						}
						if (x < duration) {
							// The local formatter hides the field, so this time is printed in
							// yyyyMMddHHmm form.
							swlog.info("can't restart SpamWars before "
									+ sdf.format(new Date(Sp4mwarsManager.getInstance()
											.getSpamwarsStartTime()
											+ duration)));
							start.setTime(start.getTime() + duration);
						}
						Scheduler scheduler = Manager.getInstance().getScheduler();
						JobDetail jbd = new JobDetail("sw-restart", "spamwars", RestartJob.class);
						scheduler.addJob(jbd, true); // replace if already
														// exists
						SimpleTrigger st = new SimpleTrigger("sw-restart", "spamwars", start);
						st.setMisfireInstruction(0);
						st.setJobName("sw-restart");
						st.setJobGroup("spamwars");
						scheduler.scheduleJob(st);
						swlog.warn("server will be restarted at " + st.getNextFireTime());
					} catch (Exception e) {
						swlog.error("can't setup Restart Job at " + txt, e);
					}
				}
			}
		} catch (Exception ex) {
			swlog.error("saveSupportUpdateMail", ex);
		}
	}

	/**
	 * Write the date, subject, text and attachment list of a support mail to
	 * a text file and copy its attachments into dir.
	 * 
	 * @param rfc822file
	 *            the mail to save
	 * @param dir
	 *            the destination directory
	 * @return the loaded mail
	 * @throws java.io.IOException
	 */
	private MailMessage saveSupportMail(File rfc822file, File dir) throws IOException {
		// Writes date, subject, text and an attachment list to a text file named from the current
		// minute, copies each attachment into dir and returns the parsed mail.
		MailMessage mm = new MailMessage(rfc822file, false);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmm");
		File dest = new File(dir, "Fix_" + sdf.format(new Date()) + ".txt");
		PrintWriter pw = new PrintWriter(new FileOutputStream(dest));
		if (mm.getDate() != null) {
			pw.println("Date: " + mm.getDate().toString());
		}
		pw.println("Subject: " + mm.getSubject());
		pw.println();
		if (mm.getText() != null && mm.getText().length() > 0) {
			pw.println(mm.getText());
		}
		for (int i = 0; i < mm.getAttachmentCount(); i++) {
			String name = mm.getAttachmentName(i);
			File file = new File(dir, name);
			// Attachment names that resolve outside dir, such as ../x.jar, are skipped; the list
			// keeps original numbering, so skipped attachments leave gaps.
			if (!isInsideDirectory(dir, file)) {
				swlog.warn("received support mail - attachment '" + name + "' not saved : invalid name");
				continue;
			}
			FileUtility.CopyFile(mm.getAttachmentFile(i), file);
			swlog.info("received support-fix mail - attachment saved in " + file.getAbsolutePath());
			pw.println("Attachment " + (i + 1) + " : " + mm.getAttachmentName(i));
		}
		pw.flush();
		pw.close();

		swlog.info("received support mail saved in " + dest.getAbsolutePath());
		// The temporary attachment files are removed here, so callers must read the copies in dir,
		// as saveSupportUpdateMail does.
		mm.removeAttachments();
		return mm;
	}

	// Compares canonical paths, which resolve '..' and links; appending the separator keeps
	// /a/update2/x from counting as inside /a/update.
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

}
