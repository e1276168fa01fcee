/*
 * Unix-layout installer card that takes the install home, admin user and a twice-typed password in
 * plain fields, binding each to the PrefsModel's volatile properties. enableNext checks the fields
 * in order: home, then user, password, confirmation and their match. It also derives javaHome from
 * the zenvizo.java system property, and hasNext reuses it, so every query refreshes the status
 * text. The personal edition needs only the home. validateCard only probes for an existing
 * repository/conf/server.xml and finds the first free repository.N name, recording the result in
 * fields. Help follows the install2 topic.
 */
package zenvizo.spamwars.install;

import java.awt.Color;
import java.awt.Font;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import zenvizo.install.AbstractWizard;
import zenvizo.install.ZenvizoInstall;
import zenvizo.install.ModelAdapter;
import zenvizo.ui.ComponentEnabler;
import zenvizo.ui.DefaultBrowseButtonAdapter;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.EnableNext;
import zenvizo.ui.wizard.WizardCardEvent;

/**
 * A Zenvizo installation card for unix formatted distributions
 */
class SWInstallUnixCard extends SWCard
{
    PrefsModel pModel;
    ComponentEnabler enabler = new ComponentEnabler();
    ZenvizoInstall install;
    /**
     * Set to true by validateCard when server.xml is found under the chosen home.
     */
    boolean hasConfirmInstall = false;
    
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
     * Column widths, matched by index to keys: 20 for the home and user fields, 15 for each
     * password field.
     */
    int[] size = {20, 20, 15, 15};
    /**
     * Row order for createMainPanel. Index 0 gets a directory chooser, 1 a plain field, and 2 and
     * 3 masked fields.
     */
    String[] keys = {"zenvizoHome", "zenvizoUser", "zenvizoPass1", "zenvizoPass2"};
    
    
    SWInstallUnixCard (AbstractWizard wizard, PrefsModel pModel)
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
        // Delegating to enableNext means each hasNext call also updates the status line and may
        // rewrite javaHome.
        return enableNext ();
    }
    
    public boolean isLast ()
    {
        return false;
    }
    
    public boolean enablePrev ()
    {
        return true;
    }
    
    boolean validated ()
    {
        return true;
    }
    
    /** Next is enabled once the home, admin user and matching passwords are set */
    public boolean enableNext ()
    {
        // The home is trimmed before the check, so a value of only spaces is reported as
        // mandatory.
        String s = (String) pModel.getVolatileProperty ("zenvizoHome");
        if (s != null)
            s = s.trim ();
        if ((s == null) || (s.length() == 0))
        {
            setStatus (Sp4mwarsWizard.getResourceString ("zenvizoHome") + " : "+Sp4mwarsWizard.getResourceString ("mandatory"));
            return false;
        }

        // derive javaHome from the zenvizo.java directory name under the chosen home
        if (System.getProperty ("zenvizo.java") != null)
        {
            String jre = System.getProperty ("zenvizo.java");
            // Keeps only the last path component of zenvizo.java, split on the platform separator.
            // For example, "/opt/pkg/jre" with a home of "/usr/zenvizo" gives a javaHome of
            // "/usr/zenvizo/jre". A value without a separator is appended whole.
            int slash = jre.lastIndexOf (File.separatorChar);
            if (slash != -1)
                jre = jre.substring(slash+1);
            pModel.setVolatileProperty ("javaHome", s+File.separatorChar+jre);
        }
        
        // The personal edition stops here: a non-blank home is enough, and user and password are
        // not required.
        if (wizard.personalEdition)
        {
            setStatus ("");
            return true;
        }
        
        s = (String) pModel.getVolatileProperty ("zenvizoUser");
        // Unlike the home, the user name is not trimmed, so a single space passes this check.
        if ((s == null) || (s.length() == 0))
        {
            setStatus (Sp4mwarsWizard.getResourceString ("noAdminUser"));
            return false;
        }
        
        String p1 = (String) pModel.getVolatileProperty ("zenvizoPass1");
        if ((p1 == null) || (p1.length() == 0))
        {
            setStatus (Sp4mwarsWizard.getResourceString ("noPassword"));
            return false;
        }
        
        String p2 = (String) pModel.getVolatileProperty ("zenvizoPass2");
        if ((p2 == null) || (p2.length() == 0))
        {
            setStatus (Sp4mwarsWizard.getResourceString ("noConfirmation"));
            return false;
        }

        // Compares the two entries exactly, case-sensitively and without trimming.
        if (!p1.equals (p2))
        {
            setStatus (Sp4mwarsWizard.getResourceString ("passNotMatch"));
            return false;
        }

        setStatus ("");
        return true;
    }
    
    public boolean validateCard ()
    {
        try
        {
            String jbHome = ((String) pModel.getVolatileProperty
                ("zenvizoHome"));
            // The trimmed home is used only for the probe below; the stored property keeps its
            // original spacing.
            if (jbHome != null)
                jbHome = jbHome.trim ();
            
            // check if zenvizo already exists (server.xml)
            String cfg = jbHome + "/repository/conf/server.xml";
            srv = new File (cfg.replace('/',File.separatorChar));
            if (srv.exists())
            {
                // Probe for the first unused numbered name. For example, with repository.1
                // existing, the loop ends with oldInst at repository.2.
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

            // The result is true whether or not an existing repository was found; the outcome
            // lives only in the fields set above.
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            UIFactory.AlertBox (this,
                                Sp4mwarsWizard.getResourceString ("error"),
                                e.toString ());
            return false;
        }
    }
    
    public void wizardCardChanged (WizardCardEvent evt)
    {
        // The card reacts only to events in which it is the component being left.
        if (!evt.getOldComponent().equals(this)) return;
            switch (evt.getType())
            {
            // Type 2 toggles the install2 topic: it hides help when that topic is already showing,
            // otherwise it shows it. Types 3 and 4 hide a visible help frame, and other types are
            // ignored.
            case 2:
                if (("sp4mwars.help.install2".equals(((AbstractWizard) parent).currentHelp)) && 
                    (((AbstractWizard) parent).helpFrame.isShowing()))
                    ((AbstractWizard) parent).hideHelp ();
                else
                    ((AbstractWizard) parent).showHelp ("sp4mwars.help.install2");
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
        super.componentShown ();
        wizard.setCurrentScreen ("install");
        // The help frame is switched to install2 only when it is already visible and showing some
        // other topic.
        if ((!"sp4mwars.help.install2".equals(((AbstractWizard) parent).currentHelp)) && 
            (((AbstractWizard) parent).helpFrame.isShowing ()))
            ((AbstractWizard) parent).showHelp ("sp4mwars.help.install2");
        if (wizard.debug)
            System.err.println ("card "+this.getClass().getName());
    }

    /**
     * create the zenvizo home & admin selector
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

        // The second condition limits the personal edition to the home row (i = 0). Other editions
        // get all four rows.
        for (int i=0; (i< keys.length) && ((!wizard.personalEdition) || (i <= 0)); i++)
        {
            JLabel lab = UIFactory.CreateLabel (Sp4mwarsWizard.getResourceString(keys[i]));
            p.addLabel (lab);
            // The home is a text zone with a Choose button whose chooser accepts directories only.
            if (i == 0) // file
            {
                JTextField fld = UIFactory.CreateTextZone ((String) pModel.getVolatileProperty
                    (keys[i]), size[i]);
                fld.getDocument().addDocumentListener (new ModelAdapter
                    (keys[i], pModel));
                fld.setBorder (new LineBorder (Color.darkGray));
                p.add (fld);
                p.addHorizontalStrut (10);
                JButton btn = UIFactory.CreateButton (Sp4mwarsWizard.getResourceString("choose"));
                DefaultBrowseButtonAdapter act = new DefaultBrowseButtonAdapter (fld,null,"Choose",JFileChooser.OPEN_DIALOG,JFileChooser.DIRECTORIES_ONLY,false);
                btn.addActionListener (act);
                p.add (btn);
            } else if (i == 1) // admin user
            {
                JTextField fld = UIFactory.CreateTextField ((String) pModel.getVolatileProperty
                    (keys[i]), size[i]);
                // Registered in wizard.components under its key so the wizard can find the field
                // by that key.
                wizard.components.put (keys[i], fld);
                fld.getDocument().addDocumentListener (new ModelAdapter
                    (keys[i], pModel));
                p.add (fld, 3, 1);
            } else // passwords
            {
                // Both password keys get masked fields; enableNext later compares their contents.
                JTextField fld = UIFactory.CreatePasswordField ((String) pModel.getVolatileProperty
                    (keys[i]), size[i]);
                wizard.components.put (keys[i], fld);
                fld.getDocument().addDocumentListener (new ModelAdapter
                    (keys[i], pModel));
                p.add (fld, 3, 1);
            }
            
            p.changeLine ();

            // An extra vertical gap follows the home row, separating it from the credential rows.
            if (i == 0)
            {
                p.addVerticalStrut ();
                p.changeLine ();
            }
        }

        p.terminate();
        return p;
    }
    
}
