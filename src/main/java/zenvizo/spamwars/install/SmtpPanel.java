/*
 * Builds a Swing grid form for an outgoing mail server's host, port, optional user and password,
 * and connection security, and tests those settings. Each text field writes its value back to a
 * PrefsModel volatile property through a document listener. createMainPanel lays out the rows
 * once, from each constructor. actionPerformed turns the credential fields on or off, rewrites the
 * port when a security option is chosen, and runs check. check calls checkSmtp, which reads the
 * values from the model rather than from the widgets and sends them to the wizard if there is one,
 * otherwise to the MailUtil. updateValues and enableAll push model values or an enabled state back
 * into the widgets, and main runs the panel on its own from command-line options.
 */
package zenvizo.spamwars.install;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import zenvizo.install.ModelAdapter;
import zenvizo.spamwars.MailUtil;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBTextField;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.MailAccount;

/**
 * Panel to edit and check the SMTP server settings.
 */
public class SmtpPanel extends JBGridLayoutPanel implements ActionListener {
	PrefsModel pModel ;
	SWCard card ;
	Sp4mwarsWizard wizard ;
	MailUtil mailUtil ;
	
	/**
	 * Field width in columns for the row at the same index of keys; the zeros sit on the checkbox
	 * row and the radio-button row, which never read a width.
	 */
	int[] size = new int[] {15,0,20,10,0} ;
	/**
	 * Property names in row order; each also selects that row's label text through
	 * getResourceString, except that key0 may replace the label of row 0.
	 */
	String[] keys = new String[] {
			"sWRemoteSmtp","smtpAuth","sWRemoteSmtpUser","sWRemoteSmtpPass","sWRemoteSmtpSecurity" } ;
	JCheckBox smtpAuth ;
	JRadioButton securityNone,securityTryTls,securityTls,securitySsl ;
	JLabel[] lauth = new JLabel[2] ;
	JLabel host,port,useAuth,useSecureCnx,checkLabel ;
	JTextField[] fauth = new JTextField[2] ;
	JTextField smtpHost, smtpPort, smtpUser ;
	/**
	 * When set, changes only the label resource of the host row, which still binds to
	 * "sWRemoteSmtp"; it also stops actionPerformed from calling card.enableNext.
	 */
	String key0 ;
	MailAccount mailAccount ;
	/**
	 * Passed unchanged to every checkSmtp call on the wizard or the MailUtil.
	 */
	int timeout = 20000 ;
	
	/**
	 * Filled from getTrace after a failed check and cleared at the start of each check; seeTrace
	 * displays it.
	 */
	String traceError ;
	boolean displayCheckButton ;
	
	JButton lock ;
	JLabel useSmtp ;
	JCheckBox useSmtpServer ;
	JButton check ;
	/**
	 * When true, the test passes mailAccount as the sender; when false, it passes "-" for both
	 * trailing arguments.
	 */
	boolean checkMailFrom  = true ;
	
	/**
	 * Standalone form used by main: there is no card or wizard, so checks go through mu, and the
	 * check button is shown.
	 */
	SmtpPanel(MailUtil mu,PrefsModel pModel) {
		super() ;
		this.mailUtil = mu ;
		this.pModel = pModel ;
		this.displayCheckButton = true ;
		createMainPanel(pModel)  ;
	}
	
	/**
	 * card may be null here; wizard is read from it only when it is present.
	 */
	SmtpPanel(SWCard card, PrefsModel pModel,boolean displayCheckButton) {
		super() ;
		this.card = card ;
		if ( card!=null ) wizard = card.wizard ;
		this.pModel = pModel ;
		this.displayCheckButton = displayCheckButton ;
		createMainPanel(pModel)  ;
	}
	
	/**
	 * card must be non-null, because card.wizard is read without a test; displayCheckButton keeps
	 * its default of false, so no check row is added.
	 */
	SmtpPanel(SWCard card, PrefsModel pModel,String key0) {
		super() ;
		this.card = card ;
		this.wizard = card.wizard ;
		this.pModel = pModel ;
		this.key0 = key0 ;
		createMainPanel(pModel) ;
	}
	
	/**
	 * Set a MailAccount.
	 * @param ma the MailAccount
	 */
	public void setMailAccount(MailAccount ma) {
		this.mailAccount = ma ;
	}
	
	/**
	 * Set a timeout.
	 * @param t the timeout
	 */
	public void setTimeout(int t) {
		this.timeout = t ;
	}
	
	/**
	 * Rows are added in order (an optional header row, one row per key, then the check row), and
	 * each changeLine ends a row.
	 */
	void createMainPanel(PrefsModel pModel) {
		setFill(GridBagConstraints.NONE) ;
		setAnchor(GridBagConstraints.NORTHWEST) ;
		
		// True only when there is a wizard, it is the personal edition, and the card is an
		// SWSmtpRemoteCard; the lock button is added hidden at the right, and the anchor is
		// restored afterwards.
		if ( !(wizard==null || !wizard.personalEdition || !(card instanceof SWSmtpRemoteCard)) ) {
			setAnchor(GridBagConstraints.NORTHEAST) ;
			ImageIcon image = new ImageIcon(SWUserCard.class.getResource("lock.png"));
			lock  = UIFactory.CreateHyperlinkButton(Sp4mwarsWizard.getResourceString("modify"),
				image);
			lock.setName("lock") ;
			lock.setActionCommand("lock") ;
			lock.addActionListener((SWSmtpRemoteCard)card) ;
			lock.setEnabled(true) ;
			lock.setVisible(false) ;
			lock.setToolTipText(Sp4mwarsWizard.getResourceString("unlock")) ;
			ToolTipManager.sharedInstance().registerComponent(lock);
			ToolTipManager.sharedInstance().setDismissDelay(10000);
			add(lock,2,1)  ;
			changeLine() ;
			
			setAnchor(GridBagConstraints.NORTHWEST) ;
		} else if ( !(wizard==null || wizard.personalEdition || !(card instanceof SWHostedModeCard)) ) {
			useSmtp =  UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("useSmtpSendServer")) ;
			addLabel(useSmtp) ;
			useSmtpServer = UIFactory.CreateCheckBox("", true) ;
			useSmtpServer.setActionCommand("useSmtpServer") ;
			useSmtpServer.addActionListener((SWHostedModeCard)card) ;
			add(useSmtpServer) ;
			changeLine() ;
			addVerticalStrut(10) ;
			changeLine() ;
		}
		
		for ( int i=0;i<keys.length;i++ ) {
			String l = keys[i] ;
			if ( i==0 && key0!=null ) l = key0 ;
			JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(l)) ;
			if ( i==0 ) {
				lab.setFont(new Font(getFont().getName() , Font.BOLD, getFont().getSize())) ;
				host = lab ;
			} else if ( i==2 || i==3 ) {
				lauth[i-2] = lab ;
				lab.setEnabled(false) ;
			} else if ( i==1 ) {
				useAuth = lab ;
			} else if ( i==4 ) {
				useSecureCnx = lab ;
			}
			addLabel(lab) ;
			if ( i==0 ) {
				JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
				JTextField fld = UIFactory.CreateTextField((String)pModel.getVolatileProperty(keys[i]),size[i]) ;
				// Registering under the property key lets the wizard find this component by name.
				if ( wizard!=null ) wizard.components.put(keys[i], fld) ;
				fld.getDocument().addDocumentListener(new ModelAdapter(keys[i],pModel));
				smtpHost = fld ;
				p1.add(fld) ;
				lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("sWRemoteSmtpPort")) ;
				port = lab ;
				p1.add(lab) ;
				// Row 0 packs host, port label and port into one flow panel so they share a line;
				// the port field accepts numbers from 0 to 65535.
				smtpPort = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD,
					(String)pModel.getVolatileProperty("sWRemoteSmtpPort"),5) ;
				((JBTextField)smtpPort).setMin(0) ;
				((JBTextField)smtpPort).setMax(65535) ;
				if ( wizard!=null ) wizard.components.put("sWRemoteSmtpPort", smtpPort) ;
				smtpPort.getDocument().addDocumentListener(new ModelAdapter("sWRemoteSmtpPort",pModel));
				p1.add(smtpPort) ;
				add(p1) ;
			} else if ( i==1 ) {
				smtpAuth = UIFactory.CreateCheckBox("", false) ;
				smtpAuth.setActionCommand("smtpAuth") ;
				smtpAuth.addActionListener(this) ;
				if ( wizard!=null ) wizard.components.put(keys[i], smtpAuth) ;
				add(smtpAuth) ;
			} else if ( i==3 ) {
				// The password field starts disabled, like the user field; only the smtpAuth
				// checkbox turns them on.
				JTextField fld = UIFactory.CreatePasswordField((String)pModel.getVolatileProperty(keys[i]),size[i]) ;
				if ( wizard!=null ) wizard.components.put(keys[i], fld) ;
				fld.getDocument().addDocumentListener(new ModelAdapter(keys[i],pModel));
				fld.setEnabled(false) ;
				fauth[1] = fld ;
				add(fld) ;
			} else if ( i==4 ) {
				ButtonGroup grp = new ButtonGroup() ;
				JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
				// The index of the stored value in MailUtil.SECURITY picks the preselected button;
				// no match leaves 0, which selects securityNone. The button order must follow the
				// SECURITY order, because actionPerformed writes SECURITY[0..3] for these buttons
				// in turn.
				int security = 0 ;
				try {
					String s = (String)pModel.getVolatileProperty("sWRemoteSmtpSecurity") ;
					for ( int ii=0;ii<MailUtil.SECURITY.length;ii++ ) {
						if ( MailUtil.SECURITY[ii].equals(s) ) {
							security = ii ;
							break ;
						}
					}
				} catch ( Exception e ) {}
				securityNone = UIFactory.CreateRadioButton(Sp4mwarsWizard.getResourceString("securityNone"), security==0) ;
				securityNone.setName("securityNone") ;
				securityNone.setActionCommand("securityNone") ;
				securityNone.addActionListener(this) ;
				grp.add(securityNone) ;
				p1.add(securityNone) ;
				securityTryTls = UIFactory.CreateRadioButton(Sp4mwarsWizard.getResourceString("securityTryTls"), security==1) ;
				securityTryTls.setName("securityTryTls") ;
				securityTryTls.setActionCommand("securityTryTls") ;
				securityTryTls.addActionListener(this) ;
				grp.add(securityTryTls) ;
				p1.add(securityTryTls) ;
				securityTls = UIFactory.CreateRadioButton(Sp4mwarsWizard.getResourceString("securityTls"), security==2) ;
				securityTls.setName("securityTls") ;
				securityTls.setActionCommand("securityTls") ;
				securityTls.addActionListener(this) ;
				grp.add(securityTls) ;
				p1.add(securityTls) ;
				securitySsl = UIFactory.CreateRadioButton(Sp4mwarsWizard.getResourceString("securitySsl"), security==3) ;
				securitySsl.setName("securitySsl") ;
				securitySsl.setActionCommand("securitySsl") ;
				securitySsl.addActionListener(this) ;
				grp.add(securitySsl) ;
				p1.add(securitySsl) ;
				add(p1) ;
			} else {
				JTextField fld = UIFactory.CreateTextField((String)pModel.getVolatileProperty(keys[i]),size[i]) ;
				if ( wizard!=null ) wizard.components.put(keys[i], fld) ;
				fld.getDocument().addDocumentListener(new ModelAdapter(keys[i],pModel));
				if ( i==2 ) {
					smtpUser = fld ;
					fauth[0] = fld ;
					fld.setEnabled(false) ;
				}
				add(fld) ;
			}
			changeLine() ;
		}
		checkLabel = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("checkSmtp")) ;
		if ( displayCheckButton ) addLabel(checkLabel) ;
		// The button is created even when hidden, so enableAll can still reach it and checkLabel.
		check = UIFactory.CreateButton(Sp4mwarsWizard.getResourceString("check")) ;
		check.setName("check") ;
		check.setActionCommand("check") ;
		check.addActionListener(this) ;
		if ( displayCheckButton ) {
			add(check) ;
			changeLine() ;
		}
		// Without the check row, a 50-pixel strut keeps the form's height.
		if ( !displayCheckButton ) {
			addVerticalStrut(50);
			changeLine() ;
		}
		terminate() ;
	}
	
	/**
	 * Implement ActionListener
	 * @param e an ActionEvent
	 */
	public void actionPerformed(ActionEvent e) {
		// Both credential labels and both fields follow the checkbox state.
		if ( "smtpAuth".equals(e.getActionCommand()) ) {
			for ( int i=0;i<2;i++ ) {
				lauth[i].setEnabled(smtpAuth.isSelected()) ;
				fauth[i].setEnabled(smtpAuth.isSelected()) ;
			}
			// Only the standard host label, with a card present, asks the card to re-evaluate its
			// Next button.
			if ( key0==null && card!=null ) card.enableNext() ;
		} else if ( "securityNone".equals(e.getActionCommand()) ) {
			// By the time the event arrives the clicked button is already selected, so setSmtpPort
			// picks the port for the new choice; choosing SSL, for example, stores "465" and
			// SECURITY[3].
			setSmtpPort() ;
			pModel.setVolatileProperty("sWRemoteSmtpSecurity", MailUtil.SECURITY[0]);
			pModel.setVolatileProperty("sWRemoteSmtpPort", smtpPort.getText());
		} else if ( "securityTryTls".equals(e.getActionCommand()) ) {
			setSmtpPort() ;
			pModel.setVolatileProperty("sWRemoteSmtpSecurity", MailUtil.SECURITY[1]);
			pModel.setVolatileProperty("sWRemoteSmtpPort", smtpPort.getText());
		} else if ( "securityTls".equals(e.getActionCommand()) ) {
			setSmtpPort() ;
			pModel.setVolatileProperty("sWRemoteSmtpSecurity", MailUtil.SECURITY[2]);
			pModel.setVolatileProperty("sWRemoteSmtpPort", smtpPort.getText());
		} else if ( "securitySsl".equals(e.getActionCommand()) ) {
			setSmtpPort() ;
			pModel.setVolatileProperty("sWRemoteSmtpSecurity", MailUtil.SECURITY[3]);
			pModel.setVolatileProperty("sWRemoteSmtpPort", smtpPort.getText());
		} else if ( "check".equals(e.getActionCommand()) ) {
			check(true) ;
		}
	}
	/**
	 * Check the SMTP and print the result.
	 * @param display display or not a popup
	 * @return true if it is ok
	 */
	public boolean check(boolean display) {
		// A null result means the test passed; any other value is the error text.
		String res = checkSmtp() ;
		String title ;
		Object[] msg ;
		String[] buttonsok = new String[] { Sp4mwarsWizard.getResourceString("ok") } ;
		String[] buttonsko = new String[] { Sp4mwarsWizard.getResourceString("ok"), 
				Sp4mwarsWizard.getResourceString("seeTrace") } ; 
		String[] buttons ;
		if ( res==null ) {
			// A success without display returns at once; a failure always opens the dialog,
			// whatever the value of display.
			if ( !display ) return true ;
			title = Sp4mwarsWizard.getResourceString("smtpOk") ;
			msg = new String[] { title } ;
			buttons =  buttonsok ;
		} else {
			buttons =  buttonsko ;
			title = Sp4mwarsWizard.getResourceString("smtpError") ;
			String cause = null ;
			String text = null ;
			// split the message at the first colon, unless that colon belongs to "http:"
			if ( res.indexOf(':')!=-1 && res.indexOf("http:")!=res.indexOf(':')-4 ) {
				cause = res.substring(res.indexOf(':')+1).trim() ;
				res = res.substring(0,res.indexOf(':')) ;
				if ( cause.toLowerCase().indexOf("authentication")!=-1 ||
					res.toLowerCase().indexOf("authentication")!=-1 ) {
					text = Sp4mwarsWizard.getResourceString("authError") ;
				}
				// Slots are title, blank, the optional authentication notice plus a blank, the
				// result, the cause, and a final blank, so 5 or 7 with a cause and 4 or 6 without
				// one.
				msg = new Object[text!=null ? 7 : 5] ;
			} else if ( res.indexOf('\n')!=-1 ) {
				cause = res.substring(res.indexOf('\n')+1).trim() ;
				res = res.substring(0,res.indexOf('\n')) ;
				if ( cause.toLowerCase().indexOf("authentication")!=-1 ||
					res.toLowerCase().indexOf("authentication")!=-1 ) {
					text = Sp4mwarsWizard.getResourceString("authError") ;
				}
				msg = new Object[text!=null ? 7 : 5] ;
			} else {
				if ( res.toLowerCase().indexOf("authentication")!=-1 ) {
					text = Sp4mwarsWizard.getResourceString("authError") ;
				}
				msg = new Object[text!=null ? 6 : 4] ;
			}
			JLabel lab = new JLabel(title) ;
			lab.setFont(new Font(lab.getFont().getName() , Font.BOLD, lab.getFont().getSize())) ;
			int idx = 0 ;
			msg[idx++] = lab ;
			msg[idx++] = new JLabel(" ") ;
			if ( text!=null ) {
				lab = new JLabel(text) ;
				lab.setFont(new Font(lab.getFont().getName() , Font.BOLD, lab.getFont().getSize())) ;
				msg[idx++] = lab ;
				msg[idx++] = new JLabel(" ") ;
			}			
			msg[idx++] = new JLabel(res) ;
			if ( cause!=null ) {
				msg[idx++] = new JLabel(cause) ;
			}
			msg[idx++] = new JLabel(" ") ;
		}
		
		int ret = JOptionPane.showOptionDialog(wizard,msg,title, 
			JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE, null,
			buttons,Sp4mwarsWizard.getResourceString("ok")) ;
		// Index 1 exists only in the error button set ("seeTrace"); on success the only results
		// are 0 or a closed dialog.
		if ( ret==1 ) {
			// The wizard shows its own trace; without one, the local viewer shows traceError.
			if ( wizard!=null ) wizard.seeTrace() ;
			else seeTrace() ;
		}
		return (res==null) ;
	}
	
	/**
	 * Opens a read-only monospaced view of traceError in an 800×600 window centred on the screen
	 * (on 1920×1080 it sits at 560,240) that is disposed when closed.
	 */
	private void seeTrace() {
		JTextArea txt = UIFactory.CreateTextZoneArea(traceError, 40 ,10);
		txt.setBackground(Color.WHITE);
		txt.setFont(new Font("Monospaced",Font.PLAIN, 12));
		txt.setEditable(false);
		txt.setMargin(new Insets(10,10,10,10));    
		JScrollPane jsp = new JScrollPane(txt);
		JFrame frame = new JFrame() ;
		frame.setTitle(Sp4mwarsWizard.getResourceString("mailError")) ;
		Dimension scsz = Toolkit.getDefaultToolkit().getScreenSize();
		frame.setSize(800,600) ;
		Dimension sz = frame.getSize();
		frame.setLocation(scsz.width/2 - sz.width/2,
				scsz.height/2 - sz.height/2);    
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setContentPane(jsp) ;
		frame.setVisible(true) ;		
	}
	/**
	 * SSL gives 465, TLS gives 587, and both "none" and "try TLS" give 25.
	 */
	private void setSmtpPort() {
		if ( securitySsl.isSelected() ) {
			smtpPort.setText("465") ;
		} else if ( securityTls.isSelected() ) {
			smtpPort.setText("587") ;
		} else {
			smtpPort.setText("25") ;
		}		
	}
	
	/**
	 * Check if SMTP parameters are ok.
	 * @return null if ok or an error message.
	 */
	String checkSmtp() {return checkSmtp(true);}
	
	/**
	 * Check if SMTP parameters are ok.
	 * @param useSmtpAuthButton use SMTP is authenticated button
	 * @return null if ok or an error message.
	 */
	String checkSmtp(boolean useSmtpAuthButton) {
		// Holds the default cursor, not the current one, so the finally block always resets to the
		// default.
		Cursor oldcur = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) ;
		traceError = null ;
		try {
			String host = (String)pModel.getVolatileProperty("sWRemoteSmtp") ;
			String user = (String)pModel.getVolatileProperty("sWRemoteSmtpUser") ;
			String pass = (String)pModel.getVolatileProperty("sWRemoteSmtpPass") ;
			// An empty port means 25; a non-numeric one makes parseInt throw
			// NumberFormatException, which extends IllegalArgumentException, so its message comes
			// back as the error.
			String portString = (String)pModel.getVolatileProperty("sWRemoteSmtpPort") ;
			int port = 25 ;
			if ( portString.length()>0 ) {
				port = Integer.parseInt(portString) ;
            }
			String smtpSecurity = (String)pModel.getVolatileProperty("sWRemoteSmtpSecurity") ;
			int security = 0 ;
			// A stored value not found in SECURITY tests with index 0.
			for ( int ii=0;ii<MailUtil.SECURITY.length;ii++ ) {
				if ( MailUtil.SECURITY[ii].equals(smtpSecurity) ) {
					security = ii ;
					break ;
				}
			}
			// With the checkbox off, the test runs without credentials even if the model holds
			// them; passing false always uses the stored ones.
			if ( useSmtpAuthButton && !smtpAuth.isSelected() ) {
				user = null ;
				pass = null ;
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// A test that returns normally means success; failures reach the caller only as an
			// IllegalArgumentException from these calls.
			if ( checkMailFrom ) {
				if ( wizard!=null ) wizard.checkSmtp(host,user,pass,port,timeout,security,mailAccount,null) ;
				else if ( mailUtil!=null ) mailUtil.checkSmtp(host,user,pass,port,timeout,security,mailAccount,null) ;
				return null ;
			} else {
				if ( wizard!=null ) wizard.checkSmtp(host,user,pass,port,timeout,security,"-","-") ;
				else if ( mailUtil!=null ) mailUtil.checkSmtp(host,user,pass,port,timeout,security,"-","-") ;
				return null ;			
			}
		} catch ( IllegalArgumentException iae ) {
			// The trace comes from whichever checker ran the test.
			if ( wizard!=null ) traceError = wizard.getTrace() ;
			else if ( mailUtil!=null ) traceError = mailUtil.getTrace() ;
			return iae.getMessage();
		} finally {
			// Restores the cursor on every exit, including exceptions not caught here.
			setCursor(oldcur);
		}
	}
	
	/**
	 * Opens the panel in its own window for manual tests: -h host, -port, -u user (also turns on
	 * auth), -p password, -s security, -from sender address, -t timeout. Any option given as the
	 * last argument, with no value, is skipped, as are unknown options.
	 */
	public static final void main(String[] args) {
		try {
			UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");			
		} catch ( Exception e ) {
		}
		PrefsModel model =new PrefsModel() ;
		model.setVolatileProperty("sWRemoteSmtpPort", "25");
		MailAccount ma = null ;
		int timeout=10000 ;
		boolean auth = false ;
		for ( int i=0;i<args.length;i++ ) {
			if ( "-h".equals(args[i]) && i<args.length-1 ) {
				i++ ;
				model.setVolatileProperty("sWRemoteSmtp", args[i]) ;
			} else if ( "-port".equals(args[i]) && i<args.length-1 ) {
				i++ ;
				model.setVolatileProperty("sWRemoteSmtpPort", args[i]) ;
			} else if ( "-u".equals(args[i]) && i<args.length-1 ) {
				auth = true ;
				i++ ;
				model.setVolatileProperty("sWRemoteSmtpUser", args[i]) ;
			} else if ( "-p".equals(args[i]) && i<args.length-1 ) {
				i++ ;
				model.setVolatileProperty("sWRemoteSmtpPass", args[i]) ;
			} else if ( "-s".equals(args[i]) && i<args.length-1 ) {
				i++ ;
				model.setVolatileProperty("sWRemoteSmtpSecurity", args[i]) ;
			} else if ( "-from".equals(args[i]) && i<args.length-1 ) {
				ma = new MailAccount() ;
				i++ ;
				ma.setEmail(args[i]) ;
			} else if ( "-t".equals(args[i]) && i<args.length-1 ) {
				i++ ;
				timeout = Integer.parseInt(args[i]) ;
			} 
		}
		MailUtil mailUtil = new MailUtil() ;
		mailUtil.setDebug(true) ;
		SmtpPanel smtp = new SmtpPanel(mailUtil,model) ;
		// setSelected fires no ActionEvent, so the enabling that actionPerformed does for smtpAuth
		// is repeated here by hand.
		if ( auth ) {
			smtp.smtpAuth.setSelected(true) ;
			for ( int i=0;i<2;i++ ) {
				smtp.lauth[i].setEnabled(smtp.smtpAuth.isSelected()) ;
				smtp.fauth[i].setEnabled(smtp.smtpAuth.isSelected()) ;
			}
		}
		smtp.setMailAccount(ma) ;
		smtp.setTimeout(timeout) ;
		JFrame frame = new JFrame() ;
		frame.setTitle("SMTP") ;
		Dimension scsz = Toolkit.getDefaultToolkit().getScreenSize();
		frame.setSize(540,200) ;
		Dimension sz = frame.getSize();
		frame.setLocation(scsz.width/2 - sz.width/2,
				scsz.height/2 - sz.height/2);    
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setContentPane(smtp) ;
		frame.setVisible(true) ;
	}
	/**
	 * Copies the model values into the widgets; the auth checkbox is selected when the user name
	 * is non-empty. Any exception, such as a null value, is printed and stops the remaining
	 * updates.
	 */
	void updateValues() {
		try {
			String s = (String)pModel.getVolatileProperty("sWRemoteSmtp") ;
			smtpHost.setText(s);
			s = (String)pModel.getVolatileProperty("sWRemoteSmtpPort") ;
			smtpPort.setText(s);
			s = (String)pModel.getVolatileProperty("sWRemoteSmtpUser") ;
			smtpUser.setText(s);
			smtpAuth.setSelected(s.length()>0) ;
			s = (String)pModel.getVolatileProperty("sWRemoteSmtpPass") ;
			fauth[1].setText(s);
			s = (String)pModel.getVolatileProperty("sWRemoteSmtpSecurity") ;
			int security = 0 ;
			try {
				for ( int ii=0;ii<MailUtil.SECURITY.length;ii++ ) {
					if ( MailUtil.SECURITY[ii].equals(s) ) {
						security = ii ;
						break ;
					}
				}
			} catch ( Exception e ) {}
			// An unmatched security value selects securityNone.
			if ( security==0 ) {
				securityNone.setSelected(true) ;
			} else if ( security==1 ) {
				securityTryTls.setSelected(true) ;
			} else if ( security==2 ) {
				securityTls.setSelected(true) ;
			} else if ( security==3 ) {
				securitySsl.setSelected(true) ;
			}
			
		} catch ( Exception e ) {
			e.printStackTrace() ;
		}
	}
	/**
	 * Sets the enabled state of every field, label and radio button together; when auth is off,
	 * both credential rows end disabled whatever b is.
	 */
	void enableAll(boolean b) {
		smtpHost.setEnabled(b) ;
		smtpUser.setEnabled(b) ;
		smtpPort.setEnabled(b) ;
		securityNone.setEnabled(b) ;
		securitySsl.setEnabled(b) ;
		securityTryTls.setEnabled(b) ;
		securityTls.setEnabled(b) ;
		host.setEnabled(b) ;
		port.setEnabled(b) ;
		useAuth.setEnabled(b) ;
		useSecureCnx.setEnabled(b) ;
		smtpAuth.setEnabled(b) ;
		lauth[0].setEnabled(b) ;
		fauth[0].setEnabled(b) ;
		if ( smtpAuth.isSelected() ) {
			lauth[1].setEnabled(true) ;
			fauth[1].setEnabled(true) ;
		} else {
			lauth[0].setEnabled(false) ;
			fauth[0].setEnabled(false) ;
			lauth[1].setEnabled(false) ;
			fauth[1].setEnabled(false) ;
		}
		// An open lock shows while editing is enabled and a closed one otherwise; lock exists only
		// for the personal-edition remote card.
		ImageIcon image = new ImageIcon(SWUserCard.class.getResource(b ? "lock_open.png" : "lock.png"));
		if ( lock!=null ) lock.setIcon(image) ;
		if ( check!=null ) {
			checkLabel.setEnabled(b) ;
			check.setEnabled(b) ;
		}
	}
}
