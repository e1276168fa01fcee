/*
 * Session bean behind the HTTP registration interface. ejbCreate resolves the jdbc/database
 * DataSource and builds a RegistrationMail helper with a short-lived connection to check tables
 * and read the domain and registration address. It also creates the quarantine and attachment
 * directories. Database methods follow connect, work, close: connect opens the shared conn lazily
 * in autocommit mode and hands it to the helper, and close releases it in a finally block.
 * register checks the captcha, marks matching pending AS_SENDER rules as OK, forwards the sender's
 * quarantined messages and deletes their AS_MAIL records.
 */
package zenvizo.spamwars.system.http;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import zenvizo.spamwars.AntispamUtil;
import zenvizo.spamwars.RegistrationMail;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ClassVersion(date="17/02/2009",reason="register changer captcha in lowercase")
public class HttpRegistrationEjb implements SessionBean {

private static Log swlog=LogFactory.getLog("smtp");

InitialContext context;
SessionContext sessionContext;
DataSource ds;
Connection conn;

private boolean useInternal;
String domain;
String registrationEmail;
boolean debug;
File quarantineDir;
File attachmentDir;

RegistrationMail util;

public void ejbCreate() throws CreateException {
  try {
    Thread.currentThread().setName("SWAdmin");
  } catch (Throwable ignore) {
  }
  try {
    context=new InitialContext();
    ds=(DataSource)context.lookup("java:comp/env/jdbc/database");
    Connection sqlConn=ds.getConnection();
    try {
      // The helper is built on a connection that is closed right after setup; connect later gives
      // it a fresh one through setConnection before any query.
      util=new RegistrationMail(sqlConn,true);
      util.checkTables();

      domain=Sp4mwarsManager.getInstance().getFirstDomain();
      registrationEmail=util.getRegistrationEmailAddress();
      // Commits the table setup before the finally block closes the connection, in case the pool
      // hands out connections without autocommit.
      if (!sqlConn.getAutoCommit()) sqlConn.commit();
    } finally {
      sqlConn.close();
    }

    StringBuilder sb=new StringBuilder(RegistrationMail.getMailDirectory());
    sb.append(File.separatorChar).append("quarantine");
    quarantineDir=new File(sb.toString());
    quarantineDir.mkdirs();
    // Requires the zenvizo.base system property. If it is unset, the StringBuilder constructor
    // throws NullPointerException.
    sb=new StringBuilder(System.getProperty("zenvizo.base"));
    sb.append(File.separatorChar).append("var");
    sb.append(File.separatorChar).append("attachments");
    attachmentDir=new File(sb.toString());
    attachmentDir.mkdirs();

  } catch (SQLException e) {
    throw new CreateException(e.getMessage());
  } catch (NamingException e) {
    throw new CreateException(e.getMessage());
  }
}

public void ejbActivate() {
}

/**
 * Passivation closes the connection; the next call reopens it through connect.
 */
public void ejbPassivate() {
  ejbRemove();
}

public void ejbRemove() {
  try { if (conn!=null) conn.close(); } catch (Exception e) {}
  conn=null;
}

public void setSessionContext(SessionContext sc) {
  sessionContext=sc;
}

private void connect() throws SQLException {
  if (conn==null) {
    conn=ds.getConnection();
    try {
      conn.setAutoCommit(true);
    } catch (Exception e) {}
    util.setConnection(conn);
  }
}

private void close() {
  // With useInternal set, the connection stays open for later calls.
  if (useInternal) return;
  try {
    if (!conn.getAutoCommit()) conn.commit();
    conn.close();
    conn=null;
  } catch (Exception ignore) {
  }
}

public String getOidFrom(String oid) throws IllegalArgumentException {
  return util.getOidFrom(oid);
}

public String getOidTo(String oid) throws IllegalArgumentException {
  return util.getOidTo(oid);
}

public String drawCaptcha(File file) throws IOException {
  return util.drawCaptcha(file);
}

public String getNameFromOid(String oid) throws IllegalArgumentException {
  String ret="";
  // Looked up outside the try, so a failure here reaches the caller unwrapped and before any
  // connection is opened.
  String to=util.getOidTo(oid);
  try {
    connect();
    StringBuilder sb=new StringBuilder("select MAIL_USERS.NAME from AS_USERS,MAIL_USERS ");
    sb.append("where AS_USERS.USER_NAME=MAIL_USERS.USER_NAME and AS_USERS.REMAIL=?");
    PreparedStatement ps=conn.prepareStatement(sb.toString());
    ps.setString(1,to);
    ResultSet rs=ps.executeQuery();
    // Only the first matching user is read; with no match the empty string set above is returned.
    if (rs.next()) {
      ret=rs.getString(1);
    }
    rs.close();
    ps.close();
  } catch (Exception e) {
    e.printStackTrace();
    throw new IllegalArgumentException(e);
  } finally {
    close();
  }
  return ret;
}

public String register(String captchaInput,String refCode,String oid) throws IllegalArgumentException {
  try {
    // The input is lowercased and compared case-sensitively with the decrypted reference, so a
    // match needs a lowercase reference; input "AbC" matches only a reference that decrypts to
    // "abc".
    captchaInput=captchaInput.toLowerCase();
    String from=util.getOidFrom(oid);
    String to=util.getOidTo(oid);
    String code=util.getOidCode(oid);
    refCode=Cipher.decrypt("SWR",refCode);
    swlog.info("register: from="+from+" to="+to+" code="+code+" ref="+refCode+" captcha0="+captchaInput);
    if (!captchaInput.equals(refCode)) return null;
    connect();

    // check if from addr is already in white list
    PreparedStatement ps=conn.prepareStatement("select CAPTCHA from AS_SENDER where FROM_ADDR=? and STATUS<>'OK'");
    ps.setString(1,from);
    ResultSet rs=ps.executeQuery();
    boolean found=false;
    while(rs.next()) {
      String captcha=rs.getString(1);
      // Rows whose CAPTCHA starts with an underscore, such as the _BL_ and _MD_ markers excluded
      // by the update below, are not counted as pending.
      if (captcha.startsWith("_")) continue;
      found=true;
    }
    rs.close();
    ps.close();
    // With no pending rule the plain string OK is returned, without the form-feed part built at
    // the end.
    if (!found) return "OK";

    boolean oneInBlack=false;
    ps=conn.prepareStatement("select TO_ADDR,STATUS,CAPTCHA from AS_SENDER where FROM_ADDR=?");
    ps.setString(1,from);
    rs=ps.executeQuery();
    int sqlret;
    while(rs.next()) {
      String toAddr=rs.getString(1);
      String status=rs.getString(2);
      String captcha=rs.getString(3);
      if (captcha.startsWith("_")) continue;
      // Only rules stored with this oid's code are switched to OK, and the update skips rows
      // already OK or marked _BL_ or _MD_.
      if (captcha.equals(code)) {
        // list of receiver
        PreparedStatement ps1=conn.prepareStatement("update AS_SENDER set STATUS='OK',CDATE=? where"
          +" FROM_ADDR=? and TO_ADDR=? and STATUS<>'OK' and CAPTCHA<>'_BL_' and CAPTCHA<>'_MD_'");
        ps1.setLong(1,System.currentTimeMillis());
        ps1.setString(2,from);
        ps1.setString(3,toAddr);
        sqlret=ps1.executeUpdate();
        ps1.close();
        if (sqlret>0) {
          swlog.info("change rule in white-list from="+from+" to="+toAddr);
        }
      }
      // Any counted rule for this sender with status KO, whether or not its code matched, makes
      // the result start with KO.
      if ("KO".equals(status)) oneInBlack=true;
    }
    rs.close(); ps.close();

    PreparedStatement ps2=conn.prepareStatement("delete from AS_MAIL where NAME=? and USER_NAME=?");
    PreparedStatement ps0=conn.prepareStatement("select FORWARD,DELIVER_LOCAL,AUTO_REPLY,"
      +"NAME from MAIL_USERS where USER_NAME=?");
    ps=conn.prepareStatement("select USER_NAME,NAME from AS_MAIL where FROM_ADDR=?");
    ps.setString(1,from);
    rs=ps.executeQuery();
    HashMap<String,String> map=new HashMap<String,String>();
    while (rs.next()) {
      String mailUser=rs.getString(1);
      String mailName=rs.getString(2);
      ps0.setString(1,mailUser);
      ResultSet rs0=ps0.executeQuery();
      // A mail user without a MAIL_USERS row is skipped entirely, including the AS_MAIL delete
      // below.
      if (!rs0.next()) continue;
      String remoteAddress=rs0.getString(1);
      if (remoteAddress!=null && remoteAddress.length()==0) remoteAddress=null;
      boolean deliverLocal="1".equals(rs0.getString(2));
      // An empty or null forward address forces local delivery; FORWARD "" with DELIVER_LOCAL "0"
      // still delivers to user@domain.
      if (remoteAddress==null) deliverLocal=true;
      String autoReply=rs0.getString(3);
      String name=rs0.getString(4);
      map.put(name,name);
      if (debug) System.err.println("--> Extract mail from DB for addr "+from+" to user "+mailUser);
      String mailTo=mailUser+"@"+domain;
      File dir=new File(quarantineDir,mailUser);
      dir.mkdirs();
      File rfc822db=new File(dir,mailName);
      // A missing quarantine file is not forwarded, but its AS_MAIL record is still deleted.
      if (rfc822db.exists()) {
        AntispamUtil util=new AntispamUtil();
        util.forwardMail(rfc822db,from,deliverLocal ? mailTo : null,remoteAddress);
        rfc822db.delete();
        Sp4mwarsManager.getInstance().addOkMail(mailUser);
      }
      ps2.setString(1,mailName);
      ps2.setString(2,mailUser);
      ps2.executeUpdate();
    }
    rs.close();
    ps.close();
    ps0.close();
    ps2.close();

    swlog.info("from="+from+" to="+to+" sender-registered - received captcha OK");
    String userName=null;
    // The map collects distinct display names; a name is returned only when exactly one was seen,
    // so mail for two users named A and B yields an empty name.
    if (map.size()==1) userName=map.values().iterator().next();
    if (userName==null) userName="";
    // The reply joins the status and user name with a form feed: "OK", a form feed, then the
    // single name, or "KO", a form feed, then nothing.
    return (oneInBlack ? "KO" : "OK") + "\f" + userName;
  } catch (Exception e) {
    swlog.error("http register error",e);
    throw new IllegalArgumentException(e);
  } finally {
    close();
  }
}

}
