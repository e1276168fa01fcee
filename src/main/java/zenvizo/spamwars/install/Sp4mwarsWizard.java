/*
 * Runs the Swing install wizard for the mail-filtering server. It takes settings from environment
 * variables and arguments, fills a shared data model of volatile properties, and builds a sequence
 * of cards that the mode-switching methods rebuild as the user picks a mode. validateAll must run
 * before preInstall because preInstall switches on the installMode field that validateAll sets.
 * preInstall adjusts the install settings, setProperties and createUser write the first database
 * rows, and postInstall obtains a license over HTTP, offers a boot script, saves answers to Java
 * Preferences, restores any backed-up database and checks for updates. finalWindows then shows the
 * readme screen.
 */
package zenvizo.spamwars.install;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.UIManager;

import zenvizo.install.AbstractInstall;
import zenvizo.install.ZenvizoInstall;
import zenvizo.install.ZenvizoWizard;
import zenvizo.install.ModelAdapter;
import zenvizo.install.Preth;
import zenvizo.install.RegEdit;
import zenvizo.install.Sp4mwarsWizardInt;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.JrmpServerConfig;
import zenvizo.spamwars.MailUtil;
import zenvizo.spamwars.RecordLicense;
import zenvizo.spamwars.SWCheckUpdate;
import zenvizo.spamwars.SWResource;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.spamwars.mailserver.DeliveryService;
import zenvizo.spamwars.mailserver.MailServer;
import zenvizo.tools.JBHttp;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBHyperlinkButton;
import zenvizo.ui.JBLine;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.ScrollBarSetter;
import zenvizo.ui.util.BrowserHelper;
import zenvizo.ui.util.ResourceLoader;
import zenvizo.ui.util.UIConstant;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;
import zenvizo.util.HexaBytes;
import zenvizo.util.JarUtility;
import zenvizo.util.MailAccount;
import zenvizo.util.StringUtility;
import zenvizo.util.TextUtil;
import zenvizo.util.ZipUtility;

@ClassVersion(date={"26/09/2008","07/04/2009","29/06/2009"},
reason={"bug fix : javaHome overwrites preferences",
"checkUpdate after installation + add SWRegisterCard for EE",
"create white-list for email addresses in repository/conf/white-list.txt"})
public class Sp4mwarsWizard extends ZenvizoWizard implements Sp4mwarsWizardInt {
  // Positions match the mode constants below, so modeName[SMTP_PROXY] is "SMTP_PROXY"; index 0 has
  // no constant. validateAll uses it only for its debug line.
  static final String[] modeName = { "NONE", "SMTP_LOCAL", "SMTP_PROXY",
    "FRONTAL_LOCAL", "FRONTAL_PROXY", "POP_LOCAL",  "POP_PROXY" };

  // getInstallMode returns only SMTP_LOCAL, SMTP_PROXY, POP_LOCAL or POP_PROXY; the FRONTAL values
  // share switch branches with their SMTP counterparts in preInstall and validateAll.
  static final int SMTP_LOCAL = 1;
  static final int SMTP_PROXY = 2;
  static final int FRONTAL_LOCAL = 3;
  static final int FRONTAL_PROXY = 4;
  static final int POP_LOCAL = 5;
  static final int POP_PROXY = 6;
  
  // Installer bundle in the default locale; getResourceString looks here first, under both the
  // "Installer.sp4mwars." and the "Installer." prefix, before trying the shared loaders.
  public static ResourceLoader InstallResLoader = new ResourceLoader(
      ResourceBundle.getBundle("zenvizo.spamwars.install.Resources", Locale.getDefault()), null);
  // The constructor replaces both URLs when the REGISTRATION_URL system property holds a base
  // other than "-": the base gets a trailing slash, then "?uid=" is appended here and
  // "install.jsp" for registrationUrl.
  String registration = "http://www.vendor.example/registration/?uid=";
  String registrationUrl = "http://www.vendor.example/registration/install.jsp";

  // The constructor creates the cards; smtpRemoteCard, chooseAccountCard and chooseMailClientCard
  // exist only on the personal-edition path, so code that dereferences them, such as
  // setupSmtpProvider, assumes that edition.
  SWSmtpRemoteCard smtpRemoteCard;
  SWAdminuserCard adminUserCard;
  SWCard installCard;
  SWHostedModeCard hostedModeCard;
  SWHostedCard hostedCard;
  SWRemoteCard remoteCard;
  SWProxyCard proxyCard;
  SWStandaloneCard standaloneCard;
  SWRegistrationCard registrationCard;
  SWPropertiesCard propertiesCard;
  SWServerCard serverCard;
  SWRepositoryCard repositoryCard;
  SWUserCard userCard;
  SWRegisterCard registerCard;
  SWPrivateUseCard privateUseCard;
  SWSummaryCard summaryCard;
  SWChooseAccountCard chooseAccountCard;
  SWChooseMailClientCard chooseMailClientCard;
  // Filled once by the constructor with sorted, de-duplicated wildcard patterns, one per local
  // IPv4 prefix found on the network interfaces.
  ArrayList<String> netmasks = new ArrayList<String>();
  // Stays "0" on Windows; elsewhere the constructor replaces it with the output of id -u. A value
  // of "0" selects the system preference root and the root defaults in initializeValues.
  String userId = "0";
  // Formatted once at construction; postInstall stores this string as installDate, so the saved
  // date is when the wizard started, not when it finished.
  SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
  long nowTime = System.currentTimeMillis();
  String now = sdf.format(new Date(nowTime));
  // Node zenvizo/SP4MWARS under the system or user root, chosen by userId; the constructor exits
  // if it cannot be flushed, so later code uses it without a null check.
  Preferences preferences = null;
  // A non-null installDate read from preferences is what makes the constructor look for an earlier
  // installation at installLocation.
  String installDate = null;
  String installLocation = null;
  // Path of the database backup zip made when the user picks update; stays null for a new install
  // or when zipping fails, and postInstall only restores when it is non-null.
  String zippedDatabase;
  File oldRepository;
  // Set by validateAll from getInstallMode and read by preInstall's switch, so validateAll has to
  // run first.
  int installMode;
  // Static so that the one-argument main can set it from the install.exe property before the
  // wizard exists; it decides which cards are added and whether abort and cancel delete the
  // install directory.
  static boolean installFromExe = false;
  boolean nonRootWarning;
  boolean personalEdition;
  boolean professionalEdition;
  boolean useWraptorReg;

  String mailUtilTrace;
  JFrame traceFrame;
  
  // When true, postInstall returns right after the license step and skips boot setup, preferences,
  // file creation and the update check; main sets it for the -R and -cuo runs.
  boolean fakeMode = false;
  // Set by postInstall only when a license string was accepted; finalWindows uses it to pick the
  // license paragraphs and the window height.
  boolean licenseInstalled = false;
  // Screen trail joined with ";" by setCurrentScreen and sent as the "state" parameter by sendInfo
  // and postInstall.
  private String currentScreen;
  String version;
  // Built by whyCancel from the free text and chosen reasons; sent as "user-text" only when
  // non-empty.
  String userText;
  String mailClient;
  // Filled by the mail client detection in the constructor; the first entry pre-fills the user and
  // SMTP cards.
  ArrayList<Account> accounts = new ArrayList<Account>();
  boolean register = true; // disabled when REGISTRATION_URL is "-"
  MailClientPanel mailClientPanel;

  // Appends rather than replaces, so the trail records the whole path: "welcome" followed by
  // "sw-license" gives "welcome;sw-license".
  void setCurrentScreen(String screen) {
    if( currentScreen==null) {
      currentScreen = screen;
    } else {
      currentScreen += ";" + screen;
    }
  }
  
  // Sets a third-party look and feel by class name; any failure is only printed and the default
  // look is kept.
  public static void main(String args[]) throws Exception {
    try {
      UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    // Reads the install.exe system property before delegating; the EXEC variable or -exe argument
    // in the next method can still turn it on.
    installFromExe = "true".equals(System.getProperty("install.exe"));
    main(args,null);
  }

  // Environment variables are read first and arguments after, so an argument overrides them:
  // PERSO=true with -srv ends with personal false and forceEntreprise true.
  public static void main(String args[], JWindow window) throws Exception {
    System.setProperty("SP4MWARS", "true");
    int debug = 0;
    String tmpDirectory = null;
    int port = 0;
    int w = 730;
    int h = 590;
    int testSet = 0;
    boolean personal = false;
    boolean professional = false;
    boolean forceEntreprise = false;
    boolean finalFrame = false;
    boolean testRegistration = false;
    boolean checkUpdateOnly = false;
    // The four names map onto the mode numbers; any other value must parse as an integer,
    // otherwise NumberFormatException leaves main.
    if( System.getenv("TEST_SET")!=null) {
      if( "SMTP_LOCAL".equals(System.getenv("TEST_SET"))) {
        testSet = 1;
      } else if( "SMTP_PROXY".equals(System.getenv("TEST_SET"))) {
        testSet = 2;
      } else if( "POP_LOCAL".equals(System.getenv("TEST_SET"))) {
        testSet = 5;
      } else if( "POP_PROXY".equals(System.getenv("TEST_SET"))) {
        testSet = 6;
      } else {
        testSet = Integer.parseInt(System.getenv("TEST_SET"));
      }
    }
    if( System.getenv("PORT")!=null) {
      port = Integer.parseInt(System.getenv("PORT"));
    }
    if( "true".equals(System.getenv("DEBUG"))) {
      debug = 1;
    }
    if( "true".equals(System.getenv("PERSO"))) personal = true;
    // PRO implies the personal edition as well, matching the -pro argument.
    if( "true".equals(System.getenv("PRO"))) {
      personal = true;
      professional = true;
    }
    if( "true".equals(System.getenv("EXEC"))) installFromExe=true;
    if( System.getenv("ZENVIZO_JAVA")!=null) {
      System.setProperty("zenvizo.java", System.getenv("ZENVIZO_JAVA"));
    }
    if( System.getenv("REGISTRATION_URL")!=null) {
      System.setProperty("REGISTRATION_URL", System.getenv("REGISTRATION_URL"));
    }
    if( System.getenv("UPDATE_VERSION")!=null) {
      System.setProperty("UPDATE_VERSION", System.getenv("UPDATE_VERSION"));
    }
    // Options that take a value (-c, -i, -tmp, -h, -w, -p) consume the next argument only when one
    // exists; a bad number throws from main except for -p, whose parse failure is swallowed after
    // i has advanced.
    for(int i = 0; i < args.length; i++) {
      if("-d".equals(args[i])) {
        debug = 1;
      } else if( "-perso".equals(args[i])) {
        personal = true;
      } else if( "-pro".equals(args[i])) {
        personal = true;
        professional = true;
      } else if("-srv".equals(args[i])) {
        personal = false;
        professional = false;
        forceEntreprise = true;
      } else if( "-noreg".equals(args[i])) {
        // "-" makes the constructor set register to false, which silences sendInfo, postInstall's
        // license request and the whyCancel dialog.
        System.setProperty("REGISTRATION_URL", "-");
      } else if("-exe".equals(args[i])) {
        installFromExe = true;
      } else if("-t".equals(args[i])) {
        testSet = 100;
      } else if("-T".equals(args[i])) {
        testSet = 200;
      } else if("-F".equals(args[i])) {
        finalFrame = true;
      } else if("-R".equals(args[i])) {
        testRegistration = true;
      } else if("-c".equals(args[i]) && i < args.length - 1) {
        i++;
        System.setProperty("CARD", args[i]);
      } else if("-i".equals(args[i]) && i < args.length - 1) {
        i++;
        testSet = Integer.parseInt(args[i]);
      } else if("-tmp".equals(args[i]) && i < args.length - 1) {
        i++;
        tmpDirectory = args[i];
      } else if("-h".equals(args[i]) && i < args.length - 1) {
        i++;
        h = Integer.parseInt(args[i]);
      } else if("-w".equals(args[i]) && i < args.length - 1) {
        i++;
        w = Integer.parseInt(args[i]);
      } else if("-p".equals(args[i]) && i < args.length - 1) {
        try {
          i++;
          port = Integer.parseInt(args[i]);
        } catch(Exception e) {
        }
      } else if ("-cuo".equals(args[i])) {
        checkUpdateOnly = true;
      }
    }
    
    ZenvizoInstall install = new ZenvizoInstall();
    // Later checks compare install.os with "MACOSX" exactly, so any name starting with MAC is
    // normalised first.
    if( install.os.startsWith("MAC")) {
      install.os = "MACOSX";
    }
    JFrame mainFrame = new JFrame();
    mainFrame.setTitle(getResourceString("spamwarsInstaller"));
    // The constructor already runs the previous-install dialog and may exit the process before the
    // frame is built.
    Sp4mwarsWizard sw = new Sp4mwarsWizard(null, install, debug, port, testSet,
      personal, professional, forceEntreprise, window);
    sw.setTmpDirectory(tmpDirectory);
    // Sends the first screen state, or "err-..." when card construction failed in the constructor.
    sw.sendInfo(sw.currentScreen);
    mainFrame.setContentPane(sw);
    mainFrame.addWindowListener(sw);
    mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    mainFrame.pack();
    // Centres the frame: a 1920x1080 screen and the default 730x590 size give the location (595,
    // 245).
    Dimension scsz = Toolkit.getDefaultToolkit().getScreenSize();
    mainFrame.setSize(w, h);
    Dimension sz = mainFrame.getSize();
    mainFrame.setLocation(scsz.width / 2 - sz.width / 2, scsz.height / 2
        - sz.height / 2);
    // The splash window is closed here too because the constructor disposes it only when it gets
    // one, and main may be called with one still shown.
    if (window != null && window.isVisible()) {
        window.dispose();
    }
    // -F fills a fixed home, port and host to preview the final window; -R runs postInstall in
    // fakeMode so only the license request happens; -cuo runs the update check alone. Only the
    // default path shows the wizard.
    if (finalFrame) {
      install.zenvizoHome = "/opt/SpamWars";
      install.jakartaHttpPort = "8080";
      install.hostName = "localhost";
      sw.licenseInstalled = true;
      sw.finalWindows();
    } else if (testRegistration) {
      sw.fakeMode = true;
      sw.postInstall();
    } else if (checkUpdateOnly) {
      sw.fakeMode = true;
      sw.checkUpdate();
    } else {
      mainFrame.setVisible(true);
    }
  }

  /**
   * Constructor with default parameters.
   * 
   * @param abstractInstall contains base properties for the installation
   */
  public Sp4mwarsWizard(ZenvizoInstall abstractInstall) {
    // Delegates with no icon, debug off, startPort 0 (so initializeValues keeps its defaults or
    // the Windows 715 range) and no splash window.
    this(null, abstractInstall, 0, 0, null);
    }

  /**
   * @param icon icon which replace the default zenvizo icon
   * @param abstractInstall contains base properties for the installation
   * @param debug enable debug information on console
   * @param startPort base port for allocating listener ports: rmi, jrmp,
   * jdbcPort, etc.
   */
  public Sp4mwarsWizard(ImageIcon icon, AbstractInstall abstractInstall,
      int debug, int startPort, JWindow window) {
    // testSet 0 and all edition flags false, so the edition depends only on the temporary-license
    // check.
    this(icon, abstractInstall, debug, startPort, 0, false,false, false, window);
  }

  /**
   * @param icon icon which replace the default zenvizo icon
   * @param abstractInstall contains base properties for the installation
   * @param debug enable debug information on console
   * @param startPort base port for allocating listener ports: rmi, jrmp,
   * jdbcPort, etc.
   * @param testSet fill the wizard with valid values
   * @param personal default is enterprise mode (likely for server install)
   */
  public Sp4mwarsWizard(ImageIcon icon, AbstractInstall abstractInstall,
      int debug, int startPort, int testSet, boolean personal,
      boolean professional, boolean forcepro, JWindow window) {
    super(icon, "readme");
    System.setProperty("SP4MWARS","true");
    // Debug can come from the argument here, the debug system property, or later the DBG
    // environment variable.
    if (debug > 0) {
      this.debug = true;
    }
    if ("true".equals(System.getProperty("debug"))) {
      this.debug = true;
    }
    // A non-zero startPort makes initializeValues lay out consecutive listener ports from this
    // value.
    this.startPort = startPort;
    personalEdition = personal;
    professionalEdition = professional;
    // useWraptorReg is read by preInstall to set the HTTP registration URL of the install.
    if (personal) {
      useWraptorReg = true;
    }
    // Unless the enterprise edition was forced, a temporary license for product "SW" or "SP"
    // switches to the personal edition; professionalEdition is left as passed. Exceptions from the
    // license client are printed and ignored.
    if (!forcepro) {
      try {
        LicenseClientImpl lic = new LicenseClientImpl();
        if ("SW".equals(lic.getTemporaryLicenseProduct())
            || "SP".equals(lic.getTemporaryLicenseProduct())) {
          personalEdition = true;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Published as a system property so code outside the wizard can see the edition.
    if (personalEdition) {
      System.setProperty("SPAMWARS_PERSONAL", "true");
    }
    // "-" disables registration; any other value becomes the base of both URLs, e.g. base "u"
    // gives "u/install.jsp" and "u/?uid=".
    if (System.getProperty("REGISTRATION_URL") != null) {
      String url = System.getProperty("REGISTRATION_URL");
      if( "-".equals(url)) {
        register = false;
      } else {
        if ( !url.endsWith("/")) {
          url += "/";
        }
        this.registrationUrl = url + "install.jsp";
        this.registration = url + "?uid=";
      }
    }
    if (this.debug) {
      System.err.println("registrationUrl=" + this.registrationUrl);
    }
    // Reads "version" from version.properties next to Sp4mwarsManager; a missing resource gives a
    // null stream, load throws, and the Throwable catch sets "?".
    try {
      InputStream in = Sp4mwarsManager.class.getResourceAsStream("version.properties");
      Properties prop = new Properties();
      prop.load(in);
      in.close();
      this.version = prop.getProperty("version");
    } catch( Throwable t) {
      this.version = "?";
    }
    // Links the install object back to this wizard and sets the start, stop and about shortcut
    // names from resources.
    install = abstractInstall;
    ((ZenvizoInstall) install).setSp4mwarsWizard(this);
    install.getValues(ht);
    ((ZenvizoInstall) install).shortcutStartName = getResourceString("startSpamwars");
    ((ZenvizoInstall) install).shortcutStopName = getResourceString("shutdownSpamwars");
    ((ZenvizoInstall) install).shortcutAboutName = getResourceString("aboutSpamwars");
    if (window!=null) window.dispose();
    // Failure to initialise the configuration manager is silently ignored; the wizard continues.
    try {
      ConfigurationManager.initialize();
    } catch (Exception e) {}
    
    try {
      TreeMap<String, String> map = new TreeMap<String, String>();
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      int interfaceCount = 0;
      while (interfaces.hasMoreElements()) {
          NetworkInterface netInterface = interfaces.nextElement();
          Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
          while (addresses.hasMoreElements()) {
              InetAddress inetAddress = addresses.nextElement();
              if( inetAddress.getHostAddress().indexOf('%')!=-1) continue;
              String netmask = inetAddress.getHostAddress();
              if( netmask.equals("127.0.0.1")) {
                continue;
              }
              if( netmask.startsWith("192.168.")) {
                netmask = "192.168.*.*";
              } else if( netmask.startsWith("172.16.")) {
                netmask = "172.16.*.*";
              } else if( netmask.startsWith("10.")) {
                netmask = "10.*.*.*";
              } else if( netmask.indexOf('.')!=-1) {
                netmask = netmask.substring(0, netmask.indexOf('.'))+".*.*.*";
              }
              // The TreeMap drops duplicates and sorts the patterns, so netmasks ends up ordered
              // and unique.
              map.put(netmask,netmask);
          }
          interfaceCount++;
      }
      Iterator<String> it = map.keySet().iterator();
      while(it.hasNext()) {
        netmasks.add(it.next());
      }
    } catch(Exception ignore) {
      ignore.printStackTrace();
    }
    
    initializeValues(testSet);
    // On other systems than Windows the uid is read, a Mac gets a fixed client label and no
    // accounts, and elsewhere Thunderbird accounts are read with failures ignored. On Windows a
    // single client fills accounts directly, while several clients set chooseMailClient and create
    // the chooser panel.
    MailClientUtility mcu = new MailClientUtility();
    boolean chooseMailClient = false;
    if( !install.os.startsWith("WINDOWS")) {
      chooseMailClient=false;
      userId = getUserId();
      if( "MACOSX".equals(install.os)) {
        mailClient="MacOSX-unknown";
      } else {
        mailClient="Thunderbird";
        try {        
          mcu.getThunderbirdAccounts(accounts);
        } catch( Exception ignore) {
        }
      }
    } else {
      try {
        if( !mcu.hasMultipleMailClient()) {
          chooseMailClient=false;
          mailClient = mcu.getAccounts(accounts);
        } else {
          chooseMailClient=true;
          mailClient = mcu.getDefaultMailClient();
          mailClientPanel = new MailClientPanel(this);
        }
      } catch( Exception ignore){
      }
    }
    System.err.println("mailClient="+mailClient+" found mailAccounts="+accounts.size());
    // Root (uid "0") uses the system root, others the user root. The flush surfaces a backing
    // store failure here, which shows the uid and message and exits with status 1.
    try {
      if ("0".equals(userId)) {
        preferences = Preferences.systemRoot().node("zenvizo");
      } else {
        preferences = Preferences.userRoot().node("zenvizo");
      }
      preferences = preferences.node("SP4MWARS");
      // explicit flush
      preferences.flush();
    } catch (BackingStoreException bse) {
      bse.printStackTrace();
      String[] m = new String[4];
      int idx = 0;
      m[idx++] = getResourceString("error");
      m[idx++] = "uid=" + userId;
      m[idx++] = bse.getMessage();
      m[idx++] = " ";
      UIFactory.WarningBox(this, getResourceString("error"), m);
      System.exit(1);
    }
    if (preferences != null) {
      installDate = preferences.get("installDate", null);
      installLocation = preferences.get("zenvizoHome", null);
    }
    // Skipped in debug runs. ret starts at 1, the new-install answer, so if the earlier database
    // file is gone the code continues as a new install without asking.
    if (installDate != null && !this.debug) {
      int ret = 1;
      StringBuilder sb = new StringBuilder(installLocation);
      sb.append(File.separatorChar).append("repository");
      sb.append(File.separatorChar).append("db");
      sb.append(File.separatorChar).append("hsql");
      sb.append(File.separatorChar).append("sp4mwars.data");
      File db = new File(sb.toString());
      if (db.exists()) {
        // ask for update, new installation or abort
        Object[] m = new Object[12];
        int idx = 0;
        JLabel lab = new JLabel(getResourceString("alreadyInstalled"));
        lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont()
            .getSize()));
        lab.setHorizontalAlignment(JLabel.CENTER);
        m[idx++] = lab;
        String text = getResourceString("installDate");
        text = text.replaceAll("%s", installDate);
        lab = new JLabel(text);
        lab.setHorizontalAlignment(JLabel.CENTER);
        m[idx++] = lab;
        text = getResourceString("installLocation");
        text = text.replaceAll("%s", installLocation);
        lab = new JLabel(text);
        lab.setHorizontalAlignment(JLabel.CENTER);
        m[idx++] = lab;
        m[idx++] = " ";
        m[idx++] = getResourceString("installText1");
        m[idx++] = getResourceString("installText2");
        m[idx++] = getResourceString("installText3");
        m[idx++] = getResourceString("installText4");
        m[idx++] = " ";
        lab = new JLabel(getResourceString("installText5"));
        lab.setFont(new Font(getFont().getName(), Font.ITALIC, getFont()
            .getSize()));
        m[idx++] = lab;
        lab = new JLabel(getResourceString("installText6"));
        lab.setFont(new Font(getFont().getName(), Font.ITALIC, getFont()
            .getSize()));
        m[idx++] = lab;
        m[idx++] = " ";
        // Button indices matter below: 0 is update, 1 new install, 2 abort.
        String[] buttons = { getResourceString("update"),
            getResourceString("newInstall"), getResourceString("abort") };
        ret = JOptionPane.showOptionDialog(null, m,
            getResourceString("warning"), JOptionPane.DEFAULT_OPTION,
            JOptionPane.WARNING_MESSAGE, null, buttons,
            getResourceString("abort"));
      }
      // Abort deletes the temporary directory passed with -tmp, if any, then exits with status 0.
      if (ret == 2) {
        if (tmpDirectory != null)
          removeDirectory(new File(tmpDirectory));
        System.exit(0);
      } else {
        // oldRepository points at the earlier repository for both update and new install.
        sb = new StringBuilder(installLocation);
        sb.append(File.separatorChar).append("repository");
        oldRepository = new File(sb.toString());
        // Update backs up the earlier database: every file in db/hsql whose name starts with
        // "sp4mwars" and does not end with ".lck" is zipped at level 9 into sp4mwars-db.zip beside
        // the installation. A missing folder gives a null list and an empty zip list.
        if (ret == 0) {
          sb.append(File.separatorChar).append("db");
          sb.append(File.separatorChar).append("hsql");
          db = new File(sb.toString());
          File[] list = db.listFiles();
          // create an ArrayList
          ArrayList<File> fileList = new ArrayList<File>();
          for (int i = 0; list != null && i < list.length; i++) {
            if (list[i].getName().startsWith("sp4mwars")
                && !list[i].getName().endsWith(".lck")) {
              fileList.add(list[i]);
            }
          }
          // Zip the files
          this.zippedDatabase = installLocation + File.separator
              + "sp4mwars-db.zip";
          try {
            ZipUtility.Zip(fileList, db.getAbsolutePath(), this.zippedDatabase,
                9, false);
          } catch (Exception e) {
            // zippedDatabase is shown in the message and then cleared, so postInstall will not try
            // to restore; button 1 aborts and exits, button 0 continues without a backup.
            Object[] m = new String[7];
            int idx = 0;
            m[idx++] = getResourceString("zipError");
            m[idx++] = zippedDatabase;
            this.zippedDatabase = null;
            m[idx++] = e.getMessage();
            m[idx++] = " ";
            m[idx++] = getResourceString("errorText1");
            m[idx++] = getResourceString("errorText2");
            m[idx++] = " ";
            String[] buttons = new String[2];
            buttons[0] = getResourceString("continue");
            buttons[1] = getResourceString("abort");
            ret = JOptionPane.showOptionDialog(null, m,
                getResourceString("warning"), JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE, null, buttons,
                getResourceString("abort"));
            if (ret == 1) {
              if (tmpDirectory != null) {
                removeDirectory(new File(tmpDirectory));
              }
              System.exit(0);
            }
          }
        }
      }
      // Restores the earlier answers except in test runs: each string key defaults to "" and each
      // boolean key to false.
      if (testSet == 0 && preferences != null) {
        for (int i = 0; i < stringKeys.length; i++) {
          ht.put(stringKeys[i], preferences.get(stringKeys[i], ""));
        }
        for (int i = 0; i < booleanKeys.length; i++) {
          ht.put(booleanKeys[i], preferences.getBoolean(booleanKeys[i], false));
        }
      }
      // For an exe install the running JVM's home replaces any saved javaHome, both in the install
      // object and in preferences.
      if( "true".equals(System.getProperty("install.exe"))) {
        install.javaHome = System.getProperty("java.home");
        ht.put( "javaHome", install.javaHome);
        preferences.put( "javaHome", install.javaHome);
      }
    }
    // Default answers for the cards: no private use, empty passwords, security question "1" with
    // an empty answer; test runs and personal debug runs switch the question to "4".
    super.dataModel.setVolatileData(ht);
    dataModel.setVolatileProperty("privateUse", new Boolean(false));
    dataModel.setVolatileProperty("zenvizoPass1", "");
    dataModel.setVolatileProperty("zenvizoPass2", "");
    dataModel.setVolatileProperty("userMailQuestion","1");
    dataModel.setVolatileProperty("userMailAnswer", "");
    if (testSet != 0 
        || (this.debug && personalEdition)) {
      dataModel.setVolatileProperty("userMailQuestion", "4");
      dataModel.setVolatileProperty("userMailAnswer", "ANSWER_PLACEHOLDER");
    }
    // zenvizoHome in the user's home when not installed from exe, not on Windows and user not root
    if (!installFromExe
        && !install.os.startsWith("WINDOWS") 
        && !"0".equals(userId)) {
      dataModel.setVolatileProperty("zenvizoHome", System
          .getProperty("user.home")
          + "/SpamWars");
    }
    // zenvizoHome in tests mode when not on Windows and user not root
    if ((testSet > 0 || this.debug) && !install.os.startsWith("WINDOWS")
        && !"0".equals(userId)) {
      // Runs after the previous block, so in test or debug runs the bare home directory replaces
      // the SpamWars subfolder.
      dataModel.setVolatileProperty("zenvizoHome", System.getProperty("user.home"));
    }
    // Any listener port that install.checkPort rejects, or that makes it throw, is replaced by a
    // free port chosen by the system through ServerSocket(0); jdbcPort also updates jdbcTestPort
    // and jdbcUrl.
    String[] keys = { "zenvizoRmiPort", "zenvizoAcpPort", "jeefsPort",
        "zenvizoMonitorPort", "jdbcPort" };
    ArrayList<ServerSocket> list = new ArrayList<ServerSocket>();
    for (int i = 0; i < keys.length; i++) {
      String portValue = (String) dataModel.getVolatileProperty(keys[i]);
      boolean portOk = false;
      try {
        portOk = install.checkPort(keys[i], portValue);
      } catch (Exception e) {
      }
      if (!portOk) {
        try {
          // get an unused port
          ServerSocket ss = new ServerSocket(0);
          dataModel.setVolatileProperty(keys[i], "" + ss.getLocalPort());
          if ("jdbcPort".equals(keys[i])) {
            dataModel.setVolatileProperty("jdbcTestPort", "" + ss.getLocalPort());
            dataModel.setVolatileProperty("jdbcUrl", "jdbc:hsqldb:hsql://localhost:"+
                ss.getLocalPort()+"/ZenvizoRepository");
          }
          list.add(ss);
        } catch (Exception e) {
        }
      }
    }
    // The sockets stay bound until all keys are handled so the system cannot hand the same port to
    // two keys; they are closed only afterwards.
    for (int i = 0; i < list.size(); i++) {
      try {
        list.get(i).close();
      } catch (Exception e) {
      }
    }
    if( "true".equals(System.getenv("DBG"))) {
      this.debug=true;
    }

    // The install card variant depends on whether a bundled JRE path is set in zenvizo.java.
    try {
      if (System.getProperty("zenvizo.java") == null) {
        this.installCard = new SWInstallCard(this, dataModel);
      } else {
        this.installCard = new SWInstallUnixCard(this, dataModel);
      }
      this.adminUserCard = new SWAdminuserCard(this, dataModel);
      this.hostedModeCard = new SWHostedModeCard(this, dataModel);
      this.hostedCard = new SWHostedCard(this, dataModel);
      this.remoteCard = new SWRemoteCard(this, dataModel);
      this.proxyCard = new SWProxyCard(this, dataModel);
      this.repositoryCard = new SWRepositoryCard(this, dataModel);
      this.standaloneCard = new SWStandaloneCard(this, dataModel);
      this.registrationCard = new SWRegistrationCard(this, dataModel);
      this.propertiesCard = new SWPropertiesCard(this, dataModel);
      this.serverCard = new SWServerCard(this, dataModel);
      this.summaryCard = new SWSummaryCard(this, dataModel);
      this.userCard = new SWUserCard(this, dataModel);
      // Only the personal edition creates a mail user; createUser returns at once when this flag
      // is false.
      if( !personalEdition) {
        this.userCard.createUser =  false;
      }
      this.registerCard = new SWRegisterCard(this, dataModel);
      this.privateUseCard = new SWPrivateUseCard(this, dataModel);

      // Card order for the personal edition: privateUse, license, install (unless exe), a mail
      // client or account chooser, user, smtp, register, summary. Other editions get license,
      // install or admin, then hostedMode; the remaining cards are added later by the mode
      // methods.
      if( this.personalEdition) {
        addCard( this.privateUseCard, "privateUse");
      }
      addCard( new SWLicenseCard(this, dataModel), "license");
      if (!installFromExe) {
        addCard(this.installCard, "install");
      }
      if (installFromExe && !personalEdition) {
        addCard(this.adminUserCard, "admin");
      }
      if (personalEdition) {
        if( accounts.size()>0) {
          userCard.populate(accounts.get(0).getMailAccount());
        }
        // A client chooser replaces the account chooser; the account chooser appears only with
        // more than one detected account.
        if( chooseMailClient) {
          chooseMailClientCard = new SWChooseMailClientCard(this, mailClientPanel);
          addCard(chooseMailClientCard, "chooseMailclient");
        } else if( accounts.size()>1) {
          chooseAccountCard = new SWChooseAccountCard(this);
          addCard(chooseAccountCard, "chooseAccount");
        }
        smtpRemoteCard = new SWSmtpRemoteCard(this, dataModel);
        if( accounts.size()>0) {
          smtpRemoteCard.populate(accounts.get(0).getSmtp());
        }
        remoteCard.localMail.setSelected(true);
        addCard( userCard, "user");
        if( installFromExe) {
          userCard.componentShown();
        }
        addCard(smtpRemoteCard, "smtp");
        addCard(registerCard, "register");
        addCard( summaryCard, "summary");
        // Server card mode 2 is the same mode setRemoteLocal and setRemoteMode use for local mail.
        serverCard.setMode( 2);
      } else {
        addCard(hostedModeCard, "hostedMode");
      }
      // The screen trail is reset after initialisation and starts with the first card shown:
      // private-use or license for exe installs, welcome otherwise.
      initialize();
      printCardsList("OK");
      this.currentScreen=null;
      if( personalEdition) {
        setCurrentScreen(installFromExe ? "private-use" : "welcome");
      } else {
        setCurrentScreen(installFromExe ? "license" : "welcome");
      }
    } catch( Throwable t) {
      t.printStackTrace();
      this.currentScreen = "err-" + t.getMessage();
    }
  }

  // Writes the current card names to stderr, only in debug runs.
  void printCardsList( String prompt) {
    if( !this.debug) return;
    System.err.println( "-> " + prompt);
    for(int i = 0; i < cardsNameList.size(); i++) {
      System.err.println( "card[" + i + "]=" + cardsNameList.get(i));
    }
  }

  // Given the user email address, fill the Smtp entries from the known providers.
  void setupSmtpProvider() {
    // Algorithm:
    // if no remote smtp is set yet
    //   for each known smtp provider
    //     if the user email domain is the provider domain
    //        set smtp host, port, security and user login
    try {
      // Nothing happens without an address or without an '@' in it.
      String email = (String) this.dataModel.getVolatileProperty("userMailEmail");
      if (email == null || email.length() == 0) {
        return;
      }
      int sep = email.indexOf('@');
      if( sep==-1) return;
      String username = email.substring(0,sep).toLowerCase();
      String domain = email.substring(sep + 1).toLowerCase();
      String smtp = (String) this.dataModel.getVolatileProperty("sWRemoteSmtp");
      boolean update = false;
      // Only fills an empty remote SMTP host, so a host typed by the user is never overwritten.
      if (smtp == null || smtp.length() == 0) {
        // Uses the first row whose domain equals the address domain exactly, taking the SMTP host
        // from column 3 and the port from column 4.
        for (int i = 0; i < providers.length; i++) {
          if (providers[i][0].equals(domain)) {
            this.dataModel.setVolatileProperty("sWRemoteSmtp", providers[i][3]);
            int port = Integer.parseInt( providers[i][4]);
            this.dataModel.setVolatileProperty("sWRemoteSmtpPort",port + "");
            // Security follows the port: 465 gives SSL, 587 gives TLS, anything else NONE. A row
            // with port 587 therefore yields host, "587", "TLS" and the lowercased local part as
            // user.
            if( 465==port) {
              this.dataModel.setVolatileProperty("sWRemoteSmtpSecurity", "SSL");
            } else if( 587==port) {
              this.dataModel.setVolatileProperty("sWRemoteSmtpSecurity", "TLS");
            } else {
              this.dataModel.setVolatileProperty("sWRemoteSmtpSecurity", "NONE");
            }
            this.dataModel.setVolatileProperty("sWRemoteSmtpUser", username);
            update = true;
            break;
          }
        }
      }
      // Refreshes the SMTP panel only when values were written, so its fields show the new
      // entries.
      if( update) {
        this.smtpRemoteCard.smtpPanel.updateValues();
      }
    } catch( Exception e) {
      e.printStackTrace();
    }
  }

  // what 0 asks for a count and any other value for a period; only one hard-coded SMTP host in the
  // personal edition gets limits ("90" and "1h"), every other case gets "0" or "".
  public String getSmtpLimit( int what) {
    String smtp = (String) this.dataModel.getVolatileProperty("sWRemoteSmtp");
    if( what==0) {
      if( "smtp.free.fr".equals(smtp) && personalEdition) return "90";
      return "0";
    } 
    if( "smtp.free.fr".equals(smtp) && personalEdition) return "1h";
    return "";
  }

  public boolean isPersonalEdition() {
    return this.personalEdition;
  }
  
  private boolean checkPort(int port) {
    if (this.debug) {
      System.err.println("checkPort " + port);
    }
    try {
      Socket sock = new Socket("127.0.0.1", port);
      sock.close();
    } catch (ConnectException e) {
      if (this.debug) {
        System.err.println(e.toString());
      }
      return true;
    } catch (IOException e) {
      if (this.debug) {
        System.err.println(e.toString());
      }
      return false;
    }
    if (this.debug) {
      System.err.println("connected...");
    }
    return false;
  }

  // Seeds the default rows in one pass. Each insert goes through execStmt, so a failing row, such
  // as an already present one, is skipped and the following rows are still tried.
  public void setProperties(Connection conn) {
    try {
      Statement stmt = conn.createStatement();
      // Insert properties now
      //SpamWars properties resource entries
      long t = System.currentTimeMillis();
      ZenvizoInstall jbi = (ZenvizoInstall) install;
      // The three TTL values and the retry count come from the install object, so preInstall has
      // to have run.
      execStmt(stmt,"insert into AS_PROPERTIES values('GREY_TTL','*','"+jbi.sWGreyTtl+"')");
      execStmt(stmt,"insert into AS_PROPERTIES values('BLACK_TTL','*','"+jbi.sWBlackTtl+"')");
      execStmt(stmt,"insert into AS_PROPERTIES values('BLACK_MAIL_TTL','*','"+jbi.sWBlackMailTtl+"')");
      execStmt(stmt,"insert into AS_PROPERTIES values('POSTMASTER_MAIL_TTL','*','4d')");
      execStmt(stmt,"insert into AS_PROPERTIES values('RETRY_SEND_CAPTCHA','*','"+jbi.sWNbRetry+"')");
      execStmt(stmt,"insert into AS_PROPERTIES values('allow-user-notification','*','"+jbi.sWAllowVacation+"')");
      execStmt(stmt,"insert into AS_PROPERTIES values('allow-user-register','*','"+jbi.sWAllowOwnRegistration+"')");
      execStmt(stmt,"insert into AS_PROPERTIES values('postmaster','*','true')");
      execStmt(stmt,"insert into AS_PROPERTIES values('global-management','*','true')");

      // These four rows are written only for other editions than personal.
      if (!personalEdition) {
        execStmt(stmt,"insert into AS_PROPERTIES values('use-db-register','*','false')");
        execStmt(stmt,"insert into AS_PROPERTIES values('disable-dynamic-user','*','false')");
        execStmt(stmt,"insert into AS_PROPERTIES values('black-hole-mailer-daemon','*','false')");
        execStmt(stmt,"insert into AS_PROPERTIES values('language-recognition','*','false')");
      }
      execStmt(stmt,"insert into AS_PROPERTIES values('ignore-mailer-daemon','*','false')");
      execStmt(stmt,"insert into AS_PROPERTIES values('send-registration-notification','*','true')");
      execStmt(stmt,"insert into AS_PROPERTIES values('sw-update','*','enabled')");
      execStmt(stmt,"insert into AS_PROPERTIES values('record-smtp','*','true')");
      execStmt(stmt,"insert into AS_PROPERTIES values('notification-delay','*','1h')");
      execStmt(stmt,"insert into AS_PROPERTIES values('lines','*','30')");
      execStmt(stmt,"insert into AS_PROPERTIES values('display-address','*','false')");
      execStmt(stmt,"insert into AS_PROPERTIES values('display-to','*','true')");
      execStmt(stmt,"insert into AS_PROPERTIES values('daily-report','*','default')");
      // All three rows share the creation time t taken before the inserts.
      execStmt(stmt,"insert into AS_SENDER_ACCEPT values('MIB','Mail in black','Content-Type','_MailInBlack',1,"+t+")");
      execStmt(stmt,"insert into AS_SENDER_ACCEPT values('SpamEnMoins','Spam en moins','Message-Id','.spamenmoins.net',1,"+t+")");
      execStmt(stmt,"insert into AS_SENDER_ACCEPT values('IWCR','IceWarp challenge-response','Received','IceWarp',1,"+t+")");
      // please keep these addresses in white list.
      whiteList(stmt, "support@vendor.example");
      whiteList(stmt, "sales@vendor.example");
      whiteList(stmt, "support@partner.example");
      
      // Extra addresses come from repository/conf/white-list.txt under zenvizo.home; lines are
      // trimmed first. Any read error is printed and the rows already inserted stay.
      try {
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
        sb.append(File.separatorChar).append("repository");
        sb.append(File.separatorChar).append("conf");
        sb.append(File.separatorChar).append("white-list.txt");
        File wl = new File(sb.toString());
        if( wl.exists()) {
          BufferedReader reader = new BufferedReader(new FileReader(wl));
          String line;
          while((line=reader.readLine())!=null) {
            line = line.trim();
            if( line.startsWith("#") || line.length()<=0 || line.indexOf('@')==-1) {
              // skip empty line, comment and not valid email
              continue;
            }
            whiteList( stmt, line);
          }
          reader.close();
        }
      } catch( Exception ignore) {
        ignore.printStackTrace();
      }
      stmt.close();
    } catch( Exception e) {
      e.printStackTrace();
    }

  }

  // Binds the address through a prepared statement and stamps the current time as CDATE; any
  // failure, including a duplicate address, is dropped without notice.
  private void whiteList( Statement stmt, String email) {
    try {
      PreparedStatement ps = stmt.getConnection().prepareStatement("insert into AS_SENDER (FROM_ADDR,TO_ADDR,STATUS,CAPTCHA,CDATE,NB_MAIL,FROM_NAME,USE_NAME) values(?,'*','OK','_ADD_',?,0,'','0')");
      ps.setString(1, email);
      ps.setLong(2, System.currentTimeMillis());
      ps.executeUpdate();
      ps.close();
    } catch(Exception ignore) {
    }
  }

  // Swallows every failure so that setProperties can continue with the next row.
  private void execStmt( Statement stmt, String cmd) {
    try {
      stmt.executeUpdate(cmd);
    } catch( Exception ignore) {
    }
  }
  
  public void createUser( Connection conn) {
    if( !this.userCard.createUser || !this.personalEdition) return;
    try {
      int mode = getInstallMode();
      boolean useLdap = ((Boolean)this.dataModel.getVolatileProperty("sWLdapMode")).booleanValue();
      String mailUser = (String) this.dataModel.getVolatileProperty("userMailUser");
      String user = (String) this.dataModel.getVolatileProperty("userMailEmail");
      int at = user.indexOf('@');
      if( at!=-1) {
        user = user.substring(0, at);
      }
      String domain = (String) this.dataModel.getVolatileProperty("sWDomain");
      String email = user+"@"+domain;
      PreparedStatement ps;
      // Because getInstallMode returns POP_LOCAL for the personal edition, this branch is the one
      // taken once the guard above has passed.
      if( mode==POP_PROXY || mode==POP_LOCAL) {
        email = (String) this.dataModel.getVolatileProperty("userMailEmail");
        String pass = (String) this.dataModel.getVolatileProperty("userMailPass");
        // The stored password is the entered one passed through Cipher.crypt with a fixed prefix;
        // the same value goes into MAIL_ACCOUNTS and MAIL_USERS.
        pass = Cipher.crypt("WL", "WL"+pass);
        // The webmail flag is "0" only for addresses ending in one specific webmail domain and "1"
        // otherwise.
        String wmMode = email.endsWith("@gmail.com") ? "0" : "1";
        PreparedStatement ps1 = conn.prepareStatement("insert into MAIL_ACCOUNTS values(?,?,?,?,?,?,?,'INBOX','1',0,?,'1','0','"+wmMode+"','0')");
        // The account key is the current time in milliseconds as text; a port that does not parse
        // is stored as -1.
        ps1.setString(1, ""+System.currentTimeMillis());
        ps1.setString(2, email);
        ps1.setString(3, mailUser);
        ps1.setString(4, pass);
        ps1.setString(5, (String) this.dataModel.getVolatileProperty("userMailHost"));
        int port = -1;
        try {
          port = Integer.parseInt((String) this.dataModel.getVolatileProperty("userMailPort"));
        } catch( Exception ignore){
        }
        ps1.setInt(6, port);
        ps1.setString(7, (String) this.dataModel.getVolatileProperty("userMailProto"));
        boolean ssl = ((Boolean) this.dataModel.getVolatileProperty("userMailSsl")).booleanValue();
        boolean securedAuth = ((Boolean) this.dataModel.getVolatileProperty("userMailSecuredAuth")).booleanValue();
        // Security code from the two flags: SSL only gives "ssl", secured authentication only
        // "aut", both "sau", neither "".
        String s="";
        if( ssl && !securedAuth) {
          s="ssl";
        } else if( !ssl && securedAuth) {
          s="aut";
        } else if( ssl && securedAuth) {
          s="sau";
        }
        ps1.setString(8, s);
        ps1.executeUpdate();
        ps1.close();
        ps1 = conn.prepareStatement("insert into MAIL_USERS values(?,?,?,?,?,?,'0',?,?,?,0,1)");
        ps1.setString(1, user);
        ps1.setString(2, pass);
        ps1.setString(3, null);
        ps1.setString(4, (String) this.dataModel.getVolatileProperty("userMailQuestion"));
        ps1.setString(5, (String) this.dataModel.getVolatileProperty("userMailAnswer"));
        ps1.setString(6, "0");
        ps1.setString(7, null);
        // Full name is "First Last", or just the last name when no first name was entered.
        StringBuilder sb = new StringBuilder();
        String fn = (String) this.dataModel.getVolatileProperty("userMailFirstname");
        if (fn != null && fn.length() > 0) {
          sb.append(fn).append(" ");
        }
        sb.append((String) this.dataModel.getVolatileProperty("userMailName"));
        ps1.setString(8, sb.toString());
        ps1.setLong(9, System.currentTimeMillis());
        ps1.executeUpdate();
        ps1.close();
      } else {
        if( useLdap) {
          domain = (String) this.dataModel.getVolatileProperty("sWProxySmtpDomain");
          email = user+"@"+domain;
          // get email address from ldap
          SWLdapPanel ldapPanel = new SWLdapPanel(this, this.dataModel);
          ldapPanel.setLdap();
          Sp4mwarsManager m = null;
          try {
            m = Sp4mwarsManager.initialize();
          } catch( Exception e) {
            m = Sp4mwarsManager.getInstance();
          }
          Map<String, String> map = m.getUser(email);
          String ldapUser = map.get("user");
          PreparedStatement ps1 = conn.prepareStatement("insert into MAIL_USERS values(?,?,?,?,?,?,'0',?,?,?,0,1)");
          ps1.setString(1, user);
          ps1.setString(2, null);
          ps1.setString(3, null);
          ps1.setString(4, null);
          ps1.setString(5, ldapUser);
          ps1.setString(6, "0");
          ps1.setString(7, null);
          StringBuilder sb = new StringBuilder();
          String fn = (String) this.dataModel.getVolatileProperty("userMailFirstname");
          if (fn != null && fn.length() > 0) {
            sb.append(fn).append(" ");
          }
          sb.append((String) this.dataModel.getVolatileProperty("userMailName"));
          ps1.setString(8, sb.toString());
          ps1.setLong(9,System.currentTimeMillis());
          ps1.executeUpdate();
          ps1.close();
        } else {
          ps = conn.prepareStatement("insert into MAIL_USERS values(?,?,?,?,?,?,'0',?,?,?,0,1)");
          ps.setString(1, user);
          String pass = (String) this.dataModel.getVolatileProperty("userMailPass");
          pass = Cipher.crypt("WL", "WL"+pass);
          ps.setString(2, pass);
          ps.setString(3, null);
          ps.setString(4, (String) this.dataModel.getVolatileProperty("userMailQuestion"));
          ps.setString(5, (String) this.dataModel.getVolatileProperty("userMailAnswer"));
          ps.setString(6, "0");
          ps.setString(7, null);
          StringBuilder sb = new StringBuilder();
          String fn = (String) this.dataModel.getVolatileProperty("userMailFirstname");
          if (fn != null && fn.length() > 0) {
            sb.append(fn).append(" ");
          }
          sb.append((String) this.dataModel.getVolatileProperty("userMailName"));
          ps.setString(8, sb.toString());
          ps.setLong(9,System.currentTimeMillis());
          ps.executeUpdate();
          ps.close();
        }
      }
      // Every branch ends with an AS_USERS row linking the address to the user name; a failure
      // anywhere is printed and the remaining inserts are skipped.
      ps = conn.prepareStatement("insert into AS_USERS (REMAIL,USER_NAME,BLOCK_MODE,SEND_CAPTCHA,GREY_HEADER,BLACK_HEADER,CDATE) values(?,?,?,?,?,?,0)");
      ps.setString(1, email);
      ps.setString(2, user);
      ps.setInt(3, 0);
      ps.setInt(4, 1);
      ps.setString(5, "");
      ps.setString(6, "");
      ps.executeUpdate();
      ps.close();
    } catch( Exception e){
      e.printStackTrace();
    }
    }

  // Copies the seven distribution folders from zenvizo.home into the target home; a failure on one
  // folder is printed and the next is still copied.
  public void copyDistrib(ZenvizoInstall install) {
    // We copy the distribution folders
    String[] dirs = { "3rd", "bin", "classes", "common", "doc", "lib",
        "repository" };
    for (int i = 0; i < dirs.length; i++) {
      try {
        File src = new File(System.getProperty("zenvizo.home") + "/" + dirs[i]);
        File dest = new File(install.zenvizoHome + "/" + dirs[i]);
        FileUtility.CopyDir(src, dest, true, true);
        // On systems other than Windows the copied bin folder loses its Windows-only files (.bat,
        // .exe, .vbs, .dll and names containing "shortcut") before chmod runs on it.
        if ("bin".equals(dirs[i])) {
          if (!install.os.startsWith("WINDOWS")) {
            File[] files = dest.listFiles();
            for (int j = 0; j < files.length; j++) {
              if (files[j].getName().endsWith(".bat")
                  || files[j].getName().endsWith(".exe")
                  || files[j].getName().endsWith(".vbs")
                  || files[j].getName().indexOf("shortcut") != -1
                  || files[j].getName().endsWith(".dll")) {
                files[j].delete();
              }
            }
          }
          install.chmod(dest.getAbsolutePath());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Copy these jars from {install.zenvizoHome}/common/lib to
    // {install.zenvizoHome}/3rd/apache-tomcat-5.5.17-embed/lib
    String[] jars = { "ejb-2_1-api.jar", "connector-api.jar", "javax77.jar",
        "activation.jar", "mail.jar", "jta.jar", "jts.jar", "jms.jar",
        "tyrex-0.9.7.0.jar","quartz-1.5.2.jar","jdbc2_0-stdext.jar",
        "hsqldb.jar","junit.jar", "jcommon-1.0.0-rc1.jar"};
    File dir = new File(install.zenvizoHome + "/common/lib");
    File dest = new File(install.zenvizoHome
        + "/3rd/apache-tomcat-5.5.17-embed/lib");
    // Each jar is copied on its own; a missing jar is skipped silently.
    for (int i = 0; i < jars.length; i++) {
      try {
        File j = new File(dir, jars[i]);
        FileUtility.CopyFile(j, dest);
      } catch (Exception ignore) {
      }
    }
  }

  /**
   * called before the copying phase.
   */
  public void preInstall() {
    // Exe installs skip the copy, so the distribution is copied only in the other case.
    if (!installFromExe) {
      copyDistrib((ZenvizoInstall) install);
    }
    // Personal edition sets a separate HTTP registration URL on the install object.
    if( this.useWraptorReg) {
      ((ZenvizoInstall) this.install).httpRegistrationUrl = "http://www.vendor.example/swregister/";
    }

    ((ZenvizoInstall) install).sWSmtpRelay = (String)ht.get("sWSmtpRelay"); // combobox
    // The free-text relay is appended after the combobox value with a comma: "10.*.*.*" and
    // "mail.example.org" give "10.*.*.*,mail.example.org"; with an empty combobox the free text is
    // used alone.
    String s = (String) ht.get("sWSmtpRelayOther"); // extra IP or host
    if( s!=null && s.length()>0) {
      String relay = ((ZenvizoInstall) install).sWSmtpRelay; 
      if( relay!=null && relay.length()>0) {
        ((ZenvizoInstall) install).sWSmtpRelay = relay + "," + s; 
      } else {
        ((ZenvizoInstall) install).sWSmtpRelay = s; 
      }
    }
    switch (installMode) {
      case SMTP_PROXY:
      case FRONTAL_PROXY:
        ((ZenvizoInstall) install).sWGatewayMode = "true";
        ((ZenvizoInstall) install).sWProxyMode = "true";
        ((ZenvizoInstall) install).sWDomain = ((ZenvizoInstall) install).sWProxySmtpDomain;
        ((ZenvizoInstall) install).sWRegMail = ((ZenvizoInstall) install).sWRegName + "@"
            + ((ZenvizoInstall) install).sWDomain;
        ((ZenvizoInstall) install).sWUseRegistrationGateway = "false";
        break;
      case SMTP_LOCAL:
      case FRONTAL_LOCAL:
        ((ZenvizoInstall) install).sWGatewayMode = "true";
        ((ZenvizoInstall) install).sWRegMail = ((ZenvizoInstall) install).sWRegName + "@"
            + ((ZenvizoInstall) install).sWDomain;
        ((ZenvizoInstall) install).sWUseRegistrationGateway = "false";
        break;
      case POP_LOCAL:
        ((ZenvizoInstall) install).sWGatewayMode = "false";
        break;
      case POP_PROXY:
        ((ZenvizoInstall) install).sWGatewayMode = "false";
        ((ZenvizoInstall) install).sWProxyMode = "true";
        ((ZenvizoInstall) install).sWDomain = ((ZenvizoInstall) install).sWProxySmtpDomain;
        break;
    }
    
    if( this.installMode==FRONTAL_PROXY || this.installMode==SMTP_PROXY || this.installMode==POP_PROXY) {
      try {
        // validate SmtpRelay
        DeliveryService deliveryService = DeliveryService.getDeliveryService();
        String proxyIpAddr = ((ZenvizoInstall) install).sWProxySmtpHost;
        try {
          InetAddress ia = InetAddress.getByName(proxyIpAddr);
          proxyIpAddr = ia.getHostAddress();
        } catch( Exception e) {
          e.printStackTrace();
        } 
        String relay = ((ZenvizoInstall) install).sWSmtpRelay;
        if( relay.length()==0) {
          ((ZenvizoInstall) install).sWSmtpRelay = proxyIpAddr;
        } else {
          ArrayList<String> l = new ArrayList<String>();
          StringTokenizer st = new StringTokenizer(((ZenvizoInstall) install).sWSmtpRelay,",");
          while( st.hasMoreTokens()) {
            l.add(st.nextToken());
          }
          String rel[] = l.toArray(new String[l.size()]);
          if( !deliveryService.isRelayApproved(proxyIpAddr, rel)) {
            ((ZenvizoInstall) install).sWSmtpRelay = proxyIpAddr + "," + ((ZenvizoInstall) install).sWSmtpRelay;
          }
        }
      } catch( Throwable t) {
      }
    }

    // The LDAP credential is passed through Cipher.crypt with the same fixed prefix used for mail
    // passwords.
    if( ((ZenvizoInstall)install).sWLdapCredential!=null) {
      try {
        ((ZenvizoInstall)install).sWLdapCredential = Cipher.crypt("WL", "WL"+((ZenvizoInstall)install).sWLdapCredential);
      } catch (Exception ignore) {
      }
    }
    // The database password goes through Cipher.crypt only for drivers other than HSQLDB and only
    // when non-empty.
    if( !"org.hsqldb.jdbcDriver".equals(((ZenvizoInstall)install).sWJdbcDriver) &&
        ((ZenvizoInstall)install).sWJdbcPass!=null && ((ZenvizoInstall)install).sWJdbcPass.length()>0) {
      try {
        ((ZenvizoInstall)install).sWJdbcPass = Cipher.crypt("WL", "WL"+((ZenvizoInstall)install).sWJdbcPass);
      } catch (Exception ignore) {
      }
    }
    // javaHome becomes the install home plus the last path element of the bundled JRE:
    // "/tmp/x/jre" gives home + "/jre", the folder postInstall copies the JRE into.
    if( System.getProperty("zenvizo.java") != null) {
      String jre = System.getProperty("zenvizo.java");
      int slash = jre.lastIndexOf(File.separatorChar);
      if( slash!=-1) {
        jre = jre.substring(slash+1);
      }
      install.javaHome = install.zenvizoHome + File.separatorChar + jre;
    }
    if( this.personalEdition) {
      ((ZenvizoInstall) install).sWUseRegistrationGateway = "false";
      ((ZenvizoInstall) install).sWUseDnxSmtp = "false";
      ((ZenvizoInstall) install).tomcatBindAddress = "address=\"127.0.0.1\"";
      ((ZenvizoInstall) install).startHsql = "false";
    } else {
      ((ZenvizoInstall) install).sWUseDnxSmtp = "false";
    }
  }
  
  /**
   * This function sends every states inside install wizard in order to have statistical data
   */
  public void sendInfo(String state) {
    // Sends nothing outside the personal edition or when registration is disabled.
    if(!this.personalEdition || !register) return;
    try {
      JBHttp http = new JBHttp( registrationUrl);
      // Keeps only the language before any '_' or '-': "en_US" and "pt-BR" give "en" and "pt".
      String lang = Locale.getDefault().getLanguage();
      int sep = lang.indexOf('_');
      if( sep!=-1) lang = lang.substring(0,sep);
      sep = lang.indexOf('-');
      if( sep!=-1) lang = lang.substring(0,sep);
      http.addHeader("accept-language", lang);
      http.addHeader("user-agent","SpamWars-Installer ("+System.getProperty("os.name")+" "+
          System.getProperty("os.arch")+" "+System.getProperty("os.version")+")");
      http.addParameter("uid", ((ZenvizoInstall) install).getInstallId());
      http.addParameter("state", state);
      http.addParameter("version", this.version);
      if( this.mailClient!=null && this.mailClient.length()>0) {
        http.addParameter("mailClient", mailClient.toLowerCase());
      }
      // Each optional field is sent only when set; the zip code gets an "A" prefix, so "75001" is
      // sent as "A75001".
      try {
        String email = (String)this.dataModel.getVolatileProperty("userMailEmail");
        if( email!=null) {
          http.addParameter("email",email);
        }
        String sex = (String) this.dataModel.getVolatileProperty("sWSex");
        if( sex!=null) {
          http.addParameter("civility",sex);
        }
        String name = (String) this.dataModel.getVolatileProperty("userMailName");
        if( name!=null) {
          http.addParameter("name",name);
        }
        String firstname = (String) this.dataModel.getVolatileProperty("userMailFirstname");
        if( firstname!=null) {
          http.addParameter("firstname", firstname);
        }
        String address = (String) this.dataModel.getVolatileProperty("sWAddress");
        if( address!=null) {
          http.addParameter("address",address);
        }
        String city = (String) this.dataModel.getVolatileProperty("sWCity");
        if( city!=null) {
          http.addParameter("city",city);
        }
        String zip = (String) this.dataModel.getVolatileProperty("sWZip");
        if( zip!=null) {
          http.addParameter("zip","A"+zip);
        }
        String country = (String) this.dataModel.getVolatileProperty("sWCountry");
        if( country!=null) {
          http.addParameter("country",country);
        }
        String phone = (String) this.dataModel.getVolatileProperty("sWPhone");
        if( phone!=null) {
          http.addParameter("phone",phone);
        }
        String business = (String) this.dataModel.getVolatileProperty("sWBusiness");
        if( business!=null) {
          http.addParameter("business",business);
        }
        String howKnown = (String) this.dataModel.getVolatileProperty("sWHowKnown");
        if( howKnown!=null) {
          http.addParameter("howknown",howKnown);
        }
        String keepInform = (String) this.dataModel.getVolatileProperty("sWKeepInform");
        if( keepInform!=null) {
          http.addParameter("informed",keepInform);
        }
        if( userText!=null && userText.length()>0) {
          http.addParameter("user-text", userText);
        }
      } catch( Exception e) {
        e.printStackTrace();
      }
      if( this.debug) {
        http.setDebug(true);
      }
      // The status and response are only logged in debug runs; failures are silent unless debug is
      // on.
      int status = http.execute();
      String res = http.getResponseAsString().trim();
      http.close();
      if( this.debug) {
        System.err.println("sendInfo("+state+") : status="+status+" res=["+res+"]");
      }
    } catch( Exception e) {
      if( this.debug) {
        e.printStackTrace();
      }
    }
  }

  /**
   * called after the copying phase.
   */
  public void postInstall() {
    // Registration runs only when enabled. Appending "sw-license" to the screen trail here makes
    // it part of the state sent with the license request.
    if( this.register) {
      try {
        String email = (String)this.dataModel.getVolatileProperty("userMailEmail");
        String sex = (String) this.dataModel.getVolatileProperty("sWSex");
        String name = (String) this.dataModel.getVolatileProperty("userMailName");
        String firstname = (String) this.dataModel.getVolatileProperty("userMailFirstname");
        String address = (String) this.dataModel.getVolatileProperty("sWAddress");
        String city = (String) this.dataModel.getVolatileProperty("sWCity");
        String zip = (String) this.dataModel.getVolatileProperty("sWZip");
        String country = (String) this.dataModel.getVolatileProperty("sWCountry");
        String phone = (String) this.dataModel.getVolatileProperty("sWPhone");
        String business = (String) this.dataModel.getVolatileProperty("sWBusiness");
        String howKnown = (String) this.dataModel.getVolatileProperty("sWHowKnown");
        String keepInform = (String) this.dataModel.getVolatileProperty("sWKeepInform");

        JBHttp http = new JBHttp( registrationUrl);
        String lang = Locale.getDefault().getLanguage();
        int sep = lang.indexOf('_');
        if( sep!=-1) lang = lang.substring(0,sep);
        sep = lang.indexOf('-');
        if( sep!=-1) lang = lang.substring(0,sep);
        http.addHeader("accept-language", lang);
        http.addHeader("user-agent","SpamWars-Installer ("+System.getProperty("os.name")+" "+
            System.getProperty("os.arch")+" "+System.getProperty("os.version")+")");
        setCurrentScreen("sw-license");
        http.addParameter("state", currentScreen);
        http.addParameter("version", this.version);
        // An empty product value is sent for the personal edition and "ee" otherwise.
        http.addParameter("product", personalEdition ? "" : "ee");
        http.addParameter("type", "api");
        http.addParameter("uid", ((ZenvizoInstall) install).getInstallId());
        http.addParameter("email",email);
        http.addParameter("civility",sex);
        http.addParameter("name",name);
        http.addParameter("firstname", firstname);
        http.addParameter("address",address);
        http.addParameter("zip","A"+zip);
        http.addParameter("city",city);
        http.addParameter("country",country);
        http.addParameter("phone",phone);
        http.addParameter("business",business);
        http.addParameter("howknown",howKnown);
        http.addParameter("informed",keepInform);
        if( userText!=null && userText.length()>0) {
          http.addParameter("user-text", userText);
        }
        if( this.mailClient!=null && this.mailClient.length()>0) {
          http.addParameter("mailClient", mailClient.toLowerCase());
        }
        if( this.debug) {
          http.setDebug(true);
        }
        http.execute();
        String res = http.getResponseAsString();
        http.close();
        if( res!=null) res = res.trim();
        // The answer must start with "LICENSE="; the 8-character prefix is cut, so "LICENSE=abc"
        // leaves "abc". Anything else is thrown and reported through the error dialog below.
        if( !res.startsWith("LICENSE=")) {
          throw new IllegalArgumentException(res);
        }
        res = res.substring(8);
        if (this.debug) {
          System.err.println("License="+res);
        }
        RecordLicense rl = new RecordLicense();
        // An empty or null message from the license recorder counts as failure.
        String mess = rl.setLicense(res, ((ZenvizoInstall)install).getInstallId(), null);
        if (mess == null || mess.length() <= 0) {
          throw new IllegalArgumentException();
        }
        JLabel[] m = new JLabel[3];
        int idx = 0;
        m[idx++] = new JLabel(getResourceString("congratulation"));
        m[0].setHorizontalAlignment(JLabel.CENTER);
        m[0].setFont(new Font(getFont().getName(), Font.BOLD | Font.ITALIC, getFont().getSize()));
        m[idx++] = new JLabel(" ");
        m[idx++] = new JLabel(getResourceString("licenseInstalled"));
        m[2].setHorizontalAlignment(JLabel.CENTER);
        UIFactory.MessageBox(this, getResourceString("license"), m,
            JOptionPane.INFORMATION_MESSAGE);
        licenseInstalled = true;
      } catch(Exception e) {
        // Any failure shows the license error dialog and the install carries on without a license.
        e.printStackTrace();
        String[] m = new String[4];
        int idx = 0;
        m[idx++] = getResourceString("licenseError");
        m[idx++] = " ";
        m[idx++] = getResourceString("checkLicenseMail");
        m[idx++] = getResourceString("checkLicenseMail2");
        UIFactory.MessageBox(this, getResourceString("license"), m,
            JOptionPane.ERROR_MESSAGE);
      }
    }
    // fakeMode stops here, after the license step.
    if( this.fakeMode) {
      return;
    }

    // propose to start on boot
    if( !install.os.startsWith("WINDOWS") && !install.os.startsWith("SOLARIS")) {
      String[] m = new String[5];
      int idx = 0;
      m[idx++] = getResourceString("startOnBoot");
      m[idx++] = " ";
      m[idx++] = getResourceString("startOnBootText1");
      m[idx++] = getResourceString("startOnBootText2");
      m[idx++] = " ";
      String[] buttons = new String[2];
      buttons[0] = getResourceString("yes");
      buttons[1] = getResourceString("no");
      int ret = JOptionPane.showOptionDialog(null, m, getResourceString("startOnBoot"), 
        JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, 
        buttons, getResourceString("yes"));
      if( ret==0) {
        // you will need to enter your password for adding to startup script
        String args[] = null;
        // A Mac copies the plist into the launch agents folder. Elsewhere the boot script is
        // copied into /etc/init.d or /etc/rc.d/init.d, made executable, and linked as S99spamwars
        // in /etc/rc3.d or /etc/init.d/rc3.d. The chosen paths are stored in preferences.
        if( "MACOSX".equals(install.os)) {
          args = new String[1];
          args[0] = "cp " + install.zenvizoHome + "/bin/spamwars.plist /Library/LaunchAgents";
          if( preferences!=null) preferences.put("bootFile", "/Library/LaunchAgents/spamwars.plist");
        } else {
          args = new String[3];
          String initDir=null;
          File f = new File("/etc/init.d");
          if( f.exists() && f.isDirectory()) {
            initDir = "/etc/init.d";
          } else {
            f = new File("/etc/rc.d/init.d");
            if( f.exists() && f.isDirectory()) {
              initDir = "/etc/rc.d/init.d";
            }
          }
          if( initDir!=null) {
            args[0] = "cp " + install.zenvizoHome + "/bin/boot.sh " + initDir + "/spamwars";
            if( preferences!=null) preferences.put("bootFile", initDir + "/spamwars");
            args[1] = "chmod +x " + initDir + "/spamwars";
            f = new File("/etc/rc3.d");
            if( f.exists()) {
              args[2] = "ln -s " + initDir + "/spamwars /etc/rc3.d/S99spamwars";
              if( preferences!=null) preferences.put("bootLink", "/etc/rc3.d/S99spamwars");
            } else {
              f = new File("/etc/init.d/rc3.d");
              if( f.exists()) {
                args[2] = "ln -s " + initDir + "/spamwars /etc/init.d/rc3.d/S99spamwars";
                if( preferences!=null) preferences.put("bootLink", "/etc/init.d/rc3.d/S99spamwars");
              }
            }
          }
        }
        // Runs the commands through the dialog, showing it again after each failed run, until one
        // run succeeds or the dialog is no longer validated; a success outside a Mac shows the
        // follow-up instructions.
        if( args!=null) {
          ExecDlog cmd = new ExecDlog(this, getResourceString("startOnBoot"), args);
          cmd.setVisible(true);
          cmd.setDebug(true);
          boolean upd = false;
          while(cmd.isValidated()) {
            upd = cmd.exec();
            if( upd) break;
            cmd.setVisible(true);
          }
          if( upd && !"MACOSX".equals(install.os)) {
            m = new String[6];
            idx = 0;
            m[idx++] = getResourceString("startOnBoot");
            m[idx++] = " ";
            m[idx++] = getResourceString("startOnBootCheck1");
            m[idx++] = getResourceString("startOnBootCheck2");
            m[idx++] = getResourceString("startOnBootCheck3");
            m[idx++] = " ";
            buttons = new String[1];
            buttons[0] = getResourceString("ok");
            ret = JOptionPane.showOptionDialog(null, m, getResourceString("startOnBoot"), 
              JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, 
              buttons, getResourceString("ok"));
          }
        }
      }
    }

    // Saves the start time and every listed answer, writing "" for a missing string, then flushes
    // the root node too so the backing store is written.
    try {
      System.err.println("installDate="+now);
      preferences.put("installDate", now);
      preferences.flush();
      for (int i = 0; i < stringKeys.length; i++) {
        String s = (String) ht.get(stringKeys[i]);
        if( s==null) {
          s = "";
        }
        preferences.put(stringKeys[i], s);
        preferences.flush();
      }
      for (int i = 0; i < booleanKeys.length; i++) {
        preferences.putBoolean(booleanKeys[i], ((Boolean) ht.get(booleanKeys[i]))
            .booleanValue());
      }
      preferences.flush();
      if ("0".equals(userId)) {
        Preferences.systemRoot().node("zenvizo").flush();
      } else {
        Preferences.userRoot().node("zenvizo").flush();
      }
    } catch (BackingStoreException bse) {
      bse.printStackTrace();
    }
    // Windows installs register the product with the system registry; errors are printed only.
    if (install.os.startsWith("WINDOWS")) {
      try {
        // Add own registration
        RegEdit re = new RegEdit();
        re.installProduct(install.zenvizoName, install.zenvizoName, "1.0",
            "SpamWars anti-spam, powered by Zenvizo", install.zenvizoHome);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
    // Unzip spamwars.png from zenvizo-spamwars.jar
    try {
      StringBuilder sb = new StringBuilder(install.zenvizoHome);
      sb.append(File.separatorChar).append("lib");
      sb.append(File.separatorChar).append("zenvizo-spamwars.jar");
      File jarFile = new File(sb.toString());
      sb = new StringBuilder(install.zenvizoHome);
      sb.append(File.separatorChar).append("bin");
      sb.append(File.separatorChar).append("spamwars.png");
      File destFile = new File(sb.toString());
      // Failures are printed and do not stop the install.
      JarUtility.explodeJar(jarFile, "zenvizo/spamwars/spamwars-128x128.png", destFile);
    } catch( Throwable t) {
      t.printStackTrace();
    }
    // Writes the summary file into the install home unless the summary card already saved it.
    if( !this.summaryCard.paramSaved) {
      File file = new File( new File(install.zenvizoHome),"sw-install-summary.txt");
      summaryCard.saveInFile(file);
    }
    // Extracts the backup made in the constructor into the earlier installation's db/hsql folder;
    // a failure shows a warning with the zip path and message.
    if( this.zippedDatabase!=null) {
      StringBuilder sb = new StringBuilder(installLocation);
      sb.append(File.separatorChar).append("repository");
      oldRepository = new File(sb.toString());
      sb.append(File.separatorChar).append("db");
      sb.append(File.separatorChar).append("hsql");
      File db = new File(sb.toString());
      try {
        ZipUtility.Unzip(new File(this.zippedDatabase), db);
      } catch (Exception e) {
        String[] m = new String[4];
        int idx = 0;
        m[idx++] = getResourceString("zipReadError");
        m[idx++] = zippedDatabase;
        m[idx++] = e.getMessage();
        m[idx++] = " ";
        UIFactory.WarningBox(this, getResourceString("error"), m);
      }
    }
    // create MAIL, quarantine, smtp, users, logs, spamwars.log
    StringBuilder sb = new StringBuilder(install.zenvizoHome);
    sb.append(File.separatorChar).append("MAIL");
    File dir = new File(sb.toString());
    // mkdirs and createNewFile leave existing folders and an existing log file untouched, so
    // running this again is harmless.
    dir.mkdirs();
    File sub = new File(dir, "quarantine");
    sub.mkdirs();
    sub = new File(dir, "smtp");
    sub.mkdirs();
    sub = new File(dir, "users");
    sub.mkdirs();
    sub = new File(dir, "logs");
    sub.mkdirs();
    File log = new File( sub, "spamwars.log");
    try {
      log.createNewFile();
    } catch( Exception ignore) {
    }
    
    // Some items have to be cleaned in installFromExe: zenvizo directory
    if (installFromExe) {
      try {
        sb = new StringBuilder(install.zenvizoHome);
        sb.append(File.separatorChar).append("zenvizo");
        dir = new File(sb.toString());
        // Removal failures are ignored.
        FileUtility.RemoveDirectory(dir);
      } catch (Exception ignore) {
      }
    }
    if( this.personalEdition) {
    }

    // copy the local jre into the installation
    if( System.getProperty("zenvizo.java") != null) {
      // Uses the same last path element as preInstall, so the copied JRE lands where javaHome
      // already points; chmod then runs on its bin folder.
      String jre = System.getProperty("zenvizo.java");
      int slash = jre.lastIndexOf(File.separatorChar);
      if( slash!=-1) {
        jre = jre.substring(slash+1);
      }
      File jreDir = new File( System.getProperty("zenvizo.java"));
      File jrejb = new File(install.zenvizoHome+File.separatorChar+jre);
      try {
        FileUtility.CopyDir(jreDir, jrejb, true, true);
        File bin = new File(jrejb,"bin");
        install.chmod(bin.getAbsolutePath());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // The update check runs last, after all files are in place.
    checkUpdate();
  }

  @Override
  protected void abortWindows() {
    // Exe installs show an alert, delete the whole install home and exit; others use the inherited
    // behaviour.
    if( !installFromExe) {
      super.abortWindows();
    } else {
      System.err.println("Sp4mwarsWizard.abortWindows");
      String error =  getResourceString("error");
      String[] mess = new String[1];
      mess[0] = getResourceString("abort");
      UIFactory.AlertBox( this, error, mess);      
      removeDirectory(new File(install.zenvizoHome));
      System.exit(0);
    }
  }

  /**
   * During install, it is not allowed to cancel
   */
  public void cancel() {
    System.err.println("SWW: cancel - installInProgress="+installInProgress);
    // Cancel is ignored while the install runs.
    if(installInProgress) return;

    String warning = getResourceString("abortQuestionSW");
    if( !confirmClosing(this, warning)) return;
    // Exe installs delete the partially filled home; failures are ignored.
    if( installFromExe) {
      System.err.println("SpamWars installation canceled...");
      try {
        removeDirectory(new File(install.zenvizoHome));
      } catch( Exception ignore) {
      }
    }
    // whyCancel runs before sendInfo so that the reason text is part of the final state report.
    whyCancel();
    sendInfo(currentScreen);
    super.cancel(false);
    System.exit(0);
  }
  
  // Only shown in the personal edition with registration on. The free text is trimmed and cut to
  // 160 characters, then a token is appended for each ticked box in the fixed order LATER, TECH,
  // WEBMAIL, CONN, 2HARD: "too slow" with later and too hard ticked gives "too slow LATER 2HARD".
  public void whyCancel() {
    if( this.personalEdition && register) {
      // display reason you cancel installation
      JPanel pane = new JPanel(new BorderLayout(5,5));
      JBGridLayoutPanel p = new JBGridLayoutPanel();
      p.setFill(GridBagConstraints.NONE);
      p.setAnchor(GridBagConstraints.WEST);
      Icon icon = UIManager.getIcon("OptionPane.questionIcon");
      JLabel icnLabel = UIFactory.CreateLabel(icon);
      p.setInsets(new Insets(2, 2, 2, 6));
      p.add( icnLabel, 1, 4);
      p.resetInsets();
      JLabel lab = UIFactory.CreateLabel(getResourceString("whycancel.youCanceled"));
      UIFactory.changeFontStyle(lab, Font.BOLD);
      p.add( lab);
      p.changeLine();
      p.addVerticalStrut(3);
      p.changeLine();
      lab = UIFactory.CreateLabel(getResourceString("whycancel.pleaseanswer1"));
      p.add( lab);
      p.changeLine();
      lab = UIFactory.CreateLabel(getResourceString("whycancel.pleaseanswer2"));
      p.add( lab);
      p.changeLine();
      p.addVerticalStrut(5);
      p.changeLine();
      lab = UIFactory.CreateLabel(getResourceString("whycancel.spamwarsTeam"));
      UIFactory.changeFontStyle(lab, Font.ITALIC);
      p.setAnchor(GridBagConstraints.EAST);
      p.add(lab, 2, 1, true);
      p.changeLine();
      p.addVerticalStrut(5);
      p.changeLine();
      p.setAnchor(GridBagConstraints.NORTH);
      p.add(new JBLine(180), 2, 1, true);
      p.addVerticalStrut(5);
      p.terminate();
      pane.add(p,BorderLayout.NORTH);

      p = new JBGridLayoutPanel();
      p.setFill(GridBagConstraints.NONE);
      p.setAnchor(GridBagConstraints.NORTHWEST);
      JCheckBox cbLater = UIFactory.CreateCheckBox(getResourceString("whycancel.installLater"));
      p.add(cbLater, 2, 1, true);
      p.changeLine();
      JCheckBox cbWebMail = UIFactory.CreateCheckBox(getResourceString("whycancel.webMail"));
      cbWebMail.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
      p.add(cbWebMail, 2, 1, true);
      p.changeLine();
      JCheckBox cbInfoTech = UIFactory.CreateCheckBox(getResourceString("whycancel.techInfo"));
      cbInfoTech.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
      p.add(cbInfoTech, 2, 1, true);
      p.changeLine();
      JCheckBox cbInfoConn = UIFactory.CreateCheckBox(getResourceString("whycancel.connInfo"));
      cbInfoConn.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
      p.add(cbInfoConn, 2, 1, true);
      p.changeLine();
      JCheckBox cbTooHard = UIFactory.CreateCheckBox(getResourceString("whycancel.tooHard"));
      p.add(cbTooHard, 2, 1, true);
      p.changeLine();
      p.addVerticalStrut(5);
      p.changeLine();
      lab = UIFactory.CreateLabel(getResourceString("whycancel.other"));
      p.add(lab, 2, 1, true);
      p.changeLine();
      JTextArea txt = UIFactory.CreateTextArea("", 6, 50);
      txt.requestFocus();
      p.add(new JScrollPane(txt), 3, 1, true);
      p.terminate();
      pane.add(p,BorderLayout.CENTER);
  
      JBPrefs dlog = JBPrefs.CreateJBPrefs(this, getResourceString("whycancel.why"), pane);
      dlog.setButtonText(2, getResourceString("whycancel.dontSend"));
      dlog.setResizable(false);
      dlog.setVisible(true);
      if( dlog.isValidated()) {
        String t = txt.getText().trim();
        if( t.length()>160) {
          t = t.substring(0,160);
        }
        if( cbLater.isSelected()) {
          t += " LATER";
        }
        if( cbInfoTech.isSelected()) {
          t += " TECH";
        }
        if( cbWebMail.isSelected()) {
          t += " WEBMAIL";
        }
        if( cbInfoConn.isSelected()) {
          t += " CONN";
        }
        if( cbTooHard.isSelected()) {
          t += " 2HARD";
        }
        // Empty text with no box ticked leaves userText as it was.
        if( !UIFactory.isEmptyString(t)) {
          this.userText = t;
        }
        System.err.println("<"+this.userText+">");
      }
    }
  }
  

  // Personal edition is always POP_LOCAL. Otherwise the card widgets decide: hosted mode gives
  // SMTP_PROXY or SMTP_LOCAL from the hosted card, else POP_LOCAL or POP_PROXY from the remote
  // card. All these cards must already exist.
  int getInstallMode() {
    if ( personalEdition) {
      return POP_LOCAL;
    }
    int i = 0;
    if (hostedModeCard.hostMode.isSelected()) {
      if (hostedCard.hostedProxy.isSelected()) {
        // mail will be relayed to a smtp proxy already working
        i = SMTP_PROXY;
      } else {
        i = SMTP_LOCAL;
      }
    } else if (remoteCard.localMail.isSelected()) {
      i = POP_LOCAL;
    } else {
      i = POP_PROXY;
    }
    return i;
  }

  /**
   * Validate a list of cards, depending on install mode. For instance if install mode is
   * SMTP_LOCAL, then the cards=[hosted, standalone, server, properties, 
   * repository, user]
   */
  public boolean validateAll() {
    // Records the mode for preInstall, then checks the cards for that mode in insertion order.
    this.installMode = getInstallMode();
    if (this.debug) {
      System.err.println("VALIDATE ALL : mode = " + modeName[installMode]);
    }
    // LinkedHashMap keeps insertion order, so the first invalid card in this order is the one
    // shown. A personal run (POP_LOCAL) checks remote, server, properties, repository and user.
    LinkedHashMap<String, SWCard> verif = new LinkedHashMap<String, SWCard>();
    switch (installMode) {
      case SMTP_LOCAL:
      case FRONTAL_LOCAL:
        verif.put("hosted", this.hostedCard);
        verif.put("standalone", this.standaloneCard);
        verif.put("server", this.serverCard);
        verif.put("properties", this.propertiesCard);
        if( !this.personalEdition) {
          verif.put("repository", this.repositoryCard);
        }
        verif.put("user", this.userCard);
      break;

      case SMTP_PROXY:
      case FRONTAL_PROXY:
        verif.put("hosted", this.hostedCard);
        verif.put("proxy", this.proxyCard);
        verif.put("server", this.serverCard);
        verif.put("properties", this.propertiesCard);
        verif.put("repository", this.repositoryCard);
        verif.put("user", this.userCard);
        break;

      case POP_LOCAL:
        verif.put("remote", this.remoteCard);
        verif.put("server", this.serverCard);
        if( !this.personalEdition) {
          verif.put("registration", this.registrationCard);
        }
        verif.put("properties", this.propertiesCard);
        verif.put("repository", this.repositoryCard);
        verif.put("user", this.userCard);
      break;

      case POP_PROXY:
         verif.put("remote", this.remoteCard);
         verif.put("proxy", this.proxyCard);
         verif.put("server", this.serverCard);
         verif.put("registration", this.registrationCard);
         verif.put("properties", this.propertiesCard);
         verif.put("repository", this.repositoryCard);
         verif.put("user", this.userCard);
      break;
    }
    Iterator<String> it = verif.keySet().iterator();
    while (it.hasNext()) {
      String name = it.next();
      SWCard card = verif.get(name);
      System.err.println("Trying to validate card "+name);
      // Stops at the first invalid card, clears installInProgress and jumps to that card so the
      // user can correct it.
      if (!card.validated()) {
        System.err.println("Card "+name+" not valid...");
        installInProgress = false;
        gotoCard(name);
        return false;
      }
    }
    return true;
  }

  // Removes every mode-dependent card; license, install, admin, hostedMode, privateUse and the
  // personal-edition cards stay.
  void removeAllCard() {
    removeCard(this.hostedCard);
    removeCard(this.remoteCard);
    removeCard(this.proxyCard);
    removeCard(this.standaloneCard);
    removeCard(this.registrationCard);
    removeCard(this.propertiesCard);
    removeCard(this.serverCard);
    removeCard(this.repositoryCard);
    removeCard(this.userCard);
    removeCard(this.registerCard);
    removeCard(this.summaryCard);
  }

  // Resets to the hosted card alone. Called from the card, it adds the chain for the selected
  // radio button, or nothing more when neither is selected; both chains use server mode 0.
  void setHostedMode(boolean fromCard) {
    removeAllCard();
    addCard(hostedCard, "hosted");
    if (fromCard) {
      if (!hostedCard.hostedProxy.isSelected()
          && !hostedCard.standalone.isSelected()) {
        return;
      }
      if (hostedCard.hostedProxy.isSelected()) {
        proxyCard.domain.setVisible(true);
        proxyCard.regNameLabel.setVisible(true);
        proxyCard.regNameField.setVisible(true);
        addCard(proxyCard, "proxy");
        addCard(serverCard, "server");
        addCard(propertiesCard, "properties");
        addCard(repositoryCard, "repository");
        addCard(registerCard, "register");
        addCard(summaryCard, "summary");
        serverCard.setMode(0);
      } else {
        addCard(standaloneCard, "standalone");
        addCard(serverCard, "server");
        addCard(propertiesCard, "properties");
        addCard(repositoryCard, "repository");
        addCard(registerCard, "register");
        addCard(summaryCard, "summary");
        serverCard.setMode(0);
      }
    }
    printCardsList("setHostedMode");
  }

  // setHostedMode(false) leaves only the hosted card, then the proxy chain is added with the
  // domain and name fields visible, server mode 1, and the hosted card shown.
  void setHostedProxy() {
    setHostedMode(false);
    proxyCard.domain.setVisible(true);
    proxyCard.regNameLabel.setVisible(true);
    proxyCard.regNameField.setVisible(true);
    addCard(proxyCard, "proxy");
    addCard(serverCard, "server");
    addCard(propertiesCard, "properties");
    addCard(repositoryCard, "repository");
    addCard(registerCard, "register");
    addCard(summaryCard, "summary");
    serverCard.setMode(1);
    gotoCard("hosted");
    printCardsList("setHostedProxy");
  }

  // Standalone also turns LDAP mode off before adding its chain with server mode 0.
  void setStandalone() {
    setHostedMode( false);
    dataModel.setVolatileProperty("sWLdapMode", new Boolean(false));
    addCard(standaloneCard, "standalone");
    addCard(serverCard, "server");
    addCard(propertiesCard, "properties");
    addCard(repositoryCard, "repository");
    addCard(registerCard, "register");
    addCard(summaryCard, "summary");
    serverCard.setMode(0);
    gotoCard("hosted");
    printCardsList("setStandalone");
  }

  // The remote card is added only outside the personal edition. From the card, local mail adds a
  // chain with server mode 2 and no register card; proxy mail hides the proxy domain and name
  // fields and uses mode 1.
  void setRemoteMode(boolean fromCard) {
    removeAllCard();
    if( !personalEdition) {
      addCard(remoteCard, "remote");
    }
    if (fromCard) {
      if (!remoteCard.localMail.isSelected()
          && !remoteCard.proxyMail.isSelected()) {
        return;
      }
      if (remoteCard.localMail.isSelected()) {
        addCard(serverCard, "server");
        addCard(registrationCard, "registration");
        addCard(propertiesCard, "properties");
        addCard(repositoryCard, "repository");
        addCard(summaryCard, "summary");
        serverCard.setMode(2);
      } else {
        proxyCard.domain.setVisible(false);
        proxyCard.regNameLabel.setVisible(false);
        proxyCard.regNameField.setVisible(false);
        addCard(proxyCard, "proxy");
        addCard(serverCard, "server");
        addCard(registrationCard, "registration");
        addCard(propertiesCard, "properties");
        addCard(repositoryCard, "repository");
        addCard(registerCard,"register");
        addCard(summaryCard, "summary");
        serverCard.setMode(1);
      }
    }
    printCardsList("setRemoteMode");
  }

  // Personal edition skips the registration and repository cards and stays on its current card
  // instead of jumping to remote.
  void setRemoteLocal() {
    setRemoteMode(false);
    addCard(serverCard, "server");
    if( !personalEdition) {
      addCard(registrationCard, "registration");
    }
    addCard(propertiesCard, "properties");
    if( !personalEdition) {
      addCard(repositoryCard, "repository");
    }
    addCard(registerCard, "register");
    addCard(summaryCard, "summary");
    serverCard.setMode(2);
    if( !personalEdition) {
      gotoCard("remote");
    }
    printCardsList("setRemoteLocal");
  }

  // Unlike setRemoteMode's proxy chain, this one sets server mode 3.
  void setRemoteProxy() {
    setRemoteMode(false);
    proxyCard.domain.setVisible(false);
    proxyCard.regNameLabel.setVisible(false);
    proxyCard.regNameField.setVisible(false);
    addCard(proxyCard, "proxy");
    addCard(serverCard, "server");
    addCard(registrationCard, "registration");
    addCard(propertiesCard, "properties");
    addCard(repositoryCard, "repository");
    addCard(registerCard, "register");
    addCard(summaryCard, "summary");
    serverCard.setMode(3);
    gotoCard("remote");
    printCardsList("setRemoteProxy");
  }

  // Tries four lookups and treats an empty value as missing. For "finish":
  // "Installer.sp4mwars.finish" then "Installer.finish" in the installer bundle, then
  // "Installer.finish" in the two shared loaders. If none match it prints a stack trace and
  // returns "[ finish ]".
  public static String getResourceString(String nm) {
    String s = InstallResLoader.getResourceString("Installer.sp4mwars." + nm);
    if (s != null && s.length() > 0) {
      return s;
    }
    s = InstallResLoader.getResourceString("Installer." + nm);
    if (s != null && s.length() > 0) {
      return s;
    }
    s = UIConstant.InstallResLoader.getResourceString("Installer." + nm);
    if (s != null && s.length() > 0) {
      return s;
    }
    s = UIConstant.UIResLoader.getResourceString("Installer." + nm);
    if (s != null && s.length() > 0) {
      return s;
    }
    StringUtility.ZenvizoThrowable(new Exception("Resource [" + nm + "] not found !!!")).printStackTrace();
    return "[ " + nm + " ]";
  }

  
  // Runs id -u and concatenates its output lines, e.g. "1000". A failure returns whatever was
  // read, possibly "", which callers treat as not root because it is not "0".
  String getUserId() {
    StringBuffer sb = new StringBuffer();
    try {
      String argv[] = new String[2];
      argv[0] = "id";
      argv[1] = "-u";
      Process p = Runtime.getRuntime().exec(argv);
      BufferedReader in = new BufferedReader(new InputStreamReader(p
          .getInputStream()));
      String str;
      while ((str = in.readLine()) != null) {
        sb.append(str);
      }
      in.close();
      p.getOutputStream().close();
      p.getErrorStream().close();
      p.waitFor();
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return sb.toString();
  }

  public boolean hasHelpButton() {
    return true;
  }

  // Personal edition builds an id from the mail user and the POP, SMTP and HTTP ports joined by
  // form feeds, e.g. "bob\f2110\f1025\f8080", then hex-encodes its bytes. The help page is chosen
  // from the mail client name by substring.
  protected void launchBrowser() {
    System.err.println("SW launchBrowser...");
    try {
      String url;
      if( personalEdition) {
        String id = null;
        try {
          String mailUser = ((ZenvizoInstall)install).userMailUser;
          String pop = ((ZenvizoInstall)install).sWPopPort;
          String smtp = ((ZenvizoInstall)install).sWSmtpPort;
          String http = ((ZenvizoInstall)install).jakartaHttpPort;
          id = mailUser +"\f"+pop+"\f"+smtp+"\f"+http;
          id = HexaBytes.toHexa(id.getBytes());
        } catch( Exception ex) {
          ex.printStackTrace();
        }
        url = "http://www.vendor.example/help/";
        // Without an id or a detected client, the local console at localhost and the HTTP port is
        // opened instead; other editions use the configured host name.
        if( id!=null && mailClient!=null) {
          if( mailClient.toLowerCase().indexOf("outlook")!=-1) {
            if( mailClient.toLowerCase().indexOf("express")!=-1) {
              url += "oe.jsp?id="+id+"&end=true";
            } else {
              url += "ol.jsp?id="+id+"&end=true";
            }
          } else if( mailClient.toLowerCase().indexOf("windows mail")!=-1) {
            url += "wm.jsp?id="+id+"&end=true";
          } else if( mailClient.toLowerCase().indexOf("thunderbird")!=-1) {
            url += "th.jsp?id="+id+"&end=true";
          } else if( mailClient.toLowerCase().indexOf("incredimail")!=-1) {
            url += "im.jsp?id="+id+"&end=true";
          } else {
            url += "index2.jsp?id="+id;
          }
        } else {
          url = "http://localhost:"+((ZenvizoInstall) install).jakartaHttpPort+"/zenvizo/";
        }
      } else {
        url = "http://" + install.hostName + ":"
          + ((ZenvizoInstall) install).jakartaHttpPort + "/zenvizo/";
      }
      BrowserHelper.displayURL(url, "_blank");
      // Waits three seconds after asking for the browser.
      try {
        Thread.sleep(3000);
      } catch (InterruptedException ie) {
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  private String finish( String str) {
    ZenvizoInstall jbinst = (ZenvizoInstall)install;
    String url = "http://" + jbinst.hostName + ":"+
        jbinst.jakartaHttpPort + "/";
    if (System.getProperty("SP4MWARS") != null) {
      if( isPersonalEdition()) url = "http://localhost:"+jbinst.jakartaHttpPort + "/";
    }
    int pos;
    while( (pos=str.indexOf("YOUR_URL"))>0) {
      str = str.substring(0,pos)+url+str.substring(pos+8);
    }
    while( (pos=str.indexOf("ZENVIZO_USER"))>0) {
      str = str.substring(0,pos)+jbinst.zenvizoUser+str.substring(pos+12);
    }
    while( (pos=str.indexOf("ZENVIZO_HOME"))>0) {
      str = str.substring(0,pos)+jbinst.zenvizoHome+str.substring(pos+12);
    }
    try {
      // PRETH is replaced once: by a space for updates or installs without a server, otherwise by
      // Preth.preth output. Exceptions leave the text as it is.
      if ((pos = str.indexOf("PRETH")) > 0) {
        if (jbinst.isUpdate || !jbinst.instServer) {
          str = str.substring(0,pos)+" "+str.substring(pos+5);
        } else {
          String preth = Preth.preth( null, false);
          str = str.substring(0,pos)+preth+str.substring(pos+5);
        }
      }
    } catch( Exception e) {
    }
    // Chooses the paragraphs for this system and edition by passing the matching tag first to
    // TextUtil.setParagraph, and fills [version], adding " Personal Edition" for that edition.
    if (System.getProperty("SP4MWARS") != null) {
      if (jbinst.os.startsWith("WINDOWS")) {
        str = TextUtil.setParagraph(str,"windows","unix");
      } else {
        str = TextUtil.setParagraph(str,"unix","windows");
      }
      String version = SWResource.getResourceString("versionName");
      if( isPersonalEdition()) {
        version += " Personal Edition";
      }
      str = StringUtility.replace( str,"[version]",version);
      if( isPersonalEdition()) {
        str = TextUtil.setParagraph(str,"personal","pro");
      } else {
        str = TextUtil.setParagraph(str,"pro","personal");
      }
    }
    return str;
  }
  
  // Reads the readme resource. Each marker line moves the text gathered so far into begin and
  // restarts the buffer, so A, marker, B, marker, C gives begin "B" and text "C". Without a
  // marker, the whole text is shown as plain monospaced text.
  protected void finalWindows() {
    JBGridLayoutPanel p = new JBGridLayoutPanel();
    p.setBackground(Color.WHITE);
    p.setFill(GridBagConstraints.BOTH);
    p.setAnchor(GridBagConstraints.NORTH);
    String readMe = getResourceString(readmeRes);
    StringBuffer sb = new StringBuffer();
    String begin=null;
    try {
      BufferedReader fin = new BufferedReader(new InputStreamReader(
          getClass().getClassLoader().getResourceAsStream("zenvizo/spamwars/install/resources/"+ readMe)));
      String line;
      while ((line = fin.readLine()) != null) {
        if (line.startsWith("=+=+=+=+")) { // SPECIFIC SpamWars
          // save and reset buffer
          begin = sb.toString();
          sb = new StringBuffer();
        } else {
          sb.append(line).append("\n");
        }
      }
      fin.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    String text = finish(sb.toString());
    if( begin!=null) {
      begin = finish(begin).trim();
      // The license paragraphs are kept or dropped in both parts according to licenseInstalled.
      if( licenseInstalled) {
        begin = TextUtil.setParagraph(begin, null, "license");
      } else {
        begin = TextUtil.setParagraph(begin, "license", null);
      }
      JTextPane tp1 = new JTextPane();
      tp1.setEditable(false);
      tp1.setBackground(Color.WHITE);
      tp1.setMargin(new Insets(0, 0, 0, 0));
      tp1.setContentType("text/html");
      tp1.setText("<html><body bgcolor=white>" + begin + "</body></html>");
      p.add(tp1, true);
      p.changeLine();
      // Without a license the personal edition gets a registration link whose click reaches
      // actionPerformed with the "registration" command.
      if( !licenseInstalled) {
        if( this.personalEdition) {
          p.setFill(GridBagConstraints.NONE);
          JBHyperlinkButton button= new JBHyperlinkButton( "<html><a href="+registration+">"+
              getResourceString("personalRegistration") +"</a></html>");
          button.setActionCommand("registration");
          button.addActionListener(this);
          p.add(button, true);
          p.changeLine();
        }
        p.addVerticalStrut(10);
        p.changeLine();
      }
      if(licenseInstalled) {
        text = TextUtil.setParagraph(text, null, "license");
      } else {
        text = TextUtil.setParagraph(text, "license", null);
      }
      p.setFill(GridBagConstraints.BOTH);
      JTextPane tp = new JTextPane();
      tp.setEditable(false);
      tp.setBackground(Color.WHITE);
      tp.setMargin(new Insets(0, 0, 0, 0));
      tp.setContentType("text/html");
      tp.setText("<html><body bgcolor=white>" + text + "</body></html>");
      // Without a license the lower part scrolls; with one it is added directly and the window is
      // shorter (500 instead of 600).
      if( !licenseInstalled) {
        JScrollPane jsp = new JScrollPane(tp);
        p.setWeighty(1.0);
        ScrollBarSetter setter = new ScrollBarSetter(jsp);
        setter.start();
        p.add(jsp, true);
      } else {
        p.setWeighty(1.0);
        p.add(tp, true);
      }
    } else {
      JTextArea txt = UIFactory.CreateTextZoneArea(text, 30, 10);
      txt.setBackground(Color.WHITE);
      txt.setFont(new Font("Monospaced", Font.PLAIN, 12));
      txt.setEditable(false);
      txt.setMargin(new Insets(10, 10, 10, 10));
      JScrollPane jsp = new JScrollPane(txt);
      p.setWeighty(1.0);
      p.add(jsp, true);
    }
    p.changeLine();
    p.setWeighty(0.0);
    p.setFill(GridBagConstraints.HORIZONTAL);
    JCheckBox check = UIFactory.CreateCheckBox(getResourceString("launch"), true);
    check.setBackground(Color.WHITE);
    // The checkbox writes its state to the launchServer property of the data model.
    check.addActionListener(new ModelAdapter("launchServer", dataModel));
    p.add(check, true);
    p.changeLine();
    p.addVerticalStrut(15);
    p.changeLine();
    p.setFill(GridBagConstraints.NONE);
    JButton btn = new JButton( getResourceString("finish"));
    btn.setName("finish");
    btn.addActionListener(this);
    p.add(btn, true);
    p.changeLine();
    p.addVerticalStrut(15);
    p.changeLine();
    lastFrame = UIFactory.GetJFrame(this);
    lastFrame.setTitle(getResourceString("done"));
    lastFrame.setContentPane(p);
    lastFrame.pack();
    Toolkit.getDefaultToolkit().getScreenSize();
    lastFrame.setSize(800, licenseInstalled ? 500 : 600);
    lastFrame.setLocation(30, 30);
    lastFrame.setVisible(true);
    // Closes the progress monitor once the final window is visible.
    if (progressMonitor != null) {
      progressMonitor.close();
    }
  }

  // Keeps the trace both on success and on IllegalArgumentException, which is rethrown for the
  // caller; other exceptions leave the earlier trace in place.
  void checkSmtp( String host, String user, String pass, int port, int timeout, int security, MailAccount ma, String mailTo) {
    MailUtil mu = new MailUtil();
    mu.setDebug(true);
    try {
      mu.checkSmtp(host, user, pass, port, timeout, security, ma, mailTo);
      this.mailUtilTrace = mu.getTrace();
    } catch( IllegalArgumentException iae) {
      this.mailUtilTrace = mu.getTrace();
      throw iae;
    }
  }
  
  // Same as the previous overload but with a sender address instead of a mail account.
  void checkSmtp( String host, String user, String pass, int port, int timeout, int security, String mailFrom, String mailTo) {
    MailUtil mu = new MailUtil();
    mu.setDebug(true);
    try {
      mu.checkSmtp( host, user, pass, port, timeout, security, mailFrom, mailTo);
      this.mailUtilTrace = mu.getTrace();
    } catch( IllegalArgumentException iae) {
      this.mailUtilTrace = mu.getTrace();
      throw iae;
    }
  }
  
  // Clears the trace first, so an exception other than IllegalArgumentException leaves it null.
  void checkMailbox( MailAccount ma, int timeout) {
    MailUtil mu = new MailUtil();
    mu.setDebug(true);
    try {
      this.mailUtilTrace=null;
      mu.checkMailbox(ma, timeout);
      this.mailUtilTrace = mu.getTrace();
    } catch( IllegalArgumentException iae) {
      this.mailUtilTrace = mu.getTrace();
      throw iae;
    }
  }
  
  String getTrace() {
    return this.mailUtilTrace;
  }
  
  // Reuses one frame for every call and replaces its content, so only the latest trace is shown;
  // the OK button disposes the frame.
  void seeTrace() {
    JBGridLayoutPanel p = new JBGridLayoutPanel();
    p.setFill(GridBagConstraints.BOTH);
    p.setAnchor(GridBagConstraints.NORTH);
    String text = getTrace();
    JTextArea txt = UIFactory.CreateTextZoneArea(text,40,10);
    txt.setBackground(Color.WHITE);
    txt.setFont(new Font("Monospaced",Font.PLAIN, 12));
    txt.setEditable(false);
    txt.setMargin(new Insets(10, 10, 10, 10));
    JScrollPane jsp = new JScrollPane(txt);
    p.setWeighty(1.0);
    p.add(jsp, true);
    p.changeLine();
    p.setWeighty(0.0);
    p.setFill(GridBagConstraints.HORIZONTAL);
    p.setFill(GridBagConstraints.NONE);
    JButton btn = new JButton( getResourceString("ok"));
    btn.setName("finish");
    btn.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        traceFrame.dispose();
      }
    });
    p.add(btn, true);
    p.changeLine();
    p.addVerticalStrut(15);
    p.changeLine();
    if( traceFrame==null) {
      traceFrame = new JFrame();
      traceFrame.setTitle(getResourceString("mailError"));
      Dimension scsz = Toolkit.getDefaultToolkit().getScreenSize();
      traceFrame.setSize(800, 400);
      Dimension sz = traceFrame.getSize();
      traceFrame.setLocation(scsz.width / 2 - sz.width / 2, scsz.height / 2 - sz.height / 2);
      traceFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }
    traceFrame.setContentPane(p);
    traceFrame.setVisible(true);
  }

  
  @Override
  public void actionPerformed(ActionEvent e) {
    // The registration link opens the registration URL with the install id on a separate thread;
    // other commands go to the inherited handler.
    if ("registration".equals(e.getActionCommand())) {
      System.err.println("REGISTER...");
      BrowserLauncher launcher = new BrowserLauncher(registration+((ZenvizoInstall)install).installId);
      launcher.start();
    } else {
      super.actionPerformed(e);
    }
  }

  // Loads the named help page from the installer resources; when the page cannot be read the error
  // is logged and the pane gets the lines read so far, possibly none.
  protected void setHelp(String res) {
    currentHelp = res;
    StringBuffer sb = new StringBuffer("");
    String page = getResourceString(res);
    if (this.debug) {
      System.err.println("help: res=[" + res + "] page=[" + page + "]");
    }
    try {
      BufferedReader fin = new BufferedReader(new InputStreamReader(
          getClass().getClassLoader().getResourceAsStream("zenvizo/spamwars/install/resources/"+ page)));
      String line;
      while ((line = fin.readLine()) != null) {
        sb.append(line).append("\n");
      }
      fin.close();
    } catch (Exception e) {
      System.err.println("zenvizo/spamwars/install/resources/"+page+" (" + res + ") not found...");
    }
    String html = sb.toString();
    this.helpTextPane.setText(html);
  }
  
  // With a start port, ports are laid out consecutively: 9000 gives ACP 9000, RMI 9001, HTTP 9002,
  // all three JDBC entries 9003, jeefs 9004, monitor 9005. Without one, Windows uses 715 to 719 in
  // a different order and other systems keep their defaults.
  private void initializeValues(int testSet) {
    ht.put("instServer", new Boolean(true));
    if (startPort != 0) {
      ht.put("zenvizoAcpPort", "" + startPort++);
      ht.put("zenvizoRmiPort", "" + startPort++);
      ht.put("jakartaHttpPort", "" + startPort++);
      ht.put("jdbcPort", "" + startPort);
      ht.put("jdbcTestPort", "" + startPort);
      ht.put("jdbcLogPort", "" + startPort);
      ht.put("jdbcUrl", "jdbc:hsqldb:hsql://localhost:" + startPort + "/ZenvizoRepository");
      ht.put("jdbcLogUrl", "jdbc:hsqldb:hsql://localhost:" + startPort + "/ZenvizoRepository");
      startPort++;
      ht.put("jeefsPort", "" + startPort++);
      ht.put("zenvizoMonitorPort", "" + startPort++);
    } else if (install.os.startsWith("WINDOWS")) {
      // under Windows, ports start at 715
      int port = 715;
      ht.put("zenvizoRmiPort", "" + port);
      port++;
      ht.put("zenvizoAcpPort", "" + port);
      port++;
      ht.put("jdbcPort", "" + port);
      ht.put("jdbcTestPort", "" + port);
      ht.put("jdbcLogPort", "" + port);
      ht.put("jdbcUrl", "jdbc:hsqldb:hsql://localhost:" + port + "/ZenvizoRepository");
      ht.put("jdbcLogUrl", "jdbc:hsqldb:hsql://localhost:" + port + "/ZenvizoRepository");
      port++;
      ht.put("jeefsPort", "" + port);
      port++;
      ht.put("zenvizoMonitorPort", "" + port);
    }
    // Test values are applied before the root-dependent defaults below, so those defaults win for
    // the keys they share.
    initializeTestValues(testSet);
    if ("0".equals(userId)) {
      if( !personalEdition) {
        ht.put("sWSmtpPort", "25");
        ht.put("sWPopPort", "110");
      }
      if (!install.os.startsWith("WINDOWS") && !install.os.startsWith("MACOSX")) {
        ht.put("zenvizoHome", "/opt/SPAMWARS");
      }
    } else {
      if( !personalEdition) {
        ht.put("sWSmtpPort", "1025");
        ht.put("sWPopPort", "2110");
      }
    }
    // The personal edition probes for free ports: SMTP from 25 on Windows or 1025 elsewhere,
    // stepping by 1000 for up to 40 tries, e.g. 1025 busy and 2025 free gives 2025; POP works the
    // same from 110 or 2110. If every try is busy the last candidate is kept.
    if( personalEdition) {
      int port = install.os.startsWith("WINDOWS") ?  25 : 1025;
      for(int i = 0; i < 40; i++) {
        if( i>0) port += 1000;
        if( port > 65500) break;
        if( checkPort( port)) break;
      }
      if( this.debug) {
        System.err.println("SpamWars smtp port=" + port);
      }
      ht.put("sWSmtpPort", "" + port);
      port = install.os.startsWith("WINDOWS") ? 110 :  2110;
      for(int i = 0; i < 40; i++) {
        if( i>0) port += 1000;
        if( port > 65500) break;
        if( checkPort( port)) break;
      }
      if( this.debug) {
        System.err.println("SpamWars pop port=" + port);
      }
      ht.put("sWPopPort", "" + port);
      ht.put("sWMaxThread", "2");
      ht.put("sWBlackMailTtl", "3d"); 
      ht.put("sWAllowOwnRegistration", new Boolean(true));
    }    
  }

  // Fills sample answers only in test or debug runs. Personal sets 1 to 6 fill the mail account
  // and remote SMTP fields; enterprise sets fill gateway, proxy and registration fields. Set 200
  // also turns debug on.
  private void initializeTestValues(int testSet) {
    if (testSet > 0 || this.debug) {
      if( personalEdition) {
        if (testSet == 1) {
          ht.put("userMailName", "Doe");
          ht.put("userMailFirstname", "John");
          ht.put("userMailUser", "tester@free.fr");
          ht.put("userMailPass", "PASSWORD_PLACEHOLDER");
          ht.put("userMailConfirmPass", "PASSWORD_PLACEHOLDER");
          ht.put("userMailEmail", "tester@free.fr");
          ht.put("userMailHost", "pop.free.fr");
          ht.put("userMailSsl", new Boolean(false));
          ht.put("userMailSecuredAuth", new Boolean(true));
          ht.put("sWRemoteSmtp", "smtp.free.fr");
          ht.put("sWRemoteSmtpPort", "25");
        } else if( testSet==2) {
          ht.put("userMailName", "Doe");
          ht.put("userMailFirstname", "John");
          ht.put("userMailUser", "tester");
          ht.put("userMailPass", "PASSWORD_PLACEHOLDER");
          ht.put("userMailConfirmPass", "PASSWORD_PLACEHOLDER");
          ht.put("userMailEmail", "tester@laposte.net");
          ht.put("userMailHost", "pop.laposte.net");
          ht.put("userMailPort", "110");
          ht.put("userMailSsl", new Boolean(false));
          ht.put("sWRemoteSmtp", "smtp.laposte.net");
          ht.put("sWRemoteSmtpPort", "25");
          ht.put("sWRemoteSmtpUser", "tester");
          ht.put("sWRemoteSmtpPass", "PASSWORD_PLACEHOLDER");
        } else if( testSet==3) {
          ht.put("userMailName", "Doe");
          ht.put("userMailFirstname", "John");
          ht.put("userMailUser", "tester");
          ht.put("userMailPass", "PASSWORD_PLACEHOLDER");
          ht.put("userMailConfirmPass", "PASSWORD_PLACEHOLDER");
          ht.put("userMailEmail", "tester@yahoo.fr");
          ht.put("userMailHost", "pop.mail.yahoo.fr");
          ht.put("userMailPort", "995");
          ht.put("userMailSsl", new Boolean(true));
          ht.put("sWRemoteSmtp", "smtp.mail.yahoo.fr");
          ht.put("sWRemoteSmtpPort", "465");
          ht.put("sWRemoteSmtpUser", "tester");
          ht.put("sWRemoteSmtpPass", "PASSWORD_PLACEHOLDER");
          ht.put("sWRemoteSmtpSecurity","SSL");
        } else if( testSet==4) {
          ht.put("userMailName", "Doe");
          ht.put("userMailFirstname", "John");
          ht.put("userMailUser", "tester");
          ht.put("userMailPass", "PASSWORD_PLACEHOLDER");
          ht.put("userMailConfirmPass", "PASSWORD_PLACEHOLDER");
          ht.put("userMailEmail", "tester@gmail.com");
          ht.put("userMailHost", "pop.gmail.com");
          ht.put("userMailPort", "995");
          ht.put("userMailSsl", new Boolean(true));
          ht.put("sWRemoteSmtp", "smtp.gmail.com");
          ht.put("sWRemoteSmtpPort", "587");
          ht.put("sWRemoteSmtpUser", "tester@gmail.com");
          ht.put("sWRemoteSmtpPass", "PASSWORD_PLACEHOLDER");
          ht.put("sWRemoteSmtpSecurity","TLS");
        } else if (testSet == 5) {
          ht.put("userMailName", "Doe");
          ht.put("userMailFirstname", "John");
          ht.put("userMailUser", "tester");
          ht.put("userMailPass", "PASSWORD_PLACEHOLDER");
          ht.put("userMailConfirmPass", "PASSWORD_PLACEHOLDER");
          ht.put("userMailEmail", "tester@orange.fr");
          ht.put("userMailHost", "pop.orange.fr");
          ht.put("userMailPort", "110");
          ht.put("userMailSsl", new Boolean(false));
          ht.put("sWRemoteSmtp", "smtp.orange.fr");
          ht.put("sWRemoteSmtpPort", "25");
          ht.put("sWRemoteSmtpUser", "tester");
          ht.put("sWRemoteSmtpPass", "PASSWORD_PLACEHOLDER");
          ht.put("sWSex", getResourceString("register.Mme"));
          ht.put("sWAddress", "1 rue Exemple");
          ht.put("sWCity", "Testville");
          ht.put("sWZip", "47");
          ht.put("sWCountry", "France");
          ht.put("sWPhone", "0100000000");
          ht.put("sWKeepInform", "false");
          ht.put("sWBusiness", getResourceString("register.10760"));
          ht.put("sWHowKnown", getResourceString("register.q4"));
        } else if( testSet==6) {
          ht.put("userMailName", "Doe");
          ht.put("userMailFirstname", "John");
          ht.put("userMailUser", "tester");
          ht.put("userMailPass", "PASSWORD_PLACEHOLDER");
          ht.put("userMailConfirmPass", "PASSWORD_PLACEHOLDER");
          ht.put("userMailEmail", "tester@neuf.fr");
          ht.put("userMailHost", "pop.neuf.fr");
          ht.put("userMailPort", "110");
          ht.put("userMailSsl", new Boolean(false));
          ht.put("sWRemoteSmtp", "smtp.free.fr");
          ht.put("sWRemoteSmtpPort", "25");
        }
      } else {
        if( testSet==6) {
          ht.put("sWGatewayMode", new Boolean(false));
          ht.put("sWProxyMode", new Boolean(true));
          ht.put("sWRemoteSmtp", "smtp.free.fr");
          ht.put("sWRegMail", "zs.test@partner.example");
          ht.put("sWRegHost", "partner.example");
          ht.put("sWRegUser", "zs.test");
          ht.put("sWRegPass", "PASSWORD_PLACEHOLDER");
          ht.put("sWconfirmPass", "PASSWORD_PLACEHOLDER");
          ht.put("sWProxySmtpDomain", "home.example");
          ht.put("sWProxySmtpHost", "localhost");
        } else if( testSet==1) {
          ht.put("sWGatewayMode", new Boolean(true));
          ht.put("sWProxyMode", new Boolean(false));
          ht.put("sWDomain","home.example");
          ht.put("sWRegMail","registration@home.example");
        } else if ( testSet==2) {
          ht.put("sWGatewayMode", new Boolean(true));
          ht.put("sWDomain","home.example");
          ht.put("sWRegMail","registration@home.example");
          ht.put("sWProxyMode", new Boolean(true));
          ht.put("sWProxySmtpHost","srv.example");
          ht.put("sWProxySmtpDomain","home.example");
          ht.put("sWLdapHost","srv.example");
          ht.put("sWLdapCredential","admin");
          ht.put("sWLdapUrl", "CN=Users,DC=win2003,DC=local");
          ht.put("sWLdapAuthUrl", "CN=Users,DC=win2003,DC=local");
          ht.put("sWJdbcHost","srv.example");
          ht.put("sWJdbcPort","1433");
          ht.put("sWJdbcBase","zenvizo");
          ht.put("sWJdbcUser","scott");
          ht.put("sWJdbcPass","tiger");
        } else if( testSet==100) {
          ht.put("sWProxySmtpHost", "localhost");
          ht.put("sWProxySmtpDomain", "home.example");
          ht.put("sWDomain", "home.example");
          
          ht.put("sWRemoteSmtp", "smtp.free.fr");
          ht.put("sWRegMail", "zs.test@partner.example");
          ht.put("sWRegHost", "partner.example");
          ht.put("sWRegUser", "zs.test");
          ht.put("sWRegPass", "PASSWORD_PLACEHOLDER");
          ht.put("sWconfirmPass", "PASSWORD_PLACEHOLDER");
         } else if (testSet == 200) {
           ht.put( "sWRemoteSmtp", "smtp.monfai.fr");
           ht.put( "sWRegMail", "spamwars@monfai.fr");
           ht.put( "sWRegHost", "monfai.fr");
           ht.put( "sWRegUser", "spamwars");
           ht.put( "sWRegPass", "secret");
           ht.put( "sWconfirmPass", "secret");
           debug = true;
         }
      }
    }
  }
  
  private void checkUpdate() {
    try {
      // check for update from spamwars
      MailServer mailServer = new MailServer();
      StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
      sb.append(File.separatorChar).append("conf");
      sb.append(File.separatorChar).append("server.xml");
      ZenvizoServer srv = new ZenvizoServer(sb.toString());
      for(int i = 0; i < srv.getExternalConfig().length; i++) {
        if( "zenvizo.spamwars.mailserver.MailServer".equals(srv.getExternalConfig()[i].getImplementation())) {
          ConfigProperty.configure(mailServer, srv.getExternalConfig()[i].getConfigProperty());
        }
      }
      Sp4mwarsManager sm = null;
      try {
        sm = Sp4mwarsManager.initialize();
      } catch( RuntimeException e) {
        sm = Sp4mwarsManager.getInstance();
      }
      mailServer.initializeSp4mwarsManager(sm);
      sm.initExternal();
      JrmpServerConfig jrmp = srv.getJrmpServerConfig();
      String rmiPort = ConfigProperty.getValue("portNumber", jrmp.getConfigProperty()).toString();
      sm.setJeefsUrl("rmi://localhost:"+ rmiPort +"/jeefs/FSQueueConnectionFactory");
      // The registration address comes from the mail server or, failing that, from the read-from
      // URL of the SP4MWARS_REGISTER gateway.
      if( mailServer.getRegistrationEmail()!=null) {
        sm.setRegistrationAddress(mailServer.getRegistrationEmail());
      } else {
        sm.setRegistrationAddress(srv.getFileBrokerConfig().getJmsServer().
            getGatewayDefinition("SP4MWARS_REGISTER").getReadFrom().getUrl());
      }
      SWCheckUpdate checkUpdate = new SWCheckUpdate(sm);
      // The update panel opens at stage 2 only when the check finds an update; any failure is
      // printed.
      if( checkUpdate.check()) {
        SpamWarsUpdatePanel jup = new SpamWarsUpdatePanel();
        jup.setCheckUpdate( checkUpdate);
        jup.setStage(2);
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setContentPane(jup);
        frame.pack();
        frame.setSize(600,400);
        UIFactory.CenterDialog(null, frame);
        frame.setVisible(true);
      }
    } catch( Exception e) {
      e.printStackTrace();
    }
  }

  // Saved with putBoolean by postInstall and read back with default false by the constructor, so
  // each must hold a Boolean when postInstall runs.
  String booleanKeys[] = { 
    "sWProxyMode", 
    "sWClamd", 
    "sWGatewayMode", 
    "sWFrontalMode", 
    "sWAllowVacation", 
    "sWAllowOwnRegistration", 
    "sWLdapMode" 
  };

  // Saved as strings by postInstall, with null written as "", and restored with default "" by the
  // constructor.
  String stringKeys[] = { 
    "javaHome","zenvizoHome", "zenvizoName", "zenvizoUser", 
    "sWProxySmtpHost", 
    "sWProxySmtpPort", 
    "sWProxySmtpDomain", 
    "sWClamdHost", 
    "sWClamdPort", 
    "sWFrontalHost", 
    "sWFrontalPort", 
    "sWRemoteSmtp", 
    "sWRemoteSmtpUser", 
    "sWRemoteSmtpPass", 
    "sWSmtpRelay",
    "sWSmtpRelayOther",
    "sWMaxMessageSize", 
    "sWLdapHost", 
    "sWLdapPort", 
    "sWLdapUid", 
    "sWLdapName", 
    "sWLdapUrl", 
    "sWLdapAuthUrl", 
    "sWLdapSearch", 
    "sWGreyTtl", 
    "sWBlackMailTtl", 
    "sWBlackTtl", 
    "sWNbRetry", 
    "sWRegName", 
    "sWRegMail", 
    "sWRegHost", 
    "sWRegPort", 
    "sWRegUser", 
    "sWRegPass", 
    "sWRegProto", 
    "jakartaHttpPort", 
    "sWPopPort", 
    "sWSmtpPort", 
    "sWJdbcDriver", 
    "sWJdbcUrl", 
    "sWJdbcHost", 
    "sWJdbcPort", 
    "sWJdbcBase", 
    "sWJdbcUser", 
    "sWJdbcPass", 
    "sWMaxThread", 
    "sWPollingTimeout", 
    "zenvizoRmiPort", "zenvizoAcpPort", "jeefsPort", "zenvizoMonitorPort", 
    "jdbcPort", 
    "userMailName", "userMailFirstname", 
    "userMailEmail", "userMailHost", "userMailProto", 
    "userMailUser", "userMailPass" };

  // Each row holds domain, POP host, a flag, SMTP host and port; setupSmtpProvider reads columns
  // 0, 3 and 4. The trailing comma in one row is allowed by Java array initialisers and adds no
  // element.
  static String providers[][] = {
      {
        "neuf.fr",
        "pop.neuf.fr",
        "false",
        "smtp.neuf.fr",
        "25"
    },{
        "9online.fr",
        "pop.9online.fr",
        "false",
        "smtp.9online.fr",
        "25"
    },{
        "alice.fr",
        "pop.alice.fr",
        "false",
        "smtp.alice.fr",
        "25"
    },{
        "club-internet.fr",
        "pop.club-internet.fr",
        "false",
        "smtp.club-internet.fr",
        "25"
    },{
        "free.fr",
        "pop.free.fr",
        "false",
        "smtp.free.fr",
        "25"
    },{
        "freesurf.fr",
        "pop.freesurf.fr",
        "false",
        "smtp.freesurf.fr",
        "25"
    },{
        "orange.fr",
        "pop.orange.fr",
        "false",
        "smtp.orange.fr",
        "25"
    },{
        "tele2.fr",
        "pop.tele2.fr",
        "false",
        "smtp.tele2.fr",
        "25"
    },{
        "wanadoo.fr",
        "pop.wanadoo.fr",
        "false",
        "smtp.wanadoo.fr",
        "25"
    },{
        "tiscali.fr",
        "pop.tiscali.fr",
        "false",
        "smtp.tiscali.fr",
        "25"
    },{
        "freesbee.fr",
        "pop.freesbee.fr",
        "false",
        "smtp.freesbee.fr",
        "25"
    },{
        "aol.com",
        "pop.aol.com",
        "false",
        "smtp.fr.aol.com",
        "25"
    },{
        "cegetel.net",
        "pop.cegetel.net",
        "false",
        "smtp.cegetel.net",
        "25"
    },{
        "dbmail.com",
        "pop.dbmail.com",
        "false",
        "smtpauth.dbmail.com",
        "25"
    },{
        "gmail.com",
        "pop.gmail.com",
        "true",
        "smtp.gmail.com",
        "587",
    },{
        "laposte.net",
        "pop.laposte.net",
        "false",
        "smtp.laposte.net",
        "25"
    },{
        "libertysurf.fr", 
        "pop.libertysurf.fr",
        "false",
        "smtp.libertysurf.fr",
        "25"
    },{
        "yahoo.fr",
        "pop.mail.yahoo.fr",
        "true",
        "smtp.mail.yahoo.fr",
        "465"
    }
  };
  
  // Windows uses rundll32 with the URL handler and a Mac uses open. Elsewhere each browser command
  // is tried in order until exec does not throw, which happens when the program is found, and a
  // message is printed when none starts.
  public void openURL(String url) {
    String osName = System.getProperty("os.name").toLowerCase();
    Runtime rt = Runtime.getRuntime();
    try {
      if (osName.indexOf("windows") >= 0) {
        rt.exec(new String[] { "rundll32", "url.dll,FileProtocolHandler",
            url });
      } else if (osName.indexOf("mac") >= 0) {
        Runtime.getRuntime().exec(new String[] { "open", url });
      } else {
        String[] browsers = { "firefox", "mozilla-firefox", "mozilla",
            "konqueror", "netscape", "opera" };
        boolean ok = false;
        for (int i = 0; i < browsers.length; i++) {
          try {
            rt.exec(new String[] { browsers[i], url });
            ok = true;
            break;
          } catch (Exception e) {
          }
        }
        if (!ok) {
          System.out.println("Please open a browser and go to " + url);
        }
      }
    } catch (Exception e) {
      System.out.println("Failed to start a browser to open the URL " + url);
      e.printStackTrace();
    }
  }

  // Runs BrowserHelper off the calling thread, so the action handler returns without waiting;
  // errors are printed only.
  class BrowserLauncher extends Thread {
    String url;

    BrowserLauncher(String url) {
      this.url = url;
    }

    @Override
    public void run() {
      try {
        System.err.println("Launching browser on URL " + url);
        BrowserHelper.displayURL(url, "_blank");
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }

  }
}
