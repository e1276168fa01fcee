package zenvizo.spamwars;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvizo.server.TestHost;
import zenvizo.spamwars.mailserver.ConfigurationManager;

/** Spooled mail for outside sent to the smart host (smtpServers, the product's SMTPSrv); retries, then a bounce. */
public class OutgoingDeliveryTest {

	@BeforeClass
	public static void start() throws Exception {
		TestHost.start();
	}

	static String mailIn(File dir, String text) throws Exception {
		for (File f : dir.listFiles()) {
			String s = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
			if (s.contains(text))
				return s;
		}
		return null;
	}

	@Test
	public void sentToTheSmartHostThenRetriedAndBouncedWhenItIsDown() throws Exception {
		SmtpReceiveTest.addUser(SmtpReceiveTest.admin(), "out1");
		File dir = Files.createTempDirectory("smarthost").toFile();
		SMTPSrv srv = new SMTPSrv();
		srv.setPort(TestHost.smartHostPort);
		srv.setDirectory(dir);
		srv.setDaemon(true);
		srv.start();
		List<String> r;
		try {
			for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(100)) {
				try (Socket up = new Socket("127.0.0.1", TestHost.smartHostPort)) {
					break;
				} catch (java.net.ConnectException notYet) {
					assertTrue(System.currentTimeMillis() < end);
				}
			}
			r = SmtpReceiveTest.dialogue("127.0.0.1", "HELO me", "MAIL FROM:<out1@localhost>", "RCPT TO:<carol@example.net>", "DATA",
					"Subject: to the smart host", "", "hello out there", ".", "QUIT");
			assertTrue(r.toString(), r.get(5).startsWith("250"));
			String sent = null;
			for (long end = System.currentTimeMillis() + 20000; sent == null && System.currentTimeMillis() < end; Thread.sleep(200))
				sent = mailIn(dir, "to the smart host");
			assertTrue("received by the smart host", sent != null && sent.contains("hello out there"));
		} finally {
			srv.stopServer();
		}

		ConfigurationManager cm = ConfigurationManager.getInstance();
		long interval = cm.getDeliveryIntervalSeconds();
		int threshold = cm.getDeliveryAttemptThreshold();
		cm.setDeliveryIntervalSeconds(1);
		cm.setDeliveryAttemptThreshold(2);
		try {
			r = SmtpReceiveTest.dialogue("127.0.0.1", "HELO me", "MAIL FROM:<out1@localhost>", "RCPT TO:<dave@example.net>", "DATA",
					"Subject: nobody to take it", "", "hello", ".", "QUIT");
			assertTrue(r.toString(), r.get(5).startsWith("250"));
			List<String> box = SmtpReceiveTest.popSubjects("out1", "Undelivered Mail Returned to Sender");
			assertTrue(box.toString(), box.contains("Undelivered Mail Returned to Sender"));
		} finally {
			cm.setDeliveryIntervalSeconds(interval);
			cm.setDeliveryAttemptThreshold(threshold);
		}
		assertTrue(mailIn(dir, "nobody to take it") == null);
	}
}
