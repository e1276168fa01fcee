// Stand-in for the ClamAV daemon (clamd), which can't be had here: a small loopback server speaking the part
// of the clamd TCP protocol that the product's ClamAVScan uses: VERSION, and STREAM answered with "PORT n",
// the data read on that port until the client closes it, then "stream: OK" or "stream: <name> FOUND" on the
// command connection. It knows one signature, the EICAR anti-virus test file, found in the raw data or in a
// decoded MIME part of a mail.
// Start: java -cp CP clamd.ClamdServer [port]   (default 3310)
package clamd;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class ClamdServer extends Thread {
	static final String VERSION = "ClamAV 0.95.3/stand-in";
	static final String SIGNATURE = "Eicar-Test-Signature";
	// the EICAR test string, in two pieces so that this file is not itself found
	static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

	final ServerSocket server;

	public ClamdServer(int port) throws IOException {
		super("clamd");
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				new Thread("clamd-session") {
					public void run() {
						serve(s);
					}
				}.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	void serve(Socket s) {
		try {
			s.setSoTimeout(30000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = s.getOutputStream();
			String cmd = in.readLine();
			String answer;
			if ("VERSION".equals(cmd == null ? null : cmd.trim())) {
				answer = VERSION;
			} else if ("STREAM".equals(cmd == null ? null : cmd.trim())) {
				try (ServerSocket data = new ServerSocket(0, 1, s.getLocalAddress())) {
					data.setSoTimeout(30000);
					out.write(("PORT " + data.getLocalPort() + "\n").getBytes(StandardCharsets.US_ASCII));
					out.flush();
					byte[] b;
					try (Socket d = data.accept()) {
						b = d.getInputStream().readAllBytes();
					}
					answer = "stream: " + (infected(b) ? SIGNATURE + " FOUND" : "OK");
				}
			} else {
				answer = "UNKNOWN COMMAND";
			}
			out.write((answer + "\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
		} catch (IOException e) {
			System.err.println("clamd stand-in: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException ignore) {
			}
		}
	}

	/** The signature in the raw bytes, or in any decoded part when they are a MIME message. */
	static boolean infected(byte[] b) {
		if (contains(b))
			return true;
		try {
			return infected(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(b)));
		} catch (Exception notMime) {
			return false;
		}
	}

	static boolean infected(Part p) throws Exception {
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				if (infected(mp.getBodyPart(i)))
					return true;
			}
			return false;
		}
		if (p.isMimeType("message/rfc822"))
			return infected((Part) p.getContent());
		return contains(p.getInputStream().readAllBytes());
	}

	static boolean contains(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1).contains(EICAR);
	}

	public static void main(String[] args) throws IOException {
		ClamdServer c = new ClamdServer(args.length > 0 ? Integer.parseInt(args[0]) : 3310);
		System.err.println("clamd stand-in listening on 127.0.0.1:" + c.getPort());
		c.run();
	}
}
