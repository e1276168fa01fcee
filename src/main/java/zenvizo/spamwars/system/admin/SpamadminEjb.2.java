package zenvizo.spamwars.system.admin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.ejb.SessionBean;
import zenvizo.server.Manager;
import zenvizo.spamwars.MailSystemTray;
import zenvizo.spamwars.RegistrationMail;
import zenvizo.spamwars.RestartJob;
import zenvizo.spamwars.SWCheckUpdate;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.mailserver.EmailAddress;
import zenvizo.spamwars.mailserver.smtp.SMTPRemoteSender;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;

/**
 * Manage client's commands
 *
 */

@ClassVersion(
		date = { "29/04/2008", "09/05/2008", "15/05/2008", "21/05/2008",
				"28/05/2008", "05/06/2008", "13/08/2008", "19/08/2008",
				"08/09/2008", "17/09/2008", "30/09/2008", "04/10/2008",
				"24/10/2008", "16/12/2008", "13/01/2009", "19/01/2009",
				"23/01/2009", "29/01/2009", "06/02/2009", "16/02/2009",
				"17/03/2009", "31/03/2009", "08/04/2009", "09/04/2009",
				"28/05/2009", "17/06/2009", "22/06/2009", "29/06/2009"},
		reason = { "POPManagement", "update management", "database management + add grey list in export",
				"sync files gzipped", "usePersonalGreetingMessage + serverConfig uses Introspector.getBeanInfo",
				"add language management", "add removeSenders + removeAllMails + checkSmtpServer",
				"white-list * rules sends pending mails + tryMessage uses proxy if needed",
				"limit personal edition to 2 mail account", "send-express + userMailRate",
				"check-admin-preferences + check-unicode-names + setSender (retry mode)",
				"remove from AS_MAIL_REF + AS_POP_UIDL when removing mail account",
				"fix bugs in multi-domain configuration", "synchronize-db",
				"fix bug when modifying user name : add changeAsUser() when setUser() + change userdir (remove @domain)",
				"add read-mailbox-from: in registerPopManagement", "bug fixed in getMail (from daily report)",
				"getSender() adds from: name in hexa", "getMails() search status in * rules",
				"getMails() search status in as_sender_accept rules",
				"fix bug removing user (delete MAIL_ACCOUNTS) + checkRules",
				"mail accounts checks license + add some checks on alias/user creation",
				"'smtp-send-usage' and 'smtp-proxy-send-usage' info added",
				"fix bug ps+rs not closed", "fix bug in checkRules() + getMails() handles plugin-rules",
				"debug option added in tryMessage", "fix bug in getMail : status is search in user's rule before '*' by 2 sql request",
				"fix bug in checkRules (set licensedUser to true for perso/pro version)" 
	 }
)

public class SpamadminEjb implements SessionBean
{
  private static Log log4j = LogFactory.getLog("Sp4mWars");
  private static Log swlog = LogFactory.getLog("smtp");

  Connection conn;
  
  RegistrationMail util;


	/**
	 * Maintenance commands
	 *
	 * @param name Name of the command to execute
	 * @param value Argument for the command
	 */
  public void setServerParameter(String name,String value)
  {
	  renameThread();

	  if ("debug".equals(name)) {
	    if (!"true".equals(value) && !"false".equals(value)) {
	      throw new IllegalArgumentException(name + ": " + value + " : illegal value");
	    }
	    boolean val = Boolean.parseBoolean(value);
	    boolean b = isTraceEnabled();
	    if (val != b) {
	      setTrace(val);
	    }
	    return;
	  }else if ("restore-db".equals(name)) {
	    File file = new File(value);
	    if (!file.exists()) {
	      throw new IllegalArgumentException(value + " : file not found");
	    }
	    try {
	      connect();

	      File out = File.createTempFile("backup","sql");
	      ZipUtility.Gunzip(file,out);
	      BufferedReader reader = new BufferedReader(new FileReader(out));
	      String line = null;
	      Statement stmt = conn.createStatement();
	      for (int i=0; i<RegistrationMail.getTables().length; i++) {
	        try {
	          line = "drop table " + RegistrationMail.getTables()[i][0];
	          stmt.execute(line);
	        } catch (SQLException e) {
	          swlog.error("sql [" + line + "] : " + e.getMessage());
	          log4j.error("sql [" + line + "] : " + e.toString());
	        }
	      }
	      try {
	        line = "drop table " + "SPAMWARS_UPDATE";
	        stmt.execute(line);
	      } catch (SQLException e) {
	        swlog.error("sql [" + line + "] : " + e.getMessage());
	        log4j.error("sql [" + line + "] : " + e.toString());
	      }

	      while ((line = reader.readLine()) != null) {
	        try {
	          stmt.execute(line);
	        } catch (SQLException e) {
	          if (line.startsWith("CREATE SCHEMA") || line.startsWith("CREATE USER") || line.startsWith("GRANT DBA")) {
	            continue;
	          }
	          if (line.length() > 100) {
	            line = line.substring(0, 100) + "[...]";
	          }
	          swlog.error("sql for [" + line + "] : " + e.getMessage());
	          log4j.error("sql for [" + line + "] : " + e.toString());
	        }
	      }
	      stmt.close();
	      swlog.warn("SpamWars database restored from backup file " + file.getName());
	    } catch (Exception e) {
	      swlog.error("database restore", e);
	      log4j.error("database restore", e);
	    } finally {
	      close();
	    }
	  }else if ("global-rules".equals(name)) {
	    try {
	      connect();

	      PreparedStatement ps1 = conn.prepareStatement(
	          "update AS_SENDER set TO_ADDR='*' " +
	          "where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?");
	      PreparedStatement ps2 = conn.prepareStatement(
	          "delete from  AS_SENDER where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?");

	      Statement stmt = conn.createStatement();
	      ResultSet rs = stmt.executeQuery("select FROM_ADDR,TO_ADDR,FROM_NAME"
	          + " from AS_SENDER"
	          + " where STATUS<>'KO'"
	          + " and TO_ADDR<>'*'");
	      while (rs.next()) {
	        String from = rs.getString(1);
	        String to = rs.getString(2);
	        String fname = rs.getString(3);
	        ps1.setString(1, from);
	        ps1.setString(2, to);
	        ps1.setString(3, fname);
	        try {
	          ps1.executeUpdate();
	        } catch (SQLException e) {
	          ps2.setString(1, from);
	          ps2.setString(2, to);
	          ps2.setString(3, fname);
	          try {
	            ps2.executeUpdate();
	            swlog.info("rules deleted (already exists in global rules): from=["
	                + from + "] to=[" + to + "] name=[" + fname + "] : "
	                + e.getMessage());
	          } catch (SQLException ignore) {}
	        }
	      }
	      rs.close();
	      stmt.close();
	      ps1.close();
	      ps2.close();
	    } catch (Exception e) {
	      swlog.error("global-rules change", e);
	      log4j.error("global-rules change", e);
	    } finally {
	      close();
	    }

	  }else if ("check-rules".equals(name)) {
	    try {
	      connect();

	      PreparedStatement ps = conn.prepareStatement("select FROM_ADDR,TO_ADDR,FROM_NAME from AS_SENDER where FROM_ADDR like ' %' or FROM_ADDR like '% '");
	      PreparedStatement ps2 = conn.prepareStatement("update AS_SENDER set FROM_ADDR=? where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?");
	      ResultSet rs = ps.executeQuery();
	      while (rs.next()) {
	        String from = rs.getString(1);
	        String to = rs.getString(2);
	        String toname = rs.getString(3);
	        try {
	          ps2.setString(1, from.trim());
	          ps2.setString(2, from);
	          ps2.setString(3, to);
	          ps2.setString(4, toname);
	          int ret = ps2.executeUpdate();
	          swlog.info("Rule updated [" + from + "," + to + "," + toname + "] (" + ret + ")");
	        } catch (SQLException ex) {
	          swlog.error("error while updating rule (" + from + "," + to + "," + toname + ") : " + ex.toString());
	        }
	      }
	      rs.close();
	      ps.close();
	      ps2.close();

	    } catch (Exception e) {
	      swlog.error("check-rules change", e);
	      log4j.error("check-rules change", e);
	    } finally {
	      close();
	    }

	  }else if ("check-global-white-list".equals(name)) {
	    try {
	      boolean execute = false;
	      if("true".equals(value)) {
	        execute = true;
	      }

	      checkGlobalWhiteList(execute);

	    } catch (Throwable t) {
	      log4j.error("", t);
	    }
	  }else if ("check-global-management".equals(name)) {
	    try {
	      connect();
	      Statement stmt = conn.createStatement();
	      stmt.execute("delete from AS_PROPERTIES where NAME='global-management' and USER_NAME <> '*'");
	      stmt.close();
	    } catch (Exception e) {
	      swlog.error("check-global-management", e);
	      log4j.error("check-global-management", e);
	    } finally {
	      close();
	    }
	  }else if ("process-update-download".equals(name)) {
	    try {
	      SWCheckUpdate checkUpdate = new SWCheckUpdate();
	      checkUpdate.setNotified(true);
	      if (checkUpdate.check()) {
	        checkUpdate.start();
	      } 
	    } catch (Exception e) {
	      swlog.error("check-global-management", e);
	      log4j.error("check-global-management", e);
	    } finally {
	      close();
	    }
	  }else if ("check-admin-preferences".equals(name)) {
	    try {
	      connect();

	      Statement stmt = conn.createStatement();
	      stmt.execute("delete from AS_PROPERTIES where NAME='BLACK_MAIL_TTL' and USER_NAME <> '*'");
	      stmt.execute("delete from AS_PROPERTIES where NAME='BLACK_TTL' and USER_NAME <> '*'");
	      stmt.execute("delete from AS_PROPERTIES where NAME='GREY_TTL' and USER_NAME <> '*'");
	      stmt.close();

	    } catch (Exception e) {
	      swlog.error("check-admin-preferences", e);
	      log4j.error("check-admin-preferences", e);
	    } finally {
	      close();
	    }

	  }else if ("check-unicode-names".equals(name)) {
	    try {
	      connect();

	      Statement stmt = conn.createStatement();
	      ResultSet rs = stmt.executeQuery("select FROM_ADDR,TO_ADDR,FROM_NAME from AS_SENDER where FROM_NAME<>''");
	      PreparedStatement ps = conn.prepareStatement("update AS_SENDER set FROM_NAME=? where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?");
	      while (rs.next()) {
	        String from = rs.getString(1);
	        String to = rs.getString(2);
	        String addrName = rs.getString(3);
	        String n = new String(addrName.getBytes());
	        ps.setString(1, n);
	        ps.setString(2, from);
	        ps.setString(3, to);
	        ps.setString(4, addrName);
	        ps.executeUpdate();
	      }
	      rs.close();
	      ps.close();
	      stmt.close();
	    } catch (Exception e) {
	      swlog.error("check-unicode-names", e);
	      log4j.error("check-unicode-names", e);
	    } finally {
	      close();
	    }
	  }else if ("check-sender-accept".equals(name)) {
	    try {
	      connect();

	      conn.createStatement();
	      PreparedStatement ps = conn.prepareStatement("update AS_SENDER_ACCEPT set STATUS='OK' where STATUS IS NULL");
	      ps.executeUpdate();
	      ps.close();
	    } catch (Exception e) {
	      swlog.error("check-sender-accept", e);
	      log4j.error("check-sender-accept", e);
	    } finally {
	      close();
	    }

	  }else if ("log-message".equals(name)) {
	    System.err.println(value);

	  }else if ("synchronize-db".equals(name)) {
	    File file = new File(value);
	    if (!file.exists()) {
	      throw new IllegalArgumentException(value + " : file not found");
	    }
      synchronizeDatabase(file);

	  }else if ("check-rules-2".equals(name)) {
	    try {
	      connect();

	      PreparedStatement ps = conn.prepareStatement("select FROM_ADDR,TO_ADDR,FROM_NAME from AS_SENDER where FROM_ADDR like '%,%'");
	      PreparedStatement ps2 = conn.prepareStatement("update AS_SENDER set TO_ADDR=? where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?");
	      ResultSet rs = ps.executeQuery();
	      int nb = 0;
	      while (rs.next()) {
	        String from = rs.getString(1);
	        String to = rs.getString(2);
	        String toname = rs.getString(3);
	        int comma = to.indexOf(',');
	        if (comma != -1) {
	          // keep only the part of To: before the first comma
	          String newTo = to.substring(0, comma).trim();
	          try {
	            ps2.setString(1, newTo);
	            ps2.setString(2, from);
	            ps2.setString(3, to);
	            ps2.setString(4, toname);
	            int ret = ps2.executeUpdate();
	            nb += ret;
              swlog.info("Rule updated [" + from + "," + to + "," + toname + "] (" + ret + ")");
	          } catch (SQLException ex) {
	            swlog.error("error while updating rule (" + from + "," + to + "," + toname + ") : " + ex.toString());
	          }
	        }
	      }
	      rs.close();
	      ps.close();
	      ps2.close();
	      if (nb != 0)
	        swlog.info(nb + " rules containing comma updated");

	      try {
	        ps = conn.prepareStatement("update AS_SENDER set TO_ADDR='*' where TO_ADDR=''");
	        int ret = ps.executeUpdate();
	        if (ret != 0)
	          swlog.info(ret + " empty To: rules updated");
	        ps.close();
	      } catch (SQLException ex) {
	        swlog.error("error while updating empty To: rules : " + ex.toString());
	      }
	    } catch (Exception e) {
	      swlog.error("check-rules change", e);
	      log4j.error("check-rules change", e);
	    } finally {
	      close();
	    }

	  }else if ("change-domain".equals(name)) {
	    try {
	      connect();

	      PreparedStatement ps = conn.prepareStatement("select REMAIL,USER_NAME from AS_USERS");
	      PreparedStatement ps2 = conn.prepareStatement("update AS_USERS set REMAIL=? where REMAIL=? and USER_NAME=?");
	      ResultSet rs = ps.executeQuery();
	      int nb = 0;
	      while (rs.next()) {
	        String email = rs.getString(1);
	        String username = rs.getString(2);
	        int at = email.indexOf('@');
	        if (at != -1) {
	          String newEmail = email.substring(0, at).trim() + "@" + value;
		        try {
              ps2.setString(1, newEmail);
              ps2.setString(2, email);
              ps2.setString(3, username);
              nb += ps2.executeUpdate();
		        } catch (SQLException ex) {
	            swlog.error("error while updating user (" + email + "," + username + ") : " + ex.getMessage());
		        }
	        }
	      }
	      rs.close();
	      ps.close();
	      ps2.close();
	      if (nb != 0)
	        swlog.info(nb + " users updated");
	    } catch (Exception e) {
	      swlog.error("change-domain change", e);
	      log4j.error("change-domain change", e);
	    } finally {
	      close();
	    }
  } else if("restart-spamwars-now".equals(name)) {
    if("true".equals(value)) {
      // shortly after startup, the restart is scheduled after a waiting period
      long duration = 300000; // 5 minutes
      long now = System.currentTimeMillis();
      if(now - Sp4mwarsManager.getInstance().getSpamwarsStartTime() < duration) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        swlog.info("can't restart SpamWars before " + sdf.format(new Date(Sp4mwarsManager.getInstance().getSpamwarsStartTime() + duration)));
        try {
          Scheduler scheduler = Manager.getInstance().getScheduler();
          JobDetail jbd = new JobDetail("sw-restart", "spamwars", RestartJob.class);
          scheduler.addJob(jbd,true);
         
          Date start = new Date(new Date().getTime() + duration);
          SimpleTrigger st = new SimpleTrigger("sw-restart","spamwars",start);
          st.setMisfireInstruction(0); // MISFIRE_INSTRUCTION_SMART_POLICY
          st.setJobName("sw-restart");
          st.setJobGroup("spamwars");
          scheduler.scheduleJob(st);
          swlog.warn("server will be restarted at " + st.getNextFireTime());
        }catch(Exception e) {
          swlog.error("can't setup Restart Job", e);
        }
      }else {
        swlog.warn("restarting SpamWars server now");
        System.err.println("SpamWars must be restarted.");
      }
    }
	  } else if ("licenseContent".equals(name)) {
	    try {
	      if (value == null) return;
		    value = value.trim();
		    if(value.length()!=0){
		      BufferedReader in = new BufferedReader(new StringReader(value));
		      StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
		      sb.append(File.separatorChar).append("classes");
		      sb.append(File.separatorChar).append("sn.properties");
		      File file = new File(sb.toString());
		      File bak = new File(file.getParentFile(),file.getName() + ".bak");
		      file.renameTo(bak);
		      PrintWriter out = new PrintWriter(file);
		      String line;
		      while((line=in.readLine())!=null){
		        out.println(line);
		      }
		      out.flush();
		      out.close();
		    }
	    }catch(Exception e){
	      swlog.error("licenseContent",e);
	      log4j.error("licenseContent",e);
	    }
		} else if ("regex-plugin-content".equals(name)) {
	    try {
	      if (value == null) return;
		    value = value.trim();
		    if(value.length()!=0){
          BufferedReader in = new BufferedReader(new StringReader(value));
          StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
          sb.append(File.separatorChar).append("conf");
          sb.append(File.separatorChar).append("regex-plugin.txt");
          File file = new File(sb.toString());
          if(file.exists()) {
            File bak = new File(file.getParentFile(),file.getName() + ".bak");
            file.renameTo(bak);
          }
          PrintWriter out = new PrintWriter(file);
          String line;
          while((line=in.readLine())!=null){
            out.println(line);
          }
          out.flush();
          out.close();
		    }
	    }catch(Exception e){
	      swlog.error("regex-plugin-content",e);
	      log4j.error("regex-plugin-content",e);
	    }
	  }else if ("setup-plugins".equals(name)) {
	    try {
	      connect();
	      PreparedStatement ps = conn.prepareStatement("select * from AS_PROPERTIES where NAME like 'rules_plugin=%' and VALUE=? and USER_NAME='*'");
        PreparedStatement del = conn.prepareStatement("delete from AS_PROPERTIES where NAME like 'rules_plugin=%' and VALUE=? and USER_NAME='*'");
	      PreparedStatement ins = conn.prepareStatement("insert into AS_PROPERTIES values (?,'*',?)");
        // each line: enabled flag \f property value \f rule plugin name
        //     1 : add the global plugin property if it doesn't exist
        //     0 : delete it if it exists

	      String[] rulesPlugin = StringUtility.toArray(value, "\n");
	      for(int i=0; i<rulesPlugin.length; i++){
	        String[] tab = StringUtility.toArray(rulesPlugin[i], "\f");
          ps.setString(1, tab[1]);
          ResultSet rs = ps.executeQuery();
	        if("0".equals(tab[0])){
	          if(rs.next()){
	            del.setString(1, tab[1]);
	            del.executeUpdate();
	          }
	        }else if("1".equals(tab[0])){
	          if(!rs.next()){
	            ins.setString(1, "rules_plugin=" + tab[2]);
	            ins.setString(2, tab[1]);
	            ins.executeUpdate();
	          }
	        }
	        rs.close();
	      }

	      ps.close();
	      del.close();
	      ins.close();
	    } catch (Throwable t) {
	      log4j.error("",t);
	    } finally {
	      close();
	    }
	  }else if ("tray-icon".equals(name)) {
	    try {
	      MailSystemTray mailSystemTray = new MailSystemTray(false, false);
	      mailSystemTray.setName("Mail-System-Tray");
	      mailSystemTray.start();
	    } catch (Throwable t) {
	      System.err.println("Error launching MailSystemTray:");
	      log4j.error("",t);
	    }
	  }else if ("try-smtp".equals(name)) {
      try {
        EmailAddress address = new EmailAddress(value);
        SMTPRemoteSender rs = new SMTPRemoteSender();
        Socket socket = rs.connect(address, true);
        socket.close();
        System.err.println("SMTPRemoteSender successfully connect to " + value);
      } catch (Throwable t) {
        System.err.println("Error sending with SMTPRemoteSender to " + value + " :");
        log4j.error("",t);
      }
	  }else {
	    throw new IllegalArgumentException(name + ": unrecognized attribute");
	  }
  }

	
}
