/*
 * Collects the proxy SMTP domain, host and port, an LDAP-mode flag and a registration name in a
 * wizard card, storing each edit in a PrefsModel as volatile properties through ModelAdapter
 * listeners. The parallel keys and size arrays drive both panel building and the mandatory-field
 * check in enableNext. The first field's document also feeds a label that shows "@" plus the typed
 * text. validated probes the SMTP server unless wizard.debug is set, then checks LDAP only when
 * the checkbox is selected. The Edit button opens an LDAP dialog whose changes are rolled back if
 * it is not validated.
 */
package zenvizo.spamwars.install;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import zenvizo.install.AbstractWizard;
import zenvizo.install.ZenvizoInstall;
import zenvizo.install.ModelAdapter;
import zenvizo.ui.ComponentEnabler;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.JBTextField;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.EnableNext;
import zenvizo.ui.wizard.WizardCardEvent;

class SWProxyCard extends SWCard implements DocumentListener, ActionListener {
	PrefsModel pModel;
	ZenvizoInstall install;
	//the size of the fields, 0 for a checkbox, 5 for numerical field
	int[] size = new int[] { 20, 20, 5, 0 };

	/**
	 * Parallel to size: entry i is both the property key and the resource key for the field built
	 * from size[i], so reordering one array without the other changes which entry becomes the
	 * checkbox or the numeric field.
	 */
	String[] keys = new String[] { "sWProxySmtpDomain", "sWProxySmtpHost",
			"sWProxySmtpPort", "sWLdapMode" };

	JLabel domain;

	JLabel regNameLabel;

	JCheckBox ldapMode;

	JTextField regNameField;

	ComponentEnabler ldapModeEnabler = new ComponentEnabler();

	SWProxyCard(AbstractWizard wizard, PrefsModel pModel) {
		super(wizard, true);
		summaryTxt.setRows(2);
		this.pModel = pModel;
		this.install = (ZenvizoInstall) wizard.install;

		setSummaryTitle(Sp4mwarsWizard.getResourceString("title"));
		setSummaryText(Sp4mwarsWizard.getResourceString("summary-proxy"));
		setStatus("");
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

	/**
	 * Scans keys in order and stops at the first text field whose trimmed value is null or empty;
	 * the size-0 checkbox entry is skipped. For example, a blank port sets the status to the port
	 * label plus " : " plus the mandatory text and returns false. hasNext calls this, so asking
	 * hasNext also rewrites the status line.
	 */
	public boolean enableNext() {
		for (int i = 0; i < keys.length; i++) {
			if (size[i] != 0) {
				String s = (String) pModel.getVolatileProperty(keys[i]);
				if (s != null)
					s = s.trim();
				if (s == null || s.length() == 0) {
					setStatus(Sp4mwarsWizard.getResourceString(keys[i])
							+ " : "
							+ Sp4mwarsWizard.getResourceString("mandatory"));
					return false;
				}
			}
		}
		setStatus("");
		return true;
	}

	/*
	 * validate the smtp and ldap parameters
	 */
	public boolean validated() {
		try {
			// In debug mode only the SMTP probe is skipped; LDAP is still checked when selected.
			if (!wizard.debug) {
				String s = checkSmtp();
				if (s != null) {
					displayError("Proxy SMTP server", s);
					return false;
				}
			}

			if (!ldapMode.isSelected())
				return true;

			try {
				// A fresh SWLdapPanel is built over the same pModel. Any exception from checkLdap
				// is shown with its message and blocks validation.
				SWLdapPanel ldapPanel = new SWLdapPanel(wizard, pModel);
				ldapPanel.checkLdap();
				return true;
			} catch (Exception e) {
				displayError("LDAP server", e.getMessage());
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			UIFactory.AlertBox(this, Sp4mwarsWizard
					.getResourceString("error"), e.toString());
			return false;
		}
	}

	private String checkSmtp() {
		try {
			// A null or non-numeric port makes parseInt throw NumberFormatException, a subclass of
			// IllegalArgumentException. It is therefore returned as error text, just like an
			// IllegalArgumentException from wizard.checkSmtp.
			int port = Integer.parseInt((String) pModel
					.getVolatileProperty("sWProxySmtpPort"));
			wizard.checkSmtp((String) pModel.getVolatileProperty("sWProxySmtpHost"),
					null, null, port, 5000, 0, (String) null, "-");
			return null;
		} catch (IllegalArgumentException iae) {
			return iae.getMessage();
		}
	}

	public void wizardCardChanged(WizardCardEvent evt) {
		// Events whose old component is another card are ignored. Type 2 toggles this card's help
		// topic, types 3 and 4 hide any open help, and other types do nothing.
		if (!evt.getOldComponent().equals(this))
			return;
		switch (evt.getType()) {
		case 2:
			if ("sp4mwars.help.proxy".equals(((AbstractWizard) parent).currentHelp)
					&& ((AbstractWizard) parent).helpFrame.isShowing())
				((AbstractWizard) parent).hideHelp();
			else
				((AbstractWizard) parent).showHelp("sp4mwars.help.proxy");
			break;
		case 3:
			if (((AbstractWizard) parent).helpFrame.isShowing())
				((AbstractWizard) parent).hideHelp();
			break;
		case 4:
			if (((AbstractWizard) parent).helpFrame.isShowing())
				((AbstractWizard) parent).hideHelp();
			break;
		}
	}

	public void componentShown() {
		super.componentShown();
		// When help is already open on a different topic, it is switched to this card's topic;
		// closed help stays closed.
		if (!"sp4mwars.help.proxy".equals(((AbstractWizard) parent).currentHelp)
				&& ((AbstractWizard) parent).helpFrame.isShowing())
			((AbstractWizard) parent).showHelp("sp4mwars.help.proxy");
		if (wizard.debug)
			System.err.println("card " + this.getClass().getName());
	}

	JPanel createMainPanel(PrefsModel pModel) {

		JBGridLayoutPanel p = new JBGridLayoutPanel();
		p.setFill(GridBagConstraints.NONE);
		p.setAnchor(GridBagConstraints.NORTHWEST);

		JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard
				.getResourceString("proxy"));
		lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont()
				.getSize()));
		p.add(lab, 3, 1);
		p.changeLine();
		p.addVerticalStrut();
		p.changeLine();

		for (int i = 0; i < keys.length; i++) {
			p.addHorizontalStrut(20);
			lab = UIFactory.CreateLabel(Sp4mwarsWizard
					.getResourceString(keys[i]));
			if (i == 0)
				lab.setFont(new Font(getFont().getName(), Font.BOLD,
						getFont().getSize()));
			p.addLabel(lab);

			if (size[i] == 0) {
				// ldapMode holds the checkbox for the size-0 entry, initialised from the Boolean
				// stored under its key.
				ldapMode = UIFactory.CreateCheckBox("", ((Boolean) pModel
						.getVolatileProperty(keys[i])).booleanValue());
				wizard.components.put(keys[i], ldapMode);
				ldapMode.setActionCommand(keys[i]);
				ldapMode.addActionListener(this);
				ldapMode.addActionListener(ldapModeEnabler);
				p.add(ldapMode, 2, 1);
				p.changeLine();

				p.addHorizontalStrut(20);
				lab = UIFactory.CreateLabel(Sp4mwarsWizard
						.getResourceString("editLdap"));
				// The Edit label and button start in the checkbox's current state and are added to
				// ldapModeEnabler, which is registered as an action listener on the checkbox.
				lab.setEnabled(ldapMode.isSelected());
				ldapModeEnabler.add(lab);
				p.addLabel(lab);

				JButton btn = UIFactory.CreateButton(Sp4mwarsWizard
						.getResourceString("edit"));
				btn.setName("edit");
				btn.setActionCommand("edit");
				btn.setEnabled(ldapMode.isSelected());
				btn.addActionListener(this);
				ldapModeEnabler.add(btn);
				p.add(btn, 2, 1);
			} else {
				JTextField fld;
				if (size[i] == 5) {
					// The port uses a numeric JBTextField bounded to 0..0xFFFE (65534).
					fld = UIFactory.CreateJBTextField(
							JBTextField.NUMBERED_FIELD, (String) pModel
									.getVolatileProperty(keys[i]), size[i]);
					((JBTextField) fld).setMin(0);
					((JBTextField) fld).setMax(0xFFFE);
				} else
					fld = UIFactory.CreateTextField((String) pModel
							.getVolatileProperty(keys[i]), size[i]);

				wizard.components.put(keys[i], fld);
				((JTextField) fld).getDocument().addDocumentListener(
						new ModelAdapter(keys[i], pModel));
				p.add(fld);

				// Only the first field, the proxy SMTP domain, also notifies this card, which
				// updates the domain label.
				if (i == 0)
					((JTextField) fld).getDocument().addDocumentListener(this);
			}
			p.changeLine();
		}

		p.addVerticalStrut(20);
		p.changeLine();

		p.addHorizontalStrut(20);
		regNameLabel = UIFactory.CreateLabel(Sp4mwarsWizard
				.getResourceString("sWRegName"));
		p.addLabel(regNameLabel);

		regNameField = UIFactory.CreateTextField((String) pModel
				.getVolatileProperty("sWRegName"), 20);
		wizard.components.put("sWRegName", regNameField);
		((JTextField) regNameField).getDocument().addDocumentListener(
				new ModelAdapter("sWRegName", pModel));
		p.add(regNameField, 2, 1);

		// The label's initial text comes from sWDomain; the first edit of the proxy domain field
		// replaces it.
		String s = new String("@")
				+ pModel.getVolatileProperty("sWDomain");
		domain = UIFactory.CreateLabel(s);
		p.add(domain);

		p.terminate();
		return p;
	}

	public void changedUpdate(DocumentEvent e) {
	}

	public void insertUpdate(DocumentEvent e) {
		update(e);
	}

	public void removeUpdate(DocumentEvent e) {
		update(e);
	}

	void update(DocumentEvent e) {
		try {
			Document doc = e.getDocument();
			// Rebuilds the label from the whole document rather than from the change, so inserts
			// and removals both yield "@" plus the current text. For example, typing
			// "mail.example.org" shows "@mail.example.org". Text-read exceptions are swallowed.
			domain.setText("@" + doc.getText(0, doc.getLength()));
			domain.repaint();
		} catch (Exception ex) {
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof JCheckBox)
			pModel.setVolatileProperty(e.getActionCommand(), new Boolean(
					((JCheckBox) e.getSource()).isSelected()));
		else if ("edit".equals(e.getActionCommand())) {
			SWLdapPanel ldapPanel = new SWLdapPanel(wizard, pModel);
			// Snapshots each LDAP value in key order before the dialog opens. If the dialog
			// reports it was not validated after setVisible returns, each value is written back at
			// the same index.
			ArrayList<String> old = new ArrayList<>();
			for (int i = 0; i < ldapPanel.keys.length; i++)
				old.add((String) pModel
						.getVolatileProperty(ldapPanel.keys[i]));
			JBPrefs dialog = JBPrefs.CreateJBPrefs(this,
					Sp4mwarsWizard.getResourceString("ldapParam"), ldapPanel,
					500, 220, 3);
			Window parent = UIFactory.getParentWindow(this);
			UIFactory.CenterDialog(parent, dialog);
			dialog.setVisible(true);
			if (!dialog.isValidated())
				for (int i = 0; i < ldapPanel.keys.length; i++)
					pModel.setVolatileProperty(ldapPanel.keys[i], old.get(i));
		}

	}

}
