package zenvizo.spamwars.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenvizo.spamwars.install.WindowHelper.*;

import java.awt.Dialog;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import zenvizo.spamwars.SMTPSrv;
import zenvizo.ui.JBPrefs;
import zenvizo.util.FileUtility;

/**
 * The installer's bootstrap, the uninstaller and the check windows, each started by its main
 * as a user starts it and driven through its window.
 */
public class InstallerWindowsTest {
	static final String[] KEEP = { "zenvizo.home", "SP4MWARS", "REGISTRATION_URL", "user.home" };
	String[] kept = new String[KEEP.length];
	File tmp;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < KEEP.length; i++)
			kept[i] = System.getProperty(KEEP[i]);
		tmp = Files.createTempDirectory("sw-windows").toFile();
		isolatePrefs();
	}

	@After
	public void tearDown() throws Exception {
		disposeAll();
		for (int i = 0; i < KEEP.length; i++)
			if (kept[i] == null)
				System.clearProperty(KEEP[i]);
			else
				System.setProperty(KEEP[i], kept[i]);
		FileUtility.RemoveDirectory(tmp);
	}

	@Test(timeout = 60000)
	public void installerUnpacksPackedJarsThenStartsTheWizard() throws Exception {
		File lib = new File(tmp, "dist/common/lib");
		lib.mkdirs();
		File jar = new File(tmp, "demo.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("demo/hello.txt"));
			out.write("hello".getBytes(StandardCharsets.US_ASCII));
		}
		// the packer writes its archive gzipped
		try (JarFile in = new JarFile(jar); OutputStream out = new FileOutputStream(new File(lib, "demo.jar.gz"))) {
			Pack200.newPacker().pack(in, out);
		}
		SpamwarsInstaller.main(new String[] { "-home", new File(tmp, "dist").getPath(), "-noreg" });

		assertFalse(new File(lib, "demo.jar.gz").exists());
		try (JarFile unpacked = new JarFile(new File(lib, "demo.jar"))) {
			assertEquals("hello", new String(unpacked.getInputStream(unpacked.getEntry("demo/hello.txt")).readAllBytes(),
					StandardCharsets.US_ASCII));
		}
		SWLicenseCard card = window(SWLicenseCard.class, 20000);
		assertTrue(showing(Sp4mwarsWizard.getResourceString("spamwarsInstaller")));
		assertTrue(card.isShowing());
	}

	@Test(timeout = 60000)
	public void uninstallerWritesItsCleanUpScriptInTheHome() throws Exception {
		File home = new File(tmp, "SpamWars");
		for (String d : new String[] { "bin", "lib", "MAIL", "repository", "custom" })
			new File(home, d).mkdirs();
		edt(() -> SWUninstall.main(new String[] { "-h", home.getPath() }));
		SWUninstall u = window(SWUninstall.class, 10000);
		// the uninstall report goes to this machine, to a port nobody listens on
		u.uninstallUrl = "http://127.0.0.1:" + freePort() + "/uninstall.jsp";
		javax.swing.SwingUtilities.invokeLater(u.ok::doClick);
		Dialog why = modal(10000);
		assertEquals(Sp4mwarsWizard.getResourceString("whyuninstall.why"), why.getTitle());
		edt(((JBPrefs) why).getButton(1)::doClick);
		Dialog done = modal(30000);
		assertEquals("Done", done.getTitle());
		edt(done::dispose);

		File script = new File(home, "post-uninstall.sh");
		assertTrue(script.canExecute());
		List<String> lines = Files.readAllLines(script.toPath());
		assertEquals(4, lines.size());
		for (String d : new String[] { "bin", "lib", "MAIL", "repository" })
			assertTrue(lines.toString(), lines.contains("rm -r \"" + home + "/" + d + "\""));
	}

	@Test(timeout = 60000)
	public void smtpPanelChecksALoopbackServer() throws Exception {
		SMTPSrv srv = new SMTPSrv();
		srv.setPort(freePort());
		srv.setDirectory(tmp);
		srv.setUser("bob");
		srv.setPassword("secret");
		srv.setDaemon(true);
		srv.start();
		try {
			for (int i = 0; i < 50 && !listening(srv.getPort()); i++)
				Thread.sleep(100);
			edt(() -> SmtpPanel.main(new String[] { "-h", "127.0.0.1", "-port", "" + srv.getPort(), "-u", "bob", "-p",
					"secret", "-from", "bob@example.test", "-t", "5000" }));
			SmtpPanel p = window(SmtpPanel.class, 10000);
			assertTrue(p.check.isShowing());
			assertTrue(check(p).contains(Sp4mwarsWizard.getResourceString("smtpOk")));
			edt(() -> p.fauth[1].setText("wrong"));
			assertTrue(check(p).contains(Sp4mwarsWizard.getResourceString("smtpError")));
		} finally {
			srv.stopServer();
		}
	}

	/** Clicks the panel's check button: the texts of the box it answers with. */
	static String check(SmtpPanel p) throws Exception {
		javax.swing.SwingUtilities.invokeLater(p.check::doClick);
		Dialog d = modal(20000);
		String t = texts(d);
		edt(d::dispose);
		return t;
	}

	static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	@Test(timeout = 60000)
	public void popPanelChecksALoopbackMailbox() throws Exception {
		List<String> heard = new ArrayList<String>();
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// a POP3 server of one mailbox: carol / pw42, one mail
			Thread pop = new Thread(() -> {
				try (Socket s = ss.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true);
					out.print("+OK ready\r\n");
					out.flush();
					for (String l; (l = in.readLine()) != null && !l.equals("QUIT"); out.flush()) {
						heard.add(l);
						out.print(l.equals("PASS pw42") || l.startsWith("USER") ? "+OK\r\n"
								: l.equals("UIDL") ? "+OK\r\n1 uid-1\r\n.\r\n" : "-ERR no\r\n");
					}
					out.print("+OK bye\r\n");
					out.flush();
				} catch (Exception e) {
				}
			});
			pop.setDaemon(true);
			pop.start();
			edt(() -> PopPanel.main(new String[] { "-h", "127.0.0.1", "-port", "" + ss.getLocalPort(), "-u", "carol", "-p",
					"pw42" }));
			PopPanel p = window(PopPanel.class, 10000);
			javax.swing.SwingUtilities.invokeLater(p.checkMail::doClick);
			Dialog d = modal(20000);
			String t = texts(d);
			edt(d::dispose);
			assertTrue(t, t.contains(Sp4mwarsWizard.getResourceString("mailOk")));
			assertEquals("[USER carol, PASS pw42, UIDL]", heard.toString());
		}
	}

	@Test(timeout = 60000)
	public void mailClientPanelImportsAThunderbirdAccount() throws Exception {
		File profile = new File(tmp, "home/.thunderbird/p1.default");
		profile.mkdirs();
		Files.write(new File(tmp, "home/.thunderbird/profiles.ini").toPath(),
				"[Profile0]\nName=default\nIsRelative=1\nPath=p1.default\nDefault=1\n".getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(profile, "prefs.js").toPath(), String.join("\n",
				"user_pref(\"mail.accountmanager.accounts\", \"account1\");",
				"user_pref(\"mail.account.account1.identities\", \"id1\");",
				"user_pref(\"mail.account.account1.server\", \"server1\");",
				"user_pref(\"mail.identity.id1.useremail\", \"dana@example.test\");",
				"user_pref(\"mail.server.server1.hostname\", \"127.0.0.1\");",
				"user_pref(\"mail.server.server1.type\", \"pop3\");",
				"user_pref(\"mail.server.server1.userName\", \"dana\");").getBytes(StandardCharsets.US_ASCII));
		System.setProperty("user.home", new File(tmp, "home").getPath());
		Thread main = new Thread(() -> {
			try {
				MailClientPanel.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		main.start();
		MailClientPanel panel = window(MailClientPanel.class, 10000);
		JBPrefs choose = (JBPrefs) javax.swing.SwingUtilities.getWindowAncestor(panel);
		assertTrue(texts(choose).contains(Sp4mwarsWizard.getResourceString("nbAccount").replace("%s", "1")));
		edt(() -> {
			assertFalse(choose.getButton(1).isEnabled());
			find(choose, JRadioButton.class).doClick();
			assertEquals("Thunderbird", panel.mailClient);
			choose.getButton(1).doClick();
		});
		ChooseAccountPanel accounts = window(ChooseAccountPanel.class, 10000);
		assertEquals("dana@example.test", find(accounts, JComboBox.class).getItemAt(0));
		edt(((JBPrefs) javax.swing.SwingUtilities.getWindowAncestor(accounts)).getButton(1)::doClick);
		main.join(10000);
		assertFalse(main.isAlive());
	}

	@Test(timeout = 60000)
	public void execDlogRunsItsCommandThroughSudoWithThePassword() throws Exception {
		// sudo as the dialog runs it (sudo -S command...): it prompts on stderr, as sudo does, and takes the password s3cret
		File bin = new File(tmp, "bin");
		bin.mkdirs();
		File sudo = new File(bin, "sudo");
		Files.write(sudo.toPath(), ("#!/bin/sh\nprintf '[sudo] password for user: ' >&2\nread pw\n[ \"$1\" = -S ] && [ \"$pw\" = s3cret ] || { echo denied >&2; exit 1; }\n"
				+ "shift\nexec \"$@\"\n").getBytes(StandardCharsets.US_ASCII));
		sudo.setExecutable(true);
		File done = new File(tmp, "done");
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), TypePassword.class.getName(), "touch " + done).redirectErrorStream(true)
						.redirectOutput(new File(tmp, "exec.log"));
		pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
		assertEquals(0, pb.start().waitFor());
		String log = new String(Files.readAllBytes(new File(tmp, "exec.log").toPath()));
		assertTrue(log, done.exists());
		assertTrue(log, log.contains("end: ret=0"));
	}

	/** Runs ExecDlog's main as a user does: types the password in its window and presses OK. */
	public static class TypePassword {
		public static void main(String[] args) {
			try {
				Thread main = new Thread(() -> ExecDlog.main(args));
				main.start();
				ExecDlog d = window(ExecDlog.class, 20000);
				edt(() -> {
					assertFalse(d.getButton(1).isEnabled());
					d.newPwdFld.setText("s3cret");
					d.getButton(1).doClick();
				});
				main.join(20000);
				System.exit(main.isAlive() ? 1 : 0);
			} catch (Throwable t) {
				t.printStackTrace();
				System.exit(2);
			}
		}
	}
}
