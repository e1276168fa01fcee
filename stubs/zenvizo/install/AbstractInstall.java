// Stand-in for the maker's installer framework (zenvizo.install): the settings of an install (system,
// Java and target home, ports) and the checks and file work every installer shares.
package zenvizo.install;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public abstract class AbstractInstall {
	/** Upper-cased os.name ("LINUX", "WINDOWS XP", "MAC OS X"). */
	public String os = System.getProperty("os.name").toUpperCase();
	public String javaHome = System.getProperty("java.home");
	public String zenvizoHome;
	public String zenvizoName;
	public String hostName;
	/** Ports already given, by key. */
	public Map<String, String> portMapper = new HashMap<String, String>();

	protected AbstractInstall() {
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			hostName = "localhost";
		}
	}

	/** Puts the default install values into ht. */
	@SuppressWarnings("rawtypes")
	public abstract void getValues(Hashtable ht);

	/** Writes the home from the values. */
	abstract void install() throws Exception;

	/** Each public String field takes the value of the same key in ht (a Boolean as "true"/"false"). */
	@SuppressWarnings("rawtypes")
	void setValues(Hashtable ht) throws IllegalAccessException {
		for (Field f : getClass().getFields()) {
			Object v = ht.get(f.getName());
			if (v != null && f.getType() == String.class && !Modifier.isStatic(f.getModifiers()))
				f.set(this, v.toString());
		}
	}

	/** True when port is a number no other key holds and nothing listens on it here. */
	public boolean checkPort(String key, String port) {
		int p;
		try {
			p = Integer.parseInt(port.trim());
		} catch (RuntimeException e) {
			return false;
		}
		for (Map.Entry<String, String> e : portMapper.entrySet())
			if (!e.getKey().equals(key) && port.trim().equals(e.getValue().trim()))
				return false;
		try {
			new ServerSocket(p).close();
			return true;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/** Makes the files of the directory (or the file) executable. */
	public void chmod(String path) {
		File f = new File(path);
		File[] files = f.isDirectory() ? f.listFiles() : new File[] { f };
		for (int i = 0; files != null && i < files.length; i++)
			files[i].setExecutable(true, false);
	}
}
