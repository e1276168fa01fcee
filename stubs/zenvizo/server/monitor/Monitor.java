// Stand-in for the maker's application server (zenvizo.server): a source of system figures.
package zenvizo.server.monitor;

public interface Monitor {
	Snapshot getSnapshot();
}
