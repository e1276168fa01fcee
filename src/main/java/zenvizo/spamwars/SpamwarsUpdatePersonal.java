/*
 * Applies a fixed, ordered list of named upgrade patches to an installed Personal edition.
 * getPatchSize and getPatch expose the patches list by index, and executePatch maps each name to
 * one method. Some patches talk to the local admin or dbupdate beans through a JNDI context built
 * by getProperties from rmiPort, rmiUser and rmiPassword. Others rewrite install files under the
 * zenvizo.home or zenvizo.base directory by writing a temp file and copying it back over the
 * original. Most file checks skip work already done, so rerunning a patch leaves files as they
 * are.
 */
package zenvizo.spamwars;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import zenvizo.install.RegEdit;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.MailEndpointDefinition;
import zenvizo.server.Manager;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.spamwars.system.admin.Spamadmin;
import zenvizo.spamwars.system.admin.SpamadminHome;
import zenvizo.spamwars.system.dbupdate.Dbupdate;
import zenvizo.spamwars.system.dbupdate.DbupdateHome;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;

/** Update patches for the SPAMWARS Personal edition
 */
@ClassVersion
(
  date = 
  {
    "14/08/2008",
    "21/08/2008",
    "30/08/2008",
    "31/08/2008",
    "04/09/2008",
    "24/09/2008",
    "25/09/2008",
    "30/09/2008",
    "01/10/2008",
    "03/0/2008",
    "08/10/2008",
    "12/11/2008",
    "16/12/2008",
    "13/01/2009",
    "12/03/2009",
  },
  reason =
  {
    "SpamwarsAgent",
    "CheckRules",
    "fix bug in SpamwarsAgent patch (create a create-shortcut.bat file)",
    "don't display info for vista",
    "GlobalManagement",
    "CopyExe",
    "CheckJeefs",
    "CheckAdminPreferences",
    "UnicodeNames",
    "add SpamWars restart on mail gw idle",
    "SpamwarsAgent-RunAsAdmin",
    "check jms.jar",
    "check-rules-2",
    "ChangeUserDirectories",
    "ChangeMailServer",
  }
)
public class SpamwarsUpdatePersonal
extends SpamwarsUpdate
{
  // Patch names in apply order. Each entry must match a string tested in executePatch exactly, or
  // it is logged and does nothing. "SpamwarsAgent-RunAsAdmin" runs the same method as
  // "SpamwarsAgent".
  String[] patches =
  {
    "CronTriggers",
    "UpdateJsp",
    "ConfigFile+LinuxShell",
    "SpamwarsAgent",
    "CheckRules",
    "ShortCut",
    "GlobalManagement",
    "CopyExe",
    "CheckJeefs",
    "CheckAdminPreferences",
    "UnicodeNames",
    "RestartOnIdle",
    "SpamwarsAgent-RunAsAdmin",
    "CheckJmsJar",
    "CheckRules2",
    "ChangeUserDirectories",
    "ChangeMailServer",
  };

  public SpamwarsUpdatePersonal()
  {
    super();
  }

  public SpamwarsUpdatePersonal
  (
    boolean isPartner
  )
  {
    super();
  } 

  // Bounds the index range for getPatch, which is 0 to length-1.
  protected int getPatchSize()
  {
    return patches.length;
  }

  protected String getPatch
  (
    int i
  )
  {
    // An index outside 0..getPatchSize()-1 throws ArrayIndexOutOfBoundsException.
    return patches[i];
  }

  public void executePatch
  (
    String update
  )
  throws Exception
  {
    // Exceptions from the chosen method reach the caller, except where that method catches them
    // itself: the autorun step of spamwarsAgent, changeUserDirectories and changeMailServerLog.
    swlog.info("Execute Patch [" + update + "]");

    if ("CronTriggers".equals(update))
      cronTrigger();
    else if ("UpdateJsp".equals(update))
      updateJsp();
    else if ("ConfigFile+LinuxShell".equals(update))
      configFileLinuxShell();
    else if ("SpamwarsAgent".equals(update))
      spamwarsAgent();
    else if ("CheckRules".equals(update))
      checkRules();
    else if ("ShortCut".equals(update))
      shortCuts();
    else if ("GlobalManagement".equals(update))
      globalManagement();
    else if ("CopyExe".equals(update))
      copyExe();
    else if ("CheckJeefs".equals(update))
      checkJeefs();
    else if ("CheckAdminPreferences".equals(update))
      checkAdminPreferences();
    else if ("UnicodeNames".equals(update))
      unicodeNames();
    else if ("RestartOnIdle".equals(update))
      restartOnIdle();
    else if ("SpamwarsAgent-RunAsAdmin".equals(update))
      spamwarsAgent();
    else if ("CheckJmsJar".equals(update))
      checkJmsJar();
    else if ("CheckRules2".equals(update))
      checkRules2();
    else if ("ChangeUserDirectories".equals(update))
      changeUserDirectories();
    else if ("ChangeMailServer".equals(update))
      changeMailServerLog();
  }

  private Hashtable getProperties
  (
    String what
  )
  {
    Hashtable props = new Hashtable();
    props.put
    (
      Context.INITIAL_CONTEXT_FACTORY, 
      "zenvizo.client.ClientInitialContextFactory"
    );
    props.put
    (
      Context.PROVIDER_URL, 
      "jbrmi://localhost:" + rmiPort
    );

    // Credentials are sent only when a user is set. The password is added as it is, even if null.
    if (rmiUser != null)
    {
      props.put
      (
        Context.SECURITY_PRINCIPAL, 
        rmiUser
      );

      props.put
      (
        Context.SECURITY_CREDENTIALS, 
        rmiPassword
      );
    }

    if ("dbupdate".equals(what))
    {
      props.put
      (
        "ejb.home.intf", 
        "zenvizo.spamwars.system.dbupdate.DbupdateHome"
      );

      props.put
      (
        "ejb.ejb.intf", 
        "zenvizo.spamwars.system.dbupdate.Dbupdate"
      );
    }
    else if ("admin".equals(what))
    {
      props.put
      (
        "ejb.home.intf", 
        "zenvizo.spamwars.system.admin.SpamadminHome"
      );

      props.put
      (
        "ejb.ejb.intf", 
        "zenvizo.spamwars.system.admin.Spamadmin"
      );
    }

    return props;
  }

  public void cronTrigger()
  throws Exception
  {
      // Stops and then starts the dbupdate bean, then removes the instance created here.
      InitialContext initialContext = 
        new InitialContext
        (
          getProperties("dbupdate")
        );

      DbupdateHome home =
        (DbupdateHome)initialContext.lookup("DBUpdate");
      Dbupdate ejb = home.create();

      ejb.stop();
      ejb.start();
      ejb.remove();
  }

  public void updateJsp()
  throws Exception
  {
    // Deletes the .java and .class files generated for JSPs in the embedded Tomcat work directory.
    // This makes the pages get compiled again from their sources.
    StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
    sb.append(File.separatorChar).append("3rd");
    sb.append(File.separatorChar).append("apache-tomcat-5.5.17-embed");
    sb.append(File.separatorChar).append("work");
    sb.append(File.separatorChar).append("Embedded");
    sb.append(File.separatorChar).append("localhost");
    sb.append(File.separatorChar).append("spamwars");
    sb.append(File.separatorChar).append("org");
    sb.append(File.separatorChar).append("apache");
    sb.append(File.separatorChar).append("jsp");
    File dir = new File(sb.toString());
    File[] files = dir.listFiles();
    // listFiles returns null when the directory is missing, and the null test then skips the loop.
    // Only direct children are looked at.
    for (int i = 0; files != null && i < files.length; i++)
    {
      if (files[i].getName().endsWith(".class") || files[i].getName().endsWith(".java"))
        files[i].delete();
    }
  }

  // Creates start and stop shell scripts on non-Windows systems and quotes arguments in
  // launchtool.sh. It then updates wrapper.conf and server.xml under the base conf directory on
  // every system.
  public void configFileLinuxShell()
  throws Exception
  {
    File f = null, dir = null;
    String os = System.getProperty("os.name").toUpperCase();
    // Any OS name starting with "MAC" becomes "MACOSX", so the equality tests below pick the
    // .command script names.
    if (os.startsWith("MAC"))
      os = "MACOSX";
    String zenvizoHome = System.getProperty("zenvizo.home");

    if (!os.startsWith("WINDOWS"))
    {
      StringBuilder sb = new StringBuilder(zenvizoHome);
      sb.append(File.separatorChar).append("bin");
      dir = new File(sb.toString());

      if (!"MACOSX".equals(os))
        f = new File(dir, "startup.sh");
      else
        f = new File(dir, "startup.command");

      // Existing scripts are left untouched. Only missing ones are written.
      if (!f.exists())
      {
        PrintWriter out = new PrintWriter(new FileOutputStream(f));
        out.println("#!/bin/sh");
        out.println(zenvizoHome + "/bin/launchtool.sh zenvizo.tools.Launcher \\");
        out.println("\t-c \"" + zenvizoHome + "/bin/spamwars.sh\" \\");
        out.println("\t-p start \\");
        out.println("\t-P SpamWars \\");
        out.println("\t-t starting \\");
        out.println("\t-o started \\");
        // "$@" passes each caller argument on as a separate word.
        out.println("\t\"$@\"");

        out.flush();
        out.close();

        // Sets mode 755 so the new script can run.
        chmod(f);
      }
      
      if (!"MACOSX".equals(os))
        f = new File(dir, "shutdown.sh");
      else
        f = new File(dir, "shutdown.command");

      if (!f.exists())
      {
        PrintWriter out = new PrintWriter(new FileOutputStream(f));
        out.println("#!/bin/sh");
        out.println(zenvizoHome + "/bin/launchtool.sh zenvizo.tools.Launcher \\");
        out.println("\t-c \"" + zenvizoHome + "/bin/spamwars.sh\" \\");
        out.println("\t-p stop \\");
        out.println("\t-P SpamWars \\");
        out.println("\t-t stopping \\");
        out.println("\t-o stopped \\");
        out.println("\t\"$@\"");

        out.flush();
        out.close();

        chmod(f);
      }

      // check launchtool.sh, first occurrence of $* on each line must be replaced by "$@"
      f = new File(dir, "launchtool.sh");
      if (f.exists())
      {
        // The rewrite goes to a temp file first, so the original is replaced only after all its
        // lines have been read.
        File tmp = File.createTempFile("launchtool", ".tmp");
        PrintWriter out = new PrintWriter(new FileOutputStream(tmp));
        BufferedReader reader = new BufferedReader(new FileReader(f));

        String line;
        while((line = reader.readLine()) != null)
        {
          int sep;

          // For example, a line `java $* -x $*` becomes `java "$@" -x $*`, because only the first
          // match is replaced.
          if ((sep = line.indexOf("$*")) != -1)
            line = line.substring(0, sep) + "\"$@\"" + line.substring(sep + 2);

          out.println(line);
        }

        reader.close();
        out.flush();
        out.close();

        FileUtility.CopyFile(tmp, f);
        // The mode is set again after the content is copied back.
        chmod(f);
        tmp.delete();
      }
    }

    // This part runs on every system and reads from zenvizo.base, not zenvizo.home.
    StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
    sb.append(File.separatorChar).append("conf");
    dir = new File(sb.toString());
    
    // wrapper.conf
    f = new File(dir, "wrapper.conf");
    if (f.exists())
    {
      // check the properties in the conf file

      boolean hasRmiServerHostName = false;
      boolean hasOldLogfile = false;

      Properties p = new Properties();
      FileInputStream in = new FileInputStream(f);
      p.load(in);
      in.close();
      // A missing rollmode key marks the old log settings, which the rewrite loop updates.
      hasOldLogfile = p.getProperty("wrapper.logfile.rollmode") == null;

      // Looks for the RMI hostname option under any additional-option index, so a file that
      // already has it is not given a second one.
      for
      (
        Enumeration en = p.propertyNames(); 
        en.hasMoreElements();
      )
      {
        String key = (String)en.nextElement();
        String val = p.getProperty(key);

        if (key.startsWith("wrapper.java.additional.") && val.equals("-Djava.rmi.server.hostname=127.0.0.1"))
        {
          hasRmiServerHostName = true;
        }
      }

      File tmp = File.createTempFile("wrapper", ".tmp");
      PrintWriter out = new PrintWriter(new FileOutputStream(tmp));
      BufferedReader reader = new BufferedReader(new FileReader(f));
      // Holds the index of the last wrapper.java.additional.N key read, until the two new options
      // are written.
      int nbAdditional = 0;

      String line;
      while((line = reader.readLine()) != null)
      {
        // The new options go in at the first blank line after an additional key. For example, if
        // the last key read was wrapper.java.additional.3, the lines .4 (RMI hostname) and .5
        // (-DSP4MWARS=true) are written before the blank line. They are written only once.
        if (line.length() == 0)
        {
          if (!hasRmiServerHostName && nbAdditional > 0)
          {
            nbAdditional++;
            out.println
            (
              "wrapper.java.additional." + nbAdditional + "=" +
              "-Djava.rmi.server.hostname=127.0.0.1"
            );

            nbAdditional++;
            out.println
            (
              "wrapper.java.additional." + nbAdditional + "=" +
              "-DSP4MWARS=true"
            );

            hasRmiServerHostName = true;
          }
          
          out.println(line);
        }
        else if (line.startsWith("#") || line.indexOf('=') == -1)
          out.println(line);
        else
        {
          int sep = line.indexOf('=');
          String key = line.substring(0, sep).trim();
          String val = line.substring(sep + 1).trim();

          // The number after the last dot becomes nbAdditional. A non-numeric suffix throws
          // NumberFormatException and ends the patch before the file is replaced.
          if (!hasRmiServerHostName && key.startsWith("wrapper.java.additional."))
          {
            sep = key.lastIndexOf('.');
            nbAdditional = Integer.parseInt(key.substring(sep + 1));
          }

          if (hasOldLogfile)
          {
            if ("wrapper.logfile".equals(key))
            {
              // Points the wrapper log at repository/logs/zenvizo.out under the home directory,
              // using the platform separator.
              sb = new StringBuilder("wrapper.logfile=");
              sb.append(zenvizoHome);
              sb.append(File.separatorChar).append("repository");
              sb.append(File.separatorChar).append("logs");
              sb.append(File.separatorChar).append("zenvizo.out");
              line = sb.toString();
            }
            else if ("wrapper.logfile.format".equals(key))
              line = "wrapper.logfile.format=TM";
            else if ("wrapper.logfile.loglevel".equals(key))
              line = "wrapper.logfile.loglevel=INFO";
            else if ("wrapper.logfile.maxsize".equals(key))
            {
              // The maxsize line is written, then a blank line, and then rollmode is emitted as
              // the current line. Clearing the flag stops any later logfile keys from being
              // rewritten.
              line = "wrapper.logfile.maxsize=5m";
              out.println(line);
              out.println();
              line = "wrapper.logfile.rollmode=WRAPPER";
              hasOldLogfile = false;
            }
          }

          out.println(line);
        }
      }

      reader.close();
      out.flush();
      out.close();

      FileUtility.CopyFile(tmp, f);
      tmp.delete();
    }

    // server.xml: drop the zenvizo.out stderr redirection
    f = new File(dir, "server.xml");
    if (f.exists())
    {
      File tmp = File.createTempFile("wrapper", ".tmp");
      PrintWriter out = new PrintWriter(new FileOutputStream(tmp));
      BufferedReader reader = new BufferedReader(new FileReader(f));

      String line;
      while((line = reader.readLine()) != null)
      {
        // Drops every line with this stderr redirection and keeps all other lines in order.
        if (line.indexOf("<stderr>logs/zenvizo.out</stderr>") != -1)
          continue;

        out.println(line);
      }

      reader.close();
      out.flush();
      out.close();

      FileUtility.CopyFile(tmp, f);
      tmp.delete();
    }
  
  }

  // Windows only, and only when SpamWarsAgent.exe exists in bin. It adds the wrapper launcher
  // settings, the agent shortcut entry and a shortcut batch file, and registers autorun when it is
  // not already set.
  public void spamwarsAgent()
  throws Exception
  {
    String os = System.getProperty("os.name").toUpperCase();
    if (!os.startsWith("WINDOWS"))
      return;

    String zenvizoHome = System.getProperty("zenvizo.home");
    StringBuilder sb = new StringBuilder(zenvizoHome);
    sb.append(File.separatorChar).append("bin");
    File binDir = new File(sb.toString());
    sb.append(File.separatorChar).append("SpamWarsAgent.exe");
    File agent = new File(sb.toString());
    if (!agent.exists())
      return;

    checkWrapperConf();

    checkShortCut();

    // The batch file is written only when absent. It runs the shortcut maker with shortcut.conf,
    // so it depends on the entry that checkShortCut adds.
    File upd = new File(binDir, "create-shortcut.bat");
    if (!upd.exists())
    {
      PrintWriter out = new PrintWriter(new FileOutputStream(upd));
      out.println("rem");
      out.println("rem This batch will add a 'SWAgent' shortcut in the 'Start -> All programs -> SPAMWARS' menu");
      out.println("rem");
      out.println("@echo off");

      out.println
      (
        "\"" + zenvizoHome + "\\bin\\ZenvizoShortcutMaker.exe\" -h " +
        "\"" + zenvizoHome + "\" -n SPAMWARS" +
        " -c \"" + zenvizoHome + "\\bin\\shortcut.conf\" -p spamwars"
      );
      out.println();
      out.flush();
      out.close();
    }

    // Autorun is registered only when os.version is not "6.1". Any failure here, including a
    // Throwable, is printed and not thrown, so the patch still counts as done.
    if (!"6.1".equals(System.getProperty("os.version")))
    {
      try
      {
        RegEdit re = new RegEdit();
        String val = re.isInAutoRun("SpamWars");
        if (val == null)
        {
          re.autoRun
          (
            "SpamWars", 
            "\"" + zenvizoHome + "\\bin\\SpamWarsAgent.exe\" " + 
            zenvizoHome + "\\bin\\spamwars.exe*http://localhost:" + httpPort
          );

          // The run-as-admin setting is added only on Vista and only when the autorun entry was
          // just created.
          if (os.indexOf("VISTA") != -1)
            re.runAsAdmin("\"" + zenvizoHome + "\\bin\\SpamWarsAgent.exe\"");
        }
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
    }
  }

  // Writes the same shortcut batch as spamwarsAgent, without requiring the agent executable or
  // changing any config.
  public void shortCuts()
  throws Exception
  {
    String os = System.getProperty("os.name").toUpperCase();
    if (!os.startsWith("WINDOWS"))
      return;

    String zenvizoHome = System.getProperty("zenvizo.home");
    StringBuilder sb = new StringBuilder(zenvizoHome);
    sb.append(File.separatorChar).append("bin");
    File dir = new File(sb.toString());

    File upd = new File(dir, "create-shortcut.bat");
    if (!upd.exists())
    {
      PrintWriter out = new PrintWriter(new FileOutputStream(upd));
      out.println("rem");
      out.println("rem This batch will add a 'SWAgent' shortcut in the 'Start -> All programs -> SPAMWARS' menu");
      out.println("rem");
      out.println("@echo off");

      out.println
      (
        "\"" + zenvizoHome + "\\bin\\ZenvizoShortcutMaker.exe\" -h " +
        "\"" + zenvizoHome + "\" -n SPAMWARS" +
        " -c \"" + zenvizoHome + "\\bin\\shortcut.conf\" -p spamwars"
      );
      out.println();
      out.flush();
      out.close();
    }
  }

  public void checkRules()
  throws Exception
  {
    // Sets the "check-rules" server parameter to "all" on the admin bean, then removes the bean
    // instance.
    InitialContext initialContext = 
      new InitialContext
      (
        getProperties("admin")
      );

    SpamadminHome home =
      (SpamadminHome)initialContext.lookup("SpamAdminEjb");
    Spamadmin ejb = home.create();

    ejb.setServerParameter
    (
      "check-rules",
      "all"
    );

    ejb.remove();
  }

  public void checkRules2()
  throws Exception
  {
    // Same steps as checkRules, with the "check-rules-2" parameter.
    InitialContext initialContext = 
      new InitialContext
      (
        getProperties("admin")
      );

    SpamadminHome home =
      (SpamadminHome)initialContext.lookup("SpamAdminEjb");
    Spamadmin ejb = home.create();

    ejb.setServerParameter
    (
      "check-rules-2",
      "all"
    );

    ejb.remove();
  }

  public void globalManagement()
  throws Exception
  {
    // Sets "check-global-management" on the admin bean. It then runs three file checks, each of
    // which may throw IOException after the server parameter is already set.
    InitialContext initialContext = 
      new InitialContext
      (
        getProperties("admin")
      );

    SpamadminHome home =
      (SpamadminHome)initialContext.lookup("SpamAdminEjb");
    Spamadmin ejb = home.create();

    ejb.setServerParameter
    (
      "check-global-management",
      "all"
    );

    ejb.remove();

    checkWrapperConf();

    checkShortCut();

    // Fails with FileNotFoundException on Windows when bin/uninstall.bat is missing.
    checkUninstall();
  }

  // Windows only. Makes info.exe and popupdate.exe as copies of spamwars.exe, which
  // checkWrapperConf maps to their own main classes. Existing copies are kept.
  public void copyExe()
  throws Exception
  {
    String os = System.getProperty("os.name").toUpperCase();
    if (!os.startsWith("WINDOWS"))
      return;

    checkWrapperConf();

    String zenvizoHome = System.getProperty("zenvizo.home");
    StringBuilder sb = new StringBuilder(zenvizoHome);
    sb.append(File.separatorChar).append("bin");
    File bin = new File(sb.toString());

    File spamwars = new File(bin, "spamwars.exe");
    if (!spamwars.exists())
      return;

    File exe = new File(bin, "info.exe");
    if (!exe.exists())
      FileUtility.CopyFile(spamwars, exe);

    exe = new File(bin, "popupdate.exe");
    if (!exe.exists())
      FileUtility.CopyFile(spamwars, exe);
  }

  public void checkJeefs()
  throws Exception
  {
    // Assumes the SP4MWARS_READ gateway reads from a mail endpoint. Any other endpoint type fails
    // the cast with ClassCastException.
    GatewayDefinition gw = Manager.getInstance().getFsBroker().getAdminRem().getGatewayDefinition("SP4MWARS_READ");

    if (!"zenvizo.spamwars.AntispamUtil".equals(((MailEndpointDefinition)gw.getReadFrom()).getMailAccountClass()))
    {
      ((MailEndpointDefinition)gw.getReadFrom()).setMailAccountClass("zenvizo.spamwars.AntispamUtil");

      // The gateway definition is written back only when the account class was changed.
      Manager.getInstance().getFsBroker().getAdminRem().setGatewayDefinition(gw);
    }
  }

  public void checkAdminPreferences()
  throws Exception
  {
    // Sets "check-admin-preferences" on the admin bean.
    InitialContext initialContext = 
      new InitialContext
      (
        getProperties("admin")
      );

    SpamadminHome home =
      (SpamadminHome)initialContext.lookup("SpamAdminEjb");
    Spamadmin ejb = home.create();

    ejb.setServerParameter
    (
      "check-admin-preferences",
      "all"
    );

    ejb.remove();
  }

  public void unicodeNames()
  throws Exception
  {
    // Sets "check-unicode-names" on the admin bean.
    InitialContext initialContext = 
      new InitialContext
      (
        getProperties("admin")
      );

    SpamadminHome home =
      (SpamadminHome)initialContext.lookup("SpamAdminEjb");
    Spamadmin ejb = home.create();

    ejb.setServerParameter
    (
      "check-unicode-names",
      "all"
    );

    ejb.remove();
  }
  
  // Adds the wrapper restart triggers, starts a CHECK_POP_ACTIVITY timer through the dbupdate
  // bean, and then sets "check-sender-accept" on the admin bean.
  public void restartOnIdle()
  throws Exception
  {
    checkWrapperConf();

    InitialContext initialContext = 
      new InitialContext
      (
        getProperties("dbupdate")
      );

    DbupdateHome home =
      (DbupdateHome)initialContext.lookup("DBUpdate");
    Dbupdate ejb = home.create();
    
    // set the restart timer to twice the pollingTimeout of 
    // SP4MWARS_READ, the pollingTimeout counting as at least 2 minutes
    long pollingTimeout = 2*60*1000;
    // For example, a 60000 ms polling timeout is raised to 120000, so the timer gets "240000". A
    // 300000 ms timeout gives "600000". If the lookup fails, the 120000 default is kept.
    try
    {
      pollingTimeout = Manager.getInstance().getFsBroker().getAdminRem().getGatewayDefinition("SP4MWARS_READ").getPollingTimeout();
      if (pollingTimeout < 2*60*1000)
        pollingTimeout = 2*60*1000;
    }
    catch (Exception ex)
    {
    }

    // The timer period is passed as a decimal string.
    ejb.start(""+(2*pollingTimeout), "CHECK_POP_ACTIVITY");

    ejb.remove();
    
    // change the sender acceptor 
    
    initialContext = 
      new InitialContext
      (
        getProperties("admin")
      );

    SpamadminHome adminHome =
      (SpamadminHome)initialContext.lookup("SpamAdminEjb");
    Spamadmin adminEjb = adminHome.create();

    adminEjb.setServerParameter
    (
      "check-sender-accept",
      "all"
    );

    adminEjb.remove();
  }

  // Windows only. Adds the agent line to the [SHORTCUT] section of shortcut.conf, just before the
  // blank line that ends the section. A missing shortcut.conf throws FileNotFoundException.
  private void checkShortCut()
  throws IOException
  {
    String os = System.getProperty("os.name").toUpperCase();
    if (!os.startsWith("WINDOWS"))
      return;

    String zenvizoHome = System.getProperty("zenvizo.home");
    StringBuilder sb = new StringBuilder(zenvizoHome);
    sb.append(File.separatorChar).append("bin");
    File dir = new File(sb.toString());

    File shortcut = new File(dir, "shortcut.conf");

    File tmp = File.createTempFile("shortcut", ".tmp");
    PrintWriter out = new PrintWriter(new FileOutputStream(tmp));
    BufferedReader reader = new BufferedReader(new FileReader(shortcut));

    boolean inShortcut = false;
    boolean found = false;
    String line;
    while((line = reader.readLine()) != null)
    {
      if (line.startsWith("[SHORTCUT]"))
        inShortcut = true;

      // A blank line ends the section. Without one before end of file, no entry is added.
      if (inShortcut && line.length() == 0)
      {
        inShortcut = false;

        if (!found)
        {
          out.println
          (
            "SpamWarsAgent.exe|4. SWAgent.lnk||0|1|" + 
            zenvizoHome + "\\bin\\spamwars.exe*http://localhost:" + httpPort +
            "*" + zenvizoHome + "|7|1"
          );
        }
      }

      // An existing agent line stops the read. Because found is then true, the partly written temp
      // file is discarded and the original is kept.
      if (inShortcut && line.startsWith("SpamWarsAgent.exe"))
      {
        found = true;
        break;
      }

      out.println(line);
    }

    reader.close();

    out.flush();
    out.close();

    // The file is replaced only when the entry was added.
    if (!found)
      FileUtility.CopyFile(tmp, shortcut);

    tmp.delete();

  }

  // Keeps wrapper.conf as it is and appends a block for each missing launcher key or restart
  // trigger. When all five keys exist, the file is not touched. A missing wrapper.conf is skipped.
  private void checkWrapperConf()
  throws IOException
  {
    String zenvizoHome = System.getProperty("zenvizo.home");
    StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
    sb.append(File.separatorChar).append("conf");
    File dir = new File(sb.toString());
    File wrapper = new File(dir, "wrapper.conf");
    if (!wrapper.exists())
      return;

    Properties p = new Properties();
    FileInputStream in = new FileInputStream(wrapper);
    p.load(in);
    in.close();

    boolean needsUpdate = false;

    if 
    (
      p.getProperty("zenvizo.spamwars.launcher") == null
      ||
      p.getProperty("zenvizo.popupdate.launcher") == null
      ||
      p.getProperty("zenvizo.info.launcher") == null
      ||
      p.getProperty("wrapper.filter.trigger.1") == null
      ||
      p.getProperty("wrapper.filter.trigger.2") == null
    )
    { 
      needsUpdate = true;
    }

    if (needsUpdate)
    {
      File tmp = File.createTempFile("wrapper", ".tmp");
      PrintWriter out = new PrintWriter(new FileOutputStream(tmp));
      BufferedReader reader = new BufferedReader(new FileReader(wrapper));

      String line;
      // Every existing line is copied as it is, so new blocks always go at the end.
      while((line = reader.readLine()) != null)
        out.println(line);

      reader.close();

      if (p.getProperty("zenvizo.spamwars.launcher") == null)
      {
        out.println("#********************************************************************");
        out.println("# SpamWars launcher spamwars.exe Properties");
        out.println("#********************************************************************");
        out.println("zenvizo.spamwars.launcher=zenvizo.util.ToolLauncher");
        out.println("zenvizo.spamwars.mainclass=zenvizo.spamwars.InfoPanel");
        out.println("zenvizo.spamwars.console=FALSE");
        out.println("zenvizo.spamwars.splashscreen=" + zenvizoHome + "/bin/spamwars.png");
        out.println();
      }
      if (p.getProperty("zenvizo.popupdate.launcher") == null)
      {
        out.println("#********************************************************************");
        out.println("# SpamWars launcher popupdate.exe Properties");
        out.println("#********************************************************************");
        out.println("zenvizo.popupdate.launcher=zenvizo.util.ToolLauncher");
        out.println("zenvizo.popupdate.mainclass=zenvizo.spamwars.PopUpdate");
        out.println("zenvizo.popupdate.console=FALSE");
        out.println();
      }
      if (p.getProperty("zenvizo.info.launcher") == null)
      {
        out.println("#********************************************************************");
        out.println("# SpamWars launcher info.exe Properties");
        out.println("#********************************************************************");
        out.println("zenvizo.info.launcher=zenvizo.util.ToolLauncher");
        out.println("zenvizo.info.mainclass=zenvizo.spamwars.SWAgentPanel");
        out.println("zenvizo.info.console=FALSE");
        out.println();
      }
      if (p.getProperty("wrapper.filter.trigger.1") == null)
      {
        out.println("#********************************************************************");
        out.println("# SpamWars restart on error");
        out.println("#********************************************************************");
        // Makes the service wrapper restart the JVM when this text appears in its output.
        out.println("wrapper.filter.trigger.1=java.lang.OutOfMemoryError");
        out.println("wrapper.filter.action.1=RESTART");
        out.println();
      }
      if (p.getProperty("wrapper.filter.trigger.2") == null)
      {
        out.println("#********************************************************************");
        out.println("# SpamWars restart on mail gw idle");
        out.println("#********************************************************************");
        // This output text triggers a restart, so log messages using it must keep the exact
        // wording.
        out.println("wrapper.filter.trigger.2=SpamWars must be restarted.");
        out.println("wrapper.filter.action.2=RESTART");
        out.println();
      }
      out.println();

      out.flush();
      out.close();

      FileUtility.CopyFile(tmp, wrapper);
      tmp.delete();
    }
  }

  // Windows only. Rewrites bin/uninstall.bat so its CLASSPATH lists the UI and install jars and
  // its uninstaller call carries -DSP4MWARS=true. A missing file throws FileNotFoundException.
  private void checkUninstall()
  throws IOException
  {
    String os = System.getProperty("os.name").toUpperCase();
    if (!os.startsWith("WINDOWS"))
      return;

    String zenvizoHome = System.getProperty("zenvizo.home");
    StringBuilder sb = new StringBuilder(zenvizoHome);
    sb.append(File.separatorChar).append("bin");
    File dir = new File(sb.toString());

    File uninstall = new File(dir, "uninstall.bat");

    File tmp = File.createTempFile("uninstall", ".tmp");
    PrintWriter out = new PrintWriter(new FileOutputStream(tmp));
    BufferedReader reader = new BufferedReader(new FileReader(uninstall));

    boolean needUpdate = false;

    String line;
    while((line = reader.readLine()) != null)
    {
      if (line.startsWith("set CLASSPATH"))
      {
        // A CLASSPATH line that already mentions zenvizo-ui-lite counts as updated. Any other
        // CLASSPATH line is replaced by the full list.
        if (line.indexOf("zenvizo-ui-lite") == -1)
        {
          needUpdate = true;
          // The new CLASSPATH is written as one line, with paths under the home directory joined
          // by ';'.
          out.print("set CLASSPATH=" + zenvizoHome + "\\lib\\jeebop-install.jar;");
          out.print(zenvizoHome + "\\lib\\jeebop-ui-lite.jar;" + zenvizoHome + "\\lib\\jeebop-ui.jar;");
          out.print(zenvizoHome + "\\common\\lib\\tinylaf.jar;" + zenvizoHome + "\\common\\lib\\registry.jar;");
          out.println(zenvizoHome + "\\common\\lib\\jhall.jar");
          continue;
        }
      }
      else if (line.indexOf("zenvizo.install.Uninstall") != -1)
      {
        if (line.indexOf("-DSP4MWARS=true") == -1)
        {
          needUpdate = true;
          int pos = line.indexOf("zenvizo.install.Uninstall");
          // The system property is placed in front of the first "zenvizo.install.Uninstall" on the
          // line. The line is skipped when -DSP4MWARS=true is already present, so reruns make no
          // change.
          line = line.substring(0, pos) + " -DSP4MWARS=true " + line.substring(pos);
        }
      }

      out.println(line);
    }

    reader.close();

    out.flush();
    out.close();

    // The file is replaced only when a line changed.
    if (needUpdate)
      FileUtility.CopyFile(tmp, uninstall);

    tmp.delete();
  }
  
  // Sets mode 755 by running the system chmod command. Errors are only printed by execute.
  private void chmod
  (
    File file
  )
  {
    String[] argv = new String[3];
    argv[0] = "chmod";
    argv[1] = "755";
    argv[2] = file.getAbsolutePath();

    execute(argv);
  }

  // Logs each argument, runs the command, echoes its stdout with "--> " and then its stderr with
  // "==> ", and waits for it to exit. Any Throwable is printed and not thrown, and the exit code
  // is not checked.
  private void execute
  (
    String[] argv
  )
  {
    System.err.println("execute update...");

    int i = 0;
    try
    {
      for (i = 0; i < argv.length; i++)
      {
        System.err.println("exec argv[" + i + "]=[" + argv[i] + "]");
      }
      
      Process p = Runtime.getRuntime().exec(argv);

      String line;
      BufferedReader in = new BufferedReader
      (
        new InputStreamReader
        (
          p.getInputStream()
        )
      );
      while ((line = in.readLine()) != null)
        System.err.println("--> " + line);

      in = new BufferedReader
      (
        new InputStreamReader
        (
          p.getErrorStream()
        )
      );
      while ((line = in.readLine()) != null)
        System.err.println("==> " + line);

      p.waitFor();

      System.err.println("execute OK");
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }
  }
    
  private void checkJmsJar()
  throws IOException
  {
    // Uses javax.jms.jar from common/lib when present. Otherwise it uses jms.jar, without checking
    // that this one exists.
    StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
    sb.append(File.separatorChar).append("common");
    sb.append(File.separatorChar).append("lib");
    sb.append(File.separatorChar).append("javax.jms.jar");
    File jms = new File(sb.toString());
    if (!jms.exists())
    {
      sb = new StringBuilder(System.getProperty("zenvizo.home"));
      sb.append(File.separatorChar).append("common");
      sb.append(File.separatorChar).append("lib");
      sb.append(File.separatorChar).append("jms.jar");
      jms = new File(sb.toString());
    }
    sb = new StringBuilder(System.getProperty("zenvizo.home"));
    sb.append(File.separatorChar).append("repository");
    sb.append(File.separatorChar).append("apps");
    sb.append(File.separatorChar).append("SpamWars");
    sb.append(File.separatorChar).append("webadmin");
    sb.append(File.separatorChar).append("WEB-INF");
    sb.append(File.separatorChar).append("lib");
    File dir = new File(sb.toString());
    // Copies the chosen jar into the webadmin WEB-INF/lib and then the webregister WEB-INF/lib
    // directories.
    FileUtility.CopyFile(jms, dir);
    sb = new StringBuilder(System.getProperty("zenvizo.home"));
    sb.append(File.separatorChar).append("repository");
    sb.append(File.separatorChar).append("apps");
    sb.append(File.separatorChar).append("SpamWars");
    sb.append(File.separatorChar).append("webregister");
    sb.append(File.separatorChar).append("WEB-INF");
    sb.append(File.separatorChar).append("lib");
    dir = new File(sb.toString());
    FileUtility.CopyFile(jms, dir);
  }
  
  // Renames each user folder named name@domain under the mail directory's users folder to just the
  // name part. When that name already exists, the contents are merged and the old folder is
  // removed. Errors are printed, not thrown.
  private void changeUserDirectories()
  {
    try
    {
      String mailDirectory = ConfigurationManager.getInstance().getMailDirectory();
      File directory = new File(mailDirectory + File.separator + "users");
      File[] dir = directory.listFiles();
      // A missing users folder makes listFiles return null. The resulting exception is caught
      // below, so no folder is changed.
      for (int i = 0; i < dir.length; i++)
      {
        // The name is cut at the first '@'. Folders without '@' are left alone.
        int at = dir[i].getName().indexOf('@');
        if (at != -1)
        {
          String name = dir[i].getName().substring(0, at);
          File user = new File(directory, name);
          if (!user.exists())
          {
            dir[i].renameTo(user);
          }
          else
          {
            // Contents are copied into the existing folder before the '@' folder is removed, so
            // nothing is deleted before the copy.
            FileUtility.CopyDirContent(dir[i], user, true, true);
            FileUtility.RemoveDirectory(dir[i], false, true);
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  // Rewrites logger names in classes/log4j.properties and replaces the file only when some line
  // changed. Errors are printed, and the temp file is always deleted.
  private void changeMailServerLog()
  {
    File tmp = null;
    PrintWriter out = null;
    BufferedReader reader = null;
    try
    {
      StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
      sb.append(File.separatorChar).append("classes");
      sb.append(File.separatorChar).append("log4j.properties");
      File file = new File(sb.toString());
      
      tmp = File.createTempFile("log4j", ".tmp");
      out = new PrintWriter(new FileOutputStream(tmp));
      reader = new BufferedReader(new FileReader(file));
      
      boolean needUpdate = false;
      String line;
      while((line = reader.readLine()) != null)
      {
        int pos = 0;
        
        if ((pos = line.indexOf("mailserver.services.")) != -1)
        {
          // "mailserver.services." is 20 characters. Keeping the first 11 and skipping to pos+20
          // drops "services.", so "mailserver.services.smtp" becomes "mailserver.smtp".
          line = line.substring(0, pos + 11) + line.substring(pos + 20);
          needUpdate = true;
        }
        
        if ((pos = line.indexOf("SMTPZenvizoSender")) != -1)
        {
          // Keeps "SMTP" (4 characters) and drops the next 6, "Zenvizo", from the first
          // "SMTPZenvizoSender" on the line, leaving "SMTPSender". Once rewritten, neither pattern
          // matches again, so a rerun leaves the file as it is.
          line = line.substring(0, pos + 4) + line.substring(pos + 10);
          needUpdate = true;
        }
        
        out.println(line);
      }
      
      reader.close();
      out.flush();
      out.close();
    
      if (needUpdate)
        FileUtility.CopyFile(tmp, file);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // The reader and writer are closed again here so that they close even when an exception
      // skipped the normal close. The temp file is then removed whatever happened.
      try
      {
        if (reader != null)
          reader.close();
      }
      catch (IOException e)
      {
      }
      if (out != null)
        out.close();
      if (tmp != null)
        tmp.delete();
    }
  }
  
}
