// Stand-in for the maker's installer framework (zenvizo.install): recognises a Java installation.
package zenvizo.install;

import java.io.File;

public class SearchJDK {
	/** True when dir holds bin/java (bin/java.exe on Windows). */
	public static boolean isJREPath(String dir) {
		return dir != null && (new File(dir, "bin/java").isFile() || new File(dir, "bin/java.exe").isFile());
	}
}
