// Stand-in for the maker's utility library (zenvizo.util): tagged paragraphs of message templates.
package zenvizo.util;

import java.util.regex.Pattern;

public class TextUtil {
	/**
	 * Paragraphs are "[name]...[/name]": those named 'keep' lose their tags, those named 'drop' go
	 * with their content. Either name may be null.
	 */
	public static String setParagraph(String text, String keep, String drop) {
		if (drop != null)
			text = text.replaceAll("(?s)" + tag(drop, "") + ".*?" + tag(drop, "/"), "");
		if (keep != null)
			text = text.replaceAll(tag(keep, "/?"), "");
		return text;
	}

	private static String tag(String name, String slash) {
		return "\\[" + slash + Pattern.quote(name) + "\\]";
	}
}
