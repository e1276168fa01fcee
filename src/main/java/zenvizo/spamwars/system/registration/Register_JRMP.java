/*
 * Arguments travel to execute boxed in an Object array. Void operations discard execute's return
 * value, while the String-returning operations and ejbCreate cast it. Failures come back as
 * RemoteException, the operation's declared exceptions or EJBException, and anything else is
 * wrapped in a new EJBException.
 */
package zenvizo.spamwars.system.registration;

import java.io.File;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.jms.MailMessage;
import zenvizo.server.JrmpExecution;

/**
 * Forwards every Register call by its signature string to JrmpExecution.execute.
 */
public class Register_JRMP extends JrmpExecution implements Register {
/**
 * setDebug boxes its primitive with new Boolean because the argument array holds only objects, so
 * execute receives a Boolean for "setDebug(boolean)". The two mailerDaemon overloads differ only
 * in how many java.lang.String entries their signature strings list, so any parameter change must
 * be mirrored in the string. processMailerDaemonMessage declares RuntimeException, so every
 * runtime exception, EJBException included, is rethrown unchanged. In the other operations, a
 * runtime exception that is not an EJBException is wrapped in a new EJBException. ejbCreate passes
 * null arguments and casts its result to Register.
 */
public void setDebug(boolean arg1) throws RemoteException {String methodName_="setDebug(boolean)";Object[] args_=new Object[]{new Boolean(arg1)};try { execute(methodName_,args_);return;} catch(Exception e) {if(e instanceof RemoteException)throw (RemoteException)e;if(e instanceof EJBException)throw (EJBException)e;throw new EJBException(e);}}public void processMessage(File arg1, MailMessage arg2) throws RemoteException {String methodName_="processMessage(java.io.File,zenvizo.jms.MailMessage)";Object[] args_=new Object[]{arg1, arg2};try { execute(methodName_,args_);return;} catch(Exception e) {if(e instanceof RemoteException)throw (RemoteException)e;if(e instanceof EJBException)throw (EJBException)e;throw new EJBException(e);}}public String processMailerDaemonMessage(File arg1) throws RuntimeException, RemoteException {String methodName_="processMailerDaemonMessage(java.io.File)";Object[] args_=new Object[]{arg1};try { return (String) execute(methodName_,args_);} catch(Exception e) {if(e instanceof RuntimeException)throw (RuntimeException)e;if(e instanceof RemoteException)throw (RemoteException)e;if(e instanceof EJBException)throw (EJBException)e;throw new EJBException(e);}}public void mailerDaemon(String arg1, String arg2) throws RemoteException {String methodName_="mailerDaemon(java.lang.String,java.lang.String)";Object[] args_=new Object[]{arg1, arg2};try { execute(methodName_,args_);return;} catch(Exception e) {if(e instanceof RemoteException)throw (RemoteException)e;if(e instanceof EJBException)throw (EJBException)e;throw new EJBException(e);}}public void mailerDaemon(String arg1, String arg2, String arg3) throws RemoteException {String methodName_="mailerDaemon(java.lang.String,java.lang.String,java.lang.String)";Object[] args_=new Object[]{arg1, arg2,arg3};try { execute(methodName_,args_);return;} catch(Exception e) {if(e instanceof RemoteException)throw (RemoteException)e;if(e instanceof EJBException)throw (EJBException)e;throw new EJBException(e);}}public void whiteList(String arg1) throws RemoteException {String methodName_="whiteList(java.lang.String)";Object[] args_=new Object[]{arg1};try { execute(methodName_,args_);return;} catch(Exception e) {if(e instanceof RemoteException)throw (RemoteException)e;if(e instanceof EJBException)throw (EJBException)e;throw new EJBException(e);}}public String tryMailerDaemon(String arg1, String arg2) throws RemoteException {String methodName_="tryMailerDaemon(java.lang.String,java.lang.String)";Object[] args_=new Object[]{arg1, arg2};try { return (String) execute(methodName_,args_);} catch(Exception e) {if(e instanceof RemoteException)throw (RemoteException)e;if(e instanceof EJBException)throw (EJBException)e;throw new EJBException(e);}}public Register ejbCreate() throws CreateException, RemoteException {String methodName_="ejbCreate()";Object[] args_=null;try { return (Register) execute(methodName_,args_);} catch(Exception e) {if(e instanceof CreateException)throw (CreateException)e;if(e instanceof RemoteException)throw (RemoteException)e;if(e instanceof EJBException)throw (EJBException)e;throw new EJBException(e);}}}
