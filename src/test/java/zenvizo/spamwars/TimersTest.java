package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;


import org.junit.Test;

import zenvizo.server.TestHost;
import zenvizo.spamwars.system.admin.Spamadmin;
import zenvizo.spamwars.system.admin.SpamadminHome;

/** The standard schedule the host's boot call to DbupdateEjb.ejbTimeout(null) creates, and an operation run on demand. */
public class TimersTest {
	@Test
	public void standardScheduleAndStatsOnDemand() throws Exception {
		TestHost.start();
		String s = DbupdateClientTest.client("-status");
		for (String op : new String[] { "MARK_SPAM at 3600000", "REMOVE_MAIL at 3600000", "REMOVE_OLD_BLACK_LISTED at 3600000",
				"DAILY_REPORT at 0 0 18 * * ? *", "CHECK_UPDATE at 0 0 8 * * ? *", "DELETE_FILES at 0 0 * * * ? *",
				"BACKUP_DB at 0 0 23 * * ? *", "CHECK_LICENSES at 0 30 0 * * ? *", "STATS at 0 59 23 * * ? *", "DELETE_LOGS at 0 45 0 * * ? *" })
			assertTrue(op + " not in\n" + s, s.contains(op + "\t"));

		Spamadmin admin = ((SpamadminHome) TestHost.lookup("SpamAdminEjb")).create();
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String sql = "AS_STATS where USER_NAME='*' and DATE_STR='" + today + "'";
		admin.executeSQL("execute", "delete from " + sql);
		DbupdateClientTest.client("-exec", "-o", "STATS");
		assertEquals(2, admin.executeSQL("execute", "select MAIL_OK from " + sql).length);
		admin.remove();
	}

	/** MARK_SPAM ages the rules for every user ('*') also for a user who has no address yet. */
	@Test
	public void markSpamForAUserWithoutAddress() throws Exception {
		TestHost.start();
		Spamadmin admin = ((SpamadminHome) TestHost.lookup("SpamAdminEjb")).create();
		FilterTest.addUser(admin, "noaddr", "pw");
		admin.executeSQL("execute", "delete from AS_USERS where USER_NAME='noaddr'");
		admin.executeSQL("execute", "insert into AS_SENDER (FROM_ADDR,FROM_NAME,TO_ADDR,STATUS,CAPTCHA,CDATE) values ('old@example.org','','*','PENDING','abc',1000)");
		DbupdateClientTest.client("-exec", "-o", "MARK_SPAM", "-user", "noaddr");
		String[] r = admin.executeSQL("execute", "select STATUS from AS_SENDER where FROM_ADDR='old@example.org'");
		assertTrue(java.util.Arrays.toString(r), java.util.Arrays.toString(r).contains("KO"));
		admin.remove();
	}
}
