// Stand-in for the maker's utility library (zenvizo.util): the @ClassVersion of one class, read by reflection.
package zenvizo.util;

public class ClassVersionBean {
	private final String name;
	private final String[] date;
	private final String[] reason;

	ClassVersionBean(Class<?> c) {
		name = c.getName();
		ClassVersion cv = c.getAnnotation(ClassVersion.class);
		date = cv == null ? null : cv.date();
		reason = cv == null ? null : cv.reason();
	}

	public static ClassVersionBean createClassVersionBean(String name) throws ClassNotFoundException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return new ClassVersionBean(Class.forName(name, false, cl != null ? cl : ClassVersionBean.class.getClassLoader()));
	}

	public String getName() { return name; }
	public String[] getDate() { return date; }
	public String[] getReason() { return reason; }

	/** The number of recorded changes. */
	public String getVersion() { return String.valueOf(date == null ? 0 : date.length); }
}
