/*
 * Client-side RMI proxy for the Register home. Every method sends its call through the RemoteRef
 * given to the constructor, passing ref.invoke the proxy itself, a reflected Method, the argument
 * array and a fixed per-method long that RMI uses as the method hash. The six Method objects are
 * resolved once in the static initializer. If an interface method is missing, the class fails to
 * load with NoSuchMethodError; if an interface class is missing, loadClass stops it with
 * NoClassDefFoundError. Either way the failure happens at load time rather than on an individual
 * call.
 */
package zenvizo.spamwars.system.registration;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

import zenvizo.server.ObjectHandle;

/**
 * The Class fields are filled lazily inside the initializer, each loaded by name only while still
 * null, so EJBHome and Object are looked up once although several methods use them. The two remove
 * overloads need separate Method fields because getMethod picks them by parameter type, Object
 * versus Handle. No-argument calls pass null instead of an empty array. Each call rethrows
 * RuntimeException, RemoteException and its declared checked exception as they are, and wraps any
 * other checked exception in UnexpectedException. Results are cast to the declared return type, so
 * a mismatched result surfaces as a ClassCastException.
 */
public final class RegisterHome_JRMP_Stub extends RemoteStub implements RegisterHome, ObjectHandle, EJBHome, Remote {    private static final long serialVersionUID = 2L;    private static Method methodCreate;private static Method methodCreateFromHandleKey;private static Method methodGetEJBMetaData;private static Method methodGetHomeHandle;private static Method methodRemoveObject;private static Method methodRemoveHandle;    static Class classRegisterHome;static Class classObjectHandle;static Class classObject;static Class classEJBHome;static Class classHandle;    static {try { {methodCreate=(classRegisterHome!=null?classRegisterHome:(classRegisterHome=loadClass("zenvizo.spamwars.system.registration.RegisterHome"))).getMethod("create",new Class[] {}); methodCreateFromHandleKey=(classObjectHandle!=null?classObjectHandle:(classObjectHandle=loadClass("zenvizo.server.ObjectHandle"))).getMethod("createFromHandleKey",new Class[] {classObject!=null?classObject:(classObject=loadClass("java.lang.Object"))}); methodGetEJBMetaData=(classEJBHome!=null?classEJBHome:(classEJBHome=loadClass("javax.ejb.EJBHome"))).getMethod("getEJBMetaData",new Class[] {}); methodGetHomeHandle=(classEJBHome!=null?classEJBHome:(classEJBHome=loadClass("javax.ejb.EJBHome"))).getMethod("getHomeHandle",new Class[] {}); methodRemoveObject=(classEJBHome!=null?classEJBHome:(classEJBHome=loadClass("javax.ejb.EJBHome"))).getMethod("remove",new Class[] {classObject!=null?classObject:(classObject=loadClass("java.lang.Object"))}); methodRemoveHandle=(classEJBHome!=null?classEJBHome:(classEJBHome=loadClass("javax.ejb.EJBHome"))).getMethod("remove",new Class[] {classHandle!=null?classHandle:(classHandle=loadClass("javax.ejb.Handle"))});}} catch (NoSuchMethodException e) {throw new NoSuchMethodError("stub class initialization failed");}}    public RegisterHome_JRMP_Stub(RemoteRef ref) {        super(ref);    }    static Class loadClass(String name) {        try {            return Class.forName(name);        } catch (ClassNotFoundException e) {            throw new NoClassDefFoundError(e.getMessage());        }    }public Register create() throws RemoteException, CreateException {try { Object result=ref.invoke(this,methodCreate,null,-7234447544892035614L);return (Register) result; } catch (RuntimeException ex) { throw ex; }catch (RemoteException ex) { throw ex; }catch (CreateException ex) { throw ex; }catch (Exception ex) { throw new UnexpectedException("undeclared checked exception",ex); }}public EJBObject createFromHandleKey(Object arg1) throws RemoteException {try { Object result=ref.invoke(this,methodCreateFromHandleKey,new Object[] { arg1 },-6910462528416958147L);return (EJBObject) result; } catch (RuntimeException ex) { throw ex; }catch (RemoteException ex) { throw ex; }catch (Exception ex) { throw new UnexpectedException("undeclared checked exception",ex); }}public EJBMetaData getEJBMetaData() throws RemoteException {try { Object result=ref.invoke(this,methodGetEJBMetaData,null,6217030353865232067L);return (EJBMetaData) result; } catch (RuntimeException ex) { throw ex; }catch (RemoteException ex) { throw ex; }catch (Exception ex) { throw new UnexpectedException("undeclared checked exception",ex); }}public HomeHandle getHomeHandle() throws RemoteException {try { Object result=ref.invoke(this,methodGetHomeHandle,null,-8748260460775500658L);return (HomeHandle) result; } catch (RuntimeException ex) { throw ex; }catch (RemoteException ex) { throw ex; }catch (Exception ex) { throw new UnexpectedException("undeclared checked exception",ex); }}public void remove(Object arg1) throws RemoteException, RemoveException {try { ref.invoke(this,methodRemoveObject,new Object[] { arg1 },4460578865329725433L); return; } catch (RuntimeException ex) { throw ex; }catch (RemoteException ex) { throw ex; }catch (RemoveException ex) { throw ex; }catch (Exception ex) { throw new UnexpectedException("undeclared checked exception",ex); }}public void remove(Handle arg1) throws RemoteException, RemoveException {try { ref.invoke(this,methodRemoveHandle,new Object[] { arg1 },1121126102706750000L); return; } catch (RuntimeException ex) { throw ex; }catch (RemoteException ex) { throw ex; }catch (RemoveException ex) { throw ex; }catch (Exception ex) { throw new UnexpectedException("undeclared checked exception",ex); }}}
