package zenvizo.spamwars.system.admin;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import javax.ejb.SessionBean;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.JrmpServerConfig;
import zenvizo.server.monitor.Monitor;
import zenvizo.server.monitor.Snapshot;
import zenvizo.spamwars.MailUtil;
import zenvizo.spamwars.RegistrationMail;
import zenvizo.spamwars.RulesPlugin;
import zenvizo.spamwars.SWResource;
import zenvizo.spamwars.Smtp;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.spamwars.mailserver.DeliveryService;
import zenvizo.spamwars.plugin.Regex;
import zenvizo.ui.ClassTreeFilter;
import zenvizo.ui.util.ListClassUtility;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;
import org.quartz.Trigger;

/**
 * Administration session bean. getRealInfo answers a named query with a string built from the
 * running managers, the configuration or the database.
 */
@ClassVersion(date = { "29/04/2008", "09/05/2008", "15/05/2008", "21/05/2008", "28/05/2008", "05/06/2008",
	"13/08/2008", "19/08/2008", "08/09/2008", "17/09/2008", "30/09/2008", "04/10/2008", "24/10/2008",
	"16/12/2008", "13/01/2009", "19/01/2009", "23/01/2009", "29/01/2009", "06/02/2009", "16/02/2009",
	"17/03/2009", "31/03/2009", "08/04/2009", "09/04/2009", "28/05/2009", "17/06/2009", "22/06/2009",
	"29/06/2009"}, reason = { "POPManagement", "update management", "database management + add grey list in export",
	"sync files gzipped", "usePersonalGreetingMessage + serverConfig uses Introspector.getBeanInfo",
	"add language management", "add removeSenders + removeAllMails + checkSmtpServer",
	"white-list * rules sends pending mails + tryMessage uses proxy if needed", "limit personal edition to 2 mail account",
	"send-express + userMailRate", "check-admin-preferences + check-unicode-names + setSender (retry mode)",
	"remove from AS_MAIL_REF + AS_POP_UIDL when removing mail account", "fix bugs in multi-domain configuration",
	"synchronize-db","fix bug when modifying user name : add changeAsUser() when setUser() + change userdir (remove @domain)",
	"add read-mailbox-from: in registerPopManagement", "bug fixed in getMail (from daily report)", "getSender() adds from: name in hexa",
	"getMails() search status in * rules", "getMails() search status in as_sender_accept rules","fix bug removing user (delete MAIL_ACCOUNTS) + checkRules",
	"mail accounts checks license + add some checks on alias/user creation", "'smtp-send-usage' and 'smtp-proxy-send-usage' info added",
	"fix bug ps+rs not closed", "fix bug in checkRules() + getMails() handles plugin-rules", 
	"debug option added in tryMessage", "fix bug in getMail : status is search in user's rule before '*' by 2 sql request",
	"fix bug in checkRules (set licensedUser to true for perso/pro version)"})
public class SpamadminEjb	implements SessionBean {

    private static Log log4j = LogFactory.getLog("Sp4mWars");
    private static Log swlog = LogFactory.getLog("smtp");
	
    Connection conn;
    String registrationEmail;
    RegistrationMail util;
	
    // Maps one info name to its string value. An unknown name returns null, and so does a null
    // name, because its NullPointerException at startsWith is caught by the outer handler. Each
    // database branch opens the shared connection and closes it again in its own finally block. On
    // a query failure the count branches return null, while the list branches return what was
    // built so far.
    private String getRealInfo(String name) { 
    	String ret = null;
    	long now = System.currentTimeMillis();
    		
    	try {
    		if ("domain".equals(name)) {
    			return util.getDomain();
    		}
    		
    		/**
    		 * Registration
    		 */
    		if ("registrationMode".equals(name)) {
    			return (Sp4mwarsManager.getInstance().isHttpRegistration()) ? "HTTP" : "MAIL";
    		}
    		
    		if ("registrationEmail".equals(name)) {
    			return registrationEmail;
    		}
    		
    		// Only the HTTP registration mode has a URL. The MAIL mode returns an empty string,
    		// not null.
    		if ("registrationUrl".equals(name)) {
    			if (!Sp4mwarsManager.getInstance().isHttpRegistration()) {
    				return "";
    			}
    			StringBuilder usb = new StringBuilder("");
    			if (!Sp4mwarsManager.getInstance().getHttpRegistrationUrl().startsWith("http")) {
    				usb.append("http://");
    			}
    			usb.append(Sp4mwarsManager.getInstance().getHttpRegistrationUrl());
    			if (!usb.toString().endsWith("/")) {
    				if (Sp4mwarsManager.getInstance().getHttpRegistrationUrl().indexOf(':') == -1) {
    					int port = Manager.getInstance().getZenvizoServer().getTomcatConfig().getHttpPort();
    					usb.append(":").append(port);
    				}
    				usb.append("/swregister/");
    			}
    			return usb.toString();
    		}
    		
    		// SWREG takes precedence over EVAL_URL and is used verbatim, with no path added. Only
    		// the built-in default follows when neither property is set.
    		if ("personalRegistration".equals(name)) {
    			StringBuilder sb = new StringBuilder("");
    			if (System.getProperty("SWREG") != null) {
    				sb.append(System.getProperty("SWREG"));
    			}
    			else if (System.getProperty("EVAL_URL") != null) {
    				sb.append(System.getProperty("EVAL_URL")).append("/registration/");
    			}
    			else {
    				sb.append("http://www.product-site.example/registration/");
    			}
    			sb.append("?uid=").append(Sp4mwarsManager.getInstance().getProductId());
    			return sb.toString();
    		}
    		
    		if ("professionalRegistration".equals(name)) {
    			StringBuilder sb = new StringBuilder("");
    			if (System.getProperty("SWREG") != null) {
    				sb.append(System.getProperty("SWREG"));
    			}
    			else if (System.getProperty("EVAL_URL") != null) {
    				sb.append(System.getProperty("EVAL_URL")).append("/swprofessional/");
    			}
    			else {
    				sb.append("http://www.product-site.example/swprofessional/");
    			}
    			
    	    	// The "SP" product puts the customer id first and then the product id. Every other
    	    	// product passes only the product id.
    	    	if ("SP".equals(Sp4mwarsManager.getInstance().getProduct())) { 
    	    		sb.append("?cid=").append(Sp4mwarsManager.getInstance().getCustomerId());
    	    		sb.append("&swuid=").append(Sp4mwarsManager.getInstance().getProductId());
    	    	}
    	    	else {
    	    		sb.append("?swuid=").append(Sp4mwarsManager.getInstance().getProductId());
    	    	}
    	    	return sb.toString();
    		}
    		
	    	if ("rmi".equals(name)) {
	    		ZenvizoServer srv = Manager.getInstance().getZenvizoServer();
	    		JrmpServerConfig  jrmp = srv.getJrmpServerConfig();
	    		// A missing portNumber property throws here, and the outer catch turns that into a
	    		// null result.
	    		ret = ConfigProperty.getValue( "portNumber", jrmp.getConfigProperty()).toString();
	    		return ret;
	    	}
	    	
	    	if ("http".equals(name)) {
	    		return ""+Sp4mwarsManager.getInstance().getHttpPort();
	    	}
	    	
	    	if ("proxy".equals(name)) {
	    		return ""+Sp4mwarsManager.getInstance().isProxySmtpMode();
	    	}
	    	
	    	if ("isTraced".equals(name)) {
	    		return ""+isTraceEnabled();
	    	}
	    	
	    	if ("gateway".equals(name)) {
	    		return ""+Sp4mwarsManager.getInstance().isGatewayMode();
	    	}
	    	
	    	if ("proxyServer".equals(name)) {
	    		return Sp4mwarsManager.getInstance().getProxySmtpHost() +":"+ Sp4mwarsManager.getInstance().getProxySmtpPort();
	    	}
	    	
	    	if ("defaultSmtpServer".equals(name)) {
	    		// In the professional edition an alternate SMTP server, when one is configured, is
	    		// reported instead of the default server. Its security code indexes
	    		// MailUtil.SECURITY, so a code outside that array ends in the outer catch and
	    		// returns null.
	    		if (Sp4mwarsManager.getInstance().isProfessionalEdition()) {
	    			Smtp smtp = ConfigurationManager.getInstance().getAlternateSmtp(null);
	    			if (smtp != null) {
	    				return smtp.getHost() +":"+ smtp.getPort()+" (security: "+ MailUtil.SECURITY[smtp.getSecurity()]+")";
	    			}
	    		}
	    		// An empty string, not null, signals that no default SMTP server is set.
	    		if (Sp4mwarsManager.getInstance().getDefaultSmtpServer() == null) {
	    			return "";
	    		}
	    		return Sp4mwarsManager.getInstance().getDefaultSmtpServer() +" (security: "+ Sp4mwarsManager.getInstance().getDefaultSmtpServerSecurity()+")";
	    	}
	    	
	    	if ("proxyDomain".equals(name)) {
	    		return Sp4mwarsManager.getInstance().getProxySmtpHost() +":"+ Sp4mwarsManager.getInstance().getProxySmtpDomain();
	    	}
	    	
	    	if ("ldap".equals(name)) {
	    		return ""+Sp4mwarsManager.getInstance().isLdapAuth();
	    	}
	    	
	    	if ("license".equals(name)) {
	    		return Sp4mwarsManager.getInstance().countLicenses() +"/"+ Sp4mwarsManager.getInstance().getLicenseSize();
	    	}
	    	
	    	if ("licenseTime".equals(name)) {
	    		return ""+Sp4mwarsManager.getInstance().getLicenseTime();
	    	}
	    	
	    	if ("licenseKey".equals(name)) {
	    		return getLicenseKey();
	    	}
	    		    	
	    	if ("licenseDomain".equals(name)) {
	    		return Sp4mwarsManager.getInstance().getLicenseDomain();
	    	}
	    	
	    	if ("product".equals(name)) {
	    		String p = Sp4mwarsManager.getInstance().getProduct();
	    		// A missing or empty product is reported as "EE".
	    		if ((p == null) || (p.length() == 0)) {
	    			p = "EE";
	    		}
	    		return p;
	    	}
	    	
	    	if ("productId".equals(name)) {
	    		return Sp4mwarsManager.getInstance().getProductId();
	    	}
	    	
	    	if ("customerId".equals(name)) {
	    		return Sp4mwarsManager.getInstance().getCustomerId();
	    	}
	    	
	    	if ("productVersion".equals(name)) {
	    		return SWResource.getResourceString("versionName");
	    	}
	    	
	    	if ("startTime".equals(name)) {
	    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    	    return sdf.format(new Date(Sp4mwarsManager.getInstance().getSpamwarsStartTime())); 		
	    	}
	    	
	    	if ("global-management".equals(name)) {
	    		// The result is "true" only when the row exists and its value is exactly "true". A
	    		// missing row or a query error both give "false".
	    		boolean globalManagement = false;
	    		try {
	    			connect();
	    			PreparedStatement ps = conn.prepareStatement("select VALUE from AS_PROPERTIES where NAME='global-management'");
	    			ResultSet rs = ps.executeQuery();
	    			if (rs.next()) {
	    				if ("true".equals(rs.getString(1))) {
	    					globalManagement = true;
	    				}
	    			}
	    		}
	    		catch(Exception e) {
	    			log4j.error("", e);
	    		}
	    		finally {
	    			close();
	    		}
	    		return ""+globalManagement;
	    	}
	    	if ("database-info".equals(name)) {
	    		// The six metadata fields are separated by form feeds. A failure part way through
	    		// returns only the fields already appended.
	    		StringBuilder sb = new StringBuilder();
	    		try {
	    			connect();
	    			DatabaseMetaData dbmd = conn.getMetaData();
	    			sb.append(dbmd.getDatabaseProductName());
	    			sb.append("\f").append(dbmd.getDatabaseProductVersion());
	    			sb.append("\f").append(dbmd.getDriverName());
	    			sb.append("\f").append(dbmd.getDriverVersion());
	    			sb.append("\f").append(dbmd.getDriverMajorVersion());
	    			sb.append("\f").append(dbmd.getDriverMinorVersion());
	    		}
	    		catch(Exception e) {
	    			log4j.error("", e);
	    		}
	    		finally {
	    			close();
	    		}
	    		return sb.toString();
	    	}
	    	
	    	if ("user".equals(name)) {
	    		// Only the personal and professional editions answer. The other editions get null.
	    		if (!Sp4mwarsManager.getInstance().isPersonalEdition() && (!Sp4mwarsManager.getInstance().isProfessionalEdition())) {
	    			return null;
	    		}
	    		try {
	    			connect();
	    			PreparedStatement ps = conn.prepareStatement("select USER_NAME,PASSWD from MAIL_USERS");
	    			ResultSet rs = ps.executeQuery();
	    			// Only the first MAIL_USERS row is read. The result is "name\fpassword", or
	    			// null when the table is empty.
	    			if (rs.next()) {
	    				String user = rs.getString(1);
	    				String pass = rs.getString(2);
	    				try {
	    					// The decrypted text replaces the stored password only when it starts
	    					// with the two-character prefix, and that prefix is stripped. If
	    					// decryption is unsupported, the stored value is returned unchanged.
	    					String p = Cipher.decrypt("WL", pass);
	    					if (p.startsWith("WL")) {
	    						pass = p.substring(2);
	    					}
	    				}
	    				catch(UnsupportedOperationException uoe) {
	    				}
	    				ret = user +"\f"+ pass;
	    			}
	    			rs.close();
	    			ps.close();
	    		}
	    		catch(Exception e) {
	    			log4j.error("getinfo 'user'", e);
	    		}
	    		finally {
	    			close();
	    		}
	    		return ret;
	    	}
	    	
	    	if ("patches".equals(name)) {
	    		StringBuilder sb = new StringBuilder();
	    		try {
	    			connect();
	    			PreparedStatement ps = conn.prepareStatement("select UPD_DATE,PATCH_NAME from SPAMWARS_UPDATE");
	    			ResultSet rs = ps.executeQuery();
	    			// One line per row, as "date<TAB>patch", with no trailing newline. No rows
	    			// gives an empty string.
	    			while (rs.next()) {
	    				String date = rs.getString(1);
	    				String patch = rs.getString(2);
	    				if (sb.length() > 0) {
	    					sb.append('\n');
	    				}
	    				sb.append(date).append('\t').append(patch);
	    			}
	    			rs.close();
	    			ps.close();
	    		}
	    		catch(Exception e) {
	    			log4j.error("", e);
	    		}
	    		finally {
	    			close();
	    		}
	    		ret = sb.toString();
	    		return ret;
	    	}
	    	
	    	if ("version".equals(name)) {
	    		return Sp4mwarsManager.getInstance().getVersion();
	    	}
	    	
	    	if ("modulesVersion".equals(name)) {
	    		StringBuilder sb = new StringBuilder();
	    		getVersion("zenvizo.jms.gw.MailReader", sb);
	    		getVersion("zenvizo.jms.gw.Pop3Checker", sb);
	    		getVersion("zenvizo.spamwars.system.antispam.Sp4mWarsEjb", sb);
	    		getVersion("zenvizo.spamwars.system.admin.SpamadminEjb", sb);
	    		getVersion("zenvizo.spamwars.system.registration.RegisterEjb", sb);
	    		getVersion("zenvizo.spamwars.system.dbupdate.DbupdateEjb", sb);
	    		getVersion("zenvizo.spamwars.AntispamUtil", sb);
	    		getVersion("zenvizo.spamwars.MailUtil", sb);
	    		getVersion("zenvizo.spamwars.Sp4mwarsManager", sb);
	    		getVersion("zenvizo.spamwars.RegistrationMail", sb);
	    		getVersion("zenvizo.spamwars.mailserver.pop3.Pop3Processor", sb);
	    		getVersion("zenvizo.spamwars.mailserver.smtp.SMTPRemoteSender", sb);	    		
	    		// The mail-server classes are listed only for the enterprise edition.
	    		if (Sp4mwarsManager.getInstance().isEntrepriseEdition()) {
	    			getVersion("zenvizo.spamwars.mailserver.MailServer", sb);
	    			getVersion("zenvizo.spamwars.mailserver.DatabaseUtil", sb);
	    			getVersion("zenvizo.spamwars.mailserver.smtp.SMTPSender", sb);
	    			getVersion("zenvizo.spamwars.mailserver.smtp.SMTPMessage", sb);
	    			getVersion("zenvizo.spamwars.mailserver.smtp.SMTPScanner", sb);
	    			getVersion("zenvizo.spamwars.mailserver.smtp.SMTPConnection", sb);
	    			getVersion("zenvizo.spamwars.mailserver.smtp.SMTPProxySender", sb);
	    		}
	    		ret = sb.toString();
	    		return ret;
	    	}
	    	
	    	if ("ldapServer".equals(name)) {
	    		return Sp4mwarsManager.getInstance().getLdapHost() +":"+Sp4mwarsManager.getInstance().getLdapPort();
	    	}
	    	
	    	if ("mailDir".equals(name)) {
	    		return ConfigurationManager.getInstance().getMailDirectory();
	    	}
	    	
	    	if ("nbmails".equals(name)) {
	    		try {
	    			connect();
	    			PreparedStatement ps = conn.prepareStatement("select count(*) from AS_MAIL");
	    			ResultSet rs = ps.executeQuery();
	    			if (rs.next()) {
	    				ret = "" + rs.getInt(1);
	    			}
	    			rs.close();
	    			ps.close();
	    		}
	    		catch(Exception e) {
	    			log4j.error("", e);
	    		}
	    		finally {
	    			close();
	    		}
	    		return ret;
	    	}
	    	
	    	if ("nbrules".equals(name)) {
	    		try {
	    			connect();
	    			PreparedStatement ps = conn.prepareStatement("select count(*) from AS_SENDER");
	    			ResultSet rs = ps.executeQuery();
	    			if (rs.next()) {
	    				ret = "" + rs.getInt(1);
	    			}
	    			rs.close();
	    			ps.close();
	    		}
	    		catch(Exception e) {
	    			log4j.error("", e);
	    		}
	    		finally {
	    			close();
	    		}
	    		return ret;
	    	}
	    	
	    	if ("nbwhite".equals(name)) {
	    		try {
	    			connect();
	    			PreparedStatement ps = conn.prepareStatement("select count(*) from AS_SENDER where STATUS='OK'");
	    			ResultSet rs = ps.executeQuery();
	    			if (rs.next()) {
	    				ret = "" + rs.getInt(1);
	    			}
	    			rs.close();
	    			ps.close();
	    		}
	    		catch(Exception e) {
	    			log4j.error("", e);
	    		}
	    		finally {
	    			close();
	    		}
	    		return ret;
	    	}
	    	
	    	if ("nbblack".equals(name)) {
	    		try {
	    			connect();
	    			PreparedStatement ps = conn.prepareStatement("select count(*) from AS_SENDER where STATUS='KO'");
	    			ResultSet rs = ps.executeQuery();
	    			if (rs.next()) {
	    				ret = "" + rs.getInt(1);
	    			}
	    			rs.close();
	    			ps.close();
	    		}
	    		catch(Exception e) {
	    			log4j.error("", e);
	    		}
	    		finally {
	    			close();
	    		}
	    		return ret;
	    	}
	    	
	    	if ("nbgrey".equals(name)) {
	    		try {
	    			connect();
	    			// Under SQL comparison rules a NULL status falls in none of the white, black
	    			// or grey counts. So those three counts can add up to less than nbrules.
	    			PreparedStatement ps = conn.prepareStatement("select count(*) from AS_SENDER where STATUS<>'KO' and STATUS<>'OK'");
	    			ResultSet rs = ps.executeQuery();
	    			if (rs.next()) {
	    				ret = "" + rs.getInt(1);
	    			}
	    			rs.close();
	    			ps.close();
	    		}
	    		catch(Exception e) {
	    			log4j.error("", e);
	    		}
	    		finally {
	    			close();
	    		}
	    		return ret;
	    	}	    	
	    	
	    	if ("statsOk".equals(name)) {
	    		// getStats() index 1 is reported as OK, index 0 as blocked and index 2 as
	    		// received.
	    		return ""+Sp4mwarsManager.getInstance().getStats()[1];
	    	}
	    	
	    	if ("statsBlocked".equals(name)) {
	    		return ""+Sp4mwarsManager.getInstance().getStats()[0];
	    	}
	    	
	    	if ("statsReceived".equals(name)) {
	    		return ""+Sp4mwarsManager.getInstance().getStats()[2];
	    	}
	    	
	    	if (name.startsWith("user-")) {
	    		// The five-character "user-" prefix is stripped, and fixed defaults are returned.
	    		// An unrecognised user name returns null.
	    		name = name.substring(5);
	    		if ("record-smtp".equals(name)) {
	    			return "true";
	    		}
	    		if ("notification-delay".equals(name)) {
	    			return "24h";
	    		}
	    		if ("daily-report".equals(name)) {
	    			return "regular";
	    		}
	    		if ("display-to".equals(name)) {
	    			return "true";
	    		}
	    		if ("display-address".equals(name)) {
	    			return "true";
	    		}
	    		if ("date-format".equals(name)) {
	    			return "dd/MM/yyyy HH:mm";
	    		}
	    		if ("mail-period".equals(name)) {
	    			return "6hour";
	    		}
	    		if ("mail-filter".equals(name)) {
	    			return "none";
	    		}
	    		if ("rule-period".equals(name)) {
	    			return "all";
	    		}
	    		if ("rule-filter".equals(name)) {
	    			return "none";
	    		}
	    		return ret;
	    	}
	    	
	    	if ("monitor".equals(name)) {
	    		try {
	    			// SysMonitor is loaded by name. A missing class or any Throwable, errors
	    			// included, gives "unavailable" instead of failing the whole call.
	    			Monitor monitor = (Monitor) Class.forName("zenvizo.server.monitor.SysMonitor").newInstance();
	    			Snapshot snapshot = monitor.getSnapshot();
	    			ret = snapshot.toString(false);
	    		}
	    		catch(Throwable th) {
	    			ret = "unavailable";
	    		}
	    		return ret;
	    	}
	    	
	    	if ("smtp-send-limited".equals(name)) {
	    		return ""+ConfigurationManager.getInstance().isSmtpSendLimited();
	    	}
	    	
	    	if ("smtp-send-allowed".equals(name)) {
	    		return ""+ConfigurationManager.getInstance().isSmtpSendAllowed();
	    	}
	    	
	    	if ("smtp-next-send".equals(name)) {
	    		return ConfigurationManager.getInstance().getFirstSmtpSentDate();
	    	}
	    	
	    	if ("smtp-sent-number".equals(name)) {
	    		return ""+ConfigurationManager.getInstance().getNumberOfSmtpSent();
	    	}
	    	
	    	if ("max-smtp-send-mail".equals(name)) {
	    		return ""+ConfigurationManager.getInstance().getMaxSmtpSentMail();
	    	}
	    	
	    	if ("max-smtp-send-user-mail".equals(name)) {
	    		return ""+ConfigurationManager.getInstance().getMaxSmtpSentUserMail();
	    	}
	    	
	    	if ("max-smtp-send-period".equals(name)) {
	    		return ConfigurationManager.getInstance().getMaxSmtpSendPeriod();
	    	}
	    	
	    	if ("smtp-user-send-limited".equals(name)) {
	    		return ""+ConfigurationManager.getInstance().isSmtpUserSendLimited();
	    	}
	    	
	    	if ("smtp-user-send-allowed".equals(name)) {
	    		return ""+ConfigurationManager.getInstance().isSmtpUserSendAllowed();
	    	}
		    	
	    	if ("smtp-user-next-send".equals(name)) {
	    		return ConfigurationManager.getInstance().getFirstSmtpUserSentDate();
	    	}
	    	
	    	if ("smtp-user-sent-number".equals(name)) {
	    		return ""+ConfigurationManager.getInstance().getNumberOfSmtpUserSent();
	    	}
	    	
	    	if ("smtp-delivery-attempt-threshold".equals(name)) {
	    		return ""+ConfigurationManager.getInstance().getDeliveryAttemptThreshold();
	    	}

	    	if ("smtp-delivery-interval-seconds".equals(name)) {
	    		return ""+ConfigurationManager.getInstance().getDeliveryIntervalSeconds();
	    	}
	    	
	    	if ("smtp-server-identity".equals(name)) {
	    		return ConfigurationManager.getInstance().getSmtpServerIdentity();
	    	}
	    	
	    	if ("add-account-allowed".equals(name)) {
	    		// Enterprise and professional editions have no account limit. Other editions allow
	    		// a new account only while fewer than two exist: 0 or 1 accounts gives "true", and
	    		// 2 gives "false".
	    		if (Sp4mwarsManager.getInstance().isEntrepriseEdition() || Sp4mwarsManager.getInstance().isProfessionalEdition()) {
	    			return "true";
	    		}
	    		try {
	    			connect();
	    			PreparedStatement ps = conn.prepareStatement("select count(*) from MAIL_ACCOUNTS");
	    			ResultSet rs = ps.executeQuery();
	    			// A count query normally returns one row. A missing row is treated as no
	    			// accounts.
	    			if (!rs.next()) {
	    				rs.close();
	    				ps.close();
	    				return "true";
	    			}
	    			int nb = rs.getInt(1);
	    			rs.close();
	    			ps.close();
	    			return ""+(nb < 2);
	    		}
	    		catch(Exception e) {
	    			log4j.error("", e);
	    		}
	    		finally {
	    			close();
	    		}
	    		return ret;
	    	}
	    	
	    	if ("restart-time".equals(name)) {
	    		try {
	    			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    			Scheduler scheduler = Manager.getInstance().getScheduler();
	    			Trigger restart = scheduler.getTrigger("sw-restart", "spamwars");
	    			// "-" covers both a missing restart trigger and any scheduler error, including
	    			// a trigger with no next fire time.
	    			if (restart == null) {
	    				return "-";
	    			}
	                return sdf.format(restart.getNextFireTime());
	    		}
	    		catch(Exception e) {
	    		}
	    		return "-";
	    	}
	    	
	    	if ("clamd".equals(name)) {
	    		if (Sp4mwarsManager.getInstance().isClamdEnabled()) {
	    			return Sp4mwarsManager.getInstance().getClamVersion();
	    		}
	    		return "";
	    	}
	    	
	    	if ("enable-pop-before-smtp".equals(name)) {
	    		return ""+ConfigurationManager.getInstance().isEnablePOPBeforeSMTP();
	    	}
	    	
	    	if ("authenticated-ip".equals(name)) {
	    		DeliveryService deliveryService = DeliveryService.getDeliveryService();
	    		StringBuilder sb = new StringBuilder(); 
	    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    		// Entries have the form "ip=yyyy/MM/dd HH:mm:ss" and are separated by form feeds.
	    		// Each value is expected to be a Date.
	    		Enumeration<String> en = deliveryService.getAuthenticatedIp().keys();
	    		while(en.hasMoreElements()) {
	    			if (sb.length() > 0) {
	    				sb.append("\f");
	    			}
	    			String ip = en.nextElement();
	    			String date = sdf.format((Date) deliveryService.getAuthenticatedIp().get(ip));
	    			sb.append(ip).append("=").append(date);
	    		}
	    		ret = sb.toString();
	    		return ret;
	    	}
	    	
	    	if ("authentication-timeout".equals(name)) {
	    		return ""+ConfigurationManager.getInstance().getAuthenticationTimeoutMilliseconds();
	    	}	    	
	    	
	    	if ("enable-grey-listing".equals(name)) {
	    		return ""+Sp4mwarsManager.getInstance().isGreyListingEnabled();
	    	}
	    	
	    	if ("greylist-timeout".equals(name)) {
	    		return ""+ConfigurationManager.getInstance().getGreyListingTimeoutInMillis();
	    	}
	    	
	    	if ("greylist-delete-timeout".equals(name)) {
	    		return ""+ConfigurationManager.getInstance().getGreyListingDeleteTimeout();
	    	}
	    	
	    	if ("whitelist-delete-timeout".equals(name)) {
	    		return ""+ConfigurationManager.getInstance().getWhiteListingDeleteTimeout();
	    	}
	    	
	    	if ("pop-usage".equals(name)) {
	    		int x = 0;
	    		// The result is the number of connected processors over the total, e.g. "3/10".
	    		for(int i=0; i<Sp4mwarsManager.getInstance().getPopServiceListener().getConnectionProcessor().length; i++) {
	    			if (Sp4mwarsManager.getInstance().getPopServiceListener().getConnectionProcessor()[i].isConnected()) {
	    				x++;
	    			}
	    		}
	    		ret = x +"/"+Sp4mwarsManager.getInstance().getPopServiceListener().getConnectionProcessor().length;
	    		return ret;
	    	}
	    	
	    	if ("smtp-usage".equals(name)) {
	    		int x = 0;
	    		for(int i=0; i<Sp4mwarsManager.getInstance().getSmtpServiceListener().getConnectionProcessor().length; i++) {
	    			if (Sp4mwarsManager.getInstance().getSmtpServiceListener().getConnectionProcessor()[i].isConnected()) {
	    				x++;
	    			}
	    		}
	    		ret = x +"/"+Sp4mwarsManager.getInstance().getSmtpServiceListener().getConnectionProcessor().length;
	    		return ret;
	    	}
	    	
	    	if ("smtp-send-usage".equals(name)) {
	    		// Without an SMTP scanner there are no senders to report, so "-" is returned.
	    		if (Sp4mwarsManager.getInstance().getSmtpScanner() == null) {
	    			return "-";
	    		}
	    		int x = 0;
	    		for(int i=0; i<Sp4mwarsManager.getInstance().getSmtpScanner().getSender().length; i++) {
	    			// A sender that is not ready is counted as in use, e.g. 2 busy out of 5 gives
	    			// "2/5".
	    			if (!Sp4mwarsManager.getInstance().getSmtpScanner().getSender()[i].isReady()) {
	    				x++;
	    			}
	    		}
	    		ret = x +"/"+Sp4mwarsManager.getInstance().getSmtpScanner().getSender().length;
	    		return ret;
	    	}
	    	
	    	if ("smtp-proxy-send-usage".equals(name)) {
	    		if (Sp4mwarsManager.getInstance().getSmtpScanner() == null) {
	    			return "-";
	    		}
	    		// The proxy sender array may be absent even when a scanner exists.
	    		if (Sp4mwarsManager.getInstance().getSmtpScanner().getProxySender() == null) {
	    			return "-";
	    		}
	    		int x = 0;
	    		for(int i=0; i<Sp4mwarsManager.getInstance().getSmtpScanner().getProxySender().length; i++) {
	    			if (!Sp4mwarsManager.getInstance().getSmtpScanner().getProxySender()[i].isReady()) {
	    				x++;
	    			}
	    		}
	    		ret = x +"/"+Sp4mwarsManager.getInstance().getSmtpScanner().getProxySender().length;
	    		return ret;
	    	}
	    	
	    	if ("nb-sw-ejb-call".equals(name)) {
	    		return ""+Sp4mwarsManager.getInstance().getNumberOfSpamwarsEjbCall();
	    	}
	    	
	    	if ("nb-challenge-sent".equals(name)) {
	    		return ""+Sp4mwarsManager.getInstance().getNumberOfChallengeSent();
	    	}
	    	
	    	if ("rules-plugin".equals(name)) {
	    		try {
	    			connect();
	    			// This statement is prepared once and reused for every class found, with the
	    			// class name rebound each time. A class counts as in use only when a global
	    			// ('*') rules_plugin entry names it.
	    			PreparedStatement ps = conn.prepareStatement("select * from AS_PROPERTIES where NAME like 'rules_plugin=%' and VALUE=? and USER_NAME='*'");
	    			ClassTreeFilter filter = new ClassTreeFilter() { 
	    				@SuppressWarnings("unchecked")
	    				public boolean accept(Class c) {
	    					if (c == null) return false;
	    					// Names containing '$' are nested or anonymous classes, and these are
	    					// never offered as plugins.
	    					if (c.getName().indexOf("$") >= 0) {
	    						return false;
	    					}
	    					// getInterfaces returns only interfaces declared directly on the
	    					// class. A class that gets RulesPlugin only through a superclass is
	    					// not accepted.
	    					Class[] inter = c.getInterfaces();
	    					for (int i = 0; inter != null && i < inter.length; i++) {
	    						if (inter[i].getName().equals("zenvizo.spamwars.RulesPlugin")) {
	    							return true;
	    						}
	    					}
	    					return false;
	    				}
	    			};
	    			// Plugins are searched in the class directories and the two jars under
	    			// zenvizo.home, in this order.
	    			char pathsep = File.pathSeparatorChar;
	    			char fs = File.separatorChar;
	    			String zenvizoHome = System.getProperty("zenvizo.home");
	    			StringBuilder sb = new StringBuilder();
					sb.append(zenvizoHome).append(fs).append("classes");
					sb.append(pathsep).append(zenvizoHome).append(fs).append("repository").append(fs).append("classes");
					sb.append(pathsep).append(zenvizoHome).append(fs).append("lib").append(fs).append("spamwars-plugin.jar");
					sb.append(pathsep).append(zenvizoHome).append(fs).append("lib").append(fs).append("zenvizo-spamwars.jar");
					ListClassUtility lcu = new ListClassUtility(null, 519, false, sb.toString());
					lcu.addClassTreeFilter(filter);
					ArrayList<String> result = new ArrayList<String>();
					findClasses(null, "", lcu, result);
					sb = new StringBuilder();
					for (int i=0; i<result.size(); i++) {
						if (sb.length() > 0) {
							sb.append("\n");
						}
						String className = result.get(i);
						// The simple class name is the fallback display name, and the plugin's own
						// non-empty name replaces it. A class that cannot be instantiated keeps
						// the fallback and an empty description.
						String pluginName = "";
						int dot = className.lastIndexOf('.');
						if (dot != -1) {
							pluginName = className.substring(dot+1);
						}
						String pluginDescr = "";
						String usedPlugin = "0";
	    				try {
	    					RulesPlugin plugin = (RulesPlugin) Class.forName(className).newInstance();
	    					if ((plugin.getName() != null) && (plugin.getName().length() > 0)) {
	    						pluginName = plugin.getName();
	    					}
	    					if ((plugin.getDescription() != null) && (plugin.getDescription().length() > 0)) {
	    						pluginDescr = plugin.getDescription();
	    					}
	    				}
	    				catch(Throwable t) {
	    				}
	    				ps.setString(1, className);
	    				ResultSet rs = ps.executeQuery();
	    				if (rs.next()) {
	    					usedPlugin = "1";
	    				}
	    				rs.close();
	    				// Each plugin becomes one line of "name\fclass\fdescription\fused", with
	    				// the lines joined by newlines.
	    				sb.append(pluginName).append("\f").append(className).append("\f").append(pluginDescr).append("\f").append(usedPlugin);
					}
	    			ps.close();
	    			return sb.toString();
	    		}
	    		catch(Exception e) {
	    			log4j.error("finding defined rules-plugin", e);
	    		}
	    		return ret;
	    	}
	    	
	    	if ("regex-plugin-content".equals(name)) {
	    		StringBuilder sb = null;
	    		try {
	    			// An unset zenvizo.base makes this constructor throw, and the catch below then
	    			// returns null.
	    			sb = new StringBuilder(System.getProperty("zenvizo.base"));
	    			sb.append(File.separatorChar).append("conf");
	    			sb.append(File.separatorChar).append("regex-plugin.txt");
	    			File file = new File(sb.toString());
	    			sb = new StringBuilder();
	    			// The file content is returned with every line ending in "\n". Without the
	    			// file, each built-in default pattern is returned as a "*=" line, so both
	    			// forms share one line format.
	    			if (file.exists()) {
	    				BufferedReader reader = new BufferedReader(new FileReader(file));
	    				String line;
	    				while((line = reader.readLine()) != null) {
	    					sb.append(line).append("\n");
	    				}
	    				reader.close();
	    			}
	    			else {
	    				Regex r = new Regex();
	    				for(int i=0; i<r.getDefaultRegex().length; i++) {
	    					sb.append("*=").append(r.getDefaultRegex()[i]).append("\n");
	    				}
	    			}
	    			return sb.toString();
	    		}
	    		catch(Exception e) {
	    			// The failure is written to both the smtp log and the main log.
	    			swlog.error("regex-plugin-content", e);
	    			log4j.error("regex-plugin-content", e);
	    			return ret;
	    		}
	    	}
	    	
	    	// This line is reached only by names that match no branch, and it returns null.
	    	return ret;
    	}
    	catch(Exception e) {
    		log4j.error("in real-info", e);
    	}

    	return ret;
    }

}
