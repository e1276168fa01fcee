// Stand-in for the maker's UI library (zenvizo.ui.util): factories of Swing components, message
// boxes, window and font helpers.
package zenvizo.ui.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import zenvizo.ui.JBHyperlinkButton;
import zenvizo.ui.JBTextField;

public final class UIFactory {

	public static JLabel CreateLabel(String text) {
		return new JLabel(text);
	}

	public static JLabel CreateLabel(String text, Icon icon) {
		return new JLabel(text, icon, JLabel.LEADING);
	}

	public static JLabel CreateLabel(Icon icon) {
		return new JLabel(icon);
	}

	public static JButton CreateButton(String text) {
		return new JButton(text);
	}

	public static JCheckBox CreateCheckBox(String text) {
		return new JCheckBox(text);
	}

	public static JCheckBox CreateCheckBox(String text, boolean selected) {
		return new JCheckBox(text, selected);
	}

	public static JRadioButton CreateRadioButton(String text) {
		return new JRadioButton(text);
	}

	public static JRadioButton CreateRadioButton(String text, boolean selected) {
		return new JRadioButton(text, selected);
	}

	public static JComboBox<String> CreateComboBox(String[] items) {
		return new JComboBox<String>(items);
	}

	public static JComboBox<String> CreateComboBox(ArrayList<String> items) {
		return new JComboBox<String>(items.toArray(new String[items.size()]));
	}

	public static JList<String> CreateJList(ArrayList<String> items) {
		return new JList<String>(items.toArray(new String[items.size()]));
	}

	public static JTextField CreateTextField(String text, int columns) {
		return new JTextField(text, columns);
	}

	// a value shown for reading and copying, not for editing
	public static JTextField CreateTextZone(String text) {
		return CreateTextZone(text, 0);
	}

	public static JTextField CreateTextZone(String text, int columns) {
		JTextField f = new JTextField(text, columns);
		f.setEditable(false);
		return f;
	}

	public static JPasswordField CreatePasswordField(String text, int columns) {
		return new JPasswordField(text, columns);
	}

	// type JBTextField.NUMBERED_FIELD takes digits only, 0 any text
	public static JTextField CreateJBTextField(int type, String text, int columns) {
		return new JBTextField(type, text, columns);
	}

	public static JTextArea CreateTextArea(String text, int rows, int columns) {
		JTextArea a = new JTextArea(text, rows, columns);
		a.setLineWrap(true);
		a.setWrapStyleWord(true);
		return a;
	}

	// a wrapping text shown for reading, as wide as its columns whatever width it was last laid
	// out at; a column is as wide as an average character of running text, where JTextArea takes
	// the width of an 'm'
	public static JTextArea CreateTextZoneArea(String text, int columns, int rows) {
		JTextArea a = new JTextArea(text, rows, columns) {
			protected int getColumnWidth() {
				String sample = "the quick brown fox jumps over the lazy dog";
				int width = getFontMetrics(getFont()).stringWidth(sample);
				return (width + sample.length() - 1) / sample.length();
			}

			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.width = getColumns() * getColumnWidth() + getInsets().left + getInsets().right;
				return d;
			}
		};
		a.setLineWrap(true);
		a.setWrapStyleWord(true);
		a.setEditable(false);
		return a;
	}

	public static JBHyperlinkButton CreateHyperlinkButton(String text, Icon icon) {
		JBHyperlinkButton b = new JBHyperlinkButton(text);
		b.setIcon(icon);
		return b;
	}

	public static void AlertBox(Component parent, String title, Object message) {
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
	}

	public static void WarningBox(Component parent, String title, Object message) {
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
	}

	public static void MessageBox(Component parent, String title, Object[] message, int type) {
		JOptionPane.showMessageDialog(parent, message, title, type);
	}

	// the frame holding c, or null when there is none (a dialog then has no owner, and a program
	// ends with its last window)
	public static JFrame GetJFrame(Component c) {
		Window w = getParentWindow(c);
		return w instanceof JFrame ? (JFrame) w : null;
	}

	public static Window getParentWindow(Component c) {
		if (c == null || c instanceof Window) return (Window) c;
		return SwingUtilities.getWindowAncestor(c);
	}

	// centres w on parent, or on the screen when parent is null
	public static void CenterDialog(Component parent, Window w) {
		w.setLocationRelativeTo(parent);
	}

	// the value replaces the template's %s
	public static String ParamString(String template, String value) {
		return template == null ? value : template.replace("%s", value);
	}

	public static void changeFontStyle(JComponent c, int style) {
		c.setFont(c.getFont().deriveFont(style));
	}

	public static void increaseFontSize(JComponent c) {
		c.setFont(c.getFont().deriveFont(c.getFont().getSize2D() + 2f));
	}

	public static boolean isEmptyString(String s) {
		return s == null || s.trim().length() == 0;
	}

	// dir 0: from top to bottom, otherwise from left to right
	public static void paintGradient(JComponent c, Graphics g, Color from, Color to, int dir) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(new GradientPaint(0, 0, from, dir == 0 ? 0 : c.getWidth(), dir == 0 ? c.getHeight() : 0, to));
		g2.fillRect(0, 0, c.getWidth(), c.getHeight());
		g2.dispose();
	}

	// "tiny" is the Tiny look and feel; any other name is a look-and-feel class. A look and
	// feel that can't be loaded leaves the current one.
	public static void SetLookAndFeel(String name, Object x, boolean b) {
		try {
			UIManager.setLookAndFeel("tiny".equals(name) ? "de.muntjak.tinylookandfeel.TinyLookAndFeel" : name);
		} catch (Exception e) {
		}
	}
}
