package zenvizo.spamwars.system.admin;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import zenvizo.convert.JavaXML;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ExternalConfig;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;
import zenvizo.spamwars.RegistrationMail;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.mailserver.MailServer;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ClassVersion(date = { "29/04/2008", "09/05/2008", "15/05/2008", "21/05/2008", "28/05/2008", "05/06/2008",
		"13/08/2008", "19/08/2008", "08/09/2008", "17/09/2008", "30/09/2008", "04/10/2008", "24/10/2008",
		"16/12/2008", "13/01/2009", "19/01/2009", "23/01/2009", "29/01/2009", "06/02/2009", "16/02/2009",
		"17/03/2009", "31/03/2009", "08/04/2009", "09/04/2009", "28/05/2009", "17/06/2009", "22/06/2009",
		"29/06/2009" }, reason = { "POPManagement", "update management",
		"database management + add grey list in export", "sync files gzipped",
		"usePersonalGreetingMessage + serverConfig uses Introspector.getBeanInfo", "add language management",
		"add removeSenders + removeAllMails + checkSmtpServer",
		"white-list * rules sends pending mails + tryMessage uses proxy if needed",
		"limit personal edition to 2 mail account", "send-express + userMailRate",
		"check-admin-preferences + check-unicode-names + setSender (retry mode)",
		"remove from AS_MAIL_REF + AS_POP_UIDL when removing mail account", "fix bugs in multi-domain configuration",
		"synchronize-db",
		"fix bug when modifying user name : add changeAsUser() when setUser() + change userdir (remove @domain)",
		"add read-mailbox-from: in registerPopManagement", "bug fixed in getMail (from daily report)",
		"getSender() adds from: name in hexa", "getMails() search status in * rules",
		"getMails() search status in as_sender_accept rules", "fix bug removing user (delete MAIL_ACCOUNTS) + checkRules",
		"mail accounts checks license + add some checks on alias/user creation",
		"'smtp-send-usage' and 'smtp-proxy-send-usage' info added", "fix bug ps+rs not closed",
		"fix bug in checkRules() + getMails() handles plugin-rules", "debug option added in tryMessage",
		"fix bug in getMail : status is search in user's rule before '*' by 2 sql request",
		"fix bug in checkRules (set licensedUser to true for perso/pro version)" })
public class SpamadminEjb implements SessionBean {
	private static Log logdbg = LogFactory.getLog("Admin");
	private static Log log4j = LogFactory.getLog("Sp4mWars");
	private static Log swlog = LogFactory.getLog("smtp");

	InitialContext context;
	SessionContext sessionContext;
	DataSource ds;
	Connection conn;
	private boolean useInternal;
	String[] header = { "Zenvizo-SP4MWARS=1.0", "X-SP4MWARS=1.0" };
	String domain;
	String registrationEmail;
	boolean debug;
	File quarantineDir;
	File attachmentDir;
	RegistrationMail util;
	public static final int MAX_EXPRESS_SEND = 20;

	public void ejbCreate() throws CreateException {
		try {
			context = new InitialContext();
			ds = (DataSource) context.lookup("java:comp/env/jdbc/database");

			Connection sqlConn = ds.getConnection();

			// A short-lived connection is used only for setup and closed below. Later calls open
			// their own through connect().
			util = new RegistrationMail(sqlConn, true);
			util.checkTables();

			domain = Sp4mwarsManager.getInstance().getFirstDomain();
			registrationEmail = util.getRegistrationEmailAddress();
			try {
				// Debug is enabled only when admin-debug parses as an integer above 0. A missing
				// or non-numeric value leaves it false.
				String traces = getProperty("admin-debug", "*");
				int debugLevel = Integer.parseInt(traces);
				debug = (debugLevel > 0);
				util.setDebug(debug);
			} catch (Exception ignore) {
			}

			// When auto-commit is off, work done on this connection is committed before closing.
			if (!sqlConn.getAutoCommit()) {
				sqlConn.commit();
			}
			sqlConn.close();

			StringBuilder sb = new StringBuilder(RegistrationMail.getMailDirectory());
			sb.append(File.separatorChar).append("quarantine");
			quarantineDir = new File(sb.toString());
			quarantineDir.mkdirs();

			sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("var");
			sb.append(File.separatorChar).append("attachments");
			attachmentDir = new File(sb.toString());
			attachmentDir.mkdirs();
		} catch (SQLException e) {
			throw new CreateException(e.getMessage());
		} catch (NamingException e) {
			throw new CreateException(e.getMessage());
		}
	}

	public void ejbActivate() {
	}

	// Passivation releases the connection just as removal does; connect() reopens it on next use.
	public void ejbPassivate() {
		ejbRemove();
	}

	public void ejbRemove() {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
		}
		conn = null;
	}

	public void setSessionContext(SessionContext sc) {
		sessionContext = sc;
	}

	// The connection is opened lazily, handed to util, and reused until close() or ejbRemove()
	// releases it.
	private void connect() throws SQLException {
		if (conn == null) {
			conn = ds.getConnection();
			util.setConnection(conn);
		}
	}

	// When useInternal is set, the connection stays open for further use. Otherwise pending work
	// is committed and the connection released, with errors ignored.
	private void close() {
		if (useInternal) {
			return;
		}
		try {
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			conn.close();
			conn = null;
		} catch (Exception ignore) {
		}
	}

	// Failure is signalled by a RuntimeException. The method returns normally only when the
	// password matches and the user belongs to the "system" group.
	public void isAdmin(String user, String password) {
		Principals principals = Manager.getInstance().getPrincipals();
		User usr = principals.getUser(user);
		if (usr == null) {
			throw new RuntimeException("no such user");
		}
		String pass = usr.getEncryptedPassword();
		// The plain password is used only when no encrypted one is stored.
		if (pass == null) {
			pass = usr.getPassword();
		} else {
			pass = Cipher.decrypt("WL", pass);
		}
		if (!password.equals(pass)) {
			throw new RuntimeException("authentication failure");
		}
		Group sys = principals.getGroup("system");
		if (!sys.hasMember(user)) {
			throw new RuntimeException("no administrator");
		}
	}

	public ConfigProperty[] getServerConfig(boolean current) {
		renameThread();
		ConfigProperty[] cp = null;

		ArrayList<ConfigProperty> swcp = new ArrayList<ConfigProperty>();

		try {
			// Names listed here are never offered for editing, even when MailServer has both
			// accessors for them.
			String[] ignoreFields = { "contextClassLoader", "daemon", "fakeMode", "name", "oldStyle", "priority",
					"uncaughtExceptionHandler" };
			BeanInfo bi = Introspector.getBeanInfo(MailServer.class);
			PropertyDescriptor[] pd = bi.getPropertyDescriptors();
			for (int i = 0; i < pd.length; i++) {
				boolean found = false;
				for (int j = 0; j < ignoreFields.length; j++) {
					if (ignoreFields[j].equals(pd[i].getName())) {
						found = true;
						break;
					}
				}
				if (!found) {
					Method wr = pd[i].getWriteMethod();
					Method re = pd[i].getReadMethod();
					// Only properties that can be both read and written are listed.
					if ((wr != null) && (re != null)) {
						String type = pd[i].getPropertyType().getName();
						// Primitive types are reported under their wrapper class names, which are
						// the type strings setServerConfig parses.
						if (pd[i].getPropertyType() == int.class) {
							type = "java.lang.Integer";
						} else if (pd[i].getPropertyType() == long.class) {
							type = "java.lang.Long";
						} else if (pd[i].getPropertyType() == short.class) {
							type = "java.lang.Short";
						} else if (pd[i].getPropertyType() == boolean.class) {
							type = "java.lang.Boolean";
						}
						ConfigProperty c = new ConfigProperty();
						c.setConfigPropertyName(pd[i].getName());
						c.setConfigPropertyType(type);
						swcp.add(c);
					}
				}
			}

			ZenvizoServer srv;
			if (current) {
				srv = Manager.getInstance().getZenvizoServer();
			} else {
				StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
				sb.append(File.separatorChar).append("conf");
				sb.append(File.separatorChar).append("server.xml");
				srv = new ZenvizoServer(sb.toString());
			}
			ExternalConfig[] ec = srv.getExternalConfig();
			for (int i = 0; i < ec.length; i++) {
				// Only the first external config implemented by MailServer is used.
				if ("zenvizo.spamwars.mailserver.MailServer".equals(ec[i].getImplementation())) {
					cp = ec[i].getConfigProperty();
					break;
				}
			}
			if (cp != null) {
				for (int i = 0; i < cp.length; i++) {
					if ("ldapCredential".equals(cp[i].getConfigPropertyName())) {
						try {
							// the stored credential is encrypted with a "WL" prefix
							String s = Cipher.decrypt("WL", cp[i].getConfigPropertyValue().toString());
							if (s.startsWith("WL")) {
								cp[i].setConfigPropertyValue(s.substring(2));
							}
						} catch (Exception e) {
							log4j.error("", e);
						}
						break;
					}
				}
			}

			// Properties from the file come first and win. Bean properties only add names the file
			// lacks, and these carry no value.
			ArrayList<ConfigProperty> all = new ArrayList<ConfigProperty>();
			for (int i = 0; i < cp.length; i++) {
				all.add(cp[i]);
			}
			for (int i = 0; i < swcp.size(); i++) {
				boolean found = false;
				for (int j = 0; j < all.size(); j++) {
					if (all.get(j).getConfigPropertyName().equals(swcp.get(i).getConfigPropertyName())) {
						found = true;
						break;
					}
				}
				if (!found) {
					all.add(swcp.get(i));
				}
			}
			cp = all.toArray(new ConfigProperty[all.size()]);
		} catch (Exception e) {
			log4j.error("", e);
		}
		return (cp);
	}

	public void setServerConfig(String sc) {
		renameThread();
		try {
			// This starts from the properties in conf/server.xml rather than the running server.
			// Properties not named in sc keep their file values, and lines naming unknown
			// properties are ignored.
			ConfigProperty[] cp = getServerConfig(false);
			StringParser sp = new StringParser(sc, "\n");
			while (sp.hasMoreTokens()) {
				// Each line holds name, type and value separated by tabs. An empty value becomes 0
				// or false for numeric and boolean types. A non-numeric value throws
				// NumberFormatException, which is rethrown as IllegalArgumentException. Any other
				// type, java.lang.Short included, is stored as the raw string.
				StringParser sp2 = new StringParser(sp.nextToken(), "\t");
				String name = sp2.nextToken();
				String type = sp2.nextToken();
				String value = sp2.nextToken();
				for (int i = 0; i < cp.length; i++) {
					if (cp[i].getConfigPropertyName().equals(name)) {
						if ("java.lang.Integer".equals(type)) {
							if (value.length() == 0) {
								cp[i].setConfigPropertyValue(new Integer(0));
							} else {
								cp[i].setConfigPropertyValue(new Integer(value));
							}
						} else if ("java.lang.Long".equals(type)) {
							if (value.length() == 0) {
								cp[i].setConfigPropertyValue(new Long(0));
							} else {
								cp[i].setConfigPropertyValue(new Long(value));
							}
						} else if ("java.lang.Boolean".equals(type)) {
							if (value.length() == 0) {
								cp[i].setConfigPropertyValue(new Boolean(false));
							} else {
								cp[i].setConfigPropertyValue(new Boolean(value));
							}
						} else {
							cp[i].setConfigPropertyValue(value);
						}
						break;
					}
				}
			}
			setServerConfig(cp);
		} catch (IllegalArgumentException iae) {
			throw iae;
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void setServerConfig(ConfigProperty[] cp) {
		renameThread();
		if (cp == null) {
			return;
		}
		for (int i = 0; i < cp.length; i++) {
			if ("ldapCredential".equals(cp[i].getConfigPropertyName())) {
				try {
					// The prefix is added before encrypting so that getServerConfig can recognise
					// a good decryption and strip it; change both methods together.
					String s = Cipher.crypt("WL", "WL" + cp[i].getConfigPropertyValue().toString());
					cp[i].setConfigPropertyValue(s);
				} catch (Exception e) {
					log4j.error("", e);
				}
				break;
			}
		}

		// This writes into the running server's configuration, while the string overload reads its
		// starting values from the file.
		ZenvizoServer srv = Manager.getInstance().getZenvizoServer();
		ExternalConfig[] ec = srv.getExternalConfig();
		ExternalConfig mail = null;
		for (int i = 0; i < ec.length; i++) {
			if ("zenvizo.spamwars.mailserver.MailServer".equals(ec[i].getImplementation())) {
				mail = ec[i];
				break;
			}
		}
		// With no MailServer entry nothing is saved, though cp's credential has already been
		// re-encrypted.
		if (mail == null) {
			return;
		}

		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append("conf");
		File dir = new File(sb.toString());
		try {
			JavaXML conv = new JavaXML();
			conv.setFormat("allow-java-encodings=false");
			conv.setFormat("class-comments=false");
			String content = (String) conv.convert(srv);
			// The in-memory configuration is backed up before the change is applied, and each call
			// overwrites server_bak.xml.
			BufferedWriter wr = new BufferedWriter(new FileWriter(new File(dir, "server_bak.xml")));
			wr.write(content, 0, content.length());
			wr.close();

			mail.setConfigProperty(cp);
			srv.save();

			// This runs only after save succeeds. Any failure in this block is logged, not thrown,
			// so callers see no error.
			Manager.getInstance().configure();
		} catch (Throwable t) {
			log4j.error("", t);
		}
	}
}
