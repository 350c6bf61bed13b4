import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import org.junit.Test;

public class ScratchTest extends GameHarness {
	static void shot(String name) throws Exception {
		Image img = Image.createImage(240, 320);
		call(game(), "paint", img.getGraphics());
		int[] rgb = new int[240 * 320];
		img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		BufferedImage b = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		b.setRGB(0, 0, 240, 320, rgb, 0, 240);
		ImageIO.write(b, "png", new File("/tmp/scratch/" + name + ".png"));
	}
	static String p() throws Exception {
		Object pl = player();
		return "state=" + num("GameCanvas","state") + " pstate=" + num(pl, "state") + " x=" + num(pl, "posX") + " y=" + num(pl, "posY") + " vx=" + num(pl,"velX") + " cam=" + num("GameCanvas","cameraX") + " hp=" + num(pl,"health") + " gauge=" + num("GameCanvas","secondaryGauge") + " score=" + num("GameCanvas","score");
	}
	@Test
	public void explore() throws Exception {
		startAtMenu();
		startLevel();
		System.out.println("LEVEL " + num("GameCanvas","levelWidth") + "x" + num("GameCanvas","levelHeight") + " actors=" + num("GameCanvas","actorCount") + " text=" + call(game(), "readText", 1));
		shot("start");
		System.out.println(p());
		display().keyPressed(RIGHT);
		for (int i = 0; i < 15; i++) { Thread.sleep(100); System.out.println(p()); }
		display().keyReleased(RIGHT);
		Thread.sleep(300);
		shot("walked");
		System.out.println(p());
		key(RIGHT); key(RIGHT);
		for (int i = 0; i < 8; i++) { Thread.sleep(100); System.out.println(p()); }
		shot("attack");
	}
}
