// Stand-in for the maker's installer framework (zenvizo.install): the install of a mail-filtering
// server home. Lays the default home shipped on the class path (home/, listed in home/files), writes
// repository/conf/server.xml with the wizard's values (the host's ZenvizoServer bean, MailServer
// properties included), creates the database and lets the product wizard fill it.
package zenvizo.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import zenvizo.convert.JavaXML;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.MailEndpointDefinition;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.DataSourceConfig;
import zenvizo.server.deploy.runtime.ExternalConfig;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.util.Cipher;

public class ZenvizoInstall extends AbstractInstall {
	static final String MAIL_SERVER = "zenvizo.spamwars.mailserver.MailServer";
	/** The product's schema: new AntispamDatabase(Connection).checkTables(false) creates the tables. */
	static final String SCHEMA = "zenvizo.spamwars.AntispamDatabase";
	static final String HSQL = "org.hsqldb.jdbcDriver";

	/** Id of this install. */
	public String installId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
	public boolean isUpdate;
	public boolean instServer = true;
	public String shortcutStartName, shortcutStopName, shortcutAboutName;
	// the wizard's values, by key (setValues fills them before preInstall)
	public String jakartaHttpPort, zenvizoUser, zenvizoPass1, zenvizoRmiPort, jdbcPort, userMailUser;
	public String sWPopPort, sWSmtpPort, sWDomain, sWSmtpRelay, sWMaxMessageSize, sWMaxThread, sWPollingTimeout;
	public String sWGatewayMode, sWProxyMode, sWProxySmtpHost, sWProxySmtpPort, sWProxySmtpDomain;
	public String sWRegName, sWRegMail, sWRegHost, sWRegPort, sWRegUser, sWRegPass, sWRegProto, sWUseRegistrationGateway;
	public String httpRegistrationUrl, sWUseDnxSmtp, tomcatBindAddress, startHsql;
	public String sWRemoteSmtp, sWRemoteSmtpPort, sWRemoteSmtpUser, sWRemoteSmtpPass, sWRemoteSmtpSecurity;
	public String sWLdapMode, sWLdapHost, sWLdapPort, sWLdapPrincipal, sWLdapCredential, sWLdapAuthUrl, sWLdapUrl,
			sWLdapUid, sWLdapName, sWLdapSearch;
	public String sWClamd, sWClamdHost, sWClamdPort;
	public String sWJdbcDriver, sWJdbcUrl, sWJdbcUser, sWJdbcPass;
	public String sWGreyTtl, sWBlackTtl, sWBlackMailTtl, sWNbRetry, sWAllowVacation, sWAllowOwnRegistration;

	Sp4mwarsWizardInt wizard;

	public ZenvizoInstall() {
		zenvizoName = "SpamWars";
		zenvizoHome = System.getProperty("user.home") + File.separator + zenvizoName;
	}

	public void setSp4mwarsWizard(Sp4mwarsWizardInt wizard) {
		this.wizard = wizard;
	}

	public String getInstallId() {
		return installId;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void getValues(Hashtable ht) {
		String[] booleans = { "acceptLicense", "false", "defaultJdbc", "true", "launchServer", "true",
				"sWAllowVacation", "true", "sWAllowOwnRegistration", "false", "sWClamd", "false", "sWLdapMode", "false",
				"sWProxyMode", "false", "sWGatewayMode", "false", "sWFrontalMode", "false", "userMailSsl", "false",
				"userMailSecuredAuth", "false" };
		for (int i = 0; i < booleans.length; i += 2)
			ht.put(booleans[i], Boolean.valueOf(booleans[i + 1]));
		String[] strings = { "javaHome", javaHome, "zenvizoHome", zenvizoHome, "zenvizoName", zenvizoName,
				"zenvizoUser", "admin", "zenvizoRmiPort", "1099", "zenvizoAcpPort", "1098", "jeefsPort", "1097",
				"zenvizoMonitorPort", "1096", "jdbcPort", "9001", "jakartaHttpPort", "8080", "httpRegistrationUrl", "",
				"sWSmtpPort", "1025", "sWPopPort", "2110", "sWDomain", "", "sWSmtpRelay", "", "sWSmtpRelayOther", "",
				"sWMaxMessageSize", "10", "sWMaxThread", "10", "sWPollingTimeout", "60000",
				"sWRemoteSmtp", "", "sWRemoteSmtpPort", "25", "sWRemoteSmtpUser", "", "sWRemoteSmtpPass", "",
				"sWRemoteSmtpSecurity", "NONE", "sWProxySmtpDomain", "", "sWProxySmtpHost", "", "sWProxySmtpPort", "25",
				"sWRegName", "sp4mwars", "sWRegMail", "", "sWRegHost", "", "sWRegPort", "110", "sWRegUser", "",
				"sWRegPass", "", "sWconfirmPass", "", "sWRegProto", "pop3", "checkMail", "",
				"sWLdapHost", "", "sWLdapPort", "389", "sWLdapPrincipal", "", "sWLdapCredential", "", "sWLdapUid", "uid",
				"sWLdapName", "cn", "sWLdapUrl", "", "sWLdapAuthUrl", "", "sWLdapSearch", "",
				"sWGreyTtl", "7d", "sWBlackMailTtl", "24h", "sWBlackTtl", "30d", "sWNbRetry", "7",
				"sWClamdHost", "127.0.0.1", "sWClamdPort", "3310",
				"sWJdbcDriver", HSQL, "sWJdbcUrl", "jdbc:hsqldb:hsql://localhost:9001/sp4mwars", "sWJdbcHost", "localhost",
				"sWJdbcPort", "9001", "sWJdbcBase", "sp4mwars", "sWJdbcUser", "sa", "sWJdbcPass", "",
				"userMailName", "", "userMailFirstname", "", "userMailEmail", "", "userMailProto", "pop3",
				"userMailHost", "", "userMailPort", "110", "userMailUser", "", "userMailPass", "",
				"userMailConfirmPass", "", "sWAddress", "", "sWCity", "", "sWZip", "", "sWPhone", "" };
		for (int i = 0; i < strings.length; i += 2)
			ht.put(strings[i], strings[i + 1]);
	}

	/** The home: default files where missing, server.xml from the values, the database. */
	void install() throws Exception {
		File home = new File(zenvizoHome);
		File base = new File(home, "repository");
		ClassLoader cl = ZenvizoInstall.class.getClassLoader();
		InputStream list = cl.getResourceAsStream("home/files");
		if (list == null)
			throw new IllegalStateException("no default home (home/files) on the class path");
		BufferedReader files = new BufferedReader(new InputStreamReader(list, StandardCharsets.UTF_8));
		for (String f; (f = files.readLine()) != null;) {
			File to = new File(home, f.trim());
			if (f.trim().length() == 0 || to.exists())
				continue;
			to.getParentFile().mkdirs();
			try (InputStream in = cl.getResourceAsStream("home/" + f.trim())) {
				Files.copy(in, to.toPath());
			}
		}
		files.close();
		File xml = new File(base, "conf" + File.separator + "server.xml");
		ZenvizoServer srv = new ZenvizoServer(xml.getPath());
		configure(srv);
		Files.write(xml.toPath(), ((String) new JavaXML().convert(srv)).getBytes(StandardCharsets.UTF_8));
		createDatabase(srv.getDataSource()[0], home, base);
	}

	void configure(ZenvizoServer srv) {
		set(srv.getJrmpServerConfig().getConfigProperty(), "portNumber", Integer.class, zenvizoRmiPort);
		if (number(jakartaHttpPort))
			srv.getTomcatConfig().setHttpPort(Integer.parseInt(jakartaHttpPort));
		DataSourceConfig ds = srv.getDataSource()[0];
		ds.setDriver(sWJdbcDriver);
		ds.setUrl(sWJdbcUrl);
		ds.setUser(sWJdbcUser);
		ds.setPassword(sWJdbcPass);
		if (HSQL.equals(sWJdbcDriver))
			ds.setPath("${zenvizo.base}/db/hsql/sp4mwars");
		if (zenvizoUser != null && zenvizoUser.length() > 0 && zenvizoPass1 != null && zenvizoPass1.length() > 0) {
			User u = new User();
			u.setName(zenvizoUser);
			u.setEncryptedPassword(Cipher.crypt("WL", zenvizoPass1));
			Group g = new Group();
			g.setName("system");
			g.setMember(new String[] { zenvizoUser });
			srv.getPrincipals().setUsers(new User[] { u });
			srv.getPrincipals().setGroups(new Group[] { g });
		}
		GatewayDefinition gw = srv.getFileBrokerConfig().getJmsServer().getGatewayDefinition("SP4MWARS_READ");
		if (gw != null && number(sWPollingTimeout))
			gw.setPollingTimeout(Long.parseLong(sWPollingTimeout));
		// the registration mailbox: the one given, else the local one (user sWRegName of this POP3 server)
		gw = srv.getFileBrokerConfig().getJmsServer().getGatewayDefinition("SP4MWARS_REGISTER");
		if (gw != null) {
			MailEndpointDefinition from = gw.getReadFrom();
			if (sWRegMail != null && sWRegMail.length() > 0)
				from.setUrl(sWRegMail);
			boolean given = sWRegHost != null && sWRegHost.length() > 0;
			if (given) {
				from.setHost(sWRegHost);
				from.setUser(sWRegUser);
				from.setPassword(sWRegPass);
				from.setProto(sWRegProto);
			} else if (sWRegName != null && sWRegName.length() > 0)
				from.setUser(sWRegName);
			String port = given ? sWRegPort : sWPopPort;
			if (number(port))
				from.setPort(Integer.parseInt(port));
		}
		ExternalConfig ms = null;
		for (ExternalConfig ec : srv.getExternalConfig())
			if (MAIL_SERVER.equals(ec.getImplementation()))
				ms = ec;
		if (ms == null) {
			ms = new ExternalConfig();
			ms.setImplementation(MAIL_SERVER);
			List<ExternalConfig> l = new ArrayList<ExternalConfig>(Arrays.asList(srv.getExternalConfig()));
			l.add(ms);
			srv.setExternalConfig(l.toArray(new ExternalConfig[l.size()]));
		}
		List<ConfigProperty> cp = new ArrayList<ConfigProperty>(Arrays.asList(ms.getConfigProperty()));
		String smtp = sWRemoteSmtp == null || sWRemoteSmtp.length() == 0 ? null
				: number(sWRemoteSmtpPort) ? sWRemoteSmtp + ":" + sWRemoteSmtpPort : sWRemoteSmtp;
		Object[] props = { "smtpPort", Integer.class, sWSmtpPort, "popPort", Integer.class, sWPopPort,
				"domain", String.class, sWDomain, "relay", String.class, sWSmtpRelay,
				"directory", String.class, "${zenvizo.home}/MAIL",
				"maximumMessageSize", Integer.class, sWMaxMessageSize, "maxThread", Integer.class, sWMaxThread,
				"gatewayMode", Boolean.class, sWGatewayMode, "proxyMode", Boolean.class, sWProxyMode,
				"proxySmtpHost", String.class, sWProxySmtpHost, "proxySmtpPort", Integer.class, sWProxySmtpPort,
				"proxySmtpDomain", String.class, sWProxySmtpDomain, "registrationEmail", String.class, sWRegMail,
				"httpRegistrationUrl", String.class, httpRegistrationUrl, "useDnxSmtp", Boolean.class, sWUseDnxSmtp,
				"smtpServers", String.class, smtp, "smtpUser", String.class, sWRemoteSmtpUser,
				"smtpPassword", String.class, sWRemoteSmtpPass, "smtpSecurity", String.class, sWRemoteSmtpSecurity,
				"clamd", Boolean.class, sWClamd, "clamdHost", String.class, sWClamdHost,
				"clamdPort", Integer.class, sWClamdPort, "ldapAuth", Boolean.class, sWLdapMode,
				"ldapHost", String.class, sWLdapHost, "ldapPort", Integer.class, sWLdapPort,
				"ldapPrincipal", String.class, sWLdapPrincipal, "ldapCredential", String.class, sWLdapCredential,
				"ldapAuthName", String.class, sWLdapAuthUrl, "ldapUserBase", String.class, sWLdapUrl,
				"ldapUserId", String.class, sWLdapUid, "ldapUserName", String.class, sWLdapName,
				"ldapUserPattern", String.class, sWLdapSearch, "productId", String.class, installId,
				"maxSmtpSentMail", Integer.class, wizard == null ? null : wizard.getSmtpLimit(0),
				"maxSmtpSendPeriod", String.class, wizard == null ? null : wizard.getSmtpLimit(1) };
		for (int i = 0; i < props.length; i += 3) {
			if (props[i + 2] == null || ((String) props[i + 2]).length() == 0)
				continue;
			ConfigProperty p = null;
			for (ConfigProperty c : cp)
				if (props[i].equals(c.getConfigPropertyName()))
					p = c;
			if (p == null) {
				p = new ConfigProperty();
				p.setConfigPropertyName((String) props[i]);
				cp.add(p);
			}
			set(p, (Class<?>) props[i + 1], (String) props[i + 2]);
		}
		ms.setConfigProperty(cp.toArray(new ConfigProperty[cp.size()]));
	}

	/** The named property of the list takes the value, when it is one of that type. */
	void set(ConfigProperty[] cp, String name, Class<?> type, String value) {
		for (int i = 0; cp != null && i < cp.length; i++)
			if (name.equals(cp[i].getConfigPropertyName()))
				set(cp[i], type, value);
	}

	void set(ConfigProperty p, Class<?> type, String value) {
		if (type == Integer.class && !number(value))
			return;
		p.setConfigPropertyType(type.getName());
		p.setConfigPropertyValue(type == Integer.class ? Integer.valueOf(value.trim())
				: type == Boolean.class ? Boolean.valueOf(value.trim()) : value);
	}

	static boolean number(String s) {
		return s != null && s.trim().matches("\\d{1,9}");
	}

	/** Creates the product's tables, then the wizard writes its settings and user into them. */
	void createDatabase(DataSourceConfig ds, File home, File base) throws Exception {
		Class.forName(ds.getDriver());
		boolean hsql = HSQL.equals(ds.getDriver()) && ds.getPath() != null;
		String pass = ds.getPassword();
		if (!HSQL.equals(ds.getDriver()) && pass != null && pass.length() > 0) {
			pass = Cipher.decrypt("WL", pass);
			pass = pass.startsWith("WL") ? pass.substring(2) : pass;
		}
		String url = hsql ? "jdbc:hsqldb:file:" + ds.getPath().replace("${zenvizo.base}", base.getPath())
				.replace("${zenvizo.home}", home.getPath()) : ds.getUrl();
		try (Connection conn = DriverManager.getConnection(url, ds.getUser(), pass)) {
			Class<?> schema = Class.forName(SCHEMA);
			schema.getMethod("checkTables", boolean.class).invoke(schema.getConstructor(Connection.class).newInstance(conn),
					Boolean.FALSE);
			if (wizard != null) {
				wizard.setProperties(conn);
				wizard.createUser(conn);
			}
			if (hsql)
				try (Statement st = conn.createStatement()) {
					st.execute("SHUTDOWN");
				}
		}
	}

	/** Text install: asks the home and the main ports on the console, then installs. */
	public static void main(String[] args) throws Exception {
		ZenvizoInstall inst = new ZenvizoInstall();
		Hashtable<Object, Object> ht = new Hashtable<Object, Object>();
		inst.getValues(ht);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String[] keys = { "zenvizoHome", "sWDomain", "sWSmtpPort", "sWPopPort", "zenvizoUser", "zenvizoPass1" };
		for (String k : keys) {
			Object v = ht.get(k);
			System.out.print(k + (v == null ? "" : " [" + v + "]") + ": ");
			String s = in.readLine();
			if (s != null && s.trim().length() > 0)
				ht.put(k, s.trim());
		}
		inst.setValues(ht);
		inst.install();
		System.out.println("installed in " + inst.zenvizoHome);
	}
}
