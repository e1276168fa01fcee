/*
 * Wizard card where the user picks one of two delivery modes, hosted proxy or standalone, with a
 * pair of grouped radio buttons. A click reports the choice to the wizard through actionPerformed.
 * enableNext gates the Next button and the status line on whether either button is selected.
 * validateCard shows a one-time warning when standalone is chosen by a user whose id is not "0".
 * wizardCardChanged and componentShown keep the wizard's shared help frame on the hosted help
 * topic while this card is in use.
 */
package zenvizo.spamwars.install;

import java.awt.BorderLayout;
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

class SWHostedCard extends SWCard implements ActionListener
{
	PrefsModel pModel;
	ZenvizoInstall install;

	JRadioButton hostedProxy;
        JRadioButton standalone;

	/**
	 * The radio panel is built before the EnableNext adapter is registered, so hostedProxy and
	 * standalone exist before anything calls enableNext.
	 */
	SWHostedCard(AbstractWizard wizard, PrefsModel pModel) {
		super(wizard, true);

		summaryTxt.setRows(2);
		this.pModel = pModel;
                // Assumes the wizard's install object is a ZenvizoInstall; any other type fails
                // here with a ClassCastException.
                install = (ZenvizoInstall)wizard.install;

		setSummaryTitle(Sp4mwarsWizard.getResourceString("hostMode"));
		setSummaryText(Sp4mwarsWizard.getResourceString("summary-mode2"));
		setStatus("");
		setStatusColor(Color.red);
		setCenter(createMainPanel(pModel));

		addDataAdapter(new EnableNext(this, wizard.getNextBtn()));
	}

        public boolean hasHelp() {return true;}
        public boolean hasPrev() {return true;}
        /**
         * Delegates to enableNext, so asking for hasNext also rewrites the status line as a side
         * effect.
         */
        public boolean hasNext() {
            return enableNext();
        }
        public boolean isLast() {return false;}



        public boolean enablePrev() {
                return true;
	}
        boolean validated() {
            return true;
        }

    /**
     * The warning fires only once per wizard run, and not in debug mode. It fires only for user id
     * other than "0", the Unix root id, and only when standalone is the selected mode.
     */
    public boolean validateCard() {
        // test root here
        if (!wizard.nonRootWarning &&
            !wizard.debug &&
            !"0".equals(wizard.userId) &&
            standalone.isSelected()) {
            // The flag is set before the box is shown, so returning to this card and validating
            // again skips the warning.
            wizard.nonRootWarning = true;
            String[] msg = {
                Sp4mwarsWizard.getResourceString("err-root1"),
                Sp4mwarsWizard.getResourceString("err-root2"),
                Sp4mwarsWizard.getResourceString("err-root3"),
                " ",
                Sp4mwarsWizard.getResourceString("err-root4"),
                Sp4mwarsWizard.getResourceString("err-root5"),
                Sp4mwarsWizard.getResourceString("err-root6")
            };

            UIFactory.WarningBox(this,
                                 Sp4mwarsWizard.getResourceString("warning"),
                                 msg);
            // The warning does not block the wizard; this branch and the fall-through both report
            // the card as valid.
            return true;
        }
        return true;
    }

	/**
	 * The ButtonGroup allows at most one selection. Before the first click neither button is
	 * selected, so the status asks for a delivery mode and Next stays disabled.
	 */
	public boolean enableNext() {
		if (!hostedProxy.isSelected() &&
                    !standalone.isSelected()) {
			setStatus(Sp4mwarsWizard.getResourceString("chooseDeliveryMode"));
			return false;
		}
		setStatus("");
		return true;
	}

	public void wizardCardChanged(WizardCardEvent evt) {
		// Events whose old component is another card are ignored, so each card reacts only to its
		// own transitions.
		if (!evt.getOldComponent().equals(this)) {
			return;
		}
		switch (evt.getType())	{
			case 1 :
				if (((AbstractWizard)parent).helpFrame.isShowing()) {
					((AbstractWizard)parent).showHelp("sp4mwars.help.mode");
				}
				break;
			case 2 :
				// Acts as a toggle: if the hosted topic is already on screen it is hidden,
				// otherwise the hosted topic is shown.
				if ("sp4mwars.help.hosted".equals(
                                    ((AbstractWizard)parent).currentHelp) &&
                                    ((AbstractWizard)parent).helpFrame.isShowing()) {
					((AbstractWizard)parent).hideHelp();
				}else{
				    ((AbstractWizard)parent).showHelp("sp4mwars.help.hosted");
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
		// Switches an already visible help frame to the hosted topic; a hidden help frame stays
		// hidden.
		if (!"sp4mwars.help.hosted".equals(
                    ((AbstractWizard)parent).currentHelp) &&
                    ((AbstractWizard)parent).helpFrame.isShowing()) {
			((AbstractWizard)parent).showHelp("sp4mwars.help.hosted");
		}
		if (wizard.debug) {
			System.err.println("card " + getClass().getName());
		}
	}

	JPanel createMainPanel(PrefsModel pModel) {

		// Grouping makes the two mode buttons mutually exclusive.
		ButtonGroup grp = new ButtonGroup();

		JPanel jp = new JPanel();
		BorderLayout bl = new BorderLayout();
		jp.setLayout(bl);

		JBGridLayoutPanel p = new JBGridLayoutPanel();
		p.setFill(GridBagConstraints.HORIZONTAL);
		p.setAnchor(GridBagConstraints.NORTHWEST);

		p.addVerticalStrut(30);
		p.changeLine();

		hostedProxy = UIFactory.CreateRadioButton(Sp4mwarsWizard.getResourceString("proxyMode"));
		hostedProxy.setName("proxyMode");
		hostedProxy.setActionCommand("proxyMode");
		hostedProxy.addActionListener(this);
		// Bold variant of the card's own font, keeping its family name and size.
		hostedProxy.setFont(new Font(getFont().getName(), Font.BOLD,
			getFont().getSize()));

		grp.add(hostedProxy);
		p.add(hostedProxy, 3, 1);
		p.changeLine();

		// The strut indents the explanatory text under the radio button above it.
		p.addHorizontalStrut(20);
		JTextArea text = UIFactory.CreateTextZoneArea(Sp4mwarsWizard.getResourceString(
			"proxyModeText"), 60, 3);
		p.add(text, 2, 1);
		p.changeLine();

		p.addVerticalStrut(20);
		p.changeLine();

		standalone = UIFactory.CreateRadioButton(Sp4mwarsWizard.getResourceString("standaloneMode"));
		standalone.setName("standaloneMode");
		standalone.setActionCommand("standaloneMode");
		standalone.addActionListener(this);
		standalone.setFont(new Font(getFont().getName(), Font.BOLD,
			getFont().getSize()));

		grp.add(standalone);
		p.add(standalone, 3, 1);
		p.changeLine();

		p.addHorizontalStrut(20);
		text = UIFactory.CreateTextZoneArea(Sp4mwarsWizard.getResourceString(
			"standaloneModeText"), 60, 3);
		p.add(text, 2, 1);
		p.changeLine();

		p.terminate();
		jp.add(p, BorderLayout.CENTER);

		return jp;
	}

	/**
	 * The action command set in createMainPanel tells which button fired. The Next button is
	 * refreshed after the wizard records the mode.
	 */
	public void actionPerformed(ActionEvent e) {

		if ("proxyMode".equals(e.getActionCommand())) {
	            wizard.setHostedProxy();
                }else if ("standaloneMode".equals(e.getActionCommand())) {
                    wizard.setStandalone();
		}
		if (enableNext()) {
			wizard.getNextBtn().setEnabled(enableNext());
		}
	}

}
