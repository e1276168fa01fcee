// Stand-in for the maker's installer framework (zenvizo.install): the uninstaller panel. The product
// builds the window, its buttons and the work; this base runs the work in its own thread and holds
// the hooks around it.
package zenvizo.install;

import javax.swing.JPanel;

public class Uninstall extends JPanel implements Runnable {
	private static final long serialVersionUID = 1L;

	public Uninstall() {
	}

	/** Before the files are removed. */
	public void beforeUninstall() {
	}

	/** After the files are removed. */
	public void afterUninstall() {
	}

	/** The uninstall button: runs the uninstall in its own thread. */
	public void OKPressed() {
		new Thread(this, "uninstall").start();
	}

	/** The cancel button: closes the window. */
	public void CancelPressed() {
		java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(this);
		if (w != null)
			w.dispose();
	}

	/** The uninstall work, between the two hooks. */
	public void run() {
		beforeUninstall();
		afterUninstall();
	}
}
