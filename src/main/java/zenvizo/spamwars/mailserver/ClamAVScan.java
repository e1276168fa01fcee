package zenvizo.spamwars.mailserver;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements a client interface to ClamAV
 *
 */
public class ClamAVScan {

	private static Log log = LogFactory.getLog(ClamAVScan.class.getName());

	private static final String STREAM_PORT_STRING = "PORT ";
	private static final String FOUND_STRING = "FOUND";

	private String host = "localhost";
	private int port = 3310;
	private int maxPings = 6;
	private int pingIntervalMilli = 30 * 1000; // 30 seconds between each "ping"
	private int streamBufferSize = 8192;
	private InetAddress[] addresses;
	private int nextAddressIndex;

	
	public String getHost() {
		return this.host;
	}

	/**
	 * The host is resolved immediately, so an unknown name fails here. This also restarts the
	 * rotation at the first resolved address.
	 */
	public void setHost(String host) throws UnknownHostException {
		this.host = host;
		setAddresses(InetAddress.getAllByName(host));
		this.nextAddressIndex = 0;
	}

	public int getPort() {
		return this.port;
	}

	public void setPort(int p) {
		this.port = p;
	}

	public int getMaxPings() {
		return this.maxPings;
	}

	public void setMaxPings(int m) {
		this.maxPings = m;
	}

	public int getPingIntervalMilli() {
		return this.pingIntervalMilli;
	}

	public void setPingIntervalMilli(int i) {
		this.pingIntervalMilli = i;
	}

	public int getStreamBufferSize() {
		return this.streamBufferSize;
	}

	public void setStreamBufferSize(int size) {
		this.streamBufferSize = size;
	}

	protected InetAddress getAddresses(int index) {
		return this.addresses[index];
	}

	protected InetAddress[] getAddresses() {
		return this.addresses;
	}

	protected void setAddresses(InetAddress[] addresses) {
		this.addresses = addresses;
	}

	/**
	 * This is a round-robin cursor shared by all callers and guarded by the lock. With 3 addresses
	 * it yields indexes 0, 1, 2, 0, and so on.
	 */
	protected synchronized InetAddress getNextAddress() {
		InetAddress address = getAddresses(this.nextAddressIndex);
		this.nextAddressIndex++;
		if (this.nextAddressIndex >= getAddressesCount()) {
			this.nextAddressIndex = 0;
		}
		return address;
	}

	public int getAddressesCount() {
		return getAddresses().length;
	}

    
	protected Socket getClamdSocket() throws MessagingException {

		// resolve the default host when setHost was never called
		if (getAddresses() == null) {
			try {
				setHost(getHost());
			} catch (UnknownHostException uhe) {
				throw new MessagingException("Unable to resolve CLAMD host " + getHost(), uhe);
			}
		}

		// Find a socket on an available address.
		// Try each address and wait for it to respond.

		InetAddress address = null;
		// Each address is tried at most once per call, and the first one that accepts a TCP
		// connection is returned.
		Set<InetAddress> usedAddresses = new HashSet<InetAddress>(getAddressesCount());
		while (usedAddresses.size() < getAddressesCount()) {
			address = getNextAddress();
			// a set will return false if we try to add a duplicate
			if (!usedAddresses.add(address)) {
				continue;
			}


			try {
				Socket socket =	new Socket(address, getPort());
				return socket;
			} catch (IOException ioe) {
				log.info("Exception caught acquiring main socket to CLAMD" +
						" on " + address +
						" on port " + getPort() + ": " + ioe.getMessage());

				// skip to the following address
				address = getNextAddress();
			}
		}

		// This is reached only when no address accepted a connection. Callers see a
		// MessagingException.
		String logText = "Unable to connect to CLAMD. All addresses failed.";
		log.info(logText + " Giving up.");
		throw new MessagingException(logText);
	}


	public String scan(MimeMessage mimeMessage) throws MessagingException {
		// Send the scan command to CLAMD

		Socket socket = getClamdSocket();
		BufferedReader reader = null;
		PrintWriter writer = null;
		Socket streamSocket = null;
		BufferedOutputStream bos = null;
		try {
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ASCII"));
			writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

			// The STREAM command asks clamd for a second port that receives the raw message bytes.
			writer.println("STREAM");
			writer.flush();

			// The reply must be "PORT nn". Anything else throws ConnectException, which is wrapped
			// below as MessagingException.
			int streamPort = getStreamPortFromAnswer(reader.readLine());

			// Use the same host but connect through the stream socket instead and
			// send the contents.
			streamSocket = new Socket(socket.getInetAddress(), streamPort);
			bos = new BufferedOutputStream(streamSocket.getOutputStream(), getStreamBufferSize());
			mimeMessage.writeTo(bos);
			bos.flush();
			// Closing the data connection marks the end of the message. The result only arrives on
			// the command socket after this, so the reading must follow the close.
			bos.close();
			// The design of STREAM is to close the stream to indicate end-of-file
			// and then read the response from the scan.

			streamSocket.close();
			// Process Answer

			String answer = null;
			String logMessage = null;
			// Lines are read until clamd closes the command connection. Each line ending in FOUND
			// is logged, and the last one is returned.
			while ((answer = reader.readLine()) != null) {
				answer = answer.trim();
				if (answer.substring(answer.length()-FOUND_STRING.length()).equals(FOUND_STRING)) {
					logMessage = answer;
					log.info(logMessage + " (by CLAMD on " + socket.getInetAddress().getHostName() + ":" + socket.getPort() + ")");
				}
			}

			reader.close();
			writer.close();

			// null when no virus was found
			return logMessage;
		} catch(Exception ex) {
			log.info("Exception caught calling CLAMD on " + socket.getInetAddress() + ": " + ex.getMessage(), ex);
			throw new MessagingException("Exception caught", ex);
		} finally {
			// Resources already closed above are closed again here. Errors from these closes are
			// swallowed so the original exception survives.
			try {if (reader != null) { reader.close(); }} catch(Throwable t) { }
			try {if (writer != null) { writer.close(); }} catch(Throwable t) { }
			try {if (bos != null) { bos.close(); }} catch(Throwable t) { }
			try {if (streamSocket != null) { streamSocket.close(); }} catch(Throwable t) { }
			try {if (socket != null) { socket.close(); }} catch(Throwable t) { }
		}
	}



	/**
	 * Returns the first reply line, or null on any failure, including when no clamd is reachable.
	 */
	public String getVersion() {
		// Send the VERSION command to CLAMD

		Socket socket = null;
		BufferedReader reader = null;
		PrintWriter writer = null;
		try {
			socket = getClamdSocket();
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ASCII"));
			writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
			writer.println("VERSION");
			writer.flush();

			return reader.readLine();
		} catch (Exception ex) {
			return null;
		} finally {
			try {if (reader != null) { reader.close(); }} catch(Throwable t) { }
			try {if (writer != null) { writer.close(); }} catch(Throwable t) { }
			try {if (socket != null) { socket.close(); }} catch(Throwable t) { }
		}
	}


	/**
	 * Parses the stream port from the answer of CLAMD to the STREAM command.
	 * @param answer line generated by the CLAMD server
	 * @return the port to send the stream to
	 * @exception ConnectException if the answer cannot be parsed
	 */
	protected final int getStreamPortFromAnswer(String answer) throws ConnectException {
		// The answer is always on the form "PORT nn",
		// where nn is the port number.
		int port = -1;
		// For example, "PORT 1234" yields 1234. A null answer, another prefix, a non-numeric value
		// or a non-positive value all end in the exception.
		if (answer != null && answer.startsWith(STREAM_PORT_STRING)) {
			try {
				port = Integer.parseInt(answer.substring(STREAM_PORT_STRING.length()));
			} catch (NumberFormatException nfe) { }
		}
		if (port <= 0) {
			throw new ConnectException("\""+STREAM_PORT_STRING+"nn\" expected - unable to parse: \"" + answer + "\"");
		}

		return port;
	}

	/**
	 * Command-line test with -h host, -p port and -f file holding a raw MIME message; -f is
	 * required. It prints "ret=null" when nothing was found. A flag given last without a value is
	 * ignored.
	 */
	public static final void main(String[] args) throws Exception {
		ClamAVScan avscan = new ClamAVScan();

		File file = null;

		for (int i = 0; i < args.length; i++) {
			if ("-h".equals(args[i]) && i < args.length-1) {
				avscan.setHost(args[++i]);
			} else if ("-p".equals(args[i]) && i < args.length-1) {
				avscan.setPort(Integer.parseInt(args[++i]));
			} else if ("-f".equals(args[i]) && i < args.length-1) {
				file = new File(args[++i]);
			}
		}

		Session session = Session.getInstance(System.getProperties());
		MimeMessage msg = new MimeMessage(session, new FileInputStream(file));

		String ret = avscan.scan(msg);
		System.err.println("ret="+ret);
	}
}
