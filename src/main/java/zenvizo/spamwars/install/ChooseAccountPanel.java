package zenvizo.spamwars.install;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.util.UIFactory;

/**
 * Lists the email of each account, then one trailing "choose manually" entry. Combo index i below
 * accounts.size() maps to accounts.get(i).
 */
public class ChooseAccountPanel extends JBGridLayoutPanel implements ActionListener {
    JComboBox mailAccount;
    JComboBox smtpServer;
    ArrayList<Account>accounts;
    /**
     * Index of the chosen account, or -1 once the trailing manual entry is picked. It stays 0 if
     * no selection event ever arrives.
     */
    int mailIdx=0;
    public ChooseAccountPanel(ArrayList<Account>accounts,String mailClient){
        
        this.accounts=accounts;
        setFill(GridBagConstraints.NONE);
        setAnchor(GridBagConstraints.NORTHWEST);
        
        JLabel lab=UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("importAccountFrom").replaceAll("%s", mailClient));
        lab.setFont(new Font(getFont().getName(),Font.BOLD,getFont().getSize()));
        add(lab,3,1);
        changeLine();
        addVerticalStrut(5);
        changeLine();
        
        String s=Sp4mwarsWizard.getResourceString("importAccount3");
        lab=UIFactory.CreateLabel(s);
        add(lab,3,1);
        changeLine();
        addVerticalStrut(15);
        changeLine();
        addHorizontalStrut(20);
        lab=UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("chooseMailAccount"));
        addLabel(lab);
       
        ArrayList<String>l=new ArrayList<String>();
        // Every account must have a mail account, since getEmail is called on each one.
        for (int i=0;i<accounts.size();i++ )
            l.add(accounts.get(i).getMailAccount().getEmail());
        l.add(Sp4mwarsWizard.getResourceString("chooseManually"));
        mailAccount=UIFactory.CreateComboBox(l);
        mailAccount.setActionCommand("mailAccount");
        mailAccount.addActionListener(this);
        add(mailAccount);
        changeLine();
        
        terminate();
    }
    public void actionPerformed(ActionEvent e) {
        if ("mailAccount".equals(e.getActionCommand())){
            // Any index past the account list can only be the trailing manual entry.
            if (mailAccount.getSelectedIndex()<accounts.size())
                mailIdx=mailAccount.getSelectedIndex();
            else mailIdx=-1;
        }
    }
}
