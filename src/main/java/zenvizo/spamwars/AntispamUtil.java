/*
 * Shared utility layer for the anti-spam mail server. It covers JDBC access to the product tables,
 * local and remote delivery of mail files, administrator and user notifications, persistence of
 * statistics and SMTP history, and the MailAccounts callbacks a POP poller uses. Most database
 * methods follow one pattern: connect() gets or reuses the connection held in conn, the statements
 * run, and close() in a finally block releases it unless an EJB caller owns it. Every delivery
 * goes through the private sendMail, which scans for viruses when enabled. It then either hands
 * the file to the proxy SMTP spool, or copies it into per-user POP folders and queues remote
 * addresses for SMTP. Notification builders compose a MailMessage, write it to a temporary file
 * and pass it to forwardMail. Process-wide state comes from the Sp4mwarsManager and
 * ConfigurationManager singletons.
 */
package zenvizo.spamwars;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.jms.BytesMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.mail.internet.MailDateFormat;

import zenvizo.jms.MailMessage;
import zenvizo.jms.gw.MailAccounts;
import zenvizo.jms.gw.Pop3Checker;
import zenvizo.jms.gw.PopClient;
import zenvizo.server.Manager;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.spamwars.mailserver.EmailAddress;
import zenvizo.spamwars.mailserver.User;
import zenvizo.spamwars.mailserver.smtp.SMTPMessage;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.FileUtility;
import zenvizo.util.HexaBytes;
import zenvizo.util.MailAccount;
import zenvizo.util.MimeCodec;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every database method opens and releases the conn field itself, so calls on one instance from
 * different threads act on the same connection. Only whiteListAddresses and greyListed are
 * synchronized. Implementing MailAccounts lets a POP poller fetch accounts, track read UIDLs and
 * report errors through the same connection handling.
 */
@ClassVersion(
		date = {"15/05/2008", "16/05/2008", "30/05/2008", "05/06/2008", "19/08/2008",
                "29/08/2008", "17/09/2008", "25/09/2008", "06/10/2008", "10/10/2008", "15/10/2008", "22/10/2008", "18/11/2008",
                "14/01/2009", "19/01/2009", "31/03/2009", "09/04/2009", "23/06/2009"},
		reason = { "check for doublon in getAccount", "checkLastMailPollingTime", 
                "add LANG column to AS_REGISTRATION_MSG and AS_VACATION_MSG",
                "add AS_SMTP_HISTORY table + SMTP: accept mail-from: found in MAIL_ACCOUNTS.EMAIL",
                "forwardMail checks for proxy domain", "sendSmtpErrorMail",
                "userMailRate : add TYPE column in AS_SMTP_HISTORY table", "forward message to another user (enterprise version only)",
                "setPopReferenceDeleteFlag + setProviderReferenceDeleteFlag + setMailReferenceDeleteFlag - changed FORWARD column in MAIL_USERS to 128",
                "pop maintenance operations", "change 'support' error mail message", "move database definition to AntispamDatabase object",
                "bug fixed in sendSmtpErrorMail" , "i18n for notification mails", "add read-mailbox-from: in performMaintenanceOperation",
                "sendLocalMail by copy in MAIL/smtp directory (not by smtp local send) + license for each mailbox in EE + forwardMail checks for EE for ProxySmtpMode",
                "fix bug ps+rs not closed", "fix bug checkUsers()"
		})
public class AntispamUtil implements MailAccounts {

    // Two logs are kept. log4j, named after the class, takes debug traces and stack traces; swlog,
    // the logger named smtp, takes the operational one-line records of deliveries, deletions and
    // maintenance.
    protected static Log log4j = LogFactory.getLog(AntispamUtil.class);
    protected static Log swlog = LogFactory.getLog("smtp");

// ----- Product Name

    public static final String ANTISPAM_NAME = "SP4MWARS";
    public static final String ANTISPAM_PRODUCT_NAME = "Zenvizo " + ANTISPAM_NAME;

// ----- Warning / error load factor to send admin notifications
    
    public static int MAX_ERROR_BEFORE_NOTIFICATION = 5;
    
// ----- user block mode flags

// ----- do not send mail
    public static final int BLOCK_ALL = 0;
// ----- ask captcha (send grey)
    public static final int SEND_GREY = 1;
// ----- send all mail (with captcha)
    public static final int SEND_ALL = 2;
// ----- forward mail without searching on internet
    public static final int SEND_ALL_NO_SEARCH = 3;
// ----- forward without filtering in search mode
    public static final int SEND_PASSTHRU = 10;
// ----- forward without filtering
    public static final int SEND_PASSTHRU_ALL = 20;

// ----- registration mode

    public static final int NO_SEND_REGISTRATION = 0;
    public static final int SEND_SYSTEM_REGISTRATION = 1;
    public static final int SEND_OWN_REGISTRATION = 2;

// ----- default values
    
    public static final long MARK_SPAM_PERIOD = 604800000; // 7 days
    // Durations are in milliseconds. 24 * 3600000 is 86,400,000 and the four-day value is
    // 345,600,000, both small enough for int arithmetic.
    public static final long BLACK_MAIL_TTL = 24 * 3600000; // 1 day
    public static final long POSTMASTER_MAIL_TTL = 4 * 24 * 3600000;  // 4 days
    // The 30-day and 60-day values are built from long literals. 30 * 24 * 3600000 is
    // 2,592,000,000, above the int maximum of 2,147,483,647, and would wrap if multiplied as int.
    public static final long REMOVE_BLACK_RULES_PERIOD = 30l * 24l * 3600000l; // 30 days
    public static final long DB_BACKUP_TTL = 60l * 24l * 3600000l; // 60 days

// ----- old Headers
    
    public static final String ZER0SP4M_HEADER = "Zenvizo-ZER0SP4M";
    // A second set of header names using the letter-digit spelling, kept alongside the set built
    // from ANTISPAM_NAME below.
    public static final String SENT_BY_ZER0SP4M_HEADER = "X-ZER0SP4M";
    public static final String ZER0SP4M_REG_HEADER = "Register-ZER0SP4M";
    public static final String ZER0SP4M_LOCAL_USER = "ZER0SP4M-LOCAL-USER";
    public static final int ZER0SP4M_LOCAL_USER_LENGTH = ZER0SP4M_LOCAL_USER.length();
    public static final String ZER0SP4M_VERSION = "1.0";

    public static final String ANTISPAM_HEADER = "Zenvizo-" + ANTISPAM_NAME;
    public static final String SENT_BY_ANTISPAM_HEADER = "X-" + ANTISPAM_NAME;
    public static final String ANTISPAM_REG_HEADER = "Register-" + ANTISPAM_NAME;
    public static final String ANTISPAM_LOCAL_USER = ANTISPAM_NAME + "-LOCAL-USER";
    // Cached length of the local-user header name, 19 characters, so it need not be recomputed.
    public static final int ANTISPAM_LOCAL_USER_LENGTH = ANTISPAM_LOCAL_USER.length();
    public static final String ANTISPAM_VERSION = "1.0";
    
    // Header name and value that mark a registration message; the CODE, FROM and LANG names below
    // carry its fields, each prefixed with ANTISPAM_NAME.
    public static final String REGISTRATION_HEADER = ANTISPAM_NAME + "-REGISTRATION";
    public static final String REGISTRATION_HEADER_VALUE = "1.1";
    public static final String REGISTRATION_CODE = ANTISPAM_NAME + "-CODE";
    public static final String REGISTRATION_FROM = ANTISPAM_NAME + "-FROM";
    public static final String REGISTRATION_LANG = ANTISPAM_NAME + "-LANG";
    
    // License header names follow the same pattern as the registration ones, with 1.1 as the value
    // written to the license header.
    public static final String LICENSE_HEADER = ANTISPAM_NAME + "-LICENSE";
    public static final String LICENSE_HEADER_VALUE = "1.1";
    public static final String LICENSE_CODE = "LICENSE";
    public static final String LICENSE_PRODUCTID = "PRODUCTID";
    public static final String LICENSE_CUSTOMERID = "CUSTOMERID";
    public static final String MESSAGE_HEADER = "X-" + ANTISPAM_NAME + "-MESSAGE";
    public static final String LICENSE_DESACTIVATION = "X-" + ANTISPAM_NAME + "-UNLICENSED";

    // Header that reInjectMail writes as the first message line of a re-injected mail, carrying
    // the recipient it was re-injected for.
    public static final String REINJECT_HEADER = "SPAMWARS-WM-ID";
    
// ----- log level
    
    public static final int DEBUG_LOG = 0x01;
    public static final int DEBUG_STDERR = 0x02;
    public static final int DEBUG_GW = 0x04;

    public static final int DEBUG_MAIL = 0x08;

// ----- registration configuration

    public static final int REGISTRATION_TEXT = 0x01;
    public static final int REGISTRATION_RETRY = 0x02;
    public static final int REGISTRATION_GREETINGS = 0x03;
    public static final int REGISTRATION_IMAGE = 0x04;

// ----- user configuration

    public static final int VACATION_TEXT = 0x0a;

// ----- rules

    public static final int CONTAINS = 1;
    // Rule operator codes; each one is the index of its name in rulesText.
    public static final int STARTS_WITH = 2;
    public static final int ENDS_WITH = 3;
    public static final int NOT_NULL = 4;
    public static final int EQUALS = 5;
    public static final int PLUGIN = 6;

    // Index 0 is an empty placeholder, so rulesText[CONTAINS], with CONTAINS = 1, yields contains
    // and rulesText[PLUGIN] yields plugin. A new operator needs its name added at the matching
    // index.
    public static final String[] rulesText = { "", "contains", "startsWith", "endsWith", "notNull", "equals", "plugin" };

// ----- not supported providers
    
    public static final String[] unsupportedProviders = { "hotmail", "caramail", "live" };

// ----- accept status

    public static final int NOT_ACCEPTED = 0;
    // Reasons an address was accepted. Each code, 0 to 9, is the index of its label in
    // acceptAddress.
    public static final int ACCEPT_CAUSE_REGISTRATION_EMAIL = 1;
    public static final int ACCEPT_CAUSE_LOCAL_ALIAS = 2;
    public static final int ACCEPT_CAUSE_LOCAL_USER = 3;
    public static final int ACCEPT_CAUSE_SPAMWARS_EMAIL = 4;
    public static final int ACCEPT_CAUSE_LOCALHOST = 5;
    public static final int ACCEPT_CAUSE_RELAY_APPROVED = 6;
    public static final int ACCEPT_CAUSE_MAIL_APPROVED = 7;
    public static final int ACCEPT_CAUSE_LOCAL_DOMAIN = 8;
    public static final int ACCEPT_CAUSE_AUTHENTICATED = 9;
    
    // Ten labels for codes 0 to 9, so acceptAddress[ACCEPT_CAUSE_AUTHENTICATED] is authenticated.
    // The array must grow with any new code.
    public static final String[] acceptAddress = { "not-accepted", "registration-mail", "local-alias", "local-user", "spamwars-email", 
        "local-host", "relay-approved", "mail-approved", "local-domain", "authenticated" };
    
    // JNDI name that connect() looks up when no connection was supplied: jdbc/ followed by
    // ANTISPAM_NAME, lowercased as a whole.
    protected String jndiName = ("jdbc/" + AntispamUtil.ANTISPAM_NAME).toLowerCase();
    // The single connection every database method uses. Null means none is held, and close() puts
    // it back to null. Marked transient so it is not serialized with the object.
    protected transient Connection conn = null;

    protected String localDomain;
    protected java.util.ArrayList<String> licenses;

// when you are out of a session EJB, you have to use your own connection
    
    protected boolean useEjbConnection;

// debug parameters
    
    private boolean debug;
    // Product name shown in notification subjects and bodies; each constructor replaces it with
    // the _SPAMWARS-NAME_ system property when that is set.
    String spamwars = "SpamWars";

    // Static, so getMailAccount checks the tables once per class loader across all instances, and
    // only after a checkTables call that did not throw.
    private static boolean tableChecked = false;
    // No connection is given, so connect() will look one up by jndiName unless standalone mode is
    // set.
    public AntispamUtil() {
    	if (System.getProperty("_SPAMWARS-NAME_") !=null) {
	    spamwars = System.getProperty("_SPAMWARS-NAME_");
    	}
	}

    
    // Uses the given connection; close() will still close it, because useEjbConnection stays
    // false.
    public AntispamUtil(Connection c) {
        conn = c;
    	if (System.getProperty("_SPAMWARS-NAME_") !=null) {
	    spamwars = System.getProperty("_SPAMWARS-NAME_");
		}
	}
    
    // With useEjbConnection true, connect() and close() leave conn untouched, so the caller keeps
    // ownership of c and must close it.
    public AntispamUtil(Connection c, boolean useEjbConnection) {
        conn = c;
        this.useEjbConnection = useEjbConnection;
    	if (System.getProperty("_SPAMWARS-NAME_") !=null) {
	    spamwars = System.getProperty("_SPAMWARS-NAME_");
    	}
	}
    
    
    // Returns the table definitions held by AntispamDatabase, the same ones checkTables verifies.
    public static String[][] getTables() {
        return AntispamDatabase.tables;
    }
    
    // Closing after the change makes the next connect() look up the new name. In EJB mode close()
    // does nothing and the old connection stays.
    public void setJndiName(String s) {
        jndiName = s;
        close();
    }
    
    // Replaces conn without closing the previous connection, so the caller owns whatever was held
    // before.
    public void setConnection(Connection c) {
        conn = c;
    }
    
    public Connection getConnection() {
        return conn;
    }
    
    public void setDebug(boolean b) {
        debug = b;
    }
    
    // With useEjbConnection the connection is supplied by the caller and never looked up. In
    // standalone mode, set by zenvizo.connector.standalone, the connection must already be set
    // through setConnection, or this throws.
    public void connect() throws java.sql.SQLException {
        if (useEjbConnection) {
            return;
        }
        // A lookup happens only when nothing is held, so repeated connect() calls inside one
        // method reuse the same connection.
        if ((conn == null) && (System.getProperty("zenvizo.connector.standalone") == null)) {
            conn = Manager.getInstance().getConnection(jndiName);
        }
        // Covers both a failed lookup and standalone mode without setConnection: the caller gets
        // an SQLException naming the JNDI resource.
        if (conn == null) {
            throw new SQLException("JDBC resource " + jndiName + " not found");
        }
    }
    
    // Errors while closing are ignored, and conn is reset to null in every non-EJB case, so the
    // next connect() starts fresh.
    public void close() {
        if (useEjbConnection) {
            return;
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
        }
        conn = null;
    }
    
    // Checks and populates the tables. The connection stays open afterwards, because no close() is
    // called.
    public void checkTables() throws java.sql.SQLException {
        checkTables(true);
    }

    // populate is passed unchanged to AntispamDatabase.checkTables, which runs on the connection
    // obtained just before.
    public void checkTables(boolean populate) throws java.sql.SQLException {
        connect();
        AntispamDatabase ad = new AntispamDatabase(conn);
        ad.checkTables(populate);
    }
    
    // Only the stderr bit of debugLevel is honoured. The output is one line: a fixed marker, from=
    // and mess only when they are not null, and header always.
    public void log(String from, String header, String mess, int debugLevel) {
        if ((debugLevel & DEBUG_STDERR) == DEBUG_STDERR) {
            System.err.print("==> SP4MWARS-SMTP:");
            if (from != null) {
                System.err.print(" from=" + from);
            }
            System.err.print(" " + header);
            if (mess != null) {
                System.err.print(" " + mess);
            }
            System.err.println();
        }
    }
    
    // Returns false when there is no @, and true for any address when DISABLE_PROVIDER_CHECK is
    // exactly true. Otherwise it returns false when the domain matches an entry of
    // unsupportedProviders. email must not be null.
    public static boolean isSupported(String email) {
        int at = email.indexOf('@');
        if (at == -1) {
            return false;
        }
        
        if ("true".equals(System.getProperty("DISABLE_PROVIDER_CHECK"))) {
            return true;
        }
        
        String domain = email.substring(at + 1);
        String domainName = domain;
        int dot = domain.indexOf('.');
        if (dot != -1) {
            domainName = domain.substring(0, dot);
        }
        for (int i = 0; i < unsupportedProviders.length; i++) {
            if ((unsupportedProviders[i].indexOf('.') == -1) && unsupportedProviders[i].equalsIgnoreCase(domainName)) {
                return false;
            }
            if ((unsupportedProviders[i].indexOf('.') != -1) && unsupportedProviders[i].equalsIgnoreCase(domain)) {
                return false;
            }
        }
        
        return true;
    }
   
    // Queues a message for local delivery through the SMTP spool. A missing date becomes now, and
    // a missing sender takes the default-mail-address property when it is set.
    public void sendLocalMail(MailMessage mm) throws Exception {
        File rfc822file=null;
        try {
            if (mm.getDate() == null) {
                mm.setDate(new Date());
            }
            
            if ((mm.getFrom() == null) && (System.getProperty("default-mail-address") != null)) {
                mm.setFromAddress(System.getProperty("default-mail-address"));
            }
            
            // The message goes through a temporary .eml file that is deleted in finally, so
            // SMTPMessage.save must have taken what it needs before it returns. Only the first To
            // address becomes the envelope recipient.
            rfc822file = File.createTempFile("smtp-slm_", ".eml");
            mm.writeTo(rfc822file);
            
            // The spool type is ANTISPAM_VERSION, or that value with _SWR appended when the
            // message already carries ANTISPAM_HEADER set to the same version, 1.0.
            String type = ANTISPAM_VERSION;
            if (ANTISPAM_VERSION.equals(mm.getHeader(ANTISPAM_HEADER))) {
                type = ANTISPAM_VERSION + "_SWR";
            }
            
            SMTPMessage.save(rfc822file, mm.getFromAddress(), mm.getTo()[0], type);
        } catch (Exception e) {
            // The failure is logged at debug level and rethrown; finally still removes the
            // temporary file.
            log4j.debug(">>> Error sending local mail", e);
            throw e;
        } finally {
        	if (rfc822file!=null) rfc822file.delete();
        }
    }

    // Forwards with antivirus scanning on and passes mm along. An infected message then drops its
    // prepared POP file, and a clean one is copied into it.
    public void forwardMail(File rfc822file, String from, String localAddress, String remoteAddress, MailMessage mm) throws Exception {
        sendMail(rfc822file, from, localAddress, remoteAddress, true, mm);
    }
    
    // Same as above without a MailMessage, so local delivery always creates a new POP file.
    public void forwardMail(File rfc822file, String from, String localAddress, String remoteAddress) throws Exception {
        sendMail(rfc822file, from, localAddress, remoteAddress, true, null);
    }
    
    // Lets the caller turn scanning off; no MailMessage is passed.
    public void forwardMail(File rfc822file, String from, String localAddress, String remoteAddress, boolean useClamAv) throws Exception {
        sendMail(rfc822file, from, localAddress, remoteAddress, useClamAv, null);
    }
    
    // Central delivery routine behind every forwardMail; either address may be null to skip that
    // side. After an optional antivirus scan it takes the proxy branch when proxy SMTP mode is on
    // in the enterprise edition, and the local branch otherwise.
    private void sendMail(File rfc822file, String from, String localAddress, String remoteAddress, boolean useClamAv, MailMessage mm) throws Exception {
        log4j.debug("==> forwardMail(" + rfc822file.getName() + "," + from + "," + localAddress + "," + remoteAddress + "," + useClamAv + ")");

// --------- Clam antivirus scan

        if (useClamAv && Sp4mwarsManager.getInstance().isClamdEnabled()) {
            // Reached only when the caller asked for a scan and clamd is enabled. A non-null
            // status from scan() means something was found, and the message is quarantined instead
            // of delivered.
            long t0 = System.currentTimeMillis();
            String status = Sp4mwarsManager.getInstance().scan(rfc822file);
            
            log4j.debug("ClamAVScan status for " + rfc822file.getName() + " : " + status + " in " + (System.currentTimeMillis() - t0));
            if (status != null) {
// virus found : store the mail in the quarantine directory of the local user
                String version = Sp4mwarsManager.getInstance().getClamVersion();
                String to = localAddress;
                if ((to != null) && Sp4mwarsManager.getInstance().isProxySmtpMode()) {
                    if (to.indexOf('@')!=-1) {
                        to = to.substring(0,to.indexOf('@'));
                    }
                    to += "@" + Sp4mwarsManager.getInstance().getFirstProxySmtpDomain();
                } else if (to == null) {
                    to = remoteAddress;
                }
                
                String localDir = localAddress;
                int at = localDir.indexOf('@');
                if (at != -1) {
                    localDir = localDir.substring(0, at);
                }
                
                StringBuffer sb = new StringBuffer(getMailDirectory());
                sb.append(File.separator).append("quarantine");
                sb.append(File.separator).append(localDir);
                sb.append(File.separator).append("viruses");
                File userDirectory = new File(sb.toString());
                // Canonical paths resolve .. and links, so a local part such as ../../tmp is
                // rejected with IOException before any directory is created.
                if (!isInsideDirectory(new File(getMailDirectory() + File.separator + "quarantine"), userDirectory)) {
                    throw new IOException("invalid local address: " + localAddress);
                }
                if (!userDirectory.exists()) {
                    userDirectory.mkdirs();
                }
                // The copy ends every line with CRLF. It then appends two blank lines and an
                // envelope block giving sender, recipient, scanner version and scanner status.
                File out = File.createTempFile("mail_", ".eml", userDirectory);
                FileWriter fw = new FileWriter(out);

                String line;
                BufferedReader br = new BufferedReader(new FileReader(rfc822file));
                while ((line=br.readLine())!=null) {
                    fw.write(line);
                    fw.write("\r\n");
                }
                br.close();
                fw.write("\r\n");
                fw.write("\r\n");
                fw.write("*** SpamWars Quarantine Envelope Details Begin ***\r\n");
                fw.write("X-SpamWars-Mail-From: \"" + from + "\"\r\n");
                fw.write("X-SpamWars-Rcpt-To: \"" + to + "\"\r\n");
                fw.write("X-SpamWars: " + version + "\r\n");
                fw.write("Quarantine-Description: " + status + "\r\n");
                fw.write("*** SpamWars Envelope Details End ***\r\n");                
                fw.flush();
                fw.close();
                // Infected mail is never forwarded to the local or remote recipients, and the POP
                // file made ready for it is removed.
                if ((mm != null) && (mm.getPopFile() != null)) {
                    mm.getPopFile().delete();
                }
                return;
            }
        }
        
// --------- forward to proxy smtp server
        
        if (Sp4mwarsManager.getInstance().isProxySmtpMode() && Sp4mwarsManager.getInstance().isEntrepriseEdition()) {
            // The proxy branch needs both proxy mode and the enterprise edition. With proxy mode
            // on in another edition, the local branch below is taken.
            if (localAddress != null) {
                if (!rfc822file.exists()) {
                    throw new IOException(rfc822file.getAbsolutePath() + ": file does not exists");
                }
                // The local recipient is moved to the first proxy domain before hand-off. old is
                // kept only so the log can show the original address when it changed.
                String old = localAddress;
                if (localAddress.indexOf('@') != -1) {
                    localAddress = localAddress.substring(0, localAddress.indexOf('@'));
                }
                localAddress += "@" + Sp4mwarsManager.getInstance().getFirstProxySmtpDomain();
                swlog.info("forwarding mail from '" + from + "' to mail server " + Sp4mwarsManager.getInstance().getProxySmtpHost() + " for " + localAddress + (localAddress.equals(old) ? "" : (" (was " + old + ")")));
                SMTPMessage.saveProxy(rfc822file, from, localAddress);
            }
            if (remoteAddress != null) {
                if (!rfc822file.exists()) {
                    throw new IOException(rfc822file.getAbsolutePath() + ": file does not exists");
                }
                
                // A remote address in one of the proxy domains goes to the proxy. Any failure on
                // that path is logged, and the message falls back to the ordinary SMTP spool
                // rather than being dropped.
                boolean alreadySent = false;
                try {
                    String domain = remoteAddress.substring(remoteAddress.indexOf('@') + 1);
					if (Sp4mwarsManager.getInstance().isInProxySmtpDomains(domain)) {
                        swlog.info("forwarding mail from '" + from + "' to mail server " + Sp4mwarsManager.getInstance().getProxySmtpHost() + ":" + Sp4mwarsManager.getInstance().getProxySmtpPort() +" for " + remoteAddress);
                        SMTPMessage.saveProxy(rfc822file, from, remoteAddress);
                        alreadySent = true;
                    }
				} catch (Exception e) {
					swlog.error("error forwarding mail " + rfc822file.getName() + " to proxy for " + remoteAddress, e); 
				}
                if (!alreadySent) {
                    swlog.info("send mail from " + from + " to " + remoteAddress);
                    SMTPMessage.save(rfc822file, from, remoteAddress);
                }
            }
    
// --------- local forward : copy into the pop user directory, send remote addresses
            
        } else {
            // Local delivery copies the file into users/<local part> under the mail directory, the
            // folder a POP reader serves, and creates that folder on first use.
            if (localAddress != null) {
                if (!rfc822file.exists()) {
                    throw new IOException(rfc822file.getAbsolutePath() + ": file does not exists");
                }
                String mailDirectory = getMailDirectory();
                String localDir = localAddress;
                int at = localDir.indexOf('@');
                if (at != -1) {
                    localDir = localDir.substring(0, at);
                }
                File userDirectory = new File(mailDirectory + File.separator + "users" + File.separator + localDir);
                // Same canonical-path guard as the quarantine case: a local part that escapes the
                // users folder raises IOException.
                if (!isInsideDirectory(new File(mailDirectory + File.separator + "users"), userDirectory)) {
                    throw new IOException("invalid local address: " + localAddress);
                }
                if (!userDirectory.exists()) {
                    userDirectory.mkdirs();
                }
                File popFile;
                // A POP file prepared earlier by the caller is filled in place; otherwise a new
                // pop*.jmsg temporary name is made inside the user folder.
                if((mm != null) && (mm.getPopFile() != null)) {
                    popFile = mm.getPopFile();
                }
                else {
                    popFile = File.createTempFile("pop", ".jmsg", userDirectory);
                }
                FileUtility.CopyFile(rfc822file, popFile);
                swlog.info("mail " + popFile.getName() + " from " + getEmailAddress(from) + " forwarded in pop user directory " + userDirectory.getName());
            }
            
            if (remoteAddress != null) {
                if (!rfc822file.exists()) {
                    throw new IOException(rfc822file.getAbsolutePath() + ": file does not exists");
                }
                String[] addresses = StringUtility.toArray(remoteAddress, ",");
                for (int i=0; (addresses != null) && (i<addresses.length); i++) {
                    if (addresses[i].indexOf('@') != -1) {
                        
// --------- email address : send by smtp

                        swlog.info("send mail " + rfc822file.getName() +" from " + getEmailAddress(from) + " to " + addresses[i]);
                        SMTPMessage.save(rfc822file, from, addresses[i]);                        
                        
                    } 
                    else if (Sp4mwarsManager.getInstance().isEntrepriseEdition()) {

// --------- Enterprise version : send the message to the user gateway

                        sendGateway(rfc822file, from, addresses[i]);
                    }
                }
            }
        }
    }

    /**
     * re-inject a mail into the SMTP spool directory
     */
    public void reInjectMail(File rfc822file, String from, String to) {
        // Errors are logged, not thrown. A missing spool directory that cannot be created ends the
        // call before anything is written.
        log4j.debug("reInjectMail(" + rfc822file.getName() + "," + from + "," + to + ")", new Exception(">>>>>RE-INJECT-MAIL-TRACE (NOT ERROR) <<<<<"));
        
        File smtpDirectory = new File(SMTPMessage.getConfigurationManager().getMailDirectory() + File.separator + "smtp");
        
        if (!smtpDirectory.exists()) {
            if (!smtpDirectory.mkdirs()) {
                swlog.error("re-injecting mail " + rfc822file.getName() + " from " + from + " to " + to + ": Unable to create SMTP Mail Directory.");
                log4j.error("re-injecting mail " + rfc822file.getName() + " from " + from + " to " + to + ": Unable to create SMTP Mail Directory.");
                return;
            }
        }
        
        File messageFile = null;
        FileWriter writer = null;
        FileReader fileReader = null;
        
        try {
            // Spool file layout: a 1.0_SW marker line, the normalized sender and recipient, two
            // copies of the current time in milliseconds, a 0, then the re-inject header and the
            // message lines. Each line ends with CRLF.
            messageFile = File.createTempFile("FWsmtp", ".ser", smtpDirectory);
            writer = new FileWriter(messageFile);

            fileReader = new FileReader(rfc822file);
            BufferedReader reader = new BufferedReader(fileReader);
           
            // A sender without a domain gets @unknown.local appended, so the spool line holds a
            // complete address; the log lines below also show the changed value.
            if (from.indexOf('@') == -1) {
                from += "@unknown.local";
            }
            
            String inputLine;
            writer.write("1.0_SW");
            writer.write("\r\n");
            writer.write(getEmailAddress(from));
            writer.write("\r\n");
            writer.write(getEmailAddress(to));
            writer.write("\r\n");
            writer.write(String.valueOf(System.currentTimeMillis()));
            writer.write("\r\n");
            writer.write(String.valueOf(System.currentTimeMillis()));
            writer.write("\r\n");
            writer.write(String.valueOf(0));
            writer.write("\r\n");

            // add the re-inject header
            writer.write(REINJECT_HEADER+": "+to);
            writer.write("\r\n");
            
            // Delivered-To lines are dropped for every recipient. For recipients ending in
            // @gmail.com, Received-SPF and Authentication-Results lines are dropped too, and the
            // Date header is moved one second later.
            while ((inputLine = reader.readLine()) != null) {
            	// skip "Delivered-To" header, line containing original rcpt-to
            	if(inputLine.startsWith("Delivered-To:")) 
            		continue;
            	if(to.endsWith("@gmail.com")) {
            		// skip "Received-SPF" and "Authentication-Results" headers
            		if(inputLine.startsWith("Received-SPF:"))
                		continue;
            		if(inputLine.startsWith("Authentication-Results:"))
                		continue;
                	// add 1s to the Date header of the message
            		if(inputLine.toLowerCase().startsWith("date:")) {
            			// substring(6) skips the five characters of the header name and the
            			// character after them. The value is parsed as a mail date and rewritten
            			// one second later, so 10:00:00 becomes 10:00:01. A value that does not
            			// parse is left as it was, and the trace is printed.
            			String s = inputLine.substring(6).trim();
            			SimpleDateFormat sdf=new MailDateFormat();
            			try {
							Date date = (Date)sdf.parse(s);
	            			if(date!=null) {
	            				long t = date.getTime()+1000;
	            				inputLine = "Date: "+sdf.format(new Date(t));
	            			}
						} catch (Exception e) {
							e.printStackTrace();
						}
            		}
            	}
            	writer.write(inputLine);
                writer.write("\r\n");
            }
        }
        catch(Exception e) {
            swlog.error("re-injecting mail " + rfc822file.getName() + " from " + from + " to " + to, e);
            log4j.error("re-inject mail " + rfc822file.getName() + " from " + from + " to " + to, e);            
        }
        finally {
            // Once the writer exists it is flushed and closed and the SMTP scanner is woken, even
            // when copying stopped on an error. Problems waking the scanner are ignored.
            try {
                if(writer != null) {
                	writer.flush();
                    writer.close();
                    try {
                        Sp4mwarsManager.getInstance().notifySmtpScanner();
                    }
                    catch(Throwable t) {
                        
                    }
                    swlog.info("re-inject mail " + rfc822file.getName() + " from " + from + " to " + to);
                    log4j.debug("re-inject mail " + rfc822file.getName() + " from " + from + " to " + to);
                }

                if(fileReader != null) {
                    fileReader.close();
                }
            }
            catch(IOException e) {
                swlog.warn("Unable to close spool file for re-injected SMTPMessage " + messageFile.getAbsolutePath() + " : " + e.toString());
            }
        }
    }

    /**
     * sends the mail to JEEFS for use in local user gateway
     */
    private void sendGateway(File rfc822file, String from, String user) throws Exception {
        // Looks up a JMS queue connection factory through RMI at the configured URL. The whole
        // file goes as a BytesMessage on the configured mail queue, tagged with forward-user and
        // from string properties.
        QueueConnection queueConn = null;
        try {
            QueueConnectionFactory queueFactory = (QueueConnectionFactory) Naming.lookup(Sp4mwarsManager.getInstance().getJeefsUrl());
            queueConn = queueFactory.createQueueConnection();
            QueueSession queueSess = queueConn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = queueSess.createQueue(Sp4mwarsManager.getInstance().getMailQueue());
            QueueSender sender = queueSess.createSender(queue);
            BytesMessage mess = queueSess.createBytesMessage();
            
            FileInputStream fis = new FileInputStream(rfc822file);
            byte[] buff = new byte[1024];
            int len;
            // Copies the file into the message body in chunks of up to 1024 bytes.
            while ((len = fis.read(buff)) > 0) {
                mess.writeBytes(buff, 0, len);
            }
            fis.close();
            mess.setStringProperty("forward-user", user);
            mess.setStringProperty("from", from);
            sender.send(mess);
            
            // Nulling after close keeps the finally block from closing the connection a second
            // time.
            queueConn.close();
            queueConn = null;
            
            swlog.info("message from '" + from + "' forwarded to user " + user);
        } catch (Exception e) {
            // On any failure the message is copied into users/<user>@<local-domain> as a POP file.
            // That happens only when the folder already exists and lies inside the users folder;
            // otherwise the failure is just logged.
            swlog.error("Unable to send file " + rfc822file.getAbsolutePath() + " in gateway", e);

// --------- stores mail on local repository (as a local user)
            
            String mailDirectory = getMailDirectory();
            String domain = System.getProperty("local-domain");                
            File userDirectory = new File(mailDirectory + File.separator + "users" + File.separator + user + "@" + domain);
            if (userDirectory.exists() && isInsideDirectory(new File(mailDirectory + File.separator + "users"), userDirectory)) {
                File popFile = File.createTempFile("pop", ".jmsg", userDirectory);
                FileUtility.CopyFile(rfc822file, popFile);
                swlog.info("mail " + popFile.getName() + " from " + getEmailAddress(from) + " forwarded in pop user directory " + userDirectory.getName());
            }
        } finally {
            try {
                if (queueConn != null) {
                    queueConn.close();
                }
            } catch (Exception e) {
            }
        }
    }
    
    // Compares canonical paths with a trailing separator on the base, so /mail/users/bob counts as
    // inside /mail/users but /mail/users2/x does not. Resolving canonical paths can throw
    // IOException.
    private static boolean isInsideDirectory(File base, File f) throws IOException {
        String b = base.getCanonicalPath();
        String p = f.getCanonicalPath();
        return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }
    
    // Hands the file straight to the proxy spool, with no antivirus scan and no domain rewriting.
    public void forwardProxy(File rfc822file, String from, String to) throws Exception {
        swlog.info("forward mail to proxy mail server from " + from + " to " + to);
        SMTPMessage.saveProxy(rfc822file, from, to);
    }
    
    // Mail directory from the SMTP configuration; the quarantine, users and smtp folders used by
    // this class all sit under it.
    public static String getMailDirectory() {
        return SMTPMessage.getConfigurationManager().getMailDirectory();
    }
    
    // Reads the local-domain system property, which can differ from the manager's domain used in
    // notifications.
    public String getDomain() {
        return System.getProperty("local-domain");
    }
    
    public String getRegistrationEmailAddress() {
    	return Sp4mwarsManager.getInstance().getRegistrationAddress();
    }
    
    /**
     * an utility function to parse an email address and strip out potential name.
     */
    public static String getEmailAddress(String s) {
        if (s == null) {
            return null;
        }
        int x = s.indexOf('<');
        if (x != -1) {
            s = s.substring(x + 1);
        }
        
        x = s.indexOf('>');
        if (x != -1) {
            s = s.substring(0, x);
        }
        
        s = s.replaceAll("\"", "").trim();
        
        return s.toLowerCase();
    }
    
    /**
     * an utility function to get the domain from a MAIL FROM.
     */
    public static String getEmailDomain(String s) {
        s = getEmailAddress(s);
        int x = s.indexOf('@');
        if (x != -1) {
            s = s.substring(x + 1);
        }
        
        return s;
    }
    
    public static String getEmailName(String s) {
        if (s == null) {
            return null;
        }
        int x = s.indexOf('<');
        if (x != -1) {
            s = s.substring(0, x);
            s = s.replaceAll("\"", "").trim();
            return s.toLowerCase();
        }
        
        return "";
    }
    
    // Filled lazily by isMailerDaemon and shared by all instances; once built it is never
    // reloaded.
    static java.util.ArrayList<String> mailerDeamon;
    
    // The prefix list is read once from conf/mailer-daemon.txt under the configured base
    // directory. Lines are trimmed and lowercased, and blank lines and lines starting with # are
    // skipped.
    public static boolean isMailerDaemon(String from) {
        if (mailerDeamon == null) {
            mailerDeamon = new java.util.ArrayList<String>();
            try {
                StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
                sb.append(File.separatorChar).append("conf");
                sb.append(File.separatorChar).append("mailer-daemon.txt");
                BufferedReader reader = new BufferedReader(new FileReader(new File(sb.toString())));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim().toLowerCase();
                    if (!line.startsWith("#") && (line.length() != 0)) {
                        mailerDeamon.add(line);
                    }
                }
                reader.close();
                swlog.info(mailerDeamon.size() + " mailer-daemon definitions read from config file");
            } catch (Exception e) {
                swlog.warn("mailer-daemon definition file not found : " + e.getMessage());
                mailerDeamon.add("mailer-daemon");
                mailerDeamon.add("mail-daemon");
                mailerDeamon.add("postmaster");
                mailerDeamon.add("notify@");
            }
        }
        
        if (from == null) {
            return false;
        }
        for (int i=0; i<mailerDeamon.size(); i++) {
            if (from.startsWith(mailerDeamon.get(i))) {
                return true;
            }
        }
        
        return false;
    }
    
    // Looks up a property for one user. When useStar is set and that user has no row, it falls
    // back to the global row stored under user name *. Returns null when neither exists.
    public String getProperty(String name, String user, boolean useStar) throws java.sql.SQLException {
        connect();
        
        String ret = null;
        
        PreparedStatement ps = conn.prepareStatement("select VALUE from AS_PROPERTIES where NAME=? and USER_NAME=?");
        ps.setString(1, name);
        ps.setString(2, user);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            ret = rs.getString(1);
        } else {
            if (useStar) {
                rs.close();
                ps.close();
                ps = conn.prepareStatement("select VALUE from AS_PROPERTIES where NAME=? and USER_NAME='*'");
                ps.setString(1, name);
                rs = ps.executeQuery();
                if (rs.next()) {
                    ret = rs.getString(1);
                }
            }
        }
        rs.close();
        ps.close();
        
        return ret;
    }
    
    // Sends an administrator notice to every postmaster in the global sp4mwars-postmaster
    // property; without that property nothing is sent. The text is French when the JVM default
    // locale is fr, English otherwise. Errors are logged, never thrown.
    public void sendNotification(String what, String message) {        
        try {
        	
    		String lang = Locale.getDefault().getLanguage().toLowerCase();
            
            // Each license notice key is sent once, as tracked by the manager. Every kind starting
            // with licenseError shares the key licenseError, so after licenseError has been sent,
            // a later licenseErrorUser is suppressed too.
            if (what.startsWith("license")) {
            	String s = what;
            	if(s.startsWith("licenseError")) {
            		s="licenseError";
            	}
                if (!Sp4mwarsManager.getInstance().isNotifiable(s)) {
                    log4j.debug("sendNotification: " + what + " already sent");
                    return;
                } else {
                    Sp4mwarsManager.getInstance().addNotification(s);
                }
            }

            // get postmasters from database
            connect();

            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("select VALUE from AS_PROPERTIES where NAME='sp4mwars-postmaster' and USER_NAME='*'");
            if (!rs.next()) {
                rs.close();
                stmt.close();
                return;
            }
            String postmasters = rs.getString(1);
            rs.close();
            stmt.close();
            // The property holds a comma-separated list, and every entry becomes a recipient of
            // the same message.
            String[] to = StringUtility.toArray(postmasters, ",");
            MailMessage mm = new MailMessage();

            mm.setFromAddress(Sp4mwarsManager.getInstance().getRegistrationAddress());
            mm.setTo(to);
            mm.setDate(new Date());
            
            StringBuilder sb = new StringBuilder();
            if("fr".equals(lang)) {
            	sb.append("Bonjour,\n\n");
            }
            else {
            	sb.append("Hello,\n\n");
            }
            
            // The local host name is appended in parentheses when it resolves, and left out
            // otherwise.
            String me = "";
            try {
                me = " (" + InetAddress.getLocalHost().getHostName() + ")";
            }
            catch (Exception e) {
            }

            if ("smtpTimeout".equals(what)) {
            	if("fr".equals(lang)) {
            		mm.setSubject(spamwars + " notification : timeout SMTP");
            	}
            	else {
                	mm.setSubject(spamwars + " notification : SMTP timeout");
            	}
                if("fr".equals(lang)) {
	                sb.append("ATTENTION : le serveur SMTP de ").append(spamwars).append(" ");
	                sb.append(Sp4mwarsManager.getInstance().getDomain()).append(me);
	                sb.append(" n'a plus re\u00e7u de mail depuis ");
	                sb.append(Sp4mwarsManager.getInstance().getSmtpInactivityPeriod()).append("\n");
	                sb.append("Ceci peut \u00eatre du \u00e0 un probl\u00e8me sur votre connexion internet.\n");
                }
                else {
	                sb.append("WARNING : the ").append(spamwars).append(" SMTP server ");
	                sb.append(Sp4mwarsManager.getInstance().getDomain()).append(me);
	                sb.append(" hasn't received mail for ");
	                sb.append(Sp4mwarsManager.getInstance().getSmtpInactivityPeriod()).append("\n");
	                sb.append("This may be due to a problem with your internet connection.\n");
                }
            }
            else if ("licenseWillExpire".equals(what)) {
            	if("fr".equals(lang)) {
            		mm.setSubject(spamwars + " notification : licence presque expir\u00e9e");
            	}
            	else {
                mm.setSubject(spamwars + " notification : almost expired license");
            	}
                if("fr".equals(lang)) {
                    sb.append("ATTENTION : la licence du serveur ").append(spamwars).append(" ");
                    sb.append(Sp4mwarsManager.getInstance().getDomain()).append(me);
                    sb.append(" va bient\u00f4t expirer (");
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyy");
                    sb.append(sdf.format(new Date(Sp4mwarsManager.getInstance().getLicenseTime()))).append(")\n");
                    sb.append("A partir de cette date, tous les mails seront achemin\u00e9s sans filtrage.\n");
                    sb.append("Vous devriez renouveler vos licences "+spamwars+" aupr\u00e8s de votre revendeur.\n");
                }
                else {
                    sb.append("WARNING : licenses of ").append(spamwars).append(" server ");
                    sb.append(Sp4mwarsManager.getInstance().getDomain()).append(me);
                    sb.append(" will soon expire (");
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyy");
                    sb.append(sdf.format(new Date(Sp4mwarsManager.getInstance().getLicenseTime()))).append(")\n");
                    sb.append("From this date, all mails will be sent without filtering.\n");
                    sb.append("You should renew your ").append(spamwars).append(" licenses from your reseller.\n");
                }
            }
            else if ("licenseError".equals(what)) {
            	if("fr".equals(lang)) {
            		mm.setSubject(spamwars + " notification : erreur de licence");
            	}
            	else {
            		mm.setSubject(spamwars + " notification : license error");
            	}
                if("fr".equals(lang)) {
                    sb.append("ATTENTION : le serveur ").append(spamwars).append(" ");
                    sb.append(Sp4mwarsManager.getInstance().getDomain()).append(me);
                    sb.append(" a rencontr\u00e9 un probl\u00e8me de licence.\n");
                    sb.append("D\u00e9sormais, tous les mails sont achemin\u00e9s sans filtrage.\n");
                }
                else {
                    sb.append("WARNING : ").append(spamwars).append(" server ");
                    sb.append(Sp4mwarsManager.getInstance().getDomain()).append(me);
                    sb.append(" has encountered a problem of license.\n");
                    sb.append("Now, all messages are sent without filtering.\n");
                }
            }
            else if ("licenseErrorUser".equals(what)) {
            	if("fr".equals(lang)) {
            		mm.setSubject("" + spamwars + " notification : erreur de licence");
            	}
            	else {
            		mm.setSubject(spamwars + " notification : license error");
            	}
                if("fr".equals(lang)) {
                    sb.append("ATTENTION : le serveur ").append(spamwars).append(" ");
                    sb.append(Sp4mwarsManager.getInstance().getDomain()).append(me);
                    sb.append(" a rencontr\u00e9 un probl\u00e8me de licence.\n");
                    sb.append("D\u00e9sormais, tous les mails de l'utilisateur sont achemin\u00e9s sans filtrage.\n");
                }
                else {
                    sb.append("WARNING : ").append(spamwars).append(" server ");
                    sb.append(Sp4mwarsManager.getInstance().getDomain()).append(me);
                    sb.append(" has encountered a problem of license.\n");
                    sb.append("Now, all messages for this user are sent without filtering.\n");
                }
            }
            
            // The optional server message is quoted at the end of the body in either language.
            if (message != null) {
            	if("fr".equals(lang)) {
	                sb.append("\nMessage du serveur : \"").append(message).append("\"\n");
            	}
            	else {
	                sb.append("\nMessage from server : \"").append(message).append("\"\n");
            	}
            }

            // The postmaster footer is added only outside the personal and professional editions.
            if (!(Sp4mwarsManager.getInstance().isPersonalEdition() || Sp4mwarsManager.getInstance().isProfessionalEdition())) {
                if("fr".equals(lang)) {
	            	sb.append("\n(Vous recevez ce message car vous \u00eates inscrit comme 'postmaster' de ").append(spamwars).append(" pour ce domaine)\n");
                }
                else {
	            	sb.append("\n(You are receiving this message because you are listed as 'postmaster' of this area for ").append(spamwars).append(")\n");
                }
            }

            mm.setText(sb.toString());
            // One temporary file serves all recipients; deleteOnExit is a second guard in case the
            // delete at the end is not reached.
            File rfc822file = File.createTempFile("msg", "tmp");
            rfc822file.deleteOnExit();
                        
            mm.writeTo(rfc822file);
            // Each postmaster whose domain equals the manager's domain is delivered locally, every
            // other one remotely. All go through sendMail with antivirus scanning off.
            for (int i=0; i<to.length; i++) {
                EmailAddress addr = new EmailAddress(to[i]);
                String local=null, remote=null;
                if (addr.getDomain().equals(Sp4mwarsManager.getInstance().getDomain())) {
                    local = to[i];
                }
                else {
                    remote = to[i];
                }
				sendMail(rfc822file, Sp4mwarsManager.getInstance().getRegistrationAddress(), local, remote, false, null);
            }
            rfc822file.delete();
        } catch (Exception e) {
            log4j.error("sendNotification", e);
        } finally {
            close();
        }
    }    
    
    // save stats in AS_STATS in database (INSERT OR UPDATE)
    // total stats are loaded from Sp4mwarsManager members
    public void saveStats() {
        try {
            // Rows are keyed by today's date as yyyyMMdd, and the global totals use user name *.
            SimpleDateFormat sdf  = new SimpleDateFormat("yyyyMMdd");

            long now = System.currentTimeMillis();
            String date = sdf.format(new Date(now));
            
            connect();
            
            // Rows whose CDATE is older than 30 days, 2,592,000,000 ms computed in long, are
            // purged first.
            PreparedStatement ps = conn.prepareStatement("delete from AS_STATS where CDATE < ?");
            long oneMonth = 30l*24l*3600l*1000l;
            long lastMonth = now - oneMonth;
            ps.setLong(1, now - oneMonth);
            ps.executeUpdate();
            ps.close();
                        
            ps = conn.prepareStatement("select * from AS_STATS where DATE_STR=? and USER_NAME=?");
            PreparedStatement upd = conn.prepareStatement("update AS_STATS set MAIL_RCV=?,MAIL_OK=?,MAIL_BLOCKED=? where DATE_STR=? and USER_NAME=?");
            PreparedStatement ins = conn.prepareStatement("insert into AS_STATS values(?,?,?,?,?,?)");
            
            ps.setString(1, date);
            ps.setString(2, "*");
            ResultSet rs = ps.executeQuery();
            // Updates today's row if it exists, inserts it otherwise. stats[2], stats[1] and
            // stats[0] go to MAIL_RCV, MAIL_OK and MAIL_BLOCKED. The positional insert relies on
            // the column order date, user, received, ok, blocked, creation time.
            if (rs.next()) {
                upd.setInt(1, Sp4mwarsManager.getInstance().stats[2]);
                upd.setInt(2, Sp4mwarsManager.getInstance().stats[1]);
                upd.setInt(3, Sp4mwarsManager.getInstance().stats[0]);
                upd.setString(4, date);
                upd.setString(5, "*");
                upd.executeUpdate();
            } else {
                ins.setString(1, date);
                ins.setString(2, "*");
                ins.setInt(3, Sp4mwarsManager.getInstance().stats[2]);
                ins.setInt(4, Sp4mwarsManager.getInstance().stats[1]);
                ins.setInt(5, Sp4mwarsManager.getInstance().stats[0]);
                ins.setLong(6, now);
                ins.executeUpdate();                
            }
            rs.close();

            // Per-user arrays hold blocked at index 0 and ok at index 1, and received is their
            // sum: t = {3, 7} stores 10 received, 7 ok and 3 blocked. The same three statements
            // are reused for every user.
            Iterator<String> it = Sp4mwarsManager.getInstance().userStats.keySet().iterator();
            while (it.hasNext()) {
                String user = it.next();
                int[] t = Sp4mwarsManager.getInstance().userStats.get(user);
                ps.setString(1, date);
                ps.setString(2, user);
                rs = ps.executeQuery();
                if (rs.next()) {
                    upd.setInt(1, t[1] + t[0]);
                    upd.setInt(2, t[1]);
                    upd.setInt(3, t[0]);
                    upd.setString(4, date);
                    upd.setString(5, user);
                    upd.executeUpdate();
                } else {
                    ins.setString(1, date);
                    ins.setString(2, user);
                    ins.setInt(3, t[1] + t[0]);
                    ins.setInt(4, t[1]);
                    ins.setInt(5, t[0]);
                    ins.setLong(6, now);
                    ins.executeUpdate();                
                }
                rs.close();
            }
            
            ps.close();
            upd.close();
            ins.close();

            // Commits only when the connection is not in auto-commit mode; errors are logged and
            // the connection is released in finally.
            if (!conn.getAutoCommit()) {
                conn.commit();
            }

        } catch (Exception e) {
            log4j.error("saveStats", e);
        } finally {
            close();
        }
    }

    // load stats from database
    public void loadStats() {
        // Restores today's counters into the manager. The * row fills the totals array; other rows
        // create two-slot arrays of blocked and ok, and the received count is summed again on
        // save.
        try {
            SimpleDateFormat sdf  = new SimpleDateFormat("yyyyMMdd");
            long now = System.currentTimeMillis();
            String date = sdf.format(new Date(now));
            connect();
            PreparedStatement ps = conn.prepareStatement("select USER_NAME,MAIL_RCV,MAIL_OK,MAIL_BLOCKED from AS_STATS where DATE_STR=?");
            ps.setString(1, date);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String user = rs.getString(1);
                int rcv = rs.getInt(2);
                int ok = rs.getInt(3);
                int ko = rs.getInt(4);
                if ("*".equals(user)) {
                    Sp4mwarsManager.getInstance().stats[1] = ok;
                    Sp4mwarsManager.getInstance().stats[0] = ko;                    
                    Sp4mwarsManager.getInstance().stats[2] = rcv;                    
                } else {
                    int []t = new int[2];
                    t[1] = ok;
                    t[0] = ko;
                    Sp4mwarsManager.getInstance().userStats.put(user, t);
                }
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            log4j.error("loadStats", e);
        } finally {
            close();
        }
    }
    
    
// save smtp history of ConfigurationManager : smtp history & user smtp history    
    public void saveSmtpHistory() {
        // The history table is emptied and rewritten in full from ConfigurationManager. Global
        // SMTP times are stored as type S and, outside the personal edition, per-user times as
        // type U.
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement("delete from AS_SMTP_HISTORY");
            ps.executeUpdate();
            ps.close();
            
            ArrayList<Long> list = ConfigurationManager.getInstance().getSmtpHistory();
            // A null global history is skipped, so the table is left with no S rows after the
            // delete above.
            if (list != null) {
                ps = conn.prepareStatement("insert into AS_SMTP_HISTORY values(?,'S')");
                for (int i=0; i<list.size(); i++) {
                    ps.setLong(1, list.get(i));
                    ps.executeUpdate();
                }
                ps.close();
            }
            
            if (!Sp4mwarsManager.getInstance().isPersonalEdition()) {
                list = ConfigurationManager.getInstance().getSmtpUserHistory();
                if (list != null) {
                    ps = conn.prepareStatement("insert into AS_SMTP_HISTORY values(?,'U')");
                    for (int i=0; i<list.size(); i++) {
                        ps.setLong(1, list.get(i));
                        ps.executeUpdate();
                    }
                    ps.close();
                }
            }
            
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } 
        catch (Exception e) {
            log4j.error("saveSmtpHistory", e);
        }
        finally {
            close();
        }        
    }
    
    // Reads both histories back in ascending CDATE order and replaces the lists held by
    // ConfigurationManager. As in saveSmtpHistory, the user list is skipped in the personal
    // edition.
    public void loadSmtpHistory() {
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement("select CDATE from AS_SMTP_HISTORY where TYPE='S' order by CDATE");
            ResultSet rs = ps.executeQuery();
            ArrayList<Long> list = new ArrayList<Long>();
            while (rs.next()) {
                long t = rs.getLong(1);
                list.add((Long)t);
            }
            rs.close();
            ps.close();
            ConfigurationManager.getInstance().setSmtpHistory(list);
            
            if (!Sp4mwarsManager.getInstance().isPersonalEdition()) {
                ps = conn.prepareStatement("select CDATE from AS_SMTP_HISTORY where TYPE='U' order by CDATE");
                rs = ps.executeQuery();
                list = new ArrayList<Long>();
                while (rs.next()) {
                    long t = rs.getLong(1);
                    list.add((Long)t);
                }
                rs.close();
                ps.close();
                ConfigurationManager.getInstance().setSmtpUserHistory(list);
            }            
        } catch (Exception e) {
            log4j.error("loadSmtpHistory", e);
        } finally {
            close();
        }        
    }
    
    // Runs only in gateway mode. The first pass deletes AS_USERS rows whose address is neither a
    // MAIL_ACCOUNTS email nor in a local domain. The second pass adds a default row for every
    // MAIL_USERS user in every local domain.
    public void checkUsers() {
        if (!Sp4mwarsManager.getInstance().isGatewayMode()) {
            return;
        }
        try {
            connect();
            
            String[] domains = ConfigurationManager.getInstance().getLocalDomains();
            
            PreparedStatement ps0 = conn.prepareStatement("select REMAIL,USER_NAME from AS_USERS");
            PreparedStatement ps01 = conn.prepareStatement("delete from AS_USERS where REMAIL=? and USER_NAME=?");

// addresses still found in MAIL_ACCOUNTS are kept
            
            PreparedStatement ps02 = conn.prepareStatement("select UID from MAIL_ACCOUNTS where EMAIL=?");
            ResultSet rs0 = ps0.executeQuery();
            while (rs0.next()) {
                String email = rs0.getString(1);
                String user = rs0.getString(2);
                ps02.setString(1,email);
                ResultSet rs02 = ps02.executeQuery();
                boolean inMailAccount = rs02.next();
                rs02.close();
                if (inMailAccount) {
                    continue;
                }
                
                int at = email.indexOf('@');
                if (at != -1) {
                    String domain = email.substring(at + 1);
                    boolean found = false;
                    for (int i=0; i<domains.length; i++) {
                        if (domains[i].equalsIgnoreCase(domain)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        ps01.setString(1, email);
                        ps01.setString(2, user);
                        ps01.executeUpdate();
                    }
                }
            }
            rs0.close();
            ps0.close();
            ps01.close();
            ps02.close();
            
            PreparedStatement ps = conn.prepareStatement("select USER_NAME from MAIL_USERS");
            PreparedStatement ps1 = conn.prepareStatement("select * from AS_USERS where USER_NAME=? and REMAIL=?");
            // New rows start with block mode 0 (BLOCK_ALL), captcha flag 1, empty headers and
            // CDATE 0.
            PreparedStatement ps2 = conn.prepareStatement("insert into AS_USERS (REMAIL,USER_NAME,BLOCK_MODE,SEND_CAPTCHA,GREY_HEADER,BLACK_HEADER,CDATE) values(?,?,0,1,'','',0)");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String user = rs.getString(1);
                ps1.setString(1, user);
                for (int i=0; i<domains.length; i++) {
                    String email = user + "@" + domains[i].toLowerCase();
                    ps1.setString(2, email);
                    ResultSet rs1 = ps1.executeQuery();
                    if (!rs1.next()) {
                        try {
                            ps2.setString(1, email);
                            ps2.setString(2, user);
                            ps2.executeUpdate();
                        }
                        catch(SQLException e) {
                            swlog.error("checking as_users : " + e.getMessage());
                        }
                    }
                    
                    rs1.close();
                }
            }
            rs.close();
            ps.close();
            ps1.close();
            ps2.close();
        } catch (Exception e) {
            log4j.error("checkUsers", e);
        } finally {
            close();
        }
    }
    
    // Joins the five fields with form-feed characters, takes the bytes in the platform default
    // charset and encodes them with HexaBytes.toHexa. getOid(String, int, boolean) splits on form
    // feeds, so no field may contain one itself.
    public static String getOid(String from, String dest, String code, String ipAddr, String swid) {
        String crypt = from + "\f" + dest + "\f" + code + "\f" + ipAddr + "\f" + swid;
        String oid = HexaBytes.toHexa(crypt.getBytes());
        return oid;
    }
    
    // Decodes the identifier and returns the field at index pos; a missing field raises an error
    // naming its position. With retry set, a failure is retried once on getAlternateOid's result.
    // A final failure becomes IllegalArgumentException carrying the first error's message.
    private static String getOid(String oid, int pos, boolean retry) throws IllegalArgumentException {
        try {
            String clear = new String(HexaBytes.fromHexa(oid));
            StringParser sp = new StringParser(clear, "\f");
            for (int i=0; i<pos; i++) {
                if (!sp.hasMoreTokens()) {
                    throw new Exception("bad field (" + (i + 1) + ")");
                }
                sp.nextToken();
            }
            if (!sp.hasMoreTokens()) {
                throw new Exception("bad field (" + pos + ")");
            }
            String value = sp.nextToken();
            return value;
        }
        catch(Exception e) {
            if (!retry) {
                System.err.println("Invalid OID [" + oid + "] (" + pos + ")");
                throw new IllegalArgumentException(e.getMessage());
            }
            else {
                try {
                    return getOid(getAlternateOid(oid), pos, false);
                }
                catch(Exception e2) {
                    throw new IllegalArgumentException(e.getMessage());
                }
            }
        }
    }
    
    // Keeps the leading run of lowercase hex digits and stops at the first other character: 6162zz
    // gives 6162 and 0a1B gives 0a1. An identifier followed by extra text can thus still be
    // decoded on retry.
    private static String getAlternateOid(String oid) {
        char[] hex = new char[]{'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<oid.length();i++) {
            char c = oid.charAt(i);
            
            boolean found = false;
            
            for(int j=0;j<hex.length;j++) {
                if(c == hex[j]) {
                    sb.append(c);
                    found = true;
                    break;
                }
            }
            
            if(!found) {
                break;
            }
        }
        
        return(sb.toString());
    }
    
    // Field indices follow the join order in getOid: 0 sender, 1 recipient, 2 code, 3 IP address,
    // 4 swid.
    public String getOidFrom(String oid) {
        return getOid(oid, 0, true);
    }
    
    public String getOidTo(String oid) {
        return getOid(oid, 1, true);
    }
    
    public String getOidCode(String oid) {
        return getOid(oid, 2, true);
    }
    
    public String getOidIpaddr(String oid) {
        return getOid(oid, 3, true);
    }
    
    public String getOidSwid(String oid) {
        return getOid(oid, 4, true);
    }
    
    // Default colours: a white background, dark blue text and blue lines.
    public String drawCaptcha(File file) throws java.io.IOException {
        return drawCaptcha(file, new Color(255, 255, 255), new Color(38, 74, 188), new Color(0,0,255));
    }
    
    // TextCreator picks the text and DrawCaptcha writes the image into file. The caller gets back
    // only the Cipher.crypt result for the text, not the text itself.
    public String drawCaptcha(File file, Color bg, Color col, Color line) throws IOException {
        TextCreator txt = new TextCreator();      
        String captcha = txt.getText();
        
        DrawCaptcha dc = new DrawCaptcha();
        dc.setBackground(bg);
        dc.setColor(col);
        dc.setLineColor(line);
        dc.draw(captcha, file);
        
        return Cipher.crypt("SWR", captcha);
    }
    
    // Switches every MAIL_USERS row at once. true sets SEND_PASSTHRU_ALL (20), so mail passes
    // unfiltered; false sets BLOCK_ALL (0). Errors are printed and swallowed.
    public void setPause(boolean b) {
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement("update MAIL_USERS set BLOCK_MODE=?");
            ps.setInt(1, (b) ? SEND_PASSTHRU_ALL : BLOCK_ALL);
            ps.executeUpdate();
            ps.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            close();
        }
    }
   
    // Escapes only < and > and turns each newline into <br>, so a<b followed by a newline and c
    // gives a&lt;b<br>c; null gives an empty string.
    public static String toHtml(String s) {
        if (s == null) {
            return "";
        }
        s = s.replaceAll("<", "&lt;");
        s = s.replaceAll(">", "&gt;");
        s = s.replaceAll("\n", "<br>");
        return s;
    }
    
    // Accepts a sender only when it equals, with exact case, the EMAIL of some MAIL_ACCOUNTS row;
    // each row is read and compared in Java. Any error gives false.
    public boolean acceptFromEmailAddress(String from) {
        try {
            connect();
            
            PreparedStatement ps = conn.prepareStatement("select EMAIL from MAIL_ACCOUNTS");
            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                String mailAddr = rs.getString(1);
                if(mailAddr.equals(from)) {
                    rs.close();
                    return(true);
                }
            }
            rs.close();
            ps.close();
        }
        catch(Throwable t) {
            log4j.error("searching for smtp from-email " + from, t);
            swlog.error("searching for smtp from-email " + from + " : " + t.toString());
        }
        finally {
            close();
        }
        return(false);
    }
    
// ------------------------------------- LICENSING -------------------------------------
    
    public void checkForUnlicensedUsers() {
        // Registers the email of every active, non-paused account with the manager through
        // addUser.
        log4j.debug("checkForUnlicensedUsers");
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement("select EMAIL from MAIL_ACCOUNTS where ACTIVE='1' and PAUSED='0'");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String email = rs.getString(1);
                Sp4mwarsManager.getInstance().addUser(email, false);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            log4j.error("checkForUnlicensedUsers", e);
        } finally {
            close();
        }
    }

// ----------------------------------------- POP3 ------------------------------------------

    public MailAccount[] getMailAccount() {
        // Builds the POP poller's account list from active MAIL_ACCOUNTS rows, adding AS_USERS
        // data and license state. A SQLException returns null and closes the connection.
        Sp4mwarsManager.getInstance().checkLastMailPollingTime();
        
        MailAccount[] tab = null;
        try {
            connect();
            // tableChecked is set only after checkTables returns, so a failing check is tried
            // again on the next call.
            if (!tableChecked) {
                checkTables();
                tableChecked = true;
            }

            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("select UID,USER_NAME,PASSWD,HOST,PORT,PROTO,MBOX,EMAIL,CDATE,SECURE_CNX,LEAVE_ON_SERVER,TRACE_MODE,WM_MODE,PAUSED from MAIL_ACCOUNTS where ACTIVE='1'");
            PreparedStatement ps0 = conn.prepareStatement("select USER_NAME,INFO,LAST_ERROR from AS_USERS where REMAIL=?");
            PreparedStatement ps1 = conn.prepareStatement("select VALUE from AS_PROPERTIES where NAME='debug' and USER_NAME=?");
            ArrayList<MailAccount> list = new ArrayList<MailAccount>();
            while (rs.next()) {
                MailAccount ma = new MailAccount();
                ma.setUid(rs.getString(1));
                ma.setUser(rs.getString(2));
                // Stored passwords go through Cipher.decrypt. The rest after a leading WL is used
                // only when the result starts with WL; otherwise the stored value is kept as it
                // is, including when decrypt is unsupported.
                String pass = rs.getString(3);
                try {
                    String p = Cipher.decrypt("WL", pass);                 
                    if (p.startsWith("WL")) {
                        pass = p.substring(2);
                    }
                }
                catch (UnsupportedOperationException uoe) {
                }
                ma.setPassword(pass);
                ma.setHost(rs.getString(4));
                int p = rs.getInt(5);
                // Port, protocol, mailbox and email are set only when present, so MailAccount
                // keeps its own defaults for a port of 0 or null columns.
                if (p > 0) {
                    ma.setPort(p);
                }
                String s = rs.getString(6);
                if (s != null) {
                    ma.setProto(s);
                }
                s = rs.getString(7);
                if (s != null) {
                    ma.setMbox(s);
                }
                s = rs.getString(8);
                if (s != null) {
                    ma.setEmail(s);
                }
                ma.setTime(rs.getLong(9));
                
                // SECURE_CNX codes: ssl gives SSL without secured auth, aut gives secured auth
                // without SSL, and sau gives both. Any other value leaves the defaults.
                s = rs.getString(10);
                if ("ssl".equals(s)) {
                    ma.setSsl(true);
                    ma.setSecuredAuth(false);
                }
                else if ("aut".equals(s)) {
                    ma.setSsl(false);
                    ma.setSecuredAuth(true);
                }
                else if ("sau".equals(s)) {
                    ma.setSsl(true);
                    ma.setSecuredAuth(true);
                }
                
                // These flag columns count as true only for the exact string 1.
                ma.setLeaveMessagesOnServer("1".equals(rs.getString(11)));                
                ma.setDebugLevel("1".equals(rs.getString(12)) ? 1 : 0);
                ma.setWebmailMode("1".equals(rs.getString(13)));

                ma.setPause("1".equals(rs.getString(14)));

                ma.setEnable(true);

                try {
                    ps0.setString(1, ma.getEmail());
                    ResultSet rs2 = ps0.executeQuery();
                    if (rs2.next()) {
                        String user = rs2.getString(1);
                        String info = rs2.getString(2);
                        String error = rs2.getString(3);
                        
                        // In the enterprise edition, an unpaused account is paused when its email
                        // has no license. In other editions it is paused when its user name has no
                        // license.
                        if (Sp4mwarsManager.getInstance().isEntrepriseEdition() && !ma.isPause()) {
                            if (!Sp4mwarsManager.getInstance().hasLicense(ma.getEmail())) {
                                ma.setPause(true);
                            }
                        } else if (!Sp4mwarsManager.getInstance().hasLicense(user)) {
                            ma.setPause(true);
                        }
                        rs2.close();
                        
                        ma.setSp4mwarsUser(user);
                        ma.setInfo(info);
                        ma.setLastError(error);
                        
                        // A per-user debug property replaces the level only when it has the
                        // DEBUG_GW bit: 5 (0x05) is kept and 3 is ignored. A non-numeric value
                        // throws and is logged by the catch below.
                        ps1.setString(1, user);                        
                        rs2 = ps1.executeQuery();
                        if (rs2.next()) {
                            String x = rs2.getString(1);
                            int dl = Integer.parseInt(x);
                            if ((dl & 0x04) == 0x04) {
                                ma.setDebugLevel(dl);
                            }
                        }
                    }
                    rs2.close();
                }
                catch (Exception ignore) {
                    log4j.error("reading user", ignore);
                } 
                
                // Duplicates by MailAccount.equals are logged and dropped. In the personal edition
                // a third distinct account is skipped, because list.size() > 1 already means two
                // are kept.
                boolean found = false;
                for(int i=0; i<list.size(); i++) {
                    if(list.get(i).equals(ma)) {
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    
                    if(Sp4mwarsManager.getInstance().isPersonalEdition() && list.size() > 1) {
                        log4j.warn("personal edition is limited to 2 email account - skipped");
                        swlog.warn("personal edition is limited to 2 email account - skipped");
                    } else { 
                        list.add(ma);
                    }
                } else {
                    log4j.debug("ignore double "+ma.toString());
                }                
            }
            rs.close();
            ps0.close();
            ps1.close();
            
            stmt.close();
            
            // The array keeps the query's row order, less the duplicates and skipped accounts.
            tab = (MailAccount[])list.toArray(new MailAccount[list.size()]);
        } catch (SQLException e) {
            log4j.error("reading accounts", e);
            close();
        }
        
        return tab;
    }
    
    // Nothing is done before an account is read.
    public void notifyBeforeRead(MailAccount ma) {
    }
    
// this method is called when reading email finished, it's where we can alter error/warning messages
    
    public void notifyAfterRead(MailAccount ma) {
        // A time of zero means the account has never been read, so its CDATE is stamped with the
        // current time.
        if (ma.getTime() == 0) {
            try {
                connect();                    
                PreparedStatement ps = conn.prepareStatement("update MAIL_ACCOUNTS set CDATE=? where UID=?");
                ps.setLong(1, System.currentTimeMillis());
                ps.setString(2, ma.getUid());
                ps.executeUpdate();
                ps.close();
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
            finally {
                close();
            }
        }
        // INFO holds warning=...;error=... entries. After a read the error entry is always
        // dropped, and the warning kept only when the account is paused. warning=1:500;error=2:900
        // becomes warning=1:500 for a paused account and an empty string otherwise.
        if (ma.getInfo() != null && ma.getInfo().length() > 0) {
            try {
                String warning = "";
                String error = "";
                String info = ma.getInfo();
                StringTokenizer st = new StringTokenizer(info, ";");
                
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    if (s.startsWith("warning=")) {
                        warning = s;
                    }
                    else if (s.startsWith("error=")) {
                        error = s;
                    }
                }
                
                StringBuilder sb = new StringBuilder();
                if (ma.isPause() && warning.length() > 0) {
                    sb.append(warning);
                }
                
                log4j.debug("notifyAfterRead: info=[" + ma.getInfo() + "] set=[" + sb.toString() + "] lastError=[" + ma.getLastError() + "]");
                
                // The row is written, with LAST_ERROR cleared, only when the rebuilt value differs
                // from the stored one.
                if (!sb.toString().equals(info)) {
                    try {
                        connect();                    
                        PreparedStatement ps = conn.prepareStatement("update AS_USERS set INFO=?,LAST_ERROR='' where REMAIL=? and USER_NAME=?");
                        ps.setString(1, sb.toString());
                        ps.setString(2, ma.getEmail());
                        ps.setString(3, ma.getSp4mwarsUser());
                        ps.executeUpdate();
                        ps.close();
                    }
                    finally {
                        close();
                    }
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Accumulates warning and errors
     *
     * @param ma      user account that generates warning/error
     * @param ex      exception for error (if isError is true)
     * @param isError true if error to notify, false if it's a warning
     */
    public void notifyUserError(MailAccount ma, Exception ex, boolean isError) {
        // time is the timestamp of this call, and every interval comparison below uses it.
        long time = System.currentTimeMillis();

        try {
            connect();
            
// check if postmaster option is enabled in personal settings:
            
            try {
                // Nothing is recorded unless the postmaster property, per user or global, is
                // exactly true. A failure of the lookup itself is ignored and processing goes on.
                String xx = getProperty("postmaster", ma.getSp4mwarsUser(), true);
                if(!"true".equals(xx)) {
                	return;
                }
            }
            catch(Exception e) {
            	
            }
            
// defaults to 1 hour
            
            long alertInterval = 3600000;
            // The alert interval defaults to one hour (3,600,000 ms) and is replaced by any
            // positive notification-delay duration.
            try {
                String xx = getProperty("notification-delay", ma.getSp4mwarsUser(), true);
                long x = DateUtil.getDuration(xx);
                if (x > 0) {
                    alertInterval = x;
                }
            }
            catch (Exception e) {
            }
            
            PreparedStatement ps = conn.prepareStatement("select INFO,BLOCK_MODE,LAST_ERROR from AS_USERS where REMAIL=? and USER_NAME=?");
            ps.setString(1, ma.getEmail());
            ps.setString(2, ma.getSp4mwarsUser());
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                swlog.info("notifyUserError: user not found");
                return;
            }
            String info = rs.getString(1);
            // A null INFO is treated as empty, so the tokenizer below finds no entries.
            if (info == null) {
                info = "";
            }
            int blokMode = rs.getInt(2);
            String lastError = rs.getString(3);
            
            // Users in either passthrough mode, block mode 10 or above, get no error tracking.
            if(blokMode >= SEND_PASSTHRU) {
            	log4j.debug("notifyUserError: user in PASSTHRU mode");
            	return;
            }
            rs.close();
            ps.close();
            
            boolean sendMail = false;
            long t0 = 0;
            // t0 is the current time only in the personal and professional editions. Elsewhere it
            // stays 0, so a first error is stored as 1:0 and later errors are counted.
            if (Sp4mwarsManager.getInstance().isPersonalEdition() || Sp4mwarsManager.getInstance().isProfessionalEdition()) {
                t0 = System.currentTimeMillis();
            }
            long t = 0;
            int nb = 0;
            String warning = "";
            String error = "";
            StringTokenizer st = new StringTokenizer(info, ";");
            boolean sleepMode = false;
            
            // INFO is parsed into a warning value and an error value, each of the form
            // count:timestamp.
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                if (s.startsWith("warning=")) {
                    warning = s.substring(8);
                }
                else if (s.startsWith("error=")) {
                    error = s.substring(6);
                }
            }
            
            // With timestamp 0, a stored 1:0 counts up to 5:0 (MAX_ERROR_BEFORE_NOTIFICATION); the
            // next error sends mail and stores 1:<time>. With a timestamp, errors within the
            // interval only raise the count; after it, mail is sent unless sleep mode applies.
            if (isError) {
                if (error.length() == 0) {
                    error = "1:" + t0;
                    sendMail = false;
                }
                else {
                    int sc = error.indexOf(':');
                    if (sc == -1) {
                        nb = 1;
                        t = t0;
                        sendMail = false;
                    }
                    else {
                        nb = Integer.parseInt(error.substring(0, sc));
                        // A malformed count or timestamp throws NumberFormatException, which the
                        // outer catch logs; INFO then stays unchanged.
                        t = Long.parseLong(error.substring(sc + 1));
                        if (t == 0) {
                            if (nb < AntispamUtil.MAX_ERROR_BEFORE_NOTIFICATION) {
                                nb++;
                            }
                            else {
                                nb = 1;
                                t = time;
                                sendMail = true;
                            }
                        }
                        else if (t < time - alertInterval) {
                            // Sleep mode: with a polling timeout, fewer errors than polls since t
                            // resets to 1:0 without mail. Example: interval 1 h, timeout 5 min, t
                            // 70 minutes ago gives 14 polls. 3 errors sleep; 20 errors send and
                            // store 0:<time>.
                            if( ma.getPollingTimeout() > 0) {
                                long ellapse = time - t;
                                long nbwaitAlert = ellapse / ma.getPollingTimeout(); 
                                log4j.debug("notifyUserError: isError="+isError+" ellapse=" + ellapse + " pto=" + ma.getPollingTimeout() + " nb=" + nb + " nbwaitAlert=" + nbwaitAlert);
                                if (nb < nbwaitAlert) {
                                    // check for another nbwaitAlert alertInterval before sending another notification
                                    nb = 1;
                                    t = 0;
                                    sendMail = false;
                                    sleepMode = true;
                                }
                            }
                            if (!sleepMode) {
                                nb = 0;
                                t = time;
                                sendMail = true;
                            }
                        }
                        else {
                            nb++;
                        }
                    }
                    error = nb + ":" + t;
                }
            }
            else {
                // A warning sends mail only when none is stored yet. It is then stored as 1:<time>
                // until notifyAfterRead clears it for an unpaused account.
                if (warning.length() == 0) {
                    warning = "1:" + time;
                    sendMail = true;
                }
            }
            
            ps = conn.prepareStatement("update AS_USERS set INFO=?,LAST_ERROR=? where REMAIL=? and USER_NAME=?");
            StringBuilder sb = new StringBuilder();
            // INFO is rebuilt in the format that was parsed, with ; only when both parts exist.
            if (warning.length() > 0) {
                sb.append("warning=").append(warning);
                if (error.length() > 0) {
                    sb.append(";");
                }
            }
            if (error.length() > 0) {
                sb.append("error=").append(error);
            }
            ps.setString(1, sb.toString());
            // Errors store the exception text truncated to 200 characters; warnings keep the
            // previous LAST_ERROR. ex is also read in the report text, so it must not be null.
            ps.setString(2, StringUtility.truncate((isError ? ex.toString() : lastError), 200));            
            ps.setString(3, ma.getEmail());
            ps.setString(4, ma.getSp4mwarsUser());
            ps.executeUpdate();
            ps.close();
            
            
            String inf = "";
            if (sleepMode) {
                inf = " sleepMode";
            }
            // Seconds left before the interval ends, used only in the debug line.
            if (!sendMail && t != 0) {
                inf += " (" + ((t + alertInterval) - time) / 1000 + " s. remaining)";
            }                

            log4j.debug("notifyUserError: isError="+isError+" info=[" + ma.getInfo() + "] warning=[" + warning + "] error=[" + error + "] sendMail=" + sendMail+inf);
            
            if (sendMail) {
                String forward = null;
                
                // The user's FORWARD address, if any, gets the report as a remote copy beside
                // local delivery.
                ps = conn.prepareStatement("select FORWARD from MAIL_USERS where USER_NAME=?");
                ps.setString(1, ma.getSp4mwarsUser());
                rs = ps.executeQuery();
                if (rs.next()) {
                    forward = rs.getString(1);
                }
                rs.close();
                ps.close();
                
                try {
                    MailMessage mm = new MailMessage();

                    sb = new StringBuilder();
                    String lang = Locale.getDefault().getLanguage().toLowerCase();
                    
                    if (isError) {
                    	if("fr".equals(lang)) {
	                        mm.setSubject(spamwars + " - Rapport d'erreur");
	                        sb.append("Une erreur est intervenue lors de la lecture de votre compte\n");
                    	}
                    	else {
	                        mm.setSubject(spamwars + " - Error report");
	                        sb.append("An error occured while reading your email account\n\n");
                    	}
                    } else {
                    	if("fr".equals(lang)) {
	                        mm.setSubject("" + spamwars + " - Avertissement");
	                        sb.append("Une alerte est intervenue lors de la lecture de votre compte\n");
                    	}
                    	else {
	                        mm.setSubject("" + spamwars + " - Warning");
	                        sb.append("A warning occured while reading your email account\n\n");
                    	}
                    }
                    sb.append(ma.toString()).append("\n\n");
                    
                    // A no license message gets its own wording. Any other exception shows its
                    // message when present, then its toString.
                    if ("no license".equals(ex.getMessage())) {
                    	if("fr".equals(lang)) {
                    		sb.append("Pas de licence\n");
                    	}
                    	else {
                    		sb.append("No license\n");
                    	}
                    } else {
                        if (ex.getMessage() != null) {
                            sb.append(ex.getMessage()).append("\n\n");
                        }
                        
                        sb.append("(").append(ex.toString()).append(")\n\n");
                    }

                    
                    boolean doSendMail=false;
                    
                    // Outside the personal and professional editions, every report is mailed with
                    // a line saying to contact the administrator. In those two editions only the
                    // no license case sets doSendMail; other errors are recorded in the database
                    // but not mailed.
                    if (!(Sp4mwarsManager.getInstance().isPersonalEdition() || Sp4mwarsManager.getInstance().isProfessionalEdition())) {
                    	if("fr".equals(lang)) {
                    		sb.append("Contactez votre administrateur "+spamwars+".");
                    	}
                    	else {
                    		sb.append("Contact your "+spamwars+" administrator.");
                    	}
                        doSendMail = true;
                    } else {
                        if ("no license".equals(ex.getMessage())) {
                           	if("fr".equals(lang)) {
                           		sb.append("Vous devez vous enregistrer pour obtenir une licence "+spamwars+"\n\n");
                               	sb.append("Si vous venez d'installer "+spamwars+" et que vous vous \u00eates d\u00e9j\u00e0 enregistr\u00e9,\n");
                               	sb.append("il se peut que votre licence soit en cours d'acheminement.\n");
                               	sb.append("V\u00e9rifiez la licence dans l'administration "+spamwars+"\n\n");
                        	}
                           	else {
                           		sb.append("You must be registrered to get a "+spamwars+" license\n\n");
                               	sb.append("If you've just installed "+spamwars+" and you are already registrered,\n");
                               	sb.append("you may find that your license is in transit.\n");
                               	sb.append("Check for the license in "+spamwars+" administration\n\n");
                           	}
                           	
                           	if("fr".equals(lang)) {
	                            sb.append("Si ce n'est d\u00e9j\u00e0 fait, enregistrez-vous sur\n\n")
	                              .append("        http://www.vendor.example/registration/?uid=").append(Sp4mwarsManager.getInstance().getProductId()).append("\n\n");
	                        
	                            sb.append("L'\u00e9quipe "+spamwars+"\n");
	                        }
	                        else {
	                            sb.append("If you have not done so already, register at\n\n")
	                              .append("        http://www.vendor.example/registration/?uid=").append(Sp4mwarsManager.getInstance().getProductId()).append("\n\n");
	                        
	                            sb.append(spamwars + " team\n");
	                        }
                            doSendMail = true;
                        }
                        else {
                            if (ex.getMessage() != null) {
                                if (ex.getMessage().toLowerCase().indexOf("no route to host") != -1 || ex.getMessage().toLowerCase().indexOf("connection reset") != -1) {
                                	if("fr".equals(lang)) {
                                		sb.append("V\u00e9rifiez votre connexion internet\n");
                                	}
                                	else {
                                		sb.append("Check your internet connection\n");
                                	}
                                }
                            } else {
                                // When the message is null and the text has a colon, everything up
                                // to the last dot before that colon is removed, so
                                // a.b.FooException: x gives FooException: x.
                                String msg = ex.toString();
                                int sep = msg.indexOf(':');
                                if (sep != -1) {
                                    String str = msg.substring(0, sep);
                                    int dot = str.lastIndexOf('.');
                                    if (dot != -1) {
                                        msg = msg.substring(dot + 1);
                                    }
                                }
                                sb.append("Message : ").append(msg).append("\n\n");

                            	if("fr".equals(lang)) {
	                                sb.append("Reportez-vous au support "+spamwars+"\n");
	                                sb.append("sur le site : http://www.vendor.example/forum/\n");
                            	}
                            	else {
	                                sb.append("see "+spamwars+" support\n");
	                                sb.append("on site : http://www.vendor.example/forum/\n");
                            	}
                            }
                        }
                    }
                    if(doSendMail) {
                    	mm.setText(sb.toString());
                    	mm.setFromAddress(getRegistrationEmailAddress());
                    	// The report goes locally to <user>@<first domain> and remotely to the
                    	// FORWARD address, through forwardMail with scanning.
                    	mm.setToAddress(ma.getSp4mwarsUser() + "@" + Sp4mwarsManager.getInstance().getFirstDomain());
                    	mm.setDate(new Date());
                    	File rfc822file = File.createTempFile("mail", ".tmp");
                    	mm.writeTo(rfc822file);
                    	forwardMail(rfc822file, mm.getFromAddress(), ma.getSp4mwarsUser() + "@" + Sp4mwarsManager.getInstance().getFirstDomain(), forward);
                    	rfc822file.delete();
                    }
                }
                catch (Exception e) {
                    log4j.debug("notifyUserError", e);
                }
            }
            else {
            	// Debug only: the remaining time is t minus (time - interval), in milliseconds.
            	long l = time-alertInterval;
            	log4j.debug("notifyUserError: nosend: remaining time="+(t-l) +" ms ("+DateUtil.getDuration(t-l)+")");
            }
        } catch (Exception e) {
            swlog.error("notifyUserError error : isError=" + isError + " ma=" + ma.toString(true) + " exception=" + ex.toString(), e);
            e.printStackTrace();
        } finally {
            close();
        }
    }
    
    /**
     * return the SpamWars mode of the manager
     *
     * @return true in SpamWars mode
     */
    public boolean isSpamWars() {
        return Sp4mwarsManager.getInstance().isSpamWars();
    }

    /**
     * return the debug mode
     *
     * @return true if debug enabled
     */
    public boolean isDebug() {
        return Sp4mwarsManager.getInstance().isDebug();
    }

    /**
     * return the Spam-wars registration address
     *
     * @return email address of the registration daemon
     */
    public String getRegistrationAddress() {
        return Sp4mwarsManager.getInstance().getRegistrationAddress();
    }
    
// ----------------------------------------- Pop3Checker ------------------------------------------
    
// add a received mail to the manager
    
    public void addReceivedMail(String emailAddress) {
        Sp4mwarsManager.getInstance().addReceivedMail(emailAddress);
    }
    
    // Asks MailUtil for the UIDLs read within the given period and stores them for the account's
    // email.
    public void createReadMailList(MailAccount ma, String periode, boolean debug) {
        MailUtil mu = new MailUtil();
        mu.setDebug(debug);
        ArrayList<String> uidls = mu.getReadMailList(ma, periode);        
        populateDatabaseMailList(ma.getEmail(), uidls);
    }
    
    /**
     * populate the list of read mail for that email accounts using the database
     *
     * @param email email address of user
     * @param uidls list of mail unique identifiers read
     */
    public void populateDatabaseMailList(String email, ArrayList<String> uidls) {
        // Rows are inserted one at a time; a failing insert is logged and the remaining ones still
        // go in.
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement("insert into AS_POP_UIDL values(?,?)");
            ps.setString(1, email);
            for (int i=0; i<uidls.size(); i++) {
                try {
                    ps.setString(2, uidls.get(i));
                    ps.executeUpdate();
                }
                catch (SQLException e) {
                    swlog.error("while adding " + uidls.get(i) + " to uidl list for " + email + " : " + e.getMessage());
                }
            }
            ps.close();
        } catch (SQLException e) {
            swlog.error("while building uidl list for " + email, e);
        } finally {
            close();
        }
    }
    
    public String getSpamWarsLocalUserHeader() {
        return ANTISPAM_LOCAL_USER;
    }
    
    public String getSpamWarsRegistrationMailHeader() {
        return ANTISPAM_REG_HEADER;
    }
    
    // Loads the account's stored UIDLs into a map keyed and valued by the UIDL, for membership
    // tests. Null entries are skipped, and a SQL failure becomes IOException.
    public HashMap<String,String> buildUildList(MailAccount ma) throws IOException {
        HashMap<String,String> map = new HashMap<String,String>();
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement("select UIDL from AS_POP_UIDL where EMAIL=?");
            ps.setString(1, ma.getEmail());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String uidl = rs.getString(1);
                if (uidl == null) {
                    continue;
                }
                uidl = new String(uidl);                
                map.put(uidl, uidl);
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            swlog.error("while building uidl list for " + ma.toString(), e);
            log4j.error("while building uidl list for " + ma.toString(), e);
            
            throw new IOException(e);
        } finally {
            close();
        }
        return map;
    }
    
    // Deletes from the POP server every message whose provider reference is flagged in
    // AS_MAIL_REF, then drops those references.
    public void deleteMails(Pop3Checker pop3c, MailAccount ma) throws IOException {
        try {
            connect();
            // The poller is used as a PopClient through an Object cast; any other type fails with
            // ClassCastException.
            PopClient popcli = (PopClient) (Object) pop3c;
            
            PreparedStatement ps = conn.prepareStatement("select PROVIDER_REF from AS_MAIL_REF where MAIL_ADDR=? and DELETE_FLAG='1'");
            ps.setString(1, ma.getEmail());
            ResultSet rs = ps.executeQuery();
            ArrayList<String> uid = new ArrayList<String>();
            while (rs.next()) {
                String uidl = rs.getString(1);
                uid.add(uidl);

                int num = -1;
                try {
                    // A UIDL missing from the client's map unboxes null and throws while num is
                    // still -1, which selects the not-found warning.
                    num = (Integer) popcli.getUidlMap().get(uidl);
                    popcli.sendCommand("DELE "+ num);
                    swlog.info("message " + num + " (" + uidl + ") deleted from " + ma.toStringShort());
                }
                catch (Exception ex) {
                    if (num == -1) {
                        swlog.warn("cannot delete uidl " + uidl + " : not found in mailbox " + ma.toStringShort());
                    }
                    else {
                        swlog.warn("message " + num + " (" + uidl + ") cannot be deleted from " + ma.toStringShort());
                    }
                }
            }
            rs.close();
            ps.close();
            // Every flagged reference is removed from AS_MAIL_REF, AS_POP_UIDL and the client's
            // map, including those whose DELE failed.
            ps = conn.prepareStatement("delete from AS_MAIL_REF where MAIL_ADDR=? and DELETE_FLAG='1' and PROVIDER_REF=?");
            PreparedStatement ps2 = conn.prepareStatement("delete from AS_POP_UIDL where EMAIL=? and UIDL=?");
            ps.setString(1, ma.getEmail());
            ps2.setString(1, ma.getEmail());
            int mr = 0;
            int pu = 0;
            for (int i=0; i<uid.size(); i++) {
                popcli.getUidlMap().remove(uid.get(i));
                ps.setString(2, uid.get(i));
                mr += ps.executeUpdate();
                ps2.setString(2, uid.get(i));
                pu += ps2.executeUpdate();
            }
            ps.close();
            ps2.close();
        } catch (SQLException e) {
            swlog.error("while deleting uidl list " + ma.toString(), e);
            throw new IOException(e);
        } finally {
            close();
        }
    }

    // Records one UIDL as read; a failing insert is only logged.
    public void addUidl(String email, String uidl) {
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement("insert into AS_POP_UIDL values(?,?)");
            ps.setString(1, email);
            ps.setString(2, uidl);
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException e) {
            swlog.error("while adding uidl " + uidl + " for email " + email + ": " + e.getMessage());
        } finally {
            close();
        }
    }

    public void notifyRead() {
        Sp4mwarsManager.getInstance().setLastMailReadTime();
    }

    public boolean isFromMailerDaemon(String from) {
    	return(isMailerDaemon(from));
	}    
    
    /**
     * perform maintenance operations (for those operation that can't be performed at pop level)
     * 
     * <ul>
     * <li>purge-all : purge all mails from user mailbox
     * <li>purge-black-listed : purge all black-listed messages from user mailbox
     * <li>purge-mailer-daemon : purge all mailer-deamon messages from user mailbox
     * <li>read-mailbox-from:n : read again the mails of the last n days
     * </ul>
     */
    public void performMaintenanceOperation(Pop3Checker pop3c, MailAccount ma) {
        // Runs each queued command for the email and deletes its AS_POP_MGMT row, success or not,
        // since each branch catches its own errors. UIDLs removed by the selective purges are
        // collected in uid and cleaned up after the loop.
        try {
            connect();
            PopClient popcli = (PopClient) (Object) pop3c;
            
            ArrayList<String> uid = new ArrayList<String>();
            
            PreparedStatement ps = conn.prepareStatement("select OPERATION from AS_POP_MGMT where EMAIL=?");
            PreparedStatement psdel = conn.prepareStatement("delete from AS_POP_MGMT where EMAIL=? and OPERATION=?");
            ps.setString(1, ma.getEmail());
            
            ResultSet rs = ps.executeQuery();
            
            while (rs.next()) {
                String cmd = rs.getString(1);
                swlog.info("maintenance operation " + cmd + " on " + ma.toStringShort());
                
                // purge-all empties the mailbox and then deletes every stored UIDL for the email.
                // Errors in that cleanup are ignored.
                if ("purge-all".equals(cmd)) {
                    try {
                        ArrayList<String> l = new ArrayList<String>();
                        popcli.purgeAll(l);
                        swlog.info(l.size() + " messages purged from " + ma.toStringShort());
                        
                        try {
                            PreparedStatement ps2 = conn.prepareStatement("delete from AS_POP_UIDL where EMAIL=?");
                            ps2.setString(1, ma.getEmail());
                            ps2.executeUpdate();
                            ps2.close();
                            ps2 = conn.prepareStatement("delete from AS_POP_UIDL where EMAIL=?");
                            ps2.setString(1, ma.getEmail());
                            ps2.executeUpdate();
                            ps2.close();
                        }
                        catch (Exception e) {}
                    }
                    catch (Exception ex) {
                        swlog.warn("messages cannot be purged from " + ma.toStringShort() + " : " + ex.getMessage());
                    }
                }
                
                else if ("purge-black-listed".equals(cmd)) {
                    try {
                        HashMap<String,String> map = new HashMap<String,String>();
                        // Senders with status KO for this address or for every address (*) form
                        // the purge list handed to purgeList.
                        PreparedStatement ps2 = conn.prepareStatement("select FROM_ADDR from AS_SENDER where STATUS='KO' and (TO_ADDR=? or TO_ADDR='*')");
                        ps2.setString(1, ma.getEmail());
                        ResultSet rs2 = ps2.executeQuery();
                        while (rs2.next()) {
                            String addr = rs2.getString(1);
                            map.put(addr, addr);
                        }
                        rs2.close();
                        ps2.close();
                        ArrayList<String> l = new ArrayList<String>();
                        popcli.purgeList(map,l);
                        for(int i=0;i<l.size();i++) {
                            uid.add(l.get(i));
                        }
                        swlog.info(l.size()+" black-listed messages deleted from "+ma.toStringShort());
                    }
                    catch (Exception ex) {
                        swlog.warn("black-listed messages cannot be deleted from " + ma.toStringShort() + " : " + ex.getMessage());
                    }
                }
                
                else if ("purge-mailer-daemon".equals(cmd)) {
                    try {
                        ArrayList<String> l = new ArrayList<String>();
                        popcli.purgeMailerDaemon(l);
                        for(int i=0;i<l.size();i++) {
                            uid.add(l.get(i));
                        }
                        swlog.info(l.size()+" mailer-daemon messages deleted from "+ma.toStringShort());
                    }
                    catch (Exception ex) {
                        swlog.warn("mailer-daemon messages cannot be deleted from " + ma.toStringShort() + " : " + ex.getMessage());
                    }
                }
                
                else if (cmd.startsWith("read-mailbox-from:")) {
                    // The day count follows the 18-character prefix read-mailbox-from:, so
                    // read-mailbox-from:3 rereads mail newer than three days before now. A bad
                    // number is logged while minTime is still 0.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
                    long minTime = 0;
                    try {
                        int nbDays = Integer.parseInt(cmd.substring(18));
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DAY_OF_YEAR, nbDays * -1);
                        minTime = cal.getTimeInMillis();
                        int nbMail = popcli.readAgainFromTime(minTime);
                        swlog.info("mailbox " + ma.toStringShort() + " : " + nbMail + " has been reread after " + sdf.format(new Date(minTime)));
                    }
                    catch (Exception ex) {
                        swlog.warn("mailbox " + ma.toStringShort() + " cannot be reread after " + sdf.format(new Date(minTime)) + " : " + ex.getMessage());
                    }
                }
                
                psdel.setString(1, ma.getEmail());
                psdel.setString(2, cmd);
                psdel.executeUpdate();
            }
            rs.close();
            ps.close();
            psdel.close();
            
            // Purged UIDLs are dropped from AS_MAIL_REF, AS_POP_UIDL and the client's map.
            if(uid.size()>0) {
                ps = conn.prepareStatement("delete from AS_MAIL_REF where MAIL_ADDR=? and PROVIDER_REF=?");
                PreparedStatement ps2 = conn.prepareStatement("delete from AS_POP_UIDL where EMAIL=? and UIDL=?");
                ps.setString(1, ma.getEmail());
                ps2.setString(1, ma.getEmail());
                int mr = 0;
                int pu = 0;
                for (int i=0; i<uid.size(); i++) {
                    popcli.getUidlMap().remove(uid.get(i));
                    ps.setString(2, uid.get(i));
                    mr += ps.executeUpdate();
                    ps2.setString(2, uid.get(i));
                    pu += ps2.executeUpdate();
                }
                ps.close();
                ps2.close();
            }
            
        } catch (SQLException e) {
            swlog.error("while deleting uidl list " + ma.toString(), e);
        } finally {
            close();
        }
    }

    // map holds the UIDLs now on the server. Stored UIDLs and provider references not in it are
    // deleted: with u1, u2, u3 stored and u1, u3 in the map, u2 is removed from both tables.
    public void cleanupUidls(String email, HashMap<String, Integer> map) {
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement("select UIDL from AS_POP_UIDL where EMAIL=?");
            PreparedStatement del = conn.prepareStatement("delete from AS_POP_UIDL where EMAIL=? and UIDL=?");
            ps.setString(1, email);
            del.setString(1, email);
            ResultSet rs = ps.executeQuery();
            int nb=0;
            while (rs.next()) {
                String uidl = rs.getString(1);
                if (map.get(uidl) == null) {
                    del.setString(2, uidl);
                    nb += del.executeUpdate();
                }
            }
            rs.close();
            ps.close();
            del.close();
            if (nb > 0) {
                swlog.info(nb + " msg has been removed from uidl list for " + email);
            }
            log4j.debug(nb + " msg has been removed from uidl list for " + email);
            
            ps = conn.prepareStatement("select PROVIDER_REF from AS_MAIL_REF where MAIL_ADDR=?");
            del = conn.prepareStatement("delete from AS_MAIL_REF where MAIL_ADDR=? and PROVIDER_REF=?");
            ps.setString(1, email);
            del.setString(1, email);
            rs = ps.executeQuery();
            nb=0;
            while (rs.next()) {
                String uidl = rs.getString(1);
                if (map.get(uidl) == null) {
                    del.setString(2, uidl);
                    nb += del.executeUpdate();
                }
            }
            rs.close();
            ps.close();
            del.close();
            if (nb > 0) {
                swlog.info(nb + " msg has been removed from mail-ref list for " + email);
            }
            log4j.debug(nb + " msg has been removed from mail-ref list for " + email);
        } catch (Exception e) {
            swlog.error("while cleaning-up uidl list " + email,e);
            log4j.error("while cleaning-up uidl list " + email,e);
        } finally {
            close();
        }
    }
    
    // Deletes the listed UIDLs for the email, one statement per entry; errors are logged.
    public void removeUidls(String email, java.util.ArrayList<String> list) {
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement("delete from AS_POP_UIDL where EMAIL=? and UIDL=?");
            ps.setString(1, email);
            for(int i=0;i<list.size();i++) {
                ps.setString(2, list.get(i));
                ps.executeUpdate();
            }            
            ps.close();
        } catch (Exception e) {
            swlog.error("while removing uidl list " + email,e);
            log4j.error("while removing uidl list " + email,e);
        } finally {
            close();
        }        
    }

    // Flags rows by POP reference for later deletion. The log reports rows matched against
    // references given, such as 2/3.
    public void setPopReferenceDeleteFlag(String user, ArrayList<String> popRef) {
        int nb=0;
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement("update AS_MAIL_REF set DELETE_FLAG='1' where USER_NAME=? and POP_REF=?");
            ps.setString(1, user);
            for(int i=0;i<popRef.size();i++) {
                ps.setString(2, popRef.get(i));
                nb += ps.executeUpdate();
            }
            ps.close();
            swlog.info("set delete flag of " + nb + "/" + popRef.size() + " pop message(s) for user " + user);
        } catch (SQLException e) {
            swlog.error("cannot set delete flag of pop message " + popRef + " for user " + user,e);
        } finally {
            close();
        }
    }
    
    // Flags a provider message for deletion. When no row matched and messages are left on the
    // server, a flagged row is inserted so deleteMails removes the message later. Without
    // leaveOnServer nothing more is done.
    public void setProviderReferenceDeleteFlag(String email, String provRef, boolean leaveOnServer) {
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement("update AS_MAIL_REF set DELETE_FLAG='1' where MAIL_ADDR=? and PROVIDER_REF=?");
            ps.setString(1, email);
            ps.setString(2, provRef);
            
            int ret = ps.executeUpdate();
            
            if (ret==0) {
                if (leaveOnServer) {
                    ps.close();
                    ps = conn.prepareStatement("insert into AS_MAIL_REF (MAIL_ADDR,PROVIDER_REF,DELETE_FLAG) values(?,?,'1')");
                    ps.setString(1, email);
                    ps.setString(2, provRef);
                    ret = ps.executeUpdate();
                    swlog.info("set delete flag of provider message " + provRef + " for " + email);
                }
            }
            else {
                swlog.info("set delete flag of provider message " + provRef + " for " + email);
            }
            ps.close();
        } catch (SQLException e) {
            String msg = e.toString();
            if ("no such uidl".equals(e.getMessage())) {
                msg = e.getMessage();
            }
            swlog.warn("cannot set delete flag of provider message " + provRef + " for " + email + " : " + msg);
        } finally {
            close();
        }
    }
    
    // Same as setPopReferenceDeleteFlag, but keyed by mail name instead of POP reference.
    public void setMailReferenceDeleteFlag(String user, String[] mailName) {
        int nb=0;
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement("update AS_MAIL_REF set DELETE_FLAG='1' where USER_NAME=? and MAIL_NAME=?");
            ps.setString(1, user);
            for(int i=0;i<mailName.length;i++) {
                ps.setString(2, mailName[i]);
                nb += ps.executeUpdate();
            }
            ps.close();
            swlog.info("set delete flag of " + nb + "/" + mailName.length + " mail message(s) for user " + user);
        } catch (SQLException e) {
            swlog.error("cannot set delete flag of mail message " + mailName + " for user " + user,e);
        } finally {
            close();
        }
    }
    
    /**
     * send a notification to the local user when an update has been downloaded
     */
    public void notifyUpdate() {
        // Only the personal and professional editions notify, and only the first MAIL_USERS row.
        // The HTML message goes locally to <user>@<local-domain> and remotely to FORWARD.
        try {
            connect();
            
            String user = null, forward = null;
            if (Sp4mwarsManager.getInstance().isPersonalEdition() || Sp4mwarsManager.getInstance().isProfessionalEdition()) {
                PreparedStatement ps = conn.prepareStatement("select USER_NAME,FORWARD from MAIL_USERS");
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    user = rs.getString(1);
                    forward = rs.getString(2);
                }
                rs.close();
                ps.close();                
            }
            if (user != null) {
                MailMessage mm = new MailMessage();
                
            	String lang = Locale.getDefault().getLanguage().toLowerCase();
                
            	if("fr".equals(lang)) {
                    mm.setSubject("Mise \u00e0 jour "+spamwars);
            	}
            	else {
                    mm.setSubject(spamwars+" update");
            	}
                StringBuilder sb = new StringBuilder();
            	if("fr".equals(lang)) {
	                sb.append("Une mise \u00e0 jour "+spamwars+" est disponible et a \u00e9t\u00e9 t\u00e9l\u00e9charg\u00e9e.<br>");
	                sb.append("Vous devez red\u00e9marrer "+spamwars+".<br><br><hr><br>");
            	}
            	else {
	                sb.append("A new "+spamwars+" update is available and has been downloaded.<br>");
	                sb.append("You must restart "+spamwars+".<br>");
            	}
                
                mm.setHtmlText(sb.toString());
                
                mm.setFromAddress(getRegistrationEmailAddress());
                mm.setToAddress(user+"@"+getDomain());
                mm.setDate(new Date());
                File rfc822file = File.createTempFile("mail", ".tmp");
                mm.writeTo(rfc822file);
                forwardMail(rfc822file, mm.getFromAddress(),user+"@"+getDomain(), forward);
                rfc822file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close();
        }
    }
    
    // Builds, without sending, an acknowledgment holding the subject, product id, version, and
    // customer id when present, as key=value lines.
    public MailMessage getAcknowledgeMail(String subject) {
        MailMessage mm = new MailMessage();
        mm.setSubject("ACK: [" + subject + "] -sw");
        mm.setDate(new Date());
        mm.setFromAddress(getRegistrationEmailAddress());
        mm.setToAddress("alive@vendor.example");
        StringBuilder sb = new StringBuilder();
        sb.append("Subject=").append(subject).append("\n");
        sb.append("PID=").append(Sp4mwarsManager.getInstance().getProductId()).append("\n");
        if (Sp4mwarsManager.getInstance().getCustomerId() != null) {
            sb.append("CUID=").append(Sp4mwarsManager.getInstance().getCustomerId()).append("\n");
        }
        sb.append("version=").append(Sp4mwarsManager.getInstance().getVersion()).append("\n");
        mm.setText(sb.toString());
        return mm;
    }
    
    /**
     * send error message to user
     * 
     * @param address user on behalf smtp message sent
     */
    public void sendSmtpErrorMail(EmailAddress address, SMTPMessage message, HashMap<EmailAddress,String> unknowUsers, HashMap<EmailAddress,Exception> rcptError) {
    	// In the enterprise edition the method returns at once, so only the other editions build
    	// and send this bounce.
    	if (Sp4mwarsManager.getInstance().isEntrepriseEdition()) return;
    	
        log4j.debug("sendSmtpErrorMail: address="+address+" unknowUsers="+unknowUsers+" rcptError="+rcptError);
        
        try {
            MailMessage mm = new MailMessage();  
            
            String lang = Locale.getDefault().getLanguage().toLowerCase();
            
            if ("fr".equals(lang)) {
            	if (Sp4mwarsManager.getInstance().isEntrepriseEdition()) {
                    mm.setFromAddress("Syst\u00e8me de distribution du courrier <mailer-daemon@" + getDomain() + ">");                    
            	}
            	else {
                    mm.setFromAddress(spamwars + " - Syst\u00e8me de distribution du courrier <" + Sp4mwarsManager.getInstance().getRegistrationAddress() + ">");
            	}
                mm.setSubject("notification d'erreur.");
            }
            else {
            	if (Sp4mwarsManager.getInstance().isEntrepriseEdition()) {
                    mm.setFromAddress("Mail Delivery Subsystem <mailer-daemon@" + getDomain() + ">");                    
            	}
            	else {
                    mm.setFromAddress(spamwars + " - Mail Delivery Subsystem <" + Sp4mwarsManager.getInstance().getRegistrationAddress() + ">");
            	}
                mm.setSubject("failure notice.");
            }
            mm.setDate(new Date());
            
            StringBuilder sb = new StringBuilder();
            if ("fr".equals(lang)) {
                sb.append("Bonjour. C'est le programme d'envoi de mail de " + spamwars + " sur " + getDomain() + "\r\n\r\n");
                sb.append("Votre message");
            }
            else {
                sb.append("Hi. This is the " + spamwars + " send program at " + getDomain() + "\r\n\r\n");
                sb.append("Your message");
            }
            // A MIME-encoded subject is decoded; if decoding fails, the raw subject is used.
            if (message.getSubject() != null) {
                String subject;
                try {
                    subject = MimeCodec.decode(message.getSubject());
                }
                catch(Exception e) {
                    subject = message.getSubject();
                }
                sb.append(" [").append(subject).append("]");
            }
            if ("fr".equals(lang)) {
                sb.append(" n'a pu \u00eatre envoy\u00e9 aux adresses suivantes.\r\nIl s'agit d'une erreur permanente.\r\n");
            }
            else {
                sb.append(" could not be sent to the following addresses.\r\nThis is a permanent error.\r\n");
            }
            sb.append("\r\n");

            // Three cases. With neither map, address is listed as unknown. With rcptError, each
            // address is listed with its exception message. With unknowUsers, each address is
            // listed with its reason, plus the recipients that got through when fewer addresses
            // failed than the message's remote recipients.
            if(unknowUsers==null) {
                if(rcptError==null) {
                    if ("fr".equals(lang)) {
                        sb.append(address.toString() + " : Destinataire inconnu\r\n");
                    }
                    else {
                        sb.append(address.toString() + " : Unkown recipient\r\n");
                    }
                }
                else {
                    Iterator<EmailAddress> it = rcptError.keySet().iterator();
                    while (it.hasNext()) {
                        EmailAddress addr = it.next();
                        String msg="";
                        try {
                            Exception ex = rcptError.get(addr);
                            msg = " : " + ex.getMessage();
                        }
                        catch(Exception x) {
                            
                        }
                        sb.append(addr.toString()).append(msg).append("\r\n");
                    }
                }
            }
            else {
                Iterator<EmailAddress> it = unknowUsers.keySet().iterator();
                while (it.hasNext()) {
                    EmailAddress addr = it.next();
                    sb.append(addr.toString());
                    if ("fr".equals(lang)) {
                        sb.append(" : Destinataire inconnu [");
                    }
                    else {
                        sb.append(" : Unkown recipient [");
                    }
                    sb.append(unknowUsers.get(addr)).append("]\r\n");
                }
                
                List l = message.getRemoteToAddresses();
                
                if(unknowUsers.size()<l.size()) {
                    sb.append("\r\n");
                    if ("fr".equals(lang)) {
                        sb.append("En revanche ce message a bien \u00e9t\u00e9 envoy\u00e9 aux autres destinataires :\r\n\r\n");
                    }
                    else {
                        sb.append("This message has been sent to other recipients:\r\n\r\n");
                    }
                    for(int i=0;i<l.size();i++) {
                        // A recipient counts as delivered when it is absent from unknowUsers, so
                        // list elements must compare equal to the map's EmailAddress keys.
                        if(unknowUsers.get(l.get(i))==null) {
                            sb.append("  -> ").append(l.get(i).toString()).append(" : OK\r\n");
                        }
                    }
                }
            }
            sb.append("\r\n");
            
            mm.setText(sb.toString());
            
            // Delivered to the first MAIL_USERS user, which is what sendMailToUser does with a
            // null user.
            sendMailToUser(null, mm);
        }
        catch(Throwable t) {
            log4j.error("sendSmtpErrorMail", t);
        }
    }
    
    // Delivers mm to a user, or to the first MAIL_USERS row when user is null. Returns quietly
    // when no row is found.
    public void sendMailToUser(String user, MailMessage mm) {
        try {
            connect();
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
            sb.append(File.separatorChar).append("var");
            sb.append(File.separatorChar).append("attachments");
            File attachmentDir = new File(sb.toString());            
            attachmentDir.mkdirs();
            
            sb = new StringBuilder("select FORWARD,DELIVER_LOCAL,USER_NAME from MAIL_USERS");
            if (user != null) {
                sb.append(" where USER_NAME=?");
            }
            
            PreparedStatement ps = conn.prepareStatement(sb.toString());
            if (user!=null) {
                ps.setString(1, user);
            }
            ResultSet rs = ps.executeQuery();
            
            if (!rs.next()) {
                log4j.debug("sendMailToUser <" + user + "> : user not found...");
                rs.close();
                ps.close();
                return;
            }
            
            // An empty FORWARD counts as none, and with no FORWARD the mail is always delivered
            // locally, whatever DELIVER_LOCAL says.
            String remoteAddress = rs.getString(1);
            if (remoteAddress != null && remoteAddress.length() == 0) {
                remoteAddress = null;
            }
            
            boolean deliverLocal = "1".equals(rs.getString(2));      
            if (user==null) {
                user = rs.getString(3);
            }
            
            if (remoteAddress == null) {
                deliverLocal = true;
            }
            
            String mailTo = user + "@" + getDomain();
            
            if(mm.getTo()==null) {
                int nb=0;
                if(remoteAddress!=null) nb++;
                if(deliverLocal) nb++;
                String[] tab = new String[nb];
                int idx=0;
                if(remoteAddress!=null) {
                    tab[idx++] = remoteAddress;
                }
                if (deliverLocal) {
                    tab[idx++] = mailTo;
                }
                mm.setTo(tab);
            }
            
            rs.close();
            ps.close();

// the mail file is created in the attachments directory
            
            File rfc822file = File.createTempFile("mail", ".tmp" ,attachmentDir);
            mm.writeTo(rfc822file);                                
            
            if (debug) {
                System.err.println("AntispamUtil.forwardMail(" + rfc822file.getName() + "," + mm.getFromAddress() + "," + (deliverLocal ? mailTo : null) + "," + remoteAddress + ")");
            }
            
            forwardMail(rfc822file, mm.getFromAddress(), deliverLocal ? mailTo : null, remoteAddress);
            rfc822file.delete();
        } catch (Throwable t) {
            swlog.error("sendMailToUser(" + user + ")", t);
            log4j.error("sendMailToUser(" + user + ")", t);
        } finally {
            close();
        } 
    }

    /**
     * logs the registration of the file
     */
    public void registerMail(File file) {
        // Logs the file, then opens and releases a connection; nothing is written.
        swlog.info("registerMail " + file.getAbsolutePath());
        try {
            connect();
        }
        catch(Throwable t) {
            swlog.error("registerMail " + file.getAbsolutePath(), t);
        }
        finally {
            close();
        }
    }
    
    /**
     * This is the convenience gatewaying method to send a mailer-daemon like mail back to the local user
     * The message will be some sort of warning about the difficulty of sending the message to that recipient.
     *
     * @param to    intended end-recipient for mail that was heading to an unreliable destination
     * @param data  list of message lines or message file to append to reliability warning
     */
    public void sendMailerDaemon(String to, Object data) {
        // Sends a delivery-error mail to the first MAIL_USERS user, handling FORWARD and
        // DELIVER_LOCAL as sendMailToUser does.
        try {
            connect();
            
            PreparedStatement ps = conn.prepareStatement("select USER_NAME,FORWARD,DELIVER_LOCAL from MAIL_USERS");
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) { 
                System.err.println("user not found...");
                rs.close();
                ps.close();
                return;
            }            
            
            String user = rs.getString(1);
            String remoteAddress = rs.getString(2);
            if (remoteAddress != null && remoteAddress.length() == 0) {
                remoteAddress = null;
            }

            boolean deliverLocal = "1".equals(rs.getString(3));
            if (remoteAddress == null) {
                deliverLocal = true;
            }
            
            rs.close();
            ps.close();
            
            MailMessage mm = new MailMessage();
            mm.setSubject("Message Delivery Error.");
            mm.setToAddress(user + "@" + Sp4mwarsManager.getInstance().getFirstDomain());
            mm.setFromAddress("Mail Delivery Subsystem <MAILER-DAEMON@" + Sp4mwarsManager.getInstance().getFirstDomain() + ">");
            
            StringBuilder sb = new StringBuilder();
            sb.append("Error delivering message to: ").append(to).append("\n");
            sb.append("This message will not be delivered.\n");
            sb.append("\n");
            sb.append("------------------\n");


            // data is either a List of lines or a File read line by line. Any other type fails the
            // cast, and the catch logs it.
            if (data instanceof List) {
                List<String> dataLines = (List)data;
                int nb = dataLines.size();
                for (int i=0; i<nb; i++) {
                    sb.append(dataLines.get(i)).append("\n");
                }
            } else {
                BufferedReader in = new BufferedReader(new FileReader((File)data));
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                in.close();
            }

            mm.setText(sb.toString());
                        
            File rfc822file = File.createTempFile("mailer-daemon", ".tmp");
            mm.writeTo(rfc822file);
                                    
            log4j.debug("forwardMail(" + rfc822file.getName() + "," + mm.getFromAddress() + "," + (deliverLocal ? mm.getTo()[0] : null) + "," + remoteAddress + ")");
            
            forwardMail(rfc822file, mm.getFromAddress(), deliverLocal ? mm.getTo()[0] : null, remoteAddress);
            rfc822file.delete();
        } catch (Exception e) {
            log4j.error("sending mailer-daemon localy", e);
        }
    }
    
// ------------------------------------------------ SPAMWARS 2 ------------------------------------------
    
    public User loadUserAlias(EmailAddress address) {
        if (!ConfigurationManager.getInstance().isLocalDomain(address.getDomain())) {
            return null;
        }
        
        User user = new User(address);                
        try {
            connect();
            PreparedStatement psalias = conn.prepareStatement("select USER_NAME from AS_SMTPALIAS where ALIAS=?");
            psalias.setString(1, address.getUsername());
            ResultSet rs = psalias.executeQuery();
            ArrayList<String> l = new ArrayList<String>();
            while (rs.next()) {
                l.add(rs.getString(1));
            }
            rs.close();
            psalias.close();
            
            if (l.size() == 0) {
                user = null;
            }
            else {
                user.setAlias(true);
                ArrayList<EmailAddress> remote = new ArrayList<EmailAddress>();
                ArrayList<EmailAddress> local = new ArrayList<EmailAddress>();
                
                for (int i=0; i<l.size(); i++) {
                    if (l.get(i).indexOf('@') != -1) {
                        try {
                            remote.add(new EmailAddress(l.get(i)));
                        }
                        catch (Exception e) {
                        }
                    }
                    else {
                        try {
                            local.add(new EmailAddress(l.get(i), address.getDomain()));
                        }
                        catch (Exception e) {
                        }
                    }
                }
                
                if (remote.size() > 0) {
                    user.setForwardAddresses((EmailAddress[])remote.toArray(new EmailAddress[remote.size()]));
                }
                
                if (local.size() > 0) {
                    user.setAliasMembers((EmailAddress[])local.toArray(new EmailAddress[local.size()]));
                }
                l.clear();
                remote.clear();
                local.clear();
            }
            
            log4j.debug("User: " + ((user == null) ? "null" : user.toString()));
            
        } catch (SQLException e) {
            swlog.error("SQL error in loadUserAlias: " + e.toString());
            log4j.debug("SQL error", e);
            close();
        } catch (Exception e) {
            log4j.debug("Error", e);
        }
        
        return user;
    }
    
    // For each remote recipient of an outgoing message, every AS_SENDER row that has this address
    // as sender, is not OK and has a captcha not starting with _ is set to OK with captcha _SMTP_.
    public synchronized void whiteListAddresses(java.util.List<EmailAddress> remoteRecipients, String smtpStatus) {
        try {
            connect();
            PreparedStatement upd = conn.prepareStatement("update AS_SENDER set STATUS='OK',CAPTCHA='_SMTP_' where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?");
            
            // In LIKE '!_%' escape '!' the underscore is literal, so rows whose captcha starts
            // with _ are excluded. A row set to _SMTP_ is therefore not picked again.
            PreparedStatement ps = conn.prepareStatement("select TO_ADDR,FROM_NAME,STATUS,CAPTCHA from AS_SENDER where FROM_ADDR=? and STATUS<>'OK' and CAPTCHA not like '!_%' escape '!'");
            for (int i=0; i<remoteRecipients.size(); i++) {
                ps.setString(1, remoteRecipients.get(i).toString());
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    String toAddr = rs.getString(1);
                    String fromName = rs.getString(2);
                    String status = rs.getString(3);
                    String captcha = rs.getString(4);
                    
                    if (!"OK".equals(status) && !captcha.startsWith("_")) {
                        upd.setString(1, remoteRecipients.get(i).toString());
                        upd.setString(2, toAddr);
                        upd.setString(3, fromName);
                        upd.executeUpdate();
                        
                        log4j.debug("SMTP : from=" + remoteRecipients.get(i).toString() + " white-listed due to SMTP message : [" + smtpStatus + "]");
                        swlog.info("SMTP : from=" + remoteRecipients.get(i).toString() + " white-listed due to SMTP message : [" + smtpStatus + "]");
                    }
                }
                rs.close();
            }
            ps.close();
            upd.close();
        } catch (SQLException e) {
            log4j.debug("Error in whiteListAddresses: ", e);
        } finally {
            try {
                close();
            } catch (Exception e) {
            }
        }
    }
    
    // Returns the seconds the client must wait, or -1 to accept. Senders white-listed in AS_SENDER
    // pass at once; otherwise the IP, sender and recipient triplet decides. Errors also give -1.
    public synchronized long greyListed(String ipAddr, String mailFrom, String rcptTo) {
        try {
            long now = System.currentTimeMillis();
            connect();
            
            PreparedStatement ps = conn.prepareStatement("select * from AS_SENDER where FROM_ADDR=? and STATUS='OK'");
            ps.setString(1, mailFrom);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                log4j.debug("Greylisting : mailFrom " + mailFrom + " is spamwars-white-listed");
                rs.close();
                ps.close();
                
                return -1;
            }
            rs.close();
            ps.close();
            
            ps = conn.prepareStatement("select STATUS,CDATE from AS_SMTP_GREYLIST where IP_ADDR=? and MAIL_FROM=? and RCPT_TO=?");
            ps.setString(1, ipAddr);
            ps.setString(2, mailFrom);
            ps.setString(3, rcptTo);
            rs = ps.executeQuery();
            
            if (rs.next()) {
                String status = rs.getString(1);
                long t = rs.getLong(2);

                rs.close();
                ps.close();
                
                if ("OK".equals(status)) {
                    log4j.debug("Greylisting : " + ipAddr + ":" + mailFrom + ":" + rcptTo +" triplet is already white-listed");
                    return -1;
                }
                
                // Still waiting: with a 300,000 ms timeout and a row created 120 s ago, 180 is
                // returned. Once the timeout has passed, the triplet becomes OK and later attempts
                // pass at once.
                if (t + ConfigurationManager.getInstance().getGreyListingTimeoutInMillis() > now) {
                    long s = ((t + ConfigurationManager.getInstance().getGreyListingTimeoutInMillis()) - now) / 1000;
                    log4j.debug("Greylisting : " + ipAddr + ":" + mailFrom + ":" + rcptTo +" triplet is still grey-listed for " + s + " seconds.");
                    return s;
                }
                else {
                    ps = conn.prepareStatement("update AS_SMTP_GREYLIST set STATUS='OK' where IP_ADDR=? and MAIL_FROM=? and RCPT_TO=?");
                    ps.setString(1, ipAddr);
                    ps.setString(2, mailFrom);
                    ps.setString(3, rcptTo);
                    ps.executeUpdate();
                    ps.close();
                    log4j.debug("Greylisting : " + ipAddr + ":" + mailFrom + ":" + rcptTo +" triplet is now white-listed");
                    return -1;
                }
            }
            
            rs.close();
            ps.close();
            
            // A first sighting stores the triplet as WAIT and asks for the full timeout in
            // seconds.
            ps = conn.prepareStatement("insert into AS_SMTP_GREYLIST(IP_ADDR,MAIL_FROM,RCPT_TO,CDATE,STATUS) values (?,?,?,?,?)");
            ps.setString(1, ipAddr);
            ps.setString(2, mailFrom);
            ps.setString(3, rcptTo);
            ps.setLong(4, System.currentTimeMillis());
            ps.setString(5, "WAIT");
            ps.executeUpdate();
            ps.close();
            log4j.debug("Greylisting : " + ipAddr + ":" + mailFrom + ":" + rcptTo +" triplet is now grey-listed");
            return ConfigurationManager.getInstance().getGreyListingTimeoutInMillis() / 1000;
        } catch (Exception e) {
            log4j.error("while checking grey-listing for " + ipAddr + ":" + mailFrom + ":" + rcptTo,e);
        } finally {
            try {
                close();
            }
            catch (Exception ig) {
            }
        }
        return -1;
    }
    
    
    
//----------- ENTERPRISE -------------    
    
    public void sendVirusNotification(SMTPMessage message, EmailAddress from, String to, String status, String version, File rfc822) {
        // Fills the given SMTPMessage as a bounce from MAILER-DAEMON at the first domain back to
        // the original sender. It gets raw header lines, including Auto-Submitted: auto-replied,
        // and a body naming the recipients, scanner version and status. It is then saved to the
        // spool; errors are logged.
        try {
            MailDateFormat mdf = new MailDateFormat();
        	String lang = Locale.getDefault().getLanguage().toLowerCase();

            String domain = Sp4mwarsManager.getInstance().getFirstDomain();
            EmailAddress fromAddress = new EmailAddress("MAILER-DAEMON",domain);
            message.setFromAddress(fromAddress); 
            message.addToAddress(from);
            message.addDataLine("Date: "+mdf.format(new Date()));
            message.addDataLine("From: Mail Delivery Subsystem <MAILER-DAEMON@"+domain+">");
        	if("fr".equals(lang)) {
	            message.addDataLine("Subject: Notification de l'anti-virus");
        	}
        	else {
	            message.addDataLine("Subject: Anti-virus notification");
        	}
            message.addDataLine("Auto-Submitted: auto-replied");
            message.addDataLine("");
        	if("fr".equals(lang)) {
	            message.addDataLine("Ceci est un message de l'anti-virus de "+spamwars+".");
	            message.addDataLine("");
	            message.addDataLine("Vous avez envoy\u00e9 un message contenant un virus aux destinataires suivants :");
	            message.addDataLine(to);
	            message.addDataLine("");
	            message.addDataLine(spamwars+" utilise l'antivirus "+version);
	            message.addDataLine("Statut: "+status);
	            message.addDataLine("");
	            message.addDataLine("Ce mail a \u00e9t\u00e9 refus\u00e9.");
	            message.addDataLine("Pour plus d'informations, contactez votre administrateur de courrier.");
	            message.addDataLine("");
        	}
        	else {
	            message.addDataLine("This is a message from "+spamwars+" anti-virus.");
	            message.addDataLine("");
	            message.addDataLine("You received a message containing a virus to following recipients :");
	            message.addDataLine(to);
	            message.addDataLine("");
	            message.addDataLine(spamwars+" uses antivirus "+version);
	            message.addDataLine("Status: "+status);
	            message.addDataLine("");
	            message.addDataLine("This message has been refused.");
	            message.addDataLine("For further information, please contact your mail administrator");
	            message.addDataLine("");
        	}
            message.save();
            
            swlog.info("virus notification sent to " + from.toString());
            log4j.debug("virus notification sent to " + from.toString());
        }
        catch(Exception e) {
            log4j.error("sending virus notification",e);
        }
    }

    
    // Command line: -o oid -v <identifier> prints the five decoded fields to stderr. Other
    // options, and a final flag with no value after it, are ignored.
    public static void main(String[] args) throws Exception {
        String cmd=null;
        String value=null;
        
        for(int i=0;i<args.length;i++) {
            if("-o".equals(args[i]) && i<args.length-1) {
                cmd = args[++i]; 
            }
            else if("-v".equals(args[i]) && i<args.length-1) {
                value = args[++i];                 
            }
        }
        
        if("oid".equals(cmd)) {
            AntispamUtil au = new AntispamUtil();
            String oid = value;
            System.err.println("from="+au.getOidFrom(oid));
            System.err.println("to="+au.getOidTo(oid));
            System.err.println("swid="+au.getOidSwid(oid));
            System.err.println("code="+au.getOidCode(oid));
            System.err.println("addr="+au.getOidIpaddr(oid));
        }
    }
}
