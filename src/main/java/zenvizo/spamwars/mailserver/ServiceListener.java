package zenvizo.spamwars.mailserver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Opens one server socket on a port and runs a pool of connection processors on it.
 */
public class ServiceListener implements Runnable {

	private static Log log = LogFactory.getLog(ServiceListener.class);
	private static Log swlog = LogFactory.getLog("smtp");

	private int port;
	private Class processorClass;
	private int count;
	private ServerSocket serverSocket;
	private ConnectionProcessor[] processors = new ConnectionProcessor[0];
	private volatile boolean running = true;

	public ServiceListener(int port, Class processorClass, int count) {
		this.port = port;
		this.processorClass = processorClass;
		this.count = count < 1 ? 1 : count;
	}

	public void run() {
		String name = processorClass.getSimpleName();
		InetAddress listenAddress = ConfigurationManager.getInstance().getListenAddress();
		try {
			ServerSocket ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(listenAddress, port), 50);
			serverSocket = ss;
		}
		catch (Exception e) {
			String address = listenAddress == null ? "localhost" : listenAddress.getHostAddress();
			log.error("Could not create ServiceListener on " + address + ":" + port + " (" + e.getMessage() + ") - No connections will be accepted on this port!");
			swlog.error("Could not create ServiceListener on " + address + ":" + port + " (" + e.getMessage() + ") - No connections will be accepted on this port!");
			return;
		}
		ConnectionProcessor[] p = new ConnectionProcessor[count];
		try {
			for (int i = 0; i < count; i++) {
				p[i] = (ConnectionProcessor) processorClass.getDeclaredConstructor().newInstance();
				p[i].setSocket(serverSocket);
			}
		}
		catch (Exception e) {
			log.error("Could not create " + name + " processors", e);
			swlog.error("Could not create " + name + " processors: " + e);
			close();
			return;
		}
		processors = p;
		for (int i = 0; i < p.length && running; i++) {
			Thread t = p[i] instanceof Thread ? (Thread) p[i] : new Thread(p[i]);
			t.setName(name + "-" + (i + 1));
			t.start();
		}
		log.info("Accepting connections on port " + port + " (" + count + " " + name + ")");
		swlog.info("Accepting connections on port " + port + " (" + name + ")");
	}

	public void shutdown() {
		running = false;
		for (int i = 0; i < processors.length; i++) {
			processors[i].shutdown();
		}
		close();
		log.info("ServiceListener on port " + port + " shut down");
	}

	private void close() {
		try {
			if (serverSocket != null) serverSocket.close();
		}
		catch (Exception ignore) {
		}
	}

	public ConnectionProcessor[] getConnectionProcessor() {
		return processors;
	}
}
