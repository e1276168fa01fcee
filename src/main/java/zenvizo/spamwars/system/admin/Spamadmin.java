/*
 * Declares the remote component interface of an EJB. SpamadminClient looks up SpamadminHome, calls
 * create() to get this interface, invokes operations such as addUser or removeUser, and then calls
 * the inherited remove() to release the bean. Every method crosses RMI and so declares
 * java.rmi.RemoteException; the RuntimeException and IllegalArgumentException clauses are
 * unchecked and the compiler does not enforce them. The int constants are single-bit flags that
 * can be combined. The methods fall into groups for users, mail accounts, sender rules, stored
 * mails, properties, gateway and LDAP, licences, registration messages, configuration, updates,
 * POP and SMTP checks, aliases and grey-listed entries.
 */
package zenvizo.spamwars.system.admin;

public interface Spamadmin extends javax.ejb.EJBObject {
    /**
     * NO_STATUS is zero, the value with no flag set. Each other constant is a distinct power of
     * two from 1 to 1024, so any OR of them fits in 11 bits and stays unambiguous. For example
     * STATUS_OK | STATUS_OK_SMTP is 1 + 256 = 257, and (257 & STATUS_OK_SMTP) != 0 while (257 &
     * STATUS_KO) == 0.
     */
    public static final int NO_STATUS = 0;
    public static final int STATUS_OK = 1;
    public static final int STATUS_KO = 2;
    public static final int STATUS_UNKNOWN = 4;
    public static final int STATUS_BL = 8;
    public static final int STATUS_MD = 16;
    public static final int STATUS_NR = 32;
    public static final int STATUS_DB = 64;
    /**
     * The STATUS_OK_* flags start at 128, above every earlier flag, so none collides with the
     * lower bits; another flag would need the next free power of two, 2048, to keep that property.
     */
    public static final int STATUS_OK_ANSWER= 128;
    public static final int STATUS_OK_SMTP= 256;
    public static final int STATUS_OK_TO = 512;
    public static final int STATUS_OK_BOOK = 1024;

    public String getInfo(String name) throws RuntimeException, java.rmi.RemoteException;

    /**
     * Returns a bare int array, so the meaning of each index is fixed only by the implementation
     * and callers must read it by position.
     */
    public int[] getUserInfo(String account) throws RuntimeException, java.rmi.RemoteException;

    /**
     * Both overloads return a raw java.util.Map, so keys and values arrive as Object and must be
     * cast by the caller; the second adds a boolean force flag.
     */
    public java.util.Map getUsers() throws RuntimeException, java.rmi.RemoteException;
    public java.util.Map getUsers(boolean force) throws RuntimeException, java.rmi.RemoteException;

    /**
     * Two lookups, by name plus password or by name alone; both may throw
     * IllegalArgumentException, which the compiler does not force callers to catch.
     */
    public zenvizo.spamwars.AntiSpamUser getUser(String username, String password) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;

    public zenvizo.spamwars.AntiSpamUser getUser(String username) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;

    /**
     * SpamadminClient calls the AntiSpamUser form after filling one MailUser and a one-element
     * MailAccount array and passing the user through its own checkUser; the String overload takes
     * only a name.
     */
    public void addUser(zenvizo.spamwars.AntiSpamUser user) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;
    public void addUser(String user) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;

    public void setUser(zenvizo.spamwars.AntiSpamUser user) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;

    public void setUser(String account) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;

    /**
     * Four removal overloads: by AntiSpamUser or by name, each with or without a keepData flag.
     * SpamadminClient uses the object form and sets only the user name and password on it.
     */
    public void removeUser(zenvizo.spamwars.AntiSpamUser user) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;
	public void removeUser(String name) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;
    public void removeUser(zenvizo.spamwars.AntiSpamUser user, boolean keepData) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;
	public void removeUser(String name, boolean keepData) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;

	/**
	 * The only method here that declares java.sql.SQLException, a checked exception, so every
	 * caller must catch or rethrow it as well as RemoteException.
	 */
	public zenvizo.spamwars.MailUser getMailUser(String id) throws IllegalArgumentException, java.sql.SQLException, java.rmi.RemoteException ;
	
    /**
     * A java.io.File carries only a path, not file contents, so the path is resolved wherever the
     * implementation opens it; the result is a raw List.
     */
    public java.util.List importUsers(java.io.File in) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;
    public String mailAccountUsed(String email) throws RuntimeException, java.rmi.RemoteException;
    /**
     * Takes the whole auto-reply setting in one call, with delay as a long and the text encoding
     * passed apart from the message.
     */
    public void setAutoReply(String name, String email, boolean active, String server, String message, long delay, String encoding) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException; 
    public String[] getRmail(String name) throws java.rmi.RemoteException;
    /**
     * Declared void, so it gives no answer: the outcome can reach the caller only as a normal
     * return or a thrown exception.
     */
    public void isAdmin(String name, String password) throws RuntimeException, java.rmi.RemoteException;
    /**
     * getAllSendersCount and getAllSenders take the same type, from and with filter, so a caller
     * can ask for the count first and then fetch windows of size entries starting at offset.
     */
    public int getAllSendersCount() throws java.rmi.RemoteException;
	public int getAllSendersCount(int type, String from, String with) throws java.rmi.RemoteException;
  	public java.util.List getAllSenders(int type, String from, String with, String orderBy, int offset,int size) throws java.rmi.RemoteException;
    /**
     * Per-account versions of the pair above; removeSenders takes the same filter parameters and
     * returns an int.
     */
    public int getSendersCount(String account, int type, String from, String with) throws java.rmi.RemoteException;
	public java.util.List getSenders(String account, int type, String from, String with, String orderBy, int offset,int size) throws java.rmi.RemoteException;
	public int removeSenders(String account, int type, String from, String with) throws java.rmi.RemoteException;
	
    /**
     * Sender rules combine a boolean typ with String parameters named type, on, by, days and
     * hours; every text value is a plain String.
     */
    public void addSender(String account, String address, boolean typ, String on, String type) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException; 
    /**
     * The three setSender overloads differ in order as well as count: the seven-argument form
     * takes on, days, by while the eight-argument form takes on, by, days, hours. Since all are
     * Strings, swapped arguments still compile, so callers must follow the order of the overload
     * they pick.
     */
    public int setSender(String account, String address, String email, boolean typ, String on, String by) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException; 
    public int setSender(String account, String address, String email, boolean typ, String on, String days, String by) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException; 
    public int setSender(String account, String address, String email, boolean typ, String on, String by,String days, String hours) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException; 
  
    public void removeSender(String account,String address, String email) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException; 
    /**
     * Takes only an email, with no account, and returns an int.
     */
    public int removeAddress(String email) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException; 

	/**
	 * uploadItem is typed Object, so the compiler checks nothing about what is passed; separator
	 * and the int begin travel with it.
	 */
	public java.util.List importAddress(String account,String type, String separator, int begin, Object uploadItem) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException; 
	/**
	 * The second overload adds an int fixed argument to the same export.
	 */
	public String exportRules(String account) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;
	public String exportRules(String account, int fixed) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;
	public void synchronizeRules(String sender) throws RuntimeException, java.rmi.RemoteException;
	public java.util.List getSendersAccept() throws java.rmi.RemoteException; 
	/**
	 * Entries are keyed by the accept string, which removeSenderAccept also takes; time is the
	 * only numeric parameter.
	 */
	public void setSenderAccept(String accept, String from, String to, String repeat, int time, String comment) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException; 
	public void removeSenderAccept(String accept) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException; 

    /**
     * The four getMails overloads return Object[], so elements must be cast by the caller. Two
     * take a window through pos, count and orderBy, one with an id and one without, and another
     * takes from and to strings.
     */
    public int getMailsCount(String account) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;
    public Object[] getMails(String account, String email, String type, int status, String like, String id) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;
    public Object[] getMails(String account, String email, String type, int status, String like, String from, String to) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;
    public Object[] getMails(String account, String email, String type, int status, String like, String id, int pos, int count, String orderBy) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;
    public Object[] getMails(String account, String email, String type, int status, String like, int pos, int count, String orderBy) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;
    /**
     * A mail is addressed either by user, mailbox and name or directly by a File, whose path is
     * all that crosses RMI.
     */
    public zenvizo.jms.MailMessage getMail(String user, String mbox, String name) throws RuntimeException, java.rmi.RemoteException;
	public zenvizo.jms.MailMessage getMail(java.io.File file) throws RuntimeException, java.rmi.RemoteException;
	public void sendMail(String recipient, String mail) throws RuntimeException, java.rmi.RemoteException;
	public void sendMail(String mail) throws RuntimeException, java.rmi.RemoteException;
    /**
     * Removal by account with an array of mail names, by a single name, or in bulk through
     * removeAllMails, whose filter parameters resemble those of getMails and which returns an int.
     */
    public void removeMail(String account, String[] mail) throws RuntimeException, java.rmi.RemoteException;
	public void removeMail(String mail) throws RuntimeException, java.rmi.RemoteException;
    public int removeAllMails(String account, String type, String filter, int status, String like) throws RuntimeException, java.rmi.RemoteException;
    
    public void forwardMailFile(String recipient, String mail, String user) throws RuntimeException, java.rmi.RemoteException;
	public void deleteMailFile(String name, String mail) throws RuntimeException, java.rmi.RemoteException;

    /**
     * Properties are keyed by email address; listProperties also has a no-argument form, and
     * getProperty and getUserProperty share the same signature.
     */
    public java.util.Properties getProperties(String email) throws RuntimeException, java.rmi.RemoteException;
    public java.util.List listProperties(String email) throws RuntimeException, java.rmi.RemoteException;
    public java.util.List listProperties() throws RuntimeException, java.rmi.RemoteException;
    public void setProperty(String email, String property, String value) throws RuntimeException, java.rmi.RemoteException;
    public String getProperty(String email, String property) throws RuntimeException, java.rmi.RemoteException;
    public String getUserProperty(String email, String property) throws RuntimeException, java.rmi.RemoteException;
    public String removeProperty(String email, String property) throws RuntimeException, java.rmi.RemoteException;

    /**
     * isGatewayRunning returns a boolean, while toggleGatewayState takes a name and returns
     * nothing.
     */
    public boolean isGatewayRunning() throws RuntimeException, java.rmi.RemoteException;
	public void toggleGatewayState(String name) throws RuntimeException, java.rmi.RemoteException;
    public zenvizo.jms.gw.GatewayDefinition getGatewayDefinition(String address) throws RuntimeException, java.rmi.RemoteException;
    /**
     * Every setting, including port, secure flag and format, is passed as a String.
     */
    public void setRegisterGatewayDefinition(String host, String user, String password, String format, String on, String secure, String port, String smtphost, String smtpuser) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException; 
    public void setGatewayDefinition(String address) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException ;
	/**
	 * checkLdap returns a raw Map; getLdapMails takes a boolean db flag, a parameter name it
	 * shares with getServerConfig.
	 */
	public java.util.Map checkLdap() throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;
	public void checkLdapUser(String name, String email, String full) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;
	public boolean checkLdapEmail(String email) throws RuntimeException, java.rmi.RemoteException;
	public void addLdapUser(String name) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;
    public java.util.List getLdapMails(boolean db) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;
	public java.util.List getLicensedUsers() throws RuntimeException, java.rmi.RemoteException;
	public boolean hasLicense(String name) throws RuntimeException, java.rmi.RemoteException;
    /**
     * Takes name, company and key as Strings and declares only IllegalArgumentException besides
     * RemoteException.
     */
    public void setLicense(String name, String company, String key) throws IllegalArgumentException, java.rmi.RemoteException;   
	public String[] getAutoReplyMessage(String name) throws RuntimeException, java.rmi.RemoteException; 
    /**
     * delay is a long, matching the delay argument of setAutoReply.
     */
    public void setAutoReplyMessage(String name, String subject, String content, String emailAddress, long delay, String encoding) throws RuntimeException, java.rmi.RemoteException; 
    
    public boolean usePersonalRegistrationMessage(String name) throws RuntimeException, java.rmi.RemoteException;
    public void setPersonalRegistrationMessage(String name, boolean personal) throws java.rmi.RemoteException;
    public boolean usePersonalGreetingMessage(String name) throws RuntimeException, java.rmi.RemoteException;

	/**
	 * Registration messages are addressed by name, an int id and a language;
	 * removeRegistrationMessage exists both with that triple and with only a name.
	 */
	public void setRegistrationMessage(String name, int id, String language, String contentType, boolean doReply, String content) throws RuntimeException, java.rmi.RemoteException;
	public void removeRegistrationMessage(String name, int id, String language) throws RuntimeException, java.rmi.RemoteException;
	public String[] getAvailableLanguage() throws java.rmi.RemoteException;
	public String[] getRegistrationLanguage(String name, int id) throws RuntimeException, java.rmi.RemoteException;
	public String[] getRegistrationMessage(String name, int id, String language) throws RuntimeException, java.rmi.RemoteException;
	/**
	 * Images are stored per name from a File with an explicit format string, listed as String
	 * paths, and fetched or removed by one of those paths.
	 */
	public void setRegistrationImage(String name, java.io.File in, String format) throws RuntimeException, java.rmi.RemoteException;
	public String[] listRegistrationImage(String name) throws RuntimeException, java.rmi.RemoteException;	
	public java.io.File getRegistrationImage(String name, String path) throws RuntimeException, java.rmi.RemoteException;
	public void removeRegistrationMessage(String name) throws RuntimeException, java.rmi.RemoteException;
	public void removeRegistrationImage(String name, String path) throws RuntimeException, java.rmi.RemoteException;

    /**
     * Mixes an int lang, an int listed and a boolean html flag among String fields, and returns a
     * String array.
     */
    public String[] tryMessage(String account, String sender, String server, int lang, String subject, String message,int listed,boolean html) throws IllegalArgumentException, RuntimeException, java.rmi.RemoteException;
    
    /**
     * Returns an ArrayList of int arrays whose entries are read by position.
     */
    public java.util.ArrayList<int[]> getStats(String name) throws RuntimeException, java.rmi.RemoteException;

    /**
     * setServerConfig accepts either an array of ConfigProperty or a single String.
     */
    public zenvizo.server.deploy.ConfigProperty[] getServerConfig(boolean db) throws RuntimeException, java.rmi.RemoteException;
    public void setServerConfig(zenvizo.server.deploy.ConfigProperty[] config) throws RuntimeException, java.rmi.RemoteException;
	public void setServerConfig(String config) throws RuntimeException, java.rmi.RemoteException;

    public boolean isMonoUser() throws java.rmi.RemoteException;
    
    /**
     * checkMailAccount returns one String and checkMailAccountWithTraces an array; set, add and
     * remove each take an old and a new account string.
     */
    public String checkMailAccount(String email) throws java.rmi.RemoteException;
    public String[] checkMailAccountWithTraces(String account) throws java.rmi.RemoteException;
    public zenvizo.util.MailAccount getMailAccount(String email) throws IllegalArgumentException, java.rmi.RemoteException;
    public void setMailAccount(String oldAccount, String account) throws IllegalArgumentException, java.rmi.RemoteException;
    public void addMailAccount(String oldAccount, String account) throws IllegalArgumentException, java.rmi.RemoteException;
    public void removeMailAccount(String oldAccount, String account) throws IllegalArgumentException, java.rmi.RemoteException;
    
	/**
	 * processUpdateProgress takes a name and an int lines and returns an int.
	 */
	public String[] checkUpdate(String name) throws RuntimeException, java.rmi.RemoteException;
	public String[] processUpdate(String name) throws RuntimeException, java.rmi.RemoteException;
	public int processUpdateProgress(String name, int lines) throws RuntimeException, java.rmi.RemoteException;
	public void notifyUpdate() throws java.rmi.RemoteException;
	
	public int getUidlCount(String name) throws RuntimeException, java.rmi.RemoteException;
	public java.util.ArrayList<String[]> getPopHeader(String pop, String name) throws RuntimeException, java.rmi.RemoteException;
	public int readPopAccount(String pop, String name) throws RuntimeException, java.rmi.RemoteException;
	public void registerPopManagement(String name, String since) throws RuntimeException, java.rmi.RemoteException;
	/**
	 * checkSmtpServer has three overloads: by int id, returning one String; by host; and by host,
	 * port and secure, with the port again a String. Both host forms return arrays.
	 */
	public String checkSmtpServer(int id) throws RuntimeException, java.rmi.RemoteException;
	public String[] checkSmtpServer(String host) throws java.rmi.RemoteException;
	public String[] checkSmtpServer(String host, String port, boolean secure) throws java.rmi.RemoteException;
    public zenvizo.spamwars.SmtpServers getSmtpServers() throws RuntimeException, java.rmi.RemoteException;
	public void setSmtpServers(String servers) throws IllegalArgumentException, java.rmi.RemoteException;
	
	public void setServerParameter(String name, String value) throws IllegalArgumentException, java.rmi.RemoteException;
    public String checkRules(String account, String sender, String recipient, String subject, String message) throws java.rmi.RemoteException;
    public String[] getProtectedEmailAddresses() throws java.rmi.RemoteException;
	/**
	 * Takes a recipient together with the SQL text and returns a String array.
	 */
	public String[] executeSQL(String recipient, String sql) throws RuntimeException, java.rmi.RemoteException;
	public void sendExpress(String[] mail) throws RuntimeException, java.rmi.RemoteException;
	public void sendNow(String[] mail) throws RuntimeException, java.rmi.RemoteException;

	/**
	 * Aliases are keyed by a String and carry an ArrayList of member strings on add and set.
	 */
	public java.util.ArrayList<String> getAliases() throws java.rmi.RemoteException;
	public java.util.ArrayList<String> getAliasMembers(String include) throws java.rmi.RemoteException;
	public void addAlias(String add, java.util.ArrayList<String> include) throws IllegalArgumentException, java.rmi.RemoteException;
	public void setAlias(String add, java.util.ArrayList<String> include) throws IllegalArgumentException, java.rmi.RemoteException;
	public void removeAlias(String add) throws IllegalArgumentException, java.rmi.RemoteException;
    /**
     * The count and the windowed list share the account, from, to and type filter; pos and count
     * select the window.
     */
    public int getGreyListedCount(String account, String from, String to, String type) throws java.rmi.RemoteException;
    public String[] getGreyListed(String account, String from, String to, String type, int pos, int count)
	throws java.rmi.RemoteException;   
}
