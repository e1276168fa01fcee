package zenvizo.spamwars;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

/** A mail's status by the home's charset rules; Test lists the rules plug-ins of a home. */
public class CharsetMailPluginTest {

	private static String status(File home, String name, String contentType, String body) throws Exception {
		File f = new File(home, name);
		Files.write(f.toPath(), ("From: a@example.org\r\nTo: b@example.org\r\nSubject: s\r\nMIME-Version: 1.0\r\nContent-Type: " + contentType
				+ "\r\n\r\n" + body + "\r\n").getBytes("US-ASCII"));
		return Programs.run(home, Programs.homeProps(home), "zenvizo.spamwars.CharsetMailPlugin", f.getPath());
	}

	@Test
	public void statusByCharsetRules() throws Exception {
		File home = Files.createTempDirectory("sw-charset").toFile();
		File conf = new File(home, "repository/conf/charset.properties");
		conf.getParentFile().mkdirs();
		Files.write(conf.toPath(), "default=accept\nKOI8-R=deny\n".getBytes());
		String out = status(home, "ru.eml", "text/plain; charset=KOI8-R", "privet");
		assertTrue(out, out.contains("status=black"));
		out = status(home, "multi.eml", "multipart/mixed; boundary=\"B\"",
				"--B\r\nContent-Type: text/plain; charset=ISO-8859-1\r\n\r\nhello\r\n--B--");
		assertTrue(out, out.contains("status=grey"));
	}

	@Test
	public void testListsThePluginsOfAHome() throws Exception {
		File home = Files.createTempDirectory("sw-plugins").toFile();
		for (Class<?> c : new Class<?>[] { CharsetMailPlugin.class, TcpSurvey.class }) {
			File f = new File(home, "classes/" + c.getName().replace('.', '/') + ".class");
			f.getParentFile().mkdirs();
			try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class")) {
				Files.copy(in, f.toPath());
			}
		}
		String out = Programs.run(home, Programs.homeProps(home), "zenvizo.spamwars.Test");
		assertTrue(out, out.contains(":<1>\n<zenvizo.spamwars.CharsetMailPlugin>"));
	}
}
