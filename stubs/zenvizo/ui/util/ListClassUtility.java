// Stand-in for the maker's UI library (zenvizo.ui.util): lists the classes found in the
// directories and jars of a class path, as a tree of packages, keeping those the filters accept.
package zenvizo.ui.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import zenvizo.ui.ClassTreeFilter;

public class ListClassUtility {

	File[] path;
	ClassLoader loader;
	ArrayList<ClassTreeFilter> filters = new ArrayList<ClassTreeFilter>();

	// x, flags and b are not used (the callers pass null, 519, false)
	public ListClassUtility(Object x, int flags, boolean b, String classpath) {
		String[] parts = classpath.split(File.pathSeparator);
		path = new File[parts.length];
		URL[] urls = new URL[parts.length];
		for (int i = 0; i < parts.length; i++) {
			path[i] = new File(parts[i]);
			try {
				urls[i] = path[i].toURI().toURL();
			} catch (Exception e) {
			}
		}
		loader = new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());
	}

	public void addClassTreeFilter(ClassTreeFilter filter) {
		filters.add(filter);
	}

	// the accepted classes under pkg ("" = all): package segment -> Map, class name -> Class
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map getClassMap(String pkg) {
		String prefix = pkg == null || pkg.length() == 0 ? "" : pkg.replace('.', '/') + "/";
		Map root = new TreeMap();
		for (String name : classFiles()) {
			if (!name.startsWith(prefix)) continue;
			name = name.substring(0, name.length() - 6);
			Class c;
			try {
				c = Class.forName(name.replace('/', '.'), false, loader);
			} catch (Throwable t) {
				continue;
			}
			if (!accept(c)) continue;
			String[] seg = name.substring(prefix.length()).split("/");
			Map m = root;
			for (int i = 0; i < seg.length - 1; i++) {
				if (!(m.get(seg[i]) instanceof Map)) m.put(seg[i], new TreeMap());
				m = (Map) m.get(seg[i]);
			}
			m.put(seg[seg.length - 1], c);
		}
		return root;
	}

	boolean accept(Class<?> c) {
		for (ClassTreeFilter f : filters)
			if (!f.accept(c)) return false;
		return true;
	}

	// the class files of the path, as "a/b/C.class"
	ArrayList<String> classFiles() {
		ArrayList<String> names = new ArrayList<String>();
		for (File f : path) {
			try {
				if (f.isDirectory()) {
					Path base = f.toPath();
					try (Stream<Path> s = Files.walk(base)) {
						s.filter(p -> p.toString().endsWith(".class"))
							.forEach(p -> names.add(base.relativize(p).toString().replace(File.separatorChar, '/')));
					}
				} else if (f.isFile()) {
					try (JarFile jar = new JarFile(f)) {
						for (Enumeration<java.util.jar.JarEntry> e = jar.entries(); e.hasMoreElements();) {
							String n = e.nextElement().getName();
							if (n.endsWith(".class")) names.add(n);
						}
					}
				}
			} catch (Exception e) {
			}
		}
		return names;
	}
}
