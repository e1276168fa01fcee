/*
 * Shows the license text in a read-only scrolling area above accept and decline radio buttons, and
 * lets the wizard go forward only once accept is selected or the wizard is in debug mode. The
 * constructor builds the panel. After that, an EnableNext adapter and actionPerformed keep the
 * wizard's Next button in line with enableNext. Unless the wizard is the personal edition, the
 * "-eval-" marker in the license text is replaced by an evaluation clause. The personal-edition
 * flag also decides whether Back is offered. The initial radio selection comes from the prefs
 * model's "acceptLicense" volatile property.
 */
package zenvizo.spamwars.install;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import zenvizo.install.AbstractWizard;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIConstant;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.EnableNext;
import zenvizo.ui.wizard.WizardCardEvent;

public class SWLicenseCard extends SWCard implements ActionListener {

    PrefsModel pModel;
    /**
     * Read by enableNext outside debug mode, so it has to be built by createMainPanel before that
     * check runs.
     */
    JRadioButton accept;
    Sp4mwarsWizard wizard;
    boolean showDoc;

    public SWLicenseCard(AbstractWizard wizard, PrefsModel pModel) {

        super(wizard, true);
        this.wizard = (Sp4mwarsWizard) wizard;
        this.pModel = pModel;

        String s = Sp4mwarsWizard.getResourceString("spamwarsLicense");
        setSummaryTitle(s);
        setSummaryText(Sp4mwarsWizard.getResourceString("summary-license"));
        setCenter(createMainPanel(pModel));

        // Added after setCenter, so accept already exists when anything asks enableNext.
        addDataAdapter(new EnableNext(this, wizard.getNextBtn()));

    }

    public boolean hasHelp() {
        return false;
    }

    public boolean hasNext() {
        return enableNext();
    }

    public boolean hasPrev() {
        // Back is offered only in the personal edition, and enablePrev follows the same rule.
        return wizard.personalEdition;
    }

    public boolean isLast() {
        return false;
    }

    public boolean enablePrev() {
        return hasPrev();
    }

    public boolean enableNext() {

        // Debug mode lets Next through without the license being accepted.
        if (wizard.debug) return true;
        return accept.isSelected();
    }

    public boolean validateCard() {
        return true;
    }

    public boolean validated() {
        return true;
    }

    public void wizardCardChanged(WizardCardEvent evt) {

        // Only events where this card is the one being left are considered. The switch has no
        // cases, so every type returns with no effect.
        if (!evt.getOldComponent().equals(this)) return;
        switch (evt.getType()) {
            default:
                return;
        }

    }

    public void componentShown() {

        super.componentShown();
        // Tells the wizard that the current screen is "accept-license".
        wizard.setCurrentScreen("accept-license");
        if (wizard.debug) System.err.println("card " + this.getClass().getName());

    }

    JPanel createMainPanel(PrefsModel pModel) {

        JPanel jp = new JPanel();
        jp.setBorder(UIConstant.emptyBorder5);
        GridBagLayout gb = new GridBagLayout();
        jp.setLayout(gb);
        GridBagConstraints cons = new GridBagConstraints();

        int y = 0;

        String licence = Sp4mwarsWizard.getResourceString("spamwarsLicenseText");
        String eval = "";
        // In the personal edition eval stays empty, so each "-eval-" marker is simply removed.
        // Otherwise each marker becomes the evaluation clause.
        if (!wizard.personalEdition) eval = Sp4mwarsWizard.getResourceString("spamwarsEvalLicenseText");
        licence = licence.replaceAll("-eval-", eval);
        // 30 rows by 10 columns only sets the preferred size. Longer text scrolls inside the
        // scroll pane.
        JTextArea txt = new JTextArea(licence, 30, 10);
        txt.setFont(new Font("Monospaced", Font.PLAIN, 12));
        txt.setEditable(false);
        JScrollPane jsp = new JScrollPane(txt);
        cons.fill = GridBagConstraints.BOTH;
        cons.gridwidth = 3;
        cons.weightx = 1.0;
        cons.weighty = 0;
        cons.gridx = 0;
        cons.gridy = y;
        gb.setConstraints(jsp, cons);
        jp.add(jsp);
        y++;

        ButtonGroup grp = new ButtonGroup();
        // The unboxing needs "acceptLicense" to hold a Boolean. A null throws NullPointerException
        // and any other type throws ClassCastException.
        boolean b = ((Boolean) pModel.getVolatileProperty("acceptLicense")).booleanValue();
        accept = UIFactory.CreateRadioButton(Sp4mwarsWizard.getResourceString("accept"), b);
        accept.setActionCommand("accept");
        accept.addActionListener(this);
        // Both buttons share one ButtonGroup, so selecting one clears the other. Decline starts as
        // the opposite of accept.
        grp.add(accept);
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.gridwidth = 1;
        cons.weightx = 0;
        cons.gridx = 0;
        cons.gridy = y;
        gb.setConstraints(accept, cons);
        jp.add(accept);

        JRadioButton rb = UIFactory.CreateRadioButton(Sp4mwarsWizard.getResourceString("decline"), !b);
        rb.setActionCommand("decline");
        rb.addActionListener(this);
        grp.add(rb);
        cons.fill = GridBagConstraints.HORIZONTAL;
        // Decline spans columns 1 and 2 with weight 1, which leaves accept at its natural width in
        // column 0.
        cons.gridwidth = 2;
        cons.weightx = 1.0;
        cons.gridx = 1;
        cons.gridy = y;
        gb.setConstraints(rb, cons);
        jp.add(rb);
        y++;

        // The 50-pixel strut shares row 0 with the text area and carries weighty 1.0. Row 0
        // therefore takes all spare height, and the BOTH-filled scroll pane grows with the window.
        Component box = Box.createHorizontalStrut(50);
        cons.weightx = 1.0;
        cons.weighty = 1.0;
        cons.gridwidth = 3;
        cons.gridx = 0;
        cons.gridy = 0;
        gb.setConstraints(box, cons);
        jp.add(box);

        return jp;
    }


    public void actionPerformed(ActionEvent e) {
        // Both radio buttons arrive here. The action command is not checked, because enableNext
        // reads accept directly.
        wizard.getNextBtn().setEnabled(enableNext());
    }

}
