package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvizo.server.Manager;
import zenvizo.server.TestHost;
import zenvizo.spamwars.system.admin.Spamadmin;

/**
 * Answers to the challenge and bounces, read from the registration mailbox by the
 * SP4MWARS_REGISTER gateway or received by SMTP for the registration address, handled by RegisterEjb.
 */
public class RegisterTest {
	private static Spamadmin admin;

	@BeforeClass
	public static void start() throws Exception {
		admin = MailAccountPollTest.admin();
		MailAccountPollTest.addUser(admin, "regq", "pw", "regq@example.org", null, null);
	}

	/** Quarantine as the filter leaves it: a pending rule with its code, the held mail and its file. */
	static void hold(String from, String user, String to, String code) throws Exception {
		long t = System.currentTimeMillis();
		Connection c = Manager.getInstance().getConnection("jdbc/sp4mwars");
		try {
			PreparedStatement ps = c.prepareStatement("insert into AS_SENDER (FROM_ADDR,TO_ADDR,CDATE,STATUS,CAPTCHA,LAST_SENT,ALIAS,"
					+ "NB_CAPTCHA_SENT,NB_MAIL,FROM_NAME,USE_NAME) values(?,?,?,'1',?,?,'0',1,1,'','0')");
			ps.setString(1, from);
			ps.setString(2, to);
			ps.setLong(3, t);
			ps.setString(4, code);
			ps.setLong(5, t);
			ps.executeUpdate();
			ps = c.prepareStatement("insert into AS_MAIL (FROM_ADDR,USER_NAME,TO_ADDR,NAME,CDATE) values(?,?,?,?,?)");
			ps.setString(1, from);
			ps.setString(2, user);
			ps.setString(3, to);
			ps.setString(4, code + ".eml");
			ps.setLong(5, t);
			ps.executeUpdate();
		} finally {
			c.close();
		}
		File dir = new File(TestHost.home, "MAIL" + File.separator + "quarantine" + File.separator + user);
		dir.mkdirs();
		Files.write(new File(dir, code + ".eml").toPath(), ("From: " + from + "\r\nTo: " + to + "\r\nSubject: held " + code + "\r\n\r\nheld\r\n").getBytes("US-ASCII"));
	}

	/** STATUS,CAPTCHA of the sender's rule, waiting up to 20 s for it to leave the pending status. */
	static String rule(String from) throws Exception {
		String s = ruleNow(from);
		for (long end = System.currentTimeMillis() + 20000; (s == null || s.startsWith("1,")) && System.currentTimeMillis() < end; s = ruleNow(from))
			Thread.sleep(100);
		return s;
	}

	static String ruleNow(String from) throws Exception {
		Connection c = Manager.getInstance().getConnection("jdbc/sp4mwars");
		try {
			PreparedStatement ps = c.prepareStatement("select STATUS,CAPTCHA from AS_SENDER where FROM_ADDR=?");
			ps.setString(1, from);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) + "," + rs.getString(2) : null;
		} finally {
			c.close();
		}
	}

	/** A reply and a bounce in the registration mailbox (the server's POP3 box set as the admin does). */
	@Test
	public void answerAndBounceFromTheRegistrationMailbox() throws Exception {
		MailAccountPollTest.addUser(admin, "regbox", "rbpw", null, null, null);
		admin.setRegisterGatewayDefinition("127.0.0.1", String.valueOf(TestHost.popPort), "regbox", "rbpw", "sp4mwars@localhost", "pop3",
				"INBOX", "60000", "true");
		hold("ivy@remote.test", "regq", "regq@example.org", "h3j4k5");
		hold("kim@remote.test", "regq", "regq@example.org", "t6y7u8");
		MailAccountPollTest.drop("regbox", "s4a", "From: ivy@remote.test\nTo: regq_at_example_dot_org <sp4mwars@localhost>\n"
				+ "Subject: Re: your mail\n\n> type the code h3j4k5\nh3j4k5\n");
		MailAccountPollTest.drop("regbox", "s4b", "From: Mail Delivery System <MAILER-DAEMON@remote.test>\nTo: sp4mwars@localhost\n"
				+ "Subject: Undelivered Mail Returned to Sender\nMIME-Version: 1.0\n"
				+ "Content-Type: multipart/report; report-type=delivery-status; boundary=\"B\"\n\n"
				+ "--B\nContent-Type: text/plain\n\n<kim@remote.test>: 550 5.1.1 User unknown\n\n"
				+ "--B\nContent-Type: message/rfc822\n\nFrom: regq_at_example_dot_org <sp4mwars@localhost>\nTo: kim@remote.test\n"
				+ "Subject: please confirm\nRegister-SP4MWARS: 0f1e2d3c\n\ntype the code t6y7u8\n\n--B--\n");

		TestHost.pollGateway("SP4MWARS_REGISTER");
		assertEquals(0, MailAccountPollTest.mailbox("regbox").list().length);
		// the answer white-lists the sender and releases its mail to the user's box
		assertEquals("OK,h3j4k5", rule("ivy@remote.test"));
		assertEquals(1, MailAccountPollTest.waitCount("regq", "Subject: held h3j4k5", 1));
		// the bounce of the challenge black-lists the address it could not reach
		assertEquals("KO,_MD_", rule("kim@remote.test"));
		assertEquals(0, MailAccountPollTest.count("regq", "Subject: held t6y7u8"));
	}

	/** The registration address at the server's own domain: SMTP hands the answer to the registration queue. */
	@Test
	public void answerBySmtpToTheRegistrationAddress() throws Exception {
		hold("jay@remote.test", "regq", "regq@example.org", "p9o8i7");
		File f = File.createTempFile("answer", ".eml");
		Files.write(f.toPath(), ("From: jay@remote.test\r\nTo: regq_at_example_dot_org <sp4mwars@localhost>\r\nSubject: Re: your mail\r\n\r\np9o8i7\r\n")
				.getBytes("US-ASCII"));
		new SMTPClient("127.0.0.1", TestHost.smtpPort).sendFile(f.getPath(), "jay@remote.test", "sp4mwars@localhost", "127.0.0.1", TestHost.smtpPort);
		f.delete();
		assertEquals("OK,p9o8i7", rule("jay@remote.test"));
		assertEquals(1, MailAccountPollTest.waitCount("regq", "Subject: held p9o8i7", 1));
	}
}
