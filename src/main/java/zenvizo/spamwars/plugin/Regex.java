package zenvizo.spamwars.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import zenvizo.jms.MailMessage;
import zenvizo.spamwars.RulesPlugin;

/**
 * The class to deny a mail whose headers match a regular expression. The expressions are read
 * from ${zenvizo.base}/conf/regex-plugin.txt, one "scope=regex" a line ("*" for all users, else a
 * user name or address of the recipient), or are the built-in ones when that file does not exist.
 * Each expression is looked for, case-insensitive, in the header lines "name: value" (names in
 * lower case), one line a header value.
 */
public class Regex implements RulesPlugin
{
	static final String[] defaultRegex = {
		"^x-spam-flag:\\s*yes",
		"^x-spam-status:\\s*yes",
		"^subject:.*\\*{3,}\\s*spam\\s*\\*{3,}",
		"^subject:\\s*\\[spam\\]"
	};

	public String getName() {return "Regex-Plugin";}

	public String getDescription() {return "deny mail which headers match a regular expression of regex-plugin.txt file";}

	public String getConfigPage() {return null;}

	/**
	 * Gets the expressions used when regex-plugin.txt does not exist
	 *
	 * @return the built-in expressions
	 */
	public String[] getDefaultRegex() {return defaultRegex.clone();}

	/**
	 * Gets the mail status: BLACK_LIST when an expression of the recipient matches, else GREY_LIST
	 *
	 * @param mail the message to filter
	 * @return the mail status
	 */
	public int getMailStatus(MailMessage mail)
	{
		StringBuilder sb = new StringBuilder();
		HashMap<String, ArrayList<String>> headers = mail.getAllHeadersIgnoreCase();
		if (headers != null)
		{
			for (String name : headers.keySet())
				for (String value : headers.get(name))
					sb.append(name).append(": ").append(value).append('\n');
		}
		else if (mail.getSubject() != null)
			sb.append("subject: ").append(mail.getSubject()).append('\n');
		String to = mail.getRecipient();
		String user = to == null || to.indexOf('@') == -1 ? to : to.substring(0, to.indexOf('@'));
		ArrayList<String[]> rules = getRules();
		for (int i = 0; i < rules.size(); i++)
		{
			String scope = rules.get(i)[0];
			if (!"*".equals(scope) && !scope.equalsIgnoreCase(to) && !scope.equalsIgnoreCase(user))
				continue;
			try
			{
				if (Pattern.compile(rules.get(i)[1], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(sb).find())
					return BLACK_LIST;
			}
			catch (PatternSyntaxException e)
			{
				// a rule that is not a valid pattern is skipped
			}
		}
		return GREY_LIST;
	}

	/**
	 * Reads the rules of regex-plugin.txt (blank and '#' lines skipped), or the built-in ones
	 */
	ArrayList<String[]> getRules()
	{
		ArrayList<String[]> rules = new ArrayList<String[]>();
		File file = new File(System.getProperty("zenvizo.base") + File.separatorChar + "conf" + File.separatorChar + "regex-plugin.txt");
		if (System.getProperty("zenvizo.base") == null || !file.exists())
		{
			for (int i = 0; i < defaultRegex.length; i++)
				rules.add(new String[] {"*", defaultRegex[i]});
			return rules;
		}
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null)
			{
				int eq = line.indexOf('=');
				if (line.trim().length() == 0 || line.trim().startsWith("#") || eq == -1)
					continue;
				rules.add(new String[] {line.substring(0, eq).trim(), line.substring(eq + 1).trim()});
			}
			reader.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return rules;
	}
}
