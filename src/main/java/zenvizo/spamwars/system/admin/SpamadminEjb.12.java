package zenvizo.spamwars.system.admin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.ejb.SessionBean;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import zenvizo.spamwars.AntiSpamUser;
import zenvizo.spamwars.SyncManager;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ClassVersion(
        date = { "29/04/2008", "09/05/2008", "15/05/2008", "21/05/2008", "28/05/2008", "05/06/2008", "13/08/2008",
            "19/08/2008", "08/09/2008", "17/09/2008", "30/09/2008", "04/10/2008", "24/10/2008", "16/12/2008",
            "13/01/2009", "19/01/2009", "23/01/2009", "29/01/2009", "06/02/2009", "16/02/2009", "17/03/2009",
            "31/03/2009", "08/04/2009", "09/04/2009", "28/05/2009", "17/06/2009", "22/06/2009", "29/06/2009" },
        reason = {
            "POPManagement",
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
            "fix bug in checkRules (set licensedUser to true for perso/pro version)" } )
public class SpamadminEjb implements SessionBean {

    // Errors go to the "Sp4mWars" logger; the "smtp" logger records rule changes.
    private static Log log4j = LogFactory.getLog("Sp4mWars");
    private static Log swlog = LogFactory.getLog("smtp");

    Connection conn;
    // When true, setSenderAccept traces its arguments to stderr.
    boolean debug;

    /**
     *
     * @param sqlConn connection used for the rule statements
     * @param what "import" or "delete"
     * @param fileName file to read
     * @param format "ldif", "csv" or "sp4mwars"
     * @param separator field separator for csv
     * @param position 1-based column of the address for csv
     * @param to String or String[] : email address(es) the rules are associated with
     * @return List : lines that could not be parsed (for delete, the number of removed rules is appended)
     */
    private List fileOperation(Connection sqlConn, String what, String fileName, String format, String separator, int position, Object to) {
        try {
            // The format is matched case-insensitively. An unknown format still reads the whole
            // file and returns an empty list.
            format = format.toLowerCase();
            // Looks for an existing OK rule for the sender, either for this target or global
            // ('*'), so an import does not add a rule already in force.
            PreparedStatement ps2 = sqlConn.prepareStatement("select STATUS from AS_SENDER where FROM_ADDR=? and STATUS='OK' and (TO_ADDR=? or TO_ADDR='*')");
            PreparedStatement ps;
            if ("import".equals(what)) {
                ps = sqlConn.prepareStatement("insert into AS_SENDER (FROM_ADDR,TO_ADDR,STATUS,CDATE,LAST_SENT,CAPTCHA,FROM_NAME,USE_NAME) values(?,?,?,?,0,?,?,?)");
            } else {
                ps = sqlConn.prepareStatement("delete from AS_SENDER where FROM_ADDR=? and FROM_NAME=? and TO_ADDR=?");
            }
            // Creation date shared by every row of one ldif or csv import. For sp4mwars imports it
            // is replaced per line by the date read from the file.
            long t = System.currentTimeMillis();
            File file = new File(fileName);
            // This exception is caught below and rethrown as a RuntimeException carrying the same
            // message.
            if (!file.exists()) {
                throw new IllegalArgumentException(fileName + ": file not found");
            }
            BufferedReader in = new BufferedReader(new FileReader(file));
            ArrayList<String> list = new ArrayList<String>();
            String line;
            int idx = 0;
            int nb = 0;
            while ((line = in.readLine()) != null) {
                // Counts every physical line, skipped ones included, so the logged number matches
                // the file line.
                idx++;
                if ("ldif".equals(format)) {
                    // get valid email
                    if (!line.startsWith("mail:")) {
                        continue;
                    }
                    line = line.substring(5).trim();
                    // A cheap prefilter. Failing lines go to the returned list, and full syntax is
                    // checked by InternetAddress.parse.
                    if (isValideAddr(line)) {
                        try {
                            // Strict parsing. A comma-separated line can yield several addresses,
                            // and each one is inserted separately.
                            InternetAddress[] ia = InternetAddress.parse(line, true);
                            for (int ii = 0; ii < ia.length; ii++) {
                                if (to instanceof String) {
                                    ps2.setString(1, ia[ii].toString());
                                    ps2.setString(2, (String) to);
                                    ResultSet rs = ps2.executeQuery();
                                    if (!rs.next()) {
                                        ps.setString(1, ia[ii].toString());
                                        ps.setString(2, (String) to);
                                        ps.setString(3, "OK");
                                        ps.setLong(4, t);
                                        // The CAPTCHA column holds the "_BOOK_" marker, as in the
                                        // export sample. FROM_NAME is empty and USE_NAME is "0".
                                        ps.setString(5, "_BOOK_");
                                        ps.setString(6, "");
                                        ps.setString(7, "0");
                                        // Insert failures are ignored, and the address is not
                                        // reported as rejected.
                                        try {
                                            ps.executeUpdate();
                                        } catch (SQLException sqle) {
                                        }
                                    }
                                    rs.close();
                                } else if (to instanceof String[]) {
                                    String[] tos = (String[]) to;
                                    for (int jj = 0; jj < tos.length; jj++) {
                                        ps2.setString(1, ia[ii].toString());
                                        ps2.setString(2, tos[jj]);
                                        ResultSet rs = ps2.executeQuery();
                                        if (!rs.next()) {
                                            ps.setString(1, ia[ii].toString());
                                            ps.setString(2, tos[jj]);
                                            ps.setString(3, "OK");
                                            ps.setLong(4, t);
                                            ps.setString(5, "_BOOK_");
                                            ps.setString(6, "");
                                            ps.setString(7, "0");
                                            try {
                                                ps.executeUpdate();
                                            } catch (SQLException sqle) {
                                            }
                                        }
                                        rs.close();
                                    }
                                }
                            }
                        } catch (AddressException ea) {
                            list.add(line);
                        } catch (SQLException sqle) {
                        }
                    } else {
                        list.add(line);
                    }
                } else if ("csv".equals(format)) {
                    // Unlike sp4mwars, csv lines are not trimmed before the "#" comment test.
                    if (line.startsWith("#")) {
                        continue;
                    }
                    StringParser sp = new StringParser(line, separator);
                    int i = 0;
                    while (sp.hasMoreTokens()) {
                        // line is reassigned to the column value, so a rejected csv entry is
                        // listed as that value, not as the whole input line.
                        line = sp.nextToken().trim();
                        // position is 1-based and i is compared before it is incremented, so
                        // position 3 matches the third token (i == 2). A position of 0 or beyond
                        // the last column skips the line silently: nothing is inserted and nothing
                        // is reported.
                        if (i++ == position - 1) {
                            if (isValideAddr(line)) {
                                try {
                                    InternetAddress[] ia = InternetAddress.parse(line, true);
                                    for (int ii = 0; ii < ia.length; ii++) {
                                        if (to instanceof String) {
                                            ps2.setString(1, ia[ii].toString());
                                            ps2.setString(2, (String) to);
                                            ResultSet rs = ps2.executeQuery();
                                            if (!rs.next()) {
                                                ps.setString(1, ia[ii].toString());
                                                ps.setString(2, (String) to);
                                                ps.setString(3, "OK");
                                                ps.setLong(4, t);
                                                ps.setString(5, "_BOOK_");
                                                ps.setString(6, "");
                                                ps.setString(7, "0");
                                                try {
                                                    ps.executeUpdate();
                                                } catch (SQLException sqle) {
                                                }
                                            }
                                        } else if (to instanceof String[]) {
                                            String[] tos = (String[]) to;
                                            for (int jj = 0; jj < tos.length; jj++) {
                                                ps2.setString(1, ia[ii].toString());
                                                ps2.setString(2, tos[jj]);
                                                ResultSet rs = ps2.executeQuery();
                                                if (!rs.next()) {
                                                    ps.setString(1, ia[ii].toString());
                                                    ps.setString(2, tos[jj]);
                                                    ps.setString(3, "OK");
                                                    ps.setLong(4, t);
                                                    ps.setString(5, "_BOOK_");
                                                    ps.setString(6, "");
                                                    ps.setString(7, "0");
                                                    try {
                                                        ps.executeUpdate();
                                                    } catch (SQLException sqle) {
                                                    }
                                                }
                                                rs.close();
                                            }
                                        }
                                    }
                                } catch (AddressException ea) {
                                    list.add(line);
                                } catch (SQLException sqle) {
                                }
                            } else {
                                list.add(line);
                            }
                            // Only the configured column is used; the rest of the line is ignored.
                            break;
                        }
                    }
                } else if ("sp4mwars".equals(format)) {
                    // Blank lines and "#" lines are skipped, so a file written by exportRules,
                    // header included, can be read back.
                    line = line.trim();
                    if (line.startsWith("#") || line.length() == 0) {
                        continue;
                    }
                    try {
                        String fromAddr, fromName, toAddr, status = null, captcha = null, useName = null;
                        // Columns in exportRules order: fromAddress fromName toAddress status info
                        // useName ruleDate.
                        StringParser sp = new StringParser(line, "\t");
                        fromAddr = unquote(sp.nextToken().trim());
                        fromName = unquote(sp.nextToken().trim());
                        toAddr = unquote(sp.nextToken().trim());
                        // An empty target in the file means a global rule.
                        if (toAddr.length() == 0) {
                            toAddr = "*";
                        }
                        // A delete line needs only the first three fields, while an import line
                        // needs all seven.
                        if ("import".equals(what)) {
                            status = unquote(sp.nextToken().trim());
                            captcha = unquote(sp.nextToken().trim());
                            // Lower-cased before unquoting.
                            useName = unquote(sp.nextToken().trim().toLowerCase());
                            // The file's rule date becomes CDATE. A missing or non-numeric date
                            // throws, and the whole line is then logged and skipped.
                            t = Long.parseLong(sp.nextToken().trim());
                        }
                        // Deletion matches FROM_ADDR, FROM_NAME and TO_ADDR exactly. nb sums the
                        // rows removed, and a failing delete adds nothing.
                        if ("delete".equals(what)) {
                            ps.setString(1, fromAddr);
                            ps.setString(2, fromName);
                            ps.setString(3, toAddr);
                            try {
                                nb += ps.executeUpdate();
                            } catch (SQLException sqle) {
                            }
                        } else {
                            if ("*".equals(toAddr) || to instanceof String) {
                                ps2.setString(1, fromAddr);
                                ps2.setString(2, (String) to);
                                ResultSet rs = ps2.executeQuery();
                                if (!rs.next()) {
                                    ps.setString(1, fromAddr);
                                    String s;
                                    // The target is chosen in this order: a '*' rule stays global,
                                    // an empty to keeps the file's toAddr, and otherwise to
                                    // replaces it. With to="" and toAddr "a@x" the row gets "a@x".
                                    // With to="b@y" it gets "b@y".
                                    if ("*".equals(toAddr)) {
                                        s = "*";
                                    } else if (((String) to).length() == 0) {
                                        s = toAddr;
                                    } else {
                                        s = (String) to;
                                    }
                                    ps.setString(2, s);
                                    ps.setString(3, status);
                                    ps.setLong(4, t);
                                    ps.setString(5, captcha);
                                    ps.setString(6, fromName);
                                    ps.setString(7, useName);
                                    try {
                                        ps.executeUpdate();
                                    } catch (SQLException sqle) {
                                        log4j.error(sqle.toString());
                                    }
                                }
                                rs.close();
                            } else if (to instanceof String[]) {
                                // With several targets each one gets its own copy of the rule, and
                                // the toAddr read from the file is not used.
                                String[] tos = (String[]) to;
                                for (int jj = 0; jj < tos.length; jj++) {
                                    ps2.setString(1, fromAddr);
                                    ps2.setString(2, tos[jj]);
                                    ResultSet rs = ps2.executeQuery();
                                    if (!rs.next()) {
                                        ps.setString(1, fromAddr);
                                        ps.setString(2, tos[jj]);
                                        ps.setString(3, status);
                                        ps.setLong(4, t);
                                        ps.setString(5, captcha);
                                        ps.setString(6, fromName);
                                        ps.setString(7, useName);
                                        try {
                                            ps.executeUpdate();
                                        } catch (SQLException sqle) {
                                            log4j.error(sqle.toString());
                                        }
                                    }
                                    rs.close();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // A bad sp4mwars line is only logged with its line number. Unlike ldif and
                        // csv, it is not added to the returned list.
                        log4j.error("line " + idx + " [" + line + "] : " + ex.toString());
                    }
                }
            }
            in.close();
            ps.close();
            ps2.close();

            // For delete the last element is the count of removed rules as a String, after any
            // rejected lines.
            if ("delete".equals(what)) {
                list.add("" + nb);
            }

            return list;
        } catch (Exception e) {
            log4j.error("", e);
            // Only the message is rethrown; the stack trace exists only in the log.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * remove leading and trailing single quote of a string
     */
    private String unquote(String s) {
        // Strips at most one quote at each end, each end on its own. "'John Sample'" becomes "John
        // Sample", "'abc" becomes "abc", and "'" becomes "".
        if (s.startsWith("'")) {
            s = s.substring(1);
        }
        if (s.endsWith("'")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Export rules in SpamWars format<br>
     * header file:<br>
     * <pre>
     *      #
     *      # Export SpamWars rules
     *      # 01/04/2008 14:56
     *      #
     *      # Format : fromAddress fromName toAddress status info useName ruleDate
     *      # Field separator : TAB
     *      # Line separator : CR + LF
     *      #
     *      'email' 'John Sample' 'jsample@mail.example' 'OK' '_BOOK_' '' 1166742648640
     * </pre>
     *
     * @return String : path of exported file
     */
    public String exportRules(String user) {
        renameThread();
        return exportRules(user, 0);
    }

    /**
     * Export rules in SpamWars format<br>
     * header file:<br>
     * <pre>
     *      #
     *      # Export SpamWars rules
     *      # 01/04/2008 14:56
     *      #
     *      # Format : fromAddress fromName toAddress status info useName ruleDate
     *      # Field separator : TAB
     *      # Line separator : CR + LF
     *      #
     *      'email' 'John Sample' 'jsample@mail.example' 'OK' '_BOOK_' '' 1166742648640
     * </pre>
     *
     * @param user if not null export only rules from user
     * @param what filter on status's rule, bit flags 1 (OK), 2 (KO), 8 (BL), 16 (MD); 0 for all
     * @return String : path of exported file
     */
    public String exportRules(String user, int what) {
        renameThread();
        AntiSpamUser as = null;
        if (user != null) {
            as = getUser(user);
        }

        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("tmp");
        File dir = new File(sb.toString());
        dir.mkdirs();
        sb.append(File.separatorChar).append("rules");
        // A file suffix is added only for a single flag. what=1 gives rules_OK_<millis>.txt, and
        // what=9 gives rules_<millis>.txt.
        if (what == 1) {
            sb.append("_OK");
        } else if (what == 2) {
            sb.append("_KO");
        } else if (what == 8) {
            sb.append("_BL");
        } else if (what == 16) {
            sb.append("_MD");
        }
        sb.append("_").append(System.currentTimeMillis());
        sb.append(".txt");
        String filename = sb.toString();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try {
            PrintWriter pw = new PrintWriter(new FileOutputStream(filename), true);
            // Line ends are written explicitly as CR+LF so the file is the same on every platform,
            // as the header states.
            pw.print("#\r\n");
            pw.print("# Export SpamWars rules");
            if (what != 0) {
                if ((what & 1) == 1) {
                    pw.print(" OK");
                }
                if ((what & 2) == 2) {
                    pw.print(" KO");
                }
                if ((what & 8) == 8) {
                    pw.print(" BL");
                }
                if ((what & 16) == 16) {
                    pw.print(" MD");
                }
            }
            if (user != null) {
                pw.print(" from user " + user);
            }
            pw.print("\r\n");
            pw.print("# " + sdf.format(new Date()) + "\r\n");
            pw.print("#\r\n");
            pw.print("# Format : fromAddress fromName toAddress status info useName ruleDate\r\n");
            pw.print("# Field separator : TAB\r\n");
            pw.print("# Line separator : CR + LF\r\n");
            pw.print("#\r\n");
            connect();
            sb = new StringBuilder("select FROM_ADDR,FROM_NAME,TO_ADDR,STATUS,CAPTCHA,USE_NAME,CDATE from AS_SENDER");
            // Rules with an empty STATUS are never exported.
            sb.append(" where STATUS <> ''");
            // Any value other than 1 selects KO rows, and bits 8 and 16 only narrow those by
            // CAPTCHA. Examples: 1 gives "and (STATUS='OK')", 8 gives "and (STATUS='KO' and
            // (CAPTCHA='_BL_'))", 25 gives "and (STATUS='OK' or (STATUS='KO' and (CAPTCHA='_BL_'
            // or CAPTCHA='_MD_')))".
            if (what != 0) {
                sb.append(" and (");
                if ((what & 1) == 1) {
                    sb.append("STATUS='OK'");
                    if (what != 1) {
                        // This "or (" is opened only when bit 1 is set and what is not 1, the same
                        // condition that closes it below, so the parentheses stay balanced.
                        sb.append(" or (");
                    }
                }
                if (what != 1) {
                    sb.append("STATUS='KO'");
                    if ((what & 8) == 8 || (what & 16) == 16) {
                        sb.append(" and (");
                        if ((what & 8) == 8) {
                            sb.append("CAPTCHA='_BL_'");
                            if ((what & 16) == 16) {
                                sb.append(" or CAPTCHA='_MD_'");
                            }
                        } else {
                            sb.append("CAPTCHA='_MD_'");
                        }
                        sb.append(")");
                    }
                    if ((what & 1) == 1) {
                        sb.append(")");
                    }
                }
                sb.append(")");
            }
            // One placeholder per mail account of the user plus the global '*' rules. With two
            // accounts this reads "and (TO_ADDR=? or TO_ADDR=? or TO_ADDR='*')". The binding loop
            // below must run over the same array so the counts match.
            if (user != null) {
                sb.append(" and (");
                for (int i = 0; i < as.getMailAccount().length; i++) {
                    sb.append("TO_ADDR=? or ");
                }
                sb.append("TO_ADDR='*')");
            }
            sb.append(" order by FROM_ADDR");
            log4j.debug("Export sql [" + sb.toString() + "]");
            PreparedStatement ps = conn.prepareStatement(sb.toString());
            if (user != null) {
                for (int i = 0; i < as.getMailAccount().length; i++) {
                    ps.setString(i + 1, as.getMailAccount()[i].getEmail());
                }
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Fields are written unquoted and tab-separated in the order fileOperation reads
                // them, and unquote accepts both forms. A NULL column is written as "null".
                pw.print(rs.getString(1) + "\t");
                pw.print(rs.getString(2) + "\t");
                pw.print(rs.getString(3) + "\t");
                pw.print(rs.getString(4) + "\t");
                pw.print(rs.getString(5) + "\t");
                pw.print(rs.getString(6) + "\t");
                pw.print(rs.getLong(7) + "\r\n");
            }
            rs.close();
            ps.close();
            pw.close();
        } catch (Exception e) {
            log4j.error("", e);
            throw new RuntimeException(e.getMessage());
        } finally {
            // Releases the connection even when writing fails. A partly written file is kept.
            close();
        }

        // The caller owns the file. synchronizeRules deletes it after uploading.
        return filename;
    }

    /**
     * export rules and upload them to the webserver
     *
     * @param user if not null upload rules only from user
     */
    public void synchronizeRules(String user) {
        renameThread();
        try {
            String from = null;
            connect();
            // The first returned account is used as the sender identity. Without ORDER BY, which
            // row comes first is not defined, and from stays null when there are no accounts.
            PreparedStatement ps = conn.prepareStatement("select EMAIL from MAIL_ACCOUNTS");
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                from = rs.getString(1);
            }
            rs.close();
            ps.close();

            // exportRules calls connect() and close() itself, so the query above must be finished
            // before this call.
            File file = new File(exportRules(user));
            SyncManager mgr = new SyncManager();
            mgr.uploadRules(from, file);
            // Reached only when the upload did not throw.
            file.delete();
        } catch (Exception e) {
            log4j.error("", e);
            throw new RuntimeException(e.getMessage());
        } finally {
            close();
        }
    }

    // Rejects anything with a space or a double quote, so display-name forms such as "John <a@b>"
    // fail. A bare comma list such as "a@b,c@d" passes.
    private boolean isValideAddr(String s) {
        if (s.indexOf(' ') != -1) {
            return false;
        }
        if (s.indexOf('"') != -1) {
            return false;
        }
        if (s.indexOf('@') == -1) {
            return false;
        }
        return true;
    }

    /*=========================     sender accept      =============================*/
    /**
     * @return List : NAME,DESCR,HEADER,VALUE,HOW,CDATE,STATUS
     */
    public List getSendersAccept() {
        renameThread();
        ArrayList ret = new ArrayList();
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement("select * from AS_SENDER_ACCEPT");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String[] tab = new String[7];
                // Relies on the table's column order: NAME, DESCR, HEADER, VALUE, then HOW, CDATE,
                // STATUS. A NULL HOW reads as "0".
                for (int i = 0; i < 4; i++) {
                    tab[i] = rs.getString(i + 1);
                }
                tab[4] = rs.getInt(5) + "";
                tab[5] = rs.getLong(6) + "";
                tab[6] = rs.getString(7);
                ret.add(tab);
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            log4j.error("", e);
            throw new RuntimeException(e.getMessage());
        } finally {
            close();
        }
        return ret;
    }

    public void setSenderAccept(String name, String descr, String header, String value, int how, String status) {
        renameThread();
        if (debug) {
            System.err.println("==> ADMIN setSenderAccept(" + name + "," + descr + "," + header + "," + value + "," + how + "," + status + ")");
        }
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement("select NAME from AS_SENDER_ACCEPT where NAME=?");
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            // Insert or update keyed on NAME. CDATE is reset to the current time on every change.
            if (rs.next()) {
                rs.close();
                ps.close();
                ps = conn.prepareStatement("update AS_SENDER_ACCEPT set DESCR=?,HEADER=?,VALUE=?,HOW=?,CDATE=?,STATUS=? where NAME=?");
                ps.setString(1, descr);
                ps.setString(2, header);
                ps.setString(3, value);
                ps.setInt(4, how);
                ps.setLong(5, System.currentTimeMillis());
                ps.setString(6, status);
                ps.setString(7, name);
                int ret = ps.executeUpdate();
                ps.close();
                // The audit line is written only when a row actually changed.
                if (ret > 0) {
                    swlog.info("change header rule name='" + name + "'");
                }
            } else {
                rs.close();
                ps.close();
                // The positional insert relies on the same column order as getSendersAccept.
                ps = conn.prepareStatement("insert into AS_SENDER_ACCEPT values(?,?,?,?,?,?,?)");
                ps.setString(1, name);
                ps.setString(2, descr);
                ps.setString(3, header);
                ps.setString(4, value);
                ps.setInt(5, how);
                ps.setLong(6, System.currentTimeMillis());
                ps.setString(7, status);
                int ret = ps.executeUpdate();
                ps.close();
                if (ret > 0) {
                    swlog.info("add new header rule name='" + name + "'");
                }
            }
        } catch (SQLException e) {
            log4j.error("", e);
            throw new RuntimeException(e.getMessage());
        } finally {
            close();
        }
    }

    public void removeSenderAccept(String name) {
        renameThread();
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement("delete from AS_SENDER_ACCEPT where NAME=?");
            ps.setString(1, name);
            int ret = ps.executeUpdate();
            ps.close();
            // An unknown name deletes nothing and logs nothing.
            if (ret > 0) {
                swlog.info("delete header rule name='" + name + "'");
            }
        } catch (SQLException e) {
            log4j.error("", e);
            throw new RuntimeException(e.getMessage());
        } finally {
            close();
        }
    }

    /*=========================     mail management            =============================*/
    /**
     * @param user
     * @return int : number of kept mails for user
     */
    public int getMailsCount(String user) {
        renameThread();
        System.currentTimeMillis();
        int ret = 0;
        try {
            connect();

            PreparedStatement ps = conn.prepareStatement("select count(*) from AS_MAIL where USER_NAME=?");
            ps.setString(1, user);
            ResultSet rs = ps.executeQuery();
            // A user with no kept mails gets 0.
            if (rs.next()) {
                ret = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (SQLException e) {
            log4j.error("", e);
            throw new RuntimeException(e.getMessage());
        } finally {
            close();
        }

        return ret;
    }

    /**
     * @see #getMails(String,String,String,int,String,String,int,int,String)
     */
    public Object[] getMails(String user, String pass, String date, int status, String order, String subject) {
        renameThread();
        return getMails(user, pass, date, status, null, order, -1, -1, subject);
    }

    /**
     * @see #getMails(String,String,String,int,String,String,int,int,String)
     */
    public Object[] getMails(String user, String pass, String date, int status, String from, String order, String subject) {
        renameThread();
        return getMails(user, pass, date, status, from, order, -1, -1, subject);
    }

    /**
     * @see #getMails(String,String,String,int,String,String,int,int,String)
     */
    public Object[] getMails(String user, String pass, String date, int status, String order, int page, int linePerPage, String subject) {
        renameThread();
        return getMails(user, pass, date, status, null, order, page, linePerPage, subject);
    }
}
