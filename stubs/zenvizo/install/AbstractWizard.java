// Stand-in for the maker's installer framework (zenvizo.install): the base of an install wizard
// panel, with the install settings it fills and the help window its cards open.
package zenvizo.install;

import java.awt.Point;
import java.awt.Window;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import zenvizo.ui.PrefsModel;

public abstract class AbstractWizard extends JPanel {
	private static final long serialVersionUID = 1L;

	/** What the validation running now checks, shown in the install progress window. */
	public static String validationString;

	public AbstractInstall install;
	public boolean debug;
	public JFrame helpFrame = new JFrame();
	/** Key of the help page on show. */
	public String currentHelp;
	protected JTextPane helpTextPane = new JTextPane();

	protected AbstractWizard() {
		helpTextPane.setContentType("text/html");
		helpTextPane.setEditable(false);
		helpFrame.setTitle(label("help"));
		helpFrame.setContentPane(new JScrollPane(helpTextPane));
		helpFrame.setSize(400, 500);
		helpFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	}

	/** Text of the framework's own bundle zenvizo.install.Resources, the key itself if missing. */
	static String label(String key) {
		try {
			return ResourceBundle.getBundle("zenvizo.install.Resources").getString("Installer." + key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/** The wizard's data model. */
	public abstract PrefsModel getData();

	public abstract JButton getNextBtn();

	/** Shows the help page of that key beside the wizard. */
	public void showHelp(String key) {
		setHelp(key);
		helpTextPane.setCaretPosition(0);
		if (!helpFrame.isShowing()) {
			Window w = SwingUtilities.getWindowAncestor(this);
			if (w != null && w.isShowing()) {
				Point p = w.getLocationOnScreen();
				helpFrame.setLocation(p.x + w.getWidth(), p.y);
			}
			helpFrame.setVisible(true);
		}
	}

	public void hideHelp() {
		helpFrame.setVisible(false);
	}

	/** Loads the help page of that key into helpTextPane. */
	protected void setHelp(String key) {
		currentHelp = key;
	}
}
