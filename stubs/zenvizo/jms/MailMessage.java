// Stand-in for the maker's mail-message library (zenvizo.jms): an RFC 822 mail parsed from a file
// or a javax.mail message, or built by the product and written out, kept as plain serialisable
// data (headers, texts, parts, attachment files); parsing and writing are done with javax.mail.
package zenvizo.jms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.FileTypeMap;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MailMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Log log4j = LogFactory.getLog(MailMessage.class);

	// headers rebuilt from the structure when the message is written
	private static final String[] MIME_HEADERS = {"content-type", "content-transfer-encoding", "mime-version", "content-disposition", "content-id"};
	private static final String[] ADDRESS_HEADERS = {"from", "to", "cc", "bcc", "reply-to", "sender"};
	private static final String[] ENVELOPE_HEADERS = {"from", "to", "subject", "date", "message-id", "received"};

	// header name as first written -> values in order
	private LinkedHashMap<String, ArrayList<String>> headers = new LinkedHashMap<String, ArrayList<String>>();
	private String text, textCharset, htmlText, name, recipient;
	private ArrayList<JBodyPart> bodyPart;
	private ArrayList<JBodyPart> attachments = new ArrayList<JBodyPart>();
	private ArrayList<JBodyPart> images = new ArrayList<JBodyPart>();
	private ArrayList<MailMessage> messages = new ArrayList<MailMessage>();
	// files written while parsing (shared with the nested messages)
	private ArrayList<File> written = new ArrayList<File>();
	private File attachmentDir, popFile;
	private transient boolean debug;

	public MailMessage() {
	}

	public MailMessage(File file, boolean debug) throws IOException {
		this(file, true, debug);
	}

	/**
	 * Parses the RFC 822 file; with saveAttachments the data of the attachments and of the parts
	 * of a multipart message are written as files in the attachment directory.
	 */
	public MailMessage(File file, boolean saveAttachments, boolean debug) throws IOException {
		this.debug = debug;
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			parse(new MimeMessage(session(), in), saveAttachments);
		} catch (MessagingException e) {
			throw new IOException("cannot parse " + file + " : " + e.getMessage(), e);
		} finally {
			in.close();
		}
		if (debug) {
			log4j.debug("parsed " + file + " : " + simpleDisplay());
		}
	}

	static Session session() {
		return Session.getInstance(new Properties());
	}

	/**
	 * Throws when the file is not a usable mail: missing or empty, no envelope header, or a MIME
	 * structure that cannot be read.
	 */
	public static void checkMimeFile(File file) throws IOException, MessagingException {
		if (file == null || !file.isFile() || file.length() == 0) {
			throw new IOException("no mail in " + file);
		}
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			MimeMessage msg = new MimeMessage(session(), in);
			boolean found = false;
			for (String h : ENVELOPE_HEADERS) {
				found |= msg.getHeader(h) != null;
			}
			if (!found) {
				throw new MessagingException("no mail header in " + file);
			}
			checkPart(msg);
		} finally {
			in.close();
		}
	}

	private static void checkPart(Part p) throws IOException, MessagingException {
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				checkPart(mp.getBodyPart(i));
			}
		}
	}

	/**
	 * Headers, addresses, texts and part structure of the message; no file written, so no
	 * attachment listed.
	 */
	public static MailMessage readEnveloppe(MimeMessage msg) throws IOException, MessagingException {
		MailMessage mm = new MailMessage();
		mm.parse(msg, false);
		return mm;
	}

	/**
	 * Copy of the envelope only (headers, name, recipient), without texts or attachments.
	 */
	public static MailMessage cloneEnveloppe(MailMessage mm) {
		MailMessage c = new MailMessage();
		for (Map.Entry<String, ArrayList<String>> e : mm.headers.entrySet()) {
			c.headers.put(e.getKey(), new ArrayList<String>(e.getValue()));
		}
		c.name = mm.name;
		c.recipient = mm.recipient;
		return c;
	}

	// ----- parsing

	private void parse(MimeMessage msg, boolean save) throws IOException, MessagingException {
		for (Enumeration<?> e = msg.getAllHeaders(); e.hasMoreElements();) {
			Header h = (Header) e.nextElement();
			addHeader(h.getName(), MimeUtility.unfold(h.getValue()));
		}
		JBodyPart top = readPart(msg, save, true);
		bodyPart = top.multiPart;
		if (bodyPart == null && text == null) {
			// a single part that is not plain text (an HTML-only mail) is the one body part
			bodyPart = new ArrayList<JBodyPart>();
			bodyPart.add(top);
		}
	}

	private JBodyPart readPart(Part p, boolean save, boolean top) throws IOException, MessagingException {
		JBodyPart jb = new JBodyPart();
		jb.type = p.getContentType() == null ? "text/plain" : MimeUtility.unfold(p.getContentType());
		ContentType ct;
		try {
			ct = new ContentType(jb.type);
		} catch (MessagingException e) {
			ct = new ContentType("text/plain");
		}
		jb.contentType = ct.getBaseType().toLowerCase();
		jb.charset = ct.getParameter("charset");
		String fileName = null;
		String disposition = null;
		try {
			fileName = p.getFileName();
			disposition = p.getDisposition();
		} catch (MessagingException ignore) {
		}
		if (fileName != null) {
			fileName = decode(fileName);
		}
		if (ct.match("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			jb.multiPart = new ArrayList<JBodyPart>();
			for (int i = 0; i < mp.getCount(); i++) {
				jb.multiPart.add(readPart(mp.getBodyPart(i), save, false));
			}
			return jb;
		}
		if (ct.match("message/rfc822")) {
			MailMessage m = new MailMessage();
			m.attachmentDir = attachmentDir;
			m.written = written;
			m.debug = debug;
			InputStream in = p.getInputStream();
			try {
				m.parse(new MimeMessage(session(), in), save);
			} finally {
				in.close();
			}
			jb.message = new ArrayList<MailMessage>();
			jb.message.add(m);
			return jb;
		}
		boolean attached = fileName != null || Part.ATTACHMENT.equalsIgnoreCase(disposition);
		if (ct.getPrimaryType().equalsIgnoreCase("text")) {
			jb.content = readText(p, jb.charset);
		}
		if (!attached && ct.match("text/plain") && text == null) {
			text = jb.content;
			textCharset = jb.charset;
		} else if (!attached && ct.match("text/html") && htmlText == null) {
			htmlText = jb.content;
		} else if (attached || !(ct.match("text/plain") || ct.match("text/html"))) {
			attached = true;
			jb.name = fileName != null ? fileName : "part" + (attachments.size() + 1);
		}
		// attachments are listed only with their files
		if (save && (attached || !top)) {
			jb.file = saveFile(p, fileName);
			if (attached) {
				attachments.add(jb);
			}
		}
		return jb;
	}

	private static String readText(Part p, String charset) throws IOException, MessagingException {
		try {
			Object o = p.getContent();
			if (o instanceof String) {
				return (String) o;
			}
		} catch (IOException unknownCharset) {
		}
		InputStream in = p.getInputStream();
		try {
			byte[] b = readAll(in);
			try {
				return new String(b, charset == null ? "ISO-8859-1" : MimeUtility.javaCharset(charset));
			} catch (IOException e) {
				return new String(b, "ISO-8859-1");
			}
		} finally {
			in.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private File saveFile(Part p, String fileName) throws IOException, MessagingException {
		File dir = attachmentDir != null ? attachmentDir : new File(System.getProperty("java.io.tmpdir"));
		dir.mkdirs();
		String suffix = fileName == null ? "part" : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
		if (suffix.length() > 64) {
			suffix = suffix.substring(suffix.length() - 64);
		}
		File f = File.createTempFile("att", "_" + suffix, dir);
		written.add(f);
		InputStream in = p.getInputStream();
		OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
		return f;
	}

	private static String decode(String s) {
		try {
			return MimeUtility.decodeText(s);
		} catch (IOException e) {
			return s;
		}
	}

	// ----- headers

	private String key(String name) {
		for (String k : headers.keySet()) {
			if (k.equalsIgnoreCase(name)) {
				return k;
			}
		}
		return null;
	}

	public void addHeader(String name, String value) {
		String k = key(name);
		if (k == null) {
			headers.put(name, new ArrayList<String>());
			k = name;
		}
		headers.get(k).add(value);
	}

	public void setHeader(String name, String value) {
		String k = key(name);
		ArrayList<String> v = new ArrayList<String>();
		v.add(value);
		headers.put(k == null ? name : k, v);
	}

	public String getHeader(String name) {
		String k = key(name);
		return k == null || headers.get(k).isEmpty() ? null : headers.get(k).get(0);
	}

	// headers are applied as they are set: nothing is pending
	public void setHeaders() {
	}

	public Map<String, ArrayList<String>> getAllHeaders() {
		return headers;
	}

	public HashMap<String, ArrayList<String>> getAllHeadersIgnoreCase() {
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		for (Map.Entry<String, ArrayList<String>> e : headers.entrySet()) {
			map.put(e.getKey().toLowerCase(), e.getValue());
		}
		return map;
	}

	// ----- addresses

	private static InternetAddress[] parseAddresses(String s) {
		try {
			return InternetAddress.parseHeader(s, false);
		} catch (MessagingException e) {
			return null;
		}
	}

	private String[] addresses(String name, boolean bare) {
		String k = key(name);
		if (k == null) {
			return null;
		}
		ArrayList<String> out = new ArrayList<String>();
		for (String s : headers.get(k)) {
			if (s == null) {
				continue;
			}
			InternetAddress[] a = parseAddresses(s);
			if (a == null) {
				out.add(s.trim());
				continue;
			}
			for (InternetAddress ia : a) {
				out.add(bare ? ia.getAddress().toLowerCase() : ia.toUnicodeString());
			}
		}
		return out.isEmpty() ? null : out.toArray(new String[out.size()]);
	}

	private static String bare(String s) {
		InternetAddress[] a = s == null ? null : parseAddresses(s);
		return a == null || a.length == 0 ? s : a[0].getAddress();
	}

	public String[] getFrom() {
		return addresses("From", false);
	}

	public String getFromAddress() {
		String[] f = getFrom();
		return f == null ? null : bare(f[0]);
	}

	public void setFromAddress(String s) {
		setHeader("From", s);
	}

	public void setReplyToAddress(String s) {
		setHeader("Reply-To", s);
	}

	public String[] getReplyTo() {
		return addresses("Reply-To", false);
	}

	public String[] getTo() {
		return addresses("To", false);
	}

	public void setToAddress(String s) {
		setHeader("To", s);
	}

	public void setTo(String[] to) {
		StringBuilder sb = new StringBuilder();
		for (String s : to) {
			sb.append(sb.length() > 0 ? ", " : "").append(s.trim());
		}
		setHeader("To", sb.toString());
	}

	public String[] getCc() {
		return addresses("Cc", false);
	}

	public String[] getBcc() {
		return addresses("Bcc", false);
	}

	public String[] getDeliveredTo() {
		return addresses("Delivered-To", true);
	}

	/**
	 * Gives the message a To when it has none.
	 */
	public void checkRecipient(String to) {
		if (getTo() == null) {
			setToAddress(to);
		}
	}

	// ----- envelope

	public String getSubject() {
		String s = getHeader("Subject");
		return s == null ? null : decode(s);
	}

	public void setSubject(String s) {
		setHeader("Subject", s);
	}

	public Date getDate() {
		String s = getHeader("Date");
		try {
			return s == null ? null : new MailDateFormat().parse(s.trim());
		} catch (java.text.ParseException e) {
			return null;
		}
	}

	public void setDate(Date d) {
		setHeader("Date", new MailDateFormat().format(d));
	}

	public String getMessageId() {
		return getHeader("Message-ID");
	}

	public void setMessageId(String s) {
		setHeader("Message-ID", s);
	}

	public String getName() {
		return name;
	}

	public void setName(String s) {
		name = s;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String s) {
		recipient = s;
	}

	public File getPopFile() {
		return popFile;
	}

	public void setPopFile(File f) {
		popFile = f;
	}

	public void setAttachmentDir(File dir) {
		attachmentDir = dir;
	}

	// ----- body

	public String getText() {
		return text;
	}

	public void setText(String s) {
		text = s;
	}

	public String getTextCharset() {
		return textCharset;
	}

	public void setHtmlText(String s) {
		htmlText = s;
	}

	/**
	 * Adds an inline image, referenced from the HTML text as cid:<i>cid</i>.
	 */
	public void setImage(String fileName, File file, String cid) {
		JBodyPart jb = new JBodyPart();
		jb.name = fileName;
		jb.file = file;
		jb.cid = cid;
		jb.contentType = FileTypeMap.getDefaultFileTypeMap().getContentType(fileName);
		images.add(jb);
	}

	public void addMailMessage(MailMessage mm) {
		messages.add(mm);
	}

	public ArrayList<JBodyPart> getBodyPart() {
		return bodyPart;
	}

	// ----- attachments

	public int getAttachmentCount() {
		return attachments.size();
	}

	public String getAttachmentName(int i) {
		return attachments.get(i).name;
	}

	public String getAttachmentType(int i) {
		return attachments.get(i).type;
	}

	public File getAttachmentFile(int i) {
		return attachments.get(i).file;
	}

	public File[] getAttachmentFile() {
		if (attachments.isEmpty()) {
			return null;
		}
		File[] f = new File[attachments.size()];
		for (int i = 0; i < f.length; i++) {
			f[i] = attachments.get(i).file;
		}
		return f;
	}

	public byte[] getAttachment(int i) throws IOException {
		File f = attachments.get(i).file;
		return f == null ? null : Files.readAllBytes(f.toPath());
	}

	/**
	 * Deletes the files written when the message was parsed.
	 */
	public void removeAttachments() {
		for (File f : written) {
			f.delete();
		}
		written.clear();
	}

	/**
	 * Deletes what is left once the message is sent: parsed files and inline image files.
	 */
	public void cleanup() {
		removeAttachments();
		for (JBodyPart jb : images) {
			if (jb.file != null) {
				jb.file.delete();
			}
		}
		for (MailMessage m : messages) {
			m.cleanup();
		}
	}

	// ----- digest

	public String getMD5Sum() {
		return getMD5Sum(false);
	}

	/**
	 * Digest of what a mail keeps through sending and parsing: decoded subject, sender and
	 * recipient addresses (no body, no header of the product's own).
	 */
	public String getMD5Sum(boolean verbose) {
		StringBuilder sb = new StringBuilder();
		String s = getSubject();
		sb.append(s == null ? "" : s.replaceAll("\\s+", " ").trim()).append('\n');
		s = getFromAddress();
		sb.append(s == null ? "" : s.toLowerCase()).append('\n');
		String[] to = getTo();
		for (int i = 0; to != null && i < to.length; i++) {
			sb.append(bare(to[i]).toLowerCase()).append('\n');
		}
		byte[] d;
		try {
			d = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : d) {
			hex.append(String.format("%02x", b & 0xff));
		}
		if (verbose) {
			System.err.println("md5 of [" + sb + "] = " + hex);
		}
		return hex.toString();
	}

	// ----- writing

	/**
	 * Writes the message in RFC 822 / MIME form.
	 */
	public void writeTo(File file) throws IOException, MessagingException {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try {
			toMime(session()).writeTo(out);
		} finally {
			out.close();
		}
	}

	MimeMessage toMime(Session session) throws IOException, MessagingException {
		MimeMessage msg = new MimeMessage(session) {
			protected void updateMessageID() throws MessagingException {
				if (getHeader("Message-ID") == null) {
					super.updateMessageID();
				}
			}
		};
		for (Map.Entry<String, ArrayList<String>> e : headers.entrySet()) {
			String n = e.getKey();
			if (contains(MIME_HEADERS, n)) {
				continue;
			}
			// javax.mail puts each Received/Return-Path line first: add them last to first
			boolean top = n.equalsIgnoreCase("Received") || n.equalsIgnoreCase("Return-Path");
			for (int i = 0; i < e.getValue().size(); i++) {
				String v = e.getValue().get(top ? e.getValue().size() - 1 - i : i);
				if (v != null) {
					msg.addHeader(n, MimeUtility.fold(n.length() + 2, encodeHeader(n, v)));
				}
			}
		}
		fillMixed(msg, session);
		msg.saveChanges();
		return msg;
	}

	private static boolean contains(String[] names, String n) {
		for (String s : names) {
			if (s.equalsIgnoreCase(n)) {
				return true;
			}
		}
		return false;
	}

	private static String encodeHeader(String n, String v) throws IOException {
		if (contains(ADDRESS_HEADERS, n)) {
			InternetAddress[] a = parseAddresses(v);
			if (a != null && a.length > 0) {
				for (int i = 0; i < a.length; i++) {
					if (a[i].getPersonal() != null) {
						a[i] = new InternetAddress(a[i].getAddress(), a[i].getPersonal(), "UTF-8");
					}
				}
				return InternetAddress.toString(a);
			}
		}
		return MimeUtility.encodeText(v, "UTF-8", null);
	}

	// body, then the attachments and attached messages
	private void fillMixed(MimePart p, Session session) throws IOException, MessagingException {
		MimeMultipart mp = new MimeMultipart("mixed");
		for (JBodyPart jb : attachments) {
			if (jb.file != null && jb.file.exists()) {
				MimeBodyPart b = new MimeBodyPart();
				b.setDataHandler(new DataHandler(new FileDataSource(jb.file)));
				b.setHeader("Content-Type", jb.type);
				b.setFileName(MimeUtility.encodeText(jb.name, "UTF-8", null));
				b.setDisposition(Part.ATTACHMENT);
				mp.addBodyPart(b);
			}
		}
		for (MailMessage m : messages) {
			MimeBodyPart b = new MimeBodyPart();
			b.setContent(m.toMime(session), "message/rfc822");
			mp.addBodyPart(b);
		}
		if (mp.getCount() == 0) {
			fillRelated(p);
			return;
		}
		MimeBodyPart b = new MimeBodyPart();
		fillRelated(b);
		mp.addBodyPart(b, 0);
		p.setContent(mp);
	}

	// text or HTML body, then the inline images it refers to
	private void fillRelated(MimePart p) throws MessagingException {
		if (images.isEmpty()) {
			fillAlternative(p);
			return;
		}
		MimeMultipart mp = new MimeMultipart("related");
		MimeBodyPart b = new MimeBodyPart();
		fillAlternative(b);
		mp.addBodyPart(b);
		for (JBodyPart jb : images) {
			b = new MimeBodyPart();
			b.setDataHandler(new DataHandler(new FileDataSource(jb.file)));
			b.setHeader("Content-Type", jb.contentType + "; name=\"" + jb.name + "\"");
			b.setFileName(jb.name);
			b.setDisposition(Part.INLINE);
			b.setContentID("<" + jb.cid + ">");
			mp.addBodyPart(b);
		}
		p.setContent(mp);
	}

	private void fillAlternative(MimePart p) throws MessagingException {
		if (htmlText == null || text == null) {
			p.setText(htmlText == null ? (text == null ? "" : text) : htmlText, "UTF-8", htmlText == null ? "plain" : "html");
			return;
		}
		MimeMultipart mp = new MimeMultipart("alternative");
		MimeBodyPart b = new MimeBodyPart();
		b.setText(text, "UTF-8", "plain");
		mp.addBodyPart(b);
		b = new MimeBodyPart();
		b.setText(htmlText, "UTF-8", "html");
		mp.addBodyPart(b);
		p.setContent(mp);
	}

	// ----- log renderings

	public String simpleDisplay() {
		String[] to = getTo();
		return "from=" + getFromAddress() + " to=" + (to == null ? null : String.join(",", to)) + " subject=" + getSubject()
				+ " date=" + getHeader("Date") + " id=" + getMessageId() + " attachments=" + attachments.size();
	}

	public String toString(boolean more) {
		StringBuilder sb = new StringBuilder(simpleDisplay());
		if (more) {
			sb.append(" name=").append(name).append(" recipient=").append(recipient);
			for (JBodyPart jb : attachments) {
				sb.append(" [").append(jb.name).append(' ').append(jb.contentType).append(']');
			}
		}
		return sb.toString();
	}

	public String debugDisplay(String indent) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ArrayList<String>> e : headers.entrySet()) {
			for (String v : e.getValue()) {
				sb.append(indent).append(e.getKey()).append(": ").append(v).append('\n');
			}
		}
		sb.append(indent).append("name=").append(name).append(" recipient=").append(recipient).append('\n');
		if (text != null) {
			sb.append(indent).append("text (").append(textCharset).append("):\n").append(text).append('\n');
		}
		if (htmlText != null) {
			sb.append(indent).append("html: ").append(htmlText.length()).append(" chars\n");
		}
		if (bodyPart != null) {
			displayParts(sb, bodyPart, indent + "  ");
		}
		for (JBodyPart jb : attachments) {
			sb.append(indent).append("attachment ").append(jb.name).append(" ").append(jb.type).append(" -> ").append(jb.file).append('\n');
		}
		return sb.toString();
	}

	private static void displayParts(StringBuilder sb, ArrayList<JBodyPart> parts, String indent) {
		for (JBodyPart jb : parts) {
			sb.append(indent).append("part ").append(jb.contentType).append(" charset=").append(jb.charset).append(" file=").append(jb.file).append('\n');
			if (jb.multiPart != null) {
				displayParts(sb, jb.multiPart, indent + "  ");
			}
			if (jb.message != null) {
				for (MailMessage m : jb.message) {
					sb.append(m.debugDisplay(indent + "  "));
				}
			}
		}
	}
}
