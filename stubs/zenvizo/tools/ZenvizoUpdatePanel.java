// Stand-in for the maker's tools (zenvizo.tools): the update window's panel. It drives a CheckUpdate:
// stage 0 offers the check, 1 tells there is nothing to do, 2 offers the download of the update
// found, 3 shows the download, 4 its result.
package zenvizo.tools;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import zenvizo.ui.BackgroundImagePanel;
import zenvizo.ui.util.UIConstant;

public class ZenvizoUpdatePanel extends JPanel implements ActionListener {
	protected JLabel summaryLabel;
	protected JTextArea summaryTxt;
	private final String product;
	private CheckUpdate checkUpdate;
	private int stage;
	private final JLabel status = new JLabel(" ");
	private final JProgressBar progress = new JProgressBar(0, 100);
	private final JButton action = new JButton();
	private final JButton close = new JButton("Close");
	private final Timer timer = new Timer(300, this);

	public ZenvizoUpdatePanel(String product) {
		super(new BorderLayout());
		this.product = product;
		add(createTopPanel(), BorderLayout.NORTH);
		JPanel center = new JPanel(new GridLayout(2, 1, 5, 5));
		center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		center.add(status);
		center.add(progress);
		add(center, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(action);
		buttons.add(close);
		add(buttons, BorderLayout.SOUTH);
		action.addActionListener(this);
		close.addActionListener(this);
	}

	protected JComponent createTopPanel() {
		summaryLabel = new JLabel(product + " update");
		summaryTxt = new JTextArea(4, 80);
		summaryTxt.setLineWrap(true);
		summaryTxt.setWrapStyleWord(true);
		summaryTxt.setEditable(false);
		summaryTxt.setOpaque(false);
		JPanel pane = new JPanel(new BorderLayout(5, 5));
		pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		pane.add(summaryLabel, BorderLayout.NORTH);
		pane.add(summaryTxt, BorderLayout.CENTER);
		return pane;
	}

	protected BackgroundImagePanel CreateBackgroundImagePanel(String name) {
		return new BackgroundImagePanel(UIConstant.IconResLoader.getImageIcon(name));
	}

	public void setCheckUpdate(CheckUpdate checkUpdate) {
		this.checkUpdate = checkUpdate;
	}

	public void setStage(int stage) {
		this.stage = stage;
		action.setVisible(stage == 0 || stage == 2);
		action.setText(stage == 0 ? "Check" : "Download");
		close.setEnabled(stage != 3);
		progress.setVisible(stage >= 3);
		if (stage == 0)
			status.setText("Check whether an update of " + product + " is available.");
		else if (stage == 1)
			status.setText(product + " is up to date.");
		else if (stage == 2)
			status.setText("Update available: " + checkUpdate.getZipfile() + ", " + checkUpdate.getZipSize() + " bytes, "
				+ checkUpdate.getZipDate() + ".");
		else if (stage == 3)
			status.setText("Downloading " + checkUpdate.getZipfile() + " ...");
		else
			status.setText(checkUpdate.successfull ? "The update is ready; it is applied when " + product + " restarts."
				: "The update failed.");
	}

	/** Starts the download and follows it until the update is staged. */
	public void beginDownload() {
		setStage(3);
		checkUpdate.start();
		timer.start();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == timer) {
			File zip = new File(new File(System.getProperty("zenvizo.base"), "update"), checkUpdate.getZipfile());
			if (checkUpdate.getZipSize() > 0)
				progress.setValue((int) (zip.length() * 100 / checkUpdate.getZipSize()));
			if (!checkUpdate.isAlive()) {
				timer.stop();
				setStage(4);
			}
		} else if (e.getSource() == close) {
			Window w = SwingUtilities.getWindowAncestor(this);
			if (w != null)
				w.dispose();
		} else if (stage == 0) {
			try {
				setStage(checkUpdate.check() ? 2 : 1);
			} catch (Exception x) {
				setStage(1);
				status.setText("Update check failed: " + x.getMessage());
			}
		} else
			beginDownload();
	}
}
