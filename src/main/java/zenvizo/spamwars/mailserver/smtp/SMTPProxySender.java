/*
 * Relays one message to one recipient through an SMTP server at host:port, with one timeout value
 * used for both connecting and reading. sendMessage connects, then runs sendIntro (greeting, HELO,
 * MAIL FROM with a fallback to the null sender, RCPT TO), then sendData and sendClose. sendData
 * streams either the in-memory lines or the message's temp file. read records the last reply code
 * and text, and sendMessage records the throwable of a failure. Callers read these through the
 * getters after a failed call. In fake mode, DATA is skipped but the message is still reported as
 * delivered.
 */
package zenvizo.spamwars.mailserver.smtp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

import zenvizo.spamwars.Iso2Ascii;
import zenvizo.spamwars.mailserver.EmailAddress;
import zenvizo.util.ClassVersion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Send a message by an SMTP proxy.
 */
@ClassVersion(date = {"28/10/2008","16/01/2009"},
              reason = {"add proxySmtpTimeout in Sp4mwarsManager","cleaner snedIntro() : Iso2Ascii"})
public class SMTPProxySender
{
  private static Log log = LogFactory.getLog(SMTPProxySender.class.getName());

  private PrintWriter out;
  private BufferedReader in;
  // read sets this and responseMessage from the first line of every reply, so after a failure they
  // describe the rejecting reply.
  private String responseCode; //code d'erreur du serveur SMTP
  private String responseMessage; //message d'erreur du serveur SMTP
  private boolean inHeader;
  private boolean fakeMode;
  private String host;
  private int port;
  private int timeout = 60000;
  // Holds the cause of the latest failure, set before each rethrow in sendMessage.
  Throwable error;
  // Local host name sent with HELO; stays "" when the lookup fails.
  private String me = "";

  public SMTPProxySender(String host, int port, int timeout)
  {
    this.host = host;
    this.port = port;
    // A zero or negative timeout keeps the 60000 ms default.
    if (timeout>0) this.timeout = timeout;
   
    try
    {
      me = InetAddress.getLocalHost().getHostName();
    }
    catch(Exception e){}    
  }
  
  
  String getErrorMessage()
  {
    return this.responseMessage;
  }
  
  
  String getErrorCode()
  {
   return this.responseCode;
  }


  Throwable getErrorThrowable() {
	  return this.error;
  }


  public void setFakeMode(boolean b)
  {
    fakeMode = b;
  }


  public boolean sendMessage(EmailAddress address, String rcptOption, SMTPMessage message)
    throws RuntimeException
  {
    boolean delivered = false;
    Socket socket = null;
    try
    {
      log.debug("Connect to SMTP server " + host + ":" + port);
      socket = new Socket();
      // The connect uses the same timeout as reads, so an unreachable host fails after the
      // timeout.
      socket.connect(new InetSocketAddress(host, port), timeout);
    }
    catch (Exception e)
    {
      //IOException, SecurityException
      error = e;
      log.debug("Connection to SMTP Server: " + host +
                " failed with exception: " + e);
      throw new RuntimeException("Could not connect to SMTP server " +
                                 host + ":" + port+" : " + e.getMessage());
    }
    try
    {
      socket.setSoTimeout(timeout);
      out = new PrintWriter(socket.getOutputStream(), true);
      InputStreamReader isr = new InputStreamReader(socket.getInputStream());
      in = new BufferedReader(isr);
      inHeader = true;
      if (sendIntro(address, rcptOption, message))
      {
        if (!fakeMode)
        {
          sendData(message);
          delivered = true;
        }
        else
        {
          log.debug("Message not send (fake-mode)");
          delivered = true;
        }
      }
      // If QUIT fails after delivery, this is only logged, so an accepted message is not reported
      // as failed; before delivery it is rethrown.
      try
      {
        sendClose();
      }
      catch (RuntimeException re)
      {
        if (!delivered) throw re;
        log.debug("QUIT after delivered message failed: " + re.getMessage());
      }
    }
    catch (RuntimeException re)
    {
      error = re;
      throw re;
    }
    catch (SocketException e)
    {
      error = e;
      throw new RuntimeException("Unable to set the Socket SO Timeout: " +
                                 e.getMessage());
    }
    catch (IOException ioe)
    {
      error = ioe;
      throw new RuntimeException("IOException occured while talking to remote domain: " +
                                 address.getDomain());
    }
    finally
    {
      if (socket != null)
      {
        try
        {
          socket.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
    return delivered;
  }


  private boolean sendIntro(EmailAddress address, String rcptOption, SMTPMessage message)
  {
    inHeader = true;
    String s = read();

    if (!s.startsWith("220"))
    {
      throw new RuntimeException("Error talking to remote Server " +
                                 "(waiting 220, got [" + s + "])");
    }
    write("HELO " + me);
    s = read();
    if (!s.startsWith("250"))
    {
      throw new RuntimeException("Error talking to remote Server " +
                                 "(helo command - waiting 250, got [" + s + "])");
    }
    String addr = message.getFromAddress().getAddress();
    try {
    	// If the ASCII conversion throws, the original address is used unchanged.
    	addr = Iso2Ascii.toAscii(addr);
    } catch(Exception e) {
    }
    write("MAIL FROM:<" + addr + ">");
    s = read();
    // A refused sender is retried in the same session as the null sender, for example a 550 to
    // MAIL FROM:<a@b> leads to MAIL FROM:<>.
    if (!s.startsWith("250")) {
      write("MAIL FROM:<>"); // retry with a null sender
      s = read();
      if (!s.startsWith("250")) {
    	  throw new RuntimeException("Error talking to remote Server " +
    			  "(mail from: command - waiting 250, got [" + s + "])");      
      }
    }
    addr = address.getAddress();
    try {
    	addr = Iso2Ascii.toAscii(addr);
    } catch(Exception e) {
    }
    write("RCPT TO:<" + addr + ">");
    s = read();
    if (!s.startsWith("250") && !s.startsWith("251"))
    {
      throw new RuntimeException("Error talking to remote Server " +
                                 "(rcpt to: command - waiting 250, got [" + s + "])");
    }
    return true;
  }


  private void sendData(SMTPMessage message)
  {
    log.debug("sendData: inMemory="+message.isInMemory());
    write("DATA");
    String s = read();
    if (!s.startsWith("354"))
    {
      throw new RuntimeException("Error talking to remote Server " +
                                 "(send data command - waiting 354, got [" + s + "])");
    }
    inHeader = false;

    // Both sources are dot-stuffed identically, line by line.
    if (message.isInMemory())
    {
       List<String> dataLines = message.getDataLines();
      int numDataLines = dataLines.size();
      for (int index = 0; index < numDataLines; index++)
      {
        String str = dataLines.get(index);
        if (str.startsWith(".")) str = "." + str; // a leading dot is doubled so a line never ends the DATA section
        write(str);
      }
    }
    else
    {
      BufferedReader reader = null;
      try
      {
        FileReader fr = new FileReader(message.getTempFile());
        reader = new BufferedReader(fr);
        String str;
        while ((str = reader.readLine()) != null)
        {
          if (str.startsWith(".")) str = "." + str; // a leading dot is doubled so a line never ends the DATA section
          write(str);
        }
      }
      catch (IOException e)
      {
        log.error("sending data", e);
        // A read error mid-body throws without sending the terminating dot; sendMessage records it
        // and closes the socket.
        throw new RuntimeException("Can't read big message file [" +
                                   message.getTempFile().getAbsolutePath() + "] : " + e.toString());
      }
      finally
      {
        if (reader != null)
        {
          try
          {
            reader.close();
          }
          catch (IOException ignore) {}
        }
      }
    }
    inHeader = true;

    write(".");
    s = read();
    if (!s.startsWith("250"))
    {
      throw new RuntimeException("Error talking to remote Server " +
                                 "(end data transmission - waiting 250, got [" + s + "])");
    }
  }


  private void sendClose()
  {
    write("QUIT");
    String s = read();

    if (!s.startsWith("221"))
    {
      throw new RuntimeException("Error talking to remote Server " +
                                 "(waiting 221, got [" + s + "])");
    }
  }


  // Same reply handling as in the gateway sender: the 3-digit code is returned, the first line's
  // text is kept in responseMessage, and "-" continuation lines are skipped. A closed connection
  // reads as "", which throws as too short.
  private String read()
  {
    try
    {
      String inputText = in.readLine();
      if (inputText == null)
      {
        inputText = "";
      }
      else
      {
        inputText = inputText.trim();
      }

      log.debug("<== [" + inputText + "]");

      if (inputText.length() < 3)
      {
        throw new RuntimeException(
          "SMTP Response too short. Aborting proxy Send. Response: [" +
          inputText + "]");
      }
      responseCode = inputText.substring(0, 3);
      try
      {
        responseMessage = inputText.substring(3).trim();
      }
      catch (Exception ignore) {}
      while ((inputText.length() >= 4) &&
             (inputText.substring(3, 4).equals("-")))
      {
        inputText = in.readLine().trim();
        log.debug("<== <" + inputText + ">");
      }
      log.debug("read: code=" + responseCode +
                " (" + responseMessage + ")");
      return responseCode;
    }
    catch (IOException ioe)
    {
      throw new RuntimeException("Error reading from socket: " +
                                 ioe.getMessage());
    }
  }


  private void write(String message)
  {
    out.print(message);
    out.print("\r\n");
    out.flush();
    // Body lines are not logged, because sendData clears inHeader during the body.
    if (inHeader) log.debug("==> [" + message + "]");
  }
}
