// Stand-in for the maker's application server (zenvizo.server): JMS server settings, the gateway definitions by name.
package zenvizo.server.deploy.runtime;

import zenvizo.jms.gw.GatewayDefinition;

public class JmsServerConfig {
	GatewayDefinition[] gateways = new GatewayDefinition[0];

	public GatewayDefinition[] getGateways() { return gateways; }
	public void setGateways(GatewayDefinition[] g) { gateways = g; }

	/** The configured gateway of that name, null if none. */
	public GatewayDefinition getGatewayDefinition(String name) {
		for (int i = 0; gateways != null && i < gateways.length; i++) {
			if (name.equals(gateways[i].getName()))
				return gateways[i];
		}
		return null;
	}
}
