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
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.RemoteException;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.naming.AuthenticationException;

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
import zenvizo.convert.XMLJava;
import zenvizo.jms.MailMessage;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.MailEndpointDefinition;
import zenvizo.server.deploy.runtime.JrmpServerConfig;
import zenvizo.server.monitor.Monitor;
import zenvizo.server.monitor.Snapshot;
import zenvizo.spamwars.AntiSpamUser;
import zenvizo.spamwars.AntispamUtil;
import zenvizo.spamwars.DefaultMessages;
import zenvizo.spamwars.MailLocalization;
import zenvizo.spamwars.MailSystemTray;
import zenvizo.spamwars.MailUser;
import zenvizo.spamwars.MailUtil;
import zenvizo.spamwars.RecordLicense;
import zenvizo.spamwars.RestartJob;
import zenvizo.spamwars.RulesPlugin;
import zenvizo.spamwars.SMTPClient;
import zenvizo.spamwars.SWCheckUpdate;
import zenvizo.spamwars.SWResource;
import zenvizo.spamwars.Smtp;
import zenvizo.spamwars.SmtpServers;
import zenvizo.spamwars.SyncManager;
import zenvizo.spamwars.TextCreator;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.spamwars.mailserver.DeliveryService;
import zenvizo.spamwars.mailserver.EmailAddress;
import zenvizo.spamwars.mailserver.smtp.SMTPMessage;
import zenvizo.spamwars.mailserver.smtp.SMTPRemoteSender;
import zenvizo.spamwars.plugin.Regex;
import zenvizo.spamwars.system.antispam.Sp4mWarsEjb;
import zenvizo.spamwars.system.dbupdate.Dbupdate;
import zenvizo.spamwars.system.dbupdate.DbupdateHome;
import zenvizo.tools.SqlLess;
import zenvizo.ui.ClassTreeFilter;
import zenvizo.ui.util.ListClassUtility;
import zenvizo.util.ClassVersionBean;
import zenvizo.util.DateUtil;
import zenvizo.util.FileComparator;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.HexaString;
import zenvizo.util.MailAccount;
import zenvizo.util.MimeCodec;
import zenvizo.util.Serialization;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * Manage client's commands
 *
 * Administration session bean. getRealInfo answers a named query with a string built from the
 * running managers, the configuration or the database.
 *
 * This Bean is the administration layer ...
 *
 * Admin session bean. Each public method calls renameThread and connect, then releases the
 * connection through close() in finally. The conn field therefore only serves the call in
 * progress.
 *
 * Session bean for mail administration. getMails lists stored mails and classifies each one
 * against the sender rules.
 *
 * administration layer for spamwars platform.
 * It manages user accounts, rules and properties
 */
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
	// General log. Rule changes and rule errors go to the "smtp" log below.
	// Errors go to the "Sp4mWars" logger; the "smtp" logger records rule changes.
	private static Log log4j = LogFactory.getLog("Sp4mWars");
	private static Log swlog = LogFactory.getLog("smtp");

	InitialContext context;
	SessionContext sessionContext;
	DataSource ds;
	// Each method that uses conn opens it with connect() and releases it with close() in its
	// finally block.
	// Opened by connect() and released by close(). Each method here that opens it closes it in a
	// finally block.
	// connect() opens this connection and close() releases it. Every method here opens and closes
	// it within a single call.
	Connection conn;
	private boolean useInternal;
	String[] header = { "Zenvizo-SP4MWARS=1.0", "X-SP4MWARS=1.0" };
	String domain;
	String registrationEmail;
	/**
	 * activate debug messages
	 */
	// When true, setSenderAccept traces its arguments to stderr.
	boolean debug = false;
	File quarantineDir;
	File attachmentDir;
	RegistrationMail util;
	public static final int MAX_EXPRESS_SEND = 20;

	public void ejbCreate() throws CreateException {
		try {
			context = new InitialContext();
			ds = (DataSource) context.lookup("java:comp/env/jdbc/database");

			Connection sqlConn = ds.getConnection();
			try {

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
			} finally {
			sqlConn.close();
			}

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

	/**
	 * Maintenance commands
	 *
	 * @param name Name of the command to execute
	 * @param value Argument for the command
	 */
  public void setServerParameter(String name,String value)
  {
	  renameThread();

	  if ("debug".equals(name)) {
	    if (!"true".equals(value) && !"false".equals(value)) {
	      throw new IllegalArgumentException(name + ": " + value + " : illegal value");
	    }
	    boolean val = Boolean.parseBoolean(value);
	    boolean b = isTraceEnabled();
	    if (val != b) {
	      setTrace(val);
	    }
	    return;
	  }else if ("restore-db".equals(name)) {
	    File file = new File(value);
	    if (!file.exists()) {
	      throw new IllegalArgumentException(value + " : file not found");
	    }
	    try {
	      connect();

	      File out = File.createTempFile("backup","sql");
	      ZipUtility.Gunzip(file,out);
	      BufferedReader reader = new BufferedReader(new FileReader(out));
	      String line = null;
	      Statement stmt = conn.createStatement();
	      for (int i=0; i<RegistrationMail.getTables().length; i++) {
	        try {
	          line = "drop table " + RegistrationMail.getTables()[i][0];
	          stmt.execute(line);
	        } catch (SQLException e) {
	          swlog.error("sql [" + line + "] : " + e.getMessage());
	          log4j.error("sql [" + line + "] : " + e.toString());
	        }
	      }
	      try {
	        line = "drop table " + "SPAMWARS_UPDATE";
	        stmt.execute(line);
	      } catch (SQLException e) {
	        swlog.error("sql [" + line + "] : " + e.getMessage());
	        log4j.error("sql [" + line + "] : " + e.toString());
	      }

	      while ((line = reader.readLine()) != null) {
	        try {
	          stmt.execute(line);
	        } catch (SQLException e) {
	          if (line.startsWith("CREATE SCHEMA") || line.startsWith("CREATE USER") || line.startsWith("GRANT DBA")) {
	            continue;
	          }
	          if (line.length() > 100) {
	            line = line.substring(0, 100) + "[...]";
	          }
	          swlog.error("sql for [" + line + "] : " + e.getMessage());
	          log4j.error("sql for [" + line + "] : " + e.toString());
	        }
	      }
	      stmt.close();
	      reader.close();
	      out.delete();
	      swlog.warn("SpamWars database restored from backup file " + file.getName());
	    } catch (Exception e) {
	      swlog.error("database restore", e);
	      log4j.error("database restore", e);
	    } finally {
	      close();
	    }
	  }else if ("global-rules".equals(name)) {
	    try {
	      connect();

	      PreparedStatement ps1 = conn.prepareStatement(
	          "update AS_SENDER set TO_ADDR='*' " +
	          "where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?");
	      PreparedStatement ps2 = conn.prepareStatement(
	          "delete from  AS_SENDER where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?");

	      Statement stmt = conn.createStatement();
	      ResultSet rs = stmt.executeQuery("select FROM_ADDR,TO_ADDR,FROM_NAME"
	          + " from AS_SENDER"
	          + " where STATUS<>'KO'"
	          + " and TO_ADDR<>'*'");
	      while (rs.next()) {
	        String from = rs.getString(1);
	        String to = rs.getString(2);
	        String fname = rs.getString(3);
	        ps1.setString(1, from);
	        ps1.setString(2, to);
	        ps1.setString(3, fname);
	        try {
	          ps1.executeUpdate();
	        } catch (SQLException e) {
	          ps2.setString(1, from);
	          ps2.setString(2, to);
	          ps2.setString(3, fname);
	          try {
	            ps2.executeUpdate();
	            swlog.info("rules deleted (already exists in global rules): from=["
	                + from + "] to=[" + to + "] name=[" + fname + "] : "
	                + e.getMessage());
	          } catch (SQLException ignore) {}
	        }
	      }
	      rs.close();
	      stmt.close();
	      ps1.close();
	      ps2.close();
	    } catch (Exception e) {
	      swlog.error("global-rules change", e);
	      log4j.error("global-rules change", e);
	    } finally {
	      close();
	    }

	  }else if ("check-rules".equals(name)) {
	    try {
	      connect();

	      PreparedStatement ps = conn.prepareStatement("select FROM_ADDR,TO_ADDR,FROM_NAME from AS_SENDER where FROM_ADDR like ' %' or FROM_ADDR like '% '");
	      PreparedStatement ps2 = conn.prepareStatement("update AS_SENDER set FROM_ADDR=? where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?");
	      ResultSet rs = ps.executeQuery();
	      while (rs.next()) {
	        String from = rs.getString(1);
	        String to = rs.getString(2);
	        String toname = rs.getString(3);
	        try {
	          ps2.setString(1, from.trim());
	          ps2.setString(2, from);
	          ps2.setString(3, to);
	          ps2.setString(4, toname);
	          int ret = ps2.executeUpdate();
	          swlog.info("Rule updated [" + from + "," + to + "," + toname + "] (" + ret + ")");
	        } catch (SQLException ex) {
	          swlog.error("error while updating rule (" + from + "," + to + "," + toname + ") : " + ex.toString());
	        }
	      }
	      rs.close();
	      ps.close();
	      ps2.close();

	    } catch (Exception e) {
	      swlog.error("check-rules change", e);
	      log4j.error("check-rules change", e);
	    } finally {
	      close();
	    }

	  }else if ("check-global-white-list".equals(name)) {
	    try {
	      boolean execute = false;
	      if("true".equals(value)) {
	        execute = true;
	      }

	      checkGlobalWhiteList(execute);

	    } catch (Throwable t) {
	      log4j.error("", t);
	    }
	  }else if ("check-global-management".equals(name)) {
	    try {
	      connect();
	      Statement stmt = conn.createStatement();
	      stmt.execute("delete from AS_PROPERTIES where NAME='global-management' and USER_NAME <> '*'");
	      stmt.close();
	    } catch (Exception e) {
	      swlog.error("check-global-management", e);
	      log4j.error("check-global-management", e);
	    } finally {
	      close();
	    }
	  }else if ("process-update-download".equals(name)) {
	    try {
	      SWCheckUpdate checkUpdate = new SWCheckUpdate();
	      checkUpdate.setNotified(true);
	      if (checkUpdate.check()) {
	        checkUpdate.start();
	      } 
	    } catch (Exception e) {
	      swlog.error("check-global-management", e);
	      log4j.error("check-global-management", e);
	    } finally {
	      close();
	    }
	  }else if ("check-admin-preferences".equals(name)) {
	    try {
	      connect();

	      Statement stmt = conn.createStatement();
	      stmt.execute("delete from AS_PROPERTIES where NAME='BLACK_MAIL_TTL' and USER_NAME <> '*'");
	      stmt.execute("delete from AS_PROPERTIES where NAME='BLACK_TTL' and USER_NAME <> '*'");
	      stmt.execute("delete from AS_PROPERTIES where NAME='GREY_TTL' and USER_NAME <> '*'");
	      stmt.close();

	    } catch (Exception e) {
	      swlog.error("check-admin-preferences", e);
	      log4j.error("check-admin-preferences", e);
	    } finally {
	      close();
	    }

	  }else if ("check-unicode-names".equals(name)) {
	    try {
	      connect();

	      Statement stmt = conn.createStatement();
	      ResultSet rs = stmt.executeQuery("select FROM_ADDR,TO_ADDR,FROM_NAME from AS_SENDER where FROM_NAME<>''");
	      PreparedStatement ps = conn.prepareStatement("update AS_SENDER set FROM_NAME=? where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?");
	      while (rs.next()) {
	        String from = rs.getString(1);
	        String to = rs.getString(2);
	        String addrName = rs.getString(3);
	        String n = new String(addrName.getBytes());
	        ps.setString(1, n);
	        ps.setString(2, from);
	        ps.setString(3, to);
	        ps.setString(4, addrName);
	        ps.executeUpdate();
	      }
	      rs.close();
	      ps.close();
	      stmt.close();
	    } catch (Exception e) {
	      swlog.error("check-unicode-names", e);
	      log4j.error("check-unicode-names", e);
	    } finally {
	      close();
	    }
	  }else if ("check-sender-accept".equals(name)) {
	    try {
	      connect();

	      conn.createStatement();
	      PreparedStatement ps = conn.prepareStatement("update AS_SENDER_ACCEPT set STATUS='OK' where STATUS IS NULL");
	      ps.executeUpdate();
	      ps.close();
	    } catch (Exception e) {
	      swlog.error("check-sender-accept", e);
	      log4j.error("check-sender-accept", e);
	    } finally {
	      close();
	    }

	  }else if ("log-message".equals(name)) {
	    System.err.println(value);

	  }else if ("synchronize-db".equals(name)) {
	    File file = new File(value);
	    if (!file.exists()) {
	      throw new IllegalArgumentException(value + " : file not found");
	    }
      synchronizeDatabase(file);

	  }else if ("check-rules-2".equals(name)) {
	    try {
	      connect();

	      PreparedStatement ps = conn.prepareStatement("select FROM_ADDR,TO_ADDR,FROM_NAME from AS_SENDER where FROM_ADDR like '%,%'");
	      PreparedStatement ps2 = conn.prepareStatement("update AS_SENDER set TO_ADDR=? where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?");
	      ResultSet rs = ps.executeQuery();
	      int nb = 0;
	      while (rs.next()) {
	        String from = rs.getString(1);
	        String to = rs.getString(2);
	        String toname = rs.getString(3);
	        int comma = to.indexOf(',');
	        if (comma != -1) {
	          // keep only the part of To: before the first comma
	          String newTo = to.substring(0, comma).trim();
	          try {
	            ps2.setString(1, newTo);
	            ps2.setString(2, from);
	            ps2.setString(3, to);
	            ps2.setString(4, toname);
	            int ret = ps2.executeUpdate();
	            nb += ret;
              swlog.info("Rule updated [" + from + "," + to + "," + toname + "] (" + ret + ")");
	          } catch (SQLException ex) {
	            swlog.error("error while updating rule (" + from + "," + to + "," + toname + ") : " + ex.toString());
	          }
	        }
	      }
	      rs.close();
	      ps.close();
	      ps2.close();
	      if (nb != 0)
	        swlog.info(nb + " rules containing comma updated");

	      try {
	        ps = conn.prepareStatement("update AS_SENDER set TO_ADDR='*' where TO_ADDR=''");
	        int ret = ps.executeUpdate();
	        if (ret != 0)
	          swlog.info(ret + " empty To: rules updated");
	        ps.close();
	      } catch (SQLException ex) {
	        swlog.error("error while updating empty To: rules : " + ex.toString());
	      }
	    } catch (Exception e) {
	      swlog.error("check-rules change", e);
	      log4j.error("check-rules change", e);
	    } finally {
	      close();
	    }

	  }else if ("change-domain".equals(name)) {
	    try {
	      connect();

	      PreparedStatement ps = conn.prepareStatement("select REMAIL,USER_NAME from AS_USERS");
	      PreparedStatement ps2 = conn.prepareStatement("update AS_USERS set REMAIL=? where REMAIL=? and USER_NAME=?");
	      ResultSet rs = ps.executeQuery();
	      int nb = 0;
	      while (rs.next()) {
	        String email = rs.getString(1);
	        String username = rs.getString(2);
	        int at = email.indexOf('@');
	        if (at != -1) {
	          String newEmail = email.substring(0, at).trim() + "@" + value;
		        try {
              ps2.setString(1, newEmail);
              ps2.setString(2, email);
              ps2.setString(3, username);
              nb += ps2.executeUpdate();
		        } catch (SQLException ex) {
	            swlog.error("error while updating user (" + email + "," + username + ") : " + ex.getMessage());
		        }
	        }
	      }
	      rs.close();
	      ps.close();
	      ps2.close();
	      if (nb != 0)
	        swlog.info(nb + " users updated");
	    } catch (Exception e) {
	      swlog.error("change-domain change", e);
	      log4j.error("change-domain change", e);
	    } finally {
	      close();
	    }
  } else if("restart-spamwars-now".equals(name)) {
    if("true".equals(value)) {
      // shortly after startup, the restart is scheduled after a waiting period
      long duration = 300000; // 5 minutes
      long now = System.currentTimeMillis();
      if(now - Sp4mwarsManager.getInstance().getSpamwarsStartTime() < duration) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        swlog.info("can't restart SpamWars before " + sdf.format(new Date(Sp4mwarsManager.getInstance().getSpamwarsStartTime() + duration)));
        try {
          Scheduler scheduler = Manager.getInstance().getScheduler();
          JobDetail jbd = new JobDetail("sw-restart", "spamwars", RestartJob.class);
          scheduler.addJob(jbd,true);
         
          Date start = new Date(new Date().getTime() + duration);
          SimpleTrigger st = new SimpleTrigger("sw-restart","spamwars",start);
          st.setMisfireInstruction(0); // MISFIRE_INSTRUCTION_SMART_POLICY
          st.setJobName("sw-restart");
          st.setJobGroup("spamwars");
          scheduler.scheduleJob(st);
          swlog.warn("server will be restarted at " + st.getNextFireTime());
        }catch(Exception e) {
          swlog.error("can't setup Restart Job", e);
        }
      }else {
        swlog.warn("restarting SpamWars server now");
        System.err.println("SpamWars must be restarted.");
      }
    }
	  } else if ("licenseContent".equals(name)) {
	    try {
	      if (value == null) return;
		    value = value.trim();
		    if(value.length()!=0){
		      BufferedReader in = new BufferedReader(new StringReader(value));
		      StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
		      sb.append(File.separatorChar).append("classes");
		      sb.append(File.separatorChar).append("sn.properties");
		      File file = new File(sb.toString());
		      File bak = new File(file.getParentFile(),file.getName() + ".bak");
		      file.renameTo(bak);
		      PrintWriter out = new PrintWriter(file);
		      String line;
		      while((line=in.readLine())!=null){
		        out.println(line);
		      }
		      out.flush();
		      out.close();
		    }
	    }catch(Exception e){
	      swlog.error("licenseContent",e);
	      log4j.error("licenseContent",e);
	    }
		} else if ("regex-plugin-content".equals(name)) {
	    try {
	      if (value == null) return;
		    value = value.trim();
		    if(value.length()!=0){
          BufferedReader in = new BufferedReader(new StringReader(value));
          StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
          sb.append(File.separatorChar).append("conf");
          sb.append(File.separatorChar).append("regex-plugin.txt");
          File file = new File(sb.toString());
          if(file.exists()) {
            File bak = new File(file.getParentFile(),file.getName() + ".bak");
            file.renameTo(bak);
          }
          PrintWriter out = new PrintWriter(file);
          String line;
          while((line=in.readLine())!=null){
            out.println(line);
          }
          out.flush();
          out.close();
		    }
	    }catch(Exception e){
	      swlog.error("regex-plugin-content",e);
	      log4j.error("regex-plugin-content",e);
	    }
	  }else if ("setup-plugins".equals(name)) {
	    try {
	      connect();
	      PreparedStatement ps = conn.prepareStatement("select * from AS_PROPERTIES where NAME like 'rules_plugin=%' and VALUE=? and USER_NAME='*'");
        PreparedStatement del = conn.prepareStatement("delete from AS_PROPERTIES where NAME like 'rules_plugin=%' and VALUE=? and USER_NAME='*'");
	      PreparedStatement ins = conn.prepareStatement("insert into AS_PROPERTIES values (?,'*',?)");
        // each line: enabled flag \f property value \f rule plugin name
        //     1 : add the global plugin property if it doesn't exist
        //     0 : delete it if it exists

	      String[] rulesPlugin = StringUtility.toArray(value, "\n");
	      for(int i=0; i<rulesPlugin.length; i++){
	        String[] tab = StringUtility.toArray(rulesPlugin[i], "\f");
          ps.setString(1, tab[1]);
          ResultSet rs = ps.executeQuery();
	        if("0".equals(tab[0])){
	          if(rs.next()){
	            del.setString(1, tab[1]);
	            del.executeUpdate();
	          }
	        }else if("1".equals(tab[0])){
	          if(!rs.next()){
	            ins.setString(1, "rules_plugin=" + tab[2]);
	            ins.setString(2, tab[1]);
	            ins.executeUpdate();
	          }
	        }
	        rs.close();
	      }

	      ps.close();
	      del.close();
	      ins.close();
	    } catch (Throwable t) {
	      log4j.error("",t);
	    } finally {
	      close();
	    }
	  }else if ("tray-icon".equals(name)) {
	    try {
	      MailSystemTray mailSystemTray = new MailSystemTray(false, false);
	      mailSystemTray.setName("Mail-System-Tray");
	      mailSystemTray.start();
	    } catch (Throwable t) {
	      System.err.println("Error launching MailSystemTray:");
	      log4j.error("",t);
	    }
	  }else if ("try-smtp".equals(name)) {
      try {
        EmailAddress address = new EmailAddress(value);
        SMTPRemoteSender rs = new SMTPRemoteSender();
        Socket socket = rs.connect(address, true);
        socket.close();
        System.err.println("SMTPRemoteSender successfully connect to " + value);
      } catch (Throwable t) {
        System.err.println("Error sending with SMTPRemoteSender to " + value + " :");
        log4j.error("",t);
      }
	  }else {
	    throw new IllegalArgumentException(name + ": unrecognized attribute");
	  }
  }

	/**
	 * Lists the quarantined mails of senders white-listed for every recipient ('*');
	 * when execute is true, existing ones are delivered and removed from quarantine.
	 */
	private void checkGlobalWhiteList(boolean execute) {
		// Console trace only; errors go to log4j in the catch below.
		System.err.println(">>>>> checkGlobalWhiteList(" + execute + ") <<<<<");
		try {
			connect();
			useInternal = true;

			String from;

			PreparedStatement ps0 = conn.prepareStatement("select FROM_ADDR from AS_SENDER where " +
					"STATUS='OK' and TO_ADDR='*'");
			ResultSet rs0 = ps0.executeQuery();
			while (rs0.next()) {
				from = rs0.getString(1);
                PreparedStatement ps =
                        conn.prepareStatement("select AS_MAIL.USER_NAME,AS_MAIL.NAME,MAIL_USERS.FORWARD," +
                                "MAIL_USERS.DELIVER_LOCAL,AS_MAIL.TO_ADDR from AS_MAIL,MAIL_USERS where " +
                                "AS_MAIL.USER_NAME=MAIL_USERS.USER_NAME and AS_MAIL.FROM_ADDR=? ");
				ps.setString(1, from);
				ResultSet rs = ps.executeQuery();
				PreparedStatement ps3 =
						conn.prepareStatement("update AS_MAIL_REF set POP_REF=?,MAIL_NAME='' where USER_NAME=? " +
								"and MAIL_NAME=?");
				// The sender line is printed once, and only for senders that still have
				// quarantined mails.
				boolean displayed = false;
				while (rs.next()) {
					if (!displayed) {
						System.err.println("==> FROM=[" + from + "]");
						displayed = true;
					}
					String user = rs.getString(1);
					String mailName = rs.getString(2);
					String remoteAddress = rs.getString(3);
					// An empty FORWARD counts as no forward address.
					if (remoteAddress != null && remoteAddress.length() == 0)
						remoteAddress = null;
					boolean deliverLocal = "1".equals(rs.getString(4));
					// With no forward address, local delivery is forced so the mail still reaches
					// someone.
					if (remoteAddress == null)
						deliverLocal = true;

                    String toAddr = rs.getString(5);
                    // Looked up per mail from its TO_ADDR; may be null, which skips the webmail
                    // step below.
                    MailAccount ma = getMailAccountInternal(toAddr);
					String mailTo = user + '@' + domain;
					File dir = new File(quarantineDir, user);
					// Creates the user's quarantine folder so the path below can be checked; mails
					// whose file is missing are only listed.
					dir.mkdirs();
					File rfc822file = new File(dir, mailName);
					System.err.println("\t-> user=" + user + " remoteAddress=" + remoteAddress + " deliverLocal=" +
							deliverLocal + " mailTo=" + mailTo + " mailName=" + rfc822file.getName() + " : " +
							rfc822file.exists());
					if (execute && rfc822file.exists())
					{
						// A null local recipient means the mail is only forwarded to the remote
						// address.
						util.forwardMail(rfc822file, from, deliverLocal ? mailTo : null, remoteAddress, null);

                        // Webmail accounts also get the mail re-injected under the account's own
                        // address.
                        if (ma != null && ma.isWebmailMode())
                            util.reInjectMail(rfc822file, from, ma.getEmail());

						// Removal comes after delivery, so a mail whose forwarding throws stays in
						// quarantine.
						removeMail(user, mailName);
					}
				}
				rs.close();
				ps.close();
				ps3.close();
			}
			rs0.close();
			ps0.close();
		} catch (Exception e) {
			// Logged with the full stack here because the rethrown exception keeps only the
			// message.
			log4j.error("checkGlobalWhiteList", e);
			throw new java.lang.RuntimeException(e.getMessage());
		} finally {
			useInternal = false;
			close();
		}
	}

	/**
	 * Check if log4j.properties contains the debug messages
	 */
	private boolean isTraceEnabled() {
        try {
        	// If zenvizo.home is unset this throws, and the catch reports tracing as disabled.
        	StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
        	sb.append(File.separatorChar).append("classes");
        	sb.append(File.separatorChar).append("log4j.properties");
            File f = new File(sb.toString());
            if (!f.exists()) {
            	return false;
            }
            final Properties p = new Properties();
            final FileInputStream fis = new FileInputStream(f);
            try {
                p.load(fis);
            } finally {
                fis.close();
            }
            // Tracing counts as enabled whenever the swdebug file appender is defined, whatever
            // its value.
            final Object o = p.get("log4j.appender.swdebug.File");
            if (o == null) {
            	return false;
            }
            return true;
        } catch (final Exception e) {
        	log4j.error("", e);
            return false;
        }
    }

	/**
	 * Enables or disables traces
	 * @param traced if TRUE traces are enabled otherwise traces are disabled
	 */
    private void setTrace(final boolean traced) {
        try {
            // Loaded relative to Sp4mwarsManager's package. If the template is missing, the reader
            // below throws before log4j.properties is opened, so the file is left as it was.
            final InputStream in = Sp4mwarsManager.class.getResourceAsStream(traced ? "trace.properties" :
                    "notrace.properties");
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            // Must build the same path that isTraceEnabled reads.
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
            sb.append(File.separatorChar).append("classes");
            sb.append(File.separatorChar).append("log4j.properties");
            File f = new File(sb.toString());
            // Replaces log4j.properties entirely with the chosen template.
            final PrintWriter out = new PrintWriter(f);
            String line;
            while ((line = reader.readLine()) != null) {
                out.println(line);
            }
            out.flush();
            out.close();
            in.close();
        } catch (final Exception e) {
        	log4j.error("", e);
        }
    }

	/**
	 * Renames the current thread, then returns the named info or an empty string if there is none.
	 */
	public String getInfo(String name) {
        renameThread();
		String ret = getRealInfo(name);

        // Callers never receive null.
        if (ret == null)
            ret = "";
		return ret;
	}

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

	private void findClasses(Map map,String parentPkg,ListClassUtility lcu,
							 ArrayList<String> result) {
		// A null or empty map is loaded from lcu for parentPkg. This also applies to an empty
		// nested map, which is refetched under its full package name.
		if (map==null || map.size()==0)
			map=lcu.getClassMap(parentPkg);
		Iterator iter=map.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry entry=(Map.Entry)iter.next();
			Object key=entry.getKey();
			Object val=entry.getValue();
			if (val instanceof Map) {
				String k=(String)key;
				// parentPkg gains its trailing dot once and keeps it for the remaining siblings.
				// For example, "zenvizo" with key "util" gives "zenvizo.util". A null parentPkg
				// leaves the key as it is.
				if (parentPkg!=null) { 
					if (!parentPkg.equals("") && !parentPkg.endsWith(".")) 
						parentPkg+=".";
					k=parentPkg+k; 
				}
				findClasses((Map)val,k,lcu,result);
				continue;
			}
			// A non-map value is a Class, and its fully qualified name is collected.
			result.add(((Class)val).getName());
		}
	}

	private void getVersion(String clazz,StringBuilder sb) {
		try {
			ClassVersionBean cvb=ClassVersionBean.createClassVersionBean(clazz);
			String mod=clazz;
			// Each entry is written as version=short class name, so "zenvizo.util.Foo" becomes
			// "...=Foo". On failure the error is logged and nothing is appended.
			int dot=mod.lastIndexOf('.');
			if (dot!=-1) mod=mod.substring(dot+1);
			sb.append(cvb.getVersion()).append("=").append(mod);
			sb.append("\n");
		} catch(Exception e) { log4j.error("",e); }
	}



	/**
	 * 
	 * @ejb.interface-method
	 */
	public int[] getUserInfo(String user) {
		renameThread();
		// An empty name or "*" means all users. From here on, null stands for "no user filter".
		if (user!=null && (user.length()==0 || "*".equals(user))) user=null;
		// Slots are OK, KO and other sender counts, then the mail count, then two stats. A
		// per-user query fills only six slots, so slot 6 stays 0; the all-users query fills all
		// seven. If any query fails, the slots not yet reached stay 0.
		int[] ret=new int[7];
		long t0=System.currentTimeMillis();
		String[] mails=null;
		String mreq=null;
		try {
			connect();
			if (user!=null) {
				util=new RegistrationMail(conn,true);
				mails=util.getUserMails(user,true);
				if (mails!=null && mails.length>0) {
					StringBuilder sb=new StringBuilder(" and (");
					for(int i=0;i<mails.length;i++) {
						if (i>0) sb.append(" or ");
						sb.append("TO_ADDR=?");
					}
					sb.append(")");
					mreq=sb.toString();
				}
			}
			int idx=0;
			PreparedStatement ps;
			ResultSet rs;
			int x;
			String req="select count(FROM_ADDR) from AS_SENDER where STATUS='OK'";
			// The clause holds one TO_ADDR=? per user address, bound in the same order as mails[].
			// If the user has no addresses, no clause is added and the count covers every sender.
			if (user!=null && mreq!=null) req+=mreq;
			ps=conn.prepareStatement(req);
			if (user!=null && mreq!=null) {
				for(int i=0;i<mails.length;i++)
					ps.setString(i+1,mails[i]);
			}
			rs=ps.executeQuery();
			if (rs.next()) x=rs.getInt(1);
			else x=0;
			rs.close(); ps.close();
			ret[idx++]=x;

			req="select count(FROM_ADDR) from AS_SENDER where STATUS='KO'";
			if (user!=null && mreq!=null) req+=mreq;
			ps=conn.prepareStatement(req);
			if (user!=null && mreq!=null) {
				for(int i=0;i<mails.length;i++)
					ps.setString(i+1,mails[i]);
			}
			rs=ps.executeQuery();
			if (rs.next()) x=rs.getInt(1);
			else x=0;
			rs.close(); ps.close();
			ret[idx++]=x;

			req="select count(FROM_ADDR) from AS_SENDER where STATUS<>'KO' and STATUS<>'OK'";
			if (user!=null && mreq!=null) req+=mreq;
			ps=conn.prepareStatement(req);
			if (user!=null && mreq!=null) {
				for(int i=0;i<mails.length;i++)
					ps.setString(i+1,mails[i]);
			}
			rs=ps.executeQuery();
			if (rs.next()) x=rs.getInt(1);
			else x=0;
			ret[idx++]=x;
			rs.close(); ps.close();
			req="select count(NAME) from AS_MAIL";
			if (user!=null) req+=" where USER_NAME=?";
			ps=conn.prepareStatement(req);
			if (user!=null) ps.setString(1,user);
			rs=ps.executeQuery();
			if (rs.next()) x=rs.getInt(1);
			else x=0;
			rs.close(); ps.close();
			ret[idx++]=x;
			if (user!=null) {
				ret[idx++]=Sp4mwarsManager.getInstance().getUserStats(user,1);
				ret[idx++]=Sp4mwarsManager.getInstance().getUserStats(user,0);
			} else {
				ret[idx++]=Sp4mwarsManager.getInstance().getStats()[1];
				ret[idx++]=Sp4mwarsManager.getInstance().getStats()[0];
				ret[idx++]=Sp4mwarsManager.getInstance().getStats()[2];
			}
		} catch (Exception e) {
			log4j.error("getUserInfo("+user+")",e);
		} finally { close(); }
		// The elapsed time is in milliseconds.
		if (debug) System.err.println("==> ADMIN getUserInfo("+user+") in "+(System.currentTimeMillis()-t0));
		return ret;
	}

	/**
	 * get users list
	 * @return
	 * @ejb.interface-method
	 */
	public Map getUsers() {
		renameThread();
		return getUsers(false);
	}



	/**
	 * get users list, returns Map&lt;String userName,String internalName&gt;
	 * @param detail if set detail is returned ( Map&lt;String userName, AntiSpamUser as&gt;
	 * @return the user map
	 * @ejb.interface-method
	 */
	public Map getUsers(boolean detail) {
		renameThread();
		try {
			// TreeMap keeps users sorted by name. In detail mode a value can be null when getUser
			// finds no user.
			Map map=new TreeMap<String,Object>();  
			connect();
			PreparedStatement ps;
			ResultSet rs;
			ps=conn.prepareStatement("select USER_NAME from MAIL_USERS");
			rs=ps.executeQuery();
			while(rs.next()) {
				String s=rs.getString(1);
				if (!detail) map.put(s,s);
				else {
					AntiSpamUser as=getUser(s);
					if (as!=null) {
						as.getMailUser().setRouted(Sp4mwarsManager.getInstance().getUserStats(s,1));
						as.getMailUser().setBlocked(Sp4mwarsManager.getInstance().getUserStats(s,0));
						// Java's + binds tighter than &, so this is blockMode & 10 == 10: paused
						// only when both bits 8 and 2 are set. For example, mode 10 or 14 is
						// paused, while mode 8 or 2 is not. Paused users skip the licensing step
						// below and are never granted a license here.
						boolean isPaused=(as.getMailUser().getBlockMode()&8+2)==8+2;
						if (!isPaused) {
							try {
								if (Sp4mwarsManager.getInstance().isEntrepriseEdition() &&
									Sp4mwarsManager.getInstance().isGatewayMode()) {
									// In enterprise gateway mode, an unlicensed user takes a free
									// license slot if the count is below the license size. In
									// every other edition, users are always licensed.
									if (!Sp4mwarsManager.getInstance().hasLicense(s) &&
										Sp4mwarsManager.getInstance().countLicenses()<Sp4mwarsManager.getInstance().getLicenseSize())
										Sp4mwarsManager.getInstance().addUser(s);
									as.getMailUser().setLicensed(Sp4mwarsManager.getInstance().hasLicense(s));
								} else
									as.getMailUser().setLicensed(true);
							} catch (Exception e) { log4j.debug("getUsers",e); }
						}
					}
					map.put(s,as);
				}
			}
			rs.close();ps.close();
			return map;
		} catch (SQLException e) {
			log4j.error("",e);
			throw new RuntimeException(e.getMessage());
		} finally { close(); }
	}

	private MailUser getLdapUser(String name,String password) {
		if (debug) System.err.println("==> ADMIN: getLdapUser("+name+",***)");
		String ldapName=null;
		try {
			connect();
			PreparedStatement ps;
			ResultSet rs;
			// FORGOT_ANSWER holds the LDAP login for this user, and that login, not the local
			// name, is checked against the password.
			ps=conn.prepareStatement("select FORGOT_ANSWER from MAIL_USERS where USER_NAME=?");
			ps.setString(1,name);
			rs=ps.executeQuery();
			if (rs.next()) {
				ldapName=rs.getString(1);
				Sp4mwarsManager.getInstance().ldapCheck(ldapName,password);
				MailUser mu=getMailUser(name);
				mu.setPassword(password);
				rs.close();ps.close();
				return mu;
			}
			rs.close();ps.close();
			// There is no local row yet, so the user is looked up by name@domain. Its "user" entry
			// becomes the LDAP login, and it is stored as forgotAnswer so the next login takes the
			// branch above.
			ldapName=name;
			try {
				String to=name+"@"+domain;
				MailUser mu=new MailUser();
				mu.setRemail(to);
				mu.setBlockMode(0);
				mu.setSendCaptcha(1);
				Map<String,String> map=Sp4mwarsManager.getInstance().getUser(to);
				if (map==null || map.size()==0)	throw new AuthenticationException();
				Sp4mwarsManager.getInstance().ldapCheck(map.get("user"),password);
				mu.setUser(name);
				mu.setName(map.get("name"));
				mu.setForgotAnswer(map.get("user"));
				util.createUserDynamically(mu);
				return mu;
			} catch(AuthenticationException ae) { throw ae; }
			catch(Exception e) { throw new IllegalArgumentException(name+": authentication failed"); }
		} catch(AuthenticationException ae) { throw new IllegalArgumentException(ldapName+": authentication failed"); }
		catch (SQLException e) { throw new RuntimeException(e.getMessage()); } 
		finally { close();	}
	}

	/**
	 * get mail user, returns a user bean
	 * @param name user login
	 * @param password user password
	 * @return mail user
	 * @ejb.interface-method
	 */
	public AntiSpamUser getUser(String name,String password) {
		renameThread();
		if (Sp4mwarsManager.getInstance().isLdapAuth()) {
			boolean oldui=useInternal;
			try {	
				useInternal=true;
				connect();
				return getAntiSpamUser(getLdapUser(name,password));
			} catch (SQLException e) { throw new RuntimeException(e.getMessage()); } 
			finally { 
				// The flag is reset only if this call raised it, so a caller that had already set
				// it keeps its setting.
				if (!oldui) useInternal=false; 
				close();	
			}	
		}
		boolean oldui=useInternal;
		try {	
			useInternal=true;
			connect();
			MailUser mu=getMailUser(name,password);
			if (mu==null) return null;
			return getAntiSpamUser(mu);
		} catch (SQLException e) {
			log4j.error("",e);
			throw new RuntimeException(e.getMessage());
		} finally { 
			if (!oldui) useInternal=false; 
			close(); 
		}	
	}

	/**
	 * get mail user without password...
	 * @param name user login
	 * @return mail user
	 * @ejb.interface-method
	 */
	public AntiSpamUser getUser(String name) {
		renameThread();
		if (debug) System.err.println("==> ADMIN.getUser("+name+")");
		boolean keepConn=false;
		try {	
			if (useInternal) keepConn=true;
			useInternal=true;
			connect();
			MailUser mu=getMailUser(name);
			if (mu==null) return null;
			AntiSpamUser as=getAntiSpamUser(mu);
			if (debug) System.err.println("\tAS="+as);
			return as;
		} catch (SQLException e) {
			log4j.error("",e);
			throw new RuntimeException(e.getMessage());
		} finally {
			// The same rule as in getUser(name,password): a nested call leaves the outer caller's
			// useInternal in place.
			if (!keepConn) useInternal=false;
			close(); 
		}	
	}

	// This needs an open conn; callers connect before calling it.
	private AntiSpamUser getAntiSpamUser(MailUser mu) throws SQLException {
		AntiSpamUser as=new AntiSpamUser();
		as.setMailUser(mu);

		PreparedStatement ps;
		ResultSet rs;
		ps=conn.prepareStatement("select REMAIL,INFO,LAST_ERROR from AS_USERS where USER_NAME=?");
		ps.setString(1,mu.getUser());
		rs=ps.executeQuery();
		ArrayList<MailAccount> ma=new ArrayList<MailAccount>();
		String remail=null;
		// A REMAIL that matches a known mail account joins the account list with its INFO and
		// LAST_ERROR. Any other REMAIL marks this as an SMTP user; if several such rows exist, the
		// last one read sets remail.
		while(rs.next()) {
			remail=rs.getString(1);
			String info=rs.getString(2);
			String error=rs.getString(3);
			MailAccount m=getMailAccountInternal(remail);
			if (m!=null) {
				m.setInfo(info);
				m.setLastError(error);
				ma.add(m);
			} else {
				as.getMailUser().setRemail(remail);
				as.getMailUser().setSmtpUser(true);
			}
		}
		rs.close();ps.close();
		// setMailAccount is called only when at least one account matched.
		if (ma.size()>0) 
			as.setMailAccount((MailAccount[])ma.toArray(new MailAccount[ma.size()]));
		return as;
	}


	/**
	 * @param xml
	 * @ejb.interface-method
	 */
	public void addUser(String xml) {
		renameThread();
		try {
			XMLJava x2j=new XMLJava();
			AntiSpamUser as=(AntiSpamUser)x2j.convert(xml,new AntiSpamUser());
			addUser(as);
		} catch(IllegalArgumentException e) { throw e; } 
		catch(RuntimeException e) { throw e; } 
		catch (Exception e)  {	log4j.error("",e); }
	}

	/**
	 * 
	 * @param as
	 * @throws java.lang.IllegalArgumentException
	 * @ejb.interface-method
	 */
	public void addUser(AntiSpamUser as) throws IllegalArgumentException {
		renameThread();
		// Every check (user, alias, registration address on each local domain, super-admin,
		// duplicate account, mailbox check, forward) runs before addMailUser, the first write.
		try {
			useInternal=true;
			connect();
			MailUser mu=getMailUser(as.getMailUser().getUser(),as.getMailUser().getPassword());
			if (mu!=null) throw new IllegalArgumentException(as.getMailUser().getUser()+": user already exists");
			if (getAliasMembers(as.getMailUser().getUser())!=null)
				throw new IllegalArgumentException(as.getMailUser().getUser()+": user already exists (as alias)");
			String[] domains=ConfigurationManager.getInstance().getLocalDomains();
			for(int i=0;i<domains.length;i++) {
				if (Sp4mwarsManager.getInstance().isRegistrationAddress(as.getMailUser().getUser()+"@"+domains[i]))
					throw new IllegalArgumentException("error while create user : "+as.getMailUser().getUser()+"@"+domains[i]+" already exists as registration email address");
			}
			// and with super-admin ...
			Principals principals=Manager.getInstance().getPrincipals();
			User usr=principals.getUser(as.getMailUser().getUser());
			if (usr!=null)
				throw new RuntimeException("error while create alias : "+as.getMailUser().getUser()+" already exists as super-administrator");
			if (as.getMailAccount()!=null) {
				MailUtil mutil=new MailUtil();
				mutil.setDebug(debug);
				for(int i=0;i<as.getMailAccount().length;i++) {
					MailAccount ma=getMailAccountInternal(as.getMailAccount()[i].getEmail());
					if (ma!=null) throw new IllegalArgumentException(as.getMailAccount()[i].getEmail()+": mail account already exists");
					// disabled mail accounts are not checked
					if (as.getMailAccount()[i].getEnable()) {
						mutil.checkMailbox(as.getMailAccount()[i]);
					}
				}
			}
			checkForward(as.getMailUser().getForward(),as.getMailAccount(),as.getMailUser().getUser());
			addMailUser(as.getMailUser());
			if (as.getMailAccount()!=null) {
				PreparedStatement ps=conn.prepareStatement(
									   "insert into AS_USERS (REMAIL,USER_NAME,BLOCK_MODE,SEND_CAPTCHA,GREY_HEADER,BLACK_HEADER,CDATE) values(?,?,?,?,?,?,0)");
				// Each account is stored through addMailAccount and then linked to the user by an
				// AS_USERS row carrying the user's block settings, with CDATE 0.
				for(int i=0;i<as.getMailAccount().length;i++) {
					addMailAccount(as.getMailAccount()[i]);
					ps.setString(1,as.getMailAccount()[i].getEmail());
					ps.setString(2,as.getMailUser().getUser());
					ps.setInt(3,as.getMailUser().getBlockMode());
					ps.setInt(4,as.getMailUser().getSendCaptcha());
					ps.setString(5,as.getMailUser().getGreyHeader());
					ps.setString(6,as.getMailUser().getBlackHeader());
					ps.executeUpdate();
				}
				ps.close();
				
			} else if (Sp4mwarsManager.getInstance().isGatewayMode()) {
				PreparedStatement ps=conn.prepareStatement(
									   "insert into AS_USERS (REMAIL,USER_NAME,BLOCK_MODE,SEND_CAPTCHA,GREY_HEADER,BLACK_HEADER,CDATE) values(?,?,?,?,?,?,0)");
				ps.setString(2,as.getMailUser().getUser());
				ps.setInt(3,as.getMailUser().getBlockMode());
				ps.setInt(4,as.getMailUser().getSendCaptcha());
				ps.setString(5,as.getMailUser().getGreyHeader());
				ps.setString(6,as.getMailUser().getBlackHeader());
				for(int i=0;i<domains.length;i++) {
					String email=as.getMailUser().getUser()+"@"+domains[i];
					ps.setString(1,email);
					ps.executeUpdate();
				}
				ps.close();
			}
			
			
			
			// send a welcome message to the new user
			try {
				MailMessage mm=new MailMessage();
				String spamwars="SpamWars";
				// The product name in the mail can be overridden with the _SPAMWARS-NAME_ system
				// property.
				if (System.getProperty("_SPAMWARS-NAME_")!=null)
					spamwars=System.getProperty("_SPAMWARS-NAME_");
				mm.setSubject("Nouveau compte "+spamwars+" / New "+spamwars+" account");
				StringBuilder sb=new StringBuilder();
				sb.append("Félicitations, votre compte "+spamwars+" \"").append(as.getMailUser().getUser()).append("\" a été créé avec succés.\n\n");
				if (as.getMailAccount()!=null) {
					sb.append("Les boîtes aux lettres distantes suivantes sont traitées par ce compte :\n\n");
					boolean hasactive=false;
					for(int i=0;i<as.getMailAccount().length;i++) {
						sb.append(" -> ").append(as.getMailAccount()[i].getEmail());
						if (!as.getMailAccount()[i].getEnable()) 
							sb.append(" (inactive)"); 
						else hasactive=true;
						sb.append("\n");
					}
					if (!hasactive) 
						sb.append("\nATTENTION: Vous n'avez aucune boîte aux lettres distante active traitée par votre compte.\n");
				} else
					sb.append("ATTENTION: Vous n'avez aucune boîte aux lettres distante traitée par votre compte.\n");
				if (as.getMailUser().getForward()!=null && as.getMailUser().getForward().length()>0)
					sb.append("\nDe plus, tous les e-mails de ce compte seront redirigés vers l'adresse ").append(as.getMailUser().getForward()).append("\n");
				mm.setText(sb.toString());
				mm.setFromAddress(this.registrationEmail);
				// The mail goes to the first mail account when there is one, otherwise to
				// user@domain.
				mm.setToAddress(as.getMailAccount()!=null && as.getMailAccount().length>0
								? as.getMailAccount()[0].getEmail()
								: as.getMailUser().getUser()+"@"+domain);
				mm.setDate(new Date());
				mm.setHeader("SP4MWARS-LOCAL-USER",as.getMailUser().getUser()+"@"+domain);
				mm.setHeader("Zenvizo-SP4MWARS","1.0");
				mm.setHeader("X-SP4MWARS","1.0");
				
				File attachmentDir=this.attachmentDir;
				File rfc822file;
				rfc822file=File.createTempFile("mail",".tmp",attachmentDir);
				mm.writeTo(rfc822file);
				String mailTo=as.getMailUser().getUser()+"@"+domain;
				String remoteAddress=as.getMailUser().getForward();
				// An empty forward counts as none. Without a forward, the mail is always delivered
				// locally. With a forward, local delivery happens only if
				// deliverBothLocalAndForward is set.
				if (remoteAddress!=null && remoteAddress.length()==0) remoteAddress=null;
				boolean deliverLocal=as.getMailUser().getDeliverBothLocalAndForward();
				if (remoteAddress==null) deliverLocal=true;
				if (debug) System.err.println("AntispamUtil.forwardMail("+rfc822file.getName()+","+mm.getFromAddress()+","+(deliverLocal?mailTo:null)+","+remoteAddress+")");
				util.forwardMail(rfc822file,mm.getFromAddress(),deliverLocal?mailTo:null,remoteAddress);
				rfc822file.delete();
			} catch(Exception e) {}
			swlog.info("add user "+as.getMailUser().getUser());
		} catch (SQLException e) {
			log4j.error("",e);
			throw new RuntimeException(e.getMessage());
		} finally { 
			useInternal=false;
			close(); 
		}	
	}

	// Replaces every character below 32, tabs and line breaks included, with a space. The length
	// of the string is unchanged.
	private String cleanupString(String s) {
		for(int i = 0; i < 32; i++)
			s = s.replace((char) i, ' ');
		return s;
	}

	private void checkUserDirectory(String user) throws IOException {
		String[] subs = { "quarantine", "users" };
		for(String sub : subs) {
			String base = SMTPMessage.getConfigurationManager().getMailDirectory() + File.separatorChar + sub;
			// Both paths are canonicalized, so ".." segments and links in the user name are
			// resolved before the comparison. A name that climbs out of either subdirectory
			// throws.
			String root = new File(base).getCanonicalPath();
			String dir = new File(base + File.separatorChar + user).getCanonicalPath();
			// The root gets a trailing separator before the prefix test, so a sibling directory
			// such as "users2" cannot pass as inside "users". A root that already ends in a
			// separator, as a filesystem root does, is used as it is. An empty name resolves to
			// the root itself and is rejected as well.
			if(!dir.startsWith(root.endsWith(File.separator) ? root : root + File.separator)) throw new IllegalArgumentException(user + ": invalid user name");
		}
	}

	// Returns the per-line warnings and errors, which is empty when every line was imported.
	// Failures outside the per-line checks, a read error included, are rethrown as
	// IllegalArgumentException.
	public List importUsers(File file) {

		renameThread();

		ArrayList<String> error = new ArrayList<String>();

		try {

			ArrayList<AntiSpamUser> users = new ArrayList<AntiSpamUser>();

			BufferedReader in = new BufferedReader(new FileReader(file));

			String line;

			// The counter runs before blank and comment lines are skipped, so messages give the
			// line's position in the file.
			int nbline = 0;

			while((line = in.readLine()) != null) {

				line = line.trim();

				nbline++;

				if(line.startsWith("#") || line.length() == 0) continue;

				// This runs after trim, so only interior control characters are left to turn into
				// spaces. A tab inside a field becomes a space.
				line = cleanupString(line);

				// With LDAP authentication the whole cleaned line goes to addLdapUser. The field
				// counts and checks below do not apply.
				if(Sp4mwarsManager.getInstance().isLdapAuth()) {
					try {
						addLdapUser(line);
					} catch(IllegalArgumentException iae) {
						error.add("Error line " + nbline + " : " + iae.getMessage());
					}
					continue;
				}

				StringParser sp = new StringParser(line, ":");
				int nb = 0;
				while(sp.hasMoreTokens()) {
					sp.nextToken();
					nb++;
				}

				// Proxy SMTP mode needs only user, password and name. Otherwise 11 fields are
				// required, which reaches the mail account host. The field order is user,
				// password, name, forward, question, answer and own question. Then come the mail
				// account email, user, password and host, followed by an optional port, protocol
				// and mailbox.
				if(Sp4mwarsManager.getInstance().isProxySmtpMode() && nb < 3) {
					error.add("Warning (2) line " + nbline + " : parse error (" + nb + " fields)");
					continue;
				} else if((!Sp4mwarsManager.getInstance().isProxySmtpMode()) && nb < 11) {
					error.add("Warning (3) line " + nbline + " : parse error (" + nb + " fields)");
					continue;
				}

				// Counting used up the first parser, so a new one reads the fields from the start.
				sp = new StringParser(line, ":");

				AntiSpamUser as = new AntiSpamUser();

				as.setMailUser(new MailUser());

				// The user name is stored in lower case. The other fields are kept as written.
				as.getMailUser().setUser(sp.nextToken().toLowerCase());

				as.getMailUser().setPassword(sp.nextToken());

				as.getMailUser().setName(sp.nextToken());

				if(sp.hasMoreTokens()) as.getMailUser().setForward(sp.nextToken());

				if(sp.hasMoreTokens()) as.getMailUser().setForgot(sp.nextToken());

				if(sp.hasMoreTokens()) as.getMailUser().setForgotAnswer(sp.nextToken());

				if(sp.hasMoreTokens()) as.getMailUser().setOwnquestion(sp.nextToken());

				as.getMailUser().setDeliverBothLocalAndForward(true);

				as.getMailUser().setBlockMode(0);

				as.getMailUser().setSendCaptcha(1);

				as.getMailUser().setBlackHeader("");

				as.getMailUser().setGreyHeader("");

				// Any token left after the seventh field starts one mail account. Email, user,
				// password and host are read without checking for more tokens.
				if(sp.hasMoreTokens()) {

					MailAccount[] ma = new MailAccount[1];

					ma[0] = new MailAccount();

					ma[0].setEnable(true);

					ma[0].setEmail(sp.nextToken());

					ma[0].setUser(sp.nextToken());

					ma[0].setPassword(sp.nextToken());

					ma[0].setHost(sp.nextToken());

					if(sp.hasMoreTokens()) {

						// A non-numeric port throws outside the per-line try. It ends the whole
						// import through the outer catch instead of being reported for this line.
						int i = Integer.parseInt(sp.nextToken());

						ma[0].setPort(i);

						if(sp.hasMoreTokens()) {

							ma[0].setProto(sp.nextToken());

							if(sp.hasMoreTokens()) {

								ma[0].setMbox(sp.nextToken());
							}
						}
					}

					as.setMailAccount(ma);
				}

				try {
					// Proxy SMTP mode skips the required-field checks, since its lines may stop
					// after the name.
					if(!Sp4mwarsManager.getInstance().isProxySmtpMode()) checkUser(as);
					users.add(as);
				} catch(IllegalArgumentException iae) {
					error.add("Error line " + nbline + " : " + iae.getMessage());
				}
			}

			in.close();

			// Users are added only after the whole file has been read and checked. A failing
			// addUser is recorded, and the remaining users are still added.
			for(int i = 0; i < users.size(); i++) {

				try {
					addUser(users.get(i));
				} catch(Exception e) {
					error.add("Error adding user " + users.get(i).getMailUser().getUser() + " : " + e.getMessage());
				}
			}

			return error;

		} catch(Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	// Only the first mail account is checked, since an imported line carries at most one.
	private void checkUser(AntiSpamUser as) {
		if(as.getMailUser().getUser() == null || as.getMailUser().getUser().length() == 0) throw new IllegalArgumentException("user not defined");

		if(as.getMailUser().getPassword() == null || as.getMailUser().getPassword().length() == 0) throw new IllegalArgumentException("password not defined");

		if(as.getMailUser().getForgot() == null || as.getMailUser().getForgot().length() == 0) throw new IllegalArgumentException("question not defined");

		if(as.getMailUser().getForgotAnswer() == null || as.getMailUser().getForgotAnswer().length() == 0) throw new IllegalArgumentException("answer not defined");

		// Question "0" requires an own question, which must then be non-empty.
		if("0".equals(as.getMailUser().getForgot()) && (as.getMailUser().getOwnquestion() == null || as.getMailUser().getOwnquestion().length() == 0)) throw new IllegalArgumentException("own question not defined");

		if(as.getMailAccount() != null) {
			if(as.getMailAccount()[0].getEmail() == null || as.getMailAccount()[0].getEmail().length() == 0) throw new IllegalArgumentException("email not defined");

			if(as.getMailAccount()[0].getUser() == null || as.getMailAccount()[0].getUser().length() == 0) throw new IllegalArgumentException("email user not defined");

			if(as.getMailAccount()[0].getPassword() == null || as.getMailAccount()[0].getPassword().length() == 0) throw new IllegalArgumentException("email password not defined");

			if(as.getMailAccount()[0].getHost() == null || as.getMailAccount()[0].getHost().length() == 0) throw new IllegalArgumentException("email host not defined");
		}
	}

	// Runtime exceptions reach the caller. Checked exceptions from the XML conversion are only
	// logged, and no user is changed.
	public void setUser(String xml) {

		renameThread();

		try {

			XMLJava x2j = new XMLJava();
			AntiSpamUser as = (AntiSpamUser) x2j.convert(xml, new AntiSpamUser());

			setUser(as);

		} catch(IllegalArgumentException e) {
			throw e;
		} catch(RuntimeException e) {
			throw e;
		} catch(Exception e) {
			log4j.error("", e);
		}
	}

	public void setUser(AntiSpamUser as) {

		renameThread();

		if(debug) System.err.println("==> ADMIN.setUser " + as);

		try {

			useInternal = true;

			connect();

			// The stored user is looked up by the old name, but the error message names the new
			// one.
			MailUser mu = getMailUser(as.getMailUser().getOlduser());
			if(mu == null) throw new IllegalArgumentException(as.getMailUser().getUser() + ": user does not exists");

			// un mode >= 10 correspond a une desactivation de l'utilisateur
			int oldActive = mu.getBlockMode();

			checkForward(as.getMailUser().getForward(), null, as.getMailUser().getUser());

			// A rename removes the old record, adds the new one and moves the rows in the other
			// tables, rather than updating in place.
			if(as.getMailUser().getOlduser().equals(as.getMailUser().getUser()))
				setMailUser(as.getMailUser());
			else {
				removeMailUser(as.getMailUser().getOlduser());
				addMailUser(as.getMailUser());
				changeMailUser(as.getMailUser().getOlduser(), as.getMailUser().getUser());
				// Rows in AS_USERS move to the new name before the REMAIL lookup below. That
				// lookup uses the new name, so existing links are found and updated instead of
				// being inserted twice.
				changeAsUser(as.getMailUser().getOlduser(), as.getMailUser().getUser());
			}

			if(as.getMailAccount() != null) {

				// These are the addresses already linked to this user. An address found here is
				// updated, and any other is inserted.
				PreparedStatement ps = conn.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
				ps.setString(1, as.getMailUser().getUser());
				ResultSet rs = ps.executeQuery();
				Map m = new HashMap();
				while(rs.next()) {
					m.put(rs.getString(1), "");
				}
				rs.close();
				ps.close();

				MailUtil mutil = new MailUtil();
				mutil.setDebug(debug);

				PreparedStatement ins = conn.prepareStatement("insert into AS_USERS (REMAIL,USER_NAME,BLOCK_MODE,SEND_CAPTCHA,GREY_HEADER,BLACK_HEADER,CDATE) values(?,?,?,?,?,?,0)");
				PreparedStatement upd = conn.prepareStatement("update AS_USERS set BLOCK_MODE=?,SEND_CAPTCHA=?,GREY_HEADER=?,BLACK_HEADER=? where USER_NAME=? and REMAIL=?");
				PreparedStatement del = conn.prepareStatement("delete from AS_USERS where REMAIL=?");

				for(int i = 0; i < as.getMailAccount().length; i++) {

					MailAccount ma = getMailAccountInternal(as.getMailAccount()[i].getEmail());

					if(ma == null) {
						// An enabled account is checked against its mailbox before it is stored. A
						// disabled account is stored without that check.
						if(as.getMailAccount()[i].getEnable()) mutil.checkMailbox(as.getMailAccount()[i]);
						addMailAccount(as.getMailAccount()[i]);
					} else {
						if(as.getMailAccount()[i].getDelete())
							removeMailAccount(as.getMailAccount()[i]);
						else {
							if(as.getMailAccount()[i].getEnable()) mutil.checkMailbox(as.getMailAccount()[i]);
							setMailAccount(as.getMailAccount()[i]);
						}
					}

					// The delete filters on REMAIL only, so a deleted account loses its AS_USERS
					// rows for every user, not just this one.
					if(as.getMailAccount()[i].getDelete()) {

						del.setString(1, as.getMailAccount()[i].getEmail());
						del.executeUpdate();

					} else if(m.get(as.getMailAccount()[i].getEmail()) == null) {

						ins.setString(1, as.getMailAccount()[i].getEmail());
						ins.setString(2, as.getMailUser().getUser());
						ins.setInt(3, as.getMailUser().getBlockMode());
						ins.setInt(4, as.getMailUser().getSendCaptcha());
						ins.setString(5, as.getMailUser().getGreyHeader());
						ins.setString(6, as.getMailUser().getBlackHeader());
						ins.executeUpdate();

					} else {

						upd.setInt(1, as.getMailUser().getBlockMode());
						upd.setInt(2, as.getMailUser().getSendCaptcha());
						upd.setString(3, as.getMailUser().getGreyHeader());
						upd.setString(4, as.getMailUser().getBlackHeader());
						upd.setString(5, as.getMailUser().getUser());
						upd.setString(6, as.getMailAccount()[i].getEmail());
						upd.executeUpdate();

						m.remove(as.getMailAccount()[i].getEmail());
					}
				}

				ins.close();
				upd.close();
				del.close();
			}

			// A block mode of 10 or more turns filtering off for the user. The user is then
			// dropped from the manager, and the license checks run again.
			if(as.getMailUser().getBlockMode() >= 10)
			{
				Sp4mwarsManager.getInstance().removeUser(as.getMailUser().getUser());
				updateLicenses();
				util.checkForUnlicensedUsers();
			} else if(Sp4mwarsManager.getInstance().isEntrepriseEdition() && Sp4mwarsManager.getInstance().isGatewayMode()) {
				Sp4mwarsManager.getInstance().addUser(as.getMailUser().getUser());
			}

			swlog.info("user " + as.getMailUser().getUser() + " modified");

			if(oldActive != as.getMailUser().getBlockMode()) swlog.info("spamwars filtering is " + (as.getMailUser().getBlockMode() >= 10 ? "inactive" : "active"));

		} catch(SQLException e) {
			log4j.error("", e);
			throw new RuntimeException(e.getMessage());

		} finally {

			// The flag is reset in finally, so it is cleared after a failure as well.
			useInternal = false;
			close();
		}
	}

	// Any failure, from the XML conversion or from the removal, is logged and not passed to the
	// caller.
	public void removeUser(String xml) {

		renameThread();

		try {

			XMLJava x2j = new XMLJava();
			AntiSpamUser as = (AntiSpamUser) x2j.convert(xml, new AntiSpamUser());

			removeUser(as, false);

		} catch(Exception e) {
			log4j.error("", e);
		}
	}

	public void removeUser(AntiSpamUser as) {

		renameThread();

		removeUser(as, false);
	}

	public void removeUser(String xml, boolean removeMails) {

		renameThread();

		try {

			XMLJava x2j = new XMLJava();
			AntiSpamUser as = (AntiSpamUser) x2j.convert(xml, new AntiSpamUser());

			removeUser(as, removeMails);

		} catch(Exception e) {
			log4j.error("", e);
		}
	}

	// A failure is rethrown as a RuntimeException that carries only the original message.
	public void removeUser(AntiSpamUser as, boolean removeMails) {

		renameThread();

		log4j.debug("removeUser " + as);

		try {

			useInternal = true;

			// The name is checked before connecting or deleting anything, because it later becomes
			// part of the quarantine and users paths that are removed from disk.
			checkUserDirectory(as.getMailUser().getUser());

			connect();

			PreparedStatement ps = conn.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
			ps.setString(1, as.getMailUser().getUser());
			ResultSet rs = ps.executeQuery();

			// The accounts are collected before the AS_USERS rows are deleted, because those rows
			// are the only link from the user to them.
			ArrayList<MailAccount> mailAccount = new ArrayList<MailAccount>();
			String remail = null;
			while(rs.next()) {

				remail = rs.getString(1);

				MailAccount m = getMailAccountInternal(remail);
				if(m != null) mailAccount.add(m);
			}
			rs.close();
			ps.close();

			if(mailAccount.size() > 0) as.setMailAccount((MailAccount[]) mailAccount.toArray(new MailAccount[mailAccount.size()]));

			removeMail(as.getMailUser().getUser());

			removeMailUser(as.getMailUser().getUser());

			// Avant d'effacer l'enregistrement AS_USERS, effacement des
			// enregistrements MAIL_ACCOUNTS
			if(as.getMailAccount() != null) for(int i = 0; i < as.getMailAccount().length; i++) {
				MailAccount ma = getMailAccountInternal(as.getMailAccount()[i].getEmail());
				removeMailAccount(ma);
			}

			ps = conn.prepareStatement("delete from AS_VACATION where USER_NAME in (select REMAIL from AS_USERS where USER_NAME=?)");
			ps.setString(1, as.getMailUser().getUser());
			ps.executeUpdate();
			ps.close();

			ps = conn.prepareStatement("delete from AS_USERS where USER_NAME=?");
			ps.setString(1, as.getMailUser().getUser());
			ps.executeUpdate();
			ps.close();

			ps = conn.prepareStatement("delete from AS_PROPERTIES where USER_NAME=?");
			ps.setString(1, as.getMailUser().getUser());
			ps.executeUpdate();
			ps.close();

			ps = conn.prepareStatement("delete from AS_VACATION where USER_NAME=?");
			ps.setString(1, as.getMailUser().getUser());
			ps.executeUpdate();
			ps.close();

			ps = conn.prepareStatement("delete from AS_USERALIAS where USER_NAME=?");
			ps.setString(1, as.getMailUser().getUser());
			ps.executeUpdate();
			ps.close();

			ps = conn.prepareStatement("delete from AS_ADMIN where USER_NAME=?");
			ps.setString(1, as.getMailUser().getUser());
			ps.executeUpdate();
			ps.close();

			ps = conn.prepareStatement("delete from AS_VACATION_MSG where USER_NAME=?");
			ps.setString(1, as.getMailUser().getUser());
			ps.executeUpdate();
			ps.close();

			ps = conn.prepareStatement("delete from AS_REGISTRATION_MSG where USER_NAME=?");
			ps.setString(1, as.getMailUser().getUser());
			ps.executeUpdate();
			ps.close();

			ps = conn.prepareStatement("delete from AS_MAIL_REF where USER_NAME=?");
			ps.setString(1, as.getMailUser().getUser());
			ps.executeUpdate();
			ps.close();

			// The quarantine directory is always removed. The users directory is removed only when
			// removeMails is true.
			StringBuilder sb = new StringBuilder(SMTPMessage.getConfigurationManager().getMailDirectory());
			sb.append(File.separatorChar).append("quarantine");
			sb.append(File.separatorChar).append(as.getMailUser().getUser());

			File dir = new File(sb.toString());
			FileUtility.RemoveDirectory(dir, false, true);

			sb = new StringBuilder(SMTPMessage.getConfigurationManager().getMailDirectory());
			sb.append(File.separatorChar).append("users");
			sb.append(File.separatorChar).append(as.getMailUser().getUser());

			dir = new File(sb.toString());
			if(removeMails) FileUtility.RemoveDirectory(dir, false, true);

			swlog.info("user " + as.getMailUser().getUser() + " removed" + (removeMails ? " (" + dir.getAbsolutePath() + " removed)" : ""));

		} catch(Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e.getMessage());

		} finally {

			useInternal = false;
			close();
		}
	}

	// Moves the property, vacation, alias and admin rows to the new name. AS_USERS is handled by
	// changeAsUser.
	private void changeMailUser(String olduser, String user) throws SQLException {

		if(debug) System.err.println("==> ADMIN.changeMailUser " + olduser + " -> " + user);

		PreparedStatement ps = conn.prepareStatement("update AS_PROPERTIES set USER_NAME=? where USER_NAME=?");
		ps.setString(1, user);
		ps.setString(2, olduser);
		ps.executeUpdate();
		ps.close();

		ps = conn.prepareStatement("update AS_VACATION set USER_NAME=? where USER_NAME=?");
		ps.setString(1, user);
		ps.setString(2, olduser);
		ps.executeUpdate();
		ps.close();

		ps = conn.prepareStatement("update AS_USERALIAS set USER_NAME=? where USER_NAME=?");
		ps.setString(1, user);
		ps.setString(2, olduser);
		ps.executeUpdate();
		ps.close();

		ps = conn.prepareStatement("update AS_ADMIN set USER_NAME=? where USER_NAME=?");
		ps.setString(1, user);
		ps.setString(2, olduser);
		ps.executeUpdate();
		ps.close();
	}

	// Moves the AS_USERS rows from olduser to user. Linked addresses that have no mail account get
	// the new name as their local part.
	private void changeAsUser(String olduser, String user) throws SQLException {

		if(debug) System.err.println("==> ADMIN.changeAsUser " + olduser + " -> " + user);

		PreparedStatement ps = conn.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
		PreparedStatement ps2 = conn.prepareStatement("update AS_USERS set REMAIL=? where REMAIL=? and USER_NAME=?");
		PreparedStatement ps3 = conn.prepareStatement("select * from MAIL_ACCOUNTS where EMAIL=?");

		ps.setString(1, olduser);
		ResultSet rs = ps.executeQuery();
		while(rs.next()) {

			String remail = rs.getString(1);

			int at = remail.indexOf('@');
			// An address without "@" keeps its value, and only its USER_NAME changes below.
			if(at == -1) continue;

			// seules les adresses sans compte de messagerie suivent le nouveau nom
			ps3.setString(1, remail);
			ResultSet rs3 = ps3.executeQuery();
			boolean found = rs3.next();
			rs3.close();

			if(!found) {
				String domain = remail.substring(at);
				ps2.setString(1, user + domain);
				ps2.setString(2, remail);
				ps2.setString(3, olduser);
				ps2.executeUpdate();
			}
		}
		rs.close();
		ps.close();

		// This runs after the REMAIL loop, because that loop's update still matches rows by the
		// old USER_NAME.
		ps = conn.prepareStatement("update AS_USERS set USER_NAME=? where USER_NAME=?");
		ps.setString(1, user);
		ps.setString(2, olduser);
		ps.executeUpdate();
		ps.close();

		ps2.close();
		ps3.close();
	}

	// Returns null when addr has no mail account, when that lookup fails, or when no user links
	// the address. If several users link it, only the first row returned is used.
	public String mailAccountUsed(String addr) throws RemoteException {

		renameThread();

		String user = null;

		try {
			MailAccount ma = getMailAccountInternal(addr);
			if(ma == null) return null;
		} catch(SQLException e) {
			return null;
		}

		try {

			connect();

			PreparedStatement ps = conn.prepareStatement("select USER_NAME from AS_USERS where REMAIL=?");
			ps.setString(1, addr);
			ResultSet rs = ps.executeQuery();
			if(rs.next()) user = rs.getString(1);
			rs.close();
			ps.close();

			return user;

		} catch(SQLException e) {
			log4j.error("", e);
			throw new RuntimeException(e.getMessage());
		} finally {
			close();
		}
	}

    /**
     *  getMailAccountInternal - reads the mail account of the given address, or null if there is none.
     */
    private MailAccount getMailAccountInternal(String addr)
    throws SQLException {
        try {
            connect() ;
            PreparedStatement ps = conn.prepareStatement("select USER_NAME,PASSWD,HOST,PORT,PROTO,MBOX,ACTIVE,UID,SECURE_CNX,LEAVE_ON_SERVER,TRACE_MODE,WM_MODE,PAUSED from MAIL_ACCOUNTS where EMAIL=?") ;
            ps.setString(1,addr) ;
            ResultSet rs = ps.executeQuery() ;
            if( rs.next() ) {
                MailAccount ma = new MailAccount() ;
                ma.setEmail(addr) ;
                ma.setUser(rs.getString(1)) ;
                String s = rs.getString(2);
                try {
                    String p = Cipher.decrypt("WL", s);
                    if (p.startsWith("WL")) {
                        s = p.substring(2);
                    }
                } catch (UnsupportedOperationException uoe) {
                }
                ma.setPassword(s);
                ma.setHost(rs.getString(3)) ;
                int p = rs.getInt(4) ;
                if( p > 0 )
                    ma.setPort(p) ;
                s = rs.getString(5) ;
                if( s != null ) ma.setProto(s) ;
                s = rs.getString(6) ;
                if( s != null ) ma.setMbox(s) ;
                s = rs.getString(7) ;
                ma.setEnable("1".equals(s)) ;
                ma.setUid(rs.getString(8)) ;
                String sec = rs.getString(9);
                if ("ssl".equals(sec)) {
                    ma.setSsl(true);
                } else if ("aut".equals(sec)) {
                    ma.setSecuredAuth(true);
                } else if ("sau".equals(sec)) {
                    ma.setSsl(true) ;
                    ma.setSecuredAuth(true);
                }
                ma.setLeaveMessagesOnServer("1".equals(rs.getString(10)));
                ma.setDebugLevel("1".equals(rs.getString(11)) ? 1 : 0);
                ma.setWebmailMode("1".equals(rs.getString(12)));
                ma.setPause("1".equals(rs.getString(13)));
                rs.close() ;
                ps.close() ;
                return ma ;
            }
            rs.close() ;
            ps.close() ;
            return null ;            
        } finally {
            close() ;
        }
    }
    
    private void setMailAccount(MailAccount ma)
    throws SQLException {
        try {
            connect() ;
            PreparedStatement ps = conn.prepareStatement("update MAIL_ACCOUNTS set EMAIL=?,USER_NAME=?,PASSWD=?,HOST=?,PORT=?,PROTO=?,MBOX=?,ACTIVE=?,SECURE_CNX=?,LEAVE_ON_SERVER=?,TRACE_MODE=?,WM_MODE=?,PAUSED=? where UID=?") ;
            ps.setString(1,ma.getEmail()) ;
            ps.setString(2,ma.getUser()) ;
            String pass = Cipher.crypt("WL", "WL" + ma.getPassword());
            ps.setString(3, pass);
            ps.setString(4,ma.getHost()) ;
            ps.setInt(5,ma.getPort()) ;
            ps.setString(6,ma.getProto()) ;
            ps.setString(7,ma.getMbox()) ;
            ps.setString(8,ma.getEnable() ? "1" : "0") ;
            String s = "";
            if (ma.isSsl() && !ma.isSecuredAuth()) {
                s = "ssl";
            } else if (!ma.isSsl() && ma.isSecuredAuth()) {
                s = "aut";
            } else if (ma.isSsl() && ma.isSecuredAuth()) {
                s = "sau";
            }
            ps.setString(9, s);
            ps.setString(10, ma.isLeaveMessagesOnServer() ? "1" : "0");
            ps.setString(11, ma.getDebugLevel() > 0 ? "1" : "0");
            ps.setString(12, ma.isWebmailMode() ? "1" : "0");
            ps.setString(13, ma.isPause() ? "1" : "0");
            ps.setString(14,ma.getUid()) ;
            ps.executeUpdate() ;
            ps.close() ;
            if (Sp4mwarsManager.getInstance().isEntrepriseEdition() && (ma.isPause() || ! ma.getEnable())) {
                Sp4mwarsManager.getInstance().removeUser(ma.getEmail());
                util.checkForUnlicensedUsers();
            } else if (Sp4mwarsManager.getInstance().isEntrepriseEdition() && ! ma.isPause()) {
                Sp4mwarsManager.getInstance().addUser(ma.getEmail(), false);
            }
        } finally {
            close() ;
        }
    }
    
    private void addMailAccount(MailAccount ma)
    throws SQLException {
        try {
            connect() ;
            PreparedStatement ps = conn.prepareStatement("insert into MAIL_ACCOUNTS values(?,?,?,?,?,?,?,?,?,0,?,?,?,?,?)") ;
            ps.setString(1,""+System.currentTimeMillis()) ;
            ps.setString(2,ma.getEmail()) ;
            ps.setString(3,ma.getUser()) ;
            String pass = Cipher.crypt("WL", "WL" + ma.getPassword());
            ps.setString(4, pass);
            ps.setString(5,ma.getHost()) ;
            ps.setInt(6,ma.getPort()) ;
            ps.setString(7,ma.getProto()) ;
            ps.setString(8,ma.getMbox()) ;
            ps.setString(9,ma.getEnable() ? "1" : "0") ;
            String s = "";
            if (ma.isSsl() && !ma.isSecuredAuth()) {
                s = "ssl";
            } else if (!ma.isSsl() && ma.isSecuredAuth()) {
                s = "aut";
            } else if (ma.isSsl() && ma.isSecuredAuth()) {
                s = "sau";
            }
            ps.setString(10, s);
            ps.setString(11, ma.isLeaveMessagesOnServer() ? "1" : "0");
            ps.setString(12, ma.getDebugLevel() > 0 ? "1" : "0");
            ps.setString(13, ma.isWebmailMode() ? "1" : "0");
            ps.setString(14, ma.isPause() ? "1" : "0");
            ps.executeUpdate() ;
            ps.close() ;
            if (Sp4mwarsManager.getInstance().isEntrepriseEdition() && ! ma.isPause() && ma.getEnable()) {
                Sp4mwarsManager.getInstance().addUser(ma.getEmail(), false);
            }
        } finally {
            close() ;
        }
    }
    
    private void removeMailAccount(MailAccount ma)
    throws SQLException {
        try {
            connect() ;
            PreparedStatement ps = conn.prepareStatement("delete from MAIL_ACCOUNTS where UID=?") ;
            ps.setString(1,ma.getUid()) ;
            ps.executeUpdate() ;
            ps.close();
            ps = conn.prepareStatement("delete from AS_MAIL_REF where MAIL_ADDR=?") ;
            ps.setString(1,ma.getEmail()) ;
            ps.executeUpdate() ;
            ps.close();
            ps = conn.prepareStatement("delete from AS_POP_UIDL where EMAIL=?") ;
            ps.setString(1,ma.getEmail()) ;
            ps.executeUpdate() ;
            ps.close();
            if (Sp4mwarsManager.getInstance().isEntrepriseEdition()) {
                Sp4mwarsManager.getInstance().removeUser(ma.getEmail());
                util.checkForUnlicensedUsers();
            }
        } finally {
            close() ;
        }
    }
    
    public MailAccount getMailAccount(String addr) {
        renameThread();
        try {
            try {
                MailAccount ma = getMailAccountInternal(addr) ;
                if( ma == null )
                    throw new IllegalArgumentException(addr+": not found") ;
                else
                    return ma ;
            } catch (IllegalArgumentException e) {
                 throw e;
            } catch( Exception e ) {
                throw new IllegalArgumentException(addr+": not found") ;
            }
        } finally {
            close() ;
        }
    }
    
    public void setMailAccount(String user,String xml) {
        renameThread();

        MailUtil mu = new MailUtil() ;
        try {
            XMLJava x2j = new XMLJava() ;
            MailAccount ma = (MailAccount)x2j.convert(xml,new MailAccount()) ;
            if (ma.getEnable()) {
                mu.checkMailbox(ma) ;
            }
            setMailAccount(ma) ;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        } 
    }
    
    public void addMailAccount(String user,String xml) {
        renameThread();

        MailUtil mu = new MailUtil() ;
        try {
            XMLJava x2j = new XMLJava() ;
            MailAccount ma = (MailAccount)x2j.convert(xml,new MailAccount()) ;
            useInternal = true ;
            connect() ;
            
            if (Sp4mwarsManager.getInstance().isPersonalEdition() ||
                Sp4mwarsManager.getInstance().isProfessionalEdition()) {
                PreparedStatement ps = conn.prepareStatement("select USER_NAME from MAIL_USERS") ;
                ResultSet rs = ps.executeQuery() ;
                if (rs.next())
                    user = rs.getString(1) ;
                rs.close();
                ps.close();
            }
            
            PreparedStatement ps = conn.prepareStatement("select * from AS_USERS where REMAIL=? and USER_NAME=?") ;
            ps.setString(1,ma.getEmail()) ;
            ps.setString(2,user) ;
            ResultSet rs = ps.executeQuery() ;
            if (rs.next()) {
                rs.close();
                ps.close();
                throw new IllegalArgumentException(ma.getEmail()+": mail account already exists") ;
            }
            rs.close();
            ps.close();
            
            if (Sp4mwarsManager.getInstance().isPersonalEdition()) {
                // verify mail number
                ps = conn.prepareStatement("select count(*) from MAIL_ACCOUNTS");
                rs = ps.executeQuery();
                if (rs.next() ){
                    int nb = rs.getInt(1);
                    if (nb > 2) {
                        rs.close();
                        ps.close();
                        throw new IllegalArgumentException(ma.getEmail()+ ": max mail account reached");
                    }
                }
                rs.close();
                ps.close();
            }
            
            ps = conn.prepareStatement("select FORWARD,USER_NAME from MAIL_USERS") ;
            rs = ps.executeQuery() ;
            while (rs.next()) {
                String fwd = rs.getString(1) ;
                if (fwd == null || fwd.length() == 0) {
                    continue;
                }
                StringParser sp = new StringParser(fwd,",") ;
                String usr = rs.getString(2) ;
                while (sp.hasMoreTokens()) {
                    String addr = sp.nextToken().trim() ;
                    if (addr.equals(ma.getEmail())) {
                        rs.close() ;
                        ps.close() ;
                        throw new IllegalArgumentException(ma.getEmail()+": mail account used to forward "+usr+"'s email") ;
                    }
                }
            }
            rs.close() ;
            ps.close() ;
            
            MailUtil mutil = new MailUtil() ;
            mutil.setDebug(debug) ;
            if (ma.getEnable())
                mu.checkMailbox(ma) ;
            
            addMailAccount(ma) ;
            PreparedStatement ins = conn.prepareStatement("insert into AS_USERS (REMAIL,USER_NAME,BLOCK_MODE,SEND_CAPTCHA,GREY_HEADER,BLACK_HEADER,CDATE) values(?,?,?,?,?,?,0)") ;
            ins.setString(1,ma.getEmail()) ;
            ins.setString(2,user) ;
            ins.setInt(3,0) ;
            ins.setInt(4,1) ;
            ins.setString(5, "") ;
            ins.setString(6, "") ;
            ins.executeUpdate() ;
            ins.close() ;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        } finally {
            useInternal = false ;
            close() ;
        }
    }
    
    public void removeMailAccount(String user,String email) {
        renameThread();
        boolean oldUseInternal = useInternal ;
        try {
            useInternal = true ;
            connect() ;
            
            MailAccount ma = getMailAccountInternal(email) ;
            if( ma == null )
                throw new IllegalArgumentException(email+": mail account does not exists") ;
            
            if (Sp4mwarsManager.getInstance().isPersonalEdition() ||
                Sp4mwarsManager.getInstance().isProfessionalEdition()) {
                PreparedStatement ps = conn.prepareStatement("select USER_NAME from MAIL_USERS") ;
                ResultSet rs = ps.executeQuery() ;
                if (rs.next())
                    user = rs.getString(1) ;
                rs.close();
                ps.close();
            }
            
            PreparedStatement del = conn.prepareStatement("delete from AS_USERS where REMAIL=? and USER_NAME=?") ;
            del.setString(1,email) ;
            del.setString(2,user) ;
            del.executeUpdate() ;
            del.close() ;
            
            del = conn.prepareStatement("delete from MAIL_ACCOUNTS where UID=?") ;
            del.setString(1,ma.getUid()) ;
            del.executeUpdate() ;
            del.close() ;
            
            del = conn.prepareStatement("delete from AS_MAIL_REF where MAIL_ADDR=?") ;
            del.setString(1,email) ;
            del.executeUpdate() ;
            del.close() ;
            
            del = conn.prepareStatement("delete from AS_POP_UIDL where EMAIL=?") ;
            del.setString(1,email) ;
            del.executeUpdate() ;
            del.close() ;
            
            if (Sp4mwarsManager.getInstance().isEntrepriseEdition()) {
                Sp4mwarsManager.getInstance().removeUser(ma.getEmail());
                util.checkForUnlicensedUsers();
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        } finally {
            // use a if to leave it to true in that case...
            if( ! oldUseInternal )
                useInternal = false ;
            close() ;
        }
    }

    /**
     *  getMailUser - checks the password and reads the user's data, or null if the user is unknown.
     */
    private MailUser getMailUser(String user,String pass)
    throws SQLException {
        if( debug )
            System.err.println("==> ADMIN.getMailUser("+user+")") ;
        try {
            connect() ;
            if (Sp4mwarsManager.getInstance().isLdapAuth()) {
                return getLdapUser(user, pass);
            }
            PreparedStatement ps = conn.prepareStatement("select * from MAIL_USERS where USER_NAME=?") ;
            ps.setString(1,user) ;
            ResultSet rs = ps.executeQuery() ;
            if( rs.next() ) {
                MailUser mu = new MailUser() ;
                mu.setUser(rs.getString(1)) ;
                String s = rs.getString(2) ;
                try {
                    String p = Cipher.decrypt("WL", s);
                    if (p.startsWith("WL")) {
                        s = p.substring(2);
                    }
                } catch (UnsupportedOperationException uoe) {
                }
                if( ! s.equals(pass) ) {
                    if( debug ) System.err.println("\t bad pass - exiting") ;
                    throw new IllegalArgumentException(user+": authentication failed") ;
                }
                mu.setPassword(s);
                mu.setForward(rs.getString(3)) ;
                mu.setForgot(rs.getString(4)) ;
                mu.setForgotAnswer(rs.getString(5)) ;
                mu.setDeliverBothLocalAndForward("1".equals(rs.getString(6))) ;
                String ar = rs.getString(7) ;
                try {
                    int a = Integer.parseInt(ar) ;
                    if( (a & 1) == 1 ) mu.setAutoReply(true) ;
                    if( (a & 2) == 2 ) mu.setUseHtml(true) ;
                } catch( Exception ignore ) {}
                mu.setOwnquestion(rs.getString(8)) ;
                mu.setName(rs.getString(9)) ;
                if( mu.getName() == null ) mu.setName("") ;
                mu.setBlockMode(rs.getInt(11)) ;
                mu.setSendCaptcha(rs.getInt(12));
                rs.close() ;
                ps.close() ;
                
                // now, get reply information
                ps = conn.prepareStatement("select END_DATE,DATE_FORMAT,TEXT from AS_VACATION_MSG where USER_NAME=?") ;
                ps.setString(1,user) ;
                rs = ps.executeQuery() ;
                if( rs.next() ) {
                    mu.setAutoReplyEnd(rs.getLong(1)) ;
                    mu.setReplyDateFormat(rs.getString(2)) ;
                    byte [] buff = rs.getBytes(3) ;
                    if( buff != null ) mu.setReplyText(new String(buff)) ;
                }
                rs.close() ;
                ps.close() ;
                
                // get alias
                ps = conn.prepareStatement("select ALIAS from AS_USERALIAS where USER_NAME=?") ;
                ps.setString(1,user) ;
                rs = ps.executeQuery() ;
                ArrayList<String> l = new ArrayList<String>() ;
                while( rs.next() )
                    l.add(rs.getString(1)) ;
                rs.close() ;
                ps.close() ;
                if( l.size() > 0 )
                    mu.setAlias((String [])l.toArray(new String[l.size()])) ;
                return mu ;
            }
            rs.close() ;
            ps.close() ;
            if( debug ) System.err.println("\treturn NULL...") ;
            return null ;
        } finally {
            close() ;
        }
    }
    
    public MailUser getMailUser(String user)
    throws SQLException {
        renameThread();

        try {
            connect() ;
            PreparedStatement ps = conn.prepareStatement("select * from MAIL_USERS where USER_NAME=?") ;
            ps.setString(1,user) ;
            ResultSet rs = ps.executeQuery() ;
            if( rs.next() ) {
                MailUser mu = new MailUser() ;
                mu.setUser(rs.getString(1)) ;
                String s = rs.getString(2) ;

                try {
                    String p = Cipher.decrypt("WL", s);
                    if (p.startsWith("WL")) {
                        s = p.substring(2);
                    }
                } catch (UnsupportedOperationException uoe) {
                }
                mu.setPassword(s);
                mu.setForward(rs.getString(3)) ;
                mu.setForgot(rs.getString(4)) ;
                if( mu.getForgot() == null ) mu.setForgot("") ;
                mu.setForgotAnswer(rs.getString(5)) ;
                if( mu.getForgotAnswer() == null ) mu.setForgotAnswer("") ;
                mu.setDeliverBothLocalAndForward("1".equals(rs.getString(6))) ;
                String ar = rs.getString(7) ;
                try {
                    int a = Integer.parseInt(ar) ;
                    if( (a & 1) == 1 ) mu.setAutoReply(true) ;
                    if( (a & 2) == 2 ) mu.setUseHtml(true) ;
                } catch( Exception ignore ) {}
                mu.setOwnquestion(rs.getString(8)) ;
                mu.setName(rs.getString(9)) ;
                if( mu.getName() == null ) mu.setName("") ;
                mu.setBlockMode(rs.getInt(11)) ;
                mu.setSendCaptcha(rs.getInt(12));
                rs.close() ;
                ps.close() ;
                
                // now, get reply information
                ps = conn.prepareStatement("select END_DATE,DATE_FORMAT,TEXT from AS_VACATION_MSG where USER_NAME=?") ;
                ps.setString(1,user) ;
                rs = ps.executeQuery() ;
                if( rs.next() ) {
                    mu.setAutoReplyEnd(rs.getLong(1)) ;
                    mu.setReplyDateFormat(rs.getString(2)) ;
                    byte [] buff = rs.getBytes(3) ;
                    if( buff != null ) mu.setReplyText(new String(buff)) ;
                }
                rs.close() ;
                ps.close() ;
                
                // get alias
                ps = conn.prepareStatement("select ALIAS from AS_USERALIAS where USER_NAME=?") ;
                ps.setString(1,user) ;
                rs = ps.executeQuery() ;
                ArrayList<String> l = new ArrayList<String>() ;
                while( rs.next() )
                    l.add(rs.getString(1)) ;
                rs.close() ;
                ps.close() ;
                if( l.size() > 0 )
                    mu.setAlias((String [])l.toArray(new String[l.size()])) ;
                return mu ;
            }
            rs.close() ;
            ps.close() ;
            return null ;
        } finally {
            close() ;
        }
    }

	private void addMailUser(MailUser mu) throws SQLException {
		if (debug)
			System.err.println("==> ADMIN.addMailUser " + mu);

		try {
			connect();

			int i;
			PreparedStatement ps;

			ps = conn.prepareStatement("insert into MAIL_USERS values(?,?,?,?,?,?,'0',?,?,?,?,?)");
			ps.setString(1, mu.getUser());
			String pass = Cipher.crypt("WL", "WL" + mu.getPassword());
			ps.setString(2, pass);
			ps.setString(3, mu.getForward());
			ps.setString(4, mu.getForgot());
			ps.setString(5, mu.getForgotAnswer());
			ps.setString(6, mu.getDeliverBothLocalAndForward() ? "1" : "0");
			ps.setString(7, mu.getOwnquestion());
			ps.setString(8, mu.getName());
				ps.setLong(9, System.currentTimeMillis());
				ps.setInt(10, mu.getBlockMode());
				ps.setInt(11, mu.getSendCaptcha());

			ps.executeUpdate();
			ps.close();

			if (mu.getAlias() != null) {
				ps = conn.prepareStatement("insert into AS_USERALIAS values(?,?)");
				ps.setString(1, mu.getUser());

				for (i = 0; i < mu.getAlias().length; i++) {
					if (mu.getAlias()[i] != null && mu.getAlias()[i].trim().length() > 0) {
						ps.setString(2, mu.getAlias()[i]);
						ps.executeUpdate();
					}
				}
				ps.close();
			}
			if (Sp4mwarsManager.getInstance().isEntrepriseEdition() && Sp4mwarsManager.getInstance().isGatewayMode()) {
				Sp4mwarsManager.getInstance().addUser(mu.getUser());
			}
		}

		finally {
			close();
		}
	}

	/**
	 * check the forwarding addresses against the MAIL_ACCOUNTS table and the
	 * given mail accounts.<br>
	 * if a forwarding mail address is already a protected mail account, or a
	 * local forward points to the same user : throw IllegalArgumentException<br>
	 * 
	 * @param fwd
	 *            the forwarding addresses, comma separated
	 * @param ma
	 *            the array of mail account to check (may be null)
	 * @param user
	 *            the user name
	 * @throws SQLException
	 */
	private void checkForward(String fwd, MailAccount[] ma, String user) throws SQLException {
		connect();
		ResultSet rs;
		PreparedStatement ps;
		ps = conn.prepareStatement("select * from MAIL_ACCOUNTS where EMAIL=?");

		if (fwd != null && fwd.length() > 0) {
			StringParser sp = new StringParser(fwd, ",");
			while (sp.hasMoreTokens()) {
				String addr = sp.nextToken().trim();
				if (addr.indexOf('@') == -1) {
					if (addr.equals(user))
						throw new IllegalArgumentException(addr + ": forward not allowed on same user");
					continue;
				}
				ps.setString(1, addr);
				rs = ps.executeQuery();
				if (rs.next()) {
					// this forwarding is a mail account :
					rs.close();
					ps.close();
					throw new IllegalArgumentException(addr + ": forward address not allowed (already protected by SpamWars)");
				}
				rs.close();
				if (ma != null) {
					for (int i = 0; i < ma.length; i++) {
						if (addr.equals(ma[i].getEmail())) {
							throw new IllegalArgumentException(addr + ": forward address not allowed (already protected by SpamWars)");
						}
					}
				}
			}
		}
		ps.close();
	}

	private void setMailUser(MailUser mu) throws SQLException {
		if (debug)
			System.err.println("==> ADMIN.setMailUser " + mu);
		try {
			connect();

			int i;
			PreparedStatement ps;

			ps = conn.prepareStatement("update MAIL_USERS set PASSWD=?,FORWARD=?,FORGOT_PASS=?," + "FORGOT_ANSWER=?,DELIVER_LOCAL=?,OWN_QUESTION=?,NAME=?,BLOCK_MODE=?,SEND_CAPTCHA=? where USER_NAME=?");

			String pass = Cipher.crypt("WL", "WL" + mu.getPassword());
			ps.setString(1, pass);
			ps.setString(2, mu.getForward());
			ps.setString(3, mu.getForgot());
			ps.setString(4, mu.getForgotAnswer());
			ps.setString(5, mu.getDeliverBothLocalAndForward() ? "1" : "0");
			ps.setString(6, mu.getOwnquestion());
			ps.setString(7, mu.getName());
			ps.setInt(8, mu.getBlockMode());
			ps.setInt(9, mu.getSendCaptcha());
			ps.setString(10, mu.getUser());

			ps.executeUpdate();
			ps.close();

			ps = conn.prepareStatement("delete from AS_USERALIAS where USER_NAME=?");
			ps.setString(1, mu.getUser());
			ps.executeUpdate();
			ps.close();

			if (mu.getAlias() != null && mu.getAlias().length > 0) {
				ps = conn.prepareStatement("insert into AS_USERALIAS values(?,?)");
				ps.setString(1, mu.getUser());
				for (i = 0; i < mu.getAlias().length; i++) {
					if (mu.getAlias()[i].length() > 0) {
						ps.setString(2, mu.getAlias()[i]);
						ps.executeUpdate();
					}
				}
				ps.close();
			}
		}

		finally {
			close();
		}

	}


	/**
	 * remove a user
	 * 
	 * @param name
	 * @throws SQLException
	 */
	private void removeMailUser(String name) throws SQLException {
		log4j.debug("removeMailUser " + name);
		PreparedStatement ps;
		try {
			connect();
			ps = conn.prepareStatement("delete from MAIL_USERS where USER_NAME=?");
			ps.setString(1, name);
			ps.executeUpdate();
			ps.close();
		} catch (Exception ex) {
			log4j.debug("removeMailUser " + name, ex);
		} finally {
			Sp4mwarsManager.getInstance().removeUser(name);
			updateLicenses();
			util.checkForUnlicensedUsers();
			close();
		}
	}

	public void setAutoReply(String user, String lang, boolean autoreply, String text, String type, long endTime, String dateFormat) {
		renameThread();
		try {
			useInternal = true;
			connect();
			MailUser mu = getMailUser(user);
			PreparedStatement ps;
			ps = conn.prepareStatement("update MAIL_USERS set AUTO_REPLY=? where USER_NAME=?");
			ps.setString(1, autoreply ? "1" : "0");
			ps.setString(2, mu.getUser());
			ps.executeUpdate();
			ps.close();

			if (!autoreply && mu.getAutoReply()) {
				// the user has finished the auto reply : clears the database
				ps = conn.prepareStatement("delete from AS_VACATION where USER_NAME=?");
				ps.setString(1, user);
				ps.executeUpdate();
				ps.close();
				ps = conn.prepareStatement("delete from AS_VACATION where USER_NAME in (select REMAIL from AS_USERS where USER_NAME=?)");
				ps.setString(1, user);
				ps.executeUpdate();
				ps.close();
			}
			if (text != null)
				setAutoReplyMessage(user, lang, text, type, endTime, dateFormat);
		} catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e);
		} finally {
			useInternal = false;
			close();
		}
	}

	/**
	 * set an auto-reply message for user
	 * 
	 * @param user
	 *            user name
	 * @param lang
	 *            language for message
	 * @param text
	 *            autoreply text
	 * @param dateFormat
	 *            date format
	 */
	public void setAutoReplyMessage(String user, String lang, String text, String type, long endTime, String dateFormat) {
		renameThread();
		if (lang == null)
			lang = "";
		try {
			connect();

			PreparedStatement ps;
			ResultSet rs;
			ps = conn.prepareStatement("select TEXT from AS_VACATION_MSG where USER_NAME=?");
			ps.setString(1, user);
			rs = ps.executeQuery();
			if (!rs.next()) {
				rs.close();
				ps.close();

				ps = conn.prepareStatement("insert into AS_VACATION_MSG(USER_NAME,END_DATE,DATE_FORMAT,TYPE,MSG_LANG,TEXT) values(?,?,?,?,?,?)");
				int idx = 1;
				ps.setString(idx++, user);
				ps.setLong(idx++, endTime);
				ps.setString(idx++, dateFormat);
				ps.setString(idx++, type);
				ps.setString(idx++, lang);
				if (text == null) {
					ps.setBytes(idx++, null);
				} else {
					ps.setBytes(idx++, text.getBytes());
				}
				ps.executeUpdate();
				ps.close();
			} else {
				// update condition
				String old = rs.getString(1);
				rs.close();
				ps.close();
				if (text == null ? old != null : !text.equals(old)) {
					// update only if text has changed
					ps = conn.prepareStatement("update AS_VACATION_MSG set END_DATE=?,DATE_FORMAT=?,TYPE=?,MSG_LANG=?,TEXT=? where USER_NAME=?");
					int idx = 1;

					ps.setLong(idx++, endTime);
					ps.setString(idx++, dateFormat);
					ps.setString(idx++, type);
					ps.setString(idx++, lang);

					if (text == null) {
						ps.setBytes(idx++, null);
					} else {
						ps.setBytes(idx++, text.getBytes());
					}
					ps.setString(idx++, user);
					ps.executeUpdate();
					ps.close();
				}
			}
		} catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e);
		} finally {
			close();
		}
	}

	public String[] getAutoReplyMessage(String user) {
		renameThread();
		try {
			connect();
			PreparedStatement ps = conn.prepareStatement("select DATE_FORMAT,TYPE,TEXT,MSG_LANG from AS_VACATION_MSG where USER_NAME=?");
			ps.setString(1, user);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				rs.close();
				ps.close();
				return null;
			}
			String t[] = new String[4];
			t[0] = rs.getString(1);
			t[1] = rs.getString(2);
			byte buff[] = rs.getBytes(3);
			if (buff != null)
				t[2] = new String(buff);
			t[3] = rs.getString(4);
			rs.close();
			ps.close();
			return t;
		} catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e);
		} finally {
			close();
		}
	}

	/**
	 * Remove the registration message for a user / type
	 * 
	 * @param user
	 * @param type
	 * @param lang
	 */
	public void removeRegistrationMessage(String user, int type, String lang) {
		renameThread();
		if (lang == null)
			lang = "";
		try {
			connect();
			PreparedStatement ps = conn.prepareStatement("delete from AS_REGISTRATION_MSG where USER_NAME=? and TYPE=? and MSG_LANG=?");
			ps.setString(1, user);
			ps.setString(2, "" + type);
			ps.setString(3, lang);
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e);
		} finally {
			close();
		}
	}

	public void setRegistrationMessage(String user, int type, String text, String dateFormat, boolean useOwn, String lang) {
		renameThread();
		if (lang == null)
			lang = "";
		try {
			connect();
			PreparedStatement ps;
			ResultSet rs;

			ps = conn.prepareStatement("select NAME from AS_REGISTRATION_MSG where USER_NAME=? and TYPE=? and MSG_LANG=?");
			ps.setString(1, user);
			ps.setString(2, "" + type);
			ps.setString(3, lang);
			rs = ps.executeQuery();
			if (rs.next()) {
				rs.close();
				ps.close();

				ps = conn.prepareStatement("update AS_REGISTRATION_MSG set NAME=?,DATA=? where USER_NAME=? and TYPE=? and MSG_LANG=?");
				ps.setString(1, dateFormat);
				ps.setBytes(2, text.getBytes());
				ps.setString(3, user);
				ps.setString(4, "" + type);
				ps.setString(5, lang);
				ps.executeUpdate();

			} else {
				rs.close();
				ps.close();

				ps = conn.prepareStatement("insert into AS_REGISTRATION_MSG values(?,?,?,?,?)");
				ps.setString(1, user);
				ps.setString(2, "" + type);
				ps.setString(3, dateFormat);
				ps.setString(4, lang);
				ps.setBytes(5, text.getBytes());
				ps.executeUpdate();

			}

			if (!"*".equals(user) && type == 1) {
				// captcha message
				rs.close();
				ps.close();
				ps = conn.prepareStatement("select SEND_CAPTCHA from MAIL_USERS where USER_NAME=?");
				ps.setString(1, user);
				rs = ps.executeQuery();
				if (rs.next()) {
					int sendCaptcha = rs.getInt(1);
					if (sendCaptcha > 0) {
						ps = conn.prepareStatement("update MAIL_USERS set SEND_CAPTCHA=? where USER_NAME=?");
						ps.setInt(1, useOwn ? 2 : 1);
						ps.setString(2, user);
						ps.executeUpdate();
					}
				}
			} else if (type == 1) {
				// * captcha message
				rs.close();
				ps.close();
				ps = conn.prepareStatement("select VALUE from AS_PROPERTIES where NAME='use-db-register' and USER_NAME='*'");
				rs = ps.executeQuery();
				if (rs.next()) {
					rs.close();
					ps.close();
					ps = conn.prepareStatement("update AS_PROPERTIES set VALUE=? where NAME='use-db-register' and USER_NAME='*'");
					ps.setString(1, "" + useOwn);
					ps.executeUpdate();
					ps.close();
				} else {
					rs.close();
					ps.close();
					ps = conn.prepareStatement("insert into AS_PROPERTIES values('use-db-register','*',?)");
					ps.setString(1, "" + useOwn);
					ps.executeUpdate();
					ps.close();
				}
			}
		} catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e);
		} finally {
			close();
		}
	}

	public void setPersonalRegistrationMessage(String user, boolean useOwn) {
		renameThread();
		try {
			connect();
			PreparedStatement ps;
			ResultSet rs;
			if ("*".equals(user)) {
				ps = conn.prepareStatement("select VALUE from AS_PROPERTIES where NAME='use-db-register' and USER_NAME='*'");
				rs = ps.executeQuery();
				if (rs.next()) {
					rs.close();
					ps.close();
					ps = conn.prepareStatement("update AS_PROPERTIES set VALUE=? where NAME='use-db-register' and USER_NAME='*'");
					ps.setString(1, "" + useOwn);
					ps.executeUpdate();
					ps.close();
				} else {
					rs.close();
					ps.close();
					ps = conn.prepareStatement("insert into AS_PROPERTIES values('use-db-register','*',?)");
					ps.setString(1, "" + useOwn);
					ps.executeUpdate();
					ps.close();
				}
				rs.close();
			} else {
				ps = conn.prepareStatement("select SEND_CAPTCHA from MAIL_USERS where USER_NAME=?");
				ps.setString(1, user);
				rs = ps.executeQuery();
				if (rs.next()) {
					int sendCaptcha = rs.getInt(1);
					if (sendCaptcha > 0) {
						rs.close();
						ps.close();
						ps = conn.prepareStatement("update MAIL_USERS set SEND_CAPTCHA=? where USER_NAME=?");
						ps.setInt(1, useOwn ? 2 : 1);
						ps.setString(2, user);
						ps.executeUpdate();
						ps.close();
					} else {
						rs.close();
						ps.close();
					}
				} else {
					rs.close();
					ps.close();
				}
			}
		} catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e);
		} finally {
			close();
		}
	}

	public boolean usePersonalRegistrationMessage(String user) {
		renameThread();
		try {
			connect();
			if ("*".equals(user)) {
				return !"false".equals(util.getProperty("use-db-register", "*", false));
			} else {
				PreparedStatement ps = conn.prepareStatement("select SEND_CAPTCHA from MAIL_USERS where USER_NAME=?");
				ps.setString(1, user);
				ResultSet rs = ps.executeQuery();
				boolean ret = false;
				if (rs.next()) {
					int regmod = rs.getInt(1);
					ret = regmod == 2;
				}
				rs.close();
				ps.close();
				return ret;
			}
		} catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e);
		} finally {
			close();
		}
	}

	public boolean usePersonalGreetingMessage(String user) {
		renameThread();
		try {
			try {
				connect();
				if ("*".equals(user)) {
					return !"false".equals(util.getProperty("use-db-register", "*", false));
				} else {
					PreparedStatement ps = conn.prepareStatement("select SEND_CAPTCHA from MAIL_USERS where USER_NAME=?");
					ps.setString(1, user);
					ResultSet rs = ps.executeQuery();
					int sendCaptcha = 0;
					if (rs.next()) {
						sendCaptcha = rs.getInt(1);
					}
					rs.close();
					ps.close();

					String ownMessProp = util.getProperty("allow-user-register", user, true);
					boolean ownmess = false;
					if ("true".equals(ownMessProp) && sendCaptcha == 2) {
						ps = conn.prepareStatement("select NAME from AS_REGISTRATION_MSG where USER_NAME=? and TYPE='3'");
						ps.setString(1, user);
						rs = ps.executeQuery();
						if (rs.next()) {
							ownmess = true;
						}
						rs.close();
						ps.close();
					}
					return ownmess;
				}
			} catch (Exception e) {
				log4j.error("", e);
				throw new RuntimeException(e);
			}
		} finally {
			close();
		}
	}

	/**
	 * return the list of available language for auto-response localization see
	 * ressources for supported languages
	 * 
	 * @return list of language code
	 */
	public String[] getAvailableLanguage() {
		renameThread();
		log4j.debug("getAvailableLanguage");
		ArrayList<String> l = MailLocalization.getSupportedLanguages();
		if (l.size() == 0)
			return null;
		l.add(0, "");
		String tab[] = l.toArray(new String[l.size()]);
		return tab;
	}

	/**
	 * return the list of modified language for registration message
	 * 
	 * @param user
	 * @param type
	 * @return the language codes, or null if there is none
	 */
	public String[] getRegistrationLanguage(String user, int type) {
		renameThread();
		try {
			connect();
			PreparedStatement ps;
			ResultSet rs;

			ps = conn.prepareStatement("select MSG_LANG from AS_REGISTRATION_MSG where USER_NAME=? and TYPE=?");
			ps.setString(1, user);
			ps.setString(2, "" + type);
			rs = ps.executeQuery();
			ArrayList<String> l = new ArrayList<String>();
			while (rs.next()) {
				l.add(rs.getString(1));
			}
			rs.close();
			ps.close();

			if (l.size() == 0)
				return null;
			String tab[] = l.toArray(new String[l.size()]);
			return tab;
		} catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e);
		} finally {
			close();
		}
	}

	private String cleanupMessage(String text) {
		if (text.indexOf("[dealer]") != -1)
			text = StringUtility.replace(text, "[dealer]", "");
		if (text.indexOf("[dealer:fr]") != -1)
			text = StringUtility.replace(text, "[dealer:fr]", "");
		if (text.indexOf("[dealer:sp]") != -1)
			text = StringUtility.replace(text, "[dealer:sp]", "");
		if (text.indexOf("[dealer:it]") != -1)
			text = StringUtility.replace(text, "[dealer:it]", "");
		if (text.indexOf("[dealer:en]") != -1)
			text = StringUtility.replace(text, "[dealer:en]", "");
		return text;
	}

    // Types 1, 2 and 3 without a user return the built-in text in tab[1], with tab[0] left null.
    // Editions other than enterprise get that text through cleanupMessage. With a user, the stored
    // row comes back as {NAME, DATA}, or null if there is none.
    public String[] getRegistrationMessage(String user, int type, String lang) {
        renameThread();
        // A null lang is matched as "" in the MSG_LANG lookup below.
        if (lang == null)
            lang = "";
        if (type == 1 && user == null) {
            String tab[] = new String[2];
            tab[1] = DefaultMessages.getDefaultRegistration(lang);
            if (!Sp4mwarsManager.getInstance().isEntrepriseEdition())
                tab[1] = cleanupMessage(tab[1]);
            return tab;
        }
        if (type == 2 && user == null) {
            String tab[] = new String[2];
            tab[1] = DefaultMessages.getDefaultRegistrationRetry(lang);
            if (!Sp4mwarsManager.getInstance().isEntrepriseEdition())
                tab[1] = cleanupMessage(tab[1]);
            return tab;
        }
        if (type == 3 && user == null) {
            String tab[] = new String[2];
            tab[1] = DefaultMessages.getDefaultRegistrationGreetings(lang);
            if (!Sp4mwarsManager.getInstance().isEntrepriseEdition())
                tab[1] = cleanupMessage(tab[1]);
            return tab;
        }
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement(
                    "select NAME,DATA from AS_REGISTRATION_MSG where USER_NAME=? and TYPE=? and MSG_LANG=?");
            ps.setString(1, user);
            // TYPE is compared as a string, so type 2 becomes "2". The image methods use TYPE "4".
            ps.setString(2, "" + type);
            ps.setString(3, lang);
            ResultSet rs = ps.executeQuery();
            String[] tab = null;
            if (rs.next()) {
                tab = new String[2];
                tab[0] = rs.getString(1);
                byte buff[] = rs.getBytes(2);
                if (buff != null)
                    tab[1] = new String(buff);
            }
            rs.close();
            ps.close();
            return tab;
        } catch (Exception e) {
            log4j.error("", e);
            throw new RuntimeException(e);
        } finally {
            close();
        }
    }

    // Stores an image as a TYPE "4" row. DATA is updated if the user already has an image with
    // this name, otherwise a row is inserted. As long as images go through this method, a name
    // occurs at most once per user.
    public void setRegistrationImage(String user, File file, String name) {
        renameThread();
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement(
                    "select NAME from AS_REGISTRATION_MSG where USER_NAME=? and TYPE=? and NAME=?");
            ps.setString(1, user);
            ps.setString(2, "4");
            ps.setString(3, name);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                rs.close();
                ps.close();
                ps = conn
                        .prepareStatement("update AS_REGISTRATION_MSG set DATA=? where USER_NAME=? and TYPE=? and NAME=?");
                byte[] buff = FileContent.getContent(file);
                ps.setBytes(1, buff);
                ps.setString(2, user);
                ps.setString(3, "4");
                ps.setString(4, name);
                ps.executeUpdate();
                ps.close();
            } else {
                rs.close();
                ps.close();
                ps = conn
                        .prepareStatement("insert into AS_REGISTRATION_MSG values(?,?,?,?,?)");
                ps.setString(1, user);
                ps.setString(2, "4");
                ps.setString(3, name);
                ps.setString(4, "");
                byte[] buff = FileContent.getContent(file);
                ps.setBytes(5, buff);
                ps.executeUpdate();
                ps.close();
            }
        } catch (Exception e) {
            log4j.error("", e);
            throw new RuntimeException(e);
        } finally {
            close();
        }
    }

    // Returns null rather than an empty array when the user has no images.
    public String[] listRegistrationImage(String user) {
        renameThread();
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement(
                    "select NAME from AS_REGISTRATION_MSG where USER_NAME=? and TYPE=?");
            ps.setString(1, user);
            ps.setString(2, "4");
            ResultSet rs = ps.executeQuery();
            ArrayList<String> l = new ArrayList<String>();
            while (rs.next()) {
                l.add(rs.getString(1));
            }
            rs.close();
            ps.close();
            if (l.size() == 0)
                return null;
            return (String[]) l.toArray(new String[l.size()]);
        } catch (Exception e) {
            log4j.error("", e);
            throw new RuntimeException(e);
        } finally {
            close();
        }
    }

    // Copies the stored image into a new temp file in attachmentDir, using the ".jpg" suffix
    // whatever the bytes are. The file is removed at JVM exit at the latest, so the caller may
    // delete it sooner. Returns null if there is no such image.
    public File getRegistrationImage(String user, String name) {
        renameThread();
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement(
                    "select DATA from AS_REGISTRATION_MSG where USER_NAME=? and TYPE=? and NAME=?");
            ps.setString(1, user);
            ps.setString(2, "4");
            ps.setString(3, name);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                byte[] buff = rs.getBytes(1);
                File tmp = File.createTempFile("tmp_", ".jpg", attachmentDir);
                tmp.deleteOnExit();
                FileOutputStream fos = new FileOutputStream(tmp);
                fos.write(buff);
                fos.flush();
                fos.close();
                rs.close();
                ps.close();
                return tmp;
            }
            rs.close();
            ps.close();
            return null;
        } catch (Exception e) {
            log4j.error("", e);
            throw new RuntimeException(e);
        } finally {
            close();
        }
    }

    // Deletes every row of the user, including the TYPE "4" images.
    public void removeRegistrationMessage(String user) {
        renameThread();
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement(
                    "delete from AS_REGISTRATION_MSG where USER_NAME=?");
            ps.setString(1, user);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            log4j.error("", e);
            throw new RuntimeException(e);
        } finally {
            close();
        }
    }

    public void removeRegistrationImage(String user, String name) {
        renameThread();
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement(
                    "delete from AS_REGISTRATION_MSG where USER_NAME=? and TYPE=? and NAME=?");
            ps.setString(1, user);
            ps.setString(2, "4");
            ps.setString(3, name);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            log4j.error("", e);
            throw new RuntimeException(e);
        } finally {
            close();
        }
    }

    // Builds a test message of kind what (1 registration, 2 retry, 3 greeting, 10 vacation) and
    // sends it. Any other value builds nothing and returns null.
    public String[] tryMessage(String user, String from, String to, int what,
            String option, String lang, int type, boolean debug) {
        String ret[] = null;
        renameThread();
        log4j.debug("tryMessage(" + user + "," + from + "," + to + "," + what + "," + option + "," + lang + "," + type + "," + debug + ")");
        try {
            connect();
            long time = System.currentTimeMillis();
            TextCreator textCreator = new TextCreator();
            // The captcha text is lower-cased before it is put into the message.
            String captcha = textCreator.getText().toLowerCase();
            MailMessage mm = null;
            String userName = "Test user";
            String dest = "someone@somewhere.com";
            // A non-empty from becomes the destination of the generated message. The user's REMAIL
            // is read only when from is empty.
            if (from != null && from.length() > 0)
                dest = from;
            int sendCaptcha = 1;
            if (what == 1) {
                // For "*" the lookups are skipped, so the defaults "Test user", sendCaptcha 1 and
                // the placeholder destination stay.
                if (!"*".equals(user)) {
                    PreparedStatement ps = conn.prepareStatement(
                            "select NAME,SEND_CAPTCHA from MAIL_USERS where USER_NAME=?");
                    ps.setString(1, user);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        userName = rs.getString(1);
                        sendCaptcha = rs.getInt(2);
                        // A stored SEND_CAPTCHA of 0 is raised to 1, so the test never runs with
                        // mode 0. When no row is found, the value also stays 1.
                        if (sendCaptcha == 0)
                            sendCaptcha = 1;
                    }
                    rs.close();
                    ps.close();
                    if (from == null || from.length() == 0) {
                        ps = conn.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
                        ps.setString(1, user);
                        rs = ps.executeQuery();
                        if (rs.next()) {
                            dest = rs.getString(1);
                        }
                        rs.close();
                        ps.close();
                    }
                }
                MailMessage mail = new MailMessage();
                mail.setDate(new Date());
                StringBuilder sb = new StringBuilder("test message (");
                if (lang != null && lang.length() > 0)
                    sb.append(lang).append("-");
                // Subject example: lang "fr" and type 2 give "test message (fr-perso)". A type
                // outside 0..3 gives "test message (fr-)", and with no lang it is "test message
                // (perso)".
                if (type == 2)
                    sb.append("perso");
                else if (type == 1)
                    sb.append("system");
                else if (type == 3)
                    sb.append("admin");
                else if (type == 0)
                    sb.append("current");
                sb.append(")");
                mail.setSubject(sb.toString());
                String toMsg = to;
                if (to != null && to.length() > 0) {
                    mail.setFromAddress(to);
                } else {
                    mail.setFromAddress("unknown@somedomain.com");
                    toMsg = "unknown@somedomain.com";
                }
                mail.setToAddress(dest);
                mm = util.getRegistrationMessage(
                        user, userName, toMsg, dest, mail, time, captcha,
                        sendCaptcha, lang, type, false);
            } else if (what == 2) { // RETRY
                if (!"*".equals(user)) {
                    PreparedStatement ps = conn.prepareStatement(
                            "select NAME,SEND_CAPTCHA from MAIL_USERS where USER_NAME=?");
                    ps.setString(1, user);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        userName = rs.getString(1);
                        sendCaptcha = rs.getInt(2);
                        if (sendCaptcha == 0)
                            sendCaptcha = 1;
                    }
                    rs.close();
                    ps.close();
                    if (from == null || from.length() == 0) {
                        ps = conn.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
                        ps.setString(1, user);
                        rs = ps.executeQuery();
                        if (rs.next()) {
                            dest = rs.getString(1);
                        }
                        rs.close();
                        ps.close();
                    }
                }
                // The content id has the form "part1.<millis>@<domain>" and changes with the
                // current time.
                String cid = "part1." + System.currentTimeMillis() + "@" + domain;
                String toMsg = to;
                if (to == null || to.length() == 0)
                    toMsg = "unknown@somedomain.com";
                mm = util.getRetryMessage(
                        user, userName, toMsg, dest, time, captcha, sendCaptcha, cid);
            } else if (what == 3) { // GREETING
                if (!"*".equals(user)) {
                    PreparedStatement ps = conn.prepareStatement(
                            "select NAME,SEND_CAPTCHA from MAIL_USERS where USER_NAME=?");
                    ps.setString(1, user);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        userName = rs.getString(1);
                        sendCaptcha = rs.getInt(2);
                        if (sendCaptcha == 0)
                            sendCaptcha = 1;
                    }
                    rs.close();
                    ps.close();
                    if (from == null || from.length() == 0) {
                        ps = conn.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
                        ps.setString(1, user);
                        rs = ps.executeQuery();
                        if (rs.next()) {
                            dest = rs.getString(1);
                        }
                        rs.close();
                        ps.close();
                    }
                }
                String toMsg = to;
                if (to == null || to.length() == 0)
                    toMsg = "unknown@somedomain.com";
                mm = util.getGreetingMessage(
                        user, userName, toMsg, dest, time, sendCaptcha, option, lang);
            } else if (what == 10) { // VACATION
                long end = 0L;
                if (!"*".equals(user)) {
                    PreparedStatement ps = conn.prepareStatement(
                            "select NAME from MAIL_USERS where USER_NAME=?");
                    ps.setString(1, user);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        userName = rs.getString(1);
                    }
                    rs.close();
                    ps.close();
                    ps = conn.prepareStatement(
                            "select END_DATE from AS_VACATION_MSG where USER_NAME=?");
                    ps.setString(1, user);
                    rs = ps.executeQuery();
                    if (rs.next()) {
                        end = rs.getLong(1);
                    }
                    rs.close();
                    ps.close();
                    if (from == null || from.length() == 0) {
                        ps = conn.prepareStatement(
                                "select REMAIL,SEND_CAPTCHA from AS_USERS where USER_NAME=?");
                        ps.setString(1, user);
                        rs = ps.executeQuery();
                        if (rs.next()) {
                            dest = rs.getString(1);
                            sendCaptcha = rs.getInt(2);
                            if (sendCaptcha == 0)
                                sendCaptcha = 1;
                        }
                        rs.close();
                        ps.close();
                    }
                }
                if (end == 0L) {
                    // 604800000 ms is 7 × 24 × 3600 × 1000, one week from now. It applies when the
                    // user has no AS_VACATION_MSG row or its END_DATE is 0.
                    end = System.currentTimeMillis() + 604800000L;
                }
                MailMessage mail = new MailMessage();
                mail.setDate(new Date());
                mail.setSubject("test message");
                String toMsg = to;
                if (to != null && to.length() > 0) {
                    mail.setFromAddress(to);
                } else {
                    mail.setFromAddress("unknown@somedomain.com");
                    toMsg = "unknown@somedomain.com";
                }
                mail.setToAddress(dest);
                mm = util.getVacationMail(user, userName, toMsg, dest,
                        false, null, end, mail, time);
            }
            if (mm != null) {
                File attachmentDir = this.attachmentDir;
                // The message goes to a temp file in attachmentDir so that forwardMail or
                // checkSmtp can read it. The finally below removes the file.
                File rfc822file = File.createTempFile("test_mail", ".tmp", this.attachmentDir);
                mm.writeTo(rfc822file);
                try {
                    // A non-empty to sends the test out to that address. An empty to delivers it
                    // as mail for this user would be delivered, following the user's FORWARD and
                    // DELIVER_LOCAL settings.
                    if (to != null && to.length() != 0) {
                        // This debug is the parameter, which hides the field of the same name.
                        // Without it the mail only goes to forwardMail and ret stays null.
                        if (!debug) {
                            util.forwardMail(rfc822file, mm.getFromAddress(), null,
                                    to);
                        } else {
                            // Only this path fills ret. [0] is "OK" or the message of the
                            // IllegalArgumentException, [1] is the trace collected by MailUtil,
                            // and [2] is left null.
                            ret = new String[3];
                            MailUtil mu = new MailUtil();
                            mu.setDebug(true);
                            String helo = Sp4mwarsManager.getInstance().getDomain();
                            if (ConfigurationManager.getInstance().getSmtpServerIdentity() != null
                                    && ConfigurationManager.getInstance().getSmtpServerIdentity().length() > 0)
                                helo = ConfigurationManager.getInstance().getSmtpServerIdentity();
                            try {
                                String smtpHost = "";
                                int smtpPort = 25;
                                String smtpUser = null;
                                String smtpPass = null;
                                int smtpSecurity = 0;
                                boolean useMxDns = ConfigurationManager.getInstance().isDefaultSmtpServerEnabled();
                                // With default servers enabled, a professional edition may get an
                                // alternate Smtp. Otherwise the first default server is used with
                                // the global credentials. With default servers disabled, only an
                                // enabled gateway sets a host; if none is enabled, smtpHost stays
                                // "".
                                if (useMxDns) {
                                    Smtp smtp = null;
                                    if (Sp4mwarsManager.getInstance().isProfessionalEdition()) {
                                        smtp = ConfigurationManager.getInstance().getAlternateSmtp(null);
                                    }
                                    if (smtp != null) {
                                        log4j.debug("smtp 1=" + smtp);
                                        smtpHost = smtp.getHost();
                                        smtpPort = smtp.getPort();
                                        smtpUser = smtp.getUser();
                                        smtpPass = smtp.getPassword();
                                        smtpSecurity = smtp.getSecurity();
                                    } else {
                                        smtpHost = ConfigurationManager
                                                .getInstance()
                                                .getDefaultSmtpServers()[0];
                                        // A "host:port" entry is split, so "mail.example:587"
                                        // gives host "mail.example" and port 587. Without a colon
                                        // the port stays 25. A non-numeric port throws
                                        // NumberFormatException, which is an
                                        // IllegalArgumentException and so ends up in ret[0].
                                        if (smtpHost.indexOf(':') != -1) {
                                            smtpPort = Integer.parseInt(smtpHost.substring(smtpHost
                                                    .indexOf(':') + 1));
                                            smtpHost = smtpHost.substring(0, smtpHost.indexOf(':'));
                                        }
                                        smtpUser = ConfigurationManager.getInstance()
                                                .getSmtpUser();
                                        smtpPass = ConfigurationManager.getInstance()
                                                .getSmtpPassword();
                                        smtpSecurity = ConfigurationManager.getInstance()
                                                .getSmtpSecurity();
                                    }
                                } else {
                                    if (Sp4mwarsManager.getInstance().isSmtpGatewayEnabled()) {
                                        smtpHost = Sp4mwarsManager.getInstance().getSmtpGatewayHost();
                                        smtpPort = Sp4mwarsManager.getInstance().getSmtpGatewayPort();
                                        smtpUser = Sp4mwarsManager.getInstance().getSmtpGatewayUser();
                                        smtpPass = Sp4mwarsManager.getInstance()
                                                .getSmtpGatewayPassword();
                                    }
                                }
                                // The password is logged only as "****" or null.
                                log4j.debug("smtpHost=" + smtpHost + " smtpUser=" + smtpUser
                                        + " smtpPass=" + (smtpPass != null ? "****" : null) + " smtpPort=" + smtpPort
                                        + " smtpSecurity=" + smtpSecurity + " from="
                                        + mm.getFromAddress() + " to=" + to + " helo="
                                        + helo);
                                mu.checkSmtp(
                                        smtpHost, smtpUser, smtpPass, smtpPort, 20000,
                                        smtpSecurity, mm.getFromAddress(), to, helo,
                                        true, rfc822file);
                                ret[0] = "OK";
                            } catch (IllegalArgumentException e) {
                                ret[0] = e.getMessage();
                            }
                            ret[1] = mu.getTrace();
                        }
                    } else {
                        PreparedStatement ps = conn.prepareStatement(
                                "select FORWARD,DELIVER_LOCAL from MAIL_USERS where USER_NAME=?");
                        ps.setString(1, user);
                        ResultSet rs = ps.executeQuery();
                        rs.next();
                        String remoteAddress = rs.getString(1);
                        // An empty FORWARD counts as no forward at all.
                        if (remoteAddress != null && remoteAddress.length() == 0)
                            remoteAddress = null;
                        boolean deliverLocal = "1".equals(rs.getString(2));
                        // With no forward address the mail goes to the local mailbox, so
                        // forwardMail always gets at least one recipient.
                        if (remoteAddress == null)
                            deliverLocal = true;
                        String mailTo = user + "@" + domain;
                        rs.close();
                        ps.close();
                        util.forwardMail(rfc822file, mm.getFromAddress(), deliverLocal ? mailTo : null, remoteAddress);
                    }
                } catch (Throwable e) {
                    log4j.error("", e);
                    throw new IllegalArgumentException(e.toString());
                } finally {
                    rfc822file.delete();
                }
            }
        } catch (IllegalArgumentException e) {
            log4j.error("", e);
            throw e;
        } catch (Exception e) {
            log4j.error("", e);
        } finally {
            close();
        }
        return ret;
    }

    // Turns a bit mask into a WHERE clause whose alternatives are joined by OR. A status of 0
    // gives "", so callers can append the result unconditionally, and the leading space lets it
    // follow a table name directly. Only bits 1, 2, 4, 8, 16, 128 and 256 add a condition.
    // Example: 3 (1|2) gives " where ( (STATUS='KO' and CAPTCHA<>'_BL_' and CAPTCHA<>'_MD_') or
    // STATUS='OK')".
    private String getStatusRequest(int status) {
        if (status == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        if (status == 0)
            return sb.toString();
        sb.append(" where ( ");
        // cond records whether an alternative has already been written, so " or " only goes
        // between conditions. The order of the blocks below fixes the order in the text, not the
        // meaning of the clause.
        boolean cond = false;
        if ((status & 2) == 2) {
            sb.append("(STATUS='KO' and CAPTCHA<>'_BL_' and CAPTCHA<>'_MD_')");
            cond = true;
        }
        if ((status & 16) == 16) {
            if (cond)
                sb.append(" or ");
            sb.append("(STATUS='KO' and CAPTCHA='_MD_') ");
            cond = true;
        }
        if ((status & 8) == 8) {
            if (cond)
                sb.append(" or ");
            sb.append("(STATUS='KO' and CAPTCHA='_BL_')");
            cond = true;
        }
        if ((status & 1) == 1) {
            if (cond)
                sb.append(" or ");
            sb.append("STATUS='OK'");
            cond = true;
        }
        if ((status & 128) == 128) {
            if (cond)
                sb.append(" or ");
            sb.append("(STATUS='OK' and CAPTCHA not like '_%')");
            cond = true;
        }
        if ((status & 256) == 256) {
            if (cond)
                sb.append(" or ");
            sb.append("(STATUS='OK' and CAPTCHA='_SMTP_')");
            cond = true;
        }
        if ((status & 4) == 4) {
            if (cond)
                sb.append(" or ");
            sb.append("(STATUS<>'OK' and STATUS<>'KO')");
            cond = true;
        }
        sb.append(")");
        return sb.toString();
    }

    public int getAllSendersCount() {
        renameThread();
        long t0 = System.currentTimeMillis();
        int res = 0;
        try {
            connect();
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("select count(*) from AS_SENDER");
            if (rs.next()) {
                res = rs.getInt(1);
            }
            rs.close();
            stmt.close();
            // The timing is printed to standard error only when the debug field is set.
            if (debug) {
                System.err.println("==> ADMIN getAllSendersCount in " + (System.currentTimeMillis() - t0));
            }
            return res;
        } catch (Exception e) {
            log4j.error("", e);
            throw new RuntimeException(e);
        } finally {
            close();
        }
    }

    /**
     * Get the number of sender.
     * @param status the status code
     * @param filter if not empty, filter for sender name
     * @param date the date
     * @return the number of senders
     */
    public int getAllSendersCount(int status, String filter, String date)
    {
        renameThread();
        long t0 = System.currentTimeMillis();
        int res = 0;
        StringBuilder sb = new StringBuilder("select count(*) from AS_SENDER ");
        try
        {
            connect();
            // Tracks whether the SQL already has a where, so each later condition picks " where "
            // or " and ". The status request may or may not bring its own where.
            boolean where = false;
            String sr = getStatusRequest(status);
            if (sr.length()> 0)
            {
                sb.append(sr);
                if (sr.indexOf("where") != -1) where = true; 
            }
            
            // Filter tokens form one parenthesised group. A token starting with "&" is joined with
            // and, any other with or; the first token opens the group and the last closes it. For
            // example, tokens "a", "&b", "c" give (FROM_ADDR like ? and FROM_ADDR like ? or
            // FROM_ADDR like ?).
            String[] tab = toArray(filter);
            if (filter!=null && filter.length()>0)
            {
                for (int i = 0; i < tab.length; i++)
                {
                    if (i==0)
                    {
                        if (!where)
                        {
                            sb.append(" where ");
                            where = true;
                        }
                        else
                        {
                            sb.append(" and ");
                        }
                        sb.append(" (");
                    }
                    else if (tab[i].startsWith("&"))
                    {
                        sb.append(" and ");
                    }
                    else
                    {
                        sb.append(" or ");
                    }
                    sb.append("FROM_ADDR like ?");
                    if (i==tab.length-1) sb.append(")");
                }
            }
            // time[0] and time[1] are exclusive lower and upper bounds on CDATE. A value of 0 or
            // less means no bound on that side.
            long[] time = DateUtil.getDate(date);
            if (time[0]>0)
            {
                if (where)
                {
                    sb.append(" and ");
                }
                else
                {
                    sb.append(" where ");
                    where=true;
                }
                sb.append(" CDATE > ").append(time[0]);
            }
            if (time[1]>0)
            {
                if (where)
                {
                    sb.append(" and ");
                }
                else
                {
                    sb.append(" where ");
                    where=true;
                }
                sb.append(" CDATE < ").append(time[1]);
            }
            if (debug) System.err.println("==> ADMIN getAllSendersCount ["+sb.toString()+"]");
            PreparedStatement ps = conn.prepareStatement(sb.toString());
            // Filter tokens are the only placeholders here, so they bind from index 1. The "&"
            // marker is stripped, and each token is wrapped in % for a substring match.
            if (filter!=null && filter.length()>0)
            {
                for (int i = 0; i < tab.length; i++)
                {
                    String x = tab[i];
                    if (x.startsWith("&")) x = x.substring(1);
                    ps.setString(i+1,"%"+x+"%");
                }
            }
            ResultSet rs = ps.executeQuery();
            if (rs.next()) res = rs.getInt(1);
            rs.close();
            ps.close();
            if (debug)  System.err.println("==> ADMIN getAllSendersCount("+status+","+filter+","+date+") in "+(System.currentTimeMillis()-t0));
            return res;
        }
        catch (Exception e)
        {
            System.err.println("SQL : "+sb.toString());
            log4j.error("",e);
            throw new RuntimeException(e);
        }
        finally
        {
            close();
        }
    }
    
    /**
     * Get the senders.
     * @param status the status code
     * @param filter if not empty, filter for sender name
     * @param date the date
     * @param order the panel order
     * @param page the selected page
     * @param linePerPage the number of line per page 
     * @return the list of senders as String[] : sender,status,cdate,to,last_sent,captcha,nb_mail,from_name,use_name,from_name in hexa
     */
    public List getAllSenders(int status, String filter, String date, String order, int page, int linePerPage)
    {
        renameThread();
        long t0 = System.currentTimeMillis();
        // Page sizes below 10 are raised to 10.
        if (linePerPage<10) linePerPage=10;
        try
        {
            List<String[]> list = new ArrayList<String[]>();
            connect();
            boolean where = false;
            String[] tab = toArray(filter);
            StringBuilder sb = new StringBuilder("select FROM_ADDR,STATUS,CDATE,TO_ADDR,LAST_SENT,CAPTCHA,NB_MAIL,FROM_NAME,USE_NAME from AS_SENDER ");
            String sr = getStatusRequest(status);
            if (sr.length()> 0)
            {
                sb.append(sr);
                if (sr.indexOf("where") != -1) where = true; 
            }
            if (filter!=null && filter.length()>0)
            {
                for (int i = 0; i < tab.length; i++)
                {
                    if (i==0)
                    {
                        if (!where)
                        {
                            sb.append(" where ");
                            where = true;
                        }
                        else
                        {
                            sb.append(" and ");
                        }
                        sb.append(" (");
                    }
                    else if (tab[i].startsWith("&"))
                    {
                        sb.append(" and ");
                    }
                    else
                    {
                        sb.append(" or ");
                    }
                    sb.append("FROM_ADDR like ?");
                    if (i==tab.length-1) sb.append(")");
                }
            }
            // The date bounds are appended as literal numbers, not placeholders, so they do not
            // shift the parameter indices bound below.
            long[] time = DateUtil.getDate(date);
            if (time[0]>0)
            {
                if (where)
                {
                    sb.append(" and ");
                }
                else
                {
                    sb.append(" where ");
                    where=true;
                }
                sb.append(" CDATE > ").append(time[0]);
            }
            if (time[1]>0)
            {
                if (where)
                {
                    sb.append(" and ");
                }
                else
                {
                    sb.append(" where ");
                    where=true;
                }
                sb.append(" CDATE < ").append(time[1]);
            }
            // An empty or missing order, or "date", sorts newest first; "rdate" sorts oldest
            // first. An unknown value adds no order by, and row order is then up to the database.
            if (order==null || order.length()==0 || "date".equals(order))
            {
                sb.append(" order by CDATE desc");
            }
            else if ("rdate".equals(order))
            {
                sb.append(" order by CDATE");
            }
            else if ("from".equals(order))
            {
                sb.append(" order by FROM_ADDR");
            }
            else if ("to".equals(order))
            {
                sb.append(" order by TO_ADDR");
            }
            else if ("status".equals(order))
            {
                sb.append(" order by STATUS");
            }
            if (debug) System.err.println("==> ADMIN getAllSenders ["+sb.toString()+"]");
            PreparedStatement ps = conn.prepareStatement(sb.toString());
            if (filter!=null && filter.length()>0)
            {
                for (int i = 0; i < tab.length; i++)
                {
                    String x = tab[i];
                    if (x.startsWith("&")) x = x.substring(1);
                    ps.setString(i+1,"%"+x+"%");
                }
            }
            ResultSet rs = ps.executeQuery();
            // Paging is done by skipping rows in Java. For example, page 2 with 10 lines per page
            // skips rows 0 to 19 and returns rows 20 to 29, or fewer at the end of the results.
            int idx = 0, start = page*linePerPage;
            while (rs.next())
            {
                if (idx>=start)
                {
                    String[] entry = new String[10];
                    entry[0] = rs.getString(1);
                    entry[1] = rs.getString(2);
                    entry[2] = ""+rs.getLong(3);
                    entry[3] = rs.getString(4);
                    entry[4] = ""+rs.getLong(5);
                    entry[5] = rs.getString(6);
                    entry[6] = ""+rs.getInt(7);
                    entry[7] = rs.getString(8);
                    entry[8] = rs.getString(9);
                    // If the hex conversion fails, entry[9] is left null and the row is still
                    // returned.
                    try { entry[9] = HexaString.toHexa(entry[7]);} catch (Exception e) { }
                    list.add(entry);
                }
                // Checked after adding a row, so the loop stops as soon as the page is full
                // without reading further rows.
                if (list.size()>=linePerPage) 
                {
                    break;
                }
                idx++;
            }
            rs.close();
            ps.close();
            if (debug) System.err.println("==> ADMIN getAllSenders("+status+","+filter+","+date+","+order+","+page+","+linePerPage+") in "+(System.currentTimeMillis()-t0));
            return list;
        }
        catch (Exception e)
        {
            log4j.error("",e);
            throw new RuntimeException(e);
        }
        finally
        {
            close();
        }
    }
    
    // Returns every REMAIL of the user, as an empty array when the user has no row.
    public String[] getRmail(String user)
    {
        renameThread();
        try
        {
            connect();
            PreparedStatement ps = conn.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
            ps.setString(1,user);
            ResultSet rs = ps.executeQuery();
            ArrayList<String> l = new ArrayList<String>();
            while (rs.next())
            {
                l.add(rs.getString(1));
            }
            rs.close();
            ps.close();
            return l.toArray(new String[l.size()]);
        }
        catch (Exception e)
        {
            log4j.error("",e);
            throw new RuntimeException(e);
        }
        finally
        {
            close();
        }
    }
    
    /**
     * Get the number of sender.
     * @param to the user
     * @param status the status code
     * @param filter if not empty, filter for sender name
     * @param date the date
     * @return the number of senders
     */
    public int getSendersCount(String to,int status, String filter, String date)
    {
        renameThread();
        long t0 = System.currentTimeMillis();
        // Status 15 is handled as status 0 here.
        if (status==15) status=0;
        int res = 0;
        StringBuilder sb = new StringBuilder("select count(*) from AS_SENDER ");
        try
        {
            // Set before connect() and before the nested getRmail(), whose own finally also calls
            // close(). It is cleared in finally, so it only lasts for this call.
            useInternal = true;
            connect();
            String[] rmail = getRmail(to);
            String[] tab = toArray(filter);
            String sr = getStatusRequest(status);
            if (sr.length()> 0)
            {
                sb.append(sr);
            }
            else
            {
                // With no status clause, this where keeps the unconditional " and " clauses below
                // valid. It also leaves out rows whose CAPTCHA is '_MD_'.
                sb.append(" where CAPTCHA<>'_MD_' ");
            }
            // Rules whose TO_ADDR is '*' apply to every recipient, so they are always counted
            // alongside the user's own addresses. This " and " follows the status clause directly,
            // so a non-empty status request must already contain a where.
            sb.append(" and (TO_ADDR='*'");
            for (int i = 0;rmail!=null && i< rmail.length; i++) 
            {
                sb.append(" or TO_ADDR=?");
            }
            sb.append(")");
            long[] time = DateUtil.getDate(date);
            if (time[0]>0) 
            {
                sb.append(" and CDATE > ").append(time[0]);
            }
            if (time[1]>0) 
            {
                sb.append(" and CDATE < ").append(time[1]);
            }
            if (filter!=null && filter.length()>0)
            {
                for (int i = 0; i < tab.length; i++)
                {
                    if (i==0)
                    {
                        sb.append(" and (");
                    }
                    else if (tab[i].startsWith("&"))
                    {
                        sb.append(" and ");
                    }
                    else
                    {
                        sb.append(" or ");
                    }
                    sb.append("FROM_ADDR like ?");
                    if (i==tab.length-1) sb.append(")");
               }
            }
            // Placeholders are bound in the order they appear in the SQL text: the recipient
            // addresses first (1..n), then the filter tokens (n+1..). For example, with two REMAIL
            // values and two filter tokens "a" and "&b", parameters 1 and 2 are the addresses, 3
            // is "%a%" and 4 is "%b%". The date bounds are written as literals, so they take no
            // index.
            PreparedStatement ps = conn.prepareStatement(sb.toString());
            int x = 0;
            for (int i = 0;rmail!=null && i< rmail.length; i++) 
            {
                ps.setString(i+1,rmail[i]);
                x++;
            }
            if (filter!=null && filter.length()>0)
            {
                for (int i = 0; i < tab.length; i++)
                {
                    String xx = tab[i];
                    if (xx.startsWith("&")) xx = xx.substring(1);
                    ps.setString(i+x+1,"%"+xx+"%");
                }
            }
            ResultSet rs = ps.executeQuery();
            // count(*) returns a single row, so this adds at most once.
            if (rs.next()) res += rs.getInt(1);
            rs.close();
            ps.close();
            if (debug)  System.err.println("==> ADMIN getSendersCount("+to+","+status+","+filter+","+date+") in "+(System.currentTimeMillis()-t0));
            return res;
        }
        catch (Exception e)
        {
            System.err.println("SQL : "+sb.toString());
            log4j.error("",e);
            throw new RuntimeException(e);
        }
        finally
        {
            useInternal = false;
            close();
        }
    }
    
    /**
     * Get the senders.
     * @param to the user
     * @param status the status code
     * @param filter if not empty, filter for sender name
     * @param date the date
     * @param order the panel order
     * @param page the selected page
     * @param linePerPage the number of line per page 
     * @return the list of senders as String[] : sender,status,cdate,to,last_sent,captcha,nb_mail,from_name,use_name,from_name in hexa
     */
    public List getSenders(String to,int status, String filter, String date, String order, int page, int linePerPage)
    {
        renameThread();
        // Status 15 is handled as status 0, as in getSendersCount.
        if (status==15) status=0;
        long t0 = System.currentTimeMillis();
        if (linePerPage<10) linePerPage=10;
        StringBuilder sb = new StringBuilder("select FROM_ADDR,STATUS,CDATE,TO_ADDR,LAST_SENT,CAPTCHA,NB_MAIL,FROM_NAME,USE_NAME from AS_SENDER ");
        try
        {
            List<String[]> list = new ArrayList<String[]>();
            // Raised for the whole call, including the nested getRmail(), and reset in finally.
            useInternal = true;
            connect();
            String[] rmail = getRmail(to);
            String[] tab = toArray(filter);
            String sr = getStatusRequest(status);
            if (sr.length()> 0)
            {
                sb.append(sr);
            }
            else
            {
                sb.append(" where CAPTCHA<>'_MD_' ");
            }
            sb.append(" and (TO_ADDR='*'");
            for (int i = 0;rmail!=null && i< rmail.length; i++) 
            {
                sb.append(" or TO_ADDR=?");
            }
            sb.append(")");
            long[] time = DateUtil.getDate(date);
            if (time[0]>0) 
            {
                sb.append(" and CDATE > ").append(time[0]);
            }
            if (time[1]>0) 
            {
                sb.append(" and CDATE < ").append(time[1]);
            }
            if (filter!=null && filter.length()>0)
            {
                for (int i = 0; i < tab.length; i++)
                {
                    if (i==0)
                    {
                        sb.append(" and (");
                    }
                    else if (tab[i].startsWith("&"))
                    {
                        sb.append(" and ");
                    }
                    else
                    {
                        sb.append(" or ");
                    }
                    sb.append("FROM_ADDR like ?");
                    if (i==tab.length-1) sb.append(")");
                }
            }
            // A leading "r" reverses the sort, except for dates: "date" is descending and "rdate"
            // ascending. Status sorts break ties by CAPTCHA.
            if (order==null || order.length()==0 || "date".equals(order))
            {
                sb.append(" order by CDATE desc");
            }
            else if ("rdate".equals(order))
            {
                sb.append(" order by CDATE");
            }
            else if ("from".equals(order))
            {
                sb.append(" order by FROM_ADDR");
            }
            else if ("rfrom".equals(order))
            {
                sb.append(" order by FROM_ADDR desc");
            }
            else if ("to".equals(order))
            {
                sb.append(" order by TO_ADDR");
            }
            else if ("rto".equals(order))
            {
                sb.append(" order by TO_ADDR desc");
            }
            else if ("status".equals(order))
            {
                sb.append(" order by STATUS,CAPTCHA");
            }
            else if ("rstatus".equals(order))
            {
                sb.append(" order by STATUS desc,CAPTCHA");
            }
            if (debug) System.err.println("==> ADMIN REQ ["+sb.toString()+"]");
            // Bound in the same order as getSendersCount: one parameter per REMAIL value, then one
            // per filter token offset by x. Any new "?" added to the SQL must keep this order.
            PreparedStatement ps = conn.prepareStatement(sb.toString());
            int x = 0;
            for (int i = 0;rmail!=null && i< rmail.length; i++) 
            {
                ps.setString(i+1,rmail[i]);
                x++;
            }
            if (filter!=null && filter.length()>0)
            {
                for (int i = 0; i < tab.length; i++)
                {
                    String xx = tab[i];
                    if (xx.startsWith("&")) xx = xx.substring(1);
                    ps.setString(i+x+1,"%"+xx+"%");
                }
            }
            ResultSet rs = ps.executeQuery();
            int idx = 0, start = page*linePerPage;
            while (rs.next())
            {
                if (idx>=start)
                {
                    String[] entry = new String[10];
                    entry[0] = rs.getString(1);
                    entry[1] = rs.getString(2);
                    entry[2] = ""+rs.getLong(3);
                    entry[3] = rs.getString(4);
                    entry[4] = ""+rs.getLong(5);
                    entry[5] = rs.getString(6);
                    entry[6] = ""+rs.getInt(7);
                    entry[7] = rs.getString(8);
                    entry[8] = rs.getString(9);
                    try { entry[9] = HexaString.toHexa(entry[7]);} catch (Exception e) { }
                    list.add(entry);
                }
                if (list.size()>=linePerPage) 
                {
                    break;
                }
                idx++;
            }
            rs.close();
            ps.close();
            if (debug) System.err.println("==> ADMIN getSenders("+to+","+status+","+filter+","+date+","+order+","+page+","+linePerPage+") in "+(System.currentTimeMillis()-t0));
            return list;
        }
        catch (Exception e)
        {
            System.err.println("SQL : "+sb.toString());
            log4j.error("",e);
            throw new RuntimeException(e);
        }
        finally
        {
            useInternal = false;
            close();
        }
    }
    
    /**
     * Add a sender to a sender list (for the current user)
     * Add in the grey list or the black list or the white list depending on the given status
     * @param from the sender
     * @param name the sender personal name (stored in lower case) or null
     * @param useName is the personal name used in filter for this sender
     * @param to the target mail 
     * @param status "OK" or "OK_TO" for the white list, "KO" for the black list, otherwise grey list
     * @throws IllegalArgumentException if the rule already exists
     */
    public void addSender(String from, String name, boolean useName, String to, String status) throws IllegalArgumentException
    {
        renameThread();
        // A null name is stored as "" rather than NULL, so the equality lookup on FROM_NAME below
        // can match it. The name is lower-cased before both the lookup and the insert.
        if (name!=null) name = name.toLowerCase();
        else name="";
        if (from!=null) from = from.trim();
        if (to!=null) to = to.trim();
        log4j.debug("addSender("+from+","+name+","+useName+","+to+","+status+")");
        String captcha;
        // "OK_TO" is stored as status "OK" with captcha "_USE_TO_". "KO" gets "_BL_". Any other
        // status keeps its value and gets "_ADD_".
        if ("OK_TO".equals(status))
        {
            status = "OK";
            captcha = "_USE_TO_";
        }
        else if ("KO".equals(status))
        {
            captcha = "_BL_";
        }
        else
        {
            captcha = "_ADD_";
        }
        long t = System.currentTimeMillis();
        try
        {
            useInternal = true;
            connect();
            // Duplicate rule check on the (from, to, name) triple. A match aborts before any
            // insert.
            PreparedStatement ps = conn.prepareStatement("select * from AS_SENDER where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?");
            ps.setString(1,from);
            ps.setString(2,to);
            ps.setString(3,name);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                rs.close();
                ps.close();
                throw new IllegalArgumentException("ruleAlreadyExists");
            }
            rs.close();
            ps.close();
            // A new rule starts with CDATE and LAST_SENT both set to the same timestamp, NB_MAIL
            // 0, and USE_NAME "1" or "0".
            ps = conn.prepareStatement("insert into AS_SENDER (FROM_ADDR,TO_ADDR,STATUS,CDATE,LAST_SENT,CAPTCHA,NB_MAIL,FROM_NAME,USE_NAME) values(?,?,?,?,?,?,0,?,?)");
            ps.setString(1,from);
            ps.setString(2,to);
            ps.setString(3,status);
            ps.setLong(4,t);
            ps.setLong(5,t);
            ps.setString(6,captcha);
            ps.setString(7,name);
            ps.setString(8,(useName?"1":"0"));
            int ret = ps.executeUpdate();
            ps.close();
            // Only logs when a row was actually inserted.
            if (ret>0) 
            {
                String rule = "grey-list";
                if ("OK".equals(status)) rule = "white-list";
                else if ("KO".equals(status)) rule = "black-list";
                swlog.info("add rule in "+rule+" from="+from+" to="+to+" name='"+name+"' useName="+useName+" status="+status+" captcha="+captcha); 
            }
            ps.close();
            // Both "OK" and "OK_TO" reach this branch, because "OK_TO" was rewritten to "OK"
            // above. Quarantined mails from this sender to this target are delivered, then removed
            // from quarantine.
            if (("OK".equals(status)))
            {
                // deliver the quarantined mails of this sender now accepted
                ps = conn.prepareStatement("select AS_MAIL.NAME,MAIL_USERS.FORWARD,MAIL_USERS.DELIVER_LOCAL,AS_MAIL.USER_NAME from AS_MAIL,MAIL_USERS where AS_MAIL.USER_NAME=MAIL_USERS.USER_NAME and AS_MAIL.FROM_ADDR=? and AS_MAIL.TO_ADDR=?");
                ps.setString(1,from);
                ps.setString(2,to);
                // The account is looked up by the rule's target address, and only a webmail-mode
                // account triggers re-injection below.
                MailAccount ma = getMailAccountInternal(to);
                rs = ps.executeQuery();
                PreparedStatement ps3 = conn.prepareStatement("update AS_MAIL_REF set POP_REF=?,MAIL_NAME='' where USER_NAME=? and MAIL_NAME=?");
                while (rs.next())
                {
                    String mailName = rs.getString(1);
                    String remoteAddress = rs.getString(2);
                    // An empty FORWARD counts as no forward address. With no forward address, the
                    // mail is always delivered locally, whatever DELIVER_LOCAL says.
                    if (remoteAddress!=null && remoteAddress.length()==0) remoteAddress=null;
                    boolean deliverLocal = "1".equals(rs.getString(3));
                    if (remoteAddress==null) deliverLocal=true;
                    String user = rs.getString(4);
                    String mailTo = user+"@"+domain;
                    File dir = new File(quarantineDir,user);
                    dir.mkdirs();
                    File rfc822file = new File(dir,mailName);
                    // If the quarantine file is missing, the row is skipped and removeMail() is
                    // not called for it.
                    if (rfc822file.exists())
                    {
                        MailMessage mm = null;
                        if (deliverLocal)
                        {
                            File userDirectory = new File(SMTPMessage.getConfigurationManager().getMailDirectory()+File.separator+"users"+File.separator+user);
                            userDirectory.mkdirs();
                            // Local delivery writes to a fresh temp file in the user's mailbox
                            // directory. Its name is stored as POP_REF, and MAIL_NAME is cleared
                            // so the reference no longer points at the quarantine entry.
                            File popFile = File.createTempFile("pop",".jmsg",userDirectory);
                            mm = new MailMessage();
                            mm.setPopFile(popFile);
                            ps3.setString(1,popFile.getName());
                            ps3.setString(2,user);
                            ps3.setString(3,mailName);
                            // A failed AS_MAIL_REF update is only logged; the mail is still
                            // forwarded and removed from quarantine.
                            try
                            {
                                ret = ps3.executeUpdate();
                                if (debug) System.err.println("--> update AS_MAIL_REF : ret="+ret);
                            }
                            catch (Exception e)
                            {
                                log4j.error("",e);
                            }
                        }
                        // When not delivering locally, the local target is null, so the mail only
                        // goes to the forward address.
                        util.forwardMail(rfc822file,from,(deliverLocal?mailTo:null),remoteAddress,mm);
                        if (ma!=null && ma.isWebmailMode())
                        {
                            // In webmail mode the mail is also re-injected to the account's own
                            // address, in addition to the forwarding above.
                            util.reInjectMail(rfc822file, from, ma.getEmail());
                        }
                        // Runs only after forwarding, so the quarantined copy is not removed
                        // before it has been handed on.
                        removeMail(user,mailName);
                    }
                }
                rs.close();
                ps.close();
                ps3.close();
            }
        }
        catch (IllegalArgumentException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log4j.error("",e);
            throw new RuntimeException(e.getMessage());
        }
        finally
        {
            useInternal = false;
            close();
        }
    }
    
    /**
     * Modify a sender rule, without captcha.
     */
    public int setSender(String from, String name, String oldName, boolean useName, String to, String status)
    {
        renameThread();
        return setSender(from,name,oldName,useName,to,status,null);
    }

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
			useInternal = false;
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
			useInternal = false;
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

    /**
     *
     * @param sqlConn connection used for the rule statements
     * @param what "import" or "delete"
     * @param fileName file to read
     * @param format "ldif", "csv" or "sp4mwars"
     * @param separator field separator for csv
     * @param position 1-based column of the address for csv
     * @param to String or String[] : email address(es) the rules are associated with
     * @return List : lines that could not be parsed (for delete, the number of removed rules is appended)
     */
    private List fileOperation(Connection sqlConn, String what, String fileName, String format, String separator, int position, Object to) {
        try {
            // The format is matched case-insensitively. An unknown format still reads the whole
            // file and returns an empty list.
            format = format.toLowerCase();
            // Looks for an existing OK rule for the sender, either for this target or global
            // ('*'), so an import does not add a rule already in force.
            PreparedStatement ps2 = sqlConn.prepareStatement("select STATUS from AS_SENDER where FROM_ADDR=? and STATUS='OK' and (TO_ADDR=? or TO_ADDR='*')");
            PreparedStatement ps;
            if ("import".equals(what)) {
                ps = sqlConn.prepareStatement("insert into AS_SENDER (FROM_ADDR,TO_ADDR,STATUS,CDATE,LAST_SENT,CAPTCHA,FROM_NAME,USE_NAME) values(?,?,?,?,0,?,?,?)");
            } else {
                ps = sqlConn.prepareStatement("delete from AS_SENDER where FROM_ADDR=? and FROM_NAME=? and TO_ADDR=?");
            }
            // Creation date shared by every row of one ldif or csv import. For sp4mwars imports it
            // is replaced per line by the date read from the file.
            long t = System.currentTimeMillis();
            File file = new File(fileName);
            // This exception is caught below and rethrown as a RuntimeException carrying the same
            // message.
            if (!file.exists()) {
                throw new IllegalArgumentException(fileName + ": file not found");
            }
            BufferedReader in = new BufferedReader(new FileReader(file));
            ArrayList<String> list = new ArrayList<String>();
            String line;
            int idx = 0;
            int nb = 0;
            while ((line = in.readLine()) != null) {
                // Counts every physical line, skipped ones included, so the logged number matches
                // the file line.
                idx++;
                if ("ldif".equals(format)) {
                    // get valid email
                    if (!line.startsWith("mail:")) {
                        continue;
                    }
                    line = line.substring(5).trim();
                    // A cheap prefilter. Failing lines go to the returned list, and full syntax is
                    // checked by InternetAddress.parse.
                    if (isValideAddr(line)) {
                        try {
                            // Strict parsing. A comma-separated line can yield several addresses,
                            // and each one is inserted separately.
                            InternetAddress[] ia = InternetAddress.parse(line, true);
                            for (int ii = 0; ii < ia.length; ii++) {
                                if (to instanceof String) {
                                    ps2.setString(1, ia[ii].toString());
                                    ps2.setString(2, (String) to);
                                    ResultSet rs = ps2.executeQuery();
                                    if (!rs.next()) {
                                        ps.setString(1, ia[ii].toString());
                                        ps.setString(2, (String) to);
                                        ps.setString(3, "OK");
                                        ps.setLong(4, t);
                                        // The CAPTCHA column holds the "_BOOK_" marker, as in the
                                        // export sample. FROM_NAME is empty and USE_NAME is "0".
                                        ps.setString(5, "_BOOK_");
                                        ps.setString(6, "");
                                        ps.setString(7, "0");
                                        // Insert failures are ignored, and the address is not
                                        // reported as rejected.
                                        try {
                                            ps.executeUpdate();
                                        } catch (SQLException sqle) {
                                        }
                                    }
                                    rs.close();
                                } else if (to instanceof String[]) {
                                    String[] tos = (String[]) to;
                                    for (int jj = 0; jj < tos.length; jj++) {
                                        ps2.setString(1, ia[ii].toString());
                                        ps2.setString(2, tos[jj]);
                                        ResultSet rs = ps2.executeQuery();
                                        if (!rs.next()) {
                                            ps.setString(1, ia[ii].toString());
                                            ps.setString(2, tos[jj]);
                                            ps.setString(3, "OK");
                                            ps.setLong(4, t);
                                            ps.setString(5, "_BOOK_");
                                            ps.setString(6, "");
                                            ps.setString(7, "0");
                                            try {
                                                ps.executeUpdate();
                                            } catch (SQLException sqle) {
                                            }
                                        }
                                        rs.close();
                                    }
                                }
                            }
                        } catch (AddressException ea) {
                            list.add(line);
                        } catch (SQLException sqle) {
                        }
                    } else {
                        list.add(line);
                    }
                } else if ("csv".equals(format)) {
                    // Unlike sp4mwars, csv lines are not trimmed before the "#" comment test.
                    if (line.startsWith("#")) {
                        continue;
                    }
                    StringParser sp = new StringParser(line, separator);
                    int i = 0;
                    while (sp.hasMoreTokens()) {
                        // line is reassigned to the column value, so a rejected csv entry is
                        // listed as that value, not as the whole input line.
                        line = sp.nextToken().trim();
                        // position is 1-based and i is compared before it is incremented, so
                        // position 3 matches the third token (i == 2). A position of 0 or beyond
                        // the last column skips the line silently: nothing is inserted and nothing
                        // is reported.
                        if (i++ == position - 1) {
                            if (isValideAddr(line)) {
                                try {
                                    InternetAddress[] ia = InternetAddress.parse(line, true);
                                    for (int ii = 0; ii < ia.length; ii++) {
                                        if (to instanceof String) {
                                            ps2.setString(1, ia[ii].toString());
                                            ps2.setString(2, (String) to);
                                            ResultSet rs = ps2.executeQuery();
                                            if (!rs.next()) {
                                                ps.setString(1, ia[ii].toString());
                                                ps.setString(2, (String) to);
                                                ps.setString(3, "OK");
                                                ps.setLong(4, t);
                                                ps.setString(5, "_BOOK_");
                                                ps.setString(6, "");
                                                ps.setString(7, "0");
                                                try {
                                                    ps.executeUpdate();
                                                } catch (SQLException sqle) {
                                                }
                                            }
                                        } else if (to instanceof String[]) {
                                            String[] tos = (String[]) to;
                                            for (int jj = 0; jj < tos.length; jj++) {
                                                ps2.setString(1, ia[ii].toString());
                                                ps2.setString(2, tos[jj]);
                                                ResultSet rs = ps2.executeQuery();
                                                if (!rs.next()) {
                                                    ps.setString(1, ia[ii].toString());
                                                    ps.setString(2, tos[jj]);
                                                    ps.setString(3, "OK");
                                                    ps.setLong(4, t);
                                                    ps.setString(5, "_BOOK_");
                                                    ps.setString(6, "");
                                                    ps.setString(7, "0");
                                                    try {
                                                        ps.executeUpdate();
                                                    } catch (SQLException sqle) {
                                                    }
                                                }
                                                rs.close();
                                            }
                                        }
                                    }
                                } catch (AddressException ea) {
                                    list.add(line);
                                } catch (SQLException sqle) {
                                }
                            } else {
                                list.add(line);
                            }
                            // Only the configured column is used; the rest of the line is ignored.
                            break;
                        }
                    }
                } else if ("sp4mwars".equals(format)) {
                    // Blank lines and "#" lines are skipped, so a file written by exportRules,
                    // header included, can be read back.
                    line = line.trim();
                    if (line.startsWith("#") || line.length() == 0) {
                        continue;
                    }
                    try {
                        String fromAddr, fromName, toAddr, status = null, captcha = null, useName = null;
                        // Columns in exportRules order: fromAddress fromName toAddress status info
                        // useName ruleDate.
                        StringParser sp = new StringParser(line, "\t");
                        fromAddr = unquote(sp.nextToken().trim());
                        fromName = unquote(sp.nextToken().trim());
                        toAddr = unquote(sp.nextToken().trim());
                        // An empty target in the file means a global rule.
                        if (toAddr.length() == 0) {
                            toAddr = "*";
                        }
                        // A delete line needs only the first three fields, while an import line
                        // needs all seven.
                        if ("import".equals(what)) {
                            status = unquote(sp.nextToken().trim());
                            captcha = unquote(sp.nextToken().trim());
                            // Lower-cased before unquoting.
                            useName = unquote(sp.nextToken().trim().toLowerCase());
                            // The file's rule date becomes CDATE. A missing or non-numeric date
                            // throws, and the whole line is then logged and skipped.
                            t = Long.parseLong(sp.nextToken().trim());
                        }
                        // Deletion matches FROM_ADDR, FROM_NAME and TO_ADDR exactly. nb sums the
                        // rows removed, and a failing delete adds nothing.
                        if ("delete".equals(what)) {
                            ps.setString(1, fromAddr);
                            ps.setString(2, fromName);
                            ps.setString(3, toAddr);
                            try {
                                nb += ps.executeUpdate();
                            } catch (SQLException sqle) {
                            }
                        } else {
                            if ("*".equals(toAddr) || to instanceof String) {
                                ps2.setString(1, fromAddr);
                                ps2.setString(2, to instanceof String ? (String) to : toAddr);
                                ResultSet rs = ps2.executeQuery();
                                if (!rs.next()) {
                                    ps.setString(1, fromAddr);
                                    String s;
                                    // The target is chosen in this order: a '*' rule stays global,
                                    // an empty to keeps the file's toAddr, and otherwise to
                                    // replaces it. With to="" and toAddr "a@x" the row gets "a@x".
                                    // With to="b@y" it gets "b@y".
                                    if ("*".equals(toAddr)) {
                                        s = "*";
                                    } else if (((String) to).length() == 0) {
                                        s = toAddr;
                                    } else {
                                        s = (String) to;
                                    }
                                    ps.setString(2, s);
                                    ps.setString(3, status);
                                    ps.setLong(4, t);
                                    ps.setString(5, captcha);
                                    ps.setString(6, fromName);
                                    ps.setString(7, useName);
                                    try {
                                        ps.executeUpdate();
                                    } catch (SQLException sqle) {
                                        log4j.error(sqle.toString());
                                    }
                                }
                                rs.close();
                            } else if (to instanceof String[]) {
                                // With several targets each one gets its own copy of the rule, and
                                // the toAddr read from the file is not used.
                                String[] tos = (String[]) to;
                                for (int jj = 0; jj < tos.length; jj++) {
                                    ps2.setString(1, fromAddr);
                                    ps2.setString(2, tos[jj]);
                                    ResultSet rs = ps2.executeQuery();
                                    if (!rs.next()) {
                                        ps.setString(1, fromAddr);
                                        ps.setString(2, tos[jj]);
                                        ps.setString(3, status);
                                        ps.setLong(4, t);
                                        ps.setString(5, captcha);
                                        ps.setString(6, fromName);
                                        ps.setString(7, useName);
                                        try {
                                            ps.executeUpdate();
                                        } catch (SQLException sqle) {
                                            log4j.error(sqle.toString());
                                        }
                                    }
                                    rs.close();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // A bad sp4mwars line is only logged with its line number. Unlike ldif and
                        // csv, it is not added to the returned list.
                        log4j.error("line " + idx + " [" + line + "] : " + ex.toString());
                    }
                }
            }
            in.close();
            ps.close();
            ps2.close();

            // For delete the last element is the count of removed rules as a String, after any
            // rejected lines.
            if ("delete".equals(what)) {
                list.add("" + nb);
            }

            return list;
        } catch (Exception e) {
            log4j.error("", e);
            // Only the message is rethrown; the stack trace exists only in the log.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * remove leading and trailing single quote of a string
     */
    private String unquote(String s) {
        // Strips at most one quote at each end, each end on its own. "'John Sample'" becomes "John
        // Sample", "'abc" becomes "abc", and "'" becomes "".
        if (s.startsWith("'")) {
            s = s.substring(1);
        }
        if (s.endsWith("'")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Export rules in SpamWars format<br>
     * header file:<br>
     * <pre>
     *      #
     *      # Export SpamWars rules
     *      # 01/04/2008 14:56
     *      #
     *      # Format : fromAddress fromName toAddress status info useName ruleDate
     *      # Field separator : TAB
     *      # Line separator : CR + LF
     *      #
     *      'email' 'John Sample' 'jsample@mail.example' 'OK' '_BOOK_' '' 1166742648640
     * </pre>
     *
     * @return String : path of exported file
     */
    public String exportRules(String user) {
        renameThread();
        return exportRules(user, 0);
    }

    /**
     * Export rules in SpamWars format<br>
     * header file:<br>
     * <pre>
     *      #
     *      # Export SpamWars rules
     *      # 01/04/2008 14:56
     *      #
     *      # Format : fromAddress fromName toAddress status info useName ruleDate
     *      # Field separator : TAB
     *      # Line separator : CR + LF
     *      #
     *      'email' 'John Sample' 'jsample@mail.example' 'OK' '_BOOK_' '' 1166742648640
     * </pre>
     *
     * @param user if not null export only rules from user
     * @param what filter on status's rule, bit flags 1 (OK), 2 (KO), 8 (BL), 16 (MD); 0 for all
     * @return String : path of exported file
     */
    public String exportRules(String user, int what) {
        renameThread();
        AntiSpamUser as = null;
        if (user != null) {
            as = getUser(user);
        }
        MailAccount[] accounts = (as != null && as.getMailAccount() != null) ? as.getMailAccount() : new MailAccount[0];

        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("tmp");
        File dir = new File(sb.toString());
        dir.mkdirs();
        sb.append(File.separatorChar).append("rules");
        // A file suffix is added only for a single flag. what=1 gives rules_OK_<millis>.txt, and
        // what=9 gives rules_<millis>.txt.
        if (what == 1) {
            sb.append("_OK");
        } else if (what == 2) {
            sb.append("_KO");
        } else if (what == 8) {
            sb.append("_BL");
        } else if (what == 16) {
            sb.append("_MD");
        }
        sb.append("_").append(System.currentTimeMillis());
        sb.append(".txt");
        String filename = sb.toString();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try {
            PrintWriter pw = new PrintWriter(new FileOutputStream(filename), true);
            // Line ends are written explicitly as CR+LF so the file is the same on every platform,
            // as the header states.
            pw.print("#\r\n");
            pw.print("# Export SpamWars rules");
            if (what != 0) {
                if ((what & 1) == 1) {
                    pw.print(" OK");
                }
                if ((what & 2) == 2) {
                    pw.print(" KO");
                }
                if ((what & 8) == 8) {
                    pw.print(" BL");
                }
                if ((what & 16) == 16) {
                    pw.print(" MD");
                }
            }
            if (user != null) {
                pw.print(" from user " + user);
            }
            pw.print("\r\n");
            pw.print("# " + sdf.format(new Date()) + "\r\n");
            pw.print("#\r\n");
            pw.print("# Format : fromAddress fromName toAddress status info useName ruleDate\r\n");
            pw.print("# Field separator : TAB\r\n");
            pw.print("# Line separator : CR + LF\r\n");
            pw.print("#\r\n");
            connect();
            sb = new StringBuilder("select FROM_ADDR,FROM_NAME,TO_ADDR,STATUS,CAPTCHA,USE_NAME,CDATE from AS_SENDER");
            // Rules with an empty STATUS are never exported.
            sb.append(" where STATUS <> ''");
            // Any value other than 1 selects KO rows, and bits 8 and 16 only narrow those by
            // CAPTCHA. Examples: 1 gives "and (STATUS='OK')", 8 gives "and (STATUS='KO' and
            // (CAPTCHA='_BL_'))", 25 gives "and (STATUS='OK' or (STATUS='KO' and (CAPTCHA='_BL_'
            // or CAPTCHA='_MD_')))".
            if (what != 0) {
                sb.append(" and (");
                if ((what & 1) == 1) {
                    sb.append("STATUS='OK'");
                    if (what != 1) {
                        // This "or (" is opened only when bit 1 is set and what is not 1, the same
                        // condition that closes it below, so the parentheses stay balanced.
                        sb.append(" or (");
                    }
                }
                if (what != 1) {
                    sb.append("STATUS='KO'");
                    if ((what & 8) == 8 || (what & 16) == 16) {
                        sb.append(" and (");
                        if ((what & 8) == 8) {
                            sb.append("CAPTCHA='_BL_'");
                            if ((what & 16) == 16) {
                                sb.append(" or CAPTCHA='_MD_'");
                            }
                        } else {
                            sb.append("CAPTCHA='_MD_'");
                        }
                        sb.append(")");
                    }
                    if ((what & 1) == 1) {
                        sb.append(")");
                    }
                }
                sb.append(")");
            }
            // One placeholder per mail account of the user plus the global '*' rules. With two
            // accounts this reads "and (TO_ADDR=? or TO_ADDR=? or TO_ADDR='*')". The binding loop
            // below must run over the same array so the counts match.
            if (user != null) {
                sb.append(" and (");
                for (int i = 0; i < accounts.length; i++) {
                    sb.append("TO_ADDR=? or ");
                }
                sb.append("TO_ADDR='*')");
            }
            sb.append(" order by FROM_ADDR");
            log4j.debug("Export sql [" + sb.toString() + "]");
            PreparedStatement ps = conn.prepareStatement(sb.toString());
            if (user != null) {
                for (int i = 0; i < accounts.length; i++) {
                    ps.setString(i + 1, accounts[i].getEmail());
                }
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Fields are written unquoted and tab-separated in the order fileOperation reads
                // them, and unquote accepts both forms. A NULL column is written as "null".
                pw.print(rs.getString(1) + "\t");
                pw.print(rs.getString(2) + "\t");
                pw.print(rs.getString(3) + "\t");
                pw.print(rs.getString(4) + "\t");
                pw.print(rs.getString(5) + "\t");
                pw.print(rs.getString(6) + "\t");
                pw.print(rs.getLong(7) + "\r\n");
            }
            rs.close();
            ps.close();
            pw.close();
        } catch (Exception e) {
            log4j.error("", e);
            throw new RuntimeException(e.getMessage());
        } finally {
            // Releases the connection even when writing fails. A partly written file is kept.
            close();
        }

        // The caller owns the file. synchronizeRules deletes it after uploading.
        return filename;
    }

    /**
     * export rules and upload them to the webserver
     *
     * @param user if not null upload rules only from user
     */
    public void synchronizeRules(String user) {
        renameThread();
        try {
            String from = null;
            connect();
            // The first returned account is used as the sender identity. Without ORDER BY, which
            // row comes first is not defined, and from stays null when there are no accounts.
            PreparedStatement ps = conn.prepareStatement("select EMAIL from MAIL_ACCOUNTS");
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                from = rs.getString(1);
            }
            rs.close();
            ps.close();

            // exportRules calls connect() and close() itself, so the query above must be finished
            // before this call.
            File file = new File(exportRules(user));
            SyncManager mgr = new SyncManager();
            mgr.uploadRules(from, file);
            // Reached only when the upload did not throw.
            file.delete();
        } catch (Exception e) {
            log4j.error("", e);
            throw new RuntimeException(e.getMessage());
        } finally {
            close();
        }
    }

    // Rejects anything with a space or a double quote, so display-name forms such as "John <a@b>"
    // fail. A bare comma list such as "a@b,c@d" passes.
    private boolean isValideAddr(String s) {
        if (s.indexOf(' ') != -1) {
            return false;
        }
        if (s.indexOf('"') != -1) {
            return false;
        }
        if (s.indexOf('@') == -1) {
            return false;
        }
        return true;
    }

    /*=========================     sender accept      =============================*/
    /**
     * @return List : NAME,DESCR,HEADER,VALUE,HOW,CDATE,STATUS
     */
    public List getSendersAccept() {
        renameThread();
        ArrayList ret = new ArrayList();
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement("select * from AS_SENDER_ACCEPT");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String[] tab = new String[7];
                // Relies on the table's column order: NAME, DESCR, HEADER, VALUE, then HOW, CDATE,
                // STATUS. A NULL HOW reads as "0".
                for (int i = 0; i < 4; i++) {
                    tab[i] = rs.getString(i + 1);
                }
                tab[4] = rs.getInt(5) + "";
                tab[5] = rs.getLong(6) + "";
                tab[6] = rs.getString(7);
                ret.add(tab);
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            log4j.error("", e);
            throw new RuntimeException(e.getMessage());
        } finally {
            close();
        }
        return ret;
    }

    public void setSenderAccept(String name, String descr, String header, String value, int how, String status) {
        renameThread();
        if (debug) {
            System.err.println("==> ADMIN setSenderAccept(" + name + "," + descr + "," + header + "," + value + "," + how + "," + status + ")");
        }
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement("select NAME from AS_SENDER_ACCEPT where NAME=?");
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            // Insert or update keyed on NAME. CDATE is reset to the current time on every change.
            if (rs.next()) {
                rs.close();
                ps.close();
                ps = conn.prepareStatement("update AS_SENDER_ACCEPT set DESCR=?,HEADER=?,VALUE=?,HOW=?,CDATE=?,STATUS=? where NAME=?");
                ps.setString(1, descr);
                ps.setString(2, header);
                ps.setString(3, value);
                ps.setInt(4, how);
                ps.setLong(5, System.currentTimeMillis());
                ps.setString(6, status);
                ps.setString(7, name);
                int ret = ps.executeUpdate();
                ps.close();
                // The audit line is written only when a row actually changed.
                if (ret > 0) {
                    swlog.info("change header rule name='" + name + "'");
                }
            } else {
                rs.close();
                ps.close();
                // The positional insert relies on the same column order as getSendersAccept.
                ps = conn.prepareStatement("insert into AS_SENDER_ACCEPT values(?,?,?,?,?,?,?)");
                ps.setString(1, name);
                ps.setString(2, descr);
                ps.setString(3, header);
                ps.setString(4, value);
                ps.setInt(5, how);
                ps.setLong(6, System.currentTimeMillis());
                ps.setString(7, status);
                int ret = ps.executeUpdate();
                ps.close();
                if (ret > 0) {
                    swlog.info("add new header rule name='" + name + "'");
                }
            }
        } catch (SQLException e) {
            log4j.error("", e);
            throw new RuntimeException(e.getMessage());
        } finally {
            close();
        }
    }

    public void removeSenderAccept(String name) {
        renameThread();
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement("delete from AS_SENDER_ACCEPT where NAME=?");
            ps.setString(1, name);
            int ret = ps.executeUpdate();
            ps.close();
            // An unknown name deletes nothing and logs nothing.
            if (ret > 0) {
                swlog.info("delete header rule name='" + name + "'");
            }
        } catch (SQLException e) {
            log4j.error("", e);
            throw new RuntimeException(e.getMessage());
        } finally {
            close();
        }
    }

    /*=========================     mail management            =============================*/
    /**
     * @param user
     * @return int : number of kept mails for user
     */
    public int getMailsCount(String user) {
        renameThread();
        System.currentTimeMillis();
        int ret = 0;
        try {
            connect();

            PreparedStatement ps = conn.prepareStatement("select count(*) from AS_MAIL where USER_NAME=?");
            ps.setString(1, user);
            ResultSet rs = ps.executeQuery();
            // A user with no kept mails gets 0.
            if (rs.next()) {
                ret = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (SQLException e) {
            log4j.error("", e);
            throw new RuntimeException(e.getMessage());
        } finally {
            close();
        }

        return ret;
    }

    /**
     * @see #getMails(String,String,String,int,String,String,int,int,String)
     */
    public Object[] getMails(String user, String pass, String date, int status, String order, String subject) {
        renameThread();
        return getMails(user, pass, date, status, null, order, -1, -1, subject);
    }

    /**
     * @see #getMails(String,String,String,int,String,String,int,int,String)
     */
    public Object[] getMails(String user, String pass, String date, int status, String from, String order, String subject) {
        renameThread();
        return getMails(user, pass, date, status, from, order, -1, -1, subject);
    }

    /**
     * @see #getMails(String,String,String,int,String,String,int,int,String)
     */
    public Object[] getMails(String user, String pass, String date, int status, String order, int page, int linePerPage, String subject) {
        renameThread();
        return getMails(user, pass, date, status, null, order, page, linePerPage, subject);
    }

    /**
     * build a list of available mails for the user
     * 
     * @param user
     *            user login or "*" for global search
     * @param pass
     *            user password to check, or null to only check that the user
     *            exists
     * @param date
     *            optional criteria to match date of mail creation
     * @param status
     *            bit flags: 4 = accepted, 2 = rejected, 8 = rejected by a
     *            '_' rule, 16 = '_MD_' rule; 0 or 30 = every status
     * @param from
     *            optional filter to find mails sent by
     * @param order
     *            optional ordering using date,rdate,from,rfrom,to,rto
     * @param page
     *            optional mails are presented with 'linePerPage' mails each
     * @param linePerPage
     *            optional mails are presented with 'linePerPage' mails each
     * @param subject
     *            optional filter on subject, "-" for mails without subject
     * @return Object [] 0 -> integer = total mails, 1 -> List<String[]> column =
     *         from, to, subject, date, name, rcpt, status, rule
     */
    @SuppressWarnings("unchecked")
	public Object[] getMails(String user, String pass, String date, int status, String from, String order,
            int page, int linePerPage, String subject) {
    	
    	renameThread();
    	// Filled lazily, only when a mail reaches the plugin check.
    	HashMap<String, RulesPlugin> rulesPlugins = null; 
        Object ret[] = new Object[2];
        if (from != null)
            from = from.toLowerCase();
        if (subject == null)
            subject = "";
        long t0 = System.currentTimeMillis();
        int startRow = page * linePerPage;
        int endRow = startRow + linePerPage;
        int currentRow = 0;
        // Setting the DEBUG_SEARCH system property to "true" traces the built queries and rule
        // hits to the Admin log.
        boolean dbg = "true".equals(System.getProperty("DEBUG_SEARCH")); 
        
        // 30 is every filter bit (2|4|8|16), but it must become 0. Only status 0 sets add before
        // the rule lookups, so with 30 a mail that matches no rule would never be listed.
        if( status==30) {
        	// 30 selects every status, same as 0
        	status = 0;
        }

        try {
            List<String[]> list = new ArrayList<String[]>();
            // check that the user exists (and its password if given)
            if (!"*".equals(user)) {
                AntiSpamUser as;
                if (pass == null) {
                    as = getUser(user);
                } else {
                    as = getUser(user, pass);
                }
                // An unknown user, or a wrong password when one is given, yields a count of 0 and
                // an empty list rather than an error.
                if (as == null) {
                    ret[0] = new Integer(0);
                    ret[1] = list;
                    return ret;
                }
            }

            connect();
            boolean quickSearch = false;
            PreparedStatement psp = conn
                    .prepareStatement("select VALUE from AS_PROPERTIES where USER_NAME='*' and NAME='enable-quick-search'");
            ResultSet rsp = psp.executeQuery();
            if (rsp.next()) {
                quickSearch = "true".equals(rsp.getString(1));
            }
            rsp.close();
            psp.close();

            log4j.debug("getMails(" + user + "," + date + "," + status + "," + from + "," + order + ","
                    + subject + ") - quickSearch=" + quickSearch);

            // A zero bound means that side of the date range is left open. The bounds are only
            // used when date is non-empty.
            long time[] = DateUtil.getDate(date);

            StringBuilder sb0 = new StringBuilder("");
            sb0.append(" from AS_MAIL ");
            boolean where = false;

            // where tracks whether the first condition has been written, so later ones are joined
            // with "and" instead of a second "where".
            if (!"*".equals(user)) {
                sb0.append(" where USER_NAME=? ");
                where = true;
            }
            if (date != null && date.length() > 0) {
                if (time[0] != 0) {
                    if (where) {
                        sb0.append(" and ");
                    } else {
                        sb0.append(" where ");
                        where = true;
                    }
                    sb0.append(" CDATE > ").append(time[0]);
                }
                if (time[1] != 0) {
                    if (where) {
                        sb0.append(" and ");
                    } else {
                        sb0.append(" where ");
                        where = true;
                    }
                    sb0.append(" CDATE < ").append(time[1]);
                }
            }

            if (from != null && from.length() > 0) {
                if (where) {
                    sb0.append(" and ");
                } else {
                    sb0.append(" where ");
                    where = true;
                }

                sb0.append(" FROM_ADDR like ?");
            }

            StringBuilder sb = new StringBuilder("select MAIL,CDATE ");
            sb.append(sb0.toString());

            // An order value not in this list appends no ORDER BY, and rows come back in database
            // order.
            if (order == null || order.length() == 0 || "date".equals(order)) {
                sb.append(" order by CDATE desc");
            } else if ("rdate".equals(order)) {
                sb.append(" order by CDATE");
            } else if ("from".equals(order)) {
                sb.append(" order by FROM_ADDR");
            } else if ("rfrom".equals(order)) {
                sb.append(" order by FROM_ADDR desc");
            } else if ("to".equals(order)) {
                sb.append(" order by TO_ADDR");
            } else if ("rto".equals(order)) {
                sb.append(" order by TO_ADDR desc");
            }

            if (dbg) {
                logdbg.debug("getMails PS : [ " + sb.toString() + " ]");
            }

            PreparedStatement ps = conn.prepareStatement(sb.toString());
            // The count query reuses sb0, so it has the same filters and placeholders as the main
            // query, without any ordering.
            sb = new StringBuilder("select count(*) ");
            sb.append(sb0.toString());

            if (dbg) {
                logdbg.debug("getMails PSC : [ " + sb.toString() + " ]");
            }
            PreparedStatement psc = conn.prepareStatement(sb.toString());

            String[] emails = util.getUserMails(user, true);
            if (dbg) {
                logdbg.debug("user got " + (emails == null ? 0 : emails.length) + " remote email addr");
            }

            sb = new StringBuilder("select STATUS,CAPTCHA,FROM_NAME from AS_SENDER"
                    + " where FROM_ADDR=? and USE_NAME='1' and TO_ADDR='*'");
            if (dbg) {
                logdbg.debug("PS1=[" + sb.toString() + "]");
            }
            PreparedStatement ps1 = conn.prepareStatement(sb.toString());

            PreparedStatement ps1User = null;
            // One TO_ADDR placeholder per user address. Parameter 1 is the sender and 2 to n+1 are
            // the addresses, so 3 addresses give 4 parameters.
            if (emails != null && emails.length > 0) {
                sb = new StringBuilder("select STATUS,CAPTCHA,FROM_NAME from AS_SENDER where FROM_ADDR=?"
                        + " and USE_NAME='1'");
                sb.append(" and (TO_ADDR=?");
                for (int i = 1; i < emails.length; i++) {
                    sb.append(" or TO_ADDR=?");
                }
                sb.append(")");
                if (dbg) {
                    logdbg.debug("PS1USER=[" + sb.toString() + "]");
                }
                ps1User = conn.prepareStatement(sb.toString());
            }

            sb = new StringBuilder("select STATUS,CAPTCHA from AS_SENDER where FROM_ADDR=? and TO_ADDR='*'");
            if (dbg) {
                logdbg.debug("PS2=[" + sb.toString() + "]");
            }
            PreparedStatement ps2 = conn.prepareStatement(sb.toString());

            PreparedStatement ps2User = null;
            if (emails != null && emails.length > 0) {
                sb = new StringBuilder("select STATUS,CAPTCHA from AS_SENDER where FROM_ADDR=?");
                sb.append(" and (TO_ADDR=?");
                for (int i = 1; i < emails.length; i++) {
                    sb.append(" or TO_ADDR=?");
                }
                sb.append(")");
                if (dbg) {
                    logdbg.debug("PS2USER=[" + sb.toString() + "]");
                }
                ps2User = conn.prepareStatement(sb.toString());
            }

            PreparedStatement ps3 = conn
                    .prepareStatement("select STATUS,CAPTCHA from AS_SENDER where FROM_ADDR=? and TO_ADDR='*'");

            // Only KO rules whose sender starts or ends with '*' are loaded, once before the row
            // loop. The map is keyed by pattern, so duplicate patterns keep the last captcha read.
            PreparedStatement ps4 = conn.prepareStatement("select FROM_ADDR,CAPTCHA from AS_SENDER"
                    + " where (FROM_ADDR like '*%' or FROM_ADDR like '%*') and STATUS='KO'");

            ResultSet rs4 = ps4.executeQuery();
            HashMap<String, String> starRules = new HashMap<String, String>();
            while (rs4.next()) {
                String starAddr = rs4.getString(1);
                String starCaptcha = rs4.getString(2);
                if (dbg) {
                    logdbg.debug("PS4 got (" + starAddr + "," + starCaptcha + ")");
                }
                starRules.put(starAddr, starCaptcha);
            }
            rs4.close();
            ps4.close();

            PreparedStatement ps5 = conn
                    .prepareStatement("select HEADER,VALUE,HOW from AS_SENDER_ACCEPT where STATUS='KO'");

            // Placeholders must be bound in the order they were appended: USER_NAME first, then
            // FROM_ADDR. psc is set before idx is incremented so both statements use the same
            // index. The CDATE bounds are written as literals and take no index.
            int idx = 1;
            if (!"*".equals(user)) {
                psc.setString(idx, user);
                ps.setString(idx++, user);
            }
            if (from != null && from.length() > 0) {
                psc.setString(idx, "%" + from + "%");
                ps.setString(idx++, "%" + from + "%");
            }

            // With quick search the total is a SQL count(*) over user, date and sender only. It
            // ignores the subject and status filters, so ret[0] can be larger than the number of
            // rows a caller can page through.
            if (quickSearch) {
            	log4j.debug("before psc.executeQuery()");            	
                ResultSet rs = psc.executeQuery();
            	log4j.debug("after psc.executeQuery()");
                if (rs.next()) {
                    ret[0] = new Integer(rs.getInt(1));
                    log4j.debug("ret[0]=" + ret[0]);
                }
                rs.close();
            }
            psc.close();

            int defaultFetchSize = ps.getFetchSize();
            log4j.debug("defaultFetchSize=" + defaultFetchSize);
            // The fetch size is only a hint to the driver, matched to one page. The default value
            // is just logged.
            ps.setFetchSize(linePerPage);

            ResultSet rs = ps.executeQuery();

            boolean first = true;
            while (rs.next()) {
                if (first) {
                    first = false;
                    if (dbg) {
                        logdbg.debug("first rs.next()");
                    }
                }
                MailMessage mm = null;
                try {
                    // A row that deserializes to null is skipped and never counts toward paging.
                    mm = (MailMessage) Serialization.getBufferedObject(rs.getBytes(1));
                    if (mm == null) {
                        continue;
                    }

                    long tmail = rs.getLong(2);

                    String[] tab = new String[8];
                    if (mm.getFrom() != null) {
                        tab[0] = mm.getFrom()[0];
                    } else {
                        tab[0] = "???";
                    }
                    tab[1] = mm.getRecipient();
                    // The displayed recipient is the first To address that belongs to this user,
                    // falling back to the envelope recipient. tab[5] always keeps the envelope
                    // recipient.
                    if (mm.getTo() != null && emails != null) {
                        for (int ii = 0; ii < mm.getTo().length; ii++) {
                            for (int jj = 0; jj < emails.length; jj++) {
                                if (mm.getTo()[ii].equals(emails[jj])) {
                                    tab[1] = mm.getTo()[ii];
                                    ii = mm.getTo().length; // to break twice
                                    break;
                                }
                            }
                        }
                    }

                    tab[2] = mm.getSubject();
                    tab[3] = "" + tmail;
                    tab[4] = mm.getName();
                    tab[5] = mm.getRecipient();

                    // "-" asks for mails with a null or empty subject. Any other non-empty value
                    // is a case-insensitive substring match.
                    if ("-".equals(subject)) {
                        // subject search for empty subject
                        if (mm.getSubject() != null && mm.getSubject().length() > 0) {
                            continue;
                        }
                    } else if (subject.length() > 0) {
                        if (mm.getSubject() == null || mm.getSubject().length() == 0) {
                            continue;
                        }
                        if (mm.getSubject().toLowerCase().indexOf(subject.toLowerCase()) == -1) {
                            continue;
                        }
                    }

                    String emailAddr = AntispamUtil.getEmailAddress(tab[0]);
                    String emailName = AntispamUtil.getEmailName(tab[0]);

                    if (dbg) {
                        logdbg.debug("emailAddr=[" + emailAddr + "] emailName=[" + emailName
                                + "] from=[" + from + "]");
                    }
                    // The SQL LIKE filter is checked again on the parsed address only, as a
                    // case-sensitive substring of the lowercased filter. The display name is not
                    // searched.
                    if (from != null && from.length() != 0) {
                        if (emailAddr.indexOf(from) == -1) {
                            continue;
                        }
                    }

                    boolean add = false;
                    if (status == 0) {
                        add = true;
                    }
                    boolean foundrule = false;
                    // Rules are tried from most to least specific: name-bound rules for the user's
                    // own addresses, name-bound '*' rules, any rule for the user's addresses, then
                    // any '*' rule. The first level that returns a row decides tab[6] and tab[7].
                    if (ps1User != null) {
                        ps1User.setString(1, emailAddr);
                        for (int i = 0; i < emails.length; i++) {
                            ps1User.setString(i + 2, emails[i]);
                        }
                        ResultSet rs2 = ps1User.executeQuery();
                        if (rs2.next()) {
                            foundrule = true;
                            tab[6] = rs2.getString(1);
                            tab[7] = rs2.getString(2);
                            String fname = rs2.getString(3);

                            if (dbg) {
                                logdbg.debug("PS1USER found : fname=[" + fname + "] tab[6]=[" + tab[6]
                                        + "] tab[7]=[" + tab[7] + "]");
                            }
                            // A name-bound rule holds only if the stored name equals the sender's
                            // display name, ignoring case. Otherwise the mail is treated as
                            // blacklisted (KO, _BL_), whatever the rule said.
                            if (!fname.equalsIgnoreCase(emailName)) {
                                tab[6] = "KO";
                                tab[7] = "_BL_";
                            }

                            // Status bits map to outcomes: 4 matches any non-KO rule, 16 a KO rule
                            // with _MD_, 8 a KO rule with another '_' code, and 2 a KO rule whose
                            // code has no '_' prefix. A mail is added if any requested bit
                            // matches.
                            if (!"KO".equals(tab[6]) && (status & 4) == 4) {
                                add = true;
                            }
                            if ("KO".equals(tab[6]) && "_MD_".equals(tab[7])
                                    && (status & 16) == 16) {
                                add = true;
                            }
                            if ("KO".equals(tab[6]) && !"_MD_".equals(tab[7]) && tab[7].startsWith("_")
                                    && (status & 8) == 8) {
                                add = true;
                            }
                            if ("KO".equals(tab[6]) && !tab[7].startsWith("_")
                                    && (status & 2) == 2) {
                                add = true;
                            }
                        }
                        rs2.close();
                    }

                    if (!foundrule) {
                        ps1.setString(1, emailAddr);
                        ResultSet rs2 = ps1.executeQuery();
                        if (rs2.next()) {
                            foundrule = true;
                            tab[6] = rs2.getString(1);
                            tab[7] = rs2.getString(2);
                            String fname = rs2.getString(3);

                            if (dbg) {
                                logdbg.debug("PS1 found : fname=[" + fname + "] tab[6]=[" + tab[6]
                                        + "] tab[7]=[" + tab[7] + "]");
                            }
                            if (!fname.equalsIgnoreCase(emailName)) {
                                tab[6] = "KO";
                                tab[7] = "_BL_";
                            }

                            if (!"KO".equals(tab[6]) && (status & 4) == 4) {
                                add = true;
                            }

                            if ("KO".equals(tab[6]) && "_MD_".equals(tab[7])
                                    && (status & 16) == 16) {
                                add = true;
                            }
                            if ("KO".equals(tab[6]) && !"_MD_".equals(tab[7]) && tab[7].startsWith("_")
                                    && (status & 8) == 8) {
                                add = true;
                            }
                            if ("KO".equals(tab[6]) && !tab[7].startsWith("_")
                                    && (status & 2) == 2) {
                                add = true;
                            }
                        }
                        rs2.close();
                    }

                    if (!foundrule) {
                        if (status == 0) {
                            add = true;
                        }
                        if (ps2User != null) {
                            ps2User.setString(1, emailAddr);
                            for (int i = 0; i < emails.length; i++) {
                                ps2User.setString(i + 2, emails[i]);
                            }
                            ResultSet rs2 = ps2User.executeQuery();
                            if (rs2.next()) {
                                foundrule = true;
                                tab[6] = rs2.getString(1);
                                tab[7] = rs2.getString(2);

                                if (dbg) {
                                    logdbg.debug("PS2USER found : tab[6]=[" + tab[6] + "] tab[7]=[" + tab[7]
                                            + "]");
                                }
                                // With status 0, add is already true, so the bit checks are
                                // skipped.
                                if (status != 0) {
                                    if (!"KO".equals(tab[6]) && (status & 4) == 4) {
                                        add = true;
                                    }
                                    if ("KO".equals(tab[6]) && "_MD_".equals(tab[7])
                                            && (status & 16) == 16) {
                                        add = true;
                                    }
                                    if ("KO".equals(tab[6]) && !"_MD_".equals(tab[7])
                                            && tab[7].startsWith("_")
                                            && (status & 8) == 8) {
                                        add = true;
                                    }
                                    if ("KO".equals(tab[6]) && !tab[7].startsWith("_")
                                            && (status & 2) == 2) {
                                        add = true;
                                    }
                                }
                            }
                            rs2.close();
                        }
                        if (!foundrule) {
                            ps2.setString(1, emailAddr);
                            ResultSet rs2 = ps2.executeQuery();
                            if (rs2.next()) {
                                foundrule = true;
                                tab[6] = rs2.getString(1);
                                tab[7] = rs2.getString(2);
                                if (dbg) {
                                    logdbg.debug("PS2 found : tab[6]=[" + tab[6] + "] tab[7]=[" + tab[7]
                                            + "]");
                                }
                                if (status != 0) {
                                    if (!"KO".equals(tab[6]) && (status & 4) == 4) {
                                        add = true;
                                    }
                                    if ("KO".equals(tab[6]) && "_MD_".equals(tab[7])
                                            && (status & 16) == 16) {
                                        add = true;
                                    }
                                    if ("KO".equals(tab[6]) && !"_MD_".equals(tab[7])
                                            && tab[7].startsWith("_")
                                            && (status & 8) == 8) {
                                        add = true;
                                    }
                                    if ("KO".equals(tab[6]) && !tab[7].startsWith("_")
                                            && (status & 2) == 2) {
                                        add = true;
                                    }
                                }
                            }
                            rs2.close();
                        }
                        if (!foundrule) {
                            ps3.setString(1, emailAddr);
                            ResultSet rs2 = ps3.executeQuery();
                            // No sender rule matched at any level, so the mail is marked KO with
                            // _NR_. The star, header and plugin checks below only rewrite tab[6]
                            // and tab[7] and never set add. Such mails are therefore listed only
                            // when status is 0.
                            if (!rs2.next()) {
                                rs2.close();
                                tab[6] = "KO";
                                tab[7] = "_NR_";
                                boolean found = false;
                                Iterator<String> it = starRules.keySet().iterator();
                                while (it.hasNext()) {
                                    String fromDomainPart = it.next();

                                    boolean ruleApplies = false;

                                    // "*@example.com" matches any address ending in
                                    // "@example.com", and "news*" any address starting with
                                    // "news". HashMap order is unspecified, so when several
                                    // patterns match, which one wins is not fixed.
                                    if (fromDomainPart.startsWith("*") && emailAddr.endsWith(fromDomainPart.substring(1))) {
                                        ruleApplies = true;
                                    } else if (fromDomainPart.endsWith("*") && emailAddr.startsWith(fromDomainPart.substring(0, fromDomainPart.length()-1))) {
                                        ruleApplies = true;
                                    }

                                    if(ruleApplies) {
                                        // The leading '*' in tab[7] marks the result as coming
                                        // from a star rule.
                                        tab[7] = "*" + starRules.get(fromDomainPart);
                                        found = true;
                                        break;
                                    }
                                }

                                // check blacklisted header
                                if (!found) {
                                    try {
                                        ResultSet rs5 = ps5.executeQuery();
                                        l4: while (rs5.next()) {
                                            String header = rs5.getString(1).trim().toLowerCase();
                                            String value = rs5.getString(2);
                                            int how = rs5.getInt(3);
                                            String s = null;
                                            // Rule headers are trimmed and lowercased at 590 so
                                            // they can be looked up in this ignore-case map. When
                                            // the mail has no header map, only a Subject rule can
                                            // still match.
                                            HashMap<String, ArrayList<String>> map = mm.getAllHeadersIgnoreCase();
                                            if (map != null) {
                                                ArrayList<String> l = null;
                                                if ((l = map.get(header)) == null) {
                                                    continue;
                                                }
                                                for (int i = 0; i < l.size(); i++) {
                                                    s = l.get(i);
                                                    try {
                                                        s = MimeCodec.decode(s);
                                                    } catch (Exception e) {
                                                        // the header is not always MIME-encoded
                                                    }
                                                    if (matchHeader(how, value, s)) {
                                                        // A header hit changes only tab[7]; tab[6] stays KO.
                                                        // found is not set, so the plugin check still runs
                                                        // afterwards and may overwrite both fields.
                                                        tab[7] = "#_BL_";
                                                        // The first matching header rule wins, and the
                                                        // remaining rules are not read.
                                                        break l4;
                                                    }
                                                }
                                            } else {
                                                if ("subject".equals(header)) {
                                                    s = mm.getSubject();
                                                    if (matchHeader(how, value, s)) {
                                                        tab[7] = "#_BL_";
                                                        break l4;
                                                    }
                                                }
                                            }
                                        }
                                        rs5.close();
                                    } catch (Exception e) {
                                        log4j.error("sender-accept", e);
                                    }
                                }

                                // check blacklisted java plugin
                                if (!found) {
                                    try {
                                        // Plugins are loaded on the first mail that needs them and
                                        // reused for the rest of this call.
                                        if (rulesPlugins == null) {
                                            rulesPlugins = loadPlugins();
                                        }
                                        Iterator<String> it1 = rulesPlugins.keySet().iterator();
                                        while (it1.hasNext()) {
                                            String pluginName = it1.next();
                                            log4j.debug("trying plugin " + pluginName);
                                            try {
                                                int pluginStatus = rulesPlugins.get(pluginName).getMailStatus(mm);
                                                log4j.debug(pluginName + " returns " + pluginStatus);
                                                // 1 whitelists and 2 blacklists. Any other value, or
                                                // an exception, moves on to the next plugin, and the
                                                // first plugin returning 1 or 2 wins.
                                                switch (pluginStatus) {
                                                case 1:
                                                    tab[6] = "OK";
                                                    tab[7] = "P_WL_";
                                                    found = true;
                                                    break;
                                                case 2:
                                                    tab[6] = "KO";
                                                    tab[7] = "P_BL_";
                                                    found = true;
                                                    break;
                                                default:
                                                    break;
                                                }
                                                if (found) {
                                                    break;
                                                }
                                            } catch (Exception ex) {
                                                log4j.error("trying plugin " + pluginName, ex);
                                            }
                                        }
                                    } catch (Exception e) {
                                        log4j.error("searching plugin", e);
                                    }
                                }
                            } else {
                                // A rule was found at the last level; it is classified with the
                                // same status bits as above.
                                tab[6] = rs2.getString(1);
                                tab[7] = rs2.getString(2);
                                if (dbg) {
                                    logdbg.debug("PS3 found : tab[6]=[" + tab[6] + "] tab[7]=[" + tab[7]
                                            + "]");
                                }
                                if (status != 0) {
                                    if (!"KO".equals(tab[6]) && (status & 4) == 4) {
                                        add = true;
                                    }
                                    if ("KO".equals(tab[6]) && "_MD_".equals(tab[7])
                                            && (status & 16) == 16) {
                                        add = true;
                                    }
                                    if ("KO".equals(tab[6]) && !"_MD_".equals(tab[7])
                                            && tab[7].startsWith("_")
                                            && (status & 8) == 8) {
                                        add = true;
                                    }
                                    if ("KO".equals(tab[6]) && !tab[7].startsWith("_")
                                            && (status & 2) == 2) {
                                        add = true;
                                    }
                                }
                                rs2.close();
                            }
                        }
                    }
                    // With quick search, paging happens while scanning. For page 2 and 20 lines,
                    // the first 40 accepted mails are skipped, mails 40 to 59 are kept, and the
                    // loop stops at the 60th, leaving the rest of the result set unread.
                    if (add) {
                        if (!quickSearch) {
                            list.add(tab);
                        } else {
                            if (currentRow >= startRow) {
                                list.add(tab);
                            }
                            currentRow++;
                            if (currentRow >= endRow) {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // an unreadable row is logged and skipped
                    log4j.error("getMail", e);
                }
            }
            rs.close();
            ps.close();
            ps1.close();
            ps2.close();
            ps3.close();
            ps5.close();
            if (ps1User != null) ps1User.close();
            if (ps2User != null) ps2User.close();
            if (dbg) {
                logdbg.debug("getMails got " + list.size() + " mails in "
                        + (System.currentTimeMillis() - t0) + " ms");
            }
            log4j.debug("getMails got " + list.size() + " mails in "
                    + (System.currentTimeMillis() - t0) + " ms");
            // Without quick search every row was read and filtered, so the count is exact. Only
            // the requested page is kept: for 45 mails, 20 lines and page 2, rows 40 to 44 are
            // returned. An empty list comes back when page is past the end. When all mails fit in
            // one page, the whole list is returned whatever page was asked.
            if (!quickSearch) {
                ret[0] = new Integer(list.size());
                if (page >= 0 && linePerPage > 0 && list.size() > linePerPage) {
                    // return only requested page
                    ArrayList l = new ArrayList();
                    int start = page * linePerPage;
                    for (int i = 0; i < linePerPage; i++) {
                        if (start + i >= list.size()) {
                            break;
                        }
                        l.add(list.get(start + i));
                    }
                    list = l;
                }
            }
            ret[1] = list;
            return ret;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (SQLException e) {
            log4j.error("SQL error in getMails", e);
            throw new RuntimeException(e.getMessage());
        } finally {
            // close() runs on every exit, including the early return for an unknown user.
            close();
        }
    }

	private HashMap<String, RulesPlugin> loadPlugins() throws SQLException {
		HashMap<String, RulesPlugin> rulesPlugins = new HashMap<String, RulesPlugin>();
		PreparedStatement ps = conn
				.prepareStatement("select VALUE,NAME from AS_PROPERTIES where NAME like 'rules_plugin=%' and USER_NAME='*'");
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			String className = rs.getString(1);
			String pluginName = rs.getString(2).substring(13);
			try {
				RulesPlugin plugin = (RulesPlugin) Class.forName(className).newInstance();
				rulesPlugins.put(pluginName, plugin);
			}
			catch (Throwable t) {
				log4j.error("loading rules-plugin " + className, t);
			}
		}
		rs.close();
		ps.close();
		return rulesPlugins;
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Case-insensitive match of a header value.
	 * 
	 * @param how
	 *            - 1:Contains / 2:Starts with / 3:Ends with / 5:Equals
	 */
	private boolean matchHeader(int how, String value, String s) {
		if (s == null) {
			return false;
		}

		switch (how) {
		case 1:
			if (s.toLowerCase().indexOf(value.toLowerCase()) != -1) {
				return true;
			}
			break;
		case 2:
			if (s.toLowerCase().startsWith(value.toLowerCase())) {
				return true;
			}
			break;
		case 3:
			if (s.toLowerCase().endsWith(value.toLowerCase())) {
				return true;
			}
			break;
		case 5:
			if (s.toLowerCase().equals(value.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public MailMessage getMail(File rfc822file) {
		renameThread();
		try {
			MailMessage mm = new MailMessage(rfc822file, true, false);
			return mm;
		}
		catch (IllegalArgumentException e) {
			throw e;
		}
		catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e.getMessage());
		}
	}

	public MailMessage getMail(String user, String pass, String name) {
		renameThread();
		try {
			AntiSpamUser as = getUser(user, pass);
			if (as == null) {
				return null;
			}

			File dir = new File(quarantineDir, user);
			dir.mkdirs();
			File rfc822file = new File(dir, name);
			if (!isInsideDirectory(dir, rfc822file)) {
				throw new IllegalArgumentException(name);
			}

			MailMessage mm = new MailMessage(rfc822file, true, false);

			return mm;
		}
		catch (IllegalArgumentException e) {
			throw e;
		}
		catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public void sendMail(String user, String ename) {
		renameThread();
		log4j.debug("sendMail(" + user + "," + ename + ")");
		try {
			connect();
			useInternal = true;
			PreparedStatement ps = conn
					.prepareStatement("select MAIL_USERS.FORWARD,MAIL_USERS.DELIVER_LOCAL,AS_MAIL.FROM_ADDR,AS_MAIL.TO_ADDR from MAIL_USERS,AS_MAIL where MAIL_USERS.USER_NAME=AS_MAIL.USER_NAME and AS_MAIL.USER_NAME=? and AS_MAIL.NAME=?");
			PreparedStatement ps3 = conn.prepareStatement("update AS_MAIL_REF set POP_REF=?,MAIL_NAME='' where USER_NAME=? and MAIL_NAME=?");
			ps.setString(1, user);
			ps.setString(2, ename);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String remoteAddress = rs.getString(1);
				if (remoteAddress != null && remoteAddress.length() == 0) {
					remoteAddress = null;
				}
				boolean deliverLocal = "1".equals(rs.getString(2));
				if (remoteAddress == null) {
					deliverLocal = true;
				}
				String from = rs.getString(3);
				String toAddr = rs.getString(4);

				MailAccount ma = getMailAccountInternal(toAddr);

				String mailTo = user + "@" + domain;

				File dir = new File(quarantineDir, user);
				dir.mkdirs();
				File rfc822file = new File(dir, ename);

				if (rfc822file.exists()) {
					MailMessage mm = null;
					if (deliverLocal) {
						File userDirectory = new File(SMTPMessage.getConfigurationManager().getMailDirectory() + File.separator + "users"
								+ File.separator + user);
						userDirectory.mkdirs();
						File popFile = File.createTempFile("pop", ".jmsg", userDirectory);

						mm = new MailMessage();
						mm.setPopFile(popFile);

						ps3.setString(1, popFile.getName());
						ps3.setString(2, user);
						ps3.setString(3, ename);
						try {
							int ret = ps3.executeUpdate();
							if (debug) {
								System.err.println("--> update AS_MAIL_REF : ret=" + ret);
							}
						}
						catch (Exception e) {
							log4j.error("", e);
						}
					}

					if (debug) {
						System.err.println("  forwardMail(" + from + "," + (deliverLocal ? mailTo : null) + "," + remoteAddress + ")");
					}
					util.forwardMail(rfc822file, from, (deliverLocal ? mailTo : null), remoteAddress, mm);

					if (ma != null && ma.isWebmailMode()) {
						util.reInjectMail(rfc822file, from, ma.getEmail());
					}
				}
			}
			rs.close();
			ps.close();
			ps3.close();

			removeMail(user, ename);
		}
		catch (Exception e) {
			log4j.error("sendMail", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			useInternal = false;
			close();
		}
	}

	public void sendMail(String user) {
		renameThread();
		log4j.debug("sendMail(" + user + ")");
		try {
			connect();
			useInternal = true;
			PreparedStatement ps = conn
					.prepareStatement("select MAIL_USERS.FORWARD,MAIL_USERS.DELIVER_LOCAL,AS_MAIL.FROM_ADDR,AS_MAIL.NAME,AS_MAIL.TO_ADDR from MAIL_USERS,AS_MAIL where MAIL_USERS.USER_NAME=AS_MAIL.USER_NAME and AS_MAIL.USER_NAME=?");
			PreparedStatement ps3 = conn.prepareStatement("update AS_MAIL_REF set POP_REF=?,MAIL_NAME='' where USER_NAME=? and MAIL_NAME=?");
			ps.setString(1, user);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String remoteAddress = rs.getString(1);
				if (remoteAddress != null && remoteAddress.length() == 0) {
					remoteAddress = null;
				}
				boolean deliverLocal = "1".equals(rs.getString(2));
				if (remoteAddress == null) {
					deliverLocal = true;
				}
				String from = rs.getString(3);
				String ename = rs.getString(4);
				String toAddr = rs.getString(5);

				MailAccount ma = getMailAccountInternal(toAddr);

				String mailTo = user + "@" + domain;

				File dir = new File(quarantineDir, user);
				dir.mkdirs();
				File rfc822file = new File(dir, ename);

				if (rfc822file.exists()) {
					MailMessage mm = null;
					if (deliverLocal) {
						File userDirectory = new File(SMTPMessage.getConfigurationManager().getMailDirectory() + File.separator + "users"
								+ File.separator + user);
						userDirectory.mkdirs();
						File popFile = File.createTempFile("pop", ".jmsg", userDirectory);

						mm = new MailMessage();
						mm.setPopFile(popFile);

						ps3.setString(1, popFile.getName());
						ps3.setString(2, user);
						ps3.setString(3, ename);
						try {
							int ret = ps3.executeUpdate();
							if (debug) {
								System.err.println("--> update AS_MAIL_REF : ret=" + ret);
							}
						}
						catch (Exception e) {
							log4j.error("", e);
						}
					}

					if (debug) {
						System.err.println("  forwardMail(" + from + "," + (deliverLocal ? mailTo : null) + "," + remoteAddress + ")");
					}
					util.forwardMail(rfc822file, from, (deliverLocal ? mailTo : null), remoteAddress, mm);

					if (ma != null && ma.isWebmailMode()) {
						util.reInjectMail(rfc822file, from, ma.getEmail());
					}
				}
			}
			rs.close();
			ps.close();
			ps3.close();

			removeMail(user);
		}
		catch (Exception e) {
			log4j.error("sendMail", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			useInternal = false;
			close();
		}
	}

	public void removeMail(String user, String[] ename) {
		renameThread();
		if (ename == null) {
			return;
		}

		try {
			connect();

			for (int i = 0; i < ename.length; i++) {
				removeMail(user, ename[i]);
			}

			util.setMailReferenceDeleteFlag(user, ename);
			swlog.info(ename.length + " mail removed for user " + user);
		}
		catch (Exception e) {
			swlog.error("while removing " + ename.length + " mails for user " + user, e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	private void removeMail(String user, String ename) {
		log4j.debug("removeMail(" + user + "," + ename + ")");
		try {
			PreparedStatement ps = conn.prepareStatement("delete from AS_MAIL where USER_NAME=? and NAME=?");
			ps.setString(1, user);
			ps.setString(2, ename);
			ps.executeUpdate();
			ps.close();

			File dir = new File(quarantineDir, user);
			File rfc822file = new File(dir, ename);
			if (isInsideDirectory(dir, rfc822file)) {
				rfc822file.delete();
			}
		}
		catch (Exception e) {
			log4j.error("", e);
			log4j.error("removeMail", e);
			throw new RuntimeException(e.getMessage());
		}
	}

	public int removeAllMails(String user, String pass, String date, int status, String from) {
		renameThread();
		long t0 = System.currentTimeMillis();
		if (debug) {
			System.err.println("==> ADMIN removeAllMails(" + user + ",***," + date + "," + status + "," + from + ")");
		}
		try {
			useInternal = true;
			connect();
			Object[] ret = getMails(user, pass, date, status, from, null, -1, -1, null);

			List<String[]> list = (List) ret[1];

			PreparedStatement ps = conn.prepareStatement("delete from AS_MAIL where USER_NAME=? and NAME=?");
			ps.setString(1, user);
			File dir = new File(quarantineDir, user);
			for (int i = 0; i < list.size(); i++) {
				String ename = list.get(i)[4];
				if (debug) {
					System.err.println("--> ename=" + ename);
				}
				try {
					ps.setString(2, ename);
					ps.executeUpdate();
				}
				catch (Exception e) {
					log4j.error("", e);
				}
			}
			ps.close();
			for (int i = 0; i < list.size(); i++) {
				String ename = list.get(i)[4];
				try {
					File rfc822file = new File(dir, ename);
					if (debug) {
						System.err.println("--> mail=" + rfc822file.getAbsolutePath());
					}
					rfc822file.delete();
				}
				catch (Exception e) {
					log4j.error("", e);
				}
			}

			if (debug) {
				System.err.println("==> ADMIN removeAllMails done in " + (System.currentTimeMillis() - t0) + " ms");
			}

			return list.size();
		}
		catch (RuntimeException e) {
			log4j.error("", e);
			throw e;
		}
		catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			useInternal = false;
			close();
		}
	}

	public void removeMail(String user) {
		renameThread();
		try {
			connect();
			PreparedStatement ps = conn.prepareStatement("select NAME from AS_MAIL where USER_NAME=?");
			ps.setString(1, user);
			ResultSet rs = ps.executeQuery();
			ArrayList<String> list = new ArrayList<String>();
			while (rs.next()) {
				String ename = rs.getString(1);
				list.add(ename);
			}
			rs.close();
			ps.close();
			ps = conn.prepareStatement("delete from AS_MAIL where USER_NAME=?");
			ps.setString(1, user);
			ps.executeUpdate();
			ps.close();

			File dir = new File(quarantineDir, user);
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}

			String[] enames = list.toArray(new String[list.size()]);
			util.setMailReferenceDeleteFlag(user, enames);
		}
		catch (Exception e) {
			swlog.error("while removing mails of user " + user, e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public Properties getProperties(String user) {
		renameThread();
		try {
			Properties p = new Properties();
			connect();
			PreparedStatement ps = conn.prepareStatement("select NAME,VALUE from AS_PROPERTIES where USER_NAME=? order by NAME");
			ps.setString(1, user);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				p.put(rs.getString(1), rs.getString(2));
			}
			rs.close();
			ps.close();
			return p;
		}
		catch (Exception e) {
			log4j.error("getProperties", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public String getUserProperty(String name, String user) {
		renameThread();
		try {
			connect();

			AntispamUtil util = new AntispamUtil();
			util.setDebug(debug);
			util.setConnection(conn);

			return util.getProperty(name, user, true);
		}
		catch (Exception e) {
			log4j.error("getUserProperty", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public List listProperties(String user) {
		renameThread();
		try {
			ArrayList<String[]> l = new ArrayList<String[]>();
			connect();
			PreparedStatement ps = conn.prepareStatement("select NAME,VALUE from AS_PROPERTIES where USER_NAME=? order by NAME");
			ps.setString(1, user);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String[] entry = new String[3];
				entry[0] = rs.getString(1);
				entry[1] = rs.getString(2);
				entry[2] = user;
				l.add(entry);
			}
			rs.close();
			ps.close();
			return l;
		}
		catch (Exception e) {
			log4j.error("listProperties " + user, e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public List listProperties() {
		renameThread();
		try {
			ArrayList<String[]> l = new ArrayList<String[]>();
			connect();
			PreparedStatement ps = conn.prepareStatement("select NAME,VALUE,USER_NAME from AS_PROPERTIES order by USER_NAME,NAME");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String[] entry = new String[3];
				entry[0] = rs.getString(1);
				entry[1] = rs.getString(2);
				entry[2] = rs.getString(3);
				l.add(entry);
			}
			rs.close();
			ps.close();
			return l;
		}
		catch (Exception e) {
			log4j.error("listProperties", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public void setProperty(String name, String value, String user) {
		renameThread();
		try {
			connect();
			PreparedStatement ps = conn.prepareStatement("select VALUE from AS_PROPERTIES where USER_NAME=? and NAME=?");
			ps.setString(1, user);
			ps.setString(2, name);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				rs.close();
				ps.close();
				ps = conn.prepareStatement("insert into AS_PROPERTIES values(?,?,?)");
				ps.setString(1, name);
				ps.setString(2, user);
				ps.setString(3, value);
				ps.executeUpdate();
				ps.close();
			}
			else {
				rs.close();
				ps.close();
				ps = conn.prepareStatement("update AS_PROPERTIES set VALUE=? where USER_NAME=? and NAME=?");
				ps.setString(1, value);
				ps.setString(2, user);
				ps.setString(3, name);
				ps.executeUpdate();
				ps.close();
			}
		}
		catch (Exception e) {
			log4j.error("setProperty", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public void removeProperty(String name, String user) {
		renameThread();
		try {
			connect();
			PreparedStatement ps = conn.prepareStatement("delete from AS_PROPERTIES where USER_NAME=? and NAME=?");
			ps.setString(1, user);
			ps.setString(2, name);
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception e) {
			log4j.error("removeProperty", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public String getProperty(String name, String user) {
		renameThread();
		try {
			String ret = null;
			connect();
			PreparedStatement ps = conn.prepareStatement("select VALUE from AS_PROPERTIES where USER_NAME=? and NAME=?");
			ps.setString(1, user);
			ps.setString(2, name);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				ret = rs.getString(1);
			}
			rs.close();
			ps.close();
			return ret;
		}
		catch (Exception e) {
			log4j.error("getProperty", e);
			throw new RuntimeException(e.getMessage());
		}
		finally {
			close();
		}
	}

	public boolean isGatewayRunning() {
		renameThread();
		try {
			return Manager.getInstance().getFsBroker().getAdminRem().isGatewayRunning("SP4MWARS_READ");
		}
		catch (Exception e) {
			log4j.error("isGatewayRunning", e);
			return false;
		}
	}

	public void toggleGatewayState(String state) {
		renameThread();
		try {
			if ("stop".equals(state)) {
				Manager.getInstance().getFsBroker().getAdminRem().stopGateway("SP4MWARS_READ");
				Manager.getInstance().getFsBroker().getAdminRem().stopGateway("SP4MWARS_REGISTER");
			}
			else {
				Manager.getInstance().getFsBroker().getAdminRem().startGateway("SP4MWARS_READ");
				Manager.getInstance().getFsBroker().getAdminRem().startGateway("SP4MWARS_REGISTER");
			}
		}
		catch (Exception e) {
			log4j.error("toggleGatewayState", e);
		}
	}

	public GatewayDefinition getGatewayDefinition(String gw) {
		renameThread();
		try {
			return Manager.getInstance().getFsBroker().getAdminRem().getGatewayDefinition(gw);
		}
		catch (Exception e) {
			log4j.error("getGatewayDefinition", e);
			return null;
		}
	}

    public void setGatewayDefinition(String to) throws IllegalArgumentException {
        renameThread();
        try {
            GatewayDefinition gw=getGatewayDefinition("SP4MWARS_READ");
            gw.setPollingTimeout(Long.parseLong(to));
            // The new polling timeout is saved here, before the timer restart is attempted. If the
            // restart fails, the error is only logged, so the new timeout stays in force with the
            // old timer.
            Manager.getInstance().getFsBroker().getAdminRem().setGatewayDefinition(gw);
            Dbupdate ejb=null;
            try {
                // restart the CHECK_POP_ACTIVITY timer through the DBUpdate bean
                JrmpServerConfig jrmp=Manager.getInstance().getZenvizoServer().getJrmpServerConfig();
                String s=ConfigProperty.getValue("portNumber", jrmp.getConfigProperty()).toString();
                
                int rmiPort=Integer.parseInt(s);
                // The first member of the "system" group is used as the RMI login. An empty group
                // or a missing user throws, and the inner catch logs it.
                String rmiUser=Manager.getInstance().getPrincipals().getGroup("system").getMember()[0];
                
                String rmiPassword=Manager.getInstance().getPrincipals().
                    getUser(rmiUser).getPassword();
                // When no plain password is stored, the encrypted one is decrypted instead.
                if(rmiPassword==null)
                    rmiPassword=Manager.getInstance().getPrincipals().getUser(rmiUser).
                        decrypt(Manager.getInstance().getPrincipals().getUser(rmiUser).getEncryptedPassword());
                
                Hashtable props = new Hashtable();
                props.put("java.naming.factory.initial","zenvizo.client.ClientInitialContextFactory");
                // Looks up the DBUpdate bean on this same server, using the port from its JRMP
                // config.
                props.put("java.naming.provider.url","jbrmi://localhost:" +rmiPort );
                if(rmiUser!=null) {
                    props.put("java.naming.security.principal",rmiUser);
                    props.put("java.naming.security.credentials",rmiPassword);
                }
                props.put("ejb.home.intf","zenvizo.spamwars.system.dbupdate.DbupdateHome");
                props.put("ejb.ejb.intf","zenvizo.spamwars.system.dbupdate.Dbupdate");
                InitialContext initialContext  = new InitialContext(props);
                DbupdateHome home=(DbupdateHome)initialContext.lookup("DBUpdate");
                ejb=home.create();
                
                // at least 5 minutes
                long timeout=Long.parseLong(to)*2;
                if(timeout<1000*60*5)
                    timeout=1000*60*5;
                
                ejb.start(""+timeout,"CHECK_POP_ACTIVITY");
            }
            catch(Exception ex) {
                swlog.error("setting new CHECK_POP_ACTIVITY timer",ex);
            }
            finally {
                try {
                    // The bean instance is always released, even after a failed start. Errors
                    // while removing it are ignored so they cannot hide the outcome.
                    if(ejb!=null)
                        ejb.remove();
                }
                catch(Exception e2) {}
            }
        }
        catch(IllegalArgumentException iae) {
            // A NumberFormatException from parsing the timeout reaches callers unwrapped here,
            // because it is an IllegalArgumentException.
            throw(iae);
        }
        catch(Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    public void setRegisterGatewayDefinition(String host,String port,String user,
                                             String pass,String email,String proto,
                                             String mbox,String to,String enable)
    throws IllegalArgumentException {
        renameThread();
        try {
            GatewayDefinition gw=Manager.getInstance().getFsBroker().
                getAdminRem().getGatewayDefinition("SP4MWARS_REGISTER");
            gw.setPollingTimeout(Long.parseLong(to));
            // A non-numeric port fails here, before the definition is modified.
            int p=Integer.parseInt(port);
            MailAccount ma=new MailAccount();
            ma.setEmail(email);
            ma.setHost(host);
            ma.setPort(p);
            ma.setUser(user);
            ma.setPassword(pass);
            ma.setProto(proto);
            ma.setMbox(mbox);
            // The account is marked enabled only so that checkMailbox will test it; the gateway's
            // own state comes from the enable argument.
            ma.setEnable(true);
            
            if("true".equals(enable)) {
                MailUtil mutil=new MailUtil();
                mutil.setDebug(debug);
                mutil.checkMailbox(ma);
            }
            
            // Any value other than exactly "true" disables the gateway and its read endpoint.
            gw.setAutoEnable("true".equals(enable));
            ((MailEndpointDefinition)gw.getReadFrom()).setAutoEnable("true".equals(enable));
            ((MailEndpointDefinition)gw.getReadFrom()).setHost(host);
            ((MailEndpointDefinition)gw.getReadFrom()).setPort(p);
            ((MailEndpointDefinition)gw.getReadFrom()).setUser(user);
            ((MailEndpointDefinition)gw.getReadFrom()).setPassword(pass);
            ((MailEndpointDefinition)gw.getReadFrom()).setUrl(email);
            ((MailEndpointDefinition)gw.getReadFrom()).setProto(proto);
            ((MailEndpointDefinition)gw.getReadFrom()).setMbox(mbox);
            
            
            Manager.getInstance().getFsBroker().getAdminRem().setGatewayDefinition(gw);
        }
        catch(IllegalArgumentException e){
            throw e;  
        }
        catch(Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    // Collects every token produced by StringParser into an array, in order.
    private String[] toArray(String s) {
        StringParser sp=new StringParser(s);
        ArrayList<String> l=new ArrayList<String>();
        while(sp.hasMoreTokens())
            l.add(sp.nextToken());
        return(String[])(l.toArray(new String[l.size()]));
    }
    
    public Map checkLdap() 
    throws IllegalArgumentException {
        renameThread();
        try {
            return Sp4mwarsManager.getInstance().checkConfig();
        }
        catch(Exception e) {
            // Any failure in the configuration check is reported as an LDAP access error.
            throw new IllegalArgumentException("Error in LDAP access",e);
        }
    }
    
    public List<String[]> getLdapMails(boolean all) throws IllegalArgumentException {
        renameThread();
        try {
            List<String[]> list=Sp4mwarsManager.getInstance().
                getAllUsers();
            // With all=true the database is not touched.
            if(all)
                return(list);
            // With all=false, only the LDAP entries whose email (element 0) is not yet a REMAIL in
            // AS_USERS are kept. This takes one query per entry.
            connect();
            // keep only the LDAP users not yet registered
            PreparedStatement ps=conn.prepareStatement("select * from AS_USERS where REMAIL=?");
            ArrayList<String[]> l=new ArrayList<String[]>();
            for(int i=0;i<list.size();i++) {
                ps.setString(1,list.get(i)[0]);
                ResultSet rs=ps.executeQuery();
                if(!rs.next())
                    l.add(list.get(i));
                rs.close();
            }
            ps.close();
            return(l);
            
        }
        catch(Exception e) {
            throw new IllegalArgumentException("Error in LDAP access",e);
        }
        finally {
            try {close();} catch(Exception e){}
        }
    }
    
    public boolean checkLdapEmail(String email) {
        renameThread();
        try {
            Map<String, String> map=Sp4mwarsManager.getInstance().
                getUser(email);
            // A null or empty attribute map means the address is not in the directory.
            if(map==null || map.size()==0)
                return(false);
            return(true);
        }
        catch(Exception e) {
            // Any lookup error counts as "not found".
            if(debug) System.err.println("==> ADMIN.checkLdapEmail("+email+") : "+e.toString());
            return(false);
        }
    }
    
    public void addLdapUser(String email) 
    throws IllegalArgumentException {
        renameThread();
        try {
            Map<String, String> map=Sp4mwarsManager.getInstance().
                getUser(email);
            if(map==null || map.size()==0)
                throw new IllegalArgumentException(email+": no such email address");
            MailUser mu=new MailUser();
            mu.setRemail(email);
            mu.setBlockMode(0);
            mu.setSendCaptcha(1);
            // The local part before '@' becomes the user name. An address without '@' makes
            // substring throw, and the generic catch wraps that.
            int at=email.indexOf('@');
            mu.setUser(email.substring(0,at));
            mu.setName(map.get("name"));
            // The LDAP "user" attribute is stored as the forgot-password answer.
            mu.setForgotAnswer(map.get("user"));
            if(debug) System.err.println("==> ADMIN: create LDAP User = "+mu);
            connect();
            // RegistrationMail works on this bean's connection, which is closed in the finally
            // block below.
            util=new RegistrationMail(conn,true);
            util.setDebug(debug);
            util.createUserDynamically(mu);
        }
        catch(IllegalArgumentException e) { 
            swlog.error("error while create user '"+email+"' : "+e.getMessage());
            throw e;
        }
        catch(Exception e) {
            swlog.error("error while create user '"+email+"'",e);
            throw new IllegalArgumentException("error while create user : "+e.getMessage());
        }
        finally {
            close();
        }
        
    }
    
    
    public void checkLdapUser(String user, String name,String pass) 
    throws IllegalArgumentException {
        renameThread();
        try {
            Sp4mwarsManager.getInstance().ldapCheck(user,name,pass);
        }
        catch(Exception e) {
            log4j.error("checkLdapUser",e);
            // The password is masked, so only the user and name appear in the message.
            throw new IllegalArgumentException("[u="+user+" pass=**** name=[" + 
                                               name + "] : "+e.toString());
        }
    }
    
    
    public ArrayList<String> getAliases() {
        renameThread();
        try {
            connect();
            PreparedStatement ps=conn.prepareStatement("select DISTINCT ALIAS from AS_SMTPALIAS");
            ResultSet rs=ps.executeQuery();
            ArrayList<String> l=new ArrayList<String>();
            while(rs.next()) 
                l.add(rs.getString(1));
            rs.close();
            ps.close();
            // Returns null rather than an empty list when there are no aliases or on a read error.
            // Errors are only logged.
            if(l.size()!=0)
                return(l);
        }
        catch(Exception e) {
            swlog.error("error while reading aliases : "+e.getMessage());
        }
        finally {
            close();
        }
        return(null);
    }
    
    public ArrayList<String> getAliasMembers(String alias) {
        renameThread();
        try {
            connect();
            PreparedStatement ps=conn.prepareStatement("select USER_NAME from AS_SMTPALIAS where ALIAS=?");
            ps.setString(1,alias);
            ResultSet rs=ps.executeQuery();
            ArrayList<String> l=new ArrayList<String>();
            while(rs.next()) 
                l.add(rs.getString(1));
            rs.close();
            ps.close();
            // Null means either an unknown alias or a read error. setAlias relies on this to
            // decide whether to create the alias.
            if(l.size()!=0)
                return(l);
        }
        catch(Exception e) {
            swlog.error("error while reading alias '"+alias+"' : "+e.getMessage());
        }
        finally {
            close();
        }
        return(null);
    }
    
    public void addAlias(String alias,ArrayList<String> users) 
    throws IllegalArgumentException {
        renameThread();
        try {
            connect();
            PreparedStatement ps=conn.prepareStatement("select * from AS_SMTPALIAS where ALIAS=?");
            ps.setString(1,alias);
            ResultSet rs=ps.executeQuery();
            // The checks run in order: existing alias, existing mail user, registration address in
            // any local domain, super-administrator. Nothing is inserted unless all four pass.
            if(rs.next()) {
                rs.close();
                ps.close();
                throw new IllegalArgumentException("alias already exists");
            }
            rs.close();
            ps.close();
            
            // check same alias already exists as user 
            ps=conn.prepareStatement("select * from MAIL_USERS where USER_NAME=?");
            ps.setString(1,alias);
            rs=ps.executeQuery();
            if(rs.next()) {
                rs.close();
                ps.close();
                throw new IllegalArgumentException("error while create alias : "+alias+
                                                   " already exists as user");
            }
            rs.close();
            ps.close();
            
            String[] domains=ConfigurationManager.getInstance().getLocalDomains();
            for(int i=0; i<domains.length; i++) {
                if(Sp4mwarsManager.getInstance().isRegistrationAddress(alias+"@"+domains[i])) 
                    throw new IllegalArgumentException("error while create alias : "+alias+"@"+domains[i]+
                                                       " already exists as registration email address");
            }
            
            
            // check same alias already exists as super admin user 
            Principals principals=Manager.getInstance().getPrincipals();
            User usr=principals.getUser(alias);
            // The RuntimeException is caught below and rethrown as an IllegalArgumentException
            // with the same message.
            if(usr!=null)
                throw new RuntimeException("error while create alias : "+alias+
                                           " already exists as super-administrator");
            
            
            // One row is written per member. An empty list writes nothing, so the alias then reads
            // as nonexistent.
            ps=conn.prepareStatement("insert into AS_SMTPALIAS values(?,?)");
            for(int i=0;i<users.size();i++) {
                ps.setString(1,alias);
                ps.setString(2,users.get(i));
                ps.executeUpdate();
            }
            ps.close();
        }
        catch(IllegalArgumentException e) { 
            swlog.error("error while create alias '"+alias+"' : "+e.getMessage());
            throw e;
        }
        catch(Exception e) {
            swlog.error("error while create alias '"+alias+"'",e);
            throw new IllegalArgumentException("error while create alias : "+
                                               e.getMessage());
        }
        finally {
            close();
        }
    }
    
    public void setAlias(String alias,ArrayList<String> users) 
    throws IllegalArgumentException {
        renameThread();
        try {
            connect();
            useInternal=true;
            ArrayList<String> old=getAliasMembers(alias);
            // A null result means either that the alias has no rows or that the read failed. Both
            // cases fall through to creating the alias.
            if(old==null) {
                addAlias(alias,users);
                return;
            }
            useInternal=false;
            // The alias is updated by difference. Example: old [a,b] and new [b,c] insert c and
            // delete a, and b is left untouched.
            PreparedStatement ps=conn.prepareStatement("insert into AS_SMTPALIAS values(?,?)");
            for(int i=0;i<users.size();i++) {
                boolean found=false;
                for(int j=0;j<old.size();j++) {
                    if(users.get(i).equals(old.get(j))) {
                        found=true;
                        break;
                    }
                }
                if(!found) {
                    ps.setString(1,alias);
                    ps.setString(2,users.get(i));
                    ps.executeUpdate();
                }
            }
            ps.close();
            
            // An empty users list deletes every row, after which the alias no longer exists.
            ps=conn.prepareStatement("delete from AS_SMTPALIAS where ALIAS=? and USER_NAME=?");
            for(int i=0;i<old.size();i++) {
                boolean found=false;
                for(int j=0;j<users.size();j++) {
                    if(old.get(i).equals(users.get(j))) {
                        found=true;
                        break;
                    }
                }
                if(!found) {
                    ps.setString(1,alias);
                    ps.setString(2,old.get(i));
                    ps.executeUpdate();
                }
            }
            ps.close();
        }
        catch(Exception e) {
            swlog.error("error while updating alias '"+alias+"'",e);
            throw new IllegalArgumentException("error while updating alias : "+e.getMessage());
        }
        finally {
            useInternal=false;
            close();
        }
        
    }
    
    public void removeAlias(String alias) 
    throws IllegalArgumentException {
        renameThread();
        try {
            connect();
            PreparedStatement ps=conn.prepareStatement("delete from AS_SMTPALIAS where ALIAS=?");
            ps.setString(1,alias);
            // Deleting an unknown alias is not an error.
            ps.executeUpdate();
            ps.close();
        }
        catch(Exception e) {
            swlog.error("error while removing alias '"+alias+"'",e);
            throw new IllegalArgumentException("error while removing alias : "+e.getMessage());
        }
        finally {
            close();
        }
    }

    public boolean hasLicense(String user) {
        renameThread();
        return(Sp4mwarsManager.getInstance().hasLicense(user));
    }
    
    public List<String> getLicensedUsers() {
        renameThread();
        return Sp4mwarsManager.getInstance().getLicensedUsers();
    }

    private void updateLicenses() {
        try {
            connect();
            PreparedStatement ps=conn.prepareStatement("select USER_NAME from MAIL_USERS");
            ResultSet rs=ps.executeQuery();
            // The license count is re-read on every row, so the loop stops as soon as it reaches
            // the license size.
            while(rs.next() && (Sp4mwarsManager.getInstance().countLicenses()<Sp4mwarsManager.getInstance().getLicenseSize())) {
                String s=rs.getString(1);
                AntiSpamUser as=getUser(s);
                // Users with no AntiSpamUser, or with block mode 10 or higher, never get a license
                // here.
                if(as==null || as.getMailUser().getBlockMode()>=10)
                    continue;
                // Licenses are added only in the enterprise edition running in gateway mode.
                if(!Sp4mwarsManager.getInstance().hasLicense(s) && Sp4mwarsManager.getInstance().isEntrepriseEdition() && 
                   Sp4mwarsManager.getInstance().isGatewayMode())
                    Sp4mwarsManager.getInstance().addUser(s);
            }
            rs.close();
            ps.close();
            
        }
        catch(SQLException e) {
            log4j.error("",e);
            // Only the message of the SQLException is kept.
            throw(new RuntimeException(e.getMessage()));
        }
        finally {
            close();
        }
    }

    public ArrayList<int[]> getStats(String user) {
        renameThread();
        ArrayList<int[]> list=new ArrayList<int[]>();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String today=sdf.format(new Date());
            connect();
            PreparedStatement ps=conn.prepareStatement("select DATE_STR,MAIL_RCV,MAIL_OK,MAIL_BLOCKED,CDATE from AS_STATS where USER_NAME=? order by CDATE");
            ps.setString(1,user);
            ResultSet rs=ps.executeQuery();
            boolean gotToday=false;
            while(rs.next()) {
                String date=rs.getString(1);
                // Each entry is [0]=blocked, [1]=accepted, [2]=received, [3]=day of month.
                int[] info=new int[4];
                info[2]=rs.getInt(2);
                info[1]=rs.getInt(3);
                info[0]=rs.getInt(4);
                // The day of month is the last two characters of the yyyyMMdd DATE_STR, so each
                // entry holds a day but no month or year.
                info[3]=Integer.parseInt(date.substring(6));
                // Today's stored row is replaced by the live counters. "*" selects the
                // whole-server totals instead of one user's.
                if(today.equals(date)) {
                    gotToday=true;
                    if(!"*".equals(user)) {
                        info[1]=Sp4mwarsManager.getInstance().getUserStats(user,1);
                        info[0]=Sp4mwarsManager.getInstance().getUserStats(user,0);
                        info[2]=info[1]+info[0];                        
                    }
                    else {
                        info[1]=Sp4mwarsManager.getInstance().getStats()[1];
                        info[0]=Sp4mwarsManager.getInstance().getStats()[0];
                        info[2]=Sp4mwarsManager.getInstance().getStats()[2];
                    }
                    // A received count of 0 is rebuilt as accepted plus blocked.
                    if(info[2]==0) {
                        info[2]=info[1]+info[0];
                    }
                }
                list.add(info);
            }
            rs.close();
            ps.close();
            
            // When today has no stored row yet, one is appended from the live counters. A
            // successful call therefore always ends with an entry for today.
            if(!gotToday) {
                int[] info=new int[4];
                if(!"*".equals(user)) {
                    info[1]=Sp4mwarsManager.getInstance().getUserStats(user,1);
                    info[0]=Sp4mwarsManager.getInstance().getUserStats(user,0);
                    info[2]=info[1]+info[0];                        
                }
                else {
                    info[1]=Sp4mwarsManager.getInstance().getStats()[1];
                    info[0]=Sp4mwarsManager.getInstance().getStats()[0];
                    info[2]=Sp4mwarsManager.getInstance().getStats()[2];
                }
                if(info[2]==0) {
                    info[2]=info[1]+info[0];
                }
                info[3]=Integer.parseInt(today.substring(6));
                list.add(info);
            }
        }
        catch(Exception e) {
            log4j.error("",e);
            // On any error, the entries read so far are returned instead of throwing.
            return(list);
        }
        finally {
            close();
        }
        return(list);
    }
    
    public void setLicense(String licenseKey,String productId,String customerId) {
        renameThread();
        try {
            
            RecordLicense rl=new RecordLicense();
            String old=rl.getLicenseKey();
            // A null or empty key, or one equal to the current key, leaves the license unchanged.
            // Only a new key is recorded and reloaded.
            if(licenseKey!=null && licenseKey.length()>0 &&
               !licenseKey.equals(old)) {
                rl.setLicense(licenseKey,productId,customerId);
                Sp4mwarsManager.getInstance().reloadLicense();
            }
        }
        catch(IllegalArgumentException e) {
            throw(e);
        }
    }
    
    public String getLicenseKey() {
        renameThread();
        RecordLicense rl=new RecordLicense();
        return rl.getLicenseKey();
    }

    public boolean isMonoUser() {
        renameThread();
        // True only for the personal and professional editions.
        if(!Sp4mwarsManager.getInstance().isPersonalEdition() && 
           !Sp4mwarsManager.getInstance().isProfessionalEdition())
            return(false);
        return(true);
    }

	// The MailUtil trace is returned both on success and when the check rejects the account with
	// IllegalArgumentException. Any other failure returns only the exception text.
	public String checkMailAccount(String xml) {
		// rename thread
		renameThread();
		String ret;
		MailUtil mu = new MailUtil();
		mu.setDebug(true);
		try {
			// create mail account from xml
			XMLJava x2j = new XMLJava();
			MailAccount ma = (MailAccount)x2j.convert(xml, new MailAccount());
			// check params
			mu.checkMailbox(ma);
			// retour
			ret = mu.getTrace();
		}
		catch (IllegalArgumentException e) {
			ret = mu.getTrace();
		}
		catch (Exception e) {
			ret = e.toString();
		}
		return ret;
	}

	// Element 0 is "OK" or the exception message, which may be null. Element 1 is always the
	// trace.
	public String[] checkMailAccountWithTraces(String xml) {
		// rename thread
		renameThread();
		String[] ret = new String[2];
		MailUtil mu = new MailUtil();
		mu.setDebug(true);
		try {
			// create mail account from xml
			XMLJava x2j = new XMLJava();
			MailAccount ma = (MailAccount)x2j.convert(xml, new MailAccount());
			// check params
			mu.checkMailbox(ma);
			// retour
			ret[0] = "OK";
		}
		catch (IllegalArgumentException e) {
			ret[0] = e.getMessage();
		}
		catch (Exception e) {
			ret[0] = e.getMessage();
		}
		ret[1] = mu.getTrace();
		return ret;
	}

	// On success, returns six strings in order: availability flag, days since last update ("-"
	// when negative), zip size ("-" when 0), zip date, MD5 and URL. An IllegalStateException whose
	// message starts with "outOfDate: " instead yields two strings: "OUT_OF_DATE" and the rest of
	// the message.
	public String[] checkUpdate(String url) {
		// rename thread
		renameThread();
		String[] ret = null;
		try {
			SWCheckUpdate upd = new SWCheckUpdate();
			if (url != null) upd.setDataUrl(url);
			boolean b = upd.check();
			ret = new String[6];
			int idx = 0;
			ret[idx++] = ""+b;
			if (upd.getEllapsedDaysSinceLastUpdate() < 0) ret[idx++] = "-";
			else ret[idx++] = ""+upd.getEllapsedDaysSinceLastUpdate();
			if (upd.getZipSize() == 0) ret[idx++] = "-";
			else ret[idx++] = ""+upd.getZipSize();
			ret[idx++] = upd.getZipDate();
			ret[idx++] = upd.getZipMd5();
			ret[idx++] = upd.getZipUrl();
			return ret;
		}
		catch (IllegalStateException e) {
			if (e.getMessage() != null && e.getMessage().startsWith("outOfDate: ")) {
				ret = new String[2];
				ret[0] = "OUT_OF_DATE";
				// 11 is the length of "outOfDate: ".
				ret[1] = e.getMessage().substring(11);
				return ret;
			}
			log4j.error("checkUpdate", e);
			throw new RuntimeException(e.toString());
		}
		catch (Exception e) {
			log4j.error("checkUpdate", e);
			throw new RuntimeException(e.toString());
		}
	}

	// Returns null when no update is available. Otherwise returns the zip name and size, the same
	// pair processUpdateProgress takes, after start() has been called.
	public String[] processUpdate(String url) {
		// rename thread
		renameThread();
		try {
			SWCheckUpdate upd = new SWCheckUpdate();
			if (url != null) upd.setDataUrl(url);
			if (!upd.check()) return null;
			String[] ret = new String[2];
			ret[0] = upd.getZipfile();
			ret[1] = ""+upd.getZipSize();
			upd.start();
			return ret;
		}
		catch (Throwable t) {
			log4j.error("processUpdate", t);
			throw new RuntimeException(t.toString());
		}
	}

	// Returns the download percentage. When download.properties is absent, a file named zipname of
	// exactly zipSize bytes counts as complete and gives 100. Otherwise the properties name the
	// zip and its expected size, and a zip that does not exist yet gives 0.
	public int processUpdateProgress(String zipname, int zipSize) {
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append("update");
		File dir = new File(sb.toString());
		try {
			File download = new File(dir, "download.properties");
			if (!download.exists()) {
				// vérification de la taille du fichier téléchargé
				File file = new File(dir, zipname);
				if (file.exists() && file.length() == zipSize) return 100;
			}
			// téléchargement du fichier en cours
			Properties p = new Properties();
			p.load(new FileInputStream(download));
			File file = new File(dir, p.getProperty("zip"));
			if (!file.exists()) return 0;
			long currentSize = file.length();
			long size = Long.parseLong(p.getProperty("size"));
			// The product is computed in long so large files do not overflow before the division.
			// For example, 2,500,000 of 10,000,000 bytes gives 25.
			return (int)((currentSize * 100L) / size);
		}
		catch (Throwable t) {
			// The completion check is repeated here, so a download that finished between the first
			// check and the load still reports 100. Only if it fails again is the error rethrown.
			File download = new File(dir, "download.properties");
			if (!download.exists()) {
				// vérification de la taille du fichier téléchargé
				File file = new File(dir, zipname);
				if (file.exists() && file.length() == zipSize) return 100;
			}
			log4j.error("processUpdateProgress", t);
			throw new RuntimeException(t.toString());
		}
	}

	public void notifyUpdate() {
		// rename thread
		renameThread();
		try {
			AntispamUtil util = new AntispamUtil();
			util.notifyUpdate();
		}
		catch(Exception e) {
			log4j.error("notifyUpdate", e);
		}
	}

	public int getUidlCount(String email) {
		// rename thread
		renameThread();
		int ret = 0;
		try {
			connect();
			PreparedStatement ps = conn.prepareStatement("select count(*) from AS_POP_UIDL where EMAIL=?");
			ps.setString(1, email);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) ret = rs.getInt(1);
			rs.close();
			ps.close();
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
		finally {
			close();
		}
		return ret;
	}

	public ArrayList<String[]> getPopHeader(String xml_ma, String dateFormat) {
		// rename thread
		renameThread();
		try {
			// create mail account from xml
			connect();
			XMLJava x2j = new XMLJava();
			MailAccount ma = (MailAccount)x2j.convert(xml_ma, new MailAccount());
			// search stored UIDL
			ArrayList<String> id = new ArrayList<String>();
			PreparedStatement ps = conn.prepareStatement("select UIDL from AS_POP_UIDL where EMAIL=?");
			ps.setString(1, ma.getEmail());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				id.add(rs.getString(1));			
			}
			rs.close();
			ps.close();
			// read pop3 mail box
			MailUtil mu = new MailUtil();
			mu.setDebug(debug);
			// 10 s before timeout
			return mu.getPopHeader(ma, 10000, id, dateFormat);
		}
		catch (Exception e) {
			log4j.error("", e);
			throw new RuntimeException(e);
		}
		finally {
			close();
		}
	}

	public int readPopAccount(String xml_ma, String period) {
		// rename thread
		renameThread();
		try {
			// create mail account from xml
			XMLJava x2j = new XMLJava();
			MailAccount ma = (MailAccount)x2j.convert(xml_ma, new MailAccount());
			// read pop3 mail box
			MailUtil mu = new MailUtil();
			mu.setDebug(true);
			return mu.readMailFromPeriod(ma, period);
		}
		catch (Exception e) {
			log4j.error("readPopAccount", e);
			throw new RuntimeException(e);
		}
	}

	public void registerPopManagement(String email, String cmd) {
		// rename thread
		renameThread();
		try {
			connect();
			PreparedStatement ps = conn.prepareStatement("insert into AS_POP_MGMT values(?,?)");
			ps.setString(1, email);
			ps.setString(2, cmd);
			ps.executeUpdate();
			ps.close();
		}
		catch (SQLException e) {
			// SQL failures are logged on the smtp log with the command and address before being
			// rethrown.
			swlog.error("pop mgmt "+cmd+" on "+email+" : "+e.getMessage());
			throw new RuntimeException(e);
		}
		finally {
			close();
		}
	}

	// id indexes the loaded server array directly, so an out-of-range id throws an exception that
	// neither catch handles. A rejected check returns its message instead of "OK".
	public String checkSmtpServer(int id) {
		// rename thread
		renameThread();
		MailUtil mu = new MailUtil();
		mu.setDebug(true);
		try {
			SmtpServers srv = new SmtpServers();
			srv.load();
			mu.checkSmtp(
				srv.getSmtp()[id].getHost(),
				srv.getSmtp()[id].getUser(),
				srv.getSmtp()[id].getPassword(),
				srv.getSmtp()[id].getPort(),
				20000, // 20 seconds before the socket timeout expires
				srv.getSmtp()[id].getSecurity(),
				srv.getSmtp()[id].getMailFrom(),
				"support@mailer.example"
			);
			return "OK";
		}
		catch (IllegalArgumentException e) {
			return e.getMessage();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public String[] checkSmtpServer(String xml) {
		return checkSmtpServer(xml, "noreply@mailer.example", false);
	}

	// Any exception from the check is reported in element 0 rather than thrown. Element 1 always
	// holds the trace.
	public String[] checkSmtpServer(String xml, String mailTo, boolean sendTestMail) {
		// rename thread
		renameThread();
		MailUtil mu = new MailUtil();
		mu.setDebug(true);
		String[] ret = new String[2];
		String helo;
		if (registrationEmail.indexOf('@') != -1) {
			helo = registrationEmail.substring(registrationEmail.indexOf('@')+1);
		}
		else {
			try {
				helo = InetAddress.getLocalHost().getHostAddress();
			}
			catch (Exception e) {
				helo = "localhost";
			}
		}
		try {
			Smtp smtp = new Smtp(xml);
			mu.checkSmtp(
				smtp.getHost(),
				smtp.getUser(),
				smtp.getPassword(),
				smtp.getPort(),
				20000, // 20 seconds before the socket timeout expires
				smtp.getSecurity(),
				smtp.getMailFrom(),
				mailTo,
				helo,
				sendTestMail
			);
			ret[0] = "OK";
		}
		catch (Exception e) {
			ret[0] = e.getMessage();
		}
		ret[1] = mu.getTrace();
		return ret;
	}

	// Returns null when the configuration is rejected with IllegalArgumentException. I/O errors
	// are logged and rethrown.
	public SmtpServers getSmtpServers() {
		// rename thread
		renameThread();
		try {
			SmtpServers srv = new SmtpServers();
			srv.load();
			return srv;
		}
		catch (IllegalArgumentException e) {
			return null;
		}
		catch (IOException e) {
			log4j.error("getSmtpServers", e);
			throw new RuntimeException(e);
		}
	}

	public void setSmtpServers(String xml) {
		// rename thread
		renameThread();
		try {
			// save previous smtp servers
			SmtpServers old = new SmtpServers();
			old.load();
			// record new config
			SmtpServers srv = new SmtpServers(xml);
			srv.save();
			// if default smtp host changed then reload the SMTP configuration
			if (old.getDefaultSmtp() != srv.getDefaultSmtp()) {
				ConfigurationManager.getInstance().loadAlternateSmtp();
				Sp4mwarsManager.getInstance().setDsn();
				// reset scheduled-delivery date
				int ret = ConfigurationManager.getInstance().resetAllScheduledDelivery();
				if (ret > 0)
					swlog.info("use new SMTP server "+srv.getSmtp()[srv.getDefaultSmtp()].toString2()+" - "+ret+" SMTP messages scheduled-delivery date reset");
				else
					swlog.info("use new SMTP server "+srv.getSmtp()[srv.getDefaultSmtp()].toString2());
			}
		}
		catch(Exception e) {
			log4j.error("setSmtpServers", e);
			throw new IllegalArgumentException(e);
		}
	}

	// cmd selects the action; any other value returns null. "tables" lists table and view names.
	// "describe" lists the columns of table sql. "execute" runs sql and returns a header row plus
	// data rows, or a single update count. "file" passes sql to SqlLess as the argument of "read"
	// and returns "OK". Fields within a row are separated by form feeds.
	public String[] executeSQL(String cmd, String sql) {
		// rename thread
		renameThread();
		String[] ret = null;
		try {
			connect();
			DatabaseMetaData dbmd = conn.getMetaData();
			if ("tables".equals(cmd)) {
				String[] types = {"TABLE", "VIEW"};
				ResultSet rs = dbmd.getTables(null, null, null, types);
				// The TreeMap sorts the names and drops duplicates reported under several schemas.
				TreeMap<String, String> tm = new TreeMap<String, String>();
				while (rs.next()) {
					String s = rs.getString(3);
					tm.put(s, s);
				}
				rs.close();
				ret = new String[tm.size()];
				int i=0;
				Iterator<String> it = tm.keySet().iterator();
				while (it.hasNext()) {
					ret[i++] = it.next();
				}
			}
			else if ("describe".equals(cmd)) {
				ResultSet rs = dbmd.getPrimaryKeys(null, null, sql);
				HashMap<String, String> pk = new HashMap<String, String>();
				while (rs.next()) {
					// Maps key column name to its position in the key. Only presence is used
					// below, to print YES or NO.
					pk.put(rs.getString(4), rs.getString(5));
				}
				rs.close();

				rs = dbmd.getColumns(null, null, sql, null);
				ArrayList<String> l = new ArrayList<String>();
				while (rs.next()) {
					StringBuilder sb = new StringBuilder();
					String name = rs.getString(4);
					// These are the JDBC getColumns fields: name, type name, size, decimal digits
					// and nullable flag.
					sb.append(name).append('\f');
					sb.append(rs.getString(6)).append('\f');
					sb.append(rs.getString(7)).append('\f');
					sb.append(rs.getString(9)).append('\f');
					sb.append(rs.getString(18)).append('\f');
					sb.append(pk.get(name)==null?"NO":"YES");
					l.add(sb.toString());
				}
				rs.close();
				ret = l.toArray(new String[l.size()]);
			}
			else if ("execute".equals(cmd)) {
				ArrayList<String> l = new ArrayList<String>();
				StringBuilder sb;
				Statement stmt = conn.createStatement();
				boolean isResultSet = stmt.execute(sql);
				if (isResultSet) {
					sb = new StringBuilder();
					ResultSet rs = stmt.getResultSet();
					ResultSetMetaData rsm = rs.getMetaData();
					for (int i=0; i<rsm.getColumnCount(); i++) {
						if (i > 0) sb.append('\f');
						sb.append(rsm.getColumnName(i+1));
					}
					l.add(sb.toString());
					while (rs.next()) {
						sb = new StringBuilder();
						for (int i=0; i<rsm.getColumnCount(); i++) {
							if (i > 0) sb.append('\f');
							Object o = rs.getObject(i+1);
							String text;
							// SQL NULL prints as "NULL". Byte arrays are decoded with the platform
							// charset.
							if (o == null) text = "NULL";
							else if (o instanceof byte[]) {
								text = new String((byte[])o);
								// the serialized mail message column is shown as text
								if ("select * from AS_MAIL".equals(sql) && i == 5) {
									try {
										text = ((MailMessage)Serialization.getBufferedObject((byte[])o)).toString();
									}
									catch(Exception ex) {}
								}
							}
							else text = o.toString();
							sb.append(text);
						}
						l.add(sb.toString());
					}
					rs.close();
					ret = l.toArray(new String[l.size()]);
				}
				else {
					ret = new String[1];
					ret[0] = ""+stmt.getUpdateCount();
				}
				stmt.close();
			}
			else if ("file".equals(cmd)) {
				ret = new String[1];
				try {
					SqlLess s = new SqlLess();
					s.setConnection(conn);
					s.setQuiet(true);
					s.executeSql("read "+sql);
					ret[0] = "OK";
				}
				catch (Exception e) {
					log4j.error("", e);
					throw new RuntimeException(e);
				}
			}
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			log4j.error("executeSQL", e);
			throw new RuntimeException(e);
		}
		finally {
			close();
		}
		return ret;
	}

	public void sendExpress(String[] files) {
		// rename thread
		renameThread();
		// nothing to do for the SW product
		if ("SW".equals(Sp4mwarsManager.getInstance().getProduct())) return;
		File dir = new File(ConfigurationManager.getInstance().getMailDirectory()+File.separator+"smtp");
		try {
			checkFileNames(dir, files);
			// rename files to .expr extension
			for (int i=0; i<files.length; i++) {
				if (files[i].endsWith(".ser")) {
					// For "x.ser", cutting three characters keeps "x." so the new name is
					// "x.expr". Names without the ".ser" suffix are kept and sent as given.
					String name = files[i].substring(0, files[i].length()-3)+"expr";
					File file = new File(dir, files[i]);
					File expr = new File(dir, name);
					file.renameTo(expr);
					files[i] = name; // override with new name
				}
			}
			// launch max MAX_EXPRESS_SEND threads
			for (int i=0; i<files.length && i<MAX_EXPRESS_SEND; i++) {
				File file = new File(dir, files[i]);
				if (file.exists()) {
					SMTPClient smtp = new SMTPClient(file.getAbsolutePath(), i+1, true);
					smtp.setVerbose(debug);
					smtp.start();
				}
			}
			// launch a last SMTPClient thread to send all others files
			if (files.length > MAX_EXPRESS_SEND) {
				String[] f = new String[files.length-MAX_EXPRESS_SEND];
				System.arraycopy(files, MAX_EXPRESS_SEND, f, 0, f.length);
				SMTPClient smtp = new SMTPClient(f);
				smtp.setVerbose(debug);
				smtp.start();
			}
		}
		catch(Exception e) {
			swlog.error("send-express", e);
			throw new RuntimeException(e);
		}
	}
	
	public void sendNow(String[] files) {
		// rename thread
		renameThread();
		// nothing to do for the SW product
		if ("SW".equals(Sp4mwarsManager.getInstance().getProduct())) return;
		File dir = new File(ConfigurationManager.getInstance().getMailDirectory()+File.separator+"smtp");
		try {
			checkFileNames(dir, files);
			// rename files to .now extension
			for (int i=0; i<files.length; i++) {
				if (files[i].endsWith(".ser")) {
					// "x.ser" becomes "x.now".
					String name = files[i].substring(0, files[i].length()-3)+"now";
					File file = new File(dir, files[i]);
					if (file.exists()) {
						File now = null;
						try {
							// While its header is rewritten, the message exists only under the
							// ".now" name. On any failure the catch moves it back to the original
							// ".ser" name.
							now = new File(dir, name);
							file.renameTo(now);
							File tmp = File.createTempFile("smtp_", "tmp");
							PrintWriter out = new PrintWriter(new FileOutputStream(tmp));
							FileReader fileReader = new FileReader(now);
							BufferedReader reader = new BufferedReader(fileReader);
							// The file starts with six header lines in this order: version,
							// sender, recipients, time received, time of last delivery attempt,
							// and attempt count. Everything after them is copied unchanged. A
							// non-numeric time or count throws, and the file is restored.
							String version = reader.readLine();
							String from = reader.readLine();
							String to = reader.readLine();
							long timeReceived = Long.parseLong(reader.readLine());
							// time of the last delivery attempt, replaced below
							Long.parseLong(reader.readLine());
							int deliveryAttempts = Integer.parseInt(reader.readLine());
							// set the last delivery attempt in the past and count one attempt less
							out.println(version);
							out.println(from);
							out.println(to);
							out.println(timeReceived);
							out.println(System.currentTimeMillis()-1000L);
							// With 3 stored attempts the rewritten file holds 2. A stored 0
							// becomes -1.
							out.println(deliveryAttempts - 1);
							String line;
							while ((line = reader.readLine()) != null) {
								out.println(line);
							}
							reader.close();
							out.flush();
							out.close();
							// write the result in the original file
							FileUtility.CopyFile(tmp, file);
							now.delete();
							tmp.delete();
						}
						catch(Exception ex) {
							log4j.debug("send-now error on file "+file.getName(), ex);
							if (now != null) now.renameTo(file);
						}
					}
				}
			}
			// The scanner is notified once after the loop, including when some files failed and
			// were restored.
			Sp4mwarsManager.getInstance().notifySmtpScanner();
		}
		catch(Exception e) {
			swlog.error("send-now", e);
			throw new RuntimeException(e);
		}
	}

	// Rejects the whole batch before any file is touched when a name is null or its canonical path
	// (after "..", separators and symbolic links are resolved) falls outside dir. The separator
	// appended to base makes a sibling directory such as "smtp2" fail the prefix test.
	private static void checkFileNames(File dir, String[] files) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) base += File.separator;
		for (int i=0; i<files.length; i++) {
			if (files[i] == null || !new File(dir, files[i]).getCanonicalPath().startsWith(base)) {
				throw new IllegalArgumentException("invalid file name: "+files[i]);
			}
		}
	}

	// Names the thread "Admin-" plus the last three digits of the current millisecond time, so a
	// time ending in 123456 gives "Admin-456". A thread whose name already starts with "Admin"
	// keeps it. Any failure, such as a SecurityException from setName, is ignored.
	private void renameThread() {
		try {
			if (!Thread.currentThread().getName().startsWith("Admin")) {
				String x = ""+System.currentTimeMillis();
				Thread.currentThread().setName("Admin-"+x.substring(x.length()-3));
			}
		}
		catch(Throwable e) {}
	}

   /**
    * Synchronize database from backup files.
    *
    * Backup files are read from the directory given by the 'db-backup-dir' property, or from zenvizo.home/DB_BACKUP.
    *
    * All files named as spamwars-dateOfBackup.sql.gz   with dateOfBackup has format 'HHMMSS-YYYYMMDD' or 'YYYYMMDD' are used.
    *
    * To synchronize database, all backups newer (date in file name) than 'ref' are restored as HSQLDB
    * sub-database in temporary directory: zenvizo.base/tmp/dir_backupFileName.
    * Pending mails and rules are added into local database (RFC822 files must already exist in quarantine).
    *
    * @param ref reference backup file
    */

   private void synchronizeDatabase(File ref)
   {
      try
      {
         long refTime = lastModified(ref);

         swlog.info("synchronize db from "+new java.util.Date(refTime).toString());

         String altDir = getProperty("db-backup-dir","*");
         File dir;
         // A non-null db-backup-dir property wins. Otherwise the directory is
         // zenvizo.home/DB_BACKUP.
         if (altDir!=null) dir = new File(altDir);
         else
         {
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
            sb.append(File.separatorChar).append("DB_BACKUP");
            dir = new File(sb.toString());
         }

         connect();

         // If dir does not exist, listFiles returns null and the sort throws. The outer catch then
         // logs the failure.
         File[] files = dir.listFiles();
         Arrays.sort(files,new FileComparator(3));

         int totalMails=0,totalRules=0;

         for (int i=0;i<files.length;i++)
         {
            // Files whose names do not parse get 0 from lastModified, so they are skipped whenever
            // refTime is not negative.
            if (lastModified(files[i])<=refTime) swlog.info("file "+files[i].getName()+" older than "+ref.getName()+" - ignored");
            else
            {
               StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
               sb.append(File.separatorChar).append("tmp");
               sb.append(File.separatorChar).append("dir_"+files[i].getName());

               File databaseDir = new File(sb.toString());
               databaseDir.mkdirs();

               swlog.info("process database "+databaseDir.getAbsolutePath());

               try
               {
                  File out = File.createTempFile("backup","sql");

                  ZipUtility.Gunzip(files[i],out);

                  BufferedReader reader = new BufferedReader(new FileReader(out));

                  String url = "jdbc:hsqldb:file:"+databaseDir.getAbsolutePath()+File.separator+"backup";
                  Connection cnx = DriverManager.getConnection(url,new Properties());

                  String line;

                  Statement stmt = cnx.createStatement();
                  while((line=reader.readLine())!=null)
                  {
                     // Each line of the gunzipped dump runs as one statement. A failing line is
                     // skipped so the rest of the restore still runs.
                     try { stmt.execute(line); } catch(SQLException sqle) { }
                  }
                  stmt.close();
                  reader.close();
                  out.delete();
                  // Restored rows are committed before they are queried and the database is shut
                  // down.
                  if (cnx.getAutoCommit()==false) cnx.commit();
                  int nbmails=0;
                  // CDATE is compared in epoch milliseconds against the time taken from the
                  // reference file name.
                  PreparedStatement ps = cnx.prepareStatement ("select * from AS_MAIL where CDATE > ?");
                  PreparedStatement ps1 = conn.prepareStatement("insert into AS_MAIL values(?,?,?,?,?,?)");

                  ps.setLong(1,refTime);
                  ResultSet rs = ps.executeQuery();
                  while(rs.next()==true)
                  {
                     String from     = rs.getString(1);
                     String userName = rs.getString(2);
                     String to       = rs.getString(3);
                     String mailName = rs.getString(4);
                     long   t        = rs.getLong(5);
                     byte[] buff     = rs.getBytes(6);

                     File maildir = new File(quarantineDir,userName);
                     File rfc822file = new File(maildir,mailName);
                     // A pending mail row is copied only when its RFC822 file already exists under
                     // quarantineDir/userName/mailName.
                     if (rfc822file.exists()==true)
                     {

                        ps1.setString(1,from);
                        ps1.setString(2,userName);
                        ps1.setString(3,to);
                        ps1.setString(4,mailName);
                        ps1.setLong(5,t);
                        ps1.setBytes(6,buff);

                        try
                        {
                           nbmails+=ps1.executeUpdate();
                           swlog.info("add pending mail "+mailName+" from "+from+" for user "+userName);
                        }
                        catch(SQLException sqle2) { swlog.error("failed to add pending mail "+mailName+" from "+from+" for user "+userName+" : "+sqle2.getMessage()); }
                     }
                     else
                     {
                        swlog.warn("pending mail "+mailName+" from "+from+" ignored for user "+userName+" : file not found");
                     }
                  }
                  rs.close();
                  ps.close();

                  // Only accepted (STATUS='OK') rules are copied.
                  ps=cnx.prepareStatement("select * from AS_SENDER where CDATE > ? and STATUS='OK'");
                  ps1=conn.prepareStatement("insert into AS_SENDER values(?,?,?,?,?,?,?,?,?,?,?)");
                  ps.setLong(1,refTime);
                  rs=ps.executeQuery();
                  int nbrules=0;
                  while(rs.next()==true)
                  {
                     int idx=1;
                     String from=rs.getString(idx++);
                     String to=rs.getString(idx++);
                     String name=rs.getString(idx++);
                     String usename=rs.getString(idx++);

                     ps1.setString(1,from);
                     ps1.setString(2,to);
                     ps1.setString(3,name);
                     ps1.setString(4,usename);
                     // idx is 5 here, so columns 5 to 11 are copied by position with the types
                     // shown. Both AS_SENDER tables must share this 11-column layout.
                     ps1.setLong(idx,rs.getLong(idx)); idx++;
                     ps1.setString(idx,rs.getString(idx)); idx++;
                     ps1.setString(idx,rs.getString(idx)); idx++;
                     ps1.setLong(idx,rs.getLong(idx)); idx++;
                     ps1.setString(idx,rs.getString(idx)); idx++;
                     ps1.setLong(idx,rs.getLong(idx)); idx++;
                     ps1.setLong(idx,rs.getLong(idx)); idx++;

                     try 
                     {
                        nbrules+=ps1.executeUpdate();
                        swlog.info("add rule from="+from+" to="+to+" name="+name+" use name: "+"1".equals(usename));
                     }
                     catch(SQLException sqle2) { }
                  }
                  rs.close();
                  ps.close();
                  ps1.close();

                  stmt = cnx.createStatement();
                  // SHUTDOWN closes the HSQLDB file database so its directory can be removed in
                  // the finally block below.
                  stmt.execute("SHUTDOWN");
                  stmt.close();
                  cnx.close();

                  totalMails+=nbmails;
                  totalRules+=nbrules;

                  swlog.info(nbmails+" record added in mail database");
                  swlog.info(nbrules+" record added in rules database");
               }
               catch(Exception ex) 
               { 
                  swlog.error("synchronize-database",ex);
                  log4j.error("synchronize-database",ex);
               }
               finally
               {
                  // The temporary sub-database directory is removed whether the restore succeeded
                  // or not.
                  FileUtility.RemoveDirectory(databaseDir);
                  swlog.info("database "+databaseDir.getAbsolutePath()+" processed");
               }
            }
         }
         swlog.warn("SpamWars database synchronized from backup file "+ref.getName()+" : "+totalMails+" pending mails added - "+totalRules+" white-listed rules added");
      }
      catch(Throwable t) 
      { 
         swlog.error("synchronize-database",t);
         log4j.error("synchronize-database",t);
      }
      finally
      {

         // Releases the shared connection opened by connect() above, on every exit path.
         close();
      }
   }

   /**
    * Try to find lastModified value of spamwars backup file (spamwars-TIME-DATE.sql.gz or spamwars-DATE.sql.gz)
    * @param f File
    * @return long
    */
   private long lastModified(File f)
   {
      // Only names of the form spamwars-HHMMSS-YYYYMMDD.sql.gz or spamwars-YYYYMMDD.sql.gz give a
      // time. Any other name, or an unparsable one, returns 0.
      if (f.getName().startsWith("spamwars-")==true && f.getName().endsWith(".sql.gz")==true)
      {
         String name = f.getName().substring("spamwars-".length());
         name = name.substring(0,name.length()-".sql.gz".length());

         swlog.info(f.getAbsolutePath()+" : name="+name);

         try 
         {
            // A dash in the stripped name selects the time-and-date format. The date is parsed in
            // the JVM default time zone, and a date-only name means midnight.
            if (name.indexOf('-')!=-1)
            {
               java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HHmmss-yyyyMMdd");
               return( sdf.parse(name).getTime() );
            }
            else
            {
               java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd");
               return( sdf.parse(name).getTime() );
            }
         }
         catch(Exception e) 
         {  
            swlog.error(f.getAbsolutePath()+": bad format",e);  
            return(0);
         }
      }
      else
      {
         swlog.info(f.getAbsolutePath()+": bad format");
      }
      return(0);
   }

   public String checkRules(String mailFrom,String mailTo,String subject,String headerName,String headerValue)
   {
      log4j.debug("checkRules("+mailFrom+","+mailTo+","+subject+","+headerName+","+headerValue+")");

      String ret=null;
      MailMessage mail = new MailMessage();
      mail.setFromAddress(mailFrom); 
      mail.setToAddress(mailTo);     

      if (subject!=null && subject.length()>0) 
      { 
         mail.setSubject(subject); 
         mail.addHeader("Subject",subject);
      }
      // A custom header is added only when its name is non-empty. Its value is passed as given,
      // even if null.
      if (headerName!=null && headerName.length()>0) mail.addHeader(headerName,headerValue);
      mail.setHeaders();

      MailUser mu = new MailUser();
      try
      {
       connect();

       // Any lookup error is swallowed, so it ends in the same "not found" reply as an unknown
       // address.
       PreparedStatement ps = conn.prepareStatement("select USER_NAME from AS_USERS where REMAIL=?");
       ps.setString(1,mailTo);
       ResultSet rs = ps.executeQuery();
       if (rs.next()==true) mu.setUser(rs.getString(1));
      }
       catch(Exception e) {}
      finally {close();}

      // When no AS_USERS row has this REMAIL, the method returns a message string rather than a
      // rule result.
      if (mu.getUser()==null) return(mailTo+": not user not found for this email address");

      String tocheck =  mu.getUser();
      // In gateway mode the licence is checked against the user name. Otherwise it is checked
      // against the recipient address.
      if (Sp4mwarsManager.getInstance().isGatewayMode()==false) tocheck=mailTo;

       // Personal and professional editions treat every user as licensed without a per-user check.
       if (Sp4mwarsManager.getInstance().isPersonalEdition()==true
       || Sp4mwarsManager.getInstance().isProfessionalEdition()==true) mu.setLicensed(true);
      else if (Sp4mwarsManager.getInstance().isLicensed(tocheck)==true) mu.setLicensed(true);

      mu.setRemail(mailTo);  

      Sp4mWarsEjb sw = new Sp4mWarsEjb();
      try
      {
         sw.init();
         ret = sw.processMessage(mail,mu);
      }
      catch(Exception e) { log4j.error("checkRules("+mailFrom+","+mailTo+")",e); }
      finally
      {
         // The processing connection is closed even when init or processMessage throws. Errors on
         // close are ignored.
         try { if (sw!=null) sw.closeConnection(); } catch(Exception e) {}
      }
      return(ret);
   }

   public String[] getProtectedEmailAddresses()
   {
      ArrayList<String> l = new ArrayList<String>();

      try
      {
       connect(); 

       PreparedStatement ps;
       // Gateway mode lists the addresses in AS_USERS. Otherwise it lists the configured mail
       // accounts.
       if (Sp4mwarsManager.getInstance().isGatewayMode()==true) ps = conn.prepareStatement("select distinct REMAIL from AS_USERS order by REMAIL");
       else ps = conn.prepareStatement("select distinct EMAIL from MAIL_ACCOUNTS order by EMAIL");
       ResultSet rs = ps.executeQuery();
       while(rs.next()==true) l.add(rs.getString(1));
       rs.close();
       ps.close();
      }
       catch(Exception e) {}
      finally {close();}

      // Any database error yields an empty or partial array, never null.
      return((String[])l.toArray(new String[l.size()]));
   }

   public int getGreyListedCount(String statusFilter,String fromFilter,String toFilter,String ipFilter)
   {
      boolean ellapsed=false;
      long now = System.currentTimeMillis();

      // ELLAPSED is not a stored status. It selects WAIT rows whose CDATE is older than now minus
      // the grey-listing timeout.
      if ("ELLAPSED".equals(statusFilter)) 
      {
         statusFilter="WAIT";
         ellapsed=true;
      }
      log4j.debug("getGreyListedCount: statusFilter="+statusFilter+" ellapsed="+ellapsed+" fromFilter="+fromFilter+" toFilter="+toFilter+" ipFilter="+ipFilter);

      int ret=0;
      try
      {
       connect();   

       StringBuilder sb = new StringBuilder("select count(*) from AS_SMTP_GREYLIST ");
       boolean where=false;
       int idx=1;
       if (statusFilter!=null && statusFilter.length()>0) 
       { 
          sb.append(where==true ? " and" : " where"); 
          sb.append(" STATUS=?"); 
          where=true; 
       }
       if (fromFilter!=null && fromFilter.length()>0) 
       { 
          sb.append(where==true ? " and" : " where"); 
          if ("-".equals(fromFilter)==true) sb.append(" MAIL_FROM=?"); 
          else sb.append(" MAIL_FROM like ?"); 
          where=true; 
       }
       if (toFilter!=null && toFilter.length()>0) 
       { 
          sb.append(where==true ? " and" : " where"); 
          sb.append(" RCPT_TO like ?"); 
          where=true; 
       }
       if (ipFilter!=null && ipFilter.length()>0) 
       { 
          sb.append(where==true ? " and" : " where"); 
          sb.append(" IP_ADDR=?"); 
          where=true; 
       }
       // A leading " and" is valid here because the ELLAPSED case always sets statusFilter to
       // WAIT, so the STATUS clause has already opened the WHERE.
       if (ellapsed==true) sb.append(" and CDATE < ?");

       log4j.debug("getGreyListedCount SQL=["+sb.toString()+"]");
   
       PreparedStatement ps = conn.prepareStatement(sb.toString());
       // Parameters must be bound in the same order and under the same conditions as the clauses
       // above, or the placeholders shift.
       if (statusFilter!=null && statusFilter.length()>0) ps.setString(idx++,statusFilter);
       if (fromFilter!=null && fromFilter.length()>0) 
       {
          // A filter of "-" matches an empty MAIL_FROM exactly. Any other value is a substring
          // match.
          if ("-".equals(fromFilter)==true) ps.setString(idx++,"");
          else ps.setString(idx++,"%"+fromFilter+"%");
       }
       if (toFilter!=null && toFilter.length()>0) ps.setString(idx++,"%"+toFilter+"%");
       if (ipFilter!=null && ipFilter.length()>0) ps.setString(idx++,ipFilter);
       if (ellapsed==true) 
       {
          ps.setLong(idx++,now-ConfigurationManager.getInstance().getGreyListingTimeoutInMillis());
       }

       ResultSet rs = ps.executeQuery();
       // Returns 0 both when nothing matches and when the query fails.
       if (rs.next()) ret=rs.getInt(1); 
       rs.close();
       ps.close();
      }
      catch(Exception e) 
      { 
         log4j.error("getGreyListedCount",e); 
      }
      finally
      {
         close();
      }
      return(ret);
   }


   public String[] getGreyListed(String statusFilter,String fromFilter,String toFilter,String ipFilter,int page,int linePerPage)
   {
      boolean ellapsed=false;
      long now = System.currentTimeMillis();

      if ("ELLAPSED".equals(statusFilter)) 
      {
         statusFilter="WAIT";
         ellapsed=true;
      }

      log4j.debug("getGreyListed: statusFilter="+statusFilter+" ellapsed="+ellapsed+" fromFilter="+fromFilter+" toFilter="+toFilter+" ipFilter="+ipFilter);

      try
      {
       ArrayList<String> list = new ArrayList<String>();
       connect();   

       String driver=conn.getMetaData().getDriverName().toLowerCase();

       StringBuilder sb = new StringBuilder("select");
       if (linePerPage>0 && driver.indexOf("hsql")!=-1) sb.append(" LIMIT ").append(page*linePerPage).append(" ").append(linePerPage);
       
       sb.append(" * from AS_SMTP_GREYLIST");

       boolean where=false;
       int idx=1;
       if (statusFilter!=null && statusFilter.length()>0) 
       { 
          sb.append(where==true ? " and" : " where"); 
          sb.append(" STATUS=?"); 
          where=true; 
       }
       if (fromFilter!=null && fromFilter.length()>0) 
       { 
          sb.append(where==true ? " and" : " where"); 
          if ("-".equals(fromFilter)==true) sb.append(" MAIL_FROM=?"); 
          else sb.append(" MAIL_FROM like ?"); 
          where=true; 
       }
       if (toFilter!=null && toFilter.length()>0) 
       { 
          sb.append(where==true ? " and" : " where"); 
          sb.append(" RCPT_TO like ?"); 
          where=true; 
       }
       if (ipFilter!=null && ipFilter.length()>0) 
       { 
          sb.append(where==true ? " and" : " where"); 
          sb.append(" IP_ADDR=?"); 
          where=true; 
       }
       // Same rule as the count query: ellapsed implies a STATUS clause, so " and" always follows
       // a WHERE.
       if (ellapsed==true) sb.append(" and CDATE < ?");

       sb.append(" order by CDATE DESC");

       if (linePerPage>0 && driver.indexOf("mysql")!=-1) sb.append(" LIMIT ").append(page*linePerPage).append(", ").append(linePerPage);
       
       log4j.debug("getGreyListed SQL=["+sb.toString()+"]");
   
       PreparedStatement ps = conn.prepareStatement(sb.toString());
       if (statusFilter!=null && statusFilter.length()>0) ps.setString(idx++,statusFilter);
       if (fromFilter!=null && fromFilter.length()>0) 
       {
          if ("-".equals(fromFilter)==true) ps.setString(idx++,"");
          else ps.setString(idx++,"%"+fromFilter+"%");
       }
       if (toFilter!=null && toFilter.length()>0) ps.setString(idx++,"%"+toFilter+"%");
       if (ipFilter!=null && ipFilter.length()>0) ps.setString(idx++,ipFilter);
       if (ellapsed==true) 
       {
          ps.setLong(idx++,now-ConfigurationManager.getInstance().getGreyListingTimeoutInMillis());
       }

       ResultSet rs = ps.executeQuery();
       while(rs.next()==true)
       {
          // Columns are read by position, so they assume the AS_SMTP_GREYLIST order IP, MAIL_FROM,
          // RCPT_TO, CDATE, STATUS.
          idx=1;
          String ip=rs.getString(idx++);
          String from=rs.getString(idx++);
          String to=rs.getString(idx++);
          long t=rs.getLong(idx++);
          String status=rs.getString(idx++);
          if ("WAIT".equals(status)==true)
          {
             // WAIT rows older than the timeout are reported as ELLAPSED even when no status
             // filter was given.
             if (t < now-ConfigurationManager.getInstance().getGreyListingTimeoutInMillis()) status="ELLAPSED";
          }
          // sb still holds the SQL text at this point, so each row needs a fresh builder.
          sb = new StringBuilder();// attention ne pas réutiliser
          // Fields are separated by form feed in the order ip, from, to, CDATE, status. Callers
          // split on \f.
          sb.append(ip).append("\f");
          sb.append(from).append("\f");
          sb.append(to).append("\f");
          sb.append(t).append("\f");
          sb.append(status);
          list.add(sb.toString());
       }
       rs.close();
       ps.close();

       // Returns null, not an empty array, both when there are no rows and when an error occurs.
       if (list.size()==0) return(null);
       else return((String[])list.toArray(new String[list.size()]));
      }
      catch(Exception e) 
      { 
         log4j.error("getGreyListed",e); 
      }
      finally
      {
         close();
      }
      return(null);
   }
}
