// Stand-in for the maker's utility library (zenvizo.util): the other name of FileUtility.CopyFile.
package zenvizo.util;

import java.io.File;
import java.io.IOException;

public class FileUtils {
	public static void CopyFile(File src, File dest) throws IOException {
		FileUtility.CopyFile(src, dest);
	}
}
