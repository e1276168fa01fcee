package zenvizo.spamwars.system.antispam;

/**
 * Plain state for one mail during rule processing. Its package-private fields are read and written
 * directly by the rule code.
 */
public class RuleDef {
	boolean foundSender=false;
	//the email address the mail is addressed to
	String toAddr="";
	String fromDomainPart="";
	//the status of the ruleset after rule processing
	String status="";
	//the captcha of this mail
	String captcha="";
	//the date the mail was received
	long date=0;
	//do we decided to inform user by sending him a mail ?
	boolean sendMail = false;
	boolean isSpam=false;
	//is toAddr a mailalias ?
	boolean isAlias=false;
	//if toAddr is a mailalias, this is the target address (email address without alias)
	String aliasAddr=null;
	//do we want to inhibit return-to-sender mail ?
	boolean dontSendAutoReply=false;
	//how many mail user of receiver has processed until now
	int nbMail=0;
	//domain exists on our server ?
	boolean domainFound=false;
	//is the mail saved in database ?
	boolean savedInDatabase=false;
	//if set mail is rejected if fromaddr does not end with given string
	String requiredName=null;
	//if blockMode=1 we blocks all mail to receiver except those which match requiredName (case insensitive). 
	//If blockMode=0 requiredName is ignored.
	int blockMode=0;
	//true if mail does not match requiredName
	boolean foundBadName=false;
	boolean useName=false;
	//plugin process to use
	String pluginName;

	/**
	 * Covers only four fields. Empty defaults print as blanks, not "null".
	 */
	public String toString() {
		return "foundSender="+foundSender+" toAddr="+toAddr+" status="+status+" captcha="+captcha;
	}

}
