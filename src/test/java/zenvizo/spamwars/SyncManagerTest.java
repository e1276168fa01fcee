package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The sync check against a loopback sync server: a new sync file is fetched once. */
public class SyncManagerTest {
	@Test
	public void fetchesANewSyncFileOnce() throws Exception {
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
			z.write("<rules/>".getBytes());
		}
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/sync/", x -> {
			byte[] body = x.getRequestURI().getPath().endsWith("/sync.jsp")
					? "# sync\nproductId=SW-OTHER\ncustomerId=C42\nfile=rules.xml.gz\n".getBytes() : gz.toByteArray();
			x.sendResponseHeaders(200, body.length);
			try (OutputStream o = x.getResponseBody()) {
				o.write(body);
			}
		});
		http.start();
		try {
			File home = Files.createTempDirectory("sw-sync").toFile();
			new File(home, "classes").mkdirs();
			Files.write(new File(home, "classes/sn.properties").toPath(), "productId=SW-TEST\ncustomerId=C42\n".getBytes());
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/sync/";
			String out = Programs.run(null, Programs.homeProps(home), SyncManager.class.getName(), "-url", url);
			assertTrue(out, out.contains("status=true"));
			assertEquals("<rules/>", new String(Files.readAllBytes(new File(home, "repository/sync/rules.xml").toPath())));
			out = Programs.run(null, Programs.homeProps(home), SyncManager.class.getName(), "-url", url);
			assertTrue(out, out.contains("status=false"));
		} finally {
			http.stop(0);
		}
	}
}
