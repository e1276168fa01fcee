/*
 * Decides whether a newer update archive is available and, if so, downloads it into the update
 * folder under the base directory and writes an update.properties descriptor there. check()
 * compares the local swupdate.md5 record with the remote swupdate.md5 listing. When no local
 * record or archive exists, it compares the MD5 of each installed jar with the remote jars.md5
 * instead. check() fills zipUrl and zipMd5, which update() and download() then read, so check()
 * must run first; run() calls them in that order on its own thread.
 */
package zenvizo.spamwars;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import zenvizo.tools.HttpAuthenticator;
import zenvizo.tools.MD5Sum;

/**
 * Class allows to check update from the data url
 */
public class CheckUpdate extends Thread
{
	/**
	 * Base location: each remote file is fetched as dataUrl plus "/" plus its name.
	 */
	String dataUrl = "https://www.update-server.example/update";
	/**
	 * Used only when both user and password are non-null, and then installed as the JVM-wide
	 * default Authenticator before each remote read.
	 */
	String user;
	String password;
	/**
	 * Expected archive checksum from a "md5.swupdate.zip=" line; download() compares it with the
	 * saved file, ignoring case.
	 */
	String zipMd5;
	/**
	 * Set by check(), either from a remote "url=" line or as dataUrl plus "/swupdate.zip" on the
	 * jar path.
	 */
	String zipUrl;

	public String getDataUrl() {return dataUrl;}
	public void setDataUrl(String url) {dataUrl = url;}

	public void run()
	{
		try
		{
			if (check())
				update(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Checks if an update is available.
	 *
	 * @return true if an update is available
	 */
	public boolean check() throws IOException
	{
		boolean needUpdate = false;
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(java.io.File.separatorChar).append("update");
		sb.append(java.io.File.separatorChar).append("swupdate.md5");
		File f = new File(sb.toString());
		// If there is an archive but no record, write one in the "md5 name" form that the local
		// parsing loop below expects.
		if (!f.exists())
		{
			sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(java.io.File.separatorChar).append("update");
			sb.append(java.io.File.separatorChar).append("swupdate.zip");
			f = new File(sb.toString());
			if (f.exists())
			{
				File md5File = new File(f.getParentFile(), "swupdate.md5");
				PrintWriter out = new PrintWriter(new FileOutputStream(md5File));
				out.println(MD5Sum.getFileMD5Sum(f)+" "+f.getName());
				out.flush();
				out.close();
				f = md5File;
			}
		}
		// Still missing means there is no local archive at all, so the installed jars are compared
		// instead.
		if (!f.exists())
		{
			HashMap<String,String> md5map = new HashMap<String,String>();
			sb = new StringBuilder(System.getProperty("zenvizo.home"));
			sb.append(java.io.File.separatorChar).append("lib");
			File dir = new File(sb.toString());
			File[] files = dir.listFiles();
			// Only names ending in ".jar" are hashed, keyed by bare file name.
			for (int i=0; i<files.length; i++)
			{
				if (files[i].getName().endsWith(".jar"))
					md5map.put(files[i].getName(), MD5Sum.getFileMD5Sum(files[i]));
			}

			URL target = new URL(dataUrl+"/jars.md5");
			if (user != null && password != null)
				Authenticator.setDefault(new HttpAuthenticator(user, password));
			URLConnection connection = target.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			while ((line=in.readLine()) != null)
			{
				if (line.startsWith("#")||line.length()==0)
					continue;
 
				StringTokenizer st = new StringTokenizer(line);
				String md5 = st.nextToken();
				String jar = st.nextToken();

				String localMd5 = md5map.get(jar);
				// A remotely listed jar that is not installed is ignored. For example, local a.jar
				// hashing to X against a remote line "Y a.jar" sets needUpdate, and the loop
				// stops.
				if (localMd5 != null && !localMd5.equals(md5))
				{
					needUpdate = true;
					break;
				}
			}
			in.close();
			// jars.md5 names no archive: it is the one beside it on the update server
			zipUrl = dataUrl+"/swupdate.zip";
			return needUpdate;
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
		String line;
		String localMd5 = null;
		// Each data line overwrites localMd5, and reading stops at the swupdate.zip entry. Without
		// that entry, localMd5 keeps the checksum from the last data line.
		while ((line=in.readLine()) != null)
		{
			if (line.startsWith("#")||line.length()==0)
				continue;
 
			StringTokenizer st = new StringTokenizer(line);
			localMd5 = st.nextToken();
			String zip = st.nextToken();
			if ("swupdate.zip".equals(zip))
				break;
		}

		in.close();
		URL target = new URL(dataUrl+"/swupdate.md5");
		if (user != null && password != null)
			Authenticator.setDefault(new HttpAuthenticator(user, password));
		URLConnection connection = target.openConnection();
		in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		while ((line=in.readLine()) != null)
		{
			if (line.startsWith("#")||line.length()==0)
				continue;
 
			// For example, "md5.swupdate.zip=H" strips its four-character prefix, splits on "=",
			// and stores H in zipMd5.
			if (line.startsWith("md5."))
			{
				StringTokenizer st = new StringTokenizer(line.substring(4), "=");
				String zip = st.nextToken();
				String md5 = st.nextToken();
				if ("swupdate.zip".equals(zip))
				{
					zipMd5 = md5;
				}
			}
			else if (line.startsWith("url="))
			{
				zipUrl = line.substring(4);
	
			}
		}

		in.close();
		if (!zipMd5.equals(localMd5))
			needUpdate = true;
		return needUpdate;
	}		

	public void update(boolean sendNotification) throws IOException
	{
		download(zipUrl);

		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(java.io.File.separatorChar).append("update");
		sb.append(java.io.File.separatorChar).append("update.properties");

		// The descriptor always names the same class, jar and archive, and only its date line
		// changes.
		PrintWriter out = new PrintWriter(new FileOutputStream(sb.toString()), true);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		out.println("#");
		out.println("# Update date : "+sdf.format(new Date()));
		out.println("#");
		out.println("class = zenvizo.spamwars.update.SpamwarsUpdate");
		out.println("jar = update.jar");
		out.println("zip = swupdate.zip");
		out.close();

		if (sendNotification)
		{
			AntispamUtil util = new AntispamUtil();
			util.notifyUpdate();
		}
	}

	private void download(String url) throws IOException
	{
		URL target = new URL(url);

		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(java.io.File.separatorChar).append("update");
		sb.append(java.io.File.separatorChar).append("swupdate.zip");
		File file = new File(sb.toString());
		// Creates the update folder if it is absent, so the output stream can open.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		InputStream is = null;
		try
		{
			URLConnection connection = target.openConnection();
			is = connection.getInputStream();
			byte[] buff = new byte[16*1024];
			int len;
			while ((len=is.read(buff))!=-1)
			{
				out.write(buff, 0, len);
				out.flush();
			}
		}
		finally
		{
			out.close();
			if (is != null)
				is.close();
		}
		// On a mismatch the file is removed and the exception leaves update() before
		// update.properties is written.
		if (zipMd5 != null && !zipMd5.equalsIgnoreCase(MD5Sum.getFileMD5Sum(file)))
		{
			file.delete();
			throw new IOException("Downloaded archive does not match expected checksum");
		}
	}

}
