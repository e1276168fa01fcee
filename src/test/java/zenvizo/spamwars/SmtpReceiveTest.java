package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvizo.server.TestHost;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.spamwars.system.admin.Spamadmin;
import zenvizo.spamwars.system.admin.SpamadminHome;
import zenvizo.util.Base64Coder;
import zenvizo.util.MailAccount;

/** SMTP receive on the host's SMTP port, from a client that is not on the relay list (127.0.0.2). */
public class SmtpReceiveTest {
	static final String OUTSIDE = "127.0.0.2";
	static Spamadmin admin;

	@BeforeClass
	public static void start() throws Exception {
		TestHost.start();
		admin = admin();
	}

	static Spamadmin admin() throws Exception {
		return ((SpamadminHome) TestHost.lookup("SpamAdminEjb")).create();
	}

	/** A user added by the admin API; its address name@localhost is a disabled (unpolled) mail account. */
	static void addUser(Spamadmin admin, String name) throws Exception {
		AntiSpamUser as = new AntiSpamUser();
		as.setMailUser(new MailUser());
		as.getMailUser().setUser(name);
		as.getMailUser().setPassword("pw-" + name);
		as.getMailUser().setSendCaptcha(1);
		as.getMailUser().setBlackHeader("");
		as.getMailUser().setGreyHeader("");
		MailAccount ma = new MailAccount();
		ma.setEnable(false);
		ma.setEmail(name + "@localhost");
		ma.setUser(name);
		ma.setPassword("pw-" + name);
		ma.setHost("127.0.0.1");
		ma.setPort(110);
		ma.setProto("pop3");
		ma.setMbox("INBOX");
		as.setMailAccount(new MailAccount[] { ma });
		admin.addUser(as);
	}

	/** Subjects in the user's POP3 box, polled until one contains text (or the time is up). */
	static List<String> popSubjects(String user, String text) throws Exception {
		List<String> subjects = new ArrayList<String>();
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			Store store = Session.getInstance(new Properties()).getStore("pop3");
			store.connect("127.0.0.1", TestHost.popPort, user, "pw-" + user);
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			subjects.clear();
			for (javax.mail.Message m : inbox.getMessages())
				subjects.add(m.getSubject());
			inbox.close(false);
			store.close();
			if (subjects.toString().contains(text))
				break;
		}
		return subjects;
	}

	/**
	 * An SMTP session from the local address src: the greeting, then the reply (its last line) to each line
	 * sent; between an accepted DATA and "." lines are sent without reply. Stops when the server closes.
	 */
	static List<String> dialogue(String src, String... lines) throws Exception {
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress(src, 0));
			s.connect(new InetSocketAddress("127.0.0.1", TestHost.smtpPort), 10000);
			s.setSoTimeout(30000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = s.getOutputStream();
			List<String> r = new ArrayList<String>();
			r.add(reply(in));
			boolean data = false;
			for (String l : lines) {
				try {
					out.write((l + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				} catch (IOException closedWhileSending) {
				}
				if (data && !l.equals(".") && s.getInputStream().available() == 0)
					continue;
				String rep = reply(in);
				if (rep == null)
					break;
				r.add(rep);
				data = l.equals("DATA") && rep.startsWith("354");
			}
			return r;
		}
	}

	static String reply(BufferedReader in) throws IOException {
		String l;
		do {
			l = in.readLine();
		} while (l != null && l.length() > 3 && l.charAt(3) == '-');
		return l;
	}

	@Test
	public void relayingRefusedAndMailForALocalUserAccepted() throws Exception {
		addUser(admin, "rcv1");
		List<String> r = dialogue(OUTSIDE, "HELO outside.example.org", "MAIL FROM:<eve@example.org>", "RCPT TO:<carol@example.net>",
				"RCPT TO:<rcv1@localhost>", "DATA", "Subject: from outside", "", "hello", "..dotted line", ".", "QUIT");
		assertTrue(r.get(0), r.get(0).startsWith("220"));
		assertEquals("550 Relaying denied.", r.get(3));
		assertTrue(r.get(4), r.get(4).startsWith("250"));
		assertTrue(r.get(6), r.get(6).startsWith("250"));
		// local mail goes on to the filter and the user's box, its lines as they were before the client doubled a leading dot
		assertTrue(popSubjects("rcv1", "from outside").contains("from outside"));
		Store store = Session.getInstance(new Properties()).getStore("pop3");
		store.connect("127.0.0.1", TestHost.popPort, "rcv1", "pw-rcv1");
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_ONLY);
		String body = "";
		for (javax.mail.Message m : inbox.getMessages())
			if ("from outside".equals(m.getSubject()))
				body = m.getContent().toString();
		store.close();
		assertTrue(body, body.contains(".dotted line") && !body.contains("..dotted"));
		// without an authentication user, no login is accepted and relaying stays denied
		r = dialogue(OUTSIDE, "EHLO outside.example.org", "AUTH LOGIN", Base64Coder.encode("anyone"), Base64Coder.encode("anything"),
				"MAIL FROM:<eve@example.org>", "RCPT TO:<carol@example.net>", "QUIT");
		assertTrue(r.get(4), r.get(4).startsWith("535"));
		assertEquals("550 Relaying denied.", r.get(6));
	}

	@Test
	public void authLoginWithTheConfiguredUserLetsRelay() throws Exception {
		ConfigurationManager cm = ConfigurationManager.getInstance();
		cm.setSmtpAuthUser("relayer");
		cm.setSmtpAuthPassword("s3cret");
		try {
			List<String> r = dialogue(OUTSIDE, "EHLO outside.example.org", "MAIL FROM:<eve@example.org>", "RCPT TO:<carol@example.net>", "QUIT");
			assertTrue(r.get(3), r.get(3).startsWith("554 carol@example.net Recipient address rejected: Missing Authentication"));
			r = dialogue(OUTSIDE, "EHLO outside.example.org", "AUTH LOGIN", Base64Coder.encode("relayer"), Base64Coder.encode("wrong"),
					"AUTH LOGIN", Base64Coder.encode("relayer"), Base64Coder.encode("s3cret"), "MAIL FROM:<eve@example.org>",
					"RCPT TO:<carol@example.net>", "QUIT");
			assertTrue(r.get(4), r.get(4).startsWith("535"));
			assertTrue(r.get(7), r.get(7).startsWith("235"));
			assertTrue(r.get(9), r.get(9).startsWith("250"));
		} finally {
			cm.setSmtpAuthUser(null);
			cm.setSmtpAuthPassword(null);
		}
	}

	@Test
	public void aMessageOverTheSizeLimitIsRefused() throws Exception {
		addUser(admin, "rcv2");
		ConfigurationManager cm = ConfigurationManager.getInstance();
		int before = cm.getMaximumMessageSize();
		cm.setMaximumMessageSize(1); // MB
		try {
			StringBuilder big = new StringBuilder("Subject: too big\r\n");
			while (big.length() < 1100000)
				big.append("0123456789012345678901234567890123456789012345678901234567890123456789012345678\r\n");
			List<String> r = dialogue(OUTSIDE, "HELO outside.example.org", "MAIL FROM:<eve@example.org>", "RCPT TO:<rcv2@localhost>", "DATA",
					big.toString(), ".", "QUIT");
			assertEquals(r.toString(), "552 Message size exceeds fixed maximum message size.", r.get(5));
			r = dialogue(OUTSIDE, "HELO outside.example.org", "MAIL FROM:<eve@example.org>", "RCPT TO:<rcv2@localhost>", "DATA",
					"Subject: small", "", "fits", ".", "QUIT");
			assertTrue(r.toString(), r.get(5).startsWith("250"));
		} finally {
			cm.setMaximumMessageSize(before);
		}
	}

	@Test
	public void greyListingHoldsAFirstMailWhenEnabled() throws Exception {
		addUser(admin, "rcv3");
		ConfigurationManager cm = ConfigurationManager.getInstance();
		admin.setProperty("global-grey-listing", "true", "*");
		cm.setGreyListingEnabled(true);
		try {
			String[] session = { "HELO outside.example.org", "MAIL FROM:<grey@example.org>", "RCPT TO:<rcv3@localhost>", "QUIT" };
			List<String> r = dialogue(OUTSIDE, session);
			assertTrue(r.get(3), r.get(3).startsWith("450 : Recipient address rejected: Greylisted for "));
			r = dialogue(OUTSIDE, session);
			assertTrue(r.get(3), r.get(3).startsWith("450"));
			// the relay list is not grey-listed
			assertTrue(dialogue("127.0.0.1", session).get(3).startsWith("250"));
			cm.setGreyListingEnabled(false);
			assertTrue(dialogue(OUTSIDE, session).get(3).startsWith("250"));
		} finally {
			cm.setGreyListingEnabled(false);
			admin.removeProperty("global-grey-listing", "*");
		}
	}
}
