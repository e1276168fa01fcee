// Stand-in for the maker's utility library (zenvizo.util): hex form of a string.
package zenvizo.util;

public class HexaString {
	public static String toHexa(String s) {
		return HexaBytes.toHexa(s.getBytes());
	}
}
