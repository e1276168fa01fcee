package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Mails sent by SMTPClient (a file, a directory, typed text, by MX lookup) arrive in the SMTPSrv sink;
 * SMTPRemoteSender connects to the first MX host not on this machine.
 */
public class SMTPClientTest {
	private SMTPSrv srv;
	private File sink;

	/**
	 * A loopback DNS server on addr:port (0: a free one), made the resolver of dnsjava's lookups, answering
	 * MX records for the domain example.test, with the given target host; other names do not exist.
	 */
	static DatagramSocket dns(String mxTarget, String addr, int port) throws Exception {
		// reusable: a closed server's port may still be held by its receiving thread for a moment
		final DatagramSocket ds = new DatagramSocket(null);
		ds.setReuseAddress(true);
		ds.bind(new InetSocketAddress(InetAddress.getByName(addr), port));
		final Name domain = Name.fromString("example.test.");
		final Name target = Name.fromString(mxTarget);
		Thread t = new Thread(() -> {
			byte[] b = new byte[512];
			while (!ds.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(b, b.length);
					ds.receive(p);
					Message q = new Message(Arrays.copyOf(p.getData(), p.getLength()));
					Record question = q.getQuestion();
					Message r = new Message(q.getHeader().getID());
					r.getHeader().setFlag(Flags.QR);
					r.addRecord(question, Section.QUESTION);
					if (question.getName().equals(domain) && question.getType() == Type.MX)
						r.addRecord(new MXRecord(domain, DClass.IN, 60, 10, target), Section.ANSWER);
					else if (!question.getName().equals(domain))
						r.getHeader().setRcode(Rcode.NXDOMAIN);
					byte[] a = r.toWire();
					ds.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
				} catch (Exception e) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
		SimpleResolver res = new SimpleResolver(addr);
		res.setPort(ds.getLocalPort());
		Lookup.setDefaultResolver(res);
		Lookup.getDefaultCache(DClass.IN).clearCache();
		return ds;
	}

	/** The subjects of the mails in the sink. */
	private String received() throws Exception {
		StringBuilder sb = new StringBuilder();
		File[] files = sink.listFiles();
		Arrays.sort(files);
		for (File f : files)
			for (String l : Files.readAllLines(f.toPath()))
				if (l.startsWith("Subject: "))
					sb.append(l.substring(9)).append(';');
		return sb.toString();
	}

	private void start(int port) throws Exception {
		sink = Files.createTempDirectory("sink").toFile();
		srv = new SMTPSrv();
		srv.setPort(port);
		srv.setDirectory(sink);
		srv.setDaemon(true);
		srv.start();
		for (int i = 0; i < 50 && srv.server == null; i++)
			Thread.sleep(50);
	}

	private static File mail(File dir, String name, String subject) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), ("From: John <john@example.com>\r\nTo: mary@example.org\r\nSubject: " + subject + "\r\n\r\nhello\r\n.\r\nbye\r\n")
				.getBytes("US-ASCII"));
		return f;
	}

	@After
	public void stop() {
		srv.stopServer();
	}

	@Test
	public void aFileAndADirectoryArriveInTheSink() throws Exception {
		start(zenvizo.server.TestHost.freePort());
		File dir = Files.createTempDirectory("out").toFile();
		// -f file: sender and recipient from its headers
		String out = Programs.run(null, Collections.<String>emptyList(), "zenvizo.spamwars.SMTPClient", "-h", "127.0.0.1", "-p",
				"" + srv.getPort(), "-f", mail(dir, "one.eml", "one").getPath());
		assertTrue(out, out.contains("7 lines"));
		assertEquals("one;", received());
		String text = new String(Files.readAllBytes(sink.listFiles()[0].toPath()));
		assertTrue(text, text.contains("\nhello\n.\nbye"));
		// -dir: every file, in sub-directories too, sent then deleted
		new File(dir, "one.eml").delete();
		new File(dir, "sub").mkdir();
		mail(dir, "two.eml", "two");
		mail(new File(dir, "sub"), "three.eml", "three");
		out = Programs.run(null, Collections.<String>emptyList(), "zenvizo.spamwars.SMTPClient", "-h", "127.0.0.1", "-p",
				"" + srv.getPort(), "-dir", dir.getPath());
		assertTrue(out, out.contains("two.eml sent") && out.contains("three.eml sent"));
		assertEquals(3, sink.listFiles().length);
		assertEquals(Arrays.asList("sub"), Arrays.asList(dir.list()));
		assertEquals(0, new File(dir, "sub").list().length);
	}

	@Test
	public void mxHostsFirstThenTheConfiguredServer() throws Exception {
		start(zenvizo.server.TestHost.freePort());
		// the domain's MX, localhost:25, takes no mail here: the configured smtp server comes next
		DatagramSocket dns = dns("localhost.", "127.0.0.1", 0);
		try {
			SMTPClient cli = new SMTPClient();
			cli.setSmtp("127.0.0.1:" + srv.getPort());
			java.lang.reflect.Method lookup = SMTPClient.class.getDeclaredMethod("lookup", String.class);
			lookup.setAccessible(true);
			assertEquals(Arrays.asList("localhost", "127.0.0.1:" + srv.getPort()), Arrays.asList((String[]) lookup.invoke(cli, "example.test")));
			cli.setFilename(mail(Files.createTempDirectory("out").toFile(), "mx.eml", "by mx").getPath());
			cli.sendFile("john@example.com", "bob@example.test");
			assertEquals("by mx;", received());
		} finally {
			dns.close();
			Lookup.refreshDefault();
		}
	}

	@Test
	public void textTypedOnStdinArrives() throws Exception {
		start(zenvizo.server.TestHost.freePort());
		// without -f: the subject, then the text up to the end of input
		String out = Programs.run(null, Collections.<String>emptyList(), "typed\nline one\n.\n".getBytes("US-ASCII"),
				"zenvizo.spamwars.SMTPClient", "-h", "127.0.0.1", "-p", "" + srv.getPort(), "-from", "john@example.com", "-to",
				"mary@example.org");
		assertTrue(out, out.contains("2 lines"));
		assertEquals("typed;", received());
		String text = new String(Files.readAllBytes(sink.listFiles()[0].toPath()));
		assertTrue(text, text.contains("To: mary@example.org\n") && text.contains("\nline one\n.\n"));
	}

	@Test
	public void remoteSenderConnectsToAnMxNotOnThisMachine() throws Exception {
		// the code connects to port 25 and skips 127.0.0.1; dnsjava asks port 53 of -Ddns.server: both on 127.0.0.2 (as root)
		start(25);
		// every name the program resolves, with the final dot the MX targets have; dnsjava asks only 127.0.0.2
		List<String> props = Programs.homeProps(Programs.home(0, 0), "dns.server=127.0.0.2",
				Programs.hosts("127.0.0.2 mx.example.test mx.example.test.\n127.0.0.1 localhost localhost.\n"));
		String[] out = new String[2];
		String[] mx = { "mx.example.test.", "localhost." };
		try {
			for (int i = 0; i < 2; i++) {
				DatagramSocket dns = dns(mx[i], "127.0.0.2", 53);
				try {
					out[i] = Programs.run(null, props, "zenvizo.spamwars.mailserver.smtp.SMTPRemoteSender", "bob@example.test");
				} finally {
					dns.close();
				}
			}
		} finally {
			Lookup.refreshDefault();
		}
		// silent when it connects; the sink on this machine's own address is not taken
		assertFalse(out[0], out[0].contains("Exception"));
		assertTrue(out[1], out[1].contains("Could not connect to any SMTP server for domain example.test"));
	}
}
