/*
 * Uninstall subclass whose before and after hooks do nothing.
 */
package zenvizo.spamwars;

import zenvizo.install.Uninstall;

public class SWUninstall extends Uninstall
{
	public void beforeUninstall()
	{
	}

	public void afterUninstall()
	{
	}
}
