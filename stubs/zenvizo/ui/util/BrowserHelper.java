// Stand-in for the maker's UI library (zenvizo.ui.util): opens a URL in the desktop's browser.
package zenvizo.ui.util;

import java.awt.Desktop;
import java.net.URI;

public class BrowserHelper {

	// target ("_blank") is left to the browser
	public static void displayURL(String url, String target) throws Exception {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			Desktop.getDesktop().browse(new URI(url));
		else
			Runtime.getRuntime().exec(new String[] { System.getProperty("os.name").startsWith("Mac") ? "open" : "xdg-open", url });
	}
}
