// Stand-in for the maker's application server (zenvizo.server): the host. Its main reads ${zenvizo.base}/conf/server.xml,
// starts the database, the scheduler, the RMI registry and the JMS broker, deploys the beans of
// META-INF/ejb-jar.xml and starts the external services (the mail server).
package zenvizo.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;

import javax.ejb.TimedObject;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.hsqldb.ServerConstants;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zenvizo.client.Dispatch;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.DataSourceConfig;
import zenvizo.server.deploy.runtime.ExternalConfig;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.util.Cipher;
import zenvizo.util.StringUtility;

/**
 * Start: java -Dzenvizo.home=H -Dzenvizo.base=H/repository zenvizo.server.Manager. When
 * H/repository/conf/server.xml does not exist, the default home shipped on the class path
 * (home/, listed in home/files) is copied to H first.
 */
public class Manager {
	private static Log log4j = LogFactory.getLog(Manager.class);
	private static Manager instance;

	final String confPath;
	ZenvizoServer zenvizoServer;
	int port;
	final LoopbackSocketFactory sockets = new LoopbackSocketFactory();
	final ArrayList<org.hsqldb.Server> databases = new ArrayList<org.hsqldb.Server>();
	Scheduler scheduler;
	Registry registry;
	FsBroker fsBroker;
	/** JNDI names of code running in the host. */
	final HashMap<String, Object> names = new HashMap<String, Object>();
	final LinkedHashMap<String, Deployment> deployments = new LinkedHashMap<String, Deployment>();
	final ArrayList<Object> services = new ArrayList<Object>();

	Manager(String confPath) {
		this.confPath = confPath;
	}

	/** The host, null outside it. */
	public static Manager getInstance() {
		return instance;
	}

	public static void main(String[] args) throws Exception {
		String home = System.getProperty("zenvizo.home");
		if (home == null) {
			System.err.println("usage: java -Dzenvizo.home=H -Dzenvizo.base=H/repository zenvizo.server.Manager");
			System.exit(1);
		}
		if (System.getProperty("zenvizo.base") == null)
			System.setProperty("zenvizo.base", home + File.separator + "repository");
		File conf = new File(System.getProperty("zenvizo.base"), "conf" + File.separator + "server.xml");
		if (!conf.exists())
			makeHome(new File(home), new File(System.getProperty("zenvizo.base")));
		final Manager m = new Manager(conf.getPath());
		Runtime.getRuntime().addShutdownHook(new Thread("shutdown") {
			public void run() {
				m.stop();
			}
		});
		try {
			m.start();
		} catch (Throwable t) {
			log4j.fatal("host not started", t);
			System.exit(1);
		}
	}

	/** Copies the default home (class path home/, files listed in home/files) to home and base. */
	static void makeHome(File home, File base) throws IOException {
		ClassLoader cl = Manager.class.getClassLoader();
		InputStream list = cl.getResourceAsStream("home/files");
		if (list == null)
			throw new IOException("no default home (home/files) on the class path");
		for (String f : new String(list.readAllBytes(), StandardCharsets.UTF_8).split("\\s+")) {
			if (f.length() == 0)
				continue;
			File to = f.startsWith("repository/") ? new File(base, f.substring(11)) : new File(home, f);
			to.getParentFile().mkdirs();
			try (InputStream in = cl.getResourceAsStream("home/" + f)) {
				Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		list.close();
		System.err.println("default home written to " + home);
	}

	void start() throws Exception {
		instance = this;
		File log = new File(System.getProperty("zenvizo.home"), "classes" + File.separator + "log4j.properties");
		if (log.exists())
			PropertyConfigurator.configure(log.getPath());
		String base = System.getProperty("zenvizo.base");
		if (System.getProperty("jeefs.home") == null)
			System.setProperty("jeefs.home", base + File.separator + "var" + File.separator + "jeefsgw");
		if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null)
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, ServerContextFactory.class.getName());
		if (System.getProperty("java.rmi.server.hostname") == null)
			System.setProperty("java.rmi.server.hostname", InetAddress.getLoopbackAddress().getHostAddress());

		zenvizoServer = new ZenvizoServer(confPath);
		port = Integer.parseInt(ConfigProperty.getValue("portNumber", zenvizoServer.getJrmpServerConfig().getConfigProperty()).toString());
		startDatabases();
		Properties q = new Properties();
		q.setProperty("org.quartz.scheduler.instanceName", "zenvizo");
		q.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		q.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		q.setProperty("org.quartz.threadPool.threadCount", "5");
		q.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		scheduler = new StdSchedulerFactory(q).getScheduler();
		scheduler.start();
		registry = LocateRegistry.createRegistry(port, null, sockets);
		fsBroker = new FsBroker(new File(base, "var" + File.separator + "jeefs"));
		registry.rebind("jeefs/FSQueueConnectionFactory", fsBroker.factory);
		log4j.info("database, scheduler, RMI registry (port " + port + ") and JMS broker started");

		update(new File(base, "update"));
		deploy();
		startServices();
		// message beans get their queue; a timed session bean gets ejbTimeout(null) once
		for (Deployment d : deployments.values()) {
			try {
				if (d.queue != null && Class.forName(d.ejbClass) != null)
					fsBroker.deliver(d);
				else if (d.jrmpHome != null && TimedObject.class.isAssignableFrom(Class.forName(d.ejbClass)))
					d.timeout(null);
			} catch (Throwable t) {
				log4j.error("starting bean " + d.name, t);
			}
		}
		// enable() once the beans are up: DBUpdate's ejbCreate has checked the tables that enable() reads
		for (Object s : services) {
			try {
				s.getClass().getMethod("enable").invoke(s);
				log4j.info(s.getClass().getName() + " enabled");
			} catch (Throwable t) {
				log4j.error("external service " + s.getClass().getName() + " not enabled", t);
			}
		}
		fsBroker.adminRem.startAll();
		log4j.info("host started");
		System.err.println("host started, JRMP port " + port);
	}

	/**
	 * A staged update (dir/update.properties, written by SWCheckUpdate, CheckUpdate or a support
	 * mail): the class named under "class", loaded over the "jar" of dir, does the update when
	 * created; the file is then renamed, so that one update runs once.
	 */
	public static void update(File dir) {
		File props = new File(dir, "update.properties");
		if (!props.exists())
			return;
		try (InputStream in = new FileInputStream(props)) {
			Properties p = new Properties();
			p.load(in);
			ClassLoader cl = Manager.class.getClassLoader();
			File jar = new File(dir, p.getProperty("jar", "update.jar"));
			if (jar.isFile())
				cl = new URLClassLoader(new URL[] { jar.toURI().toURL() }, cl);
			Class.forName(p.getProperty("class").trim(), true, cl).getConstructor().newInstance();
			log4j.info("update " + p.getProperty("zip") + " applied by " + p.getProperty("class"));
		} catch (Throwable t) {
			log4j.error("update not applied", t);
		}
		props.renameTo(new File(dir, "update.properties.done"));
	}

	void startDatabases() throws Exception {
		for (DataSourceConfig d : zenvizoServer.getDataSource()) {
			if (d.getDriver() != null)
				Class.forName(d.getDriver());
			if (d.getUrl() == null || !d.getUrl().startsWith("jdbc:hsqldb:hsql://") || d.getPath() == null)
				continue;
			URI u = new URI(d.getUrl().substring("jdbc:hsqldb:".length()));
			org.hsqldb.Server s = new org.hsqldb.Server();
			s.setLogWriter(null);
			s.setSilent(true);
			s.setAddress(InetAddress.getLoopbackAddress().getHostAddress());
			s.setPort(u.getPort() > 0 ? u.getPort() : ServerConstants.SC_DEFAULT_HSQL_SERVER_PORT);
			s.setDatabaseName(0, u.getPath().substring(1));
			s.setDatabasePath(0, "file:" + StringUtility.parseSystemProperty(d.getPath()));
			s.setNoSystemExit(true);
			s.start();
			while (s.getState() == ServerConstants.SERVER_STATE_OPENING)
				Thread.sleep(50);
			if (s.getState() != ServerConstants.SERVER_STATE_ONLINE)
				throw new SQLException("database " + d.getUrl() + " not started: " + s.getServerError(), s.getServerError());
			databases.add(s);
		}
	}

	/** The beans of META-INF/ejb-jar.xml: session homes exported and named, queues of message beans. */
	void deploy() throws Exception {
		InputStream in = Manager.class.getClassLoader().getResourceAsStream("META-INF/ejb-jar.xml");
		if (in == null)
			throw new IOException("no META-INF/ejb-jar.xml on the class path");
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		in.close();
		NodeList beans = root.getElementsByTagName("enterprise-beans").item(0).getChildNodes();
		HashMap<String, String> ejbRefs = new HashMap<String, String>();
		for (int i = 0; i < beans.getLength(); i++) {
			if (!(beans.item(i) instanceof Element))
				continue;
			Element e = (Element) beans.item(i);
			Deployment d = new Deployment();
			d.name = text(e, "ejb-name");
			d.home = text(e, "home");
			d.remote = text(e, "remote");
			d.ejbClass = text(e, "ejb-class");
			d.queue = text(e, "message-destination-link");
			deployments.put(d.name, d);
			NodeList refs = e.getElementsByTagName("ejb-ref");
			for (int j = 0; j < refs.getLength(); j++)
				ejbRefs.put("java:comp/env/" + text((Element) refs.item(j), "ejb-ref-name"), text((Element) refs.item(j), "ejb-link"));
			refs = e.getElementsByTagName("resource-ref");
			for (int j = 0; j < refs.getLength(); j++)
				names.put("java:comp/env/" + text((Element) refs.item(j), "res-ref-name"), dataSource(text((Element) refs.item(j), "res-ref-name")));
			if (d.home == null)
				continue;
			try {
				JrmpHome h = (JrmpHome) Class.forName(d.home + "_JRMP").getDeclaredConstructor().newInstance();
				h.deployment = d;
				d.jrmpHome = h;
				export(h);
				registry.rebind(d.name, h);
				names.put(d.name, h);
				log4j.info("bean " + d.name + " deployed");
			} catch (Throwable t) {
				log4j.error("deploying bean " + d.name, t);
			}
		}
		for (String ref : ejbRefs.keySet()) {
			if (names.get(ejbRefs.get(ref)) != null)
				names.put(ref, names.get(ejbRefs.get(ref)));
		}
	}

	/** Text of the child element of that name, null if none. */
	static String text(Element e, String tag) {
		for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(tag))
				return n.getTextContent().trim();
		}
		return null;
	}

	/** A resource ref names the data source of that name in server.xml, or else the first one. */
	DataSource dataSource(String ref) {
		DataSourceConfig[] ds = zenvizoServer.getDataSource();
		String name = ds.length > 0 ? ds[0].getName() : ref;
		for (DataSourceConfig d : ds) {
			if (d.getName().equals(ref) || d.getName().equals("jdbc/" + ref))
				name = d.getName();
		}
		final String n = name;
		return new Dispatch().on("getConnection", a -> getConnection(n)).as(DataSource.class);
	}

	/** Each external config: its implementation created, configured and run(); start() enables it after the beans. */
	void startServices() {
		for (ExternalConfig ec : zenvizoServer.getExternalConfig()) {
			try {
				Object s = Class.forName(ec.getImplementation()).getDeclaredConstructor().newInstance();
				ConfigProperty.configure(s, ec.getConfigProperty());
				if (s instanceof Runnable)
					((Runnable) s).run();
				services.add(s);
				log4j.info(ec.getImplementation() + " started");
			} catch (Throwable t) {
				log4j.error("external service " + ec.getImplementation() + " not started", t);
			}
		}
	}

	/** Shutdown hook: gateways, message beans and broker, services (stopServer()), scheduler, registry, database. */
	synchronized void stop() {
		if (instance == null)
			return;
		if (fsBroker != null)
			fsBroker.stop();
		for (Object s : services) {
			try {
				s.getClass().getMethod("stopServer").invoke(s);
			} catch (Throwable t) {
				log4j.error("stopping " + s.getClass().getName(), t);
			}
		}
		try {
			if (scheduler != null)
				scheduler.shutdown();
		} catch (SchedulerException e) {
			log4j.error("stopping the scheduler", e);
		}
		for (Deployment d : deployments.values()) {
			try {
				if (d.jrmpHome != null)
					UnicastRemoteObject.unexportObject(d.jrmpHome, true);
			} catch (NoSuchObjectException ignore) {
			}
		}
		try {
			if (registry != null)
				UnicastRemoteObject.unexportObject(registry, true);
		} catch (NoSuchObjectException ignore) {
		}
		for (org.hsqldb.Server s : databases)
			s.stop();
		log4j.info("host stopped");
		instance = null;
	}

	void export(Remote obj) throws RemoteException {
		UnicastRemoteObject.exportObject(obj, port, null, sockets);
	}

	Object lookup(String name) throws NameNotFoundException {
		Object o = names.get(name);
		if (o == null)
			throw new NameNotFoundException(name);
		return o;
	}

	/** A connection to the data source of that name in server.xml ("jdbc/sp4mwars"). */
	public Connection getConnection(String name) throws SQLException {
		for (DataSourceConfig d : zenvizoServer.getDataSource()) {
			if (d.getName().equals(name)) {
				String pw = d.getPassword() == null ? "" : d.getPassword();
				try {
					// stored as Cipher.crypt("WL", "WL" + password), as the installer writes it
					String s = Cipher.decrypt("WL", pw);
					if (s.startsWith("WL"))
						pw = s.substring(2);
				} catch (UnsupportedOperationException clear) {
				}
				return DriverManager.getConnection(d.getUrl(), d.getUser(), pw);
			}
		}
		throw new SQLException("no data source " + name);
	}

	/** Re-reads server.xml and applies the external configs to the running services. */
	public synchronized void configure() throws IOException {
		zenvizoServer = new ZenvizoServer(confPath);
		for (Object s : services) {
			for (ExternalConfig ec : zenvizoServer.getExternalConfig()) {
				if (s.getClass().getName().equals(ec.getImplementation()))
					ConfigProperty.configure(s, ec.getConfigProperty());
			}
		}
	}

	public ZenvizoServer getZenvizoServer() {
		return zenvizoServer;
	}

	public Principals getPrincipals() {
		return zenvizoServer.getPrincipals();
	}

	public String getLicenseServerUrl() {
		return zenvizoServer.getLicenseServerUrl();
	}

	public Scheduler getScheduler() {
		return scheduler;
	}

	public FsBroker getFsBroker() {
		return fsBroker;
	}
}
