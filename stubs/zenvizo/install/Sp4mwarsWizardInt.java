// Stand-in for the maker's installer framework (zenvizo.install): what the install asks of the
// product's wizard once the home is written.
package zenvizo.install;

import java.sql.Connection;

public interface Sp4mwarsWizardInt {
	/** Writes the product settings into the new database. */
	void setProperties(Connection conn);

	/** Creates the first mail user in the new database. */
	void createUser(Connection conn);

	/** 0: most mails sent per period, 1: that period; "" or "0" for no limit. */
	String getSmtpLimit(int what);
}
