/*
 * Installer wizard card that collects the Java home, install home, instance name and admin user,
 * and writes each entry into the PrefsModel's volatile properties through document listeners.
 * enableNext keeps Next disabled until the instance name is non-blank. validateCard then checks
 * the Java path, looks for an existing repository/conf/server.xml and picks the first free
 * repository.N directory name. Unless personal or debug mode applies, it also prompts for the
 * admin password. The passDialog and enableUserDialog flags are shared by validateCard and
 * actionPerformed, so the password dialog is forced at most once while the Edit button can reopen
 * it. wizardCardChanged and componentShown keep the help frame on this card's topic.
 */
package zenvizo.spamwars.install;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import zenvizo.install.AbstractWizard;
import zenvizo.install.ZenvizoInstall;
import zenvizo.install.ModelAdapter;
import zenvizo.install.SearchJDK;
import zenvizo.ui.ComponentEnabler;
import zenvizo.ui.DefaultBrowseButtonAdapter;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.PasswordDlog;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.EnableNext;
import zenvizo.ui.wizard.WizardCardEvent;

/**
 * A Zenvizo installation card
 */
class SWInstallCard extends SWCard implements ActionListener
{
    PrefsModel pModel;
    ComponentEnabler enabler = new ComponentEnabler();
    ZenvizoInstall install;
    JCheckBox client, server, trayicon;
    /**
     * Set to true by validateCard when server.xml is found under the chosen home.
     */
    boolean hasConfirmInstall = false;
    /**
     * Becomes true once the password dialog has been handled or skipped. validateCard then stops
     * prompting, and a cancelled Edit dialog keeps the earlier credentials instead of resetting
     * them to admin/admin.
     */
    boolean passDialog = false;
    boolean renameRepositoryConfirmed;
    /**
     * The server.xml location last probed by validateCard.
     */
    File srv;
    /**
     * The first repository.N path that does not exist yet. It is only assigned when server.xml
     * exists.
     */
    File oldInst;
    /**
     * Cleared for the personal edition in validateCard; after that, the Edit action opens no
     * dialog.
     */
    boolean enableUserDialog = true;
    JButton editUserButton;
    JLabel editUserLabel;
    
    SWInstallCard (AbstractWizard wizard, PrefsModel pModel)
    {
        super (wizard, true);
        summaryTxt.setRows (2);
        this.pModel = pModel;
        this.install = (ZenvizoInstall) wizard.install;
        setSummaryTitle (Sp4mwarsWizard.getResourceString ("title"));
        setSummaryText (Sp4mwarsWizard.getResourceString ("summary"));
        setStatus ("");
        setStatusColor (Color.RED);
        
        setCenter (createMainPanel (pModel));
        
        // add default data adapter
        addDataAdapter (new EnableNext (this, wizard.getNextBtn()));
    }
    
    public boolean hasHelp ()
    {
        return true;
    }
    
    public boolean hasPrev ()
    {
        return true;
    }
    
    public boolean hasNext ()
    {
        return true;
    }
    
    public boolean isLast ()
    {
        return false;
    }
    
    public boolean enablePrev ()
    {
        return true;
    }
    
    boolean validated()
    {
        return true;
    }
    
    /** Next is enabled once an instance name is set */
    public boolean enableNext()
    {
        // A name made only of whitespace counts as missing. The status line carries the reason
        // while Next is refused and is cleared on success.
        String s = (String) pModel.getVolatileProperty ("zenvizoName");
        if (s != null) s = s.trim ();
        if ((s == null) || (s.length() == 0))
        {
            setStatus (Sp4mwarsWizard.getResourceString ("srv.noName"));
            return false;
        }
        
        setStatus ("");
        return true;
    }
    
    public boolean validateCard()
    {
        try
        {
            // A null javaHome makes length() throw. The catch below then shows the exception text
            // in an alert and returns false.
            String jdk = (String) pModel.getVolatileProperty ("javaHome");
            if (jdk.length() == 0)
            {
                String mess[] = new String[2];
                mess[0] = (String) pModel.getVolatileProperty ("javaHome");
                mess[1] = Sp4mwarsWizard.getResourceString ("srv.noJdk");

                UIFactory.AlertBox (this,
                                    Sp4mwarsWizard.getResourceString ("error"),
                                    mess);
                return false;
            }
            
            // An empty path and a path rejected here both produce the same srv.noJdk alert, which
            // shows the path on its first line.
            boolean b = SearchJDK.isJREPath (jdk);
            if (!b)
            {
                String mess[] = new String[2];
                mess[0] = (String) pModel.getVolatileProperty ("javaHome");
                mess[1] = Sp4mwarsWizard.getResourceString ("srv.noJdk");

                UIFactory.AlertBox (this,
                                    Sp4mwarsWizard.getResourceString ("error"),
                                    mess);
                return false;
            }
        
            String jbHome = ((String) pModel.getVolatileProperty ("zenvizoHome"));
            
            // check if zenvizo already exists (server.xml)
            String cfg = jbHome + "/repository/conf/server.xml";
            // Paths are built with '/' and then converted to the platform separator, so the same
            // code works on Windows and Unix.
            srv = new File (cfg.replace('/',File.separatorChar));
            if (srv.exists())
            {
                // Probe for the first unused numbered name. For example, if repository.1 and
                // repository.2 exist, the loop stops with oldInst at repository.3.
                int version = 1;
                cfg = jbHome + "/repository." + version;
                oldInst = new File (cfg.replace('/',File.separatorChar));
                while (oldInst.exists())
                {
                    version++;
                    cfg = jbHome + "/repository." + version;
                    oldInst = new File (cfg.replace('/',File.separatorChar));
                }
                
                // server.xml exists, mark the existing repository for renaming
                hasConfirmInstall = true;
                renameRepositoryConfirmed = true;
            }
            
            
            // The personal edition never shows the password dialog here, and later Edit clicks are
            // ignored.
            if (wizard.personalEdition)
            {
                passDialog = true;
                enableUserDialog = false;
            }
            
            // passDialog is set after the dialog closes, so repeated validation does not prompt
            // again. Debug mode skips the prompt entirely.
            if (enableUserDialog && (!wizard.debug) && (!passDialog))
            {
                String user = (String) pModel.getVolatileProperty ("zenvizoUser");
                // An empty stored user is offered as admin in the dialog.
                if ((user == null) || (user.length() == 0)) user = "admin";
                PasswordDlog pass = new PasswordDlog (this,Sp4mwarsWizard.getResourceString("chooseAdminPassword"),user,true);
                pass.setVisible (true);
                if (pass.isValidated ())
                {
                    pModel.setVolatileProperty ("zenvizoUser",pass.getUserName());
                    pModel.setVolatileProperty ("zenvizoPass1",pass.getNewPassword());
                } else
                {
                    pModel.setVolatileProperty ("zenvizoUser","admin");
                    pModel.setVolatileProperty ("zenvizoPass1","admin");
                    UIFactory.WarningBox (this, Sp4mwarsWizard.getResourceString("warning"), Sp4mwarsWizard.getResourceString("srv.passDefault"));
                }
                passDialog = true;
            }
            // The result is true even when an existing repository was found; that case is recorded
            // only in the flags and file fields.
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            UIFactory.AlertBox (this,Sp4mwarsWizard.getResourceString("error"),e.toString ());
            return false;
        }
    }
    
    public void wizardCardChanged (WizardCardEvent evt)
    {
        // The card reacts only to events in which it is the component being left.
        if (!evt.getOldComponent().equals(this)) return;
            switch (evt.getType())
            {
            // Type 0 refreshes the help frame with the mode topic, but only if help is already
            // visible.
            case 0:
                if (((AbstractWizard) parent).helpFrame.isShowing())
                    ((AbstractWizard) parent).showHelp ("sp4mwars.help.mode");
                break;
            // Type 2 toggles the install topic: it hides help when that topic is already showing,
            // otherwise it shows it. Types 3 and 4 just hide a visible help frame.
            case 2:
                if (("sp4mwars.help.install".equals(((AbstractWizard) parent).currentHelp)) && 
                    (((AbstractWizard) parent).helpFrame.isShowing()))
                    ((AbstractWizard) parent).hideHelp ();
                else
                    ((AbstractWizard) parent).showHelp ("sp4mwars.help.install");
                break;
            case 3:
                if (((AbstractWizard) parent).helpFrame.isShowing())
                    ((AbstractWizard) parent).hideHelp ();
                break;
            case 4:
                if (((AbstractWizard) parent).helpFrame.isShowing())
                    ((AbstractWizard) parent).hideHelp ();
                break;
            }
    }

    public void componentShown ()
    {
        super.componentShown();
        wizard.setCurrentScreen ("install");
        // The help frame is switched to the install topic only when it is already visible and
        // showing some other topic; a hidden frame stays hidden.
        if ((!"sp4mwars.help.install".equals(((AbstractWizard) parent).currentHelp)) && 
            (((AbstractWizard) parent).helpFrame.isShowing()))
            ((AbstractWizard) parent).showHelp ("sp4mwars.help.install");
        if (wizard.debug) System.err.println("card "+this.getClass().getName());
    }

    
    /**
     * create the java, zenvizo home, instance & admin selector
     * @return the panel
     */
    JPanel createMainPanel (PrefsModel pModel)
    {
        JBGridLayoutPanel p = new JBGridLayoutPanel ();
        p.setFill (0);
        p.setAnchor (18);
        // title
        if (!wizard.personalEdition)
        {
            JLabel lab = UIFactory.CreateLabel (Sp4mwarsWizard.getResourceString("install"));
            lab.setFont(new Font (getFont().getName(),Font.BOLD,getFont().getSize()));
            p.add (lab, 4, 1);
            p.changeLine();
        }
        
        p.addVerticalStrut (30);
        p.changeLine();
        String[] keys = {"javaHome",  "zenvizoHome", "zenvizoName", "zenvizoUser"};
        // The second condition limits the personal edition to the first two rows (javaHome and
        // zenvizoHome). Other editions get all four rows.
        for (int i=0; (i< keys.length) && ((!wizard.personalEdition) || (i <= 1)); i++)
        {
            JLabel lab = UIFactory.CreateLabel (Sp4mwarsWizard.getResourceString(keys[i]));
            p.addLabel (lab);
            if (i == 3)
                editUserLabel = lab;
            // The first two keys are directories: a text zone plus a Choose button whose chooser
            // accepts directories only.
            if (i < 2) // file
            {
                JTextField fld = UIFactory.CreateTextZone ((String) pModel.getVolatileProperty
                    (keys[i]), 20);
                // The ModelAdapter copies every edit into the volatile property of the same key,
                // which is what enableNext and validateCard read.
                fld.getDocument().addDocumentListener (new ModelAdapter
                    (keys[i], pModel));
                fld.setBorder (new LineBorder (Color.darkGray));
                p.add (fld);
                p.addHorizontalStrut (10);
                JButton btn = UIFactory.CreateButton (Sp4mwarsWizard.getResourceString("choose"));
                DefaultBrowseButtonAdapter act = new DefaultBrowseButtonAdapter (fld,null,"Choose",JFileChooser.OPEN_DIALOG,JFileChooser.DIRECTORIES_ONLY,false);
                btn.addActionListener (act);
                p.add (btn);
            } else if (i == 2) // instance name
            {
                JTextField fld = UIFactory.CreateTextField ((String) pModel.getVolatileProperty
                    (keys[i]), 20);
                // Registering the instance-name field in wizard.components under its key lets the
                // wizard find it by that key.
                wizard.components.put (keys[i], fld);
                fld.getDocument().addDocumentListener (new ModelAdapter
                    (keys[i], pModel));
                p.add (fld, 3, 1);
            } else // admin user & password
            {
                // The user row has no text field. Its Edit button routes to actionPerformed, which
                // opens the password dialog.
                JButton btn = UIFactory.CreateButton (Sp4mwarsWizard.getResourceString("edit"));
                btn.addActionListener (this);
                p.add (btn, 3, 1);
                // editUserButton and editUserLabel are only assigned when this row is built, so
                // they remain null in the personal edition.
                if (i == 3)
                    editUserButton = btn;
            }
            
            p.changeLine();
            // An extra vertical gap follows the instance-name row, separating it from the admin
            // row.
            if (i == 2)
            {
                p.addVerticalStrut ();
                p.changeLine();
            }
        }
        
        p.addVerticalStrut ();
        p.changeLine();
        p.terminate();
        return p;
    }
    
    public void actionPerformed (ActionEvent e)
    {
        // The sWUseTrayicon command stores the source checkbox state as a Boolean. Any other
        // command, such as the Edit button's, opens the password dialog.
        if ("sWUseTrayicon".equals(e.getActionCommand()))
            pModel.setVolatileProperty (e.getActionCommand(), new Boolean(((JCheckBox) e.getSource()).isSelected()));
        else if (enableUserDialog)
        {
            String user = (String) pModel.getVolatileProperty ("zenvizoUser");
            String passwd = (String) pModel.getVolatileProperty ("zenvizoPass1");
            if ((user == null) || (user.length() == 0)) user = "admin";
            PasswordDlog pass = new PasswordDlog (this,Sp4mwarsWizard.getResourceString("chooseAdminPassword"),user,true);
            pass.setVisible (true);
            // A confirmed dialog always overwrites the user and password.
            if (pass.isValidated ())
            {
                pModel.setVolatileProperty ("zenvizoUser",pass.getUserName());
                pModel.setVolatileProperty ("zenvizoPass1",pass.getNewPassword());
            } else if (!passDialog)
            {
                pModel.setVolatileProperty ("zenvizoUser","admin");
                pModel.setVolatileProperty ("zenvizoPass1","admin");
                UIFactory.WarningBox (this, Sp4mwarsWizard.getResourceString("warning"), Sp4mwarsWizard.getResourceString("srv.passDefault"));
            }
            passDialog = true;
        }
    }
}

// SWInstallCard
