package zenvizo.spamwars.mailserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import zenvizo.spamwars.Smtp;
import zenvizo.spamwars.SmtpServers;
import zenvizo.util.DateUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The mail server settings (filled by MailServer from server.xml) and the SMTP send counters,
 * one instance per JVM.
 */
public class ConfigurationManager {

	private static Log log = LogFactory.getLog(ConfigurationManager.class);

	private static ConfigurationManager instance;

	// ${zenvizo.home}/MAIL (the default home's) until MailServer sets it; the command-line programs use it as is
	private String mailDirectory = System.getProperty("zenvizo.home") == null ? null : System.getProperty("zenvizo.home") + File.separator + "MAIL";
	private String[] localDomains = { "mydomain.com" };
	private String[] popDomains = { "mydomain.com" };
	private EmailAddress defaultUser;
	private boolean defaultUserEnabled;
	private boolean gatewayMode;
	private int maximumMessageSize;
	private long deliveryIntervalSeconds = 60;
	private int deliveryAttemptThreshold = 10;
	private int challengeDeliveryAttemptThreshold = 10;
	private int proxyDeliveryAttemptThreshold = 10;
	private long smtpInactivityTimeout;
	private String[] relayApprovedIpAddresses = { "127.0.0.1" };
	private String[] relayApprovedEmailAddresses;
	private String[] defaultSmtpServers;
	private boolean defaultSmtpServerEnabled;
	private int smtpTimeout = 30 * 1000;
	private int smtpSendTimeout = 60 * 1000;
	private String smtpUser;
	private String smtpPassword;
	private int smtpSecurity;
	private String smtpMailFrom;
	private boolean useDnxSmtp;
	private int smtpTraceLevel;
	private String smtpAuthUser;
	private String smtpAuthPassword;
	private boolean enablePOPBeforeSMTP;
	private int authenticationTimeoutMinutes;
	private boolean greyListingEnabled;
	private int greyListingTimeoutInMinutes;
	private long greyListingDeleteTimeout;
	private long whiteListingDeleteTimeout;
	private String smtpServerIdentity;
	private boolean dsnSupported;
	private boolean checkLocalUser;
	private SmtpServers alternateSmtp;

	private int maxSmtpSentMail;
	private String maxSmtpSendPeriod;
	private int userMailRate;
	private ArrayList<Long> smtpHistory = new ArrayList<Long>();
	private ArrayList<Long> smtpUserHistory = new ArrayList<Long>();

	public static synchronized ConfigurationManager initialize() {
		if (instance == null) instance = new ConfigurationManager();
		return instance;
	}

	public static ConfigurationManager getInstance() {
		return initialize();
	}

	/**
	 * Loads the alternate SMTP servers of ${zenvizo.base}/conf/smtp.xml; without any, none is used.
	 */
	public void loadAlternateSmtp() {
		try {
			SmtpServers srv = new SmtpServers();
			srv.load();
			alternateSmtp = srv;
		}
		catch (Exception e) {
			alternateSmtp = null;
			log.warn("no alternate SMTP server loaded: " + e);
		}
	}

	/**
	 * @param domain null for the default server, else the server whose rules (domain patterns
	 *            such as "example.com, *.example.org") match the domain, or the default one
	 */
	public Smtp getAlternateSmtp(String domain) {
		if (alternateSmtp == null || alternateSmtp.getSmtp() == null) return null;
		if (domain != null) {
			Smtp[] smtp = alternateSmtp.getSmtp();
			for (int i = 0; i < smtp.length; i++) {
				if (smtp[i] == null || smtp[i].getRules() == null) continue;
				String[] rules = smtp[i].getRules().split("[,;\\s]+");
				for (int j = 0; j < rules.length; j++) {
					String rule = rules[j].toLowerCase().replace(".", "\\.").replace("*", ".*");
					if (rules[j].length() > 0 && domain.toLowerCase().matches(rule)) return smtp[i];
				}
			}
		}
		try {
			return alternateSmtp.getDefaultServer();
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Makes every spooled message due at the next scan (line 5 of the spool file set in the past).
	 * @return the number of spool files changed
	 */
	public int resetAllScheduledDelivery() {
		File[] files = new File(getMailDirectory(), "smtp").listFiles();
		int nb = 0;
		for (int i = 0; files != null && i < files.length; i++) {
			if (!files[i].getName().endsWith(".ser")) continue;
			File tmp = new File(files[i].getParentFile(), files[i].getName() + ".tmp");
			try {
				try (BufferedReader reader = new BufferedReader(new FileReader(files[i]));
						Writer writer = new FileWriter(tmp)) {
				String line;
				for (int n = 1; (line = reader.readLine()) != null; n++) {
					writer.write(n == 5 ? String.valueOf(System.currentTimeMillis() - 1000L) : line);
					writer.write("\r\n");
				}
				}
				Files.move(tmp.toPath(), files[i].toPath(), StandardCopyOption.REPLACE_EXISTING);
				nb++;
			}
			catch (Exception e) {
				tmp.delete();
				log.error("resetting scheduled delivery of " + files[i].getName(), e);
			}
		}
		return nb;
	}

	public String getMailDirectory() { return mailDirectory; }
	public void setMailDirectory(String s) { mailDirectory = s; }

	public String[] getLocalDomains() { return localDomains; }
	public void setLocalDomains(String[] s) { localDomains = s; }

	public boolean isLocalDomain(String domain) {
		if (domain == null || localDomains == null) return false;
		for (int i = 0; i < localDomains.length; i++) {
			if (domain.trim().equalsIgnoreCase(localDomains[i])) return true;
		}
		return false;
	}

	public String[] getPopDomains() { return popDomains; }
	public void setPopDomains(String[] s) { popDomains = s; }

	public void setDefaultUser(EmailAddress a) { defaultUser = a; }
	public void setDefaultUserEnabled(boolean b) { defaultUserEnabled = b; }

	public boolean isGatewayMode() { return gatewayMode; }
	public void setGatewayMode(boolean b) { gatewayMode = b; }

	/** @return the size limit in MB, 0 = unlimited */
	public int getMaximumMessageSize() { return maximumMessageSize; }
	public void setMaximumMessageSize(int mb) { maximumMessageSize = mb; }

	public long getDeliveryIntervalSeconds() { return deliveryIntervalSeconds; }
	public void setDeliveryIntervalSeconds(long s) { deliveryIntervalSeconds = s; }
	public long getDeliveryIntervealMilliseconds() { return deliveryIntervalSeconds * 1000L; }

	public int getDeliveryAttemptThreshold() { return deliveryAttemptThreshold; }
	public void setDeliveryAttemptThreshold(int n) { deliveryAttemptThreshold = n; }
	public int getChallengeDeliveryAttemptThreshold() { return challengeDeliveryAttemptThreshold; }
	public void setChallengeDeliveryAttemptThreshold(int n) { challengeDeliveryAttemptThreshold = n; }
	public int getProxyDeliveryAttemptThreshold() { return proxyDeliveryAttemptThreshold; }
	public void setProxyDeliveryAttemptThreshold(int n) { proxyDeliveryAttemptThreshold = n; }

	public long getSmtpInactivityTimeout() { return smtpInactivityTimeout; }
	public void setSmtpInactivityTimeout(long ms) { smtpInactivityTimeout = ms; }

	public String[] getRelayApprovedIpAddresses() { return relayApprovedIpAddresses; }
	public void setRelayApprovedIpAddresses(String[] s) { relayApprovedIpAddresses = s; }
	public String[] getRelayApprovedEmailAddresses() { return relayApprovedEmailAddresses; }
	public void setRelayApprovedEmailAddresses(String[] s) { relayApprovedEmailAddresses = s; }

	/** @return the smart hosts "host[:port]" */
	public String[] getDefaultSmtpServers() { return defaultSmtpServers; }
	public void setDefaultSmtpServers(String[] s) { defaultSmtpServers = s; }
	public boolean isDefaultSmtpServerEnabled() { return defaultSmtpServerEnabled; }
	public void setDefaultSmtpServerEnabled(boolean b) { defaultSmtpServerEnabled = b; }

	public int getSmtpTimeout() { return smtpTimeout; }
	public void setSmtpTimeout(int ms) { smtpTimeout = ms; }
	public int getSmtpSendTimeout() { return smtpSendTimeout; }
	public void setSmtpSendTimeout(int ms) { smtpSendTimeout = ms; }

	public String getSmtpUser() { return smtpUser; }
	public void setSmtpUser(String s) { smtpUser = s; }
	public String getSmtpPassword() { return smtpPassword; }
	public void setSmtpPassword(String s) { smtpPassword = s; }
	/** @return an index into MailUtil.SECURITY */
	public int getSmtpSecurity() { return smtpSecurity; }
	public void setSmtpSecurity(int i) { smtpSecurity = i; }
	public String getSmtpMailFrom() { return smtpMailFrom; }
	public void setSmtpMailFrom(String s) { smtpMailFrom = s; }

	public boolean isUseDnxSmtp() { return useDnxSmtp; }
	public void setUseDnxSmtp(boolean b) { useDnxSmtp = b; }

	public int getSmtpTraceLevel() { return smtpTraceLevel; }
	public void setSmtpTraceLevel(int i) { smtpTraceLevel = i; }

	public String getSmtpAuthUser() { return smtpAuthUser; }
	public void setSmtpAuthUser(String s) { smtpAuthUser = s; }
	public String getSmtpAuthPassword() { return smtpAuthPassword; }
	public void setSmtpAuthPassword(String s) { smtpAuthPassword = s; }

	public boolean isEnablePOPBeforeSMTP() { return enablePOPBeforeSMTP; }
	public void setEnablePOPBeforeSMTP(boolean b) { enablePOPBeforeSMTP = b; }
	public void setAuthenticationTimeoutMinutes(int m) { authenticationTimeoutMinutes = m; }
	public long getAuthenticationTimeoutMilliseconds() { return authenticationTimeoutMinutes * 60000L; }

	public boolean isGreyListingEnabled() { return greyListingEnabled; }
	public void setGreyListingEnabled(boolean b) { greyListingEnabled = b; }
	public void setGreyListingTimeoutInMinutes(int m) { greyListingTimeoutInMinutes = m; }
	public long getGreyListingTimeoutInMillis() { return greyListingTimeoutInMinutes * 60000L; }
	public long getGreyListingDeleteTimeout() { return greyListingDeleteTimeout; }
	public void setGreyListingDeleteTimeout(long ms) { greyListingDeleteTimeout = ms; }
	public long getWhiteListingDeleteTimeout() { return whiteListingDeleteTimeout; }
	public void setWhiteListingDeleteTimeout(long ms) { whiteListingDeleteTimeout = ms; }

	public String getSmtpServerIdentity() { return smtpServerIdentity; }
	public void setSmtpServerIdentity(String s) { smtpServerIdentity = s; }

	public boolean isDsnSupported() { return dsnSupported; }
	public void setDsnSupported(boolean b) { dsnSupported = b; }

	public boolean isCheckLocalUser() { return checkLocalUser; }
	public void setCheckLocalUser(boolean b) { checkLocalUser = b; }

	/** @return the address the services bind to, null for all interfaces */
	public InetAddress getListenAddress() { return null; }

	// ------------------------------------------------ send quotas

	public int getMaxSmtpSentMail() { return maxSmtpSentMail; }
	public void setMaxSmtpSentMail(int n) { maxSmtpSentMail = n; }
	public String getMaxSmtpSendPeriod() { return maxSmtpSendPeriod; }
	public void setMaxSmtpSendPeriod(String s) { maxSmtpSendPeriod = s; }
	public int getMaxSmtpSentUserMail() { return userMailRate; }
	public void setUserMailRate(int n) { userMailRate = n; }

	public synchronized ArrayList<Long> getSmtpHistory() { return smtpHistory; }
	public synchronized void setSmtpHistory(ArrayList<Long> l) { smtpHistory = l == null ? new ArrayList<Long>() : l; }
	public synchronized ArrayList<Long> getSmtpUserHistory() { return smtpUserHistory; }
	public synchronized void setSmtpUserHistory(ArrayList<Long> l) { smtpUserHistory = l == null ? new ArrayList<Long>() : l; }

	/** the quota period in ms (one hour when none is set) */
	private long getPeriod() {
		long period = DateUtil.getDuration(maxSmtpSendPeriod);
		return period > 0 ? period : 3600000L;
	}

	/** drops the sends older than the period and returns how many remain */
	private int count(ArrayList<Long> history) {
		long limit = System.currentTimeMillis() - getPeriod();
		while (history.size() > 0 && history.get(0) <= limit) history.remove(0);
		return history.size();
	}

	private String first(ArrayList<Long> history) {
		if (count(history) == 0) return "";
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(history.get(0) + getPeriod()));
	}

	public boolean isSmtpSendLimited() { return maxSmtpSentMail > 0; }
	public synchronized boolean isSmtpSendAllowed() { return !isSmtpSendLimited() || count(smtpHistory) < maxSmtpSentMail; }
	public synchronized void addSmtpSent() { smtpHistory.add(System.currentTimeMillis()); }
	/** @return when the oldest send of the period expires, "" when there is none */
	public synchronized String getFirstSmtpSentDate() { return first(smtpHistory); }
	public synchronized int getNumberOfSmtpSent() { return count(smtpHistory); }

	public boolean isSmtpUserSendLimited() { return userMailRate > 0; }
	/** users' mails count against the global quota unless they have a rate of their own */
	public synchronized boolean isSmtpUserSendAllowed() {
		if (!isSmtpUserSendLimited()) return isSmtpSendAllowed();
		return count(smtpUserHistory) < userMailRate;
	}
	public synchronized void addSmtpUserSent() { smtpUserHistory.add(System.currentTimeMillis()); }
	public synchronized String getFirstSmtpUserSentDate() { return first(smtpUserHistory); }
	public synchronized int getNumberOfSmtpUserSent() { return count(smtpUserHistory); }
}
