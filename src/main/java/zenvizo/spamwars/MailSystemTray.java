/*
 * Puts an application icon in the desktop system tray with a popup menu, and handles that menu's
 * events itself. The constructor builds the menu, picks icon size and tooltip from the OS name and
 * registers the icon. Afterwards actionPerformed dispatches on each item's action command: it
 * opens a browser on a separate BrowserLauncher thread, shows the info panel, runs the start
 * script or confirms and exits. The edition flags are read once from the manager singleton while
 * fields initialize, and the tooltip and the icon's click handler both use them.
 */
package zenvizo.spamwars;

import java.awt.CheckboxMenuItem;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import zenvizo.ui.util.BrowserHelper;
import zenvizo.util.ClassVersion;

/**
 * Acts as listener for menu actions, text-document edits and checkbox toggles; as a Thread its run
 * only logs a launch line.
 */
@ClassVersion(date="02/09/2008", reason="new icon")
public class MailSystemTray extends Thread implements ActionListener, DocumentListener, ItemListener
{
  /**
   * Initialized before the constructor body runs, so on a platform without tray support
   * getSystemTray throws and construction fails before any menu is built.
   */
  SystemTray tray=SystemTray.getSystemTray();
  final TrayIcon trayIcon;
  /**
   * Holds the full text of the last document this object heard an insert or remove from; starts
   * empty.
   */
  String licenseKey="";
  CheckboxMenuItem pause;
  /**
   * Personal is tested before professional wherever the edition text is built, and neither being
   * set selects the enterprise text.
   */
  boolean personalEdition=Sp4mwarsManager.getInstance().isPersonalEdition();
  boolean professionalEdition=Sp4mwarsManager.getInstance().isProfessionalEdition();
  JFrame frame;
  
  /**
   * exitMenu adds the shutdown entry and allowsStartZenvizo adds the "startup" entry; every other
   * entry is always present.
   */
  public MailSystemTray(boolean exitMenu, boolean allowsStartZenvizo)
  {
    // A failure to load the look and feel is only printed, and the default Swing look stays in
    // place.
    try
    {
      UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Kept as the owner frame passed to the info panel when the about item is chosen.
    frame=new JFrame();
    frame.setTitle(SWResource.getResourceString("info"));
    PopupMenu menu = new PopupMenu("SpamWars Episode "+SWResource.getResourceString("versionName"));
    MenuItem menuItem;
    menuItem=new MenuItem(SWResource.getResourceString("administration"));
    // The action command, not the localized label, is what actionPerformed compares against, so
    // labels can change per locale without breaking dispatch.
    menuItem.setActionCommand("administration");
    menuItem.getAccessibleContext().setAccessibleDescription("SpamWars administration");
    menuItem.addActionListener(this);
    menu.add(menuItem);
    menuItem=new MenuItem(SWResource.getResourceString("site"));
    menuItem.setActionCommand("spamwars");
    menuItem.getAccessibleContext().setAccessibleDescription("SpamWars site");
    menuItem.addActionListener(this);
    menu.add(menuItem);
    if(allowsStartZenvizo)
    {
      menu.addSeparator();
      menuItem=new MenuItem(SWResource.getResourceString("startup"));
      menuItem.setActionCommand("startup");
      menuItem.getAccessibleContext().setAccessibleDescription("Start SpamWars");
      menuItem.addActionListener(this);
      menu.add(menuItem);
    }
    menu.addSeparator();
    menuItem=new MenuItem(SWResource.getResourceString("about"));
    menuItem.setActionCommand("info");
    menuItem.getAccessibleContext().setAccessibleDescription("SpamWars information");
    menuItem.addActionListener(this);
    menu.add(menuItem);
    if(exitMenu)
    {
      menu.addSeparator();
      menuItem=new MenuItem(SWResource.getResourceString("shutdown"));
      menuItem.setActionCommand("shutdown");
      menuItem.getAccessibleContext().setAccessibleDescription("Stop SpamWars");
      menuItem.addActionListener(this);
      menu.add(menuItem);
    }
    String iconeName;
    String os=System.getProperty("os.name").toLowerCase();
    if(os.indexOf("windows")==-1)
    {
      iconeName="spamwars-24x24.png";
    }
    else
    {
      iconeName="spamwars-16x16.png";
    }
    Image image = Toolkit.getDefaultToolkit().getImage(MailSystemTray.class.getResource(iconeName));
    System.err.println("os.name="+System.getProperty("os.name"));
    String tooltips;
    if(personalEdition)
    {
      tooltips="SpamWars Episode "+SWResource.getResourceString("versionName")+" "+SWResource.getResourceString("personalEdition"); 
    }
    else
    {
      if(professionalEdition)
      {
        tooltips="SpamWars Episode "+SWResource.getResourceString("versionName")+" "+SWResource.getResourceString("professionalEdition"); 
      }
      else
      {
        tooltips="SpamWars Episode "+SWResource.getResourceString("versionName")+" "+SWResource.getResourceString("entrepriseEdition"); 
      }
    }
    // Off Windows the tooltip is dropped to null, so the icon shows no tooltip there even though
    // the edition text was computed.
    if(os.indexOf("windows")==-1)
    {
      tooltips=null;
    }
    trayIcon = new TrayIcon(image, tooltips, menu);
    // Double-clicking the icon fires only the anonymous listener below, not this object's
    // actionPerformed, so this command never reaches the site-opening branch.
    trayIcon.setActionCommand("spamwars");
    trayIcon.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        String txt;
        if(personalEdition)
        {
          txt="SpamWars Episode "+SWResource.getResourceString("versionName")+" "+SWResource.getResourceString("personalEdition"); 
        }
        else
        {
          if(professionalEdition)
          {
            txt="SpamWars Episode "+SWResource.getResourceString("versionName")+" "+SWResource.getResourceString("professionalEdition"); 
          }
          else
          {
            txt="SpamWars Episode "+SWResource.getResourceString("versionName")+" "+SWResource.getResourceString("entrepriseEdition"); 
          }
        }
        // The balloon appears first; the modal dialog then blocks this handler until the user
        // dismisses it.
        trayIcon.displayMessage(txt,"powered by Zenvizo", TrayIcon.MessageType.INFO);
        JOptionPane.showMessageDialog(null,txt+"\n\npowered by Zenvizo","About",JOptionPane.INFORMATION_MESSAGE);
      }});
    // A failure to add the icon, such as a missing tray, is only printed, so the object is still
    // constructed but nothing is visible.
    try
    {
      tray.add(trayIcon);
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }
  }

  public String getMessage()
  {
    return "SpamWars "+SWResource.getResourceString("versionName")+" SystemTray";
  }

  /**
   * Starting this thread does not keep the tray alive or wait for anything; it prints one line and
   * ends.
   */
  public void run()
  {
    System.err.println("SpamWars Episode "+SWResource.getResourceString("versionName")+" SystemTray launched...");
  }

  /**
   * Runs the browser call on its own thread so a slow browser start does not hold up the event
   * thread delivering menu actions.
   */
  private void launchBrowser(String url)
  {
    BrowserLauncher launcher=new BrowserLauncher(url);
    launcher.start();
  }
  
  public void actionPerformed(ActionEvent e)
  {
    if("shutdown".equals(e.getActionCommand()))
    {
      // Seven slots filled in order by idx, from 0 to 6, give the bold centered heading, spacers,
      // two restart lines and the confirm line.
      Object[] m=new Object[7];
      JLabel lab=new JLabel(SWResource.getResourceString("stopText"));
      lab.setFont(new Font(lab.getFont().getName(),Font.BOLD,lab.getFont().getSize()));
      lab.setHorizontalAlignment(SwingConstants.CENTER);
      int idx=0;
      m[idx++]=lab;
      m[idx++]=new JLabel(" ");
      m[idx++]=new JLabel(SWResource.getResourceString("restart1"));
      m[idx++]=new JLabel(SWResource.getResourceString("restart2"));
      m[idx++]=new JLabel(" ");
      m[idx++]=new JLabel(SWResource.getResourceString("confirm"));
      m[idx++]=new JLabel(" ");
      String[] buttons={SWResource.getResourceString("stop"),SWResource.getResourceString("abort")};
      int ret=JOptionPane.showOptionDialog(null,m,SWResource.getResourceString("warning"), JOptionPane.DEFAULT_OPTION,JOptionPane.WARNING_MESSAGE, null, buttons,SWResource.getResourceString("abort"));
      // The first button (stop) returns 0; abort returns 1 and closing the dialog returns -1, so
      // only an explicit stop ends the JVM.
      if(ret==0)
      {
        System.exit(0);
      }
    }
    else if("administration".equals(e.getActionCommand()))
    {
      // The port comes from the manager at click time, so port 8080 opens a local address on port
      // 8080.
      String url="http://localhost:"+Sp4mwarsManager.getInstance().getHttpPort()+"/spamwars/";
      launchBrowser(url);
    }
    else if("spamwars".equals(e.getActionCommand()))
    {
      launchBrowser("http://www.vendor-site.example");
    }
    else if("info".equals(e.getActionCommand()))
    {
      InfoPanel ip=new InfoPanel();
      ip.setStandalone(false);
      ip.setSp4mwarsManager(Sp4mwarsManager.getInstance());
      ip.display(frame);
    }
    else if("startup".equals(e.getActionCommand()))
    {
      // The host's script starts the server, as the uninstaller stops it.
      String bin=System.getProperty("zenvizo.home")+File.separator+"bin"+File.separator;
      // Non-Windows systems get the shell script and Windows the batch file; with a home of
      // /opt/app on Linux the command is /opt/app/bin/ plus the .sh name, followed by the start
      // argument.
      String script=System.getProperty("os.name").toLowerCase().indexOf("windows")==-1?"spamwars.sh":"jeebop.bat";
      try
      {
        // inheritIO sends the script's output to this process's console, and the call returns
        // without waiting for the script to finish.
        new ProcessBuilder(bin+script,"start").inheritIO().start();
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Left empty because attribute changes do not alter the document's text.
   */
  public void changedUpdate(DocumentEvent e)
  {
  }

  public void insertUpdate(DocumentEvent e)
  {
    update(e);
  }

  public void removeUpdate(DocumentEvent e)
  {
    update(e);
  }

  void update(DocumentEvent e)
  {
    try
    {
      Document doc=e.getDocument();
      // Reads the whole document each time rather than applying the delta, so licenseKey always
      // matches the current text; a failed read leaves the previous value.
      licenseKey=doc.getText(0,doc.getLength());
    }
    catch(Exception ex)
    {
    }
  }

  public void itemStateChanged(ItemEvent e)
  {
    // The cast assumes the event came from a MenuItem such as a CheckboxMenuItem; any other action
    // command is ignored.
    MenuItem source=(MenuItem)e.getSource();
    if("pause".equals(source.getActionCommand()))
    {
      // Checking the box (SELECTED) pauses and unchecking resumes; if setPause throws, the
      // confirmation dialog is skipped and the error only printed.
      boolean paused=e.getStateChange()==ItemEvent.SELECTED;
      try
      {
        AntispamUtil util=new AntispamUtil();
        util.setPause(paused);
        String[] buttons={"OK"}; 
        Object[] m=new Object[2];
        JLabel lab=new JLabel(SWResource.getResourceString(paused?"pauseOn":"pauseOff"));
        lab.setFont(new Font(lab.getFont().getName(),Font.BOLD,lab.getFont().getSize()));
        lab.setHorizontalAlignment(SwingConstants.CENTER);
        m[0]=lab;
        m[1]=new JLabel(" ");
        JOptionPane.showOptionDialog(null,m,SWResource.getResourceString("warning"), JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE, null, buttons,"OK"); 
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }
  
  public static void main(String[] args) throws Throwable
  {
    new MailSystemTray(true,true);
  }
  
  /**
   * Holds one URL and opens it once in a new browser window when started; any error is printed and
   * the thread ends.
   */
  class BrowserLauncher extends Thread
  {
    String url;
  
    BrowserLauncher(String url)
    {
      this.url=url;
    }
  
    public void run()
    {
      try
      {
        System.err.println("Launching browser on URL "+url);
        BrowserHelper.displayURL(url, "_blank");
      }
      catch(Throwable t)
      {
        t.printStackTrace();
      }
    }
  }
  
}
