// Stand-in for the maker's licence client (zenvizo.license), for a licence server that always refuses.
package zenvizo.license;

/** Refusal of a licence: every request of the stand-in client ends with one. */
public class LicenseException extends Exception {
	public LicenseException(String message) {
		super(message);
	}
}
