package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zenvizo.convert.JavaXML;
import zenvizo.jms.MailMessage;
import zenvizo.server.TestHost;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.spamwars.system.admin.Spamadmin;
import zenvizo.spamwars.system.admin.SpamadminHome;
import zenvizo.util.MailAccount;
import zenvizo.util.Serialization;

/** The admin remote API over RMI, one call of each group on input made here. */
public class AdminApiTest {
	private static Spamadmin admin;

	@BeforeClass
	public static void start() throws Exception {
		TestHost.start();
		admin = ((SpamadminHome) TestHost.lookup("SpamAdminEjb")).create();
	}

	@AfterClass
	public static void stop() throws Exception {
		admin.remove();
	}

	private static Object value(ConfigProperty[] cp, String name) {
		for (ConfigProperty c : cp)
			if (name.equals(c.getConfigPropertyName()))
				return c.getConfigPropertyValue();
		return null;
	}

	@Test
	public void adminInfoAndServerConfig() throws Exception {
		admin.isAdmin("admin", "admin");
		try {
			admin.isAdmin("admin", "wrong");
			fail("wrong password accepted");
		} catch (RuntimeException e) {
		}
		assertEquals("localhost", admin.getInfo("domain"));
		assertEquals("", admin.getInfo("no-such-key"));
		assertEquals(TestHost.smtpPort, ((Number) value(admin.getServerConfig(false), "smtpPort")).intValue());
		admin.setServerConfig("maxThread\tjava.lang.Integer\t7");
		// saved in server.xml (false reads the file) and re-read by the host (true)
		assertEquals(7, ((Number) value(admin.getServerConfig(false), "maxThread")).intValue());
		assertEquals(7, ((Number) value(admin.getServerConfig(true), "maxThread")).intValue());
		admin.setServerParameter("debug", "false");
		try {
			admin.setServerParameter("debug", "maybe");
			fail("illegal value accepted");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void usersAndMailAccounts() throws Exception {
		FilterTest.addUser(admin, "adm1", "pw1");
		AntiSpamUser as = admin.getUser("adm1");
		assertEquals("adm1", as.getMailUser().getUser());
		as.getMailUser().setOlduser("adm1");
		as.getMailUser().setName("Adam One");
		admin.setUser(as);
		assertEquals("Adam One", admin.getUser("adm1").getMailUser().getName());
		assertEquals("adm1", admin.getMailAccount("adm1@localhost").getUser());

		MailAccount ma = new MailAccount();
		ma.setEmail("adm1b@localhost");
		ma.setUser("adm1b");
		ma.setPassword("pw");
		ma.setHost("127.0.0.1");
		ma.setPort(TestHost.popPort);
		ma.setProto("pop3");
		ma.setMbox("INBOX");
		admin.addMailAccount("adm1", (String) new JavaXML().convert(ma));
		assertEquals("adm1b", admin.getMailAccount("adm1b@localhost").getUser());
		admin.removeMailAccount("adm1", "adm1b@localhost");
		try {
			admin.getMailAccount("adm1b@localhost");
			fail("removed account found");
		} catch (IllegalArgumentException e) {
		}

		admin.removeUser(admin.getUser("adm1"));
		assertNull(admin.getUser("adm1"));
	}

	@Test
	public void senderRulesExportImportAndHeaderRules() throws Exception {
		FilterTest.addUser(admin, "adm2", "pw2");
		// rules for every user ("*") made by other tests count too
		int before = admin.getSendersCount("adm2", 0, "", "");
		admin.addSender("friend@example.org", "", false, "adm2@localhost", "OK");
		admin.addSender("foe@example.org", "", false, "adm2@localhost", "KO");
		assertEquals(before + 2, admin.getSendersCount("adm2", 0, "", ""));
		// with no licence the filter accepts, and says why
		String check = admin.checkRules("foe@example.org", "adm2@localhost", "hi", null, null);
		assertTrue(check, check.startsWith("Test for user=adm2") && check.contains("no license"));
		assertTrue(admin.checkRules("foe@example.org", "nobody@localhost", "hi", null, null).contains("not found"));

		String file = admin.exportRules("adm2", 1);
		String rules = new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
		assertTrue(rules, rules.contains("friend@example.org"));
		admin.removeSender("friend@example.org", "", "adm2@localhost");
		assertEquals(before + 1, admin.getSendersCount("adm2", 0, "", ""));
		admin.importAddress(file, "sp4mwars", "\t", 0, "adm2@localhost");
		assertEquals(before + 2, admin.getSendersCount("adm2", 0, "", ""));

		admin.setSenderAccept("hdr1", "list mail", "List-Id", "test.example.org", 0, "OK");
		boolean found = false;
		for (Object o : admin.getSendersAccept())
			found |= "hdr1".equals(((String[]) o)[0]) && "List-Id".equals(((String[]) o)[2]);
		assertTrue(found);
		admin.removeSenderAccept("hdr1");
		assertTrue(admin.getSendersAccept().isEmpty());
	}

	@Test
	public void quarantineListGetRemove() throws Exception {
		FilterTest.addUser(admin, "adm5", "pw5");
		// a kept mail as the filter writes it (file in the user's quarantine folder, row in AS_MAIL)
		File dir = new File(TestHost.home, "MAIL/quarantine/adm5");
		dir.mkdirs();
		File f = new File(dir, "kept1.eml");
		Files.write(f.toPath(), "From: spam@example.org\r\nTo: adm5@localhost\r\nSubject: kept one\r\n\r\nbuy\r\n".getBytes("US-ASCII"));
		MailMessage mm = new MailMessage(f, false, false);
		mm.setName("kept1.eml");
		mm.setFromAddress("spam@example.org");
		mm.setToAddress("adm5@localhost");
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + TestHost.dbPort + "/sp4mwars", "sa", "");
				PreparedStatement ps = c.prepareStatement("insert into AS_MAIL values(?,?,?,?,?,?)")) {
			ps.setString(1, "spam@example.org");
			ps.setString(2, "adm5");
			ps.setString(3, "adm5@localhost");
			ps.setString(4, "kept1.eml");
			ps.setLong(5, System.currentTimeMillis());
			ps.setBytes(6, Serialization.getByteBuffer(MailMessage.cloneEnveloppe(mm)));
			ps.executeUpdate();
		}
		assertEquals(1, admin.getMailsCount("adm5"));
		List<?> list = (List<?>) admin.getMails("adm5", null, "", 0, "", "")[1];
		assertEquals(1, list.size());
		assertEquals("kept one", admin.getMail("adm5", "pw5", "kept1.eml").getSubject());
		admin.removeMail("adm5", new String[] { "kept1.eml" });
		assertEquals(0, admin.getMailsCount("adm5"));
		assertFalse(f.exists());
	}

	@Test
	public void propertiesMessagesTryAndStats() throws Exception {
		admin.setProperty("adm-test", "v1", "*");
		assertEquals("v1", admin.getProperty("adm-test", "*"));
		admin.removeProperty("adm-test", "*");
		assertNull(admin.getProperty("adm-test", "*"));

		FilterTest.addUser(admin, "adm4", "pw4");
		admin.setRegistrationMessage("adm4", 1, "Please answer", "dd/MM/yyyy", true, "english");
		assertEquals(Arrays.asList("dd/MM/yyyy", "Please answer"), Arrays.asList(admin.getRegistrationMessage("adm4", 1, "english")));
		assertTrue(admin.usePersonalRegistrationMessage("adm4"));
		// the test challenge goes to the user's own POP box
		File box = new File(TestHost.home, "MAIL/users/adm4");
		int before = box.list().length;
		admin.tryMessage("adm4", "", "", 1, "", "english", 2, false);
		assertEquals(before + 1, box.list().length);
		ArrayList<int[]> stats = admin.getStats("*");
		assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH), stats.get(stats.size() - 1)[3]);
	}

	@Test
	public void gatewaysAliasesLicencesSmtpSqlAndGreyList() throws Exception {
		assertTrue(admin.isGatewayRunning());
		admin.toggleGatewayState("stop");
		assertFalse(admin.isGatewayRunning());
		admin.toggleGatewayState("start");
		assertTrue(admin.isGatewayRunning());

		FilterTest.addUser(admin, "adm3", "pw3");
		ArrayList<String> members = new ArrayList<String>(Arrays.asList("adm3"));
		admin.addAlias("team", members);
		assertTrue(admin.getAliases().contains("team"));
		assertEquals(members, admin.getAliasMembers("team"));
		admin.removeAlias("team");
		assertNull(admin.getAliases());

		try {
			admin.setLicense("SOME-KEY", "ACME", "42");
			fail("licence accepted");
		} catch (IllegalArgumentException e) {
		}
		assertFalse(admin.hasLicense("adm3@localhost"));

		SmtpServers s = admin.getSmtpServers();
		assertEquals(TestHost.smartHostPort, s.getDefaultServer().getPort());
		s.getDefaultServer().setTimeout(45);
		admin.setSmtpServers(s.toXml());
		assertEquals(45, admin.getSmtpServers().getDefaultServer().getTimeout());

		assertTrue(Arrays.asList(admin.executeSQL("tables", null)).contains("AS_USERS"));
		String[] rows = admin.executeSQL("execute", "select USER_NAME from MAIL_USERS where USER_NAME='adm3'");
		assertEquals(2, rows.length);
		admin.executeSQL("execute", "insert into AS_SMTP_GREYLIST (IP_ADDR,MAIL_FROM,RCPT_TO,STATUS,CDATE) values('127.0.0.9','grey@example.org','adm3@localhost','WAIT',0)");
		assertEquals(1, admin.getGreyListedCount("WAIT", "grey@%", null, null));
		String[] grey = admin.getGreyListed("WAIT", "grey@%", null, null, 0, 10);
		assertTrue(Arrays.toString(grey), grey.length == 1 && grey[0].contains("127.0.0.9"));
	}
}
