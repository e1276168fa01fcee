/*
 * Orders File objects by their name string, ascending by default or descending when reverse is
 * set. The spool scanner uses it for its dispatch order.
 */
package zenvizo.spamwars.mailserver.smtp;

import java.io.File;
import java.util.Comparator;

public class SmtpFileComparator implements Comparator
{
	boolean reverse;

	public SmtpFileComparator()
	{
		super();
	}

	/**
	 * @param reverse sort in descending name order
	 */
	public SmtpFileComparator(boolean reverse)
	{
		this.reverse = reverse;
	}

	public void setReverse(boolean reverse)
	{
		this.reverse = reverse;
	}

	
	public int compare(Object o1, Object o2)
	{
		File f1 = (File)o1;
		File f2 = (File)o2;
		if (reverse)
			return(f2.getName().compareTo(f1.getName()));
		// The comparison is lexicographic, so "10.ser" sorts before "9.ser".
		return(f1.getName().compareTo(f2.getName()));
	}
	
	public boolean equals(Object o1)
	{
		return(false);
	}

}
