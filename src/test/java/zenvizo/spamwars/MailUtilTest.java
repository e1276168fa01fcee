package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import zenvizo.server.Manager;
import zenvizo.server.TestHost;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.util.Cipher;
import zenvizo.util.MailAccount;

/** MailUtil's pop/uidl/delete/check/smtp tests against the server's own POP3 and SMTP services. */
public class MailUtilTest {

	private static File mail(File box, String name, String subject, String date, long modified) throws Exception {
		File f = new File(box, name);
		Files.write(f.toPath(), ("From: John Smith <john@example.com>\r\nTo: c13pop@localhost\r\nSubject: " + subject
				+ "\r\nDate: " + date + "\r\n\r\nhello\r\n").getBytes("US-ASCII"));
		f.setLastModified(modified);
		return f;
	}

	@Test
	public void popListHeadersDeleteAndCheck() throws Exception {
		TestHost.start();
		try (Connection c = Manager.getInstance().getConnection("jdbc/sp4mwars");
				PreparedStatement ps = c.prepareStatement("insert into MAIL_USERS values(?,?,null,null,null,'1','0',null,?,?,0,1)")) {
			ps.setString(1, "c13pop");
			ps.setString(2, Cipher.crypt("WL", "WLpw13"));
			ps.setString(3, "c13pop");
			ps.setLong(4, System.currentTimeMillis());
			ps.executeUpdate();
		}
		File box = new File(ConfigurationManager.getInstance().getMailDirectory(), "users" + File.separator + "c13pop");
		box.mkdirs();
		long now = System.currentTimeMillis();
		File old = mail(box, "pop13old.jmsg", "Old news", "Mon, 14 Dec 2020 10:00:00 +0000", now - 60000);
		mail(box, "pop13new.jmsg", "Fresh", new javax.mail.internet.MailDateFormat().format(new java.util.Date()), now);

		MailUtil mu = new MailUtil();
		MailAccount ma = new MailAccount();
		ma.setEmail("c13pop@localhost");
		ma.setHost("127.0.0.1");
		ma.setPort(TestHost.popPort);
		ma.setUser("c13pop");
		ma.setPassword("pw13");
		ma.setProto("pop3");
		assertEquals(2, mu.checkMailbox(ma));

		// -c pop: the messages older than the period, those read before
		File lst = File.createTempFile("c13", ".lst");
		mu.createReadMailList(lst, ma, "1d");
		ArrayList<String> ids = new ArrayList<String>(Files.readAllLines(lst.toPath()));
		assertEquals(Arrays.asList("pop13old.jmsg"), ids);

		// -c uidl: uid, subject, from, date, to
		ArrayList<String[]> h = mu.getPopHeader(ma, 5000, ids, "yyyy/MM/dd");
		assertEquals(1, h.size());
		assertEquals(Arrays.asList("pop13old.jmsg", "Old news", "john smith <john@example.com>", "2020/12/14", "c13pop@localhost"),
				Arrays.asList(h.get(0)));

		// -c delete
		mu.deletePopMessage(ma, 5000, ids);
		assertFalse(old.exists());
		assertEquals(1, mu.checkMailbox(ma));

		ma.setPassword("wrong");
		try {
			mu.checkMailbox(ma);
			fail("wrong password accepted");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("AuthenticationFailedException"));
		}
		// a failed login leaves the read list as it was
		try {
			mu.createReadMailList(lst, ma, "1d");
			fail("read list built without a login");
		} catch (IllegalArgumentException e) {
			assertEquals(ids, Files.readAllLines(lst.toPath()));
		}

		// -c smtp: a server that answers, then a port where none does
		mu.checkSmtp("127.0.0.1", null, null, TestHost.smtpPort, 5000, MailUtil.SECURITY_NONE);
		try {
			mu.checkSmtp("127.0.0.1", null, null, TestHost.freePort(), 5000, MailUtil.SECURITY_NONE);
			fail("no SMTP server there");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("refused"));
		}
	}
}
