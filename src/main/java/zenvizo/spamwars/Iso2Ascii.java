package zenvizo.spamwars;

import java.text.Normalizer;

/**
 * Turns accented letters into their ASCII base letter (é gives e, ß gives ss), so that an
 * envelope address is 7-bit. Other characters are kept.
 */
public class Iso2Ascii
{
	static final String[][] LIGATURES = {{"ß", "ss"}, {"æ", "ae"}, {"Æ", "AE"}, {"œ", "oe"}, {"Œ", "OE"},
		{"ø", "o"}, {"Ø", "O"}, {"đ", "d"}, {"Đ", "D"}, {"ł", "l"}, {"Ł", "L"}};

	public static String toAscii(String s)
	{
		s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		for (int i = 0; i < LIGATURES.length; i++)
			s = s.replace(LIGATURES[i][0], LIGATURES[i][1]);
		return s;
	}
}
