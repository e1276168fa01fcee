// Stand-in for the maker's mail-message library (zenvizo.jms): reads the RFC 822 mail that a
// gateway or the product posted as the body of a JMS BytesMessage.
package zenvizo.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;

public class Delegate {

	/**
	 * Spools the mail to a file: ${zenvizo.base}/var/jeefsgw/&lt;queue&gt;/attachments when the
	 * base and the queue are known, else the temporary directory.
	 */
	public static Object getContent(Message message) throws JMSException, IOException {
		byte[] data = readBody(message);
		File dir = new File(System.getProperty("java.io.tmpdir"));
		String base = System.getProperty("zenvizo.base");
		if (base != null && message.getJMSDestination() instanceof Queue) {
			String q = ((Queue) message.getJMSDestination()).getQueueName();
			dir = new File(base + File.separator + "var" + File.separator + "jeefsgw" + File.separator + q + File.separator + "attachments");
			dir.mkdirs();
		}
		File file = File.createTempFile("jms_", ".eml", dir);
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return file;
	}

	/**
	 * The mail from its start, as many times as asked.
	 */
	public static InputStream prepareRead(Message message) throws JMSException {
		return new ByteArrayInputStream(readBody(message));
	}

	private static byte[] readBody(Message message) throws JMSException {
		if (!(message instanceof BytesMessage)) {
			throw new JMSException("no mail in " + (message == null ? null : message.getClass().getName()));
		}
		BytesMessage bm = (BytesMessage) message;
		bm.reset();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = bm.readBytes(buf)) > 0) {
			out.write(buf, 0, n);
		}
		bm.reset();
		return out.toByteArray();
	}
}
