// Stand-in for the maker's UI library (zenvizo.ui): an information window with a bold heading,
// a summary, a body (text, HTML or a web page) and a background picture.
package zenvizo.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class InformationPanel extends JPanel {

	String title;
	ImageIcon background;
	JLabel summaryLabel = new JLabel();
	JTextArea summaryText = new JTextArea();
	JEditorPane mainText = new JEditorPane();

	public InformationPanel() {
		super(new BorderLayout(10, 10));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		setBackground(Color.white);
		summaryLabel.setFont(summaryLabel.getFont().deriveFont(Font.BOLD));
		summaryText.setEditable(false);
		summaryText.setLineWrap(true);
		summaryText.setWrapStyleWord(true);
		summaryText.setOpaque(false);
		JPanel north = new JPanel(new BorderLayout(5, 5));
		north.setOpaque(false);
		north.add(summaryLabel, BorderLayout.NORTH);
		north.add(summaryText, BorderLayout.CENTER);
		add(north, BorderLayout.NORTH);
		mainText.setEditable(false);
		mainText.setOpaque(false);
		JScrollPane sp = new JScrollPane(mainText);
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		sp.setBorder(null);
		add(sp, BorderLayout.CENTER);
	}

	public void setFrameTitle(String title) {
		this.title = title;
	}

	public void setSummaryLabel(String s) {
		summaryLabel.setText(s);
	}

	public void setSummaryText(String s) {
		summaryText.setText(s);
	}

	// null leaves the window without a picture
	public void setBackgroundImage(ImageIcon image) {
		background = image;
		repaint();
	}

	public void setMainText(String s) {
		mainText.setContentType(s != null && s.trim().startsWith("<") ? "text/html" : "text/plain");
		mainText.setText(s);
	}

	// the body shows the page; when it can't be read, its address
	public void setUrl(String url) {
		try {
			mainText.setPage(url);
		} catch (IOException e) {
			setMainText(url);
		}
	}

	public void display() {
		JFrame frame = new JFrame(title);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setContentPane(this);
		frame.setSize(520, 400);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (background != null)
			g.drawImage(background.getImage(), getWidth() - background.getIconWidth() - 10, getHeight() - background.getIconHeight() - 10, this);
	}
}
