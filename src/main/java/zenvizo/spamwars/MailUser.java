/*
 * Holds one mail account's settings as a serializable bean with plain getters and setters. The
 * fields cover login, forwarding, recovery question, blocking and captcha modes, auto-reply,
 * aliases and role flags. Aliases can be read and written either as an array or as one
 * comma-joined string, and toString prints a fixed subset of fields on one line.
 */
package zenvizo.spamwars;

import java.io.Serializable;
import java.util.ArrayList;

import zenvizo.util.StringParser;

public class MailUser implements Serializable
{
  /**
   * A fixed value keeps earlier serialized instances readable after recompiling, as long as the
   * field layout stays compatible.
   */
  static final long serialVersionUID=-8673840507310901687L;
  String user;
  String name;
  String olduser;
  String password;
  String oldpassword;
  String forward;
  /**
   * Private unlike its neighbours, so other classes in the package reach it only through the
   * setter and getter.
   */
  private boolean deliverBothLocalAndForward=false;
  String forgot;
  String ownquestion;
  String forgotAnswer;
  /**
   * A new user starts with block mode 0 and captcha sending 1; every other numeric field starts at
   * 0.
   */
  int blockMode=0;
  int sendCaptcha=1;
  String greyHeader;
  String blackHeader;
  boolean autoReply;
  boolean useHtml;
  String replyText;
  /**
   * May be null when no aliases are set; getAliasString treats null as an empty list.
   */
  String[] alias;
  long autoReplyEnd;
  String replyDateFormat;
  String remail;
  boolean licensed;
  long cdate;
  boolean smtpUser;
  int routed;
  int blocked;
  String domainId;
  boolean admin;
  boolean supervisor;

  public long getAutoReplyEnd()
  {
    return autoReplyEnd;
  }

  public void setAutoReplyEnd(long autoReplyEnd)
  {
    this.autoReplyEnd=autoReplyEnd;
  }

  public String getReplyDateFormat()
  {
    return replyDateFormat;
  }

  public void setReplyDateFormat(String replyDateFormat)
  {
    this.replyDateFormat=replyDateFormat;
  }
  
  public String getUser()
  {
    return user;
  }

  public void setUser(String s)
  {
    user=s;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String s)
  {
    name=s;
  }

  public String getOlduser()
  {
    return olduser;
  }

  public void setOlduser(String s)
  {
    this.olduser=s;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String s)
  {
    this.password=s;
  }

  public String getOldpassword()
  {
    return oldpassword;
  }

  public void setOldpassword(String s)
  {
    this.oldpassword=s;
  }

  public String getForward()
  {
    return forward;
  }

  public void setForward(String s)
  {
    this.forward=s;
  }

  public String getOwnquestion()
  {
    return ownquestion;
  }

  public void setOwnquestion(String s)
  {
    this.ownquestion=s;
  }

  public void setDeliverBothLocalAndForward(boolean b)
  {
    deliverBothLocalAndForward=b;
  }

  public boolean getDeliverBothLocalAndForward()
  {
    return deliverBothLocalAndForward;
  }

  public String getForgot()
  {
    return forgot;
  }

  public void setForgot(String s)
  {
    this.forgot=s;
  }

  public String getForgotAnswer()
  {
    return forgotAnswer;
  }

  public void setForgotAnswer(String p)
  {
    this.forgotAnswer=p;
  }

  public int getBlockMode()
  {
    return blockMode;
  }

  public void setBlockMode(int p)
  {
    this.blockMode=p;
  }

  public int getSendCaptcha()
  {
    return sendCaptcha;
  }

  public void setSendCaptcha(int p)
  {
    this.sendCaptcha=p;
  }

  public String getGreyHeader()
  {
    return greyHeader;
  }

  public void setGreyHeader(String s)
  {
    this.greyHeader=s;
  }

  public String getBlackHeader()
  {
    return blackHeader;
  }

  public void setBlackHeader(String s)
  {
    this.blackHeader=s;
  }

  public boolean getAutoReply()
  {
    return autoReply;
  }

  public void setAutoReply(boolean b)
  {
    this.autoReply=b;
  }

  public boolean getUseHtml()
  {
    return useHtml;
  }
  
  public void setUseHtml(boolean useHtml)
  {
    this.useHtml=useHtml;
  }
         
  public String getReplyText()
  {
    return replyText;
  }

  public void setReplyText(String s)
  {
    replyText=s;
  }

  /**
   * Returns the stored array itself, so a caller that edits its elements changes this user's
   * aliases too.
   */
  public String[] getAlias()
  {
    return alias;
  }

  public void setAlias(String[] s)
  {
    alias=s;
  }

  /**
   * Joins the aliases with commas and no spaces, so {"sales", "info"} gives "sales,info"; a null
   * array or an empty array both give "".
   */
  public String getAliasString()
  {
    if(alias==null)
    {
      return "";
    }
    StringBuilder sb=new StringBuilder();
    for(int i=0;i<alias.length;i++)
    {
      if(i>0)
      {
        sb.append(",");
      }
      sb.append(alias[i]);
    }
    return sb.toString();
  }

  /**
   * The early null assignment does not return, so parsing still runs on the same input afterwards.
   */
  public void setAliasString(String s)
  {
    if(s==null||s.length()==0)
    {
      alias=null;
    }
    StringParser sp=new StringParser(s,",");
    ArrayList<String> l=new ArrayList<String>();
    while(sp.hasMoreTokens())
    {
      l.add(sp.nextToken());
    }
    // The array is replaced only when parsing produced at least one token; otherwise alias keeps
    // what the earlier branch or a previous call left.
    if(l.size()>0)
    {
      alias=(String[])l.toArray(new String[l.size()]);
    }
  }
  
  /**
   * Prints user, names, credentials, recovery data, flags and counters; auto-reply settings,
   * headers, aliases and the creation time are left out.
   */
  public String toString()
  {
    StringBuilder sb=new StringBuilder("user=");
    sb.append(user);
    sb.append(" olduser=").append(olduser);
    sb.append(" name=").append(name);
    sb.append(" pass=").append(password);
    sb.append(" remail=").append(remail);
    sb.append(" licensed=").append(licensed);
    sb.append(" fwd=").append(forward);
    sb.append(" forgot=").append(forgot);
    sb.append(" ownquestion=").append(ownquestion);
    sb.append(" answer=").append(forgotAnswer);
    sb.append(" smtpUser=").append(smtpUser);
    sb.append(" bm=").append(blockMode);
    sb.append(" sc=").append(sendCaptcha);
    sb.append(" routed=").append(routed);
    sb.append(" blocked=").append(blocked);
    sb.append(" domainId=").append(domainId);
    sb.append(" admin=").append(admin);
    sb.append(" supervisor=").append(supervisor);
    return sb.toString();    
  }

  public String getRemail()
  {
    return remail;
  }

  public void setRemail(String remail)
  {
    this.remail=remail;
  }

  public boolean isLicensed()
  {
    return licensed;
  }

  public void setLicensed(boolean licensed)
  {
    this.licensed=licensed;
  }

  public long getCdate()
  {
    return cdate;
  }

  public void setCdate(long cdate)
  {
    this.cdate=cdate;
  }

  public boolean isSmtpUser()
  {
    return smtpUser;
  }

  public void setSmtpUser(boolean smtpUser)
  {
    this.smtpUser=smtpUser;
  }

  public int getRouted()
  {
    return routed;
  }

  public void setRouted(int routed)
  {
    this.routed=routed;
  }

  public int getBlocked()
  {
    return blocked;
  }

  public void setBlocked(int blocked)
  {
    this.blocked=blocked;
  }

  public String getDomainId()
  {
    return domainId;
  }

  public void setDomainId(String domainId)
  {
    this.domainId=domainId;
  }

  public boolean isAdmin()
  {
    return admin;
  }

  public void setAdmin(boolean admin)
  {
    this.admin=admin;
  }

  public boolean isSupervisor()
  {
    return supervisor;
  }

  public void setSupervisor(boolean supervisor)
  {
    this.supervisor=supervisor;
  }

}
