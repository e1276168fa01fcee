/*
 * Checks an update server for a newer release zip, reports back to the server when an update
 * finishes, and after a successful update tells the antispam service about it. Both constructors
 * fill the inherited settings (current version, server URL, credentials and zip name) from the
 * manager singleton and from system properties, which override the defaults.
 * checkAvailableAsReader and updateDone build HTTP requests against dataUrl. update() lets the
 * parent run first and then reads the inherited notified and successfull flags. The static main
 * stages a local zip in the update directory under zenvizo.base, together with its md5 file and an
 * update.properties descriptor.
 */
package zenvizo.spamwars;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.InitialContext;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.JrmpServerConfig;
import zenvizo.spamwars.system.admin.Spamadmin;
import zenvizo.spamwars.system.admin.SpamadminHome;
import zenvizo.tools.JBHttp;
import zenvizo.tools.MD5Sum;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;
import zenvizo.util.ZipUtility;

@ClassVersion(
	date = {
		"12/06/2008",
		"24/06/2008",
		"18/11/2008",
		"03/03/2009"
	},
	reason = {
		"will works after 2008/06/13 00:00",
		"use /swupdate Tomcat context on updates.example",
		"bug fixed : new constructor when called by PopUpdate or InfoPanel",
		"use major-version"
	}
)
public class SWCheckUpdate extends zenvizo.tools.CheckUpdate
{
	// Set only by the constructor that takes a manager, and stays null with the no-arg
	// constructor; the shown code reads it only for that constructor's stderr printout.
	Sp4mwarsManager sp4mwarsManager;

	public SWCheckUpdate()
	{
		// When zenvizo.connector.standalone is "true" there is no in-process manager to ask, so
		// the current and major versions stay unset unless UPDATE_VERSION supplies one below.
		if (!"true".equals(System.getProperty("zenvizo.connector.standalone")))
		{
			setCurrentVersion(Sp4mwarsManager.getInstance().getVersion());
			setCurrentMajorVersion(Sp4mwarsManager.getInstance().getMajorVersion());
		}
		
		// A non-null UPDATE_VERSION property replaces whatever version was read from the manager.
		if (System.getProperty("UPDATE_VERSION") != null)
			setCurrentVersion(System.getProperty("UPDATE_VERSION"));
		
		setDataUrl("https://www.updates.example/swupdate");
		if (System.getProperty("UPDATE_URL") != null)
			setDataUrl(System.getProperty("UPDATE_URL"));
		
		// Credentials are set only when UPDATE_USER exists; if UPDATE_PASS is absent the password
		// is null, and the requests then skip authentication because they need both values.
		if (System.getProperty("UPDATE_USER") != null)
		{
			setUser(System.getProperty("UPDATE_USER"));
			setPassword(System.getProperty("UPDATE_PASS"));
		}

		setZipfile("swupdate.zip");

		// The enterprise zip name is chosen only outside standalone mode, since the edition check
		// needs the manager singleton.
		if (!"true".equals(System.getProperty("zenvizo.connector.standalone")) && 
			Sp4mwarsManager.getInstance().isEntrepriseEdition())
			setZipfile("swupdate-ee.zip");
	}

	// Prints the edition flags of mgr to stderr, but the version and edition checks below still go
	// through Sp4mwarsManager.getInstance(). Unlike the no-arg constructor, it neither checks the
	// standalone property nor sets the major version.
	public SWCheckUpdate(Sp4mwarsManager mgr)
	{
		this.sp4mwarsManager = mgr;

		System.err.println("product="+sp4mwarsManager.getProduct());
		System.err.println("personal="+sp4mwarsManager.isPersonalEdition());
		System.err.println("professional="+sp4mwarsManager.isProfessionalEdition());
		System.err.println("enterprise="+sp4mwarsManager.isEntrepriseEdition());

		setCurrentVersion(Sp4mwarsManager.getInstance().getVersion());
		
		if (System.getProperty("UPDATE_VERSION") != null)
			setCurrentVersion(System.getProperty("UPDATE_VERSION"));
		
		setDataUrl("https://www.updates.example/swupdate");
		if (System.getProperty("UPDATE_URL") != null)
			setDataUrl(System.getProperty("UPDATE_URL"));
		
		if (System.getProperty("UPDATE_USER") != null)
		{
			setUser(System.getProperty("UPDATE_USER"));
			setPassword(System.getProperty("UPDATE_PASS"));
		}

		setZipfile("swupdate.zip");

		if (Sp4mwarsManager.getInstance().isEntrepriseEdition())
			setZipfile("swupdate-ee.zip");
	}
	
	// Asks dataUrl/checkupdate.jsp about this installation and returns the response reader, which
	// the caller must close.
	protected BufferedReader checkAvailableAsReader() throws IOException
	{
		String filename = zipfile;
		int dot = filename.lastIndexOf('.');
		if (dot != -1)
			filename = filename.substring(0, dot);
		JBHttp http = new JBHttp(dataUrl+"/checkupdate.jsp");
		// Authentication is applied only when both the user and the password are non-null.
		if (user != null && password != null)
		{
			http.setUser(user);
			http.setPassword(password);
		}
		http.setDebug(true);
		// The reported version comes from the manager singleton, not from currentVersion, so an
		// UPDATE_VERSION override does not change what the server is told.
		http.addParameter("swuid", Sp4mwarsManager.getInstance().getProductId());
		http.addParameter("version", Sp4mwarsManager.getInstance().getVersion());
		http.addParameter("major-version", Sp4mwarsManager.getInstance().getMajorVersion());
		http.addParameter("product", Sp4mwarsManager.getInstance().getProduct());
		// The user name is sent even when no password is set.
		if (user != null)
			http.addParameter("user", user);
		http.execute();
		BufferedReader in = http.getResponseAsReader();
		return in;
	}

	// Sends the same identity parameters to updatedone.jsp. Any failure is only printed, so a
	// failed report never interrupts the caller.
	protected void updateDone()
	{
		try
		{
			JBHttp http = new JBHttp(dataUrl+"/updatedone.jsp");
			if (user != null && password != null)
			{
				http.setUser(user);
				http.setPassword(password);
			}
			http.setDebug(true);
			http.addParameter("swuid", Sp4mwarsManager.getInstance().getProductId());
			http.addParameter("version", Sp4mwarsManager.getInstance().getVersion());
			http.addParameter("major-version", Sp4mwarsManager.getInstance().getMajorVersion());
			http.addParameter("product", Sp4mwarsManager.getInstance().getProduct());
			http.execute();
			http.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Whole days between the installed version and zipVersion, both read as yyMMddHHmm timestamps.
	// For example, "0901010000" and "0901031200" are 2.5 days apart, and integer division gives 2.
	// The result is 0 when the zip is not newer, and -1 when either string fails to parse,
	// including a null zipVersion.
	public int getEllapsedDaysSinceLastUpdate()
	{
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
			String currentVersion = Sp4mwarsManager.getInstance().getVersion();
			long t0 = sdf.parse(currentVersion).getTime();
			long t = sdf.parse(zipVersion).getTime();
			long time = t - t0;

			if (time <= 0)
				return 0;

			// Milliseconds per day, 86,400,000; the operands are longs so the product is computed
			// in long arithmetic.
			long day = 1000L*60L*60L*24L;
			return (int)(time / day);
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * Runs the update, then notifies the antispam service when it succeeded.
	 */
	@Override
	public void update() throws IOException
	{
		// The parent runs first; the notification below runs only when both inherited flags,
		// notified and successfull, are true afterwards.
		super.update();
		
		if (notified && successfull)
		{
			// In standalone mode the admin bean is reached over JNDI on the local server;
			// otherwise AntispamUtil is called in-process.
			if ("true".equals(System.getProperty("zenvizo.connector.standalone")))
			{
				try
				{
					StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
					sb.append(File.separatorChar).append("conf");
					sb.append(File.separatorChar).append("server.xml");
					ZenvizoServer zenvizoServer = new ZenvizoServer(sb.toString());
					JrmpServerConfig jrmp = zenvizoServer.getJrmpServerConfig();
					// The JRMP port is read from the portNumber property of the server.xml found
					// under zenvizo.base/conf. A missing or non-numeric value throws, and that
					// exception ends up in the catch below.
					int port = Integer.parseInt(ConfigProperty.getValue("portNumber", jrmp.getConfigProperty()).toString());
					Hashtable props = new Hashtable();
					props.put("java.naming.factory.initial", "zenvizo.client.ClientInitialContextFactory");
					props.put("java.naming.provider.url", "jbrmi://localhost:"+port);
					props.put("ejb.home.intf", "zenvizo.spamwars.system.admin.SpamadminHome");
					props.put("ejb.ejb.intf", "zenvizo.spamwars.system.admin.Spamadmin");
					InitialContext ic = new InitialContext (props);
					// The nested finally blocks remove the bean instance and close the context
					// even when notifyUpdate throws.
					try
					{
						SpamadminHome home = (SpamadminHome) ic.lookup("SpamAdminEjb");
						Spamadmin ObjRemote = home.create ();
						try
						{
							ObjRemote.notifyUpdate();
						}
						finally
						{
							ObjRemote.remove ();
						}
					}
					finally
					{
						ic.close();
					}
				}
				catch (Exception e)
				{
					// Notification failures are only printed and are never rethrown from update().
					e.printStackTrace();
				}
			}
			else
			{
				AntispamUtil util = new AntispamUtil();
				util.notifyUpdate();
			}
		}
	}

	// Expects the zip path in args[0] and throws ArrayIndexOutOfBoundsException when it is
	// missing. Writes all output under zenvizo.base/update, creating that directory when needed.
	public static void main(String[] args) throws Exception
	{
		String zipfile = args[0];
		File file = new File(zipfile);
		if (!file.exists())
		{
			System.out.println("file "+zipfile+" not found");
			return;
		}
		// Checksum of the source file, written into the .md5 file below.
		String zipMd5 = MD5Sum.getFileMD5Sum(file);

		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append("update");
		File updateDir = new File(sb.toString());
		updateDir.mkdirs();
		FileUtility.CopyFile(file, updateDir);

		// Drops the last extension, so "swupdate-ee.zip" becomes "swupdate-ee" and the checksum
		// file is swupdate-ee.md5. A name without a dot is kept whole.
		String filename = file.getName();
		int dot = filename.lastIndexOf('.');
		if (dot != -1)
			filename = filename.substring(0, dot);

		sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append("update");
		sb.append(File.separatorChar).append(filename).append(".md5");
		File f = new File(sb.toString());
		PrintWriter out = new PrintWriter(new FileOutputStream(f));
		out.println(zipMd5+" "+file.getName());
		out.flush();
		out.close();

		sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append("update");
		sb.append(File.separatorChar).append(file.getName());
		// Points at the staged copy, so the unzip, size and md5 below all describe the file inside
		// the update directory rather than args[0].
		File localZipFile = new File(sb.toString());

		ZipUtility.Unzip(localZipFile, updateDir, "update.jar", true);

		sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append("update");
		sb.append(File.separatorChar).append("update.properties");
		// Autoflush is on; close() below still releases the file.
		out = new PrintWriter(new FileOutputStream(sb.toString()), true);
		out.println("#");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		out.println("# Update date : "+sdf.format(new Date()));
		out.println("#");
		out.println("class = zenvizo.util.JBUpdate");
		out.println("jar = update.jar");
		out.println("zip = "+file.getName());
		out.println("size = "+localZipFile.length());
		out.println("md5 = "+MD5Sum.getFileMD5Sum(localZipFile));
		out.close();
	}
}
