// Stand-in for the maker's licence client (zenvizo.license), for a licence server that always refuses.
package zenvizo.license;

/** Licence server settings (conf/license.xml); the refusing server knows no customer. */
public class LicenseServerConfig {
	public String getCustomerId() {
		return null;
	}
}
