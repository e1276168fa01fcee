package zenvizo.spamwars.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zenvizo.spamwars.install.WindowHelper.*;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

import zenvizo.install.ZenvizoInstall;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.util.FileUtility;

/**
 * The installer's wizard, driven by its buttons through the enterprise edition in the
 * standalone mode, writes a home the host starts from, with the settings typed in the wizard.
 */
public class WizardInstallTest {
	Sp4mwarsWizard sw;
	List<String> dialogs = new ArrayList<String>();

	@Test(timeout = 240000)
	public void wizardWritesAHomeTheHostStartsFrom() throws Exception {
		File tmp = Files.createTempDirectory("sw-install").toFile();
		File home = new File(tmp, "SpamWars");
		String[] keep = { "zenvizo.home", "zenvizo.base", "SP4MWARS", "REGISTRATION_URL" };
		String[] kept = new String[keep.length];
		for (int i = 0; i < keep.length; i++)
			kept[i] = System.clearProperty(keep[i]);
		// the preferences the wizard keeps (WindowHelper), the distribution it copies: under the test directory
		isolatePrefs();
		System.setProperty("zenvizo.home", new File(tmp, "dist").getPath());
		for (String d : new String[] { "3rd", "bin", "classes", "common", "doc", "lib", "repository" })
			new File(tmp, "dist/" + d).mkdirs();
		System.setProperty("REGISTRATION_URL", "-");
		int smtp = freePort(), pop = freePort(), rmi = freePort(), db = freePort(), http = freePort();
		// modal boxes (start at boot, warnings) are noted and closed, as a user saying no
		Timer closer = new Timer(100, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing()) {
					JOptionPane op = find(w, JOptionPane.class);
					dialogs.add(op == null ? ((Dialog) w).getTitle() : String.valueOf(op.getMessage()));
					w.dispose();
				}
		});
		Process host = null;
		boolean passed = false;
		try {
			closer.start();
			edt(() -> {
				show(false);
				set("zenvizoHome", home.getPath());
				set("sWDomain", "example.test");
				set("sWSmtpPort", "" + smtp);
				set("sWPopPort", "" + pop);
				set("zenvizoRmiPort", "" + rmi);
				set("jdbcPort", "" + db);
				set("jakartaHttpPort", "" + http);
				set("sWGreyTtl", "5d");
				set("sWRemoteSmtp", "127.0.0.1");
				set("userMailEmail", "postmaster@example.test");
				find(sw, SWLicenseCard.class).accept.doClick();
			});
			next(); // license -> install
			next(); // install -> hosted mode
			edt(() -> sw.hostedModeCard.hostMode.doClick());
			next(); // -> hosted
			edt(() -> sw.hostedCard.standalone.doClick());
			for (int i = 0; i < 6; i++)
				next(); // -> standalone, server, properties, repository, register, summary
			edt(() -> {
				assertTrue(sw.summaryCard.isShowing());
				sw.getButton(4).doClick();
			});
			String done = Sp4mwarsWizard.getResourceString("done");
			for (int i = 0; i < 600 && !showing(done); i++)
				Thread.sleep(200);
			assertTrue("installation not done, dialogs " + dialogs, showing(done));

			File xml = new File(home, "repository/conf/server.xml");
			ConfigProperty[] mail = new ZenvizoServer(xml.getPath()).getExternalConfig()[0].getConfigProperty();
			assertEquals(smtp, ConfigProperty.getValue("smtpPort", mail));
			assertEquals("example.test", ConfigProperty.getValue("domain", mail));
			assertTrue(new File(home, "MAIL/logs/spamwars.log").exists());

			host = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					System.getProperty("java.class.path"), "-Dzenvizo.home=" + home, "zenvizo.server.Manager")
							.redirectErrorStream(true).redirectOutput(new File(tmp, "host.log")).start();
			String greeting = null;
			for (int i = 0; i < 300 && greeting == null && host.isAlive(); i++) {
				try (Socket s = new Socket("127.0.0.1", smtp)) {
					greeting = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				} catch (java.io.IOException notYet) {
					Thread.sleep(200);
				}
			}
			assertTrue("no SMTP greeting, dialogs " + dialogs + ", see " + tmp + "/host.log",
					greeting != null && greeting.startsWith("220"));
			assertTrue(!new File(home, "mail").exists());
			try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + db + "/sp4mwars", "sa", "");
					ResultSet rs = c.createStatement().executeQuery("select * from AS_PROPERTIES where NAME='GREY_TTL'")) {
				assertTrue(rs.next());
				assertEquals("5d", rs.getString(3));
			}
			passed = true;
		} finally {
			closer.stop();
			if (host != null) {
				host.destroy();
				host.waitFor();
			}
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					w.dispose();
			});
			if (passed)
				FileUtility.RemoveDirectory(tmp);
			for (int i = 0; i < keep.length; i++)
				if (kept[i] == null)
					System.clearProperty(keep[i]);
				else
					System.setProperty(keep[i], kept[i]);
		}
	}

	@Test(timeout = 60000)
	public void personalEditionsFirstCardShowsItsTickBox() throws Exception {
		// the personal edition's user card takes the host's manager, which the host must make first
		zenvizo.server.TestHost.start();
		isolatePrefs();
		try {
			edt(() -> {
				show(true);
				javax.swing.JCheckBox box = sw.privateUseCard.privateUse;
				// wholly inside the card as shown, where a user can tick it
				assertEquals(new java.awt.Rectangle(box.getSize()), box.getVisibleRect());
				box.doClick();
				assertTrue(sw.getNextBtn().isEnabled());
			});
		} finally {
			disposeAll();
		}
	}

	/** The wizard (the personal or the enterprise edition) in a window of its default size. */
	void show(boolean personal) {
		sw = new Sp4mwarsWizard(null, new ZenvizoInstall(), 0, 0, 0, personal, false, true, null);
		javax.swing.JFrame f = new javax.swing.JFrame("install");
		f.setContentPane(sw);
		f.setSize(730, 590);
		f.setVisible(true);
		f.validate();
	}

	/** Types into the wizard's field of that key, or sets the key when no field shows it. */
	void set(String key, String value) {
		Component c = sw.components.get(key);
		if (c instanceof JTextField)
			((JTextField) c).setText(value);
		else
			sw.getData().setVolatileProperty(key, value);
	}

	void next() throws Exception {
		edt(() -> {
			assertTrue("Next disabled, dialogs " + dialogs, sw.getNextBtn().isEnabled());
			sw.getNextBtn().doClick();
		});
	}
}
