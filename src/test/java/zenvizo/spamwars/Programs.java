package zenvizo.spamwars;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Runs a program's main in a JVM of its own, as a user starts it: the standalone programs set up
 * process-wide state (the manager singleton, system properties) that the shared test host holds.
 */
final class Programs {
	private Programs() {
	}

	/** Window tests run only where there is a display (e.g. under xvfb-run). */
	static void assumeDisplay() {
		String d = System.getenv("DISPLAY");
		org.junit.Assume.assumeTrue("no display", d != null && d.length() > 0);
	}

	/** Output (stdout and stderr) of java -Dprops... args, run in dir. */
	static String run(File dir, List<String> props, String... args) throws Exception {
		return run(dir, props, null, args);
	}

	/** The same, with stdin (if not null) typed on its standard input. */
	static String run(File dir, List<String> props, byte[] stdin, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		for (String p : props)
			cmd.add("-D" + p);
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		if (dir != null)
			pb.directory(dir);
		Process p = pb.start();
		if (stdin != null)
			try (java.io.OutputStream in = p.getOutputStream()) {
				in.write(stdin);
			}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			try (InputStream in = p.getInputStream()) {
				in.transferTo(out);
			} catch (Exception e) {
			}
		});
		reader.start();
		boolean done = p.waitFor(60, TimeUnit.SECONDS);
		if (!done)
			p.destroyForcibly();
		reader.join(5000);
		String s = new String(out.toByteArray(), StandardCharsets.UTF_8);
		assertTrue("still running after 60 s: " + s, done);
		return s;
	}

	/** The property making the JVM resolve names by the given hosts lines only (no name server asked). */
	static String hosts(String lines) throws Exception {
		File f = File.createTempFile("hosts", "");
		Files.write(f.toPath(), lines.getBytes(StandardCharsets.US_ASCII));
		return "jdk.net.hosts.file=" + f;
	}

	/** A home made from the shipped default settings, with the given POP3 and SMTP ports. */
	static File home(int popPort, int smtpPort) throws Exception {
		File home = Files.createTempDirectory("sw-prog").toFile();
		File conf = new File(home, "repository/conf/server.xml");
		conf.getParentFile().mkdirs();
		try (InputStream in = Programs.class.getClassLoader().getResourceAsStream("home/repository/conf/server.xml")) {
			String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			xml = xml.replace(">2110<", ">" + popPort + "<").replace(">1025<", ">" + smtpPort + "<");
			Files.write(conf.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		}
		return home;
	}

	static List<String> homeProps(File home, String... more) {
		List<String> l = new ArrayList<String>(Arrays.asList("zenvizo.home=" + home, "zenvizo.base=" + new File(home, "repository")));
		l.addAll(Arrays.asList(more));
		return l;
	}

	/**
	 * Window probe: runs the program's main (args[0]), waits for its window and prints "TEXT:" and
	 * each label, button and text shown; then clicks the button whose text holds probe.click and
	 * waits for the file probe.file.
	 */
	public static class Probe {
		public static void main(String[] args) throws Exception {
			Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
			List<String> texts = new ArrayList<String>();
			List<AbstractButton> buttons = new ArrayList<AbstractButton>();
			for (int i = 0; i < 100 && texts.isEmpty(); i++) {
				Thread.sleep(200);
				SwingUtilities.invokeAndWait(() -> {
					for (Window w : Window.getWindows())
						if (w.isShowing())
							collect(w, texts, buttons);
				});
			}
			for (String t : texts)
				System.out.println("TEXT:" + t);
			String click = System.getProperty("probe.click");
			if (click != null) {
				for (AbstractButton b : buttons)
					if (b.getText() != null && b.getText().contains(click))
						SwingUtilities.invokeLater(b::doClick);
				File f = new File(System.getProperty("probe.file"));
				for (int i = 0; i < 150 && !f.exists(); i++)
					Thread.sleep(200);
				Thread.sleep(500);
				System.out.println("FILE:" + f.exists());
			}
			System.exit(0);
		}

		private static void collect(Component c, List<String> texts, List<AbstractButton> buttons) {
			String t = null;
			if (c instanceof JLabel)
				t = ((JLabel) c).getText();
			else if (c instanceof AbstractButton) {
				t = ((AbstractButton) c).getText();
				buttons.add((AbstractButton) c);
			} else if (c instanceof JTextComponent)
				t = ((JTextComponent) c).getText();
			if (t != null && t.trim().length() > 0)
				texts.add(t.trim());
			if (c instanceof Container)
				for (Component k : ((Container) c).getComponents())
					collect(k, texts, buttons);
		}
	}
}
