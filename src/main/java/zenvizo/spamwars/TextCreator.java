package zenvizo.spamwars;

import java.security.SecureRandom;

/**
 * Makes the random words used as captcha codes (and as passwords nobody types). A word is lower
 * case, fits AS_SENDER.CAPTCHA (VARCHAR(10)) and leaves out the signs a reader mixes up (0/o,
 * 1/l/i).
 */
public class TextCreator
{
	static final String LETTERS = "abcdefghjkmnpqrstuvwxyz23456789";
	static final int LENGTH = 6;
	SecureRandom random = new SecureRandom();

	/**
	 * Gets a new word on each call
	 *
	 * @return the word
	 */
	public String getText()
	{
		StringBuilder sb = new StringBuilder(LENGTH);
		for (int i = 0; i < LENGTH; i++)
			sb.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
		return sb.toString();
	}
}
