/*
 * Builds the automatic mails a challenge-response antispam sends: the registration challenge
 * (captcha code or registration link), the retry and greeting follow-ups and absence notices, and
 * it also loads and creates mail users. Each message builder picks a template (the user's own row
 * in AS_REGISTRATION_MSG, the shared '*' row, or built-in DefaultMessages text), fills bracketed
 * placeholders and appends dealer and product footers unless the template already embeds them. It
 * then attaches referenced images from TYPE '4' rows as temporary files. In that table TYPE '1'
 * holds registration texts, '2' retry texts and '3' greeting texts. Apart from getUserMails, the
 * builders and user lookups query the inherited conn without connecting, so the caller must
 * already hold an open connection, for example through getUserMails with keepalive true.
 */
package zenvizo.spamwars;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import zenvizo.jms.MailMessage;
import zenvizo.server.Manager;
import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.spamwars.mailserver.smtp.SMTPMessage;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;
import zenvizo.util.TextUtil;

@ClassVersion(
	date={"20/05/2008","24/06/2008",
		  "27/07/2008",
		  "12/08/2008","18/08/2008","03/09/2008",
		  "17/09/2008","05/10/2008","11/10/2008",
		  "15/10/2008",
		  "20/10/2008","24/10/2008",
		  "04/11/2008","30/11/2008","02/12/2008",
		  "14/01/2009","03/03/2009","09/04/2009"
		},
	reason={"add customerId or productId in registration mail subject",
		    "defaut messages in 3 languages in professional edition",
			"italian message",
			"default dealer message",
			"remove duplicate spaces in registration mail subject (causes bad MD5)" +
				" + add MESSAGE_HEADER in vacation message",
			"[dealer] message",
			"change buildRegistrationFrom / getRegistrationAddress (orange 'reply-to' bug)",
			"send registration mail with user email address for personal/professional edition (no registrationAddress)" +
				" + Sp4mwarsManager.getHttpAdministrationUrl",
			"font arial + for pro & perso : don't use buildRegistrationFrom (at - dot...) but user name",
			"remove unprocessed bbcode from messages",
			"disable-spamwars-information property for professional version + enterprise version if has dealer message",
			"fix bugs in multi-domain configuration",
			"greeting message send mail with correct from:",
			"Auto-Submitted and In-Reply-To headers are added",
			"german message + register-address-separator",
			"i18n in createUserDynamically()",
			"registration mail subject may use 'registration-mail-subject' property",
			"fix bug ps+rs not closed"
	}
)
public class RegistrationMail extends zenvizo.spamwars.AntispamUtil {
	// Selectors for the type argument of getRegistrationMessage. CURRENT_MESSAGE picks between the
	// user's own and the shared template. SYSTEM_MESSAGE always renders built-in text.
	// PERSONAL_MESSAGE uses the user's own row, or the shared row when user is '*'. ROOT_MESSAGE
	// forces the shared '*' row.
	public static final int CURRENT_MESSAGE=0;
	public static final int SYSTEM_MESSAGE=1;
	public static final int PERSONAL_MESSAGE=2;
	public static final int ROOT_MESSAGE=3;

	// Directory holding drawn captcha images, images copied out of the database and temporary
	// notification files; set by mkAttDir.
	File attachmentDir;

	// The constructors differ only in how the superclass obtains its connection; both prepare the
	// attachment directory up front.
	public RegistrationMail() {
		mkAttDir();
	}

	public RegistrationMail(Connection c, boolean useEjbConnection){
		super(c,useEjbConnection);
		mkAttDir();
	}

	// Resolves <base>/var/attachments from the base-directory system property and creates any
	// missing directories. The message builders call it again before writing files, so a directory
	// removed while running is recreated.
	private void mkAttDir() {
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append("var");
		sb.append(File.separatorChar).append("attachments");
		attachmentDir = new File(sb.toString());
		if (!attachmentDir.exists()) attachmentDir.mkdirs();
	}

	public String[] getUserMails(String user){
		return getUserMails(user, false);
	}

	// Lists the external addresses (REMAIL) registered for a user. When the server runs in both
	// gateway and proxy SMTP mode, it adds user@<first proxy SMTP domain>. Unlike the other
	// methods it opens the connection itself. With keepalive true the connection stays open for
	// later calls that use conn; otherwise the finally block closes it. Any exception is printed
	// and null is returned, so callers must handle null as well as an empty array.
	public String[] getUserMails(String user, boolean keepalive){
		try {
			connect();

			PreparedStatement ps = conn.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
			ps.setString(1,user);
			ResultSet rs = ps.executeQuery();
			ArrayList<String> l = new ArrayList<String>();
			while (rs.next()) {
				l.add(rs.getString(1));
			}
			// The proxy-domain address is added even when the user has no REMAIL row, so the
			// result can hold just that one entry.
			if (Sp4mwarsManager.getInstance().isGatewayMode()
				  && Sp4mwarsManager.getInstance().isProxySmtpMode()) {
				l.add(user+"@"+Sp4mwarsManager.getInstance().getFirstProxySmtpDomain());
			}
			rs.close();
			ps.close();
			return l.toArray(new String[l.size()]);
		} catch (Exception e){e.printStackTrace();}
		finally {
			if (!keepalive) close();
		}
		return null;
	}

	public String buildRegistrationFrom(String returnPath, String registrationEmail){
		String sep1="_";
		String sep2="_";
		try {
			sep1 = getProperty("register-address-separator", "*", false);
			if ("[".equals(sep1)) sep2="]";
			else if ("(".equals(sep1)) sep2=")";
			else if ("{".equals(sep1)) sep2="}";
			else sep1="_";
		} catch(Exception e){}
		StringBuilder sb = new StringBuilder();
		// Neither inserted word contains the other's character, so replacing dots before '@' does
		// not change the result; the display name is not quoted.
		returnPath = StringUtility.replace(returnPath, ".", sep1+"dot"+sep2);
		returnPath = StringUtility.replace(returnPath, "@", sep1+"at"+sep2);
		sb.append(returnPath).append(" <").append(registrationEmail).append(">");
		return sb.toString();
	}

	public static String getRegistrationAddress(String from, String address) {
		String toName = AntispamUtil.getEmailName(address).trim();
		if (toName.length()==0) {
			return "";
		}
		toName = StringUtility.replace(toName,"_dot_",".");
		toName = StringUtility.replace(toName,"_at_","@");
		toName = StringUtility.replace(toName,"[dot]",".");
		toName = StringUtility.replace(toName,"[at]","@");
		toName = StringUtility.replace(toName,"(dot)",".");
		toName = StringUtility.replace(toName,"(at)","@");
		toName = StringUtility.replace(toName,"{dot}",".");
		toName = StringUtility.replace(toName,"{at}","@");
		while (toName.startsWith("\"") || toName.startsWith("'")) toName = toName.substring(1);
		while (toName.endsWith("\"") || toName.endsWith("'")) toName=toName.substring(0,toName.length()-1);

		// Spaces are removed everywhere, not only at the ends, after the separators were decoded;
		// 'bob [at] host' first becomes 'bob @ host' and then bob@host.
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<toName.length(); i++) {
			if (toName.charAt(i)!=' ') sb.append(toName.charAt(i));
		}
		return sb.toString();
	}

	// Shorthand for CURRENT_MESSAGE, which uses the user's own template when the user is allowed
	// one and has it.
	public MailMessage getRegistrationMessage(
						String user, String userName, String from, String returnPath, MailMessage mail,
						long time, String captcha, int sendCaptcha, String lang, boolean isAlias)
						throws Exception {
		return getRegistrationMessage(user, userName, from, returnPath, mail, time, captcha, sendCaptcha,
									  lang, CURRENT_MESSAGE, isAlias);
	}

	// Builds the challenge mail sent to from, the sender being checked. returnPath is the
	// protected recipient, and time is a timestamp used in file and message names. The steps are:
	// decide the template source and load its image names, draw the captcha image if enabled, and
	// set addresses and threading headers. Then build the subject, render the body through
	// formatRegistrationMail, add footers and attach images. An MD5 header is stored last.
	public MailMessage getRegistrationMessage(
						String user, String userName, String from, String returnPath, MailMessage mail,
						long time, String captcha, int sendCaptcha, String lang, int type, boolean isAlias)
							throws Exception {

		HashMap<String,String> imageList=null;
		boolean ownmess=false;

		// These branches fix ownmess and sysMessInDB from type; SYSTEM_MESSAGE leaves both false
		// here, and the shared-row lookup below may still set sysMessInDB.
		boolean sysMessInDB = false;
		if (type==PERSONAL_MESSAGE) {
			if ("*".equals(user)) sysMessInDB=true; else ownmess=true;
		}
		else if (type==ROOT_MESSAGE) {
			sysMessInDB=true;
		}
		else if (type==CURRENT_MESSAGE) {
			String ownMessProp = getProperty("allow-user-register",user, true);
			// A user's own template counts only when allow-user-register is exactly 'true',
			// sendCaptcha is 2 and the user has a TYPE '1' row; any other sendCaptcha value falls
			// through to the shared template.
			if ("true".equals(ownMessProp) && sendCaptcha==2) {
				PreparedStatement ps = conn.prepareStatement("select NAME from AS_REGISTRATION_MSG where USER_NAME=? and TYPE='1'");
				ps.setString(1,user);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) ownmess=true;
				rs.close(); ps.close();
			}
		}
		if (!ownmess) {
			if (!sysMessInDB) {
				// Only the exact value 'false' turns off the shared database template; a missing
				// property keeps it enabled.
				boolean useDbRegister = !"false".equals(getProperty("use-db-register","*",false));
				if (useDbRegister) {
					PreparedStatement ps = conn.prepareStatement("select NAME from AS_REGISTRATION_MSG where USER_NAME='*' and TYPE='1'");
					ResultSet rs = ps.executeQuery();
					if (rs.next()) sysMessInDB=true;
					rs.close(); ps.close();
				}
			}
			if (sysMessInDB) {
				// Keys are the image names stored for the template owner. Values stay empty,
				// because the image tags later test only whether a name is present. When neither
				// an own nor a shared template applies, imageList stays null.
				imageList = new HashMap<String,String>();
				PreparedStatement ps = conn.prepareStatement("select NAME from AS_REGISTRATION_MSG where USER_NAME='*' and TYPE='4'");
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					imageList.put(rs.getString(1),"");
				}
				rs.close(); ps.close();
			}
		}
		else {
			imageList = new HashMap<String,String>();
			PreparedStatement ps = conn.prepareStatement("select NAME from AS_REGISTRATION_MSG where USER_NAME=? and TYPE='4'");
			ps.setString(1,user);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				imageList.put(rs.getString(1),"");
			}
			rs.close(); ps.close();
		}

		mkAttDir();

		// With the system property captcha.image set to 'true', the code is drawn into
		// <time>_code.jpg in the attachment directory; otherwise att stays null and the code
		// appears as text.
		File att = null;
		if ("true".equals(System.getProperty("captcha.image"))) {
			att = new File(attachmentDir, time+"_code.jpg");
			DrawCaptcha dc = new DrawCaptcha();
			dc.draw(captcha,att);
		}

		MailMessage mm = new MailMessage();
		mm.setAttachmentDir(attachmentDir);
		mm.setDate(new java.util.Date());
		// The _0001 suffix separates this registration mail from the greeting (_0002), retry
		// (_0003) and absence (_0004) mails built for the same timestamp.
		mm.setName(time+"_0001");

		String addr;
		// Enterprise edition sends from the registration address. For an alias it uses the
		// spamwars display name; otherwise the display name encodes returnPath as in
		// buildRegistrationFrom. Other editions send as the protected user, userName <returnPath>.
		// The same value is used for Reply-To.
		if (Sp4mwarsManager.getInstance().isEntrepriseEdition()) {
			if (isAlias) {
				addr = spamwars + " <"+getRegistrationEmailAddress()+">";
			}
			else
				addr = buildRegistrationFrom(returnPath, getRegistrationEmailAddress());
		}
		else
			addr = userName + " <" + returnPath +">";
		mm.setFromAddress(addr);
		mm.setReplyToAddress(addr);

		mm.setToAddress(from);
		mm.setHeader("Zenvizo-SP4MWARS","1.0");
		addChallengeResponseHeaders(mm,mail);
		StringBuilder sb = new StringBuilder();
		String subject = null;
		String sub = null;
		try {
			// registration-mail-subject is a per-user template. Its placeholders are [date], [to],
			// [from], [name]/[nom] (falling back to returnPath) and [subject]/[sujet] (empty when
			// the original has none). Example: '[name] - [subject]' with userName Bob and original
			// subject Hello gives 'Bob - Hello'. [date] uses dd/MM/yy HH:mm for French and
			// yy/MM/dd HH:mm otherwise, from the original mail's date or now. Any failure is
			// logged and subject goes back to null, which selects the default subject.
			sub = getProperty("registration-mail-subject", user, true);
			if (sub!=null && sub.length() > 0) {
				subject = sub;

				SimpleDateFormat sdf;
				if ("fr".equals(lang)||"french".equals(lang))
					sdf = new SimpleDateFormat("dd/MM/yy HH:mm");
				else
					sdf = new SimpleDateFormat("yy/MM/dd HH:mm");
				String strdate;
				try {
					if (mail.getDate()!=null)
						strdate = sdf.format(mail.getDate());
					else
						strdate = sdf.format(new java.util.Date());
				}
				catch(Exception e){
					strdate = sdf.format(new java.util.Date());
				}
				subject = StringUtility.replace(subject,"[date]",strdate);
				subject = StringUtility.replace(subject,"[to]",returnPath);
				subject = StringUtility.replace(subject,"[from]",from);
				if (userName!=null && userName.length() > 0) {
					subject = StringUtility.replace(subject,"[name]",userName);
					subject = StringUtility.replace(subject,"[nom]",userName);
				}
				else {
					subject = StringUtility.replace(subject,"[name]",returnPath);
					subject = StringUtility.replace(subject,"[nom]",returnPath);
				}
				if (mail.getSubject()!=null && mail.getSubject().length() >0) {
					subject = StringUtility.replace(subject,"[sujet]",mail.getSubject());
					subject = StringUtility.replace(subject,"[subject]",mail.getSubject());
				}
				else {
					subject = StringUtility.replace(subject,"[sujet]","");
					subject = StringUtility.replace(subject,"[subject]","");
				}
				sb.append(subject);
			}
		}
		catch(Exception e) {
			log4j.error("using 'registration-mail-subject' property '"+sub+"'", e);
			subject = null;
		}
		// Default subject: 'Re: ' followed by the original subject in square brackets, or by a
		// fixed product label when the original subject is empty.
		if (subject==null) {
			sb.append("Re: ");
			if (mail.getSubject()!=null && mail.getSubject().length()>0)
				sb.append("[").append(mail.getSubject()).append("]");
			else
				sb.append("[").append("Zenvizo SP4MWARS").append("]");
		}
		// A non-empty product id is appended to whichever subject was chosen, e.g. ' (SWP-1234)'.
		if (Sp4mwarsManager.getInstance().getProductId()!=null&&
		    Sp4mwarsManager.getInstance().getProductId().length()>0) {
			sb.append(" (SWP-").append(Sp4mwarsManager.getInstance().getProductId()).append(")");
		}
		mm.setSubject(sb.toString());
		// Content id shared by the attached captcha image and every cid: reference to it in the
		// body, built from the current milliseconds and the domain.
		String cid = "part1."+System.currentTimeMillis()+"@"+getDomain();
		sb = new StringBuilder("");
		HashMap<String,String> images=null;
		boolean hasDealerMessage=false, hasWraptorMessage=false, fontTag=false;

		// formatRegistrationMail returns {wraptor placeholder found, images referenced, dealer
		// placeholder found}; the two flags later suppress the footers that the template already
		// placed.
		if (ownmess) {
			Object[] ret = formatRegistrationMail(
					user, userName, lang, imageList, mail, returnPath, cid, captcha, sb, true);
			hasWraptorMessage=((Boolean)ret[0]).booleanValue();
			hasDealerMessage=((Boolean)ret[2]).booleanValue();
			images=(HashMap<String,String>)ret[1];
		}
		else if (sysMessInDB) {
			// For the shared template the database text is rendered unless type is SYSTEM_MESSAGE;
			// in that case built-in text is rendered, still with the '*' image list.
			Object[] ret = formatRegistrationMail("*", userName, lang, imageList, mail, returnPath, cid, captcha, sb, (type!=SYSTEM_MESSAGE));
			hasWraptorMessage=((Boolean)ret[0]).booleanValue();
			hasDealerMessage=((Boolean)ret[2]).booleanValue();
			images=(HashMap<String,String>)ret[1];
		}
		else {
			Object[] ret = formatRegistrationMail(
							user, userName, lang, imageList, mail, returnPath, cid, captcha, sb, false);
			// Built-in text is an HTML fragment. When it does not begin with <html>, it is wrapped
			// in <html><body> and an Arial font tag, and fontTag records that the tag must be
			// closed. Database templates are not wrapped, although </body></html> is appended in
			// every branch.
			if (!sb.toString().startsWith("<html>")) {
				StringBuilder tmp = new StringBuilder("<html><body>");
				tmp.append("<font face=\"arial,helvetica,sans-serif\">");
				fontTag=true;
				tmp.append(sb.toString());
				sb=tmp;
			}
			hasWraptorMessage=((Boolean)ret[0]).booleanValue();
			hasDealerMessage=((Boolean)ret[2]).booleanValue();
			images=(HashMap<String,String>)ret[1];
		}

		// In professional edition, disable-spamwars-information 'true' drops the product footer.
		// In enterprise edition it does so only when a non-empty dealer message exists. Setting
		// hasWraptorMessage is the way the footer is suppressed.
		if (Sp4mwarsManager.getInstance().isProfessionalEdition()) {
			boolean nopub = "true".equals(getProperty("disable-spamwars-information","*",false));
			if (nopub) hasWraptorMessage=true;
		}
		else if (Sp4mwarsManager.getInstance().isEntrepriseEdition()) {
			String s = getDealerMessage(null);
			if (s.length()>0) {
				boolean nopub = "true".equals(getProperty("disable-spamwars-information","*",false));
				if (nopub) hasWraptorMessage=true;
			}
		}

		// Dealer footer first, then product footer, each only when the body did not already
		// include it through a placeholder.
		if (!hasDealerMessage) appendDealerFooter(sb);
		if (!hasWraptorMessage) appendFooter(sb);
		if (fontTag) sb.append("</font>");
		sb.append("</body></html>");
		mm.setHtmlText(sb.toString());

		if ("true".equals(System.getProperty("captcha.image")))
			mm.setImage("code.jpg",att,cid);

		// Each referenced image is read from its TYPE '4' row, owned by '*' for the shared
		// template and by user otherwise. It is written to a temporary .jpg in the attachment
		// directory and attached as <name>.jpg with content id name, matching the cid:name
		// references made by formatText. The map value equals its key, so it serves as the NAME
		// parameter. A failure is printed and the message is returned without the remaining
		// images.
		if (images.size() > 0) {
			try {
				PreparedStatement ps = conn.prepareStatement(
					"select DATA from AS_REGISTRATION_MSG where USER_NAME=? and NAME=? and TYPE='4'");
				Iterator it = images.keySet().iterator();
				while (it.hasNext()) {
					ps.setString(1,sysMessInDB?"*":user);
					String name = (String)it.next();
					ps.setString(2,images.get(name));
					ResultSet rs = ps.executeQuery();
					if (rs.next()) {
						byte[] buff = rs.getBytes(1);
						File tmp = File.createTempFile("tmp_", ".jpg", attachmentDir);
						tmp.deleteOnExit();
						FileOutputStream fos = new FileOutputStream(tmp);
						fos.write(buff);
						fos.flush();
						fos.close();
						mm.setImage(name+".jpg",tmp,name);
					}
					rs.close();
				}
				ps.close();
			}
			catch(Exception e){e.printStackTrace();}
		}

		// The checksum is taken only after subject, body and attachments are in place.
		mm.setHeader("Register-SP4MWARS", mm.getMD5Sum());

		return mm;
	}


	// Adds Auto-Submitted: auto-replied (RFC 3834) in every case. When an original mail is given,
	// In-Reply-To is set to its Message-ID. References becomes the original References, or failing
	// that its In-Reply-To, then a space and the original Message-ID. Example: References <a> with
	// Message-ID <b> gives '<a> <b>'. If the original has neither header, no References is set.
	// Every Received header of the original is copied onto the reply.
	private void addChallengeResponseHeaders(MailMessage mm, MailMessage mail) {
		mm.setHeader("Auto-Submitted","auto-replied");
		if (mail!=null) {
			if (mail.getMessageId()!=null && mail.getMessageId().length() > 0) {
				mm.setHeader("In-Reply-To", mail.getMessageId());
			}
			StringBuilder sb = new StringBuilder();
			if (mail.getHeader("References")!=null) {
				sb.append(mail.getHeader("References")).append(" ");
				if (mail.getMessageId()!=null && mail.getMessageId().length() > 0)
					sb.append(mail.getMessageId());
			}
			else if (mail.getHeader("In-Reply-To")!=null) {
				sb.append(mail.getHeader("In-Reply-To")).append(" ");
				if (mail.getMessageId()!=null && mail.getMessageId().length() > 0)
					sb.append(mail.getMessageId());
			}
			if (sb.length() > 0)
				mm.setHeader("References",sb.toString());
			Map<String, ArrayList<String>> map = mail.getAllHeaders();
			if(map!=null) {
				ArrayList<String> received = (ArrayList<String>)map.get("Received");
				for (int i=0; received!=null&&i < received.size() ; i++)
					mm.addHeader("Received",(String)received.get(i));
			}
		}
	}

	// Renders the registration body into sb and returns {Boolean wraptor placeholder found, images
	// referenced, Boolean dealer placeholder found}. With useOwn it reads the user's TYPE '1' row
	// for lang, whose NAME column supplies the SimpleDateFormat pattern for [date] (default
	// yyyy/MM/dd HH:mm). Built-in DefaultMessages sections are assembled instead when useOwn is
	// false, no row matches lang, DATA is null or the query throws an SQLException.
	private Object[] formatRegistrationMail(String user, String userName, String lang, HashMap<String,String> imageList,
						MailMessage mail, String dest, String cid, String captcha, StringBuilder sb,
						boolean useOwn) throws Exception {
		// Only the first From address of the challenged mail fills [from] and goes into the
		// registration link.
		String from = AntispamUtil.getEmailAddress(mail.getFrom()[0]);
		String text=null, strdate=null;
		HashMap<String,String> images = new HashMap<String,String>();
		boolean hasDealerMessage=false;
		boolean hasWraptorMessage=false;
		try {
			if (useOwn) {
				PreparedStatement ps = conn.prepareStatement("select DATA,NAME from AS_REGISTRATION_MSG where USER_NAME=? and TYPE='1' and MSG_LANG=?");
				ps.setString(1,user);
				ps.setString(2,lang);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					byte[] buff = rs.getBytes(1);
					if (buff!=null) {
						text = new String(buff);
						// The placeholders are detected before formatText replaces them, because
						// afterwards the text no longer shows whether the template placed the
						// footers itself.
						if (text.indexOf("[message]")!=-1
							|| text.indexOf("[message:fr]")!=-1
							|| text.indexOf("[message:sp]")!=-1
							|| text.indexOf("[message:it]")!=-1
							|| text.indexOf("[message:de]")!=-1
							|| text.indexOf("[message:en]")!=-1)
							hasWraptorMessage=true;
						if (text.indexOf("[dealer]")!=-1
							|| text.indexOf("[dealer:fr]")!=-1
							|| text.indexOf("[dealer:sp]")!=-1
							|| text.indexOf("[dealer:it]")!=-1
							|| text.indexOf("[dealer:de]")!=-1
							|| text.indexOf("[dealer:en]")!=-1)
							hasDealerMessage=true;
						String sdftxt = rs.getString(2);
						if (sdftxt==null) sdftxt="yyyy/MM/dd HH:mm";
						SimpleDateFormat sdf = new SimpleDateFormat(sdftxt);
						if (mail.getDate()!=null)
							strdate = sdf.format(mail.getDate());
						else
							strdate = sdf.format(new java.util.Date());

						text = formatText(text,strdate,dest,userName,from,lang,captcha,cid,mail,imageList,images);
						sb.append(text);
					}
				}
				rs.close(); ps.close();
			}
		}
		catch(SQLException e) {e.printStackTrace();}

		// Built-in fallback. disable-mail-registration 'true' switches the web section to its
		// url-only variant and omits the trailing mail sections; an error reading the property
		// keeps mail registration on.
		if (text==null) {
			boolean useMailRegistration = true;
			try {
				String xx = getProperty("disable-mail-registration", "*", false);
				if ("true".equals(xx)) useMailRegistration = false;
			} catch (Exception e) {}

			// Without lang the body is bilingual, French then English separated by <hr>; otherwise
			// only the given language is rendered.
			String[] lng = {"fr","en"};
			if (lang!=null && lang.length()>0) {
				lng = new String[1];
				lng[0]=lang;
			}
			for (int i=0; i < lng.length; i++) {
				if (i>0) sb.append("<hr>");
				StringBuilder sb2 = new StringBuilder();
				SimpleDateFormat sdf;
				if ("fr".equals(lng[i])||"french".equals(lng[i]))
					sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				else
					sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				if (mail.getDate()!=null)
					strdate = sdf.format(mail.getDate());
				else
					strdate = sdf.format(new java.util.Date());
				sb2.append(DefaultMessages.getSystemRegistrationMessage(lng[i],"begin"));
				// The web section is used in HTTP-registration mode and in personal or
				// professional edition. When its text has no [reg-url] tag, the registration link
				// labelled for the language is appended after a <br>. Otherwise formatText turns
				// the tagged label into the link.
				if (Sp4mwarsManager.getInstance().isHttpRegistration()
					 	|| Sp4mwarsManager.getInstance().isPersonalEdition()
					 	|| Sp4mwarsManager.getInstance().isProfessionalEdition()) {
					String reqtype = "url";
					if (!useMailRegistration) reqtype="url-only";
					String txt = DefaultMessages.getSystemRegistrationMessage(lng[i],reqtype);
					int pos = txt.indexOf("[reg-url]");
					if(pos==-1){
						txt += "<br>"+getRegUrl(from,dest,captcha,lng[i]);
					}
					sb2.append(txt);
				}
				else {
					// In the mail section, a text without a [code] placeholder gets the captcha
					// appended centred, either as the cid image or as spacized text.
					String txt = DefaultMessages.getSystemRegistrationMessage(lng[i],"mail");
					if (txt.indexOf("[code]")==-1) {
						if ("true".equals(System.getProperty("captcha.image")))
							txt += "<br><br><center><img src=\"cid:"+cid+"\"/></center>\n";
						else
							txt += "<br><br><center><font size=+1><b>"+spacize(captcha)+"</b></font></center>\n";
					}
					sb2.append(txt);
				}
				sb2.append(DefaultMessages.getSystemRegistrationMessage(lng[i],"end"));
				text = sb2.toString();
				if (text.indexOf("[message]")!=-1
					|| text.indexOf("[message:fr]")!=-1
					|| text.indexOf("[message:sp]")!=-1
					|| text.indexOf("[message:it]")!=-1
					|| text.indexOf("[message:de]")!=-1
					|| text.indexOf("[message:en]")!=-1) hasWraptorMessage=true;
				if (text.indexOf("[dealer]")!=-1
					|| text.indexOf("[dealer:fr]")!=-1
					|| text.indexOf("[dealer:sp]")!=-1
					|| text.indexOf("[dealer:it]")!=-1
					|| text.indexOf("[dealer:de]")!=-1
					|| text.indexOf("[dealer:en]")!=-1) hasDealerMessage=true;
				text = formatText(text,strdate,dest,userName,from,lng[i],captcha,cid,mail,imageList,images);
				sb.append(text);
			}

			// In HTTP-registration mode outside personal and professional edition, and with mail
			// registration enabled, a 'noweb' section per language follows the link text after
			// blank lines. The captcha is appended when that section has no [code].
			if (Sp4mwarsManager.getInstance().isHttpRegistration()
				&& !Sp4mwarsManager.getInstance().isPersonalEdition()
				&& !Sp4mwarsManager.getInstance().isProfessionalEdition()
				&& useMailRegistration) {
				sb.append("<br><br><br><br><br>");
				for (int i=0; i < lng.length; i++) {
					if (i>0) sb.append("<hr>");

					SimpleDateFormat sdf;
					if ("fr".equals(lng[i])||"french".equals(lng[i]))
						sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					else
						sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
					if (mail.getDate()!=null)
						strdate = sdf.format(mail.getDate());
					else
						strdate = sdf.format(new java.util.Date());
					String txt = DefaultMessages.getSystemRegistrationMessage(lng[i],"noweb");
					if (txt.indexOf("[code]")==-1) {
						if ("true".equals(System.getProperty("captcha.image")))
							txt += "<br><br><center><img src=\"cid:"+cid+"\"/></center>\n";
						else
							txt += "<br><br><center><font size=+1><b>"+spacize(captcha)+"</b></font></center>\n";
					}
					text = formatText(txt,strdate,dest,userName,from,lng[i],captcha,cid,mail,imageList,images);
					sb.append(text);
				}
			}
		}

		// The flags are boxed in the array, and callers cast ret[0] and ret[2] and take ret[1] as
		// the image map, which is created at the start and so is not null.
		Object[] ret = new Object[3];
		ret[0] = new Boolean(hasWraptorMessage);
		ret[1] = images;
		ret[2] = new Boolean(hasDealerMessage);
		return ret;
	}

	// Fills the placeholders of one registration text. [from] and [subject]/[sujet] are
	// HTML-escaped; [to] and [name] are inserted as given, and [name]/[nom] fall back to dest when
	// userName is empty. Outside HTTP, personal and professional modes the text goes through
	// TextUtil.setParagraph with the mail-registration and http-registration names. Otherwise the
	// link tags are resolved. The footer placeholders, [code] and the image tags follow.
	private String formatText(String text, String strdate, String dest, String userName,
						String from, String lang, String captcha, String cid, MailMessage mail,
						HashMap<String,String> imageList,
						HashMap<String,String> images) {
		if (strdate!=null) text = StringUtility.replace(text,"[date]", strdate);
		text = StringUtility.replace(text,"[to]",dest);
		text = StringUtility.replace(text,"[from]",escapeHtml(from));
		if (userName!=null && userName.length()>0) {
			text = StringUtility.replace(text,"[name]",userName);
			text = StringUtility.replace(text,"[nom]",userName);
		}
		else {
			text = StringUtility.replace(text,"[name]",dest);
			text = StringUtility.replace(text,"[nom]",dest);
		}
		if (!Sp4mwarsManager.getInstance().isHttpRegistration()
				&& !Sp4mwarsManager.getInstance().isPersonalEdition()
				&& !Sp4mwarsManager.getInstance().isProfessionalEdition()) {
			text = TextUtil.setParagraph(text,"mail-registration","http-registration");
		}
		else {
			// 9 and 10 are the lengths of [reg-url] and [/reg-url]. Example: 'Go [reg-url]Register
			// here[/reg-url]' becomes 'Go <a href="...register.jsp?oid=...">Register here</a>'.
			// The tagged pair is first swapped for a [registration-url] marker, and the marker is
			// then replaced by a link labelled with the text between the tags. A closing tag
			// before the opening one stops the loop.
			for (int x1 = text.indexOf("[reg-url]"); x1 > 0; x1 = text.indexOf("[reg-url]")) {
				int x2 = text.indexOf("[/reg-url]");
				if (x2 > x1) {
					String label = text.substring(x1+9, x2);
					text = text.substring(0,x1) + "[registration-url]" + text.substring(x2+10);
					text = StringUtility.replace(text,"[registration-url]",getRegUrl(from,dest,captcha,label));
				}
				else break;
			}
			int pos;
			if ((pos=text.indexOf("[registration-url]"))!=-1) {
				text = StringUtility.replace(text,"[registration-url]",getRegUrl(from,dest,captcha,lang));
			}
		}
		// [message] placeholders take the product text in the named language, or the bilingual
		// text for the bare form; [dealer] placeholders take the decoded dealer text, empty when
		// none can be read.
		if (text.indexOf("[message]")!=-1)
			text = StringUtility.replace(text,"[message]",getWraptorMessage(null));
		if (text.indexOf("[message:fr]")!=-1)
			text = StringUtility.replace(text,"[message:fr]",getWraptorMessage("fr"));
		if (text.indexOf("[message:sp]")!=-1)
			text = StringUtility.replace(text,"[message:sp]",getWraptorMessage("sp"));
		if (text.indexOf("[message:it]")!=-1)
			text = StringUtility.replace(text,"[message:it]",getWraptorMessage("it"));
		if (text.indexOf("[message:de]")!=-1)
			text = StringUtility.replace(text,"[message:de]",getWraptorMessage("de"));
		if (text.indexOf("[message:en]")!=-1)
			text = StringUtility.replace(text,"[message:en]",getWraptorMessage("en"));
		if (text.indexOf("[dealer]")!=-1)
			text = StringUtility.replace(text,"[dealer]",getDealerMessage(null));
		if (text.indexOf("[dealer:fr]")!=-1)
			text = StringUtility.replace(text,"[dealer:fr]",getDealerMessage("fr"));
		if (text.indexOf("[dealer:sp]")!=-1)
			text = StringUtility.replace(text,"[dealer:sp]",getDealerMessage("sp"));
		if (text.indexOf("[dealer:it]")!=-1)
			text = StringUtility.replace(text,"[dealer:it]",getDealerMessage("it"));
		if (text.indexOf("[dealer:de]")!=-1)
			text = StringUtility.replace(text,"[dealer:de]",getDealerMessage("de"));
		if (text.indexOf("[dealer:en]")!=-1)
			text = StringUtility.replace(text,"[dealer:en]",getDealerMessage("en"));
		text = StringUtility.replace(text,"[subject]",mail.getSubject()!=null?escapeHtml(mail.getSubject()):"");
		text = StringUtility.replace(text,"[sujet]",mail.getSubject()!=null?escapeHtml(mail.getSubject()):"");
		// [code] becomes the cid image when captcha.image is 'true', and otherwise the spaced-out
		// code table from spacize.
		if (text.indexOf("[code]")!=-1) {
			if ("true".equals(System.getProperty("captcha.image")))
				text = StringUtility.replace(text,"[code]","<img src=\"cid:"+cid+"\"/>");
			else
				text = StringUtility.replace(text,"[code]",spacize(captcha));
		}
		int pos;
		// [img:name] becomes an inline cid image when name is among the owner's stored images, and
		// the name is recorded in images for attachment. Unknown names are removed, so no
		// reference to a missing attachment remains. Example: [img:logo] gives <img border=0
		// src="cid:logo"/>. Each pass removes at least that tag, so the loop ends when none
		// remain.
		while((pos=text.indexOf("[img:")) != -1) {
			int f = text.indexOf(']',pos);
			String img = text.substring(pos+5,f);
			if (imageList.get(img)!=null) {
				text = StringUtility.replace(text,"[img:"+img+"]","<img border=0 src=\"cid:"+img+"\"/>");
				images.put(img,img);
			}
			else
				text = text.substring(0,pos) + text.substring(f+1);
		}
		// [link:name] is replaced by the bare name, and the image is still attached as for [img:],
		// so the template supplies its own markup around it; unknown names are removed.
		while((pos=text.indexOf("[link:")) != -1) {
			int f = text.indexOf(']',pos);
			String img = text.substring(pos+6,f);
			if (imageList.get(img)!=null) {
				text = StringUtility.replace(text,"[link:"+img+"]",img);
				images.put(img,img);
			}
			else
				text = text.substring(0,pos) + text.substring(f+1);
		}
		return text;
	}

	// Builds the <a href> registration link. The customer id is reversed (ABC123 becomes 321CBA)
	// and passed to getOid together with sender, recipient, captcha and product id; the result is
	// the oid query parameter. Outside personal and professional edition the configured HTTP
	// registration URL is used. Those two editions use the EVAL_URL system property, or a fixed
	// default when it is unset. The link text is the default link message for fr, en or sp, and
	// otherwise lang itself, which is how a [reg-url] label reaches the link.
	private String getRegUrl(String from, String dest, String captcha, String lang) {
		String cid = "";
		if (Sp4mwarsManager.getInstance().getCustomerId()!=null) {
			StringBuilder sb = new StringBuilder(Sp4mwarsManager.getInstance().getCustomerId());
			cid = sb.reverse().toString();
		}

		String oid = getOid(from,dest,captcha,cid,Sp4mwarsManager.getInstance().getProductId());
		StringBuilder usb = new StringBuilder("<a href=\"");
		if (!Sp4mwarsManager.getInstance().isPersonalEdition()
			 && !Sp4mwarsManager.getInstance().isProfessionalEdition()) {
			if (!Sp4mwarsManager.getInstance().getHttpRegistrationUrl().startsWith("http://")
					&& !Sp4mwarsManager.getInstance().getHttpRegistrationUrl().startsWith("https://")) usb.append("http://");
			usb.append(Sp4mwarsManager.getInstance().getHttpRegistrationUrl());
			if (!usb.toString().endsWith("/")) {
				if (Sp4mwarsManager.getInstance().getHttpRegistrationUrl().indexOf(':')==-1)  {
					int port = Manager.getInstance().getZenvizoServer().getTomcatConfig().getHttpPort();
					usb.append(":").append(port);
				}
				usb.append("/swregister/");
			}
		}
		else {
			if (System.getProperty("EVAL_URL")!=null) {
				if (!System.getProperty("EVAL_URL").startsWith("http://")
					&& !System.getProperty("EVAL_URL").startsWith("https://")) usb.append("http://");
				usb.append(System.getProperty("EVAL_URL"));
				if (!System.getProperty("EVAL_URL").endsWith("/")) usb.append("/swregister/");
			}
			else usb.append("http://www.registration.example/swregister/");
		}
		usb.append("register.jsp?oid=").append(oid);
		usb.append("\">");
		if ("fr".equals(lang)) usb.append(DefaultMessages.getSystemRegistrationLinkMessage("fr"));
		else if ("en".equals(lang)) usb.append(DefaultMessages.getSystemRegistrationLinkMessage("en"));
		else if ("sp".equals(lang)) usb.append(DefaultMessages.getSystemRegistrationLinkMessage("sp"));
		else usb.append(lang);
		usb.append("</a>");
		return usb.toString();
	}

	// Builds the confirmation mail sent after a sender registers. With allow-user-register 'true'
	// the user's TYPE '3' text for lang is tried; otherwise the shared '*' text is used. Both fall
	// back to built-in greetings. status selects which list sections remain. It has no captcha and
	// no threading headers. Its MD5 header is set right after the subject, before the body.
	public MailMessage getGreetingMessage(
						String user, String userName, String from, String returnPath,
						long time, int sendCaptcha, String status, String lang) throws Exception {

		mkAttDir();

		MailMessage mm = new MailMessage();
		mm.setAttachmentDir(attachmentDir);
		mm.setDate(new java.util.Date());
		mm.setName(time+"_0002");
		// Enterprise edition sends from the registration address under the spamwars display name;
		// other editions send as the protected user.
		if (Sp4mwarsManager.getInstance().isEntrepriseEdition())
			mm.setFromAddress(spamwars + " <"+getRegistrationEmailAddress()+">");
		else
			mm.setFromAddress(userName+" <"+returnPath+">");
		mm.setToAddress(from);
		mm.setHeader("Zenvizo-SP4MWARS", "1.0");
		mm.setSubject("Re: " + spamwars + " confirmation");
		mm.setHeader("Register-SP4MWARS", mm.getMD5Sum());
		boolean ownmess=false;
		boolean sysMessInDB = false;
		HashMap<String,String> imageList = new HashMap<String,String>();
		HashMap<String,String> images=null;

		String ownMessProp = getProperty("allow-user-register",user,true);
		if ("true".equals(ownMessProp) && sendCaptcha==2) {
			PreparedStatement ps = conn.prepareStatement("select NAME from AS_REGISTRATION_MSG where USER_NAME=? and TYPE='3'");
			ps.setString(1,user);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) ownmess=true;
			rs.close(); ps.close();
		}
		// Image names come from '*' only when a shared greeting row exists. With
		// allow-user-register 'true' they come from the user's rows whether or not the user has a
		// greeting text.
		if (!"true".equals(ownMessProp)) {
			PreparedStatement ps = conn.prepareStatement("select NAME from AS_REGISTRATION_MSG where USER_NAME='*' and TYPE='3'");
			ResultSet rs = ps.executeQuery();
			if (rs.next()) sysMessInDB=true;
			rs.close(); ps.close();
			if (sysMessInDB) {
				ps = conn.prepareStatement("select NAME from AS_REGISTRATION_MSG where USER_NAME='*' and TYPE='4'");
				rs = ps.executeQuery();
				while (rs.next()) {
					imageList.put(rs.getString(1),"");
				}
				rs.close(); ps.close();
			}
		}
		else {
			PreparedStatement ps = conn.prepareStatement("select NAME from AS_REGISTRATION_MSG where USER_NAME=? and TYPE='4'");
			ps.setString(1,user);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				imageList.put(rs.getString(1),"");
			}
			rs.close(); ps.close();
		}

		StringBuilder sb = new StringBuilder("");
		boolean hasWraptorMessage=false;
		boolean hasDealerMessage=false;
		boolean fontTag = false;
		if ("true".equals(ownMessProp)) {
			Object[] ret = formatRegistrationGreetings("mail",user,userName,lang,imageList,
										status, returnPath, sb);
			hasWraptorMessage=((Boolean)ret[0]).booleanValue();
			hasDealerMessage=((Boolean)ret[2]).booleanValue();
			images=(HashMap<String,String>)ret[1];
		}
		else {
			Object[] ret = formatRegistrationGreetings("mail","*",userName,lang,imageList,
										status, returnPath, sb);
			hasWraptorMessage=((Boolean)ret[0]).booleanValue();
			hasDealerMessage=((Boolean)ret[2]).booleanValue();
			images=(HashMap<String,String>)ret[1];
			// The Arial wrapper is added only when the rendered text does not already start with
			// <html>; formatRegistrationGreetings itself puts <html><body> in front of plain
			// fragments.
			if (!sb.toString().startsWith("<html>")) {
				StringBuilder tmp = new StringBuilder("<html><body>");
				tmp.append("<font face=\"arial,helvetica,sans-serif\">");
				fontTag=true;
				tmp.append(sb.toString());
				sb=tmp;
			}
		}
		if (Sp4mwarsManager.getInstance().isProfessionalEdition()) {
			boolean nopub = "true".equals(getProperty("disable-spamwars-information","*",false));
			if (nopub) hasWraptorMessage=true;
		}
		else if (Sp4mwarsManager.getInstance().isEntrepriseEdition()) {
			String s = getDealerMessage(null);
			if (s.length()>0) {
				boolean nopub = "true".equals(getProperty("disable-spamwars-information","*",false));
				if (nopub) hasWraptorMessage=true;
			}
		}
		if (!hasDealerMessage) appendDealerFooter(sb);
		if (!hasWraptorMessage) appendFooter(sb);
		if (fontTag) sb.append("</font>");
		// The closing tags are added only when missing, because a stored greeting may already end
		// with them.
		if (!sb.toString().endsWith("</body></html>")) sb.append("</body></html>");
		mm.setHtmlText(sb.toString());

		// images comes from formatRegistrationGreetings and is attached by the same procedure as
		// in the registration mail, owned by the user unless the shared greeting was found.
		if (images!=null && images.size() > 0) {
			try {
				PreparedStatement ps = conn.prepareStatement("select DATA from AS_REGISTRATION_MSG where USER_NAME=? and NAME=? and TYPE='4'");
				Iterator it = images.keySet().iterator();
				while (it.hasNext()) {
					ps.setString(1,sysMessInDB?"*":user);
					String name = (String)it.next();
					ps.setString(2,images.get(name));
					ResultSet rs = ps.executeQuery();
					if (rs.next()) {
						byte[] buff = rs.getBytes(1);
						File tmp = File.createTempFile("tmp_", ".jpg", attachmentDir);
						tmp.deleteOnExit();
						FileOutputStream fos = new FileOutputStream(tmp);
						fos.write(buff);
						fos.flush();
						fos.close();
						mm.setImage(name+".jpg",tmp,name);
					}
					rs.close();
				}
				ps.close();
			}
			catch(Exception e){e.printStackTrace();}
		}

		return mm;
	}

	// Renders a greeting into sb for user and lang and returns the same {wraptor flag, images,
	// dealer flag} array as formatRegistrationMail. A missing row, null DATA or an SQL error
	// selects the DefaultMessages greeting, in French and English when lang is empty. [to] shows
	// the address with '@' written as (at), and [name] gets userName with no fallback to the
	// address. The flags are set as the placeholders are replaced.
	private Object[] formatRegistrationGreetings(String type,String user, String userName,
										String lang, HashMap<String,String> imageList,
										String status, String to, StringBuilder sb) {
		log4j.debug("formatRegistrationGreetings("+type+","+user+","+userName+","+lang+","+status+","+to+")");
		String text=null;
		HashMap<String,String> images=new HashMap<String,String>();

		try {
			PreparedStatement ps;
			ps = conn.prepareStatement("select DATA from AS_REGISTRATION_MSG where USER_NAME=? and TYPE='3' and MSG_LANG=?");
			ps.setString(1,user);
			ps.setString(2,lang);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				byte[] buff = rs.getBytes(1);
				if (buff!=null) {
					text = new String(buff);
				}
			}
			rs.close(); ps.close();
		}
		catch(SQLException e) {e.printStackTrace();}

		if (text==null) {
			String[] lng = {"fr","en"};
			if (lang!=null && lang.length()>0) {
				lng = new String[1];
				lng[0]=lang;
			}
			StringBuilder sb2 = new StringBuilder();
			for (int i=0; i < lng.length; i++) {
				if (i>0) sb2.append("<hr>\n");
				sb2.append(DefaultMessages.getSystemRegistrationGreeting(lng[i]));
			}
			text = sb2.toString();
		}

		boolean hasDealerMessage=false;
		boolean hasWraptorMessage=false;

		if (text!=null) {
			text = StringUtility.replace(text,"[to]",to.replaceAll("@","(at)"));
			text = StringUtility.replace(text,"[name]",userName);
			text = StringUtility.replace(text,"[nom]",userName);

			if (text.indexOf("[message]")!=-1) {
				hasWraptorMessage=true;
				text = StringUtility.replace(text,"[message]",getWraptorMessage(null));
			}
			if (text.indexOf("[message:fr]")!=-1) {
				hasWraptorMessage=true;
				text = StringUtility.replace(text,"[message:fr]",getWraptorMessage("fr"));
			}
			if (text.indexOf("[message:sp]")!=-1) {
				hasWraptorMessage=true;
				text = StringUtility.replace(text,"[message:sp]",getWraptorMessage("sp"));
			}
			if (text.indexOf("[message:it]")!=-1) {
				hasWraptorMessage=true;
				text = StringUtility.replace(text,"[message:it]",getWraptorMessage("it"));
			}
			if (text.indexOf("[message:de]")!=-1) {
				hasWraptorMessage=true;
				text = StringUtility.replace(text,"[message:de]",getWraptorMessage("de"));
			}
			if (text.indexOf("[message:en]")!=-1) {
				hasWraptorMessage=true;
				text = StringUtility.replace(text,"[message:en]",getWraptorMessage("en"));
			}
			if (text.indexOf("[dealer]")!=-1) {
				hasDealerMessage=true;
				text = StringUtility.replace(text,"[dealer]",getDealerMessage(null));
			}
			if (text.indexOf("[dealer:fr]")!=-1) {
				hasDealerMessage=true;
				text = StringUtility.replace(text,"[dealer:fr]",getDealerMessage("fr"));
			}
			if (text.indexOf("[dealer:sp]")!=-1) {
				hasDealerMessage=true;
				text = StringUtility.replace(text,"[dealer:sp]",getDealerMessage("sp"));
			}
			if (text.indexOf("[dealer:it]")!=-1) {
				hasDealerMessage=true;
				text = StringUtility.replace(text,"[dealer:it]",getDealerMessage("it"));
			}
			if (text.indexOf("[dealer:de]")!=-1) {
				hasDealerMessage=true;
				text = StringUtility.replace(text,"[dealer:de]",getDealerMessage("de"));
			}
			if (text.indexOf("[dealer:en]")!=-1) {
				hasDealerMessage=true;
				text = StringUtility.replace(text,"[dealer:en]",getDealerMessage("en"));
			}

			// Status KO keeps the [black-list] content and drops whole [grey-list]...[/grey-list]
			// blocks; any other status does the reverse. The numbers are tag lengths: 11 for
			// [grey-list], 12 for [black-list] and [/grey-list], 13 for [/black-list]. Example
			// with KO: 'A[grey-list]B[/grey-list][black-list]C[/black-list]' becomes 'AC'.
			if ("KO".equals(status)) {
				int begin,end;
				// If either tag of a block is missing, the removal loop stops and the remaining
				// tags stay in the text.
				do {
					 begin = text.indexOf("[grey-list]");
					 end = text.indexOf("[/grey-list]");
					 if (begin!=-1 && end!=-1)
						 text = text.substring(0,begin)+text.substring(end+12);
					 else break;
				} while(text.indexOf("[grey-list]")!=-1);
				do {
					 begin = text.indexOf("[black-list]");
					 if (begin!=-1) text = text.substring(0,begin)+text.substring(begin+12);
					 end = text.indexOf("[/black-list]");
					 if (end!=-1) text = text.substring(0,end)+text.substring(end+13);
				} while(text.indexOf("[black-list]")!=-1);
			}
			else {
				int begin,end;
				do {
					 begin = text.indexOf("[black-list]");
					 end = text.indexOf("[/black-list]");
					 if (begin!=-1 && end!=-1)
						 text = text.substring(0,begin)+text.substring(end+13);
					 else break;
				} while(text.indexOf("[black-list]")!=-1);
				do {
					 begin = text.indexOf("[grey-list]");
					 if (begin!=-1) text = text.substring(0,begin)+text.substring(begin+11);
					 end = text.indexOf("[/grey-list]");
					 if (end!=-1) text = text.substring(0,end)+text.substring(end+12);
				} while(text.indexOf("[grey-list]")!=-1);
			}
			int pos;
			while((pos=text.indexOf("[img:")) != -1) {
				int f = text.indexOf(']',pos);
				String img = text.substring(pos+5,f);
				if (imageList.get(img)!=null) {
					text = StringUtility.replace(text,"[img:"+img+"]","<img border=0 src=\"cid:"+img+"\"/>");
					images.put(img,img);
				}
				else
					text = text.substring(0,pos) + text.substring(f+1);
			}
			while((pos=text.indexOf("[link:")) != -1) {
				int f = text.indexOf(']',pos);
				String img = text.substring(pos+6,f);
				if (imageList.get(img)!=null) {
					text = StringUtility.replace(text,"[link:"+img+"]",img);
					images.put(img,img);
				}
				else
				text = text.substring(0,pos) + text.substring(f+1);
			}
			// A greeting has no challenge context, so the subject, link, code and date
			// placeholders are blanked instead of filled.
			text = StringUtility.replace(text,"[subject]","");
			text = StringUtility.replace(text,"[sujet]","");
			text = StringUtility.replace(text,"[reg-url]","");
			text = StringUtility.replace(text,"[/reg-url]","");
			text = StringUtility.replace(text,"[code]","");
			text = StringUtility.replace(text,"[date]","");
			// <html><body> is added only when neither the buffer nor the text already starts the
			// document.
			if (!sb.toString().startsWith("<html>") && !text.startsWith("<html>")) sb.append("<html><body>");
			sb.append(text);
		}
		Object[] ret = new Object[3];
		ret[0]=new Boolean(hasWraptorMessage);
		ret[1]=images;
		ret[2]=new Boolean(hasDealerMessage);
		return ret;
	}

	// Builds the retry mail that repeats the captcha challenge to from. It always sends from the
	// encoded registration address produced by buildRegistrationFrom and has only the
	// Auto-Submitted header for threading. It uses TYPE '2' templates: the user's own when
	// allow-user-register is 'true', sendCaptcha is 2 and a row exists; else the shared '*' row;
	// else built-in text in the languages of the user's lang property. cid is the captcha content
	// id supplied by the caller.
	public MailMessage getRetryMessage(String user, String userName, String from, String returnPath,
				long time, String captcha, int sendCaptcha, String cid) throws Exception {

		swlog.info("getRetryMessage user="+user+" userName="+userName+" from="+from+
					" returnPath="+returnPath+" captcha="+captcha);
		mkAttDir();

		File att = null;
		if ("true".equals(System.getProperty("captcha.image"))) {
			att = new File(attachmentDir, time+"_code.jpg");
			DrawCaptcha dc = new DrawCaptcha();
			dc.draw(captcha,att);
		}

		MailMessage mm = new MailMessage();
		mm.setAttachmentDir(attachmentDir);
		mm.setDate(new java.util.Date());
		mm.setName(time+"_0003");
		mm.setFromAddress(buildRegistrationFrom(returnPath,getRegistrationEmailAddress()));
		mm.setReplyToAddress(buildRegistrationFrom(returnPath,getRegistrationEmailAddress()));
		mm.setToAddress(from);
		mm.setHeader("Zenvizo-SP4MWARS", "1.0");
		addChallengeResponseHeaders(mm,null);

		// The subject is 'Re: ' + spamwars + ' - ' + returnPath with a trailing space, and the MD5
		// header is taken right after it, before any body exists.
		StringBuilder sb = new StringBuilder("Re: "+spamwars+" - ");
		sb.append(returnPath).append(" ");
		mm.setSubject(sb.toString());
		mm.setHeader("Register-SP4MWARS", mm.getMD5Sum());
		HashMap<String,String> imageList=null;
		HashMap<String,String> images=null;

		boolean ownmess=false;
		boolean sysMessInDB = false;

		String ownMessProp = getProperty("allow-user-register",user,true);
		if ("true".equals(ownMessProp) && sendCaptcha==2) {
			PreparedStatement ps = conn.prepareStatement("select NAME from AS_REGISTRATION_MSG where USER_NAME=? and TYPE='2'");
			ps.setString(1,user);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) ownmess=true;
			rs.close(); ps.close();
		}

		// Built-in retry text defaults to French and English. A user lang property such as
		// 'EN,de,fr' narrows it to en and fr, because tokens are lower-cased and only fr and en
		// are kept. A value with neither keeps the default pair.
		String[] lang = {"fr","en"};
		if (!ownmess) {
			PreparedStatement ps = conn.prepareStatement("select NAME from AS_REGISTRATION_MSG where USER_NAME='*' and TYPE='2'");
			ResultSet rs = ps.executeQuery();
			if (rs.next()) sysMessInDB=true;
			rs.close(); ps.close();
			if (sysMessInDB) {
				imageList = new HashMap<String,String>();
				ps = conn.prepareStatement("select NAME from AS_REGISTRATION_MSG where USER_NAME='*' and TYPE='4'");
				rs = ps.executeQuery();
				while (rs.next()) {
					imageList.put(rs.getString(1),"");
				}
				rs.close(); ps.close();
			}
			else {
				try {
					String lng = getProperty("lang",user,true);
					if (lng!=null) {
						StringParser sp = new StringParser(lng,",");
						ArrayList<String> l = new ArrayList<String>();
						while(sp.hasMoreTokens()) {
							String s = sp.nextToken().toLowerCase();
							if ("fr".equals(s) || "en".equals(s)) l.add(s);
						}
						if (l.size()>0) lang = (String[])l.toArray(new String[l.size()]);
					}
				}
				catch(Exception ignore){ignore.printStackTrace();}
			}
		}
		else {
			imageList = new HashMap<String,String>();
			PreparedStatement ps = conn.prepareStatement("select NAME from AS_REGISTRATION_MSG where USER_NAME=? and TYPE='4'");
			ps.setString(1,user);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				imageList.put(rs.getString(1),"");
			}
			rs.close(); ps.close();
		}
		sb = new StringBuilder("");
		boolean hasDealerMessage=false;
		boolean hasWraptorMessage=false;

		if (ownmess) {
			Object[] ret = formatRegistrationRetry(user,userName,imageList,cid,captcha,sb);
			hasWraptorMessage=((Boolean)ret[0]).booleanValue();
			hasDealerMessage=((Boolean)ret[2]).booleanValue();
			images=(HashMap<String,String>)ret[1];
		}
		else if (sysMessInDB) {
			Object[] ret = formatRegistrationRetry("*",userName,imageList,cid,captcha,sb);
			hasWraptorMessage=((Boolean)ret[0]).booleanValue();
			hasDealerMessage=((Boolean)ret[2]).booleanValue();
			images=(HashMap<String,String>)ret[1];
		}
		else {
			// Built-in retry text gets no footers, because both flags are forced true. The buffer
			// opens with <html><body>, languages are separated by <hr>, and
			// formatRegistrationRetry's return value is not used here.
			hasWraptorMessage=true;
			hasDealerMessage=true;
			sb.append("<html><body>");
			for (int lidx=0; lidx < lang.length; lidx++) {
				if (lidx>0) sb.append("<hr>\n");
				formatRegistrationRetry(user,userName,lang[lidx],cid,captcha,sb);
			}
		}
		if (Sp4mwarsManager.getInstance().isProfessionalEdition()) {
			boolean nopub = "true".equals(getProperty("disable-spamwars-information","*",false));
			if (nopub) hasWraptorMessage=true;
		}
		else if (Sp4mwarsManager.getInstance().isEntrepriseEdition()) {
			String s = getDealerMessage(null);
			if (s.length()>0) {
				boolean nopub = "true".equals(getProperty("disable-spamwars-information","*",false));
				if (nopub) hasWraptorMessage=true;
			}
		}
		if (!hasDealerMessage) appendDealerFooter(sb);
		if (!hasWraptorMessage) appendFooter(sb);
		sb.append("</body></html>");
		mm.setHtmlText(sb.toString());

		if ("true".equals(System.getProperty("captcha.image")))
			mm.setImage("code.jpg",att,cid);

		// Only database templates can reference stored images; for built-in text images stays
		// null, which the ownmess || sysMessInDB test guards.
		if ((ownmess ||sysMessInDB) && images.size() > 0) {
			try {
				PreparedStatement ps = conn.prepareStatement("select DATA from AS_REGISTRATION_MSG where USER_NAME=? and NAME=? and TYPE='4'");
				Iterator it = images.keySet().iterator();
				while (it.hasNext()) {
					ps.setString(1,sysMessInDB?"*":user);
					String name = (String)it.next();
					ps.setString(2,(String)images.get(name));
					ResultSet rs = ps.executeQuery();
					if (rs.next()) {
						byte[] buff = rs.getBytes(1);
						File tmp = File.createTempFile("tmp_", ".jpg", attachmentDir);
						tmp.deleteOnExit();
						FileOutputStream fos = new FileOutputStream(tmp);
						fos.write(buff);
						fos.flush();
						fos.close();
						mm.setImage(name+".jpg",tmp,name);
					}
					rs.close();
				}
				ps.close();
			}
			catch(Exception e){e.printStackTrace();}
		}

		return mm;
	}

	// lang is either a language code (default message) or the image list of a message stored in the database
	private Object[] formatRegistrationRetry(String user, String userName, Object lang, String cid, String captcha,
									StringBuilder sb) {
		// A String of fr/en/sp, or french/english/spanish, selects the built-in retry text. Any
		// other argument is cast to the image map, and the user's TYPE '2' row supplies the text;
		// the method returns null if that row is missing. It returns {wraptor flag, images, dealer
		// flag}, and images is null for built-in text.
		String text=null;
		HashMap<String, String> imageList=null;
		HashMap<String, String> images=null;

		if ("fr".equals(lang)||"french".equals(lang)) {
			text = DefaultMessages.getSystemRegistrationRetry("fr");
		}
		else if ("en".equals(lang)||"english".equals(lang)) {
			text = DefaultMessages.getSystemRegistrationRetry("en");
		}
		else if ("sp".equals(lang)||"spanish".equals(lang)) {
			text = DefaultMessages.getSystemRegistrationRetry("sp");
		}
		else {
			imageList = (HashMap)lang;
			images = new HashMap<String, String>();
			try {
				PreparedStatement ps = conn.prepareStatement("select DATA from AS_REGISTRATION_MSG where USER_NAME=? and TYPE='2'");
				ps.setString(1,user);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					byte[] buff = rs.getBytes(1);
					if (buff!=null) text = new String(buff);
				}
				else return null;
				rs.close(); ps.close();
			}
			catch(SQLException e) {e.printStackTrace();}
		}

		boolean hasDealerMessage=false;
		boolean hasWraptorMessage=false;

		if (text!=null) {
			text = StringUtility.replace(text,"[name]",userName);
			text = StringUtility.replace(text,"[nom]",userName);
			// A bare [message] or [dealer] takes the language of a built-in fr or en text; for
			// database text and sp it gets the variant chosen for a null language.
			if (text.indexOf("[message]")!=-1) {
				hasWraptorMessage = true;
				if ("fr".equals(lang)|| "en".equals(lang))
					text = StringUtility.replace(text,"[message]",getWraptorMessage((String)lang));
				else
					text = StringUtility.replace(text,"[message]",getWraptorMessage(null));
			}
			if (text.indexOf("[message:fr]")!=-1) {
				hasWraptorMessage=true;
				text = StringUtility.replace(text,"[message:fr]",getWraptorMessage("fr"));
			}
			if (text.indexOf("[message:en]")!=-1) {
				hasWraptorMessage=true;
				text = StringUtility.replace(text,"[message:en]",getWraptorMessage("en"));
			}
			if (text.indexOf("[message:sp]")!=-1) {
				hasWraptorMessage=true;
				text = StringUtility.replace(text,"[message:sp]",getWraptorMessage("sp"));
			}
			if (text.indexOf("[message:it]")!=-1) {
				hasWraptorMessage=true;
				text = StringUtility.replace(text,"[message:it]",getWraptorMessage("it"));
			}
			if (text.indexOf("[message:de]")!=-1) {
				hasWraptorMessage=true;
				text = StringUtility.replace(text,"[message:de]",getWraptorMessage("de"));
			}
			if (text.indexOf("[dealer]")!=-1) {
				hasDealerMessage = true;
				if ("fr".equals(lang)|| "en".equals(lang))
					text = StringUtility.replace(text,"[dealer]",getDealerMessage((String)lang));
				else
					text = StringUtility.replace(text,"[dealer]",getDealerMessage(null));
			}
			if (text.indexOf("[dealer:fr]")!=-1) {
				hasDealerMessage=true;
				text = StringUtility.replace(text,"[dealer:fr]",getDealerMessage("fr"));
			}
			if (text.indexOf("[dealer:en]")!=-1) {
				hasDealerMessage=true;
				text = StringUtility.replace(text,"[dealer:en]",getDealerMessage("en"));
			}
			if (text.indexOf("[dealer:sp]")!=-1) {
				hasDealerMessage=true;
				text = StringUtility.replace(text,"[dealer:sp]",getDealerMessage("sp"));
			}
			if (text.indexOf("[dealer:it]")!=-1) {
				hasDealerMessage=true;
				text = StringUtility.replace(text,"[dealer:it]",getDealerMessage("it"));
			}
			if (text.indexOf("[dealer:de]")!=-1) {
				hasDealerMessage=true;
				text = StringUtility.replace(text,"[dealer:de]",getDealerMessage("de"));
			}
			// The captcha is placed at [code], or appended centred after the text when the
			// template has none, so a template without the placeholder still shows the code.
			if (text.indexOf("[code]")!=-1) {
				if ("true".equals(System.getProperty("captcha.image")))
					text = StringUtility.replace(text,"[code]","<img src=\"cid:"+cid+"\"/>");
				else
					text = StringUtility.replace(text,"[code]",spacize(captcha));
			}
			else {
				if ("true".equals(System.getProperty("captcha.image")))
					text += "<br><br><center><img src=\"cid:"+cid+"\"/></center>\n";
				else
					text += "<br><br><center><font size=+1><b>"+spacize(captcha)+"</b></font></center>\n";
			}

			int pos;
			while((pos=text.indexOf("[img:")) != -1) {
				int f = text.indexOf(']',pos);
				String img = text.substring(pos+5,f);
				if (imageList.get(img)!=null) {
					text = StringUtility.replace(text,"[img:"+img+"]","<img border=0 src=\"cid:"+img+"\"/>");
					images.put(img,img);
				}
				else
					text = text.substring(0,pos) + text.substring(f+1);
			}
			while((pos=text.indexOf("[link:")) != -1) {
				int f = text.indexOf(']',pos);
				String img = text.substring(pos+6,f);
				if (imageList.get(img)!=null) {
					text = StringUtility.replace(text,"[link:"+img+"]",img);
					images.put(img,img);
				}
				else
					text = text.substring(0,pos) + text.substring(f+1);
			}
			sb.append(text);
		}
		Object[] ret = new Object[3];
		ret[0]=new Boolean(hasWraptorMessage);
		ret[2]=new Boolean(hasDealerMessage);
		ret[1]=images;
		return ret;
	}

	// Builds an automatic absence reply to from. The user's AS_VACATION_MSG row is used when
	// allow-user-notification is 'true', otherwise the '*' row. The row gives the date pattern,
	// the type ('html' or plain text) and the text; DefaultMessages.getSystemVacation is used when
	// the text is empty. The reply comes from aliasAddr when isAlias, else from to. endTime is in
	// epoch milliseconds, and zero or less leaves [end]/[fin] in place.
	public MailMessage getVacationMail(String user,String userName,String from,String to,boolean isAlias,String aliasAddr,
			long endTime,MailMessage mail,long time) throws Exception {
		mkAttDir();
		String text = null;
		String dateFormat = "dd/MM/yyyy";
		String ownMessProp = getProperty("allow-user-notification",user,true);
		PreparedStatement ps = conn.prepareStatement("select DATE_FORMAT,TYPE,TEXT from AS_VACATION_MSG where USER_NAME=?");
		if ("true".equals(ownMessProp)) {
			ps.setString(1,user);
		}
		else {
			ps.setString(1,"*");
		}
		ResultSet rs = ps.executeQuery();
		String type="text";
		if (rs.next()) {
			dateFormat = rs.getString(1);
			type = rs.getString(2);
			byte[] buff = rs.getBytes(3);
			if (buff!=null) {
				text = new String(buff);
			}
		}
		rs.close();
		ps.close();
		String reply = to;
		if (isAlias) reply = aliasAddr;
		boolean htmlText = "html".equals(type);
		if (text==null || text.length()==0)
			text = DefaultMessages.getSystemVacation();
		if (mail!=null) {
			// In HTML replies the subject and the sender are escaped; in plain text they are
			// inserted raw. Without an original mail [subject]/[sujet] become empty.
			String mailSubject = htmlText ? escapeHtml(mail.getSubject()) : mail.getSubject();
			text = StringUtility.replace(text,"[sujet]",mailSubject);
			text = StringUtility.replace(text,"[subject]",mailSubject);
		}
		else {
			text = StringUtility.replace(text,"[sujet]","");
			text = StringUtility.replace(text,"[subject]","");
		}
		text = StringUtility.replace(text,"[from]",htmlText ? escapeHtml(from) : from);
		text = StringUtility.replace(text,"[to]",reply);
		if (userName==null) userName="";
		text = StringUtility.replace(text,"[name]",userName);
		text = StringUtility.replace(text,"[nom]",userName);
		if (text.indexOf("[date]")!=-1) {
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			if (mail!=null && mail.getDate()!=null)
				text = StringUtility.replace(text,"[date]",sdf.format(mail.getDate()));
			else
				text = StringUtility.replace(text,"[date]",sdf.format(new java.util.Date()));
		}
		// DateFormat.format accepts the Long as milliseconds since the epoch and renders it with
		// the row's date pattern, dd/MM/yyyy by default.
		if (endTime>0 && text.indexOf("[end]")!=-1) {
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			text = StringUtility.replace(text,"[end]",sdf.format(Long.valueOf(endTime)));
		}
		if (endTime>0 && text.indexOf("[fin]")!=-1) {
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			text = StringUtility.replace(text,"[fin]",sdf.format(Long.valueOf(endTime)));
		}

		// If neither contact-name nor contact-mail is set, each [contact]...[/contact] block is
		// removed, and a lone [contact] loses only the tag. Otherwise [contact-name] and
		// [contact-mail] are filled (empty when unset) and only the tags are stripped, so the
		// block content stays. 9 and 10 are the tag lengths.
		String contactName = getProperty("contact-name",user,false);
		String contactMail = getProperty("contact-mail",user,false);
		int begin;
		if (contactName==null&&contactMail==null){
			while((begin=text.indexOf("[contact]"))!=-1) {
				int end = text.indexOf("[/contact]",begin);
				if (end!=-1)
					text = text.substring(0,begin)+text.substring(end+10);
				else
					text = text.substring(0,begin)+text.substring(begin+9);
			}
		}
		else {
			if (contactName!=null) text = StringUtility.replace(text,"[contact-name]",contactName);
			else text = StringUtility.replace(text,"[contact-name]","");
			if (contactMail!=null) text = StringUtility.replace(text,"[contact-mail]",contactMail);
			else text = StringUtility.replace(text,"[contact-mail]","");
			while((begin=text.indexOf("[contact]"))!=-1) {
				text=text.substring(0,begin)+text.substring(begin+9);
				int end = text.indexOf("[/contact]");
				if (end!=-1)
					text = text.substring(0,end)+text.substring(end+10);
			}
		}

		MailMessage vacation = new MailMessage();
		vacation.setAttachmentDir(attachmentDir);
		vacation.setDate(new java.util.Date());
		vacation.setName(time+"_0004");
		vacation.setFromAddress(reply);
		vacation.setToAddress(from);
		// The subject is fixed and bilingual whatever the template language.
		vacation.setSubject("Re: Notification automatique d'absence / Automatic notification of absence");
		// Only HTML replies resolve [img:] and [link:] tags and attach images; plain text is set
		// as it is, tags included.
		if ("html".equals(type)) {
			HashMap<String,String> imageList = new HashMap<String,String>();
			HashMap<String,String> images = new HashMap<String,String>();
			// Stored images are looked up for the same owner as the text row, the user or '*'.
			ps = conn.prepareStatement("select NAME from AS_REGISTRATION_MSG where USER_NAME=? and TYPE='4'");
			ps.setString(1,"true".equals(ownMessProp)?user:"*");
			rs = ps.executeQuery();
			while (rs.next()) {
				imageList.put(rs.getString(1),"");
			}
			rs.close(); ps.close();
			int pos;
			while((pos=text.indexOf("[img:")) != -1) {
				int f = text.indexOf(']',pos);
				String img = text.substring(pos+5,f);
				if (imageList.get(img)!=null) {
					text = StringUtility.replace(text,"[img:"+img+"]","<img border=0 src=\"cid:"+img+"\"/>");
					images.put(img,img);
				}
				else
					text = text.substring(0,pos) + text.substring(f+1);
			}
			while((pos=text.indexOf("[link:")) != -1) {
				int f = text.indexOf(']',pos);
				String img = text.substring(pos+6,f);
				if (imageList.get(img)!=null) {
					text = StringUtility.replace(text,"[link:"+img+"]",img);
					images.put(img,img);
				}
				else
				text = text.substring(0,pos) + text.substring(f+1);
			}
			vacation.setHtmlText(text);
			if (images.size() > 0) {
				try {
					ps = conn.prepareStatement("select DATA from AS_REGISTRATION_MSG where USER_NAME=? and NAME=? and TYPE='4'");
					Iterator it = images.keySet().iterator();
					while (it.hasNext()) {
						ps.setString(1,"true".equals(ownMessProp)?user:"*");
						String name = (String)it.next();
						ps.setString(2,images.get(name));
						rs = ps.executeQuery();
						if (rs.next()) {
							byte[] buff = rs.getBytes(1);
							File tmp = File.createTempFile("tmp_", ".jpg", attachmentDir);
							tmp.deleteOnExit();
							FileOutputStream fos = new FileOutputStream(tmp);
							fos.write(buff);
							fos.flush();
							fos.close();
							vacation.setImage(name+".jpg",tmp,name);
						}
						rs.close();
					}
					ps.close();
				}
				catch(Exception e){e.printStackTrace();}
			}
		}
		else
			vacation.setText(text);
		// The checksum header is added after text and images are set.
		vacation.addHeader("X-SP4MWARS-MESSAGE",vacation.getMD5Sum());

		return vacation;
	}

	// Finds the user owning remoteAddr and assembles a MailUser from AS_USERS, MAIL_USERS,
	// AS_VACATION_MSG and AS_USERALIAS. For an unknown address, personal and professional editions
	// fall back to the first AS_USERS row. Gateway mode tries the local part as a user name when
	// the domain is local. Other modes return null. It also returns null when the user has no
	// MAIL_USERS row. The block mode and send-captcha values from MAIL_USERS replace those read
	// from AS_USERS.
	public MailUser getMailUser(String remoteAddr) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("select USER_NAME,BLOCK_MODE,SEND_CAPTCHA,CDATE,GREY_HEADER,BLACK_HEADER from AS_USERS where REMAIL=?");
		ps.setString(1,remoteAddr);
		ResultSet rs = ps.executeQuery();
		if (!rs.next()) {
			rs.close(); ps.close();
			boolean usePrmax=false;
			if (Sp4mwarsManager.getInstance().isPersonalEdition()
				 || Sp4mwarsManager.getInstance().isProfessionalEdition()) {
				usePrmax=true;
			}
			else if (Sp4mwarsManager.getInstance().isGatewayMode()) {
				int at = remoteAddr.indexOf('@');
				if (at==-1) return null;
				String dom = remoteAddr.substring(at+1);
				if (!SMTPMessage.getConfigurationManager().isLocalDomain(dom)) return null;
				String user = remoteAddr.substring(0,at);
				ps = conn.prepareStatement("select USER_NAME,BLOCK_MODE,SEND_CAPTCHA,CDATE,GREY_HEADER,BLACK_HEADER from AS_USERS where USER_NAME=?");
				ps.setString(1,user);
				rs = ps.executeQuery();
				if (!rs.next()) {
					rs.close(); ps.close();
					return null;
				}
			}
			else return null;

			// The first row the database returns is used, whatever its address.
			if (usePrmax) {
				ps = conn.prepareStatement("select USER_NAME,BLOCK_MODE,SEND_CAPTCHA,CDATE,GREY_HEADER,BLACK_HEADER from AS_USERS");
				rs = ps.executeQuery();
				if (!rs.next()) {
					rs.close(); ps.close();
					return null;
				}
			}
		}
		String user = rs.getString(1);
		int blockMode = rs.getInt(2);
		int sendCaptcha = rs.getInt(3);
		long cdate = rs.getLong(4);
		String greyHeader = rs.getString(5);
		String blackHeader = rs.getString(6);
		rs.close(); ps.close();
		ps = conn.prepareStatement("select FORWARD,DELIVER_LOCAL,AUTO_REPLY,NAME,BLOCK_MODE,SEND_CAPTCHA from MAIL_USERS where USER_NAME=?");
		ps.setString(1,user);
		rs = ps.executeQuery();
		if (!rs.next()) {
			rs.close(); ps.close();
			return null;
		}
		MailUser mu = new MailUser();
		mu.setRemail(remoteAddr);
		mu.setBlockMode(blockMode);
		mu.setSendCaptcha(sendCaptcha);
		mu.setCdate(cdate);
		mu.setGreyHeader(greyHeader);
		mu.setBlackHeader(blackHeader);
		mu.setUser(user);
		int idx=1;
		mu.setForward(rs.getString(idx++));
		mu.setDeliverBothLocalAndForward("1".equals(rs.getString(idx++)));
		// AUTO_REPLY is a bit set: 1 enables the auto reply and 2 HTML replies, so '3' sets both;
		// null or non-numeric values leave both off.
		String ar = rs.getString(idx++);
		try {
			int a = Integer.parseInt(ar);
			if ((a&1)==1) mu.setAutoReply(true);
			if ((a&2)==2) mu.setUseHtml(true);
		}
		catch(Exception ignore){}
		mu.setName(rs.getString(idx++));
		if (mu.getName()==null) mu.setName("");
		blockMode = rs.getInt(idx++);
		sendCaptcha = rs.getInt(idx++);
		mu.setBlockMode(blockMode);
		mu.setSendCaptcha(sendCaptcha);
		rs.close();
		ps.close();
		// The absence end date, date pattern and text come from the user's own row only.
		ps = conn.prepareStatement("select END_DATE,DATE_FORMAT,TEXT from AS_VACATION_MSG where USER_NAME=?");
		ps.setString(1,user);
		rs = ps.executeQuery();
		if (rs.next()) {
			mu.setAutoReplyEnd(rs.getLong(1));
			mu.setReplyDateFormat(rs.getString(2));
			byte[] buff = rs.getBytes(3);
			if (buff!=null) {
				mu.setReplyText(new String(buff));
			}
		}
		rs.close();
		ps.close();
		ps = conn.prepareStatement("select ALIAS from AS_USERALIAS where USER_NAME=?");
		ps.setString(1,user);
		rs = ps.executeQuery();
		ArrayList<String> l = new ArrayList<String>();
		while(rs.next()){
			l.add(rs.getString(1));
		}
		rs.close();
		ps.close();
		if (l.size()>0) {
			mu.setAlias((String[])l.toArray(new String[l.size()]));
		}
		return mu;
	}

	// Loads a user's full MAIL_USERS row by column position, plus absence data, aliases and the
	// external address. The positions follow the insert in createUserDynamically: 1 user, 2
	// password, 3 forward, 4 forgot, 5 forgot answer, 6 deliver-local flag, 7 auto-reply bits, 8
	// own question, 9 display name, 11 block mode, 12 send captcha. Column 10 receives the
	// creation time there and is not read. It returns null for an unknown user.
	public MailUser getForwardMailUser(String user) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(
			"select * from MAIL_USERS where USER_NAME=?");
		ps.setString(1,user);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			MailUser mu = new MailUser();
			mu.setUser(rs.getString(1));
			String s = rs.getString(2);
			// The insert stores Cipher.crypt of a 'WL' prefix plus the password. A decrypted value
			// with that prefix loses it. Any other value, or an UnsupportedOperationException from
			// decrypt, keeps the stored string.
			try {
				String p = Cipher.decrypt("WL",s);
				if (p.startsWith("WL")) s=p.substring(2);
			}
			catch(UnsupportedOperationException uoe){
			}
			mu.setPassword(s);
			mu.setForward(rs.getString(3));
			mu.setForgot(rs.getString(4));
			if (mu.getForgot()==null) mu.setForgot("");
			mu.setForgotAnswer(rs.getString(5));
			if (mu.getForgotAnswer()==null) mu.setForgotAnswer("");
			mu.setDeliverBothLocalAndForward("1".equals(rs.getString(6)));
			String ar = rs.getString(7);
			try {
				int a = Integer.parseInt(ar);
				if ((a&1)==1) mu.setAutoReply(true);
				if ((a&2)==2) mu.setUseHtml(true);
			}
			catch(Exception ignore){}
			mu.setOwnquestion(rs.getString(8));
			mu.setName(rs.getString(9));
			if (mu.getName()==null) mu.setName("");
			mu.setBlockMode(rs.getInt(11));
			mu.setSendCaptcha(rs.getInt(12));
			rs.close();
			ps.close();
			ps = conn.prepareStatement("select END_DATE,DATE_FORMAT,TEXT from AS_VACATION_MSG where USER_NAME=?");
			ps.setString(1,user);
			rs = ps.executeQuery();
			if (rs.next()) {
				mu.setAutoReplyEnd(rs.getLong(1));
				mu.setReplyDateFormat(rs.getString(2));
				byte[] buff = rs.getBytes(3);
				if (buff!=null) {
					mu.setReplyText(new String(buff));
				}
			}
			rs.close();
			ps.close();
			ps = conn.prepareStatement("select ALIAS from AS_USERALIAS where USER_NAME=?");
			ps.setString(1,user);
			rs = ps.executeQuery();
			ArrayList<String> l = new ArrayList<String>();
			while(rs.next()){
				l.add(rs.getString(1));
			}
			rs.close();
			ps.close();
			if (l.size()>0)
				mu.setAlias((String[])l.toArray(new String[l.size()]));

			ps = conn.prepareStatement("select REMAIL from AS_USERS where USER_NAME=?");
			ps.setString(1,user);
			rs = ps.executeQuery();
			// With several REMAIL rows the last one read is kept.
			while(rs.next()){
				mu.setRemail(rs.getString(1));
			}
			rs.close(); ps.close();

			return mu;
		}
		rs.close(); ps.close();
		return null;
	}



	// Makes sure a user exists. If MAIL_USERS has no row, one is inserted with auto-reply '0',
	// block mode 0, send-captcha 1 and the current time, and the user is registered with
	// Sp4mwarsManager. Otherwise the stored settings are loaded into mu. Next, every local domain
	// gets an AS_USERS row user@domain unless one exists. Finally a plain-text notice is delivered
	// unless disable-create-account-notification is 'true'.
	public void createUserDynamically(MailUser mu) throws SQLException {
		mkAttDir();

		PreparedStatement ps = conn.prepareStatement(
			"select FORWARD,DELIVER_LOCAL,AUTO_REPLY,NAME,BLOCK_MODE,SEND_CAPTCHA from MAIL_USERS where USER_NAME=?");
		ps.setString(1,mu.getUser());
		ResultSet rs = ps.executeQuery();
		boolean created=false;
		if (!rs.next()) {
			rs.close();
			ps.close();
			created=true;
			ps = conn.prepareStatement(
				"insert into MAIL_USERS values(?,?,?,?,?,?,'0',?,?,?,0,1)");
			ps.setString(1,mu.getUser());
			// An absent password is stored as an empty string; otherwise the 'WL' prefix is added
			// before encryption, and getForwardMailUser strips it after decrypting.
			String pass="";
			if (mu.getPassword()!=null)
				pass = Cipher.crypt("WL", "WL" + mu.getPassword());
			ps.setString(2,pass);
			ps.setString(3,mu.getForward());
			ps.setString(4,mu.getForgot());
			ps.setString(5,mu.getForgotAnswer());
			ps.setString(6,mu.getDeliverBothLocalAndForward()?"1" : "0");
			ps.setString(7,mu.getOwnquestion());
			ps.setString(8,mu.getName());
			ps.setLong(9,System.currentTimeMillis());
			ps.executeUpdate();
			ps.close();

			Sp4mwarsManager.getInstance().addUser(mu.getUser());
		}
		else {
			mu.setForward((String)rs.getString(1));
			mu.setDeliverBothLocalAndForward("1".equals(rs.getString(2)));
			String ar = rs.getString(3);
			try {
				int a = Integer.parseInt(ar);
				if ((a&1)==1) mu.setAutoReply(true);
				if ((a&2)==2) mu.setUseHtml(true);
			}
			catch(Exception ignore){}
			mu.setName(rs.getString(4));
			if (mu.getName()==null) mu.setName("");
			mu.setBlockMode(rs.getInt(5));
			mu.setSendCaptcha(rs.getInt(6));
			rs.close(); ps.close();
		}

		// New AS_USERS rows take block mode, send-captcha and header settings from mu, with CDATE
		// 0; existing rows are left unchanged.
		String[] domains = ConfigurationManager.getInstance().getLocalDomains();
		for (int i=0; i < domains.length; i++) {
			String remail = mu.getUser()+"@"+domains[i];
			ps = conn.prepareStatement("select * from AS_USERS where REMAIL=? and USER_NAME=?");
			ps.setString(1,remail);
			ps.setString(2,mu.getUser());
			rs = ps.executeQuery();
			if (rs.next()) {
				rs.close(); ps.close();
			}
			else {
				rs.close(); ps.close();
				ps = conn.prepareStatement("insert into AS_USERS (REMAIL,USER_NAME,BLOCK_MODE,SEND_CAPTCHA,GREY_HEADER,BLACK_HEADER,CDATE) values(?,?,?,?,?,?,0)");
				ps.setString(1,remail);
				ps.setString(2,mu.getUser());
				ps.setInt(3,mu.getBlockMode());
				ps.setInt(4,mu.getSendCaptcha());
				ps.setString(5,mu.getGreyHeader());
				ps.setString(6,mu.getBlackHeader());
				ps.executeUpdate();
				ps.close();
			}
		}

		boolean disableCreateAccountNotification = "true".equals(getProperty("disable-create-account-notification","*",false));
		if (!disableCreateAccountNotification) {
			MailMessage mm = new MailMessage();
			mm.setAttachmentDir(attachmentDir);
			// The notice language follows the JVM default locale: French for fr, English for any
			// other language.
			String lang = Locale.getDefault().getLanguage().toLowerCase();
			if ("fr".equals(lang)) mm.setSubject("Nouveau compte "+spamwars);
			else mm.setSubject("New "+spamwars+" account");
			StringBuilder sb = new StringBuilder("");
			if ("fr".equals(lang)) {
				sb.append("Votre compte ").append(spamwars).append(" \"").append(mu.getUser()).append("\"");
				if (created) sb.append(" a été créé avec succés.\n");
				else sb.append(" a été mis à jour avec succés.\n");
			}
			else {
				sb.append("Your account ").append(spamwars).append(" \"").append(mu.getUser()).append("\"");
				if (created) sb.append(" has been successfully created.\n");
				else sb.append(" has been successfully updated.\n");
			}
			if ("fr".equals(lang)) sb.append("\nL'adresse \"").append(mu.getRemail()).append("\" est maintenant protégée par ce compte.\n\n");
			else sb.append("\nThe address \"").append(mu.getRemail()).append("\" is now protected by this account.\n\n");
			try {
				StringBuilder su = new StringBuilder("");
				if ("fr".equals(lang)) {
					su.append("Connectez-vous à l'administration ").append(spamwars).append(" par l'URL :\n");
				}
				else {
					su.append("Connect to the ").append(spamwars).append(" administration using the URL :\n");
				}
				if (Sp4mwarsManager.getInstance().getHttpAdministrationUrl()!=null
					 && Sp4mwarsManager.getInstance().getHttpAdministrationUrl().length()>0) {
					su.append(Sp4mwarsManager.getInstance().getHttpAdministrationUrl());
				}
				else {
					su.append("http://").append(InetAddress.getLocalHost().getHostName()).append(":");
					su.append(Manager.getInstance().getZenvizoServer().getTomcatConfig().getHttpPort());
					su.append("/spamwars/\n\n");
				}
				su.append("\n\n");
				sb.append(su.toString());
			} catch(Exception ignore){}
			// The password appears only for a newly created account with a known password;
			// otherwise the text tells the user to use the mailbox password.
			if (created && mu.getPassword()!=null) {
				if ("fr".equals(lang))
					sb.append("Votre mot de passe pour accéder à votre compte est '").append(mu.getPassword()).append("'\n\n");
				else
					sb.append("Your password to access your account is '").append(mu.getPassword()).append("'\n\n");
			}
			else {
				if("fr".equals(lang)) sb.append("Utilisez le mot de passe de votre messagerie pour accéder à ce compte.\n\n");
				else sb.append("Use your email password to access to your account.\n\n");
			}
			mm.setText(sb.toString());
			mm.setFromAddress(getRegistrationEmailAddress());
			mm.setToAddress(mu.getRemail());
			mm.setDate(new java.util.Date());
			try {
				// The notice is written to a temporary RFC 822 file and forwarded to
				// user@getDomain(), not to the To address set above. The file is then deleted, and
				// errors are printed.
				File attachmentDir = this.attachmentDir;
				File rfc822file = File.createTempFile("mail",".tmp",attachmentDir);
				mm.writeTo(rfc822file);
				String mailTo = mu.getUser()+"@"+getDomain();
				forwardMail(rfc822file,mm.getFromAddress(),mailTo,null);
				rfc822file.delete();
			} catch (Exception e){e.printStackTrace();}
		}
	}

	// Appends <hr> and the dealer text only when that text is non-empty.
	private void appendDealerFooter(StringBuilder sb) {
		String s = getDealerMessage(null);
		if (s.length()>0) sb.append("<hr>\n").append(s);
	}

	// Reads the dealer text from the classpath resource dist-<lang>.dat. If that resource is
	// absent, the null stream makes the reader constructor throw and dist.dat is read instead;
	// with lang null the name is dist-null.dat. Lines are joined without separators and decrypted
	// with Cipher, and a non-empty result gets a leading <br>. Any failure gives an empty string,
	// which disables the dealer footer.
	private String getDealerMessage(String lang) {
		try {
			BufferedReader fin=null;
			StringBuilder ss = new StringBuilder();
			try {
				fin=new BufferedReader(new InputStreamReader(this.getClass().getClassLoader().getResourceAsStream("dist-"+lang+".dat" )));
			}
			catch(Exception ex) {
				fin=new BufferedReader(new InputStreamReader(this.getClass().getClassLoader().getResourceAsStream("dist.dat" )));
			}
			String l;
			while ((l = fin.readLine()) != null) {
				ss.append(l);
			}
			fin.close();
			l = Cipher.decrypt("WL", ss.toString());
			if (l.length() > 0) l = "<br>" + l;
			return l;
		} catch(Exception e) {return "";}
	}


	// Appends <hr> and the product text; getWraptorMessage(null) returns non-empty text, so this
	// footer appears whenever it is called.
	private void appendFooter(StringBuilder sb) {
		String s = getWraptorMessage(null);
		if (s.length()>0) sb.append("<hr>\n").append(s);
	}

	// Returns the product information text for fr, en, sp, it or de; any other value, null
	// included, gives French and English together. Personal edition gets a wording with a download
	// link, and de uses that wording in every edition.
	private String getWraptorMessage(String lang) {

		StringBuilder sb = new StringBuilder();
		if ("fr".equals(lang)) {
			if (!Sp4mwarsManager.getInstance().isPersonalEdition()) {
				sb.append("<br><i><b>SpamWars</b> est un antispam multi-plateforme (Windows, MacOS, Unix/Linux)\n");
			}
			else {
				sb.append("<br><i><b>SpamWars Edition Personnelle</b> est un antispam gratuit multi-plateforme (Windows, MacOS, Unix/Linux)");
				sb.append(" que vous pouvez télécharger <a href=http://www.vendor.example/download.html>ICI</a></i><br>\n");
			}
		}
		else if ("en".equals(lang)) {
			if (!Sp4mwarsManager.getInstance().isPersonalEdition()) {
				sb.append("<br><i><b>SpamWars</b> is a multi-plateform antispam product (Windows, MacOS, Unix/Linux)\n");
			}
			else {
				sb.append("<br><i><b>SpamWars Personal edition</b> is a free multi-plateform antispam product (Windows, MacOS, Unix/Linux)");
				sb.append(" that you can download <a href=http://www.vendor.example/download.html>HERE</a></i><br>\n");

			}
		}
		else if ("sp".equals(lang)) {
			if (!Sp4mwarsManager.getInstance().isPersonalEdition()) {
				sb.append("<br><i><b>SpamWars</b> es un multi-plataforma producto anti-spam (Windows, MacOS, Unix/Linux)\n");
			}
			else {
				sb.append ("<br><i><b>La Edición Personal SpamWars</b> es un producto gratuito anti-spam por Example Laboratories.");
				sb.append(" Lo puede descargar <a href=http://www.vendor.example/download.html>AQUI</a></i><br>\n");
			}
		}
		else if ("it".equals(lang)) {
			if (!Sp4mwarsManager.getInstance().isPersonalEdition()) {
				sb.append("<br><i><b>SpamWars</b> è un prodotto antispam multi-plataform (Windows, MacOS, Unix/Linux)\n");
			}
			else {
				sb.append ("<br><i><b>SpamWars Personal Edition</b> è un prodotto gratuito antispam da Example Laboratories");
				sb.append(" che potete scaricare <a href=http://www.vendor.example/download.html>QUI</a></i><br>\n");
			}
		}
		else if ("de".equals(lang)) {
			sb.append ("<br><i><b>SpamWars Personal Edition</b> ist eine kostenlose Anti-Spam Loesung die Sie ");
			sb.append("<a href=http://www.vendor.example/download.html>HIER</a> herunterladen koennen.<br>\n");
		}

		else {
			if (!Sp4mwarsManager.getInstance().isPersonalEdition()) {
				sb.append("<br><i><b>SpamWars</b> est un antispam multi-plateforme (Windows, MacOS, Unix/Linux)");
				sb.append("<br><b>SpamWars</b> is a multi-plateform antispam product (Windows, MacOS, Unix/Linux)\n");
			}
			else {
				sb.append("<br><i><b>SpamWars Edition Personnelle</b> est un antispam gratuit multi-plateforme (Windows, MacOS, Unix/Linux)");
				sb.append(" que vous pouvez télécharger <a href=http://www.vendor.example/download.html>ICI</a><br>\n");
				sb.append("<br><b>SpamWars Personal Edition</b> is a free multi-plateform antispam product (Windows, MacOS, Unix/Linux)");
				sb.append(" that you can download <a href=http://www.vendor.example/download.html>HERE</a></i><br>\n");
			}
		}
		return sb.toString();
	}


	// Escapes the five HTML-special characters; example: a<b & 'c' becomes a&lt;b &amp;
	// &#39;c&#39;. null is returned as null.
	private static String escapeHtml(String s) {
		if (s==null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i=0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// renders the captcha code as a table, with a random number of spaces after each character
	private String spacize(String s) {
		// Each character is upper-cased and followed by 2 to 6 non-breaking spaces: the loop
		// redraws until the value in 0..5 is non-zero, and one is then added. Example: 'ab' can
		// render as A&nbsp;&nbsp;B&nbsp;&nbsp;&nbsp; inside the bordered cell.
		StringBuilder sb = new StringBuilder("<table border=1 cellspacing=1 cellpadding=10><tr><td><font size=+1><b>");
		for(int i = 0; i < s.length(); i++) {
			sb.append(Character.toUpperCase(s.charAt(i)));
			int x = 0;
			while ((x = (int) (Math.random() * 6.0)) == 0);
			x++;
			for(int ii = 0; ii < x; ii++) {
				sb.append("&nbsp;");
			}
		}
		sb.append("</b></font></td></tr></table>");
		return sb.toString();
	}
}
