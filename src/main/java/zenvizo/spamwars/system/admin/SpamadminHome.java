/*
 * EJB home interface whose create() returns a new Spamadmin reference.
 */
package zenvizo.spamwars.system.admin;

public interface SpamadminHome extends javax.ejb.EJBHome {
  public Spamadmin create() throws javax.ejb.CreateException, java.rmi.RemoteException;
}
