// Stand-in for the maker's UI library (zenvizo.ui.util): shared borders and the loaders of the
// library's own bundles.
package zenvizo.ui.util;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class UIConstant {

	public static final Border emptyBorder5 = BorderFactory.createEmptyBorder(5, 5, 5, 5);
	public static final Border emptyBorder10 = BorderFactory.createEmptyBorder(10, 10, 10, 10);
	public static final Border loweredEtchedBorder = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
	public static final Border topLoweredEtchedBorder = BorderFactory.createCompoundBorder(
		BorderFactory.createMatteBorder(1, 0, 0, 0, Color.gray), BorderFactory.createMatteBorder(1, 0, 0, 0, Color.white));
	public static final Border doubleCompBorder = BorderFactory.createCompoundBorder(
		BorderFactory.createCompoundBorder(emptyBorder5, loweredEtchedBorder), emptyBorder5);

	public static final ResourceLoader InstallResLoader = load("zenvizo.ui.util.InstallResources");
	public static final ResourceLoader UIResLoader = load("zenvizo.ui.util.UIResources");
	public static final ResourceLoader IconResLoader = load("zenvizo.ui.util.Icons");

	// a bundle that isn't there gives a loader that finds nothing
	static ResourceLoader load(String name) {
		try {
			return new ResourceLoader(ResourceBundle.getBundle(name));
		} catch (Exception e) {
			return new ResourceLoader(null);
		}
	}
}
