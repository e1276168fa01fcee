// Stand-in for the maker's application server (zenvizo.server): RMI (JRMP) connector settings.
package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ConfigProperty;

/** Its properties hold "portNumber", the port of the RMI registry and of the exported objects. */
public class JrmpServerConfig {
	ConfigProperty[] configProperty = new ConfigProperty[0];

	public ConfigProperty[] getConfigProperty() { return configProperty; }
	public void setConfigProperty(ConfigProperty[] cp) { configProperty = cp; }
}
