/*
 * Supplies the "SpamWars" update panel's top area: a bold, enlarged heading above a wrapped,
 * read-only notice, laid over a half-transparent background image inside a white, padded panel.
 */
package zenvizo.spamwars.install;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import zenvizo.tools.ZenvizoUpdatePanel;
import zenvizo.ui.BackgroundImagePanel;
import zenvizo.ui.util.UIConstant;
import zenvizo.ui.util.UIFactory;

/**
 * 
 * SpamWars update panel. 
 *
 */
public class SpamWarsUpdatePanel extends ZenvizoUpdatePanel {
	/**
	 * Create the default panel.
	 */
	public SpamWarsUpdatePanel() {
		super("SpamWars") ;
	}

	/**
	 * Fills the inherited summaryLabel and summaryTxt while building the header.
	 */
	protected JComponent createTopPanel() {
		BackgroundImagePanel bgIconPanel = CreateBackgroundImagePanel("wizard-icon-update");
		bgIconPanel.setLayout(new BorderLayout(5, 5));
		bgIconPanel.setTransparency(0.5f);

		// Non-opaque, so the white panel behind it shows through around the image.
		bgIconPanel.setOpaque(false);

		summaryLabel = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("update"));
		UIFactory.increaseFontSize(summaryLabel);
		UIFactory.changeFontStyle(summaryLabel, Font.BOLD);
		bgIconPanel.add(summaryLabel, BorderLayout.NORTH);

		JPanel mainComp = new JPanel(new BorderLayout());
		mainComp.setOpaque(false);
	
		// summary
		summaryTxt = new JTextArea(4,80) ;
		// Transparent, wrapping at word boundaries, and read-only, so the text reads as a label
		// over the background image.
		summaryTxt.setOpaque(false);
		summaryTxt.setLineWrap(true);
		summaryTxt.setWrapStyleWord(true);
		summaryTxt.setEditable(false);
		summaryTxt.setText(Sp4mwarsWizard.getResourceString("updateAvailable"));
		mainComp.add(summaryTxt);

		bgIconPanel.add(mainComp, BorderLayout.CENTER);
		
		JPanel pane = new JPanel(new BorderLayout());

		pane.setBorder(UIConstant.emptyBorder10);
		pane.setBackground(Color.white);
		pane.add(bgIconPanel, BorderLayout.CENTER) ;

		return pane;
	}
}
