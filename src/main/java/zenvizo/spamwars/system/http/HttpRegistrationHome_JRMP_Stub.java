/*
 * RMI client stub for the HttpRegistration home. Each remote method calls ref.invoke with a Method
 * object looked up once in the static initializer, its arguments as an Object array or null, and a
 * long method hash. The result is then cast to the declared return type. RuntimeException,
 * RemoteException and the method's declared EJB exceptions are rethrown as they are; any other
 * checked exception is wrapped in UnexpectedException. Class objects are cached in static fields
 * so each is loaded only once.
 */
package zenvizo.spamwars.system.http;

public final class HttpRegistrationHome_JRMP_Stub
    extends java.rmi.server.RemoteStub implements zenvizo.spamwars.system.http.HttpRegistrationHome,zenvizo.server.ObjectHandle,javax.ejb.EJBHome,java.rmi.Remote {
    /**
     * Fixed serialization version; a stub serialized with a different value will not deserialize
     * into this class.
     */
    private static final long serialVersionUID = 2;
    
    private static java.lang.reflect.Method $method_create_0;
    private static java.lang.reflect.Method $method_createFromHandleKey_1;
    private static java.lang.reflect.Method $method_getEJBMetaData_2;
    private static java.lang.reflect.Method $method_getHomeHandle_3;
    private static java.lang.reflect.Method $method_remove_4;
    private static java.lang.reflect.Method $method_remove_5;
    static java.lang.Class homeClass;
    static java.lang.Class objectClass;
    static java.lang.Class handleClass;
    static java.lang.Class objectHandleClass;
    static java.lang.Class ejbHomeClass;
    
    static {
	try {
	    // Each lookup reuses a cached Class when present, so javax.ejb.EJBHome is loaded once for
	    // the four methods resolved from it below.
	    $method_create_0 = (homeClass!=null?homeClass:(homeClass=loadClass("zenvizo.spamwars.system.http.HttpRegistrationHome"))).getMethod("create");
	    $method_createFromHandleKey_1 = (objectHandleClass!=null?objectHandleClass:(objectHandleClass=loadClass("zenvizo.server.ObjectHandle"))).getMethod("createFromHandleKey", new java.lang.Class[] {objectClass!=null?objectClass:(objectClass=loadClass("java.lang.Object"))});
	    $method_getEJBMetaData_2 = (ejbHomeClass!=null?ejbHomeClass:(ejbHomeClass=loadClass("javax.ejb.EJBHome"))).getMethod("getEJBMetaData");
	    $method_getHomeHandle_3 = (ejbHomeClass!=null?ejbHomeClass:(ejbHomeClass=loadClass("javax.ejb.EJBHome"))).getMethod("getHomeHandle");
	    // The two remove overloads are told apart by their parameter types, Object here and
	    // javax.ejb.Handle on the next line.
	    $method_remove_4 = (ejbHomeClass!=null?ejbHomeClass:(ejbHomeClass=loadClass("javax.ejb.EJBHome"))).getMethod("remove", new java.lang.Class[] {objectClass!=null?objectClass:(objectClass=loadClass("java.lang.Object"))});
	    $method_remove_5 = (ejbHomeClass!=null?ejbHomeClass:(ejbHomeClass=loadClass("javax.ejb.EJBHome"))).getMethod("remove", new java.lang.Class[] {handleClass!=null?handleClass:(handleClass=loadClass("javax.ejb.Handle"))});
	} catch (java.lang.NoSuchMethodException $ex) {
	    // A missing method fails class initialization with NoSuchMethodError, so a stub that does
	    // not match the interfaces cannot be used at all.
	    throw new java.lang.NoSuchMethodError("stub class initialization failed");
	}
    }
    
    /** Creates a stub from the given RemoteRef */
    public HttpRegistrationHome_JRMP_Stub(java.rmi.server.RemoteRef $ref) {
	// The RemoteRef stored by RemoteStub is the ref that every method below invokes through.
	super($ref);
    }
    
    private static java.lang.Class loadClass(String $cl) {
	try {
	    return java.lang.Class.forName($cl);
	} catch (java.lang.ClassNotFoundException $ex) {
	    // The checked ClassNotFoundException becomes NoClassDefFoundError, since static
	    // initializers cannot throw checked exceptions; only the message is kept.
	    throw new java.lang.NoClassDefFoundError( $ex.getMessage());
	}
    }
    
    public zenvizo.spamwars.system.http.HttpRegistration create() throws java.rmi.RemoteException, javax.ejb.CreateException {
	try {
	    // No-argument calls pass null instead of an empty array; the long is the method hash
	    // RemoteRef.invoke uses to identify the method remotely.
	    Object $result = ref.invoke(this, $method_create_0, null, -5912271474480366607L);
	    return ((zenvizo.spamwars.system.http.HttpRegistration) $result);
	} catch (java.lang.RuntimeException $ex1) {
	    throw $ex1;
	} catch (java.rmi.RemoteException $ex2) {
	    throw $ex2;
	} catch (javax.ejb.CreateException $ex3) {
	    throw $ex3;
        } catch (java.lang.Exception $ex4) {
	    // Reached only for checked exceptions the interface does not declare; they are wrapped so
	    // the caller still gets a RemoteException subtype.
	    throw new java.rmi.UnexpectedException("undeclared checked exception", $ex4);
	}
    }
    
    public javax.ejb.EJBObject createFromHandleKey(java.lang.Object handleObj) throws java.rmi.RemoteException {
	try {
	    // The handle key is sent as the only argument and the reply is cast to EJBObject.
	    Object $result = ref.invoke(this, $method_createFromHandleKey_1, new java.lang.Object[] {handleObj}, -6910462528416958147L);
	    return ((javax.ejb.EJBObject) $result);
	} catch (java.lang.RuntimeException $ex1) {
	    throw $ex1;
	} catch (java.rmi.RemoteException $ex2) {
	    throw $ex2;
	} catch (java.lang.Exception $ex3) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", $ex3);
	}
    }
    
    public javax.ejb.EJBMetaData getEJBMetaData() throws java.rmi.RemoteException {
	try {
	    Object $result = ref.invoke(this, $method_getEJBMetaData_2, null, 6217030353865232067L);
	    return ((javax.ejb.EJBMetaData) $result);
	} catch (java.lang.RuntimeException $ex1) {
	    throw $ex1;
	} catch (java.rmi.RemoteException $ex2) {
	    throw $ex2;
	} catch (java.lang.Exception $ex3) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", $ex3);
	}
    }
    
    public javax.ejb.HomeHandle getHomeHandle() throws java.rmi.RemoteException {
	try {
	    Object $result = ref.invoke(this, $method_getHomeHandle_3, null, -8748260460775500658L);
	    return ((javax.ejb.HomeHandle) $result);
	} catch (java.lang.RuntimeException $ex1) {
	    throw $ex1;
	} catch (java.rmi.RemoteException $ex2) {
	    throw $ex2;
	} catch (java.lang.Exception $ex3) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", $ex3);
	}
    }
    
    public void remove(java.lang.Object primaryKey) throws java.rmi.RemoteException, javax.ejb.RemoveException {
	try {
	    // remove returns nothing, so the invoke result is discarded.
	    ref.invoke(this, $method_remove_4, new java.lang.Object[] {primaryKey}, 4460578865329725433L);
	} catch (java.lang.RuntimeException $ex1) {
	    throw $ex1;
	} catch (java.rmi.RemoteException $ex2) {
	    throw $ex2;
	} catch (javax.ejb.RemoveException $ex3) {
	    throw $ex3;
        } catch (java.lang.Exception $ex4) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", $ex4);
	}
    }
    
    public void remove(javax.ejb.Handle handle) throws java.rmi.RemoteException, javax.ejb.RemoveException {
	try {
	    ref.invoke(this, $method_remove_5, new java.lang.Object[] {handle}, 1121126102706750000L);
	} catch (java.lang.RuntimeException $ex1) {
	    throw $ex1;
	} catch (java.rmi.RemoteException $ex2) {
	    throw $ex2;
	} catch (javax.ejb.RemoveException $ex3) {
	    throw $ex3;
        } catch (java.lang.Exception $ex4) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", $ex4);
	}
    }
}
