package zenvizo.spamwars;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

import zenvizo.server.TestHost;

/** The information panel and the "synchronized" popup (PopSynchro), in their own JVM. */
public class SWAgentPanelTest {
	File home;

	@Before
	public void home() throws Exception {
		Programs.assumeDisplay();
		home = Programs.home(TestHost.freePort(), TestHost.freePort());
	}

	@Test
	public void showsTheTextOfAKey() throws Exception {
		String out = Programs.run(null, Programs.homeProps(home), Programs.Probe.class.getName(), SWAgentPanel.class.getName(), "update");
		assertTrue(out, out.contains("TEXT:SpamWars Episode 3 Personal Edition"));
		assertTrue(out, out.contains("TEXT:State and settings of your SpamWars server."));
		assertTrue(out, out.contains("Update"));
	}

	@Test
	public void popsUpSynchronized() throws Exception {
		String out = Programs.run(null, Programs.homeProps(home), Programs.Probe.class.getName(), SWAgentPanel.class.getName(), "synchronized");
		assertTrue(out, out.contains("TEXT:Your rules\nTEXT:have been synchronised."));
	}
}
