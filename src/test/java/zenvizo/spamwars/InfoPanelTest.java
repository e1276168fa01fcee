package zenvizo.spamwars;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import zenvizo.server.TestHost;

/** The info window, built from a home's settings, in its own JVM (needs a display). */
public class InfoPanelTest {
	@Test
	public void showsTheHomesSettings() throws Exception {
		Programs.assumeDisplay();
		int pop = TestHost.freePort(), smtp = TestHost.freePort();
		File home = Programs.home(pop, smtp);
		String out = Programs.run(null, Programs.homeProps(home), Programs.Probe.class.getName(), InfoPanel.class.getName());
		assertTrue(out, out.contains("TEXT:POP3 port\nTEXT:" + pop + "\n"));
		assertTrue(out, out.contains("TEXT:SMTP port\nTEXT:" + smtp + "\n"));
		assertTrue(out, out.contains("TEXT:Outgoing SMTP server\nTEXT:127.0.0.1:2525\n"));
		// no licence: the stand-in refuses; nothing listens on the home's POP3 port
		assertTrue(out, out.contains("TEXT:no licence") && out.contains("TEXT:stopped"));
		assertTrue(out, out.contains("TEXT:Licence key") && out.contains("TEXT:Update"));
	}
}
