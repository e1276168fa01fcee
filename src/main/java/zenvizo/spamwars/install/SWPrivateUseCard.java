/*
 * Asks the user to confirm non-commercial use with an HTML notice and a checkbox. Next is enabled
 * only while the checkbox is ticked. Before the panel is built, the constructor resets the
 * "privateUse" volatile property to the wizard's debug flag, so debug runs start ticked. The
 * checkbox then writes its state back to that property on each click. Back is refused when
 * installing from the exe. The card also drives the wizard's help frame: it toggles on the help
 * event, hides on leaving, and when shown it moves a visible frame to this card's topic.
 */
package zenvizo.spamwars.install;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

import zenvizo.install.AbstractWizard;
import zenvizo.install.ZenvizoInstall;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.EnableNext;
import zenvizo.ui.wizard.WizardCardEvent;

public class SWPrivateUseCard extends SWCard implements ActionListener {

    PrefsModel pModel;
    ZenvizoInstall install;

    JCheckBox privateUse;

    SWPrivateUseCard(AbstractWizard wizard, PrefsModel pModel) {

        super(wizard, true);
        // Set on every construction, and before createMainPanel casts this property to Boolean for
        // the checkbox's initial state.
        pModel.setVolatileProperty("privateUse", new Boolean(this.wizard.debug));

        summaryTxt.setRows(2);
        this.pModel = pModel;
        install = (ZenvizoInstall) wizard.install;

        setSummaryTitle(Sp4mwarsWizard.getResourceString("title"));
        setSummaryText(Sp4mwarsWizard.getResourceString("summary-private"));
        setStatus("");
        // Status text shows in red, and enableNext clears it on each check.
        setStatusColor(Color.RED);
        setCenter(createMainPanel(pModel));

        addDataAdapter(new EnableNext(this, wizard.getNextBtn()));

    }

    public boolean hasHelp() {
        return false;
    }

    public boolean hasNext() {
        return enableNext();
    }

    public boolean hasPrev() {
        if (Sp4mwarsWizard.installFromExe) return false;
        return true;
    }

    public boolean isLast() {
        return false;
    }

    public boolean enablePrev() {
        if (Sp4mwarsWizard.installFromExe) return false;
        return true;
    }

    public boolean enableNext() {
        setStatus("");
        return privateUse.isSelected();
    }

    public boolean validated() {

        return true;
    }

    public void wizardCardChanged(WizardCardEvent evt) {

        if (!evt.getOldComponent().equals(this)) return;
        // 2: help, 3 and 4: leaving the card
        switch (evt.getType()) {
            case 2:
                AbstractWizard wiz = (AbstractWizard) parent;
                // Help acts as a toggle. If this card's topic is already showing it is hidden,
                // otherwise showHelp is called with this topic.
                if ("sp4mwars.help.privateUse".equals(wiz.currentHelp) && wiz.helpFrame.isShowing())
                    wiz.hideHelp();
                else
                    wiz.showHelp("sp4mwars.help.privateUse");
                break;
            case 3:
                // Leaving the card closes the help frame only if it is visible.
                if (((AbstractWizard) parent).helpFrame.isShowing()) ((AbstractWizard) parent).hideHelp();
                break;
            case 4:
                if (((AbstractWizard) parent).helpFrame.isShowing()) ((AbstractWizard) parent).hideHelp();
                break;
        }

    }

    public void componentShown() {

        super.componentShown();
        wizard.setCurrentScreen("private-use");
        // A visible help frame on another topic switches to this card's topic. A hidden frame
        // stays hidden.
        if (!"sp4mwars.help.privateUse".equals(((AbstractWizard) parent).currentHelp) && ((AbstractWizard) parent).helpFrame.isShowing()) {
            ((AbstractWizard) parent).showHelp("sp4mwars.help.privateUse");
        }
        if (wizard.debug) System.err.println("card " + this.getClass().getName());

    }

    JPanel createMainPanel(PrefsModel pModel) {

        JBGridLayoutPanel p = new JBGridLayoutPanel();
        p.setFill(GridBagConstraints.NONE);
        p.setAnchor(GridBagConstraints.NORTHWEST);

        JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("privateUse"));
        lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
        p.add(lab, 2, 1);
        p.changeLine();

        p.addVerticalStrut(20);
        p.changeLine();

        p.setFill(GridBagConstraints.BOTH);
        p.setAnchor(GridBagConstraints.NORTH);
        // The notice is set two points smaller than the card's font.
        Font f = new Font(getFont().getName(), getFont().getStyle(), getFont().getSize() - 2);

        p.addHorizontalStrut(10);
        JTextPane tp = new JTextPane();
        tp.setEditable(false);
        tp.setBackground(p.getBackground());
        tp.setFont(f);
        tp.setMargin(new Insets(0, 0, 0, 0));
        // The content type is set before setText, so the string is parsed as HTML.
        tp.setContentType("text/html");
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body><font face=\"Verdana,Geneva\" size=3>");
        sb.append(Sp4mwarsWizard.getResourceString("personalUse"));
        sb.append("</font></body></html>");
        tp.setText(sb.toString());
        p.add(tp, true);
        p.changeLine();

        p.addVerticalStrut(40);
        p.changeLine();

        p.addHorizontalStrut(10);
        JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The cast relies on the Boolean stored by the constructor.
        privateUse = UIFactory.CreateCheckBox("", ((Boolean) pModel.getVolatileProperty("privateUse")).booleanValue());
        privateUse.setActionCommand("privateUse");
        privateUse.addActionListener(this);
        p1.add(privateUse);
        // The wording is a separate text area beside the checkbox, so only the box itself toggles
        // the choice.
        JTextArea text = UIFactory.CreateTextZoneArea(Sp4mwarsWizard.getResourceString("acceptNotCommercial"), 50, 3);
        p1.add(text);
        p.add(p1);
        p.changeLine();

        p.terminate();

        return p;
    }


    public void actionPerformed(ActionEvent e) {

        // The model is updated first, then Next is re-evaluated from the same checkbox.
        if ("privateUse".equals(e.getActionCommand())) {
            pModel.setVolatileProperty("privateUse", new Boolean(privateUse.isSelected()));
            wizard.getNextBtn().setEnabled(enableNext());
        }

    }

}
