// Stand-in for the maker's application server (zenvizo.server): one external service of the host, its implementation class and properties.
package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ConfigProperty;

public class ExternalConfig {
	String implementation;
	ConfigProperty[] configProperty = new ConfigProperty[0];

	public String getImplementation() { return implementation; }
	public void setImplementation(String s) { implementation = s; }
	public ConfigProperty[] getConfigProperty() { return configProperty; }
	public void setConfigProperty(ConfigProperty[] cp) { configProperty = cp; }
}
