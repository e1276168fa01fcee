package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** The test SMTP sink stores what it receives and enforces its size limit. */
public class SMTPSrvTest {
	private SMTPSrv srv;

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private File start(int maxSize) throws Exception {
		File dir = Files.createTempDirectory("smtpsrv").toFile();
		srv = new SMTPSrv();
		srv.setPort(freePort());
		srv.setDirectory(dir);
		srv.setMaxSize(maxSize);
		srv.setDaemon(true);
		srv.start();
		return dir;
	}

	private String dialogue(String... lines) throws Exception {
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", srv.getPort())) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				StringBuilder sb = new StringBuilder(in.readLine()).append('\n');
				for (String l : lines) {
					out.print(l + "\r\n");
					out.flush();
					if (!l.startsWith("DATA") && (l.startsWith("Subject") || l.isEmpty() || l.startsWith("line"))) {
						continue;
					}
					sb.append(in.readLine()).append('\n');
				}
				return sb.toString();
			} catch (java.net.ConnectException e) {
				if (i > 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@After
	public void stop() {
		srv.stopServer();
	}

	@Test
	public void storesAReceivedMessage() throws Exception {
		File dir = start(0);
		String replies = dialogue("HELO test", "MAIL FROM:<a@example.org>", "RCPT TO:<b@example.org>", "DATA",
				"Subject: hello", "", "line one", ".", "QUIT");
		String[] r = replies.split("\n");
		assertTrue(r[0], r[0].startsWith("220"));
		assertTrue(r[4], r[4].startsWith("354"));
		assertTrue(r[5], r[5].startsWith("250"));
		File[] saved = dir.listFiles();
		assertEquals(1, saved.length);
		String text = new String(Files.readAllBytes(saved[0].toPath()));
		assertTrue(text, text.contains("Subject: hello") && text.contains("line one"));
	}

	@Test
	public void refusesAndDropsATooLargeMessage() throws Exception {
		File dir = start(10);
		String replies = dialogue("HELO test", "MAIL FROM:<a@example.org>", "RCPT TO:<b@example.org>", "DATA",
				"Subject: a subject longer than ten bytes", ".", "QUIT");
		String[] r = replies.split("\n");
		assertTrue(r[5], r[5].startsWith("5"));
		assertEquals(0, dir.listFiles().length);
	}
}
