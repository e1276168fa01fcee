package zenvizo.spamwars;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvizo.server.TestHost;
import zenvizo.spamwars.system.dbupdate.DbupdateClient;

/** -status, -stop/-start and -exec of the scheduled operations of the running server. */
public class DbupdateClientTest {
	@BeforeClass
	public static void start() throws Exception {
		TestHost.start();
	}

	static String client(String... args) throws Exception {
		String[] a = new String[args.length + 4];
		a[0] = "-h";
		a[1] = "127.0.0.1";
		a[2] = "-P";
		a[3] = "" + TestHost.rmiPort;
		System.arraycopy(args, 0, a, 4, args.length);
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			DbupdateClient.main(a);
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void statusStopStart() throws Exception {
		String s = client("-status");
		assertTrue(s, s.contains("BACKUP_DB at 0 0 23 * * ? *\t") && s.contains("MARK_SPAM at 3600000\t"));
		client("-stop", "-o", "DELETE_LOGS");
		assertFalse(client("-status").contains("DELETE_LOGS"));
		client("-start", "-o", "DELETE_LOGS", "-t", "0 45 0 * * ? *");
		s = client("-status", "-o", "DELETE_LOGS");
		assertTrue(s, s.startsWith(" -> 0 45 0 * * ? *\t"));
	}

	@Test
	public void execBacksUpTheDatabase() throws Exception {
		client("-exec", "-o", "BACKUP_DB", "-user", "admin", "-param", "c2");
		File f = new File(TestHost.home, "DB_BACKUP/spamwars-c2-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".sql.gz");
		assertTrue(f + " missing", f.length() > 0);
	}
}
