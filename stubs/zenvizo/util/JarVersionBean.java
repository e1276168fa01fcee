// Stand-in for the maker's utility library (zenvizo.util): the @ClassVersion beans of a jar, by package.
package zenvizo.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarVersionBean {
	private final PackageVersionBean[] packageVersion;

	JarVersionBean(PackageVersionBean[] packageVersion) { this.packageVersion = packageVersion; }

	/** The jar is looked up by file name on the class path, else taken as a path. */
	public static JarVersionBean createJarVersionBean(String name) throws IOException {
		File jar = new File(name);
		for (String s : System.getProperty("java.class.path", "").split(File.pathSeparator))
			if (new File(s).getName().equals(name)) { jar = new File(s); break; }
		if (!jar.isFile())
			throw new FileNotFoundException(name);
		Map<String, List<ClassVersionBean>> map = new TreeMap<String, List<ClassVersionBean>>();
		try (JarFile jf = new JarFile(jar);
			 URLClassLoader cl = new URLClassLoader(new URL[] { jar.toURI().toURL() }, JarVersionBean.class.getClassLoader())) {
			for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements();) {
				String n = e.nextElement().getName();
				if (!n.endsWith(".class"))
					continue;
				n = n.substring(0, n.length() - 6).replace('/', '.');
				Class<?> c;
				try { c = Class.forName(n, false, cl); } catch (Throwable t) { continue; }
				if (!c.isAnnotationPresent(ClassVersion.class))
					continue;
				String pkg = n.lastIndexOf('.') < 0 ? "" : n.substring(0, n.lastIndexOf('.'));
				map.computeIfAbsent(pkg, k -> new ArrayList<ClassVersionBean>()).add(new ClassVersionBean(c));
			}
		}
		List<PackageVersionBean> l = new ArrayList<PackageVersionBean>();
		for (List<ClassVersionBean> v : map.values())
			l.add(new PackageVersionBean(v.toArray(new ClassVersionBean[v.size()])));
		return new JarVersionBean(l.toArray(new PackageVersionBean[l.size()]));
	}

	public PackageVersionBean[] getPackageVersion() { return packageVersion; }
}
