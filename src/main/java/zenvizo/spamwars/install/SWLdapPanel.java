/*
 * Swing panel for LDAP settings that lays out nine labeled fields, each bound to a volatile
 * PrefsModel property of the same key. A Check button then tests those settings against the
 * Sp4mwarsManager. On each check, setLdap copies the stored values into the manager, then
 * checkConfig runs, then getAllUsers(1), and a dialog reports success or the failing stage. The
 * manager comes from initialize, or from getInstance when initialize throws.
 */
package zenvizo.spamwars.install;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.naming.CommunicationException;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import zenvizo.install.ModelAdapter;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBTextField;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIFactory;

class SWLdapPanel extends JBGridLayoutPanel implements ActionListener
{
    PrefsModel pModel;
    Sp4mwarsWizard wizard;
    /**
     * Field widths, matched by index to keys.
     */
    int[] size = {20,5,10,10,30,30,10,10,25};
    String[] keys = {"sWLdapHost", "sWLdapPort", "sWLdapPrincipal", "sWLdapCredential",
                     "sWLdapAuthUrl", "sWLdapUrl", "sWLdapUid", "sWLdapName", "sWLdapSearch"};
    Sp4mwarsManager m;
    SWLdapPanel (Sp4mwarsWizard wizard, PrefsModel pModel)
    {
        
        this.pModel = pModel;
        this.wizard = wizard;
        try {
            // If initialize throws, the existing instance from getInstance is used instead.
            m = Sp4mwarsManager.initialize ();
        } catch (Exception e)
        {
            m = Sp4mwarsManager.getInstance ();
        }
        setFill (0);
        setAnchor (18);
        JLabel lab = UIFactory.CreateLabel (Sp4mwarsWizard.getResourceString("ldapParam"));
        lab.setFont(new Font (getFont().getName(),Font.BOLD,getFont().getSize()));
        add (lab, 3, 1);
        changeLine();
        addVerticalStrut ();
        changeLine();
        for (int i=0; i< keys.length; i++)
        {
            addHorizontalStrut (20);
            lab = UIFactory.CreateLabel (Sp4mwarsWizard.getResourceString (keys[i]));
            addLabel (lab);
            JTextField fld;
            // The port (index 1) uses a numeric field, and the credential (index 3) uses a masked
            // field.
            if (i==1)
            {
                fld = UIFactory.CreateJBTextField (JBTextField.NUMBERED_FIELD,(String) pModel.getVolatileProperty
                    (keys[i]),size[i]);
            } else if (i == 3)
                fld = UIFactory.CreatePasswordField((String) pModel.getVolatileProperty
                    (keys[i]),size[i]);
            else
                fld = UIFactory.CreateTextField ((String) pModel.getVolatileProperty
                    (keys[i]), size[i]);
            // Each field is registered in wizard.components under its key and kept in sync with
            // the model by a ModelAdapter.
            wizard.components.put (keys[i], fld);
            fld.getDocument().addDocumentListener (new ModelAdapter (keys[i],pModel));
            add (fld);
            changeLine();
        } // for

        addHorizontalStrut (20);
        lab = UIFactory.CreateLabel (Sp4mwarsWizard.getResourceString ("checkLdap"));
        addLabel (lab);
        JButton btn = UIFactory.CreateButton (Sp4mwarsWizard.getResourceString ("check"));
        btn.setName ("check");
        btn.setActionCommand ("check");
        btn.addActionListener (this);
        add (btn);
        changeLine();
        
        terminate();
    }

    void setLdap ()
    {
        m.setLdapHost ((String) pModel.getVolatileProperty ("sWLdapHost"));
        // parseInt throws on an empty, missing or non-numeric port. In actionPerformed that lands
        // in the generic catch with level 1.
        m.setLdapPort (Integer.parseInt ((String) pModel.getVolatileProperty ("sWLdapPort")));
        m.setLdapPrincipal ((String) pModel.getVolatileProperty ("sWLdapPrincipal"));
        m.setLdapCredential ((String) pModel.getVolatileProperty ("sWLdapCredential"));
                
        m.setLdapAuthName ((String) pModel.getVolatileProperty("sWLdapAuthUrl"));
        m.setLdapUserBase ((String) pModel.getVolatileProperty("sWLdapUrl"));
        m.setLdapUserId ((String) pModel.getVolatileProperty("sWLdapUid"));
        m.setLdapUserName ((String) pModel.getVolatileProperty("sWLdapName"));
        m.setLdapUserPattern ((String) pModel.getVolatileProperty("sWLdapSearch"));
    }

    /**
     * Runs the same three steps as the Check button but passes any failure to the caller instead
     * of showing a dialog.
     */
    void checkLdap () throws Exception
    {
        setLdap ();
        m.checkConfig ();
        m.getAllUsers (1);
    }

    public void actionPerformed (ActionEvent e)
    {
        // Progress counter shown in the error text. A value of 1 means setLdap or checkConfig
        // failed, 2 means getAllUsers failed, and 3 means both calls had succeeded.
        int level = 1;
        
        try {
            setLdap();
            m.checkConfig ();
            level++;
            m.getAllUsers (1);
            level++;
            String[] msg = new String[1];
            msg[0] = Sp4mwarsWizard.getResourceString ("ldapOK");
            UIFactory.MessageBox (this, Sp4mwarsWizard.getResourceString ("ldapOK"),
                                  msg, JOptionPane.INFORMATION_MESSAGE);
            
        } catch (javax.naming.CommunicationException ex)
        {
            String[] msg = new String[2];
            msg[0] = Sp4mwarsWizard.getResourceString ("ldapCnxError");
            msg[1] = ex.getMessage ();

            UIFactory.AlertBox (this, Sp4mwarsWizard.getResourceString ("ldapError"), msg);
        } catch (Exception ex)
        {
            String[] msg = new String[2];
            msg[0] = Sp4mwarsWizard.getResourceString ("ldapError")+" ("+level+")";
            msg[1] = ex.toString();
            
            UIFactory .AlertBox (this,
                                 Sp4mwarsWizard.getResourceString ("ldapError"),
                                 msg);
        }
    }
}
