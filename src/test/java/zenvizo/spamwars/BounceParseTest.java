package zenvizo.spamwars;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** RegisterEjb's main parses bounce files offline, as a user runs it on a home. */
public class BounceParseTest {

	private static String parse(File home, String name, String mail) throws Exception {
		File f = new File(home, name);
		Files.write(f.toPath(), mail.replace("\n", "\r\n").getBytes("US-ASCII"));
		return Programs.run(home, Programs.homeProps(home), "zenvizo.spamwars.system.registration.RegisterEjb", "-f", f.getPath());
	}

	@Test
	public void bouncesOfAChallengeAndOfAnotherMail() throws Exception {
		File home = Files.createTempDirectory("sw-bounce").toFile();
		// a report returning one of the product's own mails (X-SP4MWARS header): KO and its recipient
		String out = parse(home, "challenge.eml", "From: MAILER-DAEMON@mx.example.org\nTo: register@sw.example.net\n"
				+ "Subject: Undelivered Mail Returned to Sender\nMIME-Version: 1.0\n"
				+ "Content-Type: multipart/report; report-type=delivery-status; boundary=\"B\"\n\n--B\n"
				+ "Content-Type: text/plain\n\n<nobody@example.org>: 550 5.1.1 User unknown\n\n--B\n"
				+ "Content-Type: message/rfc822\n\nFrom: register@sw.example.net\nTo: nobody@example.org\n"
				+ "Subject: Please confirm your message\nX-SP4MWARS: challenge\n\nWaiting for your confirmation.\n\n--B--\n");
		assertTrue(out, out.contains("challenge.eml : ret=[KOnobody@example.org]"));
		// a delivery status notification of another mail: ?? and the address found in its text
		out = parse(home, "dsn.eml", "From: postmaster@mx.example.org\nTo: bob@sw.example.net\n"
				+ "Subject: Delivery Status Notification (Failure)\n\n"
				+ "Delivery to the following recipient failed permanently:\n\n     carol@example.org\n");
		assertTrue(out, out.contains("dsn.eml : ret=[??carol@example.org]"));
	}
}
