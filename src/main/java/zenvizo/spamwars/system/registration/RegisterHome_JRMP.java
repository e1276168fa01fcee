/*
 * Server-side home that builds Register objects using createEJBObject and export from its JrmpHome
 * base.
 */
package zenvizo.spamwars.system.registration;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpHome;
import zenvizo.server.ObjectHandle;

/**
 * Creates, initialises and exports Register_JRMP objects.
 */
public class RegisterHome_JRMP extends JrmpHome implements RegisterHome, ObjectHandle {
/**
 * The order matters: the object is created, ejbCreate runs on it, and only then is it exported and
 * returned. A failure at any step prevents export, and any exception that is not declared or an
 * EJBException is wrapped in EJBException.
 */
public Register create() throws CreateException, RemoteException {try {Register_JRMP obj = (Register_JRMP)createEJBObject();obj.ejbCreate();export(obj);return obj;}catch(Exception e) {if(e instanceof CreateException)throw (CreateException)e;if(e instanceof RemoteException)throw (RemoteException)e;if(e instanceof EJBException)throw (EJBException)e;throw new EJBException(e);}}}
