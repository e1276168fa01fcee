package zenvizo.spamwars;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Draws a captcha text into a JPEG file: each sign slightly turned and moved, crossed by noise
 * lines. Works headless (it runs in the server).
 */
public class DrawCaptcha
{
	static final int CHAR_WIDTH = 28;
	static final int HEIGHT = 50;
	Color background = Color.white;
	Color color = new Color(38, 74, 188);
	Color lineColor = Color.blue;
	Random random = new Random();

	public void setBackground(Color background) {this.background = background;}

	public void setColor(Color color) {this.color = color;}

	public void setLineColor(Color lineColor) {this.lineColor = lineColor;}

	/**
	 * Writes the image of the text to the file (JPEG)
	 *
	 * @param text the captcha text
	 * @param out the image file
	 * @throws IOException when the file cannot be written
	 */
	public void draw(String text, File out) throws IOException
	{
		int width = CHAR_WIDTH * text.length() + 20;
		BufferedImage img = new BufferedImage(width, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(background);
		g.fillRect(0, 0, width, HEIGHT);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
		g.setColor(color);
		for (int i = 0; i < text.length(); i++)
		{
			Graphics2D gc = (Graphics2D) g.create();
			gc.translate(10 + i * CHAR_WIDTH, 36 + random.nextInt(7) - 3);
			gc.rotate((random.nextDouble() - 0.5) * 0.5);
			gc.drawString(String.valueOf(text.charAt(i)), 0, 0);
			gc.dispose();
		}
		g.setColor(lineColor);
		g.setStroke(new BasicStroke(1.5f));
		for (int i = 0; i < 6; i++)
			g.drawLine(random.nextInt(width), random.nextInt(HEIGHT), random.nextInt(width), random.nextInt(HEIGHT));
		g.dispose();
		if (!ImageIO.write(img, "jpg", out))
			throw new IOException("no JPEG writer for " + out);
	}
}
