// Stand-in for the maker's installer framework (zenvizo.install): the install wizard, a deck of
// cards with Help, Cancel, Previous, Next and Install buttons, and the install run behind them
// (validateAll, preInstall, the install itself, postInstall, finalWindows).
package zenvizo.install;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import zenvizo.ui.PrefsModel;
import zenvizo.ui.wizard.WizardCard;
import zenvizo.ui.wizard.WizardCardEvent;
import zenvizo.util.FileUtility;

public abstract class ZenvizoWizard extends AbstractWizard implements ActionListener, WindowListener {
	private static final long serialVersionUID = 1L;

	/** Bar buttons by index; 4 replaces Next on the last card and starts the install. */
	static final String[] BUTTONS = { "help", "cancel", "previous", "next", "install" };

	/** The install values by key (String or Boolean), the data model's own map. */
	@SuppressWarnings("rawtypes")
	protected Hashtable ht = new Hashtable();
	protected PrefsModel dataModel = new PrefsModel();
	/** Fields of the cards by model key. */
	public Map<String, JComponent> components = new HashMap<String, JComponent>();
	public JButton next;
	public JButton printBt;
	protected String readmeRes;
	protected JFrame lastFrame;
	protected ProgressMonitor progressMonitor;
	protected boolean installInProgress;
	/** Names of the cards, in deck order. */
	protected List<String> cardsNameList = new ArrayList<String>();
	protected int startPort;
	protected String tmpDirectory;

	JButton[] buttons = new JButton[BUTTONS.length];
	List<WizardCard> cards = new ArrayList<WizardCard>();
	CardLayout layout = new CardLayout();
	JPanel deck = new JPanel(layout);
	WizardCard current;
	Throwable installError;

	/** icon, when given, stands left of the cards; readmeRes names the readme shown at the end. */
	protected ZenvizoWizard(ImageIcon icon, String readmeRes) {
		this.readmeRes = readmeRes;
		dataModel.setVolatileData(ht);
		setLayout(new BorderLayout());
		if (icon != null)
			add(new JLabel(icon), BorderLayout.WEST);
		add(deck, BorderLayout.CENTER);
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new JButton(getButtonLabel(i));
			buttons[i].addActionListener(this);
			bar.add(buttons[i]);
		}
		next = buttons[3];
		add(bar, BorderLayout.SOUTH);
	}

	public PrefsModel getData() {
		return dataModel;
	}

	public JButton getNextBtn() {
		return next;
	}

	public JButton getButton(int i) {
		return buttons[i];
	}

	/** The button's own label (a card may relabel it while it shows). */
	public String getButtonLabel(int i) {
		return label(BUTTONS[i]);
	}

	public void setTmpDirectory(String dir) {
		tmpDirectory = dir;
	}

	protected void addCard(WizardCard card, String name) {
		removeCard(card);
		cards.add(card);
		cardsNameList.add(name);
		deck.add(card, name);
	}

	/** A card not in the deck is left alone. */
	protected void removeCard(WizardCard card) {
		int i = cards.indexOf(card);
		if (i < 0)
			return;
		cards.remove(i);
		cardsNameList.remove(i);
		deck.remove(card);
	}

	protected void gotoCard(String name) {
		int i = cardsNameList.indexOf(name);
		if (i >= 0)
			showCard(cards.get(i));
	}

	/** Shows the first card once the deck is built. */
	protected void initialize() {
		if (!cards.isEmpty())
			showCard(cards.get(0));
	}

	/** As the Next button: the card on show must validate. */
	public void next() {
		if (current == null || !current.validateCard())
			return;
		fire(WizardCardEvent.NEXT);
		int i = cards.indexOf(current);
		if (i + 1 < cards.size())
			showCard(cards.get(i + 1));
	}

	public void previous() {
		fire(WizardCardEvent.PREVIOUS);
		int i = cards.indexOf(current);
		if (i > 0)
			showCard(cards.get(i - 1));
	}

	void showCard(final WizardCard card) {
		if (isDisplayable() && !SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					showCard(card);
				}
			});
			return;
		}
		WizardCard old = current;
		if (old != null && old != card)
			old.componentHidden();
		current = card;
		layout.show(deck, cardsNameList.get(cards.indexOf(card)));
		updateButtons();
		if (old != card)
			card.componentShown();
	}

	/** The card decides which buttons work; Install takes the place of Next on the last card. */
	void updateButtons() {
		int i = cards.indexOf(current);
		buttons[0].setVisible(hasHelpButton());
		buttons[0].setEnabled(current.hasHelp());
		buttons[1].setEnabled(!installInProgress);
		buttons[2].setEnabled(i > 0 && current.hasPrev() && current.enablePrev() && !installInProgress);
		buttons[3].setVisible(!current.isLast());
		buttons[3].setEnabled(i + 1 < cards.size() && current.hasNext() && current.enableNext());
		buttons[4].setVisible(current.isLast());
		buttons[4].setEnabled(!installInProgress);
	}

	void fire(int type) {
		WizardCardEvent evt = new WizardCardEvent(this, type, current);
		for (WizardCard c : new ArrayList<WizardCard>(cards))
			c.wizardCardChanged(evt);
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == buttons[0]) {
			fire(WizardCardEvent.HELP);
		} else if (src == buttons[1]) {
			fire(WizardCardEvent.CANCEL);
			cancel();
		} else if (src == buttons[2]) {
			previous();
		} else if (src == buttons[3]) {
			next();
		} else if (src == buttons[4]) {
			fire(WizardCardEvent.FINISH);
			startInstall();
		} else if (src instanceof Component && "finish".equals(((Component) src).getName())) {
			if (Boolean.TRUE.equals(dataModel.getVolatileProperty("launchServer")))
				launchBrowser();
			cancel(true);
		}
	}

	/** Runs the install in its own thread behind a progress window that shows validationString. */
	void startInstall() {
		if (installInProgress || !current.validateCard())
			return;
		installInProgress = true;
		updateButtons();
		validationString = label("validating");
		final ProgressMonitor pm = new ProgressMonitor(this, label("installing"), validationString, 0, 4);
		pm.setMillisToDecideToPopup(0);
		pm.setMillisToPopup(0);
		progressMonitor = pm;
		final Timer notes = new Timer(200, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pm.setNote(validationString);
			}
		});
		notes.start();
		new Thread("install") {
			public void run() {
				try {
					runInstall();
				} finally {
					notes.stop();
				}
			}
		}.start();
	}

	void runInstall() {
		try {
			step(0, validationString);
			if (!validateAll()) {
				installInProgress = false;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						progressMonitor.close();
						updateButtons();
					}
				});
				return;
			}
			step(1, label("preInstall"));
			install.setValues(ht);
			preInstall();
			step(2, label("installing"));
			install.install();
			step(3, label("postInstall"));
			postInstall();
			step(4, label("done"));
			installInProgress = false;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					finalWindows();
				}
			});
		} catch (Throwable t) {
			t.printStackTrace();
			installError = t;
			installInProgress = false;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					abortWindows();
				}
			});
		}
	}

	void step(final int n, String note) {
		validationString = note;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressMonitor.setProgress(n);
			}
		});
	}

	/** Checks every card the install needs; false when one is wrong (and shown). */
	public boolean validateAll() {
		return true;
	}

	/** Before the install writes the home. */
	public void preInstall() {
	}

	/** After the home is written. */
	public void postInstall() {
	}

	/** The window shown once the install is done. */
	protected void finalWindows() {
	}

	/** Tells why the install failed; the wizard stays open. */
	protected void abortWindows() {
		if (progressMonitor != null)
			progressMonitor.close();
		JOptionPane.showMessageDialog(this, new Object[] { label("installFailed"), String.valueOf(installError) },
				label("error"), JOptionPane.ERROR_MESSAGE);
		updateButtons();
	}

	/** Opens the installed server's pages when the user asked to launch it. */
	protected void launchBrowser() {
	}

	public boolean hasHelpButton() {
		return true;
	}

	protected boolean confirmClosing(Component parent, String question) {
		return JOptionPane.showConfirmDialog(parent, question, label("cancel"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
	}

	/** Cancel button and window closing: refused while the install runs. */
	public void cancel() {
		if (!installInProgress && confirmClosing(this, label("abortQuestion")))
			cancel(true);
	}

	/** Closes the wizard's windows, then ends the program when exit is true. */
	protected void cancel(boolean exit) {
		hideHelp();
		helpFrame.dispose();
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w != null)
			w.dispose();
		if (lastFrame != null)
			lastFrame.dispose();
		if (exit)
			System.exit(0);
	}

	protected void removeDirectory(File dir) {
		try {
			FileUtility.RemoveDirectory(dir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void windowClosing(WindowEvent e) {
		cancel();
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}
}
