/*
 * Tests SMTP servers step by step, counts mailbox messages through JavaMail, and lists, reads or
 * deletes POP3 and IMAP messages over plain or SSL sockets, with a command-line entry in main.
 * Every socket dialogue starts at getSocket or a direct Socket constructor. The SMTP path then
 * runs through write and readSmtp, which share the smtpAnswer and smtpResponses fields, and the
 * POP path runs through popAuth, sendCommand and readPop. A per-address list of UIDLs, one per
 * line, lives under the zenvizo.base system property at var/jeefsgw/SP4MWARS_READ/<email>.lst:
 * deletePopMails prunes it through updatePopFile, readMailFromPeriod rewrites it, and
 * createReadMailList writes the same format to any file it is given. Calls on one instance share
 * the debug flag, the secured flag and the trace buffer, so each instance should carry one
 * dialogue at a time.
 */
package zenvizo.spamwars;


import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.MailDateFormat;
import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import zenvizo.util.Base64Coder;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.FileUtils;
import zenvizo.util.HexaBytes;
import zenvizo.util.MailAccount;
import zenvizo.util.MimeCodec;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ClassVersion(date = {"29/04/2008", "28/05/2008", "17/06/2009"}, reason = {"readMailFromPeriod", "updatePopFile: change access to lock file", "checkSmtp which sends a rfc822file added"} )
public class MailUtil
{
    // Security modes for checkSmtp's security argument: NONE stays plain, and TRY_TLS upgrades
    // with STARTTLS only when the server offers it. TLS fails when STARTTLS is not offered, and
    // SSL opens an implicit SSL socket from the start. The POP helpers only look at MailAccount's
    // SSL flag, which main sets for SSL alone.
    public final static int SECURITY_NONE = 0;
    public final static int SECURITY_TRY_TLS = 1;
    public final static int SECURITY_TLS = 2;
    public final static int SECURITY_SSL = 3;

    // Names indexed by the mode values above, so SECURITY[SECURITY_TLS] is "TLS"; the array order
    // must follow the constants.
    public final static String SECURITY[] = { "NONE", "TRY_TLS", "TLS", "SSL" };

    // log receives the per-command protocol trace at debug level, log4j records deletion progress
    // and errors, and swlog records per-message outcomes at info level.
    private static Log log = LogFactory.getLog(MailUtil.class.getName());
    private static Log log4j = LogFactory.getLog("Sp4mWars");
    private static Log swlog = LogFactory.getLog("smtp");
    // Continuation lines of the most recent SMTP reply, replaced by every readSmtp call. The first
    // reply line is kept in smtpAnswer instead, so for an EHLO reply the capability lines after
    // the greeting line end up here.
    ArrayList<String> smtpResponses;

    // Command-line driver: -c picks pop, uidl, delete, check or smtp, and -h, -port, -u, -p, -e
    // and -f fill the account and the list file. -proto sets the protocol, -d enables debug, and
    // -ssl, -tls or -trytls set the security mode.
    public static final void main(final String[] args) throws Exception
    {
        String cmd = null;
        String host = null;
        int port = 0;
        int timeout = 5000;
        String user = null;
        String pass = null;
        String email = null;
        String proto = "pop";
        String periode = "1d";
        String file = null;
        int security = SECURITY_NONE;

        MailUtil mu = new MailUtil();

        for (int i = 0; i < args.length; i++)
        {
            // An option that takes a value is ignored when it is the last argument, because the i
            // < length - 1 test fails and no value is consumed.
            if ("-d".equals(args[i])) mu.setDebug(true);
            else if ("-c".equals(args[i]) && i < (args.length - 1)) cmd = args[++i];
            else if ("-h".equals(args[i]) && i < (args.length - 1)) host = args[++i];
            else if ("-port".equals(args[i]) && i < (args.length - 1)) port = Integer.parseInt(args[++i]);
            else if ("-e".equals(args[i]) && i < (args.length - 1)) email = args[++i];
            else if ("-u".equals(args[i]) && i < (args.length - 1)) user = args[++i];
            else if ("-p".equals(args[i]) && i < (args.length - 1)) pass = args[++i];
            else if ("-f".equals(args[i]) && i < (args.length - 1)) file = args[++i];
            else if ("-proto".equals(args[i]) && i < (args.length - 1)) proto = args[++i];
            else if ("-t".equals(args[i]) && i < (args.length - 1))
            {
                // -t feeds both the period and the timeout. "-t 3000" makes the timeout 3000 ms
                // and the period "3000", while "-t 2d" fails parseInt, so the timeout stays 5000
                // and only the period changes.
                periode = args[++i];
                try
                {
                    timeout = Integer.parseInt(periode);
                }
                catch(Exception ignore) { }
            }
            else if ("-ssl".equals(args[i])) security = SECURITY_SSL;
            else if ("-tls".equals(args[i])) security = SECURITY_TLS;
            else if ("-trytls".equals(args[i])) security = SECURITY_TRY_TLS;
        }

        if ("pop".equals(cmd))
        {
            // The pop command writes the UIDLs of messages older than the period to test.lst in
            // the working directory, not to the per-address list.
            File f = new File("test.lst");
            MailAccount ma = new MailAccount();
            ma.setEmail(email);
            ma.setHost(host);
            ma.setUser(user);
            ma.setPassword(pass);
            // A port of zero or less falls back to 110; the POP methods apply the same default
            // again.
            ma.setPort( (port > 0) ? port : 110 );
            ma.setProto(proto);
            // Only -ssl reaches the account; -tls and -trytls have no effect on the pop, uidl,
            // delete and check commands.
            ma.setSsl(security == SECURITY_SSL);
            mu.createReadMailList(f, ma, periode);
        }
        else if ("uidl".equals(cmd))
        {
            MailAccount ma = new MailAccount();
            ma.setEmail(email);
            ma.setHost(host);
            ma.setUser(user);
            ma.setPassword(pass);
            ma.setPort( (port > 0) ? port : 110 );
            ma.setProto(proto);
            ma.setSsl(security == SECURITY_SSL);

            File fin;
            // Without -f the list is read from the per-address file. That path needs the
            // zenvizo.base property and matches the one updatePopFile and readMailFromPeriod use.
            if (file == null)
            {
                StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
                sb.append(File.separatorChar).append("var");
                sb.append(File.separatorChar).append("jeefsgw");
                sb.append(File.separatorChar).append("SP4MWARS_READ");
                sb.append(File.separatorChar).append(ma.getEmail()).append(".lst");
                fin = new File(sb.toString());
            }
            else
            {
                fin = new File(file);
            }
            BufferedReader reader = new BufferedReader(new FileReader(fin));
            ArrayList<String> id = new ArrayList<String>();
            String line;
            while((line = reader.readLine()) != null) id.add(line);
            reader.close();

            // For each requested UIDL still on the server, prints the UIDL, subject, sender, date
            // and recipient, sorted by date.
            ArrayList<String[]> ret = mu.getPopHeader(ma, timeout, id, "yyyy/MM/dd HH:mm");
            for(int i=0; i<ret.size(); i++)
            {
                for(int j=0; j<ret.get(i).length; j++)
                {
                    System.out.print(ret.get(i)[j] + " ");
                }
                System.out.println();
            }
        }
        else if ("delete".equals(cmd))
        {
            MailAccount ma = new MailAccount();
            ma.setEmail(email);
            ma.setHost(host);
            ma.setUser(user);
            ma.setPassword(pass);
            ma.setPort( (port > 0) ? port : 110 );
            ma.setProto(proto);
            ma.setSsl(security == SECURITY_SSL);

            File fin;
            if (file == null)
            {
                StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
                sb.append(File.separatorChar).append("var");
                sb.append(File.separatorChar).append("jeefsgw");
                sb.append(File.separatorChar).append("SP4MWARS_READ");
                sb.append(File.separatorChar).append(ma.getEmail()).append(".lst");
                fin = new File(sb.toString());
            }
            else
            {
                fin = new File(file);
            }
            BufferedReader reader = new BufferedReader(new FileReader(fin));
            ArrayList<String> id = new ArrayList<String>();
            String line;
            while((line = reader.readLine()) != null) id.add(line);
            reader.close();

            // Deletes every message whose UIDL is in the file; the list file itself is left
            // unchanged.
            mu.deletePopMessage(ma, timeout, id);
        }
        else if ("check".equals(cmd))
        {
            MailAccount ma = new MailAccount();
            ma.setHost(host);
            ma.setUser(user);
            ma.setPassword(pass);
            ma.setPort( (port > 0) ? port : 110 );
            ma.setProto(proto);
            ma.setSsl(security == SECURITY_SSL);

            // Prints the message count of the account's mailbox; failures surface as
            // IllegalArgumentException.
            int ret = mu.checkMailbox(ma);
            System.out.println("ret=" + ret);
        }
        else if ("smtp".equals(cmd))
        {
            // Port 25 is used when -port is absent. Reaching the print means every step of the
            // SMTP dialogue succeeded, since checkSmtp throws otherwise.
            mu.checkSmtp(host, user, pass, (port == 0) ? 25 : port, timeout, security );
            System.out.println("SMTP access OK");
        }
    }

    // When set, every protocol line is echoed to System.err, and checkSmtp and checkMailbox create
    // a fresh trace buffer.
    boolean debug;
    // Size limit in bytes, compared with the LIST size in getPopMessage to choose between keeping
    // the whole message in memory and spooling it to a file.
    static int MAIL_MAX_SIZE = 20000;

    public void setDebug(boolean b) { debug = b; }

    // Set to true once checkSmtp completes a STARTTLS handshake. It only tags trace lines with
    // "(secured)", and nothing in this class sets it back.
    boolean secured;

    // First line of the last SMTP reply, kept raw for error messages.
    String smtpAnswer;

    // Trace buffer created by checkSmtp and checkMailbox in debug mode. The writers test psTrace
    // for null rather than debug, so a buffer once created keeps collecting lines from later calls
    // until a new debug run replaces it.
    ByteArrayOutputStream baosTrace;
    PrintStream psTrace;

    // Returns the text collected so far, or null when no debug run has created a buffer.
    public String getTrace() 
    {
        if (baosTrace != null) return baosTrace.toString();
        else return null;
    }

    // Each overload fills the missing arguments with null, or with false for sendTestMail, and
    // hands on to the next. The chain ends in the full version, which picks defaults for the
    // addresses and the domain.
    public void checkSmtp(String host, String user, String pass, int port, int timeout, int security) throws IllegalArgumentException
    {
        checkSmtp(host, user, pass, port, timeout, security, null, null, null);
    }

    public void checkSmtp(String host, String user, String pass, int port, int timeout, int security, MailAccount ma, String mailTo) throws IllegalArgumentException
    {
        // The account's email address becomes the envelope sender; a null account leaves the
        // default sender.
        checkSmtp(host, user, pass, port, timeout, security, (ma != null) ? ma.getEmail() : null, mailTo, null);
    }

    public void checkSmtp(String host, String user, String pass, int port, int timeout, int security, String mailFrom, String mailTo)
    {
        checkSmtp(host, user, pass, port, timeout, security, mailFrom, mailTo, null);
    }

    public void checkSmtp(String host, String user, String pass, int port, int timeout, int security, String mailFrom, String mailTo, String domain) throws IllegalArgumentException
    {
        checkSmtp(host, user, pass, port, timeout, security, mailFrom, mailTo, domain, false);
    }

    public void checkSmtp(String host, String user, String pass, int port, int timeout, int security, String mailFrom, String mailTo, String domain, boolean sendTestMail) throws IllegalArgumentException
    {
        checkSmtp(host, user, pass, port, timeout, security, mailFrom, mailTo, domain, sendTestMail, null);
    }

    // Runs an SMTP dialogue step by step and throws on the first unexpected reply: greeting 220,
    // HELO 250, optional STARTTLS, optional AUTH LOGIN, MAIL FROM, RCPT TO and optionally DATA. It
    // returns normally on success. IOExceptions, the RuntimeExceptions from readSmtp and any other
    // exception all reach the caller as IllegalArgumentException, carrying the server's reply
    // where there is one.
    public void checkSmtp(String host, String user, String pass, int port, int timeout, int security, String mailFrom, String mailTo, String domain, boolean sendTestMail, File rfc822file) throws IllegalArgumentException
    {
        String myDomain = "sender.example";
        if (domain != null) myDomain = domain;

        String me = "check@"+myDomain;
        if (mailFrom != null) me = AntispamUtil.getEmailAddress(mailFrom);

        String you = "support@recipient.example";
        if (mailTo != null) you = AntispamUtil.getEmailAddress(mailTo);

        // Each debug run replaces the trace buffer, so getTrace afterwards shows only this call;
        // the masked value is null when no password is given.
        if (debug) 
        {
            // the password itself is never written to the trace
            String maskedPass = (pass != null) ? "****" : null;
            baosTrace = new ByteArrayOutputStream();
            psTrace = new PrintStream(baosTrace);
            psTrace.println("Check SMTP " + host + ":" + port + " user=" + user + " pass=" + maskedPass + "  to=" + timeout + " security=" + security + " MailFrom=" + me + " RcptTo=" + you + " domain=" + myDomain);
            System.err.println("Check SMTP ("+host+","+user+","+maskedPass+","+port + "," + timeout + "," + security + "," + me + "," + you + "," + myDomain + ")");
        }

        Socket socket = null;
        PrintWriter out = null;
        BufferedReader in = null;
        String s;

        try
        {
            boolean supportTls = false;
            boolean ehloDone = false;

            // Only SECURITY_SSL opens an SSL socket at once; the TLS modes start in plain text and
            // upgrade after STARTTLS.
            socket = getSocket(host, port, timeout, (security == SECURITY_SSL));
            out = new PrintWriter(socket.getOutputStream(), true);

            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            // Read initial SMTP response
            s = readSmtp(in);

            // Any greeting other than 220 means the port is not speaking SMTP. readSmtp itself
            // throws for an empty or too short reply, so here only the code is tested.
            if (s == null || !s.startsWith("220")) throw new IllegalArgumentException("Not an active SMTP server: " + smtpAnswer);

            // Say HELO
            write("HELO "+myDomain, out);

            // HELO always comes first and must get 250; EHLO is sent afterwards only for the TLS
            // modes or for authentication.
            s = readSmtp(in);
            if (!s.startsWith("250")) throw new IllegalArgumentException("Not an active SMTP server: " + smtpAnswer);

            // Security
            if (security == SECURITY_TRY_TLS || security == SECURITY_TLS)
            {
                // STARTTLS is looked for in the EHLO capability lines held in smtpResponses.
                // TRY_TLS carries on in plain text when it is missing, while TLS stops with an
                // error.
                write("EHLO "+myDomain, out);

                s = readSmtp(in);
                if (!s.startsWith("250")) throw new IllegalArgumentException("Not an active SMTP server; " + smtpAnswer);

                for(int i=0; i<smtpResponses.size(); i++)
                {
                    if (smtpResponses.get(i).indexOf("STARTTLS") != -1) { supportTls = true; break; }
                }

                if (!supportTls && security == SECURITY_TLS) throw new IllegalArgumentException("TLS not supported");

                if (supportTls)
                {
                    write("STARTTLS", out);

                    s = readSmtp(in);
                    if (!s.startsWith("220")) throw new IllegalArgumentException("Error in TLS protocol: " + smtpAnswer);

                    try
                    {
                        // Wraps the already connected socket with autoClose true, so closing the
                        // SSL socket also closes the plain one; the server port is taken from the
                        // open connection.
                        Socket old = socket;

                        SSLSocketFactory sfact = (SSLSocketFactory) SSLSocketFactory.getDefault();

                        SSLSocket securedSocket = (SSLSocket)sfact.createSocket(old, host, old.getPort(), true);
                        SSLParameters sslParams = securedSocket.getSSLParameters();
                        // The HTTPS identification algorithm makes the handshake check the server
                        // certificate against host, so a name mismatch fails here as an
                        // IOException.
                        sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                        securedSocket.setSSLParameters(sslParams);
                        securedSocket.setUseClientMode(true);
                        securedSocket.startHandshake();

                        socket = securedSocket;
                        // A new writer and reader are needed because the old ones are bound to the
                        // plain streams, which the server no longer reads as SMTP after the
                        // handshake.
                        out = new PrintWriter(socket.getOutputStream(), true);
                        secured = true;

                        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        if (debug) System.err.println("error while switching to secured mode : " + e.toString());
                        // Rethrown to the outer handler, which turns it into an
                        // IllegalArgumentException.
                        throw e;
                    }
                }
            }

            // AUTH
            if (user != null && user.length() > 0 && pass != null && pass.length() > 0)
            {
                // Authentication runs only when the user and the password are both non-empty. A
                // fresh EHLO is sent because SMTP requires one after STARTTLS, and the AUTH
                // capability may only be announced then.
                write("EHLO "+myDomain, out);

                s = readSmtp(in);
                if (!s.startsWith("250")) throw new IllegalArgumentException("Extended SMTP protocol not supported: " + smtpAnswer);
                // Records that the post-TLS EHLO has been sent, so the later block that would
                // repeat it is skipped.
                if (supportTls) ehloDone = true;

                boolean supportAuth = false;
                boolean shouldTls = false;
                // A line containing both AUTH and STARTTLS counts only as AUTH because of the
                // else. A server that offers STARTTLS but no AUTH is taken to hide authentication
                // behind TLS, so the check stops with that hint rather than going on
                // unauthenticated.
                for(int i=0; i<smtpResponses.size(); i++)
                {
                    if (smtpResponses.get(i).indexOf("AUTH") != -1) supportAuth = true;
                    else if (smtpResponses.get(i).indexOf("STARTTLS") != -1) shouldTls = true;
                }
                if (!supportAuth && shouldTls) throw new IllegalArgumentException("Should connect using TLS");

                if (supportAuth)
                {
                    // In AUTH LOGIN the server prompts with 334 twice. The client answers with the
                    // Base64 user name and then the Base64 password, and 235 confirms success.
                    write("AUTH LOGIN", out);

                    s = readSmtp(in);
                    if (!s.startsWith("334")) throw new RuntimeException("Auth command error: " + smtpAnswer);

                    write(new String(Base64Coder.encode(user)), out);

                    s = readSmtp(in);
                    if (!s.startsWith("334")) throw new IllegalArgumentException("User auth error: " + smtpAnswer);

                    // The password is printed directly instead of through write, so it never
                    // reaches System.err, the trace or the log.
                    out.print(new String(Base64Coder.encode(pass)) + "\r\n");
                    out.flush();

                    s = readSmtp(in);
                    if (!s.startsWith("235")) throw new IllegalArgumentException("User authentication failed: " + smtpAnswer);
                }
            }

            // Covers a TLS session without credentials, which still needs its post-TLS EHLO before
            // MAIL FROM.
            if (supportTls && !ehloDone)
            {
                write("EHLO "+myDomain, out);

                s = readSmtp(in);
                if (!s.startsWith("250")) throw new IllegalArgumentException("Extended SMTP protocol not supported: " + smtpAnswer);
            }
            
            // MAIL FROM
            if (!"-".equals(me))
            {
                // A sender of "-" skips MAIL FROM, so only the connection, TLS and authentication
                // are tested.
                write("MAIL FROM:<"+me+">", out);

                s = readSmtp(in);
                if (!s.startsWith("250"))
                {
                    // The error message joins the first reply line with every continuation line,
                    // one per line.
                    StringBuilder sb = new StringBuilder(smtpAnswer.trim());
                    for(int i=0; i<smtpResponses.size(); i++) sb.append("\n" + smtpResponses.get(i).trim());
                    throw new IllegalArgumentException(sb.toString());
                }
            }

            // RCPT TO
            if (!"-".equals(mailTo))
            {
                // The skip test looks at the raw mailTo argument, not at the derived recipient. A
                // reply of 251 (user not local, will forward) is accepted as well as 250.
                write("RCPT TO:<"+you+">", out);
    
                s = readSmtp(in);
                if (!s.startsWith("250") && !s.startsWith("251"))
                {
                    StringBuilder sb = new StringBuilder(smtpAnswer.trim());
                    for(int i=0; i<smtpResponses.size(); i++) sb.append("\n" + smtpResponses.get(i).trim());
                    throw new IllegalArgumentException(sb.toString());
                }
            }

            // The message ends with an empty line and a line holding only ".", which closes DATA;
            // the server must then answer 250 to confirm acceptance.
            if (sendTestMail)
            {
                write("DATA", out);

                s = readSmtp(in);
                if (!s.startsWith("354")) throw new IllegalArgumentException("Error talking to remote Server (send data command - waiting 354, got [" + s + "])");

                if (rfc822file == null)
                {
                    // The Message-ID is the current time in milliseconds inside angle brackets.
                    write("Date: "+new Date(), out);
                    write("From: "+me, out);
                    write("To: "+you, out);
                    write("Message-ID: <"+System.currentTimeMillis()+">", out);

                    // A French default locale gives a French subject and body; any other locale
                    // gives the English ones.
                    String lang = Locale.getDefault().getLanguage().toLowerCase();
                    if ("fr".equals(lang)) write("Subject: Message de test", out);
                    else write("Subject: Test Message", out);

                    write("MIME-Version: 1.0", out);
                    write("Content-Type: text/plain; charset=ISO-8859-1", out);
                    write("Content-Transfer-Encoding: 7bit", out);
                    write("", out);

                    if ("fr".equals(lang)) write("Ceci est un message de test...", out);
                    else write("This is a test message...", out);
                }
                else
                {
                    // The file's lines are sent unchanged, each ended with CRLF through write, so
                    // they also appear in the trace.
                    String line;
                    FileReader fileReader = new FileReader(rfc822file);
                    BufferedReader reader = new BufferedReader(fileReader);
                    while((line = reader.readLine()) != null)
                    {
                        write(line, out);
                    }
                    reader.close();
                }

                write("", out);
                write(".", out);

                s = readSmtp(in);
                if (!s.startsWith("250")) throw new IllegalArgumentException("Error talking to remote Server (end data transmission - waiting 250, got [" + s + "])");
            }
        }
        catch (IOException e)
        {
            // Every failure is written to the trace, when one exists, before it is rethrown as
            // IllegalArgumentException. Here it carries the bare IOException message; below, an
            // IllegalArgumentException passes unchanged and anything else is wrapped with its full
            // toString.
            if (psTrace != null) psTrace.println(e.toString());
            if (debug) e.printStackTrace();
            throw new IllegalArgumentException(e.getMessage());
        }
        catch(IllegalArgumentException iae)
        {
            if (psTrace != null) psTrace.println(iae.toString());
            throw iae;
        }
        catch(Exception e)
        {
            if (psTrace != null) psTrace.println(e.toString());
            if (debug) e.printStackTrace();
            throw new IllegalArgumentException(e.toString());
        }
        finally
        {
            // QUIT is attempted whatever the outcome. Any failure there is ignored, including a
            // writer that was never created, so it cannot mask the result.
            try { write("QUIT", out); s = readSmtp(in); } catch(Exception e) { }
            try
            {
                if (socket != null) socket.close();
            }
            catch(Exception e) { }
        }
    }

    // A timeout below 1 gives a blocking connect and no read timeout. Otherwise the host is
    // resolved first, and the same number of milliseconds bounds both the connect and each later
    // read; 5000 waits at most five seconds for either. Every exception leaves as
    // IllegalArgumentException naming host and port.
    private Socket getSocket(String host, int port, int timeout, boolean ssl) throws IllegalArgumentException
    {
        if (debug)
        {
            System.err.println("getSocket("+host+","+port+","+timeout+","+ssl+")");
            if (psTrace != null) psTrace.println("Connect on " + host + ":" + port + " timeout:" + timeout + " ssl:" + ssl);
        }

        try
        {
            Socket socket;

            // No timeout
            if (timeout < 1)
            {
                // Here the constructor resolves and connects in one step, waiting as long as the
                // system allows.
                if (ssl == false) socket = new Socket(host, port);
                else socket = (Socket) ((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(host, port);
            }

            // Timeout
            else
            {
                InetAddress addr = InetAddress.getByName(host);
                InetSocketAddress iaddr = new InetSocketAddress(addr, port);

                if (ssl)
                {
                    SocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                    socket = socketFactory.createSocket();
                }
                else
                {
                    socket = new Socket();
                }

                socket.connect(iaddr, timeout);
                socket.setSoTimeout(timeout);
            }

            return socket;
        }
        catch(UnknownHostException e)
        {
            // UnknownHostException, ConnectException and SocketTimeoutException are subclasses of
            // IOException, so they must be caught before it to keep their own messages.
            if (psTrace != null) psTrace.println("Unknown host: " + host + ":" + port);
            throw new IllegalArgumentException("Unknown host: " + host + ":" + port);
        }
        catch(ConnectException e)
        {
            if (psTrace != null) psTrace.println(e.getMessage() + ": " + host + ":" + port);
            throw new IllegalArgumentException(e.getMessage() + ": " + host + ":" + port);
        }
        catch(SocketTimeoutException e)
        {
            if (psTrace != null) psTrace.println("Server/port unreachable: " + host + ":" + port);
            throw new IllegalArgumentException("Server/port unreachable: " + host + ":" + port);
        }
        catch(IOException e)
        {
            if (psTrace != null) psTrace.println(e.getMessage() + ": " + host + ":" + port);
            throw new IllegalArgumentException(e.getMessage() + ": " + host + ":" + port);
        }
        catch(Exception e)
        {
            if (psTrace != null) psTrace.println(e.getMessage() + ": " + host + ":" + port);
            throw new IllegalArgumentException(e.getMessage() + ": " + host + ":" + port);
        }
    }

    // Reads one SMTP reply and returns its three-digit code; a line whose fourth character is '-'
    // announces more lines. For "250-host", "250-STARTTLS", "250 OK" it returns "250", leaves
    // "250-host" in smtpAnswer and puts ["250-STARTTLS", "250 OK"] in smtpResponses. Read errors
    // and replies shorter than three characters, end of stream included, throw RuntimeException.
    private String readSmtp(BufferedReader in)
    {
        try
        {
            // A new list per reply keeps the capability scans from seeing lines of an earlier
            // reply.
            smtpResponses = new ArrayList<String>();

            smtpAnswer = in.readLine();
            String s = smtpAnswer;
            if (debug) System.err.println("<-- " + s + ((secured)?" (secured)":""));
            if (psTrace != null) psTrace.println("<-- " + s + ((secured)?" (secured)":""));

            if (s == null) s = "";
            else s = s.trim();

            if (s.length() < 3) throw new RuntimeException("SMTP Response too short. Aborting Send. Response: [" + s + "]");

            String responseCode = s.substring(0, 3);

            while((s.length() >= 4) && (s.substring(3, 4).equals("-")))
            {
                s = in.readLine().trim();

                if (debug) System.err.println("<-- " + s + ((secured)?" (secured)":""));
                if (psTrace != null) psTrace.println("<-- " + s + ((secured)?" (secured)":""));
                smtpResponses.add(s);
            }

            return responseCode;
        }
        catch(IOException ioe)
        {
            throw new RuntimeException("Error reading from socket: "+ ioe.getMessage());
        }
    }

    // Sends one line with the CRLF ending that SMTP and POP3 require, and flushes at once so the
    // server has it before the reply is awaited. The line is echoed to the console, the trace and
    // the log as each is enabled.
    private void write(String message, PrintWriter out)
    {
        out.print(message + "\r\n");
        out.flush();

        if (debug) System.err.println("--> " + message + ((secured)?" (secured)":""));
        if (psTrace != null) psTrace.println("--> " + message + ((secured)?" (secured)":""));
        if (log.isDebugEnabled()) log.debug("--> " + message + ((secured)?" (secured)":""));
    }

    public int checkMailbox(MailAccount ma) throws IllegalArgumentException
    {
        // Uses a 20000 ms timeout.
        return checkMailbox(ma, 20000);
    }
    
    // Returns the number of messages in the account's mailbox folder, opened read-only. A plain
    // socket probe first checks that the server answers, so an unreachable host gets getSocket's
    // message. JavaMail then connects, resolves the folder named by getMbox under the default
    // folder and counts. Every failure becomes an IllegalArgumentException prefixed with the
    // account text.
    public int checkMailbox(MailAccount ma, int timeout) throws IllegalArgumentException
    {
        if (debug)
        {
            baosTrace = new ByteArrayOutputStream();
            psTrace = new PrintStream(baosTrace);
            psTrace.println("checkMailbox " + ma.toString());
            System.err.println("checkMailbox " + ma.toString());
        }

        // Works on a copy, so per-account settings never reach the JVM's system properties or the
        // next call.
        Properties prop = StringUtility.cloneProperties(System.getProperties());

        prop.put("mail."+ma.getProto()+".timeout", ""+timeout);

        // With fallback false, JavaMail does not retry in plain text when the SSL connection
        // fails.
        if (ma.isSsl())
        {
            prop.put("mail."+ma.getProto()+".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            prop.put("mail."+ma.getProto()+".socketFactory.fallback", "false");
            prop.put("mail."+ma.getProto()+".port", ""+ma.getPort());
            prop.put("mail."+ma.getProto()+".socketFactory.port", ""+ma.getPort());
        }
        // APOP is requested for pop3 accounts with secured authentication, and STARTTLS for imap
        // accounts with TLS; other combinations get neither.
        if ("pop3".equals(ma.getProto()) && ma.isSecuredAuth())
        {
            prop.put("mail.pop3.apop.enable", "true");
        }
        else if ("imap".equals(ma.getProto()) && ma.isTls())
        {
            prop.put("mail.imap.starttls.enable", "true");
        }

        Store store = null;
        try
        {
            int port = ma.getPort();
            // A port of -1 makes the probe use 143 for imap and 110 otherwise. The URLName below
            // still gets the raw -1 and so leaves the port to the provider's default.
            if (port == -1) port = ("imap".equals(ma.getProto())) ? 143 : 110;
            Socket socket = getSocket(ma.getHost(), port, timeout, ma.isSsl());
            socket.close();

            Session session = Session.getInstance(prop);
            if (debug) session.setDebugOut(psTrace);
            session.setDebug(debug);
            URLName url = new URLName(ma.getProto(), ma.getHost(), ma.getPort(), ma.getMbox(), ma.getUser(), ma.getPassword());

            store = session.getStore(url);
            store.connect(); // will throw AuthenticationFailedException if failed

            Folder folder = store.getDefaultFolder();
            if (folder == null) throw new IllegalArgumentException(ma.toString() + " = No default folder");
            folder = folder.getFolder(ma.getMbox());
            if (folder == null) throw new IllegalArgumentException(ma.toString() + " = Invalid folder (" + ma.getMbox() + ")");
            folder.open(Folder.READ_ONLY);
            int totalMessages = folder.getMessageCount();
            folder.close(false);

            return totalMessages;
        } 
        catch (AuthenticationFailedException e)
        {
            // Strips the package from the exception class name. In
            // "javax.mail.AuthenticationFailedException: bad login" the last dot before the colon
            // follows "mail", so s becomes "AuthenticationFailedException: bad login". Text
            // without a colon is kept whole.
            String s = e.toString().trim();

            int sc = s.indexOf(':');
            if (sc != -1)
            {
                String ex = s.substring(0, sc);
                int dot = ex.lastIndexOf('.');
                if (dot != -1) s = s.substring(dot + 1);
            }

            if (psTrace != null) psTrace.println(ma.toString() + " = " + s);

            throw new IllegalArgumentException(ma.toString() + " = " + s);
        } 
        catch (MessagingException e)
        {
            // When the exception wraps a cause, the cause's text is reported instead, with the
            // same package stripping.
            Throwable cause = (e.getCause() != null) ? e.getCause() : e;
            String s = cause.toString().trim();

            int sc = s.indexOf(':');
            if (sc != -1)
            {
                String ex = s.substring(0, sc);
                int dot = ex.lastIndexOf('.');
                if (dot != -1) s = s.substring(dot + 1);
            }

            if (psTrace != null) psTrace.println(ma.toString() + " = " + s);

            throw new IllegalArgumentException(ma.toString() + " = " + s);
        } 
        catch(IllegalArgumentException iae)
        {
            // Messages from the probe or the folder checks are rethrown with the account prefixed.
            throw new IllegalArgumentException(ma.toString() + " = " + iae.getMessage());
        }
        catch(Exception e)
        {
            if (psTrace != null) e.printStackTrace(psTrace);
            throw new IllegalArgumentException(ma.toString() + " = " + e.toString());
        }
        finally
        {
            // Closing the store is attempted on every path, and a close failure never replaces the
            // count or the original exception.
            if (store != null) try { store.close(); } catch(Exception ignore) { }
        }
    }

    // Deletes the messages whose UIDLs are the keys of list, over IMAP or POP3 according to the
    // account's protocol.
    public void deleteMails(MailAccount ma, Map<String,String> list)
    {
        deleteMails(ma, list, null);
    }

    public void deleteMails(MailAccount ma, Map<String,String> list, Map<String,String> info)
    {
        // The info map is used only on the POP3 path, where it adds text to the log lines.
        if ("imap".equals(ma.getProto())) deleteImapMails(ma, list);
        else deletePopMails(ma, list, info);
    }

    public void deletePopMails(MailAccount ma, Map<String,String> map) 
    {
        deletePopMails(ma, map, null);
    }

    // Deletes on a POP3 server every message whose UIDL is a key of map, then removes those UIDLs
    // from the account's list file. The server's UIDL listing is mapped to message numbers, and
    // each match gets one DELE; a failed DELE is logged and the loop goes on. Nothing is thrown:
    // every failure, including the list file lock timeout, ends in the log.
    public void deletePopMails(MailAccount ma, Map<String,String> map, Map<String,String> info) 
    {
        log4j.debug("delete " + map.size() + " messages on POP server " + ma.toString() + " (" + map.keySet() + ")");

        Socket socket = null;
        
        try 
        { 
            // The connection has no connect or read timeout.
            int port = 110;
            if (ma.getPort() > 0) port = ma.getPort();
            
            if(ma.isSsl()) 
            {
                SocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                socket = socketFactory.createSocket(ma.getHost(), port);
            }
            else 
            {
                socket = new Socket(ma.getHost(), port);
            }
            
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), 
                    true);
            
            popAuth(ma, in, out);

            // sendCommand consumes only the +OK status line; the loop below reads the listing up
            // to the lone ".".
            sendCommand("UIDL", in, out);

            ArrayList<String> pop = new ArrayList<String>();
            ArrayList<String> uid = new ArrayList<String>();

            String line;
            while((line = in.readLine()) != null && !".".equals(line))
            {
                StringParser sp = new StringParser(line);

                String num = sp.nextToken();
                String uidl = sp.nextToken();
                // Only the map's keys matter. UIDLs the server no longer has are not added to uid,
                // so they stay in the list file.
                if (map.get(uidl) != null)
                {
                    pop.add(num);
                    uid.add(uidl);
                    log4j.debug("add msg " + num + " (" + uidl + ") to list");
                }
            }

            int nbmsg = 0;
            // uid keeps every matched UIDL, including one whose DELE failed, and that whole list
            // is what updatePopFile removes.
            for(int i=0; i<pop.size(); i++)
            {
                try
                {
                    sendCommand("DELE " + pop.get(i), in, out);
                    String uidl = uid.get(i);
                    String inf = "";
                    if (info != null && info.get(uidl) != null) inf = " (" + info.get(uidl) + ")";
                    log4j.debug("message " + pop.get(i) + " (" + uidl + ") deleted from " + ma.toStringShort() + inf);
                    swlog.info("message " + pop.get(i) + " (" + uidl + ") deleted from " + ma.toStringShort() + inf);
                    nbmsg++;
                }
                catch(IOException e)
                {
                    log4j.error("while deleting message " + pop.get(i), e);
                }
            }

            // Under POP3 the marked messages are removed only when the session ends with QUIT, so
            // an error before this line leaves them on the server.
            sendCommand("QUIT", in, out);

            swlog.info(nbmsg + " messages deleted from " + ma.toStringShort());
            
            // Reached only after QUIT succeeded; updatePopFile needs the zenvizo.base property.
            updatePopFile(ma.getEmail(), uid);
            log4j.debug("pop file updated for " + ma.getEmail());
        }
        catch(Exception e)
        {
            // The lock timeout message from updatePopFile contains "locked" and is logged without
            // a stack trace; other errors are logged with one.
            if (e.getMessage() != null && e.getMessage().indexOf("locked") != -1) log4j.error("delete POP Mail : " + e.toString());
            else log4j.error("delete POP Mail", e);
        }
        finally
        {
            // socket is null when the connect failed; the resulting NullPointerException is
            // swallowed along with other close errors.
            try { socket.close(); } catch(Exception ignore) { }
        }
    }

    // Deletes IMAP messages by UID: login, then one UID STORE adding \Deleted per key of map, then
    // EXPUNGE to remove them, then LOGOUT. Tags run c01, c02 up to c09, then c010, so each stays
    // unique within the session. Any refused command ends the sequence, and the error is printed,
    // not thrown.
    public void deleteImapMails(MailAccount ma, Map<String,String> map) 
    {
        Socket socket = null;
        
        try 
        { 
            int port = 143;
            if (ma.getPort() > 0) port = ma.getPort();
            
            if (ma.isSsl()) socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(ma.getHost(), port);
            else socket = new Socket(ma.getHost(), port);
            if (debug) System.err.println("DeleteImapMails(" + ma.getHost() + ":" + port + ")");
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), 
                    true);
            
            int count = 1;
            // The password travels in the login command line as it is, over SSL only when the
            // account asks for it.
            sendImapCommand("c0"+(count++), "login " + ma.getUser() + " " + ma.getPassword(), in, out);

            Iterator<String> it = map.keySet().iterator();
            while(it.hasNext())
            {
                String uidl = it.next();
                sendImapCommand("c0"+(count++), "UID STORE " + uidl + " +FLAGS (\\Deleted)", in, out);
            }

            sendImapCommand("c0"+(count++), "EXPUNGE", in, out);
            sendImapCommand("c0"+(count++), "LOGOUT", in, out);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try { socket.close(); } catch(Exception ignore) { }
        }
    }

    // Removes the given UIDLs from the account's list file while holding an exclusive lock on a
    // companion file named <list>.lck. Up to 50 attempts 100 ms apart give roughly five seconds
    // before an IOException reports the measured wait. tryLock returns null when another process
    // holds the lock and throws OverlappingFileLockException when this JVM does; both mean wait
    // and retry.
    private void updatePopFile(String user, ArrayList<String> list) throws IOException
    {
        File lockfile = null;
        FileLock lock = null;
        FileChannel channel = null;
        
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("var");
        sb.append(File.separatorChar).append("jeefsgw");
        sb.append(File.separatorChar).append("SP4MWARS_READ");
        sb.append(File.separatorChar).append(user).append(".lst");
        File file = new File(sb.toString());

        long t0 = System.currentTimeMillis();

        try
        {
            lockfile = new File(file.getParentFile(), file.getName() + ".lck");
            channel = new RandomAccessFile(lockfile, "rw").getChannel();

            for(int i=0; i<50; i++)
            {
                try
                {
                    lock = channel.tryLock();

                    if (lock == null) throw new OverlappingFileLockException();

                    if (debug) System.err.println("MailUtil: file " + file.getName() + " locked");
                    log4j.debug("file " + file.getName() + " locked");

                    break;
                }
                catch(OverlappingFileLockException e)
                {
                    try
                    {
                        Thread.currentThread();
                        // An interrupt ends only this one pause; the retry loop carries on.
                        Thread.sleep(100);
                    } 
                    catch(InterruptedException e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }

            if (lock == null) throw new IOException("file " + file.getName() + " is still locked after " + (System.currentTimeMillis() - t0) + " ms");

            // A missing list file stays missing; nothing is created.
            if (file.exists())
            {
                // The map drops duplicate lines, and the file is rewritten in HashMap iteration
                // order, so the original line order is not kept.
                HashMap<String,String> map = new HashMap<String,String>();

                String line;
                BufferedReader br = new BufferedReader(new FileReader(file));
                while((line = br.readLine()) != null)
                {
                    map.put(line, line);
                }
                br.close();

                for(int i=0; i<list.size(); i++) map.remove(list.get(i));

                // The file is truncated and rewritten while the lock is held, so another caller of
                // updatePopFile never reads a half-written list.
                PrintWriter out = new PrintWriter(new BufferedOutputStream(new FileOutputStream(file, false)));
                Iterator<String> it = map.keySet().iterator();
                while(it.hasNext())
                {
                    String uidl = it.next();
                    out.println(uidl);
                }
                out.flush();
                out.close();
            }
        }
        finally
        {
            // Release, close and delete run in this order, so the lock file is removed only after
            // the lock is given up; each step ignores its own failure.
            if (lock != null) try { lock.release(); } catch(Exception ignore) { }
            if (channel != null) try { channel.close(); } catch(Exception ignore) { }
            if (lockfile != null) try { lockfile.delete(); } catch(Exception ignore) { }
            if (debug) System.err.println("MailUtil: file " + file.getName() + " unlocked");
        }
    }

    // Sends one command and returns the single reply line. A reply starting with -ERR, in any
    // case, becomes an IOException carrying the server's text. For multi-line replies such as
    // UIDL, the caller reads the body.
    private String sendCommand(String command, BufferedReader in, PrintWriter out) throws IOException
    {
        if (debug) System.err.println("--> " + command);
        if (log.isDebugEnabled()) log.debug("--> " + command);
        out.print(command + "\r\n");
        out.flush();
        String answer = in.readLine();
        if (debug) System.err.println("<-- " + answer);
        if (log.isDebugEnabled()) log.debug("<-- " + answer);
        if (answer.toLowerCase().startsWith("-err")) throw new IOException(answer);
        return answer;
    }
    
    // Sends a tagged IMAP command and reads one line, which must start with the tag followed by "
    // ok", case ignored, for example "c02 OK done". An untagged line arriving first counts as a
    // failure.
    private void sendImapCommand(String id, String command, BufferedReader in, PrintWriter out) throws IOException
    {
        out.print(id + " " + command + "\r\n");
        out.flush();
        String answer = in.readLine();
        if (!answer.toLowerCase().startsWith(id + " ok")) throw new IOException(answer);
    }
    
    // Writes the UIDLs from getReadMailList to file, one per line, replacing its content. A
    // connection failure propagates as IllegalArgumentException from getReadMailList; only file
    // errors are swallowed, and they are printed in debug mode.
    public void createReadMailList(File file, MailAccount ma, String periode)
    {
        ArrayList<String> uidls = getReadMailList(ma, periode);

        try
        {
            PrintWriter outf = new PrintWriter(new BufferedOutputStream(new FileOutputStream(file, false)));
            for(int i=0; i<uidls.size(); i++) outf.println(uidls.get(i));
            outf.close();

            swlog.info("SpamWars started for address " + ma.getEmail() + " : " + uidls.size() + " messages left on server");
        }
        catch(Exception e)
        {
            if (debug) e.printStackTrace();
        }
    }

    // Returns the UIDLs of messages dated before now minus the period, walking the listing from
    // the last message to the first. Messages dated at or after the cutoff are skipped, and one
    // whose Date is missing or fails to parse is kept without ending the walk. Once an older
    // message is found, every earlier message is taken without reading its headers. With "1d" and
    // messages 1 to 5, where 4 and 5 are from today and 3 is two days old, the result is [3, 2,
    // 1].
    public ArrayList<String> getReadMailList(MailAccount ma, String periode)
    {
        // 172800000 ms is 48 hours, the fallback when the period text cannot be parsed.
        long period = 172800000;
        try { period = DateUtil.getDuration(periode); } catch(Exception e) { }
        // When the period exceeds the current time, minTime is zero or less. No message can then
        // count as older, and every message with a parsable date is skipped.
        long minTime = System.currentTimeMillis() - period;

        Socket socket = null;
        ArrayList<String> uidls = new ArrayList<String>();
        
        try 
        { 
            int port = 110;
            if (ma.getPort() > 0) port = ma.getPort();
            
            if(ma.isSsl()) 
            {
                SocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                socket = socketFactory.createSocket(ma.getHost(), port);
            }
            else 
            {
                socket = new Socket(ma.getHost(), port);
            }
            
            if (debug) System.err.println("CreateReadMailList("+ma.getHost()+ ":" + port + ")");

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), 
                    true);
            
            popAuth(ma, in, out);

            // MailDateFormat reads RFC 822 style Date header values.
            SimpleDateFormat sdf = new MailDateFormat();

            // The SMTP helper write is used for the POP commands too; it adds the same CRLF ending
            // and trace output.
            write("uidl", out);
            // Consumes the +OK status line before the listing.
            String s = readPop(in);

            ArrayList<String> list = new ArrayList<String>();
            while((s = readPop(in)) != null && !".".equals(s)) list.add(s);

            boolean older = false;
            // The early stop below assumes that higher message numbers are the more recent
            // arrivals.
            for(int i=(list.size()-1); i>=0; i--)
            {
                String line = list.get(i);

                StringParser sp = new StringParser(line);

                String num = sp.nextToken();
                String uidl = sp.nextToken();

                boolean ignore = false;
                if (!older)
                {
                    // TOP n 0 returns only the headers. The inner loop always reads up to the lone
                    // ".", so the next command starts on a clean reply.
                    write("top " + num + " 0", out);

                    boolean dateFound = false;
                    while((s = readPop(in)) != null && !".".equals(s))
                    {
                        // The header name is matched without regard to case, with exactly one
                        // following space. Every Date line is evaluated, so a later one can change
                        // the outcome.
                        if (s.toLowerCase().startsWith("date: "))
                        {
                            dateFound = true;
                            
                            s = s.substring(6).trim();

                            try
                            {
                                Date date = sdf.parse(s);
                                if (date == null)
                                {
                                    if (debug)
                                    {
                                        System.err.println();
                                        System.err.println("date " + num + " ( " + s + " ) unparsable...");
                                    }
                                    ignore = true;
                                }
                                else if (minTime > 0 && date.getTime() < minTime)
                                {
                                    older = true;
                                }
                                else
                                {
                                    ignore = true;
                                }
                            }
                            catch(Exception e)
                            {
                                // A parse exception sets no flag, so the message is kept.
                                if (debug)
                                {
                                    System.err.println();
                                    System.err.println("date " + num + " ( " + s + " ) : " + e.getMessage());
                                }
                            }
                        }
                    }

                    if (!dateFound && debug)
                    {
                        System.err.println();
                        System.err.println("date " + num + " not found");
                    }
                }

                if (!ignore) uidls.add(uidl);
            }

            write("quit", out);
            s = readPop(in);
        }
        catch(Exception e)
        {
            if (debug) e.printStackTrace();
            throw new IllegalArgumentException(e.toString());
        }
        finally
        {
            try { socket.close(); } catch(Exception ignore) { }
        }

        return uidls;
    }

    // Reads one POP line, echoes it and turns an -ERR reply into an IOException. It does not stop
    // at the terminating "."; callers test for that themselves.
    private String readPop(BufferedReader in) throws IOException
    {
        String s = in.readLine();
        if (debug) System.err.println("<-- " + s);
        if (log.isDebugEnabled()) log.debug("<-- " + s);
        if (s.toLowerCase().startsWith("-err")) throw new IOException(s);
        return s;
    }

    // Finds the messages dated after now minus the period, or whose date parse yields null, and
    // removes their UIDLs from the account's list file; it returns the number of lines removed.
    // Every message gets a TOP n 0 here, with no early stop. An unparsable period throws before
    // any connection. Errors in the POP dialogue are swallowed, and the file rewrite in finally
    // still runs with the UIDLs gathered so far.
    public int readMailFromPeriod(MailAccount ma, String periode) throws Exception
    {
        int ret = 0;

        long period = DateUtil.getDuration(periode);
        long minTime = System.currentTimeMillis() - period;

        if (debug) 
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
            System.err.println("readMailFromPeriod: " + ma + " after " + sdf.format(new Date(minTime)));
        }

        Socket socket = null;
        HashMap<String,String> uidls = new HashMap<String,String>();

        // debug is switched off for the dialogue so that write and readPop stay quiet; dbg keeps
        // the caller's setting for this method's own messages and is restored in finally.
        boolean dbg = debug;

        try 
        { 
            int port = 110;
            if (ma.getPort() > 0) port = ma.getPort();
            
            socket = getSocket(ma.getHost(), port, 20000, ma.isSsl());

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), 
                    true);
            
            popAuth(ma, in, out);

            SimpleDateFormat sdf = new MailDateFormat();

            debug = false;
            write("uidl", out);
            String s = readPop(in);
            
            ArrayList<String> list = new ArrayList<String>();
            while((s = readPop(in)) != null && !".".equals(s)) list.add(s);

            for(int i=(list.size()-1); i>=0; i--)
            {
                String line = list.get(i);

                StringParser sp = new StringParser(line);

                String num = sp.nextToken();
                String uidl = sp.nextToken();

                if (dbg) System.err.println("num="+num+" "+uidl);

                boolean re_read = false;

                write("top " + num + " 0", out);

                boolean dateFound = false;
                while((s = readPop(in)) != null && !".".equals(s))
                {
                    // Only the first Date header counts; the remaining lines are still read to
                    // drain the TOP reply.
                    if (dateFound) continue;

                    if (s.toLowerCase().startsWith("date: "))
                    {
                        dateFound = true;
                        
                        s = s.substring(6).trim();

                        try
                        {
                            Date date = sdf.parse(s);

                            if (date == null)
                            {
                                if (dbg)
                                {
                                    System.err.println("date " + num + " ( " + s + " ) unparsable...");
                                }
                                swlog.info("date " + num + " ( " + s + " ) unparsable...");
                                re_read = true;
                            }
                            else if (date.getTime() > minTime)
                            {
                                re_read = true;

                                if (dbg) System.err.println(num + " is newer : " + s);
                                swlog.info(num + " is newer : " + s);
                            }
                            else
                            {
                                // Also reached for a date exactly at the cutoff, whose UIDL
                                // therefore stays in the list.
                                if (dbg) System.err.println(num + " is older : " + s);
                                swlog.info(num + " is older : " + s);
                            }
                        }
                        catch(Exception e)
                        {
                            if (dbg)
                            {
                                System.err.println("date " + num + " ( " + s + " ) : " + e.getMessage());
                            }
                            swlog.error("date " + num + " ( " + s + " ) : " + e.getMessage());
                        }
                    }
                }

                if (!dateFound)
                {
                    if (dbg) System.err.println("date " + num + " not found");
                    swlog.info("date " + num + " not found");
                }

                if (re_read) 
                {
                    if (dbg) System.err.println("add uidl " + uidl + " to read");
                    swlog.info("add uidl " + uidl + " to read");
                    // The map serves as the set of UIDLs to drop from the list file.
                    uidls.put(uidl, uidl);
                }
            }

            write("quit", out);
            s = readPop(in);
        }
        catch(Exception e)
        {
            if (debug) e.printStackTrace();
        }
        finally
        {
            debug = dbg;
            try { socket.close(); } catch(Exception ignore) { }

            try
            {
                StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
                sb.append(File.separatorChar).append("var");
                sb.append(File.separatorChar).append("jeefsgw");
                sb.append(File.separatorChar).append("SP4MWARS_READ");
                sb.append(File.separatorChar).append(ma.getEmail()).append(".lst");

                File fin = new File(sb.toString());
                // The list is filtered into a temporary copy, which FileUtils.CopyFile then copies
                // over the list before the copy is deleted.
                File fout = File.createTempFile(ma.getEmail(),".tmp");

                String line;
                // A missing list file throws here and the exception is swallowed, leaving ret at
                // zero.
                BufferedReader reader = new BufferedReader(new FileReader(fin));
                PrintWriter out = new PrintWriter(new FileOutputStream(fout, false));

                while((line = reader.readLine()) != null)
                {
                    // Removal goes by whole-line equality, so a UIDL listed twice in the file is
                    // removed and counted twice.
                    if (uidls.get(line) == null)
                    {
                        out.println(line);
                    }
                    else
                    {
                        if (dbg) System.err.println("uidl " + line + " removed...");
                        swlog.info("uidl " + line + " removed...");
                        ret++;
                    }
                }
                out.flush();
                out.close();
                reader.close();

                FileUtils.CopyFile(fout, fin);
                fout.delete();

                if (dbg) System.err.println("file " + fout.getAbsolutePath() + " copied in " + fin.getAbsolutePath());
            }
            catch(Exception ex)
            {
                if (debug) ex.printStackTrace();
            }
        }

        return ret;
    }

    public ArrayList<String> getPopUidl(MailAccount ma) throws IOException
    {
        // Uses a 5000 ms timeout.
        return getPopUidl(ma, 5000);
    }
    
    /** List of UIDL returned by a POP3 server
     */
    public ArrayList<String> getPopUidl(MailAccount ma, int timeout) throws IOException
    {
        // Logs in, sends UIDL and collects the second token of each listing line in server order.
        // IOExceptions pass through unchanged, while other exceptions are printed and wrapped in
        // an IOException.
        Socket socket = null;
        
        try 
        { 
            int port = 110;
            if (ma.getPort() > 0) port = ma.getPort();
            
            socket = getSocket(ma.getHost(), port, timeout, ma.isSsl());
            if (debug)
            {
                System.err.println(ma);
                System.err.println("getPopUidl("+ma.getHost()+ ":" + port + ")");
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), 
                    true);
            
            popAuth(ma, in, out);
            
            sendCommand("UIDL", in, out);

            ArrayList<String> uidls = new ArrayList<String>();

            String line;
            while((line = in.readLine()) != null)
            {
                if (debug) System.err.println("<-- " + line);
                if (log.isDebugEnabled()) log.debug("<-- " + line);
                // The lone "." ends the multi-line UIDL reply, and stopping there leaves the
                // stream ready for QUIT.
                if (".".equals(line)) break;
                StringParser sp = new StringParser(line);
                sp.nextToken();
                String uidl = sp.nextToken();
                uidls.add(uidl);
            }
            
            sendCommand("QUIT", in, out);
            
            return uidls;
        }
        catch(IOException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
        finally
        {
            try { socket.close(); } catch(Exception ignore) { }
        }
    }
    
    /** Retourne les infos des messages dans la liste passée en argument.
     * Ces infos sont : { uid, sujet, from, date, to }
     */
    public ArrayList<String[]> getPopHeader(MailAccount ma, int timeout, ArrayList<String> id, String dateFormat) throws IOException
    {
        // Maps the server's UIDLs to message numbers, then fetches headers with TOP n 0 for each
        // requested UIDL still present. Absent UIDLs are left out, and a UIDL requested twice
        // appears twice. The date is held as epoch milliseconds while the list is built, for
        // sorting, and formatted with dateFormat only after QUIT.
        Socket socket = null;
        
        try 
        { 
            int port = 110;
            if (ma.getPort() > 0) port = ma.getPort();
            
            socket = getSocket(ma.getHost(), port, timeout, ma.isSsl());
            if (debug) System.err.println("getPopHeader("+ma.getHost()+ ":" + port + ")");

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), 
                    true);
            
            popAuth(ma, in, out);
            
            HashMap<String,String> uidls = new HashMap<String,String>();

            sendCommand("UIDL", in, out);

            String line;
            while((line = in.readLine()) != null)
            {
                if (debug) System.err.println("<-- " + line);
                if (".".equals(line)) break;

                StringParser sp = new StringParser(line);

                String num = sp.nextToken();
                String uidl = sp.nextToken();
                uidls.put(uidl, num);
            }

            // For each message headers

            ArrayList<String[]> retr = new ArrayList<String[]>();

            SimpleDateFormat sdf = new MailDateFormat();

            SimpleDateFormat sdf2 = new SimpleDateFormat(dateFormat);

            for(int i=0; i<id.size(); i++)
            {
                if (debug) System.err.println("uid "+i+" = " + id.get(i));

                String num = uidls.get(id.get(i));
                if (num != null)
                {
                    write("top " + num + " 0", out);
                    String[] header = new String[5];

                    header[0] = id.get(i);

                    // Header names are matched case-sensitively at the start of the line, and
                    // folded continuation lines are not joined, so only the first physical line of
                    // each header is used.
                    while((line = readPop(in)) != null && !".".equals(line))
                    {
                        if (line.startsWith("Date:"))
                        {
                            try
                            {
                                Date date = sdf.parse(line.substring(5).trim());
                                // A failed parse leaves the date null; such an entry is appended
                                // at the current end of the list and keeps a null date in the
                                // result.
                                header[3] = "" + date.getTime();
                            }
                            catch(Exception e) { }
                        }
                        else if (line.startsWith("From:"))
                        {
                            header[2] = line.substring(5).trim();
                            try
                            {
                                String from = AntispamUtil.getEmailAddress(header[2]);
                                String name = AntispamUtil.getEmailName(header[2]);
                                // The sender becomes "decoded name <address>", or the bare address
                                // when there is no name; on any error the raw header text stays.
                                if (name.length() > 0) header[2] = MimeCodec.decode(name) + " <" + from + ">";
                                else header[2] = from;
                            }
                            catch(Exception e) { }
                        }
                        else if (line.startsWith("To:"))
                        {
                            header[4] = line.substring(3).trim();
                        }
                        else if (line.startsWith("Subject:"))
                        {
                            header[1] = line.substring(8).trim();
                            try
                            {
                                // The subject is passed through MimeCodec.decode; on failure the
                                // raw text stays.
                                header[1] = MimeCodec.decode(header[1].trim());
                            }
                            catch(Exception e) { }

                        }
                    }

                    // keep the list sorted by date
                    if (retr.size() == 0)
                    {
                        retr.add(header);
                    }
                    else
                    {
                        // Insertion by time: the new entry goes before the first entry with a
                        // later time, so times [100, 300] plus 200 give [100, 200, 300]. Entries
                        // without a time are skipped in the comparison, and an entry that fits
                        // nowhere is appended.
                        boolean found = false;
                        try
                        {
                            if (header[3] != null)
                            {
                                long t0 = Long.parseLong(header[3]);
                                for(int k=0; k<retr.size(); k++)
                                {
                                    try
                                    {
                                        long t = Long.parseLong(retr.get(k)[3]);
                                        if (t0 < t)
                                        {
                                            retr.add(k, header);
                                            found = true;
                                            break;
                                        }
                                    }
                                    catch(Exception e){}
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            System.err.println("DATE=[" + header[3] + "]");
                            e.printStackTrace();
                        }
                        if (!found) retr.add(header);
                    }
                }
            }
            
            sendCommand("QUIT", in, out);

            for(int i=0; i<retr.size(); i++)
            {
                try
                {
                    long t = Long.parseLong(retr.get(i)[3]);
                    // Turns the stored milliseconds into dateFormat text; entries without a date
                    // stay null.
                    retr.get(i)[3] = sdf2.format(new Date(t));
                }
                catch(Exception e) { }
            }

            return retr;
        }
        catch(IOException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
        finally
        {
            try { socket.close(); } catch(Exception ignore) { }
        }
    }

    // Returns a message as a list of lines whose first element marks the form. "MESSAGE" is
    // followed by every line when the LIST size is at most MAIL_MAX_SIZE. "FILE <path>" names a
    // temporary file deleted when the JVM exits. A UIDL not on the server produces the command
    // "list null", and a -ERR reply to it becomes an IOException.
    public ArrayList<String> getPopMessage(MailAccount ma, int timeout, String id) throws IOException
    {
        Socket socket = null;
        PrintWriter pw = null;
        
        try 
        { 
            int port = 110;
            if (ma.getPort() > 0) port = ma.getPort();
            
            socket = getSocket(ma.getHost(), port, timeout, ma.isSsl());
            if (debug) System.err.println("getPopMessage("+ma.getHost()+ ":" + port + ") " + id);

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), 
                    true);
            
            popAuth(ma, in, out);

            HashMap<String,String> uidls = new HashMap<String,String>();

            sendCommand("UIDL", in, out);

            String line;
            while((line = in.readLine()) != null)
            {
                if (debug) System.err.println("<-- " + line);
                if (".".equals(line)) break;

                StringParser sp = new StringParser(line);

                String num = sp.nextToken();
                String uidl = sp.nextToken();
                uidls.put(uidl, num);
            }

            String num = uidls.get(id);
            line = sendCommand("list " + num, in, out);
            StringParser sp = new StringParser(line);
            sp.nextToken();
            sp.nextToken();
            // A LIST reply such as "+OK 3 4521" yields 4521, the third token, as the size in
            // octets.
            int size = Integer.parseInt(sp.nextToken());

            ArrayList<String> mail = new ArrayList<String>();
            
            // large messages are written to a temporary file, only their headers are kept in the list
            if (size > MAIL_MAX_SIZE)
            {
                File file = File.createTempFile("pop", ".eml");
                file.deleteOnExit();
                pw = new PrintWriter(new FileOutputStream(file), true);
                mail.add("FILE " + file.getAbsolutePath());
            }
            else
            {
                mail.add("MESSAGE");
            }

            sendCommand("retr " + num, in, out);
            
            boolean inHeader = true;
            boolean isQuotedPrintable = false;
            String charset = null;
            QuotedPrintableCodec codec = null;
            StringBuilder sb = null;

            while((line = readPop(in)) != null && !".".equals(line))
            {
                if (size <= MAIL_MAX_SIZE) mail.add(line);
                else 
                {
                    pw.println(line);
                    if (inHeader) mail.add(line);
                }

                // The first empty line ends the header. It is still added to the list, since
                // inHeader changes only after the line is stored.
                if (line.length() == 0)
                {
                    inHeader = false;
                }
            }

            // Closing before QUIT completes the file even if QUIT fails; the second close in
            // finally has no further effect.
            if (pw != null) pw.close();
            
            sendCommand("QUIT", in, out);

            return mail;
        }
        catch(IOException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
        finally
        {
            if (pw != null) pw.close();
            try { socket.close(); } catch(Exception ignore) { }
        }
    }

    // Deletes the messages whose UIDLs are in id, skipping those not on the server, and leaves
    // every list file alone. Unlike deletePopMails it has a timeout and throws. A refused DELE
    // ends the method before QUIT, so under POP3 none of the session's deletions take effect.
    public void deletePopMessage(MailAccount ma, int timeout, ArrayList<String> id) throws IOException
    {
        Socket socket = null;
        
        try 
        { 
            int port = 110;
            if (ma.getPort() > 0) port = ma.getPort();
            
            socket = getSocket(ma.getHost(), port, timeout, ma.isSsl());
            if (debug) System.err.println("deletePopMessage("+ma.getHost()+ ":" + port + ") " + id);

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), 
                    true);
            
            popAuth(ma, in, out);

            HashMap<String,String> uidls = new HashMap<String,String>();

            sendCommand("UIDL", in, out);

            String line;
            while((line = in.readLine()) != null)
            {
                if (debug) System.err.println("<-- " + line);
                if (".".equals(line)) break;

                StringParser sp = new StringParser(line);

                String num = sp.nextToken();
                String uidl = sp.nextToken();
                uidls.put(uidl, num);
            }

            for(int i=0; i<id.size(); i++)
            {
                String num = uidls.get(id.get(i));
                if (num != null)
                {
                    sendCommand("dele " + num, in, out);
                }
            }

            sendCommand("QUIT", in, out);
        }
        catch(IOException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
        finally
        {
            try { socket.close(); } catch(Exception ignore) { }
        }
    }

    // Reads the greeting, which must start with +OK, then logs in with USER and PASS, or with APOP
    // when the account asks for secured authentication. For APOP the timestamp runs from the first
    // '<' to the first '>': "+OK ready <123.456@pop>" gives "<123.456@pop>". The digest of the
    // timestamp followed by the password is then sent as APOP defines.
    private void popAuth(MailAccount ma, BufferedReader in, PrintWriter out) throws IOException
    {
        String s = in.readLine();
        if (debug) System.err.println("<-- " + s);
        if (log.isDebugEnabled()) log.debug("<-- " + s);

        if (!s.toLowerCase().startsWith("+ok")) throw new IOException("bad pop server answer: [" + s + "]");

        // APOP timestamp sent in the server greeting
        String timestamp = null;
        int open = s.indexOf('<');
        int close = s.indexOf('>');
        // open > 0 needs some text before '<', and a '>' before the first '<' means no timestamp,
        // so such greetings cannot be used for APOP.
        if (open > 0 && close > open) timestamp = s.substring(open, close+1);

        if (ma.isSecuredAuth() == false)
        {
            sendCommand("USER " + ma.getUser(), in, out);
            // PASS is written directly, not through sendCommand, so the password is not echoed to
            // the console or the log; its reply is still checked for -ERR.
            out.print("PASS " + ma.getPassword() + "\r\n");
            out.flush();
            String answer = in.readLine();
            if (answer.toLowerCase().startsWith("-err")) throw new IOException(answer);
        }
        else
        {
            // Without a timestamp APOP cannot be computed, so secured login fails here.
            if (timestamp == null) throw new IOException("APOP command not suported");
            String msg = timestamp + ma.getPassword();
            sendCommand("APOP " + ma.getUser() + " " + HexaBytes.MD5Digest(msg), in, out);
        }
    }  
}
