// Stand-in for the maker's tools (zenvizo.tools): the update check and download, over HTTP
// (commons-httpclient 3.1). The update server answers checkupdate.jsp with properties lines keyed by
// the archive's name, e.g. "swupdate.zip.version=0907011200" and ".size", ".date", ".md5", ".url"
// (default <dataUrl>/<zipfile>), or "outOfDate=<text>" when the installation is too old.
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Properties;

import zenvizo.util.ZipUtility;

public class CheckUpdate extends Thread {
	protected String dataUrl;
	protected String user;
	protected String password;
	protected String zipfile;
	protected String zipVersion;
	protected boolean notified;
	protected boolean successfull;
	private String currentVersion;
	private String currentMajorVersion;
	private long zipSize;
	private String zipDate;
	private String zipMd5;
	private String zipUrl;

	public void setDataUrl(String dataUrl) {this.dataUrl = dataUrl;}
	public void setUser(String user) {this.user = user;}
	public void setPassword(String password) {this.password = password;}
	public void setZipfile(String zipfile) {this.zipfile = zipfile;}
	public void setCurrentVersion(String version) {this.currentVersion = version;}
	public void setCurrentMajorVersion(String version) {this.currentMajorVersion = version;}
	public void setNotified(boolean notified) {this.notified = notified;}
	public String getZipfile() {return zipfile;}
	public long getZipSize() {return zipSize;}
	public String getZipDate() {return zipDate;}
	public String getZipMd5() {return zipMd5;}
	public String getZipUrl() {return zipUrl;}

	/** Asks the update server about the available archive; true when it is newer than the installed version. */
	public boolean check() throws IOException {
		Properties p = new Properties();
		BufferedReader in = checkAvailableAsReader();
		try {
			p.load(in);
		} finally {
			in.close();
		}
		if (p.getProperty("outOfDate") != null)
			throw new IllegalStateException("outOfDate: " + p.getProperty("outOfDate"));
		String k = zipfile + ".";
		zipVersion = p.getProperty(k + "version");
		zipSize = Long.parseLong(p.getProperty(k + "size", "0").trim());
		zipDate = p.getProperty(k + "date");
		zipMd5 = p.getProperty(k + "md5");
		zipUrl = p.getProperty(k + "url", dataUrl + "/" + zipfile);
		return zipVersion != null && (currentVersion == null || zipVersion.compareTo(currentVersion) > 0);
	}

	protected BufferedReader checkAvailableAsReader() throws IOException {
		JBHttp http = new JBHttp(dataUrl + "/checkupdate.jsp");
		http.setUser(user);
		http.setPassword(password);
		http.addParameter("version", currentVersion);
		http.addParameter("major-version", currentMajorVersion);
		http.execute();
		try {
			return http.getResponseAsReader();
		} finally {
			http.close();
		}
	}

	/** Called once an update has been installed. */
	protected void updateDone() {
	}

	public int getEllapsedDaysSinceLastUpdate() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
			long time = sdf.parse(zipVersion).getTime() - sdf.parse(currentVersion).getTime();
			return time <= 0 ? 0 : (int) (time / (24L * 60 * 60 * 1000));
		} catch (Exception e) {
			return -1;
		}
	}

	/** Downloads the archive checked, then installs it. */
	public void run() {
		try {
			download();
			update();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static File updateDir() {
		return new File(System.getProperty("zenvizo.base"), "update");
	}

	// Writes base/update/<zipfile>; download.properties (zip, size) tells the progress while it runs.
	private void download() throws IOException {
		File dir = updateDir();
		dir.mkdirs();
		File status = new File(dir, "download.properties");
		JBHttp http = new JBHttp(zipUrl);
		http.setUser(user);
		http.setPassword(password);
		try {
			int code = http.execute();
			if (code != 200)
				throw new IOException("download of " + zipUrl + " : HTTP " + code);
			Properties p = new Properties();
			p.setProperty("zip", zipfile);
			p.setProperty("size", "" + zipSize);
			store(p, status);
			InputStream in = http.getResponseAsStream();
			OutputStream out = new FileOutputStream(new File(dir, zipfile));
			try {
				byte[] buff = new byte[16 * 1024];
				int len;
				while ((len = in.read(buff)) != -1)
					out.write(buff, 0, len);
			} finally {
				out.close();
			}
		} finally {
			http.close();
			status.delete();
		}
	}

	/** Stages the downloaded archive for the updater: <name>.md5, update.jar and update.properties. */
	public void update() throws IOException {
		successfull = false;
		File dir = updateDir();
		File zip = new File(dir, zipfile);
		String md5 = MD5Sum.getFileMD5Sum(zip);
		if (zipMd5 != null && !zipMd5.equalsIgnoreCase(md5))
			throw new IOException(zip + " : MD5 " + md5 + " instead of " + zipMd5);
		String name = zipfile.lastIndexOf('.') == -1 ? zipfile : zipfile.substring(0, zipfile.lastIndexOf('.'));
		OutputStream out = new FileOutputStream(new File(dir, name + ".md5"));
		try {
			out.write((md5 + " " + zipfile + "\n").getBytes("UTF-8"));
		} finally {
			out.close();
		}
		ZipUtility.Unzip(zip, dir, "update.jar");
		Properties p = new Properties();
		p.setProperty("class", "zenvizo.util.JBUpdate");
		p.setProperty("jar", "update.jar");
		p.setProperty("zip", zipfile);
		p.setProperty("size", "" + zip.length());
		p.setProperty("md5", md5);
		store(p, new File(dir, "update.properties"));
		successfull = true;
		updateDone();
	}

	private static void store(Properties p, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			p.store(out, "update");
		} finally {
			out.close();
		}
	}
}
