/*
 * Orders DNS MX records by ascending priority value, so a sort puts the lowest number (most
 * preferred exchange) first.
 */
package zenvizo.spamwars.mailserver.smtp;

import java.util.Comparator;

import org.xbill.DNS.MXRecord;

public class DnsMxComparator implements Comparator
{
  public int compare(Object o1, Object o2)
  {
    MXRecord b1 = (MXRecord) o1;
    MXRecord b2 = (MXRecord) o2;
    return (b1.getPriority() - b2.getPriority());
  }

  public boolean equals(Object o1)
  {
    return false;
  }
}
