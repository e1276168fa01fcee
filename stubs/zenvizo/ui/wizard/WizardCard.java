// Stand-in for the maker's wizard library (zenvizo.ui.wizard): one page of an install wizard, a
// title and summary on top, the page's own panel in the centre and a status line below.
package zenvizo.ui.wizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import zenvizo.install.AbstractWizard;
import zenvizo.ui.JBStatusBar;

public abstract class WizardCard extends JPanel {
	private static final long serialVersionUID = 1L;

	/** The wizard holding this card. */
	protected AbstractWizard parent;
	protected JTextArea summaryTxt = new JTextArea(3, 40);
	protected JBStatusBar statusBar = new JBStatusBar();
	JLabel summaryTitle = new JLabel(" ");
	JPanel center = new JPanel(new BorderLayout());
	/** Between componentShown and componentHidden. */
	boolean shown;

	public WizardCard(AbstractWizard wizard) {
		this(wizard, true);
	}

	public WizardCard(AbstractWizard wizard, boolean hasDoc) {
		super(new BorderLayout());
		parent = wizard;
		summaryTitle.setFont(summaryTitle.getFont().deriveFont(Font.BOLD));
		summaryTxt.setEditable(false);
		summaryTxt.setLineWrap(true);
		summaryTxt.setWrapStyleWord(true);
		summaryTxt.setOpaque(false);
		summaryTxt.setFocusable(false);
		summaryTxt.setFont(summaryTitle.getFont().deriveFont(Font.PLAIN));
		JPanel top = new JPanel(new BorderLayout(5, 5));
		top.setBackground(Color.WHITE);
		top.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
				BorderFactory.createEmptyBorder(8, 10, 8, 10)));
		top.add(summaryTitle, BorderLayout.NORTH);
		top.add(summaryTxt, BorderLayout.CENTER);
		add(top, BorderLayout.NORTH);
		center.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		add(center, BorderLayout.CENTER);
		add(statusBar, BorderLayout.SOUTH);
	}

	public void setSummaryTitle(String s) {
		summaryTitle.setText(s);
	}

	public void setSummaryText(String s) {
		summaryTxt.setText(s);
	}

	public void setStatus(String s) {
		statusBar.setStatus(s);
	}

	public void setStatusColor(Color c) {
		statusBar.setStatusColor(c);
	}

	public void setCenter(JComponent c) {
		center.removeAll();
		center.add(c, BorderLayout.CENTER);
		center.revalidate();
		center.repaint();
	}

	/** The adapter follows every change of the wizard's data model. */
	public void addDataAdapter(EnableNext adapter) {
		parent.getData().addPropertyChangeListener(adapter);
	}

	public AbstractWizard getParentPanel() {
		return parent;
	}

	/** Called by the wizard once the card is on show. */
	public void componentShown() {
		shown = true;
	}

	/** Called by the wizard when it leaves the card. */
	public void componentHidden() {
		shown = false;
	}

	public boolean hasHelp() {
		return true;
	}

	public boolean hasNext() {
		return true;
	}

	public boolean hasPrev() {
		return true;
	}

	public boolean isLast() {
		return false;
	}

	public boolean enablePrev() {
		return true;
	}

	public boolean enableNext() {
		return true;
	}

	/** Asked on Next: false keeps the wizard on this card. */
	public boolean validateCard() {
		return true;
	}

	/** Sent to every card of the deck for each button pressed. */
	public void wizardCardChanged(WizardCardEvent evt) {
	}
}
