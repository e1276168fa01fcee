// Stand-in for the maker's installer framework (zenvizo.install): copies what a field or a check
// box holds into a key of the wizard's data model.
package zenvizo.install;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import zenvizo.ui.PrefsModel;

public class ModelAdapter implements DocumentListener, ActionListener {
	String key;
	PrefsModel model;

	public ModelAdapter(String key, PrefsModel model) {
		this.key = key;
		this.model = model;
	}

	public void insertUpdate(DocumentEvent e) {
		update(e.getDocument());
	}

	public void removeUpdate(DocumentEvent e) {
		update(e.getDocument());
	}

	public void changedUpdate(DocumentEvent e) {
		update(e.getDocument());
	}

	void update(Document doc) {
		try {
			model.setVolatileProperty(key, doc.getText(0, doc.getLength()));
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A check box or radio button: its state, as a Boolean. */
	public void actionPerformed(ActionEvent e) {
		model.setVolatileProperty(key, Boolean.valueOf(((AbstractButton) e.getSource()).isSelected()));
	}
}
