package zenvizo.spamwars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import zenvizo.server.Manager;
import zenvizo.server.TestHost;
import zenvizo.tools.MD5Sum;

/**
 * An update zip checked and downloaded from a loopback update server, staged, and
 * applied (by the host's start, SWUpdate); SWCheckUpdate staging a local zip; the PopUpdate popup.
 */
public class UpdateTest {
	static HttpServer http;
	static byte[] zip;
	static String url;

	@BeforeClass
	public static void serve() throws Exception {
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		new JarOutputStream(jar).close();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("update.jar"));
			z.write(jar.toByteArray());
			z.putNextEntry(new ZipEntry("SpamWars/NEWS.txt"));
			z.write("version 2".getBytes());
		}
		zip = b.toByteArray();
		File f = File.createTempFile("swupdate", ".zip");
		Files.write(f.toPath(), zip);
		String md5 = MD5Sum.getFileMD5Sum(f);
		StringBuilder check = new StringBuilder();
		for (String n : new String[] {"swupdate.zip", "swupdate-ee.zip"})
			check.append(n + ".version=9912311200\n" + n + ".size=" + zip.length + "\n" + n + ".date=2099/12/31\n" + n + ".md5=" + md5 + "\n");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/swupdate/", x -> {
			String p = x.getRequestURI().getPath();
			byte[] body = p.endsWith("/checkupdate.jsp") ? check.toString().getBytes() : p.endsWith(".zip") ? zip
					: p.endsWith("/jars.md5") ? "00000000000000000000000000000000 spamwars.jar\n".getBytes() : new byte[0];
			x.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream o = x.getResponseBody()) {
				o.write(body);
			}
		});
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/swupdate";
	}

	@AfterClass
	public static void stop() {
		http.stop(0);
	}

	@Test
	public void checksDownloadsStagesAndApplies() throws Exception {
		TestHost.start();
		File base = new File(System.getProperty("zenvizo.base"));
		File old = new File(base, "apps/SpamWars/OLD.txt");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), "version 1".getBytes());
		System.setProperty("UPDATE_URL", url);
		SWCheckUpdate cu;
		try {
			cu = new SWCheckUpdate();
		} finally {
			System.clearProperty("UPDATE_URL");
		}
		assertTrue(cu.check());
		cu.run();
		File dir = new File(base, "update");
		assertArrayEquals(zip, Files.readAllBytes(new File(dir, cu.getZipfile()).toPath()));
		assertTrue(new File(dir, "update.jar").isFile());
		Properties p = new Properties();
		p.load(Files.newInputStream(new File(dir, "update.properties").toPath()));
		assertEquals(cu.getZipfile(), p.getProperty("zip"));
		// the host's start applies it (zenvizo.util.JBUpdate) once
		File news = new File(base, "apps/SpamWars/NEWS.txt");
		Manager.update(dir);
		assertEquals("version 2", new String(Files.readAllBytes(news.toPath())));
		assertFalse(new File(dir, "update.properties").exists());
		// staged by CheckUpdate for update.SpamwarsUpdate, which backs up apps/SpamWars first
		news.delete();
		CheckUpdate check = new CheckUpdate();
		check.zipUrl = url + "/swupdate.zip";
		check.update(false);
		Manager.update(dir);
		assertEquals("version 2", new String(Files.readAllBytes(news.toPath())));
		assertFalse(new File(dir, "update.properties").exists());
		try (ZipFile backup = new ZipFile(new File(base, "backup/SpamWars.zip"))) {
			assertTrue(backup.getEntry("SpamWars/OLD.txt") != null);
		}
		// a download that does not match the checksum the update server gave is not staged
		check = new CheckUpdate();
		check.zipUrl = url + "/swupdate.zip";
		check.zipMd5 = "0123456789abcdef0123456789abcdef";
		try {
			check.update(false);
			fail("a download with another checksum was staged");
		} catch (IOException e) {
			assertFalse(new File(dir, "update.properties").exists());
		}
		// nothing staged and a jar that differs from the server's jars.md5: the archive beside it is fetched
		new File(dir, "swupdate.md5").delete();
		new File(dir, "swupdate.zip").delete();
		File lib = new File(System.getProperty("zenvizo.home"), "lib");
		lib.mkdirs();
		Files.write(new File(lib, "spamwars.jar").toPath(), "local".getBytes());
		check = new CheckUpdate();
		check.setDataUrl(url);
		assertTrue(check.check());
		check.update(false);
		assertArrayEquals(zip, Files.readAllBytes(new File(dir, "swupdate.zip").toPath()));
		Manager.update(dir);
		assertFalse(new File(dir, "update.properties").exists());
	}

	@Test
	public void stagesALocalZipThenSWUpdateAppliesIt() throws Exception {
		File home = Files.createTempDirectory("sw-upd").toFile();
		File base = new File(home, "repository");
		Files.write(new File(home, "swupdate.zip").toPath(), zip);
		String out = Programs.run(home, Programs.homeProps(home), SWCheckUpdate.class.getName(), "swupdate.zip");
		String md5 = MD5Sum.getFileMD5Sum(new File(home, "swupdate.zip"));
		assertEquals(out, md5 + " swupdate.zip", new String(Files.readAllBytes(new File(base, "update/swupdate.md5").toPath())).trim());
		Properties p = new Properties();
		p.load(Files.newInputStream(new File(base, "update/update.properties").toPath()));
		assertEquals("swupdate.zip", p.getProperty("zip"));
		assertEquals(md5, p.getProperty("md5"));
		assertTrue(new File(base, "update/update.jar").isFile());
		out = Programs.run(home, Programs.homeProps(home), SWUpdate.class.getName(), "-f", "-q", "-z", "swupdate.zip");
		assertEquals(out, "version 2", new String(Files.readAllBytes(new File(base, "apps/SpamWars/NEWS.txt").toPath())));
	}

	@Test
	public void popUpdateDownloads() throws Exception {
		Programs.assumeDisplay();
		File home = Programs.home(TestHost.freePort(), TestHost.freePort());
		File props = new File(home, "repository/update/update.properties");
		String out = Programs.run(null, Programs.homeProps(home, "UPDATE_URL=" + url, "probe.click=Download", "probe.file=" + props),
				Programs.Probe.class.getName(), PopUpdate.class.getName());
		assertTrue(out, out.contains("TEXT:A new SpamWars version\nTEXT:is available."));
		assertTrue(out, out.contains("FILE:true"));
	}
}
