// Stand-in for the maker's UI library (zenvizo.ui): a modal dialog asking a user name and a new
// password typed twice.
package zenvizo.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import zenvizo.ui.util.UIConstant;
import zenvizo.ui.util.UIFactory;

public class PasswordDlog extends JBPrefs {

	JTextField userFld;
	JPasswordField pwd1 = new JPasswordField(20), pwd2 = new JPasswordField(20);
	JBStatusBar status = new JBStatusBar();
	String userName, newPassword;

	public PasswordDlog(Component parent, String title, String user, boolean b) {
		super(UIFactory.GetJFrame(parent), title, b);
		userFld = new JTextField(user, 20);
		JBGridLayoutPanel p = new JBGridLayoutPanel();
		p.setBorder(UIConstant.emptyBorder10);
		p.addLabel(new JLabel("User name"));
		p.add(userFld, true);
		p.changeLine();
		p.addLabel(new JLabel("New password"));
		p.add(pwd1, true);
		p.changeLine();
		p.addLabel(new JLabel("Confirm password"));
		p.add(pwd2, true);
		p.changeLine();
		status.setStatusColor(Color.red);
		p.add(status, 2, 1, true);
		p.terminate();
		build(p, 3);
		setLocationRelativeTo(parent);
	}

	// OK closes the dialog only with a user name and two equal, non-empty passwords
	public boolean applyChange() {
		String pwd = new String(pwd1.getPassword());
		if (userFld.getText().trim().length() == 0 || pwd.length() == 0 || !pwd.equals(new String(pwd2.getPassword()))) {
			status.setStatus("Empty name, or passwords empty or different");
			return false;
		}
		userName = userFld.getText().trim();
		newPassword = pwd;
		return true;
	}

	public String getUserName() {
		return userName;
	}

	public String getNewPassword() {
		return newPassword;
	}
}
