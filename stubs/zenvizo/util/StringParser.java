// Stand-in for the maker's utility library (zenvizo.util): a tokenizer that keeps empty fields.
package zenvizo.util;

import java.util.NoSuchElementException;
import java.util.regex.Pattern;

/**
 * With a delimiter, every field counts, empty ones included ("a\t\t" gives "a", "", "").
 * Without one, tokens are the words between runs of white space.
 */
public class StringParser {
	private final String[] tokens;
	private int pos;

	public StringParser(String s) {
		s = s.trim();
		tokens = s.length() == 0 ? new String[0] : s.split("\\s+");
	}

	public StringParser(String s, String delimiter) {
		tokens = s.split(Pattern.quote(delimiter), -1);
	}

	public boolean hasMoreTokens() {
		return pos < tokens.length;
	}

	public String nextToken() {
		if (pos >= tokens.length)
			throw new NoSuchElementException();
		return tokens[pos++];
	}
}
