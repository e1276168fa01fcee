// Stand-in for the maker's application server (zenvizo.server): a mail gateway: polls POP3/IMAP mailboxes with
// javax.mail and posts each new mail to its JMS queue.
package zenvizo.server;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.MailAccounts;
import zenvizo.jms.gw.MailEndpointDefinition;
import zenvizo.jms.gw.PopClient;
import zenvizo.util.MailAccount;

/**
 * With a mail-account class (SP4MWARS_READ), each poll reads the accounts that class hands out:
 * the mails whose UIDL it has not recorded are posted and recorded, the provider copies stay
 * until the product flags them for deletion. Without one (SP4MWARS_REGISTER), the gateway reads
 * its own mailbox and deletes what it posted.
 */
public class Gateway extends Thread {
	private static Log log4j = LogFactory.getLog(Gateway.class);

	volatile GatewayDefinition definition;
	final QueueConnectionFactory factory;
	volatile boolean running = true;

	Gateway(GatewayDefinition definition, QueueConnectionFactory factory) {
		super("gateway-" + definition.getName());
		setDaemon(true);
		this.definition = definition;
		this.factory = factory;
	}

	void halt() {
		running = false;
		interrupt();
	}

	public void run() {
		while (running) {
			try {
				poll();
			} catch (Throwable t) {
				log4j.error(getName(), t);
			}
			try {
				long p = definition.getPollingTimeout();
				Thread.sleep(p > 0 ? p : 60000);
			} catch (InterruptedException e) {
			}
		}
	}

	void poll() throws Exception {
		MailEndpointDefinition ep = definition.getReadFrom();
		if (ep.getMailAccountClass() != null && ep.getMailAccountClass().length() > 0) {
			MailAccounts accounts = (MailAccounts) Class.forName(ep.getMailAccountClass()).getDeclaredConstructor().newInstance();
			MailAccount[] list = accounts.getMailAccount();
			for (int i = 0; list != null && i < list.length && running; i++) {
				if (list[i].getEnable())
					read(accounts, list[i]);
			}
			accounts.notifyRead();
		} else if (ep.getHost() != null && ep.getHost().length() > 0) {
			MailAccount ma = new MailAccount();
			ma.setEmail(ep.getUrl());
			ma.setHost(ep.getHost());
			ma.setPort(ep.getPort());
			ma.setUser(ep.getUser());
			ma.setPassword(ep.getPassword());
			ma.setProto(ep.getProto());
			ma.setMbox(ep.getMbox());
			read(null, ma);
		}
	}

	/** One account: maintenance, then the new mails to the queue. */
	void read(MailAccounts accounts, MailAccount ma) {
		if (accounts != null)
			accounts.notifyBeforeRead(ma);
		Store store = null;
		Folder folder = null;
		QueueConnection qc = null;
		try {
			String proto = ma.getProto() == null || ma.getProto().length() == 0 ? "pop3" : ma.getProto().toLowerCase();
			if (ma.isSsl() && !proto.endsWith("s"))
				proto = proto + "s";
			Properties p = new Properties();
			p.setProperty("mail." + proto + ".connectiontimeout", "60000");
			p.setProperty("mail." + proto + ".timeout", "120000");
			store = javax.mail.Session.getInstance(p).getStore(proto);
			store.connect(ma.getHost(), ma.getPort() > 0 ? ma.getPort() : -1, ma.getUser(), ma.getPassword());
			folder = store.getFolder(ma.getMbox() == null || ma.getMbox().length() == 0 ? "INBOX" : ma.getMbox());
			folder.open(Folder.READ_WRITE);
			PopClient pc = new PopClient(folder, accounts, ma.getEmail());
			HashMap<String, String> read = new HashMap<String, String>();
			if (accounts != null) {
				accounts.deleteMails(pc, ma);
				accounts.performMaintenanceOperation(pc, ma);
				read = accounts.buildUildList(ma);
			}
			qc = factory.createQueueConnection();
			QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			QueueSender sender = qs.createSender(qs.createQueue(definition.getQueue()));
			sender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			boolean firstRead = ma.getTime() == 0;
			for (Map.Entry<String, Integer> e : new HashMap<String, Integer>(pc.getUidlMap()).entrySet()) {
				if (!running || read.containsKey(e.getKey()))
					continue;
				Message m = folder.getMessage(e.getValue());
				if (m.isSet(Flags.Flag.DELETED))
					continue;
				ByteArrayOutputStream raw = new ByteArrayOutputStream();
				m.writeTo(raw);
				BytesMessage bm = qs.createBytesMessage();
				bm.writeBytes(raw.toByteArray());
				bm.setStringProperty("mail-id", e.getKey());
				bm.setStringProperty("gatewayProperties/email", ma.getEmail());
				bm.setStringProperty("gatewayProperties/leaveOnServer", String.valueOf(ma.isLeaveMessagesOnServer()));
				bm.setStringProperty("gatewayProperties/wmMode", String.valueOf(ma.isWebmailMode()));
				bm.setStringProperty("pause", String.valueOf(ma.isPause()));
				bm.setStringProperty("firstRead", String.valueOf(firstRead));
				sender.send(bm);
				if (accounts != null) {
					accounts.addUidl(ma.getEmail(), e.getKey());
					accounts.addReceivedMail(ma.getEmail());
				} else {
					m.setFlag(Flags.Flag.DELETED, true);
				}
			}
			if (accounts != null) {
				accounts.cleanupUidls(ma.getEmail(), pc.getUidlMap());
				accounts.notifyAfterRead(ma);
			}
		} catch (Exception e) {
			log4j.warn(getName() + ": reading " + ma.getEmail() + ": " + e);
			if (accounts != null)
				accounts.notifyUserError(ma, e, true);
		} finally {
			try {
				if (qc != null)
					qc.close();
				if (folder != null && folder.isOpen())
					folder.close(true);
				if (store != null)
					store.close();
			} catch (Exception e) {
				log4j.warn(getName() + ": closing " + ma.getEmail() + ": " + e);
			}
		}
	}
}
