// Stand-in for the maker's gateway library (zenvizo.jms.gw): the gateway's client on one open
// javax.mail mailbox (POP3, or any UIDFolder): UIDL map, DELE and the maintenance purges.
// Deleted messages are marked; they go when the gateway closes the folder with expunge.
package zenvizo.jms.gw;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;

import com.sun.mail.pop3.POP3Folder;

public class PopClient extends Pop3Checker {

	private Folder folder;
	private MailAccounts accounts;
	private String email;
	private HashMap<String, Integer> uidls = new HashMap<String, Integer>();

	/**
	 * @param folder   the account's mailbox, open READ_WRITE
	 * @param accounts the gateway's MailAccounts (mailer-daemon test, read UIDLs)
	 * @param email    the account's address
	 */
	public PopClient(Folder folder, MailAccounts accounts, String email) throws MessagingException {
		this.folder = folder;
		this.accounts = accounts;
		this.email = email;
		Message[] msgs = folder.getMessages();
		FetchProfile fp = new FetchProfile();
		fp.add(UIDFolder.FetchProfileItem.UID);
		folder.fetch(msgs, fp);
		for (Message m : msgs) {
			String uid = folder instanceof POP3Folder ? ((POP3Folder) folder).getUID(m)
					: String.valueOf(((UIDFolder) folder).getUID(m));
			if (uid != null) {
				uidls.put(uid, m.getMessageNumber());
			}
		}
	}

	/** UIDL -> message number of the mailbox (callers remove what they delete). */
	public HashMap<String, Integer> getUidlMap() {
		return uidls;
	}

	/** Runs a POP3 command on the mailbox; DELE n is the one the gateway's callers send. */
	public String sendCommand(String command) throws MessagingException {
		String[] w = command.trim().split("\\s+");
		if (w.length != 2 || !"DELE".equalsIgnoreCase(w[0])) {
			throw new MessagingException("-ERR unsupported command " + command);
		}
		int n;
		try {
			n = Integer.parseInt(w[1]);
		} catch (NumberFormatException e) {
			throw new MessagingException("-ERR invalid message number " + w[1]);
		}
		if (n < 1 || n > folder.getMessageCount()) {
			throw new MessagingException("-ERR no such message " + n);
		}
		Message m = folder.getMessage(n);
		if (m.isSet(Flags.Flag.DELETED)) {
			throw new MessagingException("-ERR message " + n + " already deleted");
		}
		m.setFlag(Flags.Flag.DELETED, true);
		return "+OK message " + n + " deleted";
	}

	public void purgeAll(ArrayList<String> deleted) throws MessagingException {
		for (Map.Entry<String, Integer> e : new ArrayList<Map.Entry<String, Integer>>(uidls.entrySet())) {
			delete(e, deleted);
		}
	}

	/** Deletes the messages whose sender is a key of senders. */
	public void purgeList(HashMap<String, String> senders, ArrayList<String> deleted) throws MessagingException {
		for (Map.Entry<String, Integer> e : new ArrayList<Map.Entry<String, Integer>>(uidls.entrySet())) {
			String from = sender(folder.getMessage(e.getValue()));
			if (from != null && (senders.containsKey(from) || senders.containsKey(from.toLowerCase()))) {
				delete(e, deleted);
			}
		}
	}

	public void purgeMailerDaemon(ArrayList<String> deleted) throws MessagingException {
		for (Map.Entry<String, Integer> e : new ArrayList<Map.Entry<String, Integer>>(uidls.entrySet())) {
			String from = sender(folder.getMessage(e.getValue()));
			if (from != null && accounts.isFromMailerDaemon(from.toLowerCase())) {
				delete(e, deleted);
			}
		}
	}

	/** Forgets the UIDLs of the messages dated at or after time, so the next poll reads them again. */
	public int readAgainFromTime(long time) throws MessagingException {
		ArrayList<String> list = new ArrayList<String>();
		for (Map.Entry<String, Integer> e : uidls.entrySet()) {
			Date d = folder.getMessage(e.getValue()).getSentDate();
			if (d != null && d.getTime() >= time) {
				list.add(e.getKey());
			}
		}
		accounts.removeUidls(email, list);
		return list.size();
	}

	private void delete(Map.Entry<String, Integer> e, ArrayList<String> deleted) throws MessagingException {
		folder.getMessage(e.getValue()).setFlag(Flags.Flag.DELETED, true);
		uidls.remove(e.getKey());
		deleted.add(e.getKey());
	}

	private static String sender(Message m) throws MessagingException {
		Address[] a = m.getFrom();
		return a == null || a.length == 0 || !(a[0] instanceof InternetAddress) ? null : ((InternetAddress) a[0]).getAddress();
	}
}
