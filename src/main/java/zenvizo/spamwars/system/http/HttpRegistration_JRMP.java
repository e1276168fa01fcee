/*
 * Each HttpRegistration call travels to the inherited execute method as a signature string plus
 * its arguments boxed in an Object array, and the value execute hands back is cast to the method's
 * declared return type. Any Exception raised on that path reaches the caller as either one the
 * method declares or an EJBException, so the interface's throws clauses stay accurate.
 */
package zenvizo.spamwars.system.http;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpExecution;

/**
 * Forwards every HttpRegistration call by its signature string to JrmpExecution.execute.
 */
public class HttpRegistration_JRMP extends JrmpExecution implements HttpRegistration {
/**
 * Each method follows one pattern. The signature string holds the method name and its fully
 * qualified parameter types, comma-separated without spaces. It is the only thing telling execute
 * which method to run, so it must be edited whenever a signature changes. For getOidTo("a") the
 * call is execute("getOidTo(java.lang.String)", {"a"}). In the catch, declared exceptions and
 * EJBException are rethrown unchanged. Anything else, including other runtime exceptions and a
 * ClassCastException from the result cast, is wrapped in a new EJBException. ejbCreate passes null
 * instead of an empty argument array.
 */
public String register(String arg1, String arg2, String arg3) throws IllegalArgumentException, RemoteException {String methodName_="register(java.lang.String,java.lang.String,java.lang.String)";Object[] args_=new Object[]{arg1, arg2,arg3};try { return (String) execute(methodName_,args_);} catch(Exception e) {if(e instanceof IllegalArgumentException)throw (IllegalArgumentException)e;if(e instanceof RemoteException)throw (RemoteException)e;if(e instanceof EJBException)throw (EJBException)e;throw new EJBException(e);}}public String getOidFrom(String arg1) throws IllegalArgumentException, RemoteException {String methodName_="getOidFrom(java.lang.String)";Object[] args_=new Object[]{arg1};try { return (String) execute(methodName_,args_);} catch(Exception e) {if(e instanceof IllegalArgumentException)throw (IllegalArgumentException)e;if(e instanceof RemoteException)throw (RemoteException)e;if(e instanceof EJBException)throw (EJBException)e;throw new EJBException(e);}}public String getOidTo(String arg1) throws IllegalArgumentException, RemoteException {String methodName_="getOidTo(java.lang.String)";Object[] args_=new Object[]{arg1};try { return (String) execute(methodName_,args_);} catch(Exception e) {if(e instanceof IllegalArgumentException)throw (IllegalArgumentException)e;if(e instanceof RemoteException)throw (RemoteException)e;if(e instanceof EJBException)throw (EJBException)e;throw new EJBException(e);}}public String drawCaptcha(File arg1) throws IOException, RemoteException {String methodName_="drawCaptcha(java.io.File)";Object[] args_=new Object[]{arg1};try { return (String) execute(methodName_,args_);} catch(Exception e) {if(e instanceof IOException)throw (IOException)e;if(e instanceof RemoteException)throw (RemoteException)e;if(e instanceof EJBException)throw (EJBException)e;throw new EJBException(e);}}public String getNameFromOid(String arg1) throws IllegalArgumentException, RemoteException {String methodName_="getNameFromOid(java.lang.String)";Object[] args_=new Object[]{arg1};try { return (String) execute(methodName_,args_);} catch(Exception e) {if(e instanceof IllegalArgumentException)throw (IllegalArgumentException)e;if(e instanceof RemoteException)throw (RemoteException)e;if(e instanceof EJBException)throw (EJBException)e;throw new EJBException(e);}}public HttpRegistration ejbCreate() throws CreateException, RemoteException {String methodName_="ejbCreate()";Object[] args_=null;try { return (HttpRegistration) execute(methodName_,args_);} catch(Exception e) {if(e instanceof CreateException)throw (CreateException)e;if(e instanceof RemoteException)throw (RemoteException)e;if(e instanceof EJBException)throw (EJBException)e;throw new EJBException(e);}}}
