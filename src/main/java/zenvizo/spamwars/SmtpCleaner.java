/*
 * Maintenance commands over a directory of .ser message files. -o picks rmmd, rcpt, view or check,
 * and -f names the directory, or the single file for check. Each .ser file is read as text: the
 * first line is skipped, the second is treated as the sender, the third as the recipient, and
 * later lines are scanned for the From: and To: headers. rmmd deletes files whose sender begins
 * with mailer-daemon@, rcpt lists recipients of files sent from spamwars@, and view prints both
 * the sender and recipient lines and the headers. check loads one message after initializing the
 * mail server configuration.
 */
package zenvizo.spamwars;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.spamwars.mailserver.smtp.SMTPMessage;

public class SmtpCleaner
{
	public static void main(String[] args) throws Exception
	{
		File dir = null;
		String cmd = null;

		// An option missing its value at the end of the arguments is ignored. A missing or unknown
		// -o does nothing, and a missing -f leaves dir null, so the chosen command throws.
		for (int i=0; i<args.length; i++)
		{
			if ("-o".equals(args[i]) && i < args.length - 1)
				cmd = args[++i];
			else if ("-f".equals(args[i]) && i < args.length - 1)
				dir = new File(args[++i]);
		}

		if ("rmmd".equals(cmd))
			deleteMailerDaemon(dir);
		else if ("rcpt".equals(cmd))
			getRcptTo(dir);
		else if ("view".equals(cmd))
			viewHeader(dir);
		else if ("check".equals(cmd))
			checkSmtp(dir);
	}
	
	public static void deleteMailerDaemon(File dir) throws IOException
	{
		// listFiles returns null when dir is not a readable directory, so the loop below would
		// throw NullPointerException.
		File[] files = dir.listFiles();
		int nb = 0;
		
		for (int i=0; i<files.length; i++)
		{
			if (files[i].isFile() && files[i].getName().endsWith(".ser"))
			{
				System.out.print("Processing "+files[i].getName()+".....");
				FileReader fileReader = new FileReader(files[i]);
				BufferedReader reader = new BufferedReader(fileReader);
				// The first line is skipped, and the second is matched by a case-insensitive
				// prefix.
				reader.readLine();
				String from = reader.readLine();
				reader.readLine();
				reader.close();
				
				if (from != null && from.toLowerCase().startsWith("mailer-daemon@"))
				{
					files[i].delete();
					System.out.println(" deleted");
					nb++;
				}
				else
				{
					System.out.println(" OK");
				}
			}
		}
		
		System.out.println(nb+ " files deleted");
	}

	public static void getRcptTo(File dir) throws IOException
	{
		File[] files = dir.listFiles();
		int nb = 0;
		
		for (int i=0; i<files.length; i++)
		{
			if (files[i].isFile() && files[i].getName().endsWith(".ser"))
			{
				FileReader fileReader = new FileReader(files[i]);
				BufferedReader reader = new BufferedReader(fileReader);
				reader.readLine();
				String from = reader.readLine();
				String to = reader.readLine();
				reader.close();
				
				// Prints the file name and its third line for files whose second line starts with
				// "spamwars@", ignoring case.
				if (from != null && from.toLowerCase().startsWith("spamwars@"))
				{
					System.out.println(files[i].getName()+" "+to);
					nb++;
				}
			}
		}
		
		System.out.println(nb+ " files from spamwars");
	}
	
	public static void viewHeader(File dir) throws IOException
	{
		File[] files = dir.listFiles();
		int nb = 0;
		
		for (int i=0; i<files.length; i++)
		{
			if (files[i].isFile() && files[i].getName().endsWith(".ser"))
			{
				FileReader fileReader = new FileReader(files[i]);
				BufferedReader reader = new BufferedReader(fileReader);
				reader.readLine();
				String from = reader.readLine();
				String to = reader.readLine();
				String s;
				String fromHeader = null;
				String toHeader = null;

				// Stops once both headers are found; otherwise it reads to the end. A later "From:
				// " seen before any "To: " replaces the earlier one, and the prefixes are matched
				// case-sensitively with the trailing space.
				while ((s = reader.readLine()) != null)
				{
					if (s.startsWith("From: "))
						fromHeader = s.substring(6);
					else if (s.startsWith("To: "))
						toHeader = s.substring(4);
					if (fromHeader != null && toHeader != null)
						break;
				}
				reader.close();
				
				System.out.println(files[i].getName()+" [" +
					from+"] ["+
					to+"] ["+
					fromHeader+"] ["+
					toHeader+"]");
			}
		}
	}
	
	/**
	 * The configuration is initialized before the message is loaded from its absolute path, and
	 * any failure propagates out of main.
	 */
	public static void checkSmtp(File file) throws Exception
	{
		 ConfigurationManager.initialize();
		 SMTPMessage.load(file.getAbsolutePath());
	}
}
