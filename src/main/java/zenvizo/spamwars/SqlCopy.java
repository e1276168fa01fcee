/*
 * Copies the rows of every table listed by AntispamUtil.getTables from a source database into a
 * destination database. The source is either a SqlLess connection built from "s:" arguments or an
 * in-memory HSQLDB filled by replaying an SQL script, optionally gzipped, named with -backup. The
 * destination comes from "d:" arguments. copy drops the destination tables, calls
 * checkTables(false), inserts the rows one at a time with type-based binding, and closes both
 * connections.
 */
package zenvizo.spamwars;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import zenvizo.tools.SqlLess;
import zenvizo.util.ZipUtility;

public class SqlCopy {
	Connection srcConn;
	Connection destConn;
	
	public static final void main(String[] args) throws Exception{
		ArrayList lsrc = new java.util.ArrayList();
		ArrayList ldest = new java.util.ArrayList();
		String backup = null;
		// "s:" and "d:" prefixes are stripped before the options are passed on, so "s:-u" reaches
		// the source SqlLess as "-u"; unrecognized arguments are ignored.
		for (int i = 0; i < args.length; i++) {
			if ("-backup".equals(args[i]) && i < args.length - 1) {
				backup = args[++i];
			} else if (args[i].startsWith("s:")) {
				lsrc.add(args[i].substring(2));
			} else if (args[i].startsWith("d:")) {
				ldest.add(args[i].substring(2));
			}
		}
		String srcArgs[] = (String[])(String[])lsrc.toArray(new String[lsrc.size()]);
		String destArgs[] = (String[])(String[])ldest.toArray(new String[ldest.size()]);
		SqlCopy copy = new SqlCopy();
		if (backup != null)
			copy.setSrcConn(copy.getConnectionFromBackup(backup));
		else {
			SqlLess sqlSrc = new SqlLess();
			sqlSrc.getOpts(srcArgs);
			sqlSrc.connect();
			copy.setSrcConn(sqlSrc.getConnection());
		}
		SqlLess sqlDest = new SqlLess();
		sqlDest.getOpts(destArgs);
		sqlDest.connect();
		copy.setDestConn(sqlDest.getConnection());
		copy.copy();
	}

	public  void copy() throws SQLException{
		try {
		Statement srcStmt = srcConn.createStatement();
		Statement destStmt = destConn.createStatement();
		
		// drop all tables
		for(int i=0; i<AntispamUtil.getTables().length; i++){
			String table = AntispamUtil.getTables()[i][0];
			try{
				destStmt.executeUpdate("drop table "+table);			
			} catch(Exception e) {}
		}
		// create all tables
		AntispamUtil util = new AntispamUtil(destConn);
		util.checkTables(false);

		for(int i=0; i<AntispamUtil.getTables().length; i++){
			String table = AntispamUtil.getTables()[i][0];
			System.err.println("-> select * from "+table);
			ResultSet rs = srcStmt.executeQuery("select * from "+table);
			ResultSetMetaData rsm = rs.getMetaData();
			// There is one placeholder per source column, so the destination table must have the
			// same column count and order; three columns give "values (?,?,?)".
			StringBuilder sb = new StringBuilder("insert into ");
			sb.append(table).append(" values (");
			for(int j=0; j<rsm.getColumnCount(); j++){
				if (j>0) sb.append(",");
				sb.append("?");
			}
			sb.append(")");
			System.err.println("<- "+sb.toString());
			PreparedStatement ps = destConn.prepareStatement(sb.toString());
			int line=0;
			while ( rs.next() ){
				line++;				
				for(int j=1; j<=rsm.getColumnCount(); j++){
					String type=rsm.getColumnTypeName(j);
					int length=rsm.getColumnDisplaySize(j);
					// Values are bound by column type name: NUMERIC as BigDecimal, LONGVARBINARY
					// as bytes, and anything else as a string cut to the display size, so a
					// 14-character value in a column of size 10 keeps its first 10 characters.
					if ( "NUMERIC".equals(type) ) {
						ps.setBigDecimal(j, rs.getBigDecimal(j));
					}
					else if ( "LONGVARBINARY".equals(type) ) {
						ps.setBytes(j, rs.getBytes(j));
					}
					else {
						String s=rs.getString(j);
						if(s!=null && s.length()>length) s = s.substring(0,length);
						ps.setString(j, s );
					}
				}
				// A rejected row is reported with its 1-based position, and copying continues with
				// the next row.
				try {
					ps.executeUpdate();
				}
				catch(SQLException e){
					System.err.println("error line "+line+" : "+e.getMessage());
				}
			}
		}
				
		// The source is closed before the commit; the finally block closes both connections again,
		// which JDBC treats as a no-op on a closed connection.
		srcConn.close();
		if (!destConn.getAutoCommit()) destConn.commit();
		destConn.close();
		} finally {
			srcConn.close();
			destConn.close();
		}
	}
	
	
	
	public void setSrcConn(String backup) throws Exception {
		setSrcConn(getConnectionFromBackup(backup));
	}
	public Connection getConnectionFromBackup(String fileName) throws Exception {
		Class.forName("org.hsqldb.jdbcDriver").newInstance();
		Connection conn=DriverManager.getConnection("jdbc:hsqldb:mem:memory");
		Statement stmt=conn.createStatement();
		File file = new File(fileName);
		if (!file.exists())
			throw new IllegalArgumentException(fileName + " : file not found");
		boolean gzippedFile=false;
		// A .gz file is first unpacked to a temporary file, which is deleted after replay and also
		// marked for deletion on exit.
		if (file.getName().endsWith(".gz")){
			gzippedFile=true;
			File out=File.createTempFile("backup","sql");
			out.deleteOnExit();
			ZipUtility.Gunzip(file,out);
			file=out;
		}
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line;
		// Each line runs as one statement, so the script must hold exactly one statement per line.
		while ( (line = reader.readLine()) !=null ){
			// drop the CACHED table option so tables are created in memory
			int pos=line.indexOf(" CACHED ");
			// For "CREATE CACHED TABLE T(A INT)", pos points at " CACHED ", and skipping its 8
			// characters yields "CREATE TABLE T(A INT)".
			if (pos!=-1) line=line.substring(0, pos)+" "+line.substring(pos+8);
			try {
				stmt.execute(line);  
			} catch(SQLException e) {
				// Errors on schema, user and DBA grant lines are skipped silently; other errors
				// are printed, and the replay continues.
				if (line.startsWith("CREATE SCHEMA") || line.startsWith("CREATE USER") || line.startsWith("GRANT DBA")) continue;
				System.err.println("SQL error in ["+line+"] : "+e.getMessage());
				e.printStackTrace();
			}
		}
		reader.close();
		stmt.close();
		if (gzippedFile) file.delete();
		return conn;
	}	
	
	public Connection getSrcConn() {
		return srcConn;
	}
	
	public void setSrcConn(Connection srcConn) {
		this.srcConn = srcConn;
	}
	
	public Connection getDestConn() {
		return destConn;
	}
	
	public void setDestConn(Connection destConn) {
		this.destConn = destConn;
	}
}
