// Stand-in for the maker's utility library (zenvizo.util): zip, unzip and gunzip.
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtility {
	public static void Gunzip(File gz, File out) throws IOException {
		try (InputStream in = new GZIPInputStream(new FileInputStream(gz))) {
			Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static void Unzip(File zip, File dir) throws IOException {
		Unzip(zip, dir, null, false);
	}

	public static void Unzip(File zip, File dir, boolean verbose) throws IOException {
		Unzip(zip, dir, null, verbose);
	}

	public static void Unzip(File zip, File dir, String entry) throws IOException {
		Unzip(zip, dir, entry, false);
	}

	/** Extracts the named entry, or every entry when the name is null, under dir. */
	public static void Unzip(File zip, File dir, String entry, boolean verbose) throws IOException {
		try (ZipFile zf = new ZipFile(zip)) {
			for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
				ZipEntry ze = e.nextElement();
				if (entry != null && !entry.equals(ze.getName()))
					continue;
				File f = new File(dir, ze.getName());
				if (verbose)
					System.out.println("unzip " + f);
				if (ze.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				try (InputStream in = zf.getInputStream(ze)) {
					Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Zips the tree of dir into the named file; entry names start with dir's own name. */
	public static void Zip(File dir, String zip, int level, boolean verbose) throws IOException {
		List<File> files = new ArrayList<File>();
		list(dir, files);
		Zip(files, dir.getAbsoluteFile().getParent(), zip, level, verbose);
	}

	/** Zips the files into the named file, entry names relative to base. */
	public static void Zip(List<File> files, String base, String zip, int level, boolean verbose) throws IOException {
		File z = new File(zip);
		if (z.getAbsoluteFile().getParentFile() != null)
			z.getAbsoluteFile().getParentFile().mkdirs();
		String root = new File(base).getAbsolutePath();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(z))) {
			out.setLevel(level);
			for (File f : files) {
				String name = f.getAbsolutePath();
				name = (name.startsWith(root + File.separator) ? name.substring(root.length() + 1) : f.getName()).replace(File.separatorChar, '/');
				if (verbose)
					System.out.println("zip " + name);
				out.putNextEntry(new ZipEntry(f.isDirectory() ? name + "/" : name));
				if (f.isFile())
					Files.copy(f.toPath(), out);
				out.closeEntry();
			}
		}
	}

	private static void list(File dir, List<File> files) {
		File[] l = dir.listFiles();
		if (l != null)
			for (File f : l) {
				files.add(f);
				if (f.isDirectory())
					list(f, files);
			}
	}
}
