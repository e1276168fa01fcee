package zenvizo.spamwars.system.admin;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;
import javax.ejb.SessionBean;
import zenvizo.convert.XMLJava;
import zenvizo.jms.MailMessage;
import zenvizo.spamwars.AntispamUtil;
import zenvizo.spamwars.MailUtil;
import zenvizo.spamwars.RegistrationMail;
import zenvizo.spamwars.SMTPClient;
import zenvizo.spamwars.SWCheckUpdate;
import zenvizo.spamwars.Smtp;
import zenvizo.spamwars.SmtpServers;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.tools.SqlLess;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;
import zenvizo.util.MailAccount;
import zenvizo.util.Serialization;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ClassVersion(
	date={
		"29/04/2008",
		"09/05/2008",
		"15/05/2008",
		"21/05/2008",
		"28/05/2008",
		"05/06/2008",
		"13/08/2008",
		"19/08/2008",
		"08/09/2008",
		"17/09/2008",
		"30/09/2008",
		"04/10/2008",
		"24/10/2008",
		"16/12/2008",
		"13/01/2009",
		"19/01/2009",
		"23/01/2009",
		"29/01/2009",
		"06/02/2009",
		"16/02/2009",
		"17/03/2009",
		"31/03/2009",
		"08/04/2009",
		"09/04/2009",
		"28/05/2009",
		"17/06/2009",
		"22/06/2009",
		"29/06/2009"},
	reason={
		"POPManagement",
		"update management",
		"database management + add grey list in export",
		"sync files gzipped",
		"usePersonalGreetingMessage + serverConfig uses Introspector.getBeanInfo",
		"add language management",
		"add removeSenders + removeAllMails + checkSmtpServer",
		"white-list * rules sends pending mails + tryMessage uses proxy if needed",
		"limit personal edition to 2 mail account",
		"send-express + userMailRate",
		"check-admin-preferences + check-unicode-names + setSender (retry mode)",
		"remove from AS_MAIL_REF + AS_POP_UIDL when removing mail account",
		"fix bugs in multi-domain configuration",
		"synchronize-db",
		"fix bug when modifying user name : add changeAsUser() when setUser() + change userdir (remove @domain)",
		"add read-mailbox-from: in registerPopManagement",
		"bug fixed in getMail (from daily report)",
		"getSender() adds from: name in hexa",
		"getMails() search status in * rules",
		"getMails() search status in as_sender_accept rules",
		"fix bug removing user (delete MAIL_ACCOUNTS) + checkRules",
		"mail accounts checks license + add some checks on alias/user creation",
		"'smtp-send-usage' and 'smtp-proxy-send-usage' info added",
		"fix bug ps+rs not closed",
		"fix bug in checkRules() + getMails() handles plugin-rules",
		"debug option added in tryMessage",
		"fix bug in getMail : status is search in user's rule before '*' by 2 sql request",
		"fix bug in checkRules (set licensedUser to true for perso/pro version)"}
)

public class SpamadminEjb implements SessionBean {
	private static Log log4j = LogFactory.getLog("Sp4mWars");
	private static Log swlog = LogFactory.getLog("smtp");
	Connection conn;
	String registrationEmail;
	boolean debug;
	RegistrationMail util;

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
			// launch max 20 threads
			for (int i=0; i<files.length && i<20; i++) {
				File file = new File(dir, files[i]);
				if (file.exists()) {
					SMTPClient smtp = new SMTPClient(file.getAbsolutePath(), i+1, true);
					smtp.setVerbose(debug);
					smtp.start();
				}
			}
			// launch a last SMTPClient thread to send all others files
			if (files.length > 20) {
				String[] f = new String[files.length-20];
				System.arraycopy(files, 20, f, 0, f.length);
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

}
