// Stand-in for the maker's gateway library (zenvizo.jms.gw): one gateway of the host that polls a
// mailbox and posts each mail to a JMS queue; a bean kept in server.xml (java.beans.XMLEncoder)
// and sent over RMI.
package zenvizo.jms.gw;

import java.io.Serializable;

public class GatewayDefinition implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name, queue;
	private long pollingTimeout;
	private boolean autoEnable;
	private MailEndpointDefinition readFrom = new MailEndpointDefinition();

	public GatewayDefinition() {
	}

	/** SP4MWARS_READ, SP4MWARS_REGISTER. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Name of the queue each mail is posted to. */
	public String getQueue() {
		return queue;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}

	/** Polling period in ms. */
	public long getPollingTimeout() {
		return pollingTimeout;
	}

	public void setPollingTimeout(long pollingTimeout) {
		this.pollingTimeout = pollingTimeout;
	}

	/** The gateway starts by itself. */
	public boolean isAutoEnable() {
		return autoEnable;
	}

	public void setAutoEnable(boolean autoEnable) {
		this.autoEnable = autoEnable;
	}

	public MailEndpointDefinition getReadFrom() {
		return readFrom;
	}

	public void setReadFrom(MailEndpointDefinition readFrom) {
		this.readFrom = readFrom;
	}
}
