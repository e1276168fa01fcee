/*
 * Runs a small SMTP listener. main turns command-line flags into setter calls, then run binds a
 * ServerSocket on the configured port and loops accepting clients. Each accepted socket goes to
 * its own SMTPSrvConnection thread. Those threads read this object's package-private fields
 * directly (pause, debug, maxSize, user, password, directory, myIpAddress, inSpamWars,
 * licenseServer, log4j), so settings should be made before run starts. stopServer clears the
 * volatile serve flag and closes the socket, which makes the blocked accept throw so the loop can
 * end.
 */
package zenvizo.spamwars;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SMTPSrv extends Thread {

    /**
     * Shared logger; connection threads log through this field rather than through their own.
     */
    Log log4j = LogFactory.getLog(SMTPSrv.class);
    /**
     * Listening port is 25 unless -P or setPort changes it before run binds.
     */
    int port = 25;
    File directory;
    /**
     * When non-null, EHLO advertises AUTH and authUser checks credentials against user and
     * password; when null, any credentials pass.
     */
    String user;
    String password;
    /**
     * Milliseconds each connection sleeps before reading each command line; 0 or less means no
     * pause.
     */
    int pause;
    /**
     * When true, connections log every reply sent and every command line received; it starts
     * false, and -q also sets it false.
     */
    boolean debug;
    ServerSocket server;
    /**
     * Limit on message characters counted during DATA, also advertised as SIZE in EHLO; 0 or less
     * turns off both.
     */
    int maxSize;
    /**
     * Set by run from the local host address and echoed in HELO and EHLO replies; null until run
     * gets that far.
     */
    String myIpAddress;
    boolean inSpamWars;
    /**
     * volatile so a stopServer call from another thread is seen by the accept loop.
     */
    volatile boolean serve = true;
    boolean licenseServer = false;

    /**
     * Flags that take a value (-P, -t, -f, -u, -p, -size) are only consumed when a following
     * argument exists, and unknown flags are skipped. A non-numeric value for -P, -t or -size
     * throws NumberFormatException before the server starts. Example: "-P 2525 -t 100" gives port
     * 2525 and a 100 ms pause.
     */
    public static void main(String[] args) {
        SMTPSrv smtp = new SMTPSrv();
        for (int i = 0; i < args.length; i++) {
            if ("-P".equals(args[i]) && i < args.length - 1) {
                i++;
                smtp.setPort(Integer.parseInt(args[i]));
            } else if ("-t".equals(args[i]) && i < args.length - 1) {
                i++;
                smtp.setPause(Integer.parseInt(args[i]));
            } else if ("-f".equals(args[i]) && i < args.length - 1) {
                smtp.setDirectory(new File(args[++i]));
            } else if ("-u".equals(args[i]) && i < args.length - 1) {
                i++;
                smtp.setUser(args[i]);
            } else if ("-p".equals(args[i]) && i < args.length - 1) {
                i++;
                smtp.setPassword(args[i]);
            } else if ("-q".equals(args[i])) {
                smtp.setDebug(false);
            } else if ("-l".equals(args[i])) {
                smtp.setLicenseServer(true);
            } else if ("-size".equals(args[i]) && i < args.length - 1) {
                i++;
                smtp.setMaxSize(Integer.parseInt(args[i]));
            }
        }
        // run is called directly, so the server loop runs on the main thread rather than a new
        // one.
        smtp.run();
    }

    /**
     * Creates a new <code>SMTPSrv</code> instance.
     *
     */
    public SMTPSrv() {
    }

    /**
     * Creates a new <code>SMTPSrv</code> instance.
     *
     */
    public SMTPSrv(boolean isw) {
        inSpamWars = isw;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setPause(int pause) {
        this.pause = pause;
    }

    public int getPause() {
        return pause;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean getDebug() {
        return debug;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Sets the directory in which it will save the messages.
     *
     * @param directory a <code>File</code> value
     */
    public void setDirectory(File directory) {
        this.directory = directory;
    }

    public File getDirectory() {
        return directory;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setInSpamWars(boolean inSpamWars) {
        this.inSpamWars = inSpamWars;
    }

    public boolean getInSpamWars() {
        return inSpamWars;
    }

    public boolean isLicenseServer() {
        return licenseServer;
    }

    public void setLicenseServer(boolean licenseServer) {
        this.licenseServer = licenseServer;
    }

    /**
     * If binding or looking up the local address fails, the message is printed and run returns
     * without serving.
     */
    public void run() {
        try {
            server = new ServerSocket(port);
            myIpAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            System.err.println("SMTP: error: cannot create server socket (" + e.getMessage() + ")");
            // server is non-null here only when the bind succeeded but the address lookup failed,
            // so the open socket is released.
            if (server != null) {
                try {
                    server.close();
                } catch (IOException ce) {
                }
            }
            return;
        }

        log4j.debug("SMTPSrv listening on port " + port
                + (directory != null ? " - messages saved in" + directory.getAbsolutePath()
                : ""));

        while (serve) {
            try {
                Socket socket = server.accept();
                log4j.debug("accepted connection from " + socket.getInetAddress().getHostName());
                // Each client gets its own thread, so a slow session does not hold up accepting
                // others.
                SMTPSrvConnection smtp = new SMTPSrvConnection(this, socket);
                smtp.start();
            } catch (Exception e) {
                log4j.error("SMTP error: accept connection failed : ", e);
            }
        }
    }

    /**
     * Closing the socket unblocks accept; if called before run has bound, server is null and the
     * resulting exception is swallowed.
     */
    public void stopServer() {
        serve = false;
        try {
            server.close();
        } catch (Exception e) {
        }
    }
}
