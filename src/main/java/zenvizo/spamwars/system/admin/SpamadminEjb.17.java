package zenvizo.spamwars.system.admin;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import javax.ejb.SessionBean;
import zenvizo.jms.MailMessage;
import zenvizo.spamwars.MailUser;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.spamwars.system.antispam.Sp4mWarsEjb;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileComparator;
import zenvizo.util.FileUtility;
import zenvizo.util.ZipUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ClassVersion(date={"29/04/2008","09/05/2008","15/05/2008","21/05/2008","28/05/2008","05/06/2008","13/08/2008",
                    "19/08/2008","08/09/2008","17/09/2008","30/09/2008","04/10/2008","24/10/2008","16/12/2008",
                    "13/01/2009","19/01/2009","23/01/2009","29/01/2009","06/02/2009","16/02/2009","17/03/2009",
                    "31/03/2009","08/04/2009","09/04/2009","28/05/2009","17/06/2009","22/06/2009","29/06/2009"},

              reason={"POPManagement","update management","database management + add grey list in export",
                     "sync files gzipped","usePersonalGreetingMessage + serverConfig uses Introspector.getBeanInfo",
                     "add language management","add removeSenders + removeAllMails + checkSmtpServer",
                     "white-list * rules sends pending mails + tryMessage uses proxy if needed",
                     "limit personal edition to 2 mail account","send-express + userMailRate",
                     "check-admin-preferences + check-unicode-names + setSender (retry mode)",
                     "remove from AS_MAIL_REF + AS_POP_UIDL when removing mail account",
                     "fix bugs in multi-domain configuration","synchronize-db","fix bug when modifying user name : add changeAsUser() when setUser() + change userdir (remove @domain)",
                     "add read-mailbox-from: in registerPopManagement","bug fixed in getMail (from daily report)","getSender() adds from: name in hexa",
                     "getMails() search status in * rules","getMails() search status in as_sender_accept rules",
                     "fix bug removing user (delete MAIL_ACCOUNTS) + checkRules","mail accounts checks license + add some checks on alias/user creation",
                     "'smtp-send-usage' and 'smtp-proxy-send-usage' info added","fix bug ps+rs not closed","fix bug in checkRules() + getMails() handles plugin-rules",
                     "debug option added in tryMessage","fix bug in getMail : status is search in user's rule before '*' by 2 sql request","fix bug in checkRules (set licensedUser to true for perso/pro version)" })

public class SpamadminEjb implements SessionBean
{
   private static Log            log4j = LogFactory.getLog("Sp4mWars");
   private static Log            swlog = LogFactory.getLog("smtp");
   // connect() opens this connection and close() releases it. Every method here opens and closes
   // it within a single call.
   Connection conn;
   File quarantineDir;

   /**
    * Synchronize database from backup files.
    *
    * Backup files are read from the directory given by the 'db-backup-dir' property, or from zenvizo.home/DB_BACKUP.
    *
    * All files named as spamwars-dateOfBackup.sql.gz   with dateOfBackup has format 'HHMMSS-YYYYMMDD' or 'YYYYMMDD' are used.
    *
    * To synchronize database, all backups newer (date in file name) than 'ref' are restored as HSQLDB
    * sub-database in temporary directory: zenvizo.base/tmp/dir_backupFileName.
    * Pending mails and rules are added into local database (RFC822 files must already exist in quarantine).
    *
    * @param ref reference backup file
    */

   private void synchronizeDatabase(File ref)
   {
      try
      {
         long refTime = lastModified(ref);

         swlog.info("synchronize db from "+new java.util.Date(refTime).toString());

         String altDir = getProperty("db-backup-dir","*");
         File dir;
         // A non-null db-backup-dir property wins. Otherwise the directory is
         // zenvizo.home/DB_BACKUP.
         if (altDir!=null) dir = new File(altDir);
         else
         {
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
            sb.append(File.separatorChar).append("DB_BACKUP");
            dir = new File(sb.toString());
         }

         connect();

         // If dir does not exist, listFiles returns null and the sort throws. The outer catch then
         // logs the failure.
         File[] files = dir.listFiles();
         Arrays.sort(files,new FileComparator(3));

         int totalMails=0,totalRules=0;

         for (int i=0;i<files.length;i++)
         {
            // Files whose names do not parse get 0 from lastModified, so they are skipped whenever
            // refTime is not negative.
            if (lastModified(files[i])<=refTime) swlog.info("file "+files[i].getName()+" older than "+ref.getName()+" - ignored");
            else
            {
               StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
               sb.append(File.separatorChar).append("tmp");
               sb.append(File.separatorChar).append("dir_"+files[i].getName());

               File databaseDir = new File(sb.toString());
               databaseDir.mkdirs();

               swlog.info("process database "+databaseDir.getAbsolutePath());

               try
               {
                  File out = File.createTempFile("backup","sql");

                  ZipUtility.Gunzip(files[i],out);

                  BufferedReader reader = new BufferedReader(new FileReader(out));

                  String url = "jdbc:hsqldb:file:"+databaseDir.getAbsolutePath()+File.separator+"backup";
                  Connection cnx = DriverManager.getConnection(url,new Properties());

                  String line;

                  Statement stmt = cnx.createStatement();
                  while((line=reader.readLine())!=null)
                  {
                     // Each line of the gunzipped dump runs as one statement. A failing line is
                     // skipped so the rest of the restore still runs.
                     try { stmt.execute(line); } catch(SQLException sqle) { }
                  }
                  stmt.close();
                  // Restored rows are committed before they are queried and the database is shut
                  // down.
                  if (cnx.getAutoCommit()==false) cnx.commit();
                  int nbmails=0;
                  // CDATE is compared in epoch milliseconds against the time taken from the
                  // reference file name.
                  PreparedStatement ps = cnx.prepareStatement ("select * from AS_MAIL where CDATE > ?");
                  PreparedStatement ps1 = conn.prepareStatement("insert into AS_MAIL values(?,?,?,?,?,?)");

                  ps.setLong(1,refTime);
                  ResultSet rs = ps.executeQuery();
                  while(rs.next()==true)
                  {
                     String from     = rs.getString(1);
                     String userName = rs.getString(2);
                     String to       = rs.getString(3);
                     String mailName = rs.getString(4);
                     long   t        = rs.getLong(5);
                     byte[] buff     = rs.getBytes(6);

                     File maildir = new File(quarantineDir,userName);
                     File rfc822file = new File(maildir,mailName);
                     // A pending mail row is copied only when its RFC822 file already exists under
                     // quarantineDir/userName/mailName.
                     if (rfc822file.exists()==true)
                     {

                        ps1.setString(1,from);
                        ps1.setString(2,userName);
                        ps1.setString(3,to);
                        ps1.setString(4,mailName);
                        ps1.setLong(5,t);
                        ps1.setBytes(6,buff);

                        try
                        {
                           nbmails+=ps1.executeUpdate();
                           swlog.info("add pending mail "+mailName+" from "+from+" for user "+userName);
                        }
                        catch(SQLException sqle2) { swlog.error("failed to add pending mail "+mailName+" from "+from+" for user "+userName+" : "+sqle2.getMessage()); }
                     }
                     else
                     {
                        swlog.warn("pending mail "+mailName+" from "+from+" ignored for user "+userName+" : file not found");
                     }
                  }
                  rs.close();
                  ps.close();

                  // Only accepted (STATUS='OK') rules are copied.
                  ps=cnx.prepareStatement("select * from AS_SENDER where CDATE > ? and STATUS='OK'");
                  ps1=conn.prepareStatement("insert into AS_SENDER values(?,?,?,?,?,?,?,?,?,?,?)");
                  ps.setLong(1,refTime);
                  rs=ps.executeQuery();
                  int nbrules=0;
                  while(rs.next()==true)
                  {
                     int idx=1;
                     String from=rs.getString(idx++);
                     String to=rs.getString(idx++);
                     String name=rs.getString(idx++);
                     String usename=rs.getString(idx++);

                     ps1.setString(1,from);
                     ps1.setString(2,to);
                     ps1.setString(3,name);
                     ps1.setString(4,usename);
                     // idx is 5 here, so columns 5 to 11 are copied by position with the types
                     // shown. Both AS_SENDER tables must share this 11-column layout.
                     ps1.setLong(idx,rs.getLong(idx)); idx++;
                     ps1.setString(idx,rs.getString(idx)); idx++;
                     ps1.setString(idx,rs.getString(idx)); idx++;
                     ps1.setLong(idx,rs.getLong(idx)); idx++;
                     ps1.setString(idx,rs.getString(idx)); idx++;
                     ps1.setLong(idx,rs.getLong(idx)); idx++;
                     ps1.setLong(idx,rs.getLong(idx)); idx++;

                     try 
                     {
                        nbrules+=ps1.executeUpdate();
                        swlog.info("add rule from="+from+" to="+to+" name="+name+" use name: "+"1".equals(usename));
                     }
                     catch(SQLException sqle2) { }
                  }
                  rs.close();
                  ps.close();
                  ps1.close();

                  stmt = cnx.createStatement();
                  // SHUTDOWN closes the HSQLDB file database so its directory can be removed in
                  // the finally block below.
                  stmt.execute("SHUTDOWN");
                  stmt.close();
                  cnx.close();

                  totalMails+=nbmails;
                  totalRules+=nbrules;

                  swlog.info(nbmails+" record added in mail database");
                  swlog.info(nbrules+" record added in rules database");
               }
               catch(Exception ex) 
               { 
                  swlog.error("synchronize-database",ex);
                  log4j.error("synchronize-database",ex);
               }
               finally
               {
                  // The temporary sub-database directory is removed whether the restore succeeded
                  // or not.
                  FileUtility.RemoveDirectory(databaseDir);
                  swlog.info("database "+databaseDir.getAbsolutePath()+" processed");
               }
            }
         }
         swlog.warn("SpamWars database synchronized from backup file "+ref.getName()+" : "+totalMails+" pending mails added - "+totalRules+" white-listed rules added");
      }
      catch(Throwable t) 
      { 
         swlog.error("synchronize-database",t);
         log4j.error("synchronize-database",t);
      }
      finally
      {

         // Releases the shared connection opened by connect() above, on every exit path.
         close();
      }
   }

   /**
    * Try to find lastModified value of spamwars backup file (spamwars-TIME-DATE.sql.gz or spamwars-DATE.sql.gz)
    * @param f File
    * @return long
    */
   private long lastModified(File f)
   {
      // Only names of the form spamwars-HHMMSS-YYYYMMDD.sql.gz or spamwars-YYYYMMDD.sql.gz give a
      // time. Any other name, or an unparsable one, returns 0.
      if (f.getName().startsWith("spamwars-")==true && f.getName().endsWith(".sql.gz")==true)
      {
         String name = f.getName().substring("spamwars-".length());
         name = name.substring(0,name.length()-".sql.gz".length());

         swlog.info(f.getAbsolutePath()+" : name="+name);

         try 
         {
            // A dash in the stripped name selects the time-and-date format. The date is parsed in
            // the JVM default time zone, and a date-only name means midnight.
            if (name.indexOf('-')!=-1)
            {
               java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HHmmss-yyyyMMdd");
               return( sdf.parse(name).getTime() );
            }
            else
            {
               java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd");
               return( sdf.parse(name).getTime() );
            }
         }
         catch(Exception e) 
         {  
            swlog.error(f.getAbsolutePath()+": bad format",e);  
            return(0);
         }
      }
      else
      {
         swlog.info(f.getAbsolutePath()+": bad format");
      }
      return(0);
   }

   public String checkRules(String mailFrom,String mailTo,String subject,String headerName,String headerValue)
   {
      log4j.debug("checkRules("+mailFrom+","+mailTo+","+subject+","+headerName+","+headerValue+")");

      String ret=null;
      MailMessage mail = new MailMessage();
      mail.setFromAddress(mailFrom); 
      mail.setToAddress(mailTo);     

      if (subject!=null && subject.length()>0) 
      { 
         mail.setSubject(subject); 
         mail.addHeader("Subject",subject);
      }
      // A custom header is added only when its name is non-empty. Its value is passed as given,
      // even if null.
      if (headerName!=null && headerName.length()>0) mail.addHeader(headerName,headerValue);
      mail.setHeaders();

      MailUser mu = new MailUser();
      try
      {
       connect();

       // Any lookup error is swallowed, so it ends in the same "not found" reply as an unknown
       // address.
       PreparedStatement ps = conn.prepareStatement("select USER_NAME from AS_USERS where REMAIL=?");
       ps.setString(1,mailTo);
       ResultSet rs = ps.executeQuery();
       if (rs.next()==true) mu.setUser(rs.getString(1));
      }
       catch(Exception e) {}
      finally {close();}

      // When no AS_USERS row has this REMAIL, the method returns a message string rather than a
      // rule result.
      if (mu.getUser()==null) return(mailTo+": not user not found for this email address");

      String tocheck =  mu.getUser();
      // In gateway mode the licence is checked against the user name. Otherwise it is checked
      // against the recipient address.
      if (Sp4mwarsManager.getInstance().isGatewayMode()==false) tocheck=mailTo;

       // Personal and professional editions treat every user as licensed without a per-user check.
       if (Sp4mwarsManager.getInstance().isPersonalEdition()==true
       || Sp4mwarsManager.getInstance().isProfessionalEdition()==true) mu.setLicensed(true);
      else if (Sp4mwarsManager.getInstance().isLicensed(tocheck)==true) mu.setLicensed(true);

      mu.setRemail(mailTo);  

      Sp4mWarsEjb sw = new Sp4mWarsEjb();
      try
      {
         sw.init();
         ret = sw.processMessage(mail,mu);
      }
      catch(Exception e) { log4j.error("checkRules("+mailFrom+","+mailTo+")",e); }
      finally
      {
         // The processing connection is closed even when init or processMessage throws. Errors on
         // close are ignored.
         try { if (sw!=null) sw.closeConnection(); } catch(Exception e) {}
      }
      return(ret);
   }

   public String[] getProtectedEmailAddresses()
   {
      ArrayList<String> l = new ArrayList<String>();

      try
      {
       connect(); 

       PreparedStatement ps;
       // Gateway mode lists the addresses in AS_USERS. Otherwise it lists the configured mail
       // accounts.
       if (Sp4mwarsManager.getInstance().isGatewayMode()==true) ps = conn.prepareStatement("select distinct REMAIL from AS_USERS order by REMAIL");
       else ps = conn.prepareStatement("select distinct EMAIL from MAIL_ACCOUNTS order by EMAIL");
       ResultSet rs = ps.executeQuery();
       while(rs.next()==true) l.add(rs.getString(1));
       rs.close();
       ps.close();
      }
       catch(Exception e) {}
      finally {close();}

      // Any database error yields an empty or partial array, never null.
      return((String[])l.toArray(new String[l.size()]));
   }

   public int getGreyListedCount(String statusFilter,String fromFilter,String toFilter,String ipFilter)
   {
      boolean ellapsed=false;
      long now = System.currentTimeMillis();

      // ELLAPSED is not a stored status. It selects WAIT rows whose CDATE is older than now minus
      // the grey-listing timeout.
      if ("ELLAPSED".equals(statusFilter)) 
      {
         statusFilter="WAIT";
         ellapsed=true;
      }
      log4j.debug("getGreyListedCount: statusFilter="+statusFilter+" ellapsed="+ellapsed+" fromFilter="+fromFilter+" toFilter="+toFilter+" ipFilter="+ipFilter);

      int ret=0;
      try
      {
       connect();   

       StringBuilder sb = new StringBuilder("select count(*) from AS_SMTP_GREYLIST ");
       boolean where=false;
       int idx=1;
       if (statusFilter!=null && statusFilter.length()>0) 
       { 
          sb.append(where==true ? " and" : " where"); 
          sb.append(" STATUS=?"); 
          where=true; 
       }
       if (fromFilter!=null && fromFilter.length()>0) 
       { 
          sb.append(where==true ? " and" : " where"); 
          if ("-".equals(fromFilter)==true) sb.append(" MAIL_FROM=?"); 
          else sb.append(" MAIL_FROM like ?"); 
          where=true; 
       }
       if (toFilter!=null && toFilter.length()>0) 
       { 
          sb.append(where==true ? " and" : " where"); 
          sb.append(" RCPT_TO like ?"); 
          where=true; 
       }
       if (ipFilter!=null && ipFilter.length()>0) 
       { 
          sb.append(where==true ? " and" : " where"); 
          sb.append(" IP_ADDR=?"); 
          where=true; 
       }
       // A leading " and" is valid here because the ELLAPSED case always sets statusFilter to
       // WAIT, so the STATUS clause has already opened the WHERE.
       if (ellapsed==true) sb.append(" and CDATE < ?");

       log4j.debug("getGreyListedCount SQL=["+sb.toString()+"]");
   
       PreparedStatement ps = conn.prepareStatement(sb.toString());
       // Parameters must be bound in the same order and under the same conditions as the clauses
       // above, or the placeholders shift.
       if (statusFilter!=null && statusFilter.length()>0) ps.setString(idx++,statusFilter);
       if (fromFilter!=null && fromFilter.length()>0) 
       {
          // A filter of "-" matches an empty MAIL_FROM exactly. Any other value is a substring
          // match.
          if ("-".equals(fromFilter)==true) ps.setString(idx++,"");
          else ps.setString(idx++,"%"+fromFilter+"%");
       }
       if (toFilter!=null && toFilter.length()>0) ps.setString(idx++,"%"+toFilter+"%");
       if (ipFilter!=null && ipFilter.length()>0) ps.setString(idx++,ipFilter);
       if (ellapsed==true) 
       {
          ps.setLong(idx++,now-ConfigurationManager.getInstance().getGreyListingTimeoutInMillis());
       }

       ResultSet rs = ps.executeQuery();
       // Returns 0 both when nothing matches and when the query fails.
       if (rs.next()) ret=rs.getInt(1); 
       rs.close();
       ps.close();
      }
      catch(Exception e) 
      { 
         log4j.error("getGreyListedCount",e); 
      }
      finally
      {
         close();
      }
      return(ret);
   }


   public String[] getGreyListed(String statusFilter,String fromFilter,String toFilter,String ipFilter,int page,int linePerPage)
   {
      boolean ellapsed=false;
      long now = System.currentTimeMillis();

      if ("ELLAPSED".equals(statusFilter)) 
      {
         statusFilter="WAIT";
         ellapsed=true;
      }

      log4j.debug("getGreyListed: statusFilter="+statusFilter+" ellapsed="+ellapsed+" fromFilter="+fromFilter+" toFilter="+toFilter+" ipFilter="+ipFilter);

      try
      {
       ArrayList<String> list = new ArrayList<String>();
       connect();   

       String driver=conn.getMetaData().getDriverName().toLowerCase();

       StringBuilder sb = new StringBuilder("select");
       if (linePerPage>0 && driver.indexOf("hsql")!=-1) sb.append(" LIMIT ").append(page*linePerPage).append(" ").append(linePerPage);
       
       sb.append(" * from AS_SMTP_GREYLIST");

       boolean where=false;
       int idx=1;
       if (statusFilter!=null && statusFilter.length()>0) 
       { 
          sb.append(where==true ? " and" : " where"); 
          sb.append(" STATUS=?"); 
          where=true; 
       }
       if (fromFilter!=null && fromFilter.length()>0) 
       { 
          sb.append(where==true ? " and" : " where"); 
          if ("-".equals(fromFilter)==true) sb.append(" MAIL_FROM=?"); 
          else sb.append(" MAIL_FROM like ?"); 
          where=true; 
       }
       if (toFilter!=null && toFilter.length()>0) 
       { 
          sb.append(where==true ? " and" : " where"); 
          sb.append(" RCPT_TO like ?"); 
          where=true; 
       }
       if (ipFilter!=null && ipFilter.length()>0) 
       { 
          sb.append(where==true ? " and" : " where"); 
          sb.append(" IP_ADDR=?"); 
          where=true; 
       }
       // Same rule as the count query: ellapsed implies a STATUS clause, so " and" always follows
       // a WHERE.
       if (ellapsed==true) sb.append(" and CDATE < ?");

       sb.append(" order by CDATE DESC");

       if (linePerPage>0 && driver.indexOf("mysql")!=-1) sb.append(" LIMIT ").append(page*linePerPage).append(", ").append(linePerPage);
       
       log4j.debug("getGreyListed SQL=["+sb.toString()+"]");
   
       PreparedStatement ps = conn.prepareStatement(sb.toString());
       if (statusFilter!=null && statusFilter.length()>0) ps.setString(idx++,statusFilter);
       if (fromFilter!=null && fromFilter.length()>0) 
       {
          if ("-".equals(fromFilter)==true) ps.setString(idx++,"");
          else ps.setString(idx++,"%"+fromFilter+"%");
       }
       if (toFilter!=null && toFilter.length()>0) ps.setString(idx++,"%"+toFilter+"%");
       if (ipFilter!=null && ipFilter.length()>0) ps.setString(idx++,ipFilter);
       if (ellapsed==true) 
       {
          ps.setLong(idx++,now-ConfigurationManager.getInstance().getGreyListingTimeoutInMillis());
       }

       ResultSet rs = ps.executeQuery();
       while(rs.next()==true)
       {
          // Columns are read by position, so they assume the AS_SMTP_GREYLIST order IP, MAIL_FROM,
          // RCPT_TO, CDATE, STATUS.
          idx=1;
          String ip=rs.getString(idx++);
          String from=rs.getString(idx++);
          String to=rs.getString(idx++);
          long t=rs.getLong(idx++);
          String status=rs.getString(idx++);
          if ("WAIT".equals(status)==true)
          {
             // WAIT rows older than the timeout are reported as ELLAPSED even when no status
             // filter was given.
             if (t < now-ConfigurationManager.getInstance().getGreyListingTimeoutInMillis()) status="ELLAPSED";
          }
          // sb still holds the SQL text at this point, so each row needs a fresh builder.
          sb = new StringBuilder();// attention ne pas réutiliser
          // Fields are separated by form feed in the order ip, from, to, CDATE, status. Callers
          // split on \f.
          sb.append(ip).append("\f");
          sb.append(from).append("\f");
          sb.append(to).append("\f");
          sb.append(t).append("\f");
          sb.append(status);
          list.add(sb.toString());
       }
       rs.close();
       ps.close();

       // Returns null, not an empty array, both when there are no rows and when an error occurs.
       if (list.size()==0) return(null);
       else return((String[])list.toArray(new String[list.size()]));
      }
      catch(Exception e) 
      { 
         log4j.error("getGreyListed",e); 
      }
      finally
      {
         close();
      }
      return(null);
   }

}
