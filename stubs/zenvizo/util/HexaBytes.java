// Stand-in for the maker's utility library (zenvizo.util): lower-case hex of bytes, and MD5 in hex.
package zenvizo.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HexaBytes {
	public static String toHexa(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b)
			sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
		return sb.toString();
	}

	/** Bad input throws IllegalArgumentException. */
	public static byte[] fromHexa(String s) {
		if (s.length() % 2 != 0)
			throw new IllegalArgumentException("odd hex length");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int h = Character.digit(s.charAt(2 * i), 16), l = Character.digit(s.charAt(2 * i + 1), 16);
			if (h < 0 || l < 0)
				throw new IllegalArgumentException("not hex: " + s);
			b[i] = (byte) (h << 4 | l);
		}
		return b;
	}

	public static String MD5Digest(String s) {
		try {
			return toHexa(MessageDigest.getInstance("MD5").digest(s.getBytes()));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
