/*
 * Wizard card that collects an admin user name and a password entered twice. Each field is
 * registered in wizard.components under its key, and a ModelAdapter writes each edit into
 * PrefsModel. An EnableNext listener, attached both as a data adapter and to the parent panel's
 * data, re-runs enableNext on changes. enableNext validates the model values and shows the first
 * problem in the red status line. The card also shows, switches or hides the help window as wizard
 * events arrive.
 */
package zenvizo.spamwars.install;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zenvizo.install.AbstractWizard;
import zenvizo.install.ZenvizoInstall;
import zenvizo.install.ModelAdapter;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.EnableNext;
import zenvizo.ui.wizard.WizardCardEvent;

class SWAdminuserCard extends SWCard {

    PrefsModel pModel;
    ZenvizoInstall install;

    int[] size = { 20, 15, 15 };
    String[] keys = { "zenvizoUser", "zenvizoPass1", "zenvizoPass2" };

    SWAdminuserCard(AbstractWizard wizard, PrefsModel pModel) {
	super(wizard, true);
	summaryTxt.setRows(2); // set height of the summary panel
	this.pModel = pModel;
	install = (ZenvizoInstall) wizard.install;
	setSummaryTitle(Sp4mwarsWizard.getResourceString("chooseAdmin"));
	setSummaryText(Sp4mwarsWizard.getResourceString("summary-chooseAdmin"));
	setStatus(""); //$NON-NLS-1$
	setStatusColor(Color.RED);
	setCenter(createMainPanel(pModel));
	EnableNext ls = new EnableNext(this, wizard.getNextBtn());
	addDataAdapter(ls);
	getParentPanel().getData().addPropertyChangeListener(ls);
    }

    public boolean hasHelp() {
	return false;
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
	return hasPrev();
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one message shows.
     * Example: user "admin", first password "x", empty confirmation gives noConfirmation. Debug
     * mode skips every check.
     */
    public boolean enableNext() {
	if (wizard.debug)
	    return true;

	String s = (String) pModel.getVolatileProperty("zenvizoUser");
	if (s == null || s.length() == 0) {
	    setStatus(Sp4mwarsWizard.getResourceString("noAdminUser"));
	    return false;
	}
	String p1 = (String) pModel.getVolatileProperty("zenvizoPass1");
	if (p1 == null || p1.length() == 0) {
	    setStatus(Sp4mwarsWizard.getResourceString("noPassword"));
	    return false;
	}
	String p2 = (String) pModel.getVolatileProperty("zenvizoPass2");
	if (p2 == null || p2.length() == 0) {
	    setStatus(Sp4mwarsWizard.getResourceString("noConfirmation"));
	    return false;
	}
	if (!p1.equals(p2)) {
	    setStatus(Sp4mwarsWizard.getResourceString("passNotMatch"));
	    return false;
	}

	setStatus("");
	return true;
    }

    public boolean validated() {
	return true;
    }

    /**
     * Reacts only when this card is the event's old component. Type 2 toggles this card's help,
     * type 0 switches an open help window to the mode page, and types 3 and 4 close an open help
     * window.
     */
    public void wizardCardChanged(WizardCardEvent evt) {
	if (!evt.getOldComponent().equals(this))
	    return;
	switch (evt.getType()) {
	case 0:
	    if (((AbstractWizard) parent).helpFrame.isShowing()) {
		((AbstractWizard) parent).showHelp("sp4mwars.help.mode");
	    }
	    break;
	case 2:
	    // toggle the help for this card
	    if ("sp4mwars.help.admin".equals(((AbstractWizard) parent).currentHelp)
		    && ((AbstractWizard) parent).helpFrame.isShowing())
		((AbstractWizard) parent).hideHelp();
	    else
		((AbstractWizard) parent).showHelp("sp4mwars.help.admin");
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
	// If the help window is already open on another page, it is switched to this card's page.
	if (!"sp4mwars.help.admin".equals(((AbstractWizard) parent).currentHelp)
		&& ((AbstractWizard) parent).helpFrame.isShowing())
	    ((AbstractWizard) parent).showHelp("sp4mwars.help.admin");
	if (wizard.debug)
	    System.err.println("card " + this.getClass().getName());

    }

    /**
     * Row 0 is a plain text field with a bold label, and the others are password fields. The
     * anchor is switched each row so labels sit southeast and fields northwest.
     */
    JPanel createMainPanel(PrefsModel pModel) {
	JBGridLayoutPanel p = new JBGridLayoutPanel();
	p.setFill(GridBagConstraints.NONE);
	p.setAnchor(GridBagConstraints.SOUTHEAST);

	for (int i = 0; i < keys.length; i++) {
	    JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(keys[i]));
	    if (i == 0)
		lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
	    p.setAnchor(GridBagConstraints.SOUTHEAST);
	    p.addLabel(lab);
	    JTextField fld;
	    if (i == 0)
		fld = UIFactory.CreateTextField((String) pModel.getVolatileProperty(keys[i]), size[i]);
	    else
		fld = UIFactory.CreatePasswordField((String) pModel.getVolatileProperty(keys[i]), size[i]);
	    wizard.components.put(keys[i], fld);
	    fld.getDocument().addDocumentListener(new ModelAdapter(keys[i], pModel));
	    p.setAnchor(GridBagConstraints.NORTHWEST);
	    p.add(fld, true);
	    p.changeLine();
	}

	p.terminate();
	return p;
    }

}
