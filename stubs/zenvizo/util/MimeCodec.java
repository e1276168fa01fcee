// Stand-in for the maker's utility library (zenvizo.util): RFC 2047 header decoding, done by javax.mail.
package zenvizo.util;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

public class MimeCodec {
	public static String decode(String s) throws UnsupportedEncodingException {
		return MimeUtility.decodeText(s);
	}
}
