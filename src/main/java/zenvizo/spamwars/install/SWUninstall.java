/*
 * Runs a graphical uninstaller. main parses the options and builds a frame around this component,
 * then waits for the user to confirm or abort. Confirming first asks why the user is uninstalling
 * and posts that answer, with registration data, to a remote endpoint. It then starts run() on a
 * background thread while a 50 ms Swing timer copies the shared text field into a modeless wait
 * dialog. run() stops the server, removes platform service, shortcut, registry and preference
 * entries, and writes a post-uninstall script. The timer waits for run() to clear
 * uninstallInProgress as its last step before it shows the completion message and disposes the
 * frame.
 */
package zenvizo.spamwars.install;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import zenvizo.install.ZenvizoWizard;
import zenvizo.install.RegEdit;
import zenvizo.install.Uninstall;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.spamwars.Sp4mwarsManager;
import zenvizo.spamwars.mailserver.MailServer;
import zenvizo.tools.JBHttp;
import zenvizo.ui.JBEtchedBorder;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBLine;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.util.UIConstant;
import zenvizo.ui.util.UIFactory;

/**
 * Fields are shared between the event dispatch thread and the worker thread started in OKPressed.
 * run() writes text and uninstallInProgress, and the timer reads them.
 */
public class SWUninstall extends Uninstall {
	private ResourceBundle resources;
	JFrame frame;
	JButton ok;
	JButton cancel;
	JLabel waitLabel;
	JDialog waitDialog;
	/**
	 * Kept as a field so that the timer's own listener can stop it once the worker reports
	 * completion.
	 */
	private Timer timer;
	/**
	 * Set on the event thread before the worker starts, and cleared only as the final statement of
	 * run().
	 */
	boolean uninstallInProgress;
	/**
	 * Status message that run() sets before each step; the timer copies it into waitLabel every
	 * tick.
	 */
	String text = "";
	/**
	 * Installation root, taken from -h or else from the zenvizo.home property; every script,
	 * executable and directory path is built from it.
	 */
	String zenvizoHome;
	String wrapperConf;
	boolean debug;
	/**
	 * When set, external commands and preference removal are skipped and run() sleeps for a fixed
	 * time in their place, so the dialogs can be exercised without uninstalling anything.
	 */
	boolean fake;
	boolean sysprop;
	String product = "SpamWars";
	/**
	 * Stays null unless the reason dialog is confirmed with non-empty text; sendInfo sends it as
	 * the user-text parameter.
	 */
	String userText;
	/**
	 * Endpoint that sendInfo posts the uninstall report to.
	 */
	String uninstallUrl = "http://www.product-site.example/registration/uninstall.jsp";

	/**
	 * Options are -d for debug output, -f for fake plus sysprop, -F for fake only, -h followed by
	 * a home path, and -p followed by a product name. For example, {"-F","-h","/opt/x"} gives
	 * fake=true and zenvizoHome "/opt/x". A trailing -h or -p with no value after it fails the
	 * bounds check and is ignored.
	 */
	public static void main(String[] args) {
		try {
			// A failure to load the look and feel is swallowed, leaving the default one in place.
			UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
		} catch (Throwable t) {
		}
		// Set before construction so that initialize picks the branded image and afterUninstall
		// writes its cleanup script.
		System.setProperty("SP4MWARS", "true");
		SWUninstall uninstall = new SWUninstall();
		for (int i = 0; i < args.length; i++) {
			if ("-d".equals(args[i]))
				uninstall.debug = true;
			else if ("-f".equals(args[i])) {
				uninstall.fake = true;
				uninstall.sysprop = true;
			} else if ("-F".equals(args[i]))
				uninstall.fake = true;
			else if ("-h".equals(args[i]) && i < args.length - 1) {
				uninstall.zenvizoHome = args[++i];
			} else if ("-p".equals(args[i]) && i < args.length - 1) {
				uninstall.product = args[++i];
			}
		}
		JFrame frame = new JFrame();
		// Must run after option parsing. A -h home takes priority over the zenvizo.home property,
		// and wrapperConf is derived from it once, here.
		uninstall.initialize(frame);
		JPanel jp = new JPanel();
		jp.setLayout(new BorderLayout());
		frame.setContentPane(jp);
		// The window title uses the zenvizo.name property when it is set, otherwise a fixed
		// default name.
		if (System.getProperty("zenvizo.name") != null)
			frame.setTitle(System.getProperty("zenvizo.name") + " uninstall");
		else
			frame.setTitle("Zenvizo uninstall");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jp.add(uninstall, BorderLayout.CENTER);
		// The button panel must be built after this component is added to the frame's content
		// pane. createButtonPanel calls getRootPane() to set the default button, and that is only
		// non-null once the component sits inside the frame.
		jp.add(uninstall.createButtonPanel(), BorderLayout.SOUTH);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		frame.pack();
		// The fixed size replaces the packed size; pack() still runs first so that the components
		// are laid out.
		frame.setSize(555, 330);
		// Places the window's top-left corner at one third of the screen's width and height.
		frame.setLocation(screenSize.width / 3, screenSize.height / 3);
		frame.setVisible(true);
	}

	public SWUninstall() {
		resources = ResourceBundle.getBundle("zenvizo.install.Resources", Locale.getDefault());
		setLayout(new BorderLayout());
		setBorder(null);
	}

	/**
	 * Builds three areas: the logo on the west, a white title strip on top of the center, and the
	 * instruction labels below it.
	 */
	void initialize(JFrame jf) {
		frame = jf;
		if (zenvizoHome == null)
			zenvizoHome = System.getProperty("zenvizo.home");
		// When no home is known, concatenating null gives the literal path
		// "null/repository/conf/wrapper.conf".
		wrapperConf = zenvizoHome + "/repository/conf/wrapper.conf";
		JPanel westPanel = new JPanel();
		westPanel.setBorder(null);
		ImageIcon image;
		String title = getResourceString("uninstallTitle");
		// main always sets this property to "true", so the branded image, dark background and
		// branded name are chosen when started through main.
		if ("true".equals(System.getProperty("SP4MWARS"))) {
			image = new ImageIcon(ZenvizoWizard.class.getResource("install.jpg"));
			westPanel.setBackground(new Color(12, 14, 63));
			title = UIFactory.ParamString(title, "SpamWars");
		} else {
			image = UIConstant.IconResLoader.getImageIcon("installer-logo1");
			title = UIFactory.ParamString(title, "Zenvizo");
		}
		JLabel lab = new JLabel(image);
		westPanel.add(lab);
		this.add(westPanel, BorderLayout.WEST);
		// Keeps the width chosen by the layout but pins the title strip's height to 60 pixels.
		JPanel northPanel = new JPanel(new BorderLayout()) {
			public Dimension getPreferredSize() {
				return new Dimension(super.getPreferredSize().width, 60);
			}
		};
		lab = UIFactory.CreateLabel(title);
		UIFactory.changeFontStyle(lab, Font.BOLD);
		northPanel.setBackground(Color.white);
		northPanel.setBorder(UIConstant.emptyBorder10);
		northPanel.add(lab, BorderLayout.NORTH);
		JPanel topPanel = new JPanel(new BorderLayout());
		Border b1 = new JBEtchedBorder(1, 2);
		Border b2 = new JBEtchedBorder(0, 2);
		topPanel.setBorder(new CompoundBorder(b1, b2));
		topPanel.add(northPanel, BorderLayout.CENTER);
		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(topPanel, BorderLayout.NORTH);
		JBGridLayoutPanel pane = new JBGridLayoutPanel();
		lab = UIFactory.CreateLabel(getResourceString("uninstall1"));
		lab.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		lab.setHorizontalAlignment(SwingConstants.CENTER);
		UIFactory.changeFontStyle(lab, Font.BOLD);
		pane.add(lab, true);
		pane.changeLine();
		String s = getResourceString("zenvizoServerName");
		// replaceAll treats "%s" as a regular expression and replaces every occurrence with the
		// configured or default server name.
		if (System.getProperty("zenvizo.name") != null)
			s = s.replaceAll("%s", System.getProperty("zenvizo.name"));
		else
			s = s.replaceAll("%s", "Zenvizo");
		lab = UIFactory.CreateLabel(s);
		lab.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		lab.setHorizontalAlignment(SwingConstants.CENTER);
		UIFactory.changeFontStyle(lab, Font.BOLD);
		pane.add(lab, true);
		pane.changeLine();
		pane.addVerticalStrut(10);
		pane.changeLine();
		lab = UIFactory.CreateLabel(getResourceString("clickUninstall"));
		lab.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		lab.setHorizontalAlignment(SwingConstants.CENTER);
		pane.add(lab, true);
		pane.changeLine();
		lab = new JLabel(getResourceString("orCancel"));
		lab.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		lab.setHorizontalAlignment(SwingConstants.CENTER);
		pane.add(lab, true);
		pane.changeLine();
		centerPanel.add(pane, BorderLayout.CENTER);
		this.add(centerPanel, BorderLayout.CENTER);
	}

	/**
	 * Builds the uninstall and abort buttons. GridLayout(1, 0) gives them equal widths, and
	 * FlowLayout.RIGHT pushes the pair to the right edge.
	 */
	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());
		JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 5));
		ok = new JButton(getResourceString("uninstall"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OKPressed();
			}
		});
		p2.add(ok);
		// Pressing Enter in the frame triggers the uninstall button.
		this.getRootPane().setDefaultButton(ok);
		cancel = new JButton(getResourceString("abort"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CancelPressed();
			}
		});
		p2.add(cancel);
		p1.add(p2);
		buttonPanel.add(p1, BorderLayout.CENTER);
		buttonPanel.setBorder(UIConstant.topLoweredEtchedBorder);
		return buttonPanel;
	}

	/**
	 * Both buttons are disabled first, so a second click cannot start another worker. whyCancel
	 * must run before sendInfo because it fills userText, which sendInfo posts.
	 */
	public void OKPressed() {
		ok.setEnabled(false);
		cancel.setEnabled(false);
		whyCancel();
		sendInfo();
		GridBagLayout gb = new GridBagLayout();
		JPanel pane = new JPanel();
		pane.setBorder(new EmptyBorder(5, 5, 5, 5));
		waitLabel = new JLabel(getResourceString("prepareUninstall"));
		GridBagConstraints cons = new GridBagConstraints();
		int y = 0;
		waitLabel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		waitLabel.setHorizontalAlignment(SwingConstants.CENTER);
		cons.fill = GridBagConstraints.HORIZONTAL;
		cons.gridwidth = 1;
		cons.weightx = 0.0;
		cons.gridx = 0;
		cons.gridy = y;
		gb.setConstraints(waitLabel, cons);
		pane.add(waitLabel);
		y++;
		JLabel lab = new JLabel(getResourceString("pleaseWait"));
		lab.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		lab.setHorizontalAlignment(SwingConstants.CENTER);
		cons.fill = GridBagConstraints.HORIZONTAL;
		cons.gridwidth = 1;
		cons.weightx = 0.0;
		cons.gridx = 0;
		cons.gridy = y;
		gb.setConstraints(lab, cons);
		pane.add(lab);
		y++;
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		cons.fill = GridBagConstraints.HORIZONTAL;
		cons.gridwidth = 1;
		cons.weightx = 0.0;
		cons.gridx = 0;
		cons.gridy = y;
		gb.setConstraints(lab, cons);
		pane.add(progressBar, true);
		y++;
		// The dialog is modeless, so this method returns and the event thread stays free to run
		// the timer that updates waitLabel.
		waitDialog = new JDialog(frame, getResourceString("prepareUninstall"), false);
		waitDialog.setSize(500, 100);
		waitDialog.setContentPane(pane);
		// The wait dialog is placed 50 pixels right of and below the frame's on-screen corner.
		Point p = frame.getLocationOnScreen();
		p.setLocation(p.getX() + 50, p.getY() + 50);
		waitDialog.setLocation(p);
		waitDialog.setVisible(true);
		// The flag is set before the thread starts, so the worker's final reset cannot be
		// overwritten by this assignment.
		uninstallInProgress = true;
		Thread th = new Thread(this);
		th.start();
		// Fires every 50 ms on the event thread. While the worker runs, it mirrors text into the
		// label; once the flag drops, it closes the wait dialog, stops itself and reports
		// completion.
		timer = new Timer(50, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (uninstallInProgress) {
					waitLabel.setText(text);
				} else {
					waitDialog.dispose();
					timer.stop();
					String[] mess = new String[1];
					mess[0] = getResourceString("uninstalled");
					if (System.getProperty("zenvizo.name") != null)
						mess[0] = mess[0].replaceAll("%s", System.getProperty("zenvizo.name"));
					else
						mess[0] = mess[0].replaceAll("%s", "Zenvizo");
					// The message is padded with a 15-pixel strut above and below. With one line
					// of text the array holds three elements: strut, text, strut.
					Object[] message = new Object[mess.length + 2];
					message[0] = Box.createVerticalStrut(15);
					for (int i = 0; i < mess.length; i++)
						message[i + 1] = mess[i];
					message[mess.length + 1] = Box.createVerticalStrut(15);
					JOptionPane.showMessageDialog(frame, message, "Done", JOptionPane.WARNING_MESSAGE);
					// Disposing the frame happens only after the user dismisses the completion
					// message.
					frame.dispose();
				}
			}
		});
		timer.start();
	}

	/**
	 * Closes the window without running any uninstall step.
	 */
	public void CancelPressed() {
		frame.dispose();
	}
	/**
	 * Empty hook that run() calls before anything else.
	 */
	public void beforeUninstall() {
	}
	/**
	 * Writes a cleanup script but does not run it. Nothing is written in fake mode or when the
	 * branding property is absent.
	 */
	public void afterUninstall() {
		if (fake)
			return;
		if (System.getProperty("SP4MWARS") == null)
			return;
		try {
			// Only top-level directories of the home whose names exactly match one of these
			// entries are written into the script.
			String[] swdir = { "3rd", "bin", "classes", "client", "common", "DATA", "doc", "jre1.6.0_03",
					"jre1.6.0_05", "lib", "MAIL", "repository", "tmp" };
			// The OS name is upper-cased so that startsWith("WINDOWS") matches names such as
			// "Windows 10".
			String os = System.getProperty("os.name").toUpperCase();
			StringBuilder sb = new StringBuilder(zenvizoHome);
			// For example, home "/opt/sw" on a non-Windows system gives
			// "/opt/sw/post-uninstall.sh".
			sb.append(File.separatorChar).append("post-uninstall");
			if (os.startsWith("WINDOWS"))
				sb.append(".bat");
			else
				sb.append(".sh");
			File postCommand = new File(sb.toString());
			PrintWriter out = new PrintWriter(new FileOutputStream(postCommand));
			File homeDir = new File(zenvizoHome);
			// If the home is not a readable directory, listFiles yields null; the resulting
			// exception reaches the outer catch and its stack trace is printed.
			File[] dir = homeDir.listFiles();
			for (int i = 0; i < dir.length; i++) {
				// Hidden entries and plain files are never written into the script.
				if (dir[i].getName().startsWith("."))
					continue;
				if (!dir[i].isDirectory()) {
					continue;
				}
				boolean found = false;
				for (int ii = 0; ii < swdir.length; ii++) {
					if (swdir[ii].equals(dir[i].getName())) {
						found = true;
						break;
					}
				}
				if (found) {
					if (os.startsWith("WINDOWS")) {
						// rd with /Q /S removes the directory tree quietly and recursively. For
						// example: rd "C:\sw\lib" /Q /S.
						out.println("rd \"" + zenvizoHome + "\\" + dir[i].getName() + "\" /Q /S");
					} else {
						out.println("rm -r \"" + zenvizoHome + "/" + dir[i].getName() + "\"");
					}
				}
			}
			out.flush();
			out.close();
			// On non-Windows systems the script is made executable with mode 755, and waitFor
			// returns only after chmod has finished.
			if (!os.startsWith("WINDOWS")) {
				try {
					String[] argv = new String[3];
					argv[0] = "chmod";
					argv[1] = "755";
					argv[2] = postCommand.getAbsolutePath();
					Process p = Runtime.getRuntime().exec(argv);
					p.waitFor();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Worker body. Each external step has its own try block, so one failed command does not stop
	 * the later steps, and text is updated before each step for the timer to display.
	 */
	public void run() {
		BufferedReader in;
		String str;
		Process p;
		String[] argv;
		String os = System.getProperty("os.name").toUpperCase();

		beforeUninstall();
		if (os.startsWith("WINDOWS")) {
			text = "Stopping server";
			argv = new String[2];
			// Forward slashes in the home are turned into the platform separator; for example,
			// "C:/sw" gives "C:\sw\bin\jeebop.bat".
			argv[0] = zenvizoHome.replace('/', File.separatorChar) + "\\bin\\jeebop.bat";
			argv[1] = "stop";
			try {
				if (!fake) {
					p = Runtime.getRuntime().exec(argv);
					in = new BufferedReader(new InputStreamReader(p.getInputStream()));
					// The loop reads the child's output until it closes, so this step waits for
					// the command to finish. The output is printed only with -d.
					while ((str = in.readLine()) != null) {
						if (debug)
							System.err.println(str);
					}
				} else {
					Thread.currentThread().sleep(5000);
				}
			} catch (Throwable t) {
				if (debug)
					t.printStackTrace();
			}
			try {
				text = "Uninstalling NT Service";
				argv = new String[3];
				// Runs wrapper.exe with -r and the wrapper configuration path; this is the step
				// reported as uninstalling the NT service.
				argv[0] = zenvizoHome.replace('/', File.separatorChar) + "\\3rd\\JavaServiceWrapper\\bin\\wrapper.exe";
				argv[1] = "-r";
				argv[2] = wrapperConf.replace('/', File.separatorChar);
				if (!fake) {
					p = Runtime.getRuntime().exec(argv);
					in = new BufferedReader(new InputStreamReader(p.getInputStream()));
					while ((str = in.readLine()) != null) {
						if (debug)
							System.err.println(str);
					}
				} else {
					Thread.currentThread().sleep(2000);
				}
			} catch (Throwable t) {
				if (debug)
					t.printStackTrace();
			}
			try {
				text = "Deleting shortcuts";
				// Unlike the other steps, the shortcut step logs its command line and output
				// whether or not -d is given.
				System.err.println(text);
				argv = new String[6];
				argv[0] = zenvizoHome.replace('/', File.separatorChar) + "\\bin\\ZenvizoShortcutMaker.exe";
				argv[1] = "-h";
				argv[2] = zenvizoHome;
				argv[3] = "-p";
				argv[4] = "spamwars";
				argv[5] = "-d";
				for (int i = 0; i < argv.length; i++)
					System.err.println("argv[" + i + "]=[" + argv[i] + "]");
				if (!fake) {
					p = Runtime.getRuntime().exec(argv);
					in = new BufferedReader(new InputStreamReader(p.getInputStream()));
					while ((str = in.readLine()) != null) {
						System.err.println(str);
					}
				} else {
					Thread.currentThread().sleep(2000);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else {
			try {
				text = "Stopping server";
				// On non-Windows systems only the server stop script runs here; replacing '/' with
				// the separator changes nothing when the separator is '/'.
				String exe = zenvizoHome.replace('/', File.separatorChar) + "/bin/spamwars.sh";
				argv = new String[2];
				argv[0] = exe;
				argv[1] = "stop";
				if (!fake) {
					p = Runtime.getRuntime().exec(argv);
					in = new BufferedReader(new InputStreamReader(p.getInputStream()));
					while ((str = in.readLine()) != null) {
						if (debug)
							System.err.println(str);
					}
				} else {
					Thread.currentThread().sleep(5000);
				}
			} catch (Throwable t) {
				if (debug)
					t.printStackTrace();
			}
		}
		try {
			Preferences pref;
			String[] children;
			String location;
			String bootFile;
			String bootLink;
			StringBuffer sb;
			text = "Removing registry";
			// Windows keeps the default "0", so it always uses the system preference root.
			String userId = "0";
			if (!os.startsWith("WINDOWS")) {
				sb = new StringBuffer();
				try {
					argv = new String[2];
					argv[0] = "id";
					argv[1] = "-u";
					// The output of id -u is concatenated, giving "0" for root. If the command
					// fails, the id is empty, which selects the user preference root.
					p = Runtime.getRuntime().exec(argv);
					in = new BufferedReader(new InputStreamReader(p.getInputStream()));
					while ((str = in.readLine()) != null)
						sb.append(str);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				userId = sb.toString();
			}
			System.err.println("userId=" + userId);
			// root uses the system preferences, other users their own
			if ("0".equals(userId)) {
				pref = Preferences.systemRoot().node("zenvizo");
			} else {
				pref = Preferences.userRoot().node("zenvizo");
			}
			// Each child node of "zenvizo" describes one installation. Only the first node whose
			// zenvizoHome equals this home exactly is handled. A path that differs only by a
			// trailing separator does not match.
			children = pref.childrenNames();
			System.err.println("children=" + children);
			// A null or empty child list skips the loop.
			for (int i = 0; children != null && i < children.length; i++) {
				Preferences p2 = pref.node(children[i]);
				System.err.println("Preferences=" + p2);
				location = p2.get("zenvizoHome", null);
				System.err.println("location=" + location + " <-> " + zenvizoHome);
				if (zenvizoHome.equals(location)) {
					bootFile = p2.get("bootFile", null);
					System.err.println("bootFile=" + bootFile);
					if (bootFile != null) {
						String[] args = null;
						bootLink = p2.get("bootLink", null);
						System.err.println("bootLink=" + bootLink);
						// The boot link is removed before the boot file. Each entry is a command
						// string of the form "rm <path>" handed to ExecDlog.
						if (bootLink != null) {
							args = new String[2];
							args[0] = "rm " + bootLink;
							args[1] = "rm " + bootFile;
						} else {
							args = new String[1];
							args[0] = "rm " + bootFile;
						}
						if (!fake && args != null) {
							// The wait dialog is hidden while the command dialog is shown and is
							// shown again afterwards.
							waitDialog.setVisible(false);
							System.err.println("SudoDlog...");
							ExecDlog cmd = new ExecDlog(this, getResourceString("removeFromBoot"), args);
							cmd.setVisible(true);
							cmd.setDebug(true);
							// Runs the commands again, re-showing the dialog after each failure,
							// until exec reports success or the dialog is no longer validated.
							while (cmd.isValidated()) {
								boolean ret = cmd.exec();
								if (ret)
									break;
								cmd.setVisible(true);
							}
							waitDialog.setVisible(true);
						} else {
							System.err.println("SudoDlog : nothing to do...");
						}
					}
					if (!fake) {
						// Flushing the removed node may throw, and that is ignored; flushing the
						// parent stores the removal.
						p2.removeNode();
						try {
							p2.flush();
						} catch (Exception t) {
						}
						pref.flush();
					}
					// Stops after the first matching installation.
					break;
				}
			}
			if (fake) {
				Thread.currentThread().sleep(2000);
			}
		} catch (Throwable t) {
			if (debug)
				t.printStackTrace();
		}
		// Windows cleanup removes the product's registry entry under the configured or default
		// name.
		if (os.startsWith("WINDOWS")) {
			RegEdit re = new RegEdit();
			if (System.getProperty("zenvizo.name") != null)
				re.unInstallProduct(System.getProperty("zenvizo.name"));
			else
				re.unInstallProduct("Zenvizo");
			if (System.getProperty("SP4MWARS") != null) {
				try {
					argv = new String[3];
					// Ends the agent process by image name before its autorun and run-as-admin
					// entries are removed.
					argv[0] = "taskkill";
					argv[1] = "/IM";
					argv[2] = "SpamWarsAgent.exe";
					p = Runtime.getRuntime().exec(argv);
					in = new BufferedReader(new InputStreamReader(p.getInputStream()));
					while ((str = in.readLine()) != null) {
						System.err.println(str);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
				re.uninstallAutoRun("SpamWars");
				re.uninstallRunAsAdmin("\"" + zenvizoHome + "\\bin\\spamwars.exe\"");
				re.uninstallRunAsAdmin("\"" + zenvizoHome + "\\bin\\SpamWarsAgent.exe\"");
			}

		}
		// afterUninstall runs before the flag is cleared, so the completion message appears only
		// after the script has been written.
		afterUninstall();
		uninstallInProgress = false;
	}

	private String getResourceString(String s) {
		// Keys are looked up through Sp4mwarsWizard's static lookup.
		return Sp4mwarsWizard.getResourceString(s);
	}

	/**
	 * Why uninstall
	 * 
	 */
	public void whyCancel() {
		// Builds the reason dialog: a header with an icon and a thank-you note, five reason check
		// boxes, and a free-text area.
		JPanel pane = new JPanel(new BorderLayout(5, 5));
		JBGridLayoutPanel p = new JBGridLayoutPanel();
		p.setFill(GridBagConstraints.NONE);
		p.setAnchor(GridBagConstraints.WEST);
		Icon icon = UIManager.getIcon("OptionPane.questionIcon");
		JLabel icnLabel = UIFactory.CreateLabel(icon);
		p.setInsets(new Insets(2, 2, 2, 6));
		p.add(icnLabel, 1, 4);
		p.resetInsets();
		JLabel lab = UIFactory.CreateLabel(getResourceString("whyuninstall.youUninstalled"));
		UIFactory.changeFontStyle(lab, Font.BOLD);
		p.add(lab);
		p.changeLine();
		p.addVerticalStrut(3);
		p.changeLine();
		lab = UIFactory.CreateLabel(getResourceString("whyuninstall.pleaseanswer1"));
		p.add(lab);
		p.changeLine();
		lab = UIFactory.CreateLabel(getResourceString("whyuninstall.pleaseanswer2"));
		p.add(lab);
		p.changeLine();
		p.addVerticalStrut(5);
		p.changeLine();
		lab = UIFactory.CreateLabel(getResourceString("whyuninstall.spamwarsTeam"));
		UIFactory.changeFontStyle(lab, Font.ITALIC);
		p.setAnchor(GridBagConstraints.EAST);
		p.add(lab, 2, 1, true);
		p.changeLine();
		p.addVerticalStrut(5);
		p.changeLine();
		p.setAnchor(GridBagConstraints.NORTH);
		p.add(new JBLine(180), 2, 1, true);
		p.addVerticalStrut(5);
		p.terminate();
		pane.add(p, BorderLayout.NORTH);

		p = new JBGridLayoutPanel();
		p.setFill(GridBagConstraints.NONE);
		p.setAnchor(GridBagConstraints.NORTHWEST);
		JCheckBox nospam = UIFactory.CreateCheckBox(getResourceString("whyuninstall.nospam"));
		nospam.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
		p.add(nospam, 2, 1, true);
		p.changeLine();
		JCheckBox nocr = UIFactory.CreateCheckBox(getResourceString("whyuninstall.nocr"));
		nocr.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
		p.add(nocr, 2, 1, true);
		p.changeLine();
		JCheckBox cbTooHard = UIFactory.CreateCheckBox(getResourceString("whyuninstall.tooHard"));
		p.add(cbTooHard, 2, 1, true);
		p.changeLine();
		
		JCheckBox cbWebMail = UIFactory.CreateCheckBox(getResourceString("whycancel.webMail"));
		cbWebMail.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
		p.add(cbWebMail, 2, 1, true);
		p.changeLine();

		JCheckBox cbMailClient = UIFactory.CreateCheckBox(getResourceString("whyuninstall.mailclient"));
		cbMailClient.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
		p.add(cbMailClient, 2, 1, true);
		p.changeLine();

		p.addVerticalStrut(5);
		p.changeLine();
		lab = UIFactory.CreateLabel(getResourceString("whyuninstall.other"));
		p.add(lab, 2, 1, true);
		p.changeLine();
		JTextArea txt = UIFactory.CreateTextArea("", 6, 50);
		txt.requestFocus();
		p.add(new JScrollPane(txt), 3, 1, true);
		p.terminate();
		pane.add(p, BorderLayout.CENTER);

		// The answers are read only when isValidated() reports the dialog as confirmed; otherwise
		// userText keeps its earlier value.
		JBPrefs dlog = JBPrefs.CreateJBPrefs(this, getResourceString("whyuninstall.why"), pane);
		dlog.setButtonText(2, getResourceString("whyuninstall.dontSend"));
		dlog.setResizable(false);
		dlog.setVisible(true);
		if (dlog.isValidated()) {
			// The text is trimmed and cut to 160 characters before the tags are added, so the tags
			// are never truncated. For example, "slow" with the first and third boxes ticked gives
			// "slow NOSPAM 2HARD".
			String t = txt.getText().trim();
			if (t.length() > 160) {
				t = t.substring(0, 160);
			}
			if (nospam.isSelected())
				t = t + " NOSPAM";
			if (nocr.isSelected())
				t = t + " NOCR";
			if (cbTooHard.isSelected())
				t = t + " 2HARD";
			if (cbWebMail.isSelected())
				t = t + " WEBMAIL";
			if (cbMailClient.isSelected())
				t = t + " MAILCLIENT";
			if (!UIFactory.isEmptyString(t))
				userText = t;
			System.err.println("<" + userText + ">");
		}
	}

	/**
	 * Send uninstall information
	 * 
	 */
	public void sendInfo() {
		// Every failure is swallowed. The inner try means that a missing server configuration or
		// version file still lets the state and user-text parameters be sent.
		JBHttp http;
		try {
			http = new JBHttp(uninstallUrl);
			http.addParameter("state", "uninstall");
			http.addParameter("user-text", userText);
			try {
				MailServer ms = new MailServer();
				// The configuration is read from "<zenvizo.base>/conf/server.xml".
				StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
				sb.append(File.separatorChar).append("conf");
				sb.append(File.separatorChar).append("server.xml");
				ZenvizoServer srv = new ZenvizoServer(sb.toString());
				// Each external configuration whose implementation is the mail server class is
				// applied to ms in order, so a later one overrides an earlier one's properties.
				for (int i = 0; i <srv.getExternalConfig().length; i++) {
					if ("zenvizo.spamwars.mailserver.MailServer".equals(srv.getExternalConfig()[i].getImplementation())) {
						ConfigProperty.configure(ms,srv.getExternalConfig()[i].getConfigProperty());
					}
				}
				http.addParameter("uid", ms.getProductId());
				http.addParameter("email", ms.getRegistrationEmail());
				try {
					// The version is read from a version.properties resource located beside the
					// Sp4mwarsManager class.
					InputStream in = Sp4mwarsManager.class.getResourceAsStream("version.properties");
					Properties prop = new Properties();
					prop.load(in);
					http.addParameter("version", prop.getProperty("version"));
				} catch (Exception ex) {
				}
			} catch (Exception ex) {
			}
			// The request is sent, its response read and trimmed, and the connection closed; the
			// response value is not used.
			http.execute();
			http.getResponseAsString().trim();
			http.close();
		} catch (Exception e) {
		}
	}

}
