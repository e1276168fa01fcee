package zenvizo.spamwars.mailserver;

import java.util.Date;
import java.util.Hashtable;

/**
 * Decides which clients may relay mail (by IP, by sender address, or after a POP3 login) and
 * which addresses are delivered locally.
 */
public class DeliveryService {

	private static DeliveryService deliveryService = new DeliveryService();

	/** IP address -> time of its last POP3 login */
	private Hashtable<String, Date> authenticatedIp = new Hashtable<String, Date>();

	public static DeliveryService getDeliveryService() {
		return deliveryService;
	}

	/**
	 * @param approved addresses or patterns with '*' octets such as "192.168.*.*"
	 */
	public boolean isRelayApproved(String ip, String[] approved) {
		if (ip == null || approved == null) return false;
		for (int i = 0; i < approved.length; i++) {
			if (approved[i] == null) continue;
			if (approved[i].trim().equals(ip.trim())) return true;
			String[] pattern = approved[i].trim().split("\\.");
			String[] addr = ip.trim().split("\\.");
			if (pattern.length != addr.length) continue;
			boolean match = true;
			for (int j = 0; j < pattern.length && match; j++) {
				match = "*".equals(pattern[j]) || pattern[j].equals(addr[j]);
			}
			if (match) return true;
		}
		return false;
	}

	public boolean isRelayApprovedForEmail(EmailAddress from, String[] approved) {
		if (from == null || approved == null) return false;
		for (int i = 0; i < approved.length; i++) {
			if (approved[i] != null && approved[i].trim().equalsIgnoreCase(from.getAddress())) return true;
		}
		return false;
	}

	/**
	 * POP-before-SMTP: the IP logged in over POP3 less than the authentication timeout ago.
	 */
	public boolean isPopApproved(String ip) {
		ConfigurationManager cm = ConfigurationManager.getInstance();
		if (ip == null || !cm.isEnablePOPBeforeSMTP()) return false;
		Date date = authenticatedIp.get(ip);
		if (date == null) return false;
		if (System.currentTimeMillis() - date.getTime() < cm.getAuthenticationTimeoutMilliseconds()) return true;
		authenticatedIp.remove(ip);
		return false;
	}

	public boolean isLocalAddress(EmailAddress address) {
		return ConfigurationManager.getInstance().isLocalDomain(address.getDomain());
	}

	public Hashtable<String, Date> getAuthenticatedIp() {
		return authenticatedIp;
	}
}
