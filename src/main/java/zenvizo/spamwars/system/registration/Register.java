/*
 * Remote EJBObject interface whose operations each declare RemoteException. Register_JRMP
 * implements it by forwarding every call, and RegisterHome.create returns instances of it.
 */
package zenvizo.spamwars.system.registration;

import java.io.File;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import zenvizo.jms.MailMessage;

public interface Register extends EJBObject {
	void processMessage(File from, MailMessage message) throws RemoteException;
	/**
	 * Declaring RuntimeException here makes Register_JRMP rethrow this call's runtime failures
	 * without wrapping them.
	 */
	String processMailerDaemonMessage(File messageFrom) throws RuntimeException, RemoteException;
	void mailerDaemon(String dir, String address) throws RemoteException;
	void mailerDaemon(String dir, String address, String text) throws RemoteException;
	void whiteList(String address) throws RemoteException;
	void setDebug(boolean arg) throws RemoteException;
	String tryMailerDaemon(String dir, String address) throws RemoteException;
}
