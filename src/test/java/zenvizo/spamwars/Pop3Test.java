package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;


import org.junit.Test;

import zenvizo.server.TestHost;
import zenvizo.spamwars.mailserver.DeliveryService;
import zenvizo.spamwars.system.admin.Spamadmin;
import zenvizo.spamwars.system.admin.SpamadminHome;

/** The POP3 service on a user's mailbox. */
public class Pop3Test {
	private static final String CLIENT = "127.0.0.3";
	private BufferedReader in;
	private OutputStream out;

	private String cmd(String c) throws Exception {
		out.write((c + "\r\n").getBytes("ISO-8859-1"));
		return in.readLine();
	}

	/** The lines of a multi-line answer up to the final ".", dot-stuffing removed. */
	private List<String> lines() throws Exception {
		List<String> l = new ArrayList<String>();
		for (String s; !".".equals(s = in.readLine());)
			l.add(s.startsWith(".") ? s.substring(1) : s);
		return l;
	}

	private void connect() throws Exception {
		// from a loopback address of its own, to see the POP-before-SMTP record of this client
		Socket s = new Socket(InetAddress.getLoopbackAddress(), TestHost.popPort, InetAddress.getByName(CLIENT), 0);
		s.setSoTimeout(10000);
		in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		out = s.getOutputStream();
		assertTrue(in.readLine().startsWith("+OK"));
	}

	@Test
	public void listReadAndDeleteTwoMails() throws Exception {
		TestHost.start();
		Spamadmin admin = ((SpamadminHome) TestHost.lookup("SpamAdminEjb")).create();
		// the user's welcome mail, then a mail through SMTP and the filter
		FilterTest.addUser(admin, "popper", "secret");
		FilterTest.send("someone@example.org", "popper@localhost", "second mail");
		File box = new File(TestHost.home, "MAIL" + File.separator + "users" + File.separator + "popper");
		for (long end = System.currentTimeMillis() + 20000; (box.list() == null || box.list().length < 2) && System.currentTimeMillis() < end;)
			Thread.sleep(100);

		connect();
		assertEquals("+OK", cmd("USER popper"));
		assertTrue(cmd("PASS wrong").startsWith("-ERR"));
		assertTrue(cmd("STAT").startsWith("-ERR"));
		assertNull(DeliveryService.getDeliveryService().getAuthenticatedIp().get(CLIENT));
		assertEquals("+OK", cmd("USER popper"));
		assertTrue(cmd("PASS secret").startsWith("+OK"));
		assertNotNull(DeliveryService.getDeliveryService().getAuthenticatedIp().get(CLIENT));
		String[] stat = cmd("STAT").split(" ");
		assertEquals("2", stat[1]);
		assertTrue(cmd("LIST").startsWith("+OK"));
		List<String> list = lines();
		assertEquals(2, list.size());
		assertEquals(Long.parseLong(stat[2]), Long.parseLong(list.get(0).split(" ")[1]) + Long.parseLong(list.get(1).split(" ")[1]));
		assertTrue(cmd("UIDL").startsWith("+OK"));
		List<String> uidl = lines();
		assertEquals(2, uidl.size());
		long octets = 0;
		String text = "";
		for (int i = 1; i <= 2; i++) {
			assertTrue(cmd("RETR " + i).startsWith("+OK"));
			for (String l : lines()) {
				octets += l.length() + 2;
				text += l + "\n";
			}
		}
		assertEquals(Long.parseLong(stat[2]), octets);
		assertTrue(text, text.contains("Subject: second mail"));
		assertTrue(cmd("DELE 1").startsWith("+OK"));
		assertTrue(cmd("DELE 2").startsWith("+OK"));
		assertEquals("+OK 0 0", cmd("STAT"));
		assertTrue(cmd("QUIT").startsWith("+OK"));

		connect();
		cmd("USER popper");
		assertEquals("+OK 0 messages", cmd("PASS secret"));
		cmd("QUIT");
		assertEquals(0, box.list().length);
	}
}
