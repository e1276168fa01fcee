package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvizo.jms.MailMessage;
import zenvizo.server.TestHost;
import zenvizo.spamwars.system.admin.Spamadmin;
import zenvizo.spamwars.system.admin.SpamadminHome;
import zenvizo.spamwars.system.antispam.Sp4mWarsEjb;
import zenvizo.util.MailAccount;

/** The incoming-mail filter, from SMTP through sp4mwars_input to the user's POP3 box, and its rules behind the licence check. */
public class FilterTest {
	private static Spamadmin admin;

	@BeforeClass
	public static void start() throws Exception {
		TestHost.start();
		admin = ((SpamadminHome) TestHost.lookup("SpamAdminEjb")).create();
	}

	/** A user made through the admin API, its address user@localhost held as a (disabled) mail account. */
	static void addUser(Spamadmin admin, String name, String password) throws Exception {
		AntiSpamUser as = new AntiSpamUser();
		as.setMailUser(new MailUser());
		as.getMailUser().setUser(name);
		as.getMailUser().setPassword(password);
		as.getMailUser().setSendCaptcha(1);
		as.getMailUser().setBlackHeader("");
		as.getMailUser().setGreyHeader("");
		MailAccount ma = new MailAccount();
		ma.setEmail(name + "@localhost");
		ma.setUser(name);
		ma.setPassword(password);
		ma.setHost("127.0.0.1");
		ma.setPort(TestHost.popPort);
		ma.setProto("pop3");
		ma.setMbox("INBOX");
		as.setMailAccount(new MailAccount[] { ma });
		admin.addUser(as);
	}

	/** Sends a mail through the server's SMTP port with the product's SMTP client. */
	static void send(String from, String to, String subject) throws Exception {
		File f = File.createTempFile("mail", ".eml");
		Files.write(f.toPath(), ("From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject + "\r\n\r\nhello\r\n").getBytes("US-ASCII"));
		new SMTPClient("127.0.0.1", TestHost.smtpPort).sendFile(f.getPath(), from, to, "127.0.0.1", TestHost.smtpPort);
		f.delete();
	}

	@Test
	public void unlicensedMailIsDeliveredToThePopBox() throws Exception {
		addUser(admin, "filt", "pw1");
		send("stranger@example.org", "filt@localhost", "no licence here");
		Store store = Session.getInstance(new Properties()).getStore("pop3");
		String subject = null;
		for (long end = System.currentTimeMillis() + 20000; subject == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
			store.connect("127.0.0.1", TestHost.popPort, "filt", "pw1");
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			for (javax.mail.Message m : inbox.getMessages()) {
				if ("no licence here".equals(m.getSubject()))
					subject = m.getSubject();
			}
			inbox.close(false);
			store.close();
		}
		assertEquals("no licence here", subject);
		// accepted as _NO_LICENSE_: nothing quarantined for the unknown sender
		File quarantine = new File(TestHost.home, "MAIL" + File.separator + "quarantine" + File.separator + "filt");
		assertTrue(!quarantine.exists() || quarantine.list().length == 0);
	}

	/** The admin's dry run (checkRules) of a licensed user. */
	private String dryRun(String from, String to) throws Exception {
		MailMessage mail = new MailMessage();
		mail.setFromAddress(from);
		mail.setToAddress(to);
		mail.setHeaders();
		MailUser mu = new MailUser();
		mu.setUser("rules");
		mu.setRemail(to);
		mu.setSendCaptcha(1);
		mu.setLicensed(true);
		Sp4mWarsEjb sw = new Sp4mWarsEjb();
		try {
			sw.init();
			return sw.processMessage(mail, mu);
		} finally {
			sw.closeConnection();
		}
	}

	@Test
	public void licensedUserRules() throws Exception {
		addUser(admin, "rules", "pw2");
		admin.addSender("friend@example.org", null, false, "rules@localhost", "OK");
		admin.addSender("pest@example.org", null, false, "rules@localhost", "KO");
		String unknown = dryRun("nobody@example.org", "rules@localhost");
		assertTrue(unknown, unknown.contains("registration mail would be send"));
		assertTrue(unknown, unknown.contains("status : pending waiting for code"));
		String white = dryRun("friend@example.org", "rules@localhost");
		assertTrue(white, white.contains("status : accept reason : manually white-listed"));
		String black = dryRun("pest@example.org", "rules@localhost");
		assertTrue(black, black.contains("status : deny reason : manually black-listed"));
	}
}
