/*
 * Runs the client side of rule synchronization with a remote server over HTTP, in both directions.
 * The constructor reads product and customer identifiers from a properties file under zenvizo.home
 * and creates a sync directory under zenvizo.base. hasSyncFile fetches a descriptor from the
 * server and skips it when it came from this product or was already recorded. Otherwise it calls
 * download to fetch the named file into the sync directory, then stores the descriptor there as a
 * marker. uploadRules posts a rules file with the identifiers as a multipart form, and
 * rulesFileName is set only by download.
 */
package zenvizo.spamwars;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.StringTokenizer;

import zenvizo.tools.HttpAuthenticator;
import zenvizo.util.ZipUtility;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages the client side of the synchronization process (either download or upload).
 * 
 */
public class SyncManager extends Thread {
	
	/**
	 * Operator-facing messages go to the logger named smtp, and detail and stack traces go to the
	 * other one.
	 */
	private static Log	log4j = LogFactory.getLog("Sp4mWars");
	private static Log	swlog = LogFactory.getLog("smtp");

	/**
	 * Base URLs; the page names sync.jsp, download.jsp and upload.jsp are appended directly, so
	 * each base must end with a slash.
	 */
	String downloadUrl = "http://www.sync-server.example/synchronization/";
	String uploadUrl = "http://www.sync-server.example/synchronization/";
	
	/**
	 * Used both by the JVM-wide default Authenticator for URLConnection requests and as HttpClient
	 * credentials for uploads.
	 */
	String user = "<SYNC_USER>";		// TODO from configuration
	String password = "<SYNC_PASSWORD>";	// TODO from configuration
	
	/**
	 * Loaded from sn.properties in the constructor; both stay null if the file is missing or fails
	 * to load. customerId selects the descriptor on the server, and productId tells descriptors
	 * produced by this installation apart.
	 */
	String customerId;
	String productId;
	
	/**
	 * Absolute path of the last downloaded file, or of its decompressed copy when the name ended
	 * in .gz.
	 */
	String rulesFileName;
	
	public SyncManager() {

		// Builds <zenvizo.home>/classes/sn.properties; zenvizo.home must be set, because the
		// StringBuilder constructor throws NullPointerException on a null string.
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));		sb.append(File.separatorChar).append("classes");	sb.append(File.separatorChar).append("sn.properties");
		File file = new File(sb.toString());
		if (file.exists()) {
			try {
				Properties p = new Properties();
				FileInputStream in = new FileInputStream(file);
				try {
					p.load(in);
				}
				finally {
					in.close();
				}
				productId = p.getProperty("productId");
				customerId = p.getProperty("customerId");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// <zenvizo.base>/sync holds both the downloaded files and the applied-descriptor markers;
		// mkdirs has no effect if the directory already exists.
		sb = new StringBuilder(System.getProperty("zenvizo.base"));		sb.append(File.separatorChar).append("sync");
		File dir = new File(sb.toString());
		dir.mkdirs();
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String url) {
		this.downloadUrl = url;
	}

	public String getUploadUrl() {
		return uploadUrl;
	}

	public void setUploadUrl(String url) {
		this.uploadUrl = url;
	}

	public String getRulesFileName() {
		return this.rulesFileName;
	}
	
	/**
	 * Returns true only when a new descriptor was read, its file downloaded and the descriptor
	 * saved. It returns false on FileNotFoundException (which URLConnection raises for an HTTP
	 * 404), on any other connection error, on a descriptor from this product, or on one already
	 * applied. IOExceptions while reading, downloading or saving propagate to the caller.
	 */
	public boolean hasSyncFile() throws IOException {
		URL target = new URL(downloadUrl+"sync.jsp?cid="+customerId);
		BufferedReader in = null;
		// Installs a process-wide default Authenticator so the connection can answer HTTP
		// authentication challenges with the configured user.
		Authenticator.setDefault(new HttpAuthenticator(user, password));
		try {
			URLConnection connection = target.openConnection();
			in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		}
		catch (FileNotFoundException e) {
			swlog.error("no sync URL : "+e.getMessage());
			log4j.debug("no sync URL : "+e.toString());
			return false;
		}
		catch (Exception e) {
			swlog.error("sync error: "+e.toString());
			log4j.error("sync error: ", e);
			return false;
		}
        String line;
        Properties p = new Properties();
        try {
        	while ((line = in.readLine()) != null) {
        		// Parses key=value lines by hand and skips comments and lines without '='.
        		// StringTokenizer merges repeated '=' into one delimiter, so file=a=b stores file
        		// -> a, key= stores an empty value, and =x stores key x with an empty value.
        		if (line.startsWith("#") || line.indexOf('=') < 0) continue;
        		StringTokenizer st = new StringTokenizer(line, "=");
        		String key = st.nextToken().trim();
        		String value = st.hasMoreTokens() ? st.nextToken().trim() : "";
        		p.put(key, value);
        	}
        }
        finally {
        	in.close();
        }
        
        // A descriptor carrying this installation's own productId came from its own upload, so it
        // is not applied back.
        if (productId != null && productId.equals(p.getProperty("productId"))) {
        	swlog.info("no need to sync from myself");
        	log4j.debug("sync file from me : "+p.toString());
        	return false;
        }

        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));		sb.append(File.separatorChar).append("sync");
        File syncDir = new File(sb.toString());
        // The marker is named after the descriptor's customerId, e.g. customerId=42 gives
        // sync/42.properties; a missing customerId appends the text null.
        sb.append(File.separatorChar).append(p.getProperty("customerId"))	.append(".properties");
        File f = new File(sb.toString());
        // Rejects a customerId that would place the marker outside the sync directory, before
        // anything is read or written there.
        checkInDirectory(syncDir, f);
        if (f.exists()) {
        	swlog.info("sync file "+f.getName()+" already applied");
        	log4j.debug("sync file already applied : "+p.toString());
        	return false;
        }
        // The marker is written only after download returns, so a failed download leaves no marker
        // and the next call tries again.
        download(p.getProperty("file"));
        
        PrintWriter out = new PrintWriter(new FileOutputStream(f));
        try {
        	p.store(out, "Synchronization file");
        }
        finally {
        	out.close();
        }
        
        return true;
	}
	
	/**
	 * Streams the file from download.jsp into the sync directory under the same name. For a .gz
	 * name it then gunzips the file beside the original and points rulesFileName at the result.
	 */
	private void download(String fileName) throws IOException {
		
		String url = downloadUrl+"download.jsp?file="+fileName;
		URL target = new URL(url);
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));		sb.append(File.separatorChar).append("sync");
		File syncDir = new File(sb.toString());
		sb.append(File.separatorChar).append(fileName);
		File file = new File(sb.toString());
		// The same containment check as for the marker, done before the output file is created.
		checkInDirectory(syncDir, file);
		// Set before the transfer starts, so it already names this file even if the transfer later
		// throws.
		rulesFileName = sb.toString();
		FileOutputStream out = new FileOutputStream(file);
		InputStream is = null;
		try {
			Authenticator.setDefault(new HttpAuthenticator(user, password));
			URLConnection connection = target.openConnection();		
	        int len;
	        byte[] buff = new byte[16384];
	        is = connection.getInputStream();
	        while ((len=is.read(buff)) != -1) {
	        	out.write(buff, 0, len);
	        	out.flush();
	        }
		}
		finally {
			if (is != null) is.close();
			out.close();
		}
        if (file.getName().endsWith(".gz")) {
        	// Drops the three-character .gz suffix, e.g. rules.xml.gz unpacks to rules.xml in the
        	// same directory.
        	File unzipped = new File(file.getParentFile(), file.getName().substring(0,file.getName().length()-3));
        	ZipUtility.Gunzip(file, unzipped);
        	this.rulesFileName = unzipped.getAbsolutePath();
        }
	}
	
	/**
	 * Compares canonical paths, which resolves .. segments and symbolic links, and throws
	 * IOException when file is not inside dir. The separator appended to the directory path stops
	 * a sibling such as sync2 from matching the prefix sync.
	 */
	private static void checkInDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))	dirPath += File.separator;
		if (!file.getCanonicalPath().startsWith(dirPath)) {
			throw new IOException("invalid sync file name: " + file.getName());
		}
	}
	
	/**
	 * Sends the rules to the Sp4mw4rs server for processing.
	 * @param file the rules file. 
	 * @throws IOException if cannot connect to the server
	 */
	public void uploadRules(String from, File file) throws Exception {
		
		// Builds a multipart POST to upload.jsp carrying the file and both identifiers, with
		// compression set to gzip only for a .gz file name. The credentials are scoped to the
		// upload host and port in any realm.
		String targetURL = uploadUrl+"upload.jsp";

        PostMethod filePost = new PostMethod(targetURL);
        // With Expect: 100-continue the server can refuse, for example on authentication, before
        // the file body is sent.
        filePost.getParams().setBooleanParameter("http.protocol.expect-continue", true);
    
        // Attach rules file          
        Part[] parts = {
            new FilePart("rules", file),
			new StringPart("from", from),
			new StringPart("productId", productId),
			new StringPart("customerId", customerId),
			new StringPart("compression", (file.getName().endsWith(".gz")? "gzip":"none"))
        };
        filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));
        HttpClient client = new HttpClient();	
    	Credentials defaultcreds = new UsernamePasswordCredentials(user, password); 
    	URL url = new URL(targetURL);
    	client.getState().setCredentials(
    		    new AuthScope(url.getHost(), url.getPort(), AuthScope.ANY_REALM), 
    		    defaultcreds);
    
        // The 15000 ms limit applies to establishing the connection.
        client.getHttpConnectionManager().getParams().setConnectionTimeout(15000);
        int status = client.executeMethod(filePost);
        String error = null;
        // On a non-200 status the body is read before releaseConnection, which would otherwise
        // discard it. The rejection is only logged: the method does not throw for it.
        if (status!=200) {
        	error = filePost.getResponseBodyAsString();
        }
        filePost.releaseConnection();
        if (status==200) {
        	swlog.info("rules sent to synchronization server "+uploadUrl);
	    }
	    else {
	    	swlog.error("cannot send rules to synchronization server "+uploadUrl+" : "+error);
	    }
	}


	/**
	 * main method checking the synchronization server for a sync file and downloading it.
	 * 
	 *   SyncManager -url http://localhost:8110/ -from me@host.example -f c:/temp/test.xml
	 * 
	 * @param args command line arguments.
	 * @throws Exception if cannot do the download because URL not found, wrong credentials, etc.
	 */
	public static void main(String[] args) throws Exception {
		
		String from = null;
		String url = null;
		File file = null;
		// Each of -from, -url and -f takes the next argument, and a flag given as the last
		// argument is ignored. Only hasSyncFile is then run, and its result is printed to standard
		// error.
		for (int i = 0; i < args.length; i++) {
			if ("-from".equals(args[i]) && i < args.length - 1) {
				i++;
				from = args[i];
			}
			else if ("-url".equals(args[i]) && i < args.length - 1) {
				i++;
				url = args[i];
			}
			else if ("-f".equals(args[i]) && i < args.length - 1) {
				file = new File(args[++i]);
			}
		}
		SyncManager mgr = new SyncManager();
		// A -url value replaces both base URLs, so it needs the trailing slash too.
		if (url != null)	mgr.uploadUrl = mgr.downloadUrl = url;
		boolean b;
		
		b = mgr.hasSyncFile();
		System.err.println("status="+b);
	}
}
