package zenvizo.spamwars.system.admin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import javax.ejb.SessionBean;
import zenvizo.spamwars.RegistrationMail;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.util.ClassVersion;
import zenvizo.util.MailAccount;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ClassVersion(date = { "29/04/2008", "09/05/2008", "15/05/2008", "21/05/2008", "28/05/2008", "05/06/2008",
		"13/08/2008", "19/08/2008", "08/09/2008", "17/09/2008", "30/09/2008", "04/10/2008", "24/10/2008",
		"16/12/2008", "13/01/2009", "19/01/2009", "23/01/2009", "29/01/2009", "06/02/2009", "16/02/2009",
		"17/03/2009", "31/03/2009", "08/04/2009", "09/04/2009", "28/05/2009", "17/06/2009", "22/06/2009", "29/06/2009" },
		reason = { "POPManagement", "update management", "database management + add grey list in export",
				"sync files gzipped", "usePersonalGreetingMessage + serverConfig uses Introspector.getBeanInfo",
				"add language management", "add removeSenders + removeAllMails + checkSmtpServer",
				"white-list * rules sends pending mails + tryMessage uses proxy if needed",
				"limit personal edition to 2 mail account", "send-express + userMailRate",
				"check-admin-preferences + check-unicode-names + setSender (retry mode)",
				"remove from AS_MAIL_REF + AS_POP_UIDL when removing mail account", "fix bugs in multi-domain configuration",
				"synchronize-db", "fix bug when modifying user name : add changeAsUser() when setUser() + change " +
				"userdir (remove @domain)",
				"add read-mailbox-from: in registerPopManagement","bug fixed in getMail (from daily report)",
				"getSender() adds from: name in hexa","getMails() search status in * rules",
				"getMails() search status in as_sender_accept rules","fix bug removing user (delete MAIL_ACCOUNTS)" +
				" + checkRules","mail accounts checks license + add some checks on alias/user creation",
				"'smtp-send-usage' and 'smtp-proxy-send-usage' info added","fix bug ps+rs not closed",
				"fix bug in checkRules() + getMails() handles plugin-rules", "debug option added in tryMessage",
				"fix bug in getMail : status is search in user's rule before '*' by 2 sql request",
				"fix bug in checkRules (set licensedUser to true for perso/pro version)" })
public class SpamadminEjb implements SessionBean {
	private static Log log4j = LogFactory.getLog("Sp4mWars");

	Connection conn;
	private boolean useInternal;
	String domain;
	File quarantineDir;
	RegistrationMail util;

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
            p.load(new FileInputStream(f));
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
}
