/*
 * Forwards every Dbupdate operation to the two-argument execute inherited from JrmpExecution. Each
 * call passes a signature string that names the method with its fully qualified parameter types.
 * It also passes an Object array holding the arguments in declaration order, or null when there
 * are none. The value execute returns is cast to the Map, List or Dbupdate the method declares.
 * Every method maps failures the same way: RemoteException and EJBException are rethrown unchanged
 * and any other exception is wrapped in an EJBException.
 */
package zenvizo.spamwars.system.dbupdate;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpExecution;

public class Dbupdate_JRMP extends JrmpExecution implements Dbupdate {

public void start() throws RemoteException {
  String methodName = "start()";
  try {
    execute(methodName,null);
  } catch (Exception ex) {
    // The checks run in this order so an EJBException, being unchecked, is not wrapped a second
    // time; every other exception, including other runtime exceptions thrown by execute, ends up
    // inside a new EJBException.
    if (ex instanceof RemoteException) throw (RemoteException)ex;
    else if (ex instanceof EJBException) throw (EJBException)ex;
    else throw new EJBException(ex); 
  }
}

public void start(String repo,String filename) throws RemoteException {
  String methodName = "start(java.lang.String,java.lang.String)";
  Object[] params = new Object[2];
  params[0] = repo;
  params[1] = filename;
  try {
    execute(methodName,params);
  } catch (Exception ex) {
    if (ex instanceof RemoteException) throw (RemoteException)ex;
    else if (ex instanceof EJBException) throw (EJBException)ex;
    else throw new EJBException(ex); 
  }
}

public void stop() throws RemoteException {
  String methodName = "stop()";
  try {
    execute(methodName,null);
  } catch (Exception ex) {
    if (ex instanceof RemoteException) throw (RemoteException)ex;
    else if (ex instanceof EJBException) throw (EJBException)ex;
    else throw new EJBException(ex); 
  }
}

public void stop(String repo) throws RemoteException {
  String methodName = "stop(java.lang.String)";
  Object[] params = new Object[1];
  params[0] = repo;
  try {
    execute(methodName,params);
  } catch (Exception ex) {
    if (ex instanceof RemoteException) throw (RemoteException)ex;
    else if (ex instanceof EJBException) throw (EJBException)ex;
    else throw new EJBException(ex); 
  }
}

/**
 * This public three-argument execute differs in arity from the two-argument execute it calls, so
 * the inner call resolves to the inherited method rather than recursing.
 */
public void execute(String repo,String user,String task) throws RemoteException {
  String methodName = "execute(java.lang.String,java.lang.String,java.lang.String)";
  Object[] params = new Object[3];
  params[0] = repo;
  params[1] = user;
  params[2] = task;
  try {
    execute(methodName,params);
  } catch (Exception ex) {
    if (ex instanceof RemoteException) throw (RemoteException)ex;
    else if (ex instanceof EJBException) throw (EJBException)ex;
    else throw new EJBException(ex); 
  }
}

public void execute(String task) throws RemoteException {
  String methodName = "execute(java.lang.String)";
  Object[] params = new Object[1];
  params[0] = task;
  try {
    execute(methodName,params);
  } catch (Exception ex) {
    if (ex instanceof RemoteException) throw (RemoteException)ex;
    else if (ex instanceof EJBException) throw (EJBException)ex;
    else throw new EJBException(ex); 
  }
}

public Map status() throws RemoteException {
  String methodName = "status()";
  try {
    // If execute returns something other than a Map, the cast throws ClassCastException, which the
    // catch below wraps in an EJBException; a null result is returned as null.
    return (Map)execute(methodName,null);
  } catch (Exception ex) {
    if (ex instanceof RemoteException) throw (RemoteException)ex;
    else if (ex instanceof EJBException) throw (EJBException)ex;
    else throw new EJBException(ex); 
  }
}

public List status(String task) throws RemoteException {
  String methodName = "status(java.lang.String)";
  Object[] params = new Object[1];
  params[0] = task;
  try {
    return (List)execute(methodName,params);
  } catch (Exception ex) {
    if (ex instanceof RemoteException) throw (RemoteException)ex;
    else if (ex instanceof EJBException) throw (EJBException)ex;
    else throw new EJBException(ex); 
  }
}

public Dbupdate ejbCreate() throws CreateException, RemoteException {
  String methodName = "ejbCreate()";
  try {
    return (Dbupdate)execute(methodName,null);
  } catch (Exception ex) {
    // Only ejbCreate lets CreateException through unchanged, matching its throws clause.
    if (ex instanceof CreateException) throw (CreateException)ex;
    if (ex instanceof RemoteException) throw (RemoteException)ex;
    else if (ex instanceof EJBException) throw (EJBException)ex;
    else throw new EJBException(ex); 
  }
}

}
