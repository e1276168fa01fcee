/*
 * Sends one message to one recipient through a fixed SMTP gateway, given as "host" or "host:port".
 * sendMessage opens the socket, then runs sendIntro (greeting, HELO, MAIL FROM, RCPT TO), then
 * sendData, then sendClose (QUIT). Each step uses read and write on the in and out fields, and any
 * unexpected reply code throws a RuntimeException. These stream fields are replaced on every call,
 * so calls on one instance must not overlap.
 */
package zenvizo.spamwars.mailserver.smtp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

import zenvizo.spamwars.mailserver.EmailAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SMTPGatewaySender
{
  
  private static Log log = LogFactory.getLog(SMTPGatewaySender.class.getName());
  
    private PrintWriter out;
    private BufferedReader in;
    private String errorCode; //code d'erreur de la smtp gateway
    private boolean inHeader;
    private boolean fakeMode;
    
    private String smtpServer;
    private int port = 25;
    
    /**
     * For "relay:2525" the server is "relay" and the port is 2525; without a colon the port stays
     * 25. A non-numeric port becomes an IllegalArgumentException.
     */
    public SMTPGatewaySender(String host) {
        int col = host.indexOf(":");
        if(col!=-1) {
            try {
                port = Integer.parseInt(host.substring(col+1));
                smtpServer = host.substring(0, col);
            } catch(Exception e) {
                throw new IllegalArgumentException(host+" : "+e.getMessage());
            }
        } else smtpServer = host;
    }

    public boolean sendMessage(EmailAddress address, SMTPMessage message)
        throws RuntimeException
    {
      boolean delivered = true;
      Socket socket = null;
      try {
        log.info("Connect to SMTP server "+
                 smtpServer+":"+port);
        socket = new Socket(smtpServer, port);
      } catch (Exception e) {
         //IOException, SecurityException
         log.debug("Connection to SMTP Server: "+smtpServer+
                  " failed with exception: "+e);
         throw new RuntimeException("Could not connect to SMTP server "+
                 smtpServer+" : "+
                 e.getMessage());
      }
      try {
        // The 60 s read timeout keeps a silent gateway from blocking the thread forever.
        socket.setSoTimeout(60000);
      } catch (SocketException e) {
        throw new RuntimeException("Unable to set the Socket SO Timeout: "+
                e.getMessage());
      }
      try {
        out = new PrintWriter(socket.getOutputStream(), true);
        in = new BufferedReader(
                new InputStreamReader(
                  socket.getInputStream()));
        if (sendIntro(address, message)) {
          if (!fakeMode) {
            sendData(message);
          } else {
            log.info("Message not send (fake-mode)");
          }
        } else {
          delivered = false;
        }
        // QUIT must get a 221 reply; any other reply throws, even after the message was accepted.
        sendClose();
      } catch (RuntimeException re) {
        // Protocol errors keep their own message; an IOException is rewrapped with only the
        // recipient's domain.
        throw re;
      } catch (IOException ioe) {
        throw new RuntimeException("IOException occured while talking to remote domain: "+
                address.getDomain());
      } finally {
        // The socket is closed on every path, including after a thrown exception.
        if (socket != null) {
          try {
            socket.close();
          } catch (IOException ioe) {
            log.error("Error closing socket: "+ioe);
          }
        }
      }
      return delivered;
    }
    
    /**
     * Each command needs its exact success code; RCPT TO also accepts 251. HELO announces the
     * sender's domain.
     */
    private boolean sendIntro(EmailAddress address, SMTPMessage message) {
      inHeader = true;
      String s = read();      
      if(!s.startsWith("220")) {                
        throw new RuntimeException("Error talking to remote Server "+
                "(waiting 220, got ["+s+"])");
      }
      write("HELO "+message.getFromAddress().getDomain());
      s = read();      
      if(!s.startsWith("250")) {                
        throw new RuntimeException("Error talking to remote Server "+
                "(helo command - waiting 250, got ["+s+"])");
      }
      write("MAIL FROM:<"+message.getFromAddress().getAddress()+">");
      s = read();
      if(!s.startsWith("250")) {
        throw new RuntimeException("Error talking to remote Server "+
                "(mail from: command - waiting 250, got ["+s+"])");
      }
      write("RCPT TO:<"+address.getAddress()+">");
      s = read();
      if(!s.startsWith("250") && !s.startsWith("251")) {
        throw new RuntimeException("Error talking to remote Server "+
                "(rcpt to: command - waiting 250, got ["+s+"])");
      }
      return true;
    }

    private void sendData(SMTPMessage message) {
        write("DATA");
        String s = read();
        if(!s.startsWith("354")) {
          throw new RuntimeException("Error talking to remote Server "+
                  "(send data command - waiting 354, got ["+s+"])");
        }
        // While inHeader is false, write does not log, so body lines stay out of the debug log; it
        // is restored before the terminating dot.
        inHeader = false;
        List dataLines = message.getDataLines();
        int numDataLines = dataLines.size();
        for(int index = 0; index < numDataLines; index++) {
            String str = (String) dataLines.get(index);
            if (str.startsWith(".")) str = "." + str; // a leading dot is doubled so a line never ends the DATA section
            write(str);
        }
        inHeader = true;
        // A line holding only a dot ends the DATA section.
        write(".");
        s = read();
        if(!s.startsWith("250")) {
          throw new RuntimeException("Error talking to remote Server "+
                  "(end data transmission - waiting 250, got ["+s+"])");
        }
    }

    private void sendClose() {    
        write("QUIT");
        String s = read();        
        if(!s.startsWith("221")) {
          throw new RuntimeException("Error talking to remote Server "+
                  "(waiting 221, got ["+s+"])");
        }
    }

    /**
     * Returns the 3-character reply code and stores the rest of the first line in errorCode.
     * Continuation lines ("250-PIPELINING" followed by "250 OK") are skipped until a line without
     * '-' in position 4. A closed connection reads as "", which is too short and throws.
     */
    private String read() {
      try {
        String inputText = in.readLine();
        if (inputText == null) {
          inputText = "";
        } else {
          inputText = inputText.trim();
        }
        if (log.isDebugEnabled()) {
          log.debug("Read Input: ["+inputText+
                  "]");
        }
        if (inputText.length() < 3) {
          throw new RuntimeException(
                  "SMTP Response too short. Aborting gw Send. Response: ["+
                  inputText+"]");
        }
        String responseCode = inputText.substring(0,3);
        try
        {
          errorCode = inputText.substring(3).trim();
        } catch (Exception ignore) {}
        while((inputText.length() >= 4) && 
          (inputText.substring(3, 4).equals("-"))) {
          inputText = in.readLine().trim();
          if (log.isDebugEnabled()) {
                log.debug("Read Input: <"+inputText+">");
              }
          }
        log.debug("read: code="+responseCode+
                    " ("+errorCode+")");
        return responseCode;
      }
      catch(IOException ioe)
      {
        throw new RuntimeException("Error reading from socket: "+
                ioe.getMessage());
      }
    }

    private void write(String message) {
      // SMTP lines must end in CRLF, so the terminator is written explicitly instead of the
      // platform line separator.
      out.print(message + "\r\n");
      out.flush();
      if(log.isDebugEnabled() && inHeader) {
        log.debug("Write Output: ["+message+ "]");
      }
    }
}
