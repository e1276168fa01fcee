package zenvizo.spamwars.install;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** How the installer's window tests drive windows (under Xvfb). */
final class WindowHelper {
	private WindowHelper() {
	}

	private static File prefs;

	/**
	 * The preferences the installer programs keep: under one temp directory for the whole test JVM
	 * (the JDK reads their place once), never the real ones.
	 */
	static synchronized void isolatePrefs() throws Exception {
		if (prefs != null)
			return;
		prefs = Files.createTempDirectory("sw-prefs").toFile();
		System.setProperty("java.util.prefs.userRoot", new File(prefs, "user").getPath());
		System.setProperty("java.util.prefs.systemRoot", new File(prefs, "system").getPath());
		new File(prefs, "system/.systemPrefs").mkdirs();
	}

	static boolean showing(String title) {
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && title.equals(f.getTitle()))
				return true;
		return false;
	}

	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				T t = find(k, type);
				if (t != null)
					return t;
			}
		return null;
	}

	static void edt(Runnable r) throws Exception {
		Throwable[] t = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.run();
			} catch (Throwable e) {
				t[0] = e;
			}
		});
		if (t[0] instanceof Error)
			throw (Error) t[0];
		if (t[0] != null)
			throw new Exception(t[0]);
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The first showing window holding a component of that type, waited for up to ms. */
	static <T> T window(Class<T> type, long ms) throws Exception {
		Object[] found = new Object[1];
		for (long end = System.currentTimeMillis() + ms; found[0] == null && System.currentTimeMillis() < end; Thread.sleep(100))
			edt(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && found[0] == null)
						found[0] = find(w, type);
			});
		if (found[0] == null)
			throw new AssertionError("no window with a " + type.getSimpleName());
		return type.cast(found[0]);
	}

	/** The modal dialog showing, waited for up to ms. */
	static Dialog modal(long ms) throws Exception {
		Dialog[] found = new Dialog[1];
		for (long end = System.currentTimeMillis() + ms; found[0] == null && System.currentTimeMillis() < end; Thread.sleep(100))
			edt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing())
						found[0] = (Dialog) w;
			});
		if (found[0] == null)
			throw new AssertionError("no modal dialog");
		return found[0];
	}

	/** The texts of the labels and buttons in c, one a line. */
	static String texts(Component c) {
		StringBuilder sb = new StringBuilder();
		if (c instanceof JLabel && ((JLabel) c).getText() != null)
			sb.append(((JLabel) c).getText()).append('\n');
		else if (c instanceof AbstractButton && ((AbstractButton) c).getText() != null)
			sb.append(((AbstractButton) c).getText()).append('\n');
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				sb.append(texts(k));
		return sb.toString();
	}

	static void disposeAll() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}
}
