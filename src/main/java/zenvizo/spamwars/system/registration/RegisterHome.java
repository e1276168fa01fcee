/*
 * EJB home interface whose only factory, create, returns a Register reference.
 */
package zenvizo.spamwars.system.registration;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RegisterHome extends EJBHome {
	Register create() throws CreateException, RemoteException;
}
