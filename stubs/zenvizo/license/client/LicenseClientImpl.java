// Stand-in for the maker's licence client (zenvizo.license.client), for a licence server that always
// refuses: no connection, no token, no key read as valid, no temporary licence.
package zenvizo.license.client;

import java.util.Properties;

import zenvizo.license.LicenseException;

public class LicenseClientImpl {
	static final String REFUSED = "no licence server: licence refused";
	private String url;

	public LicenseClientImpl() {
	}

	public LicenseClientImpl(String category, String name, String url, boolean debug) {
		this.url = url;
	}

	public LicenseClientImpl(String category, String name, String url, boolean debug, boolean domain) {
		this(category, name, url, debug);
	}

	public void connect() throws LicenseException {
		throw new LicenseException(REFUSED + " (" + url + ")");
	}

	/** A token for the given count of users; never granted. */
	public String request(int count) throws LicenseException {
		throw new LicenseException(REFUSED);
	}

	/** Gives back a granted token; none is ever granted, so there is nothing to do. */
	public void free(String token) {
	}

	/** Reads a value of a granted token; no token is granted, so nothing is found. */
	public static String getInfo(String token, String category, String key) {
		return null;
	}

	/** Reads the licence key of sn.properties; no key is readable. */
	public static Object[] readProp(Properties p) throws LicenseException {
		throw new LicenseException("license unreadable: " + REFUSED);
	}

	public void reloadTemporary() {
	}

	public String getTemporaryLicenseProduct() {
		return null;
	}

	/** Users of the temporary licence: -1, none. */
	public int getTemporaryLicenseUser() {
		return -1;
	}

	public long getTemporaryLicenseTime() {
		return 0;
	}

	public String getCustomerId() {
		return null;
	}
}
