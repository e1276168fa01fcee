package zenvizo.spamwars.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zenvizo.spamwars.Smtp;
import zenvizo.util.MailAccount;

/**
 * Reads the mail accounts set up in the local mail clients, so that the installer can offer them.
 * Thunderbird: the prefs.js of its default profile (every system). Windows Mail: its .oeaccount
 * files. Outlook / Outlook Express and IncrediMail: their account keys in the Windows registry
 * (read with "reg query"), whose values have the names "POP3 Server", "SMTP Port", ...
 */
public class MailClientUtility
{
	static final boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
	static final String[] OUTLOOK_KEYS = {"HKCU\\Software\\Microsoft\\Internet Account Manager\\Accounts",
		"HKCU\\Software\\Microsoft\\Windows NT\\CurrentVersion\\Windows Messaging Subsystem\\Profiles"};
	static final String INCREDIMAIL_KEY = "HKCU\\Software\\IncrediMail\\Identities";
	// in the order of MailClientPanel's keys and of read(int)
	static final String[] CLIENTS = {"Windows Mail", "Outlook", "Thunderbird", "IncrediMail"};

	public int getWindowsMailAccounts() {return count(0);}

	public int getOutlookAccounts() {return count(1);}

	public int getThunderbirdAccounts() {return count(2);}

	public int getIncredimailaccounts() {return count(3);}

	public void getWindowsMailAccounts(ArrayList<Account> accounts) throws Exception
	{
		if (!windows || System.getenv("LOCALAPPDATA") == null)
			return;
		File dir = new File(System.getenv("LOCALAPPDATA"), "Microsoft" + File.separator + "Windows Mail");
		ArrayList<File> files = new ArrayList<File>();
		listAccountFiles(dir, files);
		Pattern p = Pattern.compile("<(\\w+)[^>]*>([^<]*)</\\1>");
		for (int i = 0; i < files.size(); i++)
		{
			String xml = new String(java.nio.file.Files.readAllBytes(files.get(i).toPath()), "UTF-8").replace("\u0000", "");
			Map<String, String> values = new HashMap<String, String>();
			Matcher m = p.matcher(xml);
			while (m.find())
				values.put(m.group(1).replace('_', ' '), m.group(2).trim());
			addAccount(values, accounts);
		}
	}

	public void getOutlookAccounts(ArrayList<Account> accounts) throws Exception
	{
		for (int i = 0; i < OUTLOOK_KEYS.length; i++)
			for (Map<String, String> values : regQuery(OUTLOOK_KEYS[i]).values())
				addAccount(values, accounts);
	}

	public void getIncredimailaccounts(ArrayList<Account> accounts) throws Exception
	{
		for (Map<String, String> values : regQuery(INCREDIMAIL_KEY).values())
			addAccount(values, accounts);
	}

	public void getThunderbirdAccounts(ArrayList<Account> accounts) throws Exception
	{
		File profile = getThunderbirdProfile();
		if (profile == null || !new File(profile, "prefs.js").exists())
			return;
		Map<String, String> p = new HashMap<String, String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(profile, "prefs.js")), "UTF-8"));
		Pattern pref = Pattern.compile("user_pref\\(\"([^\"]+)\",\\s*\"?(.*?)\"?\\);");
		String line;
		while ((line = reader.readLine()) != null)
		{
			Matcher m = pref.matcher(line);
			if (m.find())
				p.put(m.group(1), m.group(2));
		}
		reader.close();
		String defaultAccount = p.get("mail.accountmanager.defaultaccount");
		String list = p.get("mail.accountmanager.accounts");
		for (String account : list == null ? new String[0] : list.split(","))
		{
			String server = "mail.server." + p.get("mail.account." + account + ".server") + ".";
			String type = p.get(server + "type");
			String ids = p.get("mail.account." + account + ".identities");
			if (ids == null || !("pop3".equals(type) || "imap".equals(type)))
				continue;
			String id = "mail.identity." + ids.split(",")[0] + ".";
			MailAccount ma = new MailAccount();
			ma.setUid(p.containsKey(id + "fullName") ? p.get(id + "fullName") : "");
			ma.setEmail(p.get(id + "useremail"));
			ma.setHost(p.get(server + "hostname"));
			ma.setUser(p.get(server + "userName"));
			ma.setProto(type);
			ma.setPort(toInt(p.get(server + "port"), -1));
			ma.setSsl("3".equals(p.get(server + "socketType")) || "true".equals(p.get(server + "isSecure")));
			ma.setSecuredAuth("4".equals(p.get(server + "authMethod")) || "true".equals(p.get(server + "useSecAuth")));
			ma.setMbox("INBOX");
			String smtpKey = p.containsKey(id + "smtpServer") ? p.get(id + "smtpServer") : p.get("mail.smtp.defaultserver");
			Smtp smtp = null;
			if (smtpKey != null && p.get("mail.smtpserver." + smtpKey + ".hostname") != null)
			{
				String s = "mail.smtpserver." + smtpKey + ".";
				smtp = new Smtp();
				smtp.setHost(p.get(s + "hostname"));
				smtp.setPort(toInt(p.get(s + "port"), 25));
				smtp.setUser(p.get(s + "username"));
				// socketType (try_ssl before) 0 none, 1 TLS if available, 2 TLS, 3 SSL: the order of MailUtil.SECURITY
				smtp.setSecurity(toInt(p.containsKey(s + "socketType") ? p.get(s + "socketType") : p.get(s + "try_ssl"), 0) & 3);
			}
			Account a = new Account();
			a.setName(p.get(server + "name"));
			a.setMailAccount(ma);
			a.setSmtp(smtp);
			a.setDefaultAccount(account.equals(defaultAccount));
			accounts.add(a);
		}
	}

	/**
	 * @return true when more than one mail client holds accounts
	 */
	public boolean hasMultipleMailClient()
	{
		int n = 0;
		for (int i = 0; i < 4; i++)
			if (count(i) > 0)
				n++;
		return n > 1;
	}

	/**
	 * Adds the accounts of the default mail client, or of the first client that has some
	 *
	 * @return the name of that client, null when none has accounts
	 */
	public String getAccounts(ArrayList<Account> accounts) throws Exception
	{
		String def = getDefaultMailClient();
		int client = clientIndex(def);
		if (client != -1 && count(client) > 0)
		{
			read(client, accounts);
			return def;
		}
		for (int i = 0; i < 4; i++)
		{
			if (count(i) > 0)
			{
				read(i, accounts);
				return CLIENTS[i];
			}
		}
		return null;
	}

	/**
	 * @return the name of the default mail client ("Microsoft Outlook", "Windows Mail", "Mozilla
	 *         Thunderbird", ...), null when unknown
	 */
	public String getDefaultMailClient()
	{
		if (!windows)
			return getThunderbirdProfile() != null ? "Thunderbird" : null;
		try
		{
			for (String key : new String[] {"HKCU\\Software\\Clients\\Mail", "HKLM\\SOFTWARE\\Clients\\Mail"})
			{
				Map<String, String> values = regQuery(key).get(key.startsWith("HKCU") ? "HKEY_CURRENT_USER" + key.substring(4) : "HKEY_LOCAL_MACHINE" + key.substring(4));
				if (values != null && values.get("") != null && values.get("").length() > 0)
					return values.get("");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @return the names of the installed mail clients
	 */
	public String[] getInstalledMailClient() throws Exception
	{
		ArrayList<String> list = new ArrayList<String>();
		if (!windows)
		{
			if (getThunderbirdProfile() != null)
				list.add("Thunderbird");
		}
		else
		{
			String root = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Clients\\Mail\\";
			for (String key : regQuery("HKLM\\SOFTWARE\\Clients\\Mail").keySet())
				if (key.startsWith(root) && key.indexOf('\\', root.length()) == -1)
					list.add(key.substring(root.length()));
		}
		return list.toArray(new String[list.size()]);
	}

	int count(int client)
	{
		ArrayList<Account> accounts = new ArrayList<Account>();
		try
		{
			read(client, accounts);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return accounts.size();
	}

	void read(int client, ArrayList<Account> accounts) throws Exception
	{
		switch (client)
		{
			case 0: getWindowsMailAccounts(accounts); break;
			case 1: getOutlookAccounts(accounts); break;
			case 2: getThunderbirdAccounts(accounts); break;
			default: getIncredimailaccounts(accounts); break;
		}
	}

	static int clientIndex(String name)
	{
		String s = name == null ? "" : name.toLowerCase();
		return s.indexOf("windows mail") != -1 ? 0 : s.indexOf("outlook") != -1 ? 1 : s.indexOf("thunderbird") != -1 ? 2
			: s.indexOf("incredimail") != -1 ? 3 : -1;
	}

	/**
	 * The profile directory Thunderbird starts with (Default=1 in profiles.ini, else the first one)
	 */
	static File getThunderbirdProfile()
	{
		String home = System.getProperty("user.home");
		String[] dirs = {System.getenv("APPDATA") + File.separator + "Thunderbird", home + "/Library/Thunderbird",
			home + "/.thunderbird", home + "/.mozilla-thunderbird"};
		for (int i = 0; i < dirs.length; i++)
		{
			File ini = new File(dirs[i], "profiles.ini");
			if (!ini.exists())
				continue;
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(ini), "UTF-8"));
				File first = null, found = null, current = null;
				boolean relative = true;
				String line;
				while ((line = reader.readLine()) != null && found == null)
				{
					line = line.trim();
					if (line.startsWith("["))
						relative = true;
					else if (line.startsWith("IsRelative="))
						relative = line.endsWith("1");
					else if (line.startsWith("Path="))
					{
						String path = line.substring(5);
						current = relative ? new File(dirs[i], path) : new File(path);
						if (first == null)
							first = current;
					}
					else if (line.equals("Default=1") && current != null)
						found = current;
				}
				reader.close();
				return found != null ? found : first;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	static void listAccountFiles(File dir, ArrayList<File> files)
	{
		File[] list = dir.listFiles();
		for (int i = 0; list != null && i < list.length; i++)
		{
			if (list[i].isDirectory())
				listAccountFiles(list[i], files);
			else if (list[i].getName().endsWith(".oeaccount"))
				files.add(list[i]);
		}
	}

	/**
	 * Reads a registry tree with "reg query key /s": key name -> (value name -> value), the default
	 * value under "". Nothing off Windows.
	 */
	static Map<String, Map<String, String>> regQuery(String key) throws Exception
	{
		Map<String, Map<String, String>> keys = new LinkedHashMap<String, Map<String, String>>();
		if (!windows)
			return keys;
		Process p = new ProcessBuilder("reg", "query", key, "/s").redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		Map<String, String> values = null;
		String line;
		while ((line = reader.readLine()) != null)
		{
			if (line.startsWith("HKEY_"))
				keys.put(line.trim(), values = new HashMap<String, String>());
			else if (values != null && line.startsWith("    "))
			{
				String[] v = line.trim().split(" {4}", 3);
				if (v.length < 2)
					continue;
				String value = v.length == 3 ? v[2] : "";
				// Outlook 2007+ profiles keep texts as REG_BINARY UTF-16LE
				if ("REG_BINARY".equals(v[1]) && value.length() % 4 == 0)
				{
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i + 4 <= value.length(); i += 4)
						sb.append((char) (Integer.parseInt(value.substring(i + 2, i + 4) + value.substring(i, i + 2), 16)));
					value = sb.toString().replace("\u0000", "");
				}
				values.put(v[0].startsWith("(") ? "" : v[0], value);
			}
		}
		p.waitFor();
		return keys;
	}

	/**
	 * Adds an account from values named as Outlook Express names them ("POP3 Server", ...), when
	 * they describe a POP3 or IMAP account
	 */
	static void addAccount(Map<String, String> v, ArrayList<Account> accounts)
	{
		String proto = v.containsKey("POP3 Server") ? "POP3" : v.containsKey("IMAP Server") ? "IMAP" : null;
		if (proto == null)
			return;
		MailAccount ma = new MailAccount();
		ma.setProto(proto.toLowerCase());
		ma.setHost(v.get(proto + " Server"));
		ma.setUser(first(v, proto + " User Name", proto + " User"));
		ma.setPort(toInt(v.get(proto + " Port"), -1));
		ma.setSsl(toInt(v.get(proto + " Secure Connection"), 0) != 0);
		ma.setSecuredAuth(toInt(v.get(proto + " Use Sicily"), 0) != 0);
		ma.setEmail(first(v, "SMTP Email Address", "Email"));
		ma.setUid(first(v, "SMTP Display Name", "Display Name") != null ? first(v, "SMTP Display Name", "Display Name") : "");
		ma.setMbox("INBOX");
		Smtp smtp = null;
		if (v.get("SMTP Server") != null)
		{
			smtp = new Smtp();
			smtp.setHost(v.get("SMTP Server"));
			smtp.setPort(toInt(v.get("SMTP Port"), 25));
			smtp.setUser(first(v, "SMTP User Name", "SMTP User"));
			smtp.setSecurity(toInt(v.get("SMTP Secure Connection"), 0) != 0 ? 3 : 0);
		}
		Account a = new Account();
		a.setName(v.get("Account Name"));
		a.setMailAccount(ma);
		a.setSmtp(smtp);
		accounts.add(a);
	}

	static String first(Map<String, String> v, String k1, String k2)
	{
		return v.get(k1) != null ? v.get(k1) : v.get(k2);
	}

	/**
	 * Reads "110", "0x6e" (reg query) or "0000006e" (.oeaccount DWORD); def when absent or unreadable
	 */
	static int toInt(String s, int def)
	{
		try
		{
			if (s == null)
				return def;
			if (s.startsWith("0x"))
				return Integer.parseInt(s.substring(2), 16);
			if (s.length() == 8)
				return Integer.parseInt(s, 16);
			return Integer.parseInt(s);
		}
		catch (Exception e)
		{
			return def;
		}
	}
}
