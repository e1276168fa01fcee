// Stand-in for the maker's application server (zenvizo.server): the "jeefs" queue connection factory bound in the RMI
// registry at jeefs/FSQueueConnectionFactory.
package zenvizo.server;

import java.io.Serializable;
import java.rmi.Remote;

import javax.jms.Connection;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Travels by value (Remote only so that the registry holds it); in the host's JVM it connects to
 * the embedded broker by its vm:// URL. The broker needs the JMS 2.0 API (javax.jms of
 * jakarta.jms-api 2.0) on the class path before the JMS 1.1 one.
 */
public class JeefsConnectionFactory implements QueueConnectionFactory, Remote, Serializable {
	private static final long serialVersionUID = 1L;

	final String url;

	JeefsConnectionFactory(String url) {
		this.url = url;
	}

	public QueueConnection createQueueConnection() throws JMSException {
		return new ActiveMQConnectionFactory(url).createQueueConnection();
	}

	public QueueConnection createQueueConnection(String user, String password) throws JMSException {
		return new ActiveMQConnectionFactory(url).createQueueConnection(user, password);
	}

	public Connection createConnection() throws JMSException {
		return new ActiveMQConnectionFactory(url).createConnection();
	}

	public Connection createConnection(String user, String password) throws JMSException {
		return new ActiveMQConnectionFactory(url).createConnection(user, password);
	}

	public JMSContext createContext() {
		return new ActiveMQConnectionFactory(url).createContext();
	}

	public JMSContext createContext(String user, String password) {
		return new ActiveMQConnectionFactory(url).createContext(user, password);
	}

	public JMSContext createContext(String user, String password, int sessionMode) {
		return new ActiveMQConnectionFactory(url).createContext(user, password, sessionMode);
	}

	public JMSContext createContext(int sessionMode) {
		return new ActiveMQConnectionFactory(url).createContext(sessionMode);
	}
}
