// Stand-in for the maker's application server (zenvizo.server): settings of the JMS broker ("jeefs").
package zenvizo.server.deploy.runtime;

public class FileBrokerConfig {
	JmsServerConfig jmsServer = new JmsServerConfig();

	public JmsServerConfig getJmsServer() { return jmsServer; }
	public void setJmsServer(JmsServerConfig c) { jmsServer = c; }
}
