// Stand-in for the maker's UI library (zenvizo.ui): a text field that may take digits only,
// bounded by a minimum and a maximum.
package zenvizo.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class JBTextField extends JTextField {

	public static final int NUMBERED_FIELD = 1;
	int min = 0, max = Integer.MAX_VALUE;

	public JBTextField(int type, String text, int columns) {
		super(text, columns);
		if (type != NUMBERED_FIELD) return;
		// refuses an edit that leaves anything but digits, or a number over the maximum
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
			public void insertString(FilterBypass fb, int off, String s, AttributeSet a) throws BadLocationException {
				replace(fb, off, 0, s, a);
			}
			public void replace(FilterBypass fb, int off, int len, String s, AttributeSet a) throws BadLocationException {
				StringBuilder t = new StringBuilder(fb.getDocument().getText(0, fb.getDocument().getLength()));
				t.replace(off, off + len, s == null ? "" : s);
				if (t.toString().matches("\\d{0,9}") && (t.length() == 0 || Integer.parseInt(t.toString()) <= max))
					super.replace(fb, off, len, s, a);
				else
					UIManager.getLookAndFeel().provideErrorFeedback(JBTextField.this);
			}
		});
		// a number under the minimum is raised to it when the field is left
		addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				String t = getText();
				if (t.matches("\\d{1,9}") && Integer.parseInt(t) < min) setText(String.valueOf(min));
			}
		});
	}

	public void setMin(int min) {
		this.min = min;
	}

	public void setMax(int max) {
		this.max = max;
	}
}
