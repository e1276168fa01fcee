/*
 * Builds delivery status notifications (multipart/report messages, RFC 3464) and queues them to
 * the sender of a message. sendSuccessMessage and sendFailedMessage pass their recipient list
 * straight to report. sendDsnMessage first sorts a remote server's reply into failed, delayed and
 * delivered recipient lists by reply class and each recipient's NOTIFY option. It then copies the
 * message into a temporary file, calls report once per list and deletes the file. report rebuilds
 * the notification from that file, so the file must exist until report returns. The localDomain
 * field is filled on the first report and reused afterwards.
 */
package zenvizo.spamwars.mailserver.smtp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.internet.MailDateFormat;

import zenvizo.spamwars.AntispamUtil;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.spamwars.mailserver.EmailAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DSN message creator
 */
public class DSNMessage
{
  private static Log log   = LogFactory.getLog("Sp4mWars");
  private static Log swlog = LogFactory.getLog("smtp");

  /**
   * Filled from the first configured local domain on the first report; used in the From header and
   * as the host name when no SMTP server identity is configured.
   */
  String localDomain;

  public DSNMessage()
  {
  }

  public void sendSuccessMessage(File rfc822file, String from, String msgId, ArrayList<String> okRcpt, String mailOption)
  {
    // A success report has no remote MTA and no diagnostic line.
    report(rfc822file, from, msgId, okRcpt, "delivered", "2.0.0", null, null, mailOption);
  }

  public void sendFailedMessage(File rfc822file, String from, ArrayList<String> koRcpt, String mailOption)
  {
    report(rfc822file, from, null, koRcpt, "failed", "5.0.0", null, null, mailOption);
  }

  /**
   * Reports what a remote server did with a message: "failed" for the refused recipients when
   * the reply (status) is permanent and their NOTIFY option allows it (no option = FAILURE),
   * "delayed" when it is temporary and NOTIFY asks for DELAY, "delivered" for the accepted ones
   * when NOTIFY asks for SUCCESS.
   */
  public void sendDsnMessage(SMTPMessage msg, String destinationServerName, String status, String smtpServerName,
                             ArrayList<String> okRcpt, ArrayList<String> koRcpt, String module)
  {
    EmailAddress from = msg.getFromAddress();
    // No notification is built for an empty sender or a mailer-daemon sender, so a bounce never
    // produces another bounce.
    if (from == null || from.getAddress().length() == 0 || "mailer-daemon".equalsIgnoreCase(from.getUsername())) return;
    // A reply such as "550 ..." is permanent; "451 ..." is temporary.
    boolean permanent = status != null && status.startsWith("5");
    ArrayList<String> failed = new ArrayList<String>();
    ArrayList<String> delayed = new ArrayList<String>();
    ArrayList<String> delivered = new ArrayList<String>();
    for (int i = 0; koRcpt != null && i < koRcpt.size(); i++)
    {
      String notify = getNotify(msg, koRcpt.get(i));
      // With no NOTIFY option, a permanent refusal still reports failure; NOTIFY=NEVER puts the
      // recipient in no list.
      if (permanent && (notify == null || notify.indexOf("FAILURE") != -1)) failed.add(koRcpt.get(i));
      else if (!permanent && notify != null && notify.indexOf("DELAY") != -1) delayed.add(koRcpt.get(i));
    }
    // Accepted recipients are reported only when the reply is a 2xx, and only if they asked for
    // NOTIFY=SUCCESS.
    for (int i = 0; okRcpt != null && status != null && status.startsWith("2") && i < okRcpt.size(); i++)
    {
      String notify = getNotify(msg, okRcpt.get(i));
      if (notify != null && notify.indexOf("SUCCESS") != -1) delivered.add(okRcpt.get(i));
    }
    // Returns before creating a temp file when no recipient asked for any report.
    if (failed.isEmpty() && delayed.isEmpty() && delivered.isEmpty()) return;
    File rfc822file = null;
    try
    {
      rfc822file = File.createTempFile("dsn_", ".eml");
      // report reads this copy back line by line to embed the original message or its headers.
      msg.saveInFile(rfc822file);
      String diagnostic = status == null ? null : "smtp; " + status;
      // The first reply digit gives the class, for example "550 user unknown" gives "5.0.0"; a
      // null or empty status falls back to "4".
      String code = status == null || status.length() == 0 ? "4" : status.substring(0, 1);
      // report returns at once for an empty list, so only the non-empty groups produce a
      // notification.
      report(rfc822file, from.getAddress(), null, failed, "failed", code + ".0.0", destinationServerName, diagnostic, msg.mailOption);
      report(rfc822file, from.getAddress(), null, delayed, "delayed", code + ".0.0", destinationServerName, diagnostic, msg.mailOption);
      report(rfc822file, from.getAddress(), null, delivered, "delivered", "2.0.0", destinationServerName, diagnostic, msg.mailOption);
      log.debug(module + ": DSN sent to " + from + " (failed=" + failed + " delayed=" + delayed + " delivered=" + delivered + ")");
    }
    catch (Exception e)
    {
      log.error(module + ": sending DSN to " + from, e);
    }
    finally
    {
      // Deleted only after all three report calls, since each one re-reads the file.
      if (rfc822file != null) rfc822file.delete();
    }
  }

  /** @return the NOTIFY value (upper case) given with the recipient, null if none */
  private String getNotify(SMTPMessage msg, String rcpt)
  {
    String option = null;
    // rcptOption runs parallel to the To address list by index; if the same address appears twice,
    // the option at its last position wins.
    for (int i = 0; i < msg.getToAddresses().size(); i++)
      if (msg.getToAddresses().get(i).getAddress().equalsIgnoreCase(rcpt) && msg.rcptOption != null && i < msg.rcptOption.size())
        option = msg.rcptOption.get(i);
    return getOption(option, "NOTIFY");
  }

  private static String getOption(String options, String name)
  {
    if (options == null) return null;
    // Tokens are split on whitespace and both the key and the value are upper-cased, so "ret=hdrs
    // envid=ab1" with name "ENVID" gives "AB1".
    String[] opt = options.trim().split("\\s+");
    for (int i = 0; i < opt.length; i++)
      if (opt[i].toUpperCase().startsWith(name + "=")) return opt[i].substring(name.length() + 1).toUpperCase();
    return null;
  }

  /**
   * Queues a delivery status notification (RFC 3464 multipart/report) from the empty sender to
   * the sender of the message, holding the message or its headers (RET=HDRS).
   */
  void report(File rfc822file, String to, String msgId, ArrayList<String> rcpt, String action, String status,
              String remoteMta, String diagnostic, String mailOption)
  {
    to = AntispamUtil.getEmailAddress(to);
    // Nothing is sent for an empty recipient list or a mailer-daemon destination.
    if (rcpt == null || rcpt.isEmpty() || to == null || to.trim().length() == 0 || to.toLowerCase().startsWith("mailer-daemon@")) return;
    try
    {
      ConfigurationManager cm = ConfigurationManager.getInstance();
      if (localDomain == null) localDomain = cm.getLocalDomains()[0];
      String mta = cm.getSmtpServerIdentity() == null ? localDomain : cm.getSmtpServerIdentity();
      // The boundary comes from the clock in milliseconds.
      String boundary = "=_dsn_" + System.currentTimeMillis();
      String date = new MailDateFormat().format(new Date());
      SMTPMessage dsn = new SMTPMessage();
      dsn.setFromAddress(new EmailAddress());
      dsn.addToAddress(new EmailAddress(to));
      dsn.addDataLine("From: Mail Delivery Subsystem <MAILER-DAEMON@" + localDomain + ">");
      dsn.addDataLine("To: <" + to + ">");
      dsn.addDataLine("Subject: " + ("failed".equals(action) ? "Undelivered Mail Returned to Sender"
                                     : "delayed".equals(action) ? "Delayed Mail (still being retried)" : "Successful Mail Delivery Report"));
      dsn.addDataLine("Date: " + date);
      dsn.addDataLine("Auto-Submitted: auto-replied");
      dsn.addDataLine("MIME-Version: 1.0");
      dsn.addDataLine("Content-Type: multipart/report; report-type=delivery-status; boundary=\"" + boundary + "\"");
      dsn.addDataLine("");
      dsn.addDataLine("--" + boundary);
      dsn.addDataLine("Content-Type: text/plain; charset=us-ascii");
      dsn.addDataLine("");
      dsn.addDataLine("This is the mail system at host " + mta + ".");
      dsn.addDataLine("");
      if ("failed".equals(action)) dsn.addDataLine("Your message" + (msgId == null ? "" : " " + msgId) + " could not be delivered to the following recipients:");
      else if ("delayed".equals(action)) dsn.addDataLine("Your message" + (msgId == null ? "" : " " + msgId) + " could not be delivered yet to the following recipients; delivery is still being tried:");
      else dsn.addDataLine("Your message" + (msgId == null ? "" : " " + msgId) + " was delivered to the following recipients:");
      dsn.addDataLine("");
      // The human-readable part lists each recipient with the remote diagnostic, when one is
      // known.
      for (int i = 0; i < rcpt.size(); i++)
        dsn.addDataLine("<" + rcpt.get(i) + ">" + (diagnostic == null ? "" : ": " + diagnostic));
      dsn.addDataLine("");
      dsn.addDataLine("--" + boundary);
      dsn.addDataLine("Content-Type: message/delivery-status");
      dsn.addDataLine("");
      dsn.addDataLine("Reporting-MTA: dns; " + mta);
      String envid = getOption(mailOption, "ENVID");
      if (envid != null) dsn.addDataLine("Original-Envelope-Id: " + envid);
      dsn.addDataLine("Arrival-Date: " + date);
      // Each recipient gets its own block of per-recipient fields, separated by a blank line.
      for (int i = 0; i < rcpt.size(); i++)
      {
        dsn.addDataLine("");
        dsn.addDataLine("Final-Recipient: rfc822; " + rcpt.get(i));
        dsn.addDataLine("Action: " + action);
        dsn.addDataLine("Status: " + status);
        if (remoteMta != null) dsn.addDataLine("Remote-MTA: dns; " + remoteMta);
        if (diagnostic != null) dsn.addDataLine("Diagnostic-Code: " + diagnostic);
      }
      dsn.addDataLine("");
      dsn.addDataLine("--" + boundary);
      // With RET=HDRS, only the header section is embedded: the copy loop below stops at the first
      // empty line.
      boolean headersOnly = "HDRS".equals(getOption(mailOption, "RET"));
      dsn.addDataLine("Content-Type: " + (headersOnly ? "text/rfc822-headers" : "message/rfc822"));
      dsn.addDataLine("");
      BufferedReader reader = new BufferedReader(new FileReader(rfc822file));
      try
      {
        String line;
        while ((line = reader.readLine()) != null && !(headersOnly && line.length() == 0))
          dsn.addDataLine(line);
      }
      finally
      {
        reader.close();
      }
      dsn.addDataLine("");
      dsn.addDataLine("--" + boundary + "--");
      try
      {
        // save queues the notification; resetData runs even if save fails, dropping the built
        // lines.
        dsn.save();
      }
      finally
      {
        dsn.resetData();
      }
      swlog.info("delivery status notification (" + action + ") sent to " + to + " for " + rcpt);
    }
    catch (Exception e)
    {
      // Failures are only logged, so sendDsnMessage still goes on with the remaining groups.
      log.error("sending delivery status notification to " + to, e);
    }
  }
}
