package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;
import java.util.Base64;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import clamd.ClamdServer;
import zenvizo.server.TestHost;
import zenvizo.spamwars.mailserver.ClamAVScan;

/** ClamAVScan asks clamd (the stand-in), SpamdClient asks Debian's spamd, both on loopback. */
public class ScanClientsTest {

	private static MimeMessage mail(String headers, String body) throws Exception {
		return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(
				("From: a@example.org\r\nTo: b@example.org\r\nSubject: test\r\nMessage-ID: <t@example.org>\r\n" + headers + "\r\n" + body + "\r\n")
						.getBytes("US-ASCII")));
	}

	@Test
	public void clamdFindsTheEicarAttachment() throws Exception {
		ClamdServer clamd = new ClamdServer(0);
		clamd.start();
		try {
			ClamAVScan scan = new ClamAVScan();
			scan.setHost("127.0.0.1");
			scan.setPort(clamd.getPort());
			String eicar = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
			MimeMessage infected = mail("MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"B\"\r\n",
					"--B\r\nContent-Type: text/plain\r\n\r\nsee attachment\r\n--B\r\nContent-Type: application/octet-stream\r\n"
							+ "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getEncoder().encodeToString(eicar.getBytes("US-ASCII"))
							+ "\r\n--B--");
			assertEquals("stream: Eicar-Test-Signature FOUND", scan.scan(infected));
			assertNull(scan.scan(mail("", "nothing bad here")));
		} finally {
			clamd.close();
		}
	}

	@Test
	public void spamdScoresGtube() throws Exception {
		String spamd = new File("/usr/sbin/spamd").exists() ? "/usr/sbin/spamd" : "spamd";
		int port = TestHost.freePort();
		ProcessBuilder pb = new ProcessBuilder(spamd, "-L", "-i", "127.0.0.1", "-A", "127.0.0.1", "-p", "" + port, "-m", "1",
				"--nouser-config", "--syslog=stderr");
		if ("root".equals(System.getProperty("user.name")))
			pb.command().addAll(java.util.Arrays.asList("-u", "nobody"));
		// spamd is Debian's spamassassin package (apt-get install spamassassin)
		Process p = pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			SpamdClient client = new SpamdClient();
			client.setHost("127.0.0.1");
			client.setPort(port);
			for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && p.isAlive();) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (java.net.ConnectException e) {
					Thread.sleep(200);
				}
			}
			assertTrue(client.getVersion(), client.getVersion().startsWith("SPAMD/") && client.getVersion().endsWith("PONG"));
			assertTrue(client.scanMail(mail("", "XJS*C4JDBQADN1.NSBN3*2IDNEN*GTUBE-STANDARD-ANTI-UBE-TEST-EMAIL*C.34X")));
			assertEquals("YES", client.getHeadersAsAttribute().get(SpamdClient.FLAG_MAIL_ATTRIBUTE_NAME));
			assertTrue(Double.parseDouble(client.getHits()) >= Double.parseDouble(client.getRequiredHits()));
			assertFalse(client.scanMail(mail("Date: Mon, 14 Dec 2026 10:00:00 +0000\r\n",
					"Hello Mary, I confirm our meeting tomorrow at the town hall.")));
			assertEquals("NO", client.getHeadersAsAttribute().get(SpamdClient.FLAG_MAIL_ATTRIBUTE_NAME));
		} finally {
			p.destroy();
			p.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
		}
	}
}
