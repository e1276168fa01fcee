/*
 * Home interface whose create method returns a new remote HttpRegistration.
 */
package zenvizo.spamwars.system.http;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface HttpRegistrationHome extends EJBHome {

public HttpRegistration create() throws CreateException,RemoteException;

}
