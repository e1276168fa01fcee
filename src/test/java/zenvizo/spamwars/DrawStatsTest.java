package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The chart of a stats CSV (blocked,ok,received,day) written to a PNG. */
public class DrawStatsTest {
	@Test
	public void drawsACsvToAPng() throws Exception {
		File dir = Files.createTempDirectory("stats").toFile();
		File csv = new File(dir, "stats.csv");
		Files.write(csv.toPath(), "10,30,50,1\n0,0,100,2\n".getBytes());
		File png = new File(dir, "out/stats.png");
		DrawStats.main(new String[] {"-in", csv.getPath(), "-rcv", "-f", png.getPath()});
		BufferedImage bi = ImageIO.read(png);
		// two days: (2+2)*(20+5)-5+1 wide, 50+20+200 high; the largest received (100) is 200 px
		assertEquals(96, bi.getWidth());
		assertEquals(270, bi.getHeight());
		// day 1 from the base line (y 250) up: 60 px routed, 20 px blocked, 20 px refused
		assertEquals(Color.yellow.getRGB(), bi.getRGB(35, 220));
		assertEquals(Color.red.getRGB(), bi.getRGB(35, 180));
		assertEquals(Color.blue.getRGB(), bi.getRGB(35, 160));
		assertEquals(Color.white.getRGB(), bi.getRGB(35, 140));
	}
}
