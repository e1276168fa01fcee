/*
 * Builds a Swing wizard page that collects JDBC connection settings for SQL Server, Oracle or
 * MySQL, or lets the user keep a default HSQLDB database instead. createMainPanel creates the
 * controls, and each text field gets a ModelAdapter for its key and model plus this card as
 * document listeners, so every edit reruns update, which fills the chosen URL template and stores
 * it in the shared PrefsModel as sWJdbcUrl. Ticking the checkbox or picking a combo entry sets
 * sWJdbcDriver, and for a non-default database it also stores the raw template, which update then
 * fills in. enableNext requires nonblank fields unless the default is ticked, while validated and
 * the check button both open and close a test connection from the stored driver, URL, user and
 * password.
 */
package zenvizo.spamwars.install;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.regex.Matcher;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import zenvizo.install.AbstractWizard;
import zenvizo.install.AntiComponentEnabler;
import zenvizo.install.ZenvizoInstall;
import zenvizo.install.ModelAdapter;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBTextField;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.EnableNext;
import zenvizo.ui.wizard.WizardCardEvent;

class SWRepositoryCard extends SWCard implements ActionListener, DocumentListener {
	PrefsModel pModel;
	ZenvizoInstall install;
	String jdbcUrl;
	/**
	 * Position into driverNames, drivers and urls, which line up entry for entry (0 is SQL Server,
	 * 1 Oracle, 2 MySQL); only actionPerformed changes it, so update fills the SQL Server template
	 * until another entry is picked.
	 */
	int index = 0;
	String[] driverNames = {"SQLServer", "Oracle", "MySQL" };
	String[] ports = {"1433", "1521", "3306" };
	static String[] drivers = {"com.microsoft.sqlserver.jdbc.SQLServerDriver"
	, "oracle.jdbc.pool.OracleDataSource", "com.mysql.jdbc.jdbc2.optional.MysqlDataSource" };
	// %H host, %P port, %B database, %u user, %p password
	static String[] urls = {"jdbc:sqlserver://%H:%P;databasename=%B"
	, "jdbc:oracle:thin:%u/%p@%H:%P:%B", "jdbc:mysql://%H:%P/%B" };

	/**
	 * Column widths for the fields in keys, in the same order; createMainPanel treats width 5 as
	 * the port field, and enableNext checks only keys with a nonzero width, which here is all
	 * five.
	 */
	int[] size = {20, 5, 20, 10, 10 };
	String[] keys = {"sWJdbcHost", "sWJdbcPort", "sWJdbcBase", "sWJdbcUser", "sWJdbcPass" };
	/**
	 * Filled in keys order, so update reads positions 0 to 4 as host, port, database, user and
	 * password for %H, %P, %B, %u and %p.
	 */
	JTextField[] txtFld = new JTextField[keys.length];
	JCheckBox hsqlDB;
	JComboBox databases;

	/**
	 * Registered on the checkbox next to this card, and given every control whose initial enabled
	 * state is the opposite of the checkbox.
	 */
	AntiComponentEnabler defaultDB = new AntiComponentEnabler();

	SWRepositoryCard (AbstractWizard wizard, PrefsModel modl) {
		super(wizard, true);
		summaryTxt.setRows(2);
		pModel = modl;
		install = (ZenvizoInstall)wizard.install;
		setSummaryTitle(Sp4mwarsWizard.getResourceString("title"));
		setSummaryText(Sp4mwarsWizard.getResourceString("summary-repository"));
		setStatus("");
		setStatusColor(Color.RED);
		setCenter(createMainPanel(modl));
		// setCenter(createMainPanel) runs first so that hsqlDB and the fields exist before
		// enableNext can be reached through the Next button adapter.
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
	 * With the default database ticked this always passes; otherwise it walks keys in order and
	 * stops at the first null or whitespace-only value, e.g. a host of "  " puts the host label
	 * plus the mandatory text in the status and returns false.
	 */
	public boolean enableNext() {
		String key;
		if (!hsqlDB.isSelected()) {
			for (int i = 0; i < keys.length; i++) {
				key =  keys[i];
				if (size[i] != 0) { 
					String s = (String)(pModel.getVolatileProperty(key));
					if (s != null)
						s = s.trim();
					if (s == null || s.length() == 0) {
						setStatus(Sp4mwarsWizard.getResourceString(key)+" : "+Sp4mwarsWizard.getResourceString("mandatory"));
						return false;
					}
				}
			}
		}
		setStatus("");
		return true;
	}

	/**
	 * Loads and instantiates the class named by sWJdbcDriver, then opens and closes a connection;
	 * SQL failures report the connection error text, while anything else, such as a class that
	 * cannot be found, reports the general error.
	 */
	public boolean validated() {
		if (hsqlDB.isSelected())
			return true;
		try {
			(Class.forName((String)pModel.getVolatileProperty("sWJdbcDriver"))).newInstance();
			Connection conn = DriverManager.getConnection(
									(String)pModel.getVolatileProperty("sWJdbcUrl"),
									(String)pModel.getVolatileProperty("sWJdbcUser"),
									(String)pModel.getVolatileProperty("sWJdbcPass"));
			conn.close();
			return true;
		} catch (SQLException ex) {
			displayError(Sp4mwarsWizard.getResourceString("jdbcCnxError"), ex.getMessage());
			return false;
		} catch (Throwable t) {
			displayError(Sp4mwarsWizard.getResourceString("jdbcError"), t.toString());
			return false;
		}
	}

	public void wizardCardChanged(WizardCardEvent evt) {
		// Events are ignored unless this card is the one being left.
		if (!evt.getOldComponent().equals(this)) {
			return;
		}
		switch (evt.getType()) {
			case 1 :
				if (((AbstractWizard)parent).helpFrame.isShowing()) {
					((AbstractWizard)parent).showHelp("sp4mwars.help.properties");
				}
				break;
			case 2 :
				if ("sp4mwars.help.repository".equals(((AbstractWizard)parent).currentHelp)
						&& ((AbstractWizard)parent).helpFrame.isShowing()) {
					((AbstractWizard)parent).hideHelp();
				} else
					((AbstractWizard)parent).showHelp("sp4mwars.help.repository");
				break;
			case 3 :
				if (((AbstractWizard)parent).helpFrame.isShowing())
					((AbstractWizard)parent).hideHelp();
				break;
			case 4 :
				if (((AbstractWizard)parent).helpFrame.isShowing())
					((AbstractWizard)parent).hideHelp();
				break;
			default :
				break;
		}
	}

	/**
	 * Switches the help to the repository page only when the help frame is already showing a
	 * different page.
	 */
	public void componentShown() {
		super.componentShown();
		if (!"sp4mwars.help.repository".equals(((AbstractWizard)parent).currentHelp) && ((AbstractWizard)parent).helpFrame.isShowing()) {
			((AbstractWizard)parent).showHelp("sp4mwars.help.repository");
		}
		if (wizard.debug) {
			System.err.println("card "+this.getClass().getName());
		}
	}

	JPanel createMainPanel(PrefsModel modl) {
		String key;
		JBGridLayoutPanel p = new JBGridLayoutPanel();
		p.setFill(GridBagConstraints.NONE);
		p.setAnchor(GridBagConstraints.NORTHWEST);

		JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("repository"));
		lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
		p.add(lab, 3, 1);
		p.changeLine();
		p.addVerticalStrut();
		p.changeLine();

		lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("defaultJdbc"));
		p.addLabel(lab);
		// The checkbox state comes from the defaultJdbc Boolean and is set before the other
		// controls, since each one takes its enabled state from it.
		hsqlDB = UIFactory.CreateCheckBox("", ((Boolean)modl.getVolatileProperty("defaultJdbc")).booleanValue());
		hsqlDB.setActionCommand("default");
		hsqlDB.addActionListener(this);
		hsqlDB.addActionListener(defaultDB);
		p.add(hsqlDB);
		p.changeLine();
		lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("jdbcDataBase"));
		p.addLabel(lab);
		databases = UIFactory.CreateComboBox(driverNames);
		databases.setActionCommand("driver");
		databases.addActionListener(this);
		databases.setEnabled(!hsqlDB.isSelected());
		defaultDB.add(databases);
		p.add(databases);
		p.changeLine();

		for (int i = 0; i < keys.length; i++) {
			key =  keys[i];
			lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(key));
			lab.setEnabled(!hsqlDB.isSelected());
			defaultDB.add(lab);
			p.addLabel(lab);

			JTextField fld;
			// The port accepts only numbers from 0 to 65535.
			if (size[i] == 5) { // if Port
				// The port is recognised by its width of 5, while the password at index 4 gets a
				// masked field.
				fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD
							, (String)modl.getVolatileProperty(key), size[i]);
				((JBTextField)fld).setMin(0);
				((JBTextField)fld).setMax(65535);
			} else if (i == 4)
				fld = UIFactory.CreatePasswordField((String)modl.getVolatileProperty(key), size[i]);
			else
				fld = UIFactory.CreateTextField((String)modl.getVolatileProperty(key), size[i]);
			fld.setActionCommand(key);
			fld.setEnabled(!hsqlDB.isSelected());
			defaultDB.add(fld);
			wizard.components.put(key, fld);
			// Both listeners are attached after the field is created with its stored text, so that
			// initial text does not start a URL rebuild.
			fld.getDocument().addDocumentListener(new ModelAdapter(key, modl));
			fld.getDocument().addDocumentListener(this);
			txtFld[i] = fld;

			p.add(fld);
			p.changeLine();
		}
		p.changeLine();

		lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("checkDB"));
		lab.setEnabled(!hsqlDB.isSelected());
		defaultDB.add(lab);
		p.addLabel(lab);
		JButton btn = UIFactory.CreateButton(Sp4mwarsWizard.getResourceString("check"));
		btn.setName("check");
		btn.setActionCommand("check");
		btn.setEnabled(!hsqlDB.isSelected());
		btn.addActionListener(this);
		defaultDB.add(btn);
		p.add(btn);
		p.changeLine();
		p.terminate();
		return p;
	}

	public void actionPerformed(ActionEvent e) {
		if ("default".equals(e.getActionCommand()) || "driver".equals(e.getActionCommand())) {
			if (hsqlDB.isSelected()) {
				pModel.setVolatileProperty("sWJdbcDriver", "org.hsqldb.jdbcDriver");
			} else {
				index = databases.getSelectedIndex();
				pModel.setVolatileProperty("sWJdbcDriver", drivers[index]);
				pModel.setVolatileProperty("sWJdbcUrl", urls[index]);
				update((DocumentEvent) null);
			}
		} else if ("check".equals(e.getActionCommand())) {
			// Runs the same test as validated, but reports success in a message box and failures
			// in an alert.
			try {
				(Class.forName((String)pModel.getVolatileProperty("sWJdbcDriver"))).newInstance();
				Connection conn = DriverManager.getConnection(
										(String)pModel.getVolatileProperty("sWJdbcUrl"),
										(String)pModel.getVolatileProperty("sWJdbcUser"),
										(String)pModel.getVolatileProperty("sWJdbcPass"));
				conn.close();
				String[] msg = {Sp4mwarsWizard.getResourceString("jdbcOK") };
				UIFactory.MessageBox(this, Sp4mwarsWizard.getResourceString("jdbcOK"), msg, 1);
			} catch (SQLException ex) {
				String[] msg = { Sp4mwarsWizard.getResourceString("jdbcCnxError"), ex.getMessage() };
				UIFactory.AlertBox(this
						, Sp4mwarsWizard.getResourceString("jdbcError")
						, msg);
			} catch (Throwable t) {
				String[] msg = { Sp4mwarsWizard.getResourceString("jdbcError"), t.toString() };
				UIFactory.AlertBox(this
						, Sp4mwarsWizard.getResourceString("jdbcError")
						, msg);
			}
		}

	}

	/**
	 * Attribute changes do not change the text, so no rebuild is needed.
	 */
	public void changedUpdate(DocumentEvent e) {}

	public void insertUpdate(DocumentEvent e) {
		update(e);
	}

	public void removeUpdate(DocumentEvent e) {
		update(e);
	}

	// Rebuilds the JDBC url from the selected template and the field values
	void update(DocumentEvent e) {
		// Any exception is swallowed, so sWJdbcUrl keeps its previous value when a rebuild fails.
		try {
			if (hsqlDB.isSelected()) {
				return;
			}
			String url = urls[index];
			// quoteReplacement stops a $ or \ in a value from being read as a group reference; the
			// matching is case-sensitive, so %P and %p stay apart, e.g. the Oracle template with
			// user sa, password x, host h, port 1521 and base ORCL becomes
			// jdbc:oracle:thin:sa/x@h:1521:ORCL.
			url = url.replaceAll("%H", Matcher.quoteReplacement(txtFld[0].getText()));
			url = url.replaceAll("%P", Matcher.quoteReplacement(txtFld[1].getText()));
			url = url.replaceAll("%B", Matcher.quoteReplacement(txtFld[2].getText()));
			// The SQL Server and MySQL templates contain no %u or %p, so these two replacements
			// change nothing for them.
			url = url.replaceAll("%u", Matcher.quoteReplacement(txtFld[3].getText()));
			url = url.replaceAll("%p", Matcher.quoteReplacement(txtFld[4].getText()));
			pModel.setVolatileProperty("sWJdbcUrl", url);
		} catch (Exception ex) {
		}
	}

}
