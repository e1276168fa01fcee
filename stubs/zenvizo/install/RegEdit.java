// Stand-in for the maker's installer framework (zenvizo.install): the Windows registry entries of
// an install (installed programs, start at logon, run as administrator), through reg.exe. Off
// Windows there is no registry: every call does nothing.
package zenvizo.install;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RegEdit {
	static final String UNINSTALL = "HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\";
	static final String RUN = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
	static final String LAYERS = "HKCU\\Software\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers";
	static final boolean WINDOWS = System.getProperty("os.name").toUpperCase().startsWith("WINDOWS");

	public RegEdit() {
	}

	public void installProduct(String key, String displayName, String version, String description, String installDir) {
		reg("add", UNINSTALL + key, "/v", "DisplayName", "/d", displayName, "/f");
		reg("add", UNINSTALL + key, "/v", "DisplayVersion", "/d", version, "/f");
		reg("add", UNINSTALL + key, "/v", "Comments", "/d", description, "/f");
		reg("add", UNINSTALL + key, "/v", "InstallLocation", "/d", installDir, "/f");
		reg("add", UNINSTALL + key, "/v", "UninstallString", "/d", installDir + "\\bin\\uninstall.bat", "/f");
	}

	public void unInstallProduct(String key) {
		reg("delete", UNINSTALL + key, "/f");
	}

	/** The command started at logon under that name, null if none. */
	public String isInAutoRun(String name) {
		String out = reg("query", RUN, "/v", name);
		int i = out == null ? -1 : out.indexOf("REG_SZ");
		return i < 0 ? null : out.substring(i + 6).trim();
	}

	public void autoRun(String name, String command) {
		reg("add", RUN, "/v", name, "/d", command, "/f");
	}

	public void uninstallAutoRun(String name) {
		reg("delete", RUN, "/v", name, "/f");
	}

	public void runAsAdmin(String exePath) {
		reg("add", LAYERS, "/v", exePath, "/d", "RUNASADMIN", "/f");
	}

	public void uninstallRunAsAdmin(String exePath) {
		reg("delete", LAYERS, "/v", exePath, "/f");
	}

	/** Output of reg.exe, null off Windows or when the command fails. */
	static String reg(String... args) {
		if (!WINDOWS)
			return null;
		String[] cmd = new String[args.length + 1];
		cmd[0] = "reg";
		System.arraycopy(args, 0, cmd, 1, args.length);
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = p.getInputStream()) {
				in.transferTo(out);
			}
			return p.waitFor() == 0 ? out.toString() : null;
		} catch (IOException | InterruptedException e) {
			return null;
		}
	}
}
