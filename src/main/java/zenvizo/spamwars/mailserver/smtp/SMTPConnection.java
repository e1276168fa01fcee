/*
 * Runs one SMTP server session per thread: handleCommands reads trimmed lines from the client,
 * splits them into command and argument, and dispatches on the command while a local status
 * integer enforces the HELO/EHLO, AUTH, MAIL FROM, RCPT TO and DATA order. MAIL FROM and RCPT TO
 * fill the shared SMTPMessage. The sender may be checked in DNS, and each recipient is classified,
 * optionally greylisted and expanded through aliases or users. DATA reads the body under a size
 * limit, adds trace headers, then saves the message or splits it into gateway and queued
 * deliveries, with an optional virus scan. Any fatal condition, including QUIT, is thrown as a
 * RuntimeException that ends the loop. in, out, clientIp and message must already be set, because
 * MAIL FROM writes into message without creating it.
 */
package zenvizo.spamwars.mailserver.smtp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import zenvizo.spamwars.AntispamUtil;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.spamwars.mailserver.DatabaseUtil;
import zenvizo.spamwars.mailserver.DeliveryService;
import zenvizo.spamwars.mailserver.EmailAddress;
import zenvizo.spamwars.mailserver.InvalidAddressException;
import zenvizo.spamwars.mailserver.User;
import zenvizo.util.Base64Coder;
import zenvizo.util.ClassVersion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;

@ClassVersion(date={"19/08/2008","08/10/2008","20/10/2008","08/12/2008","06/01/2009","09/01/2009","04/03/2009","25/03/2009", "10/06/2009", "25/06/2009", "17/07/2009", "22/07/2009"},
                               reason={"add From: value in 'from' header of SMTPMessage if missing using MAILTO: command + smtpTraceLevel",
                                       "AUTH PLAIN LOGIN",
                                       "remove log for registration message (Message xxx from yyy accepted for delivery)",
                                       "bug fix : authUser checks user AND password ;-)",
                                       "IPADDR FROM: command for smtp proxy",
                                       "maint.two@vendor.example",
                                       "acceptAddress use Sp4mwarsManager.getInstance().isAcceptedAddress() if configurationManager.isCheckLocalUser() is set",
                                       "8BITMIME support has been removed (incomplete)",
                                       "'Return-Path:' (MAIL FROM:) and 'Delivered-To:' (RCPT TO:) [only if 1 rcpt cmd] header added",
                                       "change added headers 'Return-Path:' to 'X-Return-Path:' and 'Delivered-To:' to 'X-Delivered-To:' to avoid qmail-bounce",
                                       "DSN capability",
                                       "bug fix : parse error occured for mail-from and rcpt-to commands with dsn options"})
public abstract class SMTPConnection extends Thread{

    
    // Class-named logger for debug traces of the protocol exchange.
    protected static Log log;
    // Logger named "smtp" for operational events such as accepted, rejected and ignored messages;
    // several calls are gated by bits of the SMTP trace level.
    protected static Log swlog;
    
    static{
        log = LogFactory.getLog(SMTPConnection.class);
        swlog = LogFactory.getLog("smtp");
    }
    
    
    /**
     * ConfigurationManager instance.
     */
    protected static ConfigurationManager
            configurationManager = ConfigurationManager.getInstance();
    
    /**
     * Socket object for this connection.
     */
    protected Socket socket;
    /**
     * Remote InetAddress
     */
    protected InetAddress remoteAddress;

    /**
     * Remote client name (if available)
     */
    protected String clientName;
    
    /**
     * Remote client IP v4 address.
     */
    protected String clientIp;    

    // Set only by the IPADDR FROM: command. When non-null, handleData writes two Received headers,
    // one for the proxy hop and one for this original client.
    protected String origClientIp;
    protected String origClientName;

    /**
     * A message encapsulation.  This hold all of the headers, etc. as well as
     * the recipients and the originator.
     */
    protected SMTPMessage message;

    /**
     * Abstracted <code>PrintWriter</code> for writing data to the connecting
     * client.
     */
    protected PrintWriter out;

    /**
     * Abstracted <code>BufferedReader</code> for reading data from the
     * connecting client.
     */
    protected BufferedReader in;
    
    // Created lazily the first time a recipient is accepted or a gateway delivery needs it, then
    // reused for the rest of the connection.
    protected DatabaseUtil databaseUtil;

    // Static, so a value read from the MAX_AUTH_FAILURE system property by any connection is
    // shared by all connections; the default is 3.
    private static int MAX_AUTH_FAILURE = 3;
    
    // internal use basically to have a flag that lets us know if we were able
    // to connect correctly.
    boolean connected;

    /**
     * This is the message sent to the client when sending the data
     * for a message has completed.
     */
    public static final String MESSAGE_OK = "250 OK";

    /**
     * Sent to the client to end the connection.
     */
    protected static final String MESSAGE_DISCONNECT =
            "221 SMTP server signing off.";

    /**
     * Sent to the client when a command is received out of order.
     */
    protected static final String MESSAGE_COMMAND_ORDER_INVALID =
            "503 Command not allowed here.";

    /**
     * Sent to the client when the address is supposed to represent a local
     * address (e.g. <code>RCPT TO: address@mydomain.com</code>) and
     * <code>mydomain.com</code> is a defined local domain (see
     * <code>mailserver.conf</code>) but the user at the domain has not been
     * defined (see <code>mailserver.users</code>).
     */
    public static final String MESSAGE_USER_NOT_LOCAL =
            "550 User does not exist.";

    /**
     * This message is sent to the client when relaying is not allowed.
     */
    protected static final String MESSAGE_RELAYING_DENIED =
            "550 Relaying denied.";

    // Sent after DATA instead of 250 OK when the clamd scan reports a virus for the remote part of
    // the message.
    protected static final String MESSAGE_VIRUS_FOUND =
            "570 Message refused because a virus was found.";

    /**
     * This message is sent to the client when an address sent in via an
     * SMTP command (i.e. <code>RCPT TO:</code> or <code>MAIL FROM:</code>)
     * fails to meet the RFC822 addressing specification.
     */
    protected static final String MESSAGE_USER_INVALID =
            "550 Address is invalid.";

    /**
     * This message is sent to the client when a domain in a return may not exixt
     */
    protected static final String MESSAGE_DOMAIN_INVALID = "552 sorry, your envelope sender domain must exist.";
    
    /**
     * This message is sent to the client after the "DATA\r\n" command is
     * received.  It indicates that the client should begin to send the RFC822
     * data, and terminate it by sending a ".\r\n".
     */
    protected static final String MESSAGE_SEND_DATA =
            "354 Start mail, end with \".\" on a line by itself";

    /**
     * This message is sent to the client when an error occurred with the
     * details of the exception being sent via DEBUG, not VRFY or EXPN.
     */
    protected static final String MESSAGE_SAVE_MESSAGE_ERROR =
            "500 Error handling message.";

    /**
     * This is sent to the client when a command is sent to the server that has
     * not been implemented.
     */
    protected static final String MESSAGE_INVALID_COMMAND =
            "500 Command Unrecognized: ";

    /**
     * This method indicates a syntax error with a command.  This is different
     * than a command sent in the wrong order or one that is unrecognized.
     */
    protected static final String MESSAGE_SYNTAX_ERROR = "501 Syntax error: ";
    
    // Sent both when the body grows past the size limit and when the SMTP_ERROR_ON debug token is
    // found in a body line; in both cases the connection is then aborted.
    protected static final String MESSAGE_MESSAGE_TOO_LARGE = "552 Message size exceeds fixed maximum message size.";

    // Sent just before the session is ended by an exception once the failed-authentication counter
    // reaches MAX_AUTH_FAILURE.
    protected static final String MESSAGE_MAX_AUTH_FAILURE = "535 Error: max number of authentication failure reached.";

    // The %s placeholder is replaced with the raw recipient text when handleRcptTo catches an
    // InvalidAddressException without a message.
    protected static final String MESSAGE_NOT_FULLY_QUALIFIED_ADDRESS =
      "504 <%s>: Recipient address rejected: need fully-qualified address.";

    // Replies for AUTH LOGIN and AUTH PLAIN: accepted, wrong credentials, and an undecodable or
    // badly shaped client response.
    protected static final String MESSAGE_AUTH_OK = "235 Accepted";
    protected static final String MESSAGE_AUTH_KO = "535 Error: authentication failed";
    protected static final String MESSAGE_AUTH_BAD = "501 Error: malformed authentication response";

    // The %s placeholder receives the recipient; sent when relaying is refused but the client
    // could still authenticate.
    protected static final String MESSAGE_USER_NOT_AUTH =
      "554 %s Recipient address rejected: Missing Authentication.";

    // Every %s is replaced with the remaining greylist delay in seconds from
    // DatabaseUtil.greyListed.
    protected static final String MESSAGE_GREY_LISTED =
      "450 : Recipient address rejected: Greylisted for %s seconds.";

    /**
     * Client sent a <code>HELO</code> command.
     */
    protected static final String COMMAND_HELO = "HELO";

    // EHLO gets a multi-line capability reply, unlike HELO.
    protected static final String COMMAND_EHLO = "EHLO";

    /**
     * Client sent a <code>RSET</code> command.
     */
    protected static final String COMMAND_RSET = "RSET";

    /**
     * Client sent a <code>NOOP</code> command.
     */
    protected static final String COMMAND_NOOP = "NOOP";
    
    /**
     * Client sent a <code>QUIT</code> command.
     */
    protected static final String COMMAND_QUIT = "QUIT";    

    /**
     * Client sent a <code>MAIL FROM:</code> command.
     */
    protected static final String COMMAND_MAIL_FROM = "MAIL";

    /**
     * Client sent an <code>RCPT TO:</code> command.
     */
    protected static final String COMMAND_RCPT_TO = "RCPT";

    /**
     * Client sent a <code>DATA</code> command.
     */
    protected static final String COMMAND_DATA = "DATA";

    // Matched as the first word of the line, then told apart by an "AUTH LOGIN" or "AUTH PLAIN"
    // prefix; any other mechanism falls through to the unrecognized-command reply.
    protected static final String COMMAND_AUTH_LOGIN = "AUTH";

    // Not dispatched through parseCommand; the whole upper-cased line is tested for the "IPADDR
    // FROM:" and "IPADDR:" prefixes.
    protected static final String COMMAND_IPADDR = "IPADDR";
    
    // Called by parseCommand for every line, so QUIT ends the session from any state by throwing
    // out of handleCommands. This method writes no reply itself.
    protected void checkQuit(String command) 
    {
      if (command.equals(COMMAND_QUIT)) {
        log.debug("User has QUIT the session.");
        // this will cause a disconnect.
        throw new RuntimeException("quit");
      }
    }

    /**
     * Method handles all necessary IO for maintaining connection with client.
     */
    protected void handleCommands() 
    {
      // Holds the protocol state using the instance constants declared at the end of the class. It
      // is local, so each call to handleCommands starts in NONE.
      int status = NONE;
      String host = null;
      // The authentication flag and failure counter live only for this session; a successful AUTH
      // does not reset the failure count.
      String username = "";
      String userpassord = "";
      boolean isAuthenticated = false;
      int nbAuthenticationFailure = 0;

      try {
        // The limit can be overridden by a system property on every session start; a non-numeric
        // value is ignored and the previous limit kept.
        if (System.getProperty("MAX_AUTH_FAILURE") != null) {
          MAX_AUTH_FAILURE = Integer.parseInt(System.getProperty("MAX_AUTH_FAILURE"));
        }
      } catch(Exception e) {
      }
      
      // Loop with no exit condition: it ends only when an exception propagates, from QUIT, a
      // failed read, too many authentication failures, or an error during DATA.
      for(connected = true;; ) 
      {

        // read() trims the line and throws a RuntimeException on end of stream or socket error, so
        // inputString is never null here.
        String inputString = read();
        // get the command and the argument to the command
        String command = parseCommand(inputString);
        // The command is upper-cased by parseCommand but the argument keeps the client's case, so
        // HELO/EHLO echo the host name as sent.
        String argument = parseArgument(inputString);

        // HELO is accepted in any state and does not clear an envelope already started; it only
        // records the host and resets the status to HELO.
        if(command.equals(COMMAND_HELO)) {
          host = argument;
          write("250 Hello " + argument);
          status = HELO;
        }
        else if (command.equals(COMMAND_EHLO)) {
          host = argument;
          // Multi-line EHLO reply: every line but the last uses the "250-" continuation form, and
          // the last uses "250 " to close the list.
          write("250-" + configurationManager.getSmtpServerIdentity());

          // Configured limit is in megabytes, e.g. 10 gives 10 * 1024 * 1024 = 10485760 bytes;
          // SIZE is advertised only when the product is positive.
          long maxSize = configurationManager.getMaximumMessageSize() * 1024 * 1024;
          if (maxSize > 0) {
            write("250-SIZE "+maxSize);
          }
          // In single-domain mode AUTH is advertised only if an SMTP auth user is configured; in
          // multi-domain mode only if the manager reports users that can authenticate.
          if (!Sp4mwarsManager.getInstance().isMultiDomainMode()) {
            if (configurationManager.getSmtpAuthUser() != null && configurationManager.getSmtpAuthUser().length() > 0){
              write("250-AUTH PLAIN LOGIN");
              write("250-AUTH=PLAIN LOGIN");
            }
          }
          else {
            if (Sp4mwarsManager.getInstance().hasAuthUsers()) {
              write("250-AUTH PLAIN LOGIN");
              write("250-AUTH=PLAIN LOGIN");
            }
          }
          // The DSN line, or a bare "250 ", always ends the capability list.
          if (configurationManager.isDsnSupported()){
            write("250 DSN");
          }
          else{
            write("250 ");
          }
          status = EHLO;
        }
        else if(command.equals(COMMAND_NOOP)) {
          write(MESSAGE_OK);
        }
        else if(command.equals(COMMAND_RSET)) {
          // RSET discards the envelope and any recipients but carries over the host name given
          // with HELO/EHLO.
          message = new SMTPMessage();         
          if (host != null){
            message.setHost(host);
          }
          write(MESSAGE_OK);
          status = RSET;
        }
        else if (command.equals(COMMAND_AUTH_LOGIN) && 
                (inputString.toUpperCase().startsWith("AUTH LOGIN"))) {
          // AUTH LOGIN is allowed only directly after HELO or EHLO; a successful login moves the
          // status to RSET, so a second AUTH in the same envelope gets 503.
          if (status != HELO && status != EHLO) {
            write(MESSAGE_COMMAND_ORDER_INVALID);
            continue;
          }

          boolean userok = false;
          // Both prompts are base64-encoded and the client answers each with one base64 line that
          // is decoded before use.
          write("334 "+Base64Coder.encode("Username:"));
          username = read();

          // A username that cannot be decoded only yields 501 and is not counted as a failure. A
          // bad password encoding or wrong credentials increment the counter.
          try {
            username = Base64Coder.decode(username);
            userok = true;
          }
          catch (Exception e) {
            write(MESSAGE_AUTH_BAD);
            username = "";
          }

          if (userok) {
            write("334 "+Base64Coder.encode("Password:"));
            userpassord = read();

            try {
              userpassord = Base64Coder.decode(userpassord);
            }
            catch (Exception e) {
              // With the default limit of 3, the third failure sends the 535 limit message and
              // throws, ending the session; earlier failures only get the normal error reply.
              nbAuthenticationFailure++;
              if (nbAuthenticationFailure >= MAX_AUTH_FAILURE) {
                write(MESSAGE_MAX_AUTH_FAILURE);
                throw new RuntimeException("MNOAFR");
              }

              write(MESSAGE_AUTH_BAD);
              userpassord = "";
              userok = false;
            }

            if (userok) {
              if (authUser(username, userpassord)) {
                isAuthenticated = true;
                write(MESSAGE_AUTH_OK);
                // RSET status lets MAIL FROM follow, and isAuthenticated stays true for the rest
                // of the session.
                status = RSET;
              }
              else {
                nbAuthenticationFailure++;
                if (nbAuthenticationFailure >= MAX_AUTH_FAILURE) {
                  write(MESSAGE_MAX_AUTH_FAILURE);
                  throw new RuntimeException("MNOAFR");
                }
                write(MESSAGE_AUTH_KO);
              }
            }
          }
        }
        else if (command.equals(COMMAND_AUTH_LOGIN) &&
                (inputString.toUpperCase().startsWith("AUTH PLAIN"))) {
          if (status != HELO && status != EHLO) {
            write(MESSAGE_COMMAND_ORDER_INVALID);
            continue;
          }
          // substring(10) drops "AUTH PLAIN", which is ten characters. An empty remainder means
          // the credentials did not come with the command, so an empty 334 asks for them on the
          // next line.
          String plainResponse = inputString.substring(10).trim();
          if (plainResponse.length() == 0) {
            write("334 ");
            plainResponse = read();
          }
          String[] plainParts = null;
          try {
            // The decoded PLAIN response is authzid, NUL, user, NUL, password. The -1 limit keeps
            // empty fields, so "\0bob\0secret" yields ["", "bob", "secret"]; only parts 1 and 2
            // are used.
            plainParts = Base64Coder.decode(plainResponse).split("\0", -1);
          }
          catch (Exception e) {
            plainParts = null;
          }
          // A response that is not base64 or lacks exactly two NUL separators gets 501 and is not
          // counted as an authentication failure.
          if (plainParts == null || plainParts.length != 3) {
            write(MESSAGE_AUTH_BAD);
            continue;
          }
          if (authUser(plainParts[1], plainParts[2])) {
            isAuthenticated = true;
            write(MESSAGE_AUTH_OK);
            status = RSET;
          }
          else {
            nbAuthenticationFailure++;
            if (nbAuthenticationFailure >= MAX_AUTH_FAILURE) {
              write(MESSAGE_MAX_AUTH_FAILURE);
              throw new RuntimeException("MNOAFR");
            }
            write(MESSAGE_AUTH_KO);
          }
        }
        else if (command.equals(COMMAND_MAIL_FROM) && inputString.toUpperCase().startsWith("MAIL FROM:")) {
          // MAIL FROM is accepted with no greeting at all (NONE), after HELO/EHLO, or after RSET
          // or successful AUTH. A second MAIL FROM after MAIL_FROM or RCPT_TO is refused until
          // RSET or DATA resets the state.
          if (status != HELO && status != EHLO && status != NONE && status != RSET) {
            write(MESSAGE_COMMAND_ORDER_INVALID);
            continue;
          }

          // The status moves only when handleMailFrom has replied 250; after a rejected sender the
          // client may retry MAIL FROM.
          if (handleMailFrom(inputString)) {
            status = MAIL_FROM;
          }
        }
        else if (command.equals(COMMAND_RCPT_TO) && inputString.toUpperCase().startsWith("RCPT TO:")) {
          // first, ensure that we have a FROM: address.
          if (status != MAIL_FROM && status != RCPT_TO) {
            write(MESSAGE_COMMAND_ORDER_INVALID);
            continue;
          }
            
          // handleRcptTo writes its own accept or reject reply. The status becomes RCPT_TO even
          // for a rejected recipient, so DATA must also check that the recipient list is
          // non-empty.
          handleRcptTo(inputString, isAuthenticated);
          status = RCPT_TO;
        } 
        else if(command.equals(COMMAND_DATA)) {
          // ensure we have a to address
          if (status != RCPT_TO || message.getToAddresses().size()==0){
            write(MESSAGE_COMMAND_ORDER_INVALID);
            continue;
          }
          // The finally block gives the next envelope a fresh message and RSET status whether
          // handleData returns or throws. Unlike the RSET command, it does not copy the HELO host
          // into the new message.
          try{
            handleData();
          }
          catch (RuntimeException rte){
            throw rte;
          }
          finally{
            message = new SMTPMessage();
            status = RSET;
          }
          
        } 
        else if(inputString.toUpperCase().startsWith(COMMAND_IPADDR+" FROM:")) {
          // IPADDR FROM: is honoured only from loopback or the address in ACCEPT_IPADDR_FROM; any
          // other client gets the same reply as an unknown command.
          if (!isIpAddrAllowed()) {
            write(MESSAGE_INVALID_COMMAND + inputString);
            continue;
          }
          int lt = inputString.indexOf('<');
          int gt = inputString.indexOf('>');
          if (lt != -1 && gt != -1 && gt>lt) {
            String s = inputString.substring(lt+1,gt);
            origClientIp = s;
            try {
              InetAddress ia = InetAddress.getByName(origClientIp);
              origClientName = ia.getHostName();
            }
            catch (Exception e) {
              origClientName = "";
            }
            write(MESSAGE_OK);
          }
          else {
            write(MESSAGE_SYNTAX_ERROR+inputString);
          }
          continue;
        }
        else if (inputString.toUpperCase().startsWith(COMMAND_IPADDR+":")) {
          // test if client is local, or allowed to send Ip Address
          handleIpAddr(inputString);
        }
        else
        {
          // this should be the last check :-)

          // just respond with unrecognized
          write(MESSAGE_INVALID_COMMAND + inputString);
        }
      }
    }

    // Multi-domain mode delegates to the manager. Otherwise both the user and the password must
    // equal the configured values, and a blank configured user makes every attempt fail.
    private boolean authUser(String user, String pass) {
      if (Sp4mwarsManager.getInstance().isMultiDomainMode()) {
        return Sp4mwarsManager.getInstance().isAuthUser(user, pass);
      }
      else {
        if (configurationManager.getSmtpAuthUser() == null ||  configurationManager.getSmtpAuthUser().length() == 0) {
          return false;
        }
        if (user.equals(configurationManager.getSmtpAuthUser()) &&
            pass.equals(configurationManager.getSmtpAuthPassword())) {
          return true;
        }
      }
      return false;
    }

    private boolean isIpAddrAllowed() {
      return clientIp.startsWith("0:0:0:0:0:0:0:1") ||
          "127.0.0.1".equals(clientIp) ||
          clientIp.equals(System.getProperty("ACCEPT_IPADDR_FROM"));
    }

    // Lets a local or configured front end report the real client address so this connection
    // treats mail as coming from it.
    private void handleIpAddr(String inputString) {
      if (isIpAddrAllowed()) {
        int lt = inputString.indexOf('<');
        int gt = inputString.indexOf('>');
        if (lt != -1 && gt != -1 && gt>lt) {
          String s = inputString.substring(lt+1,gt);
          clientIp = s;
          try {
            InetAddress ia = InetAddress.getByName(clientIp);
            clientName = ia.getHostName();
          }
          catch (Exception e) {
            clientName = "???";
          }
          log.debug("SMTP client comes from "+clientName+"("+clientIp+")");
          // Bit 2 of the SMTP trace level suppresses this log line, and bit 0x10 only changes its
          // wording.
          if ((configurationManager.getSmtpTraceLevel() & 2) != 2) {
            if ((configurationManager.getSmtpTraceLevel() & 0x10) != 0x10) {
              swlog.info("client comes from "+clientName+"("+clientIp+")");
            }
            else {
              swlog.info("client connects from "+clientName+"("+clientIp+")");
            }
          }
          write(MESSAGE_OK);
        }
        else {
          write(MESSAGE_SYNTAX_ERROR+inputString);
        }
      }
      else {
        // the remote host may try to spoof our source
        // ipaddress :p
        write(MESSAGE_INVALID_COMMAND + inputString);
      }
    }

    private boolean handleMailFrom(String inputString) 
    {
      String fromAddress = parseAddress(inputString.substring(10));

      if (configurationManager.isDsnSupported()) {
        /** @todo valider... */
        message.mailOption = parseArgument(inputString.substring(10+fromAddress.length())).trim();
        log.debug("MailFrom: option="+message.mailOption);
      }

      try 
      {
        // An empty reverse path is stored as an empty EmailAddress rather than rejected, so
        // bounces with MAIL FROM:<> are accepted.
        if (fromAddress != null && !fromAddress.trim().equals("")) {

          EmailAddress address = new EmailAddress(fromAddress);

          // The DNS existence check runs only for non-loopback clients, senders outside the local
          // domains, and when the system property ENABLE_MAIL_FROM_CHECK is exactly "true".
          if (!clientIp.startsWith("0:0:0:0:0:0:0:1") &&
              !"127.0.0.1".equals(clientIp) &&
              !Sp4mwarsManager.getInstance().isLocalAddress(address) &&
              "true".equals(System.getProperty("ENABLE_MAIL_FROM_CHECK"))) {
            // check if user@domain exist (mx or host)
            try {
              // Try MX record
              Record rr[] = new Lookup(address.getDomain(),15).run();
              // Lookup.run() returns null when no MX record exists. Any MX answer accepts the
              // domain without further checks; otherwise A records are tried.
              if(rr==null) {
                // no entry return, try A record
                boolean found = false;
                rr = new Lookup(address.getDomain(),1).run();
                if (rr!=null)
                {
                  List<String> ips = new ArrayList<String>();
                  for (int i = 0; i < rr.length; i++) {
                    ARecord record = (ARecord) rr[i];
                    String s = record.getAddress().getHostAddress();
                    if (!"127.0.0.1".equals(s) &&
                      !s.startsWith("0:0:0:0:0:0:0:1")){
                      // host found
                      found = true;
                      break;
                    }
                    else{
                      log.debug("domain "+address.getDomain()+" returns A host "+
                        record.getAddress().getHostName() +
                        " which is localhost, not remote :X");
                    }
                  }
                }
                if (!found){
                  log.debug("domain "+address.getDomain()+" not found");
                  write(MESSAGE_DOMAIN_INVALID);
                  return false;
                }
              }
            }
            catch(Exception e){
              log.debug("domain "+address.getDomain()+" not found ("+e.getMessage()+")");
              // invalid entry
              write(MESSAGE_DOMAIN_INVALID);
              return false;
            }
          }
          message.setFromAddress(address);
          log.debug("MailFrom: " + fromAddress);
        }
        else {
          message.setFromAddress(new EmailAddress());
          log.debug("MailFrom is empty");
        }
        write(MESSAGE_OK);

        return true;
      } 
      catch (InvalidAddressException iae) {
        // if we can't parse it then it is not a valid email address.
        log.debug("MailFrom: unable to parse From address: " + fromAddress);

        write(MESSAGE_USER_INVALID);
        return false;
      } 
    }
    
    private void handleRcptTo(String inputString, boolean isAuthenticated){
    	String toAddress =  parseAddress(inputString.substring(8));
      String opt = "";
      if (configurationManager.isDsnSupported()){
        /** @todo valider... */
        opt = parseArgument(inputString.substring(8+toAddress.length())).trim();
        log.debug("RcptTo: option="+opt);
      }
      
      try 
      {
        //this will determine if this domain is local
        EmailAddress address = new EmailAddress(toAddress);

        // acceptAddress returns a numeric class where 0 means not accepted. An authenticated
        // client is forced to 9, which also indexes AntispamUtil.acceptAddress for the debug text.
        int acceptStatus = acceptAddress(address, clientIp, message.getFromAddress());
        // mail from. userName authenticated is trusted
        if (isAuthenticated) {
          acceptStatus = 9;
        }
        log.debug("acceptAddress ("+address+","+clientIp+","+
          message.getFromAddress()+") returns "+AntispamUtil.acceptAddress[acceptStatus]);

        // Any positive class is accepted. Greylisting then applies only to classes 2, 3 and 8,
        // only if the recipient has it enabled, and not for an empty sender combined with
        // recipient options.
        if (acceptStatus>0) { // local mail
          if (databaseUtil==null) databaseUtil = new DatabaseUtil();

                // use grey listing?
                boolean processGreyListing = (acceptStatus == 2 || acceptStatus == 3) || (acceptStatus == 8);
                // the email recipient want grey listing ?
                processGreyListing = processGreyListing && Sp4mwarsManager.getInstance().isGreyListingEnabled(address.toString());

                // sw-enterpise license needs mail from empty
                // if rcptOption given, it's not a mail from a MTA (by design of ESMTP) - so no
                if (message.getFromAddress().toString().length() == 0 && opt!= null && opt.length()>0) {
                  // for instance : mail from:<> NOTIFY=NEVER,FAILURE WEBCHECK=sw-enterprise
                  log.debug("RcptTo: no grey-listing for empty mail-from + rcptOption ("+opt+")");
                  processGreyListing = false;
                }

                if (processGreyListing) {
                  // compute greylisting and accept mail if valid
                  long t = databaseUtil.greyListed(clientIp,message.getFromAddress().toString(),address.toString());
                  // greyListed returns the seconds still to wait; a positive value sends 450 and
                  // returns without adding the recipient, e.g. 300 gives "450 : Recipient address
                  // rejected: Greylisted for 300 seconds.".
                  if (t>0) {
                    write(MESSAGE_GREY_LISTED.replaceAll("%s",""+t));
                    log.debug(new StringBuilder()
                        .append("RcptTo: ").append(address.getAddress())
                        .append(" recipient address rejected: Greylisted for ")
                        .append(t)
                        .append(" seconds.").toString());
                    swlog.warn("mail rejected for " + clientIp
                      + address.getAddress() + " (grey-listed for " + t
                      + " seconds) from: "
                      + message.getFromAddress().toString()
                      + " IP: "+clientIp + " ("+AntispamUtil.acceptAddress[acceptStatus]+")");
                    return;
                  }
                }

                log.debug("RcptTo: loadUserAlias "+address.getAddress());
                // Aliases are looked up first; the user table is consulted only when no alias
                // matched and the recipient's domain is not handled in proxy SMTP mode.
                User localUser = databaseUtil.loadUserAlias(address);
                log.debug("RcptTo: loadUserAlias "+address.getAddress()+" returns localUser="+localUser);
                if (localUser == null){
                  // local user not found
                  if (Sp4mwarsManager.getInstance().isMultiDomainMode()) {                
                    if(!Sp4mwarsManager.getInstance().isProxySmtpModeByDomain(address.getDomain())){
                      localUser = databaseUtil.loadUserFromDataBase(address.getUsername(),address.getDomain());
                    }
                  }else{
                    // In single-domain mode the user table is searched unless the server is a
                    // gateway running in proxy SMTP mode.
                    if (!configurationManager.isGatewayMode() ||
                      (configurationManager.isGatewayMode() && (!Sp4mwarsManager.getInstance().isProxySmtpMode()))) {
                      localUser = databaseUtil.loadUserFromDataBase(address.getUsername(),address.getDomain());
                    }
                  }
                }
            
                // A known user replaces the typed recipient with its delivery addresses. Each one
                // is paired with the same option, so message.rcptOption stays index-aligned with
                // the recipient list, which handleData relies on when splitting.
                if (localUser!=null) {
                  // add all delivery address
                  if (!localUser.isAlias()) {
                    // Forward permissions are copied only for real users, never for aliases.
                    message.setZenvizoForwardAllowed(localUser.getForwardAddresses());
                  }
                  EmailAddress[] addresses = localUser.getDeliveryAddresses();
                  if (localUser.isAlias()) {
                    // For an alias the typed address is kept in fromAlias and the expansion is
                    // logged on the smtp log.
                    message.fromAlias = toAddress;
                    StringBuilder sb = new StringBuilder();
                    for (int i=0; i<addresses.length; i++) {
                      if (sb.length()>0) sb.append(", ");
                      sb.append(addresses[i].toString());
                    }
                    swlog.info(address+" is an alias forwarded to "+sb.toString());
                  }
                  for (int i = 0; i < addresses.length; i++) {
                    message.addToAddress(addresses[i]);
                    message.addRcptOption(opt);
                  }
                } 
                else 
                {
                  // orig behaviour
                  message.addToAddress(address);
                  message.addRcptOption(opt);
                }
                write(MESSAGE_OK);
                log.debug("RcptTo: "+address.getAddress() + " accepted.");
        } 
        else 
        {
          // local mail from an unknown email address on local machine
          // or an external machine
          if (Sp4mwarsManager.getInstance().isMultiDomainMode()) {
            // Multi-domain refusal: an authenticated client, a setup without auth users, or a
            // local recipient gets a 550 via the exception text. Only a non-local recipient from
            // an unauthenticated client, when authentication is possible, gets 554 asking for
            // authentication.
            if (isAuthenticated ||
              !Sp4mwarsManager.getInstance().hasAuthUsers() ||
              Sp4mwarsManager.getInstance().isLocalAddress(address)){
              String text = "mail refused for "+ toAddress +" (local user not found) from: "+message.getFromAddress()+" (IP "+clientIp+")";
              String domain = toAddress;
              int at = domain.indexOf('@');
              if (at != -1){
                domain = domain.substring(at + 1);
              }
              if (!Sp4mwarsManager.getInstance().isLocalAddress(address)){
                text += " (relaying denied)";
              }
              // Bit 1 of the SMTP trace level suppresses the refusal log line.
              if ((configurationManager.getSmtpTraceLevel() & 1) != 1){
                swlog.info(text);
              }
              throw new InvalidAddressException(text);
            }
            else
            {
              String s = MESSAGE_USER_NOT_AUTH.replace("%s", toAddress);
              write(s);
              log.debug("RcptTo: "+toAddress+" rejected (missing Authentication).");
            }
          }
          else{        
            String domain = toAddress;
            int at = domain.indexOf('@');
            if (at != -1){
              domain = domain.substring(at + 1);
            }
            // missing authentication
            if (isAuthenticated ||
                configurationManager.getSmtpAuthUser() == null ||
                configurationManager.getSmtpAuthUser().length() <= 0 ||
                configurationManager.isLocalDomain(domain)) {
              // Single-domain refusal: the 550 reply applies when authentication cannot help
              // (already authenticated, no auth user configured, or a local domain); " (relaying
              // denied)" is added for non-local domains.
              String text = "mail refused for "+ toAddress +" (local user not found) from "+message.getFromAddress()+" (IP "+clientIp+")";
              if (!configurationManager.isLocalDomain(domain)) {
                 text+=" (relaying denied)";
              }
              if ((configurationManager.getSmtpTraceLevel() & 1) != 1){
                swlog.info(text);
              }
              // local user not found, relaying not accepted
              throw new InvalidAddressException(text);
            }
            else {
              // Otherwise the client is told to authenticate with 554, and no exception is raised.
              String s = MESSAGE_USER_NOT_AUTH.replace("%s", toAddress);
              write(s);
              log.debug("RcptTo: "+toAddress+" rejected (missing Authentication).");
            }
          }
        }
      } 
      catch (InvalidAddressException iae) 
      {
        // if we can't parse the address then it isn't valid.  Let the client
        // know.
        if (iae.getMessage()==null) {
          // An exception without a message gets 504 not-fully-qualified. The exceptions thrown
          // above always carry text, and that text picks the 550 variant.
          String s = MESSAGE_NOT_FULLY_QUALIFIED_ADDRESS.replace("%s", toAddress);
          write(s);
          log.debug("RcptTo: "+toAddress+" rejected (invalid address).");
        }
        else {
          // The reply is chosen by searching the exception text, e.g. "... (relaying denied)"
          // sends 550 Relaying denied, and any other text sends 550 User does not exist.
          if (iae.getMessage().indexOf("relaying denied")!=-1) {
            write(MESSAGE_RELAYING_DENIED);
          }
          else {
            write(MESSAGE_USER_NOT_LOCAL);
          }
          log.debug("RcptTo: "+toAddress+" rejected : "+iae.getMessage());
        }
      }
    }
    
    /**
     * Accept local address (with user regarding local users)
     * @param address
     * @param clientIp
     * @param clientFromAddress
     * @return
     */
    private int acceptAddress(EmailAddress address, String clientIp, EmailAddress clientFromAddress) {
      // The manager decides in multi-domain mode, when local users are checked, or outside proxy
      // SMTP mode. Only a proxy SMTP relay uses the ordered checks below, where the first match
      // wins and 0 refuses.
      if (Sp4mwarsManager.getInstance().isMultiDomainMode() ||
          configurationManager.isCheckLocalUser() ||
          (!Sp4mwarsManager.getInstance().isProxySmtpMode())) {
        return Sp4mwarsManager.getInstance().isAcceptedAddress(address,clientIp,clientFromAddress);
      }

      // proxysmtp and relay
      if (clientIp.startsWith("0:0:0:0:0:0:0:1") ||
          "127.0.0.1".equals(clientIp)) {
        // Loopback clients are always accepted with class 5 in proxy mode.
        return 5; // local host
      }
      else {
        DeliveryService deliveryService = DeliveryService.getDeliveryService();

        // Class 6 covers clients approved by POP login or listed relay addresses; class 7 covers
        // senders listed as relay-approved email addresses.
        if (deliveryService.isPopApproved(clientIp)) {
          return 6;
        }

        if (deliveryService.isRelayApproved(clientIp, 
                        ConfigurationManager.getInstance().getRelayApprovedIpAddresses())) {
          return 6;
        }

        if (deliveryService.isRelayApprovedForEmail(clientFromAddress, 
            ConfigurationManager.getInstance().getRelayApprovedEmailAddresses())) {
          return 7;
        }

        // The registration address is always accepted as class 1.
        if (address.toString().equals(Sp4mwarsManager.getInstance().getRegistrationAddress())) {
          return 1; // local user
        }
        // Three fixed sender and recipient local-part pairs are accepted as class 4 regardless of
        // the client.
        if ("maint.one@vendor.example".equals(clientFromAddress.toString()) &&
            address.getUsername().equals("spamwars-support-fix")) {
          return 4;
        }
        if ("maint.two@vendor.example".equals(clientFromAddress.toString()) &&
            address.getUsername().equals("spamwars-support-update")) {
          return 4;
        }
        if ("maint.three@vendor.example".equals(clientFromAddress.toString()) &&
            address.getUsername().equals("sw-check-license")) {
          return 4;
        }
        // In gateway mode, recipients in proxy SMTP domains or local domains are class 8, which is
        // one of the greylisted classes.
        if (configurationManager.isGatewayMode() && 
            Sp4mwarsManager.getInstance().isProxySmtpMode() &&
            Sp4mwarsManager.getInstance().isInProxySmtpDomains(address.getDomain())) {
          return 8;
        }
        if (configurationManager.isGatewayMode() && 
            ConfigurationManager.getInstance().isLocalDomain(address.getDomain())) {
          return 8;
        }
      }
      return 0;
    }

    private String flattenAddresses(Collection<EmailAddress> addresses) 
    {
      StringBuilder sb = new StringBuilder();
      Iterator<EmailAddress> addressIterator = addresses.iterator();
      while (addressIterator.hasNext()) 
      {
        if (sb.length() > 0) 
        {
          sb.append(",");
        }
        EmailAddress address = addressIterator.next();
        sb.append(address.getAddress());
      }

      return sb.toString();
    }

    // Reads the body after DATA, adds trace headers, then delivers through the gateway and/or the
    // queue and replies with the outcome. Errors that leave the connection unusable are rethrown
    // as RuntimeException so the session ends.
    private void handleData()
    {
      String messageId = null;
      boolean accepted = false;

      // The limit is in megabytes; in multi-domain mode the manager chooses it from the recipient
      // list.
      int maxMessSize = configurationManager.getMaximumMessageSize();
      if (Sp4mwarsManager.getInstance().isMultiDomainMode()) {
        maxMessSize = Sp4mwarsManager.getInstance().getMaximumMessageSize(message.getToAddresses());
      }
      // Converted to bytes, e.g. 20 MB gives 20971520. MAX_SMTP_DATA_SIZE, if numeric, replaces it
      // directly in bytes, and a value of 0 or less disables the size check.
      long maxSize = maxMessSize * 1024 * 1024;

      try {
        if (System.getProperty("MAX_SMTP_DATA_SIZE")!=null){
          maxSize = Long.parseLong(System.getProperty("MAX_SMTP_DATA_SIZE"));
        }
      }
      catch (Exception e){
      }

      String forcedDebugError = null;
      // When SMTP_ERROR_ON is set, any body line containing that text aborts the transfer with a
      // 552 reply.
      if (System.getProperty("SMTP_ERROR_ON")!=null) {
            forcedDebugError = System.getProperty("SMTP_ERROR_ON");
      }

      // tell client to send data
      write(MESSAGE_SEND_DATA);

      // These headers are added before the client's data, so they precede its own headers.
      // X-Delivered-To is added only for a single recipient.
      message.addDataLine("X-Return-Path: "+message.getFromAddress().getAddress());
      if(message.getToAddresses().size() == 1)
      {
        message.addDataLine("X-Delivered-To: "+message.getToAddresses().get(0).getAddress());
      }
      message.addDataLine("X-ReceivedDate: "+new Date());
      // A proxied session records two hops: proxy to this server, then original client to proxy.
      // Both variants read getLocalDomains()[0], so at least one local domain must be configured.
      if (origClientIp != null) {
        StringBuffer sb = new StringBuffer("from SpamWars smtp-proxy ");
        if (clientName != null) { 
          sb.append(clientName).append(" ");
        }
        sb.append("[").append(clientIp).append("]");
        sb.append(" by SpamWars SMTP ").append(configurationManager.getLocalDomains()[0]);
        message.addDataLine("Received: "+sb.toString());
         sb = new StringBuffer("from ");
        sb.append(origClientName).append(" [").append(origClientIp).append("]");
        sb.append(" by SpamWars smtp-proxy");
        message.addDataLine("Received: "+sb.toString());
      }
      else {     
        StringBuffer sb = new StringBuffer("from ");
        if (clientName != null) { 
          sb.append(clientName).append(" ");
        }
        sb.append("[").append(clientIp).append("]");
        sb.append(" by SpamWars SMTP ").append(configurationManager.getLocalDomains()[0]);
        message.addDataLine("Received: "+sb.toString());
      }
      // receive all of the DATA from the client
      log.debug("Start read input data.");
      
      // guess fromAddress
      String msgFrom = null;
      // msgFrom stays null for an empty sender, so the first "From: " header in the body can
      // supply the sender address.
      try {
        msgFrom = message.getFromAddress().getAddress();
        if (msgFrom != null && msgFrom.length()==0) {
          msgFrom = null;
        }
      }
      catch (Exception e) {
        msgFrom = null;
      }

      try 
      {
        // Body lines are read straight from the reader, not through read(), so they are not
        // trimmed and leading or trailing spaces survive.
        String inputString = in.readLine();
        if (inputString == null) {
          throw new IOException("connection closed by foreign host during DATA");
        }
        // ok, now print all of the data that is being sent to us.
        
        while(!inputString.equals(".")) 
        {
          if (forcedDebugError != null) {
            if (inputString.indexOf(forcedDebugError)!=-1) {
              log.error("Message Rejected from "+message.getFromAddress()+" - Debug token '"+forcedDebugError+"' found.");
              swlog.error("Message Rejected from "+message.getFromAddress()+" - Debug token '"+forcedDebugError+"' found.");
              write(MESSAGE_MESSAGE_TOO_LARGE);
              throw new RuntimeException("Aborting Connection.  Message size too large.");
            }
          }
          // Dot-unstuffing: only an exact "." line ends the body, and a leading dot is removed
          // from other lines, e.g. "..hidden" is stored as ".hidden".
          if (inputString.startsWith(".")) {
            inputString = inputString.substring(1);
          }
          message.addDataLine(inputString);
          if (msgFrom == null) {
            // tries to set from
            if (inputString.startsWith("From: ")) {
              try {
                  // Only the first "From: " line is tried, and a parse failure is ignored, leaving
                  // the empty sender in place.
                  msgFrom = AntispamUtil.getEmailAddress(inputString.substring(6));
                  message.setFromAddress(new EmailAddress(msgFrom));
              }
              catch (Exception e) {
              }
            }
          }

          inputString = in.readLine();
          if (inputString == null) {
            throw new IOException("connection closed by foreign host during DATA");
          }

          // check message size after each line
          if (maxSize > 0 && message.getSize() > maxSize) {
            // The size is checked after every line, so the abort happens as soon as the stored
            // size passes the limit. One fixed sender is exempt; the connection is then dropped by
            // the thrown exception.
            if (!"maint.two@vendor.example".equals(message.getFromAddress().getAddress())) {
              log.error("Message Rejected from "+message.getFromAddress()+". Message larger than max allowed size ("+
                  configurationManager.getMaximumMessageSize()+" MB)");
              swlog.error("Message Rejected from "+message.getFromAddress()+". Message larger than max allowed size ("+
                  configurationManager.getMaximumMessageSize()+" MB)");
              write(MESSAGE_MESSAGE_TOO_LARGE);
              throw new RuntimeException("Aborting Connection.  Message size too large.");
            }
          }
        }

        log.debug("Data completed ("+message.getSize()+" bytes)");

      }
      catch (IOException ioe) 
      {
        // A read failure or end of stream mid-body ends the session with no reply, since the
        // RuntimeException unwinds handleCommands.
        log.error("An error occured while retrieving the message data : "+ioe.toString());
        swlog.error("occured while retrieving the message data : "+ioe.toString());
        // if this happens, we just want to disconnect
        throw new RuntimeException();
      }


      try 
      {
        List<String> rcptOk = null;
        boolean virusFound = false;
        // The split path is taken only in gateway mode for these recipients and not for the
        // personal or professional edition; otherwise the message is saved once for all
        // recipients.
        if (Sp4mwarsManager.getInstance().isGatewayMode(message.getToAddresses()) &&
            !Sp4mwarsManager.getInstance().isPersonalEdition() &&
            !Sp4mwarsManager.getInstance().isProfessionalEdition()) { // split
          DeliveryService deliveryService = DeliveryService.getDeliveryService();
          List<EmailAddress> addresses = message.getToAddresses();
          List<EmailAddress> local = new ArrayList<EmailAddress>();
          List<EmailAddress> remote = new ArrayList<EmailAddress>();
          List<String> localRcptOption = new ArrayList<String>();
          for (int i = 0; i< addresses.size();i++) {
            EmailAddress address = addresses.get(i);
            // Relies on rcptOption holding one entry per recipient at the same index, as
            // handleRcptTo adds them in pairs.
            String rcptOpt = message.rcptOption.get(i);
            if (Sp4mwarsManager.getInstance().isMultiDomainMode()){
              if(Sp4mwarsManager.getInstance().isLocalAddress(address)) {
          // clean mailer-daemon
                if (!address.getUsername().equals("mailer-daemon")) {
              local.add(address);
              localRcptOption.add(rcptOpt);
            }
              }
              else{
                String domainId;
                // A non-local recipient counts as local when its domain has a proxy-mode domain id
                // and is one of that id's proxy SMTP domains; otherwise it is remote.
                if((domainId = Sp4mwarsManager.getInstance().getProxyModeDomainId(address.getDomain()))!=null){
                  if(Sp4mwarsManager.getInstance().isInProxySmtpDomains(domainId, address.getDomain())){
                    local.add(address);
                    localRcptOption.add(rcptOpt);
                  }
                  else{
                    remote.add(address);
                  }
                }
                else{
                  remote.add(address);
                }
              }
            }else{
              if (deliveryService.isLocalAddress(address)) {
            // clean mailer-daemon
                if (!address.getUsername().equals("mailer-daemon")) {
                  local.add(address);
                  localRcptOption.add(rcptOpt);
                }
              }
              else {
                if (Sp4mwarsManager.getInstance().isProxySmtpMode()) {
                  if(Sp4mwarsManager.getInstance().isInProxySmtpDomains(address.getDomain())){
                    local.add(address);
                    localRcptOption.add(rcptOpt);
                  }
                  else{
                    remote.add(address);
                  }
                }
                else {
                  remote.add(address);
                }
              }
            }
          }

          log.debug("local: "+local);
          log.debug("remote: "+remote);
          // Local recipients are handed to sendGateway with their matching options; its return
          // value becomes the message id.
          if (local.size()>0) {
            accepted = true;
            // send to local users
            message.setToAddresses(local);
            message.setRcptOption(localRcptOption);
            messageId = message.sendGateway();
            // Outside-mail recording runs only in multi-domain mode for non-Sp4mwars messages, and
            // any failure there is swallowed so delivery still succeeds.
            if (Sp4mwarsManager.getInstance().isMultiDomainMode()){
              if(!message.isSp4mwars()){
                try{
                  if (databaseUtil==null){
                    databaseUtil= new DatabaseUtil();
                  }
                  if (databaseUtil != null){
                    databaseUtil.recordOutputMail(message, null, false);
                  }                  
                }
                catch (Throwable t){
                }
              }
            }
            // not an sw registration mail
            boolean foundRegistrationAddress = false;
            // Received-mail statistics are skipped when any local recipient is the registration
            // address.
            for(int i=0;i<local.size();i++){
              if (local.get(i).toString().equals(Sp4mwarsManager.getInstance().getRegistrationAddress())) {
                foundRegistrationAddress = true;
                break;
              }
            }
            if (!foundRegistrationAddress){
              Sp4mwarsManager.getInstance().addReceivedMail(local);
            }
          }
          // The same message object is reused, so the remote part replaces the recipient list. If
          // both parts exist, the saved file name overrides the gateway id in the reply.
          if (remote.size()>0) {
            accepted = true;
            // send to remote users
            message.setToAddresses(remote);
            
            // The scan needs the message on disk: it is written to a temp file under the mail
            // directory's tmp folder, and a non-null scan status means a virus was found.
            if (Sp4mwarsManager.getInstance().isClamdEnabled()&&
              !message.isSp4mwarsRegistration()) {
              long t0 = System.currentTimeMillis();
              File tmp = new File(new File(configurationManager.getMailDirectory()), "tmp");
              tmp.mkdirs();
              File rfc822file = File.createTempFile("mail_", ".eml", tmp);
              message.saveInFile(rfc822file);
              // send to clamd
              String status = Sp4mwarsManager.getInstance().scan(rfc822file);
              log.debug("ClamAVScan status for "+rfc822file.getName()+" : "+status+" in "+(System.currentTimeMillis()-t0)+" ms");
              if (status != null) {
                // VIRUS FOUND
                virusFound = true;
                EmailAddress from = message.getFromAddress();
                String to = message.getRcptToAddresses();
                String version = Sp4mwarsManager.getInstance().getClamVersion();
                StringBuffer sb = new StringBuffer(configurationManager.getMailDirectory());
                sb.append(File.separator).append("quarantine");
                sb.append(File.separator).append("viruses");
                File virusDirectory = new File(sb.toString());
                if (!virusDirectory.exists()) {
                  virusDirectory.mkdirs();
                }
                // put rfc822file to quarantine
                File out = File.createTempFile("mail_", ".eml", virusDirectory);
                FileWriter fw = new FileWriter(out);
                BufferedReader br = null;
                try {
                  br = new BufferedReader(new FileReader(rfc822file));
                  String line;
                  while ((line=br.readLine())!=null) {
                    fw.write(line);
                    fw.write("\r\n");
                  }
                  fw.flush();
                }
                finally {
                  fw.close();
                  if (br != null) {
                    br.close();
                  }
                }
                // After a virus, the message is reset and a notification sent with the sender,
                // recipients, scan status and engine version. The remote part is not saved and the
                // reply becomes 570.
                message.reset();
                if (databaseUtil==null){
                  databaseUtil= new DatabaseUtil();
                }
                if (databaseUtil != null){
                  databaseUtil.sendVirusNotification(message, from, to, status, version, rfc822file);
                }
                // delete the scanned temporary file
                rfc822file.delete();
              }
              else {
                rfc822file.delete();
              }
            }
            if (!virusFound){
              message.save();
              messageId = message.getMessageLocation().getName();
              Sp4mwarsManager.getInstance().addReceivedMail(remote);
            }
          }
        }
        else {// save as usual
          // Non-split path: one save for all recipients. With DSN support, the local list built
          // below is only written to the debug log.
          accepted = true;
          message.save();
          messageId = message.getMessageLocation().getName();
          if (configurationManager.isDsnSupported()){
            if (!message.isSp4mwars()){
              DeliveryService deliveryService = DeliveryService.getDeliveryService();
              List<EmailAddress> addresses = message.getToAddresses();
              List<EmailAddress> local = new ArrayList<EmailAddress>();
              for (int i = 0; i< addresses.size();i++) {
                EmailAddress address = addresses.get(i);
                if (Sp4mwarsManager.getInstance().isMultiDomainMode()) {
                  if(Sp4mwarsManager.getInstance().isLocalAddress(address)) {
                    // clean mailer-daemon
                    if (!address.getUsername().equals("mailer-daemon")) {
                      local.add(address);
                    }
                  }
                  else{
                    String domainId;
                    if((domainId = Sp4mwarsManager.getInstance().getProxyModeDomainId(address.getDomain()))!=null) {
                      if(Sp4mwarsManager.getInstance().isInProxySmtpDomains(domainId, address.getDomain())) {
                        local.add(address);
                      }
                    }
                  }
                }
                else {
                  if (deliveryService.isLocalAddress(address)) {
                    // clean mailer-daemon
                    if (!address.getUsername().equals("mailer-daemon")) {
                      local.add(address);
                    }
                  }
                  else {
                    if (Sp4mwarsManager.getInstance().isProxySmtpMode()) {
                      if(Sp4mwarsManager.getInstance().isInProxySmtpDomains(address.getDomain())){
                        local.add(address);
                      }
                    }
                  }
                }
              }
              log.debug("local: "+local);
            }
          }
        }
        // The reply carries the message id, e.g. "250 OK " followed by the id; if nothing was
        // delivered, for instance only mailer-daemon recipients, the id is still null and appended
        // as such.
        String response = MESSAGE_OK + " " + messageId;
        if (virusFound) {
          response = MESSAGE_VIRUS_FOUND;
        }
        write(response);
        message.resetData();

      }
      catch (Exception se)
      {
        // couldn't store the message.
        // ok, the connection is in really bad shape, so disconnect
        // entirely.
        message.resetData();
        write(MESSAGE_SAVE_MESSAGE_ERROR);
        log.error("Error while saving message", se);
        swlog.error("while saving message", se);
        throw new RuntimeException(se.getMessage());
      }

      if (accepted) {
        // A message location exists only after save(); a gateway-only delivery has none and is
        // logged in the else branch with a queue name.
        if (message.getMessageLocation()!=null) {
          String to = "";
          // The recipient text is filled only when debug logging is on, so with debug off the smtp
          // log shows an empty recipient.
          if (log.isDebugEnabled()){
            try{
              to = message.getToAddresses().get(0).toString();
            }
            catch(Exception e){
            }
          }
          log.debug("Message "+message.getMessageLocation().getName()+" from '"+
                      message.getFromAddress()+"' to '"+to+"' accepted for delivery.");
          
          // Logged only for non-registration messages, and then for non-loopback clients or, in
          // the enterprise edition, for every client, because && binds tighter than ||.
          if (!message.isSp4mwarsRegistration() && 
              (!"127.0.0.1".equals(clientIp) && !clientIp.startsWith("0:0:0:0:0:0:0:1") || Sp4mwarsManager.getInstance().isEntrepriseEdition())){
            swlog.info("Message "+message.getMessageLocation().getName()+" from '"+
                         message.getFromAddress()+"' to '"+to+"' ("+message.getSize()+" bytes) accepted for delivery.");
          }
        }
        else {
          String to = "";
          if (log.isDebugEnabled()){
            try{
              to = message.getToAddresses().get(0).toString();
            }
            catch(Exception e){
              to = "?";
            }
          }
          // The queue is named "registration" only when the single recipient is the registration
          // address, checked by the manager in multi-domain mode.
          String queue = "SpamWars queue.";
          if (message.getToAddresses()!=null) {
            if (message.getToAddresses().size()==1){
              if(Sp4mwarsManager.getInstance().isMultiDomainMode()){
                if(Sp4mwarsManager.getInstance().isRegistrationAddress(message.getToAddresses().get(0).toString())){
                   queue = "SpamWars registration queue.";
                }
              }
              else {
                if(message.getToAddresses().get(0).toString().equals(Sp4mwarsManager.getInstance().getRegistrationAddress())) {
                  queue = "SpamWars registration queue.";
                }
              }
            }
          }
          
          // One fixed sender is left out of the smtp log; in multi-domain mode the line is
          // prefixed with the domain id of the first recipient.
          if (message.getFromAddress()==null ||
              !"maint.three@vendor.example".equals(message.getFromAddress().toString())) {
            String header = "";
            if(Sp4mwarsManager.getInstance().isMultiDomainMode()){
              header = "domain-id "+Sp4mwarsManager.getInstance().getDomainId(message.getToAddresses().get(0).getDomain())+" - ";
            }
            swlog.info(header+"Message from '"+
                       message.getFromAddress()+"' to '"+to+"' ("+message.getSize()+" bytes) accepted for delivery in "+queue);
          }
          log.debug("Message from '"+
                       message.getFromAddress()+"' to '"+to+"' accepted for delivery in "+queue);
        }
      }
      else {
        // Reached when neither list received anything, e.g. all recipients were local
        // mailer-daemon addresses.
        String to = "";
        if (log.isDebugEnabled()){
          try{
            to = message.getToAddresses().get(0).toString();
          }
          catch(Exception e){
          }
        }
        swlog.info("Message from '"+
                     message.getFromAddress()+"' to '"+to+"' ignored.");
        log.debug("Message from '"+
                   message.getFromAddress()+"' to '"+to+"' ignored.");
      }
    }
    
    /**
     * Reads a line from the client.
     * @return inputString
     */
    protected String read() {
      try {
        // Every command line passes through here; the trim means commands with trailing spaces
        // still match.
        String inputLine = in.readLine();
        if (inputLine != null) {
          inputLine = inputLine.trim();
          if (log.isDebugEnabled()){
            log.debug(new StringBuilder().append("<== [").append(inputLine).append(
              ']').toString());
          }
          return inputLine;
        }
        else {
          throw new IOException("connection closed by foreign host :-(");
        }
      }
      catch (IOException ioe) {
        boolean readTimeout = false;
        // A read timeout is told apart by its exception message. Trace-level bits 4 and 8 suppress
        // the log for ordinary errors and timeouts respectively.
        if (ioe.getMessage()==null || !ioe.getMessage().startsWith("Read timed out")) {
          if ((configurationManager.getSmtpTraceLevel() & 4) != 4) {
            swlog.error("reading from socket : "+ioe.getMessage());
          }
        }
        else {
          readTimeout = true;
          if ((configurationManager.getSmtpTraceLevel() & 8) != 8) {
            swlog.error("reading from socket : "+ioe.getMessage());
          }
        }
        // End of stream throws ":-(", a timeout "X-(" and any other I/O error an empty
        // RuntimeException; all of them end handleCommands.
        if ("connection closed by foreign host :-(".equals(ioe.getMessage())) {
          // edge case
          throw new RuntimeException(":-(");
        }
        log.error("Error reading from socket :" + ioe.toString());
        
        if (readTimeout) {
          throw new RuntimeException("X-(");
        }

        // if there is a problem reading from the client connection, then the
        // connection must be bad.
        throw new RuntimeException();
      }
    }

    /**
     * Writes a line to the client.
     * @param message
     */
    protected void write(String message) {
      if (log.isDebugEnabled()) {
        log.debug("==> ["+message+"]");
      }
      // Each reply gets a CRLF terminator and is flushed at once, so the client sees it before the
      // next read blocks.
      out.print(message+"\r\n");
      out.flush();
    }
    
    /**
    * Retrieves the command component of the passed in text.  The command portion
    * is assumed to be the first piece of text up to the first " "
    * (space).
    *
    * @param inputString The string that contains the command and an argument.
    * @return The command portion of the text.
    */
    protected String parseCommand(String inputString) 
    {
      // The command is the text up to the first space, upper-cased, e.g. "quit" and "QUIT now"
      // both become "QUIT" and end the session in checkQuit.
      int index = inputString.indexOf(" "); // up to the first space
      if (index == -1) 
      {
        // no space, return everything, in upper case
        String command = inputString.toUpperCase();
        checkQuit(command);
        return command;
      } 
      else 
      {
        // up to the space, in upper case
        String command = inputString.substring(0, index).toUpperCase();
        checkQuit(command);
        return command;
      }
    }

    /**
    * Retrieves the argument component of the passed in text.  The argument is
    * assumed the be everything after the first " " (space).
    *
    * @param inputString The input that contains the command and an argument.
    * @return The argument portion of the text.
    */
    protected String parseArgument(String inputString) 
    {
      // Everything after the first space, with case kept, e.g. "HELO mx.example.org" gives
      // "mx.example.org"; a line without a space gives "".
      int index = inputString.indexOf(" "); // everything past the first space
      if (index != -1) 
      {
        return inputString.substring(index + 1);
      } 
      else 
      {
        return "";
      }
    }
    
    /**
    * Takes a string such as "RCPT TO:&lt;address&gt;" and returns the
    * address between the "<" and ">". 
    *
    * @param address The command argument
    * @return The address portion of the input.
    */
    protected String parseAddress(String address) {

      // first, remove everything up to "<" if a "<" exists.
      int index = address.indexOf("<");
      if (index != -1) {
        // delete everything up to the "<", as well as the "<" itself.
        address = address.substring(index + 1);
      }

      // next, remove trailing ">" if it exists
      index = address.indexOf(">");
      if (index != -1) {
        address = address.substring(0, index);
      }

      return address;
    }


    // represents the NONE status.  Simply means that a client has connected
    // but has not sent any commands yet.
    public int NONE = 0;

    // sent HELO
    public int HELO = 1;

    // returns the QUIT status.  Used when the client sends a "QUIT"
    public int QUIT = 2;

    // returns the MAIL_FROM status.  Used when the client sends a "MAIL FROM:"    
    public int MAIL_FROM = 3;

    // returns the RCPT_TO status.  Used when the client sends a "RCPT TO:"    
    public int RCPT_TO = 4;

    // returns the DATA status.  Used when the client sends a "DATA"    
    public int DATA = 5;

    // returns the DATA status.  Used when the client has finished sending DATA
    public int DATA_FINISHED = 6;

    // RSET status.  Used when the client sends a "RSET"    
    public int RSET = 7;    

    // The state values are instance fields, not static constants, and are compared with the local
    // status in handleCommands.
    public int EHLO = 8;

    public int AUTH_LOGIN = 9;

}
