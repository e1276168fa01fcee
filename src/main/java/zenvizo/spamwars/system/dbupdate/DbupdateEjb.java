/*
 * Runs the periodic maintenance jobs of the anti-spam mail server as a session bean driven by the
 * container's timer service. startAllServices registers one timer per job, with the job name as
 * the timer info, and ejbTimeout passes each firing to execute, which dispatches on that name. The
 * jobs black-list stale pending senders, purge quarantined mail and old files, prune rules and
 * database references, back up the database, check for updates and send daily reports. ejbCreate
 * must run first, because it looks up the data source and fills the domain, registration address,
 * debug flag and directory fields that the jobs share. start, stop and status reschedule, cancel
 * and inspect timers by name, and each job that touches the database borrows its own connection
 * from the data source.
 */
package zenvizo.spamwars.system.dbupdate;

import java.awt.HeadlessException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.ejb.TimerService;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import zenvizo.jms.MailMessage;
import zenvizo.server.Manager;
import zenvizo.server.TimerImpl;
import zenvizo.server.TimerServiceImpl;
import zenvizo.spamwars.AntispamUtil;
import zenvizo.spamwars.PopUpdate;
import zenvizo.spamwars.RegistrationMail;
import zenvizo.spamwars.ReportPlugin;
import zenvizo.spamwars.SWCheckUpdate;
import zenvizo.spamwars.SWResource;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.spamwars.mailserver.MailServer;
import zenvizo.spamwars.system.admin.Spamadmin;
import zenvizo.spamwars.system.admin.SpamadminHome;
import zenvizo.ui.util.ResourceLoader;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.Serialization;
import zenvizo.util.StringUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.quartz.CronExpression;
import org.quartz.CronTrigger;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

@ClassVersion(date={"13/05/2008","24/06/2008","13/08/2008","21/08/2008","01/09/2008",
		 "10/09/2008","18/09/2008","24/09/2008","01/09/2008",
		 "11/10/2008","24/10/2008","29/01/2009","24/03/2009",
		 "09/04/2009","22/04/2009","04/05/2009"},
   reason={"CHECK_UPDATE crom timer","change date format in cron status","'personal' format for dailyReport",
		   "MARK_SPAM checks for global-management rules",
		   "checkUpdate writes a updateStatus.dat file in infodata webadmin/directory",
		   "cleanup + log improved + buf fixed in removeBlackListedRules",
		   "delete old (POSTMASTER_MAIL_TTL) 'quarantine@domain' mails + db-backup-dir + db-backup-ttl",
		   "bug fix : removeBlackListedRules regression (rules was deleted when last-sent null or 0)",
		   "bug fix : database backup regression (was not saved)",
		   "bug fix : removeBlackListedRules use now CDATE AND LAST_SENT",
		   "fix bugs in multi-domain configuration + remove CHECK_POP_ACTIVITY is GatewayMode",
		   "fix bugs in deleteFiles ( @domain was remaining for users/quarantine dir)",
		   "greyListingOperations","fix bug ps+rs not closed",
		   "'log-timer-operation' property + restart SpamWars jobs",
		   "'daily-report-language' property"}
     )
public class DbupdateEjb
	implements SessionBean, TimedObject
{

	// Three log categories: general errors and debug traces go to log4j, job start lines and
	// totals go to swlog, and tlog takes the per-job detail lines only when hasTimerLog is set.
	static private Log log4j = LogFactory.getLog("Sp4mWars");
	static private Log swlog = LogFactory.getLog("smtp");
	static private Log tlog = LogFactory.getLog("Timer");
	
	// Set by the constructor when an appender named swtimer is attached to the MailServer log4j
	// logger. markSpam, removeMail and removeBlackListedRules then write their lines to tlog
	// instead of swlog.
	boolean hasTimerLog;
	
	// Naming context created in ejbCreate. personnalDailyReport replaces it with a fresh one
	// before it looks up the admin bean.
	InitialContext context;

    // Supplied by the container through setSessionContext. Every timer method reads the
    // TimerService from it, so none of them can run before that call.
    SessionContext sessionContext;
    
	// Looked up once in ejbCreate. Each job borrows a connection from it for one run and closes it
	// before returning.
	DataSource ds;
	
	// First domain from the manager. It is appended to user names to build local recipients such
	// as user@domain in both report senders.
	String domain;
	
	String registrationEmail;
	
	// sdf gives the day-only date used in plain report subjects and text. sdfDetail stamps the job
	// log lines and the summaries returned to execute.
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	SimpleDateFormat sdfDetail = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	// Paths with ${...} placeholders that deleteFiles expands through
	// StringUtility.parseSystemProperty. Plain files directly inside them that are older than one
	// day are deleted.
	String[] directories =   {"${zenvizo.base}${/}apps${/}SP4MWARS${/}webadmin${/}img",
	                          "${zenvizo.base}${/}apps${/}SP4MWARS${/}webregister${/}tmp",
							  "${zenvizo.base}${/}var${/}jeefsgw${/}sp4mwars_input${/}attachments"
	                          };
	
	// Platform line separator used in the text summaries that the jobs return. sendMailReport
	// declares its own local nl that hides this one.
	String nl = System.getProperty("line.separator");
	
	// userDir and quarantineDir are the users and quarantine subfolders of the registration mail
	// directory. attachmentDir is var/attachments under the base directory property. All three are
	// set in ejbCreate.
	File userDir, quarantineDir, attachmentDir;
	
	// True when the global admin-debug property parses to a number above zero, or after a
	// DELETE_FILES run with usr "debug". It is passed to AntispamUtil and also turns on the
	// console dump of plain report mails.
	boolean debug;
	
	// Lower bound for the CHECK_POP_ACTIVITY period: 5*60*1000 = 300000 ms, which is five minutes.
	public static final long MINIMUM_CHECK_POP_ACTIVITY_TIMEOUT= 5*60*1000L;
	
	// Product name shown in report subjects and bodies. The constructor replaces it with the
	// _SPAMWARS-NAME_ system property when that property is set.
	String spamwars = "SpamWars";

    public DbupdateEjb()
    {
    	if (System.getProperty("_SPAMWARS-NAME_") != null)
    		spamwars = System.getProperty("_SPAMWARS-NAME_");
    	try
		{
    		// Probes the MailServer logger for an appender named swtimer. Any exception while
    		// probing is ignored and leaves hasTimerLog false, so logging falls back to swlog.
    		Logger logger = Logger.getLogger(MailServer.class);
    		if (logger != null)
    		{
    			Enumeration en = logger.getAllAppenders();
    			while (en.hasMoreElements())
    			{
    				Appender appender = (Appender)en.nextElement();
    				if ("swtimer".equals(appender.getName()))
    				{
    					hasTimerLog = true;
    					break;
    				}
    			}
    		}
		}
		catch (Exception ignore)
		{
		}
    }

    // Container creation hook. It looks up the data source, reads start-up settings through
    // AntispamUtil and prepares the working directories. Naming and SQL failures become a
    // CreateException, so the bean cannot be created without a reachable database.
    public void ejbCreate() throws CreateException
    {
        Connection sqlConn = null;
        try
        {
            context = new InitialContext();
            // The JNDI name must be mapped in the bean's deployment environment. Every later job
            // depends on ds being set here.
            ds = (DataSource)context.lookup("java:comp/env/jdbc/database");
            sqlConn = ds.getConnection();
            AntispamUtil util = new AntispamUtil(sqlConn);
    		domain = Sp4mwarsManager.getInstance().getFirstDomain();
    		registrationEmail = util.getRegistrationEmailAddress();
    		util.checkTables();
    		try
    		{
    			// A missing or non-numeric admin-debug value throws and is ignored, which leaves
    			// debug false. For example, "2" gives true and "0" gives false.
    			String dbg = util.getProperty("admin-debug","*",false);
    			int debugLevel = Integer.parseInt(dbg);
    			debug = (debugLevel > 0);
    		}
    		catch (Exception ignore)
    		{
    		}
    		// Closing here releases the connection before the directory work starts. The finally
    		// block also closes it on the failure paths.
    		sqlConn.close();
    		StringBuilder sb = new StringBuilder(RegistrationMail.getMailDirectory());
    		sb.append(File.separatorChar).append("users");
    		userDir = new File(sb.toString());
    		sb = new StringBuilder(RegistrationMail.getMailDirectory());
    		sb.append(File.separatorChar).append("quarantine");
    		quarantineDir = new File(sb.toString());
    		// The quarantine and attachment trees are created if absent. userDir is not created
    		// here, so managePop may get no listing for a user folder and then treats that user's
    		// rows as missing.
    		quarantineDir.mkdirs();
    		sb = new StringBuilder(System.getProperty("zenvizo.base"));
    		sb.append(File.separatorChar).append("var");
    		sb.append(File.separatorChar).append("attachments");
    		attachmentDir = new File(sb.toString());
    		attachmentDir.mkdirs();
        }
        catch (NamingException e)
        {
            throw new CreateException(e.getMessage());
        }
        catch (SQLException e)
        {
            throw new CreateException(e.getMessage());
        }
        finally
        {
            try
            {
                if (sqlConn != null)
                    sqlConn.close();
            }
            catch (SQLException ignore)
            {
            }
        }
    }
    
	
	// Container callback for every timer expiry. When called with null, it collects the names of
	// the timers already registered so that startAllServices only adds the missing ones. Otherwise
	// the timer's info string is the job name passed to execute, and any Throwable is printed
	// instead of being rethrown, so a failing job does not propagate an error out of the timeout
	// callback.
	@SuppressWarnings("unchecked")
	public void ejbTimeout(Timer timer)
	{
		if (timer == null)
		{
			TimerService ts = sessionContext.getTimerService();
			Iterator<Timer> it = ts.getTimers().iterator();
			// Used as a set of job names, with the same string as both key and value. A name
			// present twice among the timers is stored once.
			HashMap<String,String> map = new HashMap<String,String>();
			while (it.hasNext())
			{
				Timer t = it.next();
				String info = (String)t.getInfo();
				map.put(info,info);
			}
			startAllServices(map);
		}
		else
		{
			try
			{
				execute((String)timer.getInfo());
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
	
	// Creates each standard job timer whose name is absent from map, so calling it again with the
	// current timers adds only the missing ones. Interval timers take an initial delay and a
	// period in ms: MARK_SPAM first fires after 30 s and then every 3600000 ms (one hour). Cron
	// jobs use the TimerServiceImpl overload that takes a cron expression, so the container's
	// TimerService must be that implementation or the cast fails.
	@SuppressWarnings("unchecked")
	private void startAllServices(HashMap<String,String> map)
	{
		TimerService ts = sessionContext.getTimerService();
		if (map.get("MARK_SPAM") == null)
			ts.createTimer(30000L,3600000L,"MARK_SPAM");
		if (map.get("REMOVE_MAIL") == null)
			ts.createTimer(60000L,3600000L,"REMOVE_MAIL");
		// Grey-list cleanup is scheduled only while grey-listing is enabled. It starts after 30 s
		// and then runs every 1800000 ms, which is half an hour.
		if (Sp4mwarsManager.getInstance().isGreyListingEnabled())
		{
		    if (map.get("SMTP_GREY_LISTING") == null)
			    ts.createTimer(30000L,1800000L,"SMTP_GREY_LISTING");
	    }
		// Starts after 90 s, after MARK_SPAM at 30 s and REMOVE_MAIL at 60 s, then runs hourly.
		if (map.get("REMOVE_OLD_BLACK_LISTED") == null)
			ts.createTimer(90000L,3600000L,"REMOVE_OLD_BLACK_LISTED");
		// daily_report tous les jours a  18h00
		if (map.get("DAILY_REPORT") == null)
			((TimerServiceImpl) ts).createTimer("0 0 18 * * ? *","DAILY_REPORT");
		// check_update tous les jours a 8h00 
		if (map.get("CHECK_UPDATE") == null)
			((TimerServiceImpl) ts).createTimer("0 0 8 * * ? *","CHECK_UPDATE");
		// delete_files toutes les heures
		if (map.get("DELETE_FILES") == null)
			((TimerServiceImpl) ts).createTimer("0 0 * * * ? *","DELETE_FILES");
		// backup db tous tous les soir a  23h00
		if (map.get("BACKUP_DB") == null)
			((TimerServiceImpl) ts).createTimer("0 0 23 * * ? *","BACKUP_DB");
		// check_licenses tous les jours a 0h30
		if (map.get("CHECK_LICENSES") == null)
			((TimerServiceImpl) ts).createTimer("0 30 0 * * ? *","CHECK_LICENSES");
		// statistiques tous les jours a 23h59
		if (map.get("STATS") == null)
			((TimerServiceImpl) ts).createTimer("0 59 23 * * ? *","STATS");
		// detele logs de SpamWars a  0h45
		if (map.get("DELETE_LOGS") == null)
			((TimerServiceImpl) ts).createTimer("0 45 0 * * ? *","DELETE_LOGS");
		
		if (map.get("CHECK_POP_ACTIVITY") == null)
		{
			// check_pop_activity : periode = 2 x polling timeout du gateway (minimum 5 minutes)
			// pas de timer en version entreprise ni en mode 'Gateway'
			if (!Sp4mwarsManager.getInstance().isEntrepriseEdition() && 
					!Sp4mwarsManager.getInstance().isGatewayMode())
			{
				// Default of 2 minutes (120000 ms). If the gateway lookup throws, this value is
				// used unchanged, because the five-minute clamp is only applied after a successful
				// read.
				long pollingTimeout = 2*60*1000;
				try
				{
					// Example: a polling timeout of 60000 ms doubles to 120000, which is below
					// 300000, so the period becomes five minutes. A timeout of 200000 doubles to
					// 400000 and is kept.
					pollingTimeout = 2*Manager.getInstance().getFsBroker().getAdminRem().getGatewayDefinition("SP4MWARS_READ").getPollingTimeout();
					if (pollingTimeout < MINIMUM_CHECK_POP_ACTIVITY_TIMEOUT)
						pollingTimeout = MINIMUM_CHECK_POP_ACTIVITY_TIMEOUT;
				}
				catch (Exception ignore)
				{
				}
				// The first check runs one minute after scheduling, then once per computed period.
				ts.createTimer(1*60*1000,pollingTimeout,"CHECK_POP_ACTIVITY");
			}
		}
		// si la version entreprise devient soudainement en mode Gateway
		// annuler le timer
		else	if (Sp4mwarsManager.getInstance().isEntrepriseEdition() &&
				Sp4mwarsManager.getInstance().isGatewayMode())
		{
			stop("CHECK_POP_ACTIVITY");
		}
		
		// RESTART_SPAMWARS_EVERY_NIGHT set to "true" takes precedence. The cron property is only
		// read when that flag is anything else or absent.
		if ("true".equals(System.getProperty("RESTART_SPAMWARS_EVERY_NIGHT")))
		{
			if (map.get("RESTART_SPAMWARS") == null)
				// Restart SpamWars every night at 2:00 AM
				((TimerServiceImpl) ts).createTimer("0 0 2 * * ? *","RESTART_SPAMWARS");
		}
		else if (System.getProperty("RESTART_SPAMWARS_CRON_EXPRESSION") != null)
		{
			if (map.get("RESTART_SPAMWARS") == null)
			{
				try
				{
					String cron = System.getProperty("RESTART_SPAMWARS_CRON_EXPRESSION");
					// Building a CronExpression parses the property and throws on a malformed
					// value. A bad value is therefore logged and no restart timer is created,
					// while the timers above stay in place.
					new CronExpression(cron);
					((TimerServiceImpl) ts).createTimer(cron,"RESTART_SPAMWARS");
				}
				catch (Exception e)
				{
					e.printStackTrace();
					log4j.error("setting up RESTART_SPAMWARS_CRON_EXPRESSION",e);
				}
			}
		}
	}

    // No per-instance resources need releasing or restoring here, because connections are borrowed
    // and closed within each job.
    public void ejbActivate()
    {
    }
    public void ejbPassivate()
    {
    }
    public void ejbRemove()
    {
    }

    public void setSessionContext(SessionContext sc)
    {
        this.sessionContext = sc;
    }

    // Timer entry point. It runs a job for all users and with no parameter override.
    public void execute(String operation)
    {
    	execute(operation,null,null);
    }

    // Dispatches one job by name. usr limits the per-user jobs to that user, and param overrides a
    // setting such as a TTL, a report type or a backup file tag. A name with no branch below only
    // produces the final debug timing line. The thread is renamed Timer and set to the lowest
    // priority, and failures of those two calls are ignored.
    public void execute(String operation,String usr,String param)
    {
    	try
    	{
    		Thread.currentThread().setName("Timer");
    	}
    	catch (Throwable t)
    	{	
    	}
    	try
    	{
    		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    	}
    	catch (Throwable t)
    	{	
    	}
      	// ne pas spammer les logs avec CHECK_POP_ACTIVITY
    	if (!"CHECK_POP_ACTIVITY".equals(operation))
        	swlog.info("executing "+operation+" job"+(usr!= null ? " for user '"+usr+"'" : "")+
        			(param != null ? " with param '"+param+"'" : ""));
       	// si la version entreprise est en mode 'Gateway' rien ne doit etre fait
       	else if (Sp4mwarsManager.getInstance().isEntrepriseEdition() && 
       			Sp4mwarsManager.getInstance().isGatewayMode())
       	{
               stop("CHECK_POP_ACTIVITY");
               return;
       	}
   		// t0 is the reference time for the elapsed-time log and for the DELETE_LOGS and JFB age
   		// cut-offs.
   		long t0 = System.currentTimeMillis();
   		String msg = "";
   		Connection sqlConn = null;
   			// Exactly one branch runs. Branches that return no text leave msg empty, and the
   			// timing line below still reports them.
   			if ("MARK_SPAM".equals(operation))
   				msg = markSpam(usr,param);
   			else if ("REMOVE_MAIL".equals(operation))
   				msg = removeMail(usr,param);
   			else if ("SMTP_GREY_LISTING".equals(operation))
   				greyListingOperations();
   			else if ("CHECK_UPDATE".equals(operation))
   				update(usr,param);
   			else if ("DAILY_REPORT".equals(operation))
   			{
   				// Outside the enterprise edition, DAILY_REPORT is re-dispatched as
   				// PERSONAL_DAILY_REPORT, which writes its own start and timing lines. The return
   				// skips the outer timing line so the job is not timed twice.
   				if (!Sp4mwarsManager.getInstance().isEntrepriseEdition())
   				{
   					execute("PERSONAL_DAILY_REPORT",usr,param);
   					return;
   				}
   				else
   					dailyReport(usr,param);
   			}
   			else if ("PERSONAL_DAILY_REPORT".equals(operation))
   			{
   				// With a user, only that user's report is built. Otherwise every MAIL_USERS row
   				// gets one, and param is replaced by that user's own daily-report value, or by
   				// null when the user has none.
   				if (usr != null)
   					personnalDailyReport(usr,param);
   				else
   				{
   					try
   					{
   			            sqlConn = ds.getConnection();
   			            PreparedStatement ps = sqlConn.prepareStatement("select USER_NAME from MAIL_USERS");
   			            PreparedStatement ps2 = sqlConn.prepareStatement("select VALUE from AS_PROPERTIES where NAME='daily-report' and USER_NAME=?");
   			            ResultSet rs = ps.executeQuery();
   			            while (rs.next())
   			            {
   			            	String user = rs.getString(1);
   			            	ps2.setString(1,user);
   			            	ResultSet rs2 = ps2.executeQuery();
   			            	if (rs2.next())
   			            		param = rs2.getString(1);
   			            	else
   			            		param = null;
   			        		// This overload opens a separate connection per user, so the outer
   			        		// sqlConn only serves the two lookups.
   			        		personnalDailyReport(user,param);
   			            }
   			            rs.close();
   			            ps.close();
   			            ps2.close();
   					}
   					catch (Exception ex)
   					{
   						log4j.error("",ex);
   					}
   					finally
   					{
   			            try
   			            {
   			                if (sqlConn != null)
   			                {
   			                    // Commits only when the pool hands out connections with
   			                    // auto-commit off. Otherwise the statements were already committed
   			                    // as they ran.
   			                    if (sqlConn.getAutoCommit() == false)
   			                    	sqlConn.commit();
   			                    sqlConn.close();
   			                }
   			            }
   			            catch (Exception e)
   			            {
   			            }
   					}
   				}
   			}
   			else if ("DELETE_FILES".equals(operation))
   				msg = deleteFiles(usr,param);
   			else if ("MANAGE_POP".equals(operation))
   				msg = managePop(usr,param);
   			else if ("REMOVE_OLD_BLACK_LISTED".equals(operation))
   				msg = removeBlackListedRules(usr,param);
   			else if ("BACKUP_DB".equals(operation))
   				msg = backupDatabase(usr,param);	
   			else if ("CHECK_LICENSES".equals(operation))
   			{
   				try
   				{
   					Sp4mwarsManager.getInstance().checkLicenses();
   				}
   				catch (Exception ex)
   				{
   					log4j.error("",ex);
   				}
   			}
   			else if ("STATS".equals(operation))
   			{
   				try
   				{
   					Sp4mwarsManager.getInstance().resetStats();
   				}
   				catch (Exception ex)
   				{
   					log4j.error("",ex);
   				}
   			}
   			else if ("DELETE_LOGS".equals(operation))
   			{
   				try
   				{
   		            sqlConn = ds.getConnection();
   		            // Default log retention is 30 days (2592000000 ms). A LOGS_TTL property parsed
   		            // by DateUtil.getDuration overrides it, and a value that parses to 0 falls
   		            // back to 30 days.
   		            long periode = 30*86400000L;
   		            PreparedStatement ps = sqlConn.prepareStatement("select VALUE from AS_PROPERTIES where USER_NAME='*' and NAME='LOGS_TTL'");
   		            ResultSet rs = ps.executeQuery();
   		            String ttl = null;
   		            if (rs.next())
   		            {
   		                String x = rs.getString(1);
   		                periode = DateUtil.getDuration(x);
   		                if (periode == 0)
   		                	periode  = 30*86400000L;
   		            }
   		            rs.close();
   		            ps.close();
   		            // Files last modified before t0 minus the retention are deleted. Only plain
   		            // files whose names start with spamwars.log. are candidates, so a file named
   		            // exactly spamwars.log does not match the prefix.
   		            long date = t0 - periode;
   					StringBuilder sb = new StringBuilder(ConfigurationManager.getInstance().getMailDirectory());
   					sb.append(File.separatorChar).append("logs");
     				File pd = new File(sb.toString());
     				File[] list = pd.listFiles();
     				int nb = 0;
     				for (int ii=0; list != null && ii < list.length;ii++)
     				{
     					if (list[ii].isFile() && list[ii].getName().startsWith("spamwars.log.") && list[ii].lastModified() < date)
     						if (list[ii].delete())
     							nb++;
     				}
     				if (nb > 0)
     					swlog.info(nb+" log files deleted");
   				}
   				catch (Exception ex)
   				{
   					log4j.error("",ex);
   				}
   				finally
   				{
   					try
   					{
   						if (sqlConn != null)
   							sqlConn.close();
   					}
   					catch (Exception ignore)
   					{
   					}
   				}
   			}
   			else if ("GC".equals(operation))
   			{
   				try
   				{
   					System.err.println("Running garbage collector...");
   					System.runFinalization();
   					System.gc();
   					System.err.println("garbage collection done.");
   				}
   				catch (Exception ex)
   				{
   					log4j.error("",ex);
   				}
   			}
   			else if ("JFB".equals(operation))
   			{
   				System.gc();
   				// Removes "out*.jfb" files under zenvizo.home/tmp. The default age is 60 s; a
   				// numeric usr gives the age in seconds, so "300" removes files older than 5
   				// minutes. A non-numeric usr keeps 60 s.
   				long date = t0 - 60000;
   				if (usr != null)
   				{
   					try
   					{
   						// A negative number moves the cut-off after t0, which makes every matching
   						// file old enough to delete.
   						long x = Long.parseLong(usr);
   						date = t0 - 1000*x;
   					}
   					catch (Exception ex)
   					{
   					}
   				}
   				StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
   				sb.append(File.separatorChar).append("tmp");
    			File dir = new File(sb.toString());
				File[] files = dir.listFiles();
				for (int i=0; files != null && i < files.length; i++)
				{
					// Unlike the temp-file pass in deleteFiles, only out*.jfb files are matched
					// here. A failed delete is printed to stderr and nothing is counted.
					if (files[i].lastModified() < date && files[i].getName().startsWith("out") && files[i].getName().endsWith(".jfb"))
					{
						boolean ret = files[i].delete();
						if (ret == false)
							System.err.println("--> DBUpdate: can't delete file "+files[i].getAbsolutePath());
					}
				}
   			}
   			else if ("CHECK_POP_ACTIVITY".equals(operation))
   			{
   				try
   				{
   					// Only records the last polling time. Errors are ignored so that this frequent
   					// job writes no stack trace.
   					Sp4mwarsManager.getInstance().logLastPollingTime();
   				}
   				catch (Exception ignore)
   				{
   				}
   			}
   			else if ("RESTART_SPAMWARS".equals(operation))
   			{
   				// A restart timer that fires within 30 minutes (1800000 ms) of start-up is
   				// ignored. Otherwise this method itself only writes the warnings and the console
   				// line.
   				long duration = 30*60*1000L;
   				long now = System.currentTimeMillis();
   				if (now - Sp4mwarsManager.getInstance().getSpamwarsStartTime() < duration)
	   			{
   					swlog.warn("SpamWars has been freshly started - restart timer ignored");
   					log4j.warn("SpamWars has been freshly started - restart timer ignored");
	   			}
   				else
   				{
	    			swlog.warn("restart timer will restart SpamWars now");
					log4j.warn("restart timer will restart SpamWars now");
					System.err.println("SpamWars must be restarted.");
   				}
   			}
   		// Logs the job name, its returned summary and the elapsed time at debug level.
   		log4j.debug(operation+" "+msg+" in "+(System.currentTimeMillis()-t0)+" ms.");
   	}
   	
	/**
	 * Black-lists pending senders (AS_SENDER) older than the user's GREY_TTL (default 7 days)
	 */
   	private String markSpam(String usr,String param)
   	{
   		// Uses tlog when the swtimer appender was found, otherwise swlog.
   		Log log;
   		if (hasTimerLog)
   			log = tlog;
   		else
   			log = swlog;
   		long t0 = System.currentTimeMillis();
   		Connection sqlConn = null;
   		String msg = "";
   		// sb builds the text summary returned to execute. It is filled even when logTimer is
   		// false, because that flag only silences log lines.
   		StringBuilder sb = new StringBuilder("MARK_SPAM at ");
   		sb.append(sdfDetail.format(new Date(t0))).append(" :").append(nl);
   		try
   		{
            sqlConn = ds.getConnection();
            // Pour verifier les regles 'globales' de gestion
            // RegistrationMail possede un flag 'true' en dernier parametre
            RegistrationMail util = new RegistrationMail(sqlConn,true);
            // Setting log-timer-operation to "false" suppresses the per-address log lines. It does
            // not affect the per-user totals or the returned summary.
            boolean logTimer = true;
            try
            {
	            String x = util.getProperty("log-timer-operation","*",false);
	            if ("false".equals(x))
	            	logTimer = false;
            }
            catch (Exception ignore)
            {
            }
            PreparedStatement ps0 = sqlConn.prepareStatement("select USER_NAME from MAIL_USERS");
            // Marks a sender as black-listed and sets CDATE to the run time t0. From then on,
            // removeBlackListedRules measures the rule's age from this marking and not from the
            // first contact.
            PreparedStatement ps2 = sqlConn.prepareStatement("update AS_SENDER set STATUS='KO',CDATE=? where FROM_ADDR=? and FROM_NAME=? and TO_ADDR=?");
            ResultSet rs0 = ps0.executeQuery();
            while (rs0.next())
            {
                // Reset for each user to 7 days (604800000 ms) unless GREY_TTL or param gives
                // another duration.
                long periode = 7L*86400000L;
               	String user = rs0.getString(1);
               	if (usr != null && !user.equals(usr))
               		continue;
                String[] emails = util.getUserMails(user,false);
                String ttl = "default";
                try
   				{
               		String x;
               		// param overrides every user's GREY_TTL. If it cannot be parsed, the method
               		// returns an empty string at once instead of using the default, and the
               		// finally block still commits and closes.
               		if (param != null)
               			x = param;
               		else
               			x = util.getProperty("GREY_TTL",user,true);
               		periode  = DateUtil.getDuration(x);
   					// A duration of 0 keeps the 7-day default, and ttl stays "default". Example: a
   					// GREY_TTL parsed to 3 days gives time = t0 - 259200000.
   					if (periode == 0)
   					{
   	                    periode  = 7L*86400000L;
   					}
   					else
   						ttl = x;
	   			}
	   			catch (Exception ignore2)
	   			{
	               	if (param != null)
	               		return msg;
	   			}
                long time = t0 - periode;
                sb.append("Black-listing addresses for ").append(user);
                sb.append(" older than ").append(sdfDetail.format(new Date(time)));
                if (ttl != null)
                	sb.append(" using TTL ").append(ttl);
                sb.append(nl);
                log.info("Black-listing addresses for "+user+" older than "+sdfDetail.format(new Date(time))+(ttl == null ? "" : " using TTL "+ttl));
				// Selects pending senders, whose status is neither OK nor KO, created before the
				// cut-off and addressed to any of the user's addresses or to '*'. The first
				// placeholder is the cut-off time, followed by one placeholder per address.
				StringBuilder req = new StringBuilder("select FROM_ADDR,FROM_NAME,TO_ADDR,STATUS,CAPTCHA,CDATE from AS_SENDER where STATUS <> 'OK' and STATUS <> 'KO' and CDATE < ? and (");
				for (int i=0; i < emails.length; i++)
				{
					if (i > 0)
						req.append(" or ");
					req.append("TO_ADDR=?");
				}
				// With no addresses, the clause reduces to TO_ADDR='*', which keeps the
				// parentheses valid. With two addresses it reads (TO_ADDR=? or TO_ADDR=? or
				// TO_ADDR='*').
				req.append(emails.length > 0 ? " or TO_ADDR='*'" : "TO_ADDR='*'");
				req.append(")");
		 		PreparedStatement ps = sqlConn.prepareStatement(req.toString());
		 		ps.setLong(1,time);
				for (int i=0; i < emails.length; i++)
				{
					// Address parameters start at index 2 because index 1 holds the cut-off time.
					ps.setString(2+i,emails[i]);
				}
                // A pending row sent to '*' is marked during the first user's pass. It is then KO,
                // so it is not selected again for later users.
                ResultSet rs = ps.executeQuery();
                int nbRows = 0;
                while (rs.next())
                {
                	String from = rs.getString(1);
                	String name = rs.getString(2);
                	String to = rs.getString(3);
                	String status = rs.getString(4);
                	String captcha = rs.getString(5);
                	long t = rs.getLong(6);
                	ps2.setLong(1,t0);
                	ps2.setString(2,from);
                	ps2.setString(3,name);
                	ps2.setString(4,to);
                	// The update matches on sender address, sender name and recipient without a
                	// status filter. It can therefore change several rows, and nbRows counts the
                	// rows updated, not the rows listed.
                	nbRows += ps2.executeUpdate();
                	sb.append("  BL -> ").append(user).append(" : ").append(name);
                	sb.append(" <").append(from).append("> -> ").append(to);
                	sb.append(" (").append(status).append(" : ").append(captcha).append(") ");
                	sb.append("at ").append(sdfDetail.format(new Date(t))).append(nl);
                	if (logTimer)
                	log.info("Black-list mail for user "+user+
                		" : "+name+" <"+from+"> -> "+to+" ("+status+" : "+captcha+")"+
                		" at "+sdfDetail.format(new Date(t)));
                }
                rs.close();
                ps.close();
                log.info(nbRows+" addresses black-listed for "+user);
                sb.append("Total : ").append(nbRows).append(" rules.").append(nl);
            }
            rs0.close();
            ps0.close();
            ps2.close();
        }
        catch (Exception ex)
        {
            log.error("Mark Spam error",ex);
        }
        finally
        {
            try
            {
                if (sqlConn != null)
                {
                    if (sqlConn.getAutoCommit() == false)
                    	sqlConn.commit();
                    sqlConn.close();
                }
            }
            catch (Exception e)
            {
            }
        }
		msg = sb.toString();
   		return msg;
   	}

   	// Purges quarantined mail of black-listed senders in two passes per AS_USERS row. Pass one
   	// examines mail older than BLACK_MAIL_TTL (default 1 day) and deletes it only if the sender
   	// has a KO rule for the user's address or for '*', or matches a wildcard KO rule. Every mail
   	// examined in that pass is first flagged in AS_MAIL_REF. Pass two deletes mail older than
   	// BLACK_MAIL_TTL plus GREY_TTL (default 7 days) whatever its sender. The method returns a text
   	// summary, or an empty string on failure.
   	public String removeMail(String usr,String param)
   	{
   		Log log;
   		if (hasTimerLog)
   			log = tlog;
   		else
   			log = swlog;
        long t0 = System.currentTimeMillis();
   		Connection sqlConn = null;
   		String msg = "";
   		try
   		{
   			System.gc();
			long periode = 86400000L;
			long periodeGrey = 7L*86400000L;
            sqlConn = ds.getConnection();
            AntispamUtil util = new AntispamUtil(sqlConn);
    		util.setDebug(debug);
            StringBuilder sb = new StringBuilder("Removing black-listed mails ");
            sb.append(" at ").append(sdfDetail.format(new Date(t0))).append(" :").append(nl);
            int nbRows = 0;
            // REMAIL is the user's address, matched below against AS_SENDER.TO_ADDR.
            PreparedStatement ps = sqlConn.prepareStatement("select USER_NAME,REMAIL from AS_USERS order by USER_NAME");
            PreparedStatement ps1 = sqlConn.prepareStatement("select FROM_ADDR,NAME,CDATE,MAIL from AS_MAIL where USER_NAME=? and CDATE < ?");
            PreparedStatement ps2 = sqlConn.prepareStatement("select CDATE from AS_SENDER where FROM_ADDR=? and STATUS='KO' and (TO_ADDR=? or TO_ADDR='*')");
            PreparedStatement ps3 = sqlConn.prepareStatement("delete from AS_MAIL where FROM_ADDR=? and NAME=?");
            PreparedStatement ps4 = sqlConn.prepareStatement("update AS_MAIL_REF set DELETE_FLAG='1' where USER_NAME=? and MAIL_NAME=?");
            // BL de type '*@domain.com' ou 'name@*'
            HashMap<String,String> starRules = new HashMap<String,String>();
            // Wildcard KO rules are loaded once, before the user loop. The like patterns catch a
            // leading or trailing star, and each full pattern, such as '*@example.com', is the map
            // key, so duplicates collapse into one entry.
            PreparedStatement psx = sqlConn.prepareStatement("select FROM_ADDR,CAPTCHA from AS_SENDER where (FROM_ADDR like '*%' or FROM_ADDR like '%*') and STATUS='KO'");
            ResultSet rsx = psx.executeQuery();
            while (rsx.next())
            {
            	String starAddr = rsx.getString(1);
            	String starCaptcha = rsx.getString(2);
            	starRules.put(starAddr,starCaptcha);
            }
            rsx.close();
            psx.close();
            
            boolean logTimer = true;
            try
            {
	            String x = util.getProperty("log-timer-operation","*",false);
	            if ("false".equals(x))
	            	logTimer = false;
            }
            catch (Exception ignore)
            {
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
            	String user = rs.getString(1);
               	if (usr != null && !user.equals(usr))
               		continue;
            	String email = rs.getString(2);
            	// The user parameter of ps1 is set once per user. Its cut-off is set twice below,
            	// once for each pass.
            	ps1.setString(1,user);
				String ttl = "default";
				String  greyTtl = "default";
	   			try
	   			{
	               	String x;
	               	// As in markSpam, param overrides both BLACK_MAIL_TTL and GREY_TTL for every
	               	// user, and an unparsable param makes the method return an empty string.
	               	if (param != null)
	               		x = param;
	               	else
	               		x = util.getProperty("BLACK_MAIL_TTL",user,true);
	           		periode  = DateUtil.getDuration(x);
					if (periode == 0)
					{
	                   	periode = 86400000L;
					}
					else
						ttl = x;
	   			}
	   			catch (Exception ignore2)
	   			{
	               	if (param != null)
	               		return msg;
	   			}
	   			try
	   			{
	               	String x;
	               	if (param != null)
	               		x = param;
	               	else
	               		x = util.getProperty("GREY_TTL",user,true);
	           		periodeGrey = DateUtil.getDuration(x);
					if (periodeGrey == 0)
					{
	                   	periodeGrey = 7L*86400000L;
					}
					else
						greyTtl = x;
	   			}
	   			catch (Exception ignore2)
	   			{
	               	if (param != null)
	               		return msg;
	   			}
	   			
            	// Cut-off for pass one. With the defaults, mail older than one day (86400000 ms)
            	// is examined.
            	long time = t0 - periode;
                boolean userDisplayed = false;
            	ps1.setLong(2,time);
            	ResultSet rs1 = ps1.executeQuery();
            	while (rs1.next())
            	{
            		String from = rs1.getString(1);
            		String name = rs1.getString(2);
            		
            		// marquer toutes les references vers l'email dans AS_MAIL_REF (DELETE_FLAG)
            		ps4.setString(1,user);
            		ps4.setString(2,name);
            		// The flag is set for every mail examined in pass one, whether or not the mail
            		// is deleted below.
            		int xx = ps4.executeUpdate();
            		log4j.debug("AS_MAIL: user="+user+" from="+from+" name="+name+" - delete in AS_MAIL_REF="+xx);
                	long t = rs1.getLong(3);
                	ps2.setString(1,from);
                	ps2.setString(2,email);
                	ResultSet rs2 = ps2.executeQuery();
        			String subject = null;
               		// A KO rule for this sender and either the user's address or '*' means the
               		// mail is deleted.
               		if (rs2.next())
               		{
               			log4j.debug("mail found in AS_SENDER");
               			if (!userDisplayed)
               			{
	                        sb.append("Delete mails for user ").append(user);
	                        if (ttl != null)
	                        	sb.append(" using TTL ").append(ttl);
	                        sb.append(" older than ").append(sdfDetail.format(new Date(time))).append(nl);
	                        userDisplayed = true;
               			}
               			// Hors version entreprise, lire le sujet du mail pour le rapport
        				if (!Sp4mwarsManager.getInstance().isEntrepriseEdition())
        				{
	            			// The stored mail object is deserialized only to put its subject in
	            			// the summary, cut to 20 characters plus "[...]". An empty string
	            			// stands for a missing subject.
	            			MailMessage mm = (MailMessage)Serialization.getBufferedObject(rs1.getBytes(4));
	            			subject = mm.getSubject();
	            			if (subject == null)
	            				subject = "";
	            			else if (subject.length() > 20)
	            				subject = subject.substring(0,20)+"[...]";
        				}
		            	// The quarantine copy at quarantineDir/<user>/<name> is removed before the
		            	// database row, and a failed file delete is ignored.
		            	File rfc822file = new File(new File(quarantineDir,user),name);
		            	rfc822file.delete();
       					ps3.setString(1,from);
       					ps3.setString(2,name);
                       	nbRows += ps3.executeUpdate();
                       	sb.append("DEL -> ").append(from);
                       	if (subject != null)
                       		sb.append(" (").append(subject).append(")");
                       	sb.append(" at ").append(sdfDetail.format(new Date(t))).append(nl);
                       	if (logTimer)
                       	log.info("Delete "+user+"'s black-listed mail"+
	                                 " older than "+sdfDetail.format(new Date(time))+
	                                 " using TTL "+ttl+
	                        		 " from="+from+(subject == null ? "" : " subject=["+subject+"]")+
	                        		 " date="+sdfDetail.format(new Date(t)));
                     }
                     // verifier les regles de type BL='*@dom.com'
                     else
                     {
                    	// Without an exact KO rule, the wildcard rules are tried. '*@example.com'
                    	// matches senders ending in @example.com, and 'spam@*' matches senders
                    	// starting with spam@. The first matching rule deletes the mail, and break
                    	// ends the search.
                    	Iterator<String> it = starRules.keySet().iterator();
                    	while (it.hasNext())
                    	{
                    		String fromDomainPart = it.next();
                    		boolean ruleApplies = false;
                    		if (fromDomainPart.startsWith("*"))
                    		{
                    			if (from.endsWith(fromDomainPart.substring(1)))
                					ruleApplies = true;
                    		}
                    		else if (fromDomainPart.endsWith("*"))
                    		{
                    			if (from.startsWith(fromDomainPart.substring(0,fromDomainPart.length()-1)))
                					ruleApplies = true;
                    		}
                    		if (ruleApplies)
                    		{
                    			log4j.debug("mail found in STAR RULES");
               					if (!userDisplayed)
               					{
               						sb.append("Delete mails for user ").append(user);
               						if (ttl != null)
               							sb.append(" using TTL ").append(ttl);
               						sb.append(" older than ").append(sdfDetail.format(new Date(time))).append(nl);
               						userDisplayed = true;
               					}
               					// Hors version entreprise, lire le sujet du mail pour le rapport
               					if (!Sp4mwarsManager.getInstance().isEntrepriseEdition())
               					{
               						MailMessage mm = (MailMessage)Serialization.getBufferedObject(rs1.getBytes(4));
               						subject = mm.getSubject();
               						if (subject == null)
               							subject = "";
               						else if (subject.length() > 20)
               							subject = subject.substring(0,20)+"[...]";
               					}
               					File rfc822file = new File(new File(quarantineDir,user),name);
               					rfc822file.delete();
               					ps3.setString(1,from);
               					ps3.setString(2,name);
               					nbRows += ps3.executeUpdate();
               					sb.append("DEL -> ").append(from);
               					if (subject != null)
               						sb.append(" (").append(subject).append(")");
               					sb.append(" at ").append(sdfDetail.format(new Date(t))).append(nl);
               					if (logTimer)
               					log.info("Delete "+user+"'s black-listed mail"+
               							" older than "+sdfDetail.format(new Date(time))+
               							" using TTL "+ttl+
               							" from="+from+(subject == null ? "" : " subject=["+subject+"]")+
               							" date="+sdfDetail.format(new Date(t)));
               					break;
                    		}
                    	}
                    }
     			}
             	rs1.close();
             	// Cut-off for pass two. With the defaults it is 1 + 7 = 8 days before t0
             	// (691200000 ms), and mail this old is deleted whatever its sender. Rows already
             	// deleted in pass one are no longer returned.
             	time = t0 - periode-periodeGrey;
            	ps1.setLong(2,time);
            	rs1 = ps1.executeQuery();
            	while (rs1.next())
            	{
               		String from = rs1.getString(1);
                	String name = rs1.getString(2);
		            File rfc822file = new File(new File(quarantineDir,user),name);
		            rfc822file.delete();
	       			ps3.setString(1,from);
	       			ps3.setString(2,name);
	       			// x is 0 when no row was deleted, which leaves both the count and the summary
	       			// unchanged.
	       			int x = ps3.executeUpdate();
	       			if (x > 0)
	       			{
	                   	nbRows += x;
	                   	sb.append("DEL -> ").append(from).append(" : old mail").append(nl);
	                   	if (logTimer)
	                   	log.info("Removing "+user+"'s black-listed mail (older than "+sdfDetail.format(new Date(time))+") using TTL "+greyTtl+
	                    	 " from="+from);
	       			}
            	}
            	rs1.close();
            }
            ps.close();
            ps1.close();
            ps2.close();
            ps3.close();
            ps4.close();
            sb.append("Total : ").append(nbRows).append(" mails removed.").append(nl);
            msg  = sb.toString();
            if (nbRows > 0)
            	log.info("Remove mails : "+nbRows+" mails removed in "+(System.currentTimeMillis()-t0)+" ms");
        }
        catch (Exception ex)
        {
            log.error("Remove mails error",ex);
        }
        finally
        {
            try
            {
                if (sqlConn != null)
                {
                    if (sqlConn.getAutoCommit() == false)
                    	sqlConn.commit();
                    sqlConn.close();
                }
            }
            catch (Exception e)
            {
            }
        }
   		return msg;
   	}
   	
   	// Age-based file cleanup, returning "N files removed". The steps run in order: the postmaster
   	// and quarantine user folders (POSTMASTER_MAIL_TTL, default 4 days), the fixed directories (1
   	// day), msg_*.tmp and out*.jfb temp files (2 hours), every tmp folder under the home directory
   	// (2 days), database backups (db-backup-ttl, default 60 days) and orphan attachments (6
   	// hours). The database-backed steps and the tmp-folder loop each catch their own errors, so a
   	// failure there does not stop the later steps.
   	private String deleteFiles(String usr,String param)
   	{
        long t0 = System.currentTimeMillis();
   		Connection sqlConn = null;
   		String msg = "";
   		// A usr of "debug" switches debug on for this bean instance, and it is not reset
   		// afterwards.
   		if ("debug".equals(usr))
   			debug = true;
   		int total = 0;
    	// nettoyer /users/postmaster et /users/quarantine (plus vieux que POSTMASTER_MAIL_TTL)
   		try
   		{
   			System.gc();
 			long periode = 4L*86400000L;
            sqlConn = ds.getConnection();
            AntispamUtil util = new AntispamUtil(sqlConn);
            // The property value is parsed by DateUtil.getDuration. A result of 0 keeps 4 days
            // (345600000 ms).
            String x = util.getProperty("POSTMASTER_MAIL_TTL","*",false);
        	periode = DateUtil.getDuration(x);
			if (periode == 0)
			{
            	periode  = 4L*86400000L;
			}
			long date = t0 - periode;
			StringBuilder sb = new StringBuilder(ConfigurationManager.getInstance().getMailDirectory());
			sb.append(File.separatorChar).append("users");
			sb.append(File.separatorChar).append("postmaster");
    		File pd = new File(sb.toString());
			File[] list = pd.listFiles();
			// Only plain files directly inside users/postmaster and users/quarantine are
			// considered, and their subfolders are left alone.
			for (int ii=0; list != null && ii < list.length;ii++)
			{
				if (list[ii].isFile() && list[ii].lastModified() < date)
					if (list[ii].delete())
						total++;
			}
			sb = new StringBuilder(ConfigurationManager.getInstance().getMailDirectory());
			sb.append(File.separatorChar).append("users");
			sb.append(File.separatorChar).append("quarantine");
    		pd = new File(sb.toString());
			list = pd.listFiles();
			for (int ii=0; list != null && ii < list.length;ii++)
			{
				if (list[ii].isFile() && list[ii].lastModified() < date)
					if (list[ii].delete())
						total++;
			}
   		}
   		catch (Exception ex)
   		{
   			swlog.error("cleanup postmaster mail",ex);
   		}
   		finally
   		{
   			try
   			{
   				sqlConn.close();
   			}
   			catch (Exception ignore){}
   		}
		// One-day cut-off (86400000 ms) for the fixed directories. A failed delete is printed and
		// not counted.
		long date = t0 - 86400000L;
		for (int i=0; i < directories.length; i++)
		{
			File dir = new File(StringUtility.parseSystemProperty(directories[i]));
			File[] list = dir.listFiles();
			for (int ii=0; list != null && ii < list.length;ii++)
			{
				if (list[ii].isFile() && list[ii].lastModified() < date)
				{
					boolean ret = list[ii].delete();
					if (ret == false)
						System.err.println("--> DBUpdate: can't delete file "+list[ii].getAbsolutePath());
					else
						total++;
				}
			}
		}
		// Temp files named msg_*.tmp or out*.jfb that are older than 2 hours (7200000 ms) are
		// removed from three places: tmp under the home property, tmp under the base property and
		// java.io.tmpdir.
		date = t0 - 2*3600000L;
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
		sb.append(File.separatorChar).append("tmp");
		File dir = new File(sb.toString());
		File[] files = dir.listFiles();
		for (int i=0; files != null && i < files.length; i++)
		{
			if (files[i].lastModified() < date && (
				(files[i].getName().startsWith("msg_") && files[i].getName().endsWith(".tmp")) ||
				(files[i].getName().startsWith("out") && files[i].getName().endsWith(".jfb"))
			))
			{
				boolean ret = files[i].delete();
				if (ret == false)
				{
					System.err.println("--> DBUpdate: can't delete file "+files[i].getAbsolutePath());
				}
				else
					total++;
			}
		}
		
		date = t0 - 2*3600000L;
		sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append("tmp");
		dir = new File(sb.toString());
		files = dir.listFiles();
		for (int i=0; files != null && i < files.length; i++)
		{
			if (files[i].lastModified() < date && (
				(files[i].getName().startsWith("msg_") && files[i].getName().endsWith(".tmp")) ||
				(files[i].getName().startsWith("out") && files[i].getName().endsWith(".jfb"))
			))
			{
				boolean ret = files[i].delete();
				if (ret == false)
				{
					System.err.println("--> DBUpdate: can't delete file "+files[i].getAbsolutePath());
				}
				else
					total++;
			}
		}

		date = t0 - 2*3600000L;
		// Of the three temp locations, only this one also requires isFile, because it is the JVM's
		// shared temp directory.
		dir = new File(System.getProperty("java.io.tmpdir"));
		files = dir.listFiles();
		for (int i=0; files != null && i < files.length; i++)
		{
			if (files[i].isFile() && files[i].lastModified() < date && (
				(files[i].getName().startsWith("msg_") && files[i].getName().endsWith(".tmp")) ||
				(files[i].getName().startsWith("out") && files[i].getName().endsWith(".jfb"))
			))
			{
				boolean ret = files[i].delete();
				if (ret == false)
				{
					System.err.println("--> DBUpdate: can't delete file "+files[i].getAbsolutePath());
				}
				else
					total++;
			}
		}
		
		// delete files in the 'tmp' directories under zenvizo.home (plus vieux que 48h)
		date = t0 - 2L*86400000L;
		ArrayList<String> flist = new ArrayList<String>();
		dir = new File(System.getProperty("zenvizo.home"));
		// Every directory named "tmp" below zenvizo.home is collected. Its files expire after 2
		// days (172800000 ms).
		getZenvizoTempDir(dir,flist);
		// Each collected folder is cleaned inside its own try, so an error in one folder is logged
		// and the remaining folders are still processed.
		for (int i=0; i < flist.size(); i++)
		{
			try
			{
				dir = new File(flist.get(i));
				files = dir.listFiles();
				for (int ii=0; files != null && ii < files.length;ii++)
				{
					if (files[ii].isFile() && files[ii].lastModified() < date)
					{
						boolean ret = files[ii].delete();
						if (ret == false)
							System.err.println("--> DBUpdate: can't delete file "+files[ii].getAbsolutePath());
						else
							total++;
					}
				}
			}
			catch (Throwable t)
			{
				swlog.error("cleanup tmp files",t);
			}
		}

		// delete old backup files
		try
		{
            sqlConn = ds.getConnection();
			AntispamUtil util = new AntispamUtil(sqlConn);
			// Backups are looked for in db-backup-dir when it is set, otherwise in DB_BACKUP under
			// the home property. This is the same place that backupDatabase writes to.
			String altDir = util.getProperty("db-backup-dir","*",false);
			if (altDir != null)
				dir = new File(altDir);
			else
			{
				sb = new StringBuilder(System.getProperty("zenvizo.home"));
				sb.append(File.separatorChar).append("DB_BACKUP");
				dir = new File(sb.toString());
			}
            long periode = 60L*86400000L;
            String x = util.getProperty("db-backup-ttl","*",false);
			// The db-backup-ttl default is 60 days (5184000000 ms). Only plain files whose names
			// start with spamwars- are candidates.
			periode = DateUtil.getDuration(x);
			if (periode == 0)
			{
				periode = 60L*86400000L;
			}
			date = t0 - periode;
			files = dir.listFiles();
			for (int i=0; files != null && i < files.length; i++)
			{
				if (files[i].isFile() && files[i].getName().startsWith("spamwars-") && files[i].lastModified() < date)
				{
					boolean ret = files[i].delete();
					if (ret == false)
						System.err.println("--> DBUpdate: can't delete file "+files[i].getAbsolutePath());
					else
						total++;
				}
			}
		}
		catch (Exception ex)
		{
			swlog.error("delete database backup files",ex);
		}
		finally
		{
			try
			{
				if (sqlConn.getAutoCommit() == false)
					sqlConn.commit();
				sqlConn.close();
			}
			catch (Exception ignore){}
		}
   		
   		// delete old attachment files (orphan file without AS_MAIL entry and age greater then 6 hours)
		try
		{
            sqlConn = ds.getConnection();
			PreparedStatement ps = sqlConn.prepareStatement("select CDATE from AS_MAIL where NAME=?");
			File[] list = attachmentDir.listFiles();
			// Attachments that are at least 6 hours old (21600000 ms) are kept only while AS_MAIL
			// still has a row with their mail name.
			long t = t0 - 6*3600000L;
			for (int i=0; list != null && i < list.length; i++)
			{
				if (list[i].lastModified()<= t)
				{
					String n = null;
					int us;
					// The mail name is the file name up to its second underscore, or up to the
					// first one when there is only one. Files with no underscore are never deleted
					// here. Example: a_b_c.bin gives a_b, and a_b gives a.
					if ((us = list[i].getName().indexOf('_')) != -1)
					{
						int us2;
						if ((us2 = list[i].getName().indexOf('_',us+1)) != -1)
						{
							n = list[i].getName().substring(0,us2);
						}
						else
							n = list[i].getName().substring(0,us);
					}
					if (n != null)
					{
						ps.setString(1,n);
						ResultSet rs = ps.executeQuery();
						if (!rs.next())
						{
							list[i].delete();
							total++;
						}
						rs.close();
					}
				}
			}
			ps.close();
			sqlConn.close();
			// msg is only set here, so an error in this last step leaves the returned summary
			// empty even when earlier steps removed files.
			msg = total+" files removed";
		}
		catch (Exception ex)
		{
			swlog.error("delete attachment files",ex);
		}
		finally
		{
			try
			{
				if (sqlConn.getAutoCommit() == false)
					sqlConn.commit();
				sqlConn.close();
			}
			catch (Exception ignore){}
		}
		if (total > 0)
			swlog.info(total+" files deleted");
		return msg;
   	}
   	
	// Removes AS_MAIL_REF rows whose file no longer exists. The first pass checks rows with a
	// POP_REF against the listing of userDir/<user>, and the second checks rows with a MAIL_NAME
	// against quarantineDir/<user>. In each pass, the missing keys are collected first and deleted
	// only after the result set is closed. Returns " - N record removed", or an empty string on
	// failure.
	private String managePop(String usr,String param)
	{
        long t0 = System.currentTimeMillis();
   		Connection sqlConn = null;
   		String msg = "";
        int nbrec = 0;
        try
        {
            sqlConn = ds.getConnection();
            StringBuilder sb = new StringBuilder("select USER_NAME,POP_REF from AS_MAIL_REF where POP_REF<>''");
            if (usr != null)
            	sb.append(" and USER_NAME=?");
            // Ordering by user lets the loop list each user's folder once and reuse that listing
            // for all of the user's rows.
            sb.append(" order by USER_NAME");
            PreparedStatement ps = sqlConn.prepareStatement(sb.toString());
            if (usr != null)
            	ps.setString(1,usr);
            ResultSet rs = ps.executeQuery();
            String user = null;
            File[] list = null;
            ArrayList<String> l = new ArrayList<String>();
            while (rs.next())
            {
                String username = rs.getString(1);
                String popName = rs.getString(2);
                if (!username.equals(user))
                {
                    user = username;
            		File d = new File(userDir,user);
            		// listFiles returns null for a missing folder, so every row of that user
            		// counts as missing and is deleted.
            		list = d.listFiles();
                }
                boolean found = false;
                for (int ii = 0; list != null && ii < list.length; ii++)
                {
                    if (list[ii].getName().equals(popName))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                   l.add(username+"\t"+popName);
            }
            rs.close();
            ps.close();
            ps = sqlConn.prepareStatement("delete from AS_MAIL_REF where USER_NAME=? and POP_REF=?");
            for (int i=0; i < l.size(); i++)
            {
                // Each key was stored as user, tab, name, and it is split back at the first tab.
                int tab = l.get(i).indexOf('\t');
                String username = l.get(i).substring(0,tab);
                String popName = l.get(i).substring(tab+1);
                ps.setString(1,username);
                ps.setString(2,popName);
                nbrec += ps.executeUpdate();
            }
            ps.close();
            // delete entries in AS_MAIL_REF that have no corresponding file in the quarantine directory
            sb = new StringBuilder("select USER_NAME,MAIL_NAME from AS_MAIL_REF where MAIL_NAME<>''");
            if (usr != null)
            	sb.append(" and USER_NAME=?");
            sb.append(" order by USER_NAME");
            ps = sqlConn.prepareStatement(sb.toString());
            if (usr != null)
            	ps.setString(1,usr);
            rs = ps.executeQuery();
            user = null;
            list = null;
            l = new ArrayList<String>();
            while (rs.next())
            {
                String username = rs.getString(1);
                String mailname = rs.getString(2);
                if (!username.equals(user))
                {
                    user = username;
            		File d = new File(quarantineDir,user);
            		list = d.listFiles();
                }
                boolean found = false;
                for (int ii = 0; list != null && ii < list.length; ii++)
                {
                    if (list[ii].getName().equals(mailname))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                   l.add(username+"\t"+mailname);
            }
            rs.close();
            ps.close();
            ps = sqlConn.prepareStatement("delete from AS_MAIL_REF where USER_NAME=? and MAIL_NAME=?");
            for (int i=0; i < l.size(); i++)
            {
                int tab = l.get(i).indexOf('\t');
                String username = l.get(i).substring(0,tab);
                String mailname = l.get(i).substring(tab+1);
                ps.setString(1,username);
                ps.setString(2,mailname);
                nbrec += ps.executeUpdate();
            }
            ps.close();
            msg = " - "+nbrec+" record removed";
        }
        catch (Exception ex)
        {
            swlog.error("Manage Pop error",ex);
        }
        finally
        {
            try
            {
                if (sqlConn != null)
                {
                    if (sqlConn.getAutoCommit() == false)
                    	sqlConn.commit();
                    sqlConn.close();
                }
            }
            catch (Exception e)
            {
            }
        }
		return msg;
	}
	
   	// Deletes KO sender rules older than the global BLACK_TTL (default 30 days) that have also not
   	// been hit since the cut-off. Rows whose CAPTCHA is _BL_ are never selected. Returns a summary
   	// listing each removed rule, or an empty string on failure.
   	private String removeBlackListedRules(String usr,String param)
   	{
   		Log log;
   		if (hasTimerLog)
   			log = tlog;
   		else
   			log = swlog;
        long t0 = System.currentTimeMillis();
   		Connection sqlConn = null;
   		String msg = "";
   		try
   		{
    		System.gc();
            sqlConn = ds.getConnection();
			long periode = 30L*86400000L;
            // Only the '*' row is read, so the TTL is global. A value that parses to 0 keeps 30
            // days (2592000000 ms).
            PreparedStatement ps = sqlConn.prepareStatement("select VALUE from AS_PROPERTIES where USER_NAME='*' and NAME='BLACK_TTL'");
            ResultSet rs = ps.executeQuery();
            String ttl = null;
            if (rs.next())
            {
                String x = rs.getString(1);
                periode  = DateUtil.getDuration(x);
               	if (periode == 0)
               	{
                   	periode = 30L*86400000L;
               	}
               	else
               		ttl = x;
            }
            if (ttl == null)
            	ttl = "default";
            rs.close();
            ps.close();
            long time = t0 - periode;
            log.info("Removing black-listed rules older than "+sdfDetail.format(new Date(time))+" using TTL "+ttl);
            StringBuilder sb = new StringBuilder("Removing black-listed rules older than ");
            sb.append(sdfDetail.format(new Date(time)));
            if (ttl != null)
            	sb.append(" using TTL ").append(ttl);
            sb.append(" at ").append(sdfDetail.format(new Date(t0))).append(nl);
            // Both CDATE and LAST_SENT must fall before the cut-off. With the default, a rule
            // created 40 days ago but last sent 10 days ago survives. A comparison with a null
            // LAST_SENT is not true in SQL, so such rows are not selected.
            ps = sqlConn.prepareStatement("select FROM_ADDR,TO_ADDR,CAPTCHA,CDATE,LAST_SENT from AS_SENDER where STATUS='KO' and CAPTCHA<>'_BL_' and CDATE < ? and LAST_SENT < ?");
            // The delete repeats the age conditions and matches on sender and recipient. nbRows
            // counts the selected rows, not the rows that the delete reports.
            PreparedStatement ps2 = sqlConn.prepareStatement("delete from AS_SENDER where FROM_ADDR=? and TO_ADDR=? and STATUS='KO' and CDATE < ? and (LAST_SENT < ?)");
            ps.setLong(1,time);
            ps.setLong(2,time);
            rs = ps.executeQuery();
            int nbRows = 0;
            while (rs.next())
            {
                String fromAddr = rs.getString(1);
                String toAddr = rs.getString(2);
                String captcha = rs.getString(3);
                long cdate = rs.getLong(4);
                long lastSent = rs.getLong(5);
                log.info("Remove black-list old rules "+fromAddr+" -> "+toAddr+" ("+captcha+") date = "+sdfDetail.format(new Date(cdate))+" last sent = "+sdfDetail.format(new Date(lastSent)));
                sb.append("DEL ").append(fromAddr).append(" -> ").append(toAddr).append(" (").append(captcha).append(") ");
                sb.append("date = ").append(sdfDetail.format(new Date(cdate)));
                sb.append(" last send = ").append(sdfDetail.format(new Date(lastSent))).append(nl);
                ps2.setString(1,fromAddr);
                ps2.setString(2,toAddr);
                ps2.setLong(3,time);
                ps2.setLong(4,time);
                ps2.executeUpdate();
                nbRows ++;
            }
            rs.close();
            ps.close();
            ps2.close();
            log.info(nbRows+" black-listed old rules removed");
            sb.append("Total : ").append(nbRows).append(" rules removed").append(nl);
            msg = sb.toString();
        }
        catch (Exception ex)
        {
            log.error("Remove black-list error",ex);
        }
        finally
        {
            try
            {
                if (sqlConn != null)
                {
                    if (sqlConn.getAutoCommit() == false)
                    	sqlConn.commit();
                    sqlConn.close();
                }
            }
            catch (Exception e)
            {
            }
        }
   		return msg;
   	}
   	
   	// Runs only for databases whose product name starts with hsql or h2. It runs the SQL SCRIPT
   	// statement to dump the database into spamwars-[param-]yyyyMMdd.sql, gzips that file into a
   	// file of the same name plus .gz, and deletes the plain file. Example: param "manual" writes
   	// spamwars-manual-yyyyMMdd.sql.gz. A second backup on the same day overwrites the first. Other
   	// databases get a message saying no backup is made.
   	private String backupDatabase(String usr,String param)
   	{
        long t0 = System.currentTimeMillis();
   		Connection sqlConn = null;
   		String msg = "";
   		try
   		{
   			File parent = null;
            sqlConn = ds.getConnection();
            DatabaseMetaData dbmd = sqlConn.getMetaData();
			// The product name is lower-cased so that the prefix test does not depend on how the
			// driver capitalises it.
			String db = dbmd.getDatabaseProductName().toLowerCase();
			if (db.startsWith("hsql") || db.startsWith("h2"))
            {
	            AntispamUtil util = new AntispamUtil(sqlConn);
				String altDir = util.getProperty("db-backup-dir","*",false);
				if (altDir != null)
					parent = new File(altDir);
				else
				{
					StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
					sb.append(File.separatorChar).append("DB_BACKUP");
					parent = new File(sb.toString());
				}
				// The default directory is zenvizo.home/DB_BACKUP; db-backup-dir overrides it. It
				// is created if missing.
				parent.mkdirs();
	            StringBuilder sb = new StringBuilder("spamwars-");
	            if (param != null)
	            	sb.append(param).append("-");
	            // A local date-only pattern that hides the sdf field, so the file name carries the
	            // day and no time.
	            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	            sb.append(sdf.format(new Date())).append(".sql");
				File backup = new File(parent,sb.toString());
				Statement stmt = sqlConn.createStatement();
				// quotes doubled so the path stays a single SQL string literal
				stmt.execute("SCRIPT '"+backup.getAbsolutePath().replace("'","''")+"'");
				stmt.close();
				// compress backup file
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(backup));
				BufferedOutputStream bos = null;
				// compressed is set only after the gzip stream closes, so on any failure the
				// partial .gz file is removed. In that case the exception also skips the delete of
				// the plain .sql file below, which is therefore kept.
				boolean compressed = false;
				try
				{
					bos = new BufferedOutputStream(new FileOutputStream(backup.getAbsolutePath()+".gz"));
					OutputStream out = new GZIPOutputStream(bos);
					byte[] buffer = new byte[4096];
					while (in.available() > 0)
					{
						int len = in.read(buffer,0,4096);
						out.write(buffer,0,len);
					}
					out.close();
					compressed = true;
				}
				finally
				{
					in.close();
					if (!compressed)
					{
						if (bos != null)
							bos.close();
						new File(backup.getAbsolutePath()+".gz").delete();
					}
				}
				// The plain dump is removed only after a successful compression, leaving only the
				// .gz file.
				backup.delete();
	            sb = new StringBuilder("SP4MWARS");
	            sb.append(" database backed-up at ").append(sdfDetail.format(new Date(t0)));
	            sb.append(" in ").append(backup.getAbsolutePath()).append(".gz").append(nl);
	            msg = sb.toString();
	            swlog.info(msg);
	        }
			else
				msg = "SpamWars does not backup database "+db;
   		}
   		catch (Exception ex)
   		{
   			swlog.error("An error occured while saving database",ex);
   		}
        finally
        {
            try
            {
                if (sqlConn != null)
                {
                    if (sqlConn.getAutoCommit() == false)
                    	sqlConn.commit();
                    sqlConn.close();
                }
            }
            catch (Exception e)
            {
            }
        }
		return msg;
	}
   	
    // Enterprise daily report. For each user, or only usr, it reads the daily-report setting and
    // falls back to the '*' row when the user has none. It then counts the rules created in the
    // last 24 hours for each REMAIL address: pending (grey), personal KO (black), KO for '*'
    // (bomb) and OK (white). The type none skips the user, personal and default delegate to the
    // HTML report, and every other value, including no setting at all, sends the plain summary. A
    // param not starting with mail: replaces the stored type.
    private void dailyReport(String usr, String param)
	{
        long t0 = System.currentTimeMillis();
		Connection sqlConn = null;
		long date = t0 - 86400000L;
		try
		{
            sqlConn = ds.getConnection();
            PreparedStatement ps = sqlConn.prepareStatement("select USER_NAME from MAIL_USERS");
            if (usr != null)
            {
            	ps.close();
            	ps = sqlConn.prepareStatement("select USER_NAME from MAIL_USERS where USER_NAME=?");
            	ps.setString(1,usr);
            }
            PreparedStatement pss = sqlConn.prepareStatement("select VALUE from AS_PROPERTIES where NAME='daily-report' and USER_NAME=?");
            PreparedStatement ps2 = sqlConn.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
            // All counts and lists cover rules whose CDATE lies within the last 24 hours (date =
            // t0 - 86400000).
            PreparedStatement ps3 = sqlConn.prepareStatement("select count(*) from AS_SENDER where STATUS <> 'OK' and STATUS <> 'KO' and (TO_ADDR=? or TO_ADDR='*') and CDATE > ?");
            PreparedStatement ps4 = sqlConn.prepareStatement("select count(*) from AS_SENDER where STATUS='KO' and TO_ADDR=? and CDATE > ?");
            PreparedStatement ps41 = sqlConn.prepareStatement("select count(*) from AS_SENDER where STATUS='KO' and TO_ADDR='*' and CDATE > ?");
            PreparedStatement ps5 = sqlConn.prepareStatement("select count(*) from AS_SENDER where STATUS='OK' and (TO_ADDR=? or TO_ADDR='*') and CDATE > ?");
            PreparedStatement ps6 = sqlConn.prepareStatement("select FROM_ADDR,TO_ADDR,STATUS,CAPTCHA from AS_SENDER where STATUS <> 'OK' and STATUS <> 'KO' and (TO_ADDR=? or TO_ADDR='*') and CDATE > ? order by CDATE desc");
            PreparedStatement ps7 = sqlConn.prepareStatement("select FROM_ADDR,TO_ADDR,STATUS,CAPTCHA from AS_SENDER where STATUS='KO' and TO_ADDR=? and CDATE > ? order by CDATE desc");
            PreparedStatement ps71 = sqlConn.prepareStatement("select FROM_ADDR,TO_ADDR,STATUS,CAPTCHA from AS_SENDER where STATUS='KO' and TO_ADDR='*' and CDATE > ? order by CDATE desc");
            PreparedStatement ps8 = sqlConn.prepareStatement("select FROM_ADDR,TO_ADDR,STATUS,CAPTCHA from AS_SENDER where STATUS='OK' and (TO_ADDR=? or TO_ADDR='*') and CDATE > ? order by CDATE desc");
            ResultSet rs = ps.executeQuery();
            int nbGrey = 0;
            int nbBlack = 0;
            int nbBomb = 0;
            int nbWhite = 0;
            String reportType = null;
            // alreadySent limits each user to one plain summary, even when AS_USERS holds several
            // addresses for that user. Only the first address with any activity is reported.
            HashMap<String,String>alreadySent = new HashMap<String,String>();
            while (rs.next())
            {
            	String user = rs.getString(1);
            	reportType = null;
            	pss.setString(1,user);
            	ResultSet rs2 = pss.executeQuery();
            	if (rs2.next())
            	{
            		if (param != null && !param.startsWith("mail:"))
            			reportType = param;
            		else
            			reportType = rs2.getString(1);
            		if ("none".equals(reportType))
            			continue;
        			else if ("personal".equals(reportType) || "default".equals(reportType))
        			{
        				try
        				{
        					personnalDailyReport(sqlConn,user,param);
        				}
        				catch (Exception ex)
        				{
        					log4j.error("personnalDailyReport",ex);
        				}
       					continue;
        			}
            	}
            	else
            	{
            		// When the user has no daily-report row, the global '*' row decides, with the
            		// same param override. With no row at all, reportType stays null and only the
            		// counts are sent.
            		pss.setString(1,"*");
                	rs2 = pss.executeQuery();
                	if (rs2.next())
                	{
                		if (param != null && !param.startsWith("mail:"))
                			reportType = param;
                		else
                			reportType = rs2.getString(1);
                		if ("none".equals(reportType))
                			continue;
            			else if ("personal".equals(reportType)  || "default".equals(reportType))
            			{
            				try
            				{
            					personnalDailyReport(sqlConn,user,param);
            				}
            				catch (Exception ex)
            				{
            					log4j.error("personnalDailyReport",ex);
            				}
           					continue;
            			}
                	}
            	}
            	ps2.setString(1,user);
            	rs2 = ps2.executeQuery();
            	while (rs2.next())
            	{
            		// detail and full allocate all four lists, grey allocates only the grey list,
            		// and other types keep counts only. Only full fills the bomb list.
            		ArrayList<String[]> grey=null,black=null,bomb=null,white=null;
            		if ("detail".equals(reportType) || "full".equals(reportType))
            		{
            			grey=new ArrayList<String[]>();
            			black=new ArrayList<String[]>();
            			bomb=new ArrayList<String[]>();
            			white=new ArrayList<String[]>();
            		}
            		else if ("grey".equals(reportType))
            			grey=new ArrayList<String[]>();
	                String mail = rs2.getString(1);
	               	ps3.setString(1,mail);
	               	ps3.setLong(2,date);
               		ResultSet rs3 = ps3.executeQuery();
	               	if (rs3.next())
	               		nbGrey = rs3.getInt(1);
	               	else
	               		nbGrey = 0;	                	
               		if (("detail".equals(reportType) || "full".equals(reportType) || "grey".equals(reportType)) && nbGrey > 0)
               		{
	                   	ps6.setString(1,mail);
	                   	ps6.setLong(2,date);
	               		rs3 = ps6.executeQuery();
	               		while (rs3.next())
	               		{
	               			String[] tab = new String[4];
	               			for (int i=0; i < 4; i++)
	               				tab[i] = rs3.getString(i+1);
	               			grey.add(tab);
	               		}
	               		rs3.close();
               		}
	               	ps4.setString(1,mail);
	               	ps4.setLong(2,date);
               		rs3 = ps4.executeQuery();
	               	if (rs3.next())
	               		nbBlack = rs3.getInt(1);
	               	else
	               		nbBlack = 0;	                	
               		if (("detail".equals(reportType) || "full".equals(reportType)) && nbBlack > 0)
               		{
	                   	ps7.setString(1,mail);
	                   	ps7.setLong(2,date);
	               		rs3 = ps7.executeQuery();
	               		while (rs3.next())
	               		{
	               			String[] tab = new String[4];
	               			for (int i=0; i < 4; i++)
	               				tab[i] = rs3.getString(i+1);
	               			black.add(tab);
	               		}
	               		rs3.close();
               		}
	               	// The bomb count ignores the address, so it is the same for every user in a
	               	// run.
	               	ps41.setLong(1,date);
               		rs3 = ps41.executeQuery();
	               	if (rs3.next())
	               		nbBomb = rs3.getInt(1);
	               	else
	               		nbBomb = 0;	                	
               		if ("full".equals(reportType) && nbBomb > 0)
               		{
	                   	ps71.setLong(1,date);
	               		rs3 = ps71.executeQuery();
	               		while (rs3.next())
	               		{
	               			String[] tab = new String[4];
	               			for (int i=0; i < 4; i++)
	               				tab[i] = rs3.getString(i+1);
	               			bomb.add(tab);
	               		}
	               		rs3.close();
               		}
	               	ps5.setString(1,mail);
	               	ps5.setLong(2,date);
               		rs3 = ps5.executeQuery();
	               	if (rs3.next())
	               		nbWhite = rs3.getInt(1);
	               	else
	               		nbWhite = 0;	                	
               		if (("detail".equals(reportType) || "full".equals(reportType)) && nbWhite > 0)
               		{
	                   	ps8.setString(1,mail);
	                   	ps8.setLong(2,date);
	               		rs3 = ps8.executeQuery();
	               		while (rs3.next())
	               		{
	               			String[] tab = new String[4];
	               			for (int i=0; i < 4; i++)
	               				tab[i] = rs3.getString(i+1);
	               			white.add(tab);
	               		}
	               		rs3.close();
               		}
               		// A report goes out only if at least one count is non-zero.
               		if ((nbGrey > 0 || nbBlack > 0 || nbWhite > 0 || nbBomb > 0) && alreadySent.get(user) == null)
               		{
						// The language is the user's daily-report-language, else the '*' value,
						// else null. With null, sendMailReport uses the JVM default language.
						String userLanguage = null;
						try {
							PreparedStatement pslang = sqlConn.prepareStatement("select VALUE from AS_PROPERTIES where NAME='daily-report-language' and USER_NAME=?");
							pslang.setString(1,user);
							ResultSet rslang = pslang.executeQuery();
							if (rslang.next())
							{
	               				userLanguage = rslang.getString(1);
							}
							else
							{
								rslang.close();
				                pslang.close();
								pslang = sqlConn.prepareStatement("select VALUE from AS_PROPERTIES where NAME='daily-report-language' and USER_NAME='*'");
								rslang = pslang.executeQuery();
								if (rslang.next())
								{
		               				userLanguage = rslang.getString(1);
								}
							}
							rslang.close();
			                pslang.close();
						}
						catch (Exception e)
						{
							log4j.error("finding 'daily-report-language' property",e);
						}
						log4j.debug("userLanguage='"+userLanguage+"'");
               			sendMailReport(user,reportType,nbGrey,nbBlack,nbBomb,nbWhite,grey,black,bomb,white,userLanguage);
               			alreadySent.put(user,user);
               		}
            	}
            }
           	rs.close();
           	ps.close();
           	pss.close();
           	ps2.close();
           	ps3.close();
           	ps4.close();
           	ps41.close();
           	ps5.close();
           	ps6.close();
           	ps7.close();
           	ps71.close();
           	ps8.close();
        }
        catch (Exception ex)
        {
        	log4j.error("dailyReport",ex);
        }
        finally
        {
            try
            {
    			if (sqlConn.getAutoCommit() == false)
    				sqlConn.commit();
    			sqlConn.close();
            }
            catch (Exception ignore)
            {
            }
        }
	}
    
    // URL-encodes a query value as UTF-8, so "a b@c" becomes "a+b%40c". If encoding fails, the raw
    // string is returned.
    private String toUrl(String s)
    {
        try
        {
            String ret = URLEncoder.encode(s,"UTF-8");
            return ret;
        }
        catch (Exception ignore){}
        return s;
    }
    
    // Opens a connection for one user's HTML report, commits if auto-commit is off and closes it
    // afterwards. The data source is looked up again from context first.
    private void personnalDailyReport(String user,String param)
    {
		Connection sqlConn = null;
		try
		{
			ds = (DataSource)context.lookup("java:comp/env/jdbc/database");
            sqlConn = ds.getConnection();
            personnalDailyReport(sqlConn,user,param);
		}
		catch (Exception ex)
		{
			log4j.error("",ex);
		}
        finally
        {
            try
            {
    			if (sqlConn.getAutoCommit() == false)
    				sqlConn.commit();
    			sqlConn.close();
            }
            catch (Exception e)
            {
            }
        }
    }
    
    // Builds and sends the HTML report of the mail held for one user over the last 24 hours. param
    // "force" sends even when the user's daily-report is none or disabled, "file:<path>" reads the
    // mail list from a file, and "mail:<address>" sends only to that address. The mail rows come
    // from the admin bean's getMails, may be passed to a report-plugin class, and each row links
    // to the admin web page. SQLExceptions are rethrown to the caller, and other errors are
    // logged.
    @SuppressWarnings("unchecked")
	private void personnalDailyReport(Connection sqlConn,String user,String param) throws SQLException
    {
        log4j.debug("personnalDailyReport: user="+user+" param="+param);
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");
        System.currentTimeMillis();
        Spamadmin ejb = null;
		try
		{
			boolean sendReport = true;
			if (!"force".equals(param))
			{
				PreparedStatement pss = sqlConn.prepareStatement("select VALUE from AS_PROPERTIES where NAME='daily-report' and USER_NAME=?");
				pss.setString(1,user);
				ResultSet rs = pss.executeQuery();
				if (rs.next())
				{
					String s = rs.getString(1);
					if ("none".equals(s) || "disabled".equals(s))
						sendReport = false;
				}
				rs.close();
				pss.close();
			}
			if (sendReport)
			{
				boolean sortByDomain = false;
				String[] preferedDomains = null;
				String[] hiddenDomains = null;
				AntispamUtil util = new AntispamUtil(sqlConn);
				try
				{
					sortByDomain = "true".equals(util.getProperty("sort-by-domain",user,true));
				}
				catch (Exception ignore)
				{
				}
				try
				{
					preferedDomains = StringUtility.toArray(util.getProperty("prefered-domains",user,true),",");
					for (int i=0; preferedDomains != null && i < preferedDomains.length; i++)
					{
						log4j.debug("preferedDomains["+i+"]=["+preferedDomains[i]+"]");
					}
				}
				catch (Exception ignore)
				{
				}
				try
				{
					hiddenDomains = StringUtility.toArray(util.getProperty("hidden-domains",user,true),",");
					for (int i=0; hiddenDomains != null && i < hiddenDomains.length; i++)
					{
						log4j.debug("hiddenDomains["+i+"]=["+hiddenDomains[i]+"]");
					}
				}
				catch (Exception ignore)
				{
				}
				int httpPort = Sp4mwarsManager.getInstance().getHttpPort();
				String adminUrl = "http://localhost:"+httpPort+"/spamwars/";
				if (Sp4mwarsManager.getInstance().isEntrepriseEdition())
				{
					if (Sp4mwarsManager.getInstance().getHttpAdministrationUrl() != null &&
						Sp4mwarsManager.getInstance().getHttpAdministrationUrl().length() > 0)
						adminUrl = Sp4mwarsManager.getInstance().getHttpAdministrationUrl();
					else
						adminUrl = "http://"+Sp4mwarsManager.getInstance().getHostAddress()+":"+httpPort+"/spamwars/";
					// Pour la version web entreprise, il faut passer le parametre fromAddr
					PreparedStatement ps0 = sqlConn.prepareStatement("select VALUE from AS_PROPERTIES where NAME='spamwars-admin-url' and USER_NAME=?");
					ps0.setString(1, user);
					ResultSet rs0 = ps0.executeQuery();
					if (rs0.next())
					{
						adminUrl = rs0.getString(1);
						if (!adminUrl.startsWith("http://") && !adminUrl.startsWith("https://"))
							adminUrl = "http://"+adminUrl;
					}
					rs0.close();
					ps0.close();
				}
		        context = new InitialContext();
		        SpamadminHome home = (SpamadminHome)context.lookup("java:comp/env/ejb/SpamAdminEjb");
		        ejb = home.create();
				// userEmails[0] becomes the default recipient when param has no mail: prefix.
				String[] userEmails = ejb.getRmail(user);
				// "24hour" asks the admin bean for the last day's mail. ret[1] is the list of
				// String arrays: 0 sender, 1 recipient, 2 subject, 3 date in ms, 4 mail name, 6
				// status, 7 captcha. Index 5 is not read.
				Object[] ret = ejb.getMails(user,null,"24hour",0,null,null);
				
				List list = (List)ret[1];
				try
				{
					// A user-level report-plugin= property is tried before the '*' one. Its value
					// is a class name that is instantiated by reflection and given the mail list,
					// and a plugin that runs without error turns domain sorting off.
					PreparedStatement ps = sqlConn.prepareStatement("select VALUE from AS_PROPERTIES where NAME like 'report-plugin=%' and USER_NAME=?");
					ps.setString(1,user);
					ResultSet rs = ps.executeQuery();
					if (rs.next())
					{
						String className = rs.getString(1);
						rs.close();
						ps.close();
						try
						{
							ReportPlugin plugin = (ReportPlugin)Class.forName(className).newInstance();
							plugin.process(user,null,list);
							sortByDomain = false;
						}
						catch(Throwable t)
						{
							log4j.error("report-plugin "+className,t);
						}
					}
					else
					{
						rs.close();
						ps.close();
						ps = sqlConn.prepareStatement("select VALUE from AS_PROPERTIES where NAME like 'report-plugin=%' and USER_NAME='*'");
						rs = ps.executeQuery();
						if (rs.next())
						{
							String className = rs.getString(1);
							try
							{
								ReportPlugin plugin = (ReportPlugin)Class.forName(className).newInstance();
								plugin.process(user,null,list);
								sortByDomain = false;
							}
							catch(Throwable t)
							{
								log4j.error("report-plugin "+className,t);
							}
						}
						rs.close();
						ps.close();
					}
				}
				catch (Exception ignore)
				{
					log4j.debug("searching report-plugin",ignore);
				}
				// param 'file:' : liste des mails lue depuis un fichier (test)
				if (param != null && param.startsWith("file:"))
				{
					list = new ArrayList();
					BufferedReader reader = new BufferedReader(new FileReader(new File(param.substring(5))));
					String line;
					while ((line = reader.readLine()) != null)
					{
						// Each line is split on form feed into one mail array, which must use the
						// same column positions as the getMails rows.
						String[] mm = StringUtility.toArray(line,"\f");
						list.add(mm);
					}
					reader.close();
				}
				String url = adminUrl;
				if (!url.endsWith("/"))
					url += "/";
				// Enterprise links go to mail.jsp filtered by sender. Otherwise they go to
				// report.jsp, or to the user's report-page-url, with sender, recipient, mail name,
				// status and captcha in the query string.
				if (Sp4mwarsManager.getInstance().isEntrepriseEdition())
				{
					url += "mail.jsp";
				}
				else
				{
					String page = "report.jsp";
					try {
						String altPage = util.getProperty("report-page-url",user,true);
						if (altPage != null && altPage.length() > 0) {
							page = altPage;
						}
					}
					catch (Exception ignore) {
					}
					url += page;
				}
				Locale userLocale = Locale.getDefault();
				try
				{
					String userLanguage = util.getProperty("daily-report-language",user,true);
					log4j.debug("userLanguage="+userLanguage);
					if (userLanguage != null && userLanguage.length() >0)
					{
						// "en" maps to Locale.US, and any other code becomes a language-only
						// Locale. An empty or missing value keeps the JVM default.
						if ("en".equals(userLanguage))
							userLocale = Locale.US;
						else
							userLocale = new Locale(userLanguage);
					}
				}
				catch (Exception e)
				{
					log4j.error("finding daily-report-language pref",e);
				}
		        // The bundle localises the body headings. The subject below follows the JVM
		        // default locale instead.
		        ResourceBundle rb = ResourceBundle.getBundle("zenvizo.spamwars.Resources",userLocale);
		        ResourceLoader resLoader = new ResourceLoader(rb);
				String baseUrl = url;
				StringBuilder sb = new StringBuilder("<html>");
	            sb.append("<head><style type=\"text/css\">.description{ color: inherit; background: #ebebeb; border-style: solid; border-color: #8d8d8d; border-width: 0px 1px 1px 0px; } </style></head>"); 
				sb.append("<body>");
				sb.append("<font face=\"arial,helvetica,sans-serif\">");
	            String x = SWResource.getResourceString("pendingMailOn",resLoader);
	            sb.append("<b><i>").append(x).append(" ").append(sdf.format(new Date()));
				if (sortByDomain)
					sb.append(" (").append(SWResource.getResourceString("sortByDomain",resLoader)).append(")");
				sb.append("</i></b><br><br>\n");
				if (list.size() > 0)
				{
					sb.append("<table border=1 cellspacing=0 cellpadding=3>");
					sb.append("<tr>\n");
		            sb.append("<th>").append(SWResource.getResourceString("sender",resLoader)).append("</th>");
		            sb.append("<th>").append(SWResource.getResourceString("subject",resLoader)).append("</th>");
		            sb.append("<th>").append(SWResource.getResourceString("date",resLoader)).append("</th>");
		            sb.append("</tr>\n");
				    if (sortByDomain)
				    {
						TreeMap<String,Map> map = new TreeMap<String,Map>();
						for (int i=0; i < list.size(); i++)
						{
							String[] mm = (String[])list.get(i);
							if (!"???".equals(mm[0]))
							{
								String fromAddr = AntispamUtil.getEmailAddress(mm[0]);
								String domain = fromAddr.substring(fromAddr.indexOf('@')+1);
								String type =domain.substring(domain.lastIndexOf('.')+1); 
								TreeMap gendom = (TreeMap)map.get(type);
								if (gendom == null)
								{
									gendom = new TreeMap();
									map.put(type,gendom);
								}
								TreeMap dom = (TreeMap)gendom.get(domain);
								if (dom == null)
								{
									dom = new TreeMap();
									gendom.put(domain,dom);
								}
								ArrayList l = (ArrayList)dom.get(fromAddr);
								if (l == null)
								{
									l = new ArrayList();
									dom.put(fromAddr,l);
								}
								l.add(mm);
							}
						}
						HashMap<String,String> displayed = new HashMap<String,String>();
						String currentType = "";
						// prefered-domains entries are shown first, in their listed order. An
						// entry with a dot, such as example.com, picks the com group and its
						// domains starting with example, while an entry without a dot, such as
						// org, picks the whole group.
						for (int i=0; preferedDomains != null && i < preferedDomains.length; i++)
						{
							String type = preferedDomains[i];
							String domainName = null;
							if (type.lastIndexOf('.') != -1)
							{
								domainName = type.substring(0,type.lastIndexOf('.'));
								type = type.substring(type.lastIndexOf('.')+1);
							}
							TreeMap mydom = (TreeMap)map.get(type);
							if (mydom != null)
							{
								Iterator it2 = mydom.keySet().iterator();
								String from, to, subject,date, fromDomain;
								while (it2.hasNext())
								{
									String domain = (String)it2.next();
									if (domainName != null)
									{
										if (!domain.startsWith(domainName))
											continue;
									}
									// A hidden-domains entry equal to the domain skips that domain
									// within the prefered pass.
									boolean found = false;
									for (int ii=0; hiddenDomains != null && ii < hiddenDomains.length; ii++)
									{
										if (hiddenDomains[ii].equals(domain))
										{
											found = true;
											break;
										}
									}
									if (found)
										continue;
									TreeMap dom = (TreeMap)((TreeMap)map.get(type)).get(domain);
									if (dom == null)
										continue;
									
									Iterator it3 = dom.keySet().iterator();
									while (it3.hasNext())
									{
										String from0 = (String)it3.next();
										List l = (List)dom.get(from0);
										for (int ii =0; ii < l.size(); ii++)
										{
											String[] mm = (String[])l.get(ii);
											from = mm[0];
											String fromAddr = AntispamUtil.getEmailAddress(from);
											fromDomain = fromAddr.substring(fromAddr.indexOf('@')+1);
											found = false;
											// A hidden entry containing @ hides that exact sender
											// address. An entry without @ hides that sender
											// domain.
											for (int j=0; hiddenDomains != null && j < hiddenDomains.length; j++)
											{
												if (hiddenDomains[j].indexOf('@') == -1 && hiddenDomains[j].equals(fromDomain))
												{
													found = true;
													break;
												}
												if (hiddenDomains[j].indexOf('@') != -1 && hiddenDomains[j].equals(fromAddr))
												{
													found = true;
													break;
												}
											}
											if (found)
												continue;
											// Records the domains already shown so that the
											// second, full pass skips them.
											displayed.put(fromDomain,fromDomain);
											to = mm[1];
											subject = mm[2] == null ? "" : mm[2];
											// Subjects longer than 50 characters are cut to 50
											// characters plus "[...]".
											if (subject.length() > 50)
												subject = subject.substring(0,50)+"[...]";
											date = sdf.format(new Date(Long.parseLong(mm[3])));
											String mailName = mm[4];
											String status = mm[6];
											String captcha = mm[7];
											
											// A header row is written whenever the prefered entry
											// being shown changes.
											if (!currentType.equals(preferedDomains[i]))
											{
												currentType = preferedDomains[i];
												sb.append("<tr><td colspan=3><div class='description'><b><i>").append(currentType).append("</i></b></div></td></tr>\n");
											}
											sb.append("<tr>");
											// Only from and to pass through toUrl. The mail name,
											// status and captcha are appended as they are.
											url = baseUrl+"?from="+toUrl(from)+"&to="+toUrl(to)+"&mn="+mailName+"&st="+status+"&cd="+captcha;
											if (Sp4mwarsManager.getInstance().isEntrepriseEdition())
											{
												url = baseUrl+"?fromAddr="+toUrl(fromAddr);
											}
											sb.append("<td><a href=\"").append(url).append("\">").append(AntispamUtil.toHtml(from)).append("</a></td>");
											sb.append("<td>").append(AntispamUtil.toHtml(subject)).append("</td>");
											sb.append("<td nowrap>").append(date).append("</td>");
											sb.append("</tr>\n");
										}
									}
								}
							}
						}
						// Second pass over all groups in sorted order. A hidden entry equal to a
						// group name, or '*', hides the whole group, so '*' leaves only the
						// prefered domains visible.
						Iterator it = map.keySet().iterator();
						while (it.hasNext())
						{
							String type  = (String)it.next();
							boolean found = false;
							for (int i=0; hiddenDomains != null && i < hiddenDomains.length; i++)
							{
								if (hiddenDomains[i].equals(type) || "*".equals(hiddenDomains[i]))
								{
									found = true;
									break;
								}
							}
							if (found)
								continue;
							TreeMap typedom =  (TreeMap)map.get(type);
							Iterator it2 = typedom.keySet().iterator();
							String from, to, subject,date, fromDomain;
							while (it2.hasNext())
							{
								String domain  = (String)it2.next();
								found = false;
								for (int i=0; hiddenDomains != null && i < hiddenDomains.length; i++)
								{
									if (hiddenDomains[i].equals(domain))
									{
										found = true;
										break;
									}
								}
								if (found)
									continue;
								TreeMap dom =  (TreeMap)((TreeMap)map.get(type)).get(domain);
								Iterator it3 = dom.keySet().iterator();
								while (it3.hasNext())
								{
									String from0 = (String)it3.next();
									List l =  (List)dom.get(from0);
									for (int ii =0; ii < l.size(); ii++)
									{
										String[] mm = (String[])l.get(ii);
										from = mm[0];
										String fromAddr = AntispamUtil.getEmailAddress(from);
										fromDomain = fromAddr.substring(fromAddr.indexOf('@')+1);
										if (displayed.get(fromDomain) != null)
											continue;
										found = false;
										for (int j=0; hiddenDomains != null && j < hiddenDomains.length; j++)
										{
											if (hiddenDomains[j].indexOf('@') == -1 && hiddenDomains[j].equals(fromDomain))
											{
												found = true;
												break;
											}
											if (hiddenDomains[j].indexOf('@') != -1 && hiddenDomains[j].equals(fromAddr))
											{
												found = true;
												break;
											}
										}
										if (found)
											continue;
										to = mm[1];
										subject = mm[2];
										if (subject == null)
											subject = "";
										else if (subject.length() > 50)
											subject = subject.substring(0,50)+"[...]";
										date = sdf.format(new Date(Long.parseLong(mm[3])));
										String mailName = mm[4];
										String status = mm[6];
										String captcha = mm[7];
										
										if (!currentType.equals(type))
										{
											currentType = type;
											sb.append("<tr><td colspan=3><div class='description'><b><i>").append(type).append("</i></b></div></td></tr>\n");
										}
										sb.append("<tr>");
										url = baseUrl+"?from="+toUrl(from)+"&to="+toUrl(to)+"&mn="+mailName+"&st="+status+"&cd="+captcha;
										if (Sp4mwarsManager.getInstance().isEntrepriseEdition())
										{
											url = baseUrl+"?fromAddr="+toUrl(fromAddr);
										}
										sb.append("<td><a href=\"").append(url).append("\">").append(AntispamUtil.toHtml(from)).append("</a></td>");
										sb.append("<td>").append(AntispamUtil.toHtml(subject)).append("</td>");
										sb.append("<td nowrap>").append(date).append("</td>");
										sb.append("</tr>\n");
									}
								}
							}
						}
				    }
				    else
				    {
				    	// Unsorted report: rows appear in the order getMails returned them,
				    	// skipping ??? senders. hidden-domains is not applied here.
				    	String from, to, subject,date;
						for (int i=0; i < list.size(); i++)
						{
							String[] mm = (String[])list.get(i);
							if (!"???".equals(mm[0]))
							{
								from = mm[0];
								String fromAddr = AntispamUtil.getEmailAddress(from);
								to = mm[1];
								subject = mm[2] == null ? "" : mm[2];
								if (subject.length() > 50)
									subject = subject.substring(0,50)+"[...]";
								date = sdf.format(new Date(Long.parseLong(mm[3])));
								String mailName = mm[4];
								String status = mm[6];
								String captcha = mm[7];
								sb.append("<tr>");
								url = baseUrl+"?from="+toUrl(from)+"&to="+toUrl(to)+"&mn="+mailName+"&st="+status+"&cd="+captcha;
								if (Sp4mwarsManager.getInstance().isEntrepriseEdition())
								{
									url = baseUrl+"?fromAddr="+toUrl(fromAddr);
								}
								sb.append("<td><a href=\"").append(url).append("\">").append(AntispamUtil.toHtml(from)).append("</a></td>");
								sb.append("<td>").append(AntispamUtil.toHtml(subject)).append("</td>");
								sb.append("<td nowrap>").append(date).append("</td>");
								sb.append("</tr>\n");
							}
						}
				    }
					sb.append("</table>");
				}
				else
					sb.append(SWResource.getResourceString("noPendingMail",resLoader));
				sb.append("</font>");
				sb.append("</body></html>");
				MailMessage mm = new MailMessage();
				String date = sdf.format(new Date());
		        // The subject language follows the JVM default locale and not
		        // daily-report-language, which only selects the bundle for the body.
		        String lang = Locale.getDefault().getLanguage().toLowerCase();
		        if ("fr".equals(lang))
		           mm.setSubject("Rapport "+spamwars+" - "+date);
		        else
		       	   mm.setSubject(spamwars+" report - "+date);
				// Recipient header: the mail: address, else the user's first registered address,
				// else user@domain.
				if (param != null && param.startsWith("mail:"))
				{
					mm.setToAddress(param.substring(5));
				}
				else if (userEmails != null)
					mm.setToAddress(userEmails[0]);
				else
					mm.setToAddress(user+"@"+this.domain);
				mm.setFromAddress(Sp4mwarsManager.getInstance().getRegistrationAddress());
				mm.setHtmlText(sb.toString());
				PreparedStatement ps = sqlConn.prepareStatement("select FORWARD,DELIVER_LOCAL from MAIL_USERS where USER_NAME=?");
				ps.setString(1,user);
				ResultSet rs = ps.executeQuery();
				if (!rs.next())
				{
					System.err.println("user not found...");
					rs.close();
					ps.close();
					return;
				}
				// FORWARD is the remote address, and an empty value means none. With no remote
				// address the mail is delivered locally, a mail: param forces remote-only delivery
				// to that address, and otherwise DELIVER_LOCAL "1" adds local delivery to
				// user@domain alongside the forward.
				String remoteAddress = rs.getString(1);
				if (param != null && param.startsWith("mail:"))
				{
					remoteAddress = param.substring(5);
				}
				if (remoteAddress != null && remoteAddress.length() == 0)
					remoteAddress = null;
				boolean deliverLocal = "1".equals(rs.getString(2));
				if (remoteAddress == null)
					deliverLocal = true;
				else if (param != null && param.startsWith("mail:"))
					deliverLocal = false;
				String mailTo = user+"@"+this.domain;
				rs.close();
				ps.close();
				File attachmentDir = this.attachmentDir;
				// The message is written to a temporary file in attachmentDir, handed to
				// forwardMail, and then deleted.
				File rfc822file = File.createTempFile("mail",".tmp",this.attachmentDir);
				mm.writeTo(rfc822file);
				util.forwardMail(rfc822file,mm.getFromAddress(),deliverLocal ? mailTo : null,remoteAddress,false);
				rfc822file.delete();
			}
		}
		catch (SQLException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			log4j.error("personnalDailyReport",ex);
		}
		finally
		{
			try
			{
				// The admin bean created for this report is removed in finally, whether building
				// or sending succeeded or failed.
				if (ejb != null)
					ejb.remove();
			}
			catch (Exception ignore)
			{
			}
		}
    }

	// Sends the plain summary for dailyReport to user@domain. Each non-null list is printed under
	// its count, numbered from 1, with the sender address. French text is used when lang is fr and
	// English otherwise. The footer points to the admin URL and, unless the product code is SW, to
	// the registration address.
	private void sendMailReport(String user, String reportType, int nbGrey, int nbBlack, int nbBomb, int nbWhite,
			ArrayList<String[]> grey, ArrayList<String[]> black, ArrayList<String[]> bomb,ArrayList<String[]> white,
			String userLanguage)
	{
		MailMessage mm = new MailMessage();
		String date = sdf.format(new Date());
		String lang;
		if (userLanguage != null && userLanguage.length() > 0)
			lang = userLanguage;
		else
			lang = Locale.getDefault().getLanguage().toLowerCase();
		if ("fr".equals(lang))
		   mm.setSubject("Rapport "+spamwars+" - "+date);
		else
		   mm.setSubject(spamwars+" report - "+date);
		mm.setToAddress(user+"@"+domain);
		mm.setFromAddress(Sp4mwarsManager.getInstance().getRegistrationAddress());
		StringBuilder sb = new StringBuilder();
		String nl = "\n";
		// Only the grey type starts the body with <html><body> and uses <br> line breaks. The
		// other types keep newlines.
		if ("grey".equals(reportType))
		{
			sb.append("<html><body>");
			nl = "<br>\n";
		}
		if ("fr".equals(lang))
		{
			sb.append("Rapport d'activité pour le ").append(date).append(" :").append(nl).append(nl);
			sb.append("Nombre d'adresses entrées dans la liste GRISE              : ").append(nbGrey).append(nl);
		}
		else
		{
			sb.append("Activity report on ").append(date).append(" :").append(nl).append(nl);
			sb.append("Number of address in grey list                             : ").append(nbGrey).append(nl);
		}
		if (grey != null) 
		{
			for (int i=0; i < grey.size(); i++)
			{
				sb.append(" ").append(i+1).append(" ").append(grey.get(i)[0]).append(nl);
			}
			sb.append(nl);
		}
		if ("fr".equals(lang))
			sb.append("Nombre d'adresses entrées dans la liste NOIRE personnelle  : ").append(nbBlack).append(nl);
		else
			sb.append("Number of address in personal black list                   : ").append(nbBlack).append(nl);
		if (black != null) 
		{
			for (int i=0; i < black.size(); i++)
			{
				sb.append(" ").append(i+1).append(" ").append(black.get(i)[0]).append(nl);
			}
			sb.append(nl);
		}
		if ("fr".equals(lang))
			sb.append("Nombre d'adresses entrées dans la liste NOIRE générale     : ").append(nbBomb).append(nl);
		else
			sb.append("Number of address in common black list                     : ").append(nbBomb).append(nl);
		if (bomb != null) 
		{
			for (int i=0; i < bomb.size(); i++)
			{
				sb.append(" ").append(i+1).append(" ").append(bomb.get(i)[0]).append(nl);
			}
			sb.append(nl);
		}
		if ("fr".equals(lang))
			sb.append("Nombre d'adresses entrées dans la liste BLANCHE            : ").append(nbWhite).append(nl);
		else
			sb.append("Number of address in white list                            : ").append(nbWhite).append(nl);
		if (white != null) 
		{
			for (int i=0; i < white.size(); i++)
			{
				sb.append(" ").append(i+1).append(" ").append(white.get(i)[0]).append("\n");
			}
			sb.append(nl);
		}
		sb.append(nl).append("---------------------------------------------------------------------").append(nl);
		int httpPort = Sp4mwarsManager.getInstance().getHttpPort();
		String adminUrl = "http://localhost:"+httpPort+"/spamwars/";
		if (Sp4mwarsManager.getInstance().isEntrepriseEdition())
		{
			if (Sp4mwarsManager.getInstance().getHttpAdministrationUrl() != null &&
					Sp4mwarsManager.getInstance().getHttpAdministrationUrl().length() > 0)
					adminUrl = Sp4mwarsManager.getInstance().getHttpAdministrationUrl();
			else
				adminUrl = "http://"+Sp4mwarsManager.getInstance().getHostAddress()+":"+httpPort+"/spamwars/";
		}
		if ("fr".equals(lang))
		{
			sb.append("Pour modifier les règles de ").append(spamwars);
			sb.append(", connectez-vous sur l'administration Web ");
			sb.append(adminUrl).append("\n");
			// The e-mail administration hint is left out when the product code is SW.
			if (!"SW".equals(Sp4mwarsManager.getInstance().getProduct()))
			{
				sb.append("ou utilisez l'administration par e-mail à l'adresse ");
				sb.append(registrationEmail).append(nl);
			}
		}
		else
		{
			sb.append("In order to modify ").append(spamwars).append(" rules");
			sb.append(", please connect on web administration at ");
			sb.append(adminUrl).append("\n");
			if (!"SW".equals(Sp4mwarsManager.getInstance().getProduct()))
			{
				sb.append("or use email administration : ");
				sb.append(registrationEmail).append(nl);
			}
		}
		mm.setText(sb.toString());
		Connection sqlConn = null;
		try
		{
			// When debug is on, the sender, the user and the whole message are printed to stderr
			// before sending.
			if (debug)
			{
				System.err.println("==> SP4MWARS-TIMER: sendLocalMail - from="+mm.getFromAddress()+" user="+user);
				System.err.println(mm.simpleDisplay());
			}
			sqlConn = ds.getConnection();
			PreparedStatement ps = sqlConn.prepareStatement("select FORWARD,DELIVER_LOCAL from MAIL_USERS where USER_NAME=?");
			ps.setString(1,user);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
			{
				log4j.error("user not found...");
				rs.close();
				ps.close();
				return;
			}
			// Same delivery rule as the HTML report, but without the mail: override. An empty
			// FORWARD means local delivery only, and otherwise DELIVER_LOCAL "1" adds user@domain.
			String remoteAddress = rs.getString(1);
			if (remoteAddress != null && remoteAddress.length() == 0)
				remoteAddress = null;
			boolean deliverLocal = "1".equals(rs.getString(2));
			if (remoteAddress == null)
				deliverLocal = true;
			String mailTo = user+"@"+domain;
			rs.close();
			ps.close();
			File attachmentDir = this.attachmentDir;
			File rfc822file = File.createTempFile("mail",".tmp",this.attachmentDir);
			mm.writeTo(rfc822file);
			AntispamUtil util = new AntispamUtil();
			util.forwardMail(rfc822file,mm.getFromAddress(),deliverLocal ? mailTo : null,remoteAddress,false);
			rfc822file.delete();
		}
		catch (Exception ex)
		{
			log4j.error(ex);
		}
		finally
		{
			try
			{
				if (sqlConn != null)
					sqlConn.close();
			}
			catch (Exception ignore)
			{
			}
		}
	}
    
    // Cancels every timer and schedules the full standard set again from an empty map. Timers
    // created through start(time, operation) are lost.
    public void start()
    {
    	stop();
    	startAllServices(new HashMap<String,String>());
    }

    // Cancels every timer of this bean, whatever its info.
    @SuppressWarnings("unchecked")
	public void stop()
    {
    	TimerService ts = sessionContext.getTimerService();
    	Iterator it = ts.getTimers().iterator();
    	while (it.hasNext())
    	{
    		Timer timer = (Timer)it.next();
    		timer.cancel();
    	}
    }

    // Reschedules one job. A time that parses as a non-zero int is a period in ms, and the job
    // first fires after one second. Anything else, including "0", is passed on as a cron
    // expression. Example: "600000" runs every ten minutes, and "0 0 3 * * ? *" runs daily at
    // 3:00. Earlier timers with that name are cancelled first, so the name ends with a single
    // timer.
    public void start(String time,String operation)
    {
    	// ne rien faire si 'CHECK_POP_ACTIVITY et GatewayMode
    	if (Sp4mwarsManager.getInstance().isEntrepriseEdition() && 
    			Sp4mwarsManager.getInstance().isGatewayMode() &&
    			"CHECK_POP_ACTIVITY".equals(operation))
    		return;
    	int period = 0;
    	try
    	{
    		period = Integer.parseInt(time);
    	}
    	catch (Exception e)
    	{
    	}
		if (period != 0)
		{
			TimerService ts = sessionContext.getTimerService();
			stop(operation);
			@SuppressWarnings("unused")
			Timer t = ts.createTimer(1000L,period,operation);
		}
		else
		{
			TimerService ts = sessionContext.getTimerService();
			stop(operation);
			@SuppressWarnings("unused")
			Timer t = ((TimerServiceImpl) ts).createTimer(time,operation);
		}
    }

    // Cancels every timer whose info equals operation. A null operation does nothing.
    @SuppressWarnings("unchecked")
	public void stop(String operation)
    {
    	if (operation == null)
    		return;
    	TimerService ts = sessionContext.getTimerService();
    	Iterator it = ts.getTimers().iterator();

		while (it.hasNext())
    	{
    		Timer timer = (Timer)it.next();
    		if (operation.equals(timer.getInfo()))
    			timer.cancel();
    	}
    }
    
    // Maps each job name to "schedule TAB next run TAB last run". The schedule is the cron
    // expression or the repeat interval in ms, and times use yyyy/MM/dd HH:mm:ss. The schedule and
    // last run stay empty when the timer is not a TimerImpl, and the last run stays empty before
    // the first firing. The TreeMap keeps the names sorted, and two timers with the same name
    // leave only the later one.
    @SuppressWarnings("unchecked")
	public Map status()
    {
    	TimerService ts = sessionContext.getTimerService();
    	Iterator it = ts.getTimers().iterator();
    	Map m = new TreeMap();
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    	while (it.hasNext())
    	{
    		Timer timer = (Timer)it.next();
    		String info = "";
    		String last = "";
    		
    		try
    		{
    			Trigger trigger = ((TimerImpl)timer).getTrigger();
    			if (trigger instanceof CronTrigger)
    				info = ((CronTrigger)trigger).getCronExpression();
    			else
    				info = ""+((SimpleTrigger)trigger).getRepeatInterval();
    			last = sdf.format(trigger.getPreviousFireTime());
    		}
    		catch (Exception ignore)
    		{
    		}
    		m.put(timer.getInfo(),info+"\t"+sdf.format(timer.getNextTimeout())+"\t"+last);
    	}
    	return m;
    }

    // Uses the same line format as status(), with one entry per timer of that name. A null name
    // gives null, and an unknown name gives an empty list.
    @SuppressWarnings("unchecked")
	public List status(String operation)
    {
    	if (operation == null)
    		return null;
    	TimerService ts = sessionContext.getTimerService();
    	Iterator it = ts.getTimers().iterator();
    	List<String> l = new ArrayList<String>();
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    	while (it.hasNext())
    	{
    		Timer timer = (Timer)it.next();
    		if (operation.equals(timer.getInfo()))
    		{
	    		String info = "";
	    		String last = "";
	    		try
	    		{
	    			Trigger trigger = ((TimerImpl)timer).getTrigger();
	    			if (trigger instanceof CronTrigger)
	    				info = ((CronTrigger)trigger).getCronExpression();
	    			else
	    				info = ""+((SimpleTrigger)trigger).getRepeatInterval();
	    			last = sdf.format(trigger.getPreviousFireTime());
	    		}
	    		catch (Exception ignore)
	    		{
	    		}
	    		l.add(info+"\t"+sdf.format(timer.getNextTimeout())+"\t"+last);
    		}
    	}
    	return l;
    }
    
    // Recursively collects the absolute paths of folders named tmp and does not descend into a tmp
    // folder once found. A folder whose listing is null is skipped, and an error is logged only
    // for the branch where it occurs.
    private void getZenvizoTempDir(File dir, ArrayList<String> list)
    {
    	try
    	{
	    	File[] files = dir.listFiles();
	    	if (files == null)
	    		return;
	    	for (int i=0; i < files.length; i++)
	    	{
	    		if (files[i].isDirectory())
	    		{
	    			if ("tmp".equals(files[i].getName()))
	    				list .add(files[i].getAbsolutePath());
	    			else
	    				getZenvizoTempDir(files[i],list);
	    		}
	    	}
		}
		catch (Throwable t)
		{
			swlog.error(dir.getAbsolutePath()+" error: "+t.toString());
		}
    }
    
	// Update check. The sw-update property is read for usr, otherwise for '*' in editions that are
	// neither personal nor professional, or for the first MAIL_USERS row in those two editions.
	// param replaces the property, "disabled" returns at once, and only "enabled" runs the check.
	// An IllegalStateException whose message starts with outOfDate: marks the install as out of
	// date instead of failing.
	private void update(String user, String param)
	{
        Connection sqlConn = null;
        try
        {
            sqlConn = ds.getConnection();
            AntispamUtil util = new AntispamUtil(sqlConn);
            util.setDebug(debug);
    		if (user == null)
    		{
    			if (!Sp4mwarsManager.getInstance().isPersonalEdition() &&
    					!Sp4mwarsManager.getInstance().isProfessionalEdition())
    				user = "*";
    			else
    			{
                    PreparedStatement ps = sqlConn.prepareStatement("select USER_NAME from MAIL_USERS");
                    ResultSet rs = ps.executeQuery();
                    if (rs.next())
                    	user = rs.getString(1);
                    rs.close();
                    ps.close();
    			}
    		}
    		if (user == null)
    			user = "*";
			String type = util.getProperty("sw-update",user,true);
			if (param != null)
				type = param;
			if ("disabled".equals(type))
				return;
			
			if ("enabled".equals(type))
			{
				SWCheckUpdate checkUpdate = new SWCheckUpdate();
				boolean hasUpdate = false, outOfDate = false;
				try
				{
					hasUpdate = checkUpdate.check();
				}
				catch (IllegalStateException e)
				{
					if (e.getMessage() != null && e.getMessage().startsWith("outOfDate: "))
						outOfDate = true;
					else
						throw e;
				}
				// Outside Windows, an available update opens the PopUpdate window, and a missing
				// display or missing native libraries are caught below as warnings. On Windows,
				// the result is instead written to infodata/updateStatus.dat as UPDATE, OUTOFDATE
				// or UPTODATE, in that order of precedence.
				String os = System.getProperty("os.name").toUpperCase();
				if (hasUpdate && !os.startsWith("WINDOWS"))
				{
					if (hasUpdate)
					{
						UIFactory.SetLookAndFeel("tiny",null,true);
						new PopUpdate(checkUpdate);
					}
				}
				if (os.startsWith("WINDOWS"))
				{
					StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
					sb.append(File.separatorChar).append("apps");
					sb.append(File.separatorChar).append("SpamWars");
					sb.append(File.separatorChar).append("webadmin");
					sb.append(File.separatorChar).append("infodata");
					File dir = new File(sb.toString());
					dir.mkdirs();
					File upd = new File(dir,"updateStatus.dat");
					PrintWriter	out = new PrintWriter(new FileOutputStream(upd));
					out.println(hasUpdate ? "UPDATE"	: (outOfDate ? "OUTOFDATE" : "UPTODATE"));
					out.flush();
					out.close();	
				}
			}
		}
		catch (UnsatisfiedLinkError ule)
		{
			swlog.warn("Error launching PopUpdate: libraries not installed");
		}
		catch (HeadlessException he)
		{
			swlog.warn("Error launching PopUpdate: no display available");
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			swlog.error("update error: "+t.toString());
		}
        finally
        {
            try
            {
                if (sqlConn != null)
                	sqlConn.close();
            }
            catch (Exception e)
            {
            }
        }
	}
	
	// Purges the SMTP grey-list table. Rows not yet OK that are older than the grey-listing delete
	// timeout go first, then OK rows older than the white-listing timeout, both measured back from
	// the current time. Removals are logged to the smtp log only when rows were deleted.
	private void greyListingOperations()
	{
		Connection sqlConn = null;
		try
		{
			sqlConn = ds.getConnection();
			PreparedStatement ps = sqlConn.prepareStatement("delete from AS_SMTP_GREYLIST where STATUS<>'OK' and CDATE<?");
			ps.setLong(1,System.currentTimeMillis()-ConfigurationManager.getInstance().getGreyListingDeleteTimeout());
			int ret = ps.executeUpdate();
            log4j.debug(ret+" rules deleted from SMTP grey-list");
            if (ret > 0)
            	swlog.info(ret+" rules deleted from SMTP grey-list");

			ps = sqlConn.prepareStatement("delete from AS_SMTP_GREYLIST where STATUS='OK' and CDATE<?");
			ps.setLong(1,System.currentTimeMillis()-ConfigurationManager.getInstance().getWhiteListingDeleteTimeout());
			ret = ps.executeUpdate();
            log4j.debug(ret+" rules deleted from SMTP white-list");
            if (ret > 0)
            	swlog.info(ret+" rules deleted from SMTP white-list");
		}
		catch (Throwable t)
		{
			log4j.error("greyListingOperations",t);
			swlog.error("in greyListingOperations : "+t.toString());
		}
		finally
		{
			try
			{
				if (sqlConn != null)
					sqlConn.close();
			}
			catch (Exception ignore)
			{
			}
		}
	}
}
