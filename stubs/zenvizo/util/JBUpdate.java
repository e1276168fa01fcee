// Stand-in for the maker's utility library (zenvizo.util): base of the application updaters.
package zenvizo.util;

/** The updater named in update.properties; a subclass does its work in its constructor. */
public class JBUpdate {
	public JBUpdate() {}
}
