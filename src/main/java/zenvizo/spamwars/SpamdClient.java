/*
 * Talks to a spamd server over a TCP socket using SPAMC/1.2 request lines. scanMail opens a
 * connection, sends a CHECK request followed by the whole MIME message, then reads the reply up to
 * its "Spam:" line. It parses the verdict, the score and the required score from that line and
 * stores them in fields and in a header map. The getters expose the result of the most recent
 * successful parse on the same instance. getVersion sends PING and returns the raw first reply
 * line, and main is a command-line tester for both calls.
 */
package zenvizo.spamwars;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpamdClient {
	private static Log log = LogFactory.getLog(SpamdClient.class.getName());
	private String host="localhost";
	/**
	 * 783 is the conventional spamd port.
	 */
	private int port=783;

	public static final String STATUS_MAIL_ATTRIBUTE_NAME = "X-SPAMD-STATUS";
	public static final String FLAG_MAIL_ATTRIBUTE_NAME = "X-SPAMD-FLAG";

	/**
	 * Both stay "?" until a scan parses a Spam line; a later scan that finds no such line leaves
	 * the previous values in place.
	 */
	private String hits = "?";
	private String required = "?";
	/**
	 * Keyed by the two attribute names; each parsed reply overwrites both entries, and
	 * getHeadersAsAttribute returns this same map.
	 */
	private HashMap<String,String> headers = new HashMap<String,String>();

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int p) {
		port=p;
	}
	
	/** scan mail with spamd and set the spamd headers according to its answer
	 * 
	 * @param message message to scan
	 * @return true if SPAM otherwise false
	 */
	
	public boolean scanMail(MimeMessage message) throws MessagingException{
        Socket socket = null;    	
        OutputStream out=null;
        BufferedReader in=null;        
        boolean ret = false;
        try{
			socket = new Socket(host,port);
			out = socket.getOutputStream();
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// The blank line ends the request headers; no length is sent, so the half-close below
			// marks the end of the body.
			out.write( ("CHECK SPAMC/1.2\r\n\r\n").getBytes() );
			message.writeTo(out);
			out.flush();
			// Closes only the sending side, so spamd sees the end of the message while the reply
			// can still be read.
			socket.shutdownOutput();
			String s=null;
			// skip spamc headers, except the "Spam: "
			while ( (s=in.readLine())!=null ){
				if (s.startsWith("Spam:")) break;
				continue;
			}
			// no "Spam: " header in the answer
			if (s==null) return false;
			// parse the "Spam: " headers
			StringTokenizer t = new StringTokenizer(s," ");
			boolean spam = false;
			try {
				t.nextToken();
				// Boolean.valueOf ignores case, so "True" maps to true and any other word maps to
				// false.
				spam = Boolean.valueOf(t.nextToken());
			} catch(Exception e){
				// something is bad in the answer; treat as not spam
				return false;
			}
			t.nextToken();
			hits = t.nextToken();
			t.nextToken();
			required = t.nextToken();
			if (spam){
				headers.put(FLAG_MAIL_ATTRIBUTE_NAME,"YES");
				headers.put(STATUS_MAIL_ATTRIBUTE_NAME,new StringBuffer("Yes, hits=").append(hits).append(" required=").append(required).toString());
				ret = true;
			}
			else {
				headers.put(FLAG_MAIL_ATTRIBUTE_NAME,"NO");				
				headers.put(STATUS_MAIL_ATTRIBUTE_NAME,new StringBuffer("No, hits=").append(hits).append(" required=").append(required).toString());
			}
			
        } catch(java.net.UnknownHostException e){
        	throw new MessagingException("Error communicating with spamd. Unknown host: "+host);
        } catch(IOException e){
        	throw new MessagingException("Error communicating with spamd on "+host+":"+port+" Exception: "+e);
        } catch(MessagingException e){
        	throw new MessagingException("Error communicating with spamd on "+host+":"+port+" Exception: "+e);      	
        }
        finally {
        	// Any exception while closing is swallowed, so the caller sees only the outcome of the
        	// try block.
        	try {
        		in.close();
        		out.close();
        		socket.close();
        	} catch(Exception e) {}        	
        }
		return ret;
	}

	public String getHits()
	{
		return hits;
	}

	public String getRequiredHits()
	{
		return required;
	}

	public Map getHeadersAsAttribute()
	{
		return headers;
	}	
		
	/**
	 * Get the version number of remote spamd server.
	 */
	public String getVersion()
	{
		Socket socket = null;
		BufferedReader reader = null;
		PrintWriter writer = null;
		try
		{
			// Returns null on any exception, including connection refusal.
			socket = new Socket(host, port);
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ASCII"));
			writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
			writer.println("PING SPAMC/1.2");
			writer.flush();
			return reader.readLine();
		}
		catch (Exception ex)
		{
			return null;
		}
		finally
		{
			// Each resource is closed in its own try, so a failure on one still lets the rest
			// close.
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Throwable t)
			{
			}
			try
			{
				if (writer != null)
					writer.close();
			}
			catch (Throwable t)
			{
			}
			try
			{
				if (socket != null)
					socket.close();
			}
			catch (Throwable t)
			{
			}
		}
	}
	
	
	/**
	 * Accepts "-h host", "-p port" and "-f message-file", and ignores a flag given as the last
	 * argument; it prints the version and, if a file was given, the verdict, scores and elapsed
	 * milliseconds to stderr.
	 */
	public static final void main(String[] args) throws Exception{
		SpamdClient spamd = new SpamdClient();
		File file=null;
		for(int i=0; i<args.length; i++){
			if ( "-h".equals(args[i]) && i<args.length-1 ) {
				spamd.setHost(args[++i]);
			}
			else if ( "-p".equals(args[i]) && i<args.length-1 ) {
				spamd.setPort( Integer.parseInt(args[++i]) );
			}
			else if ( "-f".equals(args[i]) && i<args.length-1 ) {
				file=new File(args[++i]);
			}
		}	
		String version = spamd.getVersion();
		System.err.println("version="+version);
		if (file!=null){
			MimeMessage msg = new MimeMessage(Session.getInstance(System.getProperties()),new FileInputStream(file));
			long t0=System.currentTimeMillis();
			boolean ret=spamd.scanMail(msg);
			System.err.println("ret="+ret+" hits="+spamd.getHits()+" requiered-hits="+spamd.getRequiredHits()+" in "+(System.currentTimeMillis()-t0)+" ms.");
		}
	}
}
