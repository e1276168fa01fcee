/*
 * Wizard card for choosing between hosted mode and remote mode and collecting the SMTP settings
 * that go with the choice. The upper half holds two grouped radio buttons; the lower half is a
 * SmtpPanel that stays hidden until either mode is clicked. actionPerformed records the mode on
 * the wizard, reconfigures the SMTP panel and writes install.sWUseDnxSmtp as the string negation
 * of useSmtpServer. enableNext checks the SMTP values kept as volatile properties in the shared
 * PrefsModel, and validated adds a live SMTP check in remote mode.
 */
package zenvizo.spamwars.install;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import zenvizo.install.AbstractWizard;
import zenvizo.install.ZenvizoInstall;
import zenvizo.ui.ComponentEnabler;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBLine;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.EnableNext;
import zenvizo.ui.wizard.WizardCardEvent;

class SWHostedModeCard extends SWCard implements ActionListener
{
	PrefsModel pModel;
	ZenvizoInstall install;

	JRadioButton hostMode;
	JRadioButton remoteMode;
	ComponentEnabler frontalEnabler = new ComponentEnabler();
	JLabel[] flab = new JLabel[4];
	JTextField[] ffld = new JTextField[3];
	SmtpPanel smtpPanel;
	JPanel northPanel;

	/**
	 * The SMTP panel is created with checkMailFrom off and hidden. GridLayout(2,1) gives it and
	 * the mode panel equal halves of the centre area.
	 */
	SWHostedModeCard(AbstractWizard wizard, PrefsModel pModel) {
		super(wizard, true);

		summaryTxt.setRows(2);
		this.pModel = pModel;
		install = (ZenvizoInstall)wizard.install;

		setSummaryTitle(Sp4mwarsWizard.getResourceString("hosting"));
		setSummaryText(Sp4mwarsWizard.getResourceString("summary-mode"));
		setStatus("");
		setStatusColor(Color.red);

		northPanel = createNorthPanel(pModel);

		smtpPanel = new SmtpPanel(this, pModel, true);
		smtpPanel.checkMailFrom = false;
		smtpPanel.setVisible(false);

		JPanel jp = new JPanel(new GridLayout(2,1));
		jp.add(northPanel);
		jp.add(smtpPanel);
		setCenter(jp);
		addDataAdapter(new EnableNext(this, wizard.getNextBtn()));
	}

    public boolean hasHelp() {return true;}
    public boolean hasPrev() {return true;}
    public boolean hasNext() {
            return enableNext();
    }
    public boolean isLast() {return false;}



    public boolean enablePrev() {
            return true;
	}

	/**
	 * Reads the SMTP values from the PrefsModel's volatile properties rather than from text
	 * fields. Example: useSmtpServer selected, sWRemoteSmtp set, smtpAuth selected and
	 * sWRemoteSmtpUser empty gives "<user label> : <mandatory>" in the status line and a disabled
	 * Next.
	 */
	public boolean enableNext() {
		if (!hostMode.isSelected() && !remoteMode.isSelected()) {
			setStatus(Sp4mwarsWizard.getResourceString("chooseHostingMode"));
			return false;
		}
		if (smtpPanel.useSmtpServer.isSelected()) {
			String s = (String)pModel.getVolatileProperty("sWRemoteSmtp");
			if (s == null || s.length() == 0) {
				setStatus(Sp4mwarsWizard.getResourceString("nosWRemoteSmtp"));
				return false;
			}
                        // The user is checked before the password, so only the first missing
                        // credential is reported.
                        if (smtpPanel.smtpAuth.isSelected()){
                            s= (String)pModel.getVolatileProperty("sWRemoteSmtpUser");
                            if( s==null|| s.length()==0){
                                setStatus(Sp4mwarsWizard.getResourceString("sWRemoteSmtpUser")+" : "+
                                          Sp4mwarsWizard.getResourceString("mandatory"));
                                return false;
                            }
                            s= (String)pModel.getVolatileProperty("sWRemoteSmtpPass");
                            if( s==null|| s.length()==0){
                                setStatus(Sp4mwarsWizard.getResourceString("sWRemoteSmtpPass")+" : "+
                                          Sp4mwarsWizard.getResourceString("mandatory"));
                                return false;
                            }
                        }
		}
		setStatus("");
		return true;
	}

    /**
     * Hosted mode and debug mode skip the check. Otherwise checkSmtp returns null on success or a
     * message that is shown as an error. Any exception is printed, shown in an alert and counted
     * as a failed validation.
     */
    boolean validated() {
        try {
            if (wizard.debug || !remoteMode.isSelected()) {
                return true;
            }
	    String s = smtpPanel.checkSmtp();
	    if (s == null) {
                return true;
            }
            displayError("Remote SMTP server", s);
            return false;
        }catch (Exception e) {
            e.printStackTrace();
            UIFactory.AlertBox(this,
                   Sp4mwarsWizard.getResourceString("error"),
                   e.toString());
            return false;
	}
    }

	public void wizardCardChanged(WizardCardEvent evt) {
		// Only transitions away from this card are handled here.
		if (!evt.getOldComponent().equals(this)) {
			return;
		}
		switch (evt.getType())	{
			// Type 1 needs no help change on this card, unlike the delivery-mode card.
			case 1 :
				break;
			case 2 :
				// Toggles the mode help topic: hides it if it is already on screen, otherwise
				// shows it.
				if ("sp4mwars.help.mode".equals(
                                    ((AbstractWizard)parent).currentHelp) &&
                                    ((AbstractWizard)parent).helpFrame.isShowing()) {
					((AbstractWizard)parent).hideHelp();
				}else{
				   ((AbstractWizard)parent).showHelp("sp4mwars.help.mode");
				}
				break;
			case 3 :
				if (((AbstractWizard)parent).helpFrame.isShowing()) {
					((AbstractWizard)parent).hideHelp();
				}
				break;
			case 4 :
				if (((AbstractWizard)parent).helpFrame.isShowing()) {
					((AbstractWizard)parent).hideHelp();
				}
				break;
		}
	}

	public void componentShown() {
		super.componentShown();
		// Moves an already visible help frame to the mode topic without opening a hidden one.
		if (!"sp4mwars.help.mode".equals(
                    ((AbstractWizard)parent).currentHelp) &&
                    ((AbstractWizard)parent).helpFrame.isShowing()) {
			((AbstractWizard)parent).showHelp("sp4mwars.help.mode");
		}
		if (wizard.debug) {
			System.err.println("card " + getClass().getName());
		}
	}

	JPanel createNorthPanel(PrefsModel pModel) {

		JBGridLayoutPanel p = new JBGridLayoutPanel();
		p.setFill(GridBagConstraints.HORIZONTAL);
		p.setAnchor(GridBagConstraints.NORTHWEST);

		// Makes hostMode and remoteMode mutually exclusive.
		ButtonGroup grp = new ButtonGroup();
		hostMode = UIFactory.CreateRadioButton(Sp4mwarsWizard.getResourceString("hostMode"));
			hostMode.setName("hostMode");
			hostMode.setActionCommand("hostMode");
			hostMode.addActionListener(this);
			hostMode.setFont(new Font(getFont().getName(), Font.BOLD,
				getFont().getSize()));
		grp.add(hostMode);
		p.add(hostMode, 2, 1);
		p.changeLine();

		p.addHorizontalStrut(20);
		JTextArea text = UIFactory.CreateTextZoneArea(Sp4mwarsWizard.getResourceString(
			"hostModeText"), 60, 3);
		p.add(text, 2, 1);
		p.changeLine();

		p.addVerticalStrut();
		p.changeLine();

		remoteMode = UIFactory.CreateRadioButton(Sp4mwarsWizard.getResourceString("remoteMode"));
			remoteMode.setName("remoteMode");
			remoteMode.setActionCommand("remoteMode");
			remoteMode.addActionListener(this);
			remoteMode.setFont(new Font(getFont().getName(), Font.BOLD,
				getFont().getSize()));
		grp.add(remoteMode);
		p.add(remoteMode, 2, 1);
		p.changeLine();

		p.addHorizontalStrut(20);
		text = UIFactory.CreateTextZoneArea(Sp4mwarsWizard.getResourceString(
			"remoteModeText"), 60, 3);
		p.add(text, 2, 1);
		p.changeLine();

		// A separator line under the two choices, spanning wider than the radio rows.
		p.setFill(GridBagConstraints.HORIZONTAL);
		p.add(new JBLine(), 3, 1);
		p.changeLine();

		p.terminate();
		return p;
	}

	public void actionPerformed(ActionEvent e) {

		// In hosted mode the user may choose whether to use an SMTP server, so both choices are
		// enabled and the current selection is kept.
		if ("hostMode".equals(e.getActionCommand())) {
			wizard.setHostedMode(true);

			smtpPanel.host.setText(Sp4mwarsWizard.getResourceString("sWSmtpSender"));
			smtpPanel.useSmtp.setEnabled(true);
			smtpPanel.useSmtpServer.setEnabled(true);

			smtpPanel.setVisible(true);
                        // Stores "true" when no SMTP server is selected and "false" when one is.
                        install.sWUseDnxSmtp="" + !smtpPanel.useSmtpServer.isSelected();
		}else if ("remoteMode".equals(e.getActionCommand())) {
			wizard.setRemoteMode(true);

			// Remote mode forces an SMTP server: both choices are locked and useSmtpServer is
			// selected. The fields are enabled, so sWUseDnxSmtp always becomes "false" here.
			smtpPanel.useSmtp.setEnabled(false);
			smtpPanel.useSmtpServer.setEnabled(false);
			smtpPanel.useSmtpServer.setSelected(true);
			smtpPanel.enableAll(true);

			smtpPanel.host.setText(Sp4mwarsWizard.getResourceString("sWRemoteSmtp"));
			smtpPanel.setVisible(true);
                        install.sWUseDnxSmtp="" + !smtpPanel.useSmtpServer.isSelected();
		}else if("useSmtpServer".equals(e.getActionCommand())) {
                        smtpPanel.enableAll(smtpPanel.useSmtpServer.isSelected());
                        install.sWUseDnxSmtp="" + !smtpPanel.useSmtpServer.isSelected();
		}
		// Every handled command can change what enableNext checks, so Next is recomputed after
		// each one.
		wizard.getNextBtn().setEnabled(enableNext());
	}

}
