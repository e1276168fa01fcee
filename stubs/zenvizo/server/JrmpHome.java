// Stand-in for the maker's application server (zenvizo.server): base of the beans' server-side homes (XHome_JRMP).
package zenvizo.server;

import java.io.Serializable;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.HashMap;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

/**
 * One home per session bean of the deployment descriptor. createEJBObject() makes the bean's
 * &lt;Remote&gt;_JRMP object bound to a new bean instance; export() makes it reachable over RMI and
 * remembers it under a handle key until it is removed.
 */
public abstract class JrmpHome implements EJBHome, ObjectHandle {
	Deployment deployment;
	final HashMap<Object, JrmpExecution> objects = new HashMap<Object, JrmpExecution>();

	protected Object createEJBObject() throws Exception {
		JrmpExecution x = (JrmpExecution) Class.forName(deployment.remote + "_JRMP").getDeclaredConstructor().newInstance();
		x.home = this;
		x.bean = deployment.newBean(x);
		return x;
	}

	protected void export(Remote obj) throws RemoteException {
		Manager.getInstance().export(obj);
		synchronized (objects) {
			objects.put(((JrmpExecution) obj).key, (JrmpExecution) obj);
		}
	}

	public EJBObject createFromHandleKey(Object key) throws RemoteException {
		synchronized (objects) {
			JrmpExecution x = objects.get(key);
			if (x == null)
				throw new NoSuchObjectException("no object for handle " + key);
			return x;
		}
	}

	void forget(JrmpExecution x) {
		synchronized (objects) {
			objects.remove(x.key);
		}
	}

	public EJBMetaData getEJBMetaData() throws RemoteException {
		return new MetaData(stub(), deployment);
	}

	public HomeHandle getHomeHandle() throws RemoteException {
		return new ObjectHandleImpl(stub(), null);
	}

	/** Session objects have no primary key. */
	public void remove(Object primaryKey) throws RemoteException, RemoveException {
		throw new RemoveException("session beans have no primary key");
	}

	public void remove(Handle handle) throws RemoteException, RemoveException {
		handle.getEJBObject().remove();
	}

	EJBHome stub() throws RemoteException {
		return (EJBHome) RemoteObject.toStub(this);
	}

	/** The handle of a home (key null) or of one of its objects. */
	static class ObjectHandleImpl implements Handle, HomeHandle {
		private static final long serialVersionUID = 1L;
		EJBHome home;
		Object key;

		ObjectHandleImpl(EJBHome home, Object key) {
			this.home = home;
			this.key = key;
		}

		public EJBHome getEJBHome() {
			return home;
		}

		public EJBObject getEJBObject() throws RemoteException {
			return ((ObjectHandle) home).createFromHandleKey(key);
		}
	}

	static class MetaData implements EJBMetaData, Serializable {
		private static final long serialVersionUID = 1L;
		EJBHome home;
		Class<?> homeClass, remoteClass;

		MetaData(EJBHome home, Deployment d) {
			this.home = home;
			try {
				homeClass = Class.forName(d.home);
				remoteClass = Class.forName(d.remote);
			} catch (ClassNotFoundException e) {
				throw new EJBException(e);
			}
		}

		public EJBHome getEJBHome() { return home; }
		public Class getHomeInterfaceClass() { return homeClass; }
		public Class getRemoteInterfaceClass() { return remoteClass; }
		public Class getPrimaryKeyClass() { throw new EJBException("session beans have no primary key"); }
		public boolean isSession() { return true; }
		public boolean isStatelessSession() { return false; }
	}
}
