// Stand-in for the maker's UI library (zenvizo.ui): a horizontal separator line.
package zenvizo.ui;

import java.awt.Dimension;

import javax.swing.JSeparator;

public class JBLine extends JSeparator {

	public JBLine() {
	}

	public JBLine(int width) {
		setPreferredSize(new Dimension(width, 2));
		setMinimumSize(getPreferredSize());
	}
}
