/*
 * Server-side home: create obtains a new HttpRegistration_JRMP from createEJBObject, runs its
 * ejbCreate, then exports it before returning it.
 */
package zenvizo.spamwars.system.http;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpHome;
import zenvizo.server.ObjectHandle;

public class HttpRegistrationHome_JRMP extends JrmpHome implements HttpRegistrationHome,ObjectHandle {

public HttpRegistration create() throws CreateException,RemoteException {
  try {
    HttpRegistration_JRMP jrmp=(HttpRegistration_JRMP)createEJBObject();
    // ejbCreate runs before export, so a failed creation is never exported; its CreateException
    // reaches the caller unchanged.
    jrmp.ejbCreate();
    export(jrmp);
    return jrmp;
  } catch (Exception ex) {
    if (ex instanceof CreateException) throw (CreateException)ex;
    else if (ex instanceof RemoteException) throw (RemoteException)ex;
    else if (ex instanceof EJBException) throw (EJBException)ex;
    else throw new EJBException(ex);
  }
}

}
