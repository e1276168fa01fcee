package zenvizo.spamwars.system.dbupdate;

import java.util.List;
import java.util.Map;

/**
 * Remote control of scheduled database operations. Every call can fail with RemoteException. The
 * no-argument start and stop act on all operations.
 */
public interface Dbupdate
    extends javax.ejb.EJBObject
{
	//execute given operation for given user with given parameter
    public void execute(String opName, String user, String parameter) throws java.rmi.RemoteException;
	//execute given operation
	public void execute(String opName) throws java.rmi.RemoteException;
	//start scheduled executions
	public void start() throws java.rmi.RemoteException;
	//stop all scheduled executions
	public void stop() throws java.rmi.RemoteException;
	//start one scheduled execution
	//time unit in ms or a cron_like expression
	public void start(String time, String operation) throws java.rmi.RemoteException;
	//stop one scheduled execution for given operation
	public void stop(String operation) throws java.rmi.RemoteException;
	//get all scheduled operation names with trigger time
	public Map status() throws java.rmi.RemoteException;
	//get all executions that have been done for given operation name
	public List status(String operation) throws java.rmi.RemoteException;
}
