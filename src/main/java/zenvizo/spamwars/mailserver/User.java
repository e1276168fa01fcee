package zenvizo.spamwars.mailserver;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A local mailbox (with its forward addresses) or an alias (with its members).
 */
public class User {

	private EmailAddress address;
	private String password;
	private EmailAddress[] forwardAddresses;
	private boolean deliverBothLocalAndForward;
	private boolean alias;
	private EmailAddress[] aliasMembers;

	public User(EmailAddress address) {
		this.address = address;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setForwardAddresses(EmailAddress[] forwardAddresses) {
		this.forwardAddresses = forwardAddresses;
	}

	/** @return the forward targets, null when none */
	public EmailAddress[] getForwardAddresses() {
		return forwardAddresses == null || forwardAddresses.length == 0 ? null : forwardAddresses;
	}

	public void setDeliverBothLocalAndForward(boolean b) {
		deliverBothLocalAndForward = b;
	}

	public void setAlias(boolean b) {
		alias = b;
	}

	public boolean isAlias() {
		return alias;
	}

	public void setAliasMembers(EmailAddress[] members) {
		aliasMembers = members;
	}

	/** @return the local members of an alias, null when none */
	public EmailAddress[] getAliasMembers() {
		return aliasMembers;
	}

	/**
	 * An alias delivers to its members and its forward addresses; a user to its forward addresses,
	 * and to itself when it has none or keeps a local copy.
	 */
	public EmailAddress[] getDeliveryAddresses() {
		ArrayList<EmailAddress> l = new ArrayList<EmailAddress>();
		if (alias) {
			if (aliasMembers != null) l.addAll(Arrays.asList(aliasMembers));
			if (getForwardAddresses() != null) l.addAll(Arrays.asList(forwardAddresses));
		}
		else {
			if (getForwardAddresses() != null) l.addAll(Arrays.asList(forwardAddresses));
			if (getForwardAddresses() == null || deliverBothLocalAndForward) l.add(address);
		}
		return l.toArray(new EmailAddress[l.size()]);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("User[").append(address);
		if (alias) sb.append(" alias members=").append(aliasMembers == null ? null : Arrays.asList(aliasMembers));
		sb.append(" forward=").append(forwardAddresses == null ? null : Arrays.asList(forwardAddresses));
		if (deliverBothLocalAndForward) sb.append(" +local");
		return sb.append("]").toString();
	}
}
