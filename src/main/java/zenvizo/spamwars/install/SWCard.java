/*
 * Base class for the installer's wizard cards. It keeps a reference typed as Sp4mwarsWizard, makes
 * the status bar font bold and flips showDoc on type 2 card events. It also lays out a shared
 * error dialog and opens example links through the wizard.
 */
package zenvizo.spamwars.install;

import java.awt.Font;

import javax.swing.JLabel;

import zenvizo.install.AbstractWizard;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.WizardCard;
import zenvizo.ui.wizard.WizardCardEvent;

abstract class SWCard extends WizardCard {

    boolean showDoc;
    Sp4mwarsWizard wizard;

    SWCard(AbstractWizard wizard, boolean hasDoc) {
	super(wizard, hasDoc);
	// The cast throws ClassCastException if the wizard is not a Sp4mwarsWizard.
	this.wizard = (Sp4mwarsWizard) wizard;
	statusBar.setStatusFont(new Font(statusBar.getFont().getName(), Font.BOLD, statusBar.getFont().getSize()));
    }

    abstract boolean validated();

    public void wizardCardChanged(WizardCardEvent evt) {
	switch (evt.getType()) {
	case 2:
	    if (showDoc == false)
		showDoc = true;
	    else
		showDoc = false;
	    break;
	}
    }

    public void componentShown() {
	super.componentShown();
    }

    /**
     * The dialog shows two bold headline lines, then the label and the error, with empty labels as
     * spacers between the parts.
     */
    public void displayError(String label, String error) {
	Object[] mess = new Object[7];
	int idx = 0;
	JLabel lab = new JLabel(Sp4mwarsWizard.getResourceString("errorOccured"));
	lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
	mess[idx++] = lab;
	lab = new JLabel(Sp4mwarsWizard.getResourceString("errorOccured1"));
	lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
	mess[idx++] = lab;
	mess[idx++] = new JLabel("");
	mess[idx++] = new JLabel(label);
	mess[idx++] = new JLabel("");
	mess[idx++] = new JLabel(error);
	mess[idx++] = new JLabel("");
	UIFactory.AlertBox(this, Sp4mwarsWizard.getResourceString("error"), mess);
    }

    protected void showExample(String url) {
	wizard.openURL(url);
    }

}
