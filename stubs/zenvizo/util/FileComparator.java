// Stand-in for the maker's utility library (zenvizo.util): file order for sorting.
package zenvizo.util;

import java.io.File;
import java.util.Comparator;

/** Mode 3: oldest first (last-modified date), then by name; other modes: by name. */
public class FileComparator implements Comparator<File> {
	private final int mode;

	public FileComparator(int mode) { this.mode = mode; }

	public int compare(File a, File b) {
		int c = mode == 3 ? Long.compare(a.lastModified(), b.lastModified()) : 0;
		return c != 0 ? c : a.getName().compareTo(b.getName());
	}
}
