/*
 * Delivers mail files to SMTP servers, either from the command line or as a thread that works
 * through queued files. A send first picks the target hosts: a fixed host, or the DNS MX records
 * sorted by the comparator, with A records as a fallback. For each host it runs one conversation:
 * greeting, EHLO or HELO, optional STARTTLS and AUTH LOGIN when a user is set, MAIL FROM, one RCPT
 * TO per comma-separated recipient, DATA streamed from the file, then QUIT. The read and write
 * helpers share the connection streams and store the last reply's code, text and continuation
 * lines in fields, so an instance holds one conversation's state at a time.
 */
package zenvizo.spamwars;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import zenvizo.spamwars.mailserver.NotFoundException;
import zenvizo.spamwars.mailserver.smtp.DnsMxComparator;
import zenvizo.util.Base64Coder;
import zenvizo.util.StringUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

/**
 * Extends Thread so that run() can deliver a list of files in the background. The same instance is
 * also driven synchronously by main and by the public sendFile methods.
 */
public class SMTPClient extends Thread {
	 
    /**
     * The first logger takes errors and debug output in thread mode; the "smtp" logger records
     * each delivery attempt.
     */
    private static Log log4j = LogFactory.getLog("Sp4mWars"); 
    private static Log swlog = LogFactory.getLog("smtp");
    /**
     * Both streams are replaced on every connection and again after STARTTLS; read and write
     * always use the current pair.
     */
    private PrintWriter out; 
    private BufferedReader in;   
    /**
     * When true the conversation stops after RCPT TO: no DATA is sent, but QUIT still is, so
     * recipients are checked without delivering anything.
     */
    private boolean fakeMode;
    /**
     * Fallback server that lookup appends to the host list; when it is set, the A-record fallback
     * is skipped.
     */
    private String smtp;
    /**
     * Name sent in EHLO/HELO; when null or empty, the sender's domain is used instead.
     */
    private String smtpIdentity;
    /**
     * When non-null, DNS is skipped and only this host (with port) is tried.
     */
    private String host;
    private String user;           
    private String password;   
    private int port=25;       
    private boolean verbose;  
    private boolean inData;
    /**
     * Marks an envelope file: the first three lines are a line type, the envelope sender and the
     * envelope recipient. Three more lines follow, and the DATA step skips them as well.
     */
    private boolean isSmtpFile;
    private String filename;
    boolean deleteAfterSend;
    /**
     * Files that run() delivers in order; a non-null filename replaces this list with one entry.
     */
    private String[] filetab;
    /**
     * Thread mode: output goes to the loggers instead of the console, and a message body is never
     * read from standard input.
     */
    boolean inSpamWars;
    int timeout=60000;
    /**
     * First three characters of the last reply's first line, set by read.
     */
    private String responseCode;
    /**
     * Code of the most recent rejected RCPT TO; a "550" here stops sendFile from trying further MX
     * hosts.
     */
    private String rcptToCode;
    /**
     * Text after the code on the last reply's first line; it is only used in error messages.
     */
    private String errorCode;
    /**
     * When set, mailFrom and rcptTo override the envelope read from each file in run().
     */
    String mailFrom;
    String rcptTo;
    boolean quiet; 
    /**
     * Continuation lines of the last reply, without its first line; read rebuilds the list on
     * every call, and EHLO capabilities are taken from it.
     */
    ArrayList<String> smtpResponses;
    /**
     * When true, "From: " and "To: " lines in the body are rewritten to the envelope sender and
     * recipient.
     */
    boolean useSmtpCommand;
    /**
     * When true, each RCPT TO asks for delivery notifications, but only if the server advertised
     * DSN.
     */
    boolean dsn;
    
    /**
     * Parses options into the client's fields and into local values, then runs one of three modes:
     * MX lookup, directory resend, or a single send. It exits with 0 on success and 99 on any
     * Throwable.
     */
    public static final void main(String[] args) {
        SMTPClient cli = new SMTPClient();  
        try {      
        	String sender = null;
        	String recipient = null;
        	String directory = null;
        	boolean lookup = false;
        	for (int i=0;i<args.length; i++) { 
        		// A value-taking option must have a following argument; at the last position (e.g.
        		// a lone "-h") it matches none of the branches and falls through to usage.
        		if ("-h".equals(args[i]) && i<args.length-1)  
        			cli.host = args[++i];         		
        		else if ("-p".equals(args[i]) && i<args.length-1)  
        			cli.port = Integer.parseInt(args[++i]); 
        		else if ("-timeout".equals(args[i]) && i<args.length-1)  
        			cli.timeout = Integer.parseInt(args[++i]);         			 
        		else if ("-from".equals(args[i]) && i<args.length-1)  
        			sender = args[++i];  
        		else if ("-to".equals(args[i]) && i<args.length-1)  
        			recipient = args[++i];
        		else if ("-me".equals(args[i]) && i<args.length-1)  
        			cli.smtpIdentity = args[++i];        		
        		else if ("-f".equals(args[i]) && i<args.length-1)   
        			cli.filename = args[++i];
        		else if ("-msg".equals(args[i]) && i<args.length-1) {
        			// Unlike -f, which sends a plain message whose addresses come from its
        			// From:/To: headers, -msg reads the three-line envelope prefix.
        			cli.isSmtpFile = true; 
        			cli.filename = args[++i];
        		}
        		else if ("-smtp".equals(args[i]) && i<args.length-1)   
        			cli.smtp = args[++i]; 
        		else if ("-user".equals(args[i]) && i<args.length-1)   
        			cli.user = args[++i];
        		else if ("-pass".equals(args[i]) && i<args.length-1)   
        			cli.password = args[++i];
        		else if ("-dir".equals(args[i]) && i<args.length-1) 
        			directory = args[++i];        		 
        		else if ("-v".equals(args[i])) 
        			cli.verbose = true;
        		else if ("-dsn".equals(args[i])) 
        			cli.dsn = true;         		
        		else if ("-usecmd".equals(args[i])) 
        			cli.useSmtpCommand = true; 
        		else if ("-fake".equals(args[i])) 
        			cli.fakeMode = true;  
        		else if ("-check".equals(args[i])) { 
        			// Check mode shows the conversation up to RCPT TO without sending any data.
        			cli.fakeMode = true; cli.verbose = true;
        		}
        		else if ("-lookup".equals(args[i])) 
        			lookup = true; 
        		else {
        			// Any unknown option, or a value option without its value, stops parsing and
        			// sends nothing.
        			usage(); 
        			return;
        		}
        	}
        	if (lookup) {
        		int at = recipient.indexOf('@');
        		if (at!=-1) recipient = recipient.substring(at+1);
        		String[] mx = cli.lookup(recipient);
        		for (int i=0; i<mx.length; i++) {
        	           InetAddress addr = null;
        	            String ipaddr = null;
        	           // If one host name cannot be resolved, its line is printed without an
        	           // address.
        	           try {
        	        	   addr = InetAddress.getByName(mx[i]);
        	               if (addr!=null) ipaddr = addr.getHostAddress();
        	           } catch (Exception e) {}
        			System.out.println("mx["+(i+1)+"]="+mx[i]+(ipaddr==null?"":" ["+ipaddr+"]") );
        		}
        			
        	} else if (directory!=null) {
        		File dir = null;
        		// "-" selects the MAIL/quarantine folder under the directory named by the home
        		// system property.
        		if ("-".equals(directory)) {
        			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
        			sb.append(File.separatorChar).append("MAIL");
                    sb.append(File.separatorChar).append("quarantine");  
                    dir = new File(sb.toString());
        		} else {
        			dir = new File(directory);
        		}
        		if (!dir.exists() || !dir.isDirectory())
        			System.err.println("directory "+directory+" not found or is not dir");
        		else cli.sendDirectory(dir);
        	}
        	else  
        		cli.sendFile(sender, recipient);
        	
        	System.exit(0);
        }  
        catch (Throwable t) {   
        	System.out.println("Erreur: "+t.toString());
        	// The stack trace is only printed with -v; otherwise only the message is shown.
        	if (cli.verbose) StringUtility.ZenvizoThrowable(t).printStackTrace();   

            System.exit(99);
        }
    }
    /**
     * Walks the tree depth-first and sends each regular file as a plain message, taking sender and
     * recipient from its From:/To: headers. A file is deleted only after a successful send; a
     * failure is printed and the next file is tried.
     */
    private void sendDirectory(File dir) throws Exception {
    	System.out.println("sendDirectory "+dir.getAbsolutePath());
    	File[] files = dir.listFiles();
    	for (int i=0; i<files.length; i++)
    		if (!".".equals(files[i].getName()) && !"..".equals(files[i].getName())) {
    		if (files[i].isDirectory()) sendDirectory(files[i]);
    		else if (files[i].isFile()) {
    			// These fields are shared with sendFile(), which reads filename and isSmtpFile, so
    			// they must be reset before each file.
    			isSmtpFile = false;
    			filename = files[i].getAbsolutePath();
    			try {
    				 System.out.println("-> sending "+filename);
    				 sendFile();
    				 System.out.println("  "+filename+" sent");
    				 files[i].delete(); 
    			} catch (Exception e) {
    				System.out.println("  ERROR send file "+filename+" : "+e.toString());
    			}
    		}
    	}
		
	}
    private static void usage() {   
        System.err.println("usage: SMTPClient [-h host][-p port][-timeout t][-user user][-pass password]<-from sender><-to recipient>[-smtp smtpServer][-f file][-msg file][-v][-fake]");
    } 
    public SMTPClient() {
    	
    }
    /**
     * Delivers one envelope file; num only goes into the thread name.
     */
    public SMTPClient(String file,int num, boolean delete) {
    	this.filename = file;
    	this.isSmtpFile = true;
    	this.deleteAfterSend = delete;
    	this.setName("send-express-"+num);
    }
    /**
     * Delivers a batch of envelope files and always deletes each one that is sent successfully.
     */
    public SMTPClient(String[] file) {
    	this.filetab = file;
    	this.isSmtpFile = true;
    	this.deleteAfterSend = true;
    	this.setName("send-express-"+"LAST");
    }
    /**
     * Fixes the server, so sends skip DNS resolution.
     */
    public SMTPClient(String host, int port) {
    	this.host = host;
    	this.port = port;
    }
    
    @Override
    public void run() { 
    	try {
    		String x =Long.toString(System.currentTimeMillis());
    		// Replaces any name set by a constructor with the last three digits of the current
    		// millis, e.g. 123456789 gives "SMTPClient-789".
    		Thread.currentThread().setName("SMTPClient-"+x.substring(x.length()-3));
    	} catch (Throwable ignore) {};
    	inSpamWars = true;
    	String from = null;
    	String to = null;
    	File file = null;
    	
    	// A single filename takes precedence over any filetab set by the constructor.
    	if (filename!=null) {
    		filetab = new String[1];
    		filetab[0] = filename;
    	}
    	for (int i=0; filetab!=null && i<filetab.length; i++) {
    		String msg = "";
        	try {  
        		file = new File(filetab[i]); 
                // The envelope lines are read here for logging and to pass to sendFile; the
                // mailFrom and rcptTo setters still override them.
                if(isSmtpFile) {  
                    BufferedReader reader = new BufferedReader(new FileReader(file));   
                    reader.readLine(); //linetype
                    from = reader.readLine(); //from
                    to = reader.readLine(); //to
                    reader.close();
                }
                if (this.rcptTo !=null) to = this.rcptTo;
				if (this.mailFrom !=null) from = this.mailFrom;
                filename = file.getAbsolutePath(); 
                if (host==null) msg="in express mode";
                else msg = "using "+host+":"+port;
                if (!quiet)
                    swlog.info("Delivering message "+file.getName()+" "+msg+" from '"+from+"' to '"+to+"'");
            
                // Without a host, sendFile(from, to) resolves MX hosts from the recipient; with
                // one, only a single direct attempt is made.
                if (host==null) sendFile(from, to);
                else sendFile(filename, from, to,  host,  port);
                
                String x = file.getName()+" sent "+msg+" from '"+from+"' to '"+to+"'";
                if (!quiet) {
                    swlog.info(x);
                }
                // The file is deleted only after sendFile returned without an exception.
                if (deleteAfterSend) file.delete();
                
        	} catch (Exception e) {
        		swlog.error("sending message "+file.getName()+" "+msg+" from '"+from+"' to '"+to+"' : " +e.getMessage());  
        		log4j.error("sending message "+file.getName()+" "+msg+" from '"+from+"' to '"+to+"' : " +e.getMessage());
        	 	// A failed envelope file ending in ".expr" is renamed to ".ser" in the same
        	 	// folder: "a1.expr" loses its last four characters to "a1.", and "ser" gives
        	 	// "a1.ser".
        	 	if (isSmtpFile && file.getName().endsWith(".expr")) 
                {
                  String name = file.getName().substring(0,file.getName().length()-4)+"ser";
                  File ser = new File(file.getParentFile(), name);
                  file.renameTo(ser);
                }
        	}
        }
    }
    
    public void sendFile() throws Exception {  
       sendFile(null, null);
    } 
    
    /**
     * Sender and recipient come from the arguments, then from the envelope lines, then from the
     * first From:/To: lines of the file. Each candidate host is then tried until one conversation
     * succeeds.
     */
    public void sendFile(String sender, String recipient) throws Exception {  
            // These locals shadow the fields: the fields decide the routing, and the locals hold
            // the host currently being tried.
            String host = "";  
            int port = 25;  
            

            if(isSmtpFile)
            {  
                BufferedReader reader = new BufferedReader(new FileReader(filename));   
                reader.readLine(); //linetype
                String fileFrom = reader.readLine(); //from
                String fileTo = reader.readLine(); //to
                if (sender==null) sender = fileFrom;
                if (recipient==null) recipient = fileTo;
                reader.close();
            }
            
            if (sender==null && filename!=null) sender = getHeader(filename, "from");
            if (recipient==null && filename!=null) recipient = getHeader(filename, "to");
            
            log("Send mail "+filename+" from "+sender+" to "+recipient);
            
            String domain=recipient;
            if (domain.indexOf(',')!=-1)
            	domain = domain.substring(0, domain.indexOf(',')).trim();
            if (domain.indexOf('@')!=-1) 
            	domain = domain.substring(domain.indexOf('@')+1);
            
            String[] mxEntries=null;
             
            if (this.host==null)
            	mxEntries  = lookup(domain); 
            else {
            	mxEntries= new String[1];
            	mxEntries[0] = this.host;
            	// A non-default port is folded into the entry as "host:port", and the loop below
            	// splits it back out.
            	if (this.port!=25) mxEntries[0] = this.host+":"+this.port;
            }

            // loop through them in priority order until we can connect
            
            Exception ex = null;
             
            for(int i=0; mxEntries!=null && i< mxEntries.length; i++) {  
                // Reset for each host so a code from an earlier host cannot end the loop early.
                responseCode = "";
                errorCode = "";
                rcptToCode = "";
            	host = mxEntries[i]; 
            	log("trying MX host "+host);
            	
            	port= 25;
                // "mail.example.org:2525" gives host "mail.example.org" and port 2525. An
                // unparsable port is logged and port 25 is kept.
                int indexPort = host.indexOf(":");
                
                if (indexPort!=-1) {

                    try{
                        port = Integer.parseInt(host.substring(indexPort + 1));
                    } catch(Exception e) {
                        log("Invalid smtp server port: " + host.substring(indexPort + 1) + " - " + e);
                    }
                    host = host.substring(0,indexPort);
                }

                try {
                	sendFile(filename, sender, recipient,  host,  port);
                	return;
                } catch (Exception e) {
                	ex = e;
                	if ("550".equals(rcptToCode)) {
                		// the RCPT was rejected by this server with 550,
                		// so the other MX hosts are not tried
                		break;
                	}
                }            
            }
            // Rethrows the exception from the last host tried, including the case where a 550
            // stopped the loop.
            if (ex!=null) {
            	log("smtp send error : "+ex);
            	throw ex;
            }
	}
	/**
     * This method determines the mailable address for emailDomain.
     * The <b>emailDomain</b> is processed by asking the configured name servers for any mail exchange (MX) record associated with this domain.
     * If found, the collection is sorted by priority with the smallest value going first.
     * If no MX record is found, the A records of the domain are used.
     * @param domain The e-mail domain.
     * @return the SMTP host names, followed by the configured smtp server if any.
     */
    private String[] lookup(String domain) throws Exception { 
       // run() returns null when the domain has no MX records, so the null checks below cover that
       // case.
       Record[] records = new Lookup(domain, Type.MX).run();
	   String[] mxEntries = null;
	   int nb=0;
	   	if (records!=null) {
		   		Arrays.sort(records, new DnsMxComparator());
		        nb+= records.length;  
		        log("MX rec="+records.length);
	   	}
	   	// The configured server counts as an entry, so the A-record fallback only runs when there
	   	// are no MX records and no smtp set.
	   	if (smtp!=null) nb++;
        if (nb==0) { 
        	log("mx record not found - trying with A record");
        	records = new Lookup(domain, Type.A).run();
        	if (records!=null) {  
	        	mxEntries = new String[records.length];
	            for (int i=0; i<records.length; i++) { 
	            	ARecord a = (ARecord)records[i];
	            	// Each address is turned into a name by InetAddress.getHostName, which does a
	            	// reverse lookup and may return the address text.
	            	mxEntries[i] = a.getAddress().getHostName();
	            }
	            return mxEntries;
        	}
            log("SMTP server not found");
            throw new NotFoundException("SMTP server not found");
        }
         
        mxEntries = new String[nb]; 
        
        int i=0;
	   	// When records is null but smtp is set, the array holds just that one server.
	   	while(records!=null && i< records.length) {
		    MXRecord mx = (MXRecord)records[i];
		    mxEntries[i] =mx.getTarget().toString();
                    // DNS names end with a root dot: "mx1.example.org." becomes "mx1.example.org".
                    if(mxEntries[i].endsWith(".")) mxEntries[i] = mxEntries[i].substring(0, (mxEntries[i].length()-1));
                    i++;
		}
        // the configured smtp server comes after the MX hosts
	   	if (smtp!=null) mxEntries[i++] = smtp;
        return mxEntries;
	}
    
    /**
     * Returns the address from the first line that starts exactly with "From: " or "To: "
     * (case-sensitive), or null if there is none. The scan does not stop at the blank line that
     * ends the headers, and any header other than "from" or "to" reads the whole file and returns
     * null.
     */
    private String getHeader(String filename, String header) throws IOException {
    	String result = null;
    	BufferedReader reader = new BufferedReader(new FileReader(filename));   
        String line;
    	while((line=reader.readLine())!=null)             	
            if ("from".equals(header) && line.startsWith("From: ")) { 
    			 result = AntispamUtil.getEmailAddress(line.substring(6).trim()); 
                break;
    		} else if ("to".equals(header) && line.startsWith("To: ")) { 
           		result = AntispamUtil.getEmailAddress(line.substring(4).trim()); 
                break;
    		}
    	reader.close();
    	return result;
	}

	/**
	 * Runs one complete SMTP conversation with a single host. Any unexpected reply throws a
	 * RuntimeException that carries the reply text, and the finally block closes the socket on
	 * every path.
	 */
	public void sendFile(String fileName, String sender, String recipient, String host, int port) throws IOException {
    	log("Send mail at "+host+":"+port+" from "+sender+" to "+recipient); 
        String TrueName="";   
        InetAddress addr = InetAddress.getByName(host);
        InetSocketAddress iaddr = new InetSocketAddress(addr,port);  
        Socket socket = new Socket(); 
        try {
        // The same timeout in milliseconds limits the connect here and every later read.
        socket.connect(iaddr, timeout);
        // read timeout on a dead connection
        socket.setSoTimeout(timeout);  
                
        // The readable name is only used in error messages.
        TrueName = addr.getHostName() + " (" + addr.getHostAddress() + ")" ;                
         
        out = new PrintWriter(socket.getOutputStream(),true);  
        in = new BufferedReader (new InputStreamReader((socket.getInputStream()))); 
  
        String s = read();  

        if (!s.startsWith("220")) throw new RuntimeException("Error talking to remote server "+TrueName+" (waiting 220, got ["+s+"] - "+errorCode+")");  
 
        // use the sender's domain name as identity, unless one is configured
        String me = AntispamUtil.getEmailAddress(sender);
        // A sender without '@' gives at = -1, so substring(0) uses the whole address as the
        // identity.
        int at = me.indexOf('@');
        String domain = me.substring(at+1);
        String identity = domain;
        if (smtpIdentity!=null && smtpIdentity.length()>0) identity = smtpIdentity;
        
        
        boolean ehloSupported=false;
        boolean supportTls=false;
        boolean supportAuth=false;
        boolean supportDsn=false;
        write("EHLO "+identity);
        s=read();  
        // Capabilities are matched as substrings anywhere in the continuation lines, so "250-AUTH
        // LOGIN PLAIN" sets supportAuth. The first reply line is not in smtpResponses and is not
        // scanned.
        if(s.startsWith("250")) {
            ehloSupported=true;
            for(int i=0;i<smtpResponses.size();i++) {
                if(smtpResponses.get(i).indexOf("STARTTLS")!=-1) {
                    supportTls=true;
                } else if(smtpResponses.get(i).indexOf("DSN")!=-1) {
                    supportDsn=true;
                } else if(smtpResponses.get(i).indexOf("AUTH")!=-1) {
                    supportAuth=true;
                } 
                
            }
        } else {
            // After a HELO reply no capability flags are set, so STARTTLS, AUTH and DSN are all
            // skipped.
            write("HELO "+identity);
            s=read();    
            if (!s.startsWith("250")) throw new RuntimeException("Error talking to remote server "+TrueName+" (helo command - waiting 250, got ["+s+"] - "+errorCode+")");

        }
        //On tente une authent. uniquement si AUTH supporté et user not null 
        if(user!=null && supportTls) {
            // Without a user set, the session stays unencrypted even if STARTTLS is offered.
            write("STARTTLS");
            s = read();
            if (!s.startsWith("220")) throw new RuntimeException("Error talking to remote server "+TrueName+" (starttls command - waiting 220, got ["+s+"] - "+errorCode+")");
            // Wraps the connected socket with autoClose true, so closing the TLS socket also
            // closes the plain one; host is used for certificate checking.
            socket = ((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
            SSLParameters sslParams = ((SSLSocket)socket).getSSLParameters();
            // The "HTTPS" identification algorithm makes the handshake check that the server
            // certificate matches the host name.
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            ((SSLSocket)socket).setSSLParameters(sslParams);
            ((SSLSocket)socket).startHandshake();
            // The streams must be rebuilt on the TLS socket; the old ones would keep writing
            // unencrypted bytes.
            out = new PrintWriter(socket.getOutputStream(),true);
            in = new BufferedReader (new InputStreamReader((socket.getInputStream())));
            // Capabilities from before TLS are discarded, so EHLO is sent again and the AUTH and
            // DSN flags are recomputed from the new reply.
            write("EHLO "+identity);
            s=read();
            if (!s.startsWith("250")) throw new RuntimeException("Error talking to remote server "+TrueName+" (ehlo command - waiting 250, got ["+s+"] - "+errorCode+")");
            supportAuth=false;
            supportDsn=false;
            for(int i=0;i<smtpResponses.size();i++) {
                if(smtpResponses.get(i).indexOf("DSN")!=-1) supportDsn=true;
                else if(smtpResponses.get(i).indexOf("AUTH")!=-1) supportAuth=true;
            }
        }
        // Only the LOGIN mechanism is used: the base64 user and then the base64 password,
        // expecting 334, 334 and 235 in turn.
        if(user!=null && supportAuth) {
            write("AUTH LOGIN");  
            s = read();    
            if (!s.startsWith("334")) throw new RuntimeException("Error talking to remote server "+TrueName+" (auth command - waiting 334, got ["+s+"] - "+errorCode+")");
            
            write(new String(Base64Coder.encode(user)));   
            s = read();    
            if (!s.startsWith("334")) throw new RuntimeException("Error talking to remote server "+TrueName+" (user - waiting 334, got ["+s+"] - "+errorCode+")");
            
            // The secret flag masks the password in the log.
            write(new String(Base64Coder.encode(password)), true);  
            s = read();   
            if(!s.startsWith("235")) throw new RuntimeException("Error talking to remote server "+TrueName+" (password - waiting 235, got ["+s+"] - "+errorCode+")");   
        }
        
        write("MAIL FROM:<"+AntispamUtil.getEmailAddress(sender)+">");
        s = read();                
        if (!s.startsWith("250")) throw new RuntimeException("Error talking to remote server "+TrueName+" (mail from: command - waiting 250, got ["+s+"] - "+errorCode+")");
     
        // Each comma-separated recipient gets its own RCPT TO. A rejection is recorded and the
        // loop goes on; only the rejection of every recipient aborts the send.
        String[] rcpt = StringUtility.toArray(recipient, ",");
        Exception[] errors = new Exception[rcpt.length];
        int rcptOk=0;
        for (int i=0; i<rcpt.length; i++) {
        	write("RCPT TO:<"+AntispamUtil.getEmailAddress(rcpt[i])+">"+(dsn && supportDsn?" NOTIFY=SUCCESS,FAILURE,DELAY":""));  // NOTIFY cmd DSN
        	s = read();    
        	if (!s.startsWith("250") && !s.startsWith("251")) { 
        		// When several recipients are rejected, the last one's code is kept.
        		rcptToCode = responseCode; 
        		errors[i] = new RuntimeException("Error talking to remote server "+TrueName+" (rcpt to:<"+rcpt[i]+"> command - waiting 250, got ["+s+"] - "+errorCode+")");
        		
        	} else
        		rcptOk++;
        }
        if (rcptOk==0) {
        	// The message shows the whole recipient list with the last reply read.
        	throw new RuntimeException("Error talking to remote server "+TrueName+" (rcpt to:<"+recipient+"> command - waiting 250, got ["+s+"] - "+errorCode+")");
        }
        if (!fakeMode) {
        
	        write("DATA");   
	        s = read();    
	        if (!s.startsWith("354")) throw new RuntimeException("Error talking to remote server "+TrueName+" (send data command - waiting 354, got ["+s+"])"); 
	        inData = true; 
            BufferedReader reader;
	        // A message is composed on the console only when there is no file and the client is
	        // not in thread mode.
	        if(fileName==null && !inSpamWars) {
	            reader = new BufferedReader(new InputStreamReader(System.in)); 
	            System.out.print("Subject: ");         
	            s = reader.readLine();
	            write("From: "+sender);
	            write("To: "+recipient);
	            write("Date: "+new Date().toString());
	            write("Subject: "+s);
	            write(""); 
	            System.out.println("Type e-mail text, then CTRL+D to exit:");
	            System.out.print("Mail (Ctrl+D) > ");
	        } else {
	            FileReader fr = new FileReader(fileName); 
	            reader = new BufferedReader(fr);
	            // The three envelope lines and the three lines after them are not sent as part of
	            // the message.
	            if(isSmtpFile) {
	                reader.readLine(); //linetype
	                reader.readLine(); //mailfrom
	                reader.readLine(); //rcptto
	                s = reader.readLine(); //from
	                s = reader.readLine(); //to
	                s = reader.readLine(); //subject
	            }
	        }
	        int line=0,bytes=0;
	        while((s=reader.readLine())!=null)
	        {     
                // Dot-stuffing: ".x" is sent as "..x", so a body line cannot be taken for the lone
                // "." that ends DATA.
                if(s.startsWith(".")) s="."+s;
                line++;
                // The rewrite applies to any line with these prefixes, including lines in the
                // body.
                if (useSmtpCommand && sender!=null && s.startsWith("From: "))
                    s = "From: "+sender; 
                else if (useSmtpCommand && recipient!=null && s.startsWith("To: "))
                    s = "To: "+recipient;

	            // Counts characters without the CRLF: lines "ab" and "cde" give 2 lines and 5
	            // bytes.
	            bytes+=s.length();
	            write(s);
	            if(fileName==null) System.out.print("Mail (Ctrl+D) > ");
	        }  
	        if (!inSpamWars) {
	        	if(fileName==null) System.out.println();
	        	System.out.println(line+" lines ("+bytes+" bytes) sent");	        
	        }
	        if(fileName!=null) reader.close();
	        // Cleared before the terminator so the "." and the replies after it are logged again.
	        inData = false;
	        write(".");
	        s = read();    
	        if (!s.startsWith("250")) throw new RuntimeException("Error talking to remote server "+TrueName+" (end data transmission - waiting 250, got ["+s+"] - "+errorCode+")");   
        }
        else
        	log("Data not sent (fake mode)");
        
        sendClose();
        socket.close();
        // Rejected recipients are only reported here; the method still returns normally, so
        // callers count the send as successful.
        if (rcptOk<rcpt.length) {
        	if (!inSpamWars) System.err.println("Some error occured for rcpt:");
        	else log4j.debug("Some error occured for rcpt:");
        	for (int i=0; i<rcpt.length; i++)
        		if (errors[i]!=null) {
                    	if(!inSpamWars) System.err.println(rcpt[i]+" : "+errors[i]);
                    	else log4j.debug(rcpt[i]+" : "+errors[i]);	
                    }
        } 
        } finally {
        	socket.close();
        }
	}
      
    /**
     * Sends QUIT and expects 221. Any other reply throws, so the send is counted as failed even
     * though the message was already accepted.
     */
    private void sendClose() { 
		write("QUIT");
		String s = read(); 
        if (!s.startsWith("221")) throw new RuntimeException("Error talking to remote server (waiting 221, got ["+s+"])");
	}

	/**
	 * Reads one reply and returns the code from its first line. If the fourth character is '-',
	 * lines are read until one without it: "250-mx", "250-STARTTLS", "250 DSN" returns "250" with
	 * smtpResponses holding the last two lines.
	 */
	private String read() {
        try { 
        	String inputText = in.readLine();
        	
        	// End of stream becomes an empty string, which then fails the length check below.
        	if (inputText==null) inputText = "";
        	else inputText = inputText.trim();
        	log("<== ["+inputText+"]");             
            
        	if ((inputText.length()<3)) throw new RuntimeException("SMTP Response too short. Aborting Send."+" Response: ["+inputText+"]");
        	
        	responseCode = inputText.substring(0,3);
            try { 
            	errorCode = inputText.substring(3).trim();
            } catch (Exception ignore) {} 
            
            smtpResponses = new ArrayList<String>();
            
            while ((inputText.length()>=4)&&(inputText.substring(3,4).equals("-"))) {
                inputText = in.readLine().trim();
                smtpResponses.add(inputText);
                log ("<== ["+inputText+"]");
            } 
            return responseCode;  
        } catch (IOException ioe) {
            // I/O failures, including read timeouts, become RuntimeExceptions, so sendFile(sender,
            // recipient) treats them as that host failing and moves on.
            throw new RuntimeException ("Error reading from socket: " + ioe.getMessage());
        }       
	}
	private void write(String message) {
		write(message, false);
    }
	// secret messages are sent but not written to the log
	private void write(String message, boolean secret) {
		out.print(message);
		// SMTP requires CRLF whatever the platform's line separator is, and each line is flushed
		// because the server answers only after it arrives.
		out.print("\r\n"); 
		out.flush();
                // Body lines are not logged while DATA is being streamed.
                if (!inData)
                    log("==> ["+(secret?"****":message)+"]");	 
    }
	private void log(String msg) {
		log(msg, null);
	} 
	/**
	 * Nothing is logged unless verbose is set. Standalone runs print to the console, and thread
	 * mode goes to the loggers, with exceptions at error level.
	 */
	private void log(String msg, Exception e) {
		if (verbose) { 
			if (!inSpamWars) {
				System.err.println(msg);
				if (e!=null) e.printStackTrace();
			} 
			if (inSpamWars) {
				if (e!=null) log4j.error(msg+" : "+e.toString());
				else  log4j.debug(msg);
			}
		}
	}
  
	public PrintWriter getOut() {
		return out;
	} 
	/**
	 * Any stream set here is replaced when sendFile connects to a host.
	 */
	public void setOut(PrintWriter out) {
		this.out = out;
	} 
	public BufferedReader getIn() {
		return in;
	} 
	public void setIn(BufferedReader in) {
		this.in = in;
	}
	public boolean isFakeMode() {
		return fakeMode;
	}
	public void setFakeMode(boolean fakeMode) {
		this.fakeMode = fakeMode;
	}
	public String getSmtp() {
		return smtp;
	}

	/**
	 * The fallback server is only used when sendFile resolves hosts through DNS, that is, when
	 * host is null.
	 */
	public void setSmtp(String smtp) {
		this.smtp = smtp;
	}

	public String getHost() {
		return host;
	} 
	/**
	 * A non-null host bypasses DNS in sendFile(sender, recipient) and makes run() use the direct
	 * overload.
	 */
	public void setHost(String host) {
		this.host = host;
	} 
	public String getUser() {
		return user;
	} 
	public void setUser(String user) {
		this.user = user;
	} 
	public String getPassword() {
		return password;
	} 
	public void setPassword(String password) {
		this.password = password;
	} 
	public int getPort() {
		return port;
	} 
	public void setPort(int port) {
		this.port = port;
	} 
	public boolean isVerbose() {
		return verbose;
	} 
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	} 
	public boolean isSmtpFile() {
		return isSmtpFile;
	}
	public void setSmtpFile(boolean isSmtpFile) {
		this.isSmtpFile = isSmtpFile;
	}
    public String getFilename() {
        return filename;
    }
    public void setFilename(String filename) {
        this.filename = filename;
    }   
    public int getTimeout() {
        return timeout;
    }
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }    
    public String getMailFrom() {
            return mailFrom;
    }
    /**
     * Only run() applies this override; the public sendFile methods take the sender as an
     * argument.
     */
    public void setMailFrom(String mailFrom) {
            this.mailFrom = mailFrom;
    }
    public String getRcptTo() {
            return rcptTo;
    }
    public void setRcptTo(String rcptTo) {
            this.rcptTo = rcptTo;
    }
	public boolean isDeleteAfterSend() {
		return deleteAfterSend;
	}
	public void setDeleteAfterSend(boolean b) {
		deleteAfterSend = b;
		
	}
	public boolean isInSpamWars() {
		return inSpamWars;
	}
	/**
	 * Also decides whether a null file name reads the body from standard input.
	 */
	public void setInSpamWars(boolean inSpamWars) {
		this.inSpamWars = inSpamWars;
	}  
	 
    public boolean isQuiet() {
		return quiet;
	}
	/**
	 * Suppresses only the info lines that run() writes to the "smtp" logger, not errors.
	 */
	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	} 
	public boolean isUseSmtpCommand() {
		return useSmtpCommand;
	}
	/**
	 * Turns on the rewriting of From:/To: lines while streaming DATA.
	 */
	public void setUseSmtpCommand(boolean b) {
	    useSmtpCommand = b;
	}
}
