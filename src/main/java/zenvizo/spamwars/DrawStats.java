package zenvizo.spamwars;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import zenvizo.ui.util.UIFactory;
import zenvizo.util.StringParser;

/**
 * Class to draw a stat file
 */
public class DrawStats
{
	Color bgColor = Color.white;
	Color fgColor = Color.black;
	Color okColor = Color.yellow;
	Color koColor = Color.red;
	Color rcvColor = Color.blue;
	String rcvText = "Refused";
	String koText = "Blocked";
	String okText = "Routed";
	int maxElement = 30;
	int width = 20;
	int space = 5;
	int top = 50;
	int bottom = 20;
	double scale = 1.0;
	boolean forceScale;
	boolean drawRcv;
	boolean drawText = true;
	boolean lolipop;
	int legendPosx = 0;
	int legendPosy = 0;

	public void setBgColor(Color value) {bgColor = value;}
	public void setFgColor(Color value) {fgColor = value;}
	public void setOkColor(Color value) {okColor = value;}
	public void setKoColor(Color value) {koColor = value;}
	public void setRcvColor(Color value) {rcvColor = value;}
	public void setOkText(String value) {okText = value;}
	public void setKoText(String value) {koText = value;}
	public void setRcvText(String value) {rcvText = value;}
	public void setScale(double value) {scale = value;forceScale=true;}
	public void setWidth(int value) {width = value;}
	public void setSpace(int value) {space = value;}
	public void setMaxElement(int value) {maxElement = value;}
	public void setDrawRcv(boolean value) {drawRcv = value;}
	public void setDrawText(boolean value) {drawText = value;}
	public void setLolipop(boolean value) {lolipop = value;}
	public void setLegendPosx(int value) {legendPosx = value;}
	public void setLegendPosy(int value) {legendPosy = value;}

	public static void main(String[] args) throws Exception
	{
		int maxRandom = 100;
		DrawStats ds = new DrawStats();

		String file = null;
		int[][] stat = null;
		String input = null;
		for (int i=0; i<args.length; i++)
		{
			if ("-scale".equals(args[i]) && i<args.length-1)
				ds.setScale(Double.parseDouble(args[++i]));
			else if ("-w".equals(args[i]) && i<args.length-1)
				ds.setWidth(Integer.parseInt(args[++i]));
			else if ("-space".equals(args[i]) && i<args.length-1)
				ds.setSpace(Integer.parseInt(args[++i]));
			else if ("-vmax".equals(args[i]) && i < args.length-1)
				maxRandom = Integer.parseInt(args[++i]);
			else if ("-max".equals(args[i]) && i < args.length-1)
				ds.setMaxElement(Integer.parseInt(args[++i]));
			else if ("-rcv".equals(args[i]))
				ds.setDrawRcv(true);
			else if ("-notext".equals(args[i]))
				ds.setDrawText(false);
			else if ("-lolipop".equals(args[i]))
				ds.setLolipop(true);
			else if ("-r".equals(args[i]) && i<args.length-1)
				ds.setRcvText(args[++i]);
			else if ("-ok".equals(args[i]) && i<args.length-1)
				ds.setOkText(args[++i]);
			else if ("-okc".equals(args[i]) && i<args.length-1)
				ds.setOkColor(Color.decode(args[++i]));
			else if ("-ko".equals(args[i]) && i<args.length-1)
				ds.setKoText(args[++i]);
			else if ("-koc".equals(args[i]) && i<args.length-1)
				ds.setKoColor(Color.decode(args[++i]));
			else if ("-f".equals(args[i]) && i<args.length-1)
				file = args[++i];
			else if ("-in".equals(args[i]) && i<args.length-1)
				input = args[++i];
		}

		if (input != null)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(input)));
			String line;
			ArrayList<int[]> l = new ArrayList<int[]>();
			while ((line=in.readLine())!=null)
			{
				StringParser sp = new StringParser(line, ",");
				int[] tab = new int[4];
				for (int i=0; i < 4; i++)
					tab[i] = Integer.parseInt(sp.nextToken());
				l.add(tab);
			}
			stat = (int[][])l.toArray(new int[l.size()][]);
		}
		else
		{
			stat = new int[30][];
			for (int i=0, j=15; i < stat.length; i++)
			{
				stat[i] = new int[4];
				stat[i][1] = (int)(Math.random()*maxRandom/2.0);
				stat[i][0] = (int)(Math.random()*maxRandom);
				stat[i][2] = (int)(Math.random()*maxRandom/2.0)+stat[i][1]+stat[i][0];
				stat[i][3] = j;
				if (j==30)
					j=0;
				j++;
			}
		}

		BufferedImage bi = ds.draw(stat);
		if (file == null)
		{
			JLabel lab = UIFactory.CreateLabel("", new ImageIcon(bi));
			JFrame frame = new JFrame();
			frame.setTitle("Stats");
			Dimension scsz = Toolkit.getDefaultToolkit().getScreenSize();
			frame.setSize(bi.getWidth()+20, bi.getHeight()+50);
			Dimension sz = frame.getSize();
			frame.setLocation(scsz.width/2 - sz.width/2, scsz.height/2 - sz.height/2);
			frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
			JPanel p = new JPanel();
			p.add(lab);
			frame.setContentPane(p);
			frame.setVisible(true);
		}
		else
			ds.writeFile(bi, new File(file));
	}
	
	/**
	 * Draw the stats
	 *
	 * @param stat statistics array
	 * @param file file to write stats in
	 */
	public void drawInFile(int[][] stat, File file) throws IOException
	{
		writeFile(draw(stat), file);
	}

	/**
	 * Draw the stats
	 *
	 * @param stat statistics array
	 */
	public BufferedImage draw(int[][] stat)
	{
		double max=0, min=Double.MAX_VALUE;
		int nbElement = stat.length;
		if (maxElement>0)
			nbElement = Math.min(maxElement, stat.length);
		for (int i=0; i<nbElement; i++)
		{
			if (stat[i] == null)
				continue;
			if (drawRcv)
			{
				if (max < stat[i][2])
					max = stat[i][2];
				if (min > stat[i][2])
					min = stat[i][2];
			}
			else
			{
				int rcv = stat[i][0] + stat[i][1];
				if (max < rcv)
					max = rcv;
				if (min > rcv)
					min = rcv;
			}
		}
		if (!forceScale && max > 0)
			scale = 200.0 / (double)max;

		FontRenderContext frc = new FontRenderContext(null, true, false);

		BufferedImage bi = new BufferedImage(
			(nbElement+2)*(width+space)-space+1,
			top+bottom+200,
			BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = bi.createGraphics();
		g2d.setBackground(bgColor);
		g2d.setColor(bgColor);
		g2d.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		// legend position is computed per drawing so repeated calls start from the configured values
		int posx = legendPosx;
		int posy = legendPosy;
		if (posx == 0)
			posx = 6*(bi.getWidth()/8);
		else if (posx < 0)
			posx = bi.getWidth() + posx;
		if (posy == 0)
			posy = 5;
		if (drawRcv)
		{
			g2d.setColor(rcvColor);
			g2d.fillRect(posx, posy, 10, 10);
			g2d.setColor(fgColor);
			g2d.drawString(rcvText, posx+20, posy+10);
			posy+=15;
		}
		if (koText != null && koText.length()>0)
		{
			g2d.setColor(koColor);
			g2d.fillRect(posx, posy, 10, 10);
			g2d.setColor(fgColor);
			g2d.drawString(koText, posx+20, posy+10);
			posy+=15;
		}
		if (okText != null && okText.length()>0)
		{
			g2d.setColor(okColor);
			g2d.fillRect(posx, posy, 10, 10);
			g2d.setColor(fgColor);
			g2d.drawString(okText, posx+20, posy+10);
		}

		int height = bi.getHeight() - bottom;

		Font font = new Font("Courier", Font.BOLD, 12);
		TextLayout text = new TextLayout("0", font, frc); 
		text.draw(g2d, 1, height);

		text = new TextLayout(""+(int)max, font, frc); 
		int up = (int)(max*scale);
		text.draw(g2d, 1, height-up);
		text = new TextLayout(""+(int)(max/2.0), font, frc); 
		int middle = (int)(max/2.0*scale);
		text.draw(g2d, 1, height-middle);
		text = new TextLayout(""+(int)min, font, frc); 
		int down = (int)(min*scale);
		text.draw(g2d, 1, height-down);

		Color[] psyche = null;
		if (lolipop)
		{
			psyche = new Color[5];
			for (int i=0, idx=0; i<5; i++)
			{
				switch (idx)
				{
					case 0:
						psyche[idx++] = Color.decode("#ffff00");
						break;
					case 1:
						psyche[idx++] = Color.decode("#ff0000");
						break;
					case 2:
						psyche[idx++] = Color.decode("#0000ff");
						break;
					case 3:
						psyche[idx++] = Color.decode("#ff00ff");
						break;
					case 4:
						psyche[idx++] = Color.decode("#008800");
						break;
				}
			}
		}

		for (int i=0; i<nbElement; i++)
		{
			if (stat[i] == null)
				continue;
			int ok = (int)(stat[i][1]*scale);
			int ko = (int)(stat[i][0]*scale);
			int rcv = (int)(stat[i][2]*scale);

			if (drawRcv)
			{
				g2d.setColor(rcvColor);
				g2d.fillRect((width+space)*(i+1), height-rcv, width, rcv);
			}
			else
				rcv = (int)((stat[i][1] + stat[i][0])*scale);
			g2d.setColor(okColor);
			g2d.fillRect((width+space)*(i+1), height-ok, width, ok);

			Color c = koColor;
			if (lolipop)
				c = psyche[(int)(Math.random() * 5)];
			g2d.setColor(c);
			g2d.fillRect((width+space)*(i+1), height-ok-ko, width, ko);
			g2d.setColor(fgColor);
			g2d.drawRect((width+space)*(i+1), height-rcv, width, rcv);
		}

		if (drawText)
		{
			for (int i=0; i<nbElement; i++)
			{
				if (stat[i] == null)
					continue;
				int date = stat[i][3];

				text = new TextLayout(""+date, font, frc); 
				text.draw(g2d, 1+(width+space)*(i+1), bi.getHeight()-2);
			}
		}
		return bi;
	}

	/**
	 * Write Buffered Image in the file
	 *
	 * @param bi Buffered Image
	 * @param file file to write in
	 */
	public void writeFile(BufferedImage bi, File file) throws IOException
	{
		if (file.getParentFile()!=null && !file.getParentFile().exists())
			file.getParentFile().mkdirs();
		String type = "png";
		int dot = file.getName().lastIndexOf('.');
		if (dot != -1)
			type = file.getName().substring(dot+1);
		String[] suffix = ImageIO.getWriterFileSuffixes();
		boolean found = false;
		for (int i=0; suffix!=null&&i<suffix.length; i++)
		{
			if (suffix[i].equals(type))
			{
				found = true;
				break;
			}
		}
		if (!found)
			type = "png";
		ImageIO.write(bi, type, file); 
	}
}
