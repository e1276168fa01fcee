/*
 * Builds a wizard card with two mutually exclusive radio buttons that choose how mail is delivered
 * in remote mode, each followed by an explanatory text block. Selecting a button at once calls the
 * matching wizard setter, setRemoteProxy or setRemoteLocal, so the choice is kept in the wizard
 * rather than in the PrefsModel. enableNext blocks progress with a status message until one button
 * is selected, and validated accepts unconditionally.
 */
package zenvizo.spamwars.install;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

import zenvizo.install.AbstractWizard;
import zenvizo.install.ZenvizoInstall;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.EnableNext;
import zenvizo.ui.wizard.WizardCardEvent;

/** The card to choose the mail delivery mode in remote mode.
 */
class SWRemoteCard extends SWCard  implements ActionListener {

	PrefsModel             pModel;
	ZenvizoInstall          install;
	JRadioButton           localMail;    // Zenvizo uses its local email server
	JRadioButton           proxyMail;    // Zenvizo uses its SW proxy
	
	SWRemoteCard(AbstractWizard wizard, PrefsModel pModel) {
		super(wizard, true);
		summaryTxt.setRows(2);
		this.pModel = pModel;
		install = (ZenvizoInstall)wizard.install;
		setSummaryTitle(Sp4mwarsWizard.getResourceString("remoteMode"));
		setSummaryText(Sp4mwarsWizard.getResourceString("summary-mode2"));
		setStatus("");
		setStatusColor(Color.RED);

		setCenter(createMainPanel(pModel));
		addDataAdapter(new EnableNext(this, wizard.getNextBtn()));
	}

	public boolean hasHelp() { return true; }
	public boolean hasPrev() { return true; }
	public boolean hasNext() { return enableNext(); }
	public boolean isLast()  { return false; }
	public boolean enablePrev() { return true; }

	/**
	 * Requires one of the two radio buttons to be selected. With neither selected, the status line
	 * shows chooseDeliveryMode.
	 */
	public boolean enableNext() {
		if(!localMail.isSelected() && !proxyMail.isSelected()) {
			setStatus(Sp4mwarsWizard.getResourceString("chooseDeliveryMode"));
		    return false;
		}
		// now successful
		setStatus("");
		return true;
	}

	/**
	 * Nothing further to check, because the choice was already pushed to the wizard in
	 * actionPerformed.
	 */
	public boolean validated() {
		return true;
	}

	public void wizardCardChanged(WizardCardEvent evt) {
		
		if(!evt.getOldComponent().equals(this)) return;
		switch(evt.getType()) {
			// Type 1 switches a visible help frame to the general mode page, not to this card's
			// remote page.
			case 1:
				if(((AbstractWizard)parent).helpFrame.isShowing())
					((AbstractWizard)parent).showHelp("sp4mwars.help.mode");
				break;

			// Acts as a toggle: a repeat while the remote help is showing hides it.
			case 2:
				// if this help is already shown, hide it
				if("sp4mwars.help.remote".equals(((AbstractWizard)parent).currentHelp) 
					&& ((AbstractWizard)parent).helpFrame.isShowing()) {
					((AbstractWizard)parent).hideHelp();
					break;
				}
				((AbstractWizard)parent).showHelp("sp4mwars.help.remote");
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
	 * Switches an already visible help frame to this card's page, without opening it if hidden.
	 */
	public void componentShown() {
		super.componentShown();
		if(! "sp4mwars.help.remote".equals(((AbstractWizard)parent).currentHelp) 
			&& ((AbstractWizard)parent).helpFrame.isShowing()) 
			((AbstractWizard)parent).showHelp("sp4mwars.help.remote");
	    if(wizard.debug)
		   System.err.println("card " + this.getClass().getName());
	}

	/**
	 * Each choice is a bold radio button row over an indented explanatory text area. The shared
	 * ButtonGroup keeps the two choices exclusive.
	 */
	JPanel createMainPanel(PrefsModel pModel) {
		ButtonGroup          grp = new ButtonGroup();
		JTextArea            text;
		JBGridLayoutPanel    p = new JBGridLayoutPanel();
		
		p.setFill(GridBagConstraints.NONE);
		// This anchor only places the top spacer; anchor and fill are reset for the content rows
		// below it.
		p.setAnchor(GridBagConstraints.SOUTHEAST);
		p.addVerticalStrut(30);
		p.changeLine();
		p.setAnchor(GridBagConstraints.NORTHWEST);
		p.setFill(GridBagConstraints.HORIZONTAL);

		proxyMail = UIFactory.CreateRadioButton(Sp4mwarsWizard.getResourceString("proxyMode"));
		grp.add(proxyMail);
		proxyMail.setName("proxyMail");
		proxyMail.setActionCommand("proxyMail");
		proxyMail.addActionListener(this);
		proxyMail.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
		p.add(proxyMail,3,1);
		p.changeLine();
		p.addHorizontalStrut(20);
		text = UIFactory.CreateTextZoneArea(Sp4mwarsWizard.getResourceString("proxyModeText"), 60, 3);
		p.add(text, 2, 1);
		p.changeLine();
		p.addVerticalStrut(20);
		
		p.changeLine();
		localMail = UIFactory.CreateRadioButton(Sp4mwarsWizard.getResourceString("localMail"));
		grp.add(localMail);
		localMail.setName("localMail");
		localMail.setActionCommand("localMail");
		localMail.addActionListener(this);
		localMail.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
		p.add(localMail,3,1);
		p.changeLine();
		p.addHorizontalStrut(20);
		text = UIFactory.CreateTextZoneArea(Sp4mwarsWizard.getResourceString("localMailText"), 60, 3);
		p.add(text, 2, 1);
		p.changeLine();

		p.terminate();

		return p;
	}

	public void actionPerformed(ActionEvent e) {
		if("localMail".equals(e.getActionCommand())) {
			wizard.setRemoteLocal();
		} else if("proxyMail".equals(e.getActionCommand())) {
			wizard.setRemoteProxy();
		}
		// Only enables Next and never disables it. A click always leaves one button selected, so
		// this check succeeds after any choice.
		if(this.enableNext()) wizard.getNextBtn().setEnabled(true);
	}
}
