// Stand-in for the maker's application server (zenvizo.server): server sockets of the RMI registry and exported objects, on loopback.
package zenvizo.server;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

/** All instances are equal, so that every export shares the JRMP port. */
public class LoopbackSocketFactory implements RMIServerSocketFactory, Serializable {
	private static final long serialVersionUID = 1L;

	public ServerSocket createServerSocket(int port) throws IOException {
		return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public boolean equals(Object o) {
		return o instanceof LoopbackSocketFactory;
	}

	public int hashCode() {
		return LoopbackSocketFactory.class.hashCode();
	}
}
