package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zenvizo.server.TestHost;
import zenvizo.spamwars.system.admin.SpamadminClient;

/**
 * The adduser and deluser operations, one user and a batch file, against the running server. Each user's
 * remote mailbox is a loopback POP3 stand-in; a user exists when the server's own POP3 service
 * lets it log in.
 */
public class SpamadminClientTest {
	static ServerSocket mailbox;

	@BeforeClass
	public static void start() throws Exception {
		TestHost.start();
		mailbox = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = mailbox.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true);
					out.print("+OK ready\r\n");
					out.flush();
					String l;
					while ((l = in.readLine()) != null) {
						String c = l.split(" ")[0].toUpperCase();
						out.print(c.equals("STAT") ? "+OK 0 0\r\n" : c.equals("LIST") || c.equals("UIDL") ? "+OK\r\n.\r\n" : c.equals("CAPA") ? "-ERR\r\n" : "+OK\r\n");
						out.flush();
						if (c.equals("QUIT"))
							break;
					}
				} catch (Exception e) {
					if (mailbox.isClosed())
						return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		mailbox.close();
	}

	static String popLogin(String user, String pass) throws Exception {
		try (Socket s = new Socket("127.0.0.1", TestHost.popPort)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			in.readLine();
			out.print("USER " + user + "\r\n");
			out.flush();
			in.readLine();
			out.print("PASS " + pass + "\r\n");
			out.flush();
			String r = in.readLine();
			out.print("QUIT\r\n");
			out.flush();
			return r.substring(0, 3);
		}
	}

	static void client(String... args) throws Exception {
		String[] a = new String[args.length + 4];
		a[0] = "-jbh";
		a[1] = "127.0.0.1";
		a[2] = "-jbp";
		a[3] = "" + TestHost.rmiPort;
		System.arraycopy(args, 0, a, 4, args.length);
		SpamadminClient.main(a);
	}

	@Test
	public void addsAndRemovesOneUser() throws Exception {
		client("-o", "adduser", "-u", "c1one", "-p", "pw1", "-q", "1", "-a", "blue", "-email", "c1one@example.org",
				"-host", "127.0.0.1", "-port", "" + mailbox.getLocalPort(), "-mu", "c1one", "-mp", "pw1");
		assertEquals("+OK", popLogin("c1one", "pw1"));
		client("-o", "deluser", "-u", "c1one", "-p", "pw1");
		assertEquals("-ER", popLogin("c1one", "pw1"));
	}

	@Test
	public void addsAndRemovesABatch() throws Exception {
		int port = mailbox.getLocalPort();
		File f = File.createTempFile("users", ".txt");
		Files.write(f.toPath(), ("# user;password;question;answer;own;forward;local;email;user;password;host;port;proto;mbox\n"
				+ "c1a;pa;1;red;;;yes;c1a@example.org;c1a;pa;127.0.0.1;" + port + ";pop3;INBOX\n\n"
				+ "c1b;pb;0;green;my question;;no;c1b@example.org;c1b;pb;127.0.0.1;" + port + ";pop3;INBOX\n").getBytes());
		client("-o", "adduser", "-s", ";", "-f", f.getPath());
		assertEquals("+OK", popLogin("c1a", "pa"));
		assertEquals("+OK", popLogin("c1b", "pb"));
		client("-o", "deluser", "-s", ";", "-f", f.getPath());
		assertEquals("-ER", popLogin("c1a", "pa"));
		assertEquals("-ER", popLogin("c1b", "pb"));
	}
}
