/*
 * Shows the shared MailClientPanel as the wizard step where the user chooses a mail client to
 * import accounts from. enableNext allows Next only once the panel's button group has a selection,
 * and otherwise shows the "selectOneItem" message in red in the status line. hasNext delegates to
 * enableNext, so the same check also decides whether Next is offered. componentShown records the
 * "mail-client" screen name with the wizard.
 */
package zenvizo.spamwars.install;

import java.awt.Color;

import javax.swing.JComboBox;

import zenvizo.install.AbstractWizard;
import zenvizo.ui.wizard.EnableNext;

/**
 * Choose the mail client to import accounts from
 * 
 */
class SWChooseMailClientCard extends SWCard {

    JComboBox mailAccount;
    JComboBox smtpServer;
    /**
     * The same panel object is kept so enableNext can read the live selection from its grp.
     */
    MailClientPanel mailClientPanel;

    /**
     * Constructor <br>
     *
     * @param wizard
     * @param mailClientPanel
     */
    SWChooseMailClientCard(AbstractWizard wizard, MailClientPanel mailClientPanel) {
        super(wizard, true);
        this.mailClientPanel = mailClientPanel;
        summaryTxt.setRows(2);
        setSummaryTitle(Sp4mwarsWizard.getResourceString("title")); // $NON-NLS-1$
        setSummaryText(Sp4mwarsWizard.getResourceString("summary-mode4")); // $NON-NLS-1$
        setStatus(""); // $NON-NLS-1$
        setStatusColor(Color.RED);
        setCenter(mailClientPanel);
        addDataAdapter(new EnableNext(this, wizard.getNextBtn()));
    }

    public boolean hasHelp() {
        return false;
    }

    public boolean hasPrev() {
        return true;
    }

    public boolean hasNext() {
        return enableNext();
    }

    public boolean isLast() {
        return false;
    }

    public boolean enablePrev() {
        return true;
    }

    boolean validated() {
        return true;
    }

    public boolean validateCard() {
        return true;
    }

    /**
     * @see zenvizo.ui.wizard.WizardCard#enableNext()
     */
    public boolean enableNext() {
        // A null selection means no choice has been made yet; the status text then explains why
        // Next is refused.
        if (mailClientPanel.grp.getSelection() == null) {
            setStatus(Sp4mwarsWizard.getResourceString("selectOneItem")); // $NON-NLS-1$
            return false;
        }
        // Clearing the status removes the warning left by an earlier refused check.
        setStatus(""); // $NON-NLS-1$
        return true;
    }

    /**
     * @see zenvizo.install.AbstractWizardCard#componentShown()
     */
    public void componentShown() {
        super.componentShown();
        if (wizard.debug) {
            System.err.println("card " + getClass().getName()); //$NON-NLS-1$
        }
        wizard.setCurrentScreen("mail-client");
    }

}
