// Stand-in for the maker's utility library (zenvizo.util): Base64 of text (SMTP AUTH LOGIN).
package zenvizo.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Coder {
	public static String encode(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/** Bad input throws IllegalArgumentException. */
	public static String decode(String s) {
		return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
	}
}
