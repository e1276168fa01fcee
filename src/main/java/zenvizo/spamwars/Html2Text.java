package zenvizo.spamwars;

import java.io.StringReader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Gives the visible text of an HTML (or plain) text: tags, scripts and styles left out, entities
 * decoded, a line break where a block ends.
 */
public class Html2Text extends HTMLEditorKit.ParserCallback
{
	StringBuilder sb;
	int hidden;

	/**
	 * Converts a text
	 *
	 * @param text HTML or plain text
	 * @return the visible text, never null
	 * @throws Exception when the text cannot be parsed
	 */
	public String convert(String text) throws Exception
	{
		sb = new StringBuilder();
		hidden = 0;
		new ParserDelegator().parse(new StringReader(text), this, true);
		return sb.toString().trim();
	}

	public void handleText(char[] data, int pos)
	{
		if (hidden == 0)
			sb.append(data).append(' ');
	}

	public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos)
	{
		if (t == HTML.Tag.SCRIPT || t == HTML.Tag.STYLE)
			hidden++;
		else if (t.breaksFlow())
			sb.append('\n');
	}

	public void handleEndTag(HTML.Tag t, int pos)
	{
		if ((t == HTML.Tag.SCRIPT || t == HTML.Tag.STYLE) && hidden > 0)
			hidden--;
		else if (t.breaksFlow())
			sb.append('\n');
	}

	public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos)
	{
		if (t.breaksFlow())
			sb.append('\n');
	}
}
