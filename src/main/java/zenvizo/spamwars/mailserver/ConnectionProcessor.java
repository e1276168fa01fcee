package zenvizo.spamwars.mailserver;

import java.net.ServerSocket;

/**
 * A protocol handler run by a ServiceListener: it accepts connections on the shared server
 * socket and serves them one at a time until shut down.
 */
public interface ConnectionProcessor extends Runnable {

	void setSocket(ServerSocket serverSocket);

	void run();

	void shutdown();

	/** @return true while a client is being served */
	boolean isConnected();
}
