// Stand-in for the maker's application server (zenvizo.server): the model of ${zenvizo.base}/conf/server.xml.
package zenvizo.server.deploy.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;

/**
 * The host settings as one bean, in the java.beans XML form (XMLEncoder/XMLDecoder, the form
 * zenvizo.convert JavaXML writes and XMLJava reads).
 */
public class ZenvizoServer {
	private String path;

	JrmpServerConfig jrmpServerConfig = new JrmpServerConfig();
	TomcatConfig tomcatConfig = new TomcatConfig();
	ExternalConfig[] externalConfig = new ExternalConfig[0];
	FileBrokerConfig fileBrokerConfig = new FileBrokerConfig();
	Principals principals = new Principals();
	DataSourceConfig[] dataSource = new DataSourceConfig[0];
	String licenseServerUrl;

	public ZenvizoServer() {
	}

	/** Reads the server configuration file at the path. */
	public ZenvizoServer(String path) throws IOException {
		this.path = path;
		try {
			new XMLJava().convert(Files.readAllBytes(new File(path).toPath()), this);
		} catch (IllegalArgumentException e) {
			throw new IOException(path + ": " + e.getMessage(), e);
		}
	}

	/** Writes this configuration back to the file it was read from. */
	public void save() throws IOException {
		Files.write(new File(path).toPath(), ((String) new JavaXML().convert(this)).getBytes(StandardCharsets.UTF_8));
	}

	public JrmpServerConfig getJrmpServerConfig() { return jrmpServerConfig; }
	public void setJrmpServerConfig(JrmpServerConfig c) { jrmpServerConfig = c; }
	public TomcatConfig getTomcatConfig() { return tomcatConfig; }
	public void setTomcatConfig(TomcatConfig c) { tomcatConfig = c; }
	public ExternalConfig[] getExternalConfig() { return externalConfig; }
	public void setExternalConfig(ExternalConfig[] c) { externalConfig = c == null ? new ExternalConfig[0] : c; }
	public FileBrokerConfig getFileBrokerConfig() { return fileBrokerConfig; }
	public void setFileBrokerConfig(FileBrokerConfig c) { fileBrokerConfig = c; }
	public Principals getPrincipals() { return principals; }
	public void setPrincipals(Principals p) { principals = p; }
	public DataSourceConfig[] getDataSource() { return dataSource; }
	public void setDataSource(DataSourceConfig[] d) { dataSource = d; }
	public String getLicenseServerUrl() { return licenseServerUrl; }
	public void setLicenseServerUrl(String s) { licenseServerUrl = s; }
}
