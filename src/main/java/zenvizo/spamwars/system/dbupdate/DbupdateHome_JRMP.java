/*
 * Creates a Dbupdate bean object on the server. It gets an instance from createEJBObject,
 * initializes it with ejbCreate and exports it before returning it. A failure at any of these
 * steps comes out as CreateException, RemoteException or EJBException, with any other checked
 * exception wrapped in the unchecked EJBException.
 */
package zenvizo.spamwars.system.dbupdate;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

import zenvizo.server.JrmpHome;
import zenvizo.server.ObjectHandle;

public class DbupdateHome_JRMP
    extends JrmpHome
    implements DbupdateHome, ObjectHandle
{
    public Dbupdate create()
        throws CreateException, RemoteException
    {
        try
        {
            Dbupdate_JRMP ejb = (Dbupdate_JRMP) createEJBObject();
            
            ejb.ejbCreate();
            
            export(ejb);
    
            return ejb;
        }
        catch (Exception ex)
        {
            if (ex instanceof CreateException)
                throw (CreateException) ex;
            else if (ex instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException) ex;
            else if (ex instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException) ex;
            else
                throw new javax.ejb.EJBException(ex);
        }
    }
}
