package zenvizo.spamwars.system.admin;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import javax.ejb.SessionBean;
import zenvizo.convert.XMLJava;
import zenvizo.spamwars.MailUser;
import zenvizo.spamwars.MailUtil;
import zenvizo.spamwars.RegistrationMail;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.MailAccount;
import zenvizo.util.StringParser;

@ClassVersion(date={"29/04/2008","09/05/2008","15/05/2008","21/05/2008","28/05/2008","05/06/2008","13/08/2008","19/08/2008","08/09/2008","17/09/2008","30/09/2008","04/10/2008","24/10/2008","16/12/2008","13/01/2009","19/01/2009","23/01/2009","29/01/2009","06/02/2009","16/02/2009","17/03/2009","31/03/2009","08/04/2009","09/04/2009","28/05/2009","17/06/2009","22/06/2009","29/06/2009"},
              reason={"POPManagement","update management","database management + add grey list in export","sync files gzipped","usePersonalGreetingMessage + serverConfig uses Introspector.getBeanInfo","add language management","add removeSenders + removeAllMails + checkSmtpServer","white-list * rules sends pending mails + tryMessage uses proxy if needed","limit personal edition to 2 mail account","send-express + userMailRate","check-admin-preferences + check-unicode-names + setSender (retry mode)","remove from AS_MAIL_REF + AS_POP_UIDL when removing mail account","fix bugs in multi-domain configuration","synchronize-db","fix bug when modifying user name : add changeAsUser() when setUser() + change userdir (remove @domain)","add read-mailbox-from: in registerPopManagement","bug fixed in getMail (from daily report)","getSender() adds from: name in hexa","getMails() search status in * rules","getMails() search status in as_sender_accept rules","fix bug removing user (delete MAIL_ACCOUNTS) + checkRules","mail accounts checks license + add some checks on alias/user creation","'smtp-send-usage' and 'smtp-proxy-send-usage' info added","fix bug ps+rs not closed","fix bug in checkRules() + getMails() handles plugin-rules","debug option added in tryMessage","fix bug in getMail : status is search in user's rule before '*' by 2 sql request","fix bug in checkRules (set licensedUser to true for perso/pro version)"})
public class SpamadminEjb implements SessionBean {
    // *******************************************************************
    // fields
    // *******************************************************************
    Connection conn;
    private boolean useInternal;
    boolean debug;
    RegistrationMail util;

    /**
     *  getMailAccountInternal - reads the mail account of the given address, or null if there is none.
     */
    private MailAccount getMailAccountInternal(String addr)
    throws SQLException {
        try {
            connect() ;
            PreparedStatement ps = conn.prepareStatement("select USER_NAME,PASSWD,HOST,PORT,PROTO,MBOX,ACTIVE,UID,SECURE_CNX,LEAVE_ON_SERVER,TRACE_MODE,WM_MODE,PAUSED from MAIL_ACCOUNTS where EMAIL=?") ;
            ps.setString(1,addr) ;
            ResultSet rs = ps.executeQuery() ;
            if( rs.next() ) {
                MailAccount ma = new MailAccount() ;
                ma.setEmail(addr) ;
                ma.setUser(rs.getString(1)) ;
                String s = rs.getString(2);
                try {
                    String p = Cipher.decrypt("WL", s);
                    if (p.startsWith("WL")) {
                        s = p.substring(2);
                    }
                } catch (UnsupportedOperationException uoe) {
                }
                ma.setPassword(s);
                ma.setHost(rs.getString(3)) ;
                int p = rs.getInt(4) ;
                if( p > 0 )
                    ma.setPort(p) ;
                s = rs.getString(5) ;
                if( s != null ) ma.setProto(s) ;
                s = rs.getString(6) ;
                if( s != null ) ma.setMbox(s) ;
                s = rs.getString(7) ;
                ma.setEnable("1".equals(s)) ;
                ma.setUid(rs.getString(8)) ;
                String sec = rs.getString(9);
                if ("ssl".equals(sec)) {
                    ma.setSsl(true);
                } else if ("aut".equals(sec)) {
                    ma.setSecuredAuth(true);
                } else if ("sau".equals(sec)) {
                    ma.setSsl(true) ;
                    ma.setSecuredAuth(true);
                }
                ma.setLeaveMessagesOnServer("1".equals(rs.getString(10)));
                ma.setDebugLevel("1".equals(rs.getString(11)) ? 1 : 0);
                ma.setWebmailMode("1".equals(rs.getString(12)));
                ma.setPause("1".equals(rs.getString(13)));
                rs.close() ;
                ps.close() ;
                return ma ;
            }
            rs.close() ;
            ps.close() ;
            return null ;            
        } finally {
            close() ;
        }
    }
    
    private void setMailAccount(MailAccount ma)
    throws SQLException {
        try {
            connect() ;
            PreparedStatement ps = conn.prepareStatement("update MAIL_ACCOUNTS set EMAIL=?,USER_NAME=?,PASSWD=?,HOST=?,PORT=?,PROTO=?,MBOX=?,ACTIVE=?,SECURE_CNX=?,LEAVE_ON_SERVER=?,TRACE_MODE=?,WM_MODE=?,PAUSED=? where UID=?") ;
            ps.setString(1,ma.getEmail()) ;
            ps.setString(2,ma.getUser()) ;
            String pass = Cipher.crypt("WL", "WL" + ma.getPassword());
            ps.setString(3, pass);
            ps.setString(4,ma.getHost()) ;
            ps.setInt(5,ma.getPort()) ;
            ps.setString(6,ma.getProto()) ;
            ps.setString(7,ma.getMbox()) ;
            ps.setString(8,ma.getEnable() ? "1" : "0") ;
            String s = "";
            if (ma.isSsl() && !ma.isSecuredAuth()) {
                s = "ssl";
            } else if (!ma.isSsl() && ma.isSecuredAuth()) {
                s = "aut";
            } else if (ma.isSsl() && ma.isSecuredAuth()) {
                s = "sau";
            }
            ps.setString(9, s);
            ps.setString(10, ma.isLeaveMessagesOnServer() ? "1" : "0");
            ps.setString(11, ma.getDebugLevel() > 0 ? "1" : "0");
            ps.setString(12, ma.isWebmailMode() ? "1" : "0");
            ps.setString(13, ma.isPause() ? "1" : "0");
            ps.setString(14,ma.getUid()) ;
            ps.executeUpdate() ;
            ps.close() ;
            if (Sp4mwarsManager.getInstance().isEntrepriseEdition() && (ma.isPause() || ! ma.getEnable())) {
                Sp4mwarsManager.getInstance().removeUser(ma.getEmail());
                util.checkForUnlicensedUsers();
            } else if (Sp4mwarsManager.getInstance().isEntrepriseEdition() && ! ma.isPause()) {
                Sp4mwarsManager.getInstance().addUser(ma.getEmail(), false);
            }
        } finally {
            close() ;
        }
    }
    
    private void addMailAccount(MailAccount ma)
    throws SQLException {
        try {
            connect() ;
            PreparedStatement ps = conn.prepareStatement("insert into MAIL_ACCOUNTS values(?,?,?,?,?,?,?,?,?,0,?,?,?,?,?)") ;
            ps.setString(1,""+System.currentTimeMillis()) ;
            ps.setString(2,ma.getEmail()) ;
            ps.setString(3,ma.getUser()) ;
            String pass = Cipher.crypt("WL", "WL" + ma.getPassword());
            ps.setString(4, pass);
            ps.setString(5,ma.getHost()) ;
            ps.setInt(6,ma.getPort()) ;
            ps.setString(7,ma.getProto()) ;
            ps.setString(8,ma.getMbox()) ;
            ps.setString(9,ma.getEnable() ? "1" : "0") ;
            String s = "";
            if (ma.isSsl() && !ma.isSecuredAuth()) {
                s = "ssl";
            } else if (!ma.isSsl() && ma.isSecuredAuth()) {
                s = "aut";
            } else if (ma.isSsl() && ma.isSecuredAuth()) {
                s = "sau";
            }
            ps.setString(10, s);
            ps.setString(11, ma.isLeaveMessagesOnServer() ? "1" : "0");
            ps.setString(12, ma.getDebugLevel() > 0 ? "1" : "0");
            ps.setString(13, ma.isWebmailMode() ? "1" : "0");
            ps.setString(14, ma.isPause() ? "1" : "0");
            ps.executeUpdate() ;
            ps.close() ;
            if (Sp4mwarsManager.getInstance().isEntrepriseEdition() && ! ma.isPause() && ma.getEnable()) {
                Sp4mwarsManager.getInstance().addUser(ma.getEmail(), false);
            }
        } finally {
            close() ;
        }
    }
    
    private void removeMailAccount(MailAccount ma)
    throws SQLException {
        try {
            connect() ;
            PreparedStatement ps = conn.prepareStatement("delete from MAIL_ACCOUNTS where UID=?") ;
            ps.setString(1,ma.getUid()) ;
            ps.executeUpdate() ;
            ps.close();
            ps = conn.prepareStatement("delete from AS_MAIL_REF where MAIL_ADDR=?") ;
            ps.setString(1,ma.getEmail()) ;
            ps.executeUpdate() ;
            ps.close();
            ps = conn.prepareStatement("delete from AS_POP_UIDL where EMAIL=?") ;
            ps.setString(1,ma.getEmail()) ;
            ps.executeUpdate() ;
            ps.close();
            if (Sp4mwarsManager.getInstance().isEntrepriseEdition()) {
                Sp4mwarsManager.getInstance().removeUser(ma.getEmail());
                util.checkForUnlicensedUsers();
            }
        } finally {
            close() ;
        }
    }
    
    public MailAccount getMailAccount(String addr) {
        renameThread();
        try {
            try {
                MailAccount ma = getMailAccountInternal(addr) ;
                if( ma == null )
                    throw new IllegalArgumentException(addr+": not found") ;
                else
                    return ma ;
            } catch (IllegalArgumentException e) {
                 throw e;
            } catch( Exception e ) {
                throw new IllegalArgumentException(addr+": not found") ;
            }
        } finally {
            close() ;
        }
    }
    
    public void setMailAccount(String user,String xml) {
        renameThread();

        MailUtil mu = new MailUtil() ;
        try {
            XMLJava x2j = new XMLJava() ;
            MailAccount ma = (MailAccount)x2j.convert(xml,new MailAccount()) ;
            if (ma.getEnable()) {
                mu.checkMailbox(ma) ;
            }
            setMailAccount(ma) ;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        } 
    }
    
    public void addMailAccount(String user,String xml) {
        renameThread();

        MailUtil mu = new MailUtil() ;
        try {
            XMLJava x2j = new XMLJava() ;
            MailAccount ma = (MailAccount)x2j.convert(xml,new MailAccount()) ;
            useInternal = true ;
            connect() ;
            
            if (Sp4mwarsManager.getInstance().isPersonalEdition() ||
                Sp4mwarsManager.getInstance().isProfessionalEdition()) {
                PreparedStatement ps = conn.prepareStatement("select USER_NAME from MAIL_USERS") ;
                ResultSet rs = ps.executeQuery() ;
                if (rs.next())
                    user = rs.getString(1) ;
                rs.close();
                ps.close();
            }
            
            PreparedStatement ps = conn.prepareStatement("select * from AS_USERS where REMAIL=? and USER_NAME=?") ;
            ps.setString(1,ma.getEmail()) ;
            ps.setString(2,user) ;
            ResultSet rs = ps.executeQuery() ;
            if (rs.next()) {
                rs.close();
                ps.close();
                throw new IllegalArgumentException(ma.getEmail()+": mail account already exists") ;
            }
            rs.close();
            ps.close();
            
            if (Sp4mwarsManager.getInstance().isPersonalEdition()) {
                // verify mail number
                ps = conn.prepareStatement("select count(*) from MAIL_ACCOUNTS");
                rs = ps.executeQuery();
                if (rs.next() ){
                    int nb = rs.getInt(1);
                    if (nb > 2) {
                        rs.close();
                        ps.close();
                        throw new IllegalArgumentException(ma.getEmail()+ ": max mail account reached");
                    }
                }
                rs.close();
                ps.close();
            }
            
            ps = conn.prepareStatement("select FORWARD,USER_NAME from MAIL_USERS") ;
            rs = ps.executeQuery() ;
            while (rs.next()) {
                String fwd = rs.getString(1) ;
                if (fwd == null || fwd.length() == 0) {
                    continue;
                }
                StringParser sp = new StringParser(fwd,",") ;
                String usr = rs.getString(2) ;
                while (sp.hasMoreTokens()) {
                    String addr = sp.nextToken().trim() ;
                    if (addr.equals(ma.getEmail())) {
                        rs.close() ;
                        ps.close() ;
                        throw new IllegalArgumentException(ma.getEmail()+": mail account used to forward "+usr+"'s email") ;
                    }
                }
            }
            rs.close() ;
            ps.close() ;
            
            MailUtil mutil = new MailUtil() ;
            mutil.setDebug(debug) ;
            if (ma.getEnable())
                mu.checkMailbox(ma) ;
            
            addMailAccount(ma) ;
            PreparedStatement ins = conn.prepareStatement("insert into AS_USERS (REMAIL,USER_NAME,BLOCK_MODE,SEND_CAPTCHA,GREY_HEADER,BLACK_HEADER,CDATE) values(?,?,?,?,?,?,0)") ;
            ins.setString(1,ma.getEmail()) ;
            ins.setString(2,user) ;
            ins.setInt(3,0) ;
            ins.setInt(4,1) ;
            ins.setString(5, "") ;
            ins.setString(6, "") ;
            ins.executeUpdate() ;
            ins.close() ;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        } finally {
            useInternal = false ;
            close() ;
        }
    }
    
    public void removeMailAccount(String user,String email) {
        renameThread();
        boolean oldUseInternal = useInternal ;
        try {
            useInternal = true ;
            connect() ;
            
            MailAccount ma = getMailAccountInternal(email) ;
            if( ma == null )
                throw new IllegalArgumentException(email+": mail account does not exists") ;
            
            if (Sp4mwarsManager.getInstance().isPersonalEdition() ||
                Sp4mwarsManager.getInstance().isProfessionalEdition()) {
                PreparedStatement ps = conn.prepareStatement("select USER_NAME from MAIL_USERS") ;
                ResultSet rs = ps.executeQuery() ;
                if (rs.next())
                    user = rs.getString(1) ;
                rs.close();
                ps.close();
            }
            
            PreparedStatement del = conn.prepareStatement("delete from AS_USERS where REMAIL=? and USER_NAME=?") ;
            del.setString(1,email) ;
            del.setString(2,user) ;
            del.executeUpdate() ;
            del.close() ;
            
            del = conn.prepareStatement("delete from MAIL_ACCOUNTS where UID=?") ;
            del.setString(1,ma.getUid()) ;
            del.executeUpdate() ;
            del.close() ;
            
            del = conn.prepareStatement("delete from AS_MAIL_REF where MAIL_ADDR=?") ;
            del.setString(1,email) ;
            del.executeUpdate() ;
            del.close() ;
            
            del = conn.prepareStatement("delete from AS_POP_UIDL where EMAIL=?") ;
            del.setString(1,email) ;
            del.executeUpdate() ;
            del.close() ;
            
            if (Sp4mwarsManager.getInstance().isEntrepriseEdition()) {
                Sp4mwarsManager.getInstance().removeUser(ma.getEmail());
                util.checkForUnlicensedUsers();
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        } finally {
            // use a if to leave it to true in that case...
            if( ! oldUseInternal )
                useInternal = false ;
            close() ;
        }
    }

    /**
     *  getMailUser - checks the password and reads the user's data, or null if the user is unknown.
     */
    private MailUser getMailUser(String user,String pass)
    throws SQLException {
        if( debug )
            System.err.println("==> ADMIN.getMailUser("+user+")") ;
        try {
            connect() ;
            if (Sp4mwarsManager.getInstance().isLdapAuth()) {
                return getLdapUser(user, pass);
            }
            PreparedStatement ps = conn.prepareStatement("select * from MAIL_USERS where USER_NAME=?") ;
            ps.setString(1,user) ;
            ResultSet rs = ps.executeQuery() ;
            if( rs.next() ) {
                MailUser mu = new MailUser() ;
                mu.setUser(rs.getString(1)) ;
                String s = rs.getString(2) ;
                try {
                    String p = Cipher.decrypt("WL", s);
                    if (p.startsWith("WL")) {
                        s = p.substring(2);
                    }
                } catch (UnsupportedOperationException uoe) {
                }
                if( ! s.equals(pass) ) {
                    if( debug ) System.err.println("\t bad pass - exiting") ;
                    throw new IllegalArgumentException(user+": authentication failed") ;
                }
                mu.setPassword(s);
                mu.setForward(rs.getString(3)) ;
                mu.setForgot(rs.getString(4)) ;
                mu.setForgotAnswer(rs.getString(5)) ;
                mu.setDeliverBothLocalAndForward("1".equals(rs.getString(6))) ;
                String ar = rs.getString(7) ;
                try {
                    int a = Integer.parseInt(ar) ;
                    if( (a & 1) == 1 ) mu.setAutoReply(true) ;
                    if( (a & 2) == 2 ) mu.setUseHtml(true) ;
                } catch( Exception ignore ) {}
                mu.setOwnquestion(rs.getString(8)) ;
                mu.setName(rs.getString(9)) ;
                if( mu.getName() == null ) mu.setName("") ;
                mu.setBlockMode(rs.getInt(11)) ;
                mu.setSendCaptcha(rs.getInt(12));
                rs.close() ;
                ps.close() ;
                
                // now, get reply information
                ps = conn.prepareStatement("select END_DATE,DATE_FORMAT,TEXT from AS_VACATION_MSG where USER_NAME=?") ;
                ps.setString(1,user) ;
                rs = ps.executeQuery() ;
                if( rs.next() ) {
                    mu.setAutoReplyEnd(rs.getLong(1)) ;
                    mu.setReplyDateFormat(rs.getString(2)) ;
                    byte [] buff = rs.getBytes(3) ;
                    if( buff != null ) mu.setReplyText(new String(buff)) ;
                }
                rs.close() ;
                ps.close() ;
                
                // get alias
                ps = conn.prepareStatement("select ALIAS from AS_USERALIAS where USER_NAME=?") ;
                ps.setString(1,user) ;
                rs = ps.executeQuery() ;
                ArrayList<String> l = new ArrayList<String>() ;
                while( rs.next() )
                    l.add(rs.getString(1)) ;
                rs.close() ;
                ps.close() ;
                if( l.size() > 0 )
                    mu.setAlias((String [])l.toArray(new String[l.size()])) ;
                return mu ;
            }
            rs.close() ;
            ps.close() ;
            if( debug ) System.err.println("\treturn NULL...") ;
            return null ;
        } finally {
            close() ;
        }
    }
    
    public MailUser getMailUser(String user)
    throws SQLException {
        renameThread();

        try {
            connect() ;
            PreparedStatement ps = conn.prepareStatement("select * from MAIL_USERS where USER_NAME=?") ;
            ps.setString(1,user) ;
            ResultSet rs = ps.executeQuery() ;
            if( rs.next() ) {
                MailUser mu = new MailUser() ;
                mu.setUser(rs.getString(1)) ;
                String s = rs.getString(2) ;

                try {
                    String p = Cipher.decrypt("WL", s);
                    if (p.startsWith("WL")) {
                        s = p.substring(2);
                    }
                } catch (UnsupportedOperationException uoe) {
                }
                mu.setPassword(s);
                mu.setForward(rs.getString(3)) ;
                mu.setForgot(rs.getString(4)) ;
                if( mu.getForgot() == null ) mu.setForgot("") ;
                mu.setForgotAnswer(rs.getString(5)) ;
                if( mu.getForgotAnswer() == null ) mu.setForgotAnswer("") ;
                mu.setDeliverBothLocalAndForward("1".equals(rs.getString(6))) ;
                String ar = rs.getString(7) ;
                try {
                    int a = Integer.parseInt(ar) ;
                    if( (a & 1) == 1 ) mu.setAutoReply(true) ;
                    if( (a & 2) == 2 ) mu.setUseHtml(true) ;
                } catch( Exception ignore ) {}
                mu.setOwnquestion(rs.getString(8)) ;
                mu.setName(rs.getString(9)) ;
                if( mu.getName() == null ) mu.setName("") ;
                mu.setBlockMode(rs.getInt(11)) ;
                mu.setSendCaptcha(rs.getInt(12));
                rs.close() ;
                ps.close() ;
                
                // now, get reply information
                ps = conn.prepareStatement("select END_DATE,DATE_FORMAT,TEXT from AS_VACATION_MSG where USER_NAME=?") ;
                ps.setString(1,user) ;
                rs = ps.executeQuery() ;
                if( rs.next() ) {
                    mu.setAutoReplyEnd(rs.getLong(1)) ;
                    mu.setReplyDateFormat(rs.getString(2)) ;
                    byte [] buff = rs.getBytes(3) ;
                    if( buff != null ) mu.setReplyText(new String(buff)) ;
                }
                rs.close() ;
                ps.close() ;
                
                // get alias
                ps = conn.prepareStatement("select ALIAS from AS_USERALIAS where USER_NAME=?") ;
                ps.setString(1,user) ;
                rs = ps.executeQuery() ;
                ArrayList<String> l = new ArrayList<String>() ;
                while( rs.next() )
                    l.add(rs.getString(1)) ;
                rs.close() ;
                ps.close() ;
                if( l.size() > 0 )
                    mu.setAlias((String [])l.toArray(new String[l.size()])) ;
                return mu ;
            }
            rs.close() ;
            ps.close() ;
            return null ;
        } finally {
            close() ;
        }
    }

}
