/*
 * Base for one-time database patches that are tracked in a SPAMWARS_UPDATE table. The constructor
 * obtains the jdbc/sp4mwars connection from Manager, creates the tracking table when it is
 * missing, and reads the RMI port, RMI credentials and HTTP port for subclasses. executeUpdate
 * walks the subclass's patch names by index, runs each one that has no row yet, and then records
 * its name with a timestamp. close releases the connection.
 */
package zenvizo.spamwars;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JrmpServerConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SpamwarsUpdate {

	protected static Log swlog = LogFactory.getLog("smtp");
	/**
	 * UPD_DATE holds the "yyyy/MM/dd HH:mm" text written by executeUpdate, and PATCH_NAME is the
	 * lookup key.
	 */
	private String SPAMWARS_UPDATE = "SPAMWARS_UPDATE (UPD_DATE VARCHAR(20),PATCH_NAME VARCHAR(64))";
	protected Connection conn;
	protected int rmiPort=1099;
	protected int httpPort=8080;
	protected String rmiUser;
	protected String rmiPassword;

	/**
	 * open the database connection, create the update table if missing
	 * and read the RMI and HTTP settings
	 */
	public SpamwarsUpdate() {
		try {
			conn = Manager.getInstance().getConnection("jdbc/sp4mwars");
			DatabaseMetaData dbmd=conn.getMetaData();
			ResultSet rs=dbmd.getTables(null,null,"SPAMWARS_UPDATE",null);
			boolean found=rs.next();
			rs.close();
			if (!found){
				Statement stmt = conn.createStatement();
				stmt.executeUpdate("create table "+SPAMWARS_UPDATE );
				stmt.close();
				// Committing only when auto-commit is off makes the new table persist under either
				// connection mode.
				if (!conn.getAutoCommit()) conn.commit();
			}
			JrmpServerConfig jrmp = Manager.getInstance().getZenvizoServer().getJrmpServerConfig();
			String s = ConfigProperty.getValue("portNumber",jrmp.getConfigProperty()).toString();
			rmiPort = Integer.parseInt(s);
			// RMI credentials come from the first member of the "system" group; when its plain
			// password is null, its encrypted password is decrypted.
			rmiUser = Manager.getInstance().getPrincipals().getGroup("system").getMember()[0];
			rmiPassword = Manager.getInstance().getPrincipals().getUser(rmiUser).getPassword();
			if (rmiPassword==null)
				rmiPassword = Manager.getInstance().getPrincipals().getUser(rmiUser).decrypt(
						Manager.getInstance().getPrincipals().getUser(rmiUser).getEncryptedPassword());
			httpPort = Sp4mwarsManager.getInstance().getHttpPort();
		} catch(Throwable t){
			swlog.error("SpamwarsUpdate", t);
		}
	}

	public void executeUpdate(){
		if ( getPatchSize()==0 ) return;
		if ( conn==null ) return;
		try {
			// A single timestamp is taken per run, so all patches applied in one call record the
			// same date.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			String date = sdf.format(new Date());
			PreparedStatement ps=conn.prepareStatement("select UPD_DATE from SPAMWARS_UPDATE where PATCH_NAME=?");
			PreparedStatement ps2=conn.prepareStatement("insert into SPAMWARS_UPDATE values(?,?)");
			for(int i=0; i<getPatchSize(); i++){
				try {
					String patch = getPatch(i);
					swlog.info("Checking Patch ["+patch+"]");
					ps.setString(1,patch);
					ResultSet rs = ps.executeQuery();
					// The row is inserted only after executePatch returns, so a patch that throws
					// stays unrecorded and is tried again on the next run.
					if (!rs.next()){
						executePatch(patch);
						ps2.setString(1,date);
						ps2.setString(2,patch);
						ps2.executeUpdate();
						if (!conn.getAutoCommit()) conn.commit();
						swlog.info("Patch ["+patch+"] applied at "+date);
					}
					else {
						String pdate=rs.getString(1);
						swlog.info("Patch ["+patch+"] already applied at "+pdate);
					}
					rs.close();
				} catch(Exception e){
					swlog.error("executeUpdate ["+getPatch(i)+"]",e);
				}
			}			
			ps.close();
			ps2.close();
		}
		catch (SQLException e){
			swlog.error("executeUpdate",e);			
		}
	}
	
	public void close(){
		try {

			conn.close();
		} catch(Exception e){}
	}
	
	/**
	 * getPatch is called with every index from 0 to getPatchSize()-1, and executePatch receives
	 * the name it returns.
	 */
	protected abstract int getPatchSize();
	protected abstract String getPatch(int n);
	protected abstract void executePatch(String update) throws Exception;
}
