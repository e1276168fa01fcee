// Stand-in for the maker's application server (zenvizo.server): administration of the mail gateways (SP4MWARS_READ,
// SP4MWARS_REGISTER) defined in server.xml.
package zenvizo.server;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.server.deploy.runtime.JmsServerConfig;

public class AdminRem {
	private static Log log4j = LogFactory.getLog(AdminRem.class);

	final FsBroker broker;
	final HashMap<String, Gateway> running = new HashMap<String, Gateway>();

	AdminRem(FsBroker broker) {
		this.broker = broker;
	}

	JmsServerConfig config() {
		return Manager.getInstance().getZenvizoServer().getFileBrokerConfig().getJmsServer();
	}

	/** The definition in use for that gateway, null if there is none. */
	public GatewayDefinition getGatewayDefinition(String name) {
		return config().getGatewayDefinition(name);
	}

	/** Stores the changed definition in server.xml and uses it from now on. */
	public synchronized void setGatewayDefinition(GatewayDefinition gd) throws Exception {
		JmsServerConfig c = config();
		GatewayDefinition[] g = c.getGateways();
		int i = 0;
		while (i < g.length && !g[i].getName().equals(gd.getName()))
			i++;
		if (i == g.length) {
			g = java.util.Arrays.copyOf(g, g.length + 1);
			c.setGateways(g);
		}
		g[i] = gd;
		Manager.getInstance().getZenvizoServer().save();
		Gateway gw = running.get(gd.getName());
		if (gw != null)
			gw.definition = gd;
	}

	public synchronized boolean isGatewayRunning(String name) {
		return running.containsKey(name);
	}

	public synchronized void startGateway(String name) {
		if (running.containsKey(name))
			return;
		GatewayDefinition gd = getGatewayDefinition(name);
		if (gd == null)
			throw new IllegalArgumentException("no gateway " + name);
		Gateway gw = new Gateway(gd, broker.factory);
		running.put(name, gw);
		gw.start();
		log4j.info("gateway " + name + " started");
	}

	public synchronized void stopGateway(String name) {
		Gateway gw = running.remove(name);
		if (gw != null) {
			gw.halt();
			log4j.info("gateway " + name + " stopped");
		}
	}

	/** Starts the gateways defined to start by themselves. */
	synchronized void startAll() {
		for (GatewayDefinition gd : config().getGateways()) {
			if (gd.isAutoEnable()) {
				try {
					startGateway(gd.getName());
				} catch (RuntimeException e) {
					log4j.error("starting gateway " + gd.getName(), e);
				}
			}
		}
	}

	synchronized void stopAll() {
		for (String name : running.keySet().toArray(new String[0]))
			stopGateway(name);
	}
}
