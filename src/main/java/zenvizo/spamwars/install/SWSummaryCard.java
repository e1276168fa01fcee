/*
 * Builds the final installer wizard card, which turns the chosen settings into a summary the user
 * can read, save or print. Each time the card is shown, updateCenter rebuilds the list, attr and
 * preferences collections from the PrefsModel while laying out a label grid. addHeader, addValue
 * and addMasked append to list and attr in step, so both always have the same length. saveInFile
 * writes list line by line, and print paints it in fixed-size pages, using attr to pick bold
 * lines. In the personal edition the grid rows are skipped, and a port panel, an HTML mail-client
 * help text and a help-link button are shown instead.
 */
package zenvizo.spamwars.install;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import zenvizo.install.AbstractWizard;
import zenvizo.install.ZenvizoInstall;
import zenvizo.ui.ArrayListTableModel;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.EnableNext;
import zenvizo.ui.wizard.WizardCard;
import zenvizo.ui.wizard.WizardCardEvent;
import zenvizo.util.HexaBytes;

/**
 * Installation summary card
 */
class SWSummaryCard extends WizardCard implements ActionListener,Printable {
	/**
	 * Source of every displayed value; updateCenter also writes database defaults back into it.
	 */
	PrefsModel model;
	JRadioButton accept;
	Sp4mwarsWizard wizard;
	ArrayListTableModel tableModel;
	/**
	 * Report lines in display order, shared by saveInFile and print; always the same length as
	 * attr.
	 */
	ArrayList<String> list = new ArrayList<String>();
	/**
	 * Per-line style for list at the same index: "bold" for header lines, "" otherwise.
	 */
	ArrayList<String> attr = new ArrayList<String>();
	/**
	 * Written after every report line, so saved files use CRLF endings on any platform.
	 */
	String nl = "\r\n";
	/**
	 * Key to value for each summarised entry; for masked entries it keeps the real value, not the
	 * asterisks.
	 */
	HashMap<String,String> preferences = new HashMap<String,String>();
	/**
	 * Set only after the user approves a file in the save dialog.
	 */
	boolean paramSaved;
	/**
	 * Value labels of the personal-edition port rows, indexed like SWPortsPanel.keys, so the
	 * advanced dialog can update each row in place.
	 */
	JLabel[] evalLab =new JLabel[3]; 
	JButton sampleBtn;

	
    /**
     * Installs a starter center panel with save and print buttons; updateCenter replaces it each
     * time the card is shown.
     */
    SWSummaryCard(AbstractWizard wizard, PrefsModel pModel) {
		super(wizard);
		this.wizard=(Sp4mwarsWizard)wizard;
		model = pModel;
		setSummaryTitle(Sp4mwarsWizard.getResourceString("summary.title"));
		setSummaryText(Sp4mwarsWizard.getResourceString("summary-summary"));
		setCenter(createMainPanel(pModel));
		addDataAdapter ( new EnableNext (this,wizard.getNextBtn()));
	}

	// WizardCard implementation

    public boolean hasHelp () { return true; } // Has help button
    public boolean hasNext () { return false; } // Has next button
    public boolean hasPrev () { return true; } // has previous button
    public boolean isLast  () { return true; } // is last card
    public boolean enablePrev () { return true; }
    public boolean enableNext () { return false; }
    public boolean validateCard() { return true; }

	/**
	 * Relabels wizard button 4 as the launch action and rebuilds the summary, so it reflects any
	 * settings changed on earlier cards.
	 */
	public void componentShown() {
	    super.componentShown();
	    wizard.setCurrentScreen ("summary");
		JButton button = wizard.getButton ( 4 );
	  	button.setText(Sp4mwarsWizard.getResourceString("launchInstall"));
	  	updateCenter();
	  	// Runs after updateCenter so the debug report in the working directory contains the
	  	// freshly built lines.
	  	if ( wizard.debug ) saveInFile( new File( "sw-summary-report.txt" ) );

		// Show proper help topic
		if ( wizard.personalEdition &&
		     !"sp4mwars.help.personal".equals( ((AbstractWizard) parent).currentHelp ) &&
		     ((AbstractWizard) parent).helpFrame.isShowing() ) ((AbstractWizard) parent).showHelp ("sp4mwars.help.personal");
		if ( wizard.debug ) System.err.println( "card " + this.getClass().getName() );
	}


    /**
     * Restores the normal label of button 4 that componentShown replaced.
     */
    public void componentHidden() {
	    super.componentHidden();
		wizard.getButton ( 4 ).setText (wizard.getButtonLabel(4));	}


    /**
     * Invoked when the state of the wizard card changes.
     * @param evt The <code>WizardCardEvent</code> object
     */
    public void wizardCardChanged ( WizardCardEvent evt ) {
            // To avoid unwanted events comming from children cards
            if ( ! evt.getOldComponent().equals(this) ) return;
            // Card type has changed
            switch ( evt.getType() ) {
		        // In the personal edition event type 2 toggles the personal help topic: it is
		        // hidden if it is already showing, otherwise shown; in other editions help is just
		        // hidden.
		        case 2:
		            if ( wizard.personalEdition ) {
		            	if ( "sp4mwars.help.personal".equals( ((AbstractWizard) parent).currentHelp ) &&
		            	     ((AbstractWizard) parent).helpFrame.isShowing() ) ((AbstractWizard) parent).hideHelp();
		            	else {
                            ((AbstractWizard) parent).showHelp ( "sp4mwars.help.personal" );
		            	}
		            	
		            }  else  ((AbstractWizard) parent).hideHelp();
			    	break;
			    case 3:
			    	((AbstractWizard) parent).hideHelp();
			    	break;
			    case 4:
			    	((AbstractWizard) parent).hideHelp();
			    	break;
	        }
    }
	
    /**
     * Only the constructor uses this panel; updateCenter later replaces it with a layout that has
     * a print button but no save button.
     */
    JPanel createMainPanel(PrefsModel pModel) {
    	JPanel jp = new JPanel();
    	BorderLayout bl = new BorderLayout();
    	jp.setLayout(bl);
    	
    	JBGridLayoutPanel p = new JBGridLayoutPanel();
		p.setFill ( GridBagConstraints.HORIZONTAL );
		p.setAnchor ( GridBagConstraints.NORTHWEST );

		JButton btn = UIFactory.CreateButton ( Sp4mwarsWizard.getResourceString( "save" ) );
		btn.setName("save");btn.setActionCommand("save");btn.addActionListener(this);p.add(btn);
		btn = UIFactory.CreateButton ( Sp4mwarsWizard.getResourceString( "print" ) );
		btn.setName("print");btn.setActionCommand("print");btn.addActionListener(this);p.add(btn);

		p.addHorizontalStrut();
		p.changeLine();
		p.terminate();
		jp.add(p,BorderLayout.NORTH);
    	
		// Empty grid placed in the center until updateCenter supplies the real content.
		p = new JBGridLayoutPanel();
		p.setFill ( GridBagConstraints.HORIZONTAL );
		p.setAnchor ( GridBagConstraints.NORTHWEST );
		
		jp.add(p,BorderLayout.CENTER);
		
		return jp;
    }

    
    /**
     * Fresh collections on every call, so showing the card again does not duplicate report lines
     * or keep stale values.
     */
    void updateCenter(){
		list = new ArrayList<String>();
		attr = new ArrayList<String>();
		preferences = new HashMap<String,String>();
    	JPanel jp = new JPanel();
    	BorderLayout bl = new BorderLayout();
    	jp.setLayout(bl);
    	
    	//print button 
    	JBGridLayoutPanel p = new JBGridLayoutPanel();
		p.setFill ( GridBagConstraints.NONE );
		p.setAnchor ( GridBagConstraints.EAST );
		p.addHorizontalStrut();
		// A new print button is created and stored on the wizard on every rebuild.
		wizard.printBt = UIFactory.CreateButton ( Sp4mwarsWizard.getResourceString( "print" ) );
		wizard.printBt.setName("print");wizard.printBt.setActionCommand("print");wizard.printBt.addActionListener(this);p.add(wizard.printBt);
		p.changeLine();
		p.terminate();
		jp.add(p,BorderLayout.NORTH);
    	
		JPanel container=new JPanel(new BorderLayout());
		p = new JBGridLayoutPanel();
		p.setInsets ( new Insets ( 2, 2, 2, 5 ) );
		p.setFill ( GridBagConstraints.HORIZONTAL );
		p.setAnchor ( GridBagConstraints.NORTHWEST );
		// Personal edition: port rows are added by hand here, because addHeader and addValue add
		// no grid rows in this edition but still record the report lines.
		if (wizard.personalEdition){
			//Server port
			addHeader(p,"server");
			for (int i=0;i<SWPortsPanel.keys.length;i++){
				p.addHorizontalStrut(10);
				p.add(UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(SWPortsPanel.keys[i])));
				// The label is kept in evalLab so the advanced port dialog can refresh the shown
				// value.
				evalLab[i]=UIFactory.CreateLabel(model.getVolatileProperty(SWPortsPanel.keys[i]).toString());
				p.add(evalLab[i]);
				p.changeLine();
			}
			JButton advanced = UIFactory.CreateButton ( Sp4mwarsWizard.getResourceString( "advanced" ) );
			advanced.setName("advanced");advanced.setActionCommand("advanced");advanced.addActionListener(this);p.add(advanced);
			p.changeLine();
			p.addVerticalStrut(15);
			p.changeLine();
			p.terminate();
			container.add(p,BorderLayout.NORTH);
			
			//Help client mail
			String text = Sp4mwarsWizard.getResourceString("personalText");
			String client="Outlook, Thunderbird...";
			// The detected client name is used in bold unless it is null or contains "unknown"; on
			// any exception the generic default stays.
			try{if ( wizard.mailClient!= null && wizard.mailClient.indexOf("unknown")==-1) client= "<b>"+wizard.mailClient+"</b>";}catch(Exception e2){}
			// Fills the placeholders of the resource text; POP and SMTP hosts are always
			// localhost, and the ports come from the model.
			text=text.replaceAll("%mailclient",client);
			text=text.replaceAll("%poph","localhost");
			text=text.replaceAll("%popp",model.getVolatileProperty("sWPopPort").toString());
			text=text.replaceAll("%smtph","localhost");
			text=text.replaceAll("%smtpp",model.getVolatileProperty("sWSmtpPort").toString());
			JTextPane tp = new JTextPane();
			tp.setMargin ( new Insets ( 0, 0, 0, 0 ) );
			tp.setContentType("text/html");
			tp.setText("<html><body bgcolor=#ece9d8><font face=\"Verdana,Geneva\" size=3>"+ text +"</font></body></html>");
			container.add(tp,BorderLayout.CENTER);
			ImageIcon image = new ImageIcon (SWUserCard.class.getResource("info-32.png"));
			sampleBtn = UIFactory.CreateHyperlinkButton( Sp4mwarsWizard.getResourceString("modifyMailClientParam"), image);
			sampleBtn.setName ( "example" );
			sampleBtn.setActionCommand ( "example" );
			sampleBtn.addActionListener(this);
			sampleBtn.setEnabled(true);
            JPanel pp1 = new JPanel (new FlowLayout(FlowLayout.LEFT) );
            JPanel pp2 = new JPanel(new GridLayout ( 1, 0, 5, 5 ));
            pp2.add(sampleBtn);
			pp1.add(pp2);
			container.add(pp1,BorderLayout.SOUTH);
		}
		
		//mode : host or remote
		String s;
		
		// The hosting mode header holds either the host or the remote text, depending on the radio
		// button on the hosted-mode card.
		if (wizard.hostedModeCard.hostMode.isSelected())
			s =Sp4mwarsWizard.getResourceString("hostMode");
		else
			s =Sp4mwarsWizard.getResourceString("remoteMode");
		addHeader(p,"hosting",s);
		if (wizard.hostedModeCard.hostMode.isSelected()){
			if (wizard.hostedCard.hostedProxy.isSelected()){
				addHeader(p,"proxyMode");
				addValue(p,"sWProxySmtpDomain");
				addValue(p,"sWProxySmtpHost");
				addValue(p,"sWProxySmtpPort");
				s =wizard.proxyCard.ldapMode.isSelected()?"yes":"no";
				addValue(p,"sWLdapMode",Sp4mwarsWizard.getResourceString(s));
				if (wizard.proxyCard.ldapMode.isSelected()){
					addValue(p,"sWLdapHost");
					addValue(p,"sWLdapPort");
					addValue(p,"sWLdapPrincipal");
				}
				// Registration address is built as sWRegName, "@" and the proxy domain; the
				// standalone branch uses sWDomain instead.
				s= model.getVolatileProperty("sWRegName").toString()+"@"+model.getVolatileProperty("sWProxySmtpDomain").toString();
			}
			else{
				addHeader(p,"standaloneMode");
				addValue(p,"sWDomain");
				addValue(p,"sWPopPort");
				addValue(p,"sWSmtpPort");
				addValue(p,"sWSmtpRelay");
				addValue(p,"sWSmtpRelayOther");
				addValue(p,"sWMaxMessageSize");
				s= model.getVolatileProperty("sWRegName").toString()+"@"+model.getVolatileProperty("sWDomain").toString();
			}
			addHeader(p,"sWRegName",s);
			addHeader(p,"server");
			// In proxy mode the SMTP server settings go under the server header, because only the
			// standalone branch lists them earlier.
			if (wizard.hostedCard.hostedProxy.isSelected()){
				addValue(p,"sWSmtpPort");
				addValue(p,"sWSmtpRelay");
				addValue(p,"sWSmtpRelayOther");
				addValue(p,"sWMaxMessageSize");
			}
			addValue(p,"jakartaHttpPort");
			s= model.getVolatileProperty("httpRegistrationUrl").toString();
			// The registration URL is listed only when it is non-empty.
			if (s.length()>0) addValue(p,"httpRegistrationUrl");
			boolean useSmtpServer=true;
			// True only when sWUseDnxSmtp equals "false" (a null value gives false); if the cast
			// or the access throws, it stays true.
			try{ useSmtpServer=("false".equals((((ZenvizoInstall)wizard.install).sWUseDnxSmtp)));}catch(Exception e2){}
			addHeader(p,"useSmtpSendServer",Sp4mwarsWizard.getResourceString(useSmtpServer ?"yes":"no"));
			if (useSmtpServer){
				// Label comes from the sWReliefSmtp resource, but the value shown is sWRemoteSmtp.
				addValue(p,"sWReliefSmtp",model.getVolatileProperty("sWRemoteSmtp").toString());
				addValue(p,"sWRemoteSmtpPort");
				addValue(p,"sWRemoteSmtpUser");
				// The password appears as asterisks in the grid and in the saved or printed
				// report.
				addMasked(p,"sWRemoteSmtpPass");
				addValue(p,"sWRemoteSmtpSecurity");
			}
		}
		else {
			addHeader(p,"sWRemoteSmtp",model.getVolatileProperty("sWRemoteSmtp").toString());
			addValue(p,"sWRemoteSmtpPort");
			addValue(p,"sWRemoteSmtpUser");
			addMasked(p,"sWRemoteSmtpPass");
			addValue(p,"sWRemoteSmtpSecurity");
			if (wizard.remoteCard.proxyMail.isSelected()){
				addHeader(p,"proxyMail");
				addValue(p,"sWProxySmtpDomain");
				addValue(p,"sWProxySmtpHost");
				addValue(p,"sWProxySmtpPort");
				s =wizard.proxyCard.ldapMode.isSelected()?"yes":"no";
				addValue(p,"sWLdapMode",Sp4mwarsWizard.getResourceString(s));
				if (wizard.proxyCard.ldapMode.isSelected()){
					addValue(p,"sWLdapHost");
					addValue(p,"sWLdapPort");
					addValue(p,"sWLdapPrincipal");
				}
			}
			else addHeader(p,"localMail");
			addHeader(p,"server");
			addValue(p,"sWPopPort");
			addValue(p,"sWSmtpPort");
			addValue(p,"sWSmtpRelay");
			addValue(p,"jakartaHttpPort");
			if (!wizard.personalEdition){
				addHeader(p,"registration");
				addValue(p,"sWRegMail");
				addValue(p,"sWRegHost");
				// The registration port is omitted when the model holds the string "-1".
				if (!"-1".equals(model.getVolatileProperty("sWRegPort"))) addValue(p,"sWRegPort");
				addValue(p,"sWRegUser");
				addValue(p,"sWRegProto");
			}
		}
		// Virus-scanner settings are listed only outside the personal edition; host and port
		// appear only when that mode is selected.
		if (!wizard.personalEdition){
			s =wizard.propertiesCard.clamdMode.isSelected()?"yes":"no";
			addHeader(p,"sWClamd",Sp4mwarsWizard.getResourceString(s));
			if (wizard.propertiesCard.clamdMode.isSelected()){
				addValue(p,"sWClamdHost");
				addValue(p,"sWClamdPort");
			}
		}

		// jdbc param
		if ("org.hsqldb.jdbcDriver".equals(model.getVolatileProperty("sWJdbcDriver"))){
			model.setVolatileProperty("sWJdbcHost","localhost");
			String jdbcport= model.getVolatileProperty("jdbcPort").toString();
			model.setVolatileProperty("sWJdbcPort",jdbcport);
			model.setVolatileProperty("sWJdbcBase","sp4mwars");
			model.setVolatileProperty("sWJdbcUser","sa");
			model.setVolatileProperty("sWJdbcPass","");
			model.setVolatileProperty("sWJdbcUrl","jdbc:hsqldb:hsql://localhost:"+jdbcport+"/sp4mwars");
		}
		addHeader(p,"jdbcParam");
		// The database password is set above but is not part of this list, so it never reaches the
		// summary or the report.
		String[] jdbc = {"sWJdbcDriver","sWJdbcUrl","sWJdbcHost","sWJdbcPort","sWJdbcBase","sWJdbcUser"};
		for (int i=0;i<jdbc.length;i++) addValue(p,jdbc[i]);
		
		//Other
		addHeader(p,"otherParam");
		// Each empty entry becomes a blank report line and a vertical gap in the grid, splitting
		// the list into groups.
		String[] params = {"sWMaxThread","sWPollingTimeout","","zenvizoRmiPort","zenvizoAcpPort","jeefsPort","zenvizoMonitorPort","jdbcPort","","sWGreyTtl","sWBlackMailTtl","sWBlackTtl","sWNbRetry","","javaHome","zenvizoHome","zenvizoUser"};
		for (int i=0;i<params.length;i++) addValue(p,params[i]);
		// The personal edition shows only the port and help container; otherwise the terminated
		// grid is wrapped in a scroll pane below the print button.
		if (wizard.personalEdition) setCenter(container);
		else{
			p.terminate();
			JScrollPane sc = new JScrollPane(p);
			sc.getHorizontalScrollBar().setUnitIncrement(15);
			sc.getVerticalScrollBar().setUnitIncrement(15);
			jp.add(sc,BorderLayout.CENTER);
			setCenter(jp);
		}
    }

	/**
	 * The header label spans three grid columns; the report gets a blank line and then the header,
	 * with attr entries "" and "bold" to keep both lists aligned.
	 */
	private void addHeader(JBGridLayoutPanel p,String name){
		if (!wizard.personalEdition){
			JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(name));
			lab.setFont(new Font(getFont().getName(),Font.BOLD,getFont().getSize()));
			p.add(lab,3,1);
			p.changeLine();
		}
		list.add("");list.add(Sp4mwarsWizard.getResourceString(name));
		attr.add("");attr.add("bold");
	}

 	/**
 	 * The header label spans two columns, followed by its value; the pair is also stored in
 	 * preferences under the header key.
 	 */
 	private void addHeader(JBGridLayoutPanel p,String name,String val){
		if (!wizard.personalEdition){
			JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(name));
			lab.setFont(new Font(getFont().getName(),Font.BOLD,getFont().getSize()));
			p.add(lab,2,1);
			p.add(UIFactory.CreateLabel(val));
			p.changeLine();
		}
		list.add("");list.add(Sp4mwarsWizard.getResourceString(name)+" : "+val);
		attr.add("");attr.add("bold");
		preferences.put(name,val);
	}

	/**
	 * An empty name adds a spacer: one blank report line and, outside the personal edition, a
	 * 10-pixel vertical gap.
	 */
	private void addValue(JBGridLayoutPanel p,String name){
		if (name.length()==0) {
			list.add("");
			attr.add("");
			if (!wizard.personalEdition){
				p.addVerticalStrut(10);
				p.changeLine();
			}
			return;
		}
		if (!wizard.personalEdition){
			p.addHorizontalStrut(10);
			p.add(UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(name)));
			p.add(UIFactory.CreateLabel(model.getVolatileProperty(name).toString()));
			p.changeLine();
		}
		// Report rows are indented four spaces under their header.
		list.add("    "+Sp4mwarsWizard.getResourceString(name)+" : "+ model.getVolatileProperty(name));
		attr.add("");
		preferences.put(name,model.getVolatileProperty(name).toString());
	}
	
	/**
	 * Like addValue, but the grid and the report show a placeholder instead of the value.
	 */
	private void addMasked(JBGridLayoutPanel p,String name){
		// The placeholder is eight asterisks for a non-empty value and empty otherwise, so an
		// unset password still reads as unset.
		String val=model.getVolatileProperty(name).toString();
		addValue(p,name,val.length()>0?"********":"");
		// Must follow addValue, which stored the placeholder under the same key; this put replaces
		// it with the real value.
		preferences.put(name,val);
	}

	/**
	 * Like addValue, but shows a value supplied by the caller instead of reading the model.
	 */
	private void addValue(JBGridLayoutPanel p,String name,String val){
		if (!wizard.personalEdition){
			p.addHorizontalStrut(10);
			p.add(UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(name)));
			p.add(UIFactory.CreateLabel(val));
			p.changeLine();
		}
		list.add("    "+Sp4mwarsWizard.getResourceString(name)+" : "+ val);
		attr.add("");
		preferences.put(name,val);
	}

	public void actionPerformed(ActionEvent evt){
		if ("save".equals(evt.getActionCommand())){
			JFileChooser save = new JFileChooser();
			save.setDialogType ( JFileChooser.SAVE_DIALOG );
			save.setFileSelectionMode ( JFileChooser.FILES_ONLY );
			save.setCurrentDirectory(new File(System.getProperty( "user.dir")));
			save.setDialogTitle(Sp4mwarsWizard.getResourceString("saveFile"));
			save.setApproveButtonText(Sp4mwarsWizard.getResourceString("save"));
			// A save-type chooser opened with showOpenDialog and a custom approve text; only an
			// approval writes the file.
			int ret = save.showOpenDialog (this);
			if ( ret == JFileChooser.APPROVE_OPTION ) {
				File file = save.getSelectedFile();
				saveInFile(file);
				paramSaved=true;
			}
		}
		else if ("print".equals(evt.getActionCommand())){
			// The printer job calls print with page indexes 0, 1, 2 and so on until NO_SUCH_PAGE
			// is returned; the exception handler only covers printing itself, not the dialog.
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintable(this);
			if ( job.printDialog() ) {
				try { job.print(); }
				catch (Exception e) {e.printStackTrace();}
			}
		}
		else if ("advanced".equals(evt.getActionCommand())){
			SWPortsPanel portsPanel = new SWPortsPanel(wizard,model);
			ArrayList<String> old = new ArrayList<String>();
			// The current port values are copied first, so cancelling the dialog can restore them.
			for (int i=0;i<SWPortsPanel.keys.length;i++) old.add((String)model.getVolatileProperty(SWPortsPanel.keys[i]));
	        JBPrefs dialog = JBPrefs.CreateJBPrefs ( this, Sp4mwarsWizard.getResourceString("advancedServerParam"), portsPanel, 400, 200, 3 );
	        // Center the window
	        Window parent =  UIFactory.getParentWindow ( this );
	        UIFactory.CenterDialog ( parent, dialog );
			dialog.setVisible ( true );
			if (!dialog.isValidated()){
				// Dialog not validated: each port key gets back its earlier value.
				for (int i=0;i<SWPortsPanel.keys.length;i++)model.setVolatileProperty(SWPortsPanel.keys[i],old.get(i));
			}
			else{
				String error= Sp4mwarsWizard.getResourceString("error");
				// Each accepted port is checked; a port that is in use raises an alert and leaves
				// its label as it was, while a free port updates the label.
				for (int i=0;i<SWPortsPanel.keys.length;i++){
					String s=(String)model.getVolatileProperty(SWPortsPanel.keys[i]);
					setStatus(Sp4mwarsWizard.getResourceString("checkingPort")+" "+s);
					// The progress text goes both to this card's status and to the wizard's shared
					// validationString.
					AbstractWizard.validationString = Sp4mwarsWizard.getResourceString("checkingPort")+" "+s;
					if (!wizard.install.checkPort(SWPortsPanel.keys[i],s)){
						String[] mess= new String[2]; 
						mess[0]="SpamWars port: "+s;
						// The "%s" placeholder is removed from the in-use message, because the
						// port is already given on the first line.
						mess[1]=Sp4mwarsWizard.getResourceString("port.inUse").replaceAll("%s","");
						UIFactory.AlertBox( this, 	error, mess);
					}
					else evalLab[i].setText(s);
				}
			}
		}
		else if ("example".equals(evt.getActionCommand())){
		    // The help link carries the mail user and the POP, SMTP and HTTP ports joined by
		    // form-feed characters and hex encoded; any failure here leaves id null.
		    String url = null;
			String id=null;
			// Mail user and ports, hex encoded for the help page
			try{
				String mailUser  = (String) model.getVolatileProperty("userMailUser");
				String pop=model.getVolatileProperty("sWPopPort").toString();
				String smtp=model.getVolatileProperty("sWSmtpPort").toString();
				String http=model.getVolatileProperty("jakartaHttpPort").toString();
				id= mailUser+'\f'+pop+'\f'+smtp+'\f'+http;
				id= HexaBytes.toHexa(id.getBytes());
			}catch(Exception ex){ex.printStackTrace();}
			url = "http://www.mailhelp.example/help/";
			// Client matching is done on the lower-cased name; null becomes the empty string, so
			// it matches nothing.
			String client = wizard.mailClient==null ? "" : wizard.mailClient.toLowerCase();
			if (id!=null){
				// Outlook Express is tested inside the Outlook branch because its name also
				// contains "outlook". A null mailClient matches no client.
				if ( client.indexOf("outlook") != -1 ){
					if ( client.indexOf("express") != -1 ) url += "oe.jsp?id="+id;
					else url += "ol.jsp?id="+id;
				} 
				else if ( client.indexOf("windows mail") != -1 ) url += "wm.jsp?id="+id;
				else if (client.indexOf("thunderbird") != -1 ) url += "th.jsp?id="+id;
				else if (client.indexOf("incredimail") != -1) url += "im.jsp?id="+id; 
				else url += "index2.jsp?id="+id;
			}
			else {
				// Without an id only two client groups get a specific page; any other client opens
				// the base help address.
				if ( client.indexOf("outlook") != -1 || client.indexOf("windows mail") != -1) url = "http://www.mailhelp.example/help/outlook-client.html";
				else if ( client.indexOf("thunderbird") != -1 ) url = "http://www.mailhelp.example/help/thunderbird-client.html";
			}
			wizard.openURL(url);
		}
	}

	/**
	 * Overwrites the file with every list entry followed by CRLF; the writer is closed in finally,
	 * and any error is only printed.
	 */
	public void saveInFile(File file){
		try{
			FileWriter fw= new FileWriter(file);
			try{
				for (int i=0;i<list.size();i++){
					fw.write(list.get(i));fw.write(nl);
				}
				fw.flush();
			}finally{
				fw.close();
			}
		}catch(Exception e){e.printStackTrace();}
	}

	// Printable

	static int LINE_PER_PAGE = 45;
	/**
	 * The title is drawn at (80, 50), and the lines start at y = 100 with a 15-point step, so the
	 * 45th line of a page sits at y = 760.
	 */
	public int print(Graphics g, PageFormat pf, int indexPage)	{
		// A page is produced while its first line index is below list.size(). For example, 100
		// lines give pages 0 to 2 with 45, 45 and 10 lines.
		if (LINE_PER_PAGE*indexPage>=list.size()) return NO_SUCH_PAGE;	
		Graphics2D g2 = (Graphics2D)g;
		g2.setPaint(Color.BLACK);
		g2.setFont(new Font("Serif",Font.BOLD,14));
		g2.drawString(Sp4mwarsWizard.getResourceString("server"),80,50);
		Font plain = new Font("Serif",Font.PLAIN,10);
		Font bold = new Font("Serif",Font.BOLD,10);
		// Page n starts at list index 45 × n; for example page 1 prints entries 45 to 89.
		int i=LINE_PER_PAGE*indexPage;
		int j=0;
		while (i<list.size() && j<LINE_PER_PAGE){
			// The font is chosen per line, so headers print bold and value rows print plain.
			if ("bold".equals(attr.get(i))) g2.setFont(bold);
			else g2.setFont(plain);
			g2.drawString(list.get(i++),80,100+15*j++);
		}
		return PAGE_EXISTS;
	}
}
