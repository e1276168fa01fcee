package zenvizo.spamwars.system.admin;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import javax.ejb.SessionBean;
import javax.naming.AuthenticationException;
import zenvizo.convert.XMLJava;
import zenvizo.jms.MailMessage;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;
import zenvizo.spamwars.AntiSpamUser;
import zenvizo.spamwars.MailUser;
import zenvizo.spamwars.MailUtil;
import zenvizo.spamwars.RegistrationMail;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.ui.util.ListClassUtility;
import zenvizo.util.ClassVersion;
import zenvizo.util.ClassVersionBean;
import zenvizo.util.MailAccount;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Bean is the administration layer ...
 *
 */

@ClassVersion(date={"29/04/2008","09/05/2008","15/05/2008","21/05/2008","28/05/2008",
		    "05/06/2008","13/08/2008","19/08/2008","08/09/2008",
		    "17/09/2008","30/09/2008","04/10/2008","24/10/2008",
		    "16/12/2008","13/01/2009","19/01/2009","23/01/2009",
		    "29/01/2009","06/02/2009","16/02/2009","17/03/2009",
		    "31/03/2009","08/04/2009","09/04/2009","28/05/2009",
		    "17/06/2009","22/06/2009","29/06/2009"},
	      reason={"POPManagement","update management",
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
		      "fix bug in checkRules (set licensedUser to true for perso/pro version)"
	})
public  class SpamadminEjb implements SessionBean {
	private static Log log4j=LogFactory.getLog("Sp4mWars");
	private static Log swlog=LogFactory.getLog("smtp");
	
	Connection conn;

	private boolean useInternal;


	String domain;

	String registrationEmail;


	/**
	 * activate debug messages
	 */
	boolean debug;

	File attachmentDir;

	RegistrationMail util;

	private void findClasses(Map map,String parentPkg,ListClassUtility lcu,
							 ArrayList<String> result) {
		// A null or empty map is loaded from lcu for parentPkg. This also applies to an empty
		// nested map, which is refetched under its full package name.
		if (map==null || map.size()==0)
			map=lcu.getClassMap(parentPkg);
		Iterator iter=map.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry entry=(Map.Entry)iter.next();
			Object key=entry.getKey();
			Object val=entry.getValue();
			if (val instanceof Map) {
				String k=(String)key;
				// parentPkg gains its trailing dot once and keeps it for the remaining siblings.
				// For example, "zenvizo" with key "util" gives "zenvizo.util". A null parentPkg
				// leaves the key as it is.
				if (parentPkg!=null) { 
					if (!parentPkg.equals("") && !parentPkg.endsWith(".")) 
						parentPkg+=".";
					k=parentPkg+k; 
				}
				findClasses((Map)val,k,lcu,result);
				continue;
			}
			// A non-map value is a Class, and its fully qualified name is collected.
			result.add(((Class)val).getName());
		}
	}

	private void getVersion(String clazz,StringBuilder sb) {
		try {
			ClassVersionBean cvb=ClassVersionBean.createClassVersionBean(clazz);
			String mod=clazz;
			// Each entry is written as version=short class name, so "zenvizo.util.Foo" becomes
			// "...=Foo". On failure the error is logged and nothing is appended.
			int dot=mod.lastIndexOf('.');
			if (dot!=-1) mod=mod.substring(dot+1);
			sb.append(cvb.getVersion()).append("=").append(mod);
			sb.append("\n");
		} catch(Exception e) { log4j.error("",e); }
	}



	/**
	 * 
	 * @ejb.interface-method
	 */
	public int[] getUserInfo(String user) {
		renameThread();
		// An empty name or "*" means all users. From here on, null stands for "no user filter".
		if (user!=null && (user.length()==0 || "*".equals(user))) user=null;
		// Slots are OK, KO and other sender counts, then the mail count, then two stats. A
		// per-user query fills only six slots, so slot 6 stays 0; the all-users query fills all
		// seven. If any query fails, the slots not yet reached stay 0.
		int[] ret=new int[7];
		long t0=System.currentTimeMillis();
		String[] mails=null;
		String mreq=null;
		try {
			connect();
			if (user!=null) {
				util=new RegistrationMail(conn,true);
				mails=util.getUserMails(user,true);
				if (mails!=null && mails.length>0) {
					StringBuilder sb=new StringBuilder(" and (");
					for(int i=0;i<mails.length;i++) {
						if (i>0) sb.append(" or ");
						sb.append("TO_ADDR=?");
					}
					sb.append(")");
					mreq=sb.toString();
				}
			}
			int idx=0;
			PreparedStatement ps;
			ResultSet rs;
			int x;
			String req="select count(FROM_ADDR) from AS_SENDER where STATUS='OK'";
			// The clause holds one TO_ADDR=? per user address, bound in the same order as mails[].
			// If the user has no addresses, no clause is added and the count covers every sender.
			if (user!=null && mreq!=null) req+=mreq;
			ps=conn.prepareStatement(req);
			if (user!=null) {
				for(int i=0;i<mails.length;i++)
					ps.setString(i+1,mails[i]);
			}
			rs=ps.executeQuery();
			if (rs.next()) x=rs.getInt(1);
			else x=0;
			rs.close(); ps.close();
			ret[idx++]=x;

			req="select count(FROM_ADDR) from AS_SENDER where STATUS='KO'";
			if (user!=null && mreq!=null) req+=mreq;
			ps=conn.prepareStatement(req);
			if (user!=null) {
				for(int i=0;i<mails.length;i++)
					ps.setString(i+1,mails[i]);
			}
			rs=ps.executeQuery();
			if (rs.next()) x=rs.getInt(1);
			else x=0;
			rs.close(); ps.close();
			ret[idx++]=x;

			req="select count(FROM_ADDR) from AS_SENDER where STATUS<>'KO' and STATUS<>'OK'";
			if (user!=null && mreq!=null) req+=mreq;
			ps=conn.prepareStatement(req);
			if (user!=null) {
				for(int i=0;i<mails.length;i++)
					ps.setString(i+1,mails[i]);
			}
			rs=ps.executeQuery();
			if (rs.next()) x=rs.getInt(1);
			else x=0;
			ret[idx++]=x;
			rs.close(); ps.close();
			req="select count(NAME) from AS_MAIL";
			if (user!=null) req+=" where USER_NAME=?";
			ps=conn.prepareStatement(req);
			if (user!=null) ps.setString(1,user);
			rs=ps.executeQuery();
			if (rs.next()) x=rs.getInt(1);
			else x=0;
			rs.close(); ps.close();
			ret[idx++]=x;
			if (user!=null) {
				ret[idx++]=Sp4mwarsManager.getInstance().getUserStats(user,1);
				ret[idx++]=Sp4mwarsManager.getInstance().getUserStats(user,0);
			} else {
				ret[idx++]=Sp4mwarsManager.getInstance().getStats()[1];
				ret[idx++]=Sp4mwarsManager.getInstance().getStats()[0];
				ret[idx++]=Sp4mwarsManager.getInstance().getStats()[2];
			}
		} catch (Exception e) {
			log4j.error("getUserInfo("+user+")",e);
		} finally { close(); }
		// The elapsed time is in milliseconds.
		if (debug) System.err.println("==> ADMIN getUserInfo("+user+") in "+(System.currentTimeMillis()-t0));
		return ret;
	}

	/**
	 * get users list
	 * @return
	 * @ejb.interface-method
	 */
	public Map getUsers() {
		renameThread();
		return getUsers(false);
	}



	/**
	 * get users list, returns Map&lt;String userName,String internalName&gt;
	 * @param detail if set detail is returned ( Map&lt;String userName, AntiSpamUser as&gt;
	 * @return the user map
	 * @ejb.interface-method
	 */
	public Map getUsers(boolean detail) {
		renameThread();
		try {
			// TreeMap keeps users sorted by name. In detail mode a value can be null when getUser
			// finds no user.
			Map map=new TreeMap<String,Object>();  
			connect();
			PreparedStatement ps;
			ResultSet rs;
			ps=conn.prepareStatement("select USER_NAME from MAIL_USERS");
			rs=ps.executeQuery();
			while(rs.next()) {
				String s=rs.getString(1);
				if (!detail) map.put(s,s);
				else {
					AntiSpamUser as=getUser(s);
					if (as!=null) {
						as.getMailUser().setRouted(Sp4mwarsManager.getInstance().getUserStats(s,1));
						as.getMailUser().setBlocked(Sp4mwarsManager.getInstance().getUserStats(s,0));
						// Java's + binds tighter than &, so this is blockMode & 10 == 10: paused
						// only when both bits 8 and 2 are set. For example, mode 10 or 14 is
						// paused, while mode 8 or 2 is not. Paused users skip the licensing step
						// below and are never granted a license here.
						boolean isPaused=(as.getMailUser().getBlockMode()&8+2)==8+2;
						if (!isPaused) {
							try {
								if (Sp4mwarsManager.getInstance().isEntrepriseEdition() &&
									Sp4mwarsManager.getInstance().isGatewayMode()) {
									// In enterprise gateway mode, an unlicensed user takes a free
									// license slot if the count is below the license size. In
									// every other edition, users are always licensed.
									if (!Sp4mwarsManager.getInstance().hasLicense(s) &&
										Sp4mwarsManager.getInstance().countLicenses()<Sp4mwarsManager.getInstance().getLicenseSize())
										Sp4mwarsManager.getInstance().addUser(s);
									as.getMailUser().setLicensed(Sp4mwarsManager.getInstance().hasLicense(s));
								} else
									as.getMailUser().setLicensed(true);
							} catch (Exception e) { log4j.debug("getUsers",e); }
						}
					}
					map.put(s,as);
				}
			}
			rs.close();ps.close();
			return map;
		} catch (SQLException e) {
			log4j.error("",e);
			throw new RuntimeException(e.getMessage());
		} finally { close(); }
	}

	private MailUser getLdapUser(String name,String password) {
		if (debug) System.err.println("==> ADMIN: getLdapUser("+name+",***)");
		String ldapName=null;
		try {
			connect();
			PreparedStatement ps;
			ResultSet rs;
			// FORGOT_ANSWER holds the LDAP login for this user, and that login, not the local
			// name, is checked against the password.
			ps=conn.prepareStatement("select FORGOT_ANSWER from MAIL_USERS where USER_NAME=?");
			ps.setString(1,name);
			rs=ps.executeQuery();
			if (rs.next()) {
				ldapName=rs.getString(1);
				Sp4mwarsManager.getInstance().ldapCheck(ldapName,password);
				MailUser mu=getMailUser(name);
				mu.setPassword(password);
				rs.close();ps.close();
				return mu;
			}
			rs.close();ps.close();
			// There is no local row yet, so the user is looked up by name@domain. Its "user" entry
			// becomes the LDAP login, and it is stored as forgotAnswer so the next login takes the
			// branch above.
			ldapName=name;
			try {
				String to=name+"@"+domain;
				MailUser mu=new MailUser();
				mu.setRemail(to);
				mu.setBlockMode(0);
				mu.setSendCaptcha(1);
				Map<String,String> map=Sp4mwarsManager.getInstance().getUser(to);
				if (map==null || map.size()==0)	throw new AuthenticationException();
				Sp4mwarsManager.getInstance().ldapCheck(map.get("user"),password);
				mu.setUser(name);
				mu.setName(map.get("name"));
				mu.setForgotAnswer(map.get("user"));
				util.createUserDynamically(mu);
				return mu;
			} catch(AuthenticationException ae) { throw ae; }
			catch(Exception e) { throw new IllegalArgumentException(name+": authentication failed"); }
		} catch(AuthenticationException ae) { throw new IllegalArgumentException(ldapName+": authentication failed"); }
		catch (SQLException e) { throw new RuntimeException(e.getMessage()); } 
		finally { close();	}
	}

	/**
	 * get mail user, returns a user bean
	 * @param name user login
	 * @param password user password
	 * @return mail user
	 * @ejb.interface-method
	 */
	public AntiSpamUser getUser(String name,String password) {
		renameThread();
		if (Sp4mwarsManager.getInstance().isLdapAuth()) {
			boolean oldui=useInternal;
			try {	
				useInternal=true;
				connect();
				return getAntiSpamUser(getLdapUser(name,password));
			} catch (SQLException e) { throw new RuntimeException(e.getMessage()); } 
			finally { 
				// The flag is reset only if this call raised it, so a caller that had already set
				// it keeps its setting.
				if (!oldui) useInternal=false; 
				close();	
			}	
		}
		boolean oldui=useInternal;
		try {	
			useInternal=true;
			connect();
			MailUser mu=getMailUser(name,password);
			if (mu==null) return null;
			return getAntiSpamUser(mu);
		} catch (SQLException e) {
			log4j.error("",e);
			throw new RuntimeException(e.getMessage());
		} finally { 
			if (!oldui) useInternal=false; 
			close(); 
		}	
	}

	/**
	 * get mail user without password...
	 * @param name user login
	 * @return mail user
	 * @ejb.interface-method
	 */
	public AntiSpamUser getUser(String name) {
		renameThread();
		if (debug) System.err.println("==> ADMIN.getUser("+name+")");
		boolean keepConn=false;
		try {	
			if (useInternal) keepConn=true;
			useInternal=true;
			connect();
			MailUser mu=getMailUser(name);
			if (mu==null) return null;
			AntiSpamUser as=getAntiSpamUser(mu);
			if (debug) System.err.println("\tAS="+as);
			return as;
		} catch (SQLException e) {
			log4j.error("",e);
			throw new RuntimeException(e.getMessage());
		} finally {
			// The same rule as in getUser(name,password): a nested call leaves the outer caller's
			// useInternal in place.
			if (!keepConn) useInternal=false;
			close(); 
		}	
	}

	// This needs an open conn; callers connect before calling it.
	private AntiSpamUser getAntiSpamUser(MailUser mu) throws SQLException {
		AntiSpamUser as=new AntiSpamUser();
		as.setMailUser(mu);

		PreparedStatement ps;
		ResultSet rs;
		ps=conn.prepareStatement("select REMAIL,INFO,LAST_ERROR from AS_USERS where USER_NAME=?");
		ps.setString(1,mu.getUser());
		rs=ps.executeQuery();
		ArrayList<MailAccount> ma=new ArrayList<MailAccount>();
		String remail=null;
		// A REMAIL that matches a known mail account joins the account list with its INFO and
		// LAST_ERROR. Any other REMAIL marks this as an SMTP user; if several such rows exist, the
		// last one read sets remail.
		while(rs.next()) {
			remail=rs.getString(1);
			String info=rs.getString(2);
			String error=rs.getString(3);
			MailAccount m=getMailAccountInternal(remail);
			if (m!=null) {
				m.setInfo(info);
				m.setLastError(error);
				ma.add(m);
			} else {
				as.getMailUser().setRemail(remail);
				as.getMailUser().setSmtpUser(true);
			}
		}
		rs.close();ps.close();
		// setMailAccount is called only when at least one account matched.
		if (ma.size()>0) 
			as.setMailAccount((MailAccount[])ma.toArray(new MailAccount[ma.size()]));
		return as;
	}


	/**
	 * @param xml
	 * @ejb.interface-method
	 */
	public void addUser(String xml) {
		renameThread();
		try {
			XMLJava x2j=new XMLJava();
			AntiSpamUser as=(AntiSpamUser)x2j.convert(xml,new AntiSpamUser());
			addUser(as);
		} catch(IllegalArgumentException e) { throw e; } 
		catch(RuntimeException e) { throw e; } 
		catch (Exception e)  {	log4j.error("",e); }
	}

	/**
	 * 
	 * @param as
	 * @throws java.lang.IllegalArgumentException
	 * @ejb.interface-method
	 */
	public void addUser(AntiSpamUser as) throws IllegalArgumentException {
		renameThread();
		// Every check (user, alias, registration address on each local domain, super-admin,
		// duplicate account, mailbox check, forward) runs before addMailUser, the first write.
		try {
			useInternal=true;
			connect();
			MailUser mu=getMailUser(as.getMailUser().getUser(),as.getMailUser().getPassword());
			if (mu!=null) throw new IllegalArgumentException(as.getMailUser().getUser()+": user already exists");
			if (getAliasMembers(as.getMailUser().getUser())!=null)
				throw new IllegalArgumentException(as.getMailUser().getUser()+": user already exists (as alias)");
			String[] domains=ConfigurationManager.getInstance().getLocalDomains();
			for(int i=0;i<domains.length;i++) {
				if (Sp4mwarsManager.getInstance().isRegistrationAddress(as.getMailUser().getUser()+"@"+domains[i]))
					throw new IllegalArgumentException("error while create user : "+as.getMailUser().getUser()+"@"+domains[i]+" already exists as registration email address");
			}
			// and with super-admin ...
			Principals principals=Manager.getInstance().getPrincipals();
			User usr=principals.getUser(as.getMailUser().getUser());
			if (usr!=null)
				throw new RuntimeException("error while create alias : "+as.getMailUser().getUser()+" already exists as super-administrator");
			if (as.getMailAccount()!=null) {
				MailUtil mutil=new MailUtil();
				mutil.setDebug(debug);
				for(int i=0;i<as.getMailAccount().length;i++) {
					MailAccount ma=getMailAccountInternal(as.getMailAccount()[i].getEmail());
					if (ma!=null) throw new IllegalArgumentException(as.getMailAccount()[i].getEmail()+": mail account already exists");
					// disabled mail accounts are not checked
					if (as.getMailAccount()[i].getEnable()) {
						mutil.checkMailbox(as.getMailAccount()[i]);
					}
				}
			}
			checkForward(as.getMailUser().getForward(),as.getMailAccount(),as.getMailUser().getUser());
			addMailUser(as.getMailUser());
			if (as.getMailAccount()!=null) {
				PreparedStatement ps=conn.prepareStatement(
									   "insert into AS_USERS (REMAIL,USER_NAME,BLOCK_MODE,SEND_CAPTCHA,GREY_HEADER,BLACK_HEADER,CDATE) values(?,?,?,?,?,?,0)");
				// Each account is stored through addMailAccount and then linked to the user by an
				// AS_USERS row carrying the user's block settings, with CDATE 0.
				for(int i=0;i<as.getMailAccount().length;i++) {
					addMailAccount(as.getMailAccount()[i]);
					ps.setString(1,as.getMailAccount()[i].getEmail());
					ps.setString(2,as.getMailUser().getUser());
					ps.setInt(3,as.getMailUser().getBlockMode());
					ps.setInt(4,as.getMailUser().getSendCaptcha());
					ps.setString(5,as.getMailUser().getGreyHeader());
					ps.setString(6,as.getMailUser().getBlackHeader());
					ps.executeUpdate();
				}
				ps.close();
				
			} else if (Sp4mwarsManager.getInstance().isGatewayMode()) {
				PreparedStatement ps=conn.prepareStatement(
									   "insert into AS_USERS (REMAIL,USER_NAME,BLOCK_MODE,SEND_CAPTCHA,GREY_HEADER,BLACK_HEADER,CDATE) values(?,?,?,?,?,?,0)");
				ps.setString(2,as.getMailUser().getUser());
				ps.setInt(3,as.getMailUser().getBlockMode());
				ps.setInt(4,as.getMailUser().getSendCaptcha());
				ps.setString(5,as.getMailUser().getGreyHeader());
				ps.setString(6,as.getMailUser().getBlackHeader());
				for(int i=0;i<domains.length;i++) {
					String email=as.getMailUser().getUser()+"@"+domains[i];
					ps.setString(1,email);
					ps.executeUpdate();
				}
				ps.close();
			}
			
			
			
			// send a welcome message to the new user
			try {
				MailMessage mm=new MailMessage();
				String spamwars="SpamWars";
				// The product name in the mail can be overridden with the _SPAMWARS-NAME_ system
				// property.
				if (System.getProperty("_SPAMWARS-NAME_")!=null)
					spamwars=System.getProperty("_SPAMWARS-NAME_");
				mm.setSubject("Nouveau compte "+spamwars+" / New "+spamwars+" account");
				StringBuilder sb=new StringBuilder();
				sb.append("Félicitations, votre compte "+spamwars+" \"").append(as.getMailUser().getUser()).append("\" a été créé avec succés.\n\n");
				if (as.getMailAccount()!=null) {
					sb.append("Les boîtes aux lettres distantes suivantes sont traitées par ce compte :\n\n");
					boolean hasactive=false;
					for(int i=0;i<as.getMailAccount().length;i++) {
						sb.append(" -> ").append(as.getMailAccount()[i].getEmail());
						if (!as.getMailAccount()[i].getEnable()) 
							sb.append(" (inactive)"); 
						else hasactive=true;
						sb.append("\n");
					}
					if (!hasactive) 
						sb.append("\nATTENTION: Vous n'avez aucune boîte aux lettres distante active traitée par votre compte.\n");
				} else
					sb.append("ATTENTION: Vous n'avez aucune boîte aux lettres distante traitée par votre compte.\n");
				if (as.getMailUser().getForward()!=null && as.getMailUser().getForward().length()>0)
					sb.append("\nDe plus, tous les e-mails de ce compte seront redirigés vers l'adresse ").append(as.getMailUser().getForward()).append("\n");
				mm.setText(sb.toString());
				mm.setFromAddress(this.registrationEmail);
				// The mail goes to the first mail account when there is one, otherwise to
				// user@domain.
				mm.setToAddress(as.getMailAccount()!=null && as.getMailAccount().length>0
								? as.getMailAccount()[0].getEmail()
								: as.getMailUser().getUser()+"@"+domain);
				mm.setDate(new Date());
				mm.setHeader("SP4MWARS-LOCAL-USER",as.getMailUser().getUser()+"@"+domain);
				mm.setHeader("Zenvizo-SP4MWARS","1.0");
				mm.setHeader("X-SP4MWARS","1.0");
				
				File attachmentDir=this.attachmentDir;
				File rfc822file;
				rfc822file=File.createTempFile("mail",".tmp",attachmentDir);
				mm.writeTo(rfc822file);
				String mailTo=as.getMailUser().getUser()+"@"+domain;
				String remoteAddress=as.getMailUser().getForward();
				// An empty forward counts as none. Without a forward, the mail is always delivered
				// locally. With a forward, local delivery happens only if
				// deliverBothLocalAndForward is set.
				if (remoteAddress!=null && remoteAddress.length()==0) remoteAddress=null;
				boolean deliverLocal=as.getMailUser().getDeliverBothLocalAndForward();
				if (remoteAddress==null) deliverLocal=true;
				if (debug) System.err.println("AntispamUtil.forwardMail("+rfc822file.getName()+","+mm.getFromAddress()+","+(deliverLocal?mailTo:null)+","+remoteAddress+")");
				util.forwardMail(rfc822file,mm.getFromAddress(),deliverLocal?mailTo:null,remoteAddress);
				rfc822file.delete();
			} catch(Exception e) {}
			swlog.info("add user "+as.getMailUser().getUser());
		} catch (SQLException e) {
			log4j.error("",e);
			throw new RuntimeException(e.getMessage());
		} finally { 
			useInternal=false;
			close(); 
		}	
	}




}
