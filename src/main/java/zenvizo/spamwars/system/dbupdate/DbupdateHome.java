/*
 * Home interface whose single create method returns a new remote Dbupdate bean reference.
 */
package zenvizo.spamwars.system.dbupdate;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DbupdateHome
    extends EJBHome
{
    public Dbupdate create() throws CreateException, RemoteException;
}
