/*
 * Edits nine server properties: three durations, a retry count, three checkboxes, and a clamd host
 * and port that are enabled only while the third checkbox is ticked. Each field is built from the
 * parallel keys and size arrays and prefilled from the prefs model's volatile properties. It is
 * also placed in the wizard's components map. Text edits go back through ModelAdapter, and
 * checkbox clicks go back through actionPerformed. enableNext checks the values stored in the
 * model rather than the fields, and the first failure shows as red status text. Help handling
 * toggles on the help event, hides on leaving, and follows the topic when shown.
 */
package zenvizo.spamwars.install;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zenvizo.install.AbstractWizard;
import zenvizo.install.ZenvizoInstall;
import zenvizo.install.ModelAdapter;
import zenvizo.ui.ComponentEnabler;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBTextField;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.EnableNext;
import zenvizo.ui.wizard.WizardCardEvent;
import zenvizo.util.DateUtil;

class SWPropertiesCard extends SWCard implements ActionListener {

    PropertyChangeListener enabler;
    PrefsModel pModel;
    ZenvizoInstall install;

    /**
     * Width per key. 0 makes a checkbox holding a Boolean, 5 a number from 0 to 65535, 2 a number
     * from 1 to 20, and any other width a free text field. Entries 7 and 8 depend on the checkbox
     * at 6, so the order matters.
     */
    int size[] = {3, 3, 3, 2, 0, 0, 0, 10, 5};
    String keys[] = {"sWGreyTtl", "sWBlackMailTtl",
            "sWBlackTtl", "sWNbRetry", "sWAllowVacation",
            "sWAllowOwnRegistration", "sWClamd", "sWClamdHost", "sWClamdPort"};

    /**
     * Set in createMainPanel when index 6 is reached. enableNext reads it, so the panel must exist
     * before enableNext runs.
     */
    JCheckBox clamdMode;

    /**
     * Receives clamdMode's action events and holds the clamd host and port labels and fields.
     */
    ComponentEnabler clamdModeEnabler = new ComponentEnabler();

    SWPropertiesCard(AbstractWizard wizard, PrefsModel pModel) {

        super(wizard, true);
        summaryTxt.setRows(2);
        this.pModel = pModel;
        install = (ZenvizoInstall) wizard.install;

        setSummaryTitle(Sp4mwarsWizard.getResourceString("title"));
        setSummaryText(Sp4mwarsWizard.getResourceString("summary-properties"));
        setStatus("");
        setStatusColor(Color.RED);
        setCenter(createMainPanel(pModel));

        addDataAdapter(new EnableNext(this, wizard.getNextBtn()));


    }

    public boolean hasHelp() {
        return true;
    }

    public boolean hasNext() {
        return enableNext();
    }

    public boolean hasPrev() {
        return true;
    }

    public boolean isLast() {
        return false;
    }

    public boolean enablePrev() {
        return true;
    }

    public boolean enableNext() {
        // Checked in order, and only the first missing or bad value is reported.
        final String[] mandatory = new String[]{
                "sWGreyTtl", "sWBlackMailTtl",
                "sWBlackTtl", "sWNbRetry"
        };
        for (int i = 0; i < mandatory.length; i++) {
            // Reads the model, so typed text counts only once ModelAdapter has stored it.
            String s = (String) pModel.getVolatileProperty(mandatory[i]);
            if (s != null) s = s.trim();
            if (s == null || s.length() == 0) {
                setStatus(Sp4mwarsWizard.getResourceString(mandatory[i]) + " : " +
                        Sp4mwarsWizard.getResourceString("mandatory"));
                return false;
            }
            // the first three keys are durations and must be at least 3 minutes
            if (i < 3) {
                long t = DateUtil.getDuration(s);
                // 180000 is 3 × 60 × 1000, which is three minutes in milliseconds. A duration of
                // 150000 sets badPeriod and blocks Next. Index 3, the retry count, is only checked
                // for being present; its range comes from the field.
                if (t < 180000) {
                    setStatus(Sp4mwarsWizard.getResourceString(mandatory[i]) + " : " + Sp4mwarsWizard.getResourceString("badPeriod"));
                    return false;
                }
            }
        }
        // Host and port are mandatory only with clamd ticked. When it is unticked, whatever they
        // hold is ignored.
        if (clamdMode.isSelected()) {
            final String[] clam = new String[]{"sWClamdHost", "sWClamdPort"};
            for (int i = 0; i < clam.length; i++) {
                String s = (String) pModel.getVolatileProperty(clam[i]);
                if (s != null) s = s.trim();
                if (s == null || s.length() == 0) {
                    setStatus(Sp4mwarsWizard.getResourceString(clam[i]) + " : " +
                            Sp4mwarsWizard.getResourceString("mandatory"));
                    return false;
                }
            }
        }
        // Clears any earlier error once every check passes.
        setStatus("");
        return true;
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
                if ("sp4mwars.help.properties".equals(wiz.currentHelp) && wiz.helpFrame.isShowing())
                    wiz.hideHelp();
                else
                    wiz.showHelp("sp4mwars.help.properties");
                break;
            case 3:
                if (((AbstractWizard) parent).helpFrame.isShowing()) ((AbstractWizard) parent).hideHelp();
                break;
            case 4:
                if (((AbstractWizard) parent).helpFrame.isShowing()) ((AbstractWizard) parent).hideHelp();
                break;
        }

    }

    public void componentShown() {

        super.componentShown();
        // A visible help frame on another topic switches to this card's topic. A hidden frame
        // stays hidden.
        if (!"sp4mwars.help.properties".equals(((AbstractWizard) parent).currentHelp) && ((AbstractWizard) parent).helpFrame.isShowing()) {
            ((AbstractWizard) parent).showHelp("sp4mwars.help.properties");
        }
        if (wizard.debug) System.err.println("card " + this.getClass().getName());

    }

    JPanel createMainPanel(PrefsModel pModel) {

        JBGridLayoutPanel p = new JBGridLayoutPanel();
        p.setFill(GridBagConstraints.NONE);
        p.setAnchor(GridBagConstraints.NORTHWEST);

        JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("properties"));
        lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
        p.add(lab, 3, 1);
        p.changeLine();

        p.addVerticalStrut();
        p.changeLine();

        for (int i = 0; i < keys.length; i++) {
            p.addHorizontalStrut(20);
            lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(keys[i]));
            if (i == 7 || i == 8) {
                // clamdMode is already set at this point, because index 6 is handled in an earlier
                // pass of the loop. If it were not, this call would throw NullPointerException.
                lab.setEnabled(clamdMode.isSelected());
                clamdModeEnabler.add(lab);
            }
            p.addLabel(lab);
            if (size[i] > 0) {
                JTextField fld;
                if (size[i] == 5) {
                    fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, (String) pModel.getVolatileProperty(keys[i]), size[i]);
                    ((JBTextField) fld).setMin(0);
                    ((JBTextField) fld).setMax(65535);
                }
                else if (size[i] == 2) {
                    fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, (String) pModel.getVolatileProperty(keys[i]), size[i]);
                    ((JBTextField) fld).setMin(1);
                    ((JBTextField) fld).setMax(20);
                }
                else
                    fld = UIFactory.CreateTextField((String) pModel.getVolatileProperty(keys[i]), size[i]);
                wizard.components.put(keys[i], fld);
                // Each document change writes the text back to the model that enableNext reads.
                fld.getDocument().addDocumentListener(new ModelAdapter(keys[i], pModel));
                if (i == 7 || i == 8) {
                    fld.setEnabled(clamdMode.isSelected());
                    clamdModeEnabler.add(fld);
                }
                p.add(fld);
            }
            else {
                // Each checkbox key needs a Boolean already stored in the model, or the cast or
                // unboxing throws.
                JCheckBox check = UIFactory.CreateCheckBox("", ((Boolean) pModel.getVolatileProperty(keys[i])).booleanValue());
                wizard.components.put(keys[i], check);
                check.setActionCommand(keys[i]);
                check.addActionListener(this);
                p.add(check);
                if (i == 6) {
                    clamdMode = check;
                    // Besides this card's listener, which records the Boolean, clamdMode also
                    // notifies the enabler holding the host and port components.
                    clamdMode.addActionListener(clamdModeEnabler);
                }
            }
            p.changeLine();
        }
        p.terminate();

        return p;
    }


    public void actionPerformed(ActionEvent e) {

        // Keyed by the action command, which createMainPanel sets to each checkbox's property key,
        // so one handler serves all three checkboxes.
        if (e.getSource() instanceof JCheckBox)
            pModel.setVolatileProperty(e.getActionCommand(), new Boolean(((JCheckBox) e.getSource()).isSelected()));

    }

}
