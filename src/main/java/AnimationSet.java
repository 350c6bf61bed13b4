import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The frames and animations of one actor kind, read from /res/a<kind>.bin, drawn from
 * /res/a<kind>.png.
 */
public final class AnimationSet {
	public static AnimationSet[] sprites;

	public static Image[] images = new Image[22];

	/**
	 * 8 bytes per frame: the hit box (left, top, right, bottom offsets from the actor's position),
	 * then the collision box; an all-zero collision box deals no damage.
	 */
	public byte[] boxes;

	private int kind;

	/**
	 * 4 shorts per frame: x, y, width and height of the frame in the image.
	 */
	private short[] regions;

	/**
	 * 2 bytes per frame: where the actor's position lies within the frame.
	 */
	private byte[] anchors;

	/**
	 * Per state, 2 bytes per step: the frame id, then how many updates it stays.
	 */
	private byte[][] steps;

	/**
	 * Loads the set of each kind whose bit is set in mask.
	 */
	public static void setMask(int mask) {
		if (sprites == null) {
			sprites = new AnimationSet[22];
		}
		for (int i = 0; i < 22; i++) {
			if ((mask & (1 << i)) != 0) {
				sprites[i] = new AnimationSet(i);
			}
		}
	}

	private AnimationSet(int kind) {
		this.kind = kind;
		try {
			images[kind] = Image.createImage("/res/a" + Integer.toString(kind) + ".png");
			// File layout: the frame count, then for each frame its region (four shorts), its
			// anchor (two bytes) and its boxes (eight bytes); then the state count, and for each
			// state its step count and the steps (frame id and duration, a byte each).
			DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/res/a" + Integer.toString(kind) + ".bin"));
			int frameCount = data.readByte();
			regions = new short[frameCount * 4];
			anchors = new byte[frameCount * 2];
			boxes = new byte[frameCount * 8];
			for (int i = 0; i < frameCount; i++) {
				for (int j = 0; j < 4; j++) {
					regions[i * 4 + j] = data.readShort();
				}
				data.readFully(anchors, i * 2, 2);
				data.readFully(boxes, i * 8, 8);
			}
			steps = new byte[data.readByte()][];
			for (int i = 0; i < steps.length; i++) {
				steps[i] = new byte[data.readByte() * 2];
				data.readFully(steps[i]);
			}
			data.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public byte frameId(int state, int step) {
		return steps[state][step * 2];
	}

	public int frameDuration(int state, int step) {
		return steps[state][step * 2 + 1];
	}

	public int frameCount(int state) {
		return steps[state].length / 2;
	}

	/**
	 * Puts the frame's anchor at x, y; the frame is flipped when facingLeft differs from mirrored.
	 */
	public void draw(Graphics g, int x, int y, boolean facingLeft, boolean mirrored, byte frame) {
		int width = regions[frame * 4 + 2];
		int anchorX = anchors[frame * 2];
		boolean flip = facingLeft != mirrored;
		if (flip) {
			anchorX = width - anchorX;
		}
		g.drawRegion(images[kind], regions[frame * 4], regions[frame * 4 + 1], width, regions[frame * 4 + 3], flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x - anchorX, y - anchors[frame * 2 + 1], Graphics.TOP | Graphics.LEFT);
	}

	public void release() {
		boxes = null;
		regions = null;
		anchors = null;
		steps = null;
	}
}
