package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import zenvizo.server.TestHost;
import zenvizo.spamwars.system.dbupdate.DbupdateClient;

/** The running server's database copied to a file database, and a backup of it loaded and copied. */
public class SqlCopyTest {
	static String value(String url, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			ResultSet rs = c.createStatement().executeQuery(sql);
			rs.next();
			String s = rs.getString(1);
			c.createStatement().execute("SHUTDOWN");
			return s;
		}
	}

	@Test
	public void copiesAndLoadsABackup() throws Exception {
		TestHost.start();
		File dir = Files.createTempDirectory("sqlcopy").toFile();
		String copy = "jdbc:hsqldb:file:" + dir + "/copy/sp4mwars";
		SqlCopy.main(new String[] {"s:-url", "s:jdbc:hsqldb:hsql://127.0.0.1:" + TestHost.dbPort + "/sp4mwars", "s:-user", "s:sa",
				"d:-url", "d:" + copy + ";shutdown=true", "d:-user", "d:sa"});
		String sql = "select VALUE from AS_PROPERTIES where NAME='BLACK_TTL' and USER_NAME='*'";
		assertEquals("30d", value(copy, sql));

		DbupdateClient.main(new String[] {"-h", "127.0.0.1", "-P", "" + TestHost.rmiPort, "-exec", "-o", "BACKUP_DB", "-user", "admin", "-param", "c10"});
		File backup = new File(TestHost.home, "DB_BACKUP/spamwars-c10-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".sql.gz");
		String restored = "jdbc:hsqldb:file:" + dir + "/restored/sp4mwars";
		SqlCopy.main(new String[] {"-backup", backup.getPath(), "d:-url", "d:" + restored + ";shutdown=true", "d:-user", "d:sa"});
		assertEquals("30d", value(restored, sql));
	}
}
