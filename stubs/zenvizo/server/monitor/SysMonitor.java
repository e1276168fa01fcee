// Stand-in for the maker's application server (zenvizo.server): the figures of this JVM and its machine.
package zenvizo.server.monitor;

import java.lang.management.ManagementFactory;

public class SysMonitor implements Monitor {
	public Snapshot getSnapshot() {
		Runtime rt = Runtime.getRuntime();
		return new Snapshot(rt.availableProcessors(), ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage(),
				rt.totalMemory() - rt.freeMemory(), rt.maxMemory(), Thread.activeCount());
	}
}
