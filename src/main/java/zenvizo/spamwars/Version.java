/*
 * Reads version strings from a version.properties resource in the package of Sp4mwarsManager, and
 * main prints them.
 */
package zenvizo.spamwars;

import java.io.InputStream;
import java.util.Properties;

public class Version {

	public static void main(String[] args) throws Exception {
		System.out.println("version="+getVersion());
		System.out.println("major="+getMajorVersion());
	}
	
	/**
	 * Returns an empty string when anything fails, including a missing resource, whose null stream
	 * makes load throw; a file without the key gives null.
	 */
	public static String getVersion() {
		try (InputStream in = Sp4mwarsManager.class.getResourceAsStream("version.properties")) {
	        Properties prop = new Properties();
	        prop.load(in);
			return prop.getProperty("version");

		}
		catch (Exception e) {
			return "";
		}
	}

	/**
	 * The same lookup for major-version; the resource is reread on every call.
	 */
	public static String getMajorVersion() {
		try (InputStream in = Sp4mwarsManager.class.getResourceAsStream("version.properties")) {
	        Properties prop = new Properties();
	        prop.load(in);
			return prop.getProperty("major-version");

		}
		catch (Exception e) {
			return "";
		}
	}
}
