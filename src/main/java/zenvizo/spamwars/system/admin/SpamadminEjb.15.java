package zenvizo.spamwars.system.admin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;
import javax.naming.InitialContext;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.MailEndpointDefinition;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JrmpServerConfig;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;
import zenvizo.spamwars.AntiSpamUser;
import zenvizo.spamwars.MailUser;
import zenvizo.spamwars.MailUtil;
import zenvizo.spamwars.RecordLicense;
import zenvizo.spamwars.RegistrationMail;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.spamwars.system.dbupdate.Dbupdate;
import zenvizo.spamwars.system.dbupdate.DbupdateHome;
import zenvizo.util.ClassVersion;
import zenvizo.util.MailAccount;
import zenvizo.util.StringParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ClassVersion(
   date = { "29/04/2008", 
            "09/05/2008", "15/05/2008",
            "21/05/2008","28/05/2008",    
            "05/06/2008", "13/08/2008",
            "19/08/2008", "08/09/2008",   
            "17/09/2008", "30/09/2008",
            "04/10/2008", "24/10/2008", 
            "16/12/2008", "13/01/2009",
            "19/01/2009", "23/01/2009",
            "29/01/2009", "06/02/2009",
            "16/02/2009", "17/03/2009",
            "31/03/2009", "08/04/2009",
            "09/04/2009", "28/05/2009",
            "17/06/2009", "22/06/2009" , "29/06/2009" },
   reason = {"POPManagement",
             "update management",
             "database management + add grey list in export",
             "sync files gzipped",
             "usePersonalGreetingMessage + serverConfig uses Introspector.getBeanInfo",
             "add language management",
             "add removeSenders + removeAllMails + checkSmtpServer",
             "white-list * rules sends pending mails + tryMessage uses proxy if needed",
             "limit personal edition to 2 mail account",
             "send-express + userMailRate",
             "check-admin-preferences + check-unicode-names + setSender (retry mode)",
             "remove from AS_MAIL_REF + AS_POP_UIDL when removing mail account",
             "fix bugs in multi-domain configuration",
             "synchronize-db",
             "fix bug when modifying user name : add changeAsUser() when setUser() + change userdir (remove @domain)", 
             "add read-mailbox-from: in registerPopManagement",
             "bug fixed in getMail (from daily report)",
             "getSender() adds from: name in hexa",
             "getMails() search status in * rules", 
             "getMails() search status in as_sender_accept rules", 
             "fix bug removing user (delete MAIL_ACCOUNTS) + checkRules", 
             "mail accounts checks license + add some checks on alias/user creation",
             "'smtp-send-usage' and 'smtp-proxy-send-usage' info added", "fix bug ps+rs not closed",
             "fix bug in checkRules() + getMails() handles plugin-rules","debug option added in tryMessage",
             "fix bug in getMail : status is search in user's rule before '*' by 2 sql request",         
             "fix bug in checkRules (set licensedUser to true for perso/pro version)" } )

 
public class SpamadminEjb implements SessionBean {
    
    private static Log log4j=LogFactory.getLog("Sp4mWars");
    private static Log swlog = LogFactory.getLog("smtp");
      
    // Opened by connect() and released by close(). Each method here that opens it closes it in a
    // finally block.
    Connection conn;
    private boolean useInternal;
    boolean debug;
    RegistrationMail util;
  

    public void setGatewayDefinition(String to) throws IllegalArgumentException {
        renameThread();
        try {
            GatewayDefinition gw=getGatewayDefinition("SP4MWARS_READ");
            gw.setPollingTimeout(Long.parseLong(to));
            // The new polling timeout is saved here, before the timer restart is attempted. If the
            // restart fails, the error is only logged, so the new timeout stays in force with the
            // old timer.
            Manager.getInstance().getFsBroker().getAdminRem().setGatewayDefinition(gw);
            Dbupdate ejb=null;
            try {
                // restart the CHECK_POP_ACTIVITY timer through the DBUpdate bean
                JrmpServerConfig jrmp=Manager.getInstance().getZenvizoServer().getJrmpServerConfig();
                String s=ConfigProperty.getValue("portNumber", jrmp.getConfigProperty()).toString();
                
                int rmiPort=Integer.parseInt(s);
                // The first member of the "system" group is used as the RMI login. An empty group
                // or a missing user throws, and the inner catch logs it.
                String rmiUser=Manager.getInstance().getPrincipals().getGroup("system").getMember()[0];
                
                String rmiPassword=Manager.getInstance().getPrincipals().
                    getUser(rmiUser).getPassword();
                // When no plain password is stored, the encrypted one is decrypted instead.
                if(rmiPassword==null)
                    rmiPassword=Manager.getInstance().getPrincipals().getUser(rmiUser).
                        decrypt(Manager.getInstance().getPrincipals().getUser(rmiUser).getEncryptedPassword());
                
                Hashtable props = new Hashtable();
                props.put("java.naming.factory.initial","zenvizo.client.ClientInitialContextFactory");
                // Looks up the DBUpdate bean on this same server, using the port from its JRMP
                // config.
                props.put("java.naming.provider.url","jbrmi://localhost:" +rmiPort );
                if(rmiUser!=null) {
                    props.put("java.naming.security.principal",rmiUser);
                    props.put("java.naming.security.credentials",rmiPassword);
                }
                props.put("ejb.home.intf","zenvizo.spamwars.system.dbupdate.DbupdateHome");
                props.put("ejb.ejb.intf","zenvizo.spamwars.system.dbupdate.Dbupdate");
                InitialContext initialContext  = new InitialContext(props);
                DbupdateHome home=(DbupdateHome)initialContext.lookup("DBUpdate");
                ejb=home.create();
                
                // at least 5 minutes
                long timeout=Long.parseLong(to)*2;
                if(timeout<1000*60*5)
                    timeout=1000*60*5;
                
                ejb.start(""+timeout,"CHECK_POP_ACTIVITY");
            }
            catch(Exception ex) {
                swlog.error("setting new CHECK_POP_ACTIVITY timer",ex);
            }
            finally {
                try {
                    // The bean instance is always released, even after a failed start. Errors
                    // while removing it are ignored so they cannot hide the outcome.
                    if(ejb!=null)
                        ejb.remove();
                }
                catch(Exception e2) {}
            }
        }
        catch(IllegalArgumentException iae) {
            // A NumberFormatException from parsing the timeout reaches callers unwrapped here,
            // because it is an IllegalArgumentException.
            throw(iae);
        }
        catch(Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    public void setRegisterGatewayDefinition(String host,String port,String user,
                                             String pass,String email,String proto,
                                             String mbox,String to,String enable)
    throws IllegalArgumentException {
        renameThread();
        try {
            GatewayDefinition gw=Manager.getInstance().getFsBroker().
                getAdminRem().getGatewayDefinition("SP4MWARS_REGISTER");
            gw.setPollingTimeout(Long.parseLong(to));
            // A non-numeric port fails here, before the definition is modified.
            int p=Integer.parseInt(port);
            MailAccount ma=new MailAccount();
            ma.setEmail(email);
            ma.setHost(host);
            ma.setPort(p);
            ma.setUser(user);
            ma.setPassword(pass);
            ma.setProto(proto);
            ma.setMbox(mbox);
            // The account is marked enabled only so that checkMailbox will test it; the gateway's
            // own state comes from the enable argument.
            ma.setEnable(true);
            
            if("true".equals(enable)) {
                MailUtil mutil=new MailUtil();
                mutil.setDebug(debug);
                mutil.checkMailbox(ma);
            }
            
            // Any value other than exactly "true" disables the gateway and its read endpoint.
            gw.setAutoEnable("true".equals(enable));
            ((MailEndpointDefinition)gw.getReadFrom()).setAutoEnable("true".equals(enable));
            ((MailEndpointDefinition)gw.getReadFrom()).setHost(host);
            ((MailEndpointDefinition)gw.getReadFrom()).setPort(p);
            ((MailEndpointDefinition)gw.getReadFrom()).setUser(user);
            ((MailEndpointDefinition)gw.getReadFrom()).setPassword(pass);
            ((MailEndpointDefinition)gw.getReadFrom()).setUrl(email);
            ((MailEndpointDefinition)gw.getReadFrom()).setProto(proto);
            ((MailEndpointDefinition)gw.getReadFrom()).setMbox(mbox);
            
            
            Manager.getInstance().getFsBroker().getAdminRem().setGatewayDefinition(gw);
        }
        catch(IllegalArgumentException e){
            throw e;  
        }
        catch(Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    // Collects every token produced by StringParser into an array, in order.
    private String[] toArray(String s) {
        StringParser sp=new StringParser(s);
        ArrayList<String> l=new ArrayList<String>();
        while(sp.hasMoreTokens())
            l.add(sp.nextToken());
        return(String[])(l.toArray(new String[l.size()]));
    }
    
    public Map checkLdap() 
    throws IllegalArgumentException {
        renameThread();
        try {
            return Sp4mwarsManager.getInstance().checkConfig();
        }
        catch(Exception e) {
            // Any failure in the configuration check is reported as an LDAP access error.
            throw new IllegalArgumentException("Error in LDAP access",e);
        }
    }
    
    public List<String[]> getLdapMails(boolean all) throws IllegalArgumentException {
        renameThread();
        try {
            List<String[]> list=Sp4mwarsManager.getInstance().
                getAllUsers();
            // With all=true the database is not touched.
            if(all)
                return(list);
            // With all=false, only the LDAP entries whose email (element 0) is not yet a REMAIL in
            // AS_USERS are kept. This takes one query per entry.
            connect();
            // keep only the LDAP users not yet registered
            PreparedStatement ps=conn.prepareStatement("select * from AS_USERS where REMAIL=?");
            ArrayList<String[]> l=new ArrayList<String[]>();
            for(int i=0;i<list.size();i++) {
                ps.setString(1,list.get(i)[0]);
                ResultSet rs=ps.executeQuery();
                if(!rs.next())
                    l.add(list.get(i));
                rs.close();
            }
            ps.close();
            return(l);
            
        }
        catch(Exception e) {
            throw new IllegalArgumentException("Error in LDAP access",e);
        }
        finally {
            try {close();} catch(Exception e){}
        }
    }
    
    public boolean checkLdapEmail(String email) {
        renameThread();
        try {
            Map<String, String> map=Sp4mwarsManager.getInstance().
                getUser(email);
            // A null or empty attribute map means the address is not in the directory.
            if(map==null || map.size()==0)
                return(false);
            return(true);
        }
        catch(Exception e) {
            // Any lookup error counts as "not found".
            if(debug) System.err.println("==> ADMIN.checkLdapEmail("+email+") : "+e.toString());
            return(false);
        }
    }
    
    public void addLdapUser(String email) 
    throws IllegalArgumentException {
        renameThread();
        try {
            Map<String, String> map=Sp4mwarsManager.getInstance().
                getUser(email);
            if(map==null || map.size()==0)
                throw new IllegalArgumentException(email+": no such email address");
            MailUser mu=new MailUser();
            mu.setRemail(email);
            mu.setBlockMode(0);
            mu.setSendCaptcha(1);
            // The local part before '@' becomes the user name. An address without '@' makes
            // substring throw, and the generic catch wraps that.
            int at=email.indexOf('@');
            mu.setUser(email.substring(0,at));
            mu.setName(map.get("name"));
            // The LDAP "user" attribute is stored as the forgot-password answer.
            mu.setForgotAnswer(map.get("user"));
            if(debug) System.err.println("==> ADMIN: create LDAP User = "+mu);
            connect();
            // RegistrationMail works on this bean's connection, which is closed in the finally
            // block below.
            util=new RegistrationMail(conn,true);
            util.setDebug(debug);
            util.createUserDynamically(mu);
        }
        catch(IllegalArgumentException e) { 
            swlog.error("error while create user '"+email+"' : "+e.getMessage());
            throw e;
        }
        catch(Exception e) {
            swlog.error("error while create user '"+email+"'",e);
            throw new IllegalArgumentException("error while create user : "+e.getMessage());
        }
        finally {
            close();
        }
        
    }
    
    
    public void checkLdapUser(String user, String name,String pass) 
    throws IllegalArgumentException {
        renameThread();
        try {
            Sp4mwarsManager.getInstance().ldapCheck(user,name,pass);
        }
        catch(Exception e) {
            log4j.error("checkLdapUser",e);
            // The password is masked, so only the user and name appear in the message.
            throw new IllegalArgumentException("[u="+user+" pass=**** name=[" + 
                                               name + "] : "+e.toString());
        }
    }
    
    
    public ArrayList<String> getAliases() {
        renameThread();
        try {
            connect();
            PreparedStatement ps=conn.prepareStatement("select DISTINCT ALIAS from AS_SMTPALIAS");
            ResultSet rs=ps.executeQuery();
            ArrayList<String> l=new ArrayList<String>();
            while(rs.next()) 
                l.add(rs.getString(1));
            rs.close();
            ps.close();
            // Returns null rather than an empty list when there are no aliases or on a read error.
            // Errors are only logged.
            if(l.size()!=0)
                return(l);
        }
        catch(Exception e) {
            swlog.error("error while reading aliases : "+e.getMessage());
        }
        finally {
            close();
        }
        return(null);
    }
    
    public ArrayList<String> getAliasMembers(String alias) {
        renameThread();
        try {
            connect();
            PreparedStatement ps=conn.prepareStatement("select USER_NAME from AS_SMTPALIAS where ALIAS=?");
            ps.setString(1,alias);
            ResultSet rs=ps.executeQuery();
            ArrayList<String> l=new ArrayList<String>();
            while(rs.next()) 
                l.add(rs.getString(1));
            rs.close();
            ps.close();
            // Null means either an unknown alias or a read error. setAlias relies on this to
            // decide whether to create the alias.
            if(l.size()!=0)
                return(l);
        }
        catch(Exception e) {
            swlog.error("error while reading alias '"+alias+"' : "+e.getMessage());
        }
        finally {
            close();
        }
        return(null);
    }
    
    public void addAlias(String alias,ArrayList<String> users) 
    throws IllegalArgumentException {
        renameThread();
        try {
            connect();
            PreparedStatement ps=conn.prepareStatement("select * from AS_SMTPALIAS where ALIAS=?");
            ps.setString(1,alias);
            ResultSet rs=ps.executeQuery();
            // The checks run in order: existing alias, existing mail user, registration address in
            // any local domain, super-administrator. Nothing is inserted unless all four pass.
            if(rs.next()) {
                rs.close();
                ps.close();
                throw new IllegalArgumentException("alias already exists");
            }
            rs.close();
            ps.close();
            
            // check same alias already exists as user 
            ps=conn.prepareStatement("select * from MAIL_USERS where USER_NAME=?");
            ps.setString(1,alias);
            rs=ps.executeQuery();
            if(rs.next()) {
                rs.close();
                ps.close();
                throw new IllegalArgumentException("error while create alias : "+alias+
                                                   " already exists as user");
            }
            rs.close();
            ps.close();
            
            String[] domains=ConfigurationManager.getInstance().getLocalDomains();
            for(int i=0; i<domains.length; i++) {
                if(Sp4mwarsManager.getInstance().isRegistrationAddress(alias+"@"+domains[i])) 
                    throw new IllegalArgumentException("error while create alias : "+alias+"@"+domains[i]+
                                                       " already exists as registration email address");
            }
            
            
            // check same alias already exists as super admin user 
            Principals principals=Manager.getInstance().getPrincipals();
            User usr=principals.getUser(alias);
            // The RuntimeException is caught below and rethrown as an IllegalArgumentException
            // with the same message.
            if(usr!=null)
                throw new RuntimeException("error while create alias : "+alias+
                                           " already exists as super-administrator");
            
            
            // One row is written per member. An empty list writes nothing, so the alias then reads
            // as nonexistent.
            ps=conn.prepareStatement("insert into AS_SMTPALIAS values(?,?)");
            for(int i=0;i<users.size();i++) {
                ps.setString(1,alias);
                ps.setString(2,users.get(i));
                ps.executeUpdate();
            }
            ps.close();
        }
        catch(IllegalArgumentException e) { 
            swlog.error("error while create alias '"+alias+"' : "+e.getMessage());
            throw e;
        }
        catch(Exception e) {
            swlog.error("error while create alias '"+alias+"'",e);
            throw new IllegalArgumentException("error while create alias : "+
                                               e.getMessage());
        }
        finally {
            close();
        }
    }
    
    public void setAlias(String alias,ArrayList<String> users) 
    throws IllegalArgumentException {
        renameThread();
        try {
            connect();
            useInternal=true;
            ArrayList<String> old=getAliasMembers(alias);
            // A null result means either that the alias has no rows or that the read failed. Both
            // cases fall through to creating the alias.
            if(old==null) {
                addAlias(alias,users);
                return;
            }
            useInternal=false;
            // The alias is updated by difference. Example: old [a,b] and new [b,c] insert c and
            // delete a, and b is left untouched.
            PreparedStatement ps=conn.prepareStatement("insert into AS_SMTPALIAS values(?,?)");
            for(int i=0;i<users.size();i++) {
                boolean found=false;
                for(int j=0;j<old.size();j++) {
                    if(users.get(i).equals(old.get(j))) {
                        found=true;
                        break;
                    }
                }
                if(!found) {
                    ps.setString(1,alias);
                    ps.setString(2,users.get(i));
                    ps.executeUpdate();
                }
            }
            ps.close();
            
            // An empty users list deletes every row, after which the alias no longer exists.
            ps=conn.prepareStatement("delete from AS_SMTPALIAS where ALIAS=? and USER_NAME=?");
            for(int i=0;i<old.size();i++) {
                boolean found=false;
                for(int j=0;j<users.size();j++) {
                    if(old.get(i).equals(users.get(j))) {
                        found=true;
                        break;
                    }
                }
                if(!found) {
                    ps.setString(1,alias);
                    ps.setString(2,old.get(i));
                    ps.executeUpdate();
                }
            }
            ps.close();
        }
        catch(Exception e) {
            swlog.error("error while updating alias '"+alias+"'",e);
            throw new IllegalArgumentException("error while updating alias : "+e.getMessage());
        }
        finally {
            close();
        }
        
    }
    
    public void removeAlias(String alias) 
    throws IllegalArgumentException {
        renameThread();
        try {
            connect();
            PreparedStatement ps=conn.prepareStatement("delete from AS_SMTPALIAS where ALIAS=?");
            ps.setString(1,alias);
            // Deleting an unknown alias is not an error.
            ps.executeUpdate();
            ps.close();
        }
        catch(Exception e) {
            swlog.error("error while removing alias '"+alias+"'",e);
            throw new IllegalArgumentException("error while removing alias : "+e.getMessage());
        }
        finally {
            close();
        }
    }

    public boolean hasLicense(String user) {
        renameThread();
        return(Sp4mwarsManager.getInstance().hasLicense(user));
    }
    
    public List<String> getLicensedUsers() {
        renameThread();
        return Sp4mwarsManager.getInstance().getLicensedUsers();
    }

    private void updateLicenses() {
        try {
            connect();
            PreparedStatement ps=conn.prepareStatement("select USER_NAME from MAIL_USERS");
            ResultSet rs=ps.executeQuery();
            // The license count is re-read on every row, so the loop stops as soon as it reaches
            // the license size.
            while(rs.next() && (Sp4mwarsManager.getInstance().countLicenses()<Sp4mwarsManager.getInstance().getLicenseSize())) {
                String s=rs.getString(1);
                AntiSpamUser as=getUser(s);
                // Users with no AntiSpamUser, or with block mode 10 or higher, never get a license
                // here.
                if(as==null || as.getMailUser().getBlockMode()>=10)
                    continue;
                // Licenses are added only in the enterprise edition running in gateway mode.
                if(!Sp4mwarsManager.getInstance().hasLicense(s) && Sp4mwarsManager.getInstance().isEntrepriseEdition() && 
                   Sp4mwarsManager.getInstance().isGatewayMode())
                    Sp4mwarsManager.getInstance().addUser(s);
            }
            rs.close();
            ps.close();
            
        }
        catch(SQLException e) {
            log4j.error("",e);
            // Only the message of the SQLException is kept.
            throw(new RuntimeException(e.getMessage()));
        }
        finally {
            close();
        }
    }

    public ArrayList<int[]> getStats(String user) {
        renameThread();
        ArrayList<int[]> list=new ArrayList<int[]>();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String today=sdf.format(new Date());
            connect();
            PreparedStatement ps=conn.prepareStatement("select DATE_STR,MAIL_RCV,MAIL_OK,MAIL_BLOCKED,CDATE from AS_STATS where USER_NAME=? order by CDATE");
            ps.setString(1,user);
            ResultSet rs=ps.executeQuery();
            boolean gotToday=false;
            while(rs.next()) {
                String date=rs.getString(1);
                // Each entry is [0]=blocked, [1]=accepted, [2]=received, [3]=day of month.
                int[] info=new int[4];
                info[2]=rs.getInt(2);
                info[1]=rs.getInt(3);
                info[0]=rs.getInt(4);
                // The day of month is the last two characters of the yyyyMMdd DATE_STR, so each
                // entry holds a day but no month or year.
                info[3]=Integer.parseInt(date.substring(6));
                // Today's stored row is replaced by the live counters. "*" selects the
                // whole-server totals instead of one user's.
                if(today.equals(date)) {
                    gotToday=true;
                    if(!"*".equals(user)) {
                        info[1]=Sp4mwarsManager.getInstance().getUserStats(user,1);
                        info[0]=Sp4mwarsManager.getInstance().getUserStats(user,0);
                        info[2]=info[1]+info[0];                        
                    }
                    else {
                        info[1]=Sp4mwarsManager.getInstance().getStats()[1];
                        info[0]=Sp4mwarsManager.getInstance().getStats()[0];
                        info[2]=Sp4mwarsManager.getInstance().getStats()[2];
                    }
                    // A received count of 0 is rebuilt as accepted plus blocked.
                    if(info[2]==0) {
                        info[2]=info[1]+info[0];
                    }
                }
                list.add(info);
            }
            rs.close();
            ps.close();
            
            // When today has no stored row yet, one is appended from the live counters. A
            // successful call therefore always ends with an entry for today.
            if(!gotToday) {
                int[] info=new int[4];
                if(!"*".equals(user)) {
                    info[1]=Sp4mwarsManager.getInstance().getUserStats(user,1);
                    info[0]=Sp4mwarsManager.getInstance().getUserStats(user,0);
                    info[2]=info[1]+info[0];                        
                }
                else {
                    info[1]=Sp4mwarsManager.getInstance().getStats()[1];
                    info[0]=Sp4mwarsManager.getInstance().getStats()[0];
                    info[2]=Sp4mwarsManager.getInstance().getStats()[2];
                }
                if(info[2]==0) {
                    info[2]=info[1]+info[0];
                }
                info[3]=Integer.parseInt(today.substring(6));
                list.add(info);
            }
        }
        catch(Exception e) {
            log4j.error("",e);
            // On any error, the entries read so far are returned instead of throwing.
            return(list);
        }
        finally {
            close();
        }
        return(list);
    }
    
    public void setLicense(String licenseKey,String productId,String customerId) {
        renameThread();
        try {
            
            RecordLicense rl=new RecordLicense();
            String old=rl.getLicenseKey();
            // A null or empty key, or one equal to the current key, leaves the license unchanged.
            // Only a new key is recorded and reloaded.
            if(licenseKey!=null && licenseKey.length()>0 &&
               !old.equals(licenseKey)) {
                rl.setLicense(licenseKey,productId,customerId);
                Sp4mwarsManager.getInstance().reloadLicense();
            }
        }
        catch(IllegalArgumentException e) {
            throw(e);
        }
    }
    
    public String getLicenseKey() {
        renameThread();
        RecordLicense rl=new RecordLicense();
        return rl.getLicenseKey();
    }

    public boolean isMonoUser() {
        renameThread();
        // True only for the personal and professional editions.
        if(!Sp4mwarsManager.getInstance().isPersonalEdition() && 
           !Sp4mwarsManager.getInstance().isProfessionalEdition())
            return(false);
        return(true);
    }
    
}
