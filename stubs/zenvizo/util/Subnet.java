// Stand-in for the maker's utility library (zenvizo.util): local-network test of an address.
package zenvizo.util;

import java.net.InetAddress;

public class Subnet {
	/** Loopback or private range (10/8, 172.16/12, 192.168/16, IPv6 site-local). */
	public static boolean isInLAN(InetAddress a) {
		return a.isLoopbackAddress() || a.isSiteLocalAddress();
	}
}
