// Stand-in for the maker's installer framework (zenvizo.install): the text put in place of PRETH in
// the readme shown after a first server install.
package zenvizo.install;

public class Preth {
	/** Nothing to add here: the readme keeps its own text. */
	public static String preth(Object x, boolean b) throws Exception {
		return "";
	}
}
