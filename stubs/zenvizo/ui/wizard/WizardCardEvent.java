// Stand-in for the maker's wizard library (zenvizo.ui.wizard): the event a wizard sends to its cards
// when a button of its bar is pressed.
package zenvizo.ui.wizard;

import java.awt.Component;
import java.util.EventObject;

public class WizardCardEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/** Button pressed: Next, Previous, Help, Cancel, Install (the last card's Next). */
	public static final int NEXT = 0, PREVIOUS = 1, HELP = 2, CANCEL = 3, FINISH = 4;

	int type;
	Component oldComponent;

	public WizardCardEvent(Object wizard, int type, Component oldComponent) {
		super(wizard);
		this.type = type;
		this.oldComponent = oldComponent;
	}

	public int getType() {
		return type;
	}

	/** The card showing when the button was pressed. */
	public Component getOldComponent() {
		return oldComponent;
	}
}
