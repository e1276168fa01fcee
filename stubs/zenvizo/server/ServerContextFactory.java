// Stand-in for the maker's application server (zenvizo.server): the JNDI factory of code running in the host
// (java:comp/env/jdbc/..., java:comp/env/ejb/..., the beans' global names).
package zenvizo.server;

import java.util.Hashtable;

import javax.naming.Context;

import zenvizo.client.Dispatch;

public class ServerContextFactory implements javax.naming.spi.InitialContextFactory {
	public Context getInitialContext(final Hashtable<?, ?> env) {
		return new Dispatch().on("lookup", a -> Manager.getInstance().lookup(a[0].toString()))
				.on("getEnvironment", a -> env.clone()).on("close", a -> null).as(Context.class);
	}
}
