// Stand-in for the maker's application server (zenvizo.server): a JDBC data source of the host (name, driver, URL, user, password).
package zenvizo.server.deploy.runtime;

/**
 * For an HSQLDB URL "jdbc:hsqldb:hsql://host:port/alias" the host serves the database files at
 * path (with ${...} system properties expanded) on that port of the loopback interface.
 */
public class DataSourceConfig {
	String name;
	String driver;
	String url;
	String user;
	String password;
	String path;

	public String getName() { return name; }
	public void setName(String s) { name = s; }
	public String getDriver() { return driver; }
	public void setDriver(String s) { driver = s; }
	public String getUrl() { return url; }
	public void setUrl(String s) { url = s; }
	public String getUser() { return user; }
	public void setUser(String s) { user = s; }
	public String getPassword() { return password; }
	public void setPassword(String s) { password = s; }
	public String getPath() { return path; }
	public void setPath(String s) { path = s; }
}
