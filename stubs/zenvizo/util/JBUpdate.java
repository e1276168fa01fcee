// Stand-in for the maker's utility library (zenvizo.util): the plain updater that the host creates
// for a staged update named "class = zenvizo.util.JBUpdate"; it unpacks the staged zip into
// ${zenvizo.base}/apps. A subclass (update.SpamwarsUpdate) does its own work instead.
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** The updater named in update.properties; a subclass does its work in its constructor. */
public class JBUpdate {
	public JBUpdate() {
		if (getClass() == JBUpdate.class)
			try {
				unpack();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
	}

	private static void unpack() throws IOException {
		File dir = new File(System.getProperty("zenvizo.base"), "update");
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(dir, "update.properties"))) {
			p.load(in);
		}
		File zip = new File(p.getProperty("zip").trim());
		if (!zip.isAbsolute())
			zip = new File(dir, zip.getPath());
		ZipUtility.Unzip(zip, new File(System.getProperty("zenvizo.base"), "apps"), true);
	}
}
