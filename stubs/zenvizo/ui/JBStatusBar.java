// Stand-in for the maker's UI library (zenvizo.ui): a one-line status text.
package zenvizo.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class JBStatusBar extends JPanel {

	JLabel label = new JLabel(" ");

	public JBStatusBar() {
		super(new BorderLayout());
		add(label, BorderLayout.CENTER);
	}

	// an empty status keeps the line's height
	public void setStatus(String s) {
		label.setText(s == null || s.length() == 0 ? " " : s);
	}

	public void setStatusColor(Color c) {
		label.setForeground(c);
	}

	public void setStatusFont(Font f) {
		label.setFont(f);
	}
}
