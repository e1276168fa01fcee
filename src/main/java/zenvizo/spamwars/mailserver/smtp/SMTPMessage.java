package zenvizo.spamwars.mailserver.smtp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;

import zenvizo.spamwars.AntispamUtil;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.spamwars.mailserver.DeliveryService;
import zenvizo.spamwars.mailserver.EmailAddress;
import zenvizo.spamwars.mailserver.InvalidAddressException;
import zenvizo.util.ClassVersion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An SMTP envelope and its RFC 822 data: the message being received, or a message of the spool
 * directory &lt;mail&gt;/smtp. A spool file holds six lines (version, sender, comma-separated
 * recipients, time received, time of the next delivery attempt, number of attempts) followed by
 * the message, one line per line.
 */
@ClassVersion(date = { "17/12/2026" }, reason = { "spool file, gateway hand-over and data kept in a file past 1 MB" })
public class SMTPMessage {

	private static Log log = LogFactory.getLog(SMTPMessage.class);
	private static Log swlog = LogFactory.getLog("smtp");

	/** data size (bytes) above which the lines are kept in a temporary file */
	private static final long MAX_MEMORY_SIZE = 1024 * 1024;

	private static int sequence;

	/** DSN part of MAIL FROM (RET=, ENVID=) */
	String mailOption;
	/** DSN part of each RCPT TO (NOTIFY=, ORCPT=), in step with the recipients */
	List<String> rcptOption = new ArrayList<String>();
	/** the alias the message was sent to */
	String fromAlias;

	String version = AntispamUtil.ANTISPAM_VERSION;
	long timeReceived;
	long nextDelivery;
	int deliveryAttempts;

	private String ipAddr;
	private String host;
	private EmailAddress fromAddress;
	private List<EmailAddress> toAddresses = new ArrayList<EmailAddress>();
	private EmailAddress[] zenvizoForwardAllowed;
	private List<String> dataLines = new ArrayList<String>();
	private File tempFile;
	private Writer tempWriter;
	private long size;
	private boolean inHeaders = true;
	private String subject;
	private boolean ownHeader;
	private File messageLocation;

	public SMTPMessage() {
	}

	public static ConfigurationManager getConfigurationManager() {
		return ConfigurationManager.getInstance();
	}

	public void setIpAddr(String ip) {
		ipAddr = ip;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setFromAddress(EmailAddress from) {
		fromAddress = from;
	}

	public EmailAddress getFromAddress() {
		return fromAddress;
	}

	public void addToAddress(EmailAddress to) {
		toAddresses.add(to);
	}

	public void addRcptOption(String option) {
		rcptOption.add(option);
	}

	public List<EmailAddress> getToAddresses() {
		return toAddresses;
	}

	public void setToAddresses(List<EmailAddress> to) {
		toAddresses = to;
	}

	public void setRcptOption(List<String> options) {
		rcptOption = options;
	}

	/** @return the recipients as "a@b,c@d" */
	public String getRcptToAddresses() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < toAddresses.size(); i++) {
			if (i > 0) sb.append(",");
			sb.append(toAddresses.get(i).getAddress());
		}
		return sb.toString();
	}

	/** @return the recipients that are not for this server */
	public List<EmailAddress> getRemoteToAddresses() {
		List<EmailAddress> l = new ArrayList<EmailAddress>();
		for (int i = 0; i < toAddresses.size(); i++) {
			if (!DeliveryService.getDeliveryService().isLocalAddress(toAddresses.get(i))) l.add(toAddresses.get(i));
		}
		return l;
	}

	/** the forward targets of the local recipient, to which relaying is allowed */
	public void setZenvizoForwardAllowed(EmailAddress[] addresses) {
		zenvizoForwardAllowed = addresses;
	}

	public void addDataLine(String line) {
		size += line.length() + 2;
		if (inHeaders) {
			if (line.length() == 0) {
				inHeaders = false;
			}
			else {
				if (subject == null && line.regionMatches(true, 0, "Subject:", 0, 8)) subject = line.substring(8).trim();
				if (line.startsWith(AntispamUtil.ANTISPAM_HEADER + ":") || line.startsWith(AntispamUtil.SENT_BY_ANTISPAM_HEADER + ":")) ownHeader = true;
			}
		}
		try {
			if (tempWriter == null && size > MAX_MEMORY_SIZE) {
				File dir = new File(getConfigurationManager().getMailDirectory() == null ? System.getProperty("java.io.tmpdir") : getConfigurationManager().getMailDirectory(), "tmp");
				dir.mkdirs();
				tempFile = File.createTempFile("smtp_", ".data", dir);
				tempWriter = new BufferedWriter(new FileWriter(tempFile));
				for (int i = 0; i < dataLines.size(); i++) {
					tempWriter.write(dataLines.get(i));
					tempWriter.write("\r\n");
				}
				dataLines.clear();
			}
			if (tempWriter != null) {
				tempWriter.write(line);
				tempWriter.write("\r\n");
			}
			else {
				dataLines.add(line);
			}
		}
		catch (IOException e) {
			throw new RuntimeException("Unable to write message data: " + e.getMessage());
		}
	}

	public long getSize() {
		return size;
	}

	public boolean isInMemory() {
		return tempWriter == null;
	}

	public List<String> getDataLines() {
		return dataLines;
	}

	/** @return the file holding every data line when the message is too big for memory */
	public File getTempFile() {
		try {
			if (tempWriter != null) tempWriter.flush();
		}
		catch (IOException e) {
			throw new RuntimeException("Unable to write message data: " + e.getMessage());
		}
		return tempFile;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/** @return true for a message made by this product */
	public boolean isSp4mwars() {
		return version.startsWith(AntispamUtil.ANTISPAM_VERSION + "_SW") || ownHeader;
	}

	/** @return true for a challenge (registration) message */
	public boolean isSp4mwarsRegistration() {
		return (AntispamUtil.ANTISPAM_VERSION + "_SWR").equals(version);
	}

	public File getMessageLocation() {
		return messageLocation;
	}

	/** drops the data lines and their temporary file */
	public void resetData() {
		dataLines = new ArrayList<String>();
		try {
			if (tempWriter != null) tempWriter.close();
		}
		catch (IOException ignore) {
		}
		tempWriter = null;
		if (tempFile != null) tempFile.delete();
		tempFile = null;
		inHeaders = true;
	}

	/** drops everything: envelope, options and data */
	public void reset() {
		resetData();
		fromAddress = null;
		toAddresses = new ArrayList<EmailAddress>();
		rcptOption = new ArrayList<String>();
		mailOption = null;
		fromAlias = null;
		zenvizoForwardAllowed = null;
		size = 0;
		subject = null;
		ownHeader = false;
		messageLocation = null;
	}

	private void writeData(Writer w) throws IOException {
		if (isInMemory()) {
			for (int i = 0; i < dataLines.size(); i++) {
				w.write(dataLines.get(i));
				w.write("\r\n");
			}
		}
		else {
			BufferedReader reader = new BufferedReader(new FileReader(getTempFile()));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					w.write(line);
					w.write("\r\n");
				}
			}
			finally {
				reader.close();
			}
		}
	}

	/** writes the RFC 822 data alone */
	public void saveInFile(File file) throws IOException {
		Writer w = new BufferedWriter(new FileWriter(file));
		try {
			writeData(w);
		}
		finally {
			w.close();
		}
	}

	/** writes the spool file (through a temporary file, so that the scanner never reads half of it) */
	void write(File file) throws IOException {
		File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
		Writer w = new BufferedWriter(new FileWriter(tmp));
		try {
			w.write(version + "\r\n");
			w.write((fromAddress == null ? "" : fromAddress.getAddress()) + "\r\n");
			w.write(getRcptToAddresses() + "\r\n");
			w.write(timeReceived + "\r\n");
			w.write(nextDelivery + "\r\n");
			w.write(deliveryAttempts + "\r\n");
			writeData(w);
		}
		finally {
			w.close();
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Queues the message in the spool directory for delivery.
	 */
	public void save() throws IOException {
		save("smtp");
	}

	private void save(String prefix) throws IOException {
		File dir = new File(getConfigurationManager().getMailDirectory(), "smtp");
		if (!dir.exists() && !dir.mkdirs()) throw new IOException("Unable to create SMTP Mail Directory " + dir.getAbsolutePath());
		long now = System.currentTimeMillis();
		if (timeReceived == 0) timeReceived = now;
		if (nextDelivery == 0) nextDelivery = now;
		File file;
		synchronized (SMTPMessage.class) {
			do {
				file = new File(dir, prefix + now + String.format("%05d", sequence++ % 100000) + ".ser");
			}
			while (file.exists());
		}
		write(file);
		messageLocation = file;
		try {
			Sp4mwarsManager.getInstance().notifySmtpScanner();
		}
		catch (Throwable ignore) {
			// no scanner running: the file is sent at the next scan
		}
	}

	/**
	 * Hands the message to the filter (queue sp4mwars_input) for its recipients, or to the
	 * registration process (queue sp4mwars_register) when its one recipient is the registration address.
	 * @return the id given to the message
	 */
	public String sendGateway() throws Exception {
		String id;
		synchronized (SMTPMessage.class) {
			id = "SW" + System.currentTimeMillis() + String.format("%05d", sequence++ % 100000);
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		Writer w = new OutputStreamWriter(data);
		writeData(w);
		w.close();
		QueueConnection queueConn = null;
		try {
			QueueConnectionFactory queueFactory = (QueueConnectionFactory) Naming.lookup(Sp4mwarsManager.getInstance().getJeefsUrl());
			queueConn = queueFactory.createQueueConnection();
			QueueSession queueSess = queueConn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			BytesMessage mess = queueSess.createBytesMessage();
			mess.writeBytes(data.toByteArray());
			mess.setStringProperty("fromSmtp", "true");
			mess.setStringProperty("gatewayProperties/email", getRcptToAddresses());
			mess.setStringProperty("from", fromAddress == null ? "" : fromAddress.getAddress());
			if (fromAlias != null) mess.setStringProperty("smtpAlias", fromAlias);
			Sp4mwarsManager m = Sp4mwarsManager.getInstance();
			boolean register = toAddresses.size() == 1 && toAddresses.get(0).toString().equals(m.getRegistrationAddress());
			queueSess.createSender(queueSess.createQueue(register ? m.getRegistrationQueue() : m.getMailQueue())).send(mess);
		}
		finally {
			if (queueConn != null) queueConn.close();
		}
		log.debug("message " + id + " from " + fromAddress + " (" + ipAddr + ") sent to the filter for " + getRcptToAddresses());
		return id;
	}

	/**
	 * Reads a spool file.
	 * @throws IOException starting with "Invalid file version" or "Unable to parse" for a bad file
	 */
	public static SMTPMessage load(String path) throws IOException {
		SMTPMessage m = new SMTPMessage();
		BufferedReader reader = new BufferedReader(new FileReader(path));
		try {
			m.version = reader.readLine();
			if (m.version == null || !(m.version.equals(AntispamUtil.ANTISPAM_VERSION) || m.version.startsWith(AntispamUtil.ANTISPAM_VERSION + "_"))) {
				throw new IOException("Invalid file version (" + m.version + ") in " + path);
			}
			String line = "";
			try {
				line = reader.readLine();
				m.fromAddress = line.trim().length() == 0 ? new EmailAddress() : new EmailAddress(AntispamUtil.getEmailAddress(line));
				line = reader.readLine();
				String[] to = line.split(",");
				for (int i = 0; i < to.length; i++) {
					if (to[i].trim().length() > 0) m.addToAddress(new EmailAddress(AntispamUtil.getEmailAddress(to[i])));
				}
				if (m.toAddresses.size() == 0) throw new InvalidAddressException("no recipient");
				line = reader.readLine();
				m.timeReceived = Long.parseLong(line.trim());
				line = reader.readLine();
				m.nextDelivery = Long.parseLong(line.trim());
				line = reader.readLine();
				m.deliveryAttempts = Integer.parseInt(line.trim());
			}
			catch (Exception e) {
				throw new IOException("Unable to parse [" + line + "] in " + path + " (" + e + ")");
			}
			while ((line = reader.readLine()) != null) {
				m.addDataLine(line);
			}
		}
		finally {
			reader.close();
		}
		m.messageLocation = new File(path);
		return m;
	}

	public static void save(File rfc822file, String from, String to) throws Exception {
		queue(rfc822file, from, to, AntispamUtil.ANTISPAM_VERSION, "smtp");
	}

	public static void save(File rfc822file, String from, String to, String version) throws Exception {
		queue(rfc822file, from, to, version, "smtp");
	}

	/** queues the message for the SMTP proxy (file name starting with PP) */
	public static void saveProxy(File rfc822file, String from, String to) throws Exception {
		queue(rfc822file, from, to, AntispamUtil.ANTISPAM_VERSION, "PP");
	}

	private static void queue(File rfc822file, String from, String to, String version, String prefix) throws Exception {
		SMTPMessage m = new SMTPMessage();
		m.version = version;
		from = AntispamUtil.getEmailAddress(from);
		m.setFromAddress(from == null || from.trim().length() == 0 ? new EmailAddress() : new EmailAddress(from));
		String[] rcpt = to.split(",");
		for (int i = 0; i < rcpt.length; i++) {
			if (rcpt[i].trim().length() > 0) m.addToAddress(new EmailAddress(AntispamUtil.getEmailAddress(rcpt[i])));
		}
		BufferedReader reader = new BufferedReader(new FileReader(rfc822file));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				m.addDataLine(line);
			}
		}
		catch (Exception e) {
			m.resetData();
			throw e;
		}
		finally {
			reader.close();
		}
		try {
			m.save(prefix);
		}
		finally {
			m.resetData();
		}
	}

	/**
	 * Queues a non-delivery report to the sender for a recipient that does not exist here.
	 */
	public static void bounceMessage(File rfc822file, String from, String rcpt) throws Exception {
		ArrayList<String> l = new ArrayList<String>();
		l.add(AntispamUtil.getEmailAddress(rcpt));
		new DSNMessage().report(rfc822file, from, null, l, "failed", "5.1.1", null, "smtp; 550 5.1.1 no such user", null);
		swlog.info("non-delivery report sent to " + from + " for " + rcpt);
	}
}
