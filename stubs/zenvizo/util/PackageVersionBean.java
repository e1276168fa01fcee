// Stand-in for the maker's utility library (zenvizo.util): the annotated classes of one package.
package zenvizo.util;

public class PackageVersionBean {
	private final ClassVersionBean[] classVersion;

	PackageVersionBean(ClassVersionBean[] classVersion) { this.classVersion = classVersion; }

	public ClassVersionBean[] getClassVersion() { return classVersion; }
}
