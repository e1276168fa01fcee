// Stand-in for the maker's utility library (zenvizo.util): file and directory copy and removal.
package zenvizo.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtility {
	/** Copies to the target file, or into the target directory under the source name. */
	public static void CopyFile(File src, File dest) throws IOException {
		if (dest.isDirectory())
			dest = new File(dest, src.getName());
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	/** dest becomes a full recursive copy of src (created if missing, existing files replaced). */
	public static void CopyDir(File src, File dest, boolean recursive, boolean overwrite) throws IOException {
		CopyDirContent(src, dest, recursive, overwrite);
	}

	/** The content of src merged into dest. */
	public static void CopyDirContent(File src, File dest, boolean recursive, boolean overwrite) throws IOException {
		File[] files = src.listFiles();
		if (files == null)
			throw new IOException("not a directory: " + src);
		dest.mkdirs();
		for (File f : files) {
			File d = new File(dest, f.getName());
			if (f.isDirectory()) {
				if (recursive)
					CopyDirContent(f, d, recursive, overwrite);
			} else if (overwrite || !d.exists())
				CopyFile(f, d);
		}
	}

	/** The directory and everything below it. */
	public static void RemoveDirectory(File dir) throws IOException {
		File[] files = Files.isSymbolicLink(dir.toPath()) ? null : dir.listFiles();
		if (files != null)
			for (File f : files)
				RemoveDirectory(f);
		if (dir.exists() && !dir.delete())
			throw new IOException("cannot delete " + dir);
	}

	/** Same as RemoveDirectory(File); the callers pass (false, true). */
	public static void RemoveDirectory(File dir, boolean b1, boolean b2) throws IOException {
		RemoveDirectory(dir);
	}
}
