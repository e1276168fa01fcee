// Stand-in for the maker's utility library (zenvizo.util): keyed reversible encoding of stored secrets.
package zenvizo.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/**
 * "~" + URL-safe Base64 (no padding) of a check byte and the UTF-8 text, both XORed with a
 * SHA-256 key stream of the key. The same text and key always give the same value.
 */
public class Cipher {
	private static final String MARK = "~";

	public static String crypt(String key, String text) {
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		byte[] b = new byte[t.length + 1];
		b[0] = check(key, t);
		System.arraycopy(t, 0, b, 1, t.length);
		return MARK + Base64.getUrlEncoder().withoutPadding().encodeToString(xor(key, b));
	}

	/** Throws UnsupportedOperationException when the value is not one crypt made with this key. */
	public static String decrypt(String key, String value) {
		byte[] b = null;
		if (value != null && value.startsWith(MARK))
			try { b = xor(key, Base64.getUrlDecoder().decode(value.substring(MARK.length()))); } catch (IllegalArgumentException e) { }
		if (b == null || b.length == 0 || b[0] != check(key, Arrays.copyOfRange(b, 1, b.length)))
			throw new UnsupportedOperationException("value is not encrypted");
		return new String(b, 1, b.length - 1, StandardCharsets.UTF_8);
	}

	private static byte check(String key, byte[] t) {
		MessageDigest md = sha();
		md.update(key.getBytes(StandardCharsets.UTF_8));
		return md.digest(t)[0];
	}

	private static byte[] xor(String key, byte[] b) {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		byte[] block = null;
		for (int i = 0; i < b.length; i++) {
			if (i % 32 == 0) {
				MessageDigest md = sha();
				md.update(k);
				md.update(new byte[] { (byte) (i >> 29), (byte) (i >> 21), (byte) (i >> 13), (byte) (i >> 5) });
				block = md.digest();
			}
			b[i] ^= block[i % 32];
		}
		return b;
	}

	private static MessageDigest sha() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
