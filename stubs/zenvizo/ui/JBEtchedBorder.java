// Stand-in for the maker's UI library (zenvizo.ui): an etched border of a given type
// (EtchedBorder.LOWERED = 1, RAISED = 0) and thickness.
package zenvizo.ui;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.border.EtchedBorder;

public class JBEtchedBorder extends EtchedBorder {

	int thickness;

	public JBEtchedBorder(int type, int thickness) {
		super(type);
		this.thickness = thickness;
	}

	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(thickness, thickness, thickness, thickness);
		return insets;
	}
}
