package zenvizo.spamwars.system.admin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.ejb.SessionBean;
import zenvizo.jms.MailMessage;
import zenvizo.spamwars.AntiSpamUser;
import zenvizo.spamwars.AntispamUtil;
import zenvizo.spamwars.RegistrationMail;
import zenvizo.spamwars.RulesPlugin;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.MimeCodec;
import zenvizo.util.Serialization;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Session bean for mail administration. getMails lists stored mails and classifies each one
 * against the sender rules.
 */
@ClassVersion(date = { "29/04/2008", "09/05/2008", "15/05/2008", "21/05/2008", "28/05/2008", "05/06/2008",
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
        "29/06/2009",
}, reason = { "POPManagement",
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
        "fix bug in checkRules (set licensedUser to true for perso/pro version)",

})
public class SpamadminEjb implements SessionBean {
    private static Log logdbg = LogFactory.getLog("Admin");
    private static Log log4j = LogFactory.getLog("Sp4mWars");
    Connection conn;
    String[] header = { "Zenvizo-SP4MWARS=1.0", "X-SP4MWARS=1.0" };

    RegistrationMail util;

    /**
     * build a list of available mails for the user
     * 
     * @param user
     *            user login or "*" for global search
     * @param pass
     *            user password to check, or null to only check that the user
     *            exists
     * @param date
     *            optional criteria to match date of mail creation
     * @param status
     *            bit flags: 4 = accepted, 2 = rejected, 8 = rejected by a
     *            '_' rule, 16 = '_MD_' rule; 0 or 30 = every status
     * @param from
     *            optional filter to find mails sent by
     * @param order
     *            optional ordering using date,rdate,from,rfrom,to,rto
     * @param page
     *            optional mails are presented with 'linePerPage' mails each
     * @param linePerPage
     *            optional mails are presented with 'linePerPage' mails each
     * @param subject
     *            optional filter on subject, "-" for mails without subject
     * @return Object [] 0 -> integer = total mails, 1 -> List<String[]> column =
     *         from, to, subject, date, name, rcpt, status, rule
     */
    @SuppressWarnings("unchecked")
	public Object[] getMails(String user, String pass, String date, int status, String from, String order,
            int page, int linePerPage, String subject) {
    	
    	renameThread();
    	// Filled lazily, only when a mail reaches the plugin check.
    	HashMap<String, RulesPlugin> rulesPlugins = null; 
        Object ret[] = new Object[2];
        if (from != null)
            from = from.toLowerCase();
        if (subject == null)
            subject = "";
        long t0 = System.currentTimeMillis();
        int startRow = page * linePerPage;
        int endRow = startRow + linePerPage;
        int currentRow = 0;
        // Setting the DEBUG_SEARCH system property to "true" traces the built queries and rule
        // hits to the Admin log.
        boolean dbg = "true".equals(System.getProperty("DEBUG_SEARCH")); 
        
        // 30 is every filter bit (2|4|8|16), but it must become 0. Only status 0 sets add before
        // the rule lookups, so with 30 a mail that matches no rule would never be listed.
        if( status==30) {
        	// 30 selects every status, same as 0
        	status = 0;
        }

        try {
            List<String[]> list = new ArrayList<String[]>();
            // check that the user exists (and its password if given)
            if (!"*".equals(user)) {
                AntiSpamUser as;
                if (pass == null) {
                    as = getUser(user);
                } else {
                    as = getUser(user, pass);
                }
                // An unknown user, or a wrong password when one is given, yields a count of 0 and
                // an empty list rather than an error.
                if (as == null) {
                    ret[0] = new Integer(0);
                    ret[1] = list;
                    return ret;
                }
            }

            connect();
            boolean quickSearch = false;
            PreparedStatement psp = conn
                    .prepareStatement("select VALUE from AS_PROPERTIES where USER_NAME='*' and NAME='enable-quick-search'");
            ResultSet rsp = psp.executeQuery();
            if (rsp.next()) {
                quickSearch = "true".equals(rsp.getString(1));
            }
            rsp.close();
            psp.close();

            log4j.debug("getMails(" + user + "," + date + "," + status + "," + from + "," + order + ","
                    + subject + ") - quickSearch=" + quickSearch);

            // A zero bound means that side of the date range is left open. The bounds are only
            // used when date is non-empty.
            long time[] = DateUtil.getDate(date);

            StringBuilder sb0 = new StringBuilder("");
            sb0.append(" from AS_MAIL ");
            boolean where = false;

            // where tracks whether the first condition has been written, so later ones are joined
            // with "and" instead of a second "where".
            if (!"*".equals(user)) {
                sb0.append(" where USER_NAME=? ");
                where = true;
            }
            if (date != null && date.length() > 0) {
                if (time[0] != 0) {
                    if (where) {
                        sb0.append(" and ");
                    } else {
                        sb0.append(" where ");
                        where = true;
                    }
                    sb0.append(" CDATE > ").append(time[0]);
                }
                if (time[1] != 0) {
                    if (where) {
                        sb0.append(" and ");
                    } else {
                        sb0.append(" where ");
                        where = true;
                    }
                    sb0.append(" CDATE < ").append(time[1]);
                }
            }

            if (from != null && from.length() > 0) {
                if (where) {
                    sb0.append(" and ");
                } else {
                    sb0.append(" where ");
                    where = true;
                }

                sb0.append(" FROM_ADDR like ?");
            }

            StringBuilder sb = new StringBuilder("select MAIL,CDATE ");
            sb.append(sb0.toString());

            // An order value not in this list appends no ORDER BY, and rows come back in database
            // order.
            if (order == null || order.length() == 0 || "date".equals(order)) {
                sb.append(" order by CDATE desc");
            } else if ("rdate".equals(order)) {
                sb.append(" order by CDATE");
            } else if ("from".equals(order)) {
                sb.append(" order by FROM_ADDR");
            } else if ("rfrom".equals(order)) {
                sb.append(" order by FROM_ADDR desc");
            } else if ("to".equals(order)) {
                sb.append(" order by TO_ADDR");
            } else if ("rto".equals(order)) {
                sb.append(" order by TO_ADDR desc");
            }

            if (dbg) {
                logdbg.debug("getMails PS : [ " + sb.toString() + " ]");
            }

            PreparedStatement ps = conn.prepareStatement(sb.toString());
            // The count query reuses sb0, so it has the same filters and placeholders as the main
            // query, without any ordering.
            sb = new StringBuilder("select count(*) ");
            sb.append(sb0.toString());

            if (dbg) {
                logdbg.debug("getMails PSC : [ " + sb.toString() + " ]");
            }
            PreparedStatement psc = conn.prepareStatement(sb.toString());

            String[] emails = util.getUserMails(user, true);
            if (dbg) {
                logdbg.debug("user got " + (emails == null ? 0 : emails.length) + " remote email addr");
            }

            sb = new StringBuilder("select STATUS,CAPTCHA,FROM_NAME from AS_SENDER"
                    + " where FROM_ADDR=? and USE_NAME='1' and TO_ADDR='*'");
            if (dbg) {
                logdbg.debug("PS1=[" + sb.toString() + "]");
            }
            PreparedStatement ps1 = conn.prepareStatement(sb.toString());

            PreparedStatement ps1User = null;
            // One TO_ADDR placeholder per user address. Parameter 1 is the sender and 2 to n+1 are
            // the addresses, so 3 addresses give 4 parameters.
            if (emails != null && emails.length > 0) {
                sb = new StringBuilder("select STATUS,CAPTCHA,FROM_NAME from AS_SENDER where FROM_ADDR=?"
                        + " and USE_NAME='1'");
                sb.append(" and (TO_ADDR=?");
                for (int i = 1; i < emails.length; i++) {
                    sb.append(" or TO_ADDR=?");
                }
                sb.append(")");
                if (dbg) {
                    logdbg.debug("PS1USER=[" + sb.toString() + "]");
                }
                ps1User = conn.prepareStatement(sb.toString());
            }

            sb = new StringBuilder("select STATUS,CAPTCHA from AS_SENDER where FROM_ADDR=? and TO_ADDR='*'");
            if (dbg) {
                logdbg.debug("PS2=[" + sb.toString() + "]");
            }
            PreparedStatement ps2 = conn.prepareStatement(sb.toString());

            PreparedStatement ps2User = null;
            if (emails != null && emails.length > 0) {
                sb = new StringBuilder("select STATUS,CAPTCHA from AS_SENDER where FROM_ADDR=?");
                sb.append(" and (TO_ADDR=?");
                for (int i = 1; i < emails.length; i++) {
                    sb.append(" or TO_ADDR=?");
                }
                sb.append(")");
                if (dbg) {
                    logdbg.debug("PS2USER=[" + sb.toString() + "]");
                }
                ps2User = conn.prepareStatement(sb.toString());
            }

            PreparedStatement ps3 = conn
                    .prepareStatement("select STATUS,CAPTCHA from AS_SENDER where FROM_ADDR=? and TO_ADDR='*'");

            // Only KO rules whose sender starts or ends with '*' are loaded, once before the row
            // loop. The map is keyed by pattern, so duplicate patterns keep the last captcha read.
            PreparedStatement ps4 = conn.prepareStatement("select FROM_ADDR,CAPTCHA from AS_SENDER"
                    + " where (FROM_ADDR like '*%' or FROM_ADDR like '%*') and STATUS='KO'");

            ResultSet rs4 = ps4.executeQuery();
            HashMap<String, String> starRules = new HashMap<String, String>();
            while (rs4.next()) {
                String starAddr = rs4.getString(1);
                String starCaptcha = rs4.getString(2);
                if (dbg) {
                    logdbg.debug("PS4 got (" + starAddr + "," + starCaptcha + ")");
                }
                starRules.put(starAddr, starCaptcha);
            }
            rs4.close();
            ps4.close();

            PreparedStatement ps5 = conn
                    .prepareStatement("select HEADER,VALUE,HOW from AS_SENDER_ACCEPT where STATUS='KO'");

            // Placeholders must be bound in the order they were appended: USER_NAME first, then
            // FROM_ADDR. psc is set before idx is incremented so both statements use the same
            // index. The CDATE bounds are written as literals and take no index.
            int idx = 1;
            if (!"*".equals(user)) {
                psc.setString(idx, user);
                ps.setString(idx++, user);
            }
            if (from != null && from.length() > 0) {
                psc.setString(idx, "%" + from + "%");
                ps.setString(idx++, "%" + from + "%");
            }

            // With quick search the total is a SQL count(*) over user, date and sender only. It
            // ignores the subject and status filters, so ret[0] can be larger than the number of
            // rows a caller can page through.
            if (quickSearch) {
            	log4j.debug("before psc.executeQuery()");            	
                ResultSet rs = psc.executeQuery();
            	log4j.debug("after psc.executeQuery()");
                if (rs.next()) {
                    ret[0] = new Integer(rs.getInt(1));
                    log4j.debug("ret[0]=" + ret[0]);
                }
                rs.close();
            }
            psc.close();

            int defaultFetchSize = ps.getFetchSize();
            log4j.debug("defaultFetchSize=" + defaultFetchSize);
            // The fetch size is only a hint to the driver, matched to one page. The default value
            // is just logged.
            ps.setFetchSize(linePerPage);

            ResultSet rs = ps.executeQuery();

            boolean first = true;
            while (rs.next()) {
                if (first) {
                    first = false;
                    if (dbg) {
                        logdbg.debug("first rs.next()");
                    }
                }
                MailMessage mm = null;
                try {
                    // A row that deserializes to null is skipped and never counts toward paging.
                    mm = (MailMessage) Serialization.getBufferedObject(rs.getBytes(1));
                    if (mm == null) {
                        continue;
                    }

                    long tmail = rs.getLong(2);

                    String[] tab = new String[8];
                    if (mm.getFrom() != null) {
                        tab[0] = mm.getFrom()[0];
                    } else {
                        tab[0] = "???";
                    }
                    tab[1] = mm.getRecipient();
                    // The displayed recipient is the first To address that belongs to this user,
                    // falling back to the envelope recipient. tab[5] always keeps the envelope
                    // recipient.
                    if (mm.getTo() != null) {
                        for (int ii = 0; ii < mm.getTo().length; ii++) {
                            for (int jj = 0; jj < emails.length; jj++) {
                                if (mm.getTo()[ii].equals(emails[jj])) {
                                    tab[1] = mm.getTo()[ii];
                                    ii = mm.getTo().length; // to break twice
                                    break;
                                }
                            }
                        }
                    }

                    tab[2] = mm.getSubject();
                    tab[3] = "" + tmail;
                    tab[4] = mm.getName();
                    tab[5] = mm.getRecipient();

                    // "-" asks for mails with a null or empty subject. Any other non-empty value
                    // is a case-insensitive substring match.
                    if ("-".equals(subject)) {
                        // subject search for empty subject
                        if (mm.getSubject() != null && mm.getSubject().length() > 0) {
                            continue;
                        }
                    } else if (subject.length() > 0) {
                        if (mm.getSubject() == null || mm.getSubject().length() == 0) {
                            continue;
                        }
                        if (mm.getSubject().toLowerCase().indexOf(subject.toLowerCase()) == -1) {
                            continue;
                        }
                    }

                    String emailAddr = AntispamUtil.getEmailAddress(tab[0]);
                    String emailName = AntispamUtil.getEmailName(tab[0]);

                    if (dbg) {
                        logdbg.debug("emailAddr=[" + emailAddr + "] emailName=[" + emailName
                                + "] from=[" + from + "]");
                    }
                    // The SQL LIKE filter is checked again on the parsed address only, as a
                    // case-sensitive substring of the lowercased filter. The display name is not
                    // searched.
                    if (from != null && from.length() != 0) {
                        if (emailAddr.indexOf(from) == -1) {
                            continue;
                        }
                    }

                    boolean add = false;
                    if (status == 0) {
                        add = true;
                    }
                    boolean foundrule = false;
                    // Rules are tried from most to least specific: name-bound rules for the user's
                    // own addresses, name-bound '*' rules, any rule for the user's addresses, then
                    // any '*' rule. The first level that returns a row decides tab[6] and tab[7].
                    if (ps1User != null) {
                        ps1User.setString(1, emailAddr);
                        for (int i = 0; i < emails.length; i++) {
                            ps1User.setString(i + 2, emails[i]);
                        }
                        ResultSet rs2 = ps1User.executeQuery();
                        if (rs2.next()) {
                            foundrule = true;
                            tab[6] = rs2.getString(1);
                            tab[7] = rs2.getString(2);
                            String fname = rs2.getString(3);

                            if (dbg) {
                                logdbg.debug("PS1USER found : fname=[" + fname + "] tab[6]=[" + tab[6]
                                        + "] tab[7]=[" + tab[7] + "]");
                            }
                            // A name-bound rule holds only if the stored name equals the sender's
                            // display name, ignoring case. Otherwise the mail is treated as
                            // blacklisted (KO, _BL_), whatever the rule said.
                            if (!fname.equalsIgnoreCase(emailName)) {
                                tab[6] = "KO";
                                tab[7] = "_BL_";
                            }

                            // Status bits map to outcomes: 4 matches any non-KO rule, 16 a KO rule
                            // with _MD_, 8 a KO rule with another '_' code, and 2 a KO rule whose
                            // code has no '_' prefix. A mail is added if any requested bit
                            // matches.
                            if (!"KO".equals(tab[6]) && (status & 4) == 4) {
                                add = true;
                            }
                            if ("KO".equals(tab[6]) && "_MD_".equals(tab[7])
                                    && (status & 16) == 16) {
                                add = true;
                            }
                            if ("KO".equals(tab[6]) && !"_MD_".equals(tab[7]) && tab[7].startsWith("_")
                                    && (status & 8) == 8) {
                                add = true;
                            }
                            if ("KO".equals(tab[6]) && !tab[7].startsWith("_")
                                    && (status & 2) == 2) {
                                add = true;
                            }
                        }
                        rs2.close();
                    }

                    if (!foundrule) {
                        ps1.setString(1, emailAddr);
                        ResultSet rs2 = ps1.executeQuery();
                        if (rs2.next()) {
                            foundrule = true;
                            tab[6] = rs2.getString(1);
                            tab[7] = rs2.getString(2);
                            String fname = rs2.getString(3);

                            if (dbg) {
                                logdbg.debug("PS1 found : fname=[" + fname + "] tab[6]=[" + tab[6]
                                        + "] tab[7]=[" + tab[7] + "]");
                            }
                            if (!fname.equalsIgnoreCase(emailName)) {
                                tab[6] = "KO";
                                tab[7] = "_BL_";
                            }

                            if (!"KO".equals(tab[6]) && (status & 4) == 4) {
                                add = true;
                            }

                            if ("KO".equals(tab[6]) && "_MD_".equals(tab[7])
                                    && (status & 16) == 16) {
                                add = true;
                            }
                            if ("KO".equals(tab[6]) && !"_MD_".equals(tab[7]) && tab[7].startsWith("_")
                                    && (status & 8) == 8) {
                                add = true;
                            }
                            if ("KO".equals(tab[6]) && !tab[7].startsWith("_")
                                    && (status & 2) == 2) {
                                add = true;
                            }
                        }
                        rs2.close();
                    }

                    if (!foundrule) {
                        if (status == 0) {
                            add = true;
                        }
                        if (ps2User != null) {
                            ps2User.setString(1, emailAddr);
                            for (int i = 0; i < emails.length; i++) {
                                ps2User.setString(i + 2, emails[i]);
                            }
                            ResultSet rs2 = ps2User.executeQuery();
                            if (rs2.next()) {
                                foundrule = true;
                                tab[6] = rs2.getString(1);
                                tab[7] = rs2.getString(2);

                                if (dbg) {
                                    logdbg.debug("PS2USER found : tab[6]=[" + tab[6] + "] tab[7]=[" + tab[7]
                                            + "]");
                                }
                                // With status 0, add is already true, so the bit checks are
                                // skipped.
                                if (status != 0) {
                                    if (!"KO".equals(tab[6]) && (status & 4) == 4) {
                                        add = true;
                                    }
                                    if ("KO".equals(tab[6]) && "_MD_".equals(tab[7])
                                            && (status & 16) == 16) {
                                        add = true;
                                    }
                                    if ("KO".equals(tab[6]) && !"_MD_".equals(tab[7])
                                            && tab[7].startsWith("_")
                                            && (status & 8) == 8) {
                                        add = true;
                                    }
                                    if ("KO".equals(tab[6]) && !tab[7].startsWith("_")
                                            && (status & 2) == 2) {
                                        add = true;
                                    }
                                }
                            }
                            rs2.close();
                        }
                        if (!foundrule) {
                            ps2.setString(1, emailAddr);
                            ResultSet rs2 = ps2.executeQuery();
                            if (rs2.next()) {
                                foundrule = true;
                                tab[6] = rs2.getString(1);
                                tab[7] = rs2.getString(2);
                                if (dbg) {
                                    logdbg.debug("PS2 found : tab[6]=[" + tab[6] + "] tab[7]=[" + tab[7]
                                            + "]");
                                }
                                if (status != 0) {
                                    if (!"KO".equals(tab[6]) && (status & 4) == 4) {
                                        add = true;
                                    }
                                    if ("KO".equals(tab[6]) && "_MD_".equals(tab[7])
                                            && (status & 16) == 16) {
                                        add = true;
                                    }
                                    if ("KO".equals(tab[6]) && !"_MD_".equals(tab[7])
                                            && tab[7].startsWith("_")
                                            && (status & 8) == 8) {
                                        add = true;
                                    }
                                    if ("KO".equals(tab[6]) && !tab[7].startsWith("_")
                                            && (status & 2) == 2) {
                                        add = true;
                                    }
                                }
                            }
                            rs2.close();
                        }
                        if (!foundrule) {
                            ps3.setString(1, emailAddr);
                            ResultSet rs2 = ps3.executeQuery();
                            // No sender rule matched at any level, so the mail is marked KO with
                            // _NR_. The star, header and plugin checks below only rewrite tab[6]
                            // and tab[7] and never set add. Such mails are therefore listed only
                            // when status is 0.
                            if (!rs2.next()) {
                                rs2.close();
                                tab[6] = "KO";
                                tab[7] = "_NR_";
                                boolean found = false;
                                Iterator<String> it = starRules.keySet().iterator();
                                while (it.hasNext()) {
                                    String fromDomainPart = it.next();

                                    boolean ruleApplies = false;

                                    // "*@example.com" matches any address ending in
                                    // "@example.com", and "news*" any address starting with
                                    // "news". HashMap order is unspecified, so when several
                                    // patterns match, which one wins is not fixed.
                                    if (fromDomainPart.startsWith("*") && emailAddr.endsWith(fromDomainPart.substring(1))) {
                                        ruleApplies = true;
                                    } else if (fromDomainPart.endsWith("*") && emailAddr.startsWith(fromDomainPart.substring(0, fromDomainPart.length()-1))) {
                                        ruleApplies = true;
                                    }

                                    if(ruleApplies) {
                                        // The leading '*' in tab[7] marks the result as coming
                                        // from a star rule.
                                        tab[7] = "*" + starRules.get(fromDomainPart);
                                        found = true;
                                        break;
                                    }
                                }

                                // check blacklisted header
                                if (!found) {
                                    try {
                                        ResultSet rs5 = ps5.executeQuery();
                                        l4: while (rs5.next()) {
                                            String header = rs5.getString(1).trim().toLowerCase();
                                            String value = rs5.getString(2);
                                            int how = rs5.getInt(3);
                                            String s = null;
                                            // Rule headers are trimmed and lowercased at 590 so
                                            // they can be looked up in this ignore-case map. When
                                            // the mail has no header map, only a Subject rule can
                                            // still match.
                                            HashMap<String, ArrayList<String>> map = mm.getAllHeadersIgnoreCase();
                                            if (map != null) {
                                                ArrayList<String> l = null;
                                                if ((l = map.get(header)) == null) {
                                                    continue;
                                                }
                                                for (int i = 0; i < l.size(); i++) {
                                                    s = l.get(i);
                                                    try {
                                                        s = MimeCodec.decode(s);
                                                    } catch (Exception e) {
                                                        // the header is not always MIME-encoded
                                                    }
                                                    if (matchHeader(how, value, s)) {
                                                        // A header hit changes only tab[7]; tab[6] stays KO.
                                                        // found is not set, so the plugin check still runs
                                                        // afterwards and may overwrite both fields.
                                                        tab[7] = "#_BL_";
                                                        // The first matching header rule wins, and the
                                                        // remaining rules are not read.
                                                        break l4;
                                                    }
                                                }
                                            } else {
                                                if ("subject".equals(header)) {
                                                    s = mm.getSubject();
                                                    if (matchHeader(how, value, s)) {
                                                        tab[7] = "#_BL_";
                                                        break l4;
                                                    }
                                                }
                                            }
                                        }
                                        rs5.close();
                                    } catch (Exception e) {
                                        log4j.error("sender-accept", e);
                                    }
                                }

                                // check blacklisted java plugin
                                if (!found) {
                                    try {
                                        // Plugins are loaded on the first mail that needs them and
                                        // reused for the rest of this call.
                                        if (rulesPlugins == null) {
                                            rulesPlugins = loadPlugins();
                                        }
                                        Iterator<String> it1 = rulesPlugins.keySet().iterator();
                                        while (it1.hasNext()) {
                                            String pluginName = it1.next();
                                            log4j.debug("trying plugin " + pluginName);
                                            try {
                                                int pluginStatus = rulesPlugins.get(pluginName).getMailStatus(mm);
                                                log4j.debug(pluginName + " returns " + pluginStatus);
                                                // 1 whitelists and 2 blacklists. Any other value, or
                                                // an exception, moves on to the next plugin, and the
                                                // first plugin returning 1 or 2 wins.
                                                switch (pluginStatus) {
                                                case 1:
                                                    tab[6] = "OK";
                                                    tab[7] = "P_WL_";
                                                    found = true;
                                                    break;
                                                case 2:
                                                    tab[6] = "KO";
                                                    tab[7] = "P_BL_";
                                                    found = true;
                                                    break;
                                                default:
                                                    break;
                                                }
                                                if (found) {
                                                    break;
                                                }
                                            } catch (Exception ex) {
                                                log4j.error("trying plugin " + pluginName, ex);
                                            }
                                        }
                                    } catch (Exception e) {
                                        log4j.error("searching plugin", e);
                                    }
                                }
                            } else {
                                // A rule was found at the last level; it is classified with the
                                // same status bits as above.
                                tab[6] = rs2.getString(1);
                                tab[7] = rs2.getString(2);
                                if (dbg) {
                                    logdbg.debug("PS3 found : tab[6]=[" + tab[6] + "] tab[7]=[" + tab[7]
                                            + "]");
                                }
                                if (status != 0) {
                                    if (!"KO".equals(tab[6]) && (status & 4) == 4) {
                                        add = true;
                                    }
                                    if ("KO".equals(tab[6]) && "_MD_".equals(tab[7])
                                            && (status & 16) == 16) {
                                        add = true;
                                    }
                                    if ("KO".equals(tab[6]) && !"_MD_".equals(tab[7])
                                            && tab[7].startsWith("_")
                                            && (status & 8) == 8) {
                                        add = true;
                                    }
                                    if ("KO".equals(tab[6]) && !tab[7].startsWith("_")
                                            && (status & 2) == 2) {
                                        add = true;
                                    }
                                }
                                rs2.close();
                            }
                        }
                    }
                    // With quick search, paging happens while scanning. For page 2 and 20 lines,
                    // the first 40 accepted mails are skipped, mails 40 to 59 are kept, and the
                    // loop stops at the 60th, leaving the rest of the result set unread.
                    if (add) {
                        if (!quickSearch) {
                            list.add(tab);
                        } else {
                            if (currentRow >= startRow) {
                                list.add(tab);
                            }
                            currentRow++;
                            if (currentRow >= endRow) {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // an unreadable row is logged and skipped
                    log4j.error("getMail", e);
                }
            }
            rs.close();
            ps.close();
            ps1.close();
            ps2.close();
            ps3.close();
            ps5.close();
            if (dbg) {
                logdbg.debug("getMails got " + list.size() + " mails in "
                        + (System.currentTimeMillis() - t0) + " ms");
            }
            log4j.debug("getMails got " + list.size() + " mails in "
                    + (System.currentTimeMillis() - t0) + " ms");
            // Without quick search every row was read and filtered, so the count is exact. Only
            // the requested page is kept: for 45 mails, 20 lines and page 2, rows 40 to 44 are
            // returned. An empty list comes back when page is past the end. When all mails fit in
            // one page, the whole list is returned whatever page was asked.
            if (!quickSearch) {
                ret[0] = new Integer(list.size());
                if (page >= 0 && linePerPage > 0 && list.size() > linePerPage) {
                    // return only requested page
                    ArrayList l = new ArrayList();
                    int start = page * linePerPage;
                    for (int i = 0; i < linePerPage; i++) {
                        if (start + i >= list.size()) {
                            break;
                        }
                        l.add(list.get(start + i));
                    }
                    list = l;
                }
            }
            ret[1] = list;
            return ret;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (SQLException e) {
            log4j.error("SQL error in getMails", e);
            throw new RuntimeException(e.getMessage());
        } finally {
            // close() runs on every exit, including the early return for an unknown user.
            close();
        }
    }

}
