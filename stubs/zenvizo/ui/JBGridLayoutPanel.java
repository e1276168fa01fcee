// Stand-in for the maker's UI library (zenvizo.ui): a panel filled row by row on a GridBagLayout.
package zenvizo.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.HashSet;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class JBGridLayoutPanel extends JPanel {

	static final Insets DEFAULT_INSETS = new Insets(2, 2, 2, 2);
	GridBagConstraints gbc = new GridBagConstraints();
	int row, col, maxCol;
	boolean weightedX, weightedY;
	// cells already taken by components spanning several rows or columns
	HashSet<Point> used = new HashSet<Point>();

	public JBGridLayoutPanel() {
		super(new GridBagLayout());
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = DEFAULT_INSETS;
	}

	// places c at the cursor, w columns (0 = rest of the row) by h rows, and moves the cursor right
	void place(Component c, int w, int h, double weightx) {
		while (used.contains(new Point(col, row))) col++;
		GridBagConstraints g = (GridBagConstraints) gbc.clone();
		g.gridx = col;
		g.gridy = row;
		g.gridwidth = w;
		g.gridheight = h;
		g.weightx = weightx;
		weightedX |= weightx > 0;
		weightedY |= g.weighty > 0;
		for (int x = 0; x < Math.max(w, 1); x++)
			for (int y = 0; y < h; y++) used.add(new Point(col + x, row + y));
		col += Math.max(w, 1);
		maxCol = Math.max(maxCol, col);
		// GridBagLayout shrinks every cell to its minimum size when the panel is short of room:
		// a text field keeps its width
		if (c instanceof JTextField) c.setMinimumSize(c.getPreferredSize());
		super.add(c, g);
	}

	public Component add(Component c) {
		place(c, 1, 1, 0);
		return c;
	}

	public void add(Component c, boolean b) {
		place(c, GridBagConstraints.REMAINDER, 1, b ? 1 : 0);
	}

	public void add(Component c, int gridwidth, int gridheight) {
		place(c, gridwidth, gridheight, 0);
	}

	public void add(Component c, int gridwidth, int gridheight, boolean b) {
		place(c, gridwidth, gridheight, b ? 1 : 0);
	}

	public void addLabel(JLabel l) {
		place(l, 1, 1, 0);
	}

	public void addHorizontalStrut() {
		addHorizontalStrut(5);
	}

	public void addHorizontalStrut(int w) {
		place(Box.createHorizontalStrut(w), 1, 1, 0);
	}

	public void addVerticalStrut() {
		addVerticalStrut(5);
	}

	public void addVerticalStrut(int h) {
		place(Box.createVerticalStrut(h), 1, 1, 0);
	}

	public void changeLine() {
		row++;
		col = 0;
	}

	public void setFill(int fill) {
		gbc.fill = fill;
	}

	public void setAnchor(int anchor) {
		gbc.anchor = anchor;
	}

	public void setInsets(Insets insets) {
		gbc.insets = insets;
	}

	public void resetInsets() {
		gbc.insets = DEFAULT_INSETS;
	}

	public void setWeighty(double weighty) {
		gbc.weighty = weighty;
	}

	// a filler below and right of the content takes the space no component asked for
	public void terminate() {
		GridBagConstraints g = new GridBagConstraints();
		g.gridx = maxCol;
		g.gridy = row + 1;
		g.weightx = weightedX ? 0 : 1;
		g.weighty = weightedY ? 0 : 1;
		super.add(Box.createGlue(), g);
	}
}
