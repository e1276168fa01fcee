// Stand-in for the maker's installer framework (zenvizo.install): enables its components while the
// check box it listens to is not selected.
package zenvizo.install;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

public class AntiComponentEnabler implements ActionListener {
	List<Component> components = new ArrayList<Component>();

	public AntiComponentEnabler() {
	}

	public void add(Component c) {
		components.add(c);
	}

	public void actionPerformed(ActionEvent e) {
		boolean enable = !((AbstractButton) e.getSource()).isSelected();
		for (Component c : components)
			c.setEnabled(enable);
	}
}
