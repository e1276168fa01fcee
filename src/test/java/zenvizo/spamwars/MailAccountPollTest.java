package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;


import org.junit.Test;

import zenvizo.server.Manager;
import zenvizo.server.TestHost;
import zenvizo.spamwars.system.admin.Spamadmin;
import zenvizo.spamwars.system.admin.SpamadminHome;
import zenvizo.util.MailAccount;

/** An active mail account polled by the SP4MWARS_READ gateway (AntispamUtil as MailAccounts) on the server's own POP3. */
public class MailAccountPollTest {

	static Spamadmin admin() throws Exception {
		TestHost.start();
		return ((SpamadminHome) TestHost.lookup("SpamAdminEjb")).create();
	}

	/** A user made through the admin API; with an email, an account that is active when it names a POP3 box of the server (popUser). */
	static void addUser(Spamadmin admin, String name, String password, String email, String popUser, String popPassword) throws Exception {
		AntiSpamUser as = new AntiSpamUser();
		as.setMailUser(new MailUser());
		as.getMailUser().setUser(name);
		as.getMailUser().setPassword(password);
		as.getMailUser().setName(name + " user");
		as.getMailUser().setSendCaptcha(1);
		as.getMailUser().setBlackHeader("");
		as.getMailUser().setGreyHeader("");
		if (email != null) {
			MailAccount ma = new MailAccount();
			ma.setEnable(popUser != null);
			ma.setEmail(email);
			ma.setHost("127.0.0.1");
			ma.setPort(TestHost.popPort);
			ma.setUser(popUser);
			ma.setPassword(popPassword);
			ma.setProto("pop3");
			ma.setMbox("INBOX");
			ma.setLeaveMessagesOnServer(true);
			as.setMailAccount(new MailAccount[] { ma });
		}
		admin.addUser(as);
	}

	static File mailbox(String user) {
		return new File(TestHost.home, "MAIL" + File.separator + "users" + File.separator + user);
	}

	/** Puts a mail in the user's POP3 box as the local delivery does. */
	static void drop(String user, String name, String mail) throws Exception {
		mailbox(user).mkdirs();
		Files.write(new File(mailbox(user), "pop" + name + ".jmsg").toPath(), mail.replace("\n", "\r\n").getBytes("ISO-8859-1"));
	}

	/** Number of the user's mailbox files holding that text. */
	static int count(String user, String text) throws Exception {
		int n = 0;
		File[] files = mailbox(user).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (new String(Files.readAllBytes(files[i].toPath()), "ISO-8859-1").contains(text))
				n++;
		}
		return n;
	}

	static int waitCount(String user, String text, int expected) throws Exception {
		int n = count(user, text);
		for (long end = System.currentTimeMillis() + 20000; n < expected && System.currentTimeMillis() < end; n = count(user, text))
			Thread.sleep(100);
		return n;
	}

	static int uidls(String email) throws Exception {
		Connection c = Manager.getInstance().getConnection("jdbc/sp4mwars");
		try {
			PreparedStatement ps = c.prepareStatement("select count(*) from AS_POP_UIDL where EMAIL=?");
			ps.setString(1, email);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		} finally {
			c.close();
		}
	}

	@Test
	public void accountPolledOnceEachThenPurged() throws Exception {
		Spamadmin admin = admin();
		addUser(admin, "pollbox", "pbpw", null, null, null);
		addUser(admin, "poller", "ppw", "poller@example.org", "pollbox", "pbpw");
		drop("pollbox", "s8a", "From: ann@remote.test\nTo: poller@example.org\nSubject: polled one\n\nfirst\n");
		drop("pollbox", "s8b", "From: ann@remote.test\nTo: poller@example.org\nSubject: polled two\n\nsecond\n");
		int onServer = mailbox("pollbox").list().length;

		TestHost.pollGateway("SP4MWARS_READ");
		assertEquals(onServer, uidls("poller@example.org"));
		// through the filter (no licence: accepted) into the account owner's box
		assertEquals(1, waitCount("poller", "Subject: polled one", 1));
		assertEquals(1, waitCount("poller", "Subject: polled two", 1));

		// read again: the UIDLs kept, nothing posted twice
		TestHost.pollGateway("SP4MWARS_READ");
		Thread.sleep(1500);
		assertEquals(1, count("poller", "Subject: polled one"));
		assertEquals(1, count("poller", "Subject: polled two"));
		assertEquals(onServer, mailbox("pollbox").list().length);

		admin.registerPopManagement("poller@example.org", "purge-all");
		TestHost.pollGateway("SP4MWARS_READ");
		assertEquals(0, mailbox("pollbox").list().length);
		assertEquals(0, uidls("poller@example.org"));
	}
}
