package zenvizo.spamwars.mailserver.smtp;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DSN message creator
 */
public class DSNMessage
{
  /**
   * Two loggers: "Sp4mWars" for general messages and "smtp" for the SMTP trace; both are shared by
   * every instance.
   */
  private static Log log   = LogFactory.getLog("Sp4mWars");
  private static Log swlog = LogFactory.getLog("smtp");

  String localDomain;

  public DSNMessage()
  {
  }

  public void sendSuccessMessage(File rfc822file, String from, String msgId, ArrayList<String> okRcpt, String mailOption)
  {
  }

  public void sendFailedMessage(File rfc822file, String from, ArrayList<String> koRcpt, String mailOption)
  {
  }

  public void sendDsnMessage(SMTPMessage msg, String destinationServerName, String status, String smtpServerName,
                             ArrayList<String> okRcpt, ArrayList<String> koRcpt, String module)
  {
  }
}
