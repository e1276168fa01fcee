// Stand-in for the maker's UI library (zenvizo.ui): chooses the classes ListClassUtility returns.
package zenvizo.ui;

public interface ClassTreeFilter {

	@SuppressWarnings("rawtypes")
	boolean accept(Class c);
}
