/*
 * Serves one SMTP client session on its own thread. run sends the greeting, then reads commands
 * line by line, dispatches on the upper-cased first word and writes numbered replies. A
 * lastCommand state value enforces order: HELO or EHLO before AUTH, MAIL before RCPT, RCPT before
 * DATA. RSET or a finished DATA returns it to a state that allows a new MAIL. Message bodies go to
 * a temp file, which may be passed to AntispamUtil and deleted. All settings come from the owning
 * SMTPSrv's fields, and the socket is closed however the session ends.
 */
package zenvizo.spamwars;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import zenvizo.util.Base64Coder;

class SMTPSrvConnection extends Thread {

    Socket socket;
    SMTPSrv srv;
    /**
     * True while a message body is being read, so read neither trims nor logs body lines.
     */
    private boolean inData;
    /**
     * Reply lines are sent as written; write appends the CRLF.
     */
    private final static String WELCOME_MESSAGE =
            "220 Welcome to SMTP Server.";
    private final static String MESSAGE_DISCONNECT =
            "221 SMTP server signing off.";
    private final static String MESSAGE_OK =
            "250 OK";
    private final static String MESSAGE_COMMAND_ORDER_INVALID =
            "503 Command not allowed here.";
    private final static String MESSAGE_USER_NOT_LOCAL =
            "550 User does not exist.";
    /**
     * The %s placeholder is filled by String.replace with the rejected recipient address, not by
     * format.
     */
    private final static String MESSAGE_USER_NOT_AUTH =
            "554 %s Recipient address rejected: Missing Authentication.";
    private final static String MESSAGE_SEND_DATA =
            "354 Start mail input; end with <CRLF>.<CRLF>";
    private final static String MESSAGE_DATA_REFUSED =
            "451 mail refused";
    private final static String MESSAGE_INVALID_COMMAND =
            "500 Command Unrecognized: ";
    private final static String MESSAGE_MESSAGE_TOO_LARGE =
            "552 Message size exceeds fixed maximum message size.";

    // Authentication messages
    private final static String MESSAGE_AUTH_OK =
            "235 2.7.0 Accepted";
    private final static String MESSAGE_AUTH_KO =
            "535 Error: authentication failed";
    private final static String MESSAGE_AUTH_BAD =
            "501 Error: malformed authentication response";

    // commands
    private final static String COMMAND_HELO = "HELO";
    private final static String COMMAND_EHLO = "EHLO";
    private final static String COMMAND_RSET = "RSET";
    private final static String COMMAND_NOOP = "NOOP";
    private final static String COMMAND_QUIT = "QUIT";
    /**
     * Commands are matched on the first word only, so MAIL, RCPT and AUTH also need a prefix check
     * on the whole line to pick the variant.
     */
    private final static String COMMAND_MAIL_FROM = "MAIL";
    private final static String COMMAND_RCPT_TO = "RCPT";
    private final static String COMMAND_DATA = "DATA";
    private final static String COMMAND_AUTH_LOGIN = "AUTH";
    /**
     * Answered with OK only when the server has licenseServer set; otherwise it gets the
     * unrecognized reply.
     */
    private final static String COMMAND_LICENSE = "SWLI";

    SMTPSrvConnection(SMTPSrv srv, Socket s) {
        this.srv = srv;
        this.socket = s;
    }

    public void run() {
        handleCommand();
    }

    /**
     * Runs the whole session loop. Per-session state (order state, envelope addresses,
     * authentication flag) lives in locals, so connections do not share it. It returns on QUIT, on
     * end of stream or when an exception escapes, and the finally block closes the socket in every
     * case.
     */
    private void handleCommand() {
        PrintWriter out = null;
        BufferedReader in = null;

        // Order state uses the int fields declared at the end of the class; NONE lets MAIL FROM
        // come before any greeting.
        int lastCommand = NONE;
        String fromAddress = null;
        String toAddress = null;
        // Set only by a successful AUTH; it is checked only when a recipient is not accepted and a
        // server user is configured.
        boolean isAuth = false;

        String username = "";
        String userpassord = "";

        try {
            out = new PrintWriter(socket.getOutputStream(), true);
            in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream()));
            write(out, WELCOME_MESSAGE);

            while (true) {
                // The pause applies before each command line, not to the AUTH or DATA reads inside
                // a command.
                if (srv.pause > 0) {
                    Thread.currentThread().sleep(srv.pause);
                }
                String inputString = read(in);
                // null means the client closed the connection.
                if (inputString == null) {
                    break;
                }
                // Example: "mail FROM:<a@b>" gives command MAIL and argument "FROM:<a@b>".
                String command = parseCommand(inputString);
                String argument = parseArgument(inputString);

                //////////////////
                // QUIT
                //////////////////
                if (command.equals(COMMAND_QUIT)) {
                    write(out, MESSAGE_DISCONNECT);
                    break;
                } //////////////////
                  // HELO
                  //////////////////
                else if (command.equals(COMMAND_HELO)) {
                    write(out, "250 " + srv.myIpAddress);
                    lastCommand = HELO;
                } //////////////////
                  // EHLO
                  //////////////////
                else if (command.equals(COMMAND_EHLO)) {
                    // Multi-line EHLO reply: every line but the last starts with "250-", and "250
                    // 8BITMIME" ends it. Extension lines appear only for settings in use.
                    write(out, "250-" + srv.myIpAddress);
                    if (srv.maxSize > 0) {
                        write(out, "250-SIZE " + srv.maxSize);
                    }
                    if (srv.user != null) {
                        // Both the "AUTH " and "AUTH=" spellings are sent, listing the same two
                        // mechanisms.
                        write(out, "250-AUTH PLAIN LOGIN");
                        write(out, "250-AUTH=PLAIN LOGIN");
                    }
                    write(out, "250 8BITMIME");
                    lastCommand = EHLO;
                } //////////////////
                  // AUTH LOGIN
                  //////////////////
                else if (command.equals(COMMAND_AUTH_LOGIN) &&
                         inputString.toUpperCase().startsWith("AUTH LOGIN")) {

                    // AUTH is accepted only right after HELO or EHLO; continue moves to the next
                    // command without changing state.
                    if (lastCommand != HELO && lastCommand != EHLO) {
                        write(out, MESSAGE_COMMAND_ORDER_INVALID);
                        continue;
                    }
                    boolean userok = false;
                    // The LOGIN prompts are sent in Base64, and each answer is read as one raw
                    // line and decoded.
                    write(out, "334 " + Base64Coder.encode("Username:"));
                    username = read(in);
                    try {
                        username = Base64Coder.decode(username);
                        userok = true;
                    } catch (Exception ex) {
                        write(out, MESSAGE_AUTH_BAD);
                        // A username that fails to decode ends the exchange without asking for a
                        // password.
                        username = "";
                    }
                    if (userok) {
                        write(out, "334 " + Base64Coder.encode("Password:"));
                        userpassord = read(in);
                        try {
                            userpassord = Base64Coder.decode(userpassord);
                        } catch (Exception ex) {
                            write(out, MESSAGE_AUTH_BAD);
                            userpassord = "";
                            userok = false;
                        }
                        if (userok) {
                            if (authUser(username, userpassord)) {
                                isAuth = true;
                                write(out, MESSAGE_AUTH_OK);
                                // After success the state becomes RSET, so the next MAIL FROM is
                                // allowed but a second AUTH is refused until another HELO or EHLO.
                                lastCommand = RSET;
                            } else {
                                write(out, MESSAGE_AUTH_KO);
                            }
                        }
                    }
                } //////////////////
                  // AUTH PLAIN
                  //////////////////
                else if (command.equals(COMMAND_AUTH_LOGIN) &&
                         inputString.toUpperCase().startsWith("AUTH PLAIN")) {

                    if (lastCommand != HELO && lastCommand != EHLO) {
                        write(out, MESSAGE_COMMAND_ORDER_INVALID);
                        continue;
                    }
                    // 10 is the length of "AUTH PLAIN"; the rest of the line is an optional
                    // initial response, and if it is empty a bare 334 asks for it on the next
                    // line.
                    String plain = inputString.substring(10).trim();
                    if (plain.length() == 0) {
                        write(out, "334 ");
                        plain = read(in);
                    }
                    String[] parts = null;
                    try {
                        // PLAIN decodes to authzid, NUL, user, NUL, password. The -1 limit keeps
                        // empty fields, so an empty authzid still gives three parts: "\0bob\0pw"
                        // splits to "", "bob", "pw", and parts 1 and 2 are checked. A decode
                        // failure leaves parts null and gets the malformed reply.
                        parts = Base64Coder.decode(plain).split("\0", -1);
                    } catch (Exception ex) {
                    }
                    if (parts == null || parts.length != 3) {
                        write(out, MESSAGE_AUTH_BAD);
                    } else if (authUser(parts[1], parts[2])) {
                        isAuth = true;
                        write(out, MESSAGE_AUTH_OK);
                        lastCommand = RSET;
                    } else {
                        write(out, MESSAGE_AUTH_KO);
                    }
                } //////////////////
                  // NOOP
                  //////////////////
                else if (command.equals(COMMAND_NOOP)) {
                    write(out, MESSAGE_OK);
                } //////////////////
                  // SWLI
                  //////////////////
                else if (command.equals(COMMAND_LICENSE)) {
                    if (srv.licenseServer) {
                        write(out, MESSAGE_OK);
                        // The argument goes to standard error, not to the log.
                        System.err.println("RCV [" + argument + "]");
                    } else {
                        write(out, MESSAGE_INVALID_COMMAND + command);
                    }
                } //////////////////
                  // RSET
                  //////////////////
                else if (command.equals(COMMAND_RSET)) {
                    write(out, MESSAGE_OK);
                    lastCommand = RSET;
                } //////////////////
                  // MAIL_FROM
                  //////////////////
                else if (command.equals(COMMAND_MAIL_FROM) &&
                         inputString.toUpperCase().startsWith("MAIL FROM:")) {
                    // MAIL FROM is allowed at session start, after a greeting, or after RSET, AUTH
                    // or a completed DATA; a second MAIL without RSET is refused.
                    if (lastCommand != HELO && lastCommand != EHLO &&
                        lastCommand != NONE && lastCommand != RSET) {
                        write(out, MESSAGE_COMMAND_ORDER_INVALID);
                        continue;
                    }
                    // 10 is the length of "MAIL FROM:". Example: " <a@b> SIZE=100" becomes "a@b",
                    // because parseAddress drops text before "<" and from ">".
                    fromAddress = parseAddress(inputString.substring(10));
                    write(out, MESSAGE_OK);
                    lastCommand = MAIL_FROM;
                } //////////////////
                  // RCPT_TO
                  //////////////////
                else if (command.equals(COMMAND_RCPT_TO) &&
                         inputString.toUpperCase().startsWith("RCPT TO:")) {
                    // Several RCPT TO lines may follow one MAIL; only the last address is kept in
                    // toAddress.
                    if (lastCommand != MAIL_FROM && lastCommand != RCPT_TO) {
                        write(out, MESSAGE_COMMAND_ORDER_INVALID);
                        continue;
                    }
                    // 8 is the length of "RCPT TO:".
                    toAddress = parseAddress(inputString.substring(8));
                    if (acceptAddress(toAddress)) {
                        write(out, MESSAGE_OK);
                        lastCommand = RCPT_TO;
                    } else {
                        if (srv.user != null) {
                            if (!isAuth) {
                                String s = MESSAGE_USER_NOT_AUTH.replace("%s", toAddress);
                                write(out, s);
                                continue;
                            } else {
                                write(out, MESSAGE_OK);
                                lastCommand = RCPT_TO;
                            }
                        } else {
                            write(out, MESSAGE_USER_NOT_LOCAL);
                        }
                    }
                } //////////////////
                  // DATA
                  //////////////////
                else if (command.equals(COMMAND_DATA)) {
                    if (lastCommand == RCPT_TO) {

                        // With licenseServer set, bodies are refused with 451, but the state is
                        // still reset below.
                        if (!srv.licenseServer) {
                            write(out, MESSAGE_SEND_DATA);
                            PrintWriter pw = null;
                            String str;
                            File file = null;

                            // The message file goes to the configured directory, created if
                            // absent, or else to the system temp directory, under a unique
                            // smtp_*.msg name.
                            if (srv.directory != null) {
                                if (!srv.directory.exists()) {
                                    srv.directory.mkdirs();
                                }
                                file = File.createTempFile("smtp_", ".msg",
                                        srv.directory);
                                pw = new PrintWriter(new FileOutputStream(file),
                                        true);
                            } else {
                                file = File.createTempFile("smtp_", ".msg");
                                pw = new PrintWriter(new FileOutputStream(file),
                                        true);
                            }
                            // bytes counts characters of the unstuffed lines without line endings,
                            // so it can differ from the byte size on the wire.
                            int bytes = 0;
                            inData = true;
                            boolean error = false;
                            try {
                            while ((str = read(in)) != null) {
                                // A lone dot ends the body; a leading dot on any other line is
                                // dot-stuffing, and one dot is removed, so "..x" is stored as
                                // ".x".
                                if (".".equals(str)) {
                                    break;
                                }
                                if (str.startsWith(".")) {
                                    str = str.substring(1);
                                }
                                bytes += str.length();
                                // Once over the limit, the remaining lines are still read and
                                // dropped so the stream stays in step until the final dot.
                                // Example: with maxSize 1000, lines of 600 and 500 characters
                                // reach 1100 on the second line, which is dropped and sets error.
                                if (srv.maxSize > 0 && bytes > srv.maxSize) {
                                    error = true;
                                    continue;
                                }
                                if (pw != null) {
                                    pw.println(str);
                                }
                            }
                            } catch (Exception ex) {
                                if (pw != null) {
                                    pw.close();
                                }
                                file.delete();
                                throw ex;
                            }
                            inData = false;
                            srv.log4j.debug(bytes + " bytes received");
                            if (pw != null) {
                                pw.close();
                                if (!error) {
                                    srv.log4j.debug("message saved in " +
                                            file.getAbsolutePath());
                                    // In this mode the file is passed to AntispamUtil.registerMail
                                    // and then deleted; otherwise it stays on disk.
                                    if (srv.inSpamWars) {
                                        AntispamUtil u = new AntispamUtil();
                                        u.registerMail(file);
                                        file.delete();
                                    }
                                } else {
                                    file.delete();
                                    srv.log4j.debug("message deleted because max size reached");
                                }

                            }
                            if (!error) {
                                write(out, MESSAGE_OK);
                            } else {
                                write(out, MESSAGE_MESSAGE_TOO_LARGE);
                            }
                        } else {
                            write(out, MESSAGE_DATA_REFUSED);
                        }
                        // Any DATA after a valid RCPT resets the state, whatever its outcome, so a
                        // new MAIL FROM may follow.
                        lastCommand = RSET;
                    } else {
                        write(out, MESSAGE_COMMAND_ORDER_INVALID);
                    }
                } //////////////////
                  // INVALID COMMAND
                  //////////////////
                else {
                    write(out, MESSAGE_INVALID_COMMAND + command);
                }
            }

        } catch (RuntimeException e) {
            srv.log4j.error("runtime error : " + e.toString());

        } catch (Exception e) {
            srv.log4j.error("general error", e);

        } finally {
            try {
                socket.close();
            } catch (Exception e2) {
            }
        }

    }

    /**
     * Lines end in an explicit CRLF rather than println's platform separator, and flushing sends
     * each reply at once.
     */
    private void write(PrintWriter out, String message) throws IOException {
        if (srv.debug) {
            srv.log4j.debug("--> [" + message + "]");
        }
        out.print(message + "\r\n");
        out.flush();
    }

    /**
     * Outside DATA, lines are trimmed and logged in debug mode; inside DATA they are returned as
     * received so body whitespace is kept.
     */
    private String read(BufferedReader in) throws IOException {
        String inputLine = in.readLine();
        if (inputLine != null && !inData) {
            inputLine = inputLine.trim();
        }
        if (srv.debug && !inData) {
            srv.log4j.debug("<-- [" + inputLine + "]");
        }
        return inputLine;
    }

    /**
     * Upper-cases the text before the first space, or the whole line when there is none, so
     * matching ignores case; an empty line gives an empty command and the unrecognized reply.
     */
    private String parseCommand(String inputString) {
        int index = inputString.indexOf(" ");
        if (index == -1) {
            String command = inputString.toUpperCase();
            return command;
        }
        String command = inputString.substring(0, index).toUpperCase();
        return command;
    }

    /**
     * Returns everything after the first space, or an empty string for a one-word line.
     */
    private String parseArgument(String inputString) {
        int index = inputString.indexOf(" ");
        if (index == -1) {
            return "";
        }
        return inputString.substring(index + 1);
    }

    /**
     * Without brackets the text comes back unchanged, so "MAIL FROM: a@b" yields " a@b" with its
     * leading space.
     */
    private String parseAddress(String address) {
        int index = address.indexOf("<");
        if (index != -1) {
            address = address.substring(index + 1);
        }
        index = address.indexOf(">");
        if (index != -1) {
            address = address.substring(0, index);
        }
        return address;
    }

    /**
     * Logs the recipient and returns true for every address.
     */
    private boolean acceptAddress(String address) {

        srv.log4j.debug("accept address [" + address + "]");
        return true;
    }

    /**
     * With no server user configured, any credentials pass; otherwise both must match exactly,
     * case included.
     */
    private boolean authUser(String user, String pass) {
        if (srv.user == null) {
            return true;
        }
        if (user.equals(srv.user) && pass.equals(srv.password)) {
            return true;
        }
        return false;
    }

    /**
     * Session state codes held in lastCommand and compared in handleCommand.
     */
    public int NONE = 0;
    public int HELO = 1;
    public int QUIT = 2;
    public int MAIL_FROM = 3;
    public int RCPT_TO = 4;
    public int DATA = 5;
    public int DATA_FINISHED = 6;
    public int RSET = 7;
    public int EHLO = 8;
    public int STARTTLS = 9;
    public int AUTH_LOGIN = 10;
}
