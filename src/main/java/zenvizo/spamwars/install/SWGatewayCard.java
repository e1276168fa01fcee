/*
 * Lets the user set up gateway and POP mode, writing each edit straight into a PrefsModel.
 * createMainPanel builds two sections, each headed by a checkbox, with indented rows of labelled
 * controls generated from a key array. Each text field writes changes back to the model under its
 * key and is registered in wizard.components under the same key. Each section's controls are also
 * collected in a ComponentEnabler, and actionPerformed disables a section whose checkbox is
 * unchecked. wizardCardChanged and componentShown keep the help frame on the
 * "sp4mwars.help.gatewayMode" entry while this card is active.
 */
package zenvizo.spamwars.install;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zenvizo.install.AbstractWizard;
import zenvizo.install.ZenvizoInstall;
import zenvizo.install.ModelAdapter;
import zenvizo.ui.ComponentEnabler;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIConstant;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.EnableNext;
import zenvizo.ui.wizard.WizardCardEvent;

class SWGatewayCard extends SWCard implements ActionListener {

    PrefsModel pModel;

    /**
     * Each enabler gathers the controls of one section so their enabled state can be switched as a
     * group; each is also registered as a listener on its checkbox.
     */
    ComponentEnabler gatewayModeEnabler = new ComponentEnabler();
    ComponentEnabler popModeEnabler = new ComponentEnabler();
    ComponentEnabler ldapModeEnabler = new ComponentEnabler();

    ZenvizoInstall install;

    JCheckBox gatewayMode;
    JCheckBox popMode;
    JCheckBox ldapMode;

    /**
     * Parallel to szgw: szgw[i] is the text-field width for gatewayKeys[i], so "sWMaxMessageSize"
     * gets width 3. The last key gets a checkbox instead of a text field, so its width 0 is never
     * read.
     */
    String[] gatewayKeys = new String[] { "sWDomain", "sWRegMail", "sWMaxMessageSize", "sWLdapMode" };
    int[] szgw = new int[] { 20, 20, 3, 0 };

    /**
     * Parallel to swpop in the same way; the last key gets an Edit button instead of a field, so
     * its 0 width is never read.
     */
    String[] popKeys = new String[] { "sWRemoteSmtp", "sWRegMail", "sWRegParam" };
    int[] swpop = new int[] { 20, 20, 0 };

    /**
     * Constructor <br>
     *
     * @param wizard
     * @param pModel
     */
    SWGatewayCard(AbstractWizard wizard, PrefsModel pModel) {
        super(wizard, true);
        summaryTxt.setRows(2);

        this.pModel = pModel;
        this.install = (ZenvizoInstall) wizard.install;
        setSummaryTitle(Sp4mwarsWizard.getResourceString("sp4mwars.title")); // $NON-NLS-1$
        setSummaryText(Sp4mwarsWizard.getResourceString("sp4mwars.summary-gateway")); // $NON-NLS-1$

        setStatus(""); // $NON-NLS-1$
        setStatusColor(Color.RED);
        setCenter(createMainPanel(pModel));
        addDataAdapter(new EnableNext(this, wizard.getNextBtn()));
    }

    public boolean hasHelp() {
        return true;
    }

    public boolean hasPrev() {
        return true;
    }

    public boolean hasNext() {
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

    /**
     * @see zenvizo.ui.wizard.WizardCard#enableNext()
     */
    public boolean enableNext() {
        if (gatewayMode.isSelected()) {
        }
        if (popMode.isSelected()) {
        }
        // The status is cleared and true is returned whatever the checkboxes hold, so Next stays
        // enabled on this card.
        setStatus(""); // $NON-NLS-1$
        return true;
    }

    public boolean validateCard() {
        return true;
    }

    /**
     * @see zenvizo.ui.wizard.WizardCardListener#wizardCardChanged(zenvizo.ui.wizard.WizardCardEvent)
     */
    public void wizardCardChanged(WizardCardEvent evt) {
        // Only events whose old component is this card are handled; the parent is cast to
        // AbstractWizard for the help calls.
        if (!evt.getOldComponent().equals(this)) {
            return;
        }
        switch (evt.getType()) {
        // Type 2 toggles help: if the gateway-mode help is the current entry and its frame is
        // visible, it is hidden; otherwise that entry is shown.
        case 2:
            // toggle the help frame
            if ("sp4mwars.help.gatewayMode".equals(((AbstractWizard) parent).currentHelp)
                    && ((AbstractWizard) parent).helpFrame.isShowing()) {
                ((AbstractWizard) parent).hideHelp();
                break;
            }
            ((AbstractWizard) parent).showHelp("sp4mwars.help.gatewayMode");
            break;
        // Types 3 and 4 both close a visible help frame so it does not stay open once the event
        // leaves this card.
        case 3:
            if (((AbstractWizard) parent).helpFrame.isShowing()) {
                ((AbstractWizard) parent).hideHelp();
            }
            break;
        case 4:
            if (((AbstractWizard) parent).helpFrame.isShowing()) {
                ((AbstractWizard) parent).hideHelp();
            }
            break;
        default:
            break;
        }
    }

    /**
     * @see zenvizo.install.AbstractWizardCard#componentShown()
     */
    public void componentShown() {
        super.componentShown();
        // If the help frame is open on another entry, it switches to this card's entry; a closed
        // frame is left closed.
        if (!"sp4mwars.help.gatewayMode".equals(((AbstractWizard) parent).currentHelp)
                && ((AbstractWizard) parent).helpFrame.isShowing()) {
            ((AbstractWizard) parent).showHelp("sp4mwars.help.gatewayMode");
        }
        if (wizard.debug) {
            System.err.println("card " + getClass().getName()); //$NON-NLS-1$
        }
    }

    JPanel createMainPanel(PrefsModel pModel) {
        JPanel jp = new JPanel();

        jp.setBorder(UIConstant.emptyBorder5);
        GridBagLayout gb = new GridBagLayout();
        jp.setLayout(gb);
        // One constraints object is reused for every component. GridBagLayout.setConstraints
        // stores a copy, so each block sets all the fields it needs before the call.
        GridBagConstraints cons = new GridBagConstraints();
        cons.insets = new Insets(0, 4, 2, 0);
        cons.anchor = GridBagConstraints.NORTHWEST;
        cons.weighty = 0.0;

        // Row counter: the gateway heading is row 0, its four keys are rows 1–4, a spacer is row
        // 5, the POP heading is row 6, its three keys are rows 7–9 and the final spacer is row 10.
        int y = 0;

        // Gateway mode
        this.gatewayMode = UIFactory.CreateCheckBox("", ((Boolean) pModel.getVolatileProperty("sWGatewayMode")).booleanValue());
        gatewayMode.setName("gatewayMode"); // $NON-NLS-1$
        gatewayMode.setActionCommand("gatewayMode"); // $NON-NLS-1$
        gatewayMode.addActionListener(this);
        gatewayMode.addActionListener(gatewayModeEnabler);
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.gridwidth = 1;
        cons.weightx = 0.0;
        cons.gridx = 0;
        cons.gridy = y;
        gb.setConstraints(gatewayMode, cons);
        jp.add(gatewayMode);

        JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("sp4mwars.sWGatewayMode")); // $NON-NLS-1$
        lab.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        lab.setHorizontalAlignment(JLabel.LEFT);
        // Initial enabled states are copied from the section checkbox so the panel opens
        // consistent with the model.
        lab.setEnabled(gatewayMode.isSelected());
        gatewayModeEnabler.add(lab);
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.gridwidth = 2;
        cons.weightx = 1.0;
        cons.gridx = 1;
        cons.gridy = y;
        gb.setConstraints(lab, cons);
        jp.add(lab);
        y++;
        // indent
        for (int i = 0; i < gatewayKeys.length; i++) {
            Component box = Box.createHorizontalStrut(10);
            cons.weightx = 0.0;
            cons.weighty = 0.0;
            cons.gridwidth = 1;
            cons.gridx = 0;
            cons.gridy = y;
            gb.setConstraints(box, cons);
            jp.add(box);

            lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("sp4mwars." + gatewayKeys[i])); // $NON-NLS-1$ //$NON-NLS-2$
            lab.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
            lab.setHorizontalAlignment(JLabel.RIGHT);
            lab.setEnabled(gatewayMode.isSelected());
            gatewayModeEnabler.add(lab);
            cons.fill = GridBagConstraints.HORIZONTAL;
            cons.gridwidth = 1;
            cons.weightx = 0.0;
            cons.gridx = 1;
            cons.gridy = y;
            gb.setConstraints(lab, cons);
            jp.add(lab);

            if (i < gatewayKeys.length - 1) {
                // toString lets non-String model values such as a number be shown; the
                // ModelAdapter then writes each document change back under the same key.
                JTextField fld = UIFactory.CreateTextField(pModel.getVolatileProperty(gatewayKeys[i]).toString(), szgw[i]);
                wizard.components.put(gatewayKeys[i], fld);
                fld.getDocument().addDocumentListener(new ModelAdapter(gatewayKeys[i], pModel));
                fld.setEnabled(gatewayMode.isSelected());
                gatewayModeEnabler.add(fld);
                cons.fill = GridBagConstraints.NONE;
                cons.gridwidth = 1;
                cons.weightx = 1.0;
                cons.gridx = 2;
                cons.gridy = y;
                gb.setConstraints(fld, cons);
                jp.add(fld);
            } else {
                // The final gateway key must hold a Boolean in the model; this checkbox is also
                // kept in the ldapMode field and in wizard.components.
                this.ldapMode = UIFactory.CreateCheckBox("", ((Boolean) pModel.getVolatileProperty(gatewayKeys[i])).booleanValue());
                ldapMode.addActionListener(this);
                ldapMode.addActionListener(ldapModeEnabler);
                ldapMode.setEnabled(gatewayMode.isSelected());
                gatewayModeEnabler.add(ldapMode);
                wizard.components.put(gatewayKeys[i], ldapMode);
                cons.fill = GridBagConstraints.NONE;
                cons.gridwidth = 1;
                cons.weightx = 1.0;
                cons.gridx = 2;
                cons.gridy = y;
                gb.setConstraints(ldapMode, cons);
                jp.add(ldapMode);
            }
            y++;
        }
        // end indent

        Component box = Box.createVerticalStrut(10);
        cons.weightx = 1.0;
        cons.weighty = 0.0;
        cons.gridwidth = 2;
        cons.gridx = 0;
        cons.gridy = y;
        gb.setConstraints(box, cons);
        jp.add(box);
        y++;

        // POP mode
        this.popMode = UIFactory.CreateCheckBox("", true);
        popMode.setName("popMode"); // $NON-NLS-1$
        popMode.setActionCommand("popMode"); // $NON-NLS-1$
        popMode.addActionListener(this);
        popMode.addActionListener(popModeEnabler);
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.gridwidth = 1;
        cons.weightx = 0.0;
        cons.gridx = 0;
        cons.gridy = y;
        gb.setConstraints(popMode, cons);
        jp.add(popMode);

        lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("sp4mwars.sWSpoolMode")); // $NON-NLS-1$
        lab.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        lab.setHorizontalAlignment(JLabel.LEFT);
        lab.setEnabled(popMode.isSelected());
        popModeEnabler.add(lab);
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.gridwidth = 2;
        cons.weightx = 1.0;
        cons.gridx = 1;
        cons.gridy = y;
        gb.setConstraints(lab, cons);
        jp.add(lab);
        y++;

        // indent
        for (int i = 0; i < popKeys.length; i++) {
            box = Box.createHorizontalStrut(10);
            cons.weightx = 0.0;
            cons.weighty = 0.0;
            cons.gridwidth = 1;
            cons.gridx = 0;
            cons.gridy = y;
            gb.setConstraints(box, cons);
            jp.add(box);

            lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("sp4mwars." + popKeys[i])); // $NON-NLS-1$ //$NON-NLS-2$
            lab.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
            lab.setHorizontalAlignment(JLabel.RIGHT);
            lab.setEnabled(popMode.isSelected());
            popModeEnabler.add(lab);
            cons.fill = GridBagConstraints.HORIZONTAL;
            cons.gridwidth = 1;
            cons.weightx = 0.0;
            cons.gridx = 1;
            cons.gridy = y;
            gb.setConstraints(lab, cons);
            jp.add(lab);

            if (i < popKeys.length - 1) {
                // Unlike the gateway fields, POP values are cast to String, so these keys must
                // hold Strings or null.
                JTextField fld = UIFactory.CreateTextField((String) pModel.getVolatileProperty(popKeys[i]), swpop[i]);
                wizard.components.put(popKeys[i], fld);
                fld.getDocument().addDocumentListener(new ModelAdapter(popKeys[i], pModel));
                fld.setEnabled(popMode.isSelected());
                popModeEnabler.add(fld);
                cons.fill = GridBagConstraints.NONE;
                cons.gridwidth = 1;
                cons.weightx = 1.0;
                cons.gridx = 2;
                cons.gridy = y;
                gb.setConstraints(fld, cons);
                jp.add(fld);
            } else {
                // The last POP row gets a button instead of a field; its action command routes it
                // to the first branch of actionPerformed.
                JButton btn = UIFactory.CreateButton(Sp4mwarsWizard.getResourceString("sp4mwars.edit")); //$NON-NLS-1$
                btn.setName("editRegMail"); // $NON-NLS-1$
                btn.setActionCommand("editRegMail"); // $NON-NLS-1$
                btn.setEnabled(popMode.isSelected());
                btn.addActionListener(this);
                popModeEnabler.add(btn);
                cons.fill = GridBagConstraints.NONE;
                cons.gridwidth = 1;
                cons.weightx = 1.0;
                cons.gridx = 2;
                cons.gridy = y;
                gb.setConstraints(btn, cons);
                jp.add(btn);
            }
            y++;
        }
        // end indent

        box = Box.createVerticalStrut(10);
        cons.weightx = 1.0;
        cons.weighty = 0.0;
        cons.gridwidth = 3;
        cons.gridx = 0;
        cons.gridy = y;
        gb.setConstraints(box, cons);
        jp.add(box);
        y++;

        return jp;
    }

    public void actionPerformed(ActionEvent e) {
        if ("editRegMail".equals(e.getActionCommand())) { // $NON-NLS-1$
        } else {
            // Any other command, including the LDAP checkbox, which has no command set, disables
            // every control of each unchecked section and then re-runs enableNext to refresh the
            // status.
            if (!gatewayMode.isSelected()) {
                gatewayModeEnabler.enableAll(false);
            }
            if (!popMode.isSelected()) {
                popModeEnabler.enableAll(false);
            }
            enableNext();
        }
    }

}
