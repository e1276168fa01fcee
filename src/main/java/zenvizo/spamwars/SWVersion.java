/*
 * Lists the classes in zenvizo-spamwars.jar that have ClassVersion entries dated after args[0],
 * given as dd/MM/yyyy. An optional args[1] keeps only names containing that substring. Each class
 * prints its version, then every newer entry with a 1-based index, date and reason.
 */
package zenvizo.spamwars;

import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.util.ClassVersionBean;
import zenvizo.util.JarVersionBean;
import zenvizo.util.PackageVersionBean;

public class SWVersion
{
	public static void main(String[] args) throws Exception
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Date date = sdf.parse(args[0]);
		JarVersionBean jvb = JarVersionBean.createJarVersionBean("zenvizo-spamwars.jar");

		PackageVersionBean[] pvb = jvb.getPackageVersion();
		for (int i=0; i<pvb.length; i++)
		{
			ClassVersionBean[] cvb = pvb[i].getClassVersion();
			for (int j=0; j<cvb.length; j++)
			{
				// Drops the first 16 characters of the name; for example, zenvizo.spamwars.Smtp
				// prints as ".Smtp".
				String name = cvb[j].getName().substring(16);
				if (args.length > 1 && name.indexOf(args[1]) == -1)
					continue;
				boolean found = false;
				for (int k=0; cvb[j].getDate() != null &&
					 k<cvb[j].getDate().length; k++)
				{
					Date d = sdf.parse(cvb[j].getDate()[k]);
					// The comparison is strict, so entries dated on the cutoff day itself are not
					// listed.
					if (d.getTime() > date.getTime())
					{
						if (!found)
						{
							System.out.println(name + " " + cvb[j].getVersion());
							found = true;
						}
						// Reasons are read at the same index as dates, so both arrays must have
						// equal length.
						System.out.println("    " + 
							(k+1) + " " + cvb[j].getDate()[k] + 
							" = " + cvb[j].getReason()[k]);
					}
				}
				if (found)
					System.out.println();
			}
		}
	}
}
