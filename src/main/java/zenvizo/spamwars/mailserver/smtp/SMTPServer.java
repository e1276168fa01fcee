/*
 * Listens for SMTP clients on a configured port, bound to a configured address when one is set,
 * and starts an SMTPThread for each accepted socket. Accept waits at most five seconds at a time,
 * so the running flag is rechecked regularly. When an SMTP inactivity timeout is configured, these
 * timeouts also drive a counter in Sp4mwarsManager. Threads report their start and end through
 * incConnection and decConnection, which keep a shared connection count.
 */
package zenvizo.spamwars.mailserver.smtp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.util.Subnet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SMTPServer implements Runnable
{
	/**
	 * Log messages go under SMTPProcessor's class name, not this class's name.
	 */
	private static Log log = LogFactory.getLog(SMTPProcessor.class.getName());
	private static Log smtplog = LogFactory.getLog("smtp");

  int port;
  ServerSocket serverSocket;

  volatile boolean running=true;

  int nbConnection;

  public SMTPServer(int port)
  {
    this.port=port;
  }

  public void run()
  {
	SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	smtplog.info("Starting SMTP Service at "+sdf.format(new Date()));
	if (log.isDebugEnabled()) log.debug( "Starting SMTP Service on port: " + port );
	InetAddress listenAddress=ConfigurationManager.getInstance().getListenAddress();
	try
	{
	  if (listenAddress==null)
	  {
		serverSocket = new ServerSocket(port);
	  }
	  else
	  {
		// A backlog of 50 pending connections applies only when binding to a specific address.
		serverSocket = new ServerSocket(port,50,listenAddress);
	  }
	}
	catch(IOException e)
	{
	  String address="localhost";
	  if (listenAddress!=null)
		address=listenAddress.getHostAddress();
	  log.error( "Could not create ServiceListener on " + address + ":"+port+" (" + e.getMessage()+") - No connections will be accepted on this port!" );
	  smtplog.error( "Could not create ServiceListener on " + address + ":"+port+" (" + e.getMessage()+") - No connections will be accepted on this port!" );
	  // Without a server socket, run ends here and no connections are accepted.
	  return;
	}
	log.info( "Accepting Connections on port: " + port );
	smtplog.info( "Accepting connections on SMTP port " + port );

	try
	{
	  // A bounded accept makes it throw InterruptedIOException every 5 s, which lets the loop
	  // notice shutdown and count idle periods.
	  serverSocket.setSoTimeout(5*1000);
	}
	catch (SocketException se)
	{
	  log.fatal("Error initializing Socket Timeout in SMTPProcessor");
	  smtplog.fatal("Error initializing Socket Timeout in SMTPProcessor");
	}

	// The gateway address is resolved only once. It stays null when the gateway is disabled or
	// cannot be resolved, and then no client matches it.
	String smtpGW=null;
	if (Sp4mwarsManager.getInstance().isSmtpGatewayEnabled()) {
		try {
			InetAddress ia = InetAddress.getByName(Sp4mwarsManager.getInstance().getSmtpGatewayHost());
			smtpGW = ia.getHostAddress();
		}
		catch (Exception e) {
			log.error("Could not resolve SMTP gateway host " + Sp4mwarsManager.getInstance().getSmtpGatewayHost(), e);
			smtplog.error("Could not resolve SMTP gateway host " + Sp4mwarsManager.getInstance().getSmtpGatewayHost() + " (" + e.toString() + ")");
		}
	}
	while (running)
	{
	  try
	  {
		Socket socket=serverSocket.accept();
		InetAddress remoteAddress=socket.getInetAddress();
		String clientIp=remoteAddress.getHostAddress();
		if (ConfigurationManager.getInstance().getSmtpInactivityTimeout()>0L)
		{
			System.err.println("");
			// A connection from the gateway or from outside the LAN resets the inactivity timeout;
			// LAN clients do not reset it.
			if (clientIp.equals(smtpGW)
				|| !Subnet.isInLAN(remoteAddress))
			{
				Sp4mwarsManager.getInstance().resetSmtpConnectionTimeout();
			}
		}
		SMTPThread smtp = new SMTPThread(socket, this);
		smtp.start();
	  }
	  catch (InterruptedIOException iioe)
	  {
		if (ConfigurationManager.getInstance().getSmtpInactivityTimeout()>0L)
		{
			// Each idle 5 s accept timeout adds one to the inactivity counter.
			Sp4mwarsManager.getInstance().incSmtpConnectionTimeout();
		}
	  }
	  catch (Throwable t)
	  {
		log.error( "SMTP Server error : ", t);
		smtplog.error( "SMTP Server error : "+t.toString());
	  }
	}
	try
	{
	  serverSocket.close();
	  log.info( "SMTP Server succcessfully closed" );
	  smtplog.info( "SMTP Server shut down gracefully" );
	}
	catch (Exception e)
	{
	  log.error("Failed to  close SMTP server socket ", e);
	}
	serverSocket=null;
  }

  /**
   * Synchronized because connection threads call it and decConnection concurrently. The new count
   * becomes part of the thread name.
   */
  synchronized int incConnection()
  {
	nbConnection++;
	return(nbConnection);
  }

  synchronized void decConnection()
  {
	// The count never drops below zero.
	if (nbConnection>0)
	  nbConnection--;
  }

  public void shutdown()
  {
	log.info( "Shuting down SMTP Server" );
	smtplog.info( "Shuting down SMTP Server" );

	// The accept loop stops after its current accept returns or times out, which takes up to 5 s.
	this.running=false;
  }

}
