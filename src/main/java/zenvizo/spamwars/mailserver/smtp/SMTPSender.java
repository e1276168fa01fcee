package zenvizo.spamwars.mailserver.smtp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.spamwars.mailserver.DatabaseUtil;
import zenvizo.spamwars.mailserver.DeliveryService;
import zenvizo.spamwars.mailserver.EmailAddress;
import zenvizo.util.ClassVersion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A delivery thread fed by the SMTPScanner: it delivers one spooled message at a time, local
 * recipients to the filter, the others by SMTP (or to the SMTP proxy for PP* files), retries
 * at each delivery interval until the attempt threshold, then gives up and notifies.
 */
@ClassVersion(date = { "17/12/2026" }, reason = { "delivery of spooled messages with retries, bounce when given up" })
public class SMTPSender extends Thread {

	private static Log log = LogFactory.getLog(SMTPSender.class);
	private static Log swlog = LogFactory.getLog("smtp");

	private volatile boolean running = true;
	private boolean fakeMode;
	private boolean useMxDns;
	private boolean noSuchUser;

	private volatile SMTPMessage message;
	private volatile String messageFile;
	private volatile String messageFileName;

	public SMTPSender(String threadName) {
		super(threadName);
	}

	public void setFakeMode(boolean b) {
		fakeMode = b;
	}

	public void setUseMxDns(boolean b) {
		useMxDns = b;
	}

	public void setNoSuchUser(boolean b) {
		noSuchUser = b;
	}

	public synchronized void setMessage(SMTPMessage message) {
		this.message = message;
	}

	public synchronized void setMessageFile(String path) {
		messageFile = path;
	}

	public synchronized void setMessageFileName(String name) {
		messageFileName = name;
	}

	/** @return the absolute path of the file in hand, null when idle */
	public String getMessageFile() {
		return messageFile;
	}

	public boolean isReady() {
		return message == null;
	}

	public void shutdown() {
		running = false;
		synchronized (this) {
			notifyAll();
		}
	}

	public void run() {
		while (running) {
			synchronized (this) {
				while (running && (message == null || messageFileName == null)) {
					try {
						wait(5000);
					}
					catch (InterruptedException ignore) {
					}
				}
			}
			if (!running) break;
			try {
				deliver(message, new File(messageFile));
			}
			catch (Throwable t) {
				log.error("delivering " + messageFileName, t);
				swlog.error("delivering " + messageFileName + " : " + t);
			}
			finally {
				message.resetData();
				synchronized (this) {
					messageFile = null;
					messageFileName = null;
					message = null;
				}
			}
		}
		log.debug(getName() + " shut down");
	}

	private void deliver(SMTPMessage m, File file) throws Exception {
		long now = System.currentTimeMillis();
		if (m.nextDelivery > now) return; // not due yet
		ConfigurationManager cm = ConfigurationManager.getInstance();
		Sp4mwarsManager manager = Sp4mwarsManager.getInstance();
		boolean proxy = messageFileName.startsWith("PP");
		int threshold = proxy ? cm.getProxyDeliveryAttemptThreshold()
				: m.isSp4mwarsRegistration() ? cm.getChallengeDeliveryAttemptThreshold() : cm.getDeliveryAttemptThreshold();

		List<EmailAddress> all = new ArrayList<EmailAddress>(m.getToAddresses());
		List<EmailAddress> pending = new ArrayList<EmailAddress>(all);
		List<EmailAddress> delivered = new ArrayList<EmailAddress>();
		List<EmailAddress> failed = new ArrayList<EmailAddress>();
		HashMap<EmailAddress, String> unknownUsers = new HashMap<EmailAddress, String>();
		HashMap<EmailAddress, Exception> rcptError = new HashMap<EmailAddress, Exception>();
		boolean quota = false;
		boolean dsnSent = false;
		noSuchUser = false;

		if (proxy) {
			for (int i = 0; i < all.size(); i++) {
				EmailAddress to = all.get(i);
				SMTPProxySender ps = new SMTPProxySender(manager.getProxySmtpHost(), manager.getProxySmtpPort(), manager.getProxySmtpTimeout());
				ps.setFakeMode(fakeMode);
				try {
					if (ps.sendMessage(to, null, m)) pending.remove(to);
				}
				catch (RuntimeException e) {
					rcptError.put(to, e);
					swlog.warn("sending " + messageFileName + " to proxy for " + to + " (attempt " + (m.deliveryAttempts + 1) + "/" + threshold + ") : " + e.getMessage());
				}
			}
		}
		else {
			List<EmailAddress> local = new ArrayList<EmailAddress>();
			List<EmailAddress> remote = new ArrayList<EmailAddress>();
			for (int i = 0; i < all.size(); i++) {
				EmailAddress to = all.get(i);
				if (!DeliveryService.getDeliveryService().isLocalAddress(to)) remote.add(to);
				else if (to.getUsername().equalsIgnoreCase("mailer-daemon")) pending.remove(to);
				else local.add(to);
			}
			if (local.size() > 0) {
				m.setToAddresses(local);
				try {
					m.sendGateway();
					pending.removeAll(local);
				}
				catch (Exception e) {
					log.debug("sending " + messageFileName + " to the filter", e);
					for (int i = 0; i < local.size(); i++) rcptError.put(local.get(i), e);
				}
			}
			if (remote.size() > 0) {
				m.setToAddresses(remote);
				// with MX lookups each recipient has its own server; else one session for all
				int calls = useMxDns ? remote.size() : 1;
				for (int i = 0; i < calls; i++) {
					List<EmailAddress> rcpt = useMxDns ? remote.subList(i, i + 1) : remote;
					SMTPRemoteSender rs = new SMTPRemoteSender(useMxDns);
					rs.setSender(this);
					rs.setFakeMode(fakeMode);
					try {
						int n = rs.sendMessage(rcpt.get(0), null, m, new ArrayList<EmailAddress>(rcpt));
						if (n > 0) {
							for (int j = 0; j < rcpt.size(); j++) {
								EmailAddress to = rcpt.get(j);
								String code = rs.getUnknownUsers() == null ? null : rs.getUnknownUsers().get(to);
								if (code == null) {
									delivered.add(to);
									pending.remove(to);
								}
								else if (code.startsWith("5")) {
									unknownUsers.put(to, code);
									failed.add(to);
									pending.remove(to);
								}
							}
						}
					}
					catch (IllegalStateException e) {
						quota = true;
						swlog.warn(messageFileName + " : " + e.getMessage());
					}
					catch (Exception e) {
						// a 5xx reply is permanent: no retry (the DSN, if supported, went with it)
						dsnSent |= rs.getErrorCode().startsWith("5") && cm.isDsnSupported() && !m.isSp4mwarsRegistration();
						for (int j = 0; j < rcpt.size(); j++) {
							EmailAddress to = rcpt.get(j);
							Exception ex = rs.getRcptError() != null && rs.getRcptError().get(to) != null ? rs.getRcptError().get(to) : e;
							String code = rs.getUnknownUsers() != null && rs.getUnknownUsers().get(to) != null ? rs.getUnknownUsers().get(to) : rs.getErrorCode();
							rcptError.put(to, ex);
							if (code.startsWith("5")) {
								failed.add(to);
								pending.remove(to);
							}
						}
						swlog.warn("sending " + messageFileName + " from " + m.getFromAddress() + " to " + rcpt + " (attempt " + (m.deliveryAttempts + 1) + "/" + threshold
								+ ", command " + rs.getCmdInError() + ") : " + e.getMessage());
					}
					finally {
						rs.close();
					}
				}
				if (noSuchUser) log.debug(messageFileName + " : recipient unknown to the remote server");
				if (delivered.size() > 0) {
					swlog.info("message " + messageFileName + " from " + m.getFromAddress() + " sent to " + delivered);
					DatabaseUtil databaseUtil = null;
					try {
						m.setToAddresses(delivered);
						databaseUtil = new DatabaseUtil(true);
						databaseUtil.recordOutputMail(m, unknownUsers, true);
					}
					catch (Throwable t) {
						log.error("recording output mail " + messageFileName, t);
					}
					finally {
						if (databaseUtil != null) databaseUtil.close();
					}
				}
			}
		}

		if (pending.size() > 0 && !quota) m.deliveryAttempts++;
		if (pending.size() > 0 && m.deliveryAttempts >= threshold) {
			swlog.warn("giving up delivery of " + messageFileName + " to " + pending + " after " + m.deliveryAttempts + " attempts");
			failed.addAll(pending);
			pending.clear();
		}
		if (failed.size() > 0) giveUp(m, all, failed, unknownUsers, rcptError, dsnSent);
		if (pending.size() == 0) {
			file.delete();
		}
		else {
			m.setToAddresses(pending);
			m.nextDelivery = System.currentTimeMillis() + cm.getDeliveryIntervealMilliseconds();
			m.write(file);
		}
	}

	/**
	 * Tells the sender that the message could not be delivered to the failed recipients (nothing
	 * for a challenge mail).
	 */
	private void giveUp(SMTPMessage m, List<EmailAddress> all, List<EmailAddress> failed, HashMap<EmailAddress, String> unknownUsers,
			HashMap<EmailAddress, Exception> rcptError, boolean dsnSent) {
		EmailAddress from = m.getFromAddress();
		if (m.isSp4mwarsRegistration() || from.getAddress().length() == 0 || "mailer-daemon".equalsIgnoreCase(from.getUsername())) return;
		m.setToAddresses(all);
		HashMap<EmailAddress, Exception> errors = new HashMap<EmailAddress, Exception>();
		for (int i = 0; i < failed.size(); i++) {
			if (unknownUsers.get(failed.get(i)) == null) errors.put(failed.get(i), rcptError.get(failed.get(i)) != null ? rcptError.get(failed.get(i)) : new RuntimeException("not delivered"));
		}
		try {
			if (!Sp4mwarsManager.getInstance().isEntrepriseEdition()) {
				DatabaseUtil databaseUtil = new DatabaseUtil(true);
				try {
					databaseUtil.sendSmtpErrorMail(failed.get(0), m, unknownUsers.isEmpty() ? null : unknownUsers, errors.isEmpty() ? null : errors);
				}
				finally {
					databaseUtil.close();
				}
			}
			else if (!dsnSent) {
				ArrayList<String> rcpt = new ArrayList<String>();
				for (int i = 0; i < failed.size(); i++) rcpt.add(failed.get(i).getAddress());
				File rfc822file = File.createTempFile("bounce_", ".eml");
				try {
					m.saveInFile(rfc822file);
					new DSNMessage().sendFailedMessage(rfc822file, from.getAddress(), rcpt, m.mailOption);
				}
				finally {
					rfc822file.delete();
				}
			}
		}
		catch (Throwable t) {
			log.error("notifying the failed delivery of " + messageFileName, t);
		}
	}
}
