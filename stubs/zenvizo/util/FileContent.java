// Stand-in for the maker's utility library (zenvizo.util): whole file content.
package zenvizo.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileContent {
	public static byte[] getContent(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}
}
