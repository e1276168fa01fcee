// Stand-in for the maker's UI library (zenvizo.ui): a panel painting an image, with a given
// transparency, at its top right corner behind its components.
package zenvizo.ui;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class BackgroundImagePanel extends JPanel {

	ImageIcon image;
	float alpha = 1f;

	// image may be null (nothing is painted)
	public BackgroundImagePanel(ImageIcon image) {
		this.image = image;
	}

	public void setTransparency(float alpha) {
		this.alpha = alpha;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image == null) return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		g2.drawImage(image.getImage(), getWidth() - image.getIconWidth(), 0, this);
		g2.dispose();
	}
}
