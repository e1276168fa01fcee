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
		xml = withPorts(xml, smtpPort, popPort, rmiPort, dbPort, smartHostPort);
		Files.write(conf.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		host = new Manager(conf.getPath());
		host.start();
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		return host;
	}

	/** server.xml of the default home with these ports in place of the default SMTP, POP3, RMI, HSQLDB and smart-host ports. */
	public static String withPorts(String xml, int smtp, int pop, int rmi, int db, int smartHost) {
		return xml.replace(">1025<", ">" + smtp + "<").replace(">2110<", ">" + pop + "<").replace(">1099<", ">" + rmi + "<")
				.replace(":9001/", ":" + db + "/").replace(":2525<", ":" + smartHost + "<");
	}

	/** One poll of that gateway now, in this thread, between a stop and a restart of its own thread. */
	public static void pollGateway(String name) throws Exception {
		AdminRem admin = host.getFsBroker().getAdminRem();
		Gateway old;
		synchronized (admin) {
			old = admin.running.get(name);
		}
		admin.stopGateway(name);
		if (old != null)
			old.join(60000);
		try {
			new Gateway(admin.getGatewayDefinition(name), host.getFsBroker().factory).poll();
		} finally {
			admin.startGateway(name);
		}
	}

	/** The provider URL of the host's registry, as the client programs take it. */
	public static String providerUrl() {
		return "jbrmi://127.0.0.1:" + rmiPort;
	}

	/** The remote home of that global name, looked up in the host's registry as the client programs do. */
	public static Object lookup(String name) throws Exception {
		java.util.Hashtable<String, String> p = new java.util.Hashtable<String, String>();
		p.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "zenvizo.client.ClientInitialContextFactory");
		p.put(javax.naming.Context.PROVIDER_URL, providerUrl());
		return new javax.naming.InitialContext(p).lookup(name);
	}
}
