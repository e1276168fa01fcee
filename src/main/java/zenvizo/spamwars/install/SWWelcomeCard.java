/*
 * Builds the first card of the install wizard: a title and summary taken from resource strings
 * with "%s" filled in as "SpamWars", over a centred splash image. Next is always enabled and there
 * is no Previous. In debug mode this card also counts as the last one.
 */
package zenvizo.spamwars.install;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import zenvizo.install.AbstractWizard;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.wizard.EnableNext;
import zenvizo.ui.wizard.WizardCardEvent;

public class SWWelcomeCard  extends SWCard {
    /**
     * Resolved relative to Sp4mwarsWizard's package, not this card's. Field initializers run once
     * super returns, so it is set before the constructor calls createMainPanel.
     */
    String imageFile = "spamwars-splash.png";
    
    public SWWelcomeCard (AbstractWizard wzd, PrefsModel pModel) {
        super ( wzd, true );
        

        // replaceAll reads "%s" as a regex that matches the literal text, so every occurrence
        // becomes the product name.
        String s = Sp4mwarsWizard.getResourceString ("sp4mwars.welcome.title").replaceAll ("%s", "SpamWars");
        setSummaryTitle ( s );
        s = Sp4mwarsWizard.getResourceString("sp4mwars.welcome.summary").replaceAll ("%s", "SpamWars");
        setSummaryText ( s );
        setCenter ( createMainPanel (pModel) );
        addDataAdapter ( new EnableNext ( this, wzd.getNextBtn() ));
    }

    public boolean isLast() {
        return wizard.debug;
    }
    public boolean hasHelp() {
        return false;
    }
    /**
     * Since enableNext always returns true, Next is always offered.
     */
    public boolean hasNext() {
        return enableNext();
    }

    public boolean hasPrev() {
        return false;
    }

    public boolean enablePrev () {
        return true;
    }


    public boolean enableNext() {
        return true;
    }

    public boolean validateCard() {
        return true;
    }

    public boolean validated() {
        return true;
    }

    public void componentShown() {
        super.componentShown();
        // Runs on every display of the card, not just the first.
        wizard.setCurrentScreen( "welcome" );
        if ( wizard.debug ) System.err.println("card " + getClass().getName() );
    }


    public void wizardCardChanged(WizardCardEvent evt) {
        if ( !evt.getOldComponent().equals(this)) return;
        switch ( evt.getType() ) {
            default:
                break;
        }
    }

        JPanel createMainPanel(PrefsModel pModel) {
                JPanel jp = new JPanel();
                GridBagLayout gb = new GridBagLayout();
                GridBagConstraints cons = new GridBagConstraints();
                jp.setLayout(gb);
                
                ImageIcon image = new ImageIcon ( Sp4mwarsWizard.class.getResource( imageFile ) );
        JLabel lab = new JLabel ( image );
        // Both weights of 1.0 give this single cell all spare space, so the CENTER anchor keeps
        // the image centred as the panel resizes.
        cons.weightx = 1.0;
        cons.weighty = 1.0;
        cons.anchor = cons.CENTER;
        gb.setConstraints (lab, cons );
        jp.add ( lab );
                return jp;
        }

}
