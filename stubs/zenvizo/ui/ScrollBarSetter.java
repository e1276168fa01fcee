// Stand-in for the maker's UI library (zenvizo.ui): once a scroll pane's content is laid out,
// scrolls it back to the top.
package zenvizo.ui;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ScrollBarSetter extends Thread {

	JScrollPane pane;

	public ScrollBarSetter(JScrollPane pane) {
		this.pane = pane;
		setDaemon(true);
	}

	public void run() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		SwingUtilities.invokeLater(() -> pane.getVerticalScrollBar().setValue(0));
	}
}
