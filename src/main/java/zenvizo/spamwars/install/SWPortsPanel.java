/*
 * Builds a form of three numeric port fields under a bold heading, one row per entry in keys. Each
 * field is prefilled from the prefs model's volatile property of the same key and stored in the
 * wizard's components map under that key. A ModelAdapter writes each edit back to the model. size
 * holds the column width for each key, index for index.
 */
package zenvizo.spamwars.install;

import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JTextField;

import zenvizo.install.ModelAdapter;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBTextField;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIFactory;

class SWPortsPanel extends JBGridLayoutPanel {

    PrefsModel pModel;
    Sp4mwarsWizard wizard;

    int size[] = {5, 5, 5};
    static String keys[] = {"sWPopPort", "sWSmtpPort", "jakartaHttpPort"};

    Sp4mwarsManager m;

    SWPortsPanel(Sp4mwarsWizard wizard, PrefsModel pModel) {

        this.pModel = pModel;
        this.wizard = wizard;

        // If initialize throws, the instance from getInstance is used instead.
        try {
            m = Sp4mwarsManager.initialize();
        } catch (Exception e) {
            m = Sp4mwarsManager.getInstance();
        }

        setFill(GridBagConstraints.NONE);
        setAnchor(GridBagConstraints.NORTHWEST);

        JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("serverPorts"));
        lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
        add(lab, 3, 1);
        changeLine();

        addVerticalStrut();
        changeLine();

        for (int i = 0; i < keys.length; i++) {
            addHorizontalStrut(20);
            lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(keys[i]));
            addLabel(lab);
            // The cast needs each key's property to be a String or null.
            JTextField fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, (String) pModel.getVolatileProperty(keys[i]), size[i]);
            wizard.components.put(keys[i], fld);
            fld.getDocument().addDocumentListener(new ModelAdapter(keys[i], pModel));
            add(fld);
            changeLine();
        }

        terminate();

    }


}
