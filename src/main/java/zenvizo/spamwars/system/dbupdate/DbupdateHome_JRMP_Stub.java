/*
 * Client-side proxy for the Dbupdate home, with the same structure as the Spamadmin home stub. It
 * holds a RemoteRef and turns each home method into one RemoteRef.invoke call that carries a
 * cached Method, an argument array and a fixed long. The Method objects are resolved in the static
 * block when the class is first initialized; if any of them is missing, the class cannot be used.
 * Only the unchecked exceptions and the checked exceptions each method declares pass through; any
 * other checked exception becomes UnexpectedException.
 */
package zenvizo.spamwars.system.dbupdate;

import java.rmi.Remote;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

import zenvizo.server.ObjectHandle;

public final class DbupdateHome_JRMP_Stub
    extends RemoteStub
    implements DbupdateHome, ObjectHandle, EJBHome, Remote
{
    /**
     * A fixed version keeps serialized stubs readable across builds whose computed version would
     * otherwise change.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * Shared by all instances and assigned only in the static block below.
     */
    private static java.lang.reflect.Method $method_create_0;
    private static java.lang.reflect.Method $method_createFromHandleKey_1;
    private static java.lang.reflect.Method $method_getEJBMetaData_2;
    private static java.lang.reflect.Method $method_getHomeHandle_3;
    private static java.lang.reflect.Method $method_remove_4;
    private static java.lang.reflect.Method $method_remove_5;

    static
    {
        try
        {
            // Each Class is read from its cache field, or loaded and stored there the first time
            // it is needed. The class-qualified names make the forward read of fields declared
            // further down legal.
            $method_create_0 = ((zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.dbupdateHomeClass != null) ? zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.dbupdateHomeClass : (zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.dbupdateHomeClass = zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.classForName( "zenvizo.spamwars.system.dbupdate.DbupdateHome"))).getMethod("create", (Class[])null);
            $method_createFromHandleKey_1 = ((zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.objectHandleClass != null) ? zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.objectHandleClass : (zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.objectHandleClass = zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.classForName( "zenvizo.server.ObjectHandle" ))).getMethod("createFromHandleKey", new Class[] {(zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.objectClass != null) ? zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.objectClass : (zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.objectClass = zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.classForName("java.lang.Object"))});
            $method_getEJBMetaData_2 = ((zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.ejbHomeClass != null) ? zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.ejbHomeClass : (zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.ejbHomeClass = zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.classForName( "javax.ejb.EJBHome"))).getMethod("getEJBMetaData", (Class[])null);
            $method_getHomeHandle_3 = ((zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.ejbHomeClass != null) ? zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.ejbHomeClass : (zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.ejbHomeClass = zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.classForName( "javax.ejb.EJBHome"))).getMethod("getHomeHandle", (Class[])null);
            // Object here and Handle on the next line are the only difference between the two
            // remove lookups, so the parameter arrays alone pick the overloads.
            $method_remove_4 = ((zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.ejbHomeClass != null) ? zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.ejbHomeClass : (zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.ejbHomeClass = zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.classForName( "javax.ejb.EJBHome" ))).getMethod("remove", new Class[] {(zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.objectClass != null) ? zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.objectClass : (zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.objectClass = zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.classForName("java.lang.Object"))});
            $method_remove_5 = ((zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.ejbHomeClass != null) ? zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.ejbHomeClass : (zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.ejbHomeClass = zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.classForName("javax.ejb.EJBHome"))).getMethod("remove", new Class[] {(zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.handleClass != null) ? zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.handleClass : (zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.handleClass = zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.classForName("javax.ejb.Handle"))});
        }
        catch (NoSuchMethodException ex)
        {
            // Thrown straight out of the static initializer, this Error leaves the class
            // uninitialized, so every later use of the stub fails.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }
    
    /**
     * Wraps the checked ClassNotFoundException in NoClassDefFoundError so that class loading
     * inside the static block needs no extra catch.
     */
    static Class classForName(String className)
	{
		try { return Class.forName( className ); }
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError( ex.getMessage() );
		}
    }

    /**
     * The reference is stored in the inherited ref field that every method below uses.
     */
    public DbupdateHome_JRMP_Stub(RemoteRef obj)
    {
        super(obj);
    }
    /**
     * These fields must stay without initializers: an explicit null would run after the static
     * block in textual order and erase the cached classes.
     */
    static Class dbupdateHomeClass, objectHandleClass, objectClass, ejbHomeClass, handleClass;

    public Dbupdate create()
        throws java.rmi.RemoteException, CreateException
    {
        try
        {
            // There are no arguments, so null is passed, and the result is cast to Dbupdate. The
            // long is the opnum hash argument of RemoteRef.invoke, and only this one differs from
            // the Spamadmin home stub's create.
            return (Dbupdate) ref.invoke(this, zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.$method_create_0, null, -810459824729629167L );
        }
        catch (java.lang.RuntimeException ex)
        {
            // Catching RuntimeException first keeps it from being wrapped by the final Exception
            // clause; RemoteException and CreateException are likewise rethrown as they are.
            throw ex;
        }
        catch (java.rmi.RemoteException ex)
        {
            throw ex;
        }
        catch (javax.ejb.CreateException ex)
        {
            throw ex;
        }
        catch (java.lang.Exception ex)
        {
            // UnexpectedException extends RemoteException, so even an undeclared checked exception
            // leaves as a declared type.
            throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public javax.ejb.EJBObject createFromHandleKey(java.lang.Object handleKey)
        throws java.rmi.RemoteException
    {
        try
        {
            // The result is typed only as EJBObject, so callers cast it to the bean interface they
            // expect.
            return (javax.ejb.EJBObject) ref.invoke(this, zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.$method_createFromHandleKey_1, new java.lang.Object[] {handleKey}, -6910462528416958147L);
        }
        catch (java.lang.RuntimeException ex)
        {
            throw ex;
        }
        catch (java.rmi.RemoteException ex)
        {
            throw ex;
        }
        catch (java.lang.Exception ex)
        {
            throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public javax.ejb.EJBMetaData getEJBMetaData()
        throws java.rmi.RemoteException
    {
        try
        {
            // A call with no arguments; the only checked exception callers see is RemoteException.
            return (javax.ejb.EJBMetaData) ref.invoke(this, zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.$method_getEJBMetaData_2, null, 6217030353865232067L);
        }
        catch (java.lang.RuntimeException ex)
        {
            throw ex;
        }
        catch (java.rmi.RemoteException ex)
        {
            throw ex;
        }
        catch (java.lang.Exception ex)
        {
            throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public javax.ejb.HomeHandle getHomeHandle()
        throws java.rmi.RemoteException
    {
        try
        {
            return (javax.ejb.HomeHandle) ref.invoke(this, zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.$method_getHomeHandle_3, null, -8748260460775500658L );
        }
        catch (java.lang.RuntimeException ex)
        {
            throw ex;
        }
        catch (java.rmi.RemoteException ex)
        {
            throw ex;
        }
        catch (java.lang.Exception ex)
        {
            throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public void remove(java.lang.Object primaryKey)
        throws java.rmi.RemoteException, javax.ejb.RemoveException
    {
        try
        {
            // The return value is ignored because remove is void; RemoveException is passed
            // through with the other declared types.
            ref.invoke(this, zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.$method_remove_4, new java.lang.Object[] {primaryKey}, 4460578865329725433L );
        }
        catch (java.lang.RuntimeException ex)
        {
            throw ex;
        }
        catch (java.rmi.RemoteException ex)
        {
            throw ex;
        }
        catch (javax.ejb.RemoveException ex)
        {
            throw ex;
        }
        catch (java.lang.Exception ex)
        {
            throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public void remove(javax.ejb.Handle handle)
        throws java.rmi.RemoteException, javax.ejb.RemoveException
    {
        try
        {
            // Exception handling matches the primaryKey overload; only the Method object and the
            // long differ.
            ref.invoke(this, zenvizo.spamwars.system.dbupdate.DbupdateHome_JRMP_Stub.$method_remove_5, new java.lang.Object[] {handle}, 1121126102706750000L);
        }
        catch (java.lang.RuntimeException ex)
        {
            throw ex;
        }
        catch (java.rmi.RemoteException ex)
        {
            throw ex;
        }
        catch (javax.ejb.RemoveException ex)
        {
            throw ex;
        }
        catch (java.lang.Exception ex)
        {
            throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
        }
    }
}
