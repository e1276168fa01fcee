// Stand-in for the maker's utility library (zenvizo.util): durations ("30m", "6h", "7d", "1d12h") and date filters.
package zenvizo.util;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtil {
	private static final Pattern PART = Pattern.compile("(\\d+)\\s*([wdhms]?)");
	private static final String UNITS = "wdhms";
	private static final long[] MS = { 604800000L, 86400000L, 3600000L, 60000L, 1000L };

	/** Milliseconds of "<n><unit>[<n><unit>...]" (units w, d, h, m, s; none = ms); 0 when unreadable. */
	public static long getDuration(String s) {
		if (s == null || (s = s.trim()).length() == 0)
			return 0;
		Matcher m = PART.matcher(s);
		long t = 0;
		int end = 0;
		while (m.find() && m.start() == end) {
			int u = UNITS.indexOf(m.group(2));
			t += Long.parseLong(m.group(1)) * (m.group(2).length() == 0 ? 1 : MS[u]);
			end = m.end();
		}
		return end == s.length() ? t : 0;
	}

	/** Short form that getDuration(String) reads back (to the second). */
	public static String getDuration(long ms) {
		return format(ms, "", false);
	}

	/** Human-readable period, e.g. "2d 3h 5m"; seconds shown when asked. */
	public static String getPeriod(long ms, boolean seconds) {
		return format(ms, " ", seconds);
	}

	private static String format(long ms, String sep, boolean seconds) {
		StringBuilder sb = new StringBuilder();
		int last = seconds || ms < 60000 ? MS.length : MS.length - 1;
		for (int i = 0; i < last; i++)
			if (ms >= MS[i]) {
				sb.append(sb.length() > 0 ? sep : "").append(ms / MS[i]).append(UNITS.charAt(i));
				ms %= MS[i];
			}
		return sb.length() > 0 ? sb.toString() : "0s";
	}

	/**
	 * Date filter to {lower, upper} exclusive bounds in ms (0 = open): a duration means "since that
	 * long ago"; "dd/MM/yyyy" one day; "dd/MM/yyyy-dd/MM/yyyy" those days. Empty or null: {0,0}.
	 */
	public static long[] getDate(String filter) {
		long[] r = new long[2];
		if (filter == null || (filter = filter.trim()).length() == 0)
			return r;
		long d = getDuration(filter);
		if (d > 0) {
			r[0] = System.currentTimeMillis() - d;
			return r;
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			sdf.setLenient(false);
			int sep = filter.indexOf('-');
			r[0] = sdf.parse(sep < 0 ? filter : filter.substring(0, sep).trim()).getTime() - 1;
			r[1] = sdf.parse(sep < 0 ? filter : filter.substring(sep + 1).trim()).getTime() + MS[1];
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException("bad date filter: " + filter);
		}
		return r;
	}
}
