/*
 * Command-line tool that reads flags, opens a JNDI context to a server, creates a Dbupdate bean
 * from the DBUpdate home and runs one scheduling, execution or status call on it. It always
 * removes the bean afterwards, even if that call fails. Usage and errors go to standard error,
 * status listings to standard out.
 */
package zenvizo.spamwars.system.dbupdate;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;

public class DbupdateClient
{

    public static final void main(String[] args) throws Exception
    {
        // With no arguments, only the usage text is printed and nothing connects.
        if (args.length == 0)
        {
            syntax();
            return;
        }

        String cmd = null;
        String time = null;
        String operation = null;
        String host = "localhost";
        int port = 1099;
        String user = null;
        String password = null;
        String sp4mwars_user=null;
        String sp4mwars_param=null;

        for (int i = 0; i < args.length; i++)
        {
        	// Command flags overwrite cmd, so the last one wins: "-start -stop" runs stop. A value
        	// flag consumes the next argument only when one exists; a value flag given last falls
        	// through to the unknown branch below and ends the run.
        	if ("-stop".equals(args[i]))
                cmd = "stop";
        	else if ("-start".equals(args[i]))
                cmd = "start";
        	else if ("-status".equals(args[i]))
                cmd = "status";
        	else if ("-exec".equals(args[i]))
                cmd = "execute";
            else if ("-o".equals(args[i]) && i < args.length - 1)
                operation = args[++i];
            else if ("-t".equals(args[i]) && i < args.length - 1)
                time = args[++i];
            else if ("-h".equals(args[i]) && i < args.length - 1)
                host = args[++i];
            else if ("-P".equals(args[i]) && i < args.length - 1)
                port = Integer.parseInt(args[++i]);
            else if ("-u".equals(args[i]) && i < args.length - 1)
                user = args[++i];
            else if ("-user".equals(args[i]) && i < args.length - 1)
                sp4mwars_user = args[++i];
            else if ("-param".equals(args[i]) && i < args.length - 1)
                sp4mwars_param = args[++i];
            else if ("-p".equals(args[i]) && i < args.length - 1)
                password = args[++i];
            else if ("-?".equals(args[i]))
            {
                syntax();
                return;
            }
            else
            {
                // Any unrecognised argument stops the program before it connects.
                System.err.println(args[i] + ": unkown command");
                return;
            }
        }

        
        Hashtable props = new Hashtable();
        props.put(Context.INITIAL_CONTEXT_FACTORY, "zenvizo.client.ClientInitialContextFactory");
        props.put(Context.PROVIDER_URL, "jbrmi://" + host + ":" + port);
        if (user != null)
        {
            // Credentials are only set when -u is given; the password stays null if -p is left
            // out.
            props.put(Context.SECURITY_PRINCIPAL, user);
            props.put(Context.SECURITY_CREDENTIALS, password);
        }
        props.put("ejb.home.intf", "zenvizo.spamwars.system.admin.SpamadminHome");
        props.put("ejb.ejb.intf", "zenvizo.spamwars.system.admin.Spamadmin");
        InitialContext ctx = new InitialContext(props);

        DbupdateHome home = (DbupdateHome) ctx.lookup("DBUpdate");
        Dbupdate ejb = home.create();
        // Wrapping the dispatch in try/finally makes remove run after every command, including a
        // failing one, and also when cmd matches no branch.
        try
        {
        

        // Branch order matters. stop and start without -o act on all schedules; start with -o
        // passes time, which is null if -t was omitted. exec uses the three-argument form only
        // when -user is set, and param may then be null.
        if ("stop".equals(cmd)&&operation==null)
            ejb.stop();
        else if ("start".equals(cmd)&&operation==null)
            ejb.start();
        else if ("stop".equals(cmd)&&operation!=null)
        	ejb.stop(operation);
        else if ("start".equals(cmd))
        	ejb.start(time,operation);
        else if ("execute".equals(cmd))
        	if (sp4mwars_user==null) 
        		ejb.execute(operation);
        	else
        		ejb.execute(operation,sp4mwars_user,sp4mwars_param);
        else if ("status".equals(cmd)&&operation==null){
        	// Each scheduled operation name is printed with its trigger, in the order the returned
        	// map iterates.
        	Map map=ejb.status();
        	Iterator it=map.keySet().iterator();
        	while (it.hasNext()){
        		String op=(String)it.next();
        		System.out.println(op+ " at "+map.get(op));
        	}
        }
        else if ("status".equals(cmd)&&operation!=null){
        	// Lists each recorded execution of the one operation named by -o.
        	List list=ejb.status(operation);
        	for (int i=0;i<list.size();i++)
        		System.out.println(" -> "+list.get(i));
        }
        }
        finally
        {
        ejb.remove();
        }
    }

    /**
     * Prints the accepted flags and operation names to standard error.
     */
    public static void syntax()
    {
        System.err.println("syntax: DbupdateClient < -start | -stop | -status | -exec >");
        System.err.println("\t-o <operation> [-user sp4mwars_user][-param parameter]" );
        System.err.println("\t[-t time] in ms or cron_expression like \"0 0 18 * * ? *\" (every day at 18:00)");
        System.err.println("\t[-u user][-p password][-h host][-P port]");
        System.err.println("\toperations are MARK_SPAM REMOVE_MAIL DAILY_REPORT PERSONAL_DAILY_REPORT DELETE_FILES REMOVE_OLD_BLACK_LISTED BACKUP_DB");
    }
}
