package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import zenvizo.server.TestHost;

/** TcpSurvey's port check, OK on a port that answers (over HTTP too), ERR on a closed one. */
public class TcpSurveyTest {

	@Test
	public void openAndClosedPorts() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final StringBuilder requests = new StringBuilder();
		Thread t = new Thread(() -> {
			try {
				for (int i = 0; i < 2; i++) {
					try (Socket s = server.accept()) {
						if (i == 1) // the HTTP check sends its request first
							requests.append(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
						s.getOutputStream().write("220 ready\r\n".getBytes());
					}
				}
			} catch (Exception e) {
			}
		});
		t.start();
		String port = "" + server.getLocalPort();
		String closed = "" + TestHost.freePort();
		String out = SpoolToolsTest.out(() -> {
			TcpSurvey.main(new String[] { "-h", "127.0.0.1", "-p", port, "-t", "5" });
			TcpSurvey.main(new String[] { "-h", "127.0.0.1", "-p", port, "-t", "5", "-http" });
			TcpSurvey.main(new String[] { "-h", "127.0.0.1", "-p", closed, "-t", "5" });
		});
		t.join(5000);
		server.close();
		assertEquals("GET /", requests.toString());
		String[] l = out.split("\r?\n");
		assertEquals("OK", l[0]);
		assertEquals("OK", l[1]);
		assertTrue(l[2], l[2].startsWith("ERR - Connection refused"));
	}
}
