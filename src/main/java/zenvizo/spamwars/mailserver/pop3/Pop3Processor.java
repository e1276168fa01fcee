package zenvizo.spamwars.mailserver.pop3;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.spamwars.mailserver.ConnectionProcessor;
import zenvizo.spamwars.mailserver.DatabaseUtil;
import zenvizo.spamwars.mailserver.DeliveryService;
import zenvizo.spamwars.mailserver.EmailAddress;
import zenvizo.util.ClassVersion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * POP3 service (RFC 1939) of the local mailboxes &lt;mail&gt;/users/&lt;user&gt;/pop*.jmsg: USER,
 * PASS, STAT, LIST, UIDL (the file name), RETR, TOP, DELE, RSET, NOOP, QUIT.
 */
@ClassVersion(date = { "17/12/2026" }, reason = { "POP3 service of the users' mailboxes, records the client IP for POP-before-SMTP" })
public class Pop3Processor implements ConnectionProcessor {

	private static Log log = LogFactory.getLog(Pop3Processor.class);
	private static Log swlog = LogFactory.getLog("smtp");

	/** the mailboxes opened by a session */
	private static Set<File> locked = Collections.synchronizedSet(new HashSet<File>());

	private ServerSocket serverSocket;
	private volatile boolean running = true;
	private volatile boolean connected;
	private BufferedReader in;
	private Writer out;

	public Pop3Processor() {
	}

	public void setSocket(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	public void run() {
		try {
			serverSocket.setSoTimeout(5000);
		}
		catch (Exception e) {
			log.fatal("Error initializing Socket Timeout in Pop3Processor");
		}
		while (running) {
			Socket socket = null;
			try {
				socket = serverSocket.accept();
				connected = true;
				serve(socket);
			}
			catch (InterruptedIOException iioe) {
				// accept timed out: check running again
			}
			catch (Throwable t) {
				if (running) log.debug("POP3 error", t);
				if (running && serverSocket.isClosed()) running = false;
			}
			finally {
				connected = false;
				try {
					if (socket != null) socket.close();
				}
				catch (Exception ignore) {
				}
			}
		}
		log.debug("Pop3Processor shut down");
	}

	public void shutdown() {
		running = false;
	}

	public boolean isConnected() {
		return connected;
	}

	private void write(String s) throws Exception {
		out.write(s);
		out.write("\r\n");
		out.flush();
	}

	private void serve(Socket socket) throws Exception {
		String ip = socket.getInetAddress().getHostAddress();
		long timeout = Sp4mwarsManager.getInstance().getInactivityTimeout();
		socket.setSoTimeout(timeout > 0 && timeout < Integer.MAX_VALUE ? (int) timeout : 10 * 60 * 1000);
		// ISO-8859-1 carries the mail bytes unchanged
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1"));
		String identity = ConfigurationManager.getInstance().getSmtpServerIdentity();
		write("+OK " + (identity == null ? "" : identity + " ") + "SpamWars POP3 server ready");
		String user = null;
		String name = null;
		File mailbox = null;
		File[] messages = null;
		boolean[] deleted = null;
		try {
			String line;
			while ((line = in.readLine()) != null) {
				int sp = line.indexOf(' ');
				String cmd = (sp == -1 ? line : line.substring(0, sp)).trim().toUpperCase();
				String arg = sp == -1 ? "" : line.substring(sp + 1).trim();
				if ("QUIT".equals(cmd)) {
					if (mailbox != null) update(name, messages, deleted);
					write("+OK SpamWars POP3 server signing off");
					return;
				}
				if (mailbox == null) {
					if ("USER".equals(cmd) && arg.length() > 0) {
						user = arg;
						write("+OK");
					}
					else if ("PASS".equals(cmd) && user != null) {
						name = authenticate(user, arg);
						if (name == null) {
							swlog.warn("POP3 authentication failed for " + user + " from " + ip);
							user = null;
							write("-ERR authentication failed");
							continue;
						}
						File dir = getMailbox(name);
						if (!locked.add(dir)) {
							user = null;
							write("-ERR mailbox locked");
							continue;
						}
						mailbox = dir;
						messages = list(dir);
						deleted = new boolean[messages.length];
						DeliveryService.getDeliveryService().getAuthenticatedIp().put(ip, new Date());
						log.debug("POP3 user " + user + " (" + name + ") logged in from " + ip);
						write("+OK " + messages.length + " messages");
					}
					else {
						write("-ERR command not allowed before authentication");
					}
					continue;
				}
				int n = -1;
				String[] args = arg.length() == 0 ? new String[0] : arg.split("\\s+");
				if (args.length > 0) {
					try {
						n = Integer.parseInt(args[0]) - 1;
					}
					catch (NumberFormatException e) {
						n = -2;
					}
				}
				boolean valid = n >= 0 && n < messages.length && !deleted[n];
				if ("STAT".equals(cmd)) {
					int count = 0;
					long size = 0;
					for (int i = 0; i < messages.length; i++) {
						if (!deleted[i]) {
							count++;
							size += messages[i].length();
						}
					}
					write("+OK " + count + " " + size);
				}
				else if ("LIST".equals(cmd) || "UIDL".equals(cmd)) {
					boolean uidl = "UIDL".equals(cmd);
					if (args.length > 0) {
						if (!valid) write("-ERR no such message");
						else write("+OK " + (n + 1) + " " + (uidl ? messages[n].getName() : String.valueOf(messages[n].length())));
						continue;
					}
					write("+OK");
					for (int i = 0; i < messages.length; i++) {
						if (!deleted[i]) write((i + 1) + " " + (uidl ? messages[i].getName() : String.valueOf(messages[i].length())));
					}
					write(".");
				}
				else if ("RETR".equals(cmd) || "TOP".equals(cmd)) {
					int lines = -1;
					if ("TOP".equals(cmd)) {
						try {
							lines = Integer.parseInt(args[1]);
						}
						catch (Exception e) {
							valid = false;
						}
					}
					if (!valid || !messages[n].exists()) {
						write("-ERR no such message");
						continue;
					}
					write("+OK " + messages[n].length() + " octets");
					send(messages[n], lines);
				}
				else if ("DELE".equals(cmd)) {
					if (!valid) {
						write("-ERR no such message");
						continue;
					}
					deleted[n] = true;
					write("+OK message " + (n + 1) + " deleted");
				}
				else if ("RSET".equals(cmd)) {
					Arrays.fill(deleted, false);
					write("+OK");
				}
				else if ("NOOP".equals(cmd)) {
					write("+OK");
				}
				else {
					write("-ERR unknown command");
				}
			}
		}
		finally {
			if (mailbox != null) locked.remove(mailbox);
		}
	}

	/** sends a message (its headers and the first lines of its body for TOP), dot-stuffed */
	private void send(File file, int bodyLines) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
		try {
			String line;
			boolean body = false;
			while ((line = reader.readLine()) != null) {
				if (body && bodyLines >= 0 && bodyLines-- == 0) break;
				if (line.length() == 0) body = true;
				write(line.startsWith(".") ? "." + line : line);
			}
		}
		finally {
			reader.close();
		}
		write(".");
	}

	/** removes the messages marked as deleted and flags their references */
	private void update(String name, File[] messages, boolean[] deleted) {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < messages.length; i++) {
			if (deleted[i] && messages[i].delete()) names.add(messages[i].getName());
		}
		if (names.size() == 0) return;
		swlog.info("POP3 user " + name + " deleted " + names.size() + " message(s)");
		DatabaseUtil db = null;
		try {
			db = new DatabaseUtil();
			db.setPopReferenceDeleteFlag(name, names);
		}
		catch (Throwable t) {
			log.debug("setting the delete flag of " + names, t);
		}
		finally {
			if (db != null) db.close();
		}
	}

	private File getMailbox(String name) {
		ConfigurationManager cm = ConfigurationManager.getInstance();
		File users = new File(cm.getMailDirectory(), "users");
		File dir = new File(users, name);
		File old = new File(users, name + "@" + cm.getPopDomains()[0]);
		if (!dir.exists() && old.isDirectory()) dir = old;
		return dir;
	}

	/** the pop*.jmsg files of the mailbox, oldest first */
	private File[] list(File dir) {
		File[] files = dir.listFiles();
		List<File> l = new ArrayList<File>();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && files[i].getName().startsWith("pop") && files[i].getName().endsWith(".jmsg")) l.add(files[i]);
		}
		Collections.sort(l, new Comparator<File>() {
			public int compare(File f1, File f2) {
				int c = Long.compare(f1.lastModified(), f2.lastModified());
				return c != 0 ? c : f1.getName().compareTo(f2.getName());
			}
		});
		return l.toArray(new File[l.size()]);
	}

	/**
	 * Checks the login against LDAP when LDAP authentication is on, else against the POP accounts
	 * (personal and professional editions) or the mail users.
	 * @return the name of the user's mailbox, null if refused
	 */
	private String authenticate(String user, String pass) {
		ConfigurationManager cm = ConfigurationManager.getInstance();
		Sp4mwarsManager manager = Sp4mwarsManager.getInstance();
		String name = user;
		String domain = cm.getPopDomains()[0];
		int at = user.indexOf('@');
		if (at != -1) {
			name = user.substring(0, at);
			domain = user.substring(at + 1);
		}
		if (name.length() == 0 || name.startsWith(".") || name.indexOf('/') != -1 || name.indexOf('\\') != -1) return null;
		if (manager.isLdapAuth()) {
			try {
				manager.ldapCheck(name, pass);
				return name.toLowerCase();
			}
			catch (Exception e) {
				log.debug("LDAP authentication of " + user, e);
				return null;
			}
		}
		DatabaseUtil db = null;
		try {
			db = new DatabaseUtil();
			if (manager.isPersonalEdition() || manager.isProfessionalEdition()) {
				if (!db.authPersonalUser(user, pass)) return null;
				EmailAddress address = db.getPersonnalEmailAddress(user);
				return address == null ? null : address.getUsername();
			}
			if (db.loadUserFromDataBase(name, domain, pass, "pop") != null && pass.equals(db.getPassword(name))) return name.toLowerCase();
		}
		catch (Throwable t) {
			log.error("POP3 authentication of " + user, t);
		}
		finally {
			if (db != null) db.close();
		}
		return null;
	}
}
