// Stand-in for the maker's wizard library (zenvizo.ui.wizard): keeps a wizard's Next button in step
// with its card while the data model changes.
package zenvizo.ui.wizard;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;

public class EnableNext implements PropertyChangeListener {
	WizardCard card;
	JButton next;

	public EnableNext(WizardCard card, JButton next) {
		this.card = card;
		this.next = next;
	}

	/** Only the card on show decides the button. */
	public void propertyChange(PropertyChangeEvent evt) {
		if (card.shown)
			next.setEnabled(card.enableNext());
	}
}
