/*
 * Accepts SMTP client connections one after another and hands each one to the inherited command
 * handling. run resolves the gateway host once, sets a 5 s accept timeout, and then loops while
 * running. Each pass accepts a socket and sets its timeout, sets up the inherited in, out,
 * clientIp and message fields, sends the 220 greeting and calls handleCommands. Any Throwable ends
 * the connection with a 221 sign-off and a socket close. The static procUsed counter, shared by
 * all processors under the class lock, tracks how many of them are busy with a connection.
 * shutdown clears running, and the loop notices this within one accept timeout.
 */
package zenvizo.spamwars.mailserver.smtp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;

import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.mailserver.ConnectionProcessor;
import zenvizo.util.ClassVersion;
import zenvizo.util.Subnet;

/**
 * SMTP : socket listener server
 */
@ClassVersion(date = "19/08/2008",
              reason = "smtpTraceLevel")
public class SMTPProcessor extends SMTPConnection implements ConnectionProcessor
{
    /**
     * volatile so that a shutdown called from another thread is seen by the run loop.
     */
    private volatile boolean running = true;
    private ServerSocket serverSocket;

    /**
     * Incremented after each accept and decremented at the top of the next pass; guarded by the
     * SMTPProcessor class lock.
     */
    public static int procUsed;

    /**
     * Set the socket, handled on Connection Processing
     * @param serverSocket
     */
    public void setSocket(ServerSocket serverSocket) {
      this.serverSocket = serverSocket;
    }

    /**
     * Main thread ConnectionProcess.
     * This preforms all of the action - listening for connections
     * and then take the necessary action when one comes in.
     */
    public void run() {
      // Stays null if resolution fails, and then no client IP matches the gateway.
      String smtpGW = null;
      if (Sp4mwarsManager.getInstance().isSmtpGatewayEnabled())
      {
        try
        {
          InetAddress ia  = InetAddress.getByName(Sp4mwarsManager.getInstance().getSmtpGatewayHost());
          smtpGW = ia.getHostAddress();
        }
        catch (Exception e)
        {
          log.error("Could not resolve SMTP gateway host " + Sp4mwarsManager.getInstance().getSmtpGatewayHost(), e);
          swlog.error("Could not resolve SMTP gateway host " + Sp4mwarsManager.getInstance().getSmtpGatewayHost() + " (" + e.toString() + ")");
        }
      }
      try
      {
        // accept then throws an InterruptedIOException every 5 s without a client, which lets the
        // loop recheck running.
        serverSocket.setSoTimeout(5000);
      }
      catch (SocketException se)
      {
        log.fatal("Error initializing Socket Timeout in SMTPProcessor");
        swlog.fatal("Error initializing Socket Timeout in SMTPProcessor");
      }
        while(running) {
            try {                
              // Releases the slot taken for the previous connection; the > 0 guard keeps the count
              // from going negative.
              synchronized (SMTPProcessor.class) { if (procUsed > 0) procUsed--; }

              socket = serverSocket.accept();              
              try
              {
                socket.setSoTimeout(configurationManager.getSmtpTimeout());
              }
              catch (SocketException se)
              {
                log.debug("Error initializing Socket Timeout in SMTPConnection");
                swlog.warn("Error initializing Socket Timeout in SMTPConnection");
              }
              synchronized (SMTPProcessor.class) { procUsed++; }
  
              // Reaching the configured maximum only logs a warning; the connection is still
              // served.
              if (procUsed >= Sp4mwarsManager.getInstance().getMaxSmtpReceiverThread())
              {
                try
                {
                  log.warn("Maximum number of SMTP threads reached ("+procUsed+") - SMTP connection could be not available");
                  swlog.warn("Maximum number of SMTP threads reached ("+procUsed+") - SMTP connection could be not available");
                }
                catch (Exception e)
                {
                }
              }
              
              out = new PrintWriter(socket.getOutputStream(), true);
              InputStreamReader isr = new InputStreamReader(socket.getInputStream());
              in= new BufferedReader(isr);
              remoteAddress = socket.getInetAddress();
              clientIp = remoteAddress.getHostAddress();
              clientName = remoteAddress.getHostName();
              
              if (Sp4mwarsManager.getInstance().isEntrepriseEdition())
              {
            	  if ("127.0.0.1".equals(clientIp) || clientIp.startsWith("0:0:0:0:0:0:0:1"))
            	  {
            		  if ((configurationManager.getSmtpTraceLevel() & 0x10)!=0x10)
  	                  swlog.info("client connects from "+clientName+"("+clientIp+")");	
            	  }
            	  else
            	  {
            		  if ((configurationManager.getSmtpTraceLevel() & 2)!=2)
  	                  swlog.info("client connects from "+clientName+"("+clientIp+")");    
            	  }	            	  
              }
              else
              {
	              if (!"127.0.0.1".equals(clientIp) && !clientIp.startsWith("0:0:0:0:0:0:0:1"))
	              {
	            	  if ((configurationManager.getSmtpTraceLevel() & 2)!=2)
	                  swlog.info("client connects from "+clientName+"("+clientIp+")");
	              }
              }
              log.debug(remoteAddress.getHostName() +
                           " ("+clientIp+") socket connected via SMTP.");
              
              if (configurationManager.getSmtpInactivityTimeout() > 0)
              {
                // The inactivity timer is reset only for the gateway or for clients outside the
                // LAN.
                if (clientIp.equals(smtpGW) || !Subnet.isInLAN(remoteAddress))
                {
                  Sp4mwarsManager.getInstance().resetSmtpConnectionTimeout();
                }
              }
              
              write("220 "+configurationManager.getSmtpServerIdentity()+
                      " ESMTP SpamWars SMTP Server");                            
              // A fresh message tagged with the client IP is ready before handleCommands reads the
              // first command.
              message = new SMTPMessage();
              message.setIpAddr(clientIp);
              handleCommands();                                        
            } catch (InterruptedIOException iioe) {
                // An accept timeout happens after the top-of-loop decrement and before the
                // increment, so this increment restores the count for the next pass.
                connected = false;
                synchronized (SMTPProcessor.class) { procUsed++; } // just decremented
                if (configurationManager.getSmtpInactivityTimeout() > 0) Sp4mwarsManager.getInstance().incSmtpConnectionTimeout();
            } catch (Throwable t) {
                connected = false;
                // This should only fire on application shutdown, or some error
                // condition.
                if (running) {
                    // RuntimeExceptions with the messages "quit", ":-(", "X-(" and "MNOAFR" mark
                    // normal endings and get a one-line debug entry; anything else is logged with
                    // its stack trace.
                    if(t instanceof RuntimeException && 
                            "quit".equals(t.getMessage())) {
                            log.debug("Disconnecting "+t.getMessage());
                    }
                    else
                    {
                      if (t instanceof RuntimeException && 
                          ":-(".equals(t.getMessage()))
                      {
                        log.debug("Disconnected (connection closed) "+t.getMessage());
                      }                    
                      else if (t instanceof RuntimeException && 
                              "X-(".equals(t.getMessage()))
                      {
                        log.debug("Disconnected (connection timed out) "+t.getMessage());
                      }
                      else if (t instanceof RuntimeException && 
                              "MNOAFR".equals(t.getMessage()))
                      {
                        log.debug("Aborting Connection: max number of authentication failure reached.");
                      }
                      else
                      {
                        log.debug("SMTP error:", t);
                      }
                    }
                }
                try {
                    if(socket != null) {
                      try {
                        // The sign-off is tried even on a broken connection; any failure here is
                        // only logged.
                        write("221 SMTP server signing off.");
                      } catch(Exception e1) {
                        log.debug("Error sending disconnect message.",e1);
                      }
                      socket.close();
                    }                    
                } catch(Throwable t2){
                    log.debug("Error disconnecting.",t2);
                }                    
            }
        }
        log.warn("shut down gracefully");
        swlog.warn("shut down.");
    }

    public void shutdown() {
        log.warn("Shutting down SMTPProcessor...");
        // The loop exits after the current connection ends or the next accept timeout, within
        // about 5 s.
        running = false;
    }
    
    public boolean isConnected()
    {
      return connected;
    }
}
