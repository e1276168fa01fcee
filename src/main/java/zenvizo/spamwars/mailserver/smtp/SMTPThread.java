/*
 * Serves one accepted SMTP client on its own thread. It sets a 60 s read timeout, opens line-based
 * I/O on the socket, sends the 220 greeting and prepares an SMTPMessage tagged with the client IP,
 * then runs the inherited handleCommands. Whatever happens, it tries to send 221, closes the
 * socket and releases its slot in the server's connection count.
 */
package zenvizo.spamwars.mailserver.smtp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;

import zenvizo.util.ClassVersion;

@ClassVersion(date={"19/08/2008"},
		reason={"smtpTraceLevel"})
public class SMTPThread extends SMTPConnection
{
  private SMTPServer smtpServer;

  SMTPThread(Socket socket, SMTPServer smtpServer)
  {
	this.socket=socket;
	this.smtpServer = smtpServer;
	// Named SMTP-n, where n is the count right after incrementing. Since the count also drops,
	// names can repeat.
	setName("SMTP-"+smtpServer.incConnection());
  }

  public void run()
  {
	try
	{
	  try
	  {
		socket.setSoTimeout(60*1000);
	  }
	  catch (SocketException se)
	  {
		log.debug("Error initializing Socket Timeout in SMTPConnection");
		swlog.warn("Error initializing Socket Timeout in SMTPConnection");
	  }
	  out = new PrintWriter(socket.getOutputStream(), true);
	  in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

	  remoteAddress = socket.getInetAddress();

	  clientIp = remoteAddress.getHostAddress();
	  clientName = remoteAddress.getHostName();
	  // Setting bit 2 of the trace level suppresses the connect and disconnect info lines.
	  if ((configurationManager.getSmtpTraceLevel()&2)!=2)
		  swlog.info( "SMTP client connects from "+clientName+" ("+clientIp+")" );

	  log.debug( clientName + "(" + clientIp + ") socket connected via SMTP.");
	  write( "220 " + configurationManager.getSmtpServerIdentity() + " ESMTP SpamWars SMTP Server" );
	  // Create a message to hold the mail data.
	  message = new SMTPMessage();
	  message.setIpAddr(clientIp);

	  // Begin handling commands.
	  handleCommands();
	}
	catch (Throwable t)
	{
	  // Runtime exceptions are logged by message only; other throwables are logged with their
	  // stack trace.
	  if (t instanceof RuntimeException)
		log.debug("Disconnecting " + t.getMessage());
	  else
		log.debug("Disconnecting Exception:", t);
	}
	finally
	{
		try
		{
			if (socket != null)
			{
			  try
			  {
				// The sign-off is attempted even after errors, and a failure to send it does not
				// stop the socket from closing.
				write("221 SMTP server signing off.");
			  }
			  catch (Exception e2)
			  {
				log.debug("Error sending disconnect message.", e2);
			  }
			  socket.close();
			}
		}
		catch (Throwable t2)
		{
		  log.debug("Error disconnecting.", t2);
		}
	}
	
	if ((configurationManager.getSmtpTraceLevel()&2)!=2)
		swlog.info( "Disconnected from "+clientIp );
	// Reached after any error as well, because every Throwable is caught above.
	smtpServer.decConnection();
  }
}
