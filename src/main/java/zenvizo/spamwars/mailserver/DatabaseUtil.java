/*
 * Stores and queries mail-server state through the inherited JDBC connection. It looks up users
 * for SMTP relay and POP/IMAP login, checks and reads stored passwords, black-lists addresses that
 * caused SMTP errors, and records outgoing mail so that its recipients become white-listed
 * senders. Public operations first call connect(), which fills the shared conn field, and then run
 * prepared statements against it. The retry overloads close and reconnect with force=true once
 * after an SQLException. recordOutputMail updates AS_SENDER rules, then forwards or delivers
 * quarantined mails of newly white-listed senders from the quarantine directory the constructors
 * create, and deletes them through removeMail.
 */
package zenvizo.spamwars.mailserver;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import zenvizo.jms.MailMessage;
import zenvizo.server.Manager;
import zenvizo.spamwars.AntispamUtil;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.mailserver.smtp.SMTPMessage;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.MailAccount;
import zenvizo.util.StringUtility;

@ClassVersion(date= {"29/08/2008","10/09/2008","24/10/2008","13/01/2009","20/02/2009","04/03/2009","09/04/2009"},
reason={"recordOutputMail checks for smtp unknow users",
		"recordOutputMail checks for existing rule in grey list or black-list with no '_' (timed-out)",
		"fix bugs in multi-domain configuration",
		"loadUserFromDataBase uses ConfigurationManager.getInstance().isLocalDomain(domain)",
		"fix bug in SQL request searching for rules not starting by a _ (char must be escaped) in recordOutputMail",
		"while-listed pending mail are now forwarded using recordOutputMail",
		"fix bug ps+rs not closed"
		})
public class DatabaseUtil extends AntispamUtil {
	// Set by the boolean constructor or by setSmtpUse; otherwise it keeps the Java default of
	// false.
	boolean smtpUse;
	// Points to "<mail directory>/quarantine". Each pending mail is a file at
	// quarantineDir/<user>/<mail name>, which recordOutputMail reads and removeMail deletes.
	File quarantineDir;
	
	public DatabaseUtil()  {
		// Builds the quarantine path from the configured mail directory and creates it with any
		// missing parents; mkdirs on a directory that already exists does no harm.
		StringBuilder sb=new StringBuilder(SMTPMessage.getConfigurationManager().getMailDirectory());
		sb.append(File.separatorChar).append("quarantine");
		quarantineDir=new File(sb.toString());
		quarantineDir.mkdirs();
	}
	
	/**
	 * Constructs a new DatabaseUtil object.
	 */
	public DatabaseUtil(boolean smtpUse)  {
		// Stores the flag first; the rest matches the no-argument constructor.
		setSmtpUse(smtpUse);
		StringBuilder sb=new StringBuilder(SMTPMessage.getConfigurationManager().getMailDirectory());
		sb.append(File.separatorChar).append("quarantine");
		quarantineDir=new File(sb.toString());
		quarantineDir.mkdirs();
	}
	
	/**
	 * Defines if smtp is used.
	 * @param b default is false
	 */
	public void setSmtpUse(boolean b) { smtpUse = b; }
	
    /**
     * Custom connect method
     * @throws SQLException if connection failed
     */
	public void connect() throws SQLException { 
		// A non-forced connect keeps an existing conn, so repeated calls reuse the same
		// connection.
		connect(false);
	}
	
    /**
     * Custom connect method
     * @param force  set it to true to get a real connection
     * @throws SQLException if connection failed
     */
	public void connect(boolean force) throws SQLException {
		// With useEjbConnection set, the method returns before the null check below, so conn is
		// left exactly as it is.
		if (useEjbConnection) return;
		// force always fetches a new connection by jndiName and replaces conn. Without force, a
		// connection is fetched only when conn is null and the standalone system property is
		// absent.
		if (force) conn=Manager.getInstance().getConnection(jndiName);
		else 
			if (conn==null && System.getProperty("zenvizo.connector.standalone")==null) 
					conn=Manager.getInstance().getConnection(jndiName);
		// Reached with conn null when the lookup returned nothing, or when the standalone property
		// stopped the lookup and no connection was set earlier.
		if (conn==null) throw new SQLException("JDBC resource "+jndiName+" not found");
	}
	
	 /**
	 * Custom close method
	 */
	public void close() {
	 // Delegates to AntispamUtil.close, which releases the shared connection.
	 super.close();
	}
	
	
	 /**
	 * Get a user description based on its name. used for smtp relay
	 * @param userName user name
	 * @param domain domain
	 * @return user if found, else null
	 */
	 public User loadUserFromDataBase(String userName,String domain){
		 // The relay lookup passes no password and the type "smtp" to the full overload.
		 return loadUserFromDataBase(userName,domain,null,"smtp");
	 }
	 
	 /**
	 * Get a user description based on its name. used for POP/IMAP authentification
	 * @param userName user name
	 * @param domain domain
	 * @return user if found, else null
	 */
	 public User loadUserFromDataBase(String userName,String domain,String password,String type){
		log4j.debug("LUFDB: userName="+userName+" domain="+domain);
		// A non-local domain returns null at once, without touching the database.
		if (!ConfigurationManager.getInstance().isLocalDomain(domain)){
			log4j.debug("domain "+domain+" is not local - user "+userName);
			return null;
		}
	 	User user=null;
	 	try {
	    	connect();
	      	
	    	// Looks up the bare user name in MAIL_USERS first. In personal or professional
	    	// editions a miss falls back to treating the name as a MAIL_ACCOUNTS account. Example:
	    	// account "bob" whose EMAIL is the REMAIL of AS_USERS user "alice" yields the
	    	// MAIL_USERS row of alice, built as alice@domain.
	    	PreparedStatement psuser=conn.prepareStatement("select USER_NAME,PASSWD,FORWARD,DELIVER_LOCAL from MAIL_USERS where USER_NAME=?");
	      	psuser.setString(1,userName);
	      	ResultSet rs=psuser.executeQuery();
	      	// lookup main SpamWars user
	      	if (rs.next()) { user=loadUserFromDataBase(rs,domain); rs.close(); }
	      	// lookup a personal edition user
	      	else 
		     if (Sp4mwarsManager.getInstance().isPersonalEdition()||Sp4mwarsManager.getInstance().isProfessionalEdition()) {
				rs.close();
				PreparedStatement ps=conn.prepareStatement("select AS_USERS.USER_NAME from AS_USERS,MAIL_ACCOUNTS where MAIL_ACCOUNTS.EMAIL=AS_USERS.REMAIL and MAIL_ACCOUNTS.USER_NAME=?");
				ps.setString(1,userName);
				rs=ps.executeQuery();
				if (rs.next()) {
					String personalUser=rs.getString(1);
					// Reuses psuser with the owner's name. The previous result set is closed
					// before it runs again.
					psuser.setString(1,personalUser);
					rs.close();
					rs=psuser.executeQuery();
					if (rs.next()) { 
						user=loadUserFromDataBase(rs,domain); 					
			   	   }
				}
				rs.close();
				ps.close();
		    }
	      	psuser.close();
	  	}
	    catch (SQLException e) {
			// Errors are logged and swallowed. The caller gets null, or the user if it was built
			// before the failure.
			swlog.error("SQL error in loadUserFromDataBase: "+e.toString());
		  	log4j.debug("loading user from dataBase",e);    
	    }
	    catch (Exception e) {
	    	  log4j.debug("loading user from dataBase",e);
	    	}
	  	finally { close(); }
	  	return user;
	  }
	 
	 // Expects a row already positioned by the caller, with USER_NAME, PASSWD, FORWARD and
	 // DELIVER_LOCAL in columns 1 to 4. Builds a User for the lowercased name at the given domain
	 // and sets at most one forward address. Example: FORWARD "x@y" with DELIVER_LOCAL "1" gives
	 // forward [x@y] plus local delivery. With an empty FORWARD no forward is set, and
	 // DELIVER_LOCAL "1" sets the both-delivery flag only if getForwardAddresses() returns
	 // non-null.
	 private User loadUserFromDataBase(ResultSet rs,String domain) throws Exception {
		String userName=rs.getString(1).toLowerCase();
		String pass=rs.getString(2);
		EmailAddress address=new EmailAddress(userName+"@"+domain);
		User user=new User(address);
		user.setPassword(pass);
		String forward=rs.getString(3);
		if (forward!=null && forward.length()>0) {
			  EmailAddress ea[]=new EmailAddress[1];
			  ea[0]=new EmailAddress(forward);
			  user.setForwardAddresses(ea);
		}
		 		  
		String dlocal=rs.getString(4);
		if ("1".equals(dlocal)) { if (user.getForwardAddresses()!=null) user.setDeliverBothLocalAndForward(true); }
		return user;
	 }
	 
	 /**
	 * Gets the first user found in data base. used for POP/IMAP authentification in local mode
	 * @return the user
	 */
	 public User loadUserFromDataBase(){
	 	return loadUserFromDataBase(false);
	 }
	 
	 /**
	 * Gets the first user found in data base. used for POP/IMAP authentification in local mode
	 * @param isretry true if this is a retry
	 * @return the user
	 */
	 public User loadUserFromDataBase(boolean isretry){
		 // Takes the first row the query returns, with no ORDER BY, and places it in the first
		 // configured domain.
		 User user=null;
	 	try {
	    	connect(isretry);
	    	PreparedStatement ps=conn.prepareStatement("select USER_NAME,PASSWD,FORWARD,DELIVER_LOCAL from MAIL_USERS");
	    	ResultSet rs=ps.executeQuery();
	    	if (rs.next()) user=loadUserFromDataBase(rs,Sp4mwarsManager.getInstance().getFirstDomain());
	    	rs.close();
	      	ps.close();
	    }
	    catch (SQLException e) { 
	    	// Only the retry logs the error. The first failure closes the connection and recurses
	    	// once with isretry=true, which forces a fresh connection; a second failure returns
	    	// null. The outer finally closes again after the retry returns.
	    	if (isretry) {
				swlog.error("SQL error in loadUserFromDataBase: "+e.toString());
				log4j.debug("SQL error",e);
				e.printStackTrace();
	    	}
	    	if (!isretry) { close(); return loadUserFromDataBase(true); }
	    }
	    catch (Exception ee) { log4j.debug("Error",ee); }
	  	finally { close(); }
	  	return user;
	 }
	 
	 
	    /**
	     * Returns the personnal EmailAddress associated to a POP(S)/IMAP(S) Account.
	     * @param username POP3 account User
	     * @return the address  
	     */
	 public synchronized EmailAddress getPersonnalEmailAddress(String username) {
			// Starts without a forced reconnect; the overload retries once on SQL failure.
			return getPersonnalEmailAddress(username, false);
	 }
	 
	
	    /**
	     * Returns the personnal EmailAddress associated to a POP3 Account.
	     * @param username POP3 account User
	     * @param isretry true if this is a retry
	     * @return the address  
	     */
	 public synchronized EmailAddress getPersonnalEmailAddress(String username,boolean isretry) {
	    	EmailAddress ea=null;
	    	try {
	    		connect(isretry);
	    		// Maps a mail account name to the AS_USERS user that owns its EMAIL.
	    		PreparedStatement ps=conn.prepareStatement("select AS_USERS.USER_NAME from AS_USERS,MAIL_ACCOUNTS where MAIL_ACCOUNTS.EMAIL=AS_USERS.REMAIL and MAIL_ACCOUNTS.USER_NAME=?");
	    		ps.setString(1,username);
	      		
	    		ResultSet rs=ps.executeQuery(); 
	    		if (rs.next()) {
	    			String personalUser=rs.getString(1);
	    			// The address combines the owner's user name with the first configured POP
	    			// domain. No row leaves the result null.
	    			ea=new EmailAddress(personalUser,ConfigurationManager.getInstance().getPopDomains()[0]);
	    		}
	    		
	    		rs.close();
	    		ps.close();
	    	}
	    	catch (SQLException e) {
	    		if (isretry) {
					swlog.error("SQL error in getPersonnalEmailAddress: "+e.toString());
					log4j.debug("SQL error",e);
					e.printStackTrace();
				}
	    		// The connection is closed here only after an SQL error. A single forced retry
	    		// follows, and the retry's result is returned.
	    		close();
	    		if (!isretry) return getPersonnalEmailAddress(username,true);
	    	 }
	    	return ea;
	 }
	 
	 
	  
	    /**
	     * Authenticate a POP3 user and its password against database
	     * @param username POP3(S) Account User
	     * @param password POP3(S) Account Password
	     * @return true if the password matches
	     */
	    public synchronized boolean authPersonalUser(String username,String password) {
	    	return authPersonalUser(username, password, false);
	    }
		
	    /**
	     * Authenticate a POP3 user and its password against database
	     * @param username POP3(S) Account User
	     * @param password POP3(S) Account Password
	     * @param isretry true if this is a retry
	     * @return true if the password matches
	     */
	    public synchronized boolean authPersonalUser(String username,String password,boolean isretry) {
	    	boolean ret=false;
	    	try {
	    		connect(isretry);
	    		// Compares the given password with the stored MAIL_ACCOUNTS password. It returns
	    		// false when there is no row, when decryption fails, or when the given password is
	    		// null, because the NullPointerException is caught by the inner handler.
	    		PreparedStatement ps=conn.prepareStatement("select PASSWD from MAIL_ACCOUNTS where USER_NAME=?");
	    		ps.setString(1,username);
	      		ResultSet rs=ps.executeQuery();
	      		if (rs.next()) {
	      			try {
		    			// The decrypted value carries a two-character prefix, which is removed
		    			// before the comparison.
		    			String p=Cipher.decrypt("WL",rs.getString(1)).substring(2);
		    			ret=password.equals(p); 
		    		} catch (Exception e) { log4j.debug("can't decrypt password",e); }
	      		}
		     	rs.close();
	      		ps.close();
	      		
	    	}
	    	catch (SQLException e) {
	    		if (isretry) {
					swlog.error("SQL error in authPersonalUser: "+e.toString());
					log4j.debug("SQL error",e);
					e.printStackTrace(); 
				}
	    		close();
	    		// After one failed attempt the method reconnects with force and tries again; a
	    		// second SQL failure returns false.
	    		if (!isretry) return authPersonalUser(username,password,true);
	    	 }
	    	return ret;
	    }
	   
	   /**
	    * Gets a user password from the database
	    * @param username  the username
	    * @return the password if found, null in other case
	    */
	  public synchronized String getPassword(String username) {
		  return getPassword(username, false);
	  }
	  
	   /**
	    * Gets a user password from the database
	    * @param username  the username
	    * @param isretry true if this is a retry
	    * @return the password if found, null in other case
	    */
	  public synchronized String getPassword(String username,boolean isretry) {
		  	log4j.debug("getPassword("+username+")");
	    	String ret=null;
	    	try {
	    		connect(isretry);
	    		PreparedStatement ps;
	    		ResultSet rs;
	    		// The table depends on the edition: MAIL_USERS in editions other than personal or
	    		// professional, MAIL_ACCOUNTS in those two.
	    		if (!Sp4mwarsManager.getInstance().isPersonalEdition()&&!Sp4mwarsManager.getInstance().isProfessionalEdition()) {
		    		ps=conn.prepareStatement("select PASSWD from MAIL_USERS where USER_NAME=?");
		    		ps.setString(1,username);
		    		rs=ps.executeQuery();
	    		}
	    		else {
		    		ps=conn.prepareStatement("select PASSWD from MAIL_ACCOUNTS where USER_NAME=?");
		    		ps.setString(1,username);
		    		rs=ps.executeQuery();
	    		}
	      		if (rs.next()) {
	      			String s=rs.getString(1);
	      			try {
		    			// Returns the decrypted password without its two-character prefix. A value
		    			// that cannot be decrypted leaves the result null, the same as a missing
		    			// row.
		    			ret=Cipher.decrypt("WL",s).substring(2);
	      			} catch (Exception e) { log4j.debug("can't decrypt password",e); }
	      		}
		     	rs.close();
	      		ps.close();
	    	}
	    	catch (SQLException e) {
	    		if (isretry) {
					swlog.error("SQL error in getPassword: "+e.toString());
					log4j.debug("SQL error",e);
					e.printStackTrace();
				}
	    		close();
	    		// One forced retry; a second failure returns null.
	    		if (!isretry) return getPassword(username,true);
	    		
	    	}
	    	return ret;
	    }
	  
	
	  /**
	    * Black-list mail addresses producing bad result (not exist, not allow relaying etc..)
	    * @param from   Who black-list
	    * @param rcpt   Address to black-list
	    * @param errorCode   error code
	    */
	  
	  public synchronized void blackListBadAddresses(String from,String rcpt,String errorCode) {
		  // Replaces every non-white-listed rule for rcpt with one global KO rule marked "_MD_".
		  // OK rules survive the delete. The from and errorCode values are used only in log text.
		  try {
		      connect();
		        // don't overwrite if already black-listed
		        PreparedStatement bl0=conn.prepareStatement("select FROM_ADDR from AS_SENDER where FROM_ADDR=? and TO_ADDR='*' and STATUS='KO' and CAPTCHA='_MD_'");
		        bl0.setString(1,rcpt);
		        ResultSet rs=bl0.executeQuery();
		        // An existing global "_MD_" KO rule for this address makes the call a no-op.
		        if (rs.next()) { rs.close(); if (log4j.isDebugEnabled()) log4j.debug("SMTP : from="+rcpt+" already black-listed"); return; }
		        rs.close(); bl0.close();
		        // Debug level 1 has bit 2 clear, so log() prints nothing for this call.
		        log(rcpt,"smtp","black-listed due to SMTP error : ["+errorCode+"]",1);
		        if (log4j.isDebugEnabled()) log4j.debug("SMTP : from="+rcpt+" black-listed due to SMTP error : ["+errorCode+"]");
		        swlog.info("SMTP : from="+rcpt+" black-listed due to SMTP error : ["+errorCode+"]");
		        long lastSent=0;
		  		// Keeps the LAST_SENT of the newest per-recipient rule (TO_ADDR other than '*') so
		  		// the new global rule carries it; with no such rule it stays 0.
		  		PreparedStatement bl1=conn.prepareStatement("select LAST_SENT from AS_SENDER where FROM_ADDR=? and TO_ADDR<>'*' order by CDATE desc");
		  		bl1.setString(1,rcpt);
		  		rs=bl1.executeQuery();
		  		if (rs.next()) { lastSent=rs.getLong(1); } // get last sent greylist rule
		  		rs.close();
		  		bl1.close();
		  		// delete all rules which are not white-listed
		       	PreparedStatement bl2=conn.prepareStatement("delete from AS_SENDER where FROM_ADDR=? and STATUS<>'OK'");
		    	bl2.setString(1,rcpt);
		    	int ret=bl2.executeUpdate();
		        if (ret>0) swlog.info("delete "+ret+" rules from="+rcpt+" status<>OK");
		        bl2.close();
		        // set black-list
		    	PreparedStatement bl3=conn.prepareStatement("insert into AS_SENDER (FROM_ADDR,TO_ADDR,STATUS,CAPTCHA,CDATE,NB_MAIL,LAST_SENT,FROM_NAME,USE_NAME) values(?,'*','KO','_MD_',?,1,?,'','0')");
		    	// The inserted FROM_ADDR is passed through StringUtility.truncate with 64. CDATE
		    	// is the current time in milliseconds.
		    	bl3.setString(1,StringUtility.truncate(rcpt,64));
		    	bl3.setLong(2,System.currentTimeMillis());
			  	bl3.setLong(3,lastSent);
			  	try {
				    ret=bl3.executeUpdate();
				    if (ret>0)	swlog.info(rcpt+" black-listed (false-address)");
			    } 
			  	catch(SQLException ignore) { }
			    bl3.close();  
		  }
	      catch (SQLException e) { log4j.debug("Error in blackListBadAddresses: ",e); }
	      finally { 
	    	  // Exceptions from close are swallowed so that they never leave this method.
	    	  try { close(); } catch(Exception ee) {}  
		  }
	 }
	   
	
	  
	  /**
	   * Logs a string to the error output when bit 2 of debugLevel is set.
	   * @param from  from address
	   * @param header message header
	   * @param mess message body
	   * @param debugLevel debug level flags
	   */
	  public void log(String from,String header,String mess,int debugLevel) {
		  // Prints only when bit 2 of debugLevel is set. Example: 3 (binary 11) prints, while 1
		  // and 4 print nothing. Null from or mess values are left out of the line.
		  if ((debugLevel&2)!=2) return;
		  System.err.print("==> SP4MWARS-SMTP:");
		  if (from!=null) System.err.print(" from="+from);
		  System.err.print(" "+header);
		  if (mess!=null) System.err.print(" "+mess);
		  System.err.println();
	  }
	  
	 
	 /**
	  * Records previous mail sent. Try to white-list. Recipients found in unknowUsers are skipped.
	  * @param message message
	  * @param unknowUsers unknow users indicator
	  * @param remote remote flag
	  */
	public synchronized void recordOutputMail(SMTPMessage message,HashMap<EmailAddress,String> unknowUsers,boolean remote) {
		
		// Mail from a mailer-daemon address is never recorded.
		if (isMailerDaemon(message.getFromAddress().getAddress())) return;
		
		// messages whose subject ends with -sw are not recorded, the suffix is removed
		if (message.getSubject()!=null && message.getSubject().endsWith("-sw")) {
			message.setSubject(message.getSubject().substring(0, message.getSubject().length()-3));
			return;
		}
		
		log4j.debug("recordOutputMail: from="+message.getFromAddress().toString().toLowerCase().trim()+" - uu="+unknowUsers);
		PreparedStatement checkAddr=null,changeWhiteList=null,addWhiteList=null;
		try {
			connect();
			// get user for which we have to white-list
		    String from=message.getFromAddress().toString().toLowerCase().trim();
		    ArrayList<String> targets=new ArrayList<String>();
		    PreparedStatement ps=conn.prepareStatement("select USER_NAME from AS_USERS where REMAIL=?");
			ps.setString(1,from);
		    ResultSet rs=ps.executeQuery();
		    if (!rs.next()) { 
		    	log4j.debug("recordOutputMail: no user found for address "+from);
		    	rs.close(); ps.close(); return;
		    }
		    String user=rs.getString(1);
		    rs.close(); ps.close();
		    // record-smtp "false" leaves targets empty. No rule is then written and no pending
		    // mail is forwarded, but the auto-reply reminder below still runs.
		    String p=getProperty("record-smtp",user,true);
		    // if record-smtp equal to false -> no recipient is white-listed
		    boolean globalManagement=false;
		    if (!"false".equals(p)) {
		    	if ("true".equals(getProperty("global-management",user,true))) {
		    		globalManagement=true;
		    	}
		    	
		    	// if global management mode then get all addresses for user
		    	if (globalManagement) { targets.add("*"); }
		    	// otherwise, add each personal email for this account
		    	else {
			    	PreparedStatement ps2=conn.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
				    ps2.setString(1, user);
				    rs=ps2.executeQuery();
				    while (rs.next()) {
				    	targets.add(rs.getString(1));
				    }
				    rs.close(); ps2.close();
		    	}
			}
		    
			long date=System.currentTimeMillis();
			List<EmailAddress> list=message.getToAddresses();
			log4j.debug("recordOutputMail: to-addr="+list);
			boolean aliveMail=false;
		
			// Matches rules in which the outgoing recipient is FROM_ADDR, scoped to the target or
			// to '*'. KO rules whose CAPTCHA starts with a literal '_' ('!' escapes the LIKE
			// wildcard), such as the "_MD_" black-list rules, are excluded and stay untouched.
			checkAddr=conn.prepareStatement("select FROM_NAME,TO_ADDR,STATUS,CAPTCHA from AS_SENDER where FROM_ADDR=? and (STATUS<>'KO' or (STATUS='KO' and CAPTCHA not like '!_%' escape '!') ) and (TO_ADDR=? or TO_ADDR='*')");
			changeWhiteList=conn.prepareStatement("update AS_SENDER set STATUS='OK',CAPTCHA='_SMTP_',CDATE=? where FROM_ADDR=? and FROM_NAME=? and TO_ADDR=?");
			addWhiteList=conn.prepareStatement("insert into AS_SENDER (FROM_ADDR,TO_ADDR,CDATE,STATUS,CAPTCHA,FROM_NAME,USE_NAME) values(?,?,?,'OK','_SMTP_','','0')");
			
			ArrayList<String[]> whiteListed=new ArrayList<String[]>();
			
			// for each user and address
			for (int j=0; j<targets.size(); j++) {
				for (int i=0; i<list.size(); i++) {
					// unknowUsers is keyed by EmailAddress; any recipient present in the map is
					// skipped.
					if (unknowUsers!=null && unknowUsers.get(list.get(i))!=null) continue;
					String to=list.get(i).toString();
					// This recipient is never recorded, and it suppresses the auto-reply reminder
					// for the whole message.
					if ("alive@monitor.example".equals(to)) { aliveMail=true; continue; }
					// look for an existing rule
					checkAddr.setString(1,to);
					checkAddr.setString(2,targets.get(j));
					rs=checkAddr.executeQuery();
					boolean found=false;
					while(rs.next()) {
						found=true;
						String name=rs.getString(1);
						String toAddr=rs.getString(2);
						String status=rs.getString(3);
						String captcha=rs.getString(4);
						log4j.debug("recordOutputMail: found rule from="+to+" to="+toAddr+" name='"+name+"' status="+status+" captcha="+captcha+" globalManagement="+globalManagement);
						// An OK rule needs no change but still counts as found, so no duplicate is
						// inserted.
						if ("OK".equals(status)) continue;
						// A non-OK rule is upgraded only when its scope fits the mode: '*' rules
						// in global mode, target-specific rules otherwise. Example: in global mode
						// a KO rule from r to '*' becomes OK with "_SMTP_" and the current CDATE,
						// and the pair (r, "*") is queued for pending-mail release.
						if ("*".equals(toAddr) && globalManagement) {
							try {
								changeWhiteList.setLong(1,date); changeWhiteList.setString(2,to); changeWhiteList.setString(3,name); changeWhiteList.setString(4,toAddr);
								changeWhiteList.executeUpdate();
								swlog.info("move address "+to+" in white-list for * using local SMTP");
								log4j.debug("move address "+to+" in white-list for * using local SMTP");
								String tab[]=new String[2]; tab[0]=to; tab[1]=toAddr;
								whiteListed.add(tab);
							}catch(SQLException sqle) { swlog.error("sql error-1: "+sqle.getMessage()); }
						}
						else if (targets.get(j).equals(toAddr) && !globalManagement) {
							try {
								if (changeWhiteList==null) changeWhiteList=conn.prepareStatement("update AS_SENDER set STATUS='OK',CAPTCHA='_SMTP_',CDATE=? where FROM_ADDR=? and FROM_NAME=? and TO_ADDR=?");
								changeWhiteList.setLong(1,date); changeWhiteList.setString(2,to); changeWhiteList.setString(3,name); changeWhiteList.setString(4,toAddr);
								changeWhiteList.executeUpdate();
								swlog.info("move address "+to+" in white-list for '"+toAddr+"' using local SMTP");
								log4j.debug("move address "+to+" in white-list for '"+toAddr+"' using local SMTP");
								String tab[]=new String[2]; tab[0]=to; tab[1]=toAddr;
								whiteListed.add(tab);
							}catch(SQLException sqle) { swlog.error("sql error-2: "+sqle.getMessage()); }
						}
						
					}
					
					rs.close();
					// add address if not exist
					if (!found) {
						addWhiteList.setString(1,to); addWhiteList.setString(2,targets.get(j)); addWhiteList.setLong(3,date);
						addWhiteList.executeUpdate();
						swlog.info("address "+to+" white-listed for "+targets.get(j)+" using local SMTP");
						log4j.debug("address "+to+" white-listed for "+targets.get(j)+" using local SMTP");
					}
				}
			}
			// forward then remove pending mails of white-listed senders
			for (int i=0; i<whiteListed.size(); i++) {
				String fromAddr0=whiteListed.get(i)[0];
				String toAddr0=whiteListed.get(i)[1];
				log4j.debug("fwd pending mail : fromAddr0="+fromAddr0+" toAddr0="+toAddr0);
				// For a '*' upgrade, pending mails from the sender to any recipient are taken;
				// otherwise only those to the same TO_ADDR. Each is joined with MAIL_USERS for the
				// owner's forwarding settings.
				if ("*".equals(toAddr0)) ps=conn.prepareStatement("select AS_MAIL.USER_NAME,AS_MAIL.NAME,MAIL_USERS.FORWARD,MAIL_USERS.DELIVER_LOCAL,AS_MAIL.TO_ADDR from AS_MAIL,MAIL_USERS where AS_MAIL.USER_NAME=MAIL_USERS.USER_NAME and AS_MAIL.FROM_ADDR=? ");
				else ps=conn.prepareStatement("select AS_MAIL.USER_NAME,AS_MAIL.NAME,MAIL_USERS.FORWARD,MAIL_USERS.DELIVER_LOCAL,AS_MAIL.TO_ADDR from AS_MAIL,MAIL_USERS where AS_MAIL.USER_NAME=MAIL_USERS.USER_NAME and AS_MAIL.FROM_ADDR=? and AS_MAIL.TO_ADDR=?");
				ps.setString(1, fromAddr0);
				if (!"*".equals(toAddr0)) ps.setString(2, toAddr0);
				rs=ps.executeQuery();
				PreparedStatement ps3=conn.prepareStatement("update AS_MAIL_REF set POP_REF=?,MAIL_NAME='' where USER_NAME=? and MAIL_NAME=?");
				while(rs.next()) {
					String user0=rs.getString(1);
					String mailName=rs.getString(2);
					String remoteAddress=rs.getString(3);
					// An empty FORWARD counts as none, and having no forward forces local
					// delivery. Example: FORWARD "" with DELIVER_LOCAL "0" gives remoteAddress
					// null and deliverLocal true.
					if (remoteAddress!=null && remoteAddress.length()==0) remoteAddress=null;
					boolean deliverLocal=("1".equals(rs.getString(4)));
					if (remoteAddress==null) deliverLocal=true;
					String toAddr=rs.getString(5);
					log4j.debug("-> fwd pending mail : user0="+user0+" mailName="+mailName+" toAddr="+toAddr+" deliverLocal="+deliverLocal);
					// Looks up the account of the pending mail's recipient address; it is used
					// only for the webmail reinjection after forwarding.
					MailAccount ma=getMailAccountInternal(toAddr);
					String mailTo=user0+"@"+Sp4mwarsManager.getInstance().getFirstDomain();
					File dir=new File(quarantineDir,user0); dir.mkdirs();
					File rfc822file=new File(dir,mailName);
					if (rfc822file.exists()) {
						MailMessage mm=null;
						// For local delivery, a new pop*.jmsg file is created in users/<user0>.
						// Its name goes into the AS_MAIL_REF row that referenced this mail, and
						// that row's MAIL_NAME is cleared. A failed update is only printed.
						if (deliverLocal) {
							File userDirectory=new File(SMTPMessage.getConfigurationManager().getMailDirectory()+File.separator+"users"+File.separator+user0);
							userDirectory.mkdirs();
							try {
								File popFile=File.createTempFile("pop",".jmsg",userDirectory);
								mm=new MailMessage(); mm.setPopFile(popFile);
								ps3.setString(1, popFile.getName()); ps3.setString(2, user0); ps3.setString(3,mailName);
								try{ ps3.executeUpdate(); } catch(Exception e) { e.printStackTrace(); }
							}
							catch(IOException e) { swlog.error("creating POP file",e); log4j.error("creating POP file",e); }
						}
						// forward to remote and set POP file
						try { forwardMail(rfc822file,from,deliverLocal?mailTo:null,remoteAddress,mm);
							swlog.info("pending mail "+rfc822file.getName()+" forwarded to user "+user0);
							log4j.debug("pending mail "+rfc822file.getName()+" forwarded to user "+user0);
						}
						catch(Exception e) {
							swlog.error("forwarding quarantined mail "+rfc822file.getAbsolutePath(),e);
							log4j.error("forwarding quarantined mail "+rfc822file.getAbsolutePath(),e);
							// A failed forward skips reinjection and removal, so the pending mail
							// stays quarantined.
							continue;
						}
						if (ma!=null && ma.isWebmailMode()) this.reInjectMail(rfc822file, from, ma.getEmail());
						// remove pending mail
						removeMail(user0,mailName);
					}
					else {
						swlog.info("pending mail "+rfc822file.getAbsolutePath()+" not found");
						log4j.debug("pending mail "+rfc822file.getAbsolutePath()+" not found");
					}
				}
				rs.close(); ps.close(); ps3.close();
			}
					
			// recall the sender that the automatic absence notification is enabled
			if (!aliveMail) {
				// The reminder goes to the sender's user name at getDomain() when that MAIL_USERS
				// row has AUTO_REPLY "1". It is written in French when the default locale language
				// is "fr" and in English otherwise.
				String userName=message.getFromAddress().getUsername();
				PreparedStatement checkAutoReply=conn.prepareStatement("select AUTO_REPLY from MAIL_USERS where USER_NAME=?");
				checkAutoReply.setString(1,userName);
				rs=checkAutoReply.executeQuery();
				if (rs.next()) {
					String ar=rs.getString(1);
					if ("1".equals(ar)) {
						try {
							MailMessage mm=new MailMessage();
							mm.setFromAddress("spamwars@"+getDomain());
							mm.setToAddress(userName+"@"+getDomain());
							String lang=Locale.getDefault().getLanguage().toLowerCase();
							if ("fr".equals(lang)) mm.setSubject("SpamWars : notification d'absence automatique");
							else mm.setSubject("SpamWars : automatic notification of absence");
							mm.setDate(new Date());
							StringBuilder sb=new StringBuilder();
							if ("fr".equals(lang)) {
								sb.append("Rappel : votre notification d'absence automatique est activ\u00e9e\n\n");
								sb.append("Pour la d\u00e9sactiver, rendez-vous sur l'administration de SpamWars.");
							}
							else { 
								sb.append("Warning : your automatic notification of absence is enabled\n\n");
								sb.append("To disable this, use SpamWars administration.");
							}
							mm.setText(sb.toString());
							File rfc822file=File.createTempFile("mail",".tmp");
							try {
								mm.writeTo(rfc822file);
								forwardMail(rfc822file,mm.getFromAddress(),userName+"@"+getDomain(),null);
							}
							finally { rfc822file.delete(); }
						}
						catch(Throwable t) { log4j.error("sending auto-reply recall",t); }
					}
				}
				rs.close(); checkAutoReply.close();
			}
		}
		catch (SQLException e) { log4j.error("recordOutputMail SQL error",e); }
		finally { closeStatement(checkAddr); closeStatement(changeWhiteList); closeStatement(addWhiteList); }
	}
	 
    private void removeMail(String user,String ename)
    {
      // Requires an open conn. The database row is deleted before the file, and any failure is
      // rethrown as a RuntimeException carrying only the message.
      log4j.debug("removeMail("+user+","+ename+")");
      try
      {
        PreparedStatement ps = conn.prepareStatement("delete from AS_MAIL where USER_NAME=? and NAME=?");
        ps.setString(1, user);
        ps.setString(2, ename);
        ps.executeUpdate();
        ps.close();
        File rfc822file = new File(new File(this.quarantineDir, user), ename);
        rfc822file.delete();
      }
      catch (Exception e)
      {
        log4j.error("removing pending mail " + ename, e);
        throw new RuntimeException(e.getMessage());
      }
    }

	// Null-tolerant and ignores close errors, so the finally block in recordOutputMail can call it
	// on statements that were never prepared.
	private void closeStatement(PreparedStatement ps) {
		if (ps==null) return;
		try { ps.close(); } catch(SQLException ignore) { }
	}

  private MailAccount getMailAccountInternal(String addr) throws SQLException {
		// Builds a MailAccount from the MAIL_ACCOUNTS row whose EMAIL equals addr, or returns null
		// when there is none.
		PreparedStatement ps = conn.prepareStatement("select USER_NAME,PASSWD,HOST,PORT,PROTO,MBOX,ACTIVE,UID,SECURE_CNX,LEAVE_ON_SERVER,TRACE_MODE,WM_MODE from MAIL_ACCOUNTS where EMAIL=?");
		ps.setString(1,addr);
		ResultSet rs=ps.executeQuery();
		if (rs.next()) {
			MailAccount ma=new MailAccount();
			ma.setEmail(addr);
			ma.setUser(rs.getString(1));
			String s=rs.getString(2);
			try {
				// The decrypted text is used, minus its first two characters, only when it starts
				// with the same two characters as the key argument. An
				// UnsupportedOperationException keeps the stored text as the password.
				String p=Cipher.decrypt("WL",s);
				if (p.startsWith("WL")) s=p.substring(2);
			} catch(UnsupportedOperationException uoe) { 
				// not encrypted status		
			}
			ma.setPassword(s);
			ma.setHost(rs.getString(3));
			// getInt yields 0 for SQL NULL, so the default port is kept unless a positive value is
			// stored.
			int p=rs.getInt(4);
			if (p>0) ma.setPort(p);
			s=rs.getString(5);
			if (s!=null) ma.setProto(s);
			s=rs.getString(6);
			if (s!=null) ma.setMbox(s);
			s=rs.getString(7);
			ma.setEnable("1".equals(s));
			ma.setUid(rs.getString(8));
			String sec=rs.getString(9);
			// SECURE_CNX "ssl" sets SSL, "aut" sets secured authentication, and "sau" sets both;
			// any other value sets neither.
			if ("ssl".equals(sec)) ma.setSsl(true);
			else if ("aut".equals(sec)) ma.setSecuredAuth(true);
			else if ("sau".equals(sec)) { ma.setSsl(true); ma.setSecuredAuth(true); }
			// These flags are true only for the stored string "1"; trace mode maps to debug level
			// 1, otherwise 0.
			ma.setLeaveMessagesOnServer("1".equals(rs.getString(10)));
			ma.setDebugLevel("1".equals(rs.getString(11))?1:0);
			ma.setWebmailMode("1".equals(rs.getString(12)));
			rs.close();
			ps.close();
			return ma;
		}
		rs.close();
		ps.close();
		return null;
	}

}
