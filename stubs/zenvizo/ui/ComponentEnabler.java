// Stand-in for the maker's UI library (zenvizo.ui): enables a set of components while the
// button it listens to is selected.
package zenvizo.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;

public class ComponentEnabler implements ActionListener {

	ArrayList<Component> components = new ArrayList<Component>();

	public void add(Component c) {
		components.add(c);
	}

	public void actionPerformed(ActionEvent e) {
		enableAll(((AbstractButton) e.getSource()).isSelected());
	}

	public void enableAll(boolean b) {
		for (Component c : components) c.setEnabled(b);
	}
}
