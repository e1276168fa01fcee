/*
 * Looks up localized strings in the zenvizo.spamwars.Resources bundle for the default locale. When
 * a key is missing or the lookup throws, it logs to stderr and returns the key itself, so callers
 * never get null.
 */
package zenvizo.spamwars;

import java.util.Locale;
import java.util.ResourceBundle;

import zenvizo.ui.util.ResourceLoader;

public class SWResource
{
	/**
	 * Loaded once when the class is initialized; a missing bundle makes getBundle throw, and class
	 * initialization fails with it.
	 */
	public static ResourceLoader resLoader = new ResourceLoader(ResourceBundle.getBundle("zenvizo.spamwars.Resources", Locale.getDefault()), null);

	public static String getResourceString(String nm)
	{
		try
		{
			String str = resLoader.getResourceString(nm);
			if (str == null)
			{
				System.err.println(nm+" = not found");
				str = nm;
			}
			return str;
		}
		catch (Exception e)
		{
			System.err.println(nm+" = not found");
			return nm;
		}
	}

	/**
	 * Same lookup against the caller's loader; a null loader falls back to the shared one.
	 */
	public static String getResourceString(String nm, ResourceLoader spamwarsResLoader)
	{
		if (spamwarsResLoader == null)
		{
			System.err.println("rl is null");
			spamwarsResLoader = SWResource.resLoader;
		}

		try
		{
			String str = spamwarsResLoader.getResourceString(nm);
			if (str == null)
			{
				System.err.println(nm+" = not found");
				str = nm;
			}
			return str;
		}
		catch (Exception e)
		{
			System.err.println(nm+" = not found");
			return nm;
		}
	}
}
