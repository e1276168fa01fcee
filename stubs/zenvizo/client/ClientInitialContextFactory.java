// Stand-in for the maker's application-server client (zenvizo.client): JNDI factory resolving names in
// the host's RMI registry, provider URL "jbrmi://host:port".
package zenvizo.client;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

/** lookup(name) answers the object bound under that name (the beans' homes). */
public class ClientInitialContextFactory implements javax.naming.spi.InitialContextFactory {
	public Context getInitialContext(final Hashtable<?, ?> env) throws NamingException {
		Object url = env.get(Context.PROVIDER_URL);
		if (url == null || !url.toString().startsWith("jbrmi://"))
			throw new NamingException("provider URL jbrmi://host:port expected, not " + url);
		String hp = url.toString().substring(8);
		if (hp.endsWith("/"))
			hp = hp.substring(0, hp.length() - 1);
		int colon = hp.lastIndexOf(':');
		final Registry registry;
		try {
			registry = LocateRegistry.getRegistry(colon < 0 ? hp : hp.substring(0, colon),
					colon < 0 ? Registry.REGISTRY_PORT : Integer.parseInt(hp.substring(colon + 1)));
		} catch (Exception e) {
			throw (NamingException) new NamingException(url + ": " + e).initCause(e);
		}
		return new Dispatch().on("lookup", a -> {
			try {
				return registry.lookup(a[0].toString());
			} catch (java.rmi.NotBoundException e) {
				throw new NameNotFoundException(a[0].toString());
			} catch (java.rmi.RemoteException e) {
				throw (NamingException) new ServiceUnavailableException(url + ": " + e).initCause(e);
			}
		}).on("getEnvironment", a -> env.clone()).on("close", a -> null).as(Context.class);
	}
}
