// Stand-in for the maker's application server (zenvizo.server): remote objects rebuilt from a handle key.
package zenvizo.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ObjectHandle extends Remote {
	EJBObject createFromHandleKey(Object key) throws RemoteException;
}
