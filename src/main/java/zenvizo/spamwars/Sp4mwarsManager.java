/*
 * Holds the mail-filtering server's shared state as one instance: per-user licenses, the
 * enterprise domain-license round trip, mail counters, SMTP timeout tracking, LDAP lookups,
 * antivirus scans, mail-polling health checks and how an incoming recipient is classified.
 * initialize() must be called once before getInstance() returns anything but null. The constructor
 * reads the edition from sn.properties, and init() must then run to connect the license client and
 * acquire licenses for users stored in the database. After that, hasLicense and addUser acquire
 * licenses on demand into licensedUsers, which the synchronized methods share with checkLicenses
 * and the domain check.
 */
package zenvizo.spamwars;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import zenvizo.jms.MailMessage;
import zenvizo.license.LicenseException;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.server.Manager;
import zenvizo.spamwars.mailserver.ClamAVScan;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.spamwars.mailserver.DeliveryService;
import zenvizo.spamwars.mailserver.EmailAddress;
import zenvizo.spamwars.mailserver.ServiceListener;
import zenvizo.spamwars.mailserver.User;
import zenvizo.spamwars.mailserver.smtp.SMTPRemoteSender;
import zenvizo.spamwars.mailserver.smtp.SMTPScanner;
import zenvizo.spamwars.system.admin.SpamadminEjb;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.HexaBytes;
import zenvizo.util.StringUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton manager for SpamWars server.
 */
@ClassVersion(date={"14/05/2008","16/05/2008","10/09/2008","16/10/2008","24/10/2008","30/10/2008","13/11/2008","17/11/2008","12/02/2009","04/03/2009","31/03/2009","19/06/2009","17/07/2009"},
		reason={"write info in log at SpamWars start","synchronization management","LDAP request search email address also in proxyAddresses attributes starting with smtp:","notifySmtpScanner","fix bugs in multi-domain configuration","check-domain","check multiple LDAP organizational units","don't pre-load license for users in passthru mode","isInDomains uses ConfigurationManager.isLocalDomain","isAcceptedAddress uses by SMTPConnection if 'smtp-check-local-user' property is true","each pop'ed email address now consumes a license","fix bug in isGreyListingEnabled","add setDsn()"})
public class Sp4mwarsManager {

	// Two log channels: the class logger for diagnostics, and the logger named "smtp" for
	// operator-facing events; many events are written to both.
	private static Log log4j = LogFactory.getLog(Sp4mwarsManager.class);
	private static Log smtplog = LogFactory.getLog("smtp");


	public static final int SMTP_LOCAL  = 1;  
	public static final int SMTP_PROXY  = 2;  
	public static final int POP_LOCAL   = 3;  
	public static final int POP_PROXY   = 4;  
	
	/**
	 * SpamWars personal edition.
	 */
	public static final String PERSONAL   = "SW";
	/**
	 * SpamWars professional edition.
	 */
	public static final String PROFESSIONAL   = "SP";
	/**
	 * SpamWars entreprise edition.
	 */
	public static final String ENTREPRISE   = "EE";
	/**
	 * SpamWars trial edition.
	 */
	public static final String ENTREPRISE_TEST   = "ET";
	

	/** Nombre d'adresses autorisees en edition Personal */
	public static final int MAX_PERSONAL_ACCOUNT = 2;
	/** Adresse d'enregistrement Web des edition Perso de SpamWars */
	public static final String PERSONAL_REG_URL = "http://www.vendor.example/swregister/";


	// Set once by initialize(); getInstance() returns it without locking and yields null until
	// initialize() has run.
	private static Sp4mwarsManager instance;

	private boolean gatewayMode;
	private boolean proxySmtpMode;
	private String proxySmtpHost; 
	private int proxySmtpPort;
	private int proxySmtpTimeout;
	private String proxySmtpDomain;
	// Derived from proxySmtpDomain by setProxySmtpDomain and null until that setter runs, so
	// isInProxySmtpDomains, getFirstProxySmtpDomain and hasMultipleProxySmtpDomain need it called
	// first.
	private String[] proxySmtpDomains;
	private String registrationAddress;
	private String jeefsUrl;
	private String mailQueue;
	private String registrationQueue;

	private boolean ldapAuth;
	String ldapHost;
	int ldapPort;
	String ldapPrincipal;
	String ldapCredential;
	String ldapAuthName;
	// The four LDAP arrays are read in parallel by index: entry ii of ldapUserBase pairs with
	// entry ii of ldapUserPattern, ldapUserId and ldapUserName, so each must have at least as many
	// entries as ldapUserBase.
	String[] ldapUserBase;
	String[] ldapUserName; 
	String[] ldapUserId; 
	String[] ldapUserPattern; 

	boolean clamdEnabled;
	String clamdHost;
	int clamdPort;

	boolean smtpGatewayEnabled;
	String smtpGatewayHost;
	int smtpGatewayPort;
	String smtpGatewayUser;
	String smtpGatewayPassword;

	// May hold several domains separated by commas; getFirstDomain returns the part before the
	// first comma.
	String domain;
	// Either "host" or "host:port"; initCheckDomain splits on the first colon and uses port 25
	// when no colon is present.
	String defaultSmtpServer;
	String defaultSmtpServerSecurity;
	LicenseClientImpl licenseClient;
	// Maps user name to the license string returned by the license client; insertion order is
	// kept, so getLicensedUsers and checkLicenses replay users in the order their licenses were
	// acquired.
	LinkedHashMap<String,String> licensedUsers = new LinkedHashMap<String,String>();

	public static final int BLOCK_MAIL = 0;
	public static final int OK_MAIL = 1;
	public static final int RCV_MAIL = 2;
	// Indexed by BLOCK_MAIL, OK_MAIL and RCV_MAIL, so it needs all three slots.
	int[] stats = new int[3];
	// Per-user arrays have only two slots, so only BLOCK_MAIL and OK_MAIL are valid indexes into
	// them.
	HashMap<String,int[]> userStats = new HashMap<String,int[]>();
	
	String smtpInactivityPeriod;
	// Threshold for incSmtpConnectionTimeout; it stays 0 until setSmtpInactivityTimeout is called.
	long smtpInactivityTimeout;
	long smtpTimeoutTime;
	// Sum of socket timeouts since the last reset; incSmtpConnectionTimeout adds to it and
	// compares it with smtpInactivityTimeout.
	long smtpConnectionTimeout;
	/**
	 * HashMap contenant les heures de derniere notification de chaque type d'evenement.
	 */
	HashMap<String,Long> notifications = new HashMap<String,Long>();
	/** 1 jour en millisecondes */
	long oneDay = 24L*60*60*1000;

	boolean httpRegistration; //enregistrement http
	String httpRegistrationUrl;
	String httpAdministrationUrl;

	// Edition code compared with PERSONAL, PROFESSIONAL, ENTREPRISE and ENTREPRISE_TEST;
	// initExternal fills it from sn.properties, and init and reloadLicense replace it with the
	// license client's value.
	String product;
	String productId;
	String customerId;
	int httpPort;
	int maxThread;
	int maxSmtpReceiverThread;

	// Counts overflow failures in addUser so that only the first of every 121 is written to the
	// smtp log.
	int nbPersonalLicenseError;
	boolean debug;

	// Time of the previous checkLastMailPollingTime call; 0 means no poll has happened yet.
	long lastMailPollingTime;
	long inactivityTimeout = 3600000L; //1 hour (in milliseconds)
	// Polls since the last logLastPollingTime run, which resets it.
	int numberOfMailPolling;
	long spamwarsStartTime = System.currentTimeMillis();
	// Time of the previous logLastPollingTime run; 0 until the first run.
	long lastCheckPolling;
	long lastMailReadTime;
	SMTPScanner smtpScanner;
	boolean forceSmtpSendNotification;

	// Domain decrypted from sn.properties by init for the enterprise edition; null disables the
	// license in initCheckDomain.
	String licenseDomain;
	boolean licenseEnabled = true;
	// Encrypted token mailed out by initCheckDomain; the reply must contain it to be accepted.
	String licenseToken;
	// Time the domain-check mail was built; reset to 0 once a valid reply is processed.
	long licenseDomainTime;
	// Once true, checkDomain stops sending new checks.
	boolean checkDomainReceived;
	// Wait before checkDomain sends another check; the constructor can override it from a system
	// property, with a floor of one minute.
	static long CHECK_LICENSE_TIMEOUT = 15 * 60l * 1000l; //15 minutes

	String charset;
	boolean multiDomainMode;

	private ServiceListener smtpListener;
	private ServiceListener popListener;
	
	private long numberOfSpamwarsEjbCall;
	private long numberOfChallengeSent;

	/**
	 * Five-second timeout.
	 */
	public static final int smtpSocketTimeout = 5000; //en milleseconde


	// Reads optional system properties, swallowing every error so that a bad value keeps the
	// default. For example, CHECK_LICENSE_TIMEOUT=30000 is raised to 60000, while a non-numeric
	// value throws inside the try and leaves 900000. The field is static, so the value set here
	// applies to the whole class.
	private Sp4mwarsManager() {
		try{
			this.forceSmtpSendNotification = "true".equals(System.getProperty("SMTP_SEND_NOW"));
		}catch(Throwable t){}
		try{
			if (System.getProperty("CHECK_LICENSE_TIMEOUT") != null) {
				CHECK_LICENSE_TIMEOUT = Long.parseLong(System.getProperty("CHECK_LICENSE_TIMEOUT"));
				if (CHECK_LICENSE_TIMEOUT < 60000)
					CHECK_LICENSE_TIMEOUT = 60000; //1 minute minimum
			}
		}catch(Throwable t){}
		// Loads the edition before init() runs, so edition checks made early see the value from
		// sn.properties rather than null.
		initExternal();
	}
	// Synchronized so that two concurrent callers cannot both create an instance; a second call
	// throws instead of replacing the instance other code already holds.
	public static synchronized Sp4mwarsManager initialize() throws RuntimeException {
		if (instance != null)
			throw new RuntimeException("Sp4mwarsManager: initialize() called more than once!");
		instance = new Sp4mwarsManager();
		return instance;
	}

	public static Sp4mwarsManager getInstance() {
		return instance;
	}      

	// Builds the path zenvizo.home/classes/sn.properties and, when the file exists, reads the
	// customer id and the product code, which is element 2 of what LicenseClientImpl.readProp
	// returns. Any failure is ignored and leaves the fields unchanged.
	public void initExternal() {
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
		sb.append(File.separatorChar).append("classes");
		sb.append(File.separatorChar).append("sn.properties");
		File file = new File(sb.toString());
		if (file.exists()) {
			try {
				Properties p = new Properties();
				FileInputStream in = new FileInputStream(file);
				p.load(in);
				this.customerId = p.getProperty("customerId");
				Object[] retold = LicenseClientImpl.readProp(p);
				this.product = (String)retold[2]; //"SW" personal, "SP" professional
			}catch (Exception e) {}
		}
	}
	// Three independent steps, each with its own error handling: connect the license client, read
	// the customer id and licensed domain, then acquire licenses for stored users; a final step
	// resets compiled admin JSPs when requested. A failure in one step does not stop the next.
	public void init() {
		try {
			this.httpPort = Manager.getInstance().getZenvizoServer().getTomcatConfig().getHttpPort();
			String licenseUrl = null;
			licenseUrl = Manager.getInstance().getLicenseServerUrl();
			// Domain-wide licensing applies in gateway mode, except for the trial edition.
			boolean useDomainLicense = isGatewayMode();
			if (ENTREPRISE_TEST.equals(product))
				useDomainLicense = false;
			this.licenseClient = new LicenseClientImpl("", "sp4mwars.users", licenseUrl, false, useDomainLicense);
			// The license client's product replaces the value read from sn.properties, so the
			// edition checks that follow use the licensed edition.
			this.product = licenseClient.getTemporaryLicenseProduct();
			if (log4j.isDebugEnabled())
				System.err.println("SpamWars reads licenses from "+licenseUrl+" - category '"+""+"'");
			this.licenseClient.connect();
		} catch (Exception e) {
			// With licenseClient left null, addUser later logs "license disabled", getLicenseSize
			// returns -1 and getLicenseTime returns 0.
			this.licenseClient = null;
			e.printStackTrace();
			smtplog.error("License error : " + e.getMessage());
			try{
				AntispamUtil util = new AntispamUtil();
				util.sendNotification("licenseError", e.getMessage());
			} catch(Exception x){}
		}
		// This condition governs the whole try block that follows, so personal editions never
		// reread sn.properties here.
		if (isProfessionalEdition() || isEntrepriseEdition())
		try {
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
			sb.append(File.separatorChar).append("classes");
			sb.append(File.separatorChar).append("sn.properties");
			File file = new File(sb.toString());
			if (file.exists()) {
				Properties p = new Properties();
				p.load(new FileInputStream(file));
				this.customerId = p.getProperty("customerId");
				if (isEntrepriseEdition()) {
					try{
						// Decryption failures are ignored and leave licenseDomain null, which
						// initCheckDomain then treats as a missing licensed domain.
						this.licenseDomain = Cipher.decrypt("wl2",p.getProperty("crypted"));
					} catch (Exception x) {}
				}
			}
		}catch (Exception e) {
			smtplog.error("Customer ID error : " + e.getMessage());
		}
		// Enterprise installations outside gateway mode skip preloading; their users acquire
		// licenses on demand through hasLicense.
		if (!isEntrepriseEdition() || isGatewayMode()) {
			Connection conn = null;
			try{
				conn = Manager.getInstance().getConnection("jdbc/sp4mwars");
				Statement stmt = conn.createStatement();
				// Rows come oldest first by CDATE, so if the license pool runs out, the
				// earliest-created users already hold licenses.
				ResultSet rs = stmt.executeQuery("select USER_NAME,CDATE from MAIL_USERS where BLOCK_MODE < 10 order by CDATE");
				while(rs.next()) {
					String user = rs.getString(1);
					// Without a license client the loop still runs through every row but acquires
					// nothing.
					if (this.licenseClient != null) {
					try{
						String licenseString = this.licenseClient.request(100);
						this.licensedUsers.put(user, licenseString);
					}catch(LicenseException le) {
						// A refused license is logged and notified per user, and the loop goes on
						// with the next row.
						log4j.warn("no license for user '"+user+"' : "+le.getMessage());
						smtplog.warn("no license for user "+user+" : "+le.getMessage());
						try{
							AntispamUtil util = new AntispamUtil();
							util.sendNotification("licenseErrorUser", user+" : "+ le.getMessage());
						} catch(Exception x){}
					}
					}
				} rs.close();
				stmt.close();
			}catch(Exception e) {
				log4j.error("while aquiring license", e);
			}finally{
				try{conn.close();}catch(Exception f){}
			}
		}
		// When zenvizo.base/update/swjsp.properties exists and sets reload-jsp to true, the
		// generated .java and .class files under the embedded Tomcat work directory are deleted so
		// the admin pages are compiled again.
		try{
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("update");
			sb.append(File.separatorChar).append("swjsp.properties");
			File f = new File(sb.toString());
			if (f.exists()) {
				Properties p = new Properties();
				p.load(new FileInputStream(f));
				if ("true".equals(p.getProperty("reload-jsp"))) {
					sb = new StringBuilder(System.getProperty("zenvizo.home"));
					sb.append(File.separatorChar).append("3rd");
					sb.append(File.separatorChar).append("apache-tomcat-5.5.17-embed");
					sb.append(File.separatorChar).append("work");
					sb.append(File.separatorChar).append("Embedded");
					sb.append(File.separatorChar).append("localhost");
					sb.append(File.separatorChar).append("spamwars");
					sb.append(File.separatorChar).append("org");
					sb.append(File.separatorChar).append("apache");
					sb.append(File.separatorChar).append("jsp");
					File dir = new File(sb.toString());
					File[] files = dir.listFiles();
					for(int i=0; i<files.length; i++) {
						if (files[i].getName().endsWith(".class") || files[i].getName().endsWith(".java")){
							files[i].delete();
						}
					}
					// Deleting the marker file makes the reset happen only once per request.
					f.delete();
					smtplog.info("SpamWars admin JSP reset");
					log4j.debug("SpamWars admin JSP reset ");
				}
			}
		}catch(Exception e) {
			smtplog.error("JSP reset error: "+e.toString());
			log4j.error("JSP reset error",e);
		}
	}

	
	public static int getMode() {
		return 0;
	}

	public boolean isSpamWars() {
		return true;
	}

	// Logs a start line made of the version from version.properties (omitted when absent), the
	// product code and the product id; a null product or id is printed as "null".
	public void message(){
		StringBuilder sb = new StringBuilder("SpamWars");
		try{
			InputStream in = Sp4mwarsManager.class.getResourceAsStream("version.properties");
			Properties prop = new Properties();
			prop.load(in);
			String s = prop.getProperty("version");
			if (s != null)
				sb.append(" ").append(s);
		}catch(Exception e) {}
		sb.append(" ").append(this.product);
		sb.append(" ").append(this.productId);
		sb.append(" started");
		smtplog.info(sb.toString());
		log4j.debug(sb.toString());
	}
	// In gateway mode, checkDomain runs first and may send a new domain check. Missing licenses
	// are then acquired automatically only for the personal edition, or for the enterprise edition
	// when the user contains '@'; professional users must already be in licensedUsers. The
	// sendMail=false calls keep these checks from sending notifications.
	public boolean hasLicense(String user) {
		if (isGatewayMode())
			checkDomain();
		String lic = this.licensedUsers.get(user);
		if (PERSONAL.equals(this.product) && lic == null) {
			//licences nominatives automatiques....
			addUser(user,false);
			lic = this.licensedUsers.get(user);
		} else
		if (isEntrepriseEdition() && lic == null && user.indexOf('@') != -1) {
			addUser(user, false);
			lic = this.licensedUsers.get(user);
		}
		return lic != null;
	}
	// Same lookup as hasLicense but with no domain check and no acquisition.
	public boolean isLicensed(String user) {
		String lic = this.licensedUsers.get(user);
		return lic != null; 
	}
	public synchronized void addUser(String user) {
		addUser(user, true);
	}
	// Does nothing when the user already holds a license. Otherwise it needs licenseEnabled and a
	// license client; a refused request is logged and optionally notified, and the user stays
	// unlicensed.
	public synchronized void addUser(String user, boolean sendMail) {
		if (this.licensedUsers.get(user) == null) {
			if (this.licenseEnabled && this.licenseClient != null) {
				try{
					String licenseString = this.licenseClient.request(100);
					this.licensedUsers.put(user, licenseString);
				}catch(LicenseException le){
					// An overflow while the temporary license user count is 0 is logged to smtp
					// only when the counter is 0. Failures 2 to 121 raise it to 121, which resets
					// it, so failure 122 logs again: one line per 121 failures, while the class
					// logger records each one.
					if (this.licenseClient.getTemporaryLicenseUser() == 0 && le.getMessage().indexOf("overflow") != -1) {
						if (this.nbPersonalLicenseError == 0) {
							smtplog.error("no license for user "+user+" : "+le.getMessage());
						}//else on ne log pas à chaque fois...
						this.nbPersonalLicenseError++;
						if(this.nbPersonalLicenseError > 120L) {
							this.nbPersonalLicenseError = 0;
						}
					} else {
						smtplog.error("no license for user "+user+" : "+le.getMessage());
					}
					log4j.error("no license for user " + user + " : " + le.getMessage());
					// hasLicense passes false, so only explicit addUser calls and checkLicenses
					// send notifications.
					if (sendMail) {
						try{
							AntispamUtil util = new AntispamUtil();
							util.sendNotification("licenseErrorUser", user+" : "+ le.getMessage());
						} catch(Exception x){}
					}
				}catch(Exception e) {
					log4j.error("Error while acquiring license for user "+user+" : "+e.toString());
					smtplog.error("Error while acquiring license for user "+user+" : "+e.toString());
					if (sendMail) {
						try{
							AntispamUtil util = new AntispamUtil();
							util.sendNotification("licenseError", user+" : "+ e.getMessage());
						} catch(Exception x){}
					}
				}
			} else {
				log4j.error("Error while acquiring license for user "+user+" : license disabled");
				smtplog.error("Error while acquiring license for user "+user+" : license disabled");
			}
		}
	}
	// Frees the license with the client only if the user held one; every error, including a
	// missing client, is swallowed.
	public synchronized void removeUser(String user) {
		try{
			String lic = this.licensedUsers.remove(user);
			if (lic != null)
				this.licenseClient.free(lic);
		}catch(Exception e){}
	}
	// Warns when now falls within the 15 days before the license time. With expiry t, the window
	// starts at t minus 1,296,000,000 ms, so 10 days before t warns but any time at or after t
	// does not. It then frees every held license and requests them again in the original order.
	public synchronized void checkLicenses() {
		long t0 = System.currentTimeMillis();
		long t = getLicenseTime();
		long fifteenDays = t - (15*24L*60L*60*1000);
		if (t0 > fifteenDays && t0 < t) {
			smtplog.warn("License almost expired");
			try{
				AntispamUtil util = new AntispamUtil();
				util.sendNotification("licenseWillExpire", null);
			} catch(Exception x){}
		}
		// The user list is taken before clear() so that the same users, in the same order, can be
		// licensed again below.
		List<String> list = getLicensedUsers();
		Iterator<String> it = this.licensedUsers.keySet().iterator();
		while (it.hasNext()) {
			String lic = this.licensedUsers.get(it.next());
			if (lic != null) {
				this.licenseClient.free(lic);
			}
		}
		this.licensedUsers.clear();
		for(int i=0; i<list.size();i++) {
			// addUser(String) sends notifications, so any user who cannot be licensed again is
			// reported.
			addUser(list.get(i));
		}
	}
	public int countLicenses() {
		return this.licensedUsers.size();
	}
	// Returns a copy in acquisition order, so callers can iterate while licenses change.
	public List<String> getLicensedUsers() {
		ArrayList<String> list = new ArrayList<String>();
		Iterator<String> it = this.licensedUsers.keySet().iterator();
		while (it.hasNext()) {
			list.add(it.next());
		}
		return list;
	}
	// Returns -1 without a client. A temporary license count of 0 or more is returned as is;
	// otherwise a separate management-category client reads the "max" value, and -1 is returned
	// when it is absent or any step fails.
	public int getLicenseSize() {
		if (this.licenseClient == null) return -1;
		if (this.licenseClient.getTemporaryLicenseUser() >= 0) {
			return this.licenseClient.getTemporaryLicenseUser();
		} else {
			try {
				LicenseClientImpl lc = new LicenseClientImpl("", "_mgmt_license_", Manager.getInstance().getLicenseServerUrl(), false);
				lc.connect();
				String info = LicenseClientImpl.getInfo(lc.request(1000), "SP4MWARS.USERS", "max");
				if (info == null) return -1;
				return Integer.parseInt(info);
			}catch(Exception e) {
				if (log4j.isDebugEnabled())
				e.printStackTrace();
				return -1;
			}
		}
	}
	// Same lookup as getLicenseSize but for the "date" value, read as decimal milliseconds; 0
	// means unknown, both without a client and on any failure.
	public long getLicenseTime() {
		if (this.licenseClient == null) return 0;
		if (this.licenseClient.getTemporaryLicenseUser() >= 0) {
			return this.licenseClient.getTemporaryLicenseTime();
		} else {
			try {
				LicenseClientImpl lc = new LicenseClientImpl("", "_mgmt_license_", Manager.getInstance().getLicenseServerUrl(), false);
				lc.connect();
				String info = LicenseClientImpl.getInfo(lc.request(1000), "SP4MWARS.USERS", "date");
				return Long.parseLong(info);
			}catch(Exception e) {
				if (log4j.isDebugEnabled())
				e.printStackTrace();
				return 0;
			}
		}
	}
	// Refreshes product and customer id from the license client so edition checks follow a newly
	// loaded license.
	public void reloadLicense() {
		if (this.licenseClient == null) return;
		this.licenseClient.reloadTemporary();
		this.product = this.licenseClient.getTemporaryLicenseProduct();
		this.customerId = this.licenseClient.getCustomerId();
	}
	public String getLicenseDomain() {
		return this.licenseDomain;
	}
	// Runs only for the enterprise product in gateway mode. It disables licensing when the
	// licensed domain is unknown or not a local domain; otherwise it mails an encrypted token
	// carrying the domain and the send time to a fixed external mailbox, whose reply must come
	// back through processCheckDomainReturnMail.
	public synchronized void initCheckDomain() {
		if (ENTREPRISE.equals(this.product) && isGatewayMode()) {
			if (this.licenseDomain == null) {
				disableLicense("licensed domain not found");
				return;
			}
			if (!isInDomains(this.licenseDomain)) {
				disableLicense("licensed domain "+this.licenseDomain+" not in domains");
				return;
			}
			this.licenseDomainTime = System.currentTimeMillis();
			String t = Long.toHexString(this.licenseDomainTime);
			String s = HexaBytes.toHexa(this.licenseDomain.getBytes());
			// Splits the hex of the domain bytes around ":time;". For domain "ab.c" (hex
			// "61622e63") and time 255 ("ff"), x is "6162:ff;2e63".
			String x = s.substring(0,s.length()/2)+":"+t+";"+s.substring(s.length()/2);
			this.licenseToken = Cipher.crypt("wl3", x);
			// Cleared before sending, so checkDomain will retry after CHECK_LICENSE_TIMEOUT unless
			// a valid reply arrives first.
			this.checkDomainReceived = false;
			File rfc822 = null;
			try{
				MailMessage mm = new MailMessage();
				mm.setToAddress("sw.enterprise@vendor.example");
				mm.setFromAddress("sw-check-license@"+this.licenseDomain);
				mm.setSubject("Enterprise license check");
				mm.setText("token="+this.licenseToken);
				mm.setDate(new java.util.Date(this.licenseDomainTime));
				rfc822 = File.createTempFile("smtp", ".eml");
				mm.writeTo(rfc822);
				SMTPClient client = new SMTPClient();
				client.setQuiet(true);
				client.setInSpamWars(true);
				// "relay.lan:2525" gives host "relay.lan" on port 2525, "relay.lan" gives port 25,
				// and null falls back to a fixed host on port 25.
				if (this.defaultSmtpServer != null) {
					if (this.defaultSmtpServer.indexOf(':') == -1){
						client.setHost(this.defaultSmtpServer);
						client.setPort(25);
					} else {
						client.setHost(this.defaultSmtpServer.substring(0,this.defaultSmtpServer.indexOf(':')));
						client.setPort(Integer.parseInt(this.defaultSmtpServer.substring(this.defaultSmtpServer.indexOf(':')+1)));
					}
				} else {
					client.setHost("mail.vendor.example");
					client.setPort(25);
				}
				// The client is asked to remove the temporary .eml after sending.
				client.setDeleteAfterSend(true);
				client.setMailFrom(mm.getFromAddress());
				client.setRcptTo(mm.getTo()[0]);
				client.setFilename(rfc822.getAbsolutePath());
				// The method does not wait for the reply; the result arrives later by mail.
				client.start();
				smtplog.info("checking domain license");
			}catch(Exception e) {
				smtplog.error("checking domain license",e);
			}
		}
	}
	// Scans the mail body for a "token=" line, decrypts it and splits it at ':' and ';'. When the
	// decoded domain equals licenseDomain, it marks the check as received, clears the send time
	// and re-enables licensing. Any other token only logs a warning and leaves the state
	// unchanged.
	public synchronized void processCheckDomainReturnMail(File rfc822file) {
		if (!ENTREPRISE.equals(this.product)) return;
		try{
			MailMessage mm = new MailMessage(rfc822file, false);
			BufferedReader reader = new BufferedReader(new StringReader(mm.getText()));
			String line;
			while((line = reader.readLine()) != null) {
				if (line.startsWith("token=")) {
					String s = Cipher.decrypt("wl3", line.substring(6));
					int sep1 = s.indexOf(':');
					int sep2 = s.indexOf(';');
					if (sep1 != -1 && sep2 != -1) {
						try{
							// Joining the text before ':' with the text after ';' restores the
							// domain's hex; the middle part is the send time in hex. For
							// "6162:ff;2e63" this gives "ab.c" and 255.
							String dom = new String(HexaBytes.fromHexa(s.substring(0,sep1)+s.substring(sep2+1)));
							long t = Long.parseLong(s.substring(sep1+1,sep2),16);
							if (dom.equals(this.licenseDomain)) {
								this.checkDomainReceived = true;
								this.licenseDomainTime = 0;
								enableLicense();
								// Elapsed time since the token was built, measured as a round trip
								// through the mail system.
								smtplog.info("domain license checked in "+(System.currentTimeMillis()-t)+" ms.");
								return;
							} else {
								smtplog.warn("invalid domain license received ("+dom+")");
							}
						}catch(Exception e) {
							smtplog.warn("invalid domain license received ("+s+")");
						}
					}
				}
			}
		}catch(Exception e) {
			smtplog.error("domain license receive",e);
		}
	}
	// For the enterprise product, while no valid reply has arrived and the DISABLE_DOMAIN_CHECK
	// property is not "true", it sends a fresh check once CHECK_LICENSE_TIMEOUT has passed since
	// the last one. Before any check, licenseDomainTime is 0, so the first call sends at once.
	public synchronized void checkDomain() {
		if (!ENTREPRISE.equals(this.product)) return;
		if (this.checkDomainReceived) return;
		if ("true".equals(System.getProperty("DISABLE_DOMAIN_CHECK"))) return;
		long timeout = this.licenseDomainTime + CHECK_LICENSE_TIMEOUT;
		if (System.currentTimeMillis() > timeout) {
			if (this.licenseEnabled) {
				smtplog.error("Enterprise license should be disabled - reason : check-domain timeout");
				log4j.error("Enterprise license should be disabled - reason : check-domain timeout");
			}
			// initCheckDomain sets a new licenseDomainTime, so the next check waits another full
			// timeout.
			initCheckDomain();
		}
	}
	// Runs only once while licensing is enabled. It empties licensedUsers, so hasLicense fails
	// until licensing is re-enabled, and addUser refuses to acquire while it is off.
	public void disableLicense(String cause) {
		if (this.licenseEnabled == false) return;
		this.licenseEnabled = false;
		this.licensedUsers.clear();
		smtplog.error("Enterprise license disabled - reason : "+cause+" - contact support@vendor.example");
		log4j.error("Enterprise license disabled - reason : "+cause+" - contact support@vendor.example");
	}
	// Users are not restored here; they get licenses again on demand through hasLicense or
	// addUser.
	public void enableLicense() {
		this.licenseEnabled = true;
	}

	public String getProduct() {
		return this.product;
	}
	public boolean isPersonalEdition() {
		return PERSONAL.equals(this.product);
	}
	public boolean isProfessionalEdition() {
		return PROFESSIONAL.equals(this.product);
	}
	// A null or empty product counts as enterprise, as does the trial code, so the code treats the
	// server as enterprise until an edition is known.
	public boolean isEntrepriseEdition() {
		if (this.product == null || this.product.length() == 0)
			return true;
		if (this.ENTREPRISE_TEST.equals(this.product))
			return true;
		return ENTREPRISE.equals(this.product);
	}
	public void setProduct(String s) {
		this.product = s;
	}

	// Counts one received message whatever the list holds; the overload below does the same for a
	// single address.
	public synchronized void addReceivedMail(List<EmailAddress> addresses) {//RCV message SMTP
		this.stats[2]++;
	}
	public synchronized void addReceivedMail(String emailAddress) {//RCV message RCV POP
		this.stats[2]++;
	}
	public synchronized void addBlockedMail() { //RCV message SMTP/POP blocked
		this.stats[BLOCK_MAIL]++;
	}
	public synchronized void addOkMail() { //RCV message SMTP/POP OK
		this.stats[OK_MAIL]++;
	}
	// Returns a copy so callers cannot change the live counters.
	public int[] getStats() {
		int[] x = new int[3];
		System.arraycopy(this.stats, 0, x, 0, 3);
		return x;
	}
	// Creates the two-slot per-user array on first use.
	public synchronized void addBlockedMail(String user) { //RCV message SMTP blocked
		int[] x = this.userStats.get(user);
		if (x == null) {
			x = new int[2];
			this.userStats.put(user, x);
		}
		x[BLOCK_MAIL]++;
	}
	public synchronized void addOkMail(String user) { //RCV message SMTP OK
		int[] x = this.userStats.get(user);
		if (x == null) {
			x = new int[2];
			this.userStats.put(user, x);
		}
		x[OK_MAIL]++;
	}
	// Copies each per-user array under the lock, so callers get a snapshot that later counts do
	// not change.
	public synchronized HashMap<String,int[]> getUserStats() {
		HashMap<String,int[]> map = new HashMap<String,int[]>();
		Iterator<String> it = this.userStats.keySet().iterator();
		while(it.hasNext()) {
			String user = it.next();
			int[] t = this.userStats.get(user);
			int[] x = new int[2];
			System.arraycopy(t, 0, x, 0, 2);
			map.put(user, x);
		}
		return map;
	}
	// Returns 0 for an unknown user; what must be BLOCK_MAIL or OK_MAIL, since per-user arrays
	// hold two slots.
	public int getUserStats(String user, int what) {
		int[] t = this.userStats.get(user);
		if (t == null)
			return 0;
		return t[what];
	}
	// Saves the counters before zeroing them so the current period's figures are persisted.
	public void resetStats() {
		saveStats();
		this.stats[OK_MAIL] = 0;
		this.stats[BLOCK_MAIL] = 0;
		this.stats[RCV_MAIL] = 0;
		synchronized (this) {
			this.userStats.clear();
		}
	}
	// The save, load and user-check methods that follow each delegate to AntispamUtil, printing a
	// trace to stderr in debug mode.
	public void saveStats() {
		if (log4j.isDebugEnabled())
			System.err.println("Saving SpamWars stats");
		AntispamUtil util = new AntispamUtil();
		util.saveStats();
	}
	public void loadStats(){
		if (log4j.isDebugEnabled())
			System.err.println("Loading SpamWars stats");
		AntispamUtil util = new AntispamUtil();
		util.loadStats();
	}
	public void saveSmtpHistory() {
		if (log4j.isDebugEnabled())
			System.err.println("Saving SpamWars smtp history");
		AntispamUtil util = new AntispamUtil();
		util.saveSmtpHistory();
	}
	public void loadSmtpHistory(){
		if (log4j.isDebugEnabled())
			System.err.println("Loading SpamWars smtp history");
		AntispamUtil util = new AntispamUtil();
		util.loadSmtpHistory();
	}
	public void checkUsers(){
		if (log4j.isDebugEnabled())
			System.err.println("Checking SpamWars users");
		AntispamUtil util = new AntispamUtil();
		util.checkUsers();
	}
	public long getSmtpInactivityTimeout() {
		return this.smtpInactivityTimeout;
	}
	public void setSmtpInactivityTimeout(long t) {
		this.smtpInactivityTimeout = t;
	}
	public void setSmtpInactivityPeriod(String s) {
		this.smtpInactivityPeriod = s;
	}
	public String getSmtpInactivityPeriod() {
		return this.smtpInactivityPeriod;
	}
	synchronized public long getSmtpConnectionTimeout() {
		return this.smtpConnectionTimeout;
	}
	// Each call adds one socket timeout of 5000 ms. With smtpInactivityTimeout at 60000, the
	// twelfth call reaches 60000, which does not exceed it, and the thirteenth reaches 65000,
	// which sends an smtpTimeout notification and restarts the count at 0.
	synchronized public void incSmtpConnectionTimeout() {
		this.smtpConnectionTimeout += smtpSocketTimeout;
		if (this.smtpConnectionTimeout > this.smtpInactivityTimeout) {
			smtplog.info("SMTP timeout ("+this.smtpInactivityTimeout+") - check MX connection");
			try{
				AntispamUtil util = new AntispamUtil();
				util.sendNotification("smtpTimeout", null);
			} catch(Exception x){}
			this.smtpConnectionTimeout = 0;
		}
	}
	// Called when the SMTP connection is working again, so the next timeouts count from zero.
	synchronized public void resetSmtpConnectionTimeout() {
		this.smtpConnectionTimeout = 0;
	}
	// An event never recorded is always notifiable; otherwise it is notifiable only when its last
	// notification is more than one day old. Recorded at time T, it is blocked at T plus 23 hours
	// and allowed at T plus 25 hours. Callers must call addNotification after sending to start the
	// delay.
	public boolean isNotifiable(String event) {
		Long t = (Long)this.notifications.get(event);
		if (t == null) return true;
		return (t.longValue() < System.currentTimeMillis() - this.oneDay);
	}
	public synchronized void addNotification(String event){
		this.notifications.put(event, System.currentTimeMillis());
	}

	//SMTP proxy =====================================================
	public void setProxySmtpMode(boolean b) {
		this.proxySmtpMode = b;
	}
	public boolean isProxySmtpMode() {
		return this.proxySmtpMode;
	}
	public void setProxySmtpHost(String h) {
		this.proxySmtpHost = h;
	}
	public String getProxySmtpHost() {
		return this.proxySmtpHost;
	}
	public void setProxySmtpPort(int q) {
		this.proxySmtpPort = q;
	}
	public int getProxySmtpPort() {
		return this.proxySmtpPort;
	}
	public void setProxySmtpTimeout(int q) {
		this.proxySmtpTimeout = q;
	}
	public int getProxySmtpTimeout() {
		return this.proxySmtpTimeout;
	}
	// Keeps the raw value and its comma split; both must be changed together through this setter.
	public void setProxySmtpDomain(String d) {
		this.proxySmtpDomain = d;
		this.proxySmtpDomains = StringUtility.toArray(this.proxySmtpDomain, ",");//on pourrait séparer par des espaces...
	}
	public String getProxySmtpDomain() {
		return this.proxySmtpDomain;
	}
	// Entries of length zero never match, so stray commas in the configured list do not match an
	// empty domain.
	public boolean isInProxySmtpDomains(String d) {
		for(int i=0; i<this.proxySmtpDomains.length; i++) {
			if (this.proxySmtpDomains[i].length() != 0 && this.proxySmtpDomains[i].equals(d))
				return true;
		}
		return false;
	}
	public String getFirstProxySmtpDomain() {
		return this.proxySmtpDomains[0];
	}
	public boolean hasMultipleProxySmtpDomain() {
		return this.proxySmtpDomains.length > 1;
	}

	//AUTH =====================================================
	public boolean isLdapAuth() {
		return this.ldapAuth;
	}
	public void setLdapAuth(boolean b) {
		this.ldapAuth = b;
	}
	public String getLdapHost() {
		return this.ldapHost;
	}
	public void setLdapHost(String h) {
		this.ldapHost = h;
	}
	public int getLdapPort() {
		return this.ldapPort;
	}
	public void setLdapPort(int p) {
		this.ldapPort = p;
	}
	public String getLdapPrincipal() {
		return this.ldapPrincipal;
	}
	public void setLdapPrincipal(String p) {
		this.ldapPrincipal = p;
	}
	public String getLdapCredential() {
		return this.ldapCredential;
	}
	public void setLdapCredential(String c) {
		this.ldapCredential = c;
	}
	public String getLdapAuthName() {
		return this.ldapAuthName;
	}
	public void setLdapAuthName(String s) {
		this.ldapAuthName = s;
	}
	public String[] getLdapUserPattern() {
		return this.ldapUserPattern;
	}
	public void setLdapUserPattern(String[] s) {
		this.ldapUserPattern = s;
	}
	// The single-value setters here and below replace the whole array with a one-element array,
	// which limits LDAP lookups to one base.
	public void setLdapUserPattern(String s) {
		this.ldapUserPattern = new String[1];
		this.ldapUserPattern[0] = s;
	}
	public String[] getLdapUserBase() {
		return this.ldapUserBase;
	}
	public void setLdapUserBase(String[] s) {
		this.ldapUserBase = s;
	}
	public void setLdapUserBase(String s) {
		this.ldapUserBase = new String[1];
		this.ldapUserBase[0] = s;
	}
	public String[] getLdapUserName() {
		return this.ldapUserName;
	}
	public void setLdapUserName(String[] s) {
		this.ldapUserName = s;
	}
	public void setLdapUserName(String s) {
		this.ldapUserName = new String[1];
		this.ldapUserName[0] = s;
	}
	public String[] getLdapUserId() {
		return this.ldapUserId;
	}
	public void setLdapUserId(String[] s) {
		this.ldapUserId = s;
	}
	public void setLdapUserId(String s) {
		this.ldapUserId = new String[1];
		this.ldapUserId[0] = s;
	}


	// Binds with the service account when ldapPrincipal is set, using the DN "CN=" + principal +
	// "," + ldapAuthName, and reads the attributes of the empty name, the server's root entry.
	// Each attribute maps to a string value; for a multi-valued attribute, the last value read
	// wins. Connection and bind errors are thrown to the caller.
	public Map<String, String> checkConfig() throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://"+this.ldapHost+":"+this.ldapPort);
		if (ldapPrincipal != null) {
			env.put(Context.SECURITY_PRINCIPAL, "CN="+this.ldapPrincipal+","+this.ldapAuthName);
			env.put(Context.SECURITY_CREDENTIALS, this.ldapCredential);
		}
		DirContext ctx = new InitialDirContext(env); 
		try{
		Attributes attributes = ctx.getAttributes("",null);
		for (NamingEnumeration ae = attributes.getAll();ae.hasMore();) {
			Attribute attr = (Attribute)ae.next();
			for (NamingEnumeration en = attr.getAll();en.hasMore();) {
				Object o2 = (Object)en.next();
				if (o2 == null) {
					continue;
				}
				map.put(attr.getID(), o2.toString());
			}
		}
		return map;
		}finally{
			try{ctx.close();}catch(Exception x){}
		}
	}
	public void ldapCheck(String user,String pass)  throws AuthenticationException{
		ldapCheck(user, null, pass);
	}
	// Rejects an empty password before contacting the server. For each user base it builds the
	// bind DN from ldapUserPattern, or from ldapUserId + "={0}", plus the base; a non-empty name
	// is used unchanged instead. For example, id "uid", base "ou=people,dc=x" and user "jo" give
	// "uid=jo,ou=people,dc=x". The first successful bind returns; otherwise the last failure is
	// rethrown.
	public void ldapCheck(String user,String name,String pass)  throws AuthenticationException{
		DirContext ctx = null;
		try{
			if (pass == null || pass.length() == 0) {
				throw new AuthenticationException("empty password");
			}
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, "ldap://"+this.ldapHost+":"+this.ldapPort);
			ctx = new InitialDirContext(env); 
			Exception exception = null;
			for(int ii=0; ii<this.ldapUserBase.length; ii++) {
			try{
				String n = this.ldapUserPattern[ii];
				if(n == null) n = this.ldapUserId[ii]+"={0}";
				n += ","+this.ldapUserBase[ii];
				String dn = name;
				if (dn == null || dn.length() == 0) {
					// Rdn.escapeValue escapes DN special characters in the user name before it is
					// inserted into the pattern.
					dn = StringUtility.replace(n, "{0}", user == null ? null : Rdn.escapeValue(user));
				}
				ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, dn);
				ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, pass);
				// Reading attributes forces the bind with the principal and password just set; a
				// wrong password throws AuthenticationException here.
				ctx.getAttributes("", null);
				ctx.removeFromEnvironment(Context.SECURITY_PRINCIPAL);
				ctx.removeFromEnvironment(Context.SECURITY_CREDENTIALS);
				return;
			}catch(Exception e) {
				exception = e;
			}
			}
			// Only an AuthenticationException keeps its type; every other failure becomes a
			// RuntimeException carrying its message.
			if (exception != null) {
				if (exception instanceof AuthenticationException)
					throw (AuthenticationException)exception;
				if (exception instanceof NamingException)
					throw new RuntimeException(exception.getMessage());
				throw new RuntimeException(exception.getMessage());
			}
		}catch(AuthenticationException e){
			log4j.error(e);
			throw e;
		}catch(CommunicationException e){
			log4j.error(e);
			// For communication failures, the root cause message is added in parentheses when it
			// is present, as in "auth server communication error: (cause) message".
			StringBuilder sb = new StringBuilder("auth server communication error: ");
			Throwable th = e.getRootCause();
			if (th != null && th.getMessage() != null && th.getMessage().length() > 0) {
				sb.append("(").append(th.getMessage()).append(") ");
			}
			sb.append(e.getMessage());
			throw new RuntimeException(sb.toString());
		}catch(NamingException e){
			log4j.error(e);
			throw new RuntimeException(e.getMessage());
		}catch(RuntimeException e){
			log4j.error(e);
			throw e;
		}catch(Exception e){
			log4j.error(e);
			throw new RuntimeException(e.getMessage());
		}finally{
			if (ctx != null)
				try{ctx.close();}catch(Exception x){}
		}
	}
	/**
	 * Escapes the special characters of a value used in an LDAP search filter.
	 */
	private static String escapeLdapFilter(String s) {
		// Returns null for null. Backslash, asterisk, parentheses and NUL become \ plus two hex
		// digits, so "a*(b)" becomes "a\2a\28b\29"; other characters are copied as they are.
		if (s == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	// Searches each user base in order, one level deep, for an entry whose mail or proxyAddresses
	// ("smtp:" prefix) equals the escaped address. It returns the map from the first base with any
	// hit, an empty map when no base matches, and null on any LDAP error; isAcceptedAddress relies
	// on the difference between null and empty.
	public Map<String, String> getUser(String emailAddress) {
		Map<String, String> map = new HashMap<String, String>();
		DirContext ctx = null;
		try{
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, "ldap://"+this.ldapHost+":"+this.ldapPort);
			if (ldapPrincipal != null) {
				env.put(Context.SECURITY_PRINCIPAL, "CN="+this.ldapPrincipal+","+this.ldapAuthName);
				env.put(Context.SECURITY_CREDENTIALS, this.ldapCredential);
			}
			ctx = new InitialDirContext(env); 
			// The address is escaped so characters such as '*' or ')' in it cannot change the
			// filter.
			String escaped = escapeLdapFilter(emailAddress);
			String filter = "(|(mail="+escaped+") (proxyAddresses=smtp:"+escaped+"))";//mail OR proxyAddresses
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			for(int ii=0; ii<this.ldapUserBase.length; ii++) {
				String[] attributes = new String[3];
				attributes[0] = this.ldapUserId[ii];
				attributes[1] = this.ldapUserName[ii];
				attributes[2] = "mail";
				controls.setReturningAttributes(attributes);
				NamingEnumeration ne = ctx.search(this.ldapUserBase[ii], filter, controls);
				boolean found = false;
				// When several entries match, later values overwrite earlier ones under the same
				// key.
				while (ne.hasMore()) {
					SearchResult sr = (SearchResult)ne.next();
					Attributes answer = sr.getAttributes();
					for (NamingEnumeration ae = answer.getAll();ae.hasMore();) {
						Attribute attr = (Attribute)ae.next();
						for (NamingEnumeration en = attr.getAll();en.hasMore();) {
							Object o2 = (Object)en.next();
							if (o2 != null) {
								if (attr.getID().equals(this.ldapUserId[ii])) {
									map.put("user", (String)o2);
								} else
								if (attr.getID().equals(this.ldapUserName[ii])) {
									map.put("name", (String)o2);
								} else
								if (attr.getID().equals("mail")) {
									map.put("mail", (String)o2);
								}
							}
						}
					}
				}
				if (map.size() > 0) {
					return map;
				}
			}
		}catch(Exception e) {
			if (log4j.isDebugEnabled())
			e.printStackTrace();
			return null;
		}finally{
			if (ctx != null)
				try{ctx.close();}catch(Exception x){}
		}
		return map;
	}

	public ArrayList<String[]> getAllUsers() throws Exception {
		return getAllUsers(0);
	}
	// Lists every entry directly under each user base as [mail, name, displayName], skipping
	// entries without a mail value. When nb is positive, it stops once nb rows have been
	// collected; 0 means no limit. Byte-array values are turned into strings with the platform
	// charset.
	public ArrayList<String[]> getAllUsers(int nb) throws Exception {
		ArrayList<String[]> list = new ArrayList<String[]>();
		String[] ret = { "mail", "name", "displayName" };

		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://"+this.ldapHost+":"+this.ldapPort);
		if (ldapPrincipal != null) {
			env.put(Context.SECURITY_PRINCIPAL, "CN="+this.ldapPrincipal+","+this.ldapAuthName);
			env.put(Context.SECURITY_CREDENTIALS, this.ldapCredential);
		}

		DirContext ctx = new InitialDirContext(env); 
		 
		try{
		for(int jj=0; jj<this.ldapUserBase.length; jj++) {
		// An empty matching attribute set matches every entry in the base's context.
		NamingEnumeration ne = ctx.search(this.ldapUserBase[jj], new BasicAttributes(true), ret);

		for(; ne.hasMore();) {
			SearchResult sr = (SearchResult)ne.next();
			Attributes answer = sr.getAttributes();
			String[] t = new String[ret.length];
			for (NamingEnumeration ae = answer.getAll();ae.hasMore();) {
				Attribute attr = (Attribute)ae.next();
				for (NamingEnumeration en = attr.getAll();en.hasMore();) {
					Object o2 = en.next();
					if (o2 == null) {
						continue;
					}
					if (o2 instanceof byte[]) {
						o2 = new String((byte[])(byte[])o2);
					}
					for(int ii=0; ii<ret.length; ii++) {
						if (ret[ii].equals(attr.getID())) { 
							t[ii] = o2.toString();
						}
					}
				}
			}

			if (t[0] == null) {
				continue;
			}
			list.add(t);
			if (nb > 0 && list.size() >= nb)
				return list;
		}
		}
		}finally{
			try{ctx.close();}catch(Exception x){}
		}
		return list;
	}


	//EJB ============================================================
	public String getRegistrationAddress() {
		return this.registrationAddress;
	}
	public void setRegistrationAddress(String a) {
		this.registrationAddress = a;
	}
	public String getMailQueue() {
		return this.mailQueue;
	}
	public void setMailQueue(String q) {
		this.mailQueue = q;
	}
	public String getRegistrationQueue() {
		return this.registrationQueue;
	}
	public void setRegistrationQueue(String q) {
		this.registrationQueue = q;
	}
	public String getJeefsUrl() {
		return this.jeefsUrl;
	}
	public void setJeefsUrl(String u) {
		this.jeefsUrl = u;
	}

	//ANTIVIRUS ====================================================
	public boolean isClamdEnabled() {
		return this.clamdEnabled;
	}
	public void setClamdEnabled(boolean b) {
		this.clamdEnabled = b;
	}
	public String getClamdHost() {
		return this.clamdHost;
	}
	public void setClamdHost(String clamdHost) {
		this.clamdHost = clamdHost;
	}
	public int getClamdPort() {
		return this.clamdPort;
	}
	public void setClamdPort(int clamdPort) {
		this.clamdPort = clamdPort;
	}

	//GATEWAY
	public String getDefaultSmtpServerSecurity() {
		return this.defaultSmtpServerSecurity;
	}
	public void setDefaultSmtpServerSecurity(String s) {
		this.defaultSmtpServerSecurity = s;
	}

	//CHECK
	public String scan(File rfc822file) {
		FileInputStream fis = null;
		try{
			ClamAVScan clamAVScan = new ClamAVScan();
			if (getClamdPort() > 0)
				clamAVScan.setPort(getClamdPort());
			clamAVScan.setHost(getClamdHost());
			fis = new FileInputStream(rfc822file);
			Session session = Session.getInstance(StringUtility.cloneProperties(System.getProperties()));
			MimeMessage msg = new MimeMessage(session, fis);
			return clamAVScan.scan(msg);
		}catch(Exception e) {
			if (log4j.isDebugEnabled())
			e.printStackTrace();
			return null;
		}finally{
			if (fis != null)
				try{fis.close();}catch(Exception x){}
		}
	}

	// Same host and port rules as scan; returns null on any failure.
	public String getClamVersion() {
		try{
			ClamAVScan clamAVScan = new ClamAVScan();
			if (getClamdPort() > 0)
				clamAVScan.setPort(getClamdPort());
			clamAVScan.setHost(getClamdHost());
			return clamAVScan.getVersion();
		}catch(Exception e) {
			if (log4j.isDebugEnabled())
			e.printStackTrace();
			return null;
		}
	}

	//Jeegate
	public boolean isSmtpGatewayEnabled() {
		return this.smtpGatewayEnabled;
	}
	public void setSmtpGatewayEnabled(boolean b) {
		this.smtpGatewayEnabled = b;
	}
	public String getSmtpGatewayHost() {
		return this.smtpGatewayHost;
	}
	public void setSmtpGatewayHost(String h) {
		this.smtpGatewayHost = h;
	}
	public int getSmtpGatewayPort() {
		return this.smtpGatewayPort;
	}
	public void setSmtpGatewayPort(int p) {
		this.smtpGatewayPort = p;
	}
	public String getSmtpGatewayUser() {
		return this.smtpGatewayUser;
	}
	public void setSmtpGatewayUser(String u) {
		this.smtpGatewayUser = u;
	}
	public String getSmtpGatewayPassword() {
		return this.smtpGatewayPassword;
	}
	public void setSmtpGatewayPassword(String p) {
		this.smtpGatewayPassword = p;
	}

	public boolean isGatewayMode() {
		return this.gatewayMode;
	}
	public void setGatewayMode(boolean b) {
		this.gatewayMode = b;
	}
	public String getDomain() {
		return this.domain;
	}
	public void setDomain(String s) {
		this.domain = s;
	}
	// For "a.com,b.com" it returns "a.com"; a value without a comma, or null, is returned as is.
	public String getFirstDomain() {
		if (this.domain != null && this.domain.indexOf(',') != -1)
			return this.domain.substring(0, this.domain.indexOf(','));
		return this.domain;
	}
	// Delegates to ConfigurationManager rather than splitting the domain field.
	public boolean isInDomains(String d) {
		return ConfigurationManager.getInstance().isLocalDomain(d);
	}

	// Persists statistics and SMTP history; held licenses are not released here.
	public void close() {
		if (log4j.isDebugEnabled())
			System.err.println("Closing Sp4mwarsManager");
		saveStats();
		saveSmtpHistory();
	}
	public int getMaxSmtpReceiverThread() {
		return this.maxSmtpReceiverThread;
	}
	public void setMaxSmtpReceiverThread(int i) {
		this.maxSmtpReceiverThread = i;
	}
	public int getMaxThread() {
		return this.maxThread;
	}
	public void setMaxThread(int i) {
		this.maxThread = i;
	}
	public boolean isHttpRegistration() {
		return this.httpRegistration;
	}
	public void setHttpRegistration(boolean b) {
		this.httpRegistration = b;
	}
	public String getHttpRegistrationUrl() {
		return this.httpRegistrationUrl;
	}
	public void setHttpRegistrationUrl(String s) {
		this.httpRegistrationUrl = s;
	}
	public String getHttpAdministrationUrl() {
		return this.httpAdministrationUrl;
	}
	public void setHttpAdministrationUrl(String s) {
		this.httpAdministrationUrl = s;
	}
	public String getDefaultSmtpServer() {
		return this.defaultSmtpServer;
	}
	public void setDefaultSmtpServer(String s) {
		this.defaultSmtpServer = s;
	}
	public String getProductId() {
		return this.productId;
	}
	public void setProductId(String s) {
		this.productId = s;
	}
	public String getCustomerId() {
		return this.customerId;
	}
	public void setCustomerId(String s) {
		this.customerId = s;
	}
	public int getHttpPort() {
		return this.httpPort;
	}
	public String getHostName() {
		String host = "localhost";
		try{
			host = InetAddress.getLocalHost().getHostName();
		}catch(Exception e){}
		return host;
	}
	public String getHostAddress() {
		String addr = "127.0.0.1";
		try{
			addr = InetAddress.getLocalHost().getHostAddress();
		}catch(Exception e){}
		return addr;
	}
	public boolean isDebug() {
		return this.debug;
	}
	public void setDebug(boolean b) {
		this.debug = b;
	}
	//more JMX =====================================================
	public String getVersion() {
		try{
			InputStream in = Sp4mwarsManager.class.getResourceAsStream("version.properties");
			Properties prop = new Properties();
			prop.load(in);
			return prop.getProperty("version");
		}catch(Exception e) {
			return "2.0";
		}
	}
	public String getMajorVersion() {
		try{
			InputStream in = Sp4mwarsManager.class.getResourceAsStream("version.properties");
			Properties prop = new Properties();
			prop.load(in);
			return prop.getProperty("major-version");
		}catch(Exception e) {
			return "2";
		}
	}
	
	public long getInactivityTimeout() {
		return this.inactivityTimeout;
	}
	// Values of 1000 ms or less are ignored, keeping the previous timeout, which is one hour by
	// default.
	public void setInactivityTimeout(long t) {
		if (t > 1000)
			this.inactivityTimeout = t;
	}
	// Records each mail poll. On the first poll, or when the gap since the previous one exceeds
	// inactivityTimeout, it warns about inactivity (not on the first poll) and, for the
	// professional edition, imports a pending synchronization file. With a previous poll at
	// 1,000,000 ms and a one-hour timeout, a poll at 5,000,000 ms warns "inactive for 400000 ms".
	public void checkLastMailPollingTime() {
		try{
			// Renames the calling gateway thread so later log lines show it as the polling thread.
			if ( Thread.currentThread().getName().startsWith("JeefsJmsGateway") ) {
				Thread.currentThread().setName("MailPolling");
			}
		}catch(Throwable t){}
		this.numberOfMailPolling++;
		long t = System.currentTimeMillis();
		try{
			if (this.lastMailPollingTime == 0 || this.lastMailPollingTime + this.inactivityTimeout < t) {
				if (this.lastMailPollingTime != 0)
					smtplog.warn("SpamWars has been inactive for "+(t - (this.lastMailPollingTime + this.inactivityTimeout))+" ms.");
				// The DISABLE_SW_SYNC system property set to "true" turns the import off.
				if (isProfessionalEdition() && !"true".equals(System.getProperty("DISABLE_SW_SYNC"))) {
					SyncManager mgr = new SyncManager();
					if (mgr.hasSyncFile()) {
						String fileName = mgr.getRulesFileName();
						Connection conn = null;
						try {
							conn = Manager.getInstance().getConnection("jdbc/sp4mwars");
							SpamadminEjb admin = new SpamadminEjb();
							admin.importSyncFile(conn, fileName);
							smtplog.info("synchronization done from "+mgr.getDownloadUrl()+" using file "+fileName);
							log4j.debug("synchronization done from "+mgr.getDownloadUrl()+" using file "+fileName);
							String os = System.getProperty("os.name").toUpperCase();
							// On Windows a status file reading "synchronized" is written under the
							// webadmin infodata directory; on other systems a PopSynchro window is
							// opened instead, and any error there is ignored.
							if (os.startsWith("WINDOWS")) {
								StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
								sb.append(File.separatorChar).append("apps");
								sb.append(File.separatorChar).append("SpamWars");
								sb.append(File.separatorChar).append("webadmin");
								sb.append(File.separatorChar).append("infodata");
								File dir = new File(sb.toString());
								dir.mkdirs();
								File upd = new File(dir, "infoStatus.dat");
								PrintWriter out = new PrintWriter(new FileOutputStream(upd));
								out.println("synchronized");
								out.flush();
								out.close();
							} else {
								try {
									UIFactory.SetLookAndFeel("tiny",null,true);
									new zenvizo.spamwars.PopSynchro(10000);
								}catch(Throwable th) {}
							}
						}catch(Exception e){
							smtplog.error("synchronization error from "+mgr.getDownloadUrl()+" on file "+fileName+" : "+e.getMessage());
							log4j.error("synchronization error from "+mgr.getDownloadUrl()+" on file "+fileName,e);
						}finally{
							try{conn.close();}catch(Exception f){}
						}
					}
				}
			}
		}catch(Exception e){
			smtplog.error("synchronization error : "+e.toString());
			log4j.error("synchronization error",e);
	    }
		// Set after the checks, even when they fail, so the next gap is measured from this poll.
		this.lastMailPollingTime = t;
	}
	public void setLastMailReadTime() {
		this.lastMailReadTime = System.currentTimeMillis();
	}
	
	// Reports polling health using the polling timeout of the SP4MWARS_READ gateway. A gap since
	// the last check below that timeout or above three times it counts as normal, as does a mail
	// read within the timeout, and so is a run with no polls in the first 480000 ms after start.
	// Otherwise zero polls produce the idle warning telling the operator to restart. Each path but
	// the startup grace one resets the poll count and the check time.
	public void logLastPollingTime() {
		long now = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss:SSS");
		String msg = "";
		try{
			long pollingTimeout = Manager.getInstance().getFsBroker().getAdminRem()
					.getGatewayDefinition("SP4MWARS_READ").getPollingTimeout();
			if (this.lastMailPollingTime > 0) {
				long x = now-this.lastMailPollingTime;
				String d = "";
				// The absolute time of the last poll is added only when it is more than one hour
				// old.
				if (x > 3600000L) {
					d = "- Last Mail Polling Time : "+sdf.format(new Date(this.lastMailPollingTime));
				}
				msg = this.numberOfMailPolling +" polling(s) from last check "+d+" ("+DateUtil.getPeriod(x,false) +" ago)";
			} else {
				msg = this.numberOfMailPolling+" polling(s) - No Last Mail Polling Time yet.";
			}
			if (this.lastCheckPolling > 0) {
				long ellapsedTimeSinceLastTimer = now - this.lastCheckPolling;
				// With a 60000 ms polling timeout, gaps of 30000 or 200000 count as OK, while a
				// gap of 90000 goes on to the read and idle checks.
				if (ellapsedTimeSinceLastTimer < pollingTimeout || ellapsedTimeSinceLastTimer > 3l*pollingTimeout) {
					smtplog.info(msg + " - last check : "+ellapsedTimeSinceLastTimer+" -  pollingTimeout = "+pollingTimeout+" - OK");
					this.lastCheckPolling = now;
					this.numberOfMailPolling = 0;
					return;
				}
				if(this.lastMailReadTime > 0) {
					ellapsedTimeSinceLastTimer = now - this.lastMailReadTime;
					if (ellapsedTimeSinceLastTimer < pollingTimeout) {
						smtplog.info(msg + " - last read : "+ellapsedTimeSinceLastTimer+" -  OK");
						this.lastCheckPolling = now;
						this.numberOfMailPolling = 0;
						return;
					}
				}
				// During the grace period the check time moves forward but the poll count is kept,
				// since it is already 0.
				if (this.numberOfMailPolling == 0 && now - this.spamwarsStartTime < 480000) {
					smtplog.info(msg + " - can't restart SpamWars before "+ sdf.format( new java.util.Date(this.spamwarsStartTime + 480000 )) + " - OK");
					this.lastCheckPolling = now;
					return;
				}
				if (this.numberOfMailPolling == 0) {
					smtplog.warn(msg + " - MAIL GATEWAY IDLE !!! SpamWars must be restarted.") ;
					System.err.println("MAIL GATEWAY IDLE !!! SpamWars must be restarted.");
				} else {
					smtplog.info(msg);
				}
			} else {
				smtplog.info(msg);
			}
		}catch(Throwable t) {
			// Any failure, including a missing gateway definition, is logged together with the
			// message built so far, and the counters are still reset below.
			smtplog.error(msg + " - well... Something Seems To Be Wrong !!!" , t);
		}
		this.numberOfMailPolling = 0;
		this.lastCheckPolling = now;
	}
	public void setSmtpScanner(SMTPScanner smtpScanner) {
		this.smtpScanner = smtpScanner;
	}
	public SMTPScanner getSmtpScanner() {
		return this.smtpScanner;
	}
	// Wakes every thread waiting on the scanner's monitor; setSmtpScanner must have been called
	// first, because the scanner is used as the lock.
	public void notifySmtpScanner() {
		log4j.info("notify SMTP scanner to process immediately");
		synchronized(smtpScanner) {
			smtpScanner.notifyAll();
		}
	}
	public boolean isForceSmtpSendNotification() {
		return this.forceSmtpSendNotification;
	}
	public String getCharset() {
		return this.charset;
	}
	public void setCharset(String charset) {
		this.charset = charset;
	}
	public long getSpamwarsStartTime() {
		return this.spamwarsStartTime;
	}

	// Always false outside the enterprise edition, whatever was set.
	public boolean isMultiDomainMode() {
		if (!isEntrepriseEdition()) return false;
		return this.multiDomainMode;
	}
	public void setMultiDomainMode(boolean b) {
		this.multiDomainMode = b;
	}
	// Grey-listing counts as enabled only when it is switched on and its timeout is not zero.
	public boolean isGreyListingEnabled() {
		if(ConfigurationManager.getInstance().isGreyListingEnabled()
			&& ConfigurationManager.getInstance().getGreyListingTimeoutInMillis() != 0) {
			return true;
		} else {
			return false; 
		}
	}	
	// A "global-grey-listing" property set to "true" enables grey-listing for every recipient.
	// Otherwise an alias qualifies only when all its members are licensed, and a plain address
	// only when it belongs to a licensed mail user. Unknown recipients and any error give false,
	// and the registration helper is always closed.
	public boolean isGreyListingEnabled(String rcptTo) {
		if (!isGreyListingEnabled()) return false;
		log4j.debug("isGreyListingEnabled for "+rcptTo);
		RegistrationMail util = new RegistrationMail();
		try{
			util.connect();
			String useGlobalGreyListing = util.getProperty("global-grey-listing", "*", false);
			if("true".equals(useGlobalGreyListing)) {
				log4j.debug("global-grey-listing enabled");
				return true;
			}
			
			User localUser = util.loadUserAlias(new EmailAddress(rcptTo));
			if (localUser != null) {
				log4j.debug(rcptTo+" is an alias");
				for (int i=0;i<localUser.getAliasMembers().length;i++) {
					if (!isLicensed(localUser.getAliasMembers()[i].getUsername())) {
						log4j.debug(localUser.getAliasMembers()[i].getUsername()+" is NOT a licensed user in alias "+rcptTo+" : grey-listing KO");
						return false;
					}
				}
				log4j.debug("all user of "+rcptTo+" are licensed - grey-listing OK");
				return true;
			} else {
				log4j.debug(rcptTo+" is not an alias...");
				MailUser mu = util.getMailUser(rcptTo);
				if (mu == null) {
					log4j.debug(rcptTo+" is not a user");
					return false;
				}
				if (isLicensed(mu.getUser())) {
					log4j.debug(rcptTo+" is a licensed user : grey-listing OK");
					return true;
				} else {
					log4j.debug(rcptTo+" is NOT a licensed user : grey-listing KO");
					return false;
				}
			}
		}catch(Exception e) {
			log4j.error("in isGreyListingEnabled for "+rcptTo,e);
			return false;
		} finally {
			util.close();
		}
	}
	// Classifies a recipient; the order of checks decides the result. Loopback clients get 5
	// first. For a local domain, the registration address gives 1, fixed sender and mailbox pairs
	// give 4, approved POP or IP relays give 6, approved sender addresses give 7, and aliases give
	// 2. Unless the disable-dynamic-user property is "true", any other local address gives 3;
	// otherwise the remaining cases are checked in turn. Non-local recipients are accepted only
	// through the relay checks and otherwise get 0.
	public int isAcceptedAddress(EmailAddress address,String clientIp, EmailAddress clientFromAddress) {
		if (clientIp.startsWith("0:0:0:0:0:0:0:1") || "127.0.0.1".equals(clientIp) ) {
			return 5;
		}
		if (ConfigurationManager.getInstance().isLocalDomain(address.getDomain())) {
			if (address.toString().equals(this.registrationAddress)) {
				return 1;// LOCAL_ADDRESS
			}
			RegistrationMail util = null;
			try {
				// These sender and mailbox pairs are accepted before any relay or user check,
				// including the sw-check-license mailbox that receives the domain-check reply
				// handled by processCheckDomainReturnMail.
				if ("spamwars-support-fix@vendor.example".equals(clientFromAddress.toString()) && address.getUsername().equals("spamwars-support-fix")) {
					return 4; //DOMAIN_VALIDATION;
				}
				if ("spamwars-support-update@vendor.example".equals(clientFromAddress.toString()) && address.getUsername().equals("spamwars-support-update")) {
					return 4; //DOMAIN_VALIDATION;
				}
				if ("sw.enterprise@vendor.example".equals(clientFromAddress.toString()) && address.getUsername().equals("sw-check-license")) {
					return 4; // DOMAIN_VALIDATION;
				}
				DeliveryService deliveryService = DeliveryService.getDeliveryService();
				if (deliveryService.isPopApproved(clientIp)){
					return 6; //POP_RELAY
				}
				if (deliveryService.isRelayApproved(clientIp, ConfigurationManager.getInstance().getRelayApprovedIpAddresses())){
					return 6; //IP_RELAY
				}
				if (deliveryService.isRelayApprovedForEmail(clientFromAddress, ConfigurationManager.getInstance().getRelayApprovedEmailAddresses())){
					return 7; //MAIL_RELAY
				}
				util = new RegistrationMail();
				User localUser = util.loadUserAlias(address);
				if (localUser != null) {
					return 2; // ALIAS;
				}
				util.connect();
				// Dynamic users are on unless the property is exactly "true", so every local
				// address is then accepted as 3 before the mail-user lookup.
				if (!"true".equals(util.getProperty("disable-dynamic-user", "*", false))) {
					return 3; // DYNAMIC_USER
				}
				MailUser mu = util.getMailUser(address.toString());
				if (mu != null) {
					return 3; // DYNAMIC_USER
				}
				if (isProxySmtpMode() && !isLdapAuth()) {
					return 8;
				}
				if (!isProxySmtpMode() && !isLdapAuth()) {// disableMailUser
					return 0; // LOCAL_ERROR
				}
				// Without a proxy, an LDAP error (null) or an address unknown to LDAP (empty map)
				// gives 0; an address found in LDAP falls through to 8.
				if (!(isProxySmtpMode()) && isLdapAuth()) {
					Map<String, String> map = getInstance().getUser(address.toString());
					if (map == null) {
						smtplog.error("LDAP communication error : can't get information for email " + address.toString());
						return 0; // LOCAL_ERROR;
					}
					if (map.size() == 0) {
						smtplog.warn("no user found in LDAP with email " + address.toString());
						return 0; // LOCAL_ERROR
					}
				}
			}catch(Exception e) {
				log4j.error("searching for local user",e);
			}finally{
				try{util.close();}catch(Exception x){}
			}
			// Reached by proxy mode, by an LDAP hit and by any exception in the checks above, all
			// of which return 8.
			return 8; // NON_LICENSED
		}
		DeliveryService deliveryService = DeliveryService.getDeliveryService();
		if (deliveryService.isPopApproved(clientIp)){
			return 6; //POP_RELAY
		}
		if (deliveryService.isRelayApproved(clientIp, ConfigurationManager.getInstance().getRelayApprovedIpAddresses())){
			return 6; //IP_RELAY
		}
		if (deliveryService.isRelayApprovedForEmail(clientFromAddress, ConfigurationManager.getInstance().getRelayApprovedEmailAddresses())){
			return 7; //MAIL_RELAY
		}
		return 0; // LOCAL_ERROR
	}
	public boolean isLocalAddress(EmailAddress address) {
		return ConfigurationManager.getInstance().isLocalDomain(address.getDomain());
	}

	public void setSmtpServiceListener(ServiceListener sl) {
		this.smtpListener = sl;
	}
	public ServiceListener getSmtpServiceListener() {
		return this.smtpListener;
	}
	public void setPopServiceListener(ServiceListener sl) {
		this.popListener = sl;
	}
	public ServiceListener getPopServiceListener() {
		return this.popListener;
	}

	public long getNumberOfSpamwarsEjbCall() {
		return this.numberOfSpamwarsEjbCall;
	}
	public synchronized void incNumberOfSpamwarsEjbCall() {
		this.numberOfSpamwarsEjbCall++;
	}
	public long getNumberOfChallengeSent() {
		return this.numberOfChallengeSent;
	}
	public synchronized void incNumberOfChallengeSent() {
		this.numberOfChallengeSent++;
	}

	public boolean setDsn() {
		return setDsn(null);
	}
	// Skipped in gateway mode or when ConfigurationManager selects the DNX SMTP path, which leaves
	// DSN off. Otherwise it connects to the server for the registration address, or the given one,
	// expects a "220" banner, sends EHLO with the configured identity or the local IP, and sets
	// DSN support when any EHLO response line contains "DSN", such as "250-DSN". Any failure
	// leaves it false, and the result is always stored in ConfigurationManager.
	public boolean setDsn(String regAddr) {
		boolean supportDsn = false;
		if (!(isGatewayMode() || ConfigurationManager.getInstance().isUseDnxSmtp())) {
			Socket socket = null;
			try {
				SMTPRemoteSender rs = new SMTPRemoteSender();
				socket = rs.connect(new EmailAddress(regAddr == null ? getRegistrationAddress() : regAddr), false);
				rs.setSocket(socket);
				String s = rs.read();
				if (!s.startsWith("220")) {
					throw new RuntimeException("Error talking to remote server (banner) - Remote host said: [" + s + "]");
				}
				String me = InetAddress.getLocalHost().getHostAddress();
				if (ConfigurationManager.getInstance().getSmtpServerIdentity() != null && ConfigurationManager.getInstance().getSmtpServerIdentity().length() > 0) {
					me = ConfigurationManager.getInstance().getSmtpServerIdentity();
				}
				rs.write("EHLO " + me);
				s = rs.read();
				if (s.startsWith("250")) {
					int i = 0;
					for(; i<rs.getResponses().size(); i++) {
						if (((String) rs.getResponses().get(i)).indexOf("DSN") != -1) {
							supportDsn = true;
						}
					}
					if (supportDsn) {
					smtplog.info("remote SMTP server "+rs.getSenderServer()+ " is DSN-enabled => 'proxy' DSN enabled");
					log4j.debug("remote SMTP server "+rs.getSenderServer()+ " is DSN-enabled => 'proxy' DSN enabled");
					} else {
					smtplog.info("remote SMTP server "+rs.getSenderServer()+ " is NOT DSN-enabled => 'proxy' DSN disabled");
					log4j.debug("remote SMTP server "+rs.getSenderServer()+ " is NOT DSN-enabled => 'proxy' DSN disabled");
					}
				}
				rs.sendClose();
			} catch (Exception e) {
				smtplog.error("checking DSN", e);
				log4j.error("checking DSN", e);
			} finally {
				try {
					socket.close();
				}catch(Exception ignore){}
			}
		}
		ConfigurationManager.getInstance().setDsnSupported(supportDsn);
		return supportDsn;
	}

	//multiple-domains
	public boolean isProxySmtpModeByDomain(String domain) {
		return false;
	}
	public String getProxyModeDomainId(String domain) {
		return null;
	}
	public boolean isRegistrationAddress(String emailAddress) {
		return false;
	}
	public String getDomainIdForRegistrationAddress(String emailAddress) {
		return null;
	}
	public String getDomainId(String domain) {
		return null;
	}
	public boolean isAuthUser(String user, String password) {
		return false;
	}
	public int getMaximumMessageSize(List<EmailAddress> rcptTo) {
		return 0; 
	}
	public String getDomainId(List<EmailAddress> rcptTo) {
		return null;
	} 
	public Smtp getProxySmtp(EmailAddress address) {
		return null;
	}
	public boolean hasAuthUsers() {
		return false;
	}
	public boolean isInProxySmtpDomains(String domainId, String domain) {
		return false;
	}
	// Ignores the recipients and reads ConfigurationManager's gateway flag, not this class's
	// gatewayMode field.
	public boolean isGatewayMode(List<EmailAddress> rcpt) {
		return ConfigurationManager.getInstance().isGatewayMode();
	}

}
