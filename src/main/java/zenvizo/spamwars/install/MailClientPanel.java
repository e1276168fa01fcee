package zenvizo.spamwars.install;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.UIManager;

import zenvizo.spamwars.Smtp;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.MailAccount;

/**
 * Offers one radio button per mail client that has at least one account, plus "other". Once a
 * client is picked, a combo of that client's accounts fills the wizard's user and SMTP cards.
 */
public class MailClientPanel extends JBGridLayoutPanel implements ActionListener {
    Sp4mwarsWizard wizard;
    /**
     * The order must match the switch in the constructor: 0 Windows Mail, 1 Outlook, 2
     * Thunderbird, 3 IncrediMail.
     */
    String[]keys={"Windows Mail","Outlook","Thunderbird","IncrediMail"};
    String mailClient;
    /**
     * Only the keys that had accounts, in display order. A button's action command is its index
     * here, not in keys.
     */
    ArrayList<String> list=new ArrayList<String>();
    MailClientUtility mcu=new MailClientUtility();
    JBPrefs dialog;
    ButtonGroup grp;
    JComboBox mailAccount;
    JLabel lm;
    boolean ignoreEvents;
    JTextPane maText;

    public static void main(String[] args)throws Exception {
        try {
           UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
        }
        catch(Throwable t){}     
        MailClientPanel panel=new MailClientPanel(null);
        JBPrefs dialog=JBPrefs.CreateJBPrefs(null,Sp4mwarsWizard.getResourceString("mailClient"),panel,500,300,3);
        dialog.getButton(1).setEnabled(false);
        panel.setDialog(dialog);
        dialog.setSize(500,300);
        UIFactory.CenterDialog(null, dialog);
        dialog.setVisible(true);
        if (dialog.isValidated()){
            System.err.println("mailClient="+panel.mailClient);
            if (panel.mailClient != null){
                ArrayList<Account>accounts=new ArrayList<Account>();
                // Dispatch uses lowercase substrings, so "outlook" matches both "Outlook" and
                // "Outlook Express".
                if (panel.mailClient.toLowerCase().indexOf("windows mail") != -1)
                    panel.mcu.getWindowsMailAccounts(accounts);
                else if (panel.mailClient.toLowerCase().indexOf("outlook") != -1)
                    panel.mcu.getOutlookAccounts(accounts);
                else if (panel.mailClient.toLowerCase().indexOf("incredimail") != -1)
                    panel.mcu.getIncredimailaccounts(accounts);
                else if (panel.mailClient.toLowerCase().indexOf("thunderbird") != -1)
                    panel.mcu.getThunderbirdAccounts(accounts);

                ChooseAccountPanel cap=new ChooseAccountPanel(accounts,panel.mailClient);
                JBPrefs dialog2=JBPrefs.CreateJBPrefs(null,Sp4mwarsWizard.getResourceString("mailClient"),cap,500,300,3);
                dialog2.setSize(500,300);
                UIFactory.CenterDialog(null, dialog2);
                dialog2.setVisible(true);
                if (dialog2.isValidated()){
                    // -1 means the manual entry was chosen.
                    if (cap.mailIdx == -1)
                        System.err.println("no mail");
                    else {
                        MailAccount ma=accounts.get(cap.mailIdx).getMailAccount();
                        Smtp smtp=accounts.get(cap.mailIdx).getSmtp();
                        System.err.println(ma);
                        System.err.println(smtp);
                    }
                }
            }
        }
        else
            System.err.println("Canceled...");
    }

    MailClientPanel(Sp4mwarsWizard wizard){
        
        this.wizard=wizard;

        setFill(GridBagConstraints.NONE);
        setAnchor(GridBagConstraints.NORTHWEST);

        JLabel lab=UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("mailClient1"));
        
        lab.setFont(new Font(getFont().getName(),Font.BOLD,getFont().getSize()));
        add(lab,3,1);
        changeLine();
        
        setFill(GridBagConstraints.BOTH);
        setAnchor(GridBagConstraints.NORTH);
        
        // Two points smaller than the panel font.
        Font f=new Font(getFont().getName(),getFont().getStyle(),getFont().getSize()-2);
        JTextPane tp=new JTextPane();
        tp.setEditable(false);
        tp.setBackground(getBackground());
        tp.setFont(f);
        tp.setMargin(new Insets(0, 0, 0, 0));
        tp.setContentType("text/html");
        StringBuilder sb=new StringBuilder("<html><body><font face=\"Verdana,Geneva\" size=3>");
        sb.append(Sp4mwarsWizard.getResourceString("mailClient2"));
        sb.append("</font></body></html>");
        tp.setText(sb.toString());
        add(tp,3,1);
        changeLine();

        setFill(GridBagConstraints.NONE);
        setAnchor(GridBagConstraints.NORTHWEST);
        addVerticalStrut();
        changeLine();

        list=new ArrayList<String>();
        grp=new ButtonGroup();
        for (int i=0;i<keys.length;i++){
            // Clients with zero accounts get no button.
            int nbaccount=0;
            switch (i){
                case 0:
                    nbaccount=mcu.getWindowsMailAccounts();
                    break;
                case 1:
                    nbaccount=mcu.getOutlookAccounts();
                    break;
                case 2:
                    nbaccount=mcu.getThunderbirdAccounts();
                    break;
                case 3:
                    nbaccount=mcu.getIncredimailaccounts();
                    break;
                default:
                    break;
            }
            if (nbaccount != 0) {
                
                // Singular text for exactly one account, plural otherwise. %s becomes the count,
                // e.g. "3".
                String text=Sp4mwarsWizard.getResourceString((nbaccount==1?"nbAccount":"nbAccounts"));
                list.add(keys[i]);
                addHorizontalStrut(20);
                JRadioButton btn=UIFactory.CreateRadioButton(keys[i],false);
                // list.size()-1 is the index of the key just added to list.
                btn.setName(""+(list.size()-1));
                btn.setActionCommand(""+(list.size()-1));
                btn.addActionListener(this);
                grp.add(btn);
                
                add(btn);
                lab=UIFactory.CreateLabel(text.replaceAll("%s",""+nbaccount));
                add(lab);
                changeLine();
            }
        }
        addHorizontalStrut(20);
        JRadioButton btn=UIFactory.CreateRadioButton(Sp4mwarsWizard.getResourceString("other"),false);
        // keys.length (4) is never below list.size(), so "other" always takes the else branch in
        // actionPerformed.
        btn.setName(""+keys.length);
        btn.setActionCommand(""+keys.length);
        btn.addActionListener(this);
        grp.add(btn);
        
        add(btn);
        changeLine();

        addVerticalStrut(20);
        changeLine();

        setFill(GridBagConstraints.BOTH);
        setAnchor(GridBagConstraints.NORTH);
        
        f=new Font(getFont().getName(),getFont().getStyle(),getFont().getSize()-2);
        maText=new JTextPane();
        // Hidden until a radio button is chosen.
        maText.setVisible(false);
        maText.setEditable(false);
        maText.setBackground(getBackground());
        maText.setFont(f);
        maText.setMargin(new Insets(0, 0, 0, 0));
        maText.setContentType("text/html");
        sb=new StringBuilder("<html><body><font face=\"Verdana,Geneva\" size=3>");
        sb.append(Sp4mwarsWizard.getResourceString("mailClient3").replaceAll("%s", Sp4mwarsWizard.getResourceString("yourMailClient")));
        sb.append("</font></body></html>");
        maText.setText(sb.toString());
        add(maText,3,1);
        changeLine();

        setFill(GridBagConstraints.NONE);
        setAnchor(GridBagConstraints.NORTHWEST);
        addVerticalStrut();
        changeLine();
        addHorizontalStrut(20);
        lm=UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("chooseMailAccount"));
        lm.setVisible(false);
        addLabel(lm);
       
        ArrayList<String>l=new ArrayList<String>();

        // Starts with only the manual entry. changeComboBox refills it once a client is chosen.
        l.add(Sp4mwarsWizard.getResourceString("chooseManually"));
        mailAccount=UIFactory.CreateComboBox(l);
        mailAccount.setActionCommand("mailAccount");
        mailAccount.addActionListener(this);
        mailAccount.setVisible(false);
        add(mailAccount);
        changeLine();
        terminate();
    }

    public void setDialog(JBPrefs jbp){
        dialog=jbp;
    }

    public void actionPerformed(ActionEvent e) {
        if ("mailAccount".equals(e.getActionCommand())){
            // Rebuilding the combo in changeComboBox fires selection events; they must not
            // repopulate the cards.
            if (ignoreEvents)return;
            // An index past the accounts can only be the trailing manual entry, which clears both
            // cards.
            if (mailAccount.getSelectedIndex()<wizard.accounts.size()){
                wizard.userCard.populate(wizard.accounts.get(mailAccount.getSelectedIndex()).getMailAccount());
                wizard.smtpRemoteCard.populate(wizard.accounts.get(mailAccount.getSelectedIndex()).getSmtp());
            } else {
                wizard.userCard.populate(null);
                wizard.smtpRemoteCard.populate(null);
            }    
        }
        else {
            // Any other command comes from a radio button and carries its index.
            if (dialog != null)
                dialog.getButton(1).setEnabled(true);
            if (wizard != null){
                if (wizard.chooseMailClientCard !=null)
                    wizard.chooseMailClientCard.enableNext();
                wizard.getNextBtn().setEnabled(true);
            }
            try {
                int idx=Integer.parseInt(e.getActionCommand());

                if (idx < list.size()){
                    mailClient=list.get(idx);
                    
                    // "Outlook" is Outlook Express unless Microsoft Outlook is installed
                    if ("Outlook".equals(mailClient)){
                        String[] imc=mcu.getInstalledMailClient();
                        boolean foundOL=false;
                        int i;
                        // A null list of installed clients counts as none found, giving "Outlook
                        // Express".
                        for (i=0;imc != null && i < imc.length;i++){
                            if (imc[i].equals("Microsoft Outlook")){
                                foundOL=true;
                                break;
                            }
                        }
                        if (!foundOL)
                            mailClient="Outlook Express";
                    }
                    // Set before changeComboBox, which reads mailClient to choose the account
                    // source.
                    wizard.mailClient=mailClient;
                   
                    ignoreEvents=true;
                    changeComboBox();
                    ignoreEvents=false;
                    lm.setVisible(true);
                    maText.setVisible(true);
                    maText.setEnabled(true);
                    mailAccount.setVisible(true);
                    lm.setEnabled(true);
                    mailAccount.setEnabled(true);
                    // changeComboBox has just selected index 0, so this loads the first account.
                    wizard.userCard.populate(wizard.accounts.get(mailAccount.getSelectedIndex()).getMailAccount());
                    wizard.smtpRemoteCard.populate(wizard.accounts.get(mailAccount.getSelectedIndex()).getSmtp());
                    StringBuilder sb=new StringBuilder("<html><body><font face=\"Verdana,Geneva\" size=3>");
                    // %s becomes the client name in bold.
                    sb.append(Sp4mwarsWizard.getResourceString("mailClient3").replaceAll("%s", "<b>"+ mailClient+"</b>"));
                    sb.append("</font></body></html>");
                    maText.setText(sb.toString());
                    
                } else {
                   
                    // "other": no client to import from. The wizard gets the default mail client.
                    // changeComboBox with a null client clears both cards and leaves only the
                    // manual entry.
                    mailClient=null;
                    wizard.mailClient=mcu.getDefaultMailClient();
                    ignoreEvents=true;
                    changeComboBox();
                    ignoreEvents=false;
                    lm.setEnabled(false);
                    mailAccount.setEnabled(false);
                    maText.setEnabled(false);
                }

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void changeComboBox(){
        // A fresh list each time, so wizard.accounts is replaced, not appended to. If reading
        // fails, only the accounts added before the exception are kept.
        ArrayList<Account>accounts=new ArrayList<Account>();
        if (mailClient != null){
            try {
                if (mailClient.toLowerCase().indexOf("windows mail") != -1)
                    mcu.getWindowsMailAccounts(accounts);
                else if (mailClient.toLowerCase().indexOf("outlook") != -1)
                    mcu.getOutlookAccounts(accounts);
                else if (mailClient.toLowerCase().indexOf("incredimail") != -1)
                    mcu.getIncredimailaccounts(accounts);
                else if (mailClient.toLowerCase().indexOf("thunderbird") != -1)
                    mcu.getThunderbirdAccounts(accounts);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        else {
            wizard.userCard.populate(null);
            wizard.smtpRemoteCard.populate(null);
        }
        // Combo indices must line up with wizard.accounts: the same order, with the manual entry
        // last.
        wizard.accounts=accounts;
        mailAccount.removeAllItems();
        int i;
        for (i=0;i<wizard.accounts.size();i++ ){
            mailAccount.addItem(wizard.accounts.get(i).getMailAccount().getEmail());
        }
        
        mailAccount.addItem(Sp4mwarsWizard.getResourceString("chooseManually"));
        // Index 0 always exists, because the manual entry was just added.
        mailAccount.setSelectedIndex(0);
    }
}
