// Stand-in for the maker's application server (zenvizo.server): base of the beans' remote objects (X_JRMP).
package zenvizo.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

/**
 * Calls on the bean instance behind it, one at a time, the method named by its signature text
 * "name(fq.Type,...)".
 */
public abstract class JrmpExecution implements EJBObject {
	private static final AtomicLong keys = new AtomicLong();
	private static final HashMap<Class<?>, HashMap<String, Method>> signatures = new HashMap<Class<?>, HashMap<String, Method>>();

	final Long key = keys.incrementAndGet();
	JrmpHome home;
	Object bean;

	protected synchronized Object execute(String signature, Object[] args) throws Exception {
		Method m = method(bean.getClass(), signature);
		if (m == null)
			throw new RemoteException("no method " + signature + " in " + bean.getClass().getName());
		try {
			return m.invoke(bean, args == null ? new Object[0] : args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception)
				throw (Exception) e.getCause();
			throw (Error) e.getCause();
		}
	}

	static Method method(Class<?> c, String signature) {
		synchronized (signatures) {
			HashMap<String, Method> map = signatures.get(c);
			if (map == null) {
				map = new HashMap<String, Method>();
				for (Method m : c.getMethods()) {
					StringBuilder sb = new StringBuilder(m.getName()).append('(');
					Class<?>[] p = m.getParameterTypes();
					for (int i = 0; i < p.length; i++)
						sb.append(i > 0 ? "," : "").append(p[i].getTypeName());
					map.put(sb.append(')').toString(), m);
				}
				signatures.put(c, map);
			}
			return map.get(signature);
		}
	}

	public EJBHome getEJBHome() throws RemoteException {
		return home.stub();
	}

	/** Session objects have no primary key. */
	public Object getPrimaryKey() throws RemoteException {
		throw new RemoteException("session beans have no primary key");
	}

	/** Calls the bean's ejbRemove() and makes this object unreachable. */
	public void remove() throws RemoteException, RemoveException {
		try {
			execute("ejbRemove()", null);
		} catch (RemoteException | RemoveException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RemoteException("ejbRemove", e);
		} finally {
			home.forget(this);
			try {
				UnicastRemoteObject.unexportObject(this, true);
			} catch (NoSuchObjectException ignore) {
			}
		}
	}

	public Handle getHandle() throws RemoteException {
		return new JrmpHome.ObjectHandleImpl(home.stub(), key);
	}

	public boolean isIdentical(EJBObject obj) throws RemoteException {
		return obj == this || (obj != null && RemoteObject.toStub(this).equals(obj));
	}
}
