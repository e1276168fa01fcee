// Stand-in for the maker's tools (zenvizo.tools): MD5 sums in lower-case hex.
package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Sum {
	public static String getFileMD5Sum(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return DigestUtils.md5Hex(in);
		} finally {
			in.close();
		}
	}

	/** MD5 of the UTF-8 bytes of the text. */
	public static String md5Sum(String text) {
		return DigestUtils.md5Hex(text);
	}
}
