/*
 * Delivers one stored message to a remote SMTP server over a plain, implicit-TLS or STARTTLS
 * connection, and records the outcome for the owning sender to query. The public sendMessage first
 * enforces the send quotas, then decides between DNS MX routing and the configured gateway or
 * relay, and retries once through the relay when an MX attempt fails and SMTPScanner allows it.
 * The private sendMessage calls connect to pick and open a server socket, then sendIntro (banner,
 * EHLO or HELO, optional STARTTLS and AUTH LOGIN, MAIL FROM, RCPT TO), sendData and sendClose.
 * These steps share the socket, the reader and writer, and the reply fields that read fills.
 * Failures are left in error, errorCode, cmdInError, unknowUsers and rcptError, and ordinary mail
 * may also trigger a delivery status notification.
 */
package zenvizo.spamwars.mailserver.smtp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import zenvizo.spamwars.Smtp;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.spamwars.mailserver.DatabaseUtil;
import zenvizo.spamwars.mailserver.EmailAddress;
import zenvizo.spamwars.mailserver.NotFoundException;
import zenvizo.util.Base64Coder;
import zenvizo.util.ClassVersion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Main class used to send (in SMTP) the message to a remote server for
 * delivery.
 */
@ClassVersion(date = {"07/05/2008", "28/05/2008", "28/08/2008", "06/10/2008",
                      "11/10/2008", "02/03/2009", "16/03/2009", "30/03/2009",
                      "30/06/2009", "17/07/2009" }, reason = {"Alternate SMTP servers",
                      "maxSmtpSentMail + maxSmtpSendTime", "several rcpt to: in the same smtp connection + add 'use-mx-dns-when-smtp-not-allowed' property",
                      "reply to SMTP 'QUIT' is discarded, whether a reply is received (or not)",
                      "error traces improved", "when rcpt to: replies 220 => black-listed (RCPT TO:<someone@mail.example> -> 220 There are no valid addresses in this domain)",
                      "prevent from MX returning 127.0.0.1 (ie badmx.example)",
                      "if no 'MX' domain found in DNS, try with 'A' records",
                      "sendIntro uses AUTH LOGIN only if username AND password are not empty",
                      "DSN options  + 'publicize' some method in order to be used by another package" } )
public class SMTPRemoteSender {

    private static Log log = LogFactory.getLog(SMTPRemoteSender.class);

    // Owning sender, told about a missing user when a refused RCPT is handled as no-such-user; it
    // must be set through setSender before such a send, since it is dereferenced there.
    SMTPSender sender;
    // Set by sendIntro when the single recipient was refused with a code treated as no-such-user;
    // the private sendMessage then reports one delivery instead of zero.
    private boolean noSuchUser;

    // Last failure seen by sendMessage (quota, socket timeout, protocol or I/O error); it is reset
    // to null once the quota checks pass.
    Throwable error;
    // Host and port of the server connect actually reached, as "host:port"; it appears in every
    // protocol error message and is passed to the DSN builder.
    String senderServer;

    // Recipients whose RCPT reply was neither 250 nor 251, mapped to the three-character reply
    // code returned by read.
    HashMap<EmailAddress, String> unknowUsers;
    // Per-recipient failures: filled by the multi-recipient RCPT loop, and replaced by one shared
    // exception for every recipient when DATA, reading the body file or the end of data fails.
    HashMap<EmailAddress, Exception> rcptError;
    // Bare addresses accepted by RCPT in the current session; the DSN message receives them as the
    // successful list.
    ArrayList<String> rcptOk;

    private static ConfigurationManager configurationManager = ConfigurationManager.getInstance();

    // Current connection; after STARTTLS it is replaced by the TLS socket layered over the plain
    // one.
    private Socket socket;
    private PrintWriter out;
    private BufferedReader in;
    // Plain socket wrapped by STARTTLS, kept so the finally block in sendMessage can close it as
    // well.
    private Socket oldSocket;
    // Text after the three-character code on the first line of the last reply, with a multi-line
    // marker such as a leading '-' kept; null when the reply was shorter than three characters.
    private String errorMessage;
    // Three-character code of the last reply, or the whole reply when it was shorter; sendMessage
    // also stores the quota codes "4.0.0" and "4.0.1" here.
    private String errorCode;
    // While true, write logs each command at debug level; sendData clears it while the body
    // streams so message lines stay out of the log.
    private boolean inHeader;
    // Name of the protocol step that failed, such as "helo", "starttls", "mail", "rcpt" or "data";
    // cleared at the start of each session.
    private String cmdInError;
    private boolean useMxDnsFirst;
    private DatabaseUtil databaseUtil;

    // When true, the envelope is exchanged but DATA is never sent, and the message is still
    // counted as delivered.
    private boolean fakeMode;

    // Credentials, security mode and envelope sender override are chosen by connect for the route
    // it takes; security 1 uses STARTTLS when offered, 2 requires it and 3 opens an implicit SSL
    // socket.
    private String username = "";
    private String password = "";
    private int security = 0;
    // True once the channel is encrypted; only used to tag debug log lines.
    boolean secured;
    private String mailFrom;

    // Set when EHLO advertises ENHANCEDSTATUSCODES; it only changes the debug output of read.
    private boolean useEnhancedStatusCodes;
    // Continuation lines of the most recent multi-line reply (everything after the first line),
    // rebuilt on every read; sendIntro scans it for EHLO extensions.
    private ArrayList<String> responses;
    // When the server advertises DSN, the message's DSN options are appended to MAIL FROM and to
    // the single-recipient RCPT TO.
    private boolean supportDsn;

    // Label of the step in progress; besides error reporting, write checks it to mask the password
    // in the log.
    private String lastCommand;
    // Reply code to the last command, handed to the DSN message as the remote server's answer.
    private String lastCommandMessage;

    // Never routes MX-first on its own; sendMessage then goes straight to the gateway or relay
    // path. Each constructor opens its own DatabaseUtil, which close releases.
    public SMTPRemoteSender() {
        useMxDnsFirst = false;

        databaseUtil = new DatabaseUtil(true);
    }

    // The requested MX-first routing is switched off when the configuration disables DNS-based
    // SMTP or the system property smtp.use.mx.dns is "false"; an exception while reading the
    // configuration leaves the requested value unchanged.
    public SMTPRemoteSender(boolean useMxDnsFirst) {
        this.useMxDnsFirst = useMxDnsFirst;

        try {
            if (!configurationManager.isUseDnxSmtp() || "false".equals(System.getProperty("smtp.use.mx.dns"))) {
                this.useMxDnsFirst = false;
            }
        } catch (Exception e) {
        }
        databaseUtil = new DatabaseUtil(true);
    }

    public void setFakeMode(boolean b) {
        fakeMode = b;
    }

    public void setSender(SMTPSender sender) {
        this.sender = sender;
    }

    // Releases the DatabaseUtil opened by the constructor and ignores any failure doing so.
    public void close() {
        try {
            if (databaseUtil != null) {
                databaseUtil.close();
            }
        } catch (Exception ignore) {
        }
    }

    String getErrorMessage() {
        return errorMessage;
    }

    String getErrorCode() {
        // Falls back to the transient code "4.0.0" when no reply and no quota check has set a
        // code.
        return errorCode != null ? errorCode : "4.0.0";
    }

    Throwable getErrorThrowable() {
        return error;
    }

    public String getSenderServer() {
        return senderServer;
    }

    // Returns the live map, which is null until a RCPT has been refused on this instance.
    HashMap<EmailAddress, String> getUnknownUsers() {
        return unknowUsers;
    }

    HashMap<EmailAddress, Exception> getRcptError() {
        return rcptError;
    }

    String getCmdInError() {
        return cmdInError;
    }

    String getLastCommand() {
        return lastCommand;
    }

    String getLastCommandMessage() {
        return lastCommandMessage;
    }

    /**
     * Sends the message to the recipient user.
     *
     * @param address full RFC-valid email address where the message shall be
     * sent.
     * @param message message to be sent.
     * @return the number of recipients who received the message
     * @throws NotFoundException if the user does not exists.
     * @throws RuntimeException if the message could not be sent.
     */
    public int sendMessage(EmailAddress address, String rcptOption, SMTPMessage message, List<EmailAddress> remoteRecipients) throws NotFoundException, RuntimeException {

        // Ordinary mail on non-personal editions is counted against the per-user quota;
        // registration messages and personal editions use the global quota. Exceeding either
        // stores code 4.0.1 or 4.0.0 and throws before any connection is attempted.
        if (!message.isSp4mwarsRegistration() && !Sp4mwarsManager.getInstance().isPersonalEdition()) {
            if (!configurationManager.isSmtpUserSendAllowed()) {
                this.errorCode = "4.0.1";
                error = new IllegalStateException("max number of user SMTP sent ("
                                                  + configurationManager.getMaxSmtpSentUserMail()
                                                  + " + "
                                                  + configurationManager.getMaxSmtpSentMail()
                                                  + ") reached for the period ("
                                                  + configurationManager.getMaxSmtpSendPeriod()
                                                  + ") - reset at " + configurationManager.getFirstSmtpUserSentDate());
                throw(IllegalStateException)error;
            }
        } else if (!configurationManager.isSmtpSendAllowed()) {
            this.errorCode = "4.0.0";
            error = new IllegalStateException("max number of SMTP sent ("
                                              + configurationManager.getMaxSmtpSentMail()
                                              + ") reached for the period ("
                                              + configurationManager.getMaxSmtpSendPeriod()
                                              + ") - reset at " + configurationManager.getFirstSmtpSentDate());
            throw(IllegalStateException)error;
        }

        // Cleared only after the quota checks, so a quota failure stays visible through
        // getErrorThrowable.
        error = null;

        // MX-first delivery applies only when no SMTP gateway is enabled; in every other case the
        // relay path (useMxDns false) is taken directly.
        if (useMxDnsFirst && !Sp4mwarsManager.getInstance().isSmtpGatewayEnabled()) {

            boolean useMxDns;

            if (useMxDnsFirst) {
                useMxDns = true;
            } else {
                // For Sp4mwars registration, even if 'useMxDnsFirst' not set :
                useMxDns = message.isSp4mwarsRegistration() && configurationManager.isDefaultSmtpServerEnabled();
            }

            // A failure on the MX path is retried once through the configured relay, unless
            // SMTPScanner.allSendersUseMxDns requires MX for every sender, in which case the
            // original exception propagates.
            try {
                return sendMessage(address, rcptOption, message, useMxDns, remoteRecipients);
            } catch (RuntimeException e) {
                if (useMxDns && !SMTPScanner.allSendersUseMxDns) {
                    return sendMessage(address, rcptOption, message, false, remoteRecipients);
                }
                throw e;
            } catch (NotFoundException e) {
                if (useMxDns && !SMTPScanner.allSendersUseMxDns) {
                    return sendMessage(address, rcptOption, message, false, remoteRecipients);
                }
                throw e;
            }
        }
        return sendMessage(address, rcptOption, message, false, remoteRecipients);
    }

    // Runs one complete SMTP session and returns the number of accepted recipients. It returns 1
    // for a single refused recipient handled as no-such-user, and 0 when nothing was sent but the
    // error was swallowed on the relay path.
    private int sendMessage(EmailAddress user, String rcptOption, SMTPMessage message, boolean useMxDns, List<EmailAddress> remoteRecipients) throws NotFoundException, RuntimeException {

        log.debug("Sending message " + message.getMessageLocation().getName() + " - use MX dns = " + useMxDns);

        int delivered = 0;

        // Reset per session so getCmdInError reports only a step of this attempt.
        cmdInError = null;

        // connect throws a RuntimeException when no candidate server accepts the connection; it is
        // not caught here, so the public sendMessage can fall back to the relay.
        socket = connect(user, useMxDns);
        log.debug("sending message to smtp host " + this.socket.getInetAddress().getHostName() + " (" + this.socket.getInetAddress().getHostAddress() + ")");

        try {
            // A silent server then makes readLine fail with a timeout, which read wraps into a
            // RuntimeException handled below.
            this.socket.setSoTimeout(configurationManager.getSmtpSendTimeout());
        } catch (SocketException e) {
            RuntimeException re = new RuntimeException("Unable to set the Socket SO Timeout to "
                                                       + configurationManager.getSmtpSendTimeout() + " : "
                                                       + e.getMessage());
            this.error = re;
            throw re;
        }

        try {
            // Autoflush writer and line reader; sendIntro replaces both with streams on the TLS
            // socket after STARTTLS.
            out = new PrintWriter(socket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            // DATA is sent only when at least one RCPT was accepted.
            if ((delivered = sendIntro(user, rcptOption, message, useMxDns, remoteRecipients)) > 0) {
                if (!fakeMode) {
                    sendData(message, remoteRecipients);
                } else {
                    log.debug("Message " + message.getMessageLocation() + " not send (fake-mode)");
                }
            } else {
                // Zero accepted with noSuchUser set means the refusal was already handled
                // (blacklisted, or a bounce not bounced again), so it counts as one delivery and
                // the owner is flagged.
                if (noSuchUser) {
                    delivered = 1;
                    sender.setNoSuchUser(true);
                } else {
                    delivered = 0;
                }
            }

            // QUIT is sent on both paths.
            sendClose();
        } catch (RuntimeException re) {
            // For ordinary mail with DSN support, a notification is built from rcptOk as successes
            // and the keys of unknowUsers and rcptError as failures.
            if (!message.isSp4mwarsRegistration() && configurationManager.isDsnSupported()) {
                ArrayList<String> rcptKo = new ArrayList<String>();

                if (unknowUsers != null) {
                    Iterator<EmailAddress> it = unknowUsers.keySet().iterator();
                    while (it.hasNext()) {
                        rcptKo.add(it.next().toString());
                    }
                }

                if (rcptError != null) {
                    Iterator<EmailAddress> it = rcptError.keySet().iterator();
                    while (it.hasNext()) {
                        rcptKo.add(it.next().toString());
                    }
                }

                new DSNMessage().sendDsnMessage(message, senderServer, lastCommandMessage,
                                                configurationManager.getSmtpServerIdentity(),
                                                rcptOk, rcptKo, "smtp-sender");
            }
            this.error = re;

            // Ordinary mail always propagates. Registration mail propagates only on the MX path,
            // so the public method can retry via the relay; on the relay path it is logged and
            // reported as 0.
            if (!message.isSp4mwarsRegistration()) {
                throw re;
            }

            if (useMxDns) {
                throw re;
            }

            delivered = 0;
            log.debug("SMTP send error", re);
        } catch (IOException ioe) {
            if (!message.isSp4mwarsRegistration() && configurationManager.isDsnSupported()) {
                ArrayList<String> rcptKo = new ArrayList<String>();

                if (unknowUsers != null) {
                    Iterator<EmailAddress> it = unknowUsers.keySet().iterator();
                    while (it.hasNext()) {
                        rcptKo.add(it.next().toString());
                    }
                }

                if (rcptError != null) {
                    Iterator<EmailAddress> it = rcptError.keySet().iterator();
                    while (it.hasNext()) {
                        rcptKo.add(it.next().toString());
                    }
                }

                new DSNMessage().sendDsnMessage(message, senderServer, lastCommandMessage,
                                                configurationManager.getSmtpServerIdentity(),
                                                rcptOk, rcptKo, "smtp-sender");
            }

            this.error = ioe;

            // Rethrown as a RuntimeException naming the domain; the original exception is kept
            // only in error.
            if (!message.isSp4mwarsRegistration()) {
                throw new RuntimeException("io-error occured while talking to remote domain: " + user.getDomain());
            }

            if (useMxDns) {
                throw new RuntimeException("io-error occured while talking to remote domain: " + user.getDomain());
            }

            delivered = 0;
            // Relay-path registration failures are also written to the database log at the level
            // held in the "debug" property; a missing or non-numeric value just skips the entry.
            if (databaseUtil != null) {
                try {
                    int debugLevel = Integer.parseInt(databaseUtil.getProperty("debug", "*", false));

                    databaseUtil.log(user.toString(), "SMTPRemoteSender error", ioe.toString(), debugLevel);
                } catch (Exception ignore) {
                }
            }
            log.debug("SMTP send error", ioe);
        } finally {
            // Closes whichever socket is current, which is the TLS one after STARTTLS, and then
            // the plain socket it wrapped.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ioe) {
                    this.log.error("Error closing socket: " + ioe);
                }
            }

            if (this.oldSocket != null) {
                try {
                    this.oldSocket.close();
                } catch (IOException ioe) {
                }
            }
        }

        // Count the sent message against the SMTP send limits
        if (delivered > 0) {
            // Same routing as the quota check at the start, with one difference: ordinary mail
            // whose per-user limit is off falls through to the global counter when the global
            // limit is on.
            if (!message.isSp4mwarsRegistration() && !Sp4mwarsManager.getInstance().isPersonalEdition() && configurationManager.isSmtpUserSendLimited()) {
                configurationManager.addSmtpUserSent();
            } else {
                if (configurationManager.isSmtpSendLimited()) {
                    configurationManager.addSmtpSent();
                }
            }
        }

        return delivered;
    }

    /**
     * In: EmailAddress. Out: connection to SMTP server
     */
    public Socket connect(EmailAddress address, boolean useMxDns) {
        // Picks candidate servers in one of three ways: the SMTP gateway when enabled, else the
        // configured alternate or default relays, else the DNS MX (or A) records of the recipient
        // domain. It then tries each candidate in order and returns the first socket that opens.
        log.debug("Connect SMTP server in order to send to " + address);

        Socket socket = null;
        String[] mxEntries = null;
        String domain = address.getDomain();
        // Reset on every call so credentials, sender override and security mode from an earlier
        // route never carry over to this one.
        username = null;
        password = null;
        mailFrom = null;
        security = 0;
        secured = false;

        boolean useSmtp = false;
        HashMap<String, String> smtpServers = new HashMap<String, String>();

        // Gateway route: a single "host:port" entry with the gateway credentials; security stays
        // 0, so the connection is plain and STARTTLS is never attempted.
        if (!useMxDns && Sp4mwarsManager.getInstance().isSmtpGatewayEnabled()) {
            mxEntries = new String[1];
            mxEntries[0] = Sp4mwarsManager.getInstance().getSmtpGatewayHost()
                           + ":"
                           + Sp4mwarsManager.getInstance().getSmtpGatewayPort();

            username = Sp4mwarsManager.getInstance().getSmtpGatewayUser();
            password = Sp4mwarsManager.getInstance().getSmtpGatewayPassword();

            if (log.isDebugEnabled()) {
                log.debug("Read entries from Gateway SmtpServers " + mxEntries[0]);
            }
            useSmtp = true;
        } else if (!useMxDns && configurationManager.isDefaultSmtpServerEnabled()) {

            Smtp smtp = null;
            // A per-domain alternate relay is looked up only on the professional edition;
            // otherwise, or when none matches, the default relay list and its settings are used.
            if (Sp4mwarsManager.getInstance().isProfessionalEdition()) {
                // Limit usage to PROFESSIONAL edition:
                smtp = configurationManager.getAlternateSmtp(address.getDomain());
            }

            if (smtp != null) {
                mxEntries = new String[1];
                mxEntries[0] = smtp.getHost() + ":" + smtp.getPort();

                username = smtp.getUser();
                password = smtp.getPassword();
                security = smtp.getSecurity();
                mailFrom = smtp.getMailFrom();
                useSmtp = true;
            } else {
                // The default list may hold several "host" or "host:port" entries, which the loop
                // below tries in order.
                mxEntries = configurationManager.getDefaultSmtpServers();

                username = configurationManager.getSmtpUser();
                password = configurationManager.getSmtpPassword();
                security = configurationManager.getSmtpSecurity();
                mailFrom = configurationManager.getSmtpMailFrom();
                useSmtp = true;
            }

            if (log.isDebugEnabled()) {
                log.debug("Read entries from DefaultSmtpServers :");
                for (int i = 0; i < mxEntries.length; i++) {
                    log.debug("MX-" + (i + 1) + " DNS = " + mxEntries[i]);
                }
            }
        } else {
            try {
                // Lookup.run returns null when the domain has no MX records; the code then falls
                // back to A records and collects their host names.
                Record[] records = (new Lookup(domain, Type.MX)).run();

                if (records == null) {
                    boolean found = false;
                    // No MX domains.
                    Record[] arecords = (new Lookup(domain, Type.A)).run();
                    if (arecords != null) {
                        ArrayList<String> l = new ArrayList<String>();
                        for (int i = 0; i < arecords.length; i++) {
                            ARecord a = (ARecord)arecords[i];

                            String ipaddr = a.getAddress().getHostAddress();
                            // Loopback answers are dropped so mail is never handed back to this
                            // machine; the IPv6 test matches the expanded text Java gives for ::1.
                            if ("127.0.0.1".equals(ipaddr) || ipaddr.startsWith("0:0:0:0:0:0:0:1")) {
                                log.debug("domain " + domain + " returns A host " + a.getAddress().getHostName()
                                          + " which is localhost, not remote ;-)");
                                continue;
                            }

                            l.add(a.getAddress().getHostName());
                        }
                        // found is set even when every A record was loopback, which leaves an
                        // empty list; records is nulled so the MX block below is skipped.
                        mxEntries = (String[])l.toArray(new String[l.size()]);
                        found = true;
                        records = null;
                    }

                    // With neither MX nor A records the list ends up empty, so the loop below
                    // opens nothing and the "any SMTP server for domain" error is thrown.
                    if (!found) {
                        records = new Record[0];
                        log.warn("DNS Lookup for domain: " + domain + " failed.");
                    }
                }

                if (records != null) {
                    // Sorted with DnsMxComparator, and that order is the order in which
                    // connections are tried.
                    Arrays.sort(records, new DnsMxComparator());
                    ArrayList<String> l = new ArrayList<String>();
                    String mxEntry;

                    log.debug("Read entries from DNS MX for domain " + domain);

                    for (int i = 0; i < records.length; i++) {
                        MXRecord mx = (MXRecord)records[i];
                        mxEntry = mx.getTarget().toString();

                        String host;

                        // Only the part before a ':' is used for the loopback check below, and a
                        // target starting with ':' is skipped entirely.
                        int sep = mxEntry.indexOf(':');
                        if (sep == -1) {
                            host = mxEntry;
                        } else {
                            // Si MX commence par ':' (ex: '0 :') ==> on le saute
                            if (sep == 0) {
                                continue;
                            }

                            host = mxEntry.substring(0, sep);
                        }

                        // A host that does not resolve is kept; only a confirmed loopback address
                        // removes it, and the connection loop then decides.
                        try {
                            InetAddress addr = InetAddress.getByName(host);
                            String ipaddr = addr.getHostAddress();
                            if ("127.0.0.1".equals(ipaddr) || ipaddr.startsWith("0:0:0:0:0:0:0:1")) {
                                log.debug("domain " + domain + " returns MX host " + host
                                          + " which is localhost, not remote ;-)");
                                continue;
                            }
                        } catch (Exception ignore) {
                        }

                        // The entry keeps its original text, including any ":port" suffix, which
                        // the connection loop parses.
                        l.add(mxEntry);

                        log.debug("DNS " + (i + 1) + " " + mxEntry + " priority=" + mx.getPriority());
                    }
                    mxEntries = (String[])l.toArray(new String[l.size()]);
                }
            } catch (TextParseException e) {
                log.error("ParseException while looking up domain MX domain '" + domain + "'", e);
                throw new RuntimeException("TextParseException while looking up MX domain '" + domain + "' : "
                                           + e.getMessage());
            }
        }

        // Each entry is "host" or "host:port" with port 25 by default: "smtp1:587" connects to
        // smtp1 on 587, "smtp1" on 25, and an unparsable port is logged while 25 is kept.
        for (int index = 0; index < mxEntries.length; index++) {

            String mxEntry = mxEntries[index];

            int port = 25;
            int indexPort;

            try {
                indexPort = mxEntry.indexOf(":");
                if (indexPort >= 0) {
                    try {
                        port = Integer.parseInt(mxEntry.substring(indexPort + 1));
                    } catch (Exception e) {
                        log.warn("Invalid smtpserver port: "
                                 + mxEntry.substring(indexPort + 1)
                                 + " - " + e);
                    }

                    // An entry such as ":2525" connects to localhost on 2525, and the array entry
                    // becomes "localhost:2525" so logs and the error message show the real target.
                    if (indexPort == 0) {
                        mxEntry = "localhost";
                        mxEntries[index] = mxEntry + mxEntries[index];
                    } else {
                        mxEntry = mxEntry.substring(0, indexPort);
                    }
                }
            } catch (Exception e) {
                log.error("searchin for mxEntries[" + index + "]=" + mxEntries[index], e);
            }

            try {
                log.debug("Connect to SMTP server " + mxEntry + ":" + port);
                // With security 3 the socket speaks TLS from the start; the HTTPS endpoint
                // identification makes the handshake check the certificate against the host name.
                if (security != 3) {
                    socket = new Socket(mxEntry, port);
                } else {
                    socket = SSLSocketFactory.getDefault().createSocket(mxEntry, port);
                    SSLParameters sslParams = ((SSLSocket)socket).getSSLParameters();
                    sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                    ((SSLSocket)socket).setSSLParameters(sslParams);
                    secured = true;
                }
                // Records which candidate was reached, since later messages and the DSN cite it.
                senderServer = mxEntry + ":" + port;
                return socket;
            } catch (Exception e) {
                // Any failure, such as an unknown host or a refused connection, moves on to the
                // next candidate.
                log.debug("Connection to SMTP Server: " + mxEntries[index] + " failed with exception: " + e.toString());
            }
        }

        // Reached when every candidate failed or the list was empty.
        this.errorCode = "4.0.0";

        // For a configured gateway or relay, the message shows the user, the password as one '*'
        // per character and the first entry: user "relay" with password "abcd" gives
        // "relay:****@smtp1:587".
        if (useSmtp) {
            StringBuilder sb = new StringBuilder();

            if (username != null && username.length() > 0) {
                sb.append(username);

                if (password != null && password.length() > 0) {
                    sb.append(":");
                    for (int i = 0; i < password.length(); i++) {
                        sb.append("*");
                    }
                }
                sb.append("@");
            }
            sb.append(mxEntries[0]);

            throw new RuntimeException("Could not connect to SMTP server " + sb.toString());
        }
        throw new RuntimeException("Could not connect to any SMTP server for domain " + domain);
    }

    // Prepares the instance to talk over a socket opened elsewhere: it applies the send timeout,
    // wraps the streams and turns command logging on, after which read, write and sendClose work
    // directly.
    public void setSocket(Socket socket) throws IOException {
        socket.setSoTimeout(configurationManager.getSmtpSendTimeout());
        this.out = new PrintWriter(socket.getOutputStream(), true);
        this.in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        this.socket = socket;
        this.inHeader = true;
    }

    // Runs the envelope part of the session and returns the number of accepted recipients, or 0
    // when a single refusal was handled as no-such-user. Every other failure throws a
    // RuntimeException (an IllegalArgumentException for a refused STARTTLS) with cmdInError naming
    // the step.
    private int sendIntro(EmailAddress user, String rcptOption, SMTPMessage message, boolean useMxDns, List<EmailAddress> remoteRecipients) {

        int ret = 0;
        inHeader = true;

        log.debug("sendIntro: username='" + username + "' smtp.noauth=" + System.getProperty("smtp.noauth"));

        lastCommand = "banner";
        // The server greeting must carry code 220, otherwise the session is abandoned before any
        // command is sent.
        String s = this.read();
        lastCommandMessage = s;

        if (!s.startsWith("220")) {
            throw new RuntimeException("Error talking to remote server " + senderServer + " (banner) - Remote host said: ["
                                       + (this.errorMessage == null ? s : s + " - " + this.errorMessage) + "]");
        }

        String domain;
        boolean starttlsDone = false;
        useEnhancedStatusCodes = false;
        supportDsn = false;

        domain = Sp4mwarsManager.getInstance().getDomain();

        boolean ehloSupported = false;
        boolean supportTls = false;
        boolean supportAuth = false;

        // The name announced in EHLO or HELO is the configured server identity when it is
        // non-empty, else the domain from Sp4mwarsManager.
        String me = domain;
        if (configurationManager.getSmtpServerIdentity() != null
                && configurationManager.getSmtpServerIdentity().length() > 0) {
            me = configurationManager.getSmtpServerIdentity();

        }

        lastCommand = "ehlo";
        this.write("EHLO " + me);
        s = read();
        lastCommandMessage = s;

        if (s.startsWith("250")) {
            ehloSupported = true;

            for (int i = 0; i < responses.size(); i++) {
                if (responses.get(i).indexOf("STARTTLS") != -1) {
                    supportTls = true;
                } else if (responses.get(i).indexOf("DSN") != -1) {
                    supportDsn = true;
                } else if (responses.get(i).indexOf("AUTH") != -1) {
                    supportAuth = true;
                } else if (responses.get(i).indexOf("ENHANCEDSTATUSCODES") != -1) {
                    useEnhancedStatusCodes = true;
                }
            }
        } else {

            // The HELO fallback learns no extensions, so TLS, AUTH and DSN options all stay off.
            lastCommand = "helo";
            this.write("HELO " + me);
            s = read();
            lastCommandMessage = s;

            if (s.startsWith("250")) {
            } else {
                this.cmdInError = "helo";
                throw new RuntimeException("Error talking to remote server " + senderServer + " (helo) - Remote host said: ["
                                           + (this.errorMessage == null ? s : s + " - " + this.errorMessage) + "]");
            }
        }

        // Security 1 upgrades only when STARTTLS is advertised; security 2 requires both EHLO and
        // STARTTLS; security 3 is already encrypted by connect and skips this block.
        if (security == 1 || security == 2) {
            if (!ehloSupported && security == 2) {
                this.cmdInError = "ehlo";
                throw new RuntimeException("Error talking to remote server " + senderServer
                                           + " (ehlo command not supported for TLS)");
            }

            if (supportTls) {
                lastCommand = "starttls";
                this.write("STARTTLS");
                s = read();
                lastCommandMessage = s;

                // After 220 the plain socket is wrapped with autoClose, and the handshake runs
                // before any further command. The streams are rebuilt on the TLS socket and EHLO
                // is repeated, because the extension list has to be read again after STARTTLS.
                if (s.startsWith("220")) {
                    try {
                        oldSocket = socket;
                        SSLSocketFactory sfact = (SSLSocketFactory)SSLSocketFactory.getDefault();
                        SSLSocket securedSocket = (SSLSocket)sfact.createSocket(oldSocket, oldSocket.getInetAddress()
                                                                                .getHostName(), oldSocket.getPort(), true);
                        securedSocket.setUseClientMode(true);
                        SSLParameters sslParams = securedSocket.getSSLParameters();
                        sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                        securedSocket.setSSLParameters(sslParams);
                        securedSocket.startHandshake();

                        socket = securedSocket;
                        out = new PrintWriter(socket.getOutputStream(), true);
                        secured = true;
                        starttlsDone = true;
                        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                        lastCommand = "ehlo";
                        this.write("EHLO " + me);
                        s = read();
                        lastCommandMessage = s;

                        if (s.startsWith("250")) {
                            // Only AUTH and DSN are read again; supportTls and
                            // useEnhancedStatusCodes keep the values from the first EHLO.
                            supportAuth = false;
                            supportDsn = false;
                            for (int i = 0; i < responses.size(); i++) {
                                if (responses.get(i).indexOf("DSN") != -1) {
                                    supportDsn = true;
                                } else if (responses.get(i).indexOf("AUTH") != -1) {
                                    supportAuth = true;
                                }
                            }
                        } else {
                            this.cmdInError = "ehlo";
                            throw new RuntimeException("Error talking to remote server " + senderServer
                                                       + " (ehlo command after STARTTLS) - Remote host said: ["
                                                       + (this.errorMessage == null ? s : s + " - " + this.errorMessage) + "]");
                        }
                    } catch (IOException e) {
                        this.cmdInError = "starttls";
                        throw new RuntimeException("Error while switching to secured mode: " + e.toString());
                    }
                } else {
                    this.cmdInError = "starttls";
                    throw new IllegalArgumentException("Error in TLS protocol with remote server " + senderServer
                                                       + " - Remote host said: ["
                                                       + (this.errorMessage == null ? s : s + " - " + this.errorMessage) + "]");
                }
            } else if (security == 2) {
                this.cmdInError = "starttls";
                throw new RuntimeException("Error talking to remote server " + senderServer
                                           + " (starttls command not supported)");
            }
        }

        // AUTH LOGIN is used only when both the username and the password are non-empty and the
        // server advertised AUTH; otherwise the session goes on without authentication.
        if (username != null && username.length() > 0 && password != null && password.length() > 0) {
            if (supportAuth) {
                lastCommand = "auth login";
                this.write("AUTH LOGIN");
                s = this.read();
                lastCommandMessage = s;

                // AUTH LOGIN expects a 334 prompt before the user name and another before the
                // password, then 235 once the password is accepted.
                if (s.startsWith("334")) {
                } else {
                    this.cmdInError = "auth login";
                    throw new RuntimeException("Error talking to remote server " + senderServer
                                               + " (auth) - Remote host said: ["
                                               + (this.errorMessage == null ? s : s + " - " + this.errorMessage) + "]");
                }

                // lastCommand is set before each credential is written, which is what lets write
                // replace the password with asterisks in the log.
                lastCommand = "base64-encoded-user";
                this.write(new String(Base64Coder.encode(username)));
                s = this.read();
                lastCommandMessage = s;

                if (s.startsWith("334")) {
                } else {
                    this.cmdInError = "auth login";
                    throw new RuntimeException("Error talking to remote server " + senderServer
                                               + " (user) - Remote host said: ["
                                               + (this.errorMessage == null ? s : s + " - " + this.errorMessage) + "]");
                }

                lastCommand = "base64-encoded-password";
                this.write(new String(Base64Coder.encode(password)));
                s = this.read();
                lastCommandMessage = s;

                if (s.startsWith("235")) {
                } else {
                    this.cmdInError = "auth login";
                    throw new RuntimeException("Error talking to remote server " + senderServer
                                               + " (password) - Remote host said: ["
                                               + (this.errorMessage == null ? s : s + " - " + this.errorMessage) + "]");
                }
            } else {
                // Warning only, altough authentication not possible with
                // remote smtp server
                log.debug("unsupported 'auth' command - change to helo mode");
            }
        }

        // The envelope sender is the configured override when it is set; otherwise it is the From
        // address with angle brackets removed, so "Name <x@host>" becomes "x@host".
        String from;
        if (this.mailFrom != null && this.mailFrom.length() > 0) {
            from = this.mailFrom;
        } else {
            from = message.getFromAddress().getAddress();
            int car = from.indexOf('<');
            if (car != -1) {
                from = from.substring(car + 1);
            }
            car = from.indexOf('>');
            if (car != -1) {
                from = from.substring(0, car);
            }
        }

        StringBuilder sb = new StringBuilder("MAIL FROM:<");
        sb.append(from);
        sb.append(">");

        // The message's MAIL options are added only when the server advertised DSN.
        if (supportDsn && message.mailOption != null && message.mailOption.length() > 0) {
            sb.append(" ").append(message.mailOption);
        }

        lastCommand = "mail";
        this.write(sb.toString());
        s = read();
        lastCommandMessage = s;

        if (s.startsWith("250")) {

        } else {
            this.cmdInError = "mail";
            throw new RuntimeException("Error talking to remote server " + senderServer + " (mail) - Remote host said: ["
                                       + (this.errorMessage == null ? s : s + " - " + this.errorMessage) + "]");
        }

        // Recreated for every session so the DSN lists only this session's accepted recipients.
        rcptOk = new ArrayList<String>();

        // The relay path with a recipient list whose size is not one sends one RCPT per listed
        // address; an empty list sends none and then throws. The MX path and one-recipient lists
        // use the single RCPT branch with user.
        if (!useMxDns && remoteRecipients != null && remoteRecipients.size() != 1) {
            log.debug("RCPT-2...");

            unknowUsers = new HashMap<EmailAddress, String>();
            rcptError = new HashMap<EmailAddress, Exception>();
            int nbRcptOk = 0;
            String rcpt;
            int car;

            for (int i = 0; i < remoteRecipients.size(); i++) {
                rcpt = remoteRecipients.get(i).toString();
                car = rcpt.indexOf('<');
                if (car != -1) {
                    rcpt = rcpt.substring(car + 1);
                }
                car = rcpt.indexOf('>');
                if (car != -1) {
                    rcpt = rcpt.substring(0, car);
                }

                sb = new StringBuilder("RCPT TO:<");
                sb.append(rcpt).append(">");
                this.write(sb.toString());
                lastCommand = "rcpt";
                s = read();
                lastCommandMessage = s;

                // 250 and 251 count as accepted; any other reply is recorded in unknowUsers with
                // its code.
                if (s.startsWith("250") || s.startsWith("251")) {
                    nbRcptOk++;
                    rcptOk.add(rcpt);
                } else {
                    unknowUsers.put(remoteRecipients.get(i), s);
                    // On 550 or 553, a registration message blacklists the address, mail from
                    // mailer-daemon at the first local domain records nothing more, and any other
                    // refusal stores an exception in rcptError. The loop always moves on to the
                    // next recipient.
                    if (("550".equals(s) || "553".equals(s)) && message.isSp4mwarsRegistration()) {
                        databaseUtil.blackListBadAddresses(from, remoteRecipients.get(i).getAddress(), s + " " + this.errorMessage);
                    } else if (("550".equals(s) || "553".equals(s))
                               && message.getFromAddress().getUsername().equals("mailer-daemon")
                               && message.getFromAddress().getDomain().equals(configurationManager.getLocalDomains()[0])) {
                        // Mail returned by SPAMWARS itself: no recipient error recorded
                    } else {
                        rcptError.put(remoteRecipients.get(i), new RuntimeException(
                                "Error talking to remote server " + senderServer
                                + " (rcpt to:<" + rcpt
                                + ">) - Remote host said: ["
                                + (this.errorMessage == null ? s : s + " - " + this.errorMessage) + "]"));
                    }
                }
            }

            // When every recipient was refused, the error cites the last reply received.
            if (nbRcptOk == 0) {
                rcpt = "";

                if (remoteRecipients.size() == 1) {
                    rcpt = remoteRecipients.get(0).toString();
                    car = rcpt.indexOf('<');
                    if (car != -1) {
                        rcpt = rcpt.substring(car + 1);
                    }
                    car = rcpt.indexOf('>');
                    if (car != -1) {
                        rcpt = rcpt.substring(0, car);
                    }
                    rcpt = "<" + rcpt + ">";
                }

                this.cmdInError = "rcpt";
                throw new RuntimeException("Error talking to remote server " + senderServer + " (rcpt to:"
                                           + rcpt + ") - Remote host said: ["
                                           + (this.errorMessage == null ? s : s + " - " + this.errorMessage) + "]");
            }
            // For example, with three listed and two accepted, 2 is returned and DATA is sent for
            // the two.
            ret = nbRcptOk;
        } else {
            // The single-recipient branch addresses user rather than the list, and it is the only
            // branch that appends the message's per-recipient DSN options.
            log.debug("RCPT-1...");
            String rcpt = user.getAddress();
            int car = rcpt.indexOf('<');

            if (car != -1) {
                rcpt = rcpt.substring(car + 1);
            }
            car = rcpt.indexOf('>');
            if (car != -1) {
                rcpt = rcpt.substring(0, car);
            }

            sb = new StringBuilder("RCPT TO:<");
            sb.append(rcpt).append(">");

            if (supportDsn && message.rcptOption != null && message.rcptOption.size() > 0) {
                for (int i = 0; i < message.rcptOption.size(); i++) {
                    sb.append(" ").append(message.rcptOption.get(i));
                }
            }

            lastCommand = "rcpt";
            this.write(sb.toString());
            s = read();
            lastCommandMessage = s;

            if (s.startsWith("250") || s.startsWith("251")) {
                rcptOk.add(rcpt);
                ret = 1;
            } else {
                unknowUsers = new HashMap<EmailAddress, String>();
                unknowUsers.put(user, s);
                // For a registration message, a reply of 550, 553 or 220 blacklists the address,
                // sets noSuchUser and returns 0, which the caller reports as handled.
                if (("550".equals(s) || "553".equals(s) || "220".equals(s)) && message.isSp4mwarsRegistration()) {
                    databaseUtil.blackListBadAddresses(from, user.getAddress(), s + " " + this.errorMessage);
                    noSuchUser = true;

                    this.cmdInError = "rcpt";
                    return 0;
                } else if (("550".equals(s) || "553".equals(s))
                           && message.getFromAddress().getUsername().equals("mailer-daemon")
                           && message.getFromAddress().getDomain().equals(configurationManager.getLocalDomains()[0])) {
                    // Mail returned by SPAMWARS itself: not black-listed
                    noSuchUser = true;

                    // Bounces from mailer-daemon at the first local domain get the same
                    // no-such-user handling on 550 or 553, without blacklisting; any other refusal
                    // throws below.
                    this.cmdInError = "rcpt";
                    return 0;
                } else {
                    this.cmdInError = "rcpt";
                    throw new RuntimeException("Error talking to remote server " + senderServer
                                               + " (rcpt to:<" + rcpt + ">) - Remote host said: ["
                                               + (this.errorMessage == null ? s : s + " - " + this.errorMessage) + "]");
                }
            }
        }

        return ret;
    }

    // Sends DATA, streams the body line by line with dot-stuffing, then the terminating "." and
    // expects 354 and then 250. On failure every listed recipient gets the same exception in
    // rcptError, and a null list is ignored there.
    private void sendData(SMTPMessage message, List<EmailAddress> remoteRecipients) {
        lastCommand = "data";
        this.write("DATA");
        String str;
        String s = this.read();
        lastCommandMessage = s;

        if (s.startsWith("354")) {

        } else {
            this.cmdInError = "data";
            RuntimeException rte = new RuntimeException("Error talking to remote server " + senderServer
                                                        + " (send data) - Remote host said: ["
                                                        + (this.errorMessage == null ? s : s + " - " + this.errorMessage) + "]");
            try {
                rcptError = new HashMap<EmailAddress, Exception>();
                for (int i = 0; i < remoteRecipients.size(); i++) {
                    rcptError.put(remoteRecipients.get(i), rte);
                }
            } catch (Exception ignore) {
            }
            throw rte;
        }

        // Turned off so body lines are not written to the debug log.
        inHeader = false;

        if (message.isInMemory()) {
            List<String> dataLines = message.getDataLines();
            int numDataLines = dataLines.size();
            boolean checkZenvizoForward = true;

            for (int index = 0; index < numDataLines; index++) {
                str = dataLines.get(index);
                // Dot-stuffing: a line ".x" goes out as "..x" so the server does not take it for
                // the end of the data.
                if (str.startsWith(".")) {
                    str = "." + str;
                }

                // Skip the first "SP4MWARSFwd:" line
                if (checkZenvizoForward && str.startsWith("SP4MWARSFwd:")) {
                    checkZenvizoForward = false;
                } else {
                    write(str);
                }
            }
        } else {
            // Large messages are streamed from their temporary file; readLine strips the line
            // endings and write puts CRLF back.
            BufferedReader reader = null;
            try {
                FileReader fr = new FileReader(message.getTempFile());
                reader = new BufferedReader(fr);

                while ((str = reader.readLine()) != null) {
                    if (str.startsWith(".")) {
                        str = "." + str;
                    }
                    write(str);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();

                this.cmdInError = "data";
                RuntimeException rte = new RuntimeException("Can't read big message file ["
                                                            + message.getTempFile().getAbsolutePath() + "] : "
                                                            + ioe.toString());
                try {
                    rcptError = new HashMap<EmailAddress, Exception>();
                    for (int i = 0; i < remoteRecipients.size(); i++) {
                        rcptError.put(remoteRecipients.get(i), rte);
                    }
                } catch (Exception ignore) {
                }
                throw rte;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }

        // Logging is turned back on before the terminating ".", so that line and the following
        // commands are logged again.
        inHeader = true;

        lastCommand = "end-data";
        write(".");
        s = read();
        lastCommandMessage = s;

        if (s.startsWith("250")) {
            // OK
        } else {
            // A 550 on a registration message whose reply text contains a particular marker
            // whitelists the recipients in the database. The method then returns normally, so the
            // session ends with QUIT and counts as delivered.
            if (s.startsWith("550") && message.isSp4mwarsRegistration() && this.errorMessage != null && this.errorMessage.toLowerCase().indexOf("altospam") != -1) {
                databaseUtil.whiteListAddresses(remoteRecipients, s);
                return;
            }

            this.cmdInError = "data";
            RuntimeException rte = new RuntimeException("Error talking to remote server " + senderServer
                                                        + " (end data) - Remote host said: ["
                                                        + (this.errorMessage == null ? s : s + " - " + this.errorMessage) + "]");
            try {
                rcptError = new HashMap<EmailAddress, Exception>();
                for (int i = 0; i < remoteRecipients.size(); i++) {
                    rcptError.put(remoteRecipients.get(i), rte);
                }
            } catch (Exception ignore) {
            }
            throw rte;
        }
    }

    // Uses read(false) so a short reply does not throw; a closed connection or read error is
    // swallowed as well.
    public void sendClose() {
        write("QUIT");
        try {
            read(false);
        } catch (RuntimeException ignore) {
            // The reply to QUIT is discarded, whether received or not
        }
    }

    // Returns the three-character code of the reply's first line and throws on a closed
    // connection, a reply shorter than three characters, or an I/O error or timeout.
    public String read() {
        return read(true);
    }

    // Example: "250-host", "250-STARTTLS", "250 HELP" gives code "250" and errorMessage "-host",
    // and responses holds the last two lines, because reading continues while the fourth character
    // is '-'.
    private String read(boolean check) {
        try {
            String inputText;

            // Recreated on each read so responses always belongs to the latest reply.
            responses = new ArrayList<String>();
            if ((inputText = in.readLine()) != null) {
            } else {
                throw new IOException("connection closed by foreign host :-(");
            }

            inputText = inputText.trim();

            if (log.isDebugEnabled()) {
                log.debug("<== [" + inputText + "]" + (secured ? " (secured)" : "")
                          + (useEnhancedStatusCodes ? " (uesc)" : ""));
            }

            // A reply under three characters becomes errorCode as it is; it throws only when check
            // is true, otherwise it is returned to the caller.
            if (inputText.length() < 3) {
                this.errorCode = inputText;
                this.errorMessage = null;

                if (check) {
                    throw new RuntimeException("SMTP Response too short. Aborting remote Send - Remote host said: ["
                                               + inputText + "]");
                }

                return inputText;
            }

            this.errorCode = inputText.substring(0, 3);

            try {
                this.errorMessage = inputText.substring(3).trim();
            } catch (Exception ignore) {
                this.errorMessage = null;
            }

            while (inputText.length() >= 4 && inputText.substring(3, 4).equals("-")) {
                inputText = in.readLine().trim();
                responses.add(inputText);

                if (log.isDebugEnabled()) {
                    log.debug("<== [" + inputText + "]" + (secured ? " (secured)" : ""));
                }
            }

            // Only the code is returned; its text is in errorMessage, which comes from the first
            // line alone.
            return this.errorCode;
        } catch (IOException ioe) {
            // I/O failures, including socket timeouts, reach callers as RuntimeException.
            throw new RuntimeException("Error reading from socket: " + ioe.getMessage());
        }
    }

    public ArrayList<String> getResponses() {
        return responses;
    }

    // CRLF is written explicitly because SMTP requires it whatever the platform's line separator,
    // which println would use instead.
    public void write(String message) {
        out.print(message);
        out.print("\r\n");
        out.flush();

        // Nothing is logged while inHeader is false, which covers the message body.
        if (log.isDebugEnabled() && this.inHeader) {
            // The encoded password is never written to the log
            String logged = "base64-encoded-password".equals(lastCommand) ? "********" : message;
            log.debug("==> [" + logged + "]" + (secured ? " (secured)" : ""));
        }
    }

    /**
     * Connects to the SMTP server of the given address, then closes the
     * connection.
     */
    public static void main(String[] args) throws Exception {

        // Takes an address from the first argument and opens a connection with DNS MX lookup
        // forced on, so only server selection is exercised; no SMTP command is sent before the
        // socket is closed.
        EmailAddress address = new EmailAddress(args[0]);

        SMTPRemoteSender rs = new SMTPRemoteSender();

        java.net.Socket socket = rs.connect(address, true);

        socket.close();
    }
}
