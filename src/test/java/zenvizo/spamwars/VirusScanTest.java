package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import clamd.ClamdServer;
import zenvizo.server.TestHost;
import zenvizo.spamwars.mailserver.ClamAVScan;
import zenvizo.spamwars.mailserver.ConfigurationManager;

/** Virus scan by clamd (the stand-in in stubs/), from ClamAVScan and from the server's delivery of a mail. */
public class VirusScanTest {
	// the EICAR anti-virus test file, in two pieces
	static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
	static ClamdServer clamd;

	@BeforeClass
	public static void start() throws Exception {
		TestHost.start();
		clamd = new ClamdServer(0);
		clamd.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		clamd.close();
	}

	/** A mail with the EICAR file as a base64 attachment (or a clean text attachment). */
	static String[] mail(String subject, boolean infected) {
		String att = Base64.getEncoder().encodeToString((infected ? EICAR : "just text").getBytes());
		return new String[] { "Subject: " + subject, "Message-ID: <" + subject + "@example.org>", "MIME-Version: 1.0", "Content-Type: multipart/mixed; boundary=\"b1\"", "", "--b1",
				"Content-Type: text/plain", "", "see attached", "--b1", "Content-Type: application/octet-stream; name=\"a.com\"",
				"Content-Transfer-Encoding: base64", "", att, "--b1--" };
	}

	static String join(String[] lines) {
		return String.join("\r\n", lines);
	}

	@Test
	public void theServerQuarantinesAnInfectedMailAndDeliversACleanOne() throws Exception {
		SmtpReceiveTest.addUser(SmtpReceiveTest.admin(), "vir1");
		Sp4mwarsManager m = Sp4mwarsManager.getInstance();
		m.setClamdHost("127.0.0.1");
		m.setClamdPort(clamd.getPort());
		m.setClamdEnabled(true);
		try {
			for (String[] body : new String[][] { mail("infected", true), mail("clean", false) }) {
				List<String> r = SmtpReceiveTest.dialogue(SmtpReceiveTest.OUTSIDE, "HELO outside.example.org", "MAIL FROM:<eve@example.org>",
						"RCPT TO:<vir1@localhost>", "DATA", join(body), ".", "QUIT");
				assertTrue(r.toString(), r.get(5).startsWith("250"));
			}
			File viruses = new File(ConfigurationManager.getInstance().getMailDirectory(), "quarantine/vir1/viruses");
			for (long end = System.currentTimeMillis() + 20000; (viruses.list() == null || viruses.list().length == 0) && System.currentTimeMillis() < end;)
				Thread.sleep(200);
			assertEquals(1, viruses.list().length);
			List<String> box = SmtpReceiveTest.popSubjects("vir1", "clean");
			assertTrue(box.toString(), box.contains("clean"));
			// neither the infected mail nor an empty message (no subject) left for it
			assertFalse(box.toString(), box.contains("infected") || box.contains(null));
		} finally {
			m.setClamdEnabled(false);
		}
	}

	@Test
	public void clamAVScanGivesTheVersionAndFailsWithoutClamd() throws Exception {
		ClamAVScan scan = new ClamAVScan();
		scan.setHost("127.0.0.1");
		scan.setPort(clamd.getPort());
		assertTrue(scan.getVersion().startsWith("ClamAV "));
		scan.setPort(TestHost.freePort());
		assertNull(scan.getVersion());
		try {
			scan.scan(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(join(mail("clean", false)).getBytes())));
			fail("scanned without clamd");
		} catch (MessagingException expected) {
		}
	}
}
