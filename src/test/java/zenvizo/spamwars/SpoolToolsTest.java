package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import zenvizo.spamwars.mailserver.smtp.SMTPScanner;

/** SMTPScanner lists the spool, SmtpCleaner views and cleans it. */
public class SpoolToolsTest {

	interface Main {
		void run() throws Exception;
	}

	static String out(Main m) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			m.run();
		} finally {
			System.setOut(old);
		}
		return b.toString();
	}

	private static void spool(File dir, String name, String from, String to) throws Exception {
		Files.write(new File(dir, name).toPath(), (AntispamUtil.ANTISPAM_VERSION + "\r\n" + from + "\r\n" + to + "\r\n1\r\n1\r\n0\r\n"
				+ "From: <" + from + ">\r\nTo: <" + to + ">\r\nSubject: s\r\n\r\nbody\r\n").getBytes("US-ASCII"));
	}

	@Test
	public void listViewAndClean() throws Exception {
		File dir = Files.createTempDirectory("spool").toFile();
		spool(dir, "smtp200.ser", "MAILER-DAEMON@mx.example.org", "john@example.com");
		spool(dir, "smtp100.ser", "spamwars@localhost", "nobody@example.org");
		spool(dir, "smtp300.ser", "john@example.com", "mary@example.org,bob@example.org");
		final String d = dir.getPath();
		assertEquals("smtp100.ser\nsmtp200.ser\nsmtp300.ser\n", out(() -> SMTPScanner.main(new String[] { d })).replace("\r", ""));
		String view = out(() -> SmtpCleaner.main(new String[] { "-o", "view", "-f", d }));
		assertTrue(view, view.contains("smtp300.ser [john@example.com] [mary@example.org,bob@example.org] [<john@example.com>] [<mary@example.org,bob@example.org>]"));
		String rcpt = out(() -> SmtpCleaner.main(new String[] { "-o", "rcpt", "-f", d }));
		assertTrue(rcpt, rcpt.contains("smtp100.ser nobody@example.org") && rcpt.contains("1 files from spamwars"));
		SmtpCleaner.main(new String[] { "-o", "check", "-f", d + "/smtp300.ser" });
		String rmmd = out(() -> SmtpCleaner.main(new String[] { "-o", "rmmd", "-f", d }));
		assertTrue(rmmd, rmmd.contains("1 files deleted"));
		assertFalse(new File(dir, "smtp200.ser").exists());
		assertEquals(2, dir.list().length);
		Files.write(new File(dir, "smtp400.ser").toPath(), "0.9\r\n".getBytes());
		try {
			SmtpCleaner.main(new String[] { "-o", "check", "-f", d + "/smtp400.ser" });
			fail("old spool file version accepted");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid file version"));
		}
	}
}
