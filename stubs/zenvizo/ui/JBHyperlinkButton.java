// Stand-in for the maker's UI library (zenvizo.ui): a button drawn as a link.
package zenvizo.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.JButton;

public class JBHyperlinkButton extends JButton {

	public JBHyperlinkButton(String htmlText) {
		super(htmlText);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setMargin(new Insets(0, 0, 0, 0));
		setForeground(Color.blue);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
}
