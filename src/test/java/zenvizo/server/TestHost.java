package zenvizo.server;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test fixture: the host started once per test JVM, as its start does, on a new home made from the
 * shipped default settings, with free loopback ports in place of the default ones.
 */
public final class TestHost {
	public static File home;
	public static int smtpPort, popPort, rmiPort, dbPort, smartHostPort;
	private static Manager host;

	private TestHost() {
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The running host; the first call makes the home and starts it. */
	public static synchronized Manager start() throws Exception {
		if (host != null)
			return host;
		home = Files.createTempDirectory("sw-home").toFile();
		File base = new File(home, "repository");
		System.setProperty("zenvizo.home", home.getPath());
		System.setProperty("zenvizo.base", base.getPath());
		Manager.makeHome(home, base);
		File conf = new File(base, "conf" + File.separator + "server.xml");
		String xml = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
		smtpPort = freePort();
		popPort = freePort();
		rmiPort = freePort();
		dbPort = freePort();
		smartHostPort = freePort();
		xml = xml.replace(">1025<", ">" + smtpPort + "<").replace(">2110<", ">" + popPort + "<")
				.replace(">1099<", ">" + rmiPort + "<").replace(":9001/", ":" + dbPort + "/")
				.replace(":2525<", ":" + smartHostPort + "<");
		Files.write(conf.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		host = new Manager(conf.getPath());
		host.start();
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		return host;
	}

	/** The provider URL of the host's registry, as the client programs take it. */
	public static String providerUrl() {
		return "jbrmi://127.0.0.1:" + rmiPort;
	}
}
