package zenvizo.spamwars.system.admin;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import javax.ejb.SessionBean;
import zenvizo.jms.MailMessage;
import zenvizo.spamwars.RegistrationMail;
import zenvizo.spamwars.mailserver.smtp.SMTPMessage;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.HexaString;
import zenvizo.util.MailAccount;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ClassVersion(date = { "29/04/2008",
               "09/05/2008",
               "15/05/2008",
               "21/05/2008",
               "28/05/2008",
               "05/06/2008",
               "13/08/2008",
               "19/08/2008",
               "08/09/2008",
               "17/09/2008",
               "30/09/2008",
               "04/10/2008",
               "24/10/2008",
               "16/12/2008",
               "13/01/2009",
               "19/01/2009",
               "23/01/2009",
               "29/01/2009",
               "06/02/2009",
               "16/02/2009",
               "17/03/2009",
               "31/03/2009",
               "08/04/2009",
               "09/04/2009",
               "28/05/2009",
               "17/06/2009",
               "22/06/2009",
               "29/06/2009" }, reason = { "POPManagement",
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
                                 "'smtp-send-usage' and 'smtp-proxy-send-usage' info added",
                                 "fix bug ps+rs not closed",
                                 "fix bug in checkRules() + getMails() handles plugin-rules",
                                 "debug option added in tryMessage",
                                 "fix bug in getMail : status is search in user's rule before '*' by 2 sql request",
                                 "fix bug in checkRules (set licensedUser to true for perso/pro version)" })
public class SpamadminEjb implements SessionBean
{
    private static Log log4j = LogFactory.getLog("Sp4mWars");
    private static Log swlog = LogFactory.getLog("smtp");
    Connection conn;
    private boolean useInternal;
    String domain;
    boolean debug;
    File quarantineDir;
    RegistrationMail util;

    /**
     * Get the number of sender.
     * @param status the status code
     * @param filter if not empty, filter for sender name
     * @param date the date
     * @return the number of senders
     */
    public int getAllSendersCount(int status, String filter, String date)
    {
        renameThread();
        long t0 = System.currentTimeMillis();
        int res = 0;
        StringBuilder sb = new StringBuilder("select count(*) from AS_SENDER ");
        try
        {
            connect();
            // Tracks whether the SQL already has a where, so each later condition picks " where "
            // or " and ". The status request may or may not bring its own where.
            boolean where = false;
            String sr = getStatusRequest(status);
            if (sr.length()> 0)
            {
                sb.append(sr);
                if (sr.indexOf("where") != -1) where = true; 
            }
            
            // Filter tokens form one parenthesised group. A token starting with "&" is joined with
            // and, any other with or; the first token opens the group and the last closes it. For
            // example, tokens "a", "&b", "c" give (FROM_ADDR like ? and FROM_ADDR like ? or
            // FROM_ADDR like ?).
            String[] tab = toArray(filter);
            if (filter!=null && filter.length()>0)
            {
                for (int i = 0; i < tab.length; i++)
                {
                    if (i==0)
                    {
                        if (!where)
                        {
                            sb.append(" where ");
                            where = true;
                        }
                        else
                        {
                            sb.append(" and ");
                        }
                        sb.append(" (");
                    }
                    else if (tab[i].startsWith("&"))
                    {
                        sb.append(" and ");
                    }
                    else
                    {
                        sb.append(" or ");
                    }
                    sb.append("FROM_ADDR like ?");
                    if (i==tab.length-1) sb.append(")");
                }
            }
            // time[0] and time[1] are exclusive lower and upper bounds on CDATE. A value of 0 or
            // less means no bound on that side.
            long[] time = DateUtil.getDate(date);
            if (time[0]>0)
            {
                if (where)
                {
                    sb.append(" and ");
                }
                else
                {
                    sb.append(" where ");
                    where=true;
                }
                sb.append(" CDATE > ").append(time[0]);
            }
            if (time[1]>0)
            {
                if (where)
                {
                    sb.append(" and ");
                }
                else
                {
                    sb.append(" where ");
                    where=true;
                }
                sb.append(" CDATE < ").append(time[1]);
            }
            if (debug) System.err.println("==> ADMIN getAllSendersCount ["+sb.toString()+"]");
            PreparedStatement ps = conn.prepareStatement(sb.toString());
            // Filter tokens are the only placeholders here, so they bind from index 1. The "&"
            // marker is stripped, and each token is wrapped in % for a substring match.
            if (filter!=null && filter.length()>0)
            {
                for (int i = 0; i < tab.length; i++)
                {
                    String x = tab[i];
                    if (x.startsWith("&")) x = x.substring(1);
                    ps.setString(i+1,"%"+x+"%");
                }
            }
            ResultSet rs = ps.executeQuery();
            if (rs.next()) res = rs.getInt(1);
            rs.close();
            ps.close();
            if (debug)  System.err.println("==> ADMIN getAllSendersCount("+status+","+filter+","+date+") in "+(System.currentTimeMillis()-t0));
            return res;
        }
        catch (Exception e)
        {
            System.err.println("SQL : "+sb.toString());
            log4j.error("",e);
            throw new RuntimeException(e);
        }
        finally
        {
            close();
        }
    }
    
    /**
     * Get the senders.
     * @param status the status code
     * @param filter if not empty, filter for sender name
     * @param date the date
     * @param order the panel order
     * @param page the selected page
     * @param linePerPage the number of line per page 
     * @return the list of senders as String[] : sender,status,cdate,to,last_sent,captcha,nb_mail,from_name,use_name,from_name in hexa
     */
    public List getAllSenders(int status, String filter, String date, String order, int page, int linePerPage)
    {
        renameThread();
        long t0 = System.currentTimeMillis();
        // Page sizes below 10 are raised to 10.
        if (linePerPage<10) linePerPage=10;
        try
        {
            List<String[]> list = new ArrayList<String[]>();
            connect();
            boolean where = false;
            String[] tab = toArray(filter);
            StringBuilder sb = new StringBuilder("select FROM_ADDR,STATUS,CDATE,TO_ADDR,LAST_SENT,CAPTCHA,NB_MAIL,FROM_NAME,USE_NAME from AS_SENDER ");
            String sr = getStatusRequest(status);
            if (sr.length()> 0)
            {
                sb.append(sr);
                if (sr.indexOf("where") != -1) where = true; 
            }
            if (filter!=null && filter.length()>0)
            {
                for (int i = 0; i < tab.length; i++)
                {
                    if (i==0)
                    {
                        if (!where)
                        {
                            sb.append(" where ");
                            where = true;
                        }
                        else
                        {
                            sb.append(" and ");
                        }
                        sb.append(" (");
                    }
                    else if (tab[i].startsWith("&"))
                    {
                        sb.append(" and ");
                    }
                    else
                    {
                        sb.append(" or ");
                    }
                    sb.append("FROM_ADDR like ?");
                    if (i==tab.length-1) sb.append(")");
                }
            }
            // The date bounds are appended as literal numbers, not placeholders, so they do not
            // shift the parameter indices bound below.
            long[] time = DateUtil.getDate(date);
            if (time[0]>0)
            {
                if (where)
                {
                    sb.append(" and ");
                }
                else
                {
                    sb.append(" where ");
                    where=true;
                }
                sb.append(" CDATE > ").append(time[0]);
            }
            if (time[1]>0)
            {
                if (where)
                {
                    sb.append(" and ");
                }
                else
                {
                    sb.append(" where ");
                    where=true;
                }
                sb.append(" CDATE < ").append(time[1]);
            }
            // An empty or missing order, or "date", sorts newest first; "rdate" sorts oldest
            // first. An unknown value adds no order by, and row order is then up to the database.
            if (order==null || order.length()==0 || "date".equals(order))
            {
                sb.append(" order by CDATE desc");
            }
            else if ("rdate".equals(order))
            {
                sb.append(" order by CDATE");
            }
            else if ("from".equals(order))
            {
                sb.append(" order by FROM_ADDR");
            }
            else if ("to".equals(order))
            {
                sb.append(" order by TO_ADDR");
            }
            else if ("status".equals(order))
            {
                sb.append(" order by STATUS");
            }
            if (debug) System.err.println("==> ADMIN getAllSenders ["+sb.toString()+"]");
            PreparedStatement ps = conn.prepareStatement(sb.toString());
            if (filter!=null && filter.length()>0)
            {
                for (int i = 0; i < tab.length; i++)
                {
                    String x = tab[i];
                    if (x.startsWith("&")) x = x.substring(1);
                    ps.setString(i+1,"%"+x+"%");
                }
            }
            ResultSet rs = ps.executeQuery();
            // Paging is done by skipping rows in Java. For example, page 2 with 10 lines per page
            // skips rows 0 to 19 and returns rows 20 to 29, or fewer at the end of the results.
            int idx = 0, start = page*linePerPage;
            while (rs.next())
            {
                if (idx>=start)
                {
                    String[] entry = new String[10];
                    entry[0] = rs.getString(1);
                    entry[1] = rs.getString(2);
                    entry[2] = ""+rs.getLong(3);
                    entry[3] = rs.getString(4);
                    entry[4] = ""+rs.getLong(5);
                    entry[5] = rs.getString(6);
                    entry[6] = ""+rs.getInt(7);
                    entry[7] = rs.getString(8);
                    entry[8] = rs.getString(9);
                    // If the hex conversion fails, entry[9] is left null and the row is still
                    // returned.
                    try { entry[9] = HexaString.toHexa(entry[7]);} catch (Exception e) { }
                    list.add(entry);
                }
                // Checked after adding a row, so the loop stops as soon as the page is full
                // without reading further rows.
                if (list.size()>=linePerPage) 
                {
                    break;
                }
                idx++;
            }
            rs.close();
            ps.close();
            if (debug) System.err.println("==> ADMIN getAllSenders("+status+","+filter+","+date+","+order+","+page+","+linePerPage+") in "+(System.currentTimeMillis()-t0));
            return list;
        }
        catch (Exception e)
        {
            log4j.error("",e);
            throw new RuntimeException(e);
        }
        finally
        {
            close();
        }
    }
    
    // Returns every REMAIL of the user, as an empty array when the user has no row.
    public String[] getRmail(String user)
    {
        renameThread();
        try
        {
            connect();
            PreparedStatement ps = conn.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
            ps.setString(1,user);
            ResultSet rs = ps.executeQuery();
            ArrayList<String> l = new ArrayList<String>();
            while (rs.next())
            {
                l.add(rs.getString(1));
            }
            rs.close();
            ps.close();
            return l.toArray(new String[l.size()]);
        }
        catch (Exception e)
        {
            log4j.error("",e);
            throw new RuntimeException(e);
        }
        finally
        {
            close();
        }
    }
    
    /**
     * Get the number of sender.
     * @param to the user
     * @param status the status code
     * @param filter if not empty, filter for sender name
     * @param date the date
     * @return the number of senders
     */
    public int getSendersCount(String to,int status, String filter, String date)
    {
        renameThread();
        long t0 = System.currentTimeMillis();
        // Status 15 is handled as status 0 here.
        if (status==15) status=0;
        int res = 0;
        StringBuilder sb = new StringBuilder("select count(*) from AS_SENDER ");
        try
        {
            // Set before connect() and before the nested getRmail(), whose own finally also calls
            // close(). It is cleared in finally, so it only lasts for this call.
            useInternal = true;
            connect();
            String[] rmail = getRmail(to);
            String[] tab = toArray(filter);
            String sr = getStatusRequest(status);
            if (sr.length()> 0)
            {
                sb.append(sr);
            }
            else
            {
                // With no status clause, this where keeps the unconditional " and " clauses below
                // valid. It also leaves out rows whose CAPTCHA is '_MD_'.
                sb.append(" where CAPTCHA<>'_MD_' ");
            }
            // Rules whose TO_ADDR is '*' apply to every recipient, so they are always counted
            // alongside the user's own addresses. This " and " follows the status clause directly,
            // so a non-empty status request must already contain a where.
            sb.append(" and (TO_ADDR='*'");
            for (int i = 0;rmail!=null && i< rmail.length; i++) 
            {
                sb.append(" or TO_ADDR=?");
            }
            sb.append(")");
            long[] time = DateUtil.getDate(date);
            if (time[0]>0) 
            {
                sb.append(" and CDATE > ").append(time[0]);
            }
            if (time[1]>0) 
            {
                sb.append(" and CDATE < ").append(time[1]);
            }
            if (filter!=null && filter.length()>0)
            {
                for (int i = 0; i < tab.length; i++)
                {
                    if (i==0)
                    {
                        sb.append(" and (");
                    }
                    else if (tab[i].startsWith("&"))
                    {
                        sb.append(" and ");
                    }
                    else
                    {
                        sb.append(" or ");
                    }
                    sb.append("FROM_ADDR like ?");
                    if (i==tab.length-1) sb.append(")");
               }
            }
            // Placeholders are bound in the order they appear in the SQL text: the recipient
            // addresses first (1..n), then the filter tokens (n+1..). For example, with two REMAIL
            // values and two filter tokens "a" and "&b", parameters 1 and 2 are the addresses, 3
            // is "%a%" and 4 is "%b%". The date bounds are written as literals, so they take no
            // index.
            PreparedStatement ps = conn.prepareStatement(sb.toString());
            int x = 0;
            for (int i = 0;rmail!=null && i< rmail.length; i++) 
            {
                ps.setString(i+1,rmail[i]);
                x++;
            }
            if (filter!=null && filter.length()>0)
            {
                for (int i = 0; i < tab.length; i++)
                {
                    String xx = tab[i];
                    if (xx.startsWith("&")) xx = xx.substring(1);
                    ps.setString(i+x+1,"%"+xx+"%");
                }
            }
            ResultSet rs = ps.executeQuery();
            // count(*) returns a single row, so this adds at most once.
            if (rs.next()) res += rs.getInt(1);
            rs.close();
            ps.close();
            if (debug)  System.err.println("==> ADMIN getSendersCount("+to+","+status+","+filter+","+date+") in "+(System.currentTimeMillis()-t0));
            return res;
        }
        catch (Exception e)
        {
            System.err.println("SQL : "+sb.toString());
            log4j.error("",e);
            throw new RuntimeException(e);
        }
        finally
        {
            useInternal = false;
            close();
        }
    }
    
    /**
     * Get the senders.
     * @param to the user
     * @param status the status code
     * @param filter if not empty, filter for sender name
     * @param date the date
     * @param order the panel order
     * @param page the selected page
     * @param linePerPage the number of line per page 
     * @return the list of senders as String[] : sender,status,cdate,to,last_sent,captcha,nb_mail,from_name,use_name,from_name in hexa
     */
    public List getSenders(String to,int status, String filter, String date, String order, int page, int linePerPage)
    {
        renameThread();
        // Status 15 is handled as status 0, as in getSendersCount.
        if (status==15) status=0;
        long t0 = System.currentTimeMillis();
        if (linePerPage<10) linePerPage=10;
        StringBuilder sb = new StringBuilder("select FROM_ADDR,STATUS,CDATE,TO_ADDR,LAST_SENT,CAPTCHA,NB_MAIL,FROM_NAME,USE_NAME from AS_SENDER ");
        try
        {
            List<String[]> list = new ArrayList<String[]>();
            // Raised for the whole call, including the nested getRmail(), and reset in finally.
            useInternal = true;
            connect();
            String[] rmail = getRmail(to);
            String[] tab = toArray(filter);
            String sr = getStatusRequest(status);
            if (sr.length()> 0)
            {
                sb.append(sr);
            }
            else
            {
                sb.append(" where CAPTCHA<>'_MD_' ");
            }
            sb.append(" and (TO_ADDR='*'");
            for (int i = 0;rmail!=null && i< rmail.length; i++) 
            {
                sb.append(" or TO_ADDR=?");
            }
            sb.append(")");
            long[] time = DateUtil.getDate(date);
            if (time[0]>0) 
            {
                sb.append(" and CDATE > ").append(time[0]);
            }
            if (time[1]>0) 
            {
                sb.append(" and CDATE < ").append(time[1]);
            }
            if (filter!=null && filter.length()>0)
            {
                for (int i = 0; i < tab.length; i++)
                {
                    if (i==0)
                    {
                        sb.append(" and (");
                    }
                    else if (tab[i].startsWith("&"))
                    {
                        sb.append(" and ");
                    }
                    else
                    {
                        sb.append(" or ");
                    }
                    sb.append("FROM_ADDR like ?");
                    if (i==tab.length-1) sb.append(")");
                }
            }
            // A leading "r" reverses the sort, except for dates: "date" is descending and "rdate"
            // ascending. Status sorts break ties by CAPTCHA.
            if (order==null || order.length()==0 || "date".equals(order))
            {
                sb.append(" order by CDATE desc");
            }
            else if ("rdate".equals(order))
            {
                sb.append(" order by CDATE");
            }
            else if ("from".equals(order))
            {
                sb.append(" order by FROM_ADDR");
            }
            else if ("rfrom".equals(order))
            {
                sb.append(" order by FROM_ADDR desc");
            }
            else if ("to".equals(order))
            {
                sb.append(" order by TO_ADDR");
            }
            else if ("rto".equals(order))
            {
                sb.append(" order by TO_ADDR desc");
            }
            else if ("status".equals(order))
            {
                sb.append(" order by STATUS,CAPTCHA");
            }
            else if ("rstatus".equals(order))
            {
                sb.append(" order by STATUS desc,CAPTCHA");
            }
            if (debug) System.err.println("==> ADMIN REQ ["+sb.toString()+"]");
            // Bound in the same order as getSendersCount: one parameter per REMAIL value, then one
            // per filter token offset by x. Any new "?" added to the SQL must keep this order.
            PreparedStatement ps = conn.prepareStatement(sb.toString());
            int x = 0;
            for (int i = 0;rmail!=null && i< rmail.length; i++) 
            {
                ps.setString(i+1,rmail[i]);
                x++;
            }
            if (filter!=null && filter.length()>0)
            {
                for (int i = 0; i < tab.length; i++)
                {
                    String xx = tab[i];
                    if (xx.startsWith("&")) xx = xx.substring(1);
                    ps.setString(i+x+1,"%"+xx+"%");
                }
            }
            ResultSet rs = ps.executeQuery();
            int idx = 0, start = page*linePerPage;
            while (rs.next())
            {
                if (idx>=start)
                {
                    String[] entry = new String[10];
                    entry[0] = rs.getString(1);
                    entry[1] = rs.getString(2);
                    entry[2] = ""+rs.getLong(3);
                    entry[3] = rs.getString(4);
                    entry[4] = ""+rs.getLong(5);
                    entry[5] = rs.getString(6);
                    entry[6] = ""+rs.getInt(7);
                    entry[7] = rs.getString(8);
                    entry[8] = rs.getString(9);
                    try { entry[9] = HexaString.toHexa(entry[7]);} catch (Exception e) { }
                    list.add(entry);
                }
                if (list.size()>=linePerPage) 
                {
                    break;
                }
                idx++;
            }
            rs.close();
            ps.close();
            if (debug) System.err.println("==> ADMIN getSenders("+to+","+status+","+filter+","+date+","+order+","+page+","+linePerPage+") in "+(System.currentTimeMillis()-t0));
            return list;
        }
        catch (Exception e)
        {
            System.err.println("SQL : "+sb.toString());
            log4j.error("",e);
            throw new RuntimeException(e);
        }
        finally
        {
            useInternal = false;
            close();
        }
    }
    
    /**
     * Add a sender to a sender list (for the current user)
     * Add in the grey list or the black list or the white list depending on the given status
     * @param from the sender
     * @param name the sender personal name (stored in lower case) or null
     * @param useName is the personal name used in filter for this sender
     * @param to the target mail 
     * @param status "OK" or "OK_TO" for the white list, "KO" for the black list, otherwise grey list
     * @throws IllegalArgumentException if the rule already exists
     */
    public void addSender(String from, String name, boolean useName, String to, String status) throws IllegalArgumentException
    {
        renameThread();
        // A null name is stored as "" rather than NULL, so the equality lookup on FROM_NAME below
        // can match it. The name is lower-cased before both the lookup and the insert.
        if (name!=null) name = name.toLowerCase();
        else name="";
        if (from!=null) from = from.trim();
        if (to!=null) to = to.trim();
        log4j.debug("addSender("+from+","+name+","+useName+","+to+","+status+")");
        String captcha;
        // "OK_TO" is stored as status "OK" with captcha "_USE_TO_". "KO" gets "_BL_". Any other
        // status keeps its value and gets "_ADD_".
        if ("OK_TO".equals(status))
        {
            status = "OK";
            captcha = "_USE_TO_";
        }
        else if ("KO".equals(status))
        {
            captcha = "_BL_";
        }
        else
        {
            captcha = "_ADD_";
        }
        long t = System.currentTimeMillis();
        try
        {
            useInternal = true;
            connect();
            // Duplicate rule check on the (from, to, name) triple. A match aborts before any
            // insert.
            PreparedStatement ps = conn.prepareStatement("select * from AS_SENDER where FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?");
            ps.setString(1,from);
            ps.setString(2,to);
            ps.setString(3,name);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                rs.close();
                ps.close();
                throw new IllegalArgumentException("ruleAlreadyExists");
            }
            rs.close();
            ps.close();
            // A new rule starts with CDATE and LAST_SENT both set to the same timestamp, NB_MAIL
            // 0, and USE_NAME "1" or "0".
            ps = conn.prepareStatement("insert into AS_SENDER (FROM_ADDR,TO_ADDR,STATUS,CDATE,LAST_SENT,CAPTCHA,NB_MAIL,FROM_NAME,USE_NAME) values(?,?,?,?,?,?,0,?,?)");
            ps.setString(1,from);
            ps.setString(2,to);
            ps.setString(3,status);
            ps.setLong(4,t);
            ps.setLong(5,t);
            ps.setString(6,captcha);
            ps.setString(7,name);
            ps.setString(8,(useName?"1":"0"));
            int ret = ps.executeUpdate();
            ps.close();
            // Only logs when a row was actually inserted.
            if (ret>0) 
            {
                String rule = "grey-list";
                if ("OK".equals(status)) rule = "white-list";
                else if ("KO".equals(status)) rule = "black-list";
                swlog.info("add rule in "+rule+" from="+from+" to="+to+" name='"+name+"' useName="+useName+" status="+status+" captcha="+captcha); 
            }
            ps.close();
            // Both "OK" and "OK_TO" reach this branch, because "OK_TO" was rewritten to "OK"
            // above. Quarantined mails from this sender to this target are delivered, then removed
            // from quarantine.
            if (("OK".equals(status)))
            {
                // deliver the quarantined mails of this sender now accepted
                ps = conn.prepareStatement("select AS_MAIL.NAME,MAIL_USERS.FORWARD,MAIL_USERS.DELIVER_LOCAL,AS_MAIL.USER_NAME from AS_MAIL,MAIL_USERS where AS_MAIL.USER_NAME=MAIL_USERS.USER_NAME and AS_MAIL.FROM_ADDR=? and AS_MAIL.TO_ADDR=?");
                ps.setString(1,from);
                ps.setString(2,to);
                // The account is looked up by the rule's target address, and only a webmail-mode
                // account triggers re-injection below.
                MailAccount ma = getMailAccountInternal(to);
                rs = ps.executeQuery();
                PreparedStatement ps3 = conn.prepareStatement("update AS_MAIL_REF set POP_REF=?,MAIL_NAME='' where USER_NAME=? and MAIL_NAME=?");
                while (rs.next())
                {
                    String mailName = rs.getString(1);
                    String remoteAddress = rs.getString(2);
                    // An empty FORWARD counts as no forward address. With no forward address, the
                    // mail is always delivered locally, whatever DELIVER_LOCAL says.
                    if (remoteAddress!=null && remoteAddress.length()==0) remoteAddress=null;
                    boolean deliverLocal = "1".equals(rs.getString(3));
                    if (remoteAddress==null) deliverLocal=true;
                    String user = rs.getString(4);
                    String mailTo = user+"@"+domain;
                    File dir = new File(quarantineDir,user);
                    dir.mkdirs();
                    File rfc822file = new File(dir,mailName);
                    // If the quarantine file is missing, the row is skipped and removeMail() is
                    // not called for it.
                    if (rfc822file.exists())
                    {
                        MailMessage mm = null;
                        if (deliverLocal)
                        {
                            File userDirectory = new File(SMTPMessage.getConfigurationManager().getMailDirectory()+File.separator+"users"+File.separator+user);
                            userDirectory.mkdirs();
                            // Local delivery writes to a fresh temp file in the user's mailbox
                            // directory. Its name is stored as POP_REF, and MAIL_NAME is cleared
                            // so the reference no longer points at the quarantine entry.
                            File popFile = File.createTempFile("pop",".jmsg",userDirectory);
                            mm = new MailMessage();
                            mm.setPopFile(popFile);
                            ps3.setString(1,popFile.getName());
                            ps3.setString(2,user);
                            ps3.setString(3,mailName);
                            // A failed AS_MAIL_REF update is only logged; the mail is still
                            // forwarded and removed from quarantine.
                            try
                            {
                                ret = ps3.executeUpdate();
                                if (debug) System.err.println("--> update AS_MAIL_REF : ret="+ret);
                            }
                            catch (Exception e)
                            {
                                log4j.error("",e);
                            }
                        }
                        // When not delivering locally, the local target is null, so the mail only
                        // goes to the forward address.
                        util.forwardMail(rfc822file,from,(deliverLocal?mailTo:null),remoteAddress,mm);
                        if (ma!=null && ma.isWebmailMode())
                        {
                            // In webmail mode the mail is also re-injected to the account's own
                            // address, in addition to the forwarding above.
                            util.reInjectMail(rfc822file, from, ma.getEmail());
                        }
                        // Runs only after forwarding, so the quarantined copy is not removed
                        // before it has been handed on.
                        removeMail(user,mailName);
                    }
                }
                rs.close();
                ps.close();
                ps3.close();
            }
        }
        catch (IllegalArgumentException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log4j.error("",e);
            throw new RuntimeException(e.getMessage());
        }
        finally
        {
            close();
        }
    }
    
    /**
     * Modify a sender rule, without captcha.
     */
    public int setSender(String from, String name, String oldName, boolean useName, String to, String status)
    {
        renameThread();
        return setSender(from,name,oldName,useName,to,status,null);
    }
}
