/*
 * Configures and starts the mail service: fields hold SMTP, POP3, LDAP, proxy, antivirus and
 * grey-listing settings that are set before startup, and several setters also copy their values
 * into system properties. run() creates the mail directories, pushes the settings into the
 * Sp4mwarsManager and ConfigurationManager singletons, and builds the SMTP receiver, the sending
 * scanner thread and the optional POP3 listener without starting them. enable() relies on the
 * state run() leaves behind, so it must be called after run() has finished. It loads statistics,
 * initialises the manager, runs updates, starts the threads and sets up a tray icon. stopServer()
 * shuts these services down through the static fields and, if the database is HSQL, shuts that
 * down too.
 */
package zenvizo.spamwars.mailserver;

import java.awt.HeadlessException;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import zenvizo.license.client.LicenseClientImpl;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.JrmpServerConfig;
import zenvizo.spamwars.AntispamUtil;
import zenvizo.spamwars.MailSystemTray;
import zenvizo.spamwars.MailUtil;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.SpamwarsUpdate;
import zenvizo.spamwars.SpamwarsUpdatePersonal;
import zenvizo.spamwars.SpamwarsUpdatePro;
import zenvizo.spamwars.mailserver.pop3.Pop3Processor;
import zenvizo.spamwars.mailserver.smtp.SMTPProcessor;
import zenvizo.spamwars.mailserver.smtp.SMTPScanner;
import zenvizo.spamwars.mailserver.smtp.SMTPServer;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.quartz.Scheduler;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;

/**
 * This service starts the mail server
 * 
 */

@ClassVersion(date = { "28/05/2008", "05/06/2008", "13/08/2008", "11/09/2008",
		"17/09/2008", "02/10/2008", "08/10/2008", "15/10/2005", "24/10/2008",
		"30/10/2008", "13/11/2008", "14/11/2008", "09/12/2008", "19/01/2009",
		"18/02/2009", "04/03/2009", "24/03/2009", "15/04/2009", "17/07/2009" }, reason = {
		"maxSmtpSentMail + maxSmtpSendPeriod",
		"setup 'TOMCAT_CONNECTOR_CONFIG' property for personal edition",
		"launch SpamwarsAgent.exe on windows in place of MailSystemTray + check localhost[:smtpPort] is !!! NOT !!! in the smtpServers list",
		"add 'approvedEmailAddress' property",
		"add 'userMailRate' property",
		"popInactivityTimeout",
		"smtpAuthUser + smtpAuthPassword",
		"SMTP scans dir immediately as new message arrives (wait+notify)",
		"split SMTP domains + POP domains (first of SMTP)",
		"fine tunning for maxThreads (smtp rcv/snd/proxy and pop) + separated challenge/proxy deliveryAttemptThreshold",
		"multiple LdapUserBase can be defined using separator ***",
		"charset property",
		"smtpGateway + fakeMode + oldStyle configuration removed (duplication / not-used)",
		"multiDomain version",
		"remove remaining sw-restart job from scheduler on start",
		"'smtp-check-local-user' property is used to enable configurationManager.isCheckLocalUser()",
		"smtp-grey-listing parameters", "DNS_CACHE_TTL",
		"DSN enabled if not gateway-mode, not useMxDns and remote SMTP is DSN-enabled (=> 'proxy' DSN)" })
public class MailServer extends Thread {
	static private Log log4j = LogFactory.getLog(MailServer.class);
	// Named "smtp" logger that receives the start, stop and error messages meant for operators,
	// separate from the class logger above.
	static private Log swlog = LogFactory.getLog("smtp");

	// Built in run() only when unlimitedSmtp is false, started in enable() and shut down in
	// stopServer(); it is static so that stopServer() can reach it.
	static private ServiceListener smtpListener;

	// Stays null when popPort is zero or negative, so enable() and stopServer() test it before
	// use.
	static private ServiceListener popListener;

	// Sending spool shared with the manager; stopServer() calls shutdown() and then notifyAll() on
	// it to wake any thread waiting on its monitor.
	static private SMTPScanner smtpScanner;

	// Used instead of smtpListener when unlimitedSmtp is true; only one of the two is built.
	static private SMTPServer smtpServer;

	// Wraps smtpScanner; created in run() but started in enable() only if the DISABLE_SMTP_SEND
	// property is not "true".
	static private Thread smtpSenderThread;

	private Sp4mwarsManager sp4mwarsManager;

	ConfigurationManager configurationManager;

	// Created in enable() only when no tray icon with action command "spamwars" exists and no
	// agent executable is found.
	private static MailSystemTray mailSystemTray;

	boolean allowTrayiconShutdown;

	// May contain system property references, which run() resolves with
	// StringUtility.parseSystemProperty; a relative result is placed under zenvizo.base.
	String directory;

	// When empty, it is not passed in run(), and enable() then falls back to the manager's domain.
	String smtpServerIdentity;

	// Also used by run() to drop entries in smtpServers that point back to this server; the
	// default is published as "smtp-port" only if setSmtpPort is called.
	int smtpPort = 1025;

	// Both timeouts are in milliseconds and are passed to ConfigurationManager only when positive.
	int smtpTimeout = 30 * 1000; // 30 seconds

	int smtpSendTimeout = 60 * 1000; // 60 seconds

	String smtpAuthUser;

	String smtpAuthPassword;

	// A value of zero or less disables the POP3 listener.
	int popPort = 2110;

	// The DNS_CACHE_TTL system property can override this in the constructor; enable() applies it
	// as the maximum lifetime of positive and negative entries in the dnsjava cache for class IN.
	int dnsCacheTTL = 3600;

	// Fallback pool size used by every thread count below whose own value is 0.
	int maxThread = 5;

	// A value of 0 means "derive from maxThread"; run() then raises the SMTP counts to at least 2
	// and the POP count to at least 1.
	int maxSmtpReceiverThread;

	int maxSmtpSenderThread;

	int maxSmtpProxySendThread;

	int maxPopThread;

	// Passed on only when positive; otherwise ConfigurationManager keeps its own interval.
	long deliveryIntervalSeconds;

	// Each of the three thresholds is applied only when positive; the proxy threshold starts at 0,
	// so it is passed only after a setter gives it a value.
	int deliveryAttemptThreshold = 10;

	int challengeDeliveryAttemptThreshold = 10;

	int proxyDeliveryAttemptThreshold;

	// run() forces this to false unless the edition is enterprise, and ignores it, sending true
	// instead, when smtpServers is empty.
	boolean useDnxSmtp;

	// Comma-separated server list; the manager gets only the first entry, and ConfigurationManager
	// gets the list minus entries that point back to this server.
	String smtpServers;

	// Matched by name against MailUtil.SECURITY, and the matching index is what gets passed; null
	// or an unknown name gives index 0.
	String smtpSecurity;

	String smtpUser;

	String smtpPassword;

	boolean clamd;

	String clamdHost;

	int clamdPort;

	// Selects an SMTPServer built with only the port, instead of a ServiceListener with an
	// explicit processor count.
	boolean unlimitedSmtp;

	int maxSmtpSentMail;

	String maxSmtpSendPeriod;

	// Not applied for the personal edition.
	int userMailRate;

	boolean debug;

	// Set in the constructor from the product code in sn.properties.
	boolean isPersonal;

	long popInactivityTimeout;

	// A value without '@' gets "@" plus the first local domain appended in run(); when null,
	// postmaster at the first domain is used.
	String defaultMailAddress;

	// Duration text parsed by DateUtil.getDuration; any parse failure yields a timeout of 0.
	String inactivityPeriod;

	int smtpTraceLevel;

	String productId;

	// Enables the maximum message size and, for enterprise, the domain check in enable().
	boolean gatewayMode;

	String charset;

	// enable() may reset this to false if the bundled major version is below 3.
	boolean multiDomainMode;

	// Sets process-wide properties and detects the edition before any setter runs, so isPersonal
	// is known when configuration arrives.
	public MailServer() {

		System.setProperty("SP4MWARS", "true");

		isPersonal = isPersonalEdition();

		// Personal edition puts the loopback address into the connector configuration property.
		if (isPersonal) {
			System.setProperty("TOMCAT_CONNECTOR_CONFIG",
					"address=127.0.0.1");
		}
		
		// force a new debug log per server run
		try {
			Logger logger = org.apache.log4j.Logger
					.getLogger(MailServer.class);
			if (logger != null) {
				Enumeration en = logger.getAllAppenders();
				while (en.hasMoreElements()) {
					Appender appender = (Appender) en.nextElement();
					if ("swdebug".equals(appender.getName())
							&& appender instanceof RollingFileAppender) {
						RollingFileAppender rfa = (RollingFileAppender) appender;
						File logFile = new File(rfa.getFile());
						// Rolls over only a non-empty "swdebug" file, so each run starts a fresh
						// debug log without leaving empty backups; any error is ignored.
						if (logFile.length() > 0) {
							rfa.rollOver();
							break;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		
		// A value that does not parse as an int leaves the default in place.
		if (System.getProperty("DNS_CACHE_TTL") != null) {
			try {
				int ttl = Integer.parseInt(System.getProperty("DNS_CACHE_TTL"));
				dnsCacheTTL = ttl;
			} catch (Exception ex) {
			}
		}

	}

	// Mirrors the port into the "smtp-port" system property.
	public void setSmtpPort(int p) {
		smtpPort = p;
		System.setProperty("smtp-port", "" + smtpPort);
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public String getSmtpAuthUser() {
		return smtpAuthUser;
	}

	public void setSmtpAuthUser(String s) {
		smtpAuthUser = s;
	}

	public String getSmtpAuthPassword() {
		return smtpAuthPassword;
	}

	public void setSmtpAuthPassword(String s) {
		smtpAuthPassword = s;
	}

	public void setPopPort(int p) {
		popPort = p;
		System.setProperty("pop-port", "" + popPort);
	}

	public int getPopPort() {
		return popPort;
	}

	String domain;

	// Accepts a comma-separated list; the value is lowercased and, when non-null, published as
	// "local-domain".
	public void setDomain(String s) {
		if (s != null) {
			s = s.toLowerCase();
		}
		domain = s;
		if (domain != null) {
			System.setProperty("local-domain", domain);
		}
	}

	public String getDomain() {
		return domain;
	}

	String relay;

	public void setRelay(String s) {
		relay = s;
	}

	public String getRelay() {
		return relay;
	}

	public void setDirectory(String s) {
		directory = s;
	}

	public String getDirectory() {
		return directory;
	}

	public void setMaxThread(int p) {
		maxThread = p;
	}

	public int getMaxThread() {
		return maxThread;
	}

	public void setDeliveryIntervalSeconds(long p) {
		deliveryIntervalSeconds = p;
	}

	public long getDeliveryIntervalSeconds() {
		return deliveryIntervalSeconds;
	}

	public void setDeliveryAttemptThreshold(int t) {
		deliveryAttemptThreshold = t;
	}

	public int getDeliveryAttemptThreshold() {
		return deliveryAttemptThreshold;
	}

	public void setChallengeDeliveryAttemptThreshold(int t) {
		challengeDeliveryAttemptThreshold = t;
	}

	public int getChallengeDeliveryAttemptThreshold() {
		return challengeDeliveryAttemptThreshold;
	}

	public int getProxyDeliveryAttemptThreshold() {
		return proxyDeliveryAttemptThreshold;
	}

	public void setProxyDeliveryAttemptThreshold(int x) {
		proxyDeliveryAttemptThreshold = x;
	}

	public void setSmtpServers(String s) {
		smtpServers = s;
	}

	public String getSmtpServers() {
		return smtpServers;
	}

	public void setSmtpUser(String s) {
		smtpUser = s;
	}

	public String getSmtpUser() {
		return smtpUser;
	}

	public void setSmtpPassword(String s) {
		smtpPassword = s;
	}

	public String getSmtpPassword() {
		return smtpPassword;
	}

	public String getSmtpSecurity() {
		return smtpSecurity;
	}

	public void setSmtpSecurity(String s) {
		smtpSecurity = s;
	}

	// The value must be non-null because it is also stored as a system property.
	public void setDefaultMailAddress(String s) {
		defaultMailAddress = s;
		System.setProperty("default-mail-address", defaultMailAddress);
	}

	public String getDefaultMailAddress() {
		return defaultMailAddress;
	}

	boolean proxyMode;

	String proxySmtpHost;

	int proxySmtpPort = 25;

	String proxySmtpDomain;

	int proxySmtpTimeout = 60 * 1000; // 60 seconds

	boolean ldapAuth;

	String ldapHost = "localhost";

	int ldapPort = 389;

	String ldapPrincipal;

	String ldapCredential;

	String ldapAuthName;

	String ldapUserBase;

	String ldapUserPattern;

	String ldapUserName;

	String ldapUserId;

	// Copies settings into the manager; run() calls it before ConfigurationManager is initialised.
	public void initializeSp4mwarsManager(Sp4mwarsManager sp4mwarsManager) {
		
		sp4mwarsManager.setMultiDomainMode(isMultiDomainMode());
		
		sp4mwarsManager.setDebug(isDebug());
		sp4mwarsManager.setProductId(getProductId());
		sp4mwarsManager.setGatewayMode(gatewayMode);
		sp4mwarsManager.setLdapAuth(isLdapAuth());
		sp4mwarsManager.setLdapHost(getLdapHost());
		sp4mwarsManager.setLdapPort(getLdapPort());
		sp4mwarsManager.setLdapPrincipal(ldapPrincipal);
		// The stored credential is decrypted, and the two-character prefix is stripped only if the
		// decrypted text starts with it. Otherwise, or when decryption is unsupported, the value
		// is used exactly as stored.
		if (ldapCredential != null) {
			String pass = ldapCredential;
			try {
				String p = zenvizo.util.Cipher.decrypt("WL", pass);
				if (p.startsWith("WL")) {
					pass = p.substring(2);
				}
			} catch (UnsupportedOperationException uoe) {
			}
			sp4mwarsManager.setLdapCredential(pass);
		}
		sp4mwarsManager.setLdapAuthName(getLdapAuthName());
		// Several LDAP user bases are separated by "***". A single pattern, name or id is copied
		// once per base. For example, two bases and pattern "uid={0}" give ["uid={0}","uid={0}"];
		// three patterns for two bases are left as they are.
		String[] tab = StringUtility.toArray(getLdapUserBase(), "***");
		sp4mwarsManager.setLdapUserBase(tab);
		String[] t1 = StringUtility.toArray(getLdapUserPattern(), "***");
		if ((t1 != null) && (tab != null) && (t1.length != tab.length)) {
			if (t1.length == 1) {
				String[] x = new String[tab.length];
				for (int i = 0; i < x.length; i++) {
					x[i] = t1[0];
				}
				t1 = x;
			}
		}
		sp4mwarsManager.setLdapUserPattern(t1);
		t1 = StringUtility.toArray(getLdapUserName(), "***");
		if ((t1 != null) && (tab != null) && (t1.length != tab.length)) {
			if (t1.length == 1) {
				String[] x = new String[tab.length];
				for (int i = 0; i < x.length; i++) {
					x[i] = t1[0];
				}
				t1 = x;
			}
		}
		sp4mwarsManager.setLdapUserName(t1);
		t1 = StringUtility.toArray(getLdapUserId(), "***");
		if ((t1 != null) && (tab != null) && (t1.length != tab.length)) {
			if (t1.length == 1) {
				String[] x = new String[tab.length];
				for (int i = 0; i < x.length; i++) {
					x[i] = t1[0];
				}
				t1 = x;
			}
		}
		sp4mwarsManager.setLdapUserId(t1);

		sp4mwarsManager.setProxySmtpMode(proxyMode);
		sp4mwarsManager.setProxySmtpHost(getProxySmtpHost());
		sp4mwarsManager.setProxySmtpPort(getProxySmtpPort());
		sp4mwarsManager.setProxySmtpTimeout(getProxySmtpTimeout());
		sp4mwarsManager.setProxySmtpDomain(getProxySmtpDomain());

		// Fixed queue names for incoming mail and registrations.
		sp4mwarsManager.setMailQueue("sp4mwars_input");
		sp4mwarsManager.setRegistrationQueue("sp4mwars_register");

		sp4mwarsManager.setClamdEnabled(clamd);
		sp4mwarsManager.setClamdHost(clamdHost);
		sp4mwarsManager.setClamdPort(clamdPort);

		// httpRegistration is only activated when a URL is configured

		if (httpRegistrationUrl != null && httpRegistrationUrl.length() > 0) {
			sp4mwarsManager.setHttpRegistration(true);
			sp4mwarsManager.setHttpRegistrationUrl(httpRegistrationUrl);
		}

		sp4mwarsManager.setHttpAdministrationUrl(httpAdministrationUrl);

		// Only the first domain reaches the manager; tokens are not trimmed here. With domain null
		// or no tokens, "mydomain.com" is used.
		String[] domains = { "mydomain.com" };
		if (domain != null) {
			ArrayList<String> l = new ArrayList<String>();
			StringParser sp = new StringParser(domain, ",");
			while (sp.hasMoreTokens()) {
				l.add(sp.nextToken());
			}
			if (l.size() > 0) {
				domains = (String[]) l.toArray(new String[l.size()]);
			}
		}

		sp4mwarsManager.setDomain(domains[0]);

		sp4mwarsManager.setSmtpInactivityPeriod(inactivityPeriod);

		// Any exception, for example from an unparsable period, is printed and the timeout becomes
		// 0.
		long inactivityTimeout = 0;
		try {
			inactivityTimeout = DateUtil.getDuration(inactivityPeriod);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sp4mwarsManager.setSmtpInactivityTimeout(inactivityTimeout);

		sp4mwarsManager.setMaxThread(maxThread);

		ArrayList<String> l = new ArrayList<String>();
		if (relay != null) {
			StringParser sp = new StringParser(relay, ",");
			boolean hasLocalHost = false;
			while (sp.hasMoreTokens()) {
				String s = sp.nextToken();
				if ("127.0.0.1".equals(s)) {
					hasLocalHost = true;
				}
				l.add(s);
			}
			if (!hasLocalHost) {
				l.add("127.0.0.1");
			}
		}

		// The manager gets only the first listed server, with no filtering of this server's own
		// address.
		if (smtpServers != null && smtpServers.length() > 0) {
			l = new ArrayList<String>();
			StringParser sp = new StringParser(smtpServers, ",");
			while (sp.hasMoreTokens()) {
				l.add(sp.nextToken());
			}
			String[] ss = (String[]) l.toArray(new String[l.size()]);
			sp4mwarsManager.setDefaultSmtpServer(ss[0]);
		}

		sp4mwarsManager.setDefaultSmtpServerSecurity(smtpSecurity);

		sp4mwarsManager.setInactivityTimeout(popInactivityTimeout);

	}

	String registrationEmail;

	String httpRegistrationUrl;

	String httpAdministrationUrl;

	boolean dsnSupported;

	@Override
	public void run() {
		// Renames the thread running this body so that log lines show "MailServer".
		Thread.currentThread().setName("MailServer");

		log4j.warn("Starting mail server");
		swlog.warn("Starting mail server");

		// Copies the lines of a leftover update.log into the smtp log and deletes the file; any
		// error, including a missing zenvizo.base property, is ignored.
		try {
			StringBuilder sb = new StringBuilder(System
					.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("logs");
			sb.append(File.separatorChar).append("update.log");
			File updlog = new File(sb.toString());
			if (updlog.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(
						updlog));
				String line;
				while ((line = reader.readLine()) != null) {
					swlog.info("update: " + line);
				}
				reader.close();
				updlog.delete();
			}
		} catch (Exception ex) {
		}

		// The start time and thread counts are logged at the end even if setup fails; counts that
		// were never set are reported as 0.
		long t = System.currentTimeMillis();
		int rvcSmtp = 0;
		int sndSmtp = 0;
		int rcvPop = 0;

		// A failure anywhere in setup is printed, and the remaining steps of this block are
		// skipped.
		try {

			File dir = null;

			if (directory != null) {

				String s = StringUtility.parseSystemProperty(directory);

				dir = new File(s);
				// A relative directory is resolved under zenvizo.base. The logs, smtp, users and
				// quarantine subdirectories are created before the manager is set up.
				if (!dir.isAbsolute()) {
					StringBuilder sb = new StringBuilder(System
							.getProperty("zenvizo.base"));
					sb.append(File.separatorChar).append(s);
					dir = new File(sb.toString());
				}
				// The logs, smtp, users and quarantine subdirectories are created here, before the
				// manager is initialised.
				dir.mkdirs();

				File sub = new File(dir, "logs");
				sub.mkdirs();

				sub = new File(dir, "smtp");
				sub.mkdirs();

				sub = new File(dir, "users");
				sub.mkdirs();

				sub = new File(dir, "quarantine");
				sub.mkdirs();

			}

			// Sp4mwarsManager is set up before ConfigurationManager is created and before any of
			// ConfigurationManager's values are applied.
			sp4mwarsManager = Sp4mwarsManager.initialize();
			initializeSp4mwarsManager(sp4mwarsManager);

			configurationManager = ConfigurationManager.initialize();
			configurationManager.loadAlternateSmtp();

			configurationManager.setGatewayMode(gatewayMode);
			if (gatewayMode) {
				configurationManager
						.setMaximumMessageSize(getMaximumMessageSize());
			}

			// The mail directory is set only if it actually exists after mkdirs.
			if (dir != null && dir.exists() && dir.isDirectory()) {

				configurationManager.setMailDirectory(dir.getAbsolutePath());

			}

			// Here tokens are trimmed and lowercased, and only the first becomes the POP domain.
			// Example: "Example.org, Other.net" gives local ["example.org","other.net"] and POP
			// ["example.org"].
			String[] domains = { "mydomain.com" };
			if (domain != null) {
				ArrayList<String> l = new ArrayList<String>();
				StringParser sp = new StringParser(domain, ",");
				while (sp.hasMoreTokens()) {
					l.add(sp.nextToken().trim().toLowerCase());
				}
				if (l.size() > 0) {
					domains = (String[]) l.toArray(new String[l.size()]);
				}
			}

			configurationManager.setLocalDomains(domains);

			String[] popdomain = new String[1];
			popdomain[0] = domains[0];
			configurationManager.setPopDomains(popdomain);

			if (defaultMailAddress != null) {
				if (defaultMailAddress.indexOf('@') == -1) {
					defaultMailAddress += "@" + domains[0];
				}
				configurationManager.setDefaultUser(new EmailAddress(
						defaultMailAddress));
			} else {
				configurationManager.setDefaultUser(new EmailAddress(
						"postmaster@" + domains[0]));
			}
			configurationManager.setDefaultUserEnabled(true);

			if (deliveryIntervalSeconds > 0) {
				configurationManager
						.setDeliveryIntervalSeconds(deliveryIntervalSeconds);
			}

			if (deliveryAttemptThreshold > 0) {
				configurationManager
						.setDeliveryAttemptThreshold(deliveryAttemptThreshold);
			}

			if (challengeDeliveryAttemptThreshold > 0) {
				configurationManager
						.setChallengeDeliveryAttemptThreshold(challengeDeliveryAttemptThreshold);
			}

			if (proxyDeliveryAttemptThreshold > 0) {
				configurationManager
						.setProxyDeliveryAttemptThreshold(proxyDeliveryAttemptThreshold);
			}

			long inactivityTimeout = 0;
			try {
				inactivityTimeout = DateUtil.getDuration(inactivityPeriod);
			} catch (Exception e) {
				e.printStackTrace();
			}
			configurationManager.setSmtpInactivityTimeout(inactivityTimeout);

			String[] relays = { "127.0.0.1" };
			ArrayList<String> l = new ArrayList<String>();
			if (relay != null) {
				StringParser sp = new StringParser(relay, ",");
				boolean hasLocalHost = false;
				while (sp.hasMoreTokens()) {
					String s = sp.nextToken();
					if ("127.0.0.1".equals(s)) {
						hasLocalHost = true;
					}
					l.add(s);
				}
				if (!hasLocalHost) {
					l.add("127.0.0.1");
				}
			}
			if (l.size() > 0) {
				relays = (String[]) l.toArray(new String[l.size()]);
			}
			configurationManager.setRelayApprovedIpAddresses(relays);
			if (approvedEmailAddress != null && approvedEmailAddress.length() > 0) {
				String aea[] = StringUtility.toArray(approvedEmailAddress, ",");
				configurationManager.setRelayApprovedEmailAddresses(aea);
			}

			// Drops entries starting with ":", plain "localhost" when smtpPort is 25, and
			// "localhost:" plus smtpPort. With port 1025, "localhost:1025" is dropped and
			// "mail.example.net:25" is kept. If every entry is dropped, neither the list nor the
			// enabled flag is set.
			if (smtpServers != null && smtpServers.length() > 0) {
				l = new ArrayList<String>();
				StringParser sp = new StringParser(smtpServers, ",");
				String me = "localhost:" + getSmtpPort();
				while (sp.hasMoreTokens()) {
					String srv = sp.nextToken();
					// never relay to this server itself
					if (!srv.startsWith(":")) {
						if (!("localhost".equals(srv) && getSmtpPort() == 25)) {
							if (!srv.equals(me)) {
								l.add(srv);
							}
						}
					}
				}
				if (l.size() > 0) {
					String[] ss = (String[]) l.toArray(new String[l.size()]);
					configurationManager.setDefaultSmtpServers(ss);
					configurationManager.setDefaultSmtpServerEnabled(true);
				}
			} else {
				configurationManager.setDefaultSmtpServerEnabled(false);
			}
			if (smtpTimeout > 0) {
				configurationManager.setSmtpTimeout(smtpTimeout);
			}
			if (smtpSendTimeout > 0) {
				configurationManager.setSmtpSendTimeout(smtpSendTimeout);
			}
			configurationManager.setSmtpUser(smtpUser);

			configurationManager.setSmtpPassword(smtpPassword);
			// Stores the index of the matching name, not the name itself.
			int security = 0;
			for (int ii = 0; ii < MailUtil.SECURITY.length; ii++) {
				if (MailUtil.SECURITY[ii].equals(smtpSecurity)) {
					security = ii;
					break;
				}
			}
			configurationManager.setSmtpSecurity(security);

			if (!isEnterpriseEdition())
				setUseDnxSmtp(false);

			// With no servers configured, true is sent regardless of useDnxSmtp.
			if (smtpServers != null && smtpServers.length() > 0) {
				configurationManager.setUseDnxSmtp(useDnxSmtp);
			} else {
				configurationManager.setUseDnxSmtp(true);
			}
			configurationManager.setMaxSmtpSentMail(getMaxSmtpSentMail());
			configurationManager.setMaxSmtpSendPeriod(getMaxSmtpSendPeriod());
			configurationManager.setSmtpTraceLevel(getSmtpTraceLevel());

			if (!isPersonal) {
				configurationManager.setUserMailRate(getUserMailRate());
			}
			configurationManager.setSmtpAuthUser(getSmtpAuthUser());
			configurationManager.setSmtpAuthPassword(getSmtpAuthPassword());

			// POP-before-SMTP is turned off whenever the authentication timeout is zero or
			// negative, whatever popBeforeSmtp says.
			configurationManager.setEnablePOPBeforeSMTP(isPopBeforeSmtp());
			configurationManager
					.setAuthenticationTimeoutMinutes(getAuthenticationTimeout());
			if (getAuthenticationTimeout() <= 0) {
				configurationManager.setEnablePOPBeforeSMTP(false);
			}

			configurationManager.setGreyListingEnabled(isGreyListingEnabled());
			configurationManager
					.setGreyListingTimeoutInMinutes(getGreyListingTimeout());
			// Each delete timeout is parsed separately; a failure prints the trace and leaves
			// ConfigurationManager's value unchanged.
			try {
				long period = DateUtil
						.getDuration(greyListingDeleteTimeout);
				configurationManager
						.setGreyListingDeleteTimeout(period);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				long period = DateUtil
						.getDuration(whiteListingDeleteTimeout);
				configurationManager
						.setWhiteListingDeleteTimeout(period);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if ((smtpServerIdentity != null) && (smtpServerIdentity.length() > 0)) {
				configurationManager.setSmtpServerIdentity(smtpServerIdentity);
			}

			// DSN support is whatever manager.setDsn reports for the registration address, unless
			// DISABLE_DSN_PROXY is "true", in which case it is false.
			boolean dsn = false;
			if (!"true".equals(System.getProperty("DISABLE_DSN_PROXY"))) {
				dsn = sp4mwarsManager.setDsn(getRegistrationEmail());
			}

			configurationManager.setDsnSupported(dsn);

			if (unlimitedSmtp) {
				smtpServer = new SMTPServer(smtpPort);
			} else {
				// Example: maxThread 5 with receiver count 0 gives 5; a configured count of 1 is
				// raised to 2.
				rvcSmtp = maxSmtpReceiverThread == 0 ? maxThread
						: maxSmtpReceiverThread;
				if (rvcSmtp < 2) {
					rvcSmtp = 2;
				}
				sp4mwarsManager.setMaxSmtpReceiverThread(rvcSmtp);
				smtpListener = new ServiceListener(smtpPort,
						SMTPProcessor.class, rvcSmtp);
			}
			sndSmtp = maxSmtpSenderThread == 0 ? maxThread
					: maxSmtpSenderThread;
			if (sndSmtp < 2) {
				sndSmtp = 2;
			}
			// In proxy mode with a positive proxy count, the scanner gets a separate proxy sending
			// count.
			if (sp4mwarsManager.isProxySmtpMode() && maxSmtpProxySendThread > 0) {
				smtpScanner = new SMTPScanner(sndSmtp, maxSmtpProxySendThread);
			} else {
				smtpScanner = new SMTPScanner(sndSmtp);
			}
			sp4mwarsManager.setSmtpScanner(smtpScanner);
			// Built here but started only in enable().
			smtpSenderThread = new Thread(smtpScanner, "Scanner");
			if (popPort > 0) {
				// Example: maxThread 5 in proxy mode gives 5/5 = 1; maxThread 3 gives 0, which is
				// raised to 1.
				rcvPop = maxPopThread == 0 ? (sp4mwarsManager
						.isProxySmtpMode() ? maxThread / 5 : maxThread)
						: maxPopThread;
				if (rcvPop < 1) {
					rcvPop = 1;
				}
				popListener = new ServiceListener(popPort, Pop3Processor.class,
						rcvPop);
			}

			// Each line of product.dat is decrypted, and the name, logo and footer values are
			// published as "_SPAMWARS" system properties. A missing resource or a line that fails
			// to decrypt is skipped.
			try {
				BufferedReader fin = new BufferedReader(new InputStreamReader(
						getClass().getClassLoader().getResourceAsStream(
								"product.dat")));
				String s;
				while ((s = fin.readLine()) != null) {
					try {
						s = zenvizo.util.Cipher.decrypt("WL", s);
						if (s.startsWith("name=")) {
							System
									.setProperty("_SPAMWARS-NAME_", s
											.substring(5));
						} else if (s.startsWith("logo=")) {
							System
									.setProperty("_SPAMWARS-LOGO_", s
											.substring(5));
						} else if (s.startsWith("footer=")) {
							System.setProperty("_SPAMWARS-FOOTER_", s
									.substring(7));
						}
					} catch (Exception ex) {
					}
				}
				fin.close();
			} catch (Throwable th) {
				// ignore
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		swlog.info("Mail server (rcv " + rvcSmtp + " / snd " + sndSmtp
				+ " / proxy " + maxSmtpProxySendThread + " / pop " + rcvPop
				+ ") started in " + (System.currentTimeMillis() - t) + " ms.");
	}

	private boolean isPersonalEdition() {
		return isEdition("SW");
	}

	private boolean isEnterpriseEdition() {
		return isEdition("EE");
	}

	// Reads the product code from sn.properties under zenvizo.home/classes. Any missing file or
	// error gives false.
	private boolean isEdition(String what) {
		boolean isType = false;
		try {

			StringBuilder sb = new StringBuilder(System
					.getProperty("zenvizo.home"));
			sb.append(File.separatorChar).append("classes");
			sb.append(File.separatorChar).append("sn.properties");

			File file = new File(sb.toString());
			if (file.exists()) {
				Properties p = new Properties();
				FileInputStream in = new FileInputStream(file);
				p.load(in);
				p.getProperty("customerId");
				// LicenseClientImpl.readProp returns an array whose third element is the product
				// code compared with what.
				Object retold[] = LicenseClientImpl.readProp(p);
				Long customerId = (Long) retold[0];
				Integer registrationHash = (Integer) retold[1];
				String product = (String) retold[2];
				if (what.equals(product)) {
					isType = true;
				}
			}

		} catch (Exception ex) {
		}

		return isType;
	}

	// Uses the manager, ConfigurationManager and listeners prepared by run(). Each step has its
	// own try block, so a failure is logged and the next step still runs.
	public void enable() {

		// Multi-domain mode needs major-version 3 or higher in the version.properties next to
		// Sp4mwarsManager. A missing or unparsable value also turns the mode off and tells the
		// manager.
		if (multiDomainMode) {
			String major = null;
			try {
				Properties prop = new Properties();
				prop.load(Sp4mwarsManager.class
						.getResourceAsStream("version.properties"));
				major = prop.getProperty("major-version");
				int ver = Integer.parseInt(major);
				if (ver < 3) {
					throw new IllegalStateException();
				}
			} catch (Exception e) {
				multiDomainMode = false;
				sp4mwarsManager.setMultiDomainMode(isMultiDomainMode());
				swlog.warn("this version does not support multi-domain mode");
				log4j.warn("this version (" + major
						+ ") does not support multi-domain mode", e);
			}
		}

		try {
			sp4mwarsManager.loadStats();
		} catch (Throwable t) {
			swlog.error("loading stats", t);
			t.printStackTrace();
		}

		try {
			sp4mwarsManager.loadSmtpHistory();
		} catch (Throwable t) {
			swlog.error("loading SMTP history", t);
			t.printStackTrace();
		}

		try {
			// The manager's RMI URL uses the JRMP port of the hosting server. Without a configured
			// registration email, the address comes from the SP4MWARS_REGISTER gateway definition.
			ZenvizoServer srv = Manager.getInstance().getZenvizoServer();
			JrmpServerConfig jrmp = srv.getJrmpServerConfig();
			String rmiPort = ConfigProperty.getValue("portNumber",
					jrmp.getConfigProperty()).toString();
			sp4mwarsManager.setJeefsUrl("rmi://localhost:" + rmiPort
					+ "/jeefs/FSQueueConnectionFactory");

			if (registrationEmail != null) {
				sp4mwarsManager.setRegistrationAddress(registrationEmail);
			} else {
				sp4mwarsManager.setRegistrationAddress(srv
						.getFileBrokerConfig().getJmsServer()
						.getGatewayDefinition("SP4MWARS_REGISTER")
						.getReadFrom().getUrl());
			}

			sp4mwarsManager.init();

			// For personal and professional editions, outgoing mail uses the registration email as
			// the sender.
			if (sp4mwarsManager.isPersonalEdition()
					|| sp4mwarsManager.isProfessionalEdition()) {
				configurationManager.setSmtpMailFrom(registrationEmail);
			}
		} catch (Throwable t) {
			swlog.error("starting SpamwarsManager", t);
			t.printStackTrace();
		}

		try {
			// The update variant follows the edition; close() runs only if executeUpdate() returns
			// normally.
			SpamwarsUpdate update;
			if (sp4mwarsManager.isPersonalEdition()
					|| sp4mwarsManager.isProfessionalEdition()) {
				update = new SpamwarsUpdatePersonal();
			} else {
				update = new SpamwarsUpdatePro();
			}
			update.executeUpdate();
			update.close();
		} catch (Throwable t) {
			swlog.error("running SpamwarsUpdate", t);
			t.printStackTrace();
		}

		// User checks and the local-user SMTP preference apply only to the enterprise edition.
		if (sp4mwarsManager.isEntrepriseEdition()) {
			try {
				sp4mwarsManager.checkUsers();
			} catch (Throwable t) {
				swlog.error("checking users", t);
				t.printStackTrace();
			}
			try {
				AntispamUtil util = new AntispamUtil();
				if ("true".equals(util.getProperty("smtp-check-local-user", "*", false))) {
					configurationManager.setCheckLocalUser(true);
					swlog.info("SMTP checks local users");
				}
			} catch (Exception e) {
				swlog.error("checking 'smtp-check-local-user' preference", e);
				e.printStackTrace();
			}
		}

		// Fallback identity when run() set none.
		if (configurationManager.getSmtpServerIdentity() == null) {
			configurationManager.setSmtpServerIdentity(
					Sp4mwarsManager.getInstance().getDomain());
		}
		
		try {
			Lookup.getDefaultCache(DClass.IN).setMaxCache(dnsCacheTTL);
			Lookup.getDefaultCache(DClass.IN).setMaxNCache(dnsCacheTTL);
		} catch (Exception ex) {}

		try {
			// Starts whichever SMTP receiver run() built, then the sender and, if present, POP3; a
			// missing build from a failed run() ends up in the catch below.
			if (unlimitedSmtp) {
				new Thread(smtpServer, "SMTP").start();
			} else {
				new Thread(smtpListener, "SMTP").start();
			}
			if (!"true".equals(System.getProperty("DISABLE_SMTP_SEND"))) {
				smtpSenderThread.start();
			} else {
				swlog.warn("SMTP sender thread disabled - no mail will be sent !!!");
			}
			if (popListener != null) {
				new Thread(popListener, "POP3").start();
			}
		} catch (Throwable t) {
			swlog.error("starting server", t);
			t.printStackTrace();
		}

		// The listeners are handed over after starting; smtpListener is null when unlimitedSmtp is
		// true.
		sp4mwarsManager.setPopServiceListener(popListener);
		sp4mwarsManager.setSmtpServiceListener(smtpListener);

		sp4mwarsManager.message();

		try {
			// Skips creating a tray icon when one with action command "spamwars" exists, or when a
			// personal or professional install on Windows has the agent executable in bin.
			if (SystemTray.isSupported()) {
				SystemTray tray = SystemTray.getSystemTray();
				TrayIcon[] trayIcon = tray.getTrayIcons();
				boolean found = false;
				for (int i = 0; trayIcon != null && i < trayIcon.length; i++) {
					if ("spamwars".equals(trayIcon[i].getActionCommand())) {
						found = true;
						break;
					}
				}
				if (!found) {
					if (sp4mwarsManager.isPersonalEdition()
							|| sp4mwarsManager.isProfessionalEdition()) {
						String os = System.getProperty("os.name").toLowerCase();
						if (os.startsWith("windows")) {
							StringBuilder sb = new StringBuilder(System
									.getProperty("zenvizo.home"));
							sb.append(File.separatorChar).append("bin");
							sb.append(File.separatorChar).append(
									"SpamWarsAgent.exe");
							File agent = new File(sb.toString());
							if (agent.exists()) {
								found = true;
								System.err
										.println("Let's SpamWarsAgent.exe handle trayicon.");
							}
						}
					}
				}
				if (!found) {
					System.err.println("Launching MailSystemTray...");
					mailSystemTray = new MailSystemTray(allowTrayiconShutdown,
							false);
					mailSystemTray.setName("Mail-System-Tray");
					mailSystemTray.start();
				} else {
					System.err.println("MailSystemTray already displayed...");
				}
			} else {
				swlog.warn("SystemTray is not supported on the current platform");
			}
		} catch (java.lang.UnsatisfiedLinkError ule) {
			swlog
					.warn("Error launching MailSystemTray: libraries not installed");
		} catch (java.awt.HeadlessException he) {
			swlog
					.warn("Error launching MailSystemTray: no display available");
		} catch (Throwable t) {
			System.err.println("Error launching MailSystemTray:");
			t.printStackTrace();
			swlog.error("Error launching MailSystemTray:", t);
		}

		// Dumps system properties, except those starting with "_SPAMWARS", and the environment to
		// the debug log.
		if ("true".equals(System.getProperty("PRINT_ENV_ON_START"))) {
			log4j.debug("System Properties: -----------------------------------");
			try {
				Properties p = System.getProperties();
				Enumeration en = p.propertyNames();
				while (en.hasMoreElements()) {
					String n = (String) en.nextElement();
					if (n.startsWith("_SPAMWARS")) {
						continue;
					}
					log4j.debug(n + " = [" + p.getProperty(n) + "]");
				}
			} catch (Throwable t) {
			}

			log4j.debug("System Environment: -----------------------------------");
			try {
				Map<String, String> env = System.getenv();
				for (Iterator<String> it = env.keySet().iterator(); it
						.hasNext();) {
					String n = it.next();
					log4j.debug(n + " = [" + env.get(n) + "]");
				}
			} catch (Throwable t) {
			}
			log4j.debug("-------------------------------------------------------");
		}

		try {
			// Removes any "sw-restart" job still left in the scheduler from an earlier restart
			// request.
			Scheduler scheduler = Manager.getInstance().getScheduler();
			boolean b = scheduler.unscheduleJob("sw-restart", "spamwars");
			if (b) {
				swlog.info("SpamWars restart job unscheduled");
			}
		} catch (Throwable t) {
			swlog.error("while unscheduling sw-restart job", t);
		}

		// The domain check runs only for enterprise gateway mode, unless DISABLE_DOMAIN_CHECK is
		// "true".
		if (isEnterpriseEdition() && gatewayMode && !("true".equals(System.getProperty("DISABLE_DOMAIN_CHECK")))) {
			Sp4mwarsManager.getInstance().initCheckDomain();
		}

		swlog.warn("SpamWars mail server enabled"
				+ (multiDomainMode ? " in multi-domain mode" : ""));
		System.err.println("SpamWars Mail server enabled...");
	}

	public String getMessage() {
		StringBuffer sb = new StringBuffer("Mail server launched ");
		sb.append("SMTP port=").append(smtpPort);
		sb.append(" POP port=").append(popPort);
		// The proxy target is appended only when the manager is in proxy mode.
		if (sp4mwarsManager.isProxySmtpMode()) {
			sb.append(" PROXY server=").append(proxySmtpHost).append(":")
					.append(proxySmtpPort);
		}
		return sb.toString();
	}

	// Closes the manager first, then POP3, SMTP and the sending spool, and finally the database.
	// Errors are printed and do not stop the database step.
	public void stopServer() {
		log4j.info("Stopping mail server");
		swlog.warn("Stopping mail server");
		try {
			Sp4mwarsManager.getInstance().close();
			swlog.warn("Shutting down POP processor...");
			if (popListener != null) {
				popListener.shutdown();
			}
			swlog.warn("Shutting down SMTP processor...");
			if (unlimitedSmtp) {
				smtpServer.shutdown();
			} else {
				smtpListener.shutdown();
			}
			swlog.warn("Shutting down SMTP-send spool...");
			if (smtpScanner != null) {
				smtpScanner.shutdown();
				// notifyAll needs the scanner's monitor, hence the synchronized block after
				// shutdown() has been requested.
				synchronized (smtpScanner) {
					smtpScanner.notifyAll();
				}
			}
			swlog.warn("All mail services shut down.");
		} catch (Throwable t) {
			t.printStackTrace();
		}

		Connection conn = null;
		try {
			conn = Manager.getInstance().getConnection("jdbc/sp4mwars");
			DatabaseMetaData dbmd = conn.getMetaData();
			// Only an HSQL database gets the SHUTDOWN statement; the connection is closed in every
			// case.
			if (dbmd.getDatabaseProductName().toLowerCase().startsWith("hsql")) {
				Statement stmt = conn.createStatement();
				stmt.execute("SHUTDOWN");
				swlog.warn("SpamWars database shut down.");
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			try {
				conn.close();
			} catch (Exception ex) {
			}
		}

	}

	public void setProxyMode(boolean b) {
		this.proxyMode = b;
	}

	public boolean isProxyMode() {
		return proxyMode;
	}

	public void setProxySmtpHost(String h) {
		this.proxySmtpHost = h;
	}

	public String getProxySmtpHost() {
		return proxySmtpHost;
	}

	public void setProxySmtpPort(int q) {
		this.proxySmtpPort = q;
	}

	public int getProxySmtpPort() {
		return proxySmtpPort;
	}

	public void setProxySmtpDomain(String d) {
		this.proxySmtpDomain = d;
	}

	public String getProxySmtpDomain() {
		return proxySmtpDomain;
	}

	public int getProxySmtpTimeout() {
		return proxySmtpTimeout;
	}

	public void setProxySmtpTimeout(int t) {
		proxySmtpTimeout = t;
	}

	public boolean isLdapAuth() {
		return ldapAuth;
	}

	public void setLdapAuth(boolean b) {
		this.ldapAuth = b;
	}

	public String getLdapHost() {
		return ldapHost;
	}

	public void setLdapHost(String h) {
		this.ldapHost = h;
	}

	public int getLdapPort() {
		return ldapPort;
	}

	public void setLdapPort(int p) {
		this.ldapPort = p;
	}

	public String getLdapPrincipal() {
		return ldapPrincipal;
	}

	public void setLdapPrincipal(String h) {
		this.ldapPrincipal = h;
	}

	public String getLdapCredential() {
		return ldapCredential;
	}

	public void setLdapCredential(String h) {
		this.ldapCredential = h;
	}

	public String getLdapAuthName() {
		return ldapAuthName;
	}

	public void setLdapAuthName(String s) {
		this.ldapAuthName = s;
	}

	public String getLdapUserBase() {
		return ldapUserBase;
	}

	public void setLdapUserBase(String s) {
		this.ldapUserBase = s;
	}

	public String getLdapUserPattern() {
		return ldapUserPattern;
	}

	public void setLdapUserPattern(String s) {
		this.ldapUserPattern = s;
	}

	public String getLdapUserName() {
		return ldapUserName;
	}

	public void setLdapUserName(String s) {
		this.ldapUserName = s;
	}

	public String getLdapUserId() {
		return ldapUserId;
	}

	public void setLdapUserId(String s) {
		this.ldapUserId = s;
	}

	public boolean isGatewayMode() {
		return gatewayMode;
	}

	public void setGatewayMode(boolean b) {
		gatewayMode = b;
	}

	int maximumMessageSize;

	public int getMaximumMessageSize() {
		return maximumMessageSize;
	}

	public void setMaximumMessageSize(int m) {
		maximumMessageSize = m;
	}

	public String getRegistrationEmail() {
		return registrationEmail;
	}

	public void setRegistrationEmail(String s) {
		registrationEmail = s;
	}

	public boolean isClamd() {
		return clamd;
	}

	public void setClamd(boolean b) {
		clamd = b;
	}

	public String getClamdHost() {
		return clamdHost;
	}

	public void setClamdHost(String h) {
		this.clamdHost = h;
	}

	public int getClamdPort() {
		return clamdPort;
	}

	public void setClamdPort(int p) {
		this.clamdPort = p;
	}

	public String getInactivityPeriod() {
		return inactivityPeriod;
	}

	public void setInactivityPeriod(String s) {
		inactivityPeriod = s;
	}

	// Configuration properties passed to this method are only reported on standard error and are
	// otherwise ignored.
	public void setConfigProperty(ConfigProperty cf) {
		System.err.println("==> MailServer property ignored: name="
				+ cf.getConfigPropertyName() + " type="
				+ cf.getConfigPropertyType() + " value="
				+ cf.getConfigPropertyValue());
	}

	public boolean isUnlimitedSmtp() {
		return unlimitedSmtp;
	}

	public void setUnlimitedSmtp(boolean b) {
		unlimitedSmtp = b;
	}

	public String getHttpRegistrationUrl() {
		return httpRegistrationUrl;
	}

	public void setHttpRegistrationUrl(String s) {
		httpRegistrationUrl = s;
	}

	public String getHttpAdministrationUrl() {
		return httpAdministrationUrl;
	}

	public void setHttpAdministrationUrl(String s) {
		httpAdministrationUrl = s;
	}

	public boolean isAllowTrayiconShutdown() {
		return allowTrayiconShutdown;
	}

	public void setAllowTrayiconShutdown(boolean b) {
		allowTrayiconShutdown = b;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String s) {
		productId = s;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean b) {
		this.debug = b;
	}

	public boolean isUseDnxSmtp() {
		return useDnxSmtp;
	}

	public void setUseDnxSmtp(boolean useDnxSmtp) {
		this.useDnxSmtp = useDnxSmtp;
	}

	public int getMaxSmtpSentMail() {
		return maxSmtpSentMail;
	}

	public void setMaxSmtpSentMail(int x) {
		this.maxSmtpSentMail = x;
	}

	public String getMaxSmtpSendPeriod() {
		return maxSmtpSendPeriod;
	}

	public void setMaxSmtpSendPeriod(String p) {
		this.maxSmtpSendPeriod = p;
	}

	public int getUserMailRate() {
		return userMailRate;
	}

	public void setUserMailRate(int userMailRate) {
		this.userMailRate = userMailRate;
	}

	public int getSmtpTraceLevel() {
		return smtpTraceLevel;
	}

	public void setSmtpTraceLevel(int l) {
		this.smtpTraceLevel = l;
	}

	String approvedEmailAddress;

	public String getApprovedEmailAddress() {
		return approvedEmailAddress;
	}

	public void setApprovedEmailAddress(String addr) {
		this.approvedEmailAddress = addr;
	}

	public long getPopInactivityTimeout() {
		return popInactivityTimeout;
	}

	public void setPopInactivityTimeout(long t) {
		popInactivityTimeout = t;
	}

	public int getMaxSmtpReceiverThread() {
		return maxSmtpReceiverThread;
	}

	public void setMaxSmtpReceiverThread(int x) {
		this.maxSmtpReceiverThread = x;
	}

	public int getMaxSmtpSenderThread() {
		return maxSmtpSenderThread;
	}

	public void setMaxSmtpSenderThread(int x) {
		this.maxSmtpSenderThread = x;
	}

	public int getMaxSmtpProxySendThread() {
		return maxSmtpProxySendThread;
	}

	public void setMaxSmtpProxySendThread(int x) {
		this.maxSmtpProxySendThread = x;
	}

	public int getMaxPopThread() {
		return maxPopThread;
	}

	public void setMaxPopThread(int x) {
		this.maxPopThread = x;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public boolean isMultiDomainMode() {
		return multiDomainMode;
	}

	public void setMultiDomainMode(boolean b) {
		multiDomainMode = b;
	}

	public int getSmtpTimeout() {
		return smtpTimeout;
	}

	public void setSmtpTimeout(int smtpTimeout) {
		this.smtpTimeout = smtpTimeout;
	}

	public boolean isDsnSupported() {
		return dsnSupported;
	}

	public void setDsnSupported(boolean dsnSupported) {
		this.dsnSupported = dsnSupported;
	}

	public int getSmtpSendTimeout() {
		return smtpSendTimeout;
	}

	public void setSmtpSendTimeout(int smtpSendTimeout) {
		this.smtpSendTimeout = smtpSendTimeout;
	}

	public String getSmtpServerIdentity() {
		return smtpServerIdentity;
	}

	public void setSmtpServerIdentity(String smtpServerIdentity) {
		this.smtpServerIdentity = smtpServerIdentity;
	}

	boolean popBeforeSmtp;

	// Used for POP-before-SMTP; zero or less disables that feature in run().
	int authenticationTimeout;

	public boolean isPopBeforeSmtp() {
		return popBeforeSmtp;
	}

	public void setPopBeforeSmtp(boolean popBeforeSmtp) {
		this.popBeforeSmtp = popBeforeSmtp;
	}

	public int getAuthenticationTimeout() {
		return authenticationTimeout;
	}

	public void setAuthenticationTimeout(int authenticationTimeout) {
		this.authenticationTimeout = authenticationTimeout;
	}

	boolean greyListingEnabled;

	// Passed to ConfigurationManager's setGreyListingTimeoutInMinutes.
	int greyListingTimeout = 5;

	// Both delete timeouts are duration texts parsed by DateUtil.getDuration in run().
	String greyListingDeleteTimeout = "6h";

	String whiteListingDeleteTimeout = "7d";

	public boolean isGreyListingEnabled() {
		return greyListingEnabled;
	}

	public void setGreyListingEnabled(boolean greyListingEnabled) {
		this.greyListingEnabled = greyListingEnabled;
	}

	public int getGreyListingTimeout() {
		return greyListingTimeout;
	}

	public void setGreyListingTimeout(int to) {
		greyListingTimeout = to;
	}

	public String getGreyListingDeleteTimeout() {
		return greyListingDeleteTimeout;
	}

	public void setGreyListingDeleteTimeout(String s) {
		this.greyListingDeleteTimeout = s;
	}

	public String getWhiteListingDeleteTimeout() {
		return whiteListingDeleteTimeout;
	}

	public void setWhiteListingDeleteTimeout(String s) {
		this.whiteListingDeleteTimeout = s;
	}

}
