package zenvizo.spamwars;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

/** Version prints the shipped version; SWVersion lists the change reasons after a date. */
public class VersionTest {
	@Test
	public void printsTheVersion() throws Exception {
		Properties p = new Properties();
		try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
			p.load(in);
		}
		String out = Programs.run(null, Collections.<String>emptyList(), Version.class.getName());
		assertTrue(out, out.contains("version=" + p.getProperty("version") + "\nmajor=" + p.getProperty("major-version") + "\n"));
	}

	@Test
	public void listsChangesAfterADate() throws Exception {
		File dir = Files.createTempDirectory("swversion").toFile();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "zenvizo-spamwars.jar")))) {
			for (Class<?> c : new Class<?>[] {SWCheckUpdate.class, InfoPanel.class}) {
				jar.putNextEntry(new ZipEntry(c.getName().replace('.', '/') + ".class"));
				try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class")) {
					in.transferTo(jar);
				}
			}
		}
		String out = Programs.run(dir, Collections.<String>emptyList(), SWVersion.class.getName(), "01/01/2009");
		assertTrue(out, out.contains("SWCheckUpdate") && out.contains("4 03/03/2009 = use major-version"));
		assertFalse(out, out.contains("18/11/2008") || out.contains("InfoPanel"));
	}
}
