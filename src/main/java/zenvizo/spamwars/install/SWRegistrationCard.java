/*
 * Builds and validates a wizard card that collects the registration mail account (address, host,
 * port, user, password twice, POP3 or IMAP) and can test it against the mail server. Each text
 * field writes through a ModelAdapter into the PrefsModel's volatile properties, and enableNext,
 * validated and checkMailbox read the same keys back, so the keys array is the shared contract
 * between layout and checks. enableNext reports the first problem in the status line, and its
 * result drives the Next button through the EnableNext adapter. validated then compares the
 * passwords and, outside debug mode, probes the mailbox with a 10000 ms timeout.
 */
package zenvizo.spamwars.install;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import zenvizo.install.AbstractWizard;
import zenvizo.install.ZenvizoInstall;
import zenvizo.install.ModelAdapter;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBTextField;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.EnableNext;
import zenvizo.ui.wizard.WizardCardEvent;
import zenvizo.util.MailAccount;

/** The card to set the mail account used for registration.
 */
class SWRegistrationCard extends SWCard  implements ActionListener {

	PropertyChangeListener enabler;
	PrefsModel             pModel;
	ZenvizoInstall          install;
	JRadioButton           pop3;
	JRadioButton           imap;
	// field widths; 0 means the entry is not a mandatory text field
	int[]                  size = { 20, 20, 5, 15, 10, 10, 0, 0 };
	/**
	 * Property keys in layout order, parallel to size; each also serves as the resource key for
	 * its row label. The first six become text fields, index 6 the protocol radio pair and the
	 * last the Check button, so createMainPanel and enableNext both depend on this order.
	 */
	String[]               keys = { "sWRegMail", "sWRegHost", "sWRegPort", "sWRegUser", "sWRegPass", "sWconfirmPass", "sWRegProto", "checkMail" };
	JButton                checkMail;
	JCheckBox              useWR;
	
	/**
	 * Builds the panel from the model's current values, then passes the wizard's Next button to an
	 * EnableNext adapter tied to this card.
	 */
	SWRegistrationCard(AbstractWizard wizard, PrefsModel pModel) {
		super(wizard, true);
		summaryTxt.setRows(2);
		this.pModel = pModel;
		install = (ZenvizoInstall)wizard.install;
		setSummaryTitle(Sp4mwarsWizard.getResourceString("title"));
		setSummaryText(Sp4mwarsWizard.getResourceString("summary-registration"));
		setStatus("");
		setStatusColor(Color.RED);

		setCenter(createMainPanel(pModel));
		addDataAdapter(new EnableNext(this, wizard.getNextBtn()));
	}

	public boolean hasHelp() { return true; }
	public boolean hasNext() { return enableNext(); }
	public boolean hasPrev() { return true; }
	public boolean isLast()  { return false; }
	public boolean enablePrev() { return true; }

	public boolean enableNext() {
		for(int i = 0; i < keys.length; i++) {
			// Width 0 marks the protocol and button entries, which have no text to check.
			if(size[i] == 0) continue;
			String s = (String)pModel.getVolatileProperty(keys[i]);
			if(s != null) s = s.trim();
			if(s == null || s.length() == 0) {
				setStatus(Sp4mwarsWizard.getResourceString(keys[i]) + " : " + Sp4mwarsWizard.getResourceString( "mandatory"));
				return false;
			}

			// check for @ and . for address
			if(i == 0) {
				if(s.indexOf ('@') == -1 || s.indexOf('.') == -1) {
					setStatus(Sp4mwarsWizard.getResourceString( "badEmailaddress"));
					return false;
				}
			}
		}
		
		// check password
		String pass1 = (String)pModel.getVolatileProperty("sWRegPass");
		String pass2 = (String)pModel.getVolatileProperty("sWconfirmPass");		
		// Compared untrimmed, so a trailing space in only one of the entries counts as a mismatch
		// even though the loop above trims.
		if(!pass1.equals(pass2)) {
			setStatus(Sp4mwarsWizard.getResourceString( "passNotMatch"));
		    return false;
		}
		
		// now successful
		setStatus("");
		return true;
	}

	/**
	 * Repeats the password check, reporting through an error dialog instead of the status line.
	 * Unless wizard.debug is set, it then tests the mailbox and shows the returned message.
	 * Returns false on either failure.
	 */
	public boolean validated() {
		String            s = null;
		String[]          mess = null;
		String            title = Sp4mwarsWizard.getResourceString("error");

		// check password
		String pass1 = (String)pModel.getVolatileProperty("sWRegPass");
		String pass2 = (String)pModel.getVolatileProperty("sWconfirmPass");
		
		if(!pass1.equals(pass2)) {
			displayError("Registration email Password", Sp4mwarsWizard.getResourceString("badPass"));
		    return false;
		}
		
		// check the mailbox is accessible
		if(!wizard.debug) {
			if((s = checkMailbox(false, 10000)) != null) {
				displayError("Registration email account", s);
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies the volatile properties into a new enabled MailAccount and hands it to
	 * wizard.checkMailbox; null means success. An IllegalArgumentException is rethrown when sendEx
	 * is true, otherwise its message is returned. NumberFormatException is a subclass, so an empty
	 * or non-numeric port is reported the same way. The finally block restores the previous cursor
	 * even on failure.
	 */
	private String checkMailbox(boolean sendEx, int timeout) {
		String ret = null;
		Cursor oldcur = this.getCursor();
		try {
			MailAccount ma = new MailAccount();
			ma.setEmail((String)pModel.getVolatileProperty("sWRegMail"));
			ma.setProto((String)pModel.getVolatileProperty("sWRegProto"));
			ma.setHost((String)pModel.getVolatileProperty("sWRegHost"));
			ma.setPort(Integer.parseInt((String)pModel.getVolatileProperty("sWRegPort")));
			ma.setMbox((String)pModel.getVolatileProperty("sWRegMbox"));
			ma.setUser((String)pModel.getVolatileProperty("sWRegUser"));
			ma.setPassword((String)pModel.getVolatileProperty("sWRegPass"));
			ma.setEnable(true);
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			wizard.checkMailbox(ma, timeout);
		}
		catch(IllegalArgumentException iae) {
			if(sendEx) throw iae;
			ret = iae.getMessage();
		}
		finally {
			this.setCursor(oldcur);
		}
		return(ret);
	}

	public void wizardCardChanged(WizardCardEvent evt) {
		
		// Reacts only to events whose old component is this card.
		if(!evt.getOldComponent().equals(this)) return;
		switch(evt.getType()) {

			// Acts as a toggle: a repeat of this event while the registration help is showing
			// hides it instead of showing it again.
			case 2:
				// if this help is already shown, hide it
				if("sp4mwars.help.registration".equals(((AbstractWizard)parent).currentHelp) 
					&& ((AbstractWizard)parent).helpFrame.isShowing()) {
					((AbstractWizard)parent).hideHelp();
					break;
				}
				((AbstractWizard)parent).showHelp("sp4mwars.help.registration");
				break;
				
			case 3:
				if(((AbstractWizard)parent).helpFrame.isShowing())
					((AbstractWizard)parent).hideHelp();
				break;
				
			case 4:
				if(((AbstractWizard)parent).helpFrame.isShowing())
					((AbstractWizard)parent).hideHelp();
				break;
		}
	}

	/**
	 * Switches an already visible help frame to the registration page. Then sets the checkbox from
	 * wizard.useWraptorReg, the flag that actionPerformed writes when the box is clicked, so box
	 * and flag stay in step.
	 */
	public void componentShown() {
		super.componentShown();
		if(! "sp4mwars.help.registration".equals(((AbstractWizard)parent).currentHelp) 
			&& ((AbstractWizard)parent).helpFrame.isShowing()) 
			((AbstractWizard)parent).showHelp("sp4mwars.help.registration");
	    if(wizard.debug)
		   System.err.println("card " + this.getClass().getName());	    
	    useWR.setSelected(wizard.useWraptorReg);
	}

	/**
	 * Lays out one row per key: a label from the resource key, then a control chosen by index.
	 * Each text field is registered in wizard.components under its key and mirrored into pModel by
	 * a ModelAdapter on its document, which is how enableNext sees typed text.
	 */
	JPanel createMainPanel(PrefsModel pModel) {
		JLabel               lab;
		JBGridLayoutPanel    p = new JBGridLayoutPanel();
		p.setFill(GridBagConstraints.NONE);
		p.setAnchor(GridBagConstraints.NORTHWEST);
		lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("registration"));
		lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
		p.add(lab,3,1);
		p.changeLine();
		p.addVerticalStrut();
		p.changeLine();
		for(int i = 0; i < keys.length; i++) {
			// Extra spacer before the final Check button row; a matching one follows the e-mail
			// row.
			if(i == keys.length-1) {
				p.addVerticalStrut();
				p.changeLine();
			}

			lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(keys[i]));
			p.addLabel(lab);

			if(i < keys.length-2) {
				JTextField fld;

				// Indices 4 and 5 are the password and its confirmation.
				if(i == 4 || i == 5) {  // password
					fld = UIFactory.CreatePasswordField((String)pModel.getVolatileProperty(keys[i]), size[i]);
				} else {
					// A width of 5 marks the port, which gets a numeric field limited to
					// -1..65535.
					if(size[i] == 5) { // integer
						fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, (String)pModel.getVolatileProperty(keys[i]), size[i]);
						((JBTextField)fld).setMin(-1);
						((JBTextField)fld).setMax(65535);
					} else {
						fld = UIFactory.CreateTextField((String)pModel.getVolatileProperty(keys[i]), size[i]);
					}
				}
				wizard.components.put(keys[i], fld);
				fld.getDocument().addDocumentListener(new ModelAdapter(keys[i], pModel));
				p.add(fld, 2, 1);

			} else if(i < keys.length-1) {
				// create  the radio buttons
				ButtonGroup grp = new ButtonGroup();
				// IMAP is preselected unless the model holds exactly "pop3", which includes the
				// case where no protocol is set.
				boolean b = "pop3".equals(pModel.getVolatileProperty("sWRegProto"));
				pop3 = UIFactory.CreateRadioButton("pop3", b);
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
			} else { // check mail
				checkMail = UIFactory.CreateButton(Sp4mwarsWizard.getResourceString("check"));
				checkMail.setName("check");
				checkMail.setActionCommand("check");
				checkMail.addActionListener(this);
				p.add(checkMail, 2, 1);
			}
			p.changeLine();
			if(i == 0) {
				p.addVerticalStrut();
				p.changeLine();
			}
		}
		p.addVerticalStrut();
		p.changeLine();
		lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("useWraptorReg"));
		p.addLabel(lab);
		// Created unchecked; componentShown applies the wizard's current setting.
		useWR = UIFactory.CreateCheckBox("", false);
		useWR.setActionCommand("useWraptorReg");
		useWR.addActionListener(this);
		p.add(useWR);
		p.changeLine();
		p.terminate();

		return p;
	}

	/**
	 * Dispatches on the action command. Any other command comes from a radio button and stores
	 * whichever of pop3 or imap is now selected into sWRegProto.
	 */
	public void actionPerformed(ActionEvent e) {
		if("check".equals(e.getActionCommand()))
			checkMail(true);
		else if("useWraptorReg".equals(e.getActionCommand())) {
			wizard.useWraptorReg = ((JCheckBox)e.getSource()).isSelected();
		} else if(pop3.isSelected())
			pModel.setVolatileProperty("sWRegProto", "pop3");
		else
			pModel.setVolatileProperty("sWRegProto", "imap");
	}
	
	/**
	 * repeat selects the timeout: 5000 ms on the first attempt, 20000 ms on the retry. Because the
	 * retry passes false, at most one retry dialog appears per click.
	 */
	private void checkMail(boolean repeat) {
		try {
			String res = checkMailbox(true, repeat ? 5000 : 20000);
			String[] msg = new String[2];
			msg[0] = Sp4mwarsWizard.getResourceString("mailOk");
			msg[1] = res;
			UIFactory.MessageBox(this, Sp4mwarsWizard.getResourceString("mailOk"), msg, JOptionPane.INFORMATION_MESSAGE);
		}
		catch(Exception ex) {
			// Only a message containing "server/port unreachable" offers Repeat/Abort. Repeat is
			// index 0, so choosing Abort or closing the dialog (-1) ends without retrying.
			if(repeat && ex.getMessage().indexOf("server/port unreachable") != -1) { // retry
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

				String[] buttons = { Sp4mwarsWizard.getResourceString("repeat"), Sp4mwarsWizard.getResourceString("abort") };
				int ret = JOptionPane.showOptionDialog(wizard, m,
					Sp4mwarsWizard.getResourceString("mailError"),
					  JOptionPane.DEFAULT_OPTION,
					  JOptionPane.WARNING_MESSAGE,
					  null, buttons, 
					  Sp4mwarsWizard.getResourceString("repeat"));
				if(ret == 0) checkMail(false);
				return;
			}
			
			// split the message at the last '='
			Object[]  msg = new Object[4];
			JLabel lab = new JLabel(Sp4mwarsWizard.getResourceString("mailError"));
			lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
			msg[0] = lab;
			msg[1] = new JLabel("");
			// Example: "Login failed = : bad password" splits at the last '=' into "Login failed"
			// and "bad password" on two lines, after a leading ':' on either half is dropped. With
			// no '=', the whole message fills one line.
			int col = ex.getMessage().lastIndexOf('=');
			if(col != -1) {
				String s = ex.getMessage().substring(0, col).trim();
				if(s.startsWith(":")) s = s.substring(1).trim();
				msg[2] = new JLabel(s);
				s = ex.getMessage().substring(col + 1).trim();
				if(s.startsWith(":")) s = s.substring(1).trim();
				msg[3] = new JLabel(s);
			}
			else {
				String s = ex.getMessage().trim();
				if(s.startsWith(":")) s = s.substring(1).trim();
				msg[2] = new JLabel(s);
			}
			UIFactory.AlertBox(this, Sp4mwarsWizard.getResourceString("mailError"), msg);
		}
	}
	
}
