/*
 * Keeps a list of SMTP server settings plus the index of the default entry, and persists them as
 * XML in conf/smtp.xml under the directory named by the zenvizo.base system property. XMLJava
 * fills the fields from XML and JavaXML writes them back. load reads that file, or, when it is
 * absent, builds a single entry from the mail server properties in conf/server.xml. save copies
 * any existing file to smtp.bak before overwriting it. checkValues runs after each XML read and
 * before each XML write, resetting any out-of-range security index to 0.
 */
package zenvizo.spamwars;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ExternalConfig;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;

/**
 * SMTP servers
 */
public class SmtpServers implements Serializable{
	
	/**
	 * Holds the configured SMTP servers and the index of the default one; it is stored as XML in
	 * conf/smtp.xml under the zenvizo.base directory.
	 */
	static final long serialVersionUID = -3127913354637707850L;
	/**
	 * Stays null until load, setSmtp or the XML constructor fills it; checkValues returns early on
	 * null.
	 */
	Smtp[] smtp;
	/**
	 * getDefaultServer uses this directly as an array index, so it must lie between 0 and
	 * smtp.length-1.
	 */
	int defaultSmtp;
	/** default SMTP server */
	public transient Smtp defaultServer;
	
	public SmtpServers(){
		
	}
	/**
	 * Fills the fields from the XML text, then normalizes each entry's security index.
	 */
	public SmtpServers(String xml){
		XMLJava conv = new XMLJava();
		conv.convert(xml, this);
		checkValues();
	}	

	public Smtp[] getSmtp() {
		return smtp;
	}
	public void setSmtp(Smtp[] smtp) {
		this.smtp = smtp;
	}
	public int getDefaultSmtp() {
		return defaultSmtp;
	}
	public void setDefaultSmtp(int defaultSmtp) {
		this.defaultSmtp = defaultSmtp;
	}
	/** retrieve SMTP default server in smtp[] array */
	public Smtp getDefaultServer() {
		return smtp[defaultSmtp];
	}
	
	public String toXml(){
		JavaXML conv = new JavaXML();
		conv.setFormat("allow-java-encodings=false");
		conv.setFormat("class-comments=false");
		// Normalizing before conversion means every written security value is a valid index into
		// MailUtil.SECURITY.
		checkValues();
		String xml = (String)conv.convert(this);
		return xml;
	}
	
	public void load() throws IOException{
		// load the smtp.xml file or the first SMTP servers from server.xml for upgrade.
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append("conf");
		sb.append(File.separatorChar).append("smtp.xml");
		File file = new File( sb.toString() );
		// Upgrade path: without smtp.xml, the first server is taken from the mail server entry in
		// server.xml.
		if (!file.exists()){
			sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("conf");
			sb.append(File.separatorChar).append("server.xml");
			ZenvizoServer srv =
				new ZenvizoServer(sb.toString());

			ExternalConfig[] ec = srv.getExternalConfig();
			ConfigProperty[] cp = null;
			// find the mail server properties
			for (int i = 0; i<ec.length;i++){
				if ("zenvizo.spamwars.mailserver.MailServer".equals(ec[i].getImplementation())){
					cp = ec[i].getConfigProperty();
					break;
				}
			}
			defaultSmtp=0;
			smtp = new Smtp[1];
			smtp[0] = new Smtp();
			// The value is either "host" or "host:port", split at the first colon: "relay:587"
			// gives host "relay" and port 587, while "relay" alone gives port 25.
			String s = (String)ConfigProperty.getValue("smtpServers",cp);
			int sep = s.indexOf(':');
			if (sep != -1) {
				smtp[0].setHost(s.substring(0, sep));
				smtp[0].setPort(Integer.parseInt(s.substring(sep + 1)));
			} else {
				smtp[0].setHost(s);
				smtp[0].setPort(25);				
			}
			s = (String)ConfigProperty.getValue("smtpUser",cp);
			if (s!=null && s.length()>0) smtp[0].setUser(s);
			s = (String)ConfigProperty.getValue("smtpPassword",cp);
			if (s!=null && s.length()>0) smtp[0].setPassword(s);
			s = (String)ConfigProperty.getValue("smtpSecurity",cp);
			// Security is stored as the index of the matching name in MailUtil.SECURITY; with no
			// match the Smtp keeps its own default.
			for (int i = 0; i < MailUtil.SECURITY.length; i++)
				if (MailUtil.SECURITY[i].equals(s)) {
					smtp[0].setSecurity(i);
					break;
				}
			// Settings built this way exist only in memory until save writes them to smtp.xml.
			return;
		}
		byte[] xml = FileContent.getContent(file);
		XMLJava conv = new XMLJava();
		conv.convert(xml, this);
		checkValues();		
	}
	
	public void save() throws IOException{
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append("conf");
		sb.append(File.separatorChar).append("smtp.xml");
		File file = new File( sb.toString() );
		// backup the previous file if exists
		if (file.exists()){
			// The backup sits beside smtp.xml and is replaced on every save.
			File backup=new File(file.getParentFile(),"smtp.bak");			
			FileUtility.CopyFile(file, backup);
		}
		String xml = toXml();
		BufferedWriter wr=new BufferedWriter(new FileWriter(file));
		wr.write(xml,0,xml.length());
		wr.close();
	}
	
	/**
	 * Any security index below 0 or at or above MailUtil.SECURITY.length becomes 0.
	 */
	private void checkValues(){
		if (smtp==null) return;
		for(int i = 0; i<smtp.length;i++){
			if (smtp[i].getSecurity()<0 || smtp[i].getSecurity()>=MailUtil.SECURITY.length)
				smtp[i].setSecurity(0);			
		}
	}
}
