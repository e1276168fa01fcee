/*
 * Command-line probe that opens a TCP connection to a host and port and can optionally send a
 * one-line HTTP GET. It then waits for one line of response and prints OK, or ERR with the
 * exception message on any failure. The same timeout in seconds bounds both the connect and the
 * read.
 */
package zenvizo.spamwars;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Check if a TCP/IP service is available on a 
 * certain host.
 *
 */
public class TcpSurvey {
	
	public static final void main(String[] args) {

		String host = "localhost";		// -h
		int port = 0;					// -p
		int timeout = 30;				// -t (in seconds)
		boolean debug = false;			// -d
		boolean http = false;			// -http

		for (int i = 0; i < args.length; i++) {
			if ("-h".equals(args[i]) && i < args.length - 1) {
				i++;
				host = args[i];
			}
			else if ("-p".equals(args[i]) && i < args.length - 1) {
				i++;
				port = Integer.parseInt(args[i]);
			}
			else if ("-t".equals(args[i]) && i < args.length - 1) {
				i++;
				timeout = Integer.parseInt(args[i]);
			}
			else if ("-d".equals(args[i])) {
				debug = true;
			}
			else if ("-http".equals(args[i])) {
				http = true;
			}
		}
		
		try {
			InetAddress addr = InetAddress.getByName(host);
			InetSocketAddress iaddr = new InetSocketAddress(addr, port);
			Socket socket = new Socket();
			// -t is given in seconds, e.g. 30 becomes 30000 ms for both the connect and the read;
			// 0 means wait without limit.
			socket.connect(iaddr, timeout*1000);
			socket.setSoTimeout(timeout*1000);
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			if (http) {
				// A bare request line with no headers, so a web server can answer without waiting
				// for more input.
				out.write("GET /\r\n");
				out.flush();
			}
			// readLine returns when a line arrives, when the stream ends or when the read times
			// out. A null result from a peer that closed without sending still counts as OK.
			String line = in.readLine();
			socket.close();

		    System.out.println("OK");
		    if (debug)	System.err.println("read ["+line+"]");
		}
		catch (Exception e) {
			if (debug)	e.printStackTrace();
		    System.out.println("ERR - "+e.getMessage());
		}
	}
}
