package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.junit.Assume;
import org.junit.Test;

import zenvizo.server.TestHost;
import zenvizo.spamwars.system.admin.Spamadmin;
import zenvizo.spamwars.system.admin.SpamadminHome;

/**
 * setServerParameter("tray-icon") puts the icon and its menu in the desktop's tray; the startup entry runs
 * bin/spamwars.sh start. Needs a display (xvfb-run) and Debian's trayer as the tray, which the test starts.
 */
public class TrayIconTest {
	// the icon put in the tray since before
	static TrayIcon added(List<TrayIcon> before) {
		TrayIcon icon = null;
		for (TrayIcon t : SystemTray.getSystemTray().getTrayIcons())
			if (!before.contains(t))
				icon = t;
		return icon;
	}

	@Test
	public void trayIconWithMenu() throws Exception {
		Programs.assumeDisplay();
		TestHost.start();
		Process tray;
		try {
			tray = new ProcessBuilder("trayer", "--edge", "top", "--align", "right").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		} catch (java.io.IOException e) {
			Assume.assumeNoException("no trayer", e);
			return;
		}
		try {
			for (long end = System.currentTimeMillis() + 10000; !SystemTray.isSupported() && System.currentTimeMillis() < end;)
				Thread.sleep(100);
			assertTrue("tray manager not seen", SystemTray.isSupported());
			List<TrayIcon> before = Arrays.asList(SystemTray.getSystemTray().getTrayIcons());

			Spamadmin admin = ((SpamadminHome) TestHost.lookup("SpamAdminEjb")).create();
			admin.setServerParameter("tray-icon", null);
			admin.remove();

			TrayIcon icon = added(before);
			assertEquals("spamwars", icon.getActionCommand());
			PopupMenu menu = icon.getPopupMenu();
			List<String> commands = new ArrayList<String>();
			for (int i = 0; i < menu.getItemCount(); i++)
				if (!"-".equals(menu.getItem(i).getLabel()))
					commands.add(menu.getItem(i).getActionCommand());
			// no shutdown entry when the admin asks for the icon
			assertEquals(Arrays.asList("administration", "spamwars", "info"), commands);

			// the startup entry, when allowed, starts the server with the host's script
			File started = new File(TestHost.home, "started.txt");
			File script = new File(TestHost.home, "bin/spamwars.sh");
			script.getParentFile().mkdirs();
			Files.write(script.toPath(), ("#!/bin/sh\necho \"$@\" > " + started + "\n").getBytes());
			script.setExecutable(true);
			before = Arrays.asList(SystemTray.getSystemTray().getTrayIcons());
			new MailSystemTray(false, true);
			icon = added(before);
			menu = icon.getPopupMenu();
			for (int i = 0; i < menu.getItemCount(); i++)
				if ("startup".equals(menu.getItem(i).getActionCommand()))
					for (ActionListener l : menu.getItem(i).getActionListeners())
						l.actionPerformed(new ActionEvent(menu.getItem(i), ActionEvent.ACTION_PERFORMED, "startup"));
			SystemTray.getSystemTray().remove(icon);
			for (long end = System.currentTimeMillis() + 10000; started.length() == 0 && System.currentTimeMillis() < end;)
				Thread.sleep(100);
			assertEquals("start", new String(Files.readAllBytes(started.toPath())).trim());
		} finally {
			tray.destroy();
		}
	}
}
