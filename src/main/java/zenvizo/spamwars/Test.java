/*
 * Ad-hoc drivers for other parts of the program; main runs only test5. test5 scans a classpath
 * built from directories and jars under zenvizo.home for classes implementing RulesPlugin, and
 * findClasses walks the nested package map returned by the scan. The other tests query a sender
 * table over JDBC, round-trip an argument through two charsets, print the digest and marker header
 * of a stored message, and build and send a message over SMTP.
 */
package zenvizo.spamwars;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import zenvizo.jms.MailMessage;
import zenvizo.tools.SqlLess;
import zenvizo.ui.ClassTreeFilter;
import zenvizo.ui.util.ListClassUtility;
import zenvizo.util.FileContent;

public class Test {

	public static void main(String[] args) throws Exception {
		test5(args);
	}

	public static void test5(String[] args) throws Exception {
		long t0 = System.currentTimeMillis();
		// Accepts only top-level classes (a $ in the name marks nested and anonymous ones) whose
		// own getInterfaces list names RulesPlugin. An interface inherited through a superclass or
		// a superinterface does not match.
		ClassTreeFilter filter = new ClassTreeFilter() {
			public boolean accept(Class c) {
				if (c==null)	return false;
				if (c.getName().indexOf("$")>=0)	return false;
				Class[] inter = c.getInterfaces();
				for (int i=0; inter!=null && i<inter.length; i++) {
					if (inter[i].getName().equals("zenvizo.spamwars.RulesPlugin"))
						return true;
				}
				return false;
			}
		};
		
		// Classpath entries are joined with the platform path separator, ':' on Unix and ';' on
		// Windows.
		char ps = File.pathSeparatorChar;
		char fs = File.separatorChar;

		String zenvizoHome = System.getProperty("zenvizo.home");
		StringBuilder sb = new StringBuilder();
		sb.append(zenvizoHome).append(fs).append("classes");
		sb.append(ps).append(zenvizoHome).append(fs).append("repository").append(fs).append("classes");
		sb.append(ps).append(zenvizoHome).append(fs).append("lib").append(fs).append("spamwars-plugin.jar");
		sb.append(ps).append(zenvizoHome).append(fs).append("lib").append(fs).append("zenvizo-spamwars.jar");
		sb.append(ps).append(zenvizoHome).append(fs).append("lib").append(fs).append("zenvizo-tools.jar");
		sb.append(ps).append(zenvizoHome).append(fs).append("lib").append(fs).append("zenvizo-common.jar");

		
		ListClassUtility lcu = new ListClassUtility(null, 519, false, sb.toString());
		lcu.addClassTreeFilter(filter);
		ArrayList<String> result = new ArrayList<String>();
		findClasses(null, "", lcu, result);
		System.err.println("found in "+(System.currentTimeMillis()-t0)+" ms");
		System.err.println(":<"+result.size()+">");
		for (int i=0; i<result.size(); i++) {
			System.err.println("<"+result.get(i)+">");
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void findClasses(Map map, String parentPkg, ListClassUtility lcu, ArrayList<String> result) {
		if (map==null || map.size()==0)	map = lcu.getClassMap(parentPkg);
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object key = entry.getKey();
			Object val = entry.getValue();
			if (val instanceof Map) {
				String k = (String)key;
				if (parentPkg != null) {
					// parentPkg gains its dot once and is reused for later siblings, and the check
					// keeps the dot from doubling. For example, parent a with keys b then c gives
					// a.b and a.c, and under the empty root the key is used as is.
					if (!(parentPkg.equals("") || parentPkg.endsWith(".")))	parentPkg += ".";
					k = parentPkg+k;
				}
				findClasses((Map)val, k, lcu, result);
			}
			else {
				// Non-map values are cast to Class, and any other type throws ClassCastException.
				result.add(((Class)val).getName());
			}
		}
	}


	
	/**
	 * Connects through SqlLess with the command-line options and prints the first two columns of
	 * AS_SENDER rows whose CAPTCHA does not start with an underscore. The escape character ! makes
	 * _ literal instead of a one-character wildcard, and rows with a NULL CAPTCHA are excluded by
	 * SQL NULL comparison.
	 */
	public static void test4(String[] args) throws Exception {
		SqlLess sql = new SqlLess();
		sql.getOpts(args);
		sql.connect();
		Connection conn = sql.getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("select * from AS_SENDER where CAPTCHA  not like '!_%' escape '!'");
			try {
				ResultSet rs = ps.executeQuery();
				try {
					while (rs.next()) {
						System.err.println(rs.getString(1)+" "+rs.getString(2));
					}
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} finally {
			conn.close();
		}
	}
	
	/**
	 * Encodes args[0] as ISO-8859-1 and decodes it back, then does the same with US-ASCII.
	 * Encoders from newEncoder report unmappable characters, so input outside Latin-1, or outside
	 * ASCII in the second step, throws CharacterCodingException instead of being replaced.
	 */
	public static void test3(String[] args) throws Exception {
		Charset charset = Charset.forName("ISO-8859-1");
		CharsetDecoder decoder = charset.newDecoder();
		CharsetEncoder encoder = charset.newEncoder();

		ByteBuffer bbuf = encoder.encode(CharBuffer.wrap(args[0]));
		CharBuffer cbuf = decoder.decode(bbuf);
		String s = cbuf.toString();
		System.out.println(s);

		Charset charset2 = Charset.forName("US-ASCII");
		CharsetDecoder decoder2 = charset2.newDecoder();
		CharsetEncoder encoder2 = charset2.newEncoder();

		ByteBuffer bbuf2 = encoder2.encode(cbuf);
		CharBuffer cbuf2 = decoder2.decode(bbuf2);
		String s2 = cbuf2.toString();
		System.out.println(s2);
	}
	
	/**
	 * Parses the MIME file named by args[0], using a session built from the system properties,
	 * then prints the digest and the X-SP4MWARS-MESSAGE header of the envelope read from it. The
	 * stream is closed as soon as the constructor returns, since the message has been parsed by
	 * then.
	 */
	public static void test2(String[] args) throws Exception {
		Session session = Session.getInstance(System.getProperties());
		FileInputStream in = new FileInputStream(new File(args[0]));
		MimeMessage msg;
		try {
			msg = new MimeMessage(session, in);
		} finally {
			in.close();
		}
		MailMessage mm = MailMessage.readEnveloppe(msg);
		System.err.println(mm.getMD5Sum(true));
		System.err.println(mm.getHeader("X-SP4MWARS-MESSAGE"));
	}

	/**
	 * Builds an HTML message with subject args[0] and a body read from the file args[1]. It writes
	 * the message to <to>.eml in the working directory and hands that file to SMTPClient for
	 * sending.
	 */
	public static void test1(String[] args) throws Exception {
		String from = "support@mail.example";
		String to = "user@mail.example";
		String subject = args[0];
		String text = new String(FileContent.getContent(new File(args[1])));
		MailMessage mm = new MailMessage();
		mm.setFromAddress(from);
		mm.setToAddress(to);
		mm.setSubject(subject);
		mm.setDate(new Date());
		// The digest header is computed before setHtmlText is called.
		mm.addHeader("X-SP4MWARS-MESSAGE", mm.getMD5Sum());
		mm.setHtmlText(text);
		File file = new File(to+".eml");
		mm.writeTo(file);
		SMTPClient client = new SMTPClient();
		client.setFilename(file.getAbsolutePath());
		client.sendFile(from, to);
	}
}
