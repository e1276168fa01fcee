/*
 * Builds and shows an information window about the mail-filter installation. It shows the edition,
 * identifiers, version, ports, license size and expiry, and message counts, with buttons to enter
 * a license key, check for updates and close. Edition and license data come from local files read
 * by readLicense, and in embedded mode the license values come from the Sp4mwarsManager singleton;
 * getInfo turns each display key into a string. setSp4mwarsManager must be called before display,
 * because display reads the product id from that field. The license dialog's text fields feed
 * licenseKey and customerId through two document listeners, and actionPerformed then uses those
 * fields.
 */
package zenvizo.spamwars;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import zenvizo.convert.XMLJava;
import zenvizo.license.LicenseServerConfig;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.JrmpServerConfig;
import zenvizo.spamwars.mailserver.MailServer;
import zenvizo.tools.ZenvizoUpdatePanel;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBHyperlinkButton;
import zenvizo.ui.util.BrowserHelper;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;

@ClassVersion(date={"20/05/2008","28/05/2008"},reason={"customer ID (from personal to professional)","customer ID for EE"})
public class InfoPanel implements ActionListener, DocumentListener, ItemListener {
    // Thirty days in milliseconds, 30*24*60*60*1000 = 2,592,000,000, which is above the int
    // maximum, so the leading 30l literal is needed to keep the product in long arithmetic.
    private long ONE_MONTH = 30l*24*60*60*1000;
	// Last key that RecordLicense accepted; it is copied back into licenseKey when a later key is
	// rejected.
	String validLicenseKey = "";
	// Kept equal to the license dialog's key field by update(), and read when that dialog's OK is
	// pressed.
	String licenseKey = "";
	// Edition flags: readLicense sets SW to personal, SP to professional, and EE or ET to neither,
	// which selects the enterprise layout; any other product code leaves both flags as they were.
	boolean personalEdition = true;
	boolean professionalEdition;
	// Base addresses; a query string with the product id, and for logon the customer id, is
	// appended when a link is built.
	String registration = "http://www.vendor.example/registration/";
	String professional = "http://www.vendor.example/swprofessional/";
	JFrame frame;
	JButton closeBt;
	Sp4mwarsManager sp4mwarsManager;
	// Set by main. It hides the statistics rows, adds a server-state row, makes OK end the JVM,
	// and re-reads the license file after a new key is accepted.
	boolean standalone;
	// MIN_VALUE in licenseTime and license means no local value; getInfo then asks the manager
	// singleton instead.
	long licenseTime = Long.MIN_VALUE;
	int license = Integer.MIN_VALUE;
	// Held so an accepted key can refresh these texts in place; they stay null when the chosen key
	// list has no such row, and pekeys and prokeys have no license row.
	JLabel licenseLab;
	JLabel licenseTimeLab;
	String productId;
	String customerId;
	// Stays true unless a readable sn.properties gives a future expiry; it decides whether the
	// registration link appears in the license dialog.
	boolean licenseExpired = true;
	public static void main(String args[]) throws Throwable {
		System.setProperty("zenvizo.connector.standalone","true");
		try {
		       // A failure to set the look and feel is ignored, and the default one stays in use.
		       UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
		} catch (Exception e) {}
		InfoPanel ip = new InfoPanel();
		ip.setStandalone(true);
		MailServer ms = new MailServer();
		// zenvizo.base must be set; a null property makes the StringBuilder constructor throw.
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append("conf");
		sb.append(File.separatorChar).append("server.xml");
		ZenvizoServer srv = new ZenvizoServer(sb.toString());
		// Each external config entry whose implementation names the mail server class has its
		// properties applied to ms, one entry after another.
		for (int i = 0; i < srv.getExternalConfig().length; i++) {
			if ("zenvizo.spamwars.mailserver.MailServer".equals(srv.getExternalConfig()[i].getImplementation())) {
				ConfigProperty.configure(ms, srv.getExternalConfig()[i].getConfigProperty());
			}
		}
		// The manager is created and handed to the mail server before initExternal runs on it.
		Sp4mwarsManager sm = Sp4mwarsManager.initialize();
		ms.initializeSp4mwarsManager(sm);
		sm.initExternal();
		JrmpServerConfig jrmp = srv.getJrmpServerConfig();
		String rmiPort = ConfigProperty.getValue("portNumber", jrmp.getConfigProperty()).toString();
		sm.setJeefsUrl("rmi://localhost:"+rmiPort+"/jeefs/FSQueueConnectionFactory");
		// The mail server's registration email wins; otherwise the read-from URL of the
		// SP4MWARS_REGISTER gateway becomes the registration address.
		if (ms.getRegistrationEmail() != null) {
			sm.setRegistrationAddress(ms.getRegistrationEmail());
		} else {
			sm.setRegistrationAddress(srv.getFileBrokerConfig().getJmsServer().getGatewayDefinition("SP4MWARS_REGISTER").getReadFrom().getUrl());
		}
		ip.readLicense();
		ip.setSp4mwarsManager(sm);
		// display needs the manager set on the previous line, because it reads the product id from
		// it.
		ip.display(new JFrame());
	}
	// Reads the license at construction, so the edition flags are set before any panel is built.
	public InfoPanel() {
		readLicense();
	}
	// sn.properties under zenvizo.home/classes wins. license.xml under zenvizo.base/conf is read
	// only when that file is absent, and it supplies the customer id alone. Any failure is
	// swallowed, and fields assigned before the failure keep their new values.
	private void readLicense() {
		// A null zenvizo.home makes this constructor throw outside any try block, so readLicense
		// fails instead of falling back to license.xml.
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
		sb.append(File.separatorChar).append("classes");
		sb.append(File.separatorChar).append("sn.properties");
		File file = new File(sb.toString());
		if (file.exists()) {
			try {
				Properties p = new Properties();
				FileInputStream in = new FileInputStream(file);
				p.load(in);
				customerId = p.getProperty("customerId");
				// readProp's result is used as [0] expiry in milliseconds (Long), [1] license size
				// (Integer) and [2] product code (String); a wrong type throws ClassCastException,
				// which the catch below logs.
				Object[] retold = LicenseClientImpl.readProp(p);
				licenseTime = (Long)retold[0];
				// An expiry exactly equal to the current time counts as not expired.
				licenseExpired = licenseTime < System.currentTimeMillis();
				license = (Integer)retold[1];
				String product = (String)retold[2];
				if ("SW".equals(product)) {
					personalEdition = true;
					professionalEdition = false;
				} else if ("SP".equals(product)) {
					personalEdition = false;
					professionalEdition = true;
				} else if ("EE".equals(product) || "ET".equals(product)) {
					personalEdition = false;
					professionalEdition = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				// This branch runs inside the try, so a null zenvizo.base or a bad license.xml is
				// silently ignored here.
				sb = new StringBuilder(System.getProperty("zenvizo.base"));
				sb.append(File.separatorChar).append("conf");
				sb.append(File.separatorChar).append("license.xml");
				file = new File(sb.toString());
				if (file.exists()) {
					XMLJava x2j = new XMLJava();
					LicenseServerConfig lsc = (LicenseServerConfig)x2j.convert(FileContent.getContent(file),new LicenseServerConfig());
					customerId = lsc.getCustomerId();
				}
			} catch (Exception e) {}
		}
	}
	public void setSp4mwarsManager(Sp4mwarsManager sm) {
		sp4mwarsManager = sm;
	}
	public void setStandalone(boolean standalone) {
		this.standalone = standalone;
	}
    // In embedded mode the manager's license size and time replace any values read from the file.
    // The frame is packed, set to width 450 with the packed height, and centred: for example a
    // 1920x1080 screen and a 450x300 frame give location (735, 390). Because the close operation
    // is DO_NOTHING_ON_CLOSE, the window closes only through the OK button. createButtonPanel must
    // run before setDefaultButton, since it is what assigns closeBt.
    public void display(JFrame frame) {
		productId = sp4mwarsManager.getProductId();
    	if (!standalone) {
    		license = Sp4mwarsManager.getInstance().getLicenseSize();
    		licenseTime = Sp4mwarsManager.getInstance().getLicenseTime();
    	}
    	this.frame = frame;
    	JPanel jp = new JPanel();
        jp.setLayout(new BorderLayout());
        jp.add(createInfoPanel(), "Center");
        jp.add(createButtonPanel(), "South");
        frame.setTitle(SWResource.getResourceString("info"));
        Dimension scsz = Toolkit.getDefaultToolkit().getScreenSize();
        frame.setContentPane(jp);
        frame.pack();
        Dimension sz = frame.getSize();
        frame.setSize(450, sz.height);
        sz = frame.getSize();
        frame.setLocation(scsz.width/2 - sz.width/2, scsz.height/2 - sz.height/2);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		SwingUtilities.getRootPane(frame).setDefaultButton(closeBt);
        frame.setVisible(true);
    }
    // Maps a display key to its text. An exception in any branch is logged and gives "-", an
    // unknown key gives "???", and values taken from system properties can be null.
    private String getInfo(String name) {
    	try {
		    if ("domain".equals(name)) {
		    	return System.getProperty("local-domain");
		    } else if ("productId".equals(name)) {
		    	return Sp4mwarsManager.getInstance().getProductId();
		    } else if ("customerId".equals(name)) {
		    	return customerId;
		    } else if ("version".equals(name)) {
		    	return Sp4mwarsManager.getInstance().getVersion();
		    } else if ("regMail".equals(name)) {
		    	return Sp4mwarsManager.getInstance().getRegistrationAddress();
		    } else if ("product".equals(name)) {
		    	if (personalEdition) {
		    		return "SpamWars Episode "+SWResource.getResourceString("versionName")+" "+SWResource.getResourceString("personalEdition");
		    	}
		    	if (professionalEdition) {
		    		return "SpamWars Episode "+SWResource.getResourceString("versionName")+" "+SWResource.getResourceString("professionalEdition");
		    	}
		    	return "SpamWars Episode "+SWResource.getResourceString("versionName")+" "+SWResource.getResourceString("entrepriseEdition");
		    	
		    } else if ("httpRegistrationUrl".equals(name)) {
		    	// Product SW always uses the fixed register page, with EVAL_URL as the host when
		    	// that property is set.
		    	if ("SW".equals(Sp4mwarsManager.getInstance().getProduct())) {
		    		if (System.getProperty("EVAL_URL") != null) {
		    			return "http://"+System.getProperty("EVAL_URL")+"/swregister/";
		    		} 
		    		return "http://www.vendor.example/swregister/";
		    	}
		    	if (Sp4mwarsManager.getInstance().isHttpRegistration()) {
		    		StringBuilder usb = new StringBuilder("");
		    		if (!Sp4mwarsManager.getInstance().getHttpRegistrationUrl().startsWith("http")) {
		    			usb.append("http://");
		    		}
		    		usb.append(Sp4mwarsManager.getInstance().getHttpRegistrationUrl());
		    		if (!usb.toString().endsWith("/")) {
		    			if (Sp4mwarsManager.getInstance().getHttpRegistrationUrl().indexOf(':') == -1) {
		    				int port = Manager.getInstance().getZenvizoServer().getTomcatConfig().getHttpPort();
		    				usb.append(":").append(port);
		    			}
			    		usb.append("/swregister/");
		    		}
		    		return usb.toString();
		    	}
		    	return "";

		    } else if ("gatewayMode".equals(name)) {
		    	// The boolean is turned into the resource key "true" or "false", so the localized
		    	// yes/no text is shown.
		    	return SWResource.getResourceString(""+Sp4mwarsManager.getInstance().isGatewayMode());

		    } else if ("proxyName".equals(name)) {
		    	if (Sp4mwarsManager.getInstance().isProxySmtpMode()) {
		    		return Sp4mwarsManager.getInstance().getProxySmtpHost()
		        			  +":"+Sp4mwarsManager.getInstance().getProxySmtpPort();
		    	}
		    	return "";

		    } else if ("proxyDomain".equals(name)) {
	    		return Sp4mwarsManager.getInstance().getProxySmtpHost()
	    			  +":"+Sp4mwarsManager.getInstance().getProxySmtpDomain();

		    } else if ("remoteSmtp".equals(name)) {
		    	// Professional edition prefers the default entry of the SmtpServers list; a load
		    	// failure or no default entry falls back to the manager's server.
		    	if (professionalEdition) {
		        	try {
		        		SmtpServers alt = new SmtpServers();
		        		alt.load();
		        		Smtp smtp = alt.getDefaultServer();
		        		if (smtp != null) {
		        			return smtp.getHost()+":"+smtp.getPort();
		        		}
		        	} catch (Exception e) {}
		    	}
		    	return Sp4mwarsManager.getInstance().getDefaultSmtpServer();

		    } else if ("smtpPort".equals(name)) {
		    	return System.getProperty("smtp-port");

		    } else if ("popPort".equals(name)) {
		    	return System.getProperty("pop-port");

		    } else if ("ldapMode".equals(name)) {
		    	return SWResource.getResourceString(""+Sp4mwarsManager.getInstance().isLdapAuth());

		    } else if ("ldapHost".equals(name)) {
		    	return Sp4mwarsManager.getInstance().getLdapHost()
		    			  +":"+Sp4mwarsManager.getInstance().getLdapPort();

		    } else if ("license".equals(name)) {
		    	// Uses the local license size when known, otherwise the manager's. Zero gives
		    	// nolicense, and the personal and professional editions show their edition name.
		    	// Enterprise shows the plain local size, or else used/total from the manager, for
		    	// example 12/50.
		    	int lic;
		    	if (license != Integer.MIN_VALUE) {
		    		lic = license;
		    	} else {
		    		lic = Sp4mwarsManager.getInstance().getLicenseSize();
		    	}
		    	if (lic == 0) return SWResource.getResourceString("nolicense");
		    	if (personalEdition) return SWResource.getResourceString("personalEdition");
		    	if (professionalEdition) return SWResource.getResourceString("professionalEdition");
		    	if (license != Integer.MIN_VALUE) {
		    		return ""+lic;
		    	}
		    	return Sp4mwarsManager.getInstance().countLicenses()+"/"+Sp4mwarsManager.getInstance().getLicenseSize();

		    } else if ("licenseTime".equals(name)) {
		    	if (license == Integer.MIN_VALUE) return SWResource.getResourceString("nolicense");
		    	int lic;
		    	if (license != Integer.MIN_VALUE) {
		    		lic = license;
		    	} else {
		    		lic = Sp4mwarsManager.getInstance().getLicenseSize();
		    	}
		    	if (lic == 0) return "";
		    	// When the lookup returns the key itself, no localized pattern exists and
		    	// yyyy/MM/dd is used.
		    	String df = SWResource.getResourceString("dateFormat");
		    	if ("dateFormat".equals(df)) df = "yyyy/MM/dd";
		    	SimpleDateFormat sdf = new SimpleDateFormat(df);
		    	long t;
				if (licenseTime != Long.MIN_VALUE) {
		    		t = licenseTime;
		    	} else {
		    		t = Sp4mwarsManager.getInstance().getLicenseTime();
		    	}
				return sdf.format(new Date(t));

		    } else if ("statsOk".equals(name)) {
		    	// getStats is read by index: [1] messages passed, [0] blocked, [2] received.
		    	return ""+Sp4mwarsManager.getInstance().getStats()[1];

		    } else if ("statsBlocked".equals(name)) {
		    	return ""+Sp4mwarsManager.getInstance().getStats()[0];

		    } else if ("statsReceived".equals(name)) {
		    	return ""+Sp4mwarsManager.getInstance().getStats()[2];

		    }
    	} catch (Exception e) {
    		System.err.println(name+" : "+e.toString());
    		return "-";
    	}
		return "???";    	
    }
    // Each array gives the rows shown for one edition, in display order.
    String[] entreprisekeys = {"productId","customerId","version","gatewayMode","regMail","httpRegistrationUrl","license","licenseTime","proxyName","remoteSmtp","popPort","ldapMode","smtpPort","ldapHost","statsOk","statsBlocked","statsReceived"};
    String[] pekeys = {"productId","version","licenseTime","popPort","smtpPort","remoteSmtp","statsOk","statsBlocked"};
    String[] prokeys = {"productId","customerId","version","licenseTime","popPort","smtpPort","remoteSmtp","statsOk","statsBlocked"};
    // Builds the grid: a bold product heading spanning two columns, a row for each applicable key,
    // a state row in standalone mode, then an italic notice line.
    private JPanel createInfoPanel() {
    	JBGridLayoutPanel p = new JBGridLayoutPanel();
        p.setFill(GridBagConstraints.NONE);
        p.setAnchor(GridBagConstraints.NORTHWEST);
        p.setInsets(new Insets(3,15,3,15));
        String info = getInfo("product");
    	p.addVerticalStrut();
    	p.changeLine();
        JLabel lab = UIFactory.CreateLabel(info);
        lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
        p.add(lab,2,1);
		p.changeLine();
    	p.addVerticalStrut();
    	p.changeLine();
    	String[] keys;
    	if (personalEdition) {
    		keys = pekeys;
    	} else if (professionalEdition) {
    		keys = prokeys;
    	} else {
    		keys = entreprisekeys;
    	}
        for (int i = 0; i < keys.length; i++) {
        	// skip entries that do not apply to the current configuration
        	if ("ldapHost".equals(keys[i]) && SWResource.getResourceString("false").equals(getInfo("ldapMode"))) continue;
        	// A blank registration URL or proxy name means that feature is not set up, so its row
        	// is dropped; getInfo runs twice for these keys.
        	if (("httpRegistrationUrl".equals(keys[i]) || "proxyName".equals(keys[i])) && ("".equals(getInfo(keys[i])))) continue;
        	if (standalone && ("statsOk".equals(keys[i]) || "statsBlocked".equals(keys[i]) || "statsReceived".equals(keys[i]))) continue;
        	info = getInfo(keys[i]);
        	// Personal and professional layouts drop rows whose value is null or empty; the
        	// enterprise layout keeps them.
        	if (personalEdition || professionalEdition) {
        		if (info == null || info.length() == 0) continue; 
        	}
        	lab = UIFactory.CreateLabel(SWResource.getResourceString(keys[i]));
            lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
            p.addLabel(lab);
            // The two identifiers go into text zones made by CreateTextZone instead of plain
            // labels.
            if ("productId".equals(keys[i]) || "customerId".equals(keys[i])) {
            	JTextField fld = UIFactory.CreateTextZone(info);
            	p.add(fld);
            } else {
	        	lab = UIFactory.CreateLabel(info);
	        	// The license and expiry labels are kept so actionPerformed can update them after
	        	// a new key.
	        	if ("license".equals(keys[i])) {
	        		licenseLab = lab;
	        	} else if ("licenseTime".equals(keys[i])) {
	        		licenseTimeLab = lab;
	        	}
	        	p.add(lab);
            }
	    	p.changeLine();
    	}
        if (standalone) {
        	lab = UIFactory.CreateLabel(SWResource.getResourceString("state"));
            lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
            p.addLabel(lab);
            info = serverState();
        	lab = UIFactory.CreateLabel(info);
        	p.add(lab);
        	p.changeLine();
        }
   		p.addVerticalStrut();
		p.changeLine();
        lab = UIFactory.CreateLabel("copyright 2006-2008 Sample Corp");
        lab.setFont(new Font(lab.getFont().getName(), Font.ITALIC, lab.getFont().getSize()));
        p.add(lab,2,1);
		p.changeLine();
   		p.addVerticalStrut();
		p.changeLine();
        p.terminate();
        return p;
    }
    // the server is considered running when its local POP port answers
    private String serverState() {
    	Socket socket = null;
    	try {
    		// A missing or non-numeric pop-port property, a refused connection or a failed read
    		// all end in the stopped text; one line must be read before the state counts as
    		// running.
    		socket = new Socket("localhost",Integer.parseInt(System.getProperty("pop-port")));
    		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    		in.readLine();
    		return SWResource.getResourceString("running");
    	} catch (Exception e) {
    		return SWResource.getResourceString("stopped");
    	} finally {
	   		// Errors on close are ignored, including the case where the socket was never created.
	   		try { socket.close(); } catch (Exception e) {}    		
    	}
    }
    // Builds the license-entry dialog. The key field feeds licenseKey through this object, and the
    // customer field feeds customerId through CustomerDocumentListener. Link buttons depend on the
    // edition: buy for personal, logon for professional, and registration for personal or expired
    // licenses.
    private JPanel createLicensePanel() {
    	JBGridLayoutPanel p = new JBGridLayoutPanel();
        p.setFill(GridBagConstraints.NONE);
        p.setAnchor(GridBagConstraints.NORTHWEST);
        JLabel lab = UIFactory.CreateLabel(SWResource.getResourceString("enterKey"));
        p.add(lab);
		p.changeLine();
		JTextField fld = UIFactory.CreateTextField("",50);
        fld.setActionCommand("licenseKey");
        fld.getDocument().addDocumentListener(this);
        p.add(fld);
		p.changeLine();
		JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        lab = UIFactory.CreateLabel(SWResource.getResourceString("customerId"));
        p1.add(lab);
        // A null customerId becomes "" so the field and the logon query do not show the text null.
        if (customerId == null) customerId = "";
        fld = UIFactory.CreateTextField(customerId,30);
        fld.setActionCommand("customerId");
        fld.getDocument().addDocumentListener(new CustomerDocumentListener());
		p1.add(fld);
        lab = UIFactory.CreateLabel("("+SWResource.getResourceString("professionalEdition")+")");
		p1.add(lab);
		p.add(p1);
		p.changeLine();
		if (personalEdition) {
			// The href only labels the link; the click goes to actionPerformed, which may build
			// the address from environment or system properties instead.
			JBHyperlinkButton button = new JBHyperlinkButton("<html><a href="+professional+"?swuid="+productId+">"+SWResource.getResourceString("buy")+"</a></html>");
	    	button.setActionCommand("buy");
	    	button.addActionListener(this);
	    	p.add(button);
	    	p.changeLine();
		} else if (professionalEdition) {
			JBHyperlinkButton button = new JBHyperlinkButton("<html><a href="+professional+"?cid="+customerId+"&swuid="+productId+">"+SWResource.getResourceString("logonProfessional")+"</a></html>");
	    	button.setActionCommand("logon");
	    	button.addActionListener(this);
	    	p.add(button);
	    	p.changeLine();
    	}
		if (personalEdition || licenseExpired) {
			JBHyperlinkButton button = new JBHyperlinkButton("<html><a href="+registration+"?uid="+productId+">"+SWResource.getResourceString("registration")+"</a></html>");
	    	button.setActionCommand("register");
	    	button.addActionListener(this);
			p.add(button);
			p.changeLine();
		}
    	p.terminate();
    	return p;
    }
    // Copies the customer field's whole text into customerId on every insert or removal;
    // changedUpdate reports attribute changes only, so it has nothing to copy.
    class CustomerDocumentListener implements DocumentListener {
		@Override
		public void changedUpdate(DocumentEvent e) {
		}
		@Override
		public void insertUpdate(DocumentEvent e) {
			update(e);
		}
		@Override
		public void removeUpdate(DocumentEvent e) {
			update(e);
		}
		void update(DocumentEvent e) {
			try {
				Document doc = (Document)e.getDocument();
				customerId = doc.getText(0,doc.getLength());
			} catch (Exception ex) {}
		}
    }
    // Runs displayURL on its own thread, so the calling action handler returns without waiting for
    // the browser.
    private void launchBrowser(String url) {
    	BrowserLauncher launcher = new BrowserLauncher(url);
    	launcher.start();
    }
    // Personal and professional editions get a license key button before update; enterprise gets
    // only update. The grid has one row with one column per button and 5-pixel gaps, and closeBt
    // is assigned here for display's default button.
    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BorderLayout());
        JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JPanel p2 = new JPanel(new GridLayout(1,0,5,5)); 
        if (personalEdition || professionalEdition) {
	        JButton license = new JButton(SWResource.getResourceString("licenseKey"));
	        license.setActionCommand("license");
	        license.addActionListener(this);
	        p2.add(license);
	        JButton update = new JButton(SWResource.getResourceString("update"));
	        update.setActionCommand("update");
	        update.addActionListener(this);
	        p2.add(update);
        } else {
        	JButton update = new JButton(SWResource.getResourceString("update"));
	        update.setActionCommand("update");
	        update.addActionListener(this);
	        p2.add(update);
        }
        closeBt = new JButton("OK");
        closeBt.setActionCommand("close");
        closeBt.addActionListener(this);
        p2.add(closeBt);
        p1.add(p2);
        buttonPanel.add(p1, "Center");
        return buttonPanel;
    }
	@Override
	public void actionPerformed(ActionEvent e) {
		if ("register".equals(e.getActionCommand())) {
			if (System.getenv("SWREG") != null) {
				launchBrowser(System.getenv("SWREG")+"?uid="+Sp4mwarsManager.getInstance().getProductId());
			} else if (System.getProperty("SWREG") != null) {
				launchBrowser(System.getProperty("SWREG")+"?uid="+Sp4mwarsManager.getInstance().getProductId());
			} else if (System.getProperty("EVAL_URL") != null) {
				String s = "http://"+System.getProperty("EVAL_URL")+"/registration/?uid="+Sp4mwarsManager.getInstance().getProductId();
				launchBrowser(s);
			} else {
				launchBrowser(registration+"?uid="+Sp4mwarsManager.getInstance().getProductId());
			}
		} else if ("buy".equals(e.getActionCommand())) {
			if (System.getenv("SWPRO") != null) {
				launchBrowser(System.getenv("SWPRO")+"?swuid="+Sp4mwarsManager.getInstance().getProductId());
			} else if (System.getProperty("SWPRO") != null) {
				launchBrowser(System.getProperty("SWPRO")+"?swuid="+Sp4mwarsManager.getInstance().getProductId());
			} else if (System.getProperty("PRO_URL") != null) {
				String s = "http://"+System.getProperty("PRO_URL")+"/swprofessional/?swuid="+Sp4mwarsManager.getInstance().getProductId();
				launchBrowser(s);
			} else {
				launchBrowser(professional+"?swuid="+Sp4mwarsManager.getInstance().getProductId());
			}
		} else if ("logon".equals(e.getActionCommand())) {
			if (System.getenv("SWPRO") != null) {
				launchBrowser(System.getenv("SWPRO")+"?cid="+customerId+"&swuid="+Sp4mwarsManager.getInstance().getProductId());
			} else if (System.getProperty("SWPRO") != null) {
				launchBrowser(System.getProperty("SWPRO")+"?cid="+customerId+"&swuid="+Sp4mwarsManager.getInstance().getProductId());
			} else if (System.getProperty("PRO_URL") != null) {
				String s = "http://"+System.getProperty("PRO_URL")+"/swprofessional/?cid="+customerId+"&swuid="+Sp4mwarsManager.getInstance().getProductId();
				launchBrowser(s);
			} else {
				launchBrowser(professional+"?cid="+customerId+"&swuid="+Sp4mwarsManager.getInstance().getProductId());
			}
		} else if ("close".equals(e.getActionCommand())) {
			frame.setVisible(false);
 			// Standalone mode has nothing else to keep running, so the JVM exits.
 			if (standalone) System.exit(0);
		} else if ("license".equals(e.getActionCommand())) {
			JPanel jp = createLicensePanel();
			String[] buttons = {"OK",SWResource.getResourceString("cancel")};
			// Index 1 is cancel; closing the dialog returns -1, which is not 1, so the key typed
			// so far is still processed.
			int r = JOptionPane.showOptionDialog(null, jp, SWResource.getResourceString("licenseText"), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, buttons, "OK");
			if (r == 1) {
				return;
			}
			licenseKey = licenseKey.trim();
			if (licenseKey.length() == 0) return;
			try {
				RecordLicense rl = new RecordLicense();
				// setLicense returns a resource key for the success message and signals a rejected
				// key with IllegalArgumentException; other exceptions are not caught here.
				String msg = rl.setLicense(licenseKey,productId,customerId);
				// Only standalone mode re-reads the file into the fields; the manager reloads in
				// both modes before the labels are refreshed.
				if (standalone) {
					readLicense();
				}
				sp4mwarsManager.reloadLicense();
				if (licenseLab != null) {
					licenseLab.setText(getInfo("license"));
				}
				if (licenseTimeLab != null) {
					licenseTimeLab.setText(getInfo("licenseTime"));
				}
				validLicenseKey = licenseKey;
				JLabel lab = new JLabel(SWResource.getResourceString("validatedLicenseKey"));
				lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
				lab.setHorizontalAlignment(JLabel.CENTER);
				Object[] m = new Object[4];
				m[0] = lab;
				m[1] = new JLabel(" ");
				m[2] = new JLabel(SWResource.getResourceString(msg));
				m[3] = new JLabel(" ");
				JOptionPane.showOptionDialog(frame, m, SWResource.getResourceString("information"), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, buttons, "OK");
				
			} catch (IllegalArgumentException ex) {
				Object[] m = new Object[4];
				JLabel lab = new JLabel(SWResource.getResourceString("invalidLicenseKey"));
				lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
				lab.setHorizontalAlignment(JLabel.CENTER);
				m[0] = lab;
				m[1] = new JLabel(" ");
				m[2] = new JLabel(ex.getMessage());
				m[3] = new JLabel(" ");
				String[] bt = {"OK"};
				JOptionPane.showOptionDialog(frame, m, SWResource.getResourceString("error"), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, bt, "OK");
				// Resets licenseKey to the last accepted key after a rejection.
				licenseKey = validLicenseKey;
			}
		} else if ("update".equals(e.getActionCommand())) {
			// Opens the update checker in its own 600x400 frame, starting at stage 0 with a
			// checker bound to the manager.
			ZenvizoUpdatePanel jup = new ZenvizoUpdatePanel("SpamWars");
			jup.setCheckUpdate(new SWCheckUpdate(sp4mwarsManager));
			jup.setStage(0);
			JFrame frame = new JFrame();
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.setContentPane(jup);
            frame.pack();
            frame.setSize(600, 400);
            UIFactory.CenterDialog(null, frame);
            frame.setVisible(true);
		}
	}
	@Override
	public void changedUpdate(DocumentEvent e) {
	}
	@Override
	public void insertUpdate(DocumentEvent e) {
		update(e);
	}
	@Override
	public void removeUpdate(DocumentEvent e) {
		update(e);
	}
	// Copies the whole key field into licenseKey on each insert or removal; a BadLocationException
	// is ignored and the old value stays.
	void update(DocumentEvent e) {
		try {
			Document doc = (Document)e.getDocument();
			licenseKey = doc.getText(0,doc.getLength());
		} catch (Exception ex) {}
	}
	// Opens one URL on a background thread; any Throwable is printed and the thread ends.
	class BrowserLauncher extends Thread {
		String url;
		BrowserLauncher(String url) {
			this.url = url;
		}
		public void run() {
	    	try {
	    		System.err.println("Launching browser on URL "+url);
	    		BrowserHelper.displayURL(url,"_blank");
	    	} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	@Override
	public void itemStateChanged(ItemEvent e) {
		MenuItem source = (MenuItem)e.getSource();
		if ("pause".equals(source.getActionCommand())) {
			boolean paused = (e.getStateChange() == ItemEvent.SELECTED);
			try {
				AntispamUtil util = new AntispamUtil();
				util.setPause(paused);
				String[] buttons = {"OK"};
				Object[] m = new Object[2];
				JLabel lab = new JLabel(SWResource.getResourceString(paused?"pauseOn":"pauseOff"));
				lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
				lab.setHorizontalAlignment(JLabel.CENTER);
				m[0] = lab;
				m[1] = new JLabel(" ");
				JOptionPane.showOptionDialog(null, m, SWResource.getResourceString("warning"), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, buttons, "OK");
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
