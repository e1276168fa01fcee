// Stand-in for the maker's application server (zenvizo.server): web container settings (nothing serves web pages here; the port builds URLs).
package zenvizo.server.deploy.runtime;

public class TomcatConfig {
	int httpPort = 8080;

	public int getHttpPort() { return httpPort; }
	public void setHttpPort(int p) { httpPort = p; }
}
