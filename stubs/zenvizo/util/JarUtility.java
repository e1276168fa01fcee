// Stand-in for the maker's utility library (zenvizo.util): jar listing and extraction.
package zenvizo.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarUtility {
	/** Names of all entries. */
	public static ArrayList<String> ListJar(File jar) throws IOException {
		ArrayList<String> l = new ArrayList<String>();
		try (JarFile jf = new JarFile(jar)) {
			for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements();)
				l.add(e.nextElement().getName());
		}
		return l;
	}

	/** One entry written to the given file. */
	public static void explodeJar(File jar, String entry, File dest) throws IOException {
		try (JarFile jf = new JarFile(jar)) {
			JarEntry je = jf.getJarEntry(entry);
			if (je == null)
				throw new FileNotFoundException(entry + " in " + jar);
			if (dest.getParentFile() != null)
				dest.getParentFile().mkdirs();
			try (InputStream in = jf.getInputStream(je)) {
				Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
