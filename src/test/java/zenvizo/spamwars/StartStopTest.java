package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import zenvizo.server.TestHost;

/** The host started as a user starts it, in its own process on a new home; then stopped by SIGTERM. */
public class StartStopTest {

	static String read(File f) throws Exception {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** First reply line to a connection, and to each line sent. */
	static String talk(int port, String... lines) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			StringBuilder sb = new StringBuilder(in.readLine());
			for (String l : lines) {
				out.print(l + "\r\n");
				out.flush();
				sb.append('\n').append(in.readLine());
			}
			return sb.toString();
		}
	}

	@Test
	public void startsCreatesTablesOpensPortsAndStopsCleanly() throws Exception {
		File home = Files.createTempDirectory("sw-start").toFile();
		File base = new File(home, "repository");
		int smtp = TestHost.freePort(), pop = TestHost.freePort(), rmi = TestHost.freePort(), db = TestHost.freePort();
		// the shipped default home, with free ports
		ClassLoader cl = getClass().getClassLoader();
		for (String f : new String(cl.getResourceAsStream("home/files").readAllBytes(), StandardCharsets.UTF_8).split("\\s+")) {
			if (f.isEmpty())
				continue;
			File to = new File(home, f);
			to.getParentFile().mkdirs();
			try (InputStream in = cl.getResourceAsStream("home/" + f)) {
				Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		File conf = new File(base, "conf/server.xml");
		Files.write(conf.toPath(), TestHost.withPorts(read(conf), smtp, pop, rmi, db, TestHost.freePort()).getBytes(StandardCharsets.UTF_8));

		File out = new File(home, "host.out");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dzenvizo.home=" + home, "-Dzenvizo.base=" + base, "zenvizo.server.Manager").redirectErrorStream(true)
				.redirectOutput(out).start();
		try {
			for (long end = System.currentTimeMillis() + 60000; !read(out).contains("host started"); Thread.sleep(200)) {
				assertTrue(read(out), p.isAlive() && System.currentTimeMillis() < end);
			}
			File serverLog = new File(base, "logs/server.log");
			// the tables exist before MailServer.enable() reads them
			assertFalse(read(serverLog), read(serverLog).contains("Table not found"));
			Class.forName("org.hsqldb.jdbcDriver");
			try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + db + "/sp4mwars", "sa", "")) {
				HashSet<String> tables = new HashSet<String>();
				ResultSet rs = c.getMetaData().getTables(null, null, null, new String[] { "TABLE" });
				while (rs.next())
					tables.add(rs.getString("TABLE_NAME"));
				for (String t : new String[] { "MAIL_USERS", "AS_PROPERTIES", "AS_STATS", "AS_SMTP_HISTORY", "SPAMWARS_UPDATE" })
					assertTrue(t + " in " + tables, tables.contains(t));
				HashSet<String> patches = new HashSet<String>();
				rs = c.createStatement().executeQuery("select PATCH_NAME from SPAMWARS_UPDATE");
				while (rs.next())
					patches.add(rs.getString(1));
				assertTrue(patches.toString(), patches.contains("CronTriggers") && patches.contains("ChangeMailServer"));
			}
			String smtpReplies = talk(smtp, "HELO test", "QUIT");
			assertTrue(smtpReplies, smtpReplies.matches("220 .*\n250 .*\n221 .*"));
			assertTrue(talk(pop, "QUIT").startsWith("+OK"));
		} finally {
			p.destroy();
		}
		assertTrue("stopped by SIGTERM", p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(143, p.exitValue());
		String log = read(new File(base, "logs/server.log"));
		assertTrue(log, log.contains("Stopping mail server") && log.contains("host stopped"));
		assertTrue(read(new File(home, "MAIL/logs/spamwars.log")).contains("SpamWars database shut down."));
		try (Socket s = new Socket("127.0.0.1", smtp)) {
			throw new AssertionError("SMTP port still open");
		} catch (java.net.ConnectException closed) {
		}
	}
}
