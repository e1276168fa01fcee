/*
 * Builds and runs the server-settings step of an install wizard, with four prebuilt layouts that
 * it swaps between by mode. Every input writes straight into the shared PrefsModel's volatile
 * properties through ModelAdapter document listeners, the thread slider, the relay list and the
 * relief SMTP dialog, so the mode panels hold no state of their own. enableNext reads those
 * properties back to decide whether Next is allowed. validated then probes each port the chosen
 * mode needs and records the accepted ones in the installer's portMapper. The registration
 * checkbox flag lives on the wizard and is pushed to the panels when the card is shown or the box
 * is toggled.
 */
package zenvizo.spamwars.install;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import zenvizo.install.AbstractWizard;
import zenvizo.install.ZenvizoInstall;
import zenvizo.install.ModelAdapter;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.JBTextField;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIConstant;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.EnableNext;
import zenvizo.ui.wizard.WizardCardEvent;

/**
 * Wizard card that listens to its own widgets: the slider through ChangeListener, the relay lists
 * through ListSelectionListener, and the registration checkbox and relief edit button through
 * ActionListener.
 */
class SWServerCard extends SWCard implements ChangeListener, ListSelectionListener, ActionListener {

    /**
     * Upper end of the thread slider; the "high" label is placed at 20 to match it.
     */
    static final int MAX_TREAD = 20;

    /**
     * Selected layout, 0 to 3, set through setMode; it also decides which key groups enableNext
     * and validated check.
     */
    int mode;
    PropertyChangeListener enabler;
    PrefsModel pModel;
    ZenvizoInstall install;
    JList relay;
    /**
     * Indexed by the slot passed to addServer. Only slots 0 and 1 get a checkbox, label and
     * registration field, because modes 2 and 3 are built without those rows, so slots 2 and 3
     * stay null and every loop over them checks for null.
     */
    JCheckBox[] useWR = new JCheckBox[4];
    JLabel[] rl = new JLabel[4];
    JTextField[] rf = new JTextField[4];
    /**
     * Prebuilt panels for modes 0 to 3, created once in the constructor and swapped in by setMode.
     */
    JPanel m1;
    JPanel m2;
    JPanel m3;
    JPanel m4;
    /**
     * Pairs by index with srvKeys; nonzero values are also passed as the width argument when the
     * text field is created, and the slider at index 3 does not use its entry.
     */
    int[] srvSize = {5, 0, 20, 2, 3}; // 0 on size skips the mandatory check.
    String[] srvKeys = {"jakartaHttpPort", "useWraptorReg", "httpRegistrationUrl", "sWMaxThread", "sWPollingTimeout"};
    /**
     * Pairs by index with smtpKeys_1 for mode 1; the zero entries skip the mandatory check, so
     * only sWSmtpPort and sWMaxMessageSize are required there.
     */
    int[] smtpSize_1 = {5, 0, 3, 0};
    String[] smtpKeys_1 = {"sWSmtpPort", "sWSmtpRelay", "sWMaxMessageSize", "reliefSmtp"};
    /**
     * Pairs with smtpKeys_2, the SMTP rows shared by modes 2 and 3; only sWSmtpPort is required.
     */
    int[] smtpSize_2 = {5, 0};
    String[] smtpKeys_2 = {"sWSmtpPort", "sWSmtpRelay"};
    int[] popSize = {5};
    String[] popKeys = {"sWPopPort"};

    /**
     * Sets the summary text and an empty red status line, then builds all four mode panels up
     * front.
     */
    SWServerCard(AbstractWizard wizard, PrefsModel pModel) {
        super(wizard, true);
        summaryTxt.setRows(2);

        this.pModel = pModel;
        this.install = (ZenvizoInstall) wizard.install;
        setSummaryTitle(Sp4mwarsWizard.getResourceString("title"));
        setSummaryText(Sp4mwarsWizard.getResourceString("summary-server"));
        setStatus("");
        setStatusColor(Color.RED);
        setCenter(createMainPanel(pModel));
        addDataAdapter(new EnableNext(this, wizard.getNextBtn()));
        // Built after pModel and install are assigned, because each builder reads initial values
        // from pModel and registers fields in wizard.components; until setMode runs, the empty
        // panel from createMainPanel stays in the center.
        m1 = mode1();
        m2 = mode2();
        m3 = mode3();
        m4 = mode4();
    }

    /**
     * Records the mode and shows its prebuilt panel; a value outside 0 to 3 is still stored in
     * mode but leaves the current center panel unchanged.
     */
    void setMode(int m) {
        mode = m;
        switch (mode) {
        case 0:
            setCenter(m1);
            break;
        case 1:
            setCenter(m2);
            break;
        case 2:
            setCenter(m3);
            break;
        case 3:
            setCenter(m4);
            break;
        default:
            ;
        }
        if (wizard.debug) {
            System.err.println("mode=" + m);
        }
    }

    // ------------------------------------------------------- Navigation
    public boolean hasHelp() {
        return true;
    }

    /**
     * Recomputed from the model on every query, so each call also refreshes the status line.
     */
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

    /**
     * Checks required values in up to three passes over pModel, trimming each so blank input
     * counts as missing, and stops at the first gap with a status naming that field. Mode 1, for
     * example, requires jakartaHttpPort, sWMaxThread, sWPollingTimeout, sWSmtpPort and
     * sWMaxMessageSize; mode 2 requires the same three server keys plus sWSmtpPort and sWPopPort.
     */
    public boolean enableNext() {
        int i;
        String value;

        for (i = 0; i < srvKeys.length; i++) {
            if (srvSize[i] == 0) {
                continue;
            }
            value = (String) pModel.getVolatileProperty(srvKeys[i]);
            if (value != null) {
                value = value.trim();
            }
            // The registration URL is read but never required, so an empty value still allows
            // Next.
            if (i == 2) { // optional
                continue;
            }
            if (value == null || value.length() == 0) {
                setStatus(Sp4mwarsWizard.getResourceString(srvKeys[i]) + " : " + Sp4mwarsWizard.getResourceString("mandatory"));
                return false;
            }
        }
        // Mode 1 uses the four-key SMTP group; any other positive mode uses the two-key group,
        // whose only checked entry is the SMTP port.
        if (mode > 0) {
            String[] keys;
            int[] sizes;
            if (mode == 1) {
                keys = smtpKeys_1;
                sizes = smtpSize_1;
            } else {
                keys = smtpKeys_2;
                sizes = smtpSize_2;
            }
            for (i = 0; i < keys.length; i++) {
                if (sizes[i] == 0) {
                    continue;
                }
                if (mode == 1) {
                    if (i == 3 || i == 4 || i == 5) {
                        continue;
                    }
                }
                value = (String) pModel.getVolatileProperty(keys[i]);
                if (value != null) {
                    value = value.trim();
                }
                if (value == null || value.length() == 0) {
                    setStatus(Sp4mwarsWizard.getResourceString(keys[i]) + " : " + Sp4mwarsWizard.getResourceString("mandatory"));
                    return false;
                }
            }
        }
        // Only mode 2 carries a POP port, so only it requires one.
        if (mode == 2) {
            for (i = 0; i < popKeys.length; i++) {
                value = (String) pModel.getVolatileProperty(popKeys[i]);
                if (value != null) {
                    value = value.trim();
                }
                if (value == null || value.length() == 0) {
                    setStatus(Sp4mwarsWizard.getResourceString(popKeys[i]) + " : " + Sp4mwarsWizard.getResourceString("mandatory"));
                    return false;
                }
            }
        }
        // Clearing the status removes a message left by an earlier failed check.
        setStatus("");
        return true;
    }

    /**
     * Ports are checked in order: HTTP, then SMTP for mode above 0, then POP for mode 2. It
     * stops at the first port in use. Ports accepted before that stay recorded in portMapper.
     */
    public boolean validated() {
        String LBL_ERROR = Sp4mwarsWizard.getResourceString("error");

        // The HTTP port is probed for every mode, and the same progress text goes both to the
        // status line and to AbstractWizard.validationString before each probe.
        String httpPort = (String) pModel.getVolatileProperty("jakartaHttpPort");
        setStatus(Sp4mwarsWizard.getResourceString("checkingPort") + " HTTP");
        AbstractWizard.validationString = Sp4mwarsWizard.getResourceString("checkingPort") + " HTTP";
        if (!install.checkPort("jakartaHttpPort", httpPort)) {
            displayError("SpamWars HTTP port: " + httpPort, Sp4mwarsWizard.getResourceString("port.inUse").replaceAll("%s", "HTTP"));
            return false;
        }
        // add port to the mapper.
        install.portMapper.put("jakartaHttpPort", httpPort);

        // The SMTP and later POP probes reuse the httpPort variable for their own port values.
        if (mode > 0) {
            httpPort = (String) pModel.getVolatileProperty("sWSmtpPort");
            setStatus(Sp4mwarsWizard.getResourceString("checkingPort") + " SMTP");
            AbstractWizard.validationString = Sp4mwarsWizard.getResourceString("checkingPort") + " SMTP";
            if (!install.checkPort("sWSmtpPort", httpPort)) {
                displayError("SpamWars SMTP port: " + httpPort, Sp4mwarsWizard.getResourceString("port.inUse").replaceAll("%s", "SMTP"));
                return false;
            }
            // add port to the mapper.
            install.portMapper.put("sWSmtpPort", httpPort);
        }
        if (mode == 2) {
            httpPort = (String) pModel.getVolatileProperty("sWPopPort");
            setStatus(Sp4mwarsWizard.getResourceString("checkingPort") + " POP");
            AbstractWizard.validationString = Sp4mwarsWizard.getResourceString("checkingPort") + " POP";
            if (!install.checkPort("sWPopPort", httpPort)) {
                displayError("SpamWars POP port: " + httpPort, Sp4mwarsWizard.getResourceString("port.inUse").replaceAll("%s", "POP"));
                return false;
            }
            // add port to the mapper.
            install.portMapper.put("sWPopPort", httpPort);
        }
        // In mode 1 a relief SMTP server is tested through SmtpPanel, except in debug mode; an
        // empty sWRemoteSmtp skips the test.
        if (mode == 1) {
            try {
                if (!wizard.debug) {
                    String smtp = (String) pModel.getVolatileProperty("sWRemoteSmtp");
                    // If sWRemoteSmtp is null, length() throws, and the catch below turns that
                    // into an error box and a false result.
                    if (smtp.length() > 0) {
                        SmtpPanel p = new SmtpPanel(this, pModel, "sWReliefSmtp");
                        // A non-null string from checkSmtp is an error message; null means the
                        // server passed.
                        String err = p.checkSmtp(false);
                        if (err != null) {
                            displayError("Relief SMTP server", err);
                            return false;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                UIFactory.AlertBox(this, LBL_ERROR, ex.toString());
                return false;
            }
        }
        setStatus("");
        return true;
    }

    // -------------------------------------------------------------------------
    // Listenners.
    public void wizardCardChanged(WizardCardEvent evt) {
        if (!evt.getOldComponent().equals(this)) {
            return;
        }
        switch (evt.getType()) {
        case 2:
            if ("sp4mwars.help.server".equals(((AbstractWizard) parent).currentHelp) && ((AbstractWizard) parent).helpFrame.isShowing()) {
                ((AbstractWizard) parent).hideHelp();
            } else {
                ((AbstractWizard) parent).showHelp("sp4mwars.help.server");
            }
            break;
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
        }
    }

    public void componentShown() {
        super.componentShown();
        // Switch the help to this card if the help frame is showing.
        if (!"sp4mwars.help.server".equals(((AbstractWizard) parent).currentHelp) && ((AbstractWizard) parent).helpFrame.isShowing()) {
            ((AbstractWizard) parent).showHelp("sp4mwars.help.server");
        }
        if (wizard.debug) {
            System.err.println("card " + getClass().getName() + " mode " + mode);
        }
        // Refresh.
        for (int i = 0; i < 4; i++) {
            // Resyncs from wizard.useWraptorReg, because toggling one panel's checkbox updates the
            // labels and fields but not the other panel's checkbox.
            if (useWR[i] != null) {
                useWR[i].setSelected(wizard.useWraptorReg);
            }
            if (rl[i] != null) {
                rl[i].setEnabled(!wizard.useWraptorReg);
            }
            if (rf[i] != null) {
                rf[i].setEnabled(!wizard.useWraptorReg);
            }
        }
    }

    // -----------------------------------------------------------
    // Construction.
    JPanel createMainPanel(PrefsModel pModel) {
        JPanel jp = new JPanel();
        jp.setBorder(UIConstant.emptyBorder5);
        GridBagLayout gb = new GridBagLayout();
        jp.setLayout(gb);
        return jp;
    }

    // Only the server part.
    JPanel mode1() {
        JBGridLayoutPanel p = new JBGridLayoutPanel();
        p.setFill(GridBagConstraints.NONE);
        p.setAnchor(GridBagConstraints.NORTHWEST);

        JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("server"));
        lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
        p.add(lab, 3, 1);
        p.changeLine();
        p.addVerticalStrut();
        p.changeLine();
        // Slot 0 with the registration rows, and no SMTP or POP section.
        addServer(p, true, 0);
        p.terminate();
        return p;
    }

    // 1 means remote server.
    JPanel mode2() {
        JBGridLayoutPanel p = new JBGridLayoutPanel();
        p.setFill(GridBagConstraints.NONE);
        p.setAnchor(GridBagConstraints.NORTHWEST);

        JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("server"));
        lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
        p.add(lab, 3, 1);
        p.changeLine();
        p.addVerticalStrut();
        p.changeLine();
        // Server rows with registration in slot 1, then the four-row SMTP section that includes
        // the relief server button.
        addServer(p, true, 1);
        p.addVerticalStrut();
        p.changeLine();
        addSmtp_1(p);
        p.terminate();
        return p;
    }

    // 2 no remote server but pop.
    JPanel mode3() {
        JBGridLayoutPanel p = new JBGridLayoutPanel();
        p.setFill(GridBagConstraints.NONE);
        p.setAnchor(GridBagConstraints.NORTHWEST);

        JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("server"));
        lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
        p.add(lab, 3, 1);
        p.changeLine();
        p.addVerticalStrut();
        p.changeLine();
        // Slot 2 without the registration checkbox and URL, so rl[2] and rf[2] stay null.
        addServer(p, false, 2);
        // add POP
        p.addVerticalStrut();
        p.changeLine();
        // The POP port field is numeric within 0 to 65535 and is kept in sync with pModel by a
        // ModelAdapter on its document.
        for (int i = 0; i < popKeys.length; i++) {
            p.addHorizontalStrut(20);
            lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(popKeys[i]));
            p.addLabel(lab);
            JTextField fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, (String) pModel.getVolatileProperty(popKeys[i]), popSize[i]);
            ((JBTextField) fld).setMin(0);
            ((JBTextField) fld).setMax(65535);
            wizard.components.put(popKeys[i], fld);
            fld.getDocument().addDocumentListener(new ModelAdapter(popKeys[i], pModel));
            p.add(fld);
            p.changeLine();
        }
        p.addVerticalStrut();
        p.changeLine();
        // The two-row SMTP section gives this layout its own relay list and replaces the relay
        // field set by earlier builders.
        addSmtp_2(p);
        p.terminate();
        return p;
    }

    // 3, mode 3 without POP.
    JPanel mode4() {
        JBGridLayoutPanel p = new JBGridLayoutPanel();
        p.setFill(GridBagConstraints.NONE);
        p.setAnchor(GridBagConstraints.NORTHWEST);

        JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("server"));
        lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
        p.add(lab, 3, 1);
        p.changeLine();
        p.addVerticalStrut();
        p.changeLine();
        // Slot 3, with the same server rows as mode 3 and no POP section.
        addServer(p, false, 3);
        p.addVerticalStrut();
        p.changeLine();
        addSmtp_2(p);
        p.terminate();
        return p;
    }

    /**
     * Ignores intermediate drag values and stores only the settled one as a string. A settled 0 is
     * raised to 1, so the stored thread count is between 1 and MAX_TREAD; for example, a slider at
     * 0 stores "1" and one at 15 stores "15". The slider's start position of 5 is not written to
     * the model until the user moves it.
     */
    public void stateChanged(ChangeEvent e) {
        JSlider source = (JSlider) e.getSource();
        if (!source.getValueIsAdjusting()) {
            int value = (int) source.getValue();
            if (value == 0) {
                value = 1;
            }
            pModel.setVolatileProperty("sWMaxThread", "" + value);
        }
    }

    /**
     * Adds one row per srvKeys entry; when regUrl is false the checkbox row (index 1) and
     * registration URL row (index 2) are skipped. m is the slot in useWR, rl and rf that receives
     * this panel's checkbox, URL label and URL field.
     */
    void addServer(JBGridLayoutPanel p, boolean regUrl, int m) {
        for (int i = 0; i < srvKeys.length; i++) {
            if (i == 1 || i == 2) {
                if (!regUrl) {
                    continue;
                }
            }
            JLabel lab;
            p.addHorizontalStrut(20);
            lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(srvKeys[i]));
            p.addLabel(lab);
            if (i == 2) {
                // Kept so that actionPerformed and componentShown can grey out the URL label while
                // the checkbox is selected.
                rl[m] = lab;
            }
            if (i == 1) {
                // The checkbox starts unselected; componentShown sets it from wizard.useWraptorReg
                // each time the card is shown.
                useWR[m] = UIFactory.CreateCheckBox("", false);
                useWR[m].setActionCommand("useWraptorReg");
                useWR[m].addActionListener(this);
                p.add(useWR[m]);
            } else if (i == 3) {
                // JSlider.
                JSlider slider = new JSlider(JSlider.HORIZONTAL, 0, MAX_TREAD, 5);
                slider.addChangeListener(this);
                slider.setMinorTickSpacing(1);
                slider.setMajorTickSpacing(5);
                slider.setPaintTicks(true);
                slider.setSnapToTicks(true);
                slider.setPaintTrack(true);

                Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
                labelTable.put(new Integer(0), new JLabel(Sp4mwarsWizard.getResourceString("low")));
                labelTable.put(new Integer(10), new JLabel(Sp4mwarsWizard.getResourceString("medium")));
                labelTable.put(new Integer(20), new JLabel(Sp4mwarsWizard.getResourceString("high")));
                slider.setLabelTable(labelTable);
                slider.setPaintLabels(true);

                p.add(slider);
            } else {
                JTextField fld;
                if (i == 2) {
                    // The registration URL is the only free-text field here (type 0); the others
                    // are numeric and limited to 0 through 65535.
                    fld = UIFactory.CreateJBTextField(0, (String) pModel.getVolatileProperty(srvKeys[i]), srvSize[i]);
                    rf[m] = fld;
                } else {
                    fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, (String) pModel.getVolatileProperty(srvKeys[i]), srvSize[i]);
                    ((JBTextField) fld).setMin(0);
                    ((JBTextField) fld).setMax(65535);
                }
                wizard.components.put(srvKeys[i], fld);
                fld.getDocument().addDocumentListener(new ModelAdapter(srvKeys[i], pModel));
                p.add(fld);
            }
            p.changeLine();
        }
    }

    /**
     * Adds the mode 1 SMTP rows: port and message size as numeric fields, the relay row as a list
     * of wizard.netmasks, and the relief server row as an edit button.
     */
    void addSmtp_1(JBGridLayoutPanel p) {
        for (int i = 0; i < smtpKeys_1.length; i++) {
            p.addHorizontalStrut(20);
            JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(smtpKeys_1[i]));
            p.addLabel(lab);
            if (i == 1) {
                relay = UIFactory.CreateJList(wizard.netmasks);
                relay.setName("relay");
                // Shows at most three rows; with fewer netmasks the list shrinks to their count,
                // and an empty list gives zero visible rows.
                relay.setVisibleRowCount(Math.min(3, wizard.netmasks.size()));
                relay.addListSelectionListener(this);
                JScrollPane sc = new JScrollPane(relay);
                p.add(sc);
            } else if (i == 3) {
                JButton btn = UIFactory.CreateButton(Sp4mwarsWizard.getResourceString("edit"));
                btn.setName("edit");
                // The "edit" action command sends the click to the relief SMTP dialog branch of
                // actionPerformed.
                btn.setActionCommand("edit");
                btn.addActionListener(this);
                p.add(btn);
            } else {
                JTextField fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, (String) pModel.getVolatileProperty(smtpKeys_1[i]), smtpSize_1[i]);
                ((JBTextField) fld).setMin(0);
                ((JBTextField) fld).setMax(65535);
                wizard.components.put(smtpKeys_1[i], fld);
                fld.getDocument().addDocumentListener(new ModelAdapter(smtpKeys_1[i], pModel));
                p.add(fld);
            }
            p.changeLine();
        }
    }

    /**
     * Same as addSmtp_1 without the message size and relief rows, used by modes 2 and 3.
     */
    void addSmtp_2(JBGridLayoutPanel p) {
        for (int i = 0; i < smtpKeys_2.length; i++) {
            p.addHorizontalStrut(20);
            JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(smtpKeys_2[i]));
            p.addLabel(lab);
            if (i == 1) {
                relay = UIFactory.CreateJList(wizard.netmasks);
                relay.setName("relay");
                relay.setVisibleRowCount(Math.min(3, wizard.netmasks.size()));
                relay.addListSelectionListener(this);
                JScrollPane sc = new JScrollPane(relay);
                p.add(sc);
            } else {
                JTextField fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, (String) pModel.getVolatileProperty(smtpKeys_2[i]), smtpSize_2[i]);
                ((JBTextField) fld).setMin(0);
                ((JBTextField) fld).setMax(65535);
                wizard.components.put(smtpKeys_2[i], fld);
                fld.getDocument().addDocumentListener(new ModelAdapter(smtpKeys_2[i], pModel));
                p.add(fld);
            }
            p.changeLine();
        }
    }

    // -------------------------------------------------------
    // Relay list selection.
    public void valueChanged(ListSelectionEvent evt) {
        // Joins the selected netmasks with " , " into sWSmtpRelay; selecting indices 0 and 2 of a
        // list holding A, B, C stores "A , C". An empty selection stores an empty string, which
        // enableNext accepts because the relay key has size 0.
        StringBuilder sb = new StringBuilder();
        // Each mode panel has its own relay list; read the one that fired.
        int[] idx = ((JList) evt.getSource()).getSelectedIndices();
        for (int i = 0; idx != null && i < idx.length; i++) {
            if (i > 0) {
                sb.append(" , ");
            }
            sb.append(wizard.netmasks.get(idx[i]));
        }
        pModel.setVolatileProperty("sWSmtpRelay", sb.toString());
    }

    // -------------------------------------------------------
    // Listenner.
    public void actionPerformed(ActionEvent e) {
        if ("useWraptorReg".equals(e.getActionCommand())) {
            wizard.useWraptorReg = ((JCheckBox) e.getSource()).isSelected();
            for (int i = 0; i < 4; i++) {
                if (rl[i] != null) {
                    rl[i].setEnabled(!wizard.useWraptorReg);
                }
                if (rf[i] != null) {
                    rf[i].setEnabled(!wizard.useWraptorReg);
                }
            }
        } else if ("edit".equals(e.getActionCommand())) {
            // Edit relief server.
            int i;
            // The relief dialog edits the model directly, so the current value of each SmtpPanel
            // key is copied first, in key order, to be restored by index.
            SmtpPanel p = new SmtpPanel(this, pModel, "sWReliefSmtp");
            ArrayList<String> old = new ArrayList<String>();
            for (i = 0; i < p.keys.length; i++) {
                old.add((String) pModel.getVolatileProperty(p.keys[i]));
            }
            JBPrefs dialog = JBPrefs.CreateJBPrefs(this, Sp4mwarsWizard.getResourceString("reliefSmtp"), p, 500, 220, 3);
            Window parent = UIFactory.getParentWindow(this);
            UIFactory.CenterDialog(parent, dialog);
            dialog.setVisible(true);
            // When the dialog reports it was not validated, the snapshot is written back so the
            // model keeps the values it had before editing.
            if (!dialog.isValidated()) {
                for (i = 0; i < p.keys.length; i++) {
                    pModel.setVolatileProperty(p.keys[i], old.get(i));
                }
            }
        }
    }
}
