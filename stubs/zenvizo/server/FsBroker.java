// Stand-in for the maker's application server (zenvizo.server): the JMS broker "jeefs" (an embedded, non-persistent
// ActiveMQ broker), the message-driven beans on its queues and the mail gateways.
package zenvizo.server;

import java.io.File;
import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.apache.activemq.broker.BrokerService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FsBroker {
	private static Log log4j = LogFactory.getLog(FsBroker.class);

	final BrokerService broker = new BrokerService();
	final JeefsConnectionFactory factory = new JeefsConnectionFactory("vm://jeefs?create=false");
	final AdminRem adminRem = new AdminRem(this);
	final ArrayList<QueueConnection> connections = new ArrayList<QueueConnection>();
	final ArrayList<Object> beans = new ArrayList<Object>();

	FsBroker(File dataDir) throws Exception {
		broker.setBrokerName("jeefs");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		broker.setDataDirectoryFile(dataDir);
		broker.setTmpDataDirectory(new File(dataDir, "tmp"));
		broker.start();
		broker.waitUntilStarted();
	}

	public AdminRem getAdminRem() {
		return adminRem;
	}

	/**
	 * Delivers the bean's queue to one instance of it, one message at a time; the instance is
	 * created (context, ejbCreate) at the first message.
	 */
	void deliver(final Deployment d) throws JMSException {
		QueueConnection c = factory.createQueueConnection();
		QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		QueueReceiver r = s.createReceiver(s.createQueue(d.queue));
		r.setMessageListener(new MessageListener() {
			Object bean;

			public void onMessage(javax.jms.Message m) {
				if (bean == null) {
					try {
						bean = d.createBean();
					} catch (Exception e) {
						log4j.error(d.name + ": cannot create the bean for queue " + d.queue, e);
						throw new IllegalStateException(e);
					}
					synchronized (beans) {
						beans.add(bean);
					}
				}
				((MessageListener) bean).onMessage(m);
			}
		});
		synchronized (connections) {
			connections.add(c);
		}
		c.start();
	}

	void stop() {
		adminRem.stopAll();
		synchronized (connections) {
			for (QueueConnection c : connections) {
				try {
					c.close();
				} catch (JMSException e) {
					log4j.error("closing", e);
				}
			}
		}
		synchronized (beans) {
			for (Object b : beans)
				Deployment.removeBean(b);
		}
		try {
			broker.stop();
		} catch (Exception e) {
			log4j.error("stopping the broker", e);
		}
	}
}
