/*
 * Lets the user pick which known mail account to import in the install wizard, and passes that
 * account's settings on to later cards. createMainPanel lists the email address of each entry in
 * wizard.accounts, followed by a "choose manually" entry, in a combo box. Picking an entry fires
 * actionPerformed, which fills the user card and the remote SMTP card from that account, or with
 * null for the manual entry. When the card is shown and there are no accounts, componentShown
 * skips it, going forward on one visit and backward on the next. refreshAccounts rebuilds the
 * panel after the mail client changes.
 */
package zenvizo.spamwars.install;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import zenvizo.install.AbstractWizard;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.EnableNext;

/**
 * Choose mail account corresponding to a registration mailbox
 * 
 */
class SWChooseAccountCard extends SWCard implements ActionListener {

    JComboBox mailAccount;
    JComboBox smtpServer;
    /**
     * Direction of the next automatic skip when there are no accounts; false means skip forward,
     * true means the user has come back from the following card and should be sent back.
     */
    boolean fromright = false;

    /**
     * Constructor <br>
     *
     * @param wizard
     */
    SWChooseAccountCard(AbstractWizard wizard) {
        super(wizard, true);
        summaryTxt.setRows(2);
        setSummaryTitle(Sp4mwarsWizard.getResourceString("title")); // $NON-NLS-1$
        setSummaryText(Sp4mwarsWizard.getResourceString("summary-mode3")); // $NON-NLS-1$
        setStatus(""); // $NON-NLS-1$
        setStatusColor(Color.RED);
        // The cast requires the wizard to be a Sp4mwarsWizard; its mailClient value may be null,
        // which selects the heading without a client name.
        setCenter(createMainPanel(((Sp4mwarsWizard) wizard).mailClient));
        addDataAdapter(new EnableNext(this, wizard.getNextBtn()));
    }

    public boolean hasHelp() {
        return false;
    }

    public boolean hasPrev() {
        return true;
    }

    public boolean hasNext() {
        // enableNext below always returns true, so Next is always offered on this card.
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
        setStatus(""); // $NON-NLS-1$
        return true;
    }

    /**
     * Rebuilds the main panel with the accounts of the given mail client <br>
     * 
     * @param mailClient
     */
    public void refreshAccounts(String mailClient) {
        // The old combo boxes are dropped before the rebuild so the fields only refer to the new
        // panel's controls.
        mailAccount = null;
        smtpServer = null;
        setCenter(createMainPanel(mailClient));
    }

    /**
     * @see zenvizo.install.AbstractWizardCard#componentShown()
     */
    public void componentShown() {
        super.componentShown();
        if (wizard.debug) {
            System.err.println("card " + getClass().getName()); //$NON-NLS-1$
        }
        // automatic forwards
        if (wizard.accounts.size() == 0) {
            // Trace with no accounts: the first visit finds false, sets true and calls next();
            // when Previous from the following card shows this card again, true is found, reset to
            // false and previous() runs, so the card is passed over in both directions.
            if (!fromright) {
                // forward to fill card
                fromright = true;
                wizard.next();
            } else {
                // backward to previous screen
                fromright = false;
                wizard.previous();
            }
        }
        wizard.setCurrentScreen("choose-account");
    }

    /**
     * @param mailClient
     * @return the main panel
     */
    JPanel createMainPanel(String mailClient) {
        JBGridLayoutPanel p = new JBGridLayoutPanel();
        p.setFill(GridBagConstraints.NONE);
        p.setAnchor(GridBagConstraints.NORTHWEST);

        String s = null;
        // The heading names the client when one is known, replacing every "%s" in the resource
        // text with the client name.
        if (mailClient != null) {
            s = Sp4mwarsWizard.getResourceString("importAccountFrom").replaceAll("%s", mailClient);
        } else {
            s = Sp4mwarsWizard.getResourceString("importAccount");
        }
        JLabel lab = UIFactory.CreateLabel(s);
        lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
        p.add(lab, 3, 1);
        p.changeLine();
        p.addVerticalStrut(5);
        p.changeLine();
        s = Sp4mwarsWizard.getResourceString("importAccount3");
        lab = UIFactory.CreateLabel(s);
        p.add(lab, 3, 1);
        p.changeLine();
        p.addVerticalStrut(15);
        p.changeLine();

        // mail account
        p.addHorizontalStrut(20);
        lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("chooseMailAccount")); // $NON-NLS-1$
        p.addLabel(lab);
        // Addresses are added in the same order as wizard.accounts, so combo index i is account i.
        ArrayList<String> l = new ArrayList<String>();
        for (int i = 0; i < wizard.accounts.size(); i++) {
            l.add(wizard.accounts.get(i).getMailAccount().getEmail());
        }
        // The manual entry always comes last, at index accounts.size(); with 2 accounts it is
        // index 2.
        l.add(Sp4mwarsWizard.getResourceString("chooseManually"));
        mailAccount = UIFactory.CreateComboBox(l);
        mailAccount.setActionCommand("mailAccount"); // $NON-NLS-1$
        mailAccount.addActionListener(this);
        p.add(mailAccount);
        p.changeLine();
        p.terminate();

        return p;
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        if ("mailAccount".equals(e.getActionCommand())) { // $NON-NLS-1$
            // The index check relies on the account list having the same size and order as when
            // the combo was built. Example: with 2 accounts, indices 0 and 1 copy that account's
            // mail and SMTP settings, and index 2 (manual) takes the else branch.
            if (mailAccount.getSelectedIndex() < wizard.accounts.size()) {
                wizard.userCard.populate(wizard.accounts.get(mailAccount.getSelectedIndex()).getMailAccount());
                wizard.smtpRemoteCard.populate(wizard.accounts.get(mailAccount.getSelectedIndex()).getSmtp());
            } else {
                // Null is passed so both cards can drop any values copied from an earlier choice.
                wizard.userCard.populate(null);
                wizard.smtpRemoteCard.populate(null);
            }
        }
    }

}
