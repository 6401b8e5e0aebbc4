/*
 * Loads resource images once, caches them by id and draws them whole or one square frame at a
 * time. Other classes use drawSprite with a numeric id; Main's loadImage and dropImage add to and
 * remove from the same cache.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import main.Main;

/**
 * Draws the images in the resources, /<id>.png. Frame -1 is the whole image; frame n is the n-th
 * square (side = image height) of a horizontal strip, counted from 0. Images are cached by id.
 */
public class SpritePainter {
	public static final Object lock = new Object();
	public static int paintState = 0;
	public static Hashtable images = new Hashtable();

	/** The image of id, loaded once; null when there is none. */
	public static Image load(String id) {
		Image image = (Image) images.get(id);
		if (image == null) {
			try {
				// A missing resource is not cached, so later calls try to load it again and get
				// null again.
				image = Image.createImage("/" + id + ".png");
				images.put(id, image);
			} catch (Exception e) {
				return null;
			}
		}
		return image;
	}

	public static void drawSprite(Graphics g, int id, int frame, int x, int y, int anchor) {
		Image image = load("" + id);
		if (image == null) {
			return;
		}
		int side = image.getHeight();
		if (frame < 0) {
			g.drawImage(image, x, y, anchor);
		} else if ((frame + 1) * side <= image.getWidth()) {
			g.drawRegion(image, frame * side, 0, side, side, Sprite.TRANS_NONE, x, y, anchor);
		}
	}

	/** Loads the intro images that the menu shows before its own. */
	public static void loadSplash(Main app, SplashCanvas canvas) {
		app.loadImage("8");
		app.loadImage("13");
		canvas.repaint();
	}

	/** Clears the area being painted. */
	public static void drawBackground(Graphics g) {
		g.setColor(0, 0, 0);
		// Only the clip is filled, so a partial repaint clears just the region being redrawn.
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}
}
