// Stand-in for the maker's application server (zenvizo.server): system figures taken at one time.
package zenvizo.server.monitor;

import java.io.Serializable;

public class Snapshot implements Serializable {
	private static final long serialVersionUID = 1L;

	int processors;
	double load;
	long usedMemory;
	long maxMemory;
	int threads;

	public Snapshot(int processors, double load, long usedMemory, long maxMemory, int threads) {
		this.processors = processors;
		this.load = load;
		this.usedMemory = usedMemory;
		this.maxMemory = maxMemory;
		this.threads = threads;
	}

	/** One line of figures; multiLine puts each on its own line. */
	public String toString(boolean multiLine) {
		String sep = multiLine ? "\n" : " ";
		return "processors=" + processors + sep + "load=" + (load < 0 ? "n/a" : String.format("%.2f", load)) + sep
				+ "memory=" + (usedMemory >> 20) + "/" + (maxMemory >> 20) + "MB" + sep + "threads=" + threads;
	}
}
