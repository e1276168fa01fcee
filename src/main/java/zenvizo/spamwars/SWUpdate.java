/*
 * Command-line tool that unpacks a zip into zenvizo.base/apps. It asks for confirmation unless -f
 * is given, and -q turns off verbose extraction.
 */
package zenvizo.spamwars;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import zenvizo.util.ZipUtility;

public class SWUpdate
{
	public static void main(String[] args) throws Exception
	{
		boolean	force =	false;
		boolean	verbose	= true;
		File	zip	= null;
		String	zipname	= null;

		// Unknown arguments are ignored. A later -z replaces an earlier one, and a -z given as the
		// last argument has no value and is skipped.
		for	(int i=0; i<args.length; i++)
		{
			if ("-f".equals(args[i]))
				force	= true;
			else if	("-q".equals(args[i]))
				verbose	= false;
			else if	("-?".equals(args[i]))
			{
				System.out.println("usage: zenvizo.spamwars.SWUpdate [-f][-q] -z zipFile");
				return;
			}
			else if	("-z".equals(args[i]) &&	i < args.length - 1)
			{
				i++;
				zipname	= args[i];
			}
		}

		if (zipname == null)
		{
			System.out.println("usage: zenvizo.spamwars.SWUpdate [-f][-q] -z zipFile");
			return;
		}

		zip	= new File(zipname);

		if (!zip.exists() || !zip.isFile())
		{
			System.out.println(zipname + ": invalid zip file - exiting");
			return;
		}

		// If zenvizo.base is unset, the StringBuffer constructor throws NullPointerException.
		StringBuffer sb	= new StringBuffer(System.getProperty("zenvizo.base"));
		sb.append(File.separator).append("apps");
		File apps =	new File(sb.toString());

		System.out.println("Zip : " + zip.getAbsolutePath());
		System.out.println("Out : " + apps.getAbsolutePath());

		if (!force)
		{
			System.out.print("Continue [y/N] ? ");
			BufferedReader stdin	= new BufferedReader(new InputStreamReader(System.in));
			String line	= stdin.readLine();
			// Accepts "y" or "o" in either case. Anything else, including end of input where the
			// line is null, aborts.
			if (!"y".equalsIgnoreCase(line)	&& !"o".equalsIgnoreCase(line))
			{
				System.out.println("update aborted - exiting");
				return;
			}
		}

		ZipUtility.Unzip(zip, apps, null, verbose);
	}
}
