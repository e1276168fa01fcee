// Stand-in for the maker's UI library (zenvizo.ui.util): strings and icons read from a
// ResourceBundle; a missing key (or bundle) gives null.
package zenvizo.ui.util;

import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

public class ResourceLoader {

	ResourceBundle bundle;

	public ResourceLoader(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	// the second argument is null at every caller and is not used
	public ResourceLoader(ResourceBundle bundle, Object x) {
		this(bundle);
	}

	public String getResourceString(String key) {
		try {
			return bundle.getString(key);
		} catch (Exception e) {
			return null;
		}
	}

	// the key's value names an image resource, relative to this package
	public ImageIcon getImageIcon(String key) {
		String name = getResourceString(key);
		URL url = name == null ? null : ResourceLoader.class.getResource(name);
		return url == null ? null : new ImageIcon(url);
	}
}
