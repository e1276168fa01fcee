// Stand-in for the maker's utility library (zenvizo.util): string helpers.
package zenvizo.util;

import java.io.File;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtility {
	private static final Pattern PROP = Pattern.compile("\\$\\{([^}]*)\\}");

	/** Every occurrence of the literal 'from' replaced. */
	public static String replace(String s, String from, String to) {
		return s == null || from.length() == 0 ? s : s.replace(from, to);
	}

	/** Fields between literal separators, empty ones kept; null for null. */
	public static String[] toArray(String s, String sep) {
		return s == null ? null : s.split(Pattern.quote(sep), -1);
	}

	public static String truncate(String s, int n) {
		return s == null || s.length() <= n ? s : s.substring(0, n);
	}

	/** ${name} replaced by the system property ("${/}" = File.separator); unknown names stay. */
	public static String parseSystemProperty(String s) {
		Matcher m = PROP.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = "/".equals(m.group(1)) ? File.separator : System.getProperty(m.group(1), m.group());
			m.appendReplacement(sb, Matcher.quoteReplacement(v));
		}
		return m.appendTail(sb).toString();
	}

	/** An independent copy, defaults included. */
	public static Properties cloneProperties(Properties p) {
		Properties c = new Properties();
		for (String n : p.stringPropertyNames())
			c.setProperty(n, p.getProperty(n));
		return c;
	}

	public static Throwable ZenvizoThrowable(Throwable t) {
		return t;
	}
}
