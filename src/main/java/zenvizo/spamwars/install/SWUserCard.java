/*
 * Collects the user's mail account in a wizard card and shows one of three panels. The choice
 * depends on the install mode and the volatile "sWLdapMode" property: a name/user panel for LDAP,
 * a full mailbox panel (protocol, host, port, SSL, secured auth) for install modes 5 and 6, or a
 * name/password/question panel otherwise. All three panels are built in the constructor, and
 * setMode swaps the right one into the center each time the card is shown. Text fields write into
 * the shared PrefsModel through ModelAdapter listeners, and haveError, validated and checkMailbox
 * read those volatile properties back rather than the widgets. In the personal edition,
 * validateCard re-runs a live mailbox check only when a hash of the connection settings changes,
 * and populate can prefill and lock the form from an existing MailAccount.
 */
package zenvizo.spamwars.install;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.AuthenticationException;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import zenvizo.install.AbstractWizard;
import zenvizo.install.ZenvizoInstall;
import zenvizo.install.ModelAdapter;
import zenvizo.spamwars.AntispamUtil;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.tools.MD5Sum;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBTextField;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIConstant;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.EnableNext;
import zenvizo.ui.wizard.WizardCardEvent;
import zenvizo.util.MailAccount;

/**
 * User parameter.
 * 
 */
class SWUserCard extends SWCard implements ActionListener {
    /**
     * Shared wizard model; every field on this card reads its initial value from it and writes
     * edits back to it.
     */
    PrefsModel pModel;
    ZenvizoInstall install;
    /**
     * Protocol radio pair, created only by mode2; their selection decides which default port
     * setPopPort writes.
     */
    JRadioButton pop3, imap;
    /**
     * The same numeric field as fM2[5], limited to 0..65535 and kept here so port updates need no
     * index lookup.
     */
    JTextField popPort;
    /**
     * securityNone and securitySsl form one button group that drives the boolean "userMailSsl"
     * property.
     */
    JRadioButton securityNone, securityTryTls, securityTls, securitySsl;
    JCheckBox securedAuth;
    /**
     * Question combo boxes for the mailbox panel and the third panel; qM2 stays null in the
     * personal edition because mode2 stops building before index 9.
     */
    JComboBox qM2, qM3;
    
    /**
     * When false, haveError and validated both succeed at once, so the card can be passed without
     * entering any account data.
     */
    boolean createUser = true;
    /**
     * Zero-based combo index, while the "userMailQuestion" property holds the one-based value as a
     * string (index 2 is stored as "3").
     */
    int indexQuestion = 0;
    /**
     * Six question strings loaded from the resources "question1" to "question6", shared by both
     * combo boxes.
     */
    ArrayList<String> questionList = new ArrayList<String>();
    JButton checkMail;
    JButton sampleBtn, lock;
    /**
     * Column widths for the LDAP panel, parallel to keysM1, lM1 and fM1.
     */
    int[] sizeM1 = { 30, 20 };
    String[] keysM1 = { "userMailName", "userMailUser" };
    JLabel[] lM1 = new JLabel[keysM1.length];
    JTextField[] fM1 = new JTextField[keysM1.length];

    /**
     * Width 0 marks entries with no text field (protocol radios at 3, check button at 8, question
     * combo at 9); haveError skips them as not mandatory.
     */
    int[] sizeM2 = { 20, 20, 20, 0, 20, 5, 20, 15, 0, 0, 30 };
    String[] keysM2 = { "userMailName", "userMailFirstname", "userMailEmail", "userMailProto", "userMailHost", "userMailPort",
            "userMailUser", "userMailPass", "checkMail", "userMailQuestion", "userMailAnswer" };
    JLabel[] lM2 = new JLabel[keysM2.length];
    JTextField[] fM2 = new JTextField[keysM2.length];
    JLabel useAuthCnx, useSslCnx;
    
    /**
     * Parallel to keysM3; the 0 at index 4 is the question combo, which has no text field and is
     * skipped by haveError.
     */
    int[] sizeM3 = { 30, 20, 10, 10, 0, 20 };
    String[] keysM3 = { "userMailName", "userMailUser", "userMailPass", "userMailConfirmPass", "userMailQuestion", "userMailAnswer" };
    JLabel[] lM3 = new JLabel[keysM3.length];
    JTextField[] fM3 = new JTextField[keysM3.length];
    
    /**
     * The three alternative center panels, built once and swapped in by setMode.
     */
    JPanel m1, m2, m3;
    Sp4mwarsManager m;
    /**
     * Help topic key, switched to the personal variant in the personal edition.
     */
    String helpUser = "sp4mwars.help.user";
    PopPanel popPanel;
    /**
     * Hash of the last connection settings that passed the live check; it starts null, so the
     * first validateCard always checks.
     */
    String popcnxMd5;
    /**
     * Set by populate; when true, componentShown puts focus on the password field (fM2[7]) instead
     * of the name field.
     */
    boolean passFocus;

    /**
     * Constructor
     */
    SWUserCard(AbstractWizard wizard, PrefsModel pModel) {
        // The status text is set to empty and colored red, so later validation messages appear in
        // red.
        super(wizard, true);
        summaryTxt.setRows(2);
        this.pModel = pModel;
        install = (ZenvizoInstall) wizard.install;

        try {
            // If initialize throws, the card falls back to the already existing manager from
            // getInstance.
            m = Sp4mwarsManager.initialize();
        } catch (Exception e) {
            m = Sp4mwarsManager.getInstance();
        }

        for (int i = 1; i <= 6; i++)
            questionList.add(Sp4mwarsWizard.getResourceString("question" + i));
        setSummaryTitle(Sp4mwarsWizard.getResourceString("title"));
        setSummaryText(Sp4mwarsWizard.getResourceString("summary-user"));
        // The evaluation summary replaces the normal one set just above.
        if (this.wizard.personalEdition)
            setSummaryText(Sp4mwarsWizard.getResourceString("summary-user-eval"));

        setStatus("");
        setStatusColor(Color.RED);
        // The center starts as an empty placeholder; the real panel is swapped in later by
        // setMode.
        setCenter(createMainPanel(pModel));

        addDataAdapter(new EnableNext(this, wizard.getNextBtn()));

        // The panels must be built before setMode runs, because setMode selects from m1/m2/m3 and
        // sets the question combo.
        m1 = mode1();
        m2 = mode2();
        m3 = mode3();
        
        // Only the personal edition picks its panel here; other editions wait until componentShown
        // calls setMode.
        if (this.wizard.personalEdition) {
            helpUser = "sp4mwars.help.user-personal";
            int m = setMode();
            
            if (wizard.debug)
                System.err.println("card " + this.getClass().getName() + " : mode=" + m);
        }
    }
    /**
     * Can this card display help?
     */
    public boolean hasHelp() {
        return true;
    }
    /**
     * Should the WizardCardEvent.NEXT button be displayed?
     */
    public boolean hasNext() {
        // Delegates to enableNext, which also updates the Check button as a side effect.
        return enableNext();
    }
    /**
     * Should the WizardCardEvent.PREV button be displayed?
     */
    public boolean hasPrev() {
        return true;
    }
    /**
     * Is the next card button to close the help browser?
     */
    public boolean isLast() {
        return false;
    }
    /**
     * Enable prev button.
     */
    public boolean enablePrev() {
        return true;
    }
    /**
     * Returns haveError's result, which is true when the fields are complete and valid; in the
     * personal edition it also enables the Check button only in that case.
     */
    public boolean enableNext() {
    	boolean b = haveError();
        if (wizard.personalEdition) {
        	if (checkMail != null) {
        		checkMail.setEnabled(b);
        	}
        }
    	return b;
    }
    /**
     * Outside the personal edition the card is accepted without a live check.
     */
    public boolean validateCard() {
    	if (!wizard.personalEdition)
    		return true;
    	
    	boolean ret = true;
    	StringBuilder sb = new StringBuilder();
    	sb.append((String) pModel.getVolatileProperty("userMailEmail")).append(":");
    	sb.append((String) pModel.getVolatileProperty("userMailProto")).append(":");
    	sb.append((String) pModel.getVolatileProperty("userMailHost")).append(":");
    	sb.append((String) pModel.getVolatileProperty("userMailPort")).append(":");
    	sb.append((String) pModel.getVolatileProperty("userMailUser")).append(":");
    	sb.append((String) pModel.getVolatileProperty("userMailPass")).append(":");
    	sb.append((Boolean) pModel.getVolatileProperty("userMailSsl")).append(":");
    	sb.append((Boolean) pModel.getVolatileProperty("userMailSecuredAuth"));
    	String md5 = MD5Sum.md5Sum(sb.toString());
    	// only re-check the mailbox when the connection settings changed
    	if (!md5.equals(popcnxMd5)) {
    		// Runs the check quietly with retry allowed; the hash is stored only on success, so a
    		// failed setup is checked again on the next attempt.
    		if ((ret = checkMail(true, true))) {
    			popcnxMd5 = md5;
    		}
    	}
    	
    	return ret;
    }
    /**
     * field error?
     */
    public boolean haveError() {
    	// Returns true when the entered data is usable and false after putting the first problem
    	// into the status line; it also writes derived properties in the personal edition.
    	if (!createUser) {
        	setStatus("");
    		return true;
    	}
    	
        int mode = wizard.getInstallMode();
        //active directory ?
        boolean useLdap = (Boolean) pModel.getVolatileProperty("sWLdapMode");
        // Install modes 5 and 6 ignore the LDAP flag and always use the mailbox panel.
        if (mode == 5 || mode == 6)
        	useLdap = false;
        
        if (useLdap) {
            // LDAP panel: both name and user must be non-blank after trimming.
            for (int i = 0; i < keysM1.length; i++) {
                String s = (String) pModel.getVolatileProperty(keysM1[i]);
                if (s != null)
                    s = s.trim();
                if (s == null || s.length() == 0) {
                    setStatus(Sp4mwarsWizard.getResourceString(keysM1[i]) + " : " + Sp4mwarsWizard.getResourceString("mandatory"));
                    return false;
                }
            }
        } else if (mode != 5 && mode != 6) {
            // Third panel: every entry with a text field is mandatory; only the question combo
            // (width 0) is skipped.
            for (int i = 0; i < keysM3.length; i++) {
                if (sizeM3[i] == 0)
                    continue;
                String s = (String) pModel.getVolatileProperty(keysM3[i]);
                if (s != null)
                    s = s.trim();
                if (s == null || s.length() == 0) {
                    setStatus(Sp4mwarsWizard.getResourceString(keysM3[i]) + " : " + Sp4mwarsWizard.getResourceString("mandatory"));
                    return false;
                }
            }
            // p1 is non-null here because the loop above already required "userMailPass" to be
            // non-blank.
            String p1 = (String) pModel.getVolatileProperty("userMailPass");
            String p2 = (String) pModel.getVolatileProperty("userMailConfirmPass");
            if (!p1.equals(p2)) {
                setStatus(Sp4mwarsWizard.getResourceString("passNotMatch"));
                return false;
            }
        } else {
        	// Fills host, port, protocol and user from the provider table first, so a known domain
        	// passes the host check below.
        	setupPopProvider();
            for (int i = 0; i < keysM2.length; i++) {
            	// The personal edition checks only up to index 8, so the question and answer are
            	// never required there.
            	if (wizard.personalEdition && i > 8)
            		break;
                // Index 4 (host) is optional here, like the width-0 entries without text fields.
                if (sizeM2[i] == 0 || i == 4)
                    continue; //not used or not mandatory
                String s = (String) pModel.getVolatileProperty(keysM2[i]);
                // Index 1, the first name, is optional.
                if (i != 1) {
                    if (s != null)
                        s = s.trim();
                    if (s == null || s.length() == 0) {
                        setStatus(Sp4mwarsWizard.getResourceString(keysM2[i]) + " : "
                                + Sp4mwarsWizard.getResourceString("mandatory"));
                        return false;
                    }
                    if (i == 2 && (s.indexOf('@') == -1 || s.indexOf('.') == -1)) {
                        setStatus(Sp4mwarsWizard.getResourceString("badEmailaddress"));
                        return false;
                    }
                    if (i == 2 && !AntispamUtil.isSupported(s)) {
                        setStatus(Sp4mwarsWizard.getResourceString("unsupportedProvider"));
                        return false;                    	
                    }
                }
            }
        }
        setStatus("");
        if (wizard.personalEdition) {
        	String user = (String) pModel.getVolatileProperty("userMailEmail");
        	int at = user.indexOf('@');
        	if (at != -1) {
        		user = user.substring(0, at);
        	}
        	pModel.setVolatileProperty("zenvizoUser", user);
        	pModel.setVolatileProperty("zenvizoPass1", (String) pModel.getVolatileProperty("userMailPass"));
        	pModel.setVolatileProperty("zenvizoPass2", (String) pModel.getVolatileProperty("userMailPass"));
        	pModel.setVolatileProperty("sWRegMail", (String) pModel.getVolatileProperty("userMailEmail"));
        	wizard.setupSmtpProvider();
        }
        return true;
    }
    /**
     * Validated ?
     */
    public boolean validated() {
System.err.println("validated: createUser=" + createUser);
    	// Without user creation there is nothing to check against a server.
    	if (!createUser)
    		return true;

        int mode = wizard.getInstallMode();
        //active directory ?
        boolean useLdap = (Boolean) pModel.getVolatileProperty("sWLdapMode");
        if (mode == 5 || mode == 6)
        	useLdap = false;
        
        String s = null;
        // In debug mode the LDAP check is skipped, and the final else accepts the card.
        if (useLdap && !wizard.debug) {
            SWLdapPanel ldapPanel = new SWLdapPanel(wizard, pModel);
            ldapPanel.setLdap();
            String name = (String) pModel.getVolatileProperty("userMailUser");
            String domain = (String) pModel.getVolatileProperty("sWProxySmtpDomain");
            String password = (String) pModel.getVolatileProperty("userMailPass");
            
            String to = name + "@" + domain;
            Map<String, String> map = m.getUser(to);
            try {
            	// An empty lookup result is turned into an AuthenticationException, so it is
            	// reported through the same catch as a failed ldapCheck.
            	if (map == null || map.size()==0)
            		throw new AuthenticationException();
                m.ldapCheck(map.get("user"), password);
            } catch (Exception e) {
                displayError("User email account", e.getMessage());
                return false;
            }
        } else if (mode == 5 || mode == 6) {
        	;
        } else {
System.err.println("ok...");
        	return true;
        }
    	
    	// Uses a 10 second timeout and shows the returned message if the check fails.
    	if ((s = checkMailbox(false, 10000)) != null) {
            displayError("User email account", s);
    		return false;
    	}
    	return true;
    }
    /**
     * Check mail account.
     */
    protected String checkMailbox(boolean throwEx, int timeout) {
        // Returns null on success or the message of an IllegalArgumentException; with throwEx set,
        // that exception is rethrown instead. Other exceptions are not caught here.
        String ret = null;
        
        // The cursor restored in finally is always the default cursor, not whatever was set
        // before.
        Cursor oldcur = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        try {
             MailAccount ma = new MailAccount();
             ma.setEmail((String) pModel.getVolatileProperty("userMailEmail"));
             ma.setProto((String) pModel.getVolatileProperty("userMailProto"));
             ma.setHost((String) pModel.getVolatileProperty("userMailHost"));
             try {
                 // A port that does not parse is ignored, so setPort is never called with it.
                 ma.setPort(Integer.parseInt((String) pModel.getVolatileProperty("userMailPort")));
             } catch (Exception ignore) {
             }
             ma.setUser((String) pModel.getVolatileProperty("userMailUser"));
             ma.setPassword((String) pModel.getVolatileProperty("userMailPass"));
             ma.setSsl(((Boolean) pModel.getVolatileProperty("userMailSsl")).booleanValue());
             ma.setSecuredAuth(((Boolean) pModel.getVolatileProperty("userMailSecuredAuth")).booleanValue());
             ma.setEnable(true);
	        // The wait cursor is set only once the account is built, just before the blocking
	        // wizard check.
	        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
             wizard.checkMailbox(ma, timeout);
        } catch (IllegalArgumentException iae) {
            if (throwEx)
            	throw iae;
            iae.printStackTrace();
            ret = iae.getMessage();
        } finally {
	        setCursor(oldcur);
        }
        return ret;
    }
    /**
     * A card has changed.
     */
    public void wizardCardChanged(WizardCardEvent evt) {
        // Only events whose old component is this card are handled.
        if (!evt.getOldComponent().equals(this))
            return;
        switch (evt.getType()) {
        case 2:
            // Event type 2 toggles help: it hides the frame if it already shows this card's topic,
            // and otherwise shows that topic.
            if (helpUser.equals(((AbstractWizard) parent).currentHelp) && ((AbstractWizard) parent).helpFrame.isShowing()) {
                ((AbstractWizard) parent).hideHelp();
            } else {
                ((AbstractWizard) parent).showHelp(helpUser);
            }
            break;
        // Types 3 and 4 both close an open help frame when leaving the card.
        case 3:
            if (((AbstractWizard) parent).helpFrame.isShowing())
                ((AbstractWizard) parent).hideHelp();
            break;
        case 4:
            if (((AbstractWizard) parent).helpFrame.isShowing())
                ((AbstractWizard) parent).hideHelp();
            break;
        }
    }
    /**
     * Called when this card is shown.
     */
    public void componentShown() {
        super.componentShown();
        // The screen name "pop" is set on every show, whichever of the three panels is used.
        wizard.setCurrentScreen("pop");
        // An open help frame that shows another card's topic is switched to this card's topic.
        if (((AbstractWizard) parent).helpFrame != null && !helpUser.equals(((AbstractWizard) parent).currentHelp)
                && ((AbstractWizard) parent).helpFrame.isShowing())
            ((AbstractWizard) parent).showHelp(helpUser);

        // Re-selecting the panel on each show picks up install-mode or LDAP changes made on
        // earlier cards.
        int m = setMode();
        if (wizard.debug)
        	System.err.println("card " + this.getClass().getName() + " : mode=" + m);
        // On the mailbox panel, focus goes to the password when populate prefilled the rest
        // (passFocus), otherwise to the name field.
        if (m == 2)
        	fM2[passFocus? 7 : 0].requestFocusInWindow();
    }
    /**
     * Puts the matching panel in the center and returns 1 (LDAP), 2 (mailbox, modes 5 and 6) or 3
     * (third panel), using the same rules as haveError and validated.
     */
    private int setMode() {
        int mode = wizard.getInstallMode();
        //active directory ?
        boolean useLdap = (Boolean) pModel.getVolatileProperty("sWLdapMode");
        if (mode == 5 || mode == 6)
        	useLdap = false;
        if (useLdap) {
        	setCenter(m1);
        	return 1;
        }
        if (mode != 5 && mode != 6) {
            // Converts the stored one-based question to a combo index, e.g. "1" selects index 0.
            indexQuestion = Integer.parseInt((String) pModel.getVolatileProperty("userMailQuestion")) - 1;
            qM3.setSelectedIndex(indexQuestion);
        	setCenter(m3);
        	return 3;
        }
        indexQuestion = Integer.parseInt((String) pModel.getVolatileProperty("userMailQuestion")) - 1;
        // qM2 is null in the personal edition, where the question combo is not built.
        if (qM2 != null)
        	qM2.setSelectedIndex(indexQuestion);
       	setCenter(m2);
       	return 2;
    }
    /**
     * Returns an empty GridBag placeholder with a 5-pixel border; the model argument is not read.
     */
    JPanel createMainPanel(PrefsModel pModel) {
        JPanel jp = new JPanel();
        jp.setBorder(UIConstant.emptyBorder5);
        GridBagLayout gb = new GridBagLayout();
        jp.setLayout(gb);
        return jp;
    }
    JPanel mode1() {
        JBGridLayoutPanel p = new JBGridLayoutPanel();
        p.setFill(GridBagConstraints.NONE);
        p.setAnchor(GridBagConstraints.NORTHWEST);
        JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("account"));
        // The heading uses the card's own font in bold and spans two grid columns.
        lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
        p.add(lab, 2, 1);
        p.changeLine();
        p.addVerticalStrut();
        p.changeLine();
        lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("createUser"));
        p.addLabel(lab);
        JCheckBox createUserBox = UIFactory.CreateCheckBox("", createUser);
        createUserBox.setActionCommand("createUser");
        createUserBox.addActionListener(this);
        // mode1, mode2 and mode3 all store their checkbox under "createUser"; mode3 runs last in
        // the constructor, so its checkbox is the one left in the map.
        wizard.components.put("createUser", createUserBox);
        p.add(createUserBox);
        p.changeLine();
        p.addVerticalStrut(20);
        p.changeLine();
        for (int i = 0; i < keysM1.length; i++) {
            lM1[i] = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(keysM1[i]));
            p.addLabel(lM1[i]);
            fM1[i] = UIFactory.CreateTextField((String) pModel.getVolatileProperty(keysM1[i]), sizeM1[i]);
            wizard.components.put(keysM1[i], fM1[i]);
            // Each edit updates the model property at once, which is what haveError and validated
            // read.
            fM1[i].getDocument().addDocumentListener(new ModelAdapter(keysM1[i], pModel));
            p.add(fM1[i]);
            p.changeLine();
        }
        p.terminate();
        return p;
    }
    JPanel mode2() {
        // North holds name, first name and email; center holds the provider settings box; south
        // holds the example button.
        JPanel pane = new JPanel(new BorderLayout());

        JBGridLayoutPanel p = new JBGridLayoutPanel();
        p.setFill(GridBagConstraints.NONE);
        p.setAnchor(GridBagConstraints.NORTHWEST);
        JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("userMailAccount"));
        lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
        // The heading spans 5 columns in the personal edition to leave a cell for the lock button,
        // and 6 otherwise.
        p.add(lab, wizard.personalEdition ? 5 : 6, 1);
        if (wizard.personalEdition) {
            p.setAnchor(GridBagConstraints.NORTHEAST);
            ImageIcon image = new ImageIcon(SWUserCard.class.getResource("lock.png"));
            lock = UIFactory.CreateHyperlinkButton(Sp4mwarsWizard.getResourceString("modify"), image);
            lock.setName("lock");
            lock.setActionCommand("lock");
            lock.addActionListener(this);
            lock.setEnabled(true);
            // The lock button stays hidden until populate shows it for a prefilled account.
            lock.setVisible(false);
            lock.setToolTipText(Sp4mwarsWizard.getResourceString("unlock"));
            ToolTipManager.sharedInstance().registerComponent(lock);
            // The dismiss delay is set on the shared ToolTipManager, so the 10 second delay
            // applies to every tooltip in the application.
            ToolTipManager.sharedInstance().setDismissDelay(10000);
            p.add(lock);
            p.setAnchor(GridBagConstraints.NORTHWEST);
        }
        p.changeLine();
        p.addVerticalStrut();
        p.changeLine();
        // The personal edition has no create-user checkbox here, so createUser stays true on this
        // panel.
        if (!wizard.personalEdition) {
	        lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("createUser"));
	        p.addLabel(lab);
	        JCheckBox createUserBox = UIFactory.CreateCheckBox("", createUser);
	        createUserBox.setActionCommand("createUser");
	        createUserBox.addActionListener(this);
	        wizard.components.put("createUser", createUserBox);
	        p.add(createUserBox, 5, 1);
	        p.changeLine();
	        p.addVerticalStrut();
	        p.changeLine();
        }
        // Indices 0 to 2 (name, first name, email); the email field spans 2 columns and the others
        // span 5.
        for (int i = 0; i < 3; i++) {
            lM2[i] = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(keysM2[i]));
            p.addLabel(lM2[i]);
            fM2[i] = UIFactory.CreateTextField((String) pModel.getVolatileProperty(keysM2[i]), sizeM2[i]);
            if (fM2[i] != null) {
                wizard.components.put(keysM2[i], fM2[i]);
                fM2[i].getDocument().addDocumentListener(new ModelAdapter(keysM2[i], pModel));
                if (i == 2) {
                	p.add(fM2[i], 2, 1);
                } else {
                	p.add(fM2[i], 5, 1);
                }
            }
            p.changeLine();
        }
        p.addVerticalStrut(10);
        p.changeLine();
        p.terminate();
        pane.add(p, BorderLayout.NORTH);

        // pop3
        JPanel p2 = new JPanel(new BorderLayout());
        String t = " " + Sp4mwarsWizard.getResourceString("userMailProvider") + " ";
        TitledBorder tb = new TitledBorder(UIConstant.loweredEtchedBorder, t);
        tb.setTitleFont(new Font(tb.getTitleFont().getName(), Font.ITALIC, tb.getTitleFont().getSize()));
        p2.setBorder(new CompoundBorder(tb, UIConstant.emptyBorder5));
        p = new JBGridLayoutPanel();
        p.setFill(GridBagConstraints.NONE);
        p.setAnchor(GridBagConstraints.NORTHWEST);
        // Indices 3 to 10 go into the provider box; the personal edition stops after the password
        // (7), so the check button, question combo and answer field are not built there.
        for (int i = 3; i < keysM2.length; i++) {
        	if (wizard.personalEdition && i > 7)
        		break;
            lM2[i] = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(keysM2[i]));
            p.addLabel(lM2[i]);
            if (i == 7) {
                fM2[i] = UIFactory.CreatePasswordField((String) pModel.getVolatileProperty(keysM2[i]), sizeM2[i]);
            } else if (i == 9) {
                qM2 = UIFactory.CreateComboBox(questionList);
                qM2.setActionCommand("question");
                qM2.addActionListener(this);
                p.add(qM2, 5, 1);
            } else if (i == 3) {
                ButtonGroup grp = new ButtonGroup();
                // The initial protocol follows "sWRegProto": exactly "pop3" selects POP3, and any
                // other value, null included, selects IMAP.
                boolean b = "pop3".equals(pModel.getVolatileProperty("sWRegProto"));
                pop3 = UIFactory.CreateRadioButton("pop", b);
                pop3.setName("pop3");
                pop3.setActionCommand("pop3");
                pop3.addActionListener(this);
                grp.add(pop3);
                p.add(pop3);
                imap = UIFactory.CreateRadioButton("imap", !b);
                imap.setName("imap");
                imap.setActionCommand("imap");
                imap.addActionListener(this);
                grp.add(imap);
                p.add(imap);
                // An empty label spanning 3 columns fills the rest of the protocol row.
                p.add(new JLabel(""), 3, 1);
                p.changeLine();
            } else if (i == 8) {
                checkMail = UIFactory.CreateButton(Sp4mwarsWizard.getResourceString("check"));
                checkMail.setName("check");
                checkMail.setActionCommand("check");
                checkMail.addActionListener(this);
                // Disabled at first; enableNext enables it once haveError passes.
                checkMail.setEnabled(false);
                p.add(checkMail, 5, 1);
            } else if (i == 5) {
                // Numeric field limited to 0..65535; it is also kept as popPort for the automatic
                // port updates.
                fM2[i] = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD,
                        (String) pModel.getVolatileProperty(keysM2[i]), sizeM2[i]);
                ((JBTextField)fM2[i]).setMin(0);
                ((JBTextField)fM2[i]).setMax(65535);
                popPort = fM2[i];
            } else {
                fM2[i] = UIFactory.CreateTextField((String) pModel.getVolatileProperty(keysM2[i]), sizeM2[i]);
            }
            if (fM2[i] != null) {
                wizard.components.put(keysM2[i], fM2[i]);
                fM2[i].getDocument().addDocumentListener(new ModelAdapter(keysM2[i], pModel));
                if (i == 2 || i == 3)
                    p.add(fM2[i], 2, 1);
                else
                    p.add(fM2[i], 5, 1);
            }
            // No line break after the host (index 4), so the port shares the host's row.
            if (i != 4)
                p.changeLine();
            // Right after the password row come the security radios, set from "userMailSsl", and
            // the secured-auth checkbox, set from "userMailSecuredAuth".
            if (i == 7) {
                useSslCnx = new JLabel(Sp4mwarsWizard.getResourceString("userMailSsl"));
                p.addLabel(useSslCnx);
                boolean b = ((Boolean) pModel.getVolatileProperty("userMailSsl")).booleanValue();
                ButtonGroup grp = new ButtonGroup();
                securityNone = UIFactory.CreateRadioButton(Sp4mwarsWizard.getResourceString("securityNone"), !b);
                securityNone.setName("securityNone");
                securityNone.setActionCommand("securityNone");
                securityNone.addActionListener(this);
                grp.add(securityNone);
                p.add(securityNone);
                securitySsl = UIFactory.CreateRadioButton(Sp4mwarsWizard.getResourceString("securitySsl"), b);
                securitySsl.setName("securitySsl");
                securitySsl.setActionCommand("securitySsl");
                securitySsl.addActionListener(this);
                grp.add(securitySsl);
                p.add(securitySsl);
                p.add(new JLabel(""), 3, 1);
                p.changeLine();

                useAuthCnx = new JLabel(Sp4mwarsWizard.getResourceString("userMailSecuredAuth"));
                p.addLabel(useAuthCnx);
                b = ((Boolean) pModel.getVolatileProperty("userMailSecuredAuth")).booleanValue();
                securedAuth = UIFactory.CreateCheckBox("", b);
                securedAuth.setActionCommand("securedAuth");
                securedAuth.addActionListener(this);
                p.add(securedAuth, 5, 1);
                p.changeLine();
            }
        }
        p.addVerticalStrut(10);
        p.changeLine();
        p.terminate();
        p2.add(p, BorderLayout.CENTER);
        JEditorPane ed = new JEditorPane("text/html", "");
        StringBuilder sb = new StringBuilder();
        // The warning text joins four resource strings, "warningform.0" to "warningform.3", as
        // HTML shown in a read-only, transparent pane.
        for (int j = 0; j < 4; j++) {
        	sb.append(Sp4mwarsWizard.getResourceString("warningform." + j));
        }
        ed.setText(sb.toString());
        ed.setEditable(false);
        ed.setBorder(null);
        ed.setOpaque(false);
        p2.add(ed, BorderLayout.SOUTH);
        ImageIcon image = new ImageIcon(SWUserCard.class.getResource("info-32.png"));
        sampleBtn = UIFactory.CreateHyperlinkButton(Sp4mwarsWizard.getResourceString("example"), image);
        sampleBtn.setName("example");
        sampleBtn.setActionCommand("example");
        sampleBtn.addActionListener(this);
        sampleBtn.setEnabled(true);
        JPanel pp1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JPanel pp2 = new JPanel(new GridLayout(1, 0, 5, 5));
        pp2.add(sampleBtn);
        pp1.add(pp2);
        pane.add(pp1, BorderLayout.SOUTH);
        
        pane.add(p2, BorderLayout.CENTER);
        return pane;
    }
    JPanel mode3() {
        JBGridLayoutPanel p = new JBGridLayoutPanel();
        p.setFill(GridBagConstraints.NONE);
        p.setAnchor(GridBagConstraints.NORTHWEST);
        JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("account"));
        lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
        p.add(lab, 2, 1);
        p.changeLine();
        p.addVerticalStrut();
        p.changeLine();
        lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("createUser"));
        p.addLabel(lab);
        JCheckBox createUserBox = UIFactory.CreateCheckBox("", createUser);
        createUserBox.setActionCommand("createUser");
        createUserBox.addActionListener(this);
        wizard.components.put("createUser", createUserBox);
        p.add(createUserBox);
        p.changeLine();
        p.addVerticalStrut(20);
        p.changeLine();
        for (int i = 0; i < keysM3.length; i++) {
            lM3[i] = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(keysM3[i]));
            p.addLabel(lM3[i]);
            // Indices 2 and 3 are the password and its confirmation, which haveError compares for
            // equality.
            if (i == 2 || i == 3)
                fM3[i] = UIFactory.CreatePasswordField((String) pModel.getVolatileProperty(keysM3[i]), sizeM3[i]);
            else if (i == 4) {
                qM3 = UIFactory.CreateComboBox(questionList);
                qM3.setActionCommand("question");
                qM3.addActionListener(this);
                p.add(qM3);
            } else
                fM3[i] = UIFactory.CreateTextField((String) pModel.getVolatileProperty(keysM3[i]), sizeM3[i]);
            if (fM3[i] != null) {
                wizard.components.put(keysM3[i], fM3[i]);
                fM3[i].getDocument().addDocumentListener(new ModelAdapter(keysM3[i], pModel));
                p.add(fM3[i]);
            }
            p.changeLine();
        }
        p.terminate();
        return p;
    }
    /**
     * Enables or disables every label and field of the active panel to follow createUser, plus the
     * extra widgets of that panel; it uses the same panel rules as setMode.
     */
    private void setFieldEnabled() {
        int mode = wizard.getInstallMode();
        //active directory ?
        boolean useLdap = (Boolean) pModel.getVolatileProperty("sWLdapMode");
        if (mode == 5 || mode == 6)
        	useLdap = false;

        int m = 0;
        JLabel[] l;
        JTextField[] f;
        if (useLdap) {
            l = lM1;
            f = fM1;
            m = 1;
        } else if (mode == 5 || mode == 6) {
        	l = lM2;
        	f = fM2;
        	m = 2;
        } else {
       		l = lM3;
        	f = fM3;
        	m = 3;
        }
        // Disabling also clears the status line, since no field is validated then.
        if (!createUser) {
            for (int i = 0; i < l.length; i++) {
        		l[i].setEnabled(false);
                if (f[i] != null)
                    f[i].setEnabled(false);
            }
            if (m == 2) {
                pop3.setEnabled(false);
                imap.setEnabled(false);
                securityNone.setEnabled(false);
                securitySsl.setEnabled(false);
                securedAuth.setEnabled(false);
                qM2.setEnabled(false);
                checkMail.setEnabled(false);
            } else if (m == 3) {
                qM3.setEnabled(false);
            }
            setStatus("");
            return;
        }
        for (int i = 0; i < l.length; i++) {
            l[i].setEnabled(true);
            if (f[i] != null)
                f[i].setEnabled(true);
        }
        if (m == 2) {
            pop3.setEnabled(true);
            imap.setEnabled(true);
            securityNone.setEnabled(true);
            securitySsl.setEnabled(true);
            securedAuth.setEnabled(true);
            qM2.setEnabled(true);
            checkMail.setEnabled(true);
        } else if (m == 3) {
            qM3.setEnabled(true);
        }
    }
    /**
     * Dispatches on the action command; any command not matched below comes from a protocol radio
     * and sets the protocol from the POP3 button.
     */
    public void actionPerformed(ActionEvent e) {
        if ("createUser".equals(e.getActionCommand())) {
            createUser = ((JCheckBox) e.getSource()).isSelected();
            setFieldEnabled();
            // The Next button is recomputed because switching createUser changes what haveError
            // accepts.
            wizard.next.setEnabled(enableNext());
        } else if ("question".equals(e.getActionCommand())) {
            indexQuestion = ((JComboBox) e.getSource()).getSelectedIndex();
            // The model stores the question one-based, e.g. index 0 becomes "1".
            pModel.setVolatileProperty("userMailQuestion", (indexQuestion + 1) + "");
        } else if ("check".equals(e.getActionCommand())) {
            // An explicit check allows one retry and shows a message box on success.
            checkMail(true, false);
        } else if ("example".equals(e.getActionCommand())) {
            String url = "http://help.example/help/";
            // A null mail client is treated as empty; a matching client name picks a
            // client-specific help page, otherwise the general page is used.
            String client = wizard.mailClient == null ? "" : wizard.mailClient;
            if (client.indexOf("outlook") != -1 || client.indexOf("windows mail") != -1)
                url = "http://help.example/help/outlook-pop.html";
            else if (client.indexOf("thunderbird") != -1)
                url = "http://help.example/help/thunderbird-pop.html";
            showExample(url);
        } else if ("securityNone".equals(e.getActionCommand())) {
            pModel.setVolatileProperty("userMailSsl", new Boolean(false));
            // Changing the SSL choice also resets the port to that protocol's default.
            setPopPort();
        } else if ("securitySsl".equals(e.getActionCommand())) {
            pModel.setVolatileProperty("userMailSsl", new Boolean(true));
            setPopPort();
        } else if ("securedAuth".equals(e.getActionCommand())) {
            pModel.setVolatileProperty("userMailSecuredAuth", new Boolean(securedAuth.isSelected()));
        } else if ("lock".equals(e.getActionCommand())) {
        	// Unlocking re-enables the fields only if they are still disabled, then hides the lock
        	// button.
        	if (!pop3.isEnabled())
        		enableAll(true);
            lock.setVisible(false);
        } else if (pop3.isSelected()) {
            pModel.setVolatileProperty("userMailProto", "pop3");
            setPopPort();
        } else {
            pModel.setVolatileProperty("userMailProto", "imap");
            setPopPort();
        }
    }
    /**
     * Writes the standard port for the current protocol and SSL flag: POP3 uses 110, or 995 with
     * SSL, and IMAP uses 143, or 993 with SSL. For example, IMAP with SSL gives "993". The value
     * is also stored directly in "userMailPort".
     */
    private void setPopPort() {
        boolean ssl = ((Boolean) pModel.getVolatileProperty("userMailSsl")).booleanValue();
        if (pop3.isSelected()) {
            if (ssl) {
                popPort.setText("995");
            } else
                popPort.setText("110");
        } else {
            if (ssl)
                popPort.setText("993");
            else
                popPort.setText("143");
        }
        pModel.setVolatileProperty("userMailPort", popPort.getText());
    }
    /**
     * Returns true when the mailbox check passes. With repeat set, the timeout is 5 seconds and an
     * unreachable server offers one retry. The retry runs with repeat false, a 20 second timeout
     * and no further offer. With quiet set, no message box is shown on success.
     */
    private boolean checkMail(boolean repeat, boolean quiet) {
        try {
            String res = checkMailbox(true, repeat? 5000 : 20000);
            if (!quiet) {
                String[] msg = new String[2];
                msg[0] = Sp4mwarsWizard.getResourceString("mailOk");
                msg[1] = res;
                UIFactory.MessageBox(this, Sp4mwarsWizard.getResourceString("mailOk"), msg, JOptionPane.INFORMATION_MESSAGE);
            }
            return true;
        } catch (Exception ex) {
        	// Only an "unreachable" failure gets the retry dialog; any other failure goes to the
        	// general error dialog below.
        	if (repeat && ex.getMessage().indexOf("server/port unreachable") != -1) {
                // server not responding: offer to try again
                Object[] m = new Object[8];
                JLabel lab = new JLabel(Sp4mwarsWizard.getResourceString("mailError"));
                lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
                m[0] = lab;                
                lab = new JLabel(Sp4mwarsWizard.getResourceString("serverNotRespond"));
                lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
                m[1] = new JLabel("");
                m[2] = lab;
                m[3] = new JLabel("");
                m[4] = new JLabel(ex.getMessage());
                m[5] = new JLabel("");
                m[6] = new JLabel(Sp4mwarsWizard.getResourceString("repeatServer1"));
                m[7] = new JLabel(Sp4mwarsWizard.getResourceString("repeatServer2"));
                String[] buttons = { Sp4mwarsWizard.getResourceString("repeat"), Sp4mwarsWizard.getResourceString("abort"),
                        Sp4mwarsWizard.getResourceString("seeTrace") };
                int ret = JOptionPane.showOptionDialog(wizard, m, Sp4mwarsWizard.getResourceString("mailError"),
                        JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, buttons, Sp4mwarsWizard.getResourceString("repeat"));
                // Buttons are repeat (0), abort (1) and trace (2); abort and trace both end with
                // false.
                if (ret == 0) {
                	return checkMail(false, quiet);
                } else if (ret == 2)
                	wizard.seeTrace();
        		return false;
        	}
            Object[] msg = new Object[5];
            JLabel lab = new JLabel(Sp4mwarsWizard.getResourceString("mailError"));
            lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
            msg[0] = lab;
            msg[1] = new JLabel(" ");
            // The message is split at its last '='; the part before it is context and the part
            // after it is the cause. For "host:110 = Unknown host mail.x", the cause becomes the
            // hostError text plus " mail.x", since "Unknown host" is 12 characters long.
            // "Connection refused" is likewise 18 characters long.
            int col = ex.getMessage().lastIndexOf('=');
            if (col != -1) {
                String s = ex.getMessage().substring(0, col).trim();
                if (s.startsWith(":"))
                    s = s.substring(1).trim();
                msg[2] = new JLabel(s);
                s = ex.getMessage().substring(col + 1).trim();
                if (s.startsWith(":"))
                    s = s.substring(1).trim();
                if (s.startsWith("AuthenticationFailedException"))
                    s = Sp4mwarsWizard.getResourceString("authError");
                else if (s.startsWith("Unknown host")) {
                    s = Sp4mwarsWizard.getResourceString("hostError") + s.substring(12);
                } else if (s.startsWith("Connection refused")) {
                    s = Sp4mwarsWizard.getResourceString("cnxRefusedError") + s.substring(18);
                }
                JLabel l = new JLabel(s);
                l.setFont(new Font(l.getFont().getName(), Font.BOLD | Font.ITALIC, l.getFont().getSize()));
                msg[3] = l;
            } else {
                String s = ex.getMessage().trim();
                if (s.startsWith(":"))
                    s = s.substring(1).trim();
                msg[2] = new JLabel(s);
            }
            msg[4] = new JLabel(" ");
            String[] buttons = { Sp4mwarsWizard.getResourceString("ok"), Sp4mwarsWizard.getResourceString("seeTrace") };
            int ret = JOptionPane.showOptionDialog(wizard, msg, Sp4mwarsWizard.getResourceString("mailError"), JOptionPane.DEFAULT_OPTION,
                    JOptionPane.WARNING_MESSAGE, null, buttons, Sp4mwarsWizard.getResourceString("ok"));
            // Buttons are ok (0) and trace (1); the result is false either way.
            if (ret == 1)
                wizard.seeTrace();
            return false;
        }
    }    
    /**
     * Reads the email widget directly; if the host field is still empty and the lower-cased domain
     * matches the first column of a provider row, the row's host and flag fill in the account.
     * Errors are printed and ignored.
     */
    private void setupPopProvider() {
    	try {
    		String email = fM2[2].getText();
    		if (email == null || email.length() == 0)
    			return;
    		// An address without '@' cannot be matched, so nothing is filled in.
    		int sep = email.indexOf('@');
    		if (sep == -1)
    			return;
    		String username = email.substring(0, sep).toLowerCase();
    		String domain = email.substring(sep + 1).toLowerCase();
    		String pop = fM2[4].getText();
    		if (pop != null) {
    			// A host that is already entered is never overwritten.
    			if (pop.length() != 0) {
    				return;
    			}
    		}
    		// fill in the server settings of a known provider
			for (int i = 0; i < Sp4mwarsWizard.providers.length; i++) {
				if (Sp4mwarsWizard.providers[i][0].equals(domain)) {
	    	        pModel.setVolatileProperty("userMailHost", Sp4mwarsWizard.providers[i][1]);
	    	        String ssl = Sp4mwarsWizard.providers[i][2];
	                // The provider hosts are POP3 servers, so POP3 is selected with its port: 110
	                // when the flag is "false", 995 otherwise. The user becomes the lower-cased local
	                // part of the email.
	                pModel.setVolatileProperty("userMailProto", "pop3");
	                pop3.setSelected(true);
	                pModel.setVolatileProperty("userMailPort", "false".equals(ssl)? "110" : "995");
	                pModel.setVolatileProperty("userMailSsl", Boolean.parseBoolean(ssl));
	                pModel.setVolatileProperty("userMailUser", username);
	    	        // The model was updated first; updateform then pushes those values into the
	    	        // widgets.
	    	        updateform();
	                return;
				}
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    /**
     * Copies the SSL flag, port, host and user from the model into the mailbox widgets.
     */
    private void updateform() {
        boolean ssl = ((Boolean) pModel.getVolatileProperty("userMailSsl")).booleanValue();
        if (ssl)
            securitySsl.setSelected(true);
        else
            securityNone.setSelected(true);
        // If this runs while a document is still notifying its listeners, Swing rejects setText
        // with IllegalStateException; the model value stays set and only that widget is left
        // unchanged.
        try {
            popPort.setText((String) pModel.getVolatileProperty("userMailPort"));
        } catch (IllegalStateException e) {
        }
        try {
            fM2[4].setText((String) pModel.getVolatileProperty("userMailHost"));
        } catch (IllegalStateException e) {
        }
        try {
            fM2[6].setText((String) pModel.getVolatileProperty("userMailUser"));
        } catch (IllegalStateException e) {
        }    	
    }
    public void populate(MailAccount ma) {
    	// A null account resets the form to blank values, POP3 on port 110, no SSL, no secured
    	// auth, with everything unlocked and the lock button hidden.
    	if (ma == null) {
            pModel.setVolatileProperty("userMailName", "");
            pModel.setVolatileProperty("userMailFirstName", "");
            pModel.setVolatileProperty("userMailEmail", "");
            pModel.setVolatileProperty("userMailHost", "");
            pModel.setVolatileProperty("userMailUser", "");
            pModel.setVolatileProperty("userMailPass", "");
            pModel.setVolatileProperty("userMailProto", "pop3");
            pModel.setVolatileProperty("userMailSsl", false);
            pModel.setVolatileProperty("userMailSecuredAuth", false);
            fM2[0].setText("");
            fM2[1].setText("");
            fM2[2].setText("");
            fM2[4].setText("");
            fM2[6].setText("");
            fM2[7].setText("");
            lM2[7].setFont(new Font(lM2[7].getFont().getName(), Font.PLAIN, lM2[7].getFont().getSize()));
            popPort.setText("110");
            pop3.setSelected(true);
            imap.setSelected(false);
            securityNone.setSelected(true);
            securitySsl.setSelected(false);
            securedAuth.setSelected(false);
            passFocus = false;
            enableAll(true);
            lock.setVisible(false);
    		return;
    	}
    	
    	//Initialize with the mail account
    	StringTokenizer st = new StringTokenizer(ma.getUid());
    	String fn = "";
    	String ln = "";
    	if (st.hasMoreTokens())
    		fn = st.nextToken();
    	if (st.hasMoreTokens())
    		ln = st.nextToken();
    	if (ln.length() == 0 && fn.length()>0) {
    		ln = fn;
    		fn = "";
    	}
        pModel.setVolatileProperty("userMailName", ln);
		fM2[0].setText(ln);
        pModel.setVolatileProperty("userMailFirstName", fn);
		fM2[1].setText(fn);
        pModel.setVolatileProperty("userMailEmail", ma.getEmail());
		fM2[2].setText(ma.getEmail());
        pModel.setVolatileProperty("userMailHost", ma.getHost());
		fM2[4].setText(ma.getHost());
        pModel.setVolatileProperty("userMailUser", ma.getUser());
		fM2[6].setText(ma.getUser());
		pModel.setVolatileProperty("userMailProto", ma.getProto());
    	if ("pop3".equals(ma.getProto())) {
    		pop3.setSelected(true);
    		imap.setSelected(false);
    		// A port of -1 means none was given, so the protocol default without SSL is used (110
    		// for POP3, 143 for IMAP).
    		if (ma.getPort() == -1) {
    			popPort.setText("110");
    		} else {
    			popPort.setText(ma.getPort() + "");
    		}
    	} else {
    		pop3.setSelected(false);
    		imap.setSelected(true);
    		if (ma.getPort() == -1) {
    			popPort.setText("143");
    		} else {
    			popPort.setText(ma.getPort() + "");
    		}
    	}
        pModel.setVolatileProperty("userMailSsl", ma.isSsl());
    	securityNone.setSelected(!ma.isSsl());
    	securitySsl.setSelected(ma.isSsl());
        pModel.setVolatileProperty("userMailSecuredAuth", ma.isSecuredAuth());
        securedAuth.setSelected(ma.isSecuredAuth());        
        // The password is never prefilled; its label turns bold and passFocus makes componentShown
        // focus it, so the user only has to type it.
        fM2[7].setText("");
        lM2[7].setFont(new Font(lM2[7].getFont().getName(), Font.BOLD, lM2[7].getFont().getSize()));
        passFocus = true;
        // The connection fields are locked until the user presses the lock button.
        lock.setVisible(true);
        enableAll(false);
    }
    /**
     * Enables or disables the connection widgets used by populate and the lock button. Name, first
     * name and the password field are not touched, so the password can still be typed while the
     * rest is locked.
     */
    private void enableAll(boolean b) {
        fM2[2].setEnabled(b);
        fM2[4].setEnabled(b);
        fM2[6].setEnabled(b);
        popPort.setEnabled(b);
        pop3.setEnabled(b);
        imap.setEnabled(b);
        pop3.setEnabled(b);
        securityNone.setEnabled(b);
        securitySsl.setEnabled(b);
        securedAuth.setEnabled(b);
        useSslCnx.setEnabled(b);
        useAuthCnx.setEnabled(b);
        ImageIcon image = new ImageIcon(SWUserCard.class.getResource(b? "lock_open.png" : "lock.png"));
        lock.setIcon(image);
        
	    // From index 2 on, missing labels are skipped; the password label (7) always stays enabled
	    // to match its field.
	    for (int i = 2; i < lM2.length; i++) {
	    	if (lM2[i] == null) continue;
	    	if (i == 7) {
	    		lM2[i].setEnabled(true);
	    		continue;
	    	}
	    	lM2[i].setEnabled(b);
	    }
    }
}
