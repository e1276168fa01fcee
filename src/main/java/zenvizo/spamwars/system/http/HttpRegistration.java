/*
 * Remote interface of the HTTP registration bean: it maps an oid to its sender address, recipient
 * address and user name, draws a captcha into a file and registers a sender.
 */
package zenvizo.spamwars.system.http;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface HttpRegistration extends EJBObject {

public String getOidFrom(String oid) throws IllegalArgumentException,RemoteException;

public String getOidTo(String oid) throws IllegalArgumentException,RemoteException;

public String drawCaptcha(File out) throws IOException,RemoteException;

public String getNameFromOid(String oid) throws IllegalArgumentException,RemoteException;

public String register(String captcha,String toRemailConf,String oid) throws IllegalArgumentException,RemoteException;

}
