/*
 * Implements every method of the Spamadmin interface by building two values and handing them to
 * the inherited execute: a signature string naming the target method with fully qualified
 * parameter types, and an Object array holding the arguments in declaration order. Methods without
 * parameters pass a null array instead. The Object that execute returns is cast to the declared
 * return type, and Integer and Boolean results are unboxed for int and boolean methods. No fields
 * are declared, so these calls share no state in this class and no call order is enforced here.
 * Failures go through an instanceof chain that lets each method's declared exceptions through and
 * wraps the rest.
 */
package zenvizo.spamwars.system.admin;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.jms.MailMessage;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.server.JrmpExecution;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.spamwars.AntiSpamUser;
import zenvizo.spamwars.MailUser;
import zenvizo.spamwars.SmtpServers;
import zenvizo.util.MailAccount;

/**
 * JRMP client stub: each call is forwarded to the server by its method signature,
 * declared exceptions are rethrown as-is and anything else is wrapped in an EJBException.
 */
public class Spamadmin_JRMP extends JrmpExecution implements Spamadmin {

    /**
     * The three Strings go into params[0..2] in call order. Only their position ties each value to
     * a parameter of the named method, so reordering these assignments would silently swap
     * arguments. EJBException is itself a RuntimeException, so the first test in the catch already
     * rethrows it. The later EJBException test only changes the outcome in methods that have no
     * RuntimeException branch.
     */
    @Override
    public void setProperty(String arg1,String arg2,String arg3) throws RuntimeException, RemoteException {
        // The signature is written with fully qualified types and no spaces. It is the only value
        // given to execute that says which method to run, so it must change together with the
        // parameter list of this stub.
        String method="setProperty(java.lang.String,java.lang.String,java.lang.String)";
        Object[] params=new Object[3];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        try {
            execute(method,params);
            // The return in a void stub discards whatever execute returned, and it keeps the
            // normal path from falling into the catch logic.
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            // This runs only for checked exceptions other than RemoteException. For example, an
            // IOException thrown inside execute would leave as an EJBException carrying it, so
            // callers never have to declare it.
            throw new EJBException(e);
        }
    }

    /**
     * The two Strings fill params[0] and params[1]. A null result is returned as null. A result of
     * another type fails the String cast inside the try, and the RuntimeException branch rethrows
     * that ClassCastException unchanged.
     */
    @Override
    public String getProperty(String arg1,String arg2) throws RuntimeException, RemoteException {
        String method="getProperty(java.lang.String,java.lang.String)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            return (String)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The result is cast to java.util.Properties. A Map of any other class coming back would
     * surface to the caller as a ClassCastException.
     */
    @Override
    public Properties getProperties(String arg1) throws RuntimeException, RemoteException {
        String method="getProperties(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (Properties)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * Casting to int[] does not copy the array, so the caller gets the same array object execute
     * returned. A null result stays null; it does not become an empty array.
     */
    @Override
    public int[] getUserInfo(String arg1) throws RuntimeException, RemoteException {
        String method="getUserInfo(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (int[])(int[])execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This takes one String and returns a String. Because RuntimeException is tested first, an
     * EJBException thrown by execute reaches the caller as the same object, not as a second
     * wrapper around it.
     */
    @Override
    public String getInfo(String arg1) throws RuntimeException, RemoteException {
        String method="getInfo(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (String)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This overload and setUser(String) build identical arrays apart from the element type. Only
     * the signature text, zenvizo.spamwars.AntiSpamUser versus java.lang.String, tells them apart.
     * Java picks the stub at compile time from the static argument type, so a null cast to one
     * type decides which target is named.
     */
    @Override
    public void setUser(AntiSpamUser arg1) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="setUser(zenvizo.spamwars.AntiSpamUser)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            // IllegalArgumentException extends RuntimeException, so the following test would also
            // rethrow it unchanged. Either order gives the same result.
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The raw String goes in as params[0] exactly as given. Nothing in this stub checks or trims
     * it, so any validation happens only in the target method.
     */
    @Override
    public void setUser(String arg1) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="setUser(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This is the two-argument form of getUser. Its signature ends in ",java.lang.String)", which
     * keeps it distinct from the one-argument overload below, whose request differs only in array
     * length.
     */
    @Override
    public AntiSpamUser getUser(String arg1,String arg2) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="getUser(java.lang.String,java.lang.String)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            // A null result is returned as null, so callers must expect that the user may be
            // absent.
            return (AntiSpamUser)execute(method,params);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This is the one-argument getUser. A single String travels in a one-element array, and an
     * IllegalArgumentException from execute reaches the caller unchanged.
     */
    @Override
    public AntiSpamUser getUser(String arg1) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="getUser(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (AntiSpamUser)execute(method,params);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The result is cast to a raw Map. That cast never checks key or value types, so a wrong
     * element type shows up only later, when the caller reads an entry and casts it.
     */
    @Override
    public Map getUsers() throws RuntimeException, RemoteException {
        String method="getUsers()";
        try {
            // With no parameters, null is passed instead of an empty array. The (Object[]) cast
            // types that null as the whole argument array, so it fills execute's array parameter
            // rather than becoming one element.
            return (Map)execute(method,(Object[])null);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * An Object array cannot hold primitives, so the flag is boxed. For example, getUsers(true)
     * sends one Boolean holding true under the name getUsers(boolean). The string keeps the
     * primitive type name even though an object travels.
     */
    @Override
    public Map getUsers(boolean arg1) throws RuntimeException, RemoteException {
        String method="getUsers(boolean)";
        Object[] params=new Object[1];
        params[0]=new Boolean(arg1);
        try {
            return (Map)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This returns nothing, so the only feedback is an exception. An IllegalArgumentException from
     * execute arrives unchanged, while a checked failure other than RemoteException arrives
     * wrapped in EJBException.
     */
    @Override
    public void addUser(AntiSpamUser arg1) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="addUser(zenvizo.spamwars.AntiSpamUser)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This is the String form of addUser. It differs from the AntiSpamUser form only in the
     * signature text and the static type of params[0].
     */
    @Override
    public void addUser(String arg1) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="addUser(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This is one of four removeUser overloads, all identical in structure. The signature string
     * is what selects among them, so copying a stub without updating that string would call the
     * wrong target.
     */
    @Override
    public void removeUser(AntiSpamUser arg1) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="removeUser(zenvizo.spamwars.AntiSpamUser)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The String is put into the array unchanged. A null argument is sent as a null element, since
     * nothing here rejects it.
     */
    @Override
    public void removeUser(String arg1) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="removeUser(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The flag is boxed at index 1. For example, removeUser(u, false) sends {u, a Boolean holding
     * false} under removeUser(zenvizo.spamwars.AntiSpamUser,boolean).
     */
    @Override
    public void removeUser(AntiSpamUser arg1,boolean arg2) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="removeUser(zenvizo.spamwars.AntiSpamUser,boolean)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=new Boolean(arg2);
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This matches the previous overload except that params[0] is a String, with the signature
     * changed to match.
     */
    @Override
    public void removeUser(String arg1,boolean arg2) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="removeUser(java.lang.String,boolean)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=new Boolean(arg2);
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * Unlike most stubs here, this one declares SQLException and has no RuntimeException branch. A
     * SQLException from execute is rethrown unchanged, and IllegalArgumentException and
     * EJBException keep their identity. Any other unchecked exception, such as a
     * ClassCastException from the MailUser cast, is wrapped in a new EJBException.
     */
    @Override
    public MailUser getMailUser(String arg1) throws IllegalArgumentException, SQLException, RemoteException {
        String method="getMailUser(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (MailUser)execute(method,params);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof SQLException) throw (SQLException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The File object is placed in the array as it is; nothing in this stub opens, reads or checks
     * the file. The result is a raw List whose element types are not checked.
     */
    @Override
    public List importUsers(File arg1) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="importUsers(java.io.File)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (List)execute(method,params);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This takes one String and returns a String. Each exception branch either rethrows unchanged
     * or, for checked types, wraps in EJBException.
     */
    @Override
    public String mailAccountUsed(String arg1) throws RuntimeException, RemoteException {
        String method="mailAccountUsed(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (String)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are seven arguments with two primitives. For example,
     * setAutoReply("a","b",true,"c","d",60L,"e") builds {"a","b",Boolean true,"c","d",Long
     * 60,"e"}, and the signature names boolean and long at the matching positions.
     */
    @Override
    public void setAutoReply(String arg1,String arg2,boolean arg3,String arg4,String arg5,long arg6,String arg7) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="setAutoReply(java.lang.String,java.lang.String,boolean,java.lang.String,java.lang.String,long,java.lang.String)";
        Object[] params=new Object[7];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=new Boolean(arg3);
        params[3]=arg4;
        params[4]=arg5;
        // The long is boxed as Long rather than Integer so the full 64-bit value survives. For
        // example, 3000000000L would not fit an int.
        params[5]=new Long(arg6);
        params[6]=arg7;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This declares only RemoteException, so the catch has no RuntimeException branch. A
     * ClassCastException from the String[] cast, or a NullPointerException thrown by execute,
     * leaves as a new EJBException wrapping it. An EJBException is rethrown as it is.
     */
    @Override
    public String[] getRmail(String arg1) throws RemoteException {
        String method="getRmail(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (String[])(String[])execute(method,params);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * With a void result, the caller learns the outcome only from whether an exception is thrown.
     * Returning normally is the only positive answer this stub can give.
     */
    @Override
    public void isAdmin(String arg1,String arg2) throws RuntimeException, RemoteException {
        String method="isAdmin(java.lang.String,java.lang.String)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The Integer result is unboxed to int inside the try. If execute returns null, unboxing
     * throws NullPointerException, and with no RuntimeException branch here that leaves as an
     * EJBException wrapping it.
     */
    @Override
    public int getAllSendersCount() throws RemoteException {
        String method="getAllSendersCount()";
        try {
            return (Integer)execute(method,(Object[])null);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The int is boxed at index 0. For example, (10,"x","y") sends {Integer 10,"x","y"}. A null
     * result is handled the same way as in the no-argument overload: it ends as an EJBException.
     */
    @Override
    public int getAllSendersCount(int arg1,String arg2,String arg3) throws RemoteException {
        String method="getAllSendersCount(int,java.lang.String,java.lang.String)";
        Object[] params=new Object[3];
        params[0]=new Integer(arg1);
        params[1]=arg2;
        params[2]=arg3;
        try {
            return (Integer)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are six arguments with ints at indexes 0, 4 and 5, each boxed as Integer. The order of
     * the params assignments must follow the order of the types in the signature string.
     */
    @Override
    public List getAllSenders(int arg1,String arg2,String arg3,String arg4,int arg5,int arg6) throws RemoteException {
        String method="getAllSenders(int,java.lang.String,java.lang.String,java.lang.String,int,int)";
        Object[] params=new Object[6];
        params[0]=new Integer(arg1);
        params[1]=arg2;
        params[2]=arg3;
        params[3]=arg4;
        params[4]=new Integer(arg5);
        params[5]=new Integer(arg6);
        try {
            return (List)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The int at index 1 is boxed, and the Integer result is unboxed on return. With only
     * RemoteException declared, a null result ends as a wrapped NullPointerException.
     */
    @Override
    public int getSendersCount(String arg1,int arg2,String arg3,String arg4) throws RemoteException {
        String method="getSendersCount(java.lang.String,int,java.lang.String,java.lang.String)";
        Object[] params=new Object[4];
        params[0]=arg1;
        params[1]=new Integer(arg2);
        params[2]=arg3;
        params[3]=arg4;
        try {
            return (Integer)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are seven arguments with ints at indexes 1, 5 and 6. Because several Strings sit side
     * by side, swapping two of them compiles without error and only shows up as wrong behaviour.
     */
    @Override
    public List getSenders(String arg1,int arg2,String arg3,String arg4,String arg5,int arg6,int arg7) throws RemoteException {
        String method="getSenders(java.lang.String,int,java.lang.String,java.lang.String,java.lang.String,int,int)";
        Object[] params=new Object[7];
        params[0]=arg1;
        params[1]=new Integer(arg2);
        params[2]=arg3;
        params[3]=arg4;
        params[4]=arg5;
        params[5]=new Integer(arg6);
        params[6]=new Integer(arg7);
        try {
            return (List)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The returned int is unboxed from the Integer execute gives back. The shape matches
     * getSendersCount: the same four parameter types in the same order.
     */
    @Override
    public int removeSenders(String arg1,int arg2,String arg3,String arg4) throws RemoteException {
        String method="removeSenders(java.lang.String,int,java.lang.String,java.lang.String)";
        Object[] params=new Object[4];
        params[0]=arg1;
        params[1]=new Integer(arg2);
        params[2]=arg3;
        params[3]=arg4;
        try {
            return (Integer)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The boolean at index 2 is boxed. The stub returns nothing, so success is shown only by the
     * absence of an exception.
     */
    @Override
    public void addSender(String arg1,String arg2,boolean arg3,String arg4,String arg5) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="addSender(java.lang.String,java.lang.String,boolean,java.lang.String,java.lang.String)";
        Object[] params=new Object[5];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=new Boolean(arg3);
        params[3]=arg4;
        params[4]=arg5;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The boolean is boxed at index 3 and an int comes back. Unlike getAllSendersCount, this stub
     * has a RuntimeException branch, so a NullPointerException from unboxing a null result reaches
     * the caller unwrapped.
     */
    @Override
    public int setSender(String arg1,String arg2,String arg3,boolean arg4,String arg5,String arg6) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="setSender(java.lang.String,java.lang.String,java.lang.String,boolean,java.lang.String,java.lang.String)";
        Object[] params=new Object[6];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        params[3]=new Boolean(arg4);
        params[4]=arg5;
        params[5]=arg6;
        try {
            return (Integer)execute(method,params);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This is the seven-argument setSender. It matches the six-argument form, with the extra
     * String at index 6 and one more java.lang.String in the signature.
     */
    @Override
    public int setSender(String arg1,String arg2,String arg3,boolean arg4,String arg5,String arg6,String arg7) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="setSender(java.lang.String,java.lang.String,java.lang.String,boolean,java.lang.String,java.lang.String,java.lang.String)";
        Object[] params=new Object[7];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        params[3]=new Boolean(arg4);
        params[4]=arg5;
        params[5]=arg6;
        params[6]=arg7;
        try {
            return (Integer)execute(method,params);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This is the eight-argument setSender. Array length, the highest index and the signature must
     * all grow together; a mismatch would send a different argument list from the one named.
     */
    @Override
    public int setSender(String arg1,String arg2,String arg3,boolean arg4,String arg5,String arg6,String arg7,String arg8) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="setSender(java.lang.String,java.lang.String,java.lang.String,boolean,java.lang.String,java.lang.String,java.lang.String,java.lang.String)";
        Object[] params=new Object[8];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        params[3]=new Boolean(arg4);
        params[4]=arg5;
        params[5]=arg6;
        params[6]=arg7;
        params[7]=arg8;
        try {
            return (Integer)execute(method,params);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * Three Strings are sent and nothing is returned. The exception handling is the same as in the
     * other void mutators that declare IllegalArgumentException.
     */
    @Override
    public void removeSender(String arg1,String arg2,String arg3) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="removeSender(java.lang.String,java.lang.String,java.lang.String)";
        Object[] params=new Object[3];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * One String goes in and an int comes back. A null result becomes a NullPointerException,
     * which the RuntimeException branch rethrows unchanged.
     */
    @Override
    public int removeAddress(String arg1) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="removeAddress(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (Integer)execute(method,params);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The last parameter is typed Object, so any value, including null or an array, is stored at
     * index 4 without conversion. The signature records java.lang.Object whatever the runtime type
     * is.
     */
    @Override
    public List importAddress(String arg1,String arg2,String arg3,int arg4,Object arg5) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="importAddress(java.lang.String,java.lang.String,java.lang.String,int,java.lang.Object)";
        Object[] params=new Object[5];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        params[3]=new Integer(arg4);
        params[4]=arg5;
        try {
            return (List)execute(method,params);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This is the one-argument exportRules. It is told apart from the two-argument form only by
     * the signature string and the array length.
     */
    @Override
    public String exportRules(String arg1) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="exportRules(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (String)execute(method,params);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The int is boxed at index 1. For example, exportRules("u",2) sends {"u", Integer 2} under
     * exportRules(java.lang.String,int).
     */
    @Override
    public String exportRules(String arg1,int arg2) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="exportRules(java.lang.String,int)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=new Integer(arg2);
        try {
            return (String)execute(method,params);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * One String is sent and the result is discarded. Checked failures other than RemoteException
     * arrive wrapped in EJBException.
     */
    @Override
    public void synchronizeRules(String arg1) throws RuntimeException, RemoteException {
        String method="synchronizeRules(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are no arguments, so a typed null array is passed. This stub declares only
     * RemoteException, so unchecked exceptions other than EJBException are wrapped.
     */
    @Override
    public List getSendersAccept() throws RemoteException {
        String method="getSendersAccept()";
        try {
            return (List)execute(method,(Object[])null);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are six arguments with the int at index 4 boxed as Integer. All the other positions
     * hold Strings as given, nulls included.
     */
    @Override
    public void setSenderAccept(String arg1,String arg2,String arg3,String arg4,int arg5,String arg6) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="setSenderAccept(java.lang.String,java.lang.String,java.lang.String,java.lang.String,int,java.lang.String)";
        Object[] params=new Object[6];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        params[3]=arg4;
        params[4]=new Integer(arg5);
        params[5]=arg6;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * One String goes in and nothing comes back. An IllegalArgumentException from execute reaches
     * the caller unchanged.
     */
    @Override
    public void removeSenderAccept(String arg1) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="removeSenderAccept(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The Integer result is unboxed to int. Because RuntimeException is in the catch, a
     * NullPointerException from a null result is rethrown directly instead of being wrapped.
     */
    @Override
    public int getMailsCount(String arg1) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="getMailsCount(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (Integer)execute(method,params);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are four getMails overloads, with six, seven, eight and nine parameters. Each has its
     * own signature string and array size, and in all of them the int at index 3 is boxed.
     */
    @Override
    public Object[] getMails(String arg1,String arg2,String arg3,int arg4,String arg5,String arg6) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="getMails(java.lang.String,java.lang.String,java.lang.String,int,java.lang.String,java.lang.String)";
        Object[] params=new Object[6];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        params[3]=new Integer(arg4);
        params[4]=arg5;
        params[5]=arg6;
        try {
            // Casting to Object[] checks only that an array came back, not what its elements are.
            // Callers must cast each element themselves.
            return (Object[])(Object[])execute(method,params);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This is the seven-argument getMails. It is the six-argument form plus a trailing String at
     * index 6.
     */
    @Override
    public Object[] getMails(String arg1,String arg2,String arg3,int arg4,String arg5,String arg6,String arg7) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="getMails(java.lang.String,java.lang.String,java.lang.String,int,java.lang.String,java.lang.String,java.lang.String)";
        Object[] params=new Object[7];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        params[3]=new Integer(arg4);
        params[4]=arg5;
        params[5]=arg6;
        params[6]=arg7;
        try {
            return (Object[])(Object[])execute(method,params);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are nine arguments with ints at indexes 3, 6 and 7. For example, passing 0 and 20 at
     * indexes 6 and 7 sends Integer 0 and Integer 20 in those slots.
     */
    @Override
    public Object[] getMails(String arg1,String arg2,String arg3,int arg4,String arg5,String arg6,int arg7,int arg8,String arg9) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="getMails(java.lang.String,java.lang.String,java.lang.String,int,java.lang.String,java.lang.String,int,int,java.lang.String)";
        Object[] params=new Object[9];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        params[3]=new Integer(arg4);
        params[4]=arg5;
        params[5]=arg6;
        params[6]=new Integer(arg7);
        params[7]=new Integer(arg8);
        params[8]=arg9;
        try {
            return (Object[])(Object[])execute(method,params);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * In this eight-argument form, index 5 is an int, while the nine-argument form has a String
     * there. The two signature strings therefore differ in the middle as well as at the end.
     */
    @Override
    public Object[] getMails(String arg1,String arg2,String arg3,int arg4,String arg5,int arg6,int arg7,String arg8) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="getMails(java.lang.String,java.lang.String,java.lang.String,int,java.lang.String,int,int,java.lang.String)";
        Object[] params=new Object[8];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        params[3]=new Integer(arg4);
        params[4]=arg5;
        params[5]=new Integer(arg6);
        params[6]=new Integer(arg7);
        params[7]=arg8;
        try {
            return (Object[])(Object[])execute(method,params);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * Three Strings are sent and the result is cast to MailMessage. A null result is returned as
     * null.
     */
    @Override
    public MailMessage getMail(String arg1,String arg2,String arg3) throws RuntimeException, RemoteException {
        String method="getMail(java.lang.String,java.lang.String,java.lang.String)";
        Object[] params=new Object[3];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        try {
            return (MailMessage)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The File object itself is the only argument; this stub never reads the file. The signature
     * is written as getMail(java.io.File), which keeps it apart from the three-String form.
     */
    @Override
    public MailMessage getMail(File arg1) throws RuntimeException, RemoteException {
        String method="getMail(java.io.File)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (MailMessage)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This is the two-argument sendMail. The one-argument overload below differs only in the
     * signature text and the array size.
     */
    @Override
    public void sendMail(String arg1,String arg2) throws RuntimeException, RemoteException {
        String method="sendMail(java.lang.String,java.lang.String)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * One String is sent and nothing is returned. A checked exception other than RemoteException
     * becomes an EJBException.
     */
    @Override
    public void sendMail(String arg1) throws RuntimeException, RemoteException {
        String method="sendMail(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The String[] is a single element at index 1, so params always has length 2 however many
     * strings the caller passes. For example, {"a","b","c"} is still one argument, and the
     * signature writes its type source-style as java.lang.String[].
     */
    @Override
    public void removeMail(String arg1,String[] arg2) throws RuntimeException, RemoteException {
        String method="removeMail(java.lang.String,java.lang.String[])";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This is the single-String overload of removeMail. It is distinct from the array form only
     * through the signature string.
     */
    @Override
    public void removeMail(String arg1) throws RuntimeException, RemoteException {
        String method="removeMail(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The int at index 3 is boxed and the count comes back as Integer, which is unboxed on return.
     * A NullPointerException from a null result is rethrown directly.
     */
    @Override
    public int removeAllMails(String arg1,String arg2,String arg3,int arg4,String arg5) throws RuntimeException, RemoteException {
        String method="removeAllMails(java.lang.String,java.lang.String,java.lang.String,int,java.lang.String)";
        Object[] params=new Object[5];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        params[3]=new Integer(arg4);
        params[4]=arg5;
        try {
            return (Integer)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * Three Strings are sent in declared order and nothing comes back. This stub does not touch
     * any file itself.
     */
    @Override
    public void forwardMailFile(String arg1,String arg2,String arg3) throws RuntimeException, RemoteException {
        String method="forwardMailFile(java.lang.String,java.lang.String,java.lang.String)";
        Object[] params=new Object[3];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * Two Strings are sent and nothing is returned. Success shows only as the absence of an
     * exception.
     */
    @Override
    public void deleteMailFile(String arg1,String arg2) throws RuntimeException, RemoteException {
        String method="deleteMailFile(java.lang.String,java.lang.String)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * One String goes in and a raw List comes back. The List cast does not check the element
     * types.
     */
    @Override
    public List listProperties(String arg1) throws RuntimeException, RemoteException {
        String method="listProperties(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (List)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This parameterless overload passes a typed null array. The signature listProperties() is
     * what separates it from the one-argument form.
     */
    @Override
    public List listProperties() throws RuntimeException, RemoteException {
        String method="listProperties()";
        try {
            return (List)execute(method,(Object[])null);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * Two Strings are sent and a String comes back. A null result is returned as null.
     */
    @Override
    public String getUserProperty(String arg1,String arg2) throws RuntimeException, RemoteException {
        String method="getUserProperty(java.lang.String,java.lang.String)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            return (String)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This returns the String that execute gives back, with the same two-String argument layout as
     * getUserProperty.
     */
    @Override
    public String removeProperty(String arg1,String arg2) throws RuntimeException, RemoteException {
        String method="removeProperty(java.lang.String,java.lang.String)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            return (String)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The Boolean result is unboxed to boolean. A null result causes a NullPointerException, which
     * the RuntimeException branch rethrows unchanged.
     */
    @Override
    public boolean isGatewayRunning() throws RuntimeException, RemoteException {
        String method="isGatewayRunning()";
        try {
            return (Boolean)execute(method,(Object[])null);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * One String is sent and the result is discarded, so the caller cannot see any state from this
     * call's return.
     */
    @Override
    public void toggleGatewayState(String arg1) throws RuntimeException, RemoteException {
        String method="toggleGatewayState(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The result is cast to GatewayDefinition. Any other type surfaces as a ClassCastException,
     * rethrown directly.
     */
    @Override
    public GatewayDefinition getGatewayDefinition(String arg1) throws RuntimeException, RemoteException {
        String method="getGatewayDefinition(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (GatewayDefinition)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are nine String arguments at indexes 0 to 8. Because they share one type, the compiler
     * cannot catch two of them being swapped, so the order of these assignments is the only
     * safeguard.
     */
    @Override
    public void setRegisterGatewayDefinition(String arg1,String arg2,String arg3,String arg4,String arg5,String arg6,String arg7,String arg8,String arg9) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="setRegisterGatewayDefinition(java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String)";
        Object[] params=new Object[9];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        params[3]=arg4;
        params[4]=arg5;
        params[5]=arg6;
        params[6]=arg7;
        params[7]=arg8;
        params[8]=arg9;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This is the one-String form of the gateway setter. An IllegalArgumentException from execute
     * is passed on unchanged.
     */
    @Override
    public void setGatewayDefinition(String arg1) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="setGatewayDefinition(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are no arguments, so a typed null array is passed. The result is a raw Map whose
     * contents the cast does not check.
     */
    @Override
    public Map checkLdap() throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="checkLdap()";
        try {
            return (Map)execute(method,(Object[])null);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * Three Strings are sent and nothing is returned, so success is shown only by the absence of
     * an exception.
     */
    @Override
    public void checkLdapUser(String arg1,String arg2,String arg3) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="checkLdapUser(java.lang.String,java.lang.String,java.lang.String)";
        Object[] params=new Object[3];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The Boolean result is unboxed. A null answer therefore throws NullPointerException, which is
     * rethrown directly.
     */
    @Override
    public boolean checkLdapEmail(String arg1) throws RuntimeException, RemoteException {
        String method="checkLdapEmail(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (Boolean)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * One String is sent. An IllegalArgumentException from execute reaches the caller unchanged.
     */
    @Override
    public void addLdapUser(String arg1) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="addLdapUser(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The boolean is boxed at index 0 and the result is cast to a raw List.
     */
    @Override
    public List getLdapMails(boolean arg1) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="getLdapMails(boolean)";
        Object[] params=new Object[1];
        params[0]=new Boolean(arg1);
        try {
            return (List)execute(method,params);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are no arguments, so a typed null array is passed, and the result is a raw List.
     */
    @Override
    public List getLicensedUsers() throws RuntimeException, RemoteException {
        String method="getLicensedUsers()";
        try {
            return (List)execute(method,(Object[])null);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The Boolean result is unboxed to boolean. A null result surfaces as NullPointerException
     * through the RuntimeException branch.
     */
    @Override
    public boolean hasLicense(String arg1) throws RuntimeException, RemoteException {
        String method="hasLicense(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (Boolean)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This declares only IllegalArgumentException and RemoteException, with no RuntimeException
     * branch. An IllegalArgumentException is rethrown, but any other unchecked exception, such as
     * a NullPointerException, is wrapped in EJBException.
     */
    @Override
    public void setLicense(String arg1,String arg2,String arg3) throws IllegalArgumentException, RemoteException {
        String method="setLicense(java.lang.String,java.lang.String,java.lang.String)";
        Object[] params=new Object[3];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * One String goes in and the result is cast to String[] without copying the array.
     */
    @Override
    public String[] getAutoReplyMessage(String arg1) throws RuntimeException, RemoteException {
        String method="getAutoReplyMessage(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (String[])(String[])execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are six arguments with a long at index 4, boxed as Long so that no bits are lost.
     */
    @Override
    public void setAutoReplyMessage(String arg1,String arg2,String arg3,String arg4,long arg5,String arg6) throws RuntimeException, RemoteException {
        String method="setAutoReplyMessage(java.lang.String,java.lang.String,java.lang.String,java.lang.String,long,java.lang.String)";
        Object[] params=new Object[6];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        params[3]=arg4;
        params[4]=new Long(arg5);
        params[5]=arg6;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The Boolean result is unboxed, so a null result throws NullPointerException, rethrown
     * unchanged.
     */
    @Override
    public boolean usePersonalRegistrationMessage(String arg1) throws RuntimeException, RemoteException {
        String method="usePersonalRegistrationMessage(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (Boolean)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This declares only RemoteException. Unchecked exceptions other than EJBException are
     * wrapped, and the boolean is boxed at index 1.
     */
    @Override
    public void setPersonalRegistrationMessage(String arg1,boolean arg2) throws RemoteException {
        String method="setPersonalRegistrationMessage(java.lang.String,boolean)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=new Boolean(arg2);
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The Boolean result is unboxed, with the same null rule as usePersonalRegistrationMessage.
     */
    @Override
    public boolean usePersonalGreetingMessage(String arg1) throws RuntimeException, RemoteException {
        String method="usePersonalGreetingMessage(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (Boolean)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are six arguments with an int at index 1 and a boolean at index 4, each boxed. The
     * signature lists int and boolean at the matching positions.
     */
    @Override
    public void setRegistrationMessage(String arg1,int arg2,String arg3,String arg4,boolean arg5,String arg6) throws RuntimeException, RemoteException {
        String method="setRegistrationMessage(java.lang.String,int,java.lang.String,java.lang.String,boolean,java.lang.String)";
        Object[] params=new Object[6];
        params[0]=arg1;
        params[1]=new Integer(arg2);
        params[2]=arg3;
        params[3]=arg4;
        params[4]=new Boolean(arg5);
        params[5]=arg6;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This is the three-argument removeRegistrationMessage, with the int boxed at index 1. The
     * one-argument overload below is selected by its own signature string.
     */
    @Override
    public void removeRegistrationMessage(String arg1,int arg2,String arg3) throws RuntimeException, RemoteException {
        String method="removeRegistrationMessage(java.lang.String,int,java.lang.String)";
        Object[] params=new Object[3];
        params[0]=arg1;
        params[1]=new Integer(arg2);
        params[2]=arg3;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This is the single-String overload. Nothing is returned.
     */
    @Override
    public void removeRegistrationMessage(String arg1) throws RuntimeException, RemoteException {
        String method="removeRegistrationMessage(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are no arguments and the result is cast to String[]. Only RemoteException is declared,
     * so a ClassCastException is wrapped in EJBException.
     */
    @Override
    public String[] getAvailableLanguage() throws RemoteException {
        String method="getAvailableLanguage()";
        try {
            return (String[])(String[])execute(method,(Object[])null);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The int is boxed at index 1 and a String[] is returned as the same array object execute
     * produced.
     */
    @Override
    public String[] getRegistrationLanguage(String arg1,int arg2) throws RuntimeException, RemoteException {
        String method="getRegistrationLanguage(java.lang.String,int)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=new Integer(arg2);
        try {
            return (String[])(String[])execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are three arguments with the int at index 1. The shape matches
     * removeRegistrationMessage, but this stub returns a String[].
     */
    @Override
    public String[] getRegistrationMessage(String arg1,int arg2,String arg3) throws RuntimeException, RemoteException {
        String method="getRegistrationMessage(java.lang.String,int,java.lang.String)";
        Object[] params=new Object[3];
        params[0]=arg1;
        params[1]=new Integer(arg2);
        params[2]=arg3;
        try {
            return (String[])(String[])execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The File object sits at index 1 between two Strings; this stub does not read it. The
     * signature names java.io.File at that position.
     */
    @Override
    public void setRegistrationImage(String arg1,File arg2,String arg3) throws RuntimeException, RemoteException {
        String method="setRegistrationImage(java.lang.String,java.io.File,java.lang.String)";
        Object[] params=new Object[3];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * One String goes in and a String[] comes back. A null result is returned as null.
     */
    @Override
    public String[] listRegistrationImage(String arg1) throws RuntimeException, RemoteException {
        String method="listRegistrationImage(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (String[])(String[])execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The result is cast to File. Nothing here checks whether that path exists or can be read.
     */
    @Override
    public File getRegistrationImage(String arg1,String arg2) throws RuntimeException, RemoteException {
        String method="getRegistrationImage(java.lang.String,java.lang.String)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            return (File)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * Two Strings are sent and nothing comes back. A checked exception other than RemoteException
     * becomes an EJBException.
     */
    @Override
    public void removeRegistrationImage(String arg1,String arg2) throws RuntimeException, RemoteException {
        String method="removeRegistrationImage(java.lang.String,java.lang.String)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are eight arguments with ints at indexes 3 and 6 and a boolean at 7. For example,
     * tryMessage(a,b,c,1,e,f,2,true) sends {a,b,c,Integer 1,e,f,Integer 2,Boolean true}.
     */
    @Override
    public String[] tryMessage(String arg1,String arg2,String arg3,int arg4,String arg5,String arg6,int arg7,boolean arg8) throws IllegalArgumentException, RuntimeException, RemoteException {
        String method="tryMessage(java.lang.String,java.lang.String,java.lang.String,int,java.lang.String,java.lang.String,int,boolean)";
        Object[] params=new Object[8];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        params[3]=new Integer(arg4);
        params[4]=arg5;
        params[5]=arg6;
        params[6]=new Integer(arg7);
        params[7]=new Boolean(arg8);
        try {
            return (String[])(String[])execute(method,params);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The cast is to the concrete ArrayList class, so a List of any other implementation coming
     * back fails with a ClassCastException, rethrown directly.
     */
    @Override
    public ArrayList getStats(String arg1) throws RuntimeException, RemoteException {
        String method="getStats(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (ArrayList)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The boolean is boxed at index 0 and the result is cast to a ConfigProperty array without
     * copying.
     */
    @Override
    public ConfigProperty[] getServerConfig(boolean arg1) throws RuntimeException, RemoteException {
        String method="getServerConfig(boolean)";
        Object[] params=new Object[1];
        params[0]=new Boolean(arg1);
        try {
            return (ConfigProperty[])(ConfigProperty[])execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The whole ConfigProperty array is one element at index 0. The signature writes its type as
     * zenvizo.server.deploy.ConfigProperty[].
     */
    @Override
    public void setServerConfig(ConfigProperty[] arg1) throws RuntimeException, RemoteException {
        String method="setServerConfig(zenvizo.server.deploy.ConfigProperty[])";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This is the String overload of setServerConfig. It differs from the array form only in the
     * signature text.
     */
    @Override
    public void setServerConfig(String arg1) throws RuntimeException, RemoteException {
        String method="setServerConfig(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This declares only RemoteException. A null result makes unboxing throw NullPointerException,
     * which is then wrapped in EJBException rather than rethrown.
     */
    @Override
    public boolean isMonoUser() throws RemoteException {
        String method="isMonoUser()";
        try {
            return (Boolean)execute(method,(Object[])null);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * One String goes in and a String comes back. Only RemoteException is declared, so unchecked
     * failures other than EJBException are wrapped.
     */
    @Override
    public String checkMailAccount(String arg1) throws RemoteException {
        String method="checkMailAccount(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (String)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This has the same argument as checkMailAccount, but the result is cast to String[] instead
     * of String.
     */
    @Override
    public String[] checkMailAccountWithTraces(String arg1) throws RemoteException {
        String method="checkMailAccountWithTraces(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (String[])(String[])execute(method,params);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This passes IllegalArgumentException through but has no RuntimeException branch. A
     * ClassCastException from the MailAccount cast is wrapped in EJBException.
     */
    @Override
    public MailAccount getMailAccount(String arg1) throws IllegalArgumentException, RemoteException {
        String method="getMailAccount(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (MailAccount)execute(method,params);
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * Two Strings are sent. IllegalArgumentException is rethrown unchanged, and other unchecked
     * exceptions are wrapped.
     */
    @Override
    public void setMailAccount(String arg1,String arg2) throws IllegalArgumentException, RemoteException {
        String method="setMailAccount(java.lang.String,java.lang.String)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This matches setMailAccount except for the signature name. Both stubs build the same
     * two-element array.
     */
    @Override
    public void addMailAccount(String arg1,String arg2) throws IllegalArgumentException, RemoteException {
        String method="addMailAccount(java.lang.String,java.lang.String)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * Two Strings are sent and nothing is returned, with the same exception mapping as
     * addMailAccount.
     */
    @Override
    public void removeMailAccount(String arg1,String arg2) throws IllegalArgumentException, RemoteException {
        String method="removeMailAccount(java.lang.String,java.lang.String)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * One String goes in and the result is cast to String[].
     */
    @Override
    public String[] checkUpdate(String arg1) throws RuntimeException, RemoteException {
        String method="checkUpdate(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (String[])(String[])execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This matches checkUpdate in shape; only the signature string differs.
     */
    @Override
    public String[] processUpdate(String arg1) throws RuntimeException, RemoteException {
        String method="processUpdate(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (String[])(String[])execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The int is boxed at index 1 and an Integer comes back, unboxed on return. A null result
     * throws NullPointerException, rethrown directly.
     */
    @Override
    public int processUpdateProgress(String arg1,int arg2) throws RuntimeException, RemoteException {
        String method="processUpdateProgress(java.lang.String,int)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=new Integer(arg2);
        try {
            return (Integer)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are no arguments and no result. Only RemoteException and EJBException pass through
     * unchanged; everything else is wrapped.
     */
    @Override
    public void notifyUpdate() throws RemoteException {
        String method="notifyUpdate()";
        try {
            execute(method,(Object[])null);
            return;
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * One String goes in and an int comes back. A null result gives a NullPointerException,
     * rethrown unchanged.
     */
    @Override
    public int getUidlCount(String arg1) throws RuntimeException, RemoteException {
        String method="getUidlCount(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (Integer)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The result is cast to the concrete ArrayList class, so any other List type fails the cast.
     */
    @Override
    public ArrayList getPopHeader(String arg1,String arg2) throws RuntimeException, RemoteException {
        String method="getPopHeader(java.lang.String,java.lang.String)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            return (ArrayList)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * Two Strings are sent and the Integer result is unboxed to int.
     */
    @Override
    public int readPopAccount(String arg1,String arg2) throws RuntimeException, RemoteException {
        String method="readPopAccount(java.lang.String,java.lang.String)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            return (Integer)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * Two Strings are sent and the result is discarded.
     */
    @Override
    public void registerPopManagement(String arg1,String arg2) throws RuntimeException, RemoteException {
        String method="registerPopManagement(java.lang.String,java.lang.String)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This is one of three checkSmtpServer overloads, with different return types.
     * checkSmtpServer(5) names the int form and returns a String, while checkSmtpServer("5") names
     * the String form and returns a String[].
     */
    @Override
    public String checkSmtpServer(int arg1) throws RuntimeException, RemoteException {
        String method="checkSmtpServer(int)";
        Object[] params=new Object[1];
        params[0]=new Integer(arg1);
        try {
            return (String)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This declares only RemoteException, so a ClassCastException from the String[] cast is
     * wrapped in EJBException.
     */
    @Override
    public String[] checkSmtpServer(String arg1) throws RemoteException {
        String method="checkSmtpServer(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (String[])(String[])execute(method,params);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The boolean is boxed at index 2, after two Strings. For example, ("h","p",true) sends
     * {"h","p",Boolean true}.
     */
    @Override
    public String[] checkSmtpServer(String arg1,String arg2,boolean arg3) throws RemoteException {
        String method="checkSmtpServer(java.lang.String,java.lang.String,boolean)";
        Object[] params=new Object[3];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=new Boolean(arg3);
        try {
            return (String[])(String[])execute(method,params);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are no arguments. The result is cast to SmtpServers, and null is returned as null.
     */
    @Override
    public SmtpServers getSmtpServers() throws RuntimeException, RemoteException {
        String method="getSmtpServers()";
        try {
            return (SmtpServers)execute(method,(Object[])null);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * One String is sent. IllegalArgumentException is rethrown, and other unchecked exceptions are
     * wrapped.
     */
    @Override
    public void setSmtpServers(String arg1) throws IllegalArgumentException, RemoteException {
        String method="setSmtpServers(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * Two Strings are sent with the same exception mapping as setSmtpServers.
     */
    @Override
    public void setServerParameter(String arg1,String arg2) throws IllegalArgumentException, RemoteException {
        String method="setServerParameter(java.lang.String,java.lang.String)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * Five Strings are sent and a String comes back. Only RemoteException is declared, so
     * everything unchecked except EJBException is wrapped.
     */
    @Override
    public String checkRules(String arg1,String arg2,String arg3,String arg4,String arg5) throws RemoteException {
        String method="checkRules(java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String)";
        Object[] params=new Object[5];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        params[3]=arg4;
        params[4]=arg5;
        try {
            return (String)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are no arguments, so a typed null array is passed, and the result is cast to String[].
     */
    @Override
    public String[] getProtectedEmailAddresses() throws RemoteException {
        String method="getProtectedEmailAddresses()";
        try {
            return (String[])(String[])execute(method,(Object[])null);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * Both Strings are placed in the array unchanged; this stub does not inspect them. The result
     * is cast to String[].
     */
    @Override
    public String[] executeSQL(String arg1,String arg2) throws RuntimeException, RemoteException {
        String method="executeSQL(java.lang.String,java.lang.String)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            return (String[])(String[])execute(method,params);
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The String[] is one element of a one-element params array, so its length does not change the
     * argument count.
     */
    @Override
    public void sendExpress(String[] arg1) throws RuntimeException, RemoteException {
        String method="sendExpress(java.lang.String[])";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This matches sendExpress in shape; the two stubs differ only in the signature string.
     */
    @Override
    public void sendNow(String[] arg1) throws RuntimeException, RemoteException {
        String method="sendNow(java.lang.String[])";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are no arguments. The result is cast to the concrete ArrayList, so any other List type
     * fails and is wrapped in EJBException.
     */
    @Override
    public ArrayList getAliases() throws RemoteException {
        String method="getAliases()";
        try {
            return (ArrayList)execute(method,(Object[])null);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * One String goes in and the result is cast to ArrayList. Any other List type fails and is
     * wrapped in EJBException.
     */
    @Override
    public ArrayList getAliasMembers(String arg1) throws RemoteException {
        String method="getAliasMembers(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            return (ArrayList)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * The parameter and the signature both name java.util.ArrayList, so callers must pass that
     * concrete class. The list itself is stored at index 1.
     */
    @Override
    public void addAlias(String arg1,ArrayList arg2) throws IllegalArgumentException, RemoteException {
        String method="addAlias(java.lang.String,java.util.ArrayList)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This matches addAlias in shape, with the same concrete ArrayList parameter and exception
     * mapping.
     */
    @Override
    public void setAlias(String arg1,ArrayList arg2) throws IllegalArgumentException, RemoteException {
        String method="setAlias(java.lang.String,java.util.ArrayList)";
        Object[] params=new Object[2];
        params[0]=arg1;
        params[1]=arg2;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * One String is sent. An IllegalArgumentException is rethrown unchanged, and other unchecked
     * exceptions are wrapped.
     */
    @Override
    public void removeAlias(String arg1) throws IllegalArgumentException, RemoteException {
        String method="removeAlias(java.lang.String)";
        Object[] params=new Object[1];
        params[0]=arg1;
        try {
            execute(method,params);
            return;
        } catch(Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * Four Strings are sent and the Integer result is unboxed. With only RemoteException declared,
     * a null result ends as a wrapped NullPointerException.
     */
    @Override
    public int getGreyListedCount(String arg1,String arg2,String arg3,String arg4) throws RemoteException {
        String method="getGreyListedCount(java.lang.String,java.lang.String,java.lang.String,java.lang.String)";
        Object[] params=new Object[4];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        params[3]=arg4;
        try {
            return (Integer)execute(method,params);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * There are six arguments with ints at indexes 4 and 5. For example, (a,b,c,d,0,50) sends
     * Integer 0 and Integer 50 in those slots.
     */
    @Override
    public String[] getGreyListed(String arg1,String arg2,String arg3,String arg4,int arg5,int arg6) throws RemoteException {
        String method="getGreyListed(java.lang.String,java.lang.String,java.lang.String,java.lang.String,int,int)";
        Object[] params=new Object[6];
        params[0]=arg1;
        params[1]=arg2;
        params[2]=arg3;
        params[3]=arg4;
        params[4]=new Integer(arg5);
        params[5]=new Integer(arg6);
        try {
            return (String[])(String[])execute(method,params);
        } catch(Exception e) {
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

    /**
     * This passes CreateException through and casts the result to Spamadmin. If the returned
     * object does not implement that interface, the ClassCastException is wrapped in EJBException
     * because there is no RuntimeException branch.
     */
    public Spamadmin ejbCreate() throws CreateException, RemoteException {
        String method="ejbCreate()";
        try {
            return (Spamadmin)execute(method,(Object[])null);
        } catch(Exception e) {
            if (e instanceof CreateException) throw (CreateException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;
            if (e instanceof EJBException) throw (EJBException)e;
            throw new EJBException(e);
        }
    }

}
