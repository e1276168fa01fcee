/*
 * Wizard card for standalone mode settings: domain, POP and SMTP ports, relay netmasks, another
 * relay, maximum message size and a registration name. Fields are built from the parallel keys and
 * size arrays, and each text field's document writes its property in PrefsModel through a
 * ModelAdapter. The relay list writes its selection as one joined string, and edits to the domain
 * field update an "@domain" label beside the registration name. enableNext requires the mandatory
 * values to be non-blank, and validated checks the POP and SMTP ports with install.checkPort and
 * records the free ones in install.portMapper.
 */
package zenvizo.spamwars.install;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Document;

import zenvizo.install.AbstractWizard;
import zenvizo.install.ZenvizoInstall;
import zenvizo.install.ModelAdapter;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBTextField;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.EnableNext;
import zenvizo.ui.wizard.WizardCardEvent;

class SWStandaloneCard extends SWCard implements DocumentListener, ListSelectionListener {

	PrefsModel pModel;
	ZenvizoInstall install;

	// domain, popPort, smtPort, smtpRelay, smtpRelayOther, maxMessageSize, regName
	int[] size = { 20, 5, 5, 0, 20, 3, 10 };
	/**
	 * Matched to size by index; a size of 0 marks the relay entry, which uses a list instead of a
	 * text field.
	 */
	String[] keys = { "sWDomain", "sWPopPort", "sWSmtpPort", "sWSmtpRelay", "sWSmtpRelayOther",
			"sWMaxMessageSize", "sWRegName"};
	/**
	 * Offers wizard.netmasks; the selected entries are joined into the sWSmtpRelay property by
	 * valueChanged.
	 */
	JList smtpRelay;

	/**
	 * Shows "@" plus the domain next to the registration name field, kept in step by update.
	 */
	JLabel domain;

	SWStandaloneCard(AbstractWizard wizard, PrefsModel pModel) {
		super(wizard, true);
		summaryTxt.setRows(2);
		this.pModel = pModel;
		this.install = (ZenvizoInstall) wizard.install;
		this.setSummaryTitle(Sp4mwarsWizard.getResourceString("title"));
		this.setSummaryText(Sp4mwarsWizard
				.getResourceString("summary-standalone"));
		this.setStatus("");
		this.setStatusColor(Color.RED);

		this.setCenter(createMainPanel(pModel));

		addDataAdapter(new EnableNext(this, wizard.getNextBtn()));
	}

	/**
	 * Prints the summary text, then one paragraph holding each key's label, to standard output; no
	 * entered values are included.
	 */
	public void genHtml() {
		System.out.println(Sp4mwarsWizard.getResourceString("summary-standalone"));
		for (int i = 0; i < keys.length; i++) {
			System.out.println("<p><b>" + Sp4mwarsWizard.getResourceString(keys[i])
					+ "</b><br>");
			System.out.println("</p>");
		}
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
	 * Skips the size-0 relay list and indices 4 and 5 (other relay, maximum size), so domain, both
	 * ports and registration name are mandatory. Values are trimmed, so "  " counts as empty and
	 * gives "<label> : <mandatory>".
	 */
	public boolean enableNext() {
		for (int i = 0; i < keys.length; i++) {
			if (size[i] == 0 || i == 4 || i == 5 || i == 7 || i == 8 || i== 9)
				continue;
			String s = (String) pModel.getVolatileProperty(keys[i]);
			if (s != null)
				s = s.trim();
			if (s == null || s.length() == 0) {
				setStatus(Sp4mwarsWizard.getResourceString(keys[i]) + " : "
						+ Sp4mwarsWizard.getResourceString("mandatory"));
				return false;
			}
		}

		setStatus("");
		return true;
	}

	/**
	 * Checks POP first, then SMTP, updating the status and AbstractWizard.validationString before
	 * each. The first busy port shows port.inUse with "%s" replaced by "POP" or "SMTP" and fails.
	 * A free port is stored in portMapper straight away, so POP stays recorded even when SMTP then
	 * fails.
	 */
	boolean validated() {
		String[] mess = null;
		String[] portsType = { "POP", "SMTP" };
		String[] ports = { "sWPopPort", "sWSmtpPort" };
		for (int i = 0; i < ports.length; i++) {
			String s = (String) pModel.getVolatileProperty(ports[i]);

			setStatus(Sp4mwarsWizard.getResourceString("checkingPort")
					+ " "
					+ s
					+ "...");
			AbstractWizard.validationString = Sp4mwarsWizard
					.getResourceString("checkingPort")
					+ " "
					+ portsType[i];
			if (!install.checkPort(ports[i], s)) {
				displayError("SpamWars " + portsType[i] + " Port: " + s,
						Sp4mwarsWizard.getResourceString("port.inUse").replaceAll("%s", portsType[i]));
				return false;
			} else {
				install.portMapper.put(ports[i], s);
			}
		}
		return true;
	}

	/**
	 * Same help handling as the other cards, keyed to the standalone topic.
	 */
	public void wizardCardChanged(WizardCardEvent evt) {
		if(!evt.getOldComponent().equals(this)) {
			return;
		}
		switch (evt.getType()) {
		case 2:
			// toggle the help frame
			if ("sp4mwars.help.standalone".equals(((AbstractWizard) parent).currentHelp) && ((AbstractWizard) parent).helpFrame.isShowing()) {
					((AbstractWizard) parent).hideHelp();
			} else
				((AbstractWizard) parent).showHelp("sp4mwars.help.standalone");
			break;
		case 3:
			if(((AbstractWizard) parent).helpFrame.isShowing())
				((AbstractWizard) parent).hideHelp();
			break;
		case 4:
			if(((AbstractWizard) parent).helpFrame.isShowing())
				((AbstractWizard) parent).hideHelp();
			break;
		}
	}

	public void componentShown() {
		super.componentShown();
		// Changes the help topic only if the frame is showing and holds another topic.
		if(!"sp4mwars.help.standalone".equals(((AbstractWizard)parent).currentHelp))
			if(((AbstractWizard)parent).helpFrame.isShowing())
				((AbstractWizard)parent).showHelp("sp4mwars.help.standalone");
		if(wizard.debug) {
			System.err.println("card "+getClass().getName());
		}
	}

	/**
	 * The bold header spans four columns. Each row then gets a 20-pixel indent, a label and a
	 * field, and every text field is registered in wizard.components under its key.
	 */
	JPanel createMainPanel(PrefsModel pModel) {
		JBGridLayoutPanel p = new JBGridLayoutPanel();
		p.setFill(GridBagConstraints.NONE);
		p.setAnchor(GridBagConstraints.NORTHWEST);

		JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard
				.getResourceString("standalone"));
		lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
		p.add(lab, 4, 1);
		p.changeLine();
		p.addVerticalStrut();
		p.changeLine();

		for (int i = 0; i < keys.length; i++) {
			p.addHorizontalStrut(20);
			lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(keys[i]));
			if (i == 7)
				lab = UIFactory.CreateLabel(Sp4mwarsWizard
						.getResourceString("sWReliefSmtp"));
			if(i==0)
				lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
			p.addLabel(lab);
			if (i == 3) {
				smtpRelay = UIFactory.CreateJList(wizard.netmasks);
				smtpRelay.setName("relay");
				// At most three visible rows: five netmasks show three rows and scroll, while two
				// show two.
				smtpRelay.setVisibleRowCount(Math.min(3, wizard.netmasks.size()));
				smtpRelay.addListSelectionListener(this);
				JScrollPane sc = new JScrollPane(smtpRelay);
				p.add(sc, 2, 1);
			} else if (i == 9) {
				JTextField fld = UIFactory.CreatePasswordField((String) pModel
						.getVolatileProperty(keys[i]), size[i]);
				wizard.components.put(keys[i], fld);
				fld.getDocument().addDocumentListener(
						new ModelAdapter(keys[i], pModel));
				p.add(fld, 2, 1);
			} else {
				JTextField fld;
				// Size also picks the field type: 5 is a number from 0 to 65535, 3 is a number
				// from 0 to 200, and anything else is free text.
				if (size[i] == 5) {
					fld = UIFactory.CreateJBTextField(
							JBTextField.NUMBERED_FIELD, (String) pModel
									.getVolatileProperty(keys[i]), size[i]);
					((JBTextField) fld).setMin(0);
					((JBTextField) fld).setMax(65535);
				} else if (size[i] == 3) {
					fld = UIFactory.CreateJBTextField(
							JBTextField.NUMBERED_FIELD, (String) pModel
									.getVolatileProperty(keys[i]), size[i]);
					((JBTextField) fld).setMin(0);
					((JBTextField) fld).setMax(200);
				} else {
					fld = UIFactory.CreateTextField((String) pModel
							.getVolatileProperty(keys[i]), size[i]);
				}
				wizard.components.put(keys[i], fld);
				fld.getDocument().addDocumentListener(
						new ModelAdapter(keys[i], pModel));
				// The registration name field takes a single cell so the domain label can follow
				// it on the same row.
				if(i == 6)
					p.add(fld);
				else
					p.add(fld, 2, 1);
				if(i == 0) {
					// The domain field also notifies this card so the "@domain" label follows what
					// is typed.
					fld.getDocument().addDocumentListener(this);
				}
				else if(i == 6) {
					String s = "@"+pModel.getVolatileProperty("sWDomain");
					domain = UIFactory.CreateLabel(s);
					p.add(domain);
				}
			}
			p.changeLine();
		}

		p.terminate();
		return p;
	}

	/**
	 * Attribute changes leave the text unchanged, so the label needs no update.
	 */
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
			domain.setText("@"+doc.getText(0, doc.getLength()));
			domain.repaint();
		} catch (Exception ex) {
		}
	}

	/**
	 * Rebuilds the value from all selected indices in order, so selecting entries 0 and 2 stores
	 * "<first> , <third>". An empty selection stores "".
	 */
	public void valueChanged(ListSelectionEvent evt) {
		StringBuilder sb = new StringBuilder();
		int[] idx = smtpRelay.getSelectedIndices();
		for (int i = 0; idx != null && i < idx.length; i++) {
			if (i > 0)
				sb.append(" , ");
			sb.append(wizard.netmasks.get(idx[i]));
		}
		pModel.setVolatileProperty("sWSmtpRelay", sb.toString());
	}
}
