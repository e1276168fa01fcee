// Stand-in for the maker's UI library (zenvizo.ui): a modal dialog with OK/Cancel buttons that
// tells whether it was closed by OK.
package zenvizo.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import zenvizo.ui.util.UIFactory;

public class JBPrefs extends JDialog {

	protected JPanel container;
	protected JButton ok;
	JButton cancel;
	boolean validated;

	// the dialog is always modal: every caller reads isValidated() right after setVisible(true)
	protected JBPrefs(JFrame owner, String title, boolean b) {
		this((Window) owner, title);
	}

	JBPrefs(Window owner, String title) {
		super(owner, title, ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
	}

	public static JBPrefs CreateJBPrefs(Component parent, String title, JComponent content) {
		return CreateJBPrefs(parent, title, content, 0, 0, 3);
	}

	public static JBPrefs CreateJBPrefs(Component parent, String title, JComponent content, int w, int h, int buttons) {
		JBPrefs d = new JBPrefs(UIFactory.getParentWindow(parent), title);
		d.build(content, buttons);
		if (w > 0 && h > 0) d.setSize(w, h);
		d.setLocationRelativeTo(parent);
		return d;
	}

	void build(JComponent content, int buttons) {
		container = new JPanel(new BorderLayout());
		container.add(content, BorderLayout.CENTER);
		container.add(createButtonPanel(buttons), BorderLayout.SOUTH);
		getContentPane().add(container);
		pack();
	}

	// buttons: 1 = OK, 2 = Cancel, 3 = both
	protected Component createButtonPanel(int buttons) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		ok.addActionListener(e -> close(true));
		cancel.addActionListener(e -> close(false));
		if ((buttons & 1) != 0) p.add(ok);
		if ((buttons & 2) != 0) p.add(cancel);
		return p;
	}

	private void close(boolean byOk) {
		if (byOk && !applyChange()) return;
		validated = byOk;
		// disposed, not hidden: a program whose last window it was then ends; it can be shown again
		dispose();
	}

	public void setVisible(boolean b) {
		if (b) validated = false;
		super.setVisible(b);
	}

	public boolean isValidated() {
		return validated;
	}

	public JButton getButton(int i) {
		return i == 1 ? ok : cancel;
	}

	public void setButtonText(int i, String text) {
		getButton(i).setText(text);
	}

	protected void centerDialog(JFrame owner) {
		setLocationRelativeTo(owner);
	}

	// run on OK; the dialog closes only when it returns true
	public boolean applyChange() {
		return true;
	}
}
