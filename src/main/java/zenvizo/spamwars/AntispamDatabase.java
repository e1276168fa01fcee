/*
 * Creates and upgrades the relational schema the application needs, working through one JDBC
 * connection supplied at construction. checkTables runs three steps in a fixed order: MAIL_USERS,
 * then MAIL_ACCOUNTS, then every entry of the tables array, followed by the indexes array. For
 * each table, DatabaseMetaData is asked whether it exists. If it does not, a CREATE is built from
 * the stored definition; if it does, its columns are inspected and ALTER or UPDATE statements
 * bring older layouts in line. When the connection is not in auto-commit mode, the methods commit
 * explicitly after creating tables.
 */
package zenvizo.spamwars;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import zenvizo.util.ClassVersion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every check method works on the connection given to the constructor; nothing here closes it, so
 * the caller keeps ownership and must close it after checkTables returns.
 */
@ClassVersion(date = { "22/10/2008", "18/12/2008", "10/03/2009" }, reason = { "extract database definition from AntispamUtil",
		"add column WM_MODE in MAIL_ACCOUNTS table",
		"change AS_MAIL_REF.MAIL_NAME and AS_MAIL.NAME to varchar(64) (was 32)" })
public class AntispamDatabase {
	
	// Logger named "smtp". Only execStmt writes to it, recording statements whose failure is
	// tolerated rather than thrown.
	Log swlog = LogFactory.getLog("smtp");
	
	/*
	 * Spamwars Tables
	 */
	static final String mailUsers = "MAIL_USERS (USER_NAME VARCHAR(64) PRIMARY KEY,PASSWD VARCHAR(64) NOT NULL,"
			+ "FORWARD VARCHAR(128),FORGOT_PASS CHAR(1),FORGOT_ANSWER VARCHAR(64),"
			+ "DELIVER_LOCAL CHAR(1),AUTO_REPLY CHAR(1),OWN_QUESTION VARCHAR(64),NAME VARCHAR(64),"
			+ "CDATE NUMERIC(15),BLOCK_MODE NUMERIC(1),SEND_CAPTCHA NUMERIC(1))";

	// Each definition begins with the table name, because the checkers prepend "create table" (or
	// "create cached table"). SECURE_CNX, LEAVE_ON_SERVER, TRACE_MODE, WM_MODE and PAUSED are also
	// added to an existing MAIL_ACCOUNTS by checkGWTable, so a column added here needs a matching
	// step there for databases created earlier.
	static final String mailAccount = "MAIL_ACCOUNTS (UID VARCHAR(16) PRIMARY KEY,EMAIL VARCHAR(64),"
			+ "USER_NAME VARCHAR(40),PASSWD VARCHAR(64)," + "HOST VARCHAR(64),PORT NUMERIC(5),PROTO VARCHAR(4),"
			+ "MBOX VARCHAR(20),ACTIVE CHAR(1),CDATE NUMERIC(15)," + "SECURE_CNX CHAR(3),LEAVE_ON_SERVER CHAR(1),"
			+ "TRACE_MODE CHAR(1),WM_MODE CHAR(1),PAUSED CHAR(1))";

	// LAST_ERROR is also added to an existing AS_USERS by checkAntispamTable. The composite key
	// allows one row per REMAIL and USER_NAME pair.
	static final String userTable = "AS_USERS (REMAIL VARCHAR(64),USER_NAME VARCHAR(64),BLOCK_MODE NUMERIC(2),"
			+ "SEND_CAPTCHA NUMERIC(1),GREY_HEADER VARCHAR(20),BLACK_HEADER VARCHAR(20),CDATE NUMERIC(15),INFO VARCHAR(32),LAST_ERROR VARCHAR(200),"
			+ "PRIMARY KEY(REMAIL,USER_NAME))";

	static final String senderTable = "AS_SENDER (FROM_ADDR VARCHAR(64),TO_ADDR VARCHAR(64),"
			+ "FROM_NAME VARCHAR(64),USE_NAME CHAR(1),CDATE NUMERIC(15),STATUS VARCHAR(2),"
			+ "CAPTCHA VARCHAR(10),LAST_SENT NUMERIC(15),ALIAS VARCHAR(64),"
			+ "NB_CAPTCHA_SENT NUMERIC(2),NB_MAIL NUMERIC(6),"
			+ "PRIMARY KEY(FROM_ADDR,TO_ADDR,FROM_NAME))";

	static final String senderAcceptTable = "AS_SENDER_ACCEPT (NAME VARCHAR(32),DESCR VARCHAR(64),"
			+ "HEADER VARCHAR(32),VALUE VARCHAR(64),HOW NUMERIC(1),CDATE NUMERIC(15),STATUS VARCHAR(2),"
			+ "PRIMARY KEY(NAME))";

	// _BLOB_ is a placeholder, not SQL. checkAntispamTable replaces it with a binary type picked
	// from the database product name, so "MAIL _BLOB_" becomes "MAIL LONGBLOB" when the product
	// name contains "mysql".
	static final String mailTable = "AS_MAIL (FROM_ADDR VARCHAR(64),USER_NAME VARCHAR(64),TO_ADDR VARCHAR(64),"
			+ "NAME VARCHAR(64),CDATE NUMERIC(15),MAIL _BLOB_,"
			+ "PRIMARY KEY(FROM_ADDR,USER_NAME,NAME,CDATE))";

	// No primary key is declared. DELETE_FLAG and the 64-character MAIL_NAME are also applied to
	// an existing table by the upgrade branch of checkAntispamTable.
	static final String mailRefTable = "AS_MAIL_REF (USER_NAME VARCHAR(64),MAIL_ADDR VARCHAR(64),"
			+ "PROVIDER_REF VARCHAR(64),POP_REF VARCHAR(64),MAIL_NAME VARCHAR(64),CDATE NUMERIC(15),DELETE_FLAG CHAR(1))";

	// The populate step inserts defaults with USER_NAME '*', so the same property NAME can also
	// appear once for each specific user under the two-column key.
	static final String propertiesTable = "AS_PROPERTIES (NAME VARCHAR(64),USER_NAME VARCHAR(64),VALUE VARCHAR(64),PRIMARY KEY(NAME,USER_NAME))";

	static final String vacationTable = "AS_VACATION (USER_NAME VARCHAR(64),FROM_ADDR VARCHAR(64),CDATE NUMERIC(15),PRIMARY KEY(USER_NAME,FROM_ADDR))";

	// MSG_LANG is part of the key. For an older table that lacks it, the upgrade adds it with
	// default '' and rebuilds the key as (USER_NAME,MSG_LANG).
	static final String vacationMsgTable = "AS_VACATION_MSG (USER_NAME VARCHAR(64),END_DATE NUMERIC(15),DATE_FORMAT VARCHAR(20),TYPE CHAR(4),MSG_LANG VARCHAR(32),TEXT _BLOB_,PRIMARY KEY(USER_NAME,MSG_LANG))";

	static final String registrationMsgTable = "AS_REGISTRATION_MSG (USER_NAME VARCHAR(64),TYPE CHAR(1),NAME VARCHAR(32),MSG_LANG VARCHAR(32),DATA _BLOB_,PRIMARY KEY(USER_NAME,TYPE,NAME,MSG_LANG))";

	static final String userAliasTable = "AS_USERALIAS (USER_NAME VARCHAR(64),ALIAS VARCHAR(64),PRIMARY KEY(USER_NAME,ALIAS))";

	static final String aliasTable = "AS_ALIASES (ACCOUNT VARCHAR(64),ALIAS VARCHAR(64),PRIMARY KEY(ACCOUNT,ALIAS))";

	static final String adminTable = "AS_ADMIN (USER_NAME VARCHAR(64),CDATE NUMERIC(15),CMD VARCHAR(128),TOKEN VARCHAR(32),PRIMARY KEY(USER_NAME,CMD))";

	static final String statTable = "AS_STATS (DATE_STR VARCHAR(8),USER_NAME VARCHAR(40),MAIL_RCV NUMERIC(8),MAIL_OK NUMERIC(8),MAIL_BLOCKED NUMERIC(8),CDATE NUMERIC(15),"
			+ "PRIMARY KEY(DATE_STR,USER_NAME))";

	// No key is declared. When the upgrade adds TYPE to an older table, existing rows are set to
	// 'S'.
	static final String smtpHistoryTable = "AS_SMTP_HISTORY (CDATE NUMERIC(15),TYPE CHAR(1))";

	static final String popUidlTable = "AS_POP_UIDL (EMAIL VARCHAR(64),UIDL VARCHAR(64),PRIMARY KEY(EMAIL,UIDL))";

	static final String smtpAliasTable = "AS_SMTPALIAS (ALIAS VARCHAR(64),USER_NAME VARCHAR(128),PRIMARY KEY(ALIAS,USER_NAME))";

	static final String popMgmgtTable = "AS_POP_MGMT (EMAIL VARCHAR(64),OPERATION VARCHAR(20),PRIMARY KEY(EMAIL,OPERATION))";

	static final String smtpGreyListingTable = "AS_SMTP_GREYLIST (IP_ADDR VARCHAR(16),MAIL_FROM VARCHAR(96),"
			+ "RCPT_TO VARCHAR(96),CDATE NUMERIC(15),"
			+ "STATUS VARCHAR(10),PRIMARY KEY(IP_ADDR,MAIL_FROM,RCPT_TO))";

	// Pairs of {table name, definition}; the name is the exact pattern given to getTables. Order
	// matters: AS_PROPERTIES comes before AS_REGISTRATION_MSG, whose upgrade inserts into
	// AS_PROPERTIES. MAIL_USERS and MAIL_ACCOUNTS are listed too, so after checkUserTable and
	// checkGWTable the loop finds them existing; only MAIL_USERS has an upgrade branch there.
	public static final String[][] tables = {
		{ "MAIL_USERS", mailUsers },
		{ "MAIL_ACCOUNTS", mailAccount },
		{ "AS_USERS", userTable },
		{ "AS_SENDER", senderTable },
		{ "AS_SENDER_ACCEPT", senderAcceptTable },
		{ "AS_MAIL", mailTable }, 
		{ "AS_MAIL_REF", mailRefTable },
		{ "AS_PROPERTIES", propertiesTable }, 
		{ "AS_VACATION", vacationTable }, 
		{ "AS_VACATION_MSG", vacationMsgTable }, 
		{ "AS_REGISTRATION_MSG", registrationMsgTable },
		{ "AS_USERALIAS", userAliasTable }, 
		{ "AS_ALIASES", aliasTable }, 
		{ "AS_ADMIN", adminTable },
		{ "AS_STATS", statTable }, 
		{ "AS_SMTP_HISTORY", smtpHistoryTable }, 
		{ "AS_POP_UIDL", popUidlTable }, 
		{ "AS_SMTPALIAS", smtpAliasTable },
		{ "AS_POP_MGMT", popMgmgtTable }, 
		{ "AS_SMTP_GREYLIST", smtpGreyListingTable }
	};
	
	// Each entry is appended to "create index ", giving for example "create index IDX_AS_SENDER on
	// AS_SENDER(STATUS,CAPTCHA,CDATE)".
	public static final String[] indexes = {
		"IDX_AS_SENDER on AS_SENDER(STATUS,CAPTCHA,CDATE)",
		"IDX_MAIL_ACCOUNTS on MAIL_ACCOUNTS(EMAIL,USER_NAME)"
	};

	/*
	 * Binary type for Blob.
	 */
	public static String hsqlBinary = "LONGVARBINARY";
	// These replace _BLOB_ in checkAntispamTable, chosen by substrings of the product name.
	// hsqlBinary is the fallback when no substring matches.
	public static String h2Binary = "BLOB";
	public static String mysqlBinary = "LONGBLOB";
	public static String oracleBinary = "LONG RAW";
	public static String sybaseBinary = "IMAGE";
	
	Connection conn;

	public AntispamDatabase(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Check if all tables are required are present for the application.
	 * 
	 * @throws SQLException
	 */
	public void checkTables(boolean populate) throws SQLException {
		/*
		 * First check base table for users.
		 */
		checkUserTable();
		/*
		 * Then check Gateway tables.
		 */
		checkGWTable();
		/*
		 * Create antispam tables.
		 */
		checkAntispamTable(populate);
	}

	/**
	 * Check users and password table
	 * 
	 * @throws SQLException
	 */
	public void checkUserTable() throws SQLException {
		// The lowercased driver name decides only whether the "cached" keyword is added.
		DatabaseMetaData dbmd = conn.getMetaData();
		String driver = dbmd.getDriverName().toLowerCase();
		// An empty result means MAIL_USERS is absent and must be created; an existing table is
		// left untouched here.
		ResultSet rs = dbmd.getTables(null, null, "MAIL_USERS", null);
		if (!rs.next()) {
			StringBuilder sb = new StringBuilder("create ");
			// For a driver name containing "hsql" or ".h2." the text becomes "create  cached
			// table MAIL_USERS (...)". For any other driver it is "create  table MAIL_USERS
			// (...)".
			if (driver.indexOf("hsql") != -1 || driver.indexOf(".h2.") != -1) {
				sb.append(" cached ");
			}
			sb.append(" table ").append(mailUsers);
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sb.toString());
			stmt.close();
			// With auto-commit off, the new table is committed at once, before checkGWTable runs.
			if (conn.getAutoCommit() == false)
				conn.commit();
		}
		rs.close();
	}

	/**
	 * Check Gateway table.
	 * 
	 * @throws SQLException
	 */
	public void checkGWTable() throws SQLException {
		DatabaseMetaData dbmd = conn.getMetaData();
		String driver = dbmd.getDriverName().toLowerCase();
		ResultSet rs = dbmd.getTables(null, null, "MAIL_ACCOUNTS", null);
		if (!rs.next()) {
			StringBuilder sb = new StringBuilder("create ");
			if (driver.indexOf("hsql") != -1 || driver.indexOf(".h2.") != -1) {
				sb.append(" cached ");
			}
			sb.append(" table ").append(mailAccount);
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sb.toString());
			stmt.close();
			// As in checkUserTable, a commit follows creation only when auto-commit is off. The
			// column-upgrade branch below issues no commit of its own.
			if (conn.getAutoCommit() == false)
				conn.commit();
		} else { 
			/*
			 * Check if the table columns are up to date
			 */
			rs.close();
			// Existing table: every column is scanned, and getString(4) is the JDBC COLUMN_NAME
			// field. Each flag records whether one later-added column is present.
			rs = dbmd.getColumns(null, null, "MAIL_ACCOUNTS", null);
			boolean found = false;
			boolean foundTraceMode = false;
			boolean foundWmMode = false;
			boolean foundPaused = false;
			while (rs.next()) {
				String colName = rs.getString(4);
				if ("LEAVE_ON_SERVER".equals(colName)) {
					found = true;
				} else if ("TRACE_MODE".equals(colName)) {
					foundTraceMode = true;
				} else if ("WM_MODE".equals(colName)) {
					foundWmMode = true;
				} else if ("PAUSED".equals(colName)) {
					foundPaused = true;
				}
			}
			// A missing LEAVE_ON_SERVER is taken to mean SECURE_CNX is missing as well, so both
			// are added together. Every existing row then gets SECURE_CNX '' and LEAVE_ON_SERVER
			// '1'.
			if (!found) {
				Statement stmt = conn.createStatement();
				stmt.executeUpdate("ALTER TABLE MAIL_ACCOUNTS ADD COLUMN SECURE_CNX CHAR(3)");
				stmt.executeUpdate("ALTER TABLE MAIL_ACCOUNTS ADD COLUMN LEAVE_ON_SERVER CHAR(1)");
				stmt.executeUpdate("UPDATE MAIL_ACCOUNTS set SECURE_CNX='',LEAVE_ON_SERVER='1'");
				stmt.close();
			}
			// TRACE_MODE, and likewise WM_MODE and PAUSED below, are added one by one as needed.
			// Existing rows are set to '0' so they hold a value rather than NULL.
			if (!foundTraceMode) {
				Statement stmt = conn.createStatement();
				stmt.executeUpdate("ALTER TABLE MAIL_ACCOUNTS ADD COLUMN TRACE_MODE CHAR(1)");
				stmt.executeUpdate("UPDATE MAIL_ACCOUNTS set TRACE_MODE='0'");
				stmt.close();
			}
			if (!foundWmMode) {
				Statement stmt = conn.createStatement();
				stmt.executeUpdate("ALTER TABLE MAIL_ACCOUNTS ADD COLUMN WM_MODE CHAR(1)");
				stmt.executeUpdate("UPDATE MAIL_ACCOUNTS set WM_MODE='0'");
				stmt.close();
			}
			if (!foundPaused) {
				Statement stmt = conn.createStatement();
				stmt.executeUpdate("ALTER TABLE MAIL_ACCOUNTS ADD COLUMN PAUSED CHAR(1)");
				stmt.executeUpdate("UPDATE MAIL_ACCOUNTS set PAUSED='0'");
				stmt.close();
			}
		}
		rs.close();
	}

	/**
	 * Create Antispam tables
	 * 
	 * @throws SQLException
	 */
	public void checkAntispamTable(boolean populate) throws SQLException {
		DatabaseMetaData dbmd = conn.getMetaData();
		String driver = dbmd.getDriverName().toLowerCase();
		boolean mktable = false;
		// The binary type follows the product name, not the driver name. "mysql" gives LONGBLOB,
		// "h2" gives BLOB, "oracle" gives LONG RAW, and "sybase", "adaptive" or "microsoft" give
		// IMAGE; anything else keeps LONGVARBINARY. Checks run in that order, so the first match
		// wins.
		String binary = hsqlBinary;
		String prod = dbmd.getDatabaseProductName().toLowerCase();
		if (prod.indexOf("mysql") != -1) {
			binary = mysqlBinary;
		} else if (prod.indexOf("h2") != -1) {
			binary = h2Binary;
		} else if (prod.indexOf("oracle") != -1) {
			binary = oracleBinary;
		} else if (prod.indexOf("sybase") != -1 || prod.indexOf("adaptive") != -1
				|| prod.indexOf("microsoft") != -1) {
			binary = sybaseBinary;
		}

		/*
		 * Then check other tables
		 */
		Statement stmt = conn.createStatement();
		// One Statement is reused for every create, alter, update, insert and index in this
		// method, and it is closed after the index loop.
		for (int i = 0; i < tables.length; i++) {
			// replace blob
			String def = tables[i][1];
			if (def.indexOf("_BLOB_") != -1) {
				// replaceAll takes a regular expression, but "_BLOB_" contains only letters and
				// underscores, so it matches literally.
				def = def.replaceAll("_BLOB_", binary);
			}
			ResultSet rs = dbmd.getTables(null, null, tables[i][0], null);
			boolean exists = rs.next();
			rs.close();
			if (!exists) {
				StringBuilder sb = new StringBuilder("create ");
				// Same "cached" rule as in checkUserTable, keyed on the driver name.
				if (driver.indexOf("hsql") != -1
						|| driver.indexOf(".h2.") != -1) {
					sb.append(" cached ");
				}
				sb.append(" table ").append(def);
				stmt.executeUpdate(sb.toString());
				// mktable drives the single commit at the end of the method.
				mktable = true;
				// Defaults are inserted only when populate is true and AS_PROPERTIES was created
				// in this pass, so an existing properties table is never refilled. Each insert
				// goes through execStmt, so one failing insert is logged and the rest still run.
				if (populate && "AS_PROPERTIES".equals(tables[i][0])) {
					execStmt(stmt,"insert into AS_PROPERTIES values('GREY_TTL','*','7d')");
					execStmt(stmt,"insert into AS_PROPERTIES values('BLACK_TTL','*','30d')");
					execStmt(stmt,"insert into AS_PROPERTIES values('BLACK_MAIL_TTL','*','24h')");
					execStmt(stmt,"insert into AS_PROPERTIES values('POSTMASTER_MAIL_TTL','*','4d')");
					execStmt(stmt,"insert into AS_PROPERTIES values('RETRY_SEND_CAPTCHA','*','7')");
					execStmt(stmt,"insert into AS_PROPERTIES values('allow-user-notification','*','true')");
					execStmt(stmt,"insert into AS_PROPERTIES values('allow-user-register','*','false')");
					execStmt(stmt,"insert into AS_PROPERTIES values('postmaster','*','true')");
					execStmt(stmt,"insert into AS_PROPERTIES values('global-management','*','true')");
					// Four more defaults are added when
					// Sp4mwarsManager.getInstance().isEntrepriseEdition() returns true.
					if (Sp4mwarsManager.getInstance().isEntrepriseEdition()) {
						execStmt(stmt,"insert into AS_PROPERTIES values('use-db-register','*','false')");
						execStmt(stmt,"insert into AS_PROPERTIES values('disable-dynamic-user','*','true')");
						execStmt(stmt,"insert into AS_PROPERTIES values('black-hole-mailer-daemon','*','false')");
						execStmt(stmt,"insert into AS_PROPERTIES values('language-recognition','*','false')");
					}
					execStmt(stmt,"insert into AS_PROPERTIES values('ignore-mailer-daemon','*','false')");
					execStmt(stmt,"insert into AS_PROPERTIES values('send-registration-notification','*','true')");
					execStmt(stmt,"insert into AS_PROPERTIES values('sw-update','*','true')");
					execStmt(stmt,"insert into AS_PROPERTIES values('record-smtp','*','true')");
					execStmt(stmt,"insert into AS_PROPERTIES values('notification-delay','*','1h')");
					execStmt(stmt,"insert into AS_PROPERTIES values('lines','*','30')");
					execStmt(stmt,"insert into AS_PROPERTIES values('display-address','*','false')");
					execStmt(stmt,"insert into AS_PROPERTIES values('display-to','*','true')");
					execStmt(stmt,"insert into AS_PROPERTIES values('daily-report','*','default')");
				}
			} else {
				/*
				 * Check if the table is up to date
				 */
				if ("AS_USERS".equals(tables[i][0])) {
					// The scan stops at the first column named LAST_ERROR. If none is found, the
					// column is added without setting a value on existing rows.
					rs = dbmd.getColumns(null, null, "AS_USERS", null);
					boolean found = false;
					while (rs.next()) {
						String colName = rs.getString(4);
						if ("LAST_ERROR".equals(colName)) {
							found = true;
							break;
						}
					}
					if (!found) {
						stmt.executeUpdate("ALTER TABLE AS_USERS ADD COLUMN LAST_ERROR VARCHAR(200)");
					}
				} else if ("AS_REGISTRATION_MSG".equals(tables[i][0])) {
					rs = dbmd.getColumns(null, null, "AS_REGISTRATION_MSG", null);
					boolean found = false;
					while (rs.next()) {
						String colName = rs.getString(4);
						if ("MSG_LANG".equals(colName)) {
							found = true;
							break;
						}
					}
					if (!found) {
						// The new column is NOT NULL DEFAULT '', so existing rows get ''. The old
						// key is then dropped and rebuilt with MSG_LANG, letting the same
						// USER_NAME, TYPE and NAME repeat once per language.
						stmt.executeUpdate("ALTER TABLE AS_REGISTRATION_MSG ADD COLUMN MSG_LANG VARCHAR(32) DEFAULT '' NOT NULL BEFORE DATA");
						stmt.executeUpdate("ALTER TABLE AS_REGISTRATION_MSG DROP PRIMARY KEY");
						stmt.executeUpdate("ALTER TABLE AS_REGISTRATION_MSG ADD PRIMARY KEY (USER_NAME,TYPE,NAME,MSG_LANG)");
						// AS_PROPERTIES already exists by this point because it precedes this
						// table in the array. execStmt logs a duplicate-key failure instead of
						// throwing it.
						execStmt(stmt,"insert into AS_PROPERTIES values('send-registration-notification','*','true')");
					}
				}  else if ("AS_VACATION_MSG".equals(tables[i][0])) {
					rs = dbmd.getColumns(null, null, "AS_VACATION_MSG", null);
					boolean found = false;
					while (rs.next()) {
						String colName = rs.getString(4);
						if ("MSG_LANG".equals(colName)) {
							found = true;
							break;
						}
					}
					if (!found) {
						stmt.executeUpdate("ALTER TABLE AS_VACATION_MSG ADD COLUMN MSG_LANG VARCHAR(32) DEFAULT '' NOT NULL BEFORE TEXT");
						stmt.executeUpdate("ALTER TABLE AS_VACATION_MSG DROP PRIMARY KEY");
						stmt.executeUpdate("ALTER TABLE AS_VACATION_MSG ADD PRIMARY KEY (USER_NAME,MSG_LANG)");
					}
				} else if ("AS_SMTP_HISTORY".equals(tables[i][0])) {
					rs = dbmd.getColumns(null, null, "AS_SMTP_HISTORY", null);
					boolean found = false;
					while (rs.next()) {
						String colName = rs.getString(4);
						if ("TYPE".equals(colName)) {
							found = true;
							break;
						}
					}
					if (!found) {
						stmt.executeUpdate("ALTER TABLE AS_SMTP_HISTORY ADD COLUMN TYPE CHAR(1)");
						// Rows recorded before TYPE existed are tagged 'S'.
						stmt.executeUpdate("UPDATE AS_SMTP_HISTORY set TYPE='S'");
					}
				} else if ("AS_SENDER_ACCEPT".equals(tables[i][0])) {
					rs = dbmd.getColumns(null, null, "AS_SENDER_ACCEPT", null);
					boolean found = false;
					while (rs.next()) {
						String colName = rs.getString(4);
						if ("STATUS".equals(colName)) {
							found = true;
							break;
						}
					}
					if (!found) {
						stmt.executeUpdate("ALTER TABLE AS_SENDER_ACCEPT ADD COLUMN STATUS VARCHAR(2)");
						// Rows recorded before STATUS existed are marked 'OK'.
						stmt.executeUpdate("UPDATE AS_SENDER_ACCEPT set STATUS='OK'");
					}
				} else if ("AS_MAIL_REF".equals(tables[i][0])) {
					rs = dbmd.getColumns(null, null, "AS_MAIL_REF", null);
					boolean found = false;
					boolean foundName = false;
					while (rs.next()) {
						String colName = rs.getString(4);
						if ("DELETE_FLAG".equals(colName)) {
							found = true;
							break;
						} else if ("MAIL_NAME".equals(colName)) {
							// getString(7) is the JDBC COLUMN_SIZE field, read as text. Any
							// reported size other than "64" leaves foundName false, so the column
							// is widened.
							String cs = rs.getString(7);
							if ("64".equals(cs)) {
								foundName = true;
							}
						}
					}
					rs.close();

					if (!found) {
						stmt.executeUpdate("ALTER TABLE AS_MAIL_REF ADD COLUMN DELETE_FLAG CHAR(1)");
						stmt.executeUpdate("UPDATE AS_MAIL_REF set DELETE_FLAG='0'");
					}
					if (!foundName) {
						// The keyword depends on the product. A "mysql" product gets "ALTER TABLE
						// AS_MAIL_REF MODIFY COLUMN MAIL_NAME VARCHAR(64)", and others get "ALTER
						// TABLE AS_MAIL_REF ALTER COLUMN MAIL_NAME VARCHAR(64)".
						String cmd = "ALTER";
						if (prod.indexOf("mysql") != -1) {
							cmd = "MODIFY";
						}
						stmt.executeUpdate("ALTER TABLE AS_MAIL_REF " + cmd + " COLUMN MAIL_NAME VARCHAR(64)");
					}
				} else if ("AS_MAIL".equals(tables[i][0])) {
					rs = dbmd.getColumns(null, null, "AS_MAIL", null);
					boolean foundName = false;
					while (rs.next()) {
						String colName = rs.getString(4);
						if ("NAME".equals(colName)) {
							String cs = rs.getString(7);
							// Same size test as for AS_MAIL_REF: only a reported size of "64"
							// skips the widening of NAME.
							if ("64".equals(cs)) {
								foundName = true;
							}
						}
					}
					rs.close();
					if (!foundName) {
						String cmd = "ALTER";
						if (prod.indexOf("mysql") != -1) {
							cmd = "MODIFY";
						}
						stmt.executeUpdate("ALTER TABLE AS_MAIL " + cmd + " COLUMN NAME VARCHAR(64)");
					}
				} else if ("MAIL_USERS".equals(tables[i][0])) {
					rs = dbmd.getColumns(null, null, "MAIL_USERS", null);
					boolean found = false;
					while (rs.next()) {
						String colName = rs.getString(4);
						if ("FORWARD".equals(colName)) {
							String cs = rs.getString(7);
							// FORWARD is widened to 128 unless its reported COLUMN_SIZE is exactly
							// "128", using the same MODIFY/ALTER choice as above.
							if ("128".equals(cs)) {
								found = true;
							}
						}
					}
					rs.close();
					if (!found) {
						String cmd = "ALTER";
						if (prod.indexOf("mysql") != -1) {
							cmd = "MODIFY";
						}
						stmt.executeUpdate("ALTER TABLE MAIL_USERS " + cmd + " COLUMN FORWARD VARCHAR(128)");
					}
				}
			}
			rs.close();
		}
		// Creating each index is attempted on every run, and any SQLException is discarded. An
		// index that cannot be created, for example one already present, therefore does not abort
		// the check, and mktable is set only when creation succeeds.
		for (int i = 0; i < indexes.length; i++) {
			try {
				stmt.executeUpdate("create index " + indexes[i]);
				mktable = true;
			} catch (SQLException sqle) {
			}
		}
		stmt.close();
		// The commit happens only when a table or index was created and auto-commit is off. ALTER
		// and UPDATE steps on their own do not set mktable.
		if (mktable && conn.getAutoCommit() == false) {
			conn.commit();
		}
	}
	
	// Runs one update and catches any Exception, logging it with the statement text to swlog and
	// returning normally. It serves the inserts whose failure must not stop the schema check.
	private void execStmt(Statement stmt, String cmd) {
		try {
			stmt.executeUpdate(cmd);
		} catch (Exception e) {
			swlog.error("execute sql [" + cmd + "] : " + e.toString());
		}	
	}
	
}
