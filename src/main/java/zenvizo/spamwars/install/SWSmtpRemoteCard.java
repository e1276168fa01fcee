/*
 * Wizard card that collects a remote SMTP server's host, port, user, password and security
 * setting, which live as volatile properties in the shared PrefsModel and are edited through an
 * SmtpPanel. enableNext reads those properties to decide whether Next is allowed and to set the
 * status line. validateCard re-runs the panel's connection check only when the settings have
 * changed since the last check that passed, while validated runs the panel's checkSmtp. populate
 * fills the properties from an existing Smtp object and locks the panel until the "lock" action
 * unlocks it, and componentShown refreshes the mail account and focus each time the card appears.
 */
package zenvizo.spamwars.install;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

import zenvizo.install.AbstractWizard;
import zenvizo.install.ZenvizoInstall;
import zenvizo.spamwars.MailUtil;
import zenvizo.spamwars.Smtp;
import zenvizo.tools.MD5Sum;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.EnableNext;
import zenvizo.ui.wizard.WizardCardEvent;
import zenvizo.util.MailAccount;

class SWSmtpRemoteCard extends SWCard implements ActionListener {

	PrefsModel pModel;
	ZenvizoInstall install;

	SmtpPanel smtpPanel;
	JButton sampleBtn;

	/**
	 * Digest of the last host:port:user:pass:security string whose check passed; it stays null
	 * until the first success, so the first validateCard call always runs the check.
	 */
	String smtpcnxMd5;
	/**
	 * Set by populate; when true, focus goes to the password field, because a pre-filled server
	 * always has its password cleared.
	 */
	boolean passFocus;

	SWSmtpRemoteCard(AbstractWizard wizard, PrefsModel pModel) {
		super(wizard, true);
		summaryTxt.setRows(2);
		this.pModel = pModel;
		this.install = (ZenvizoInstall) wizard.install;
		this.setSummaryTitle(Sp4mwarsWizard.getResourceString("title"));
		this.setSummaryText(Sp4mwarsWizard
				.getResourceString("summary-smtp"));
		this.setStatus("");
		this.setStatusColor(Color.RED);

		smtpPanel = new SmtpPanel(this, pModel, false);
		MailAccount ma = new MailAccount();
		ma.setEmail((String)pModel.getVolatileProperty("userMailEmail"));
		smtpPanel.setMailAccount(ma);

		JPanel pane = new JPanel(new BorderLayout());

		pane.add(smtpPanel, BorderLayout.NORTH);
		JEditorPane ed = new JEditorPane("text/html", "");

		StringBuilder sb = new StringBuilder();
		// Joins resource strings warningform.0 to warningform.3 into one HTML text shown under the
		// panel.
		for (int j = 0; j < 4; j++) {
			sb.append(Sp4mwarsWizard.getResourceString("warningform." + j));
		}
		ed.setText(sb.toString());

		ed.setEditable(false);
		ed.setBorder(null);
		ed.setOpaque(false);
		pane.add(ed, BorderLayout.CENTER);

		ImageIcon image = new ImageIcon(SWUserCard.class
				.getResource("info-32.png"));
		sampleBtn = UIFactory.CreateHyperlinkButton(Sp4mwarsWizard
				.getResourceString("example"), image);
		sampleBtn.setName("example");
		sampleBtn.setActionCommand("example");
		sampleBtn.addActionListener(this);
		sampleBtn.setEnabled(true);
		JPanel pp1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JPanel pp2 = new JPanel(new GridLayout(1, 0, 5, 5));
		pp2.add(sampleBtn);
		pp1.add(pp2);
		pane.add(pp1, BorderLayout.SOUTH);

		this.setCenter(pane);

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
	 * The host is always required, and the user only when the authentication box is ticked; the
	 * first missing value goes to the status line. Example: auth ticked, host "smtp", user ""
	 * gives status "<user label> : <mandatory>" and false.
	 */
	public boolean enableNext() {
		String s = (String) pModel.getVolatileProperty("sWRemoteSmtp");
		if (s == null || s.length() == 0) {
			setStatus(Sp4mwarsWizard.getResourceString("nosWRemoteSmtp"));
			return false;
		}

		if (smtpPanel.smtpAuth.isSelected()) {
			s = (String) pModel.getVolatileProperty("sWRemoteSmtpUser");
			if (s == null || s.length() == 0) {
				setStatus(Sp4mwarsWizard
						.getResourceString("sWRemoteSmtpUser")
						+ " : " + Sp4mwarsWizard.getResourceString("mandatory"));
				return false;
			}
		}

		setStatus("");
		return true;
	}

	/**
	 * Only personal editions are checked; other editions always pass. For personal editions the
	 * key looks like "host:25:bob:pw:NONE", and a null property is appended as "null". If the
	 * check fails the digest is not stored, so the next call checks again.
	 */
	public boolean validateCard() {
		if(!wizard.personalEdition)
			return true;
		boolean ret = true;
		StringBuilder sb = new StringBuilder();
		sb.append((String) pModel.getVolatileProperty("sWRemoteSmtp")).
			append(":");
		sb.append((String) pModel.getVolatileProperty("sWRemoteSmtpPort")).
			append(":");
		sb.append((String) pModel.getVolatileProperty("sWRemoteSmtpUser")).
			append(":");
		sb.append((String) pModel.getVolatileProperty("sWRemoteSmtpPass")).
			append(":");
		sb.append((String) pModel.getVolatileProperty("sWRemoteSmtpSecurity"));
		// only re-check the connection when its settings have changed
		String md5 = MD5Sum.md5Sum(sb.toString());
		if(!md5.equals(smtpcnxMd5)) {
			ret = smtpPanel.check(false);
			if(ret)
				smtpcnxMd5 = md5;
		}
		return ret;
	}

	/**
	 * In debug mode this passes without contacting the server. checkSmtp returns null on success
	 * or a message that is shown as an error; any exception is printed, shown in an alert box and
	 * counted as a failure.
	 */
	public boolean validated() {
		try {
			if(wizard.debug)
				return true;
			String s = smtpPanel.checkSmtp();
			if (s == null) {
				return true;
			}
			displayError("Remote SMTP server", s);
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			UIFactory.AlertBox(this, Sp4mwarsWizard
					.getResourceString("error"),
					e.toString());
			return false;
		}
	}

	/**
	 * Reacts only when this card is the old component. Type 2 toggles the SMTP help topic; types 3
	 * and 4 hide the help frame if it is showing.
	 */
	public void wizardCardChanged(WizardCardEvent evt) {
		if(!evt.getOldComponent().equals(this)) {
			return;
		}
		switch (evt.getType()) {
		case 2:
			// toggle the help frame
			if ("sp4mwars.help.smtp".equals(((AbstractWizard) parent).currentHelp) && ((AbstractWizard) parent).helpFrame.isShowing()) {
					((AbstractWizard) parent).hideHelp();
			} else
				((AbstractWizard) parent).showHelp("sp4mwars.help.smtp");
			break;
		case 3:
			if(((AbstractWizard) parent).helpFrame.isShowing()) {
				((AbstractWizard) parent).hideHelp();
			}
			break;
		case 4:
			if(((AbstractWizard) parent).helpFrame.isShowing()) {
				((AbstractWizard) parent).hideHelp();
			}
			break;
		}
	}

	public void componentShown() {
		// Rebuilt on every showing so that an email entered on an earlier card reaches the panel.
		MailAccount ma = new MailAccount();
		ma.setEmail((String)pModel.getVolatileProperty("userMailEmail"));
		smtpPanel.setMailAccount(ma);

		super.componentShown();
		wizard.setCurrentScreen("smtp");
		// Switches the help frame to this card's topic only when the frame is already visible.
		if(!"sp4mwars.help.smtp".equals(((AbstractWizard)parent).currentHelp))
			if(((AbstractWizard)parent).helpFrame.isShowing())
				((AbstractWizard)parent).showHelp("sp4mwars.help.smtp");
		if(wizard.debug) {
			System.err.println("card "+getClass().getName());
		}
		if(passFocus)
			smtpPanel.fauth[1].requestFocusInWindow();
		else
			smtpPanel.smtpHost.requestFocusInWindow();
	}

	/**
	 * "example" picks a help page by substring of the lowercase client name, with a null client
	 * treated as empty; "lock" re-enables the fields and hides the lock button.
	 */
	public void actionPerformed(ActionEvent e) {
		if ("example".equals(e.getActionCommand())) {
			String url = "http://www.mailguard.example/help/";
			String client = wizard.mailClient == null ? "" : wizard.mailClient;
			if (client.indexOf("outlook") != -1
					|| client.indexOf("windows mail") != -1) {
				url = "http://www.mailguard.example/help/outlook-smtp.html";
			} else if (client.indexOf("thunderbird") != -1) {
				url = "http://www.mailguard.example/help/thunderbird-smtp.html";
			}
			showExample(url);
		}	else if("lock".equals(e.getActionCommand())) {
			if(!smtpPanel.smtpHost.isEnabled())
				smtpPanel.enableAll(true);
			smtpPanel.lock.setVisible(false);
		}
	}

	/**
	 * A null server clears every property, sets security to "NONE" and leaves the panel unlocked.
	 * Otherwise host, port (as text), user (or empty) and the security name, looked up in
	 * MailUtil.SECURITY by index, are copied in. The password is always blanked, and the panel is
	 * disabled behind the lock button.
	 */
	public void populate(Smtp smtp) {
		if(smtp == null) {
			pModel.setVolatileProperty("sWRemoteSmtp", "");
			pModel.setVolatileProperty("sWRemoteSmtpPort", "");
			pModel.setVolatileProperty("sWRemoteSmtpUser", "");
			pModel.setVolatileProperty("sWRemoteSmtpPass", "");
			pModel.setVolatileProperty("sWRemoteSmtpSecurity", "NONE");
			smtpPanel.updateValues();
			smtpPanel.enableAll(true);
			smtpPanel.lock.setVisible(false);
			passFocus = false;
			return;
		}
		pModel.setVolatileProperty("sWRemoteSmtp", smtp.getHost());
		pModel.setVolatileProperty("sWRemoteSmtpPort", ""+smtp.getPort());
		pModel.setVolatileProperty("sWRemoteSmtpUser",
				smtp.getUser() != null ? smtp.getUser() : "");
		pModel.setVolatileProperty("sWRemoteSmtpPass", "");
		pModel.setVolatileProperty("sWRemoteSmtpSecurity",
				MailUtil.SECURITY[smtp.getSecurity()]);
		smtpPanel.updateValues();
		smtpPanel.enableAll(false);
		smtpPanel.lock.setVisible(true);
		passFocus = true;
	}
}
