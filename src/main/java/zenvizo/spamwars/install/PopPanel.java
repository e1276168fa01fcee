/*
 * Builds a grid form for a POP3 or IMAP mailbox account whose text fields write every edit into
 * the shared PrefsModel through ModelAdapter listeners, so the model holds the values that a check
 * later reads. The protocol radio buttons and the SSL checkbox push their state into the model in
 * actionPerformed and overwrite the port field with the standard port for that combination. The
 * check button copies the model values into a MailAccount and passes it to the wizard when there
 * is one, otherwise to MailUtil, then shows a success or error dialog. main seeds a model from
 * command-line flags and shows the panel alone in a frame.
 */
package zenvizo.spamwars.install;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import zenvizo.install.ModelAdapter;
import zenvizo.spamwars.MailUtil;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBTextField;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.MailAccount;

/**
 * A simple panel to enter POP3 or IMAP host, port, user, password etc.
 * and to initiate a check of the mailbox.
 */
public class PopPanel extends JBGridLayoutPanel implements ActionListener {

    PrefsModel pModel;
    SWCard card;
    Sp4mwarsWizard wizard;

    JRadioButton pop3;
    JRadioButton imap;
    JCheckBox useSsl;
    JCheckBox securedAuth;
    JTextField popPort;
    JButton checkMail;

    MailUtil mailUtil;

    /**
     * Column widths, parallel to keys by index; the zero entries belong to the protocol row (4)
     * and the check button row (7), which create no text field. Each key is both a model property
     * name and the resource key of its label.
     */
    int[] size = { 30, 20, 20, 5, 0, 20, 15, 0 };
    String[] keys = { "userMailName", "userMailEmail", "userMailHost", "userMailPort", "userMailProto",
	    "userMailUser", "userMailPass", "checkMail" };

    /**
     * Standalone constructor: wizard stays null, so the name and e-mail rows are skipped and
     * checks go through mailUtil.
     */
    PopPanel(MailUtil mu, PrefsModel pModel) {
	this.mailUtil = mu;
	this.pModel = pModel;
	createMainPanel(pModel);
    }

    /**
     * The wizard is taken from the card, so the name and e-mail rows are shown and checks go
     * through the wizard.
     */
    PopPanel(SWCard card, PrefsModel pModel) {
	this.card = card;
	if (card != null)
	    this.wizard = card.wizard;
	this.pModel = pModel;
	createMainPanel(pModel);
    }

    private void createMainPanel(PrefsModel pModel) {
	setFill(GridBagConstraints.NONE);
	setAnchor(GridBagConstraints.NORTHWEST);

	JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("userMailAccount"));
	lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
	add(lab, 6, 1);
	changeLine();
	addVerticalStrut();
	changeLine();

	// The index decides the widget: 6 is a password field, 4 the protocol radio pair, 7 the check
	// button, 3 a numeric port field, and every other index a plain text field.
	for (int i = 0; i < keys.length; i++) {
	    // name and e-mail are only shown inside the wizard
	    if (wizard == null && i < 2)
		continue;
	    JTextField fld = null;
	    lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(keys[i]));
	    addLabel(lab);

	    if (i == 6) {
		fld = UIFactory.CreatePasswordField((String) pModel.getVolatileProperty(keys[i]), size[i]);
	    } else if (i == 4) {
		ButtonGroup grp = new ButtonGroup();
		// The initial protocol comes from "sWRegProto", not "userMailProto"; any other value,
		// including null, selects IMAP. The resolved value is written back so checkMailbox has a
		// protocol even if no radio button is ever clicked.
		boolean pop3Selected = "pop3".equals(pModel.getVolatileProperty("sWRegProto"));
		pModel.setVolatileProperty("userMailProto", pop3Selected ? "pop3" : "imap");
		pop3 = UIFactory.CreateRadioButton("pop", pop3Selected);
		pop3.setName("pop3");
		pop3.setActionCommand("pop3");
		pop3.addActionListener(this);
		grp.add(pop3);
		add(pop3);

		imap = UIFactory.CreateRadioButton("imap", !pop3Selected);
		imap.setName("imap");
		imap.setActionCommand("imap");
		imap.addActionListener(this);
		grp.add(imap);
		add(imap);
		add(new JLabel(""), 3, 1);
	    } else if (i == 7) {
		checkMail = UIFactory.CreateButton(Sp4mwarsWizard.getResourceString("check"));
		checkMail.setName("check");
		checkMail.setActionCommand("check");
		checkMail.addActionListener(this);
		add(checkMail, 5, 1);
	    } else if (i == 3) {
		// The port field accepts only 0 to 65535 and is kept in popPort so setPopPort can
		// overwrite it later.
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, (String) pModel.getVolatileProperty(keys[i]),
			size[i]);
		((JBTextField) fld).setMin(0);
		((JBTextField) fld).setMax(65535);
		popPort = fld;
	    } else {
		fld = UIFactory.CreateTextField((String) pModel.getVolatileProperty(keys[i]), size[i]);
	    }
	    // fld stays null for rows 4 and 7, so they get no model listener; their state reaches the
	    // model only through actionPerformed.
	    if (fld != null) {
		if (wizard != null)
		    wizard.components.put(keys[i], fld);
		fld.getDocument().addDocumentListener(new ModelAdapter(keys[i], pModel));
		// No changeLine follows the host field (index 2), so host and port share one row, each
		// spanning 2 columns instead of 5.
		if (i == 2 || i == 3)
		    add(fld, 2, 1);
		else
		    add(fld, 5, 1);
	    }
	    if (i != 2)
		changeLine();
	    // The SSL and secured authentication rows are inserted right after the password row.
	    if (i == 6) {
		changeLine();

		// Use SSL or TLS
		addLabel(new JLabel(Sp4mwarsWizard.getResourceString("userMailSsl")));
		boolean sslEnabled = false;
		// A missing or non-Boolean property throws on the cast or unboxing, which is swallowed, so
		// the box starts unchecked.
		try {
		    sslEnabled = ((Boolean) pModel.getVolatileProperty("userMailSsl")).booleanValue();
		} catch (Exception e) {
		}
		useSsl = UIFactory.CreateCheckBox("SSL", sslEnabled);
		useSsl.setActionCommand("useSsl");
		useSsl.addActionListener(this);
		add(useSsl, 5, 1);

		changeLine();

		// Secured Authentication
		addLabel(new JLabel(Sp4mwarsWizard.getResourceString("userMailSecuredAuth")));
		boolean securedAuthEnabled = false;
		try {
		    securedAuthEnabled = ((Boolean) pModel.getVolatileProperty("userMailSecuredAuth")).booleanValue();
		} catch (Exception e) {
		}
		securedAuth = UIFactory.CreateCheckBox("", securedAuthEnabled);
		securedAuth.setActionCommand("securedAuth");
		securedAuth.addActionListener(this);
		add(securedAuth, 5, 1);

		changeLine();
		addVerticalStrut(20);
		changeLine();
	    }
	}

	terminate();
    }

    /**
     * Any command other than check, useSsl or securedAuth comes from one of the protocol radio
     * buttons.
     */
    public void actionPerformed(ActionEvent e) {
	if ("check".equals(e.getActionCommand())) {
	    checkMail(true);
	} else if ("useSsl".equals(e.getActionCommand())) {
	    pModel.setVolatileProperty("userMailSsl", new Boolean(useSsl.isSelected()));
	    setPopPort();
	} else if ("securedAuth".equals(e.getActionCommand())) {
	    pModel.setVolatileProperty("userMailSecuredAuth", new Boolean(securedAuth.isSelected()));
	} else {
	    // Both branches call setPopPort, so picking a protocol always replaces a port the user
	    // typed by hand.
	    if (pop3.isSelected()) {
		pModel.setVolatileProperty("userMailProto", "pop3");
		setPopPort();
	    } else {
		pModel.setVolatileProperty("userMailProto", "imap");
		setPopPort();
	    }
	}
    }

    /**
     * Example: IMAP with SSL checked gives 993, and POP3 without SSL gives 110. The chosen text is
     * stored in the model as well.
     */
    private void setPopPort() {
	if (pop3.isSelected()) {
	    if (useSsl.isSelected()) {
		popPort.setText("995");
	    } else {
		popPort.setText("110");
	    }
	} else {
	    if (useSsl.isSelected()) {
		popPort.setText("993");
	    } else {
		popPort.setText("143");
	    }
	}
	pModel.setVolatileProperty("userMailPort", popPort.getText());
    }

    /**
     * The first attempt runs with repeat true and a 5000 ms timeout; the retry runs with repeat
     * false and 20000 ms, so the retry dialog can appear at most once.
     */
    private void checkMail(boolean repeat) {
	try {
	    String res = checkMailbox(true, (repeat ? 5000 : 20000));
	    String[] msg = new String[2];
	    msg[0] = Sp4mwarsWizard.getResourceString("mailOk");
	    msg[1] = res;
	    UIFactory.MessageBox(this, Sp4mwarsWizard.getResourceString("mailOk"), msg, JOptionPane.INFORMATION_MESSAGE);
	} catch (Exception e) {
	    // Only a first-attempt failure whose message contains "server/port unreachable" offers a
	    // retry; choosing button 0, the repeat button, retries once with the longer timeout.
	    if (repeat && e.getMessage() != null && e.getMessage().indexOf("server/port unreachable") != -1) {
		Object[] m = new Object[8];
		JLabel lab = new JLabel(Sp4mwarsWizard.getResourceString("mailError"));
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
		m[0] = lab;
		lab = new JLabel(Sp4mwarsWizard.getResourceString("serverNotRespond"));
		lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
		m[1] = new JLabel("");
		m[2] = lab;
		m[3] = new JLabel("");
		m[4] = new JLabel(e.getMessage());
		m[5] = new JLabel("");
		m[6] = new JLabel(Sp4mwarsWizard.getResourceString("repeatServer1"));
		m[7] = new JLabel(Sp4mwarsWizard.getResourceString("repeatServer2"));
		String[] buttons = { Sp4mwarsWizard.getResourceString("repeat"),
			Sp4mwarsWizard.getResourceString("abort") };

		int ret = JOptionPane.showOptionDialog(wizard, m, Sp4mwarsWizard.getResourceString("mailError"),
			JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, buttons,
			Sp4mwarsWizard.getResourceString("repeat"));
		if (ret == 0)
		    checkMail(false);
		return;
	    } else {
		Object[] msg = new Object[4];
		JLabel lab = new JLabel(Sp4mwarsWizard.getResourceString("mailError"));
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
		msg[0] = lab;
		msg[1] = new JLabel("");
		// usually we need only the last part, not the first part.
		// But to be sure we check if there is a '=' ...
		int col = -1;
		if (e.getMessage() != null)
		    col = e.getMessage().lastIndexOf('=');
		if (col != -1) {
		    String s = e.getMessage().substring(0, col).trim();
		    // strip leading ':'
		    if (s.startsWith(":"))
			s = s.substring(1).trim();
		    msg[2] = new JLabel(s);
		    s = e.getMessage().substring(col + 1).trim();
		    // strip leading ':'
		    if (s.startsWith(":"))
			s = s.substring(1).trim();
		    msg[3] = new JLabel(s);
		} else if (e.getMessage() != null) {
		    String s = e.getMessage().trim();
		    // strip leading ':'
		    if (s.startsWith(":"))
			s = s.substring(1).trim();
		    msg[2] = new JLabel(s);
		} else {
		    // With no message, the exception's toString is shown instead.
		    e.printStackTrace();
		    String s = e.toString().trim();
		    // strip leading ':'
		    if (s.startsWith(":"))
			s = s.substring(1).trim();
		    msg[2] = new JLabel(s);
		}
		UIFactory.AlertBox(this, Sp4mwarsWizard.getResourceString("mailError"), msg);
	    }
	}
    }

    /**
     * Returns null on success. With throwEx true, an IOException is rethrown wrapped in
     * IllegalArgumentException so checkMail's single catch sees it; with false, the message is
     * returned instead. Other runtime exceptions propagate either way, and the finally block
     * restores the cursor on every path.
     */
    protected String checkMailbox(boolean throwEx, int timeout) {
	String ret = null;
	Cursor oldcur = getCursor();
	try {
	    MailAccount ma = new MailAccount();
	    ma.setEmail((String) pModel.getVolatileProperty("userMailEmail"));
	    ma.setProto((String) pModel.getVolatileProperty("userMailProto"));
	    ma.setHost((String) pModel.getVolatileProperty("userMailHost"));
	    try {
		// A missing or non-numeric port is ignored and setPort is not called.
		ma.setPort(Integer.parseInt((String) pModel.getVolatileProperty("userMailPort")));
	    } catch (Exception ignore) {
	    }
	    ma.setUser((String) pModel.getVolatileProperty("userMailUser"));
	    ma.setPassword((String) pModel.getVolatileProperty("userMailPass"));
	    ma.setSsl((Boolean) pModel.getVolatileProperty("userMailSsl"));
	    ma.setSecuredAuth((Boolean) pModel.getVolatileProperty("userMailSecuredAuth"));
	    ma.setEnable(true);
	    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    if (wizard != null)
		wizard.checkMailbox(ma, timeout);
	    else
		mailUtil.getPopUidl(ma, timeout);
	} catch (IllegalArgumentException iae) {
	    if (throwEx)
		throw iae;
	    else {
		iae.printStackTrace();
		return iae.getMessage();
	    }
	} catch (IOException ioe) {
	    if (throwEx)
		throw new IllegalArgumentException(ioe);
	    else {
		ioe.printStackTrace();
		return ioe.getMessage();
	    }
	} finally {
	    setCursor(oldcur);
	}
	return ret;
    }

    /**
     * Defaults are set first, then flags override them. -h, -port, -u and -p consume the next
     * argument only if one exists, -ssl and -secured take none, and unknown arguments are ignored.
     * -ssl does not change the default port 110. A failure to set the look and feel is ignored.
     */
    public final static void main(String[] args) {
	try {
	    UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
	} catch (Exception e) {
	}
	PrefsModel model = new PrefsModel();
	model.setVolatileProperty("userMailPort", "110");
	model.setVolatileProperty("sWRegProto", "pop3");
	model.setVolatileProperty("userMailSsl", new Boolean(false));
	model.setVolatileProperty("userMailSecuredAuth", new Boolean(false));

	for (int i = 0; i < args.length; i++) {
	    if ("-h".equals(args[i]) && i < args.length - 1) {
		model.setVolatileProperty("userMailHost", args[++i]);
	    } else if ("-port".equals(args[i]) && i < args.length - 1) {
		model.setVolatileProperty("userMailPort", args[++i]);
	    } else if ("-u".equals(args[i]) && i < args.length - 1) {
		model.setVolatileProperty("userMailUser", args[++i]);
	    } else if ("-p".equals(args[i]) && i < args.length - 1) {
		model.setVolatileProperty("userMailPass", args[++i]);
	    } else if ("-ssl".equals(args[i])) {
		model.setVolatileProperty("userMailSsl", new Boolean(true));
	    } else if ("-secured".equals(args[i])) {
		model.setVolatileProperty("userMailSecuredAuth", new Boolean(true));
	    }
	}

	MailUtil mailUtil = new MailUtil();
	mailUtil.setDebug(true);
	PopPanel smtp = new PopPanel(mailUtil, model);
	JFrame frame = new JFrame();
	frame.setTitle("POP / IMAP");
	Dimension scsz = Toolkit.getDefaultToolkit().getScreenSize();
	frame.setSize(540, 250);
	Dimension sz = frame.getSize();
	// Centers the frame; on a 1920-pixel-wide screen the x position is 960 - 270 = 690.
	frame.setLocation(scsz.width / 2 - sz.width / 2, scsz.height / 2 - sz.height / 2);
	frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	frame.setContentPane(smtp);
	frame.setVisible(true);
    }
}
