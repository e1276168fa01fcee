package zenvizo.spamwars.system.admin;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import javax.ejb.SessionBean;
import zenvizo.jms.MailMessage;
import zenvizo.spamwars.DefaultMessages;
import zenvizo.spamwars.MailUtil;
import zenvizo.spamwars.RegistrationMail;
import zenvizo.spamwars.Smtp;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.TextCreator;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Admin session bean. Each public method calls renameThread and connect, then releases the
 * connection through close() in finally. The conn field therefore only serves the call in
 * progress.
 */
@ClassVersion(date = { "29/04/2008", "09/05/2008", "15/05/2008", "21/05/2008", "28/05/2008", "05/06/2008",
        "13/08/2008", "19/08/2008", "08/09/2008", "17/09/2008", "30/09/2008", "04/10/2008", "24/10/2008",
        "16/12/2008", "13/01/2009", "19/01/2009", "23/01/2009", "29/01/2009", "06/02/2009", "16/02/2009",
        "17/03/2009", "31/03/2009", "08/04/2009", "09/04/2009", "28/05/2009", "17/06/2009", "22/06/2009",
        "29/06/2009" }, reason = { "POPManagement", "update management", "database management + add grey list in export",
                "sync files gzipped", "usePersonalGreetingMessage + serverConfig uses Introspector.getBeanInfo",
                "add language management", "add removeSenders + removeAllMails + checkSmtpServer",
                "white-list * rules sends pending mails + tryMessage uses proxy if needed",
                "limit personal edition to 2 mail account", "send-express + userMailRate",
                "check-admin-preferences + check-unicode-names + setSender (retry mode)",
                "remove from AS_MAIL_REF + AS_POP_UIDL when removing mail account",
                "fix bugs in multi-domain configuration", "synchronize-db",
                "fix bug when modifying user name : add changeAsUser() when setUser() + change userdir (remove @domain)",
                "add read-mailbox-from: in registerPopManagement", "bug fixed in getMail (from daily report)",
                "getSender() adds from: name in hexa", "getMails() search status in * rules",
                "getMails() search status in as_sender_accept rules", "fix bug removing user (delete MAIL_ACCOUNTS) + checkRules",
                "mail accounts checks license + add some checks on alias/user creation",
                "'smtp-send-usage' and 'smtp-proxy-send-usage' info added", "fix bug ps+rs not closed",
                "fix bug in checkRules() + getMails() handles plugin-rules", "debug option added in tryMessage",
                "fix bug in getMail : status is search in user's rule before '*' by 2 sql request",
                "fix bug in checkRules (set licensedUser to true for perso/pro version)" })
public class SpamadminEjb implements SessionBean {
    private static Log log4j = LogFactory.getLog("Sp4mWars");
    Connection conn;
    String domain;
    boolean debug;
    File attachmentDir;
    RegistrationMail util;

    // Types 1, 2 and 3 without a user return the built-in text in tab[1], with tab[0] left null.
    // Editions other than enterprise get that text through cleanupMessage. With a user, the stored
    // row comes back as {NAME, DATA}, or null if there is none.
    public String[] getRegistrationMessage(String user, int type, String lang) {
        renameThread();
        // A null lang is matched as "" in the MSG_LANG lookup below.
        if (lang == null)
            lang = "";
        if (type == 1 && user == null) {
            String tab[] = new String[2];
            tab[1] = DefaultMessages.getDefaultRegistration(lang);
            if (!Sp4mwarsManager.getInstance().isEntrepriseEdition())
                tab[1] = cleanupMessage(tab[1]);
            return tab;
        }
        if (type == 2 && user == null) {
            String tab[] = new String[2];
            tab[1] = DefaultMessages.getDefaultRegistrationRetry(lang);
            if (!Sp4mwarsManager.getInstance().isEntrepriseEdition())
                tab[1] = cleanupMessage(tab[1]);
            return tab;
        }
        if (type == 3 && user == null) {
            String tab[] = new String[2];
            tab[1] = DefaultMessages.getDefaultRegistrationGreetings(lang);
            if (!Sp4mwarsManager.getInstance().isEntrepriseEdition())
                tab[1] = cleanupMessage(tab[1]);
            return tab;
        }
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement(
                    "select NAME,DATA from AS_REGISTRATION_MSG where USER_NAME=? and TYPE=? and MSG_LANG=?");
            ps.setString(1, user);
            // TYPE is compared as a string, so type 2 becomes "2". The image methods use TYPE "4".
            ps.setString(2, "" + type);
            ps.setString(3, lang);
            ResultSet rs = ps.executeQuery();
            String[] tab = null;
            if (rs.next()) {
                tab = new String[2];
                tab[0] = rs.getString(1);
                byte buff[] = rs.getBytes(2);
                if (buff != null)
                    tab[1] = new String(buff);
            }
            rs.close();
            ps.close();
            return tab;
        } catch (Exception e) {
            log4j.error("", e);
            throw new RuntimeException(e);
        } finally {
            close();
        }
    }

    // Stores an image as a TYPE "4" row. DATA is updated if the user already has an image with
    // this name, otherwise a row is inserted. As long as images go through this method, a name
    // occurs at most once per user.
    public void setRegistrationImage(String user, File file, String name) {
        renameThread();
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement(
                    "select NAME from AS_REGISTRATION_MSG where USER_NAME=? and TYPE=? and NAME=?");
            ps.setString(1, user);
            ps.setString(2, "4");
            ps.setString(3, name);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                rs.close();
                ps.close();
                ps = conn
                        .prepareStatement("update AS_REGISTRATION_MSG set DATA=? where USER_NAME=? and TYPE=? and NAME=?");
                byte[] buff = FileContent.getContent(file);
                ps.setBytes(1, buff);
                ps.setString(2, user);
                ps.setString(3, "4");
                ps.setString(4, name);
                ps.executeUpdate();
                ps.close();
            } else {
                rs.close();
                ps.close();
                ps = conn
                        .prepareStatement("insert into AS_REGISTRATION_MSG values(?,?,?,?,?)");
                ps.setString(1, user);
                ps.setString(2, "4");
                ps.setString(3, name);
                ps.setString(4, "");
                byte[] buff = FileContent.getContent(file);
                ps.setBytes(5, buff);
                ps.executeUpdate();
                ps.close();
            }
        } catch (Exception e) {
            log4j.error("", e);
            throw new RuntimeException(e);
        } finally {
            close();
        }
    }

    // Returns null rather than an empty array when the user has no images.
    public String[] listRegistrationImage(String user) {
        renameThread();
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement(
                    "select NAME from AS_REGISTRATION_MSG where USER_NAME=? and TYPE=?");
            ps.setString(1, user);
            ps.setString(2, "4");
            ResultSet rs = ps.executeQuery();
            ArrayList<String> l = new ArrayList<String>();
            while (rs.next()) {
                l.add(rs.getString(1));
            }
            rs.close();
            ps.close();
            if (l.size() == 0)
                return null;
            return (String[]) l.toArray(new String[l.size()]);
        } catch (Exception e) {
            log4j.error("", e);
            throw new RuntimeException(e);
        } finally {
            close();
        }
    }

    // Copies the stored image into a new temp file in attachmentDir, using the ".jpg" suffix
    // whatever the bytes are. The file is removed at JVM exit at the latest, so the caller may
    // delete it sooner. Returns null if there is no such image.
    public File getRegistrationImage(String user, String name) {
        renameThread();
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement(
                    "select DATA from AS_REGISTRATION_MSG where USER_NAME=? and TYPE=? and NAME=?");
            ps.setString(1, user);
            ps.setString(2, "4");
            ps.setString(3, name);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                byte[] buff = rs.getBytes(1);
                File tmp = File.createTempFile("tmp_", ".jpg", attachmentDir);
                tmp.deleteOnExit();
                FileOutputStream fos = new FileOutputStream(tmp);
                fos.write(buff);
                fos.flush();
                fos.close();
                rs.close();
                ps.close();
                return tmp;
            }
            rs.close();
            ps.close();
            return null;
        } catch (Exception e) {
            log4j.error("", e);
            throw new RuntimeException(e);
        } finally {
            close();
        }
    }

    // Deletes every row of the user, including the TYPE "4" images.
    public void removeRegistrationMessage(String user) {
        renameThread();
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement(
                    "delete from AS_REGISTRATION_MSG where USER_NAME=?");
            ps.setString(1, user);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            log4j.error("", e);
            throw new RuntimeException(e);
        } finally {
            close();
        }
    }

    public void removeRegistrationImage(String user, String name) {
        renameThread();
        try {
            connect();
            PreparedStatement ps = conn.prepareStatement(
                    "delete from AS_REGISTRATION_MSG where USER_NAME=? and TYPE=? and NAME=?");
            ps.setString(1, user);
            ps.setString(2, "4");
            ps.setString(3, name);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            log4j.error("", e);
            throw new RuntimeException(e);
        } finally {
            close();
        }
    }

    // Builds a test message of kind what (1 registration, 2 retry, 3 greeting, 10 vacation) and
    // sends it. Any other value builds nothing and returns null.
    public String[] tryMessage(String user, String from, String to, int what,
            String option, String lang, int type, boolean debug) {
        String ret[] = null;
        renameThread();
        log4j.debug("tryMessage(" + user + "," + from + "," + to + "," + what + "," + option + "," + lang + "," + type + "," + debug + ")");
        try {
            connect();
            long time = System.currentTimeMillis();
            TextCreator textCreator = new TextCreator();
            // The captcha text is lower-cased before it is put into the message.
            String captcha = textCreator.getText().toLowerCase();
            MailMessage mm = null;
            String userName = "Test user";
            String dest = "someone@somewhere.com";
            // A non-empty from becomes the destination of the generated message. The user's REMAIL
            // is read only when from is empty.
            if (from != null && from.length() > 0)
                dest = from;
            int sendCaptcha = 1;
            if (what == 1) {
                // For "*" the lookups are skipped, so the defaults "Test user", sendCaptcha 1 and
                // the placeholder destination stay.
                if (!"*".equals(user)) {
                    PreparedStatement ps = conn.prepareStatement(
                            "select NAME,SEND_CAPTCHA from MAIL_USERS where USER_NAME=?");
                    ps.setString(1, user);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        userName = rs.getString(1);
                        sendCaptcha = rs.getInt(2);
                        // A stored SEND_CAPTCHA of 0 is raised to 1, so the test never runs with
                        // mode 0. When no row is found, the value also stays 1.
                        if (sendCaptcha == 0)
                            sendCaptcha = 1;
                    }
                    rs.close();
                    ps.close();
                    if (from == null || from.length() == 0) {
                        ps = conn.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
                        ps.setString(1, user);
                        rs = ps.executeQuery();
                        if (rs.next()) {
                            dest = rs.getString(1);
                        }
                        rs.close();
                        ps.close();
                    }
                }
                MailMessage mail = new MailMessage();
                mail.setDate(new Date());
                StringBuilder sb = new StringBuilder("test message (");
                if (lang != null && lang.length() > 0)
                    sb.append(lang).append("-");
                // Subject example: lang "fr" and type 2 give "test message (fr-perso)". A type
                // outside 0..3 gives "test message (fr-)", and with no lang it is "test message
                // (perso)".
                if (type == 2)
                    sb.append("perso");
                else if (type == 1)
                    sb.append("system");
                else if (type == 3)
                    sb.append("admin");
                else if (type == 0)
                    sb.append("current");
                sb.append(")");
                mail.setSubject(sb.toString());
                String toMsg = to;
                if (to != null && to.length() > 0) {
                    mail.setFromAddress(to);
                } else {
                    mail.setFromAddress("unknown@somedomain.com");
                    toMsg = "unknown@somedomain.com";
                }
                mail.setToAddress(dest);
                mm = util.getRegistrationMessage(
                        user, userName, toMsg, dest, mail, time, captcha,
                        sendCaptcha, lang, type, false);
            } else if (what == 2) { // RETRY
                if (!"*".equals(user)) {
                    PreparedStatement ps = conn.prepareStatement(
                            "select NAME,SEND_CAPTCHA from MAIL_USERS where USER_NAME=?");
                    ps.setString(1, user);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        userName = rs.getString(1);
                        sendCaptcha = rs.getInt(2);
                        if (sendCaptcha == 0)
                            sendCaptcha = 1;
                    }
                    rs.close();
                    ps.close();
                    if (from == null || from.length() == 0) {
                        ps = conn.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
                        ps.setString(1, user);
                        rs = ps.executeQuery();
                        if (rs.next()) {
                            dest = rs.getString(1);
                        }
                        rs.close();
                        ps.close();
                    }
                }
                // The content id has the form "part1.<millis>@<domain>" and changes with the
                // current time.
                String cid = "part1." + System.currentTimeMillis() + "@" + domain;
                String toMsg = to;
                if (to == null || to.length() == 0)
                    toMsg = "unknown@somedomain.com";
                mm = util.getRetryMessage(
                        user, userName, toMsg, dest, time, captcha, sendCaptcha, cid);
            } else if (what == 3) { // GREETING
                if (!"*".equals(user)) {
                    PreparedStatement ps = conn.prepareStatement(
                            "select NAME,SEND_CAPTCHA from MAIL_USERS where USER_NAME=?");
                    ps.setString(1, user);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        userName = rs.getString(1);
                        sendCaptcha = rs.getInt(2);
                        if (sendCaptcha == 0)
                            sendCaptcha = 1;
                    }
                    rs.close();
                    ps.close();
                    if (from == null || from.length() == 0) {
                        ps = conn.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
                        ps.setString(1, user);
                        rs = ps.executeQuery();
                        if (rs.next()) {
                            dest = rs.getString(1);
                        }
                        rs.close();
                        ps.close();
                    }
                }
                String toMsg = to;
                if (to == null || to.length() == 0)
                    toMsg = "unknown@somedomain.com";
                mm = util.getGreetingMessage(
                        user, userName, toMsg, dest, time, sendCaptcha, option, lang);
            } else if (what == 10) { // VACATION
                long end = 0L;
                if (!"*".equals(user)) {
                    PreparedStatement ps = conn.prepareStatement(
                            "select NAME from MAIL_USERS where USER_NAME=?");
                    ps.setString(1, user);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        userName = rs.getString(1);
                    }
                    rs.close();
                    ps.close();
                    ps = conn.prepareStatement(
                            "select END_DATE from AS_VACATION_MSG where USER_NAME=?");
                    ps.setString(1, user);
                    rs = ps.executeQuery();
                    if (rs.next()) {
                        end = rs.getLong(1);
                    }
                    rs.close();
                    ps.close();
                    if (from == null || from.length() == 0) {
                        ps = conn.prepareStatement(
                                "select REMAIL,SEND_CAPTCHA from AS_USERS where USER_NAME=?");
                        ps.setString(1, user);
                        rs = ps.executeQuery();
                        if (rs.next()) {
                            dest = rs.getString(1);
                            sendCaptcha = rs.getInt(2);
                            if (sendCaptcha == 0)
                                sendCaptcha = 1;
                        }
                        rs.close();
                        ps.close();
                    }
                }
                if (end == 0L) {
                    // 604800000 ms is 7 × 24 × 3600 × 1000, one week from now. It applies when the
                    // user has no AS_VACATION_MSG row or its END_DATE is 0.
                    end = System.currentTimeMillis() + 604800000L;
                }
                MailMessage mail = new MailMessage();
                mail.setDate(new Date());
                mail.setSubject("test message");
                String toMsg = to;
                if (to != null && to.length() > 0) {
                    mail.setFromAddress(to);
                } else {
                    mail.setFromAddress("unknown@somedomain.com");
                    toMsg = "unknown@somedomain.com";
                }
                mail.setToAddress(dest);
                mm = util.getVacationMail(user, userName, toMsg, dest,
                        false, null, end, mail, time);
            }
            if (mm != null) {
                File attachmentDir = this.attachmentDir;
                // The message goes to a temp file in attachmentDir so that forwardMail or
                // checkSmtp can read it. The finally below removes the file.
                File rfc822file = File.createTempFile("test_mail", ".tmp", this.attachmentDir);
                mm.writeTo(rfc822file);
                try {
                    // A non-empty to sends the test out to that address. An empty to delivers it
                    // as mail for this user would be delivered, following the user's FORWARD and
                    // DELIVER_LOCAL settings.
                    if (to != null && to.length() != 0) {
                        // This debug is the parameter, which hides the field of the same name.
                        // Without it the mail only goes to forwardMail and ret stays null.
                        if (!debug) {
                            util.forwardMail(rfc822file, mm.getFromAddress(), null,
                                    to);
                        } else {
                            // Only this path fills ret. [0] is "OK" or the message of the
                            // IllegalArgumentException, [1] is the trace collected by MailUtil,
                            // and [2] is left null.
                            ret = new String[3];
                            MailUtil mu = new MailUtil();
                            mu.setDebug(true);
                            String helo = Sp4mwarsManager.getInstance().getDomain();
                            if (ConfigurationManager.getInstance().getSmtpServerIdentity() != null
                                    && ConfigurationManager.getInstance().getSmtpServerIdentity().length() > 0)
                                helo = ConfigurationManager.getInstance().getSmtpServerIdentity();
                            try {
                                String smtpHost = "";
                                int smtpPort = 25;
                                String smtpUser = null;
                                String smtpPass = null;
                                int smtpSecurity = 0;
                                boolean useMxDns = ConfigurationManager.getInstance().isDefaultSmtpServerEnabled();
                                // With default servers enabled, a professional edition may get an
                                // alternate Smtp. Otherwise the first default server is used with
                                // the global credentials. With default servers disabled, only an
                                // enabled gateway sets a host; if none is enabled, smtpHost stays
                                // "".
                                if (useMxDns) {
                                    Smtp smtp = null;
                                    if (Sp4mwarsManager.getInstance().isProfessionalEdition()) {
                                        smtp = ConfigurationManager.getInstance().getAlternateSmtp(null);
                                    }
                                    if (smtp != null) {
                                        log4j.debug("smtp 1=" + smtp);
                                        smtpHost = smtp.getHost();
                                        smtpPort = smtp.getPort();
                                        smtpUser = smtp.getUser();
                                        smtpPass = smtp.getPassword();
                                        smtpSecurity = smtp.getSecurity();
                                    } else {
                                        smtpHost = ConfigurationManager
                                                .getInstance()
                                                .getDefaultSmtpServers()[0];
                                        // A "host:port" entry is split, so "mail.example:587"
                                        // gives host "mail.example" and port 587. Without a colon
                                        // the port stays 25. A non-numeric port throws
                                        // NumberFormatException, which is an
                                        // IllegalArgumentException and so ends up in ret[0].
                                        if (smtpHost.indexOf(':') != -1) {
                                            smtpPort = Integer.parseInt(smtpHost.substring(smtpHost
                                                    .indexOf(':') + 1));
                                            smtpHost = smtpHost.substring(0, smtpHost.indexOf(':'));
                                        }
                                        smtpUser = ConfigurationManager.getInstance()
                                                .getSmtpUser();
                                        smtpPass = ConfigurationManager.getInstance()
                                                .getSmtpPassword();
                                        smtpSecurity = ConfigurationManager.getInstance()
                                                .getSmtpSecurity();
                                    }
                                } else {
                                    if (Sp4mwarsManager.getInstance().isSmtpGatewayEnabled()) {
                                        smtpHost = Sp4mwarsManager.getInstance().getSmtpGatewayHost();
                                        smtpPort = Sp4mwarsManager.getInstance().getSmtpGatewayPort();
                                        smtpUser = Sp4mwarsManager.getInstance().getSmtpGatewayUser();
                                        smtpPass = Sp4mwarsManager.getInstance()
                                                .getSmtpGatewayPassword();
                                    }
                                }
                                // The password is logged only as "****" or null.
                                log4j.debug("smtpHost=" + smtpHost + " smtpUser=" + smtpUser
                                        + " smtpPass=" + (smtpPass != null ? "****" : null) + " smtpPort=" + smtpPort
                                        + " smtpSecurity=" + smtpSecurity + " from="
                                        + mm.getFromAddress() + " to=" + to + " helo="
                                        + helo);
                                mu.checkSmtp(
                                        smtpHost, smtpUser, smtpPass, smtpPort, 20000,
                                        smtpSecurity, mm.getFromAddress(), to, helo,
                                        true, rfc822file);
                                ret[0] = "OK";
                            } catch (IllegalArgumentException e) {
                                ret[0] = e.getMessage();
                            }
                            ret[1] = mu.getTrace();
                        }
                    } else {
                        PreparedStatement ps = conn.prepareStatement(
                                "select FORWARD,DELIVER_LOCAL from MAIL_USERS where USER_NAME=?");
                        ps.setString(1, user);
                        ResultSet rs = ps.executeQuery();
                        rs.next();
                        String remoteAddress = rs.getString(1);
                        // An empty FORWARD counts as no forward at all.
                        if (remoteAddress != null && remoteAddress.length() == 0)
                            remoteAddress = null;
                        boolean deliverLocal = "1".equals(rs.getString(2));
                        // With no forward address the mail goes to the local mailbox, so
                        // forwardMail always gets at least one recipient.
                        if (remoteAddress == null)
                            deliverLocal = true;
                        String mailTo = user + "@" + domain;
                        rs.close();
                        ps.close();
                        util.forwardMail(rfc822file, mm.getFromAddress(), deliverLocal ? mailTo : null, remoteAddress);
                    }
                } catch (Throwable e) {
                    log4j.error("", e);
                    throw new IllegalArgumentException(e.toString());
                } finally {
                    rfc822file.delete();
                }
            }
        } catch (IllegalArgumentException e) {
            log4j.error("", e);
            throw e;
        } catch (Exception e) {
            log4j.error("", e);
        } finally {
            close();
        }
        return ret;
    }

    // Turns a bit mask into a WHERE clause whose alternatives are joined by OR. A status of 0
    // gives "", so callers can append the result unconditionally, and the leading space lets it
    // follow a table name directly. Only bits 1, 2, 4, 8, 16, 128 and 256 add a condition.
    // Example: 3 (1|2) gives " where ( (STATUS='KO' and CAPTCHA<>'_BL_' and CAPTCHA<>'_MD_') or
    // STATUS='OK')".
    private String getStatusRequest(int status) {
        if (status == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        if (status == 0)
            return sb.toString();
        sb.append(" where ( ");
        // cond records whether an alternative has already been written, so " or " only goes
        // between conditions. The order of the blocks below fixes the order in the text, not the
        // meaning of the clause.
        boolean cond = false;
        if ((status & 2) == 2) {
            sb.append("(STATUS='KO' and CAPTCHA<>'_BL_' and CAPTCHA<>'_MD_')");
            cond = true;
        }
        if ((status & 16) == 16) {
            if (cond)
                sb.append(" or ");
            sb.append("(STATUS='KO' and CAPTCHA='_MD_') ");
            cond = true;
        }
        if ((status & 8) == 8) {
            if (cond)
                sb.append(" or ");
            sb.append("(STATUS='KO' and CAPTCHA='_BL_')");
            cond = true;
        }
        if ((status & 1) == 1) {
            if (cond)
                sb.append(" or ");
            sb.append("STATUS='OK'");
            cond = true;
        }
        if ((status & 128) == 128) {
            if (cond)
                sb.append(" or ");
            sb.append("(STATUS='OK' and CAPTCHA not like '_%')");
            cond = true;
        }
        if ((status & 256) == 256) {
            if (cond)
                sb.append(" or ");
            sb.append("(STATUS='OK' and CAPTCHA='_SMTP_')");
            cond = true;
        }
        if ((status & 4) == 4) {
            if (cond)
                sb.append(" or ");
            sb.append("(STATUS<>'OK' and STATUS<>'KO')");
            cond = true;
        }
        sb.append(")");
        return sb.toString();
    }

    public int getAllSendersCount() {
        renameThread();
        long t0 = System.currentTimeMillis();
        int res = 0;
        try {
            connect();
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("select count(*) from AS_SENDER");
            if (rs.next()) {
                res = rs.getInt(1);
            }
            rs.close();
            stmt.close();
            // The timing is printed to standard error only when the debug field is set.
            if (debug) {
                System.err.println("==> ADMIN getAllSendersCount in " + (System.currentTimeMillis() - t0));
            }
            return res;
        } catch (Exception e) {
            log4j.error("", e);
            throw new RuntimeException(e);
        } finally {
            close();
        }
    }
}
