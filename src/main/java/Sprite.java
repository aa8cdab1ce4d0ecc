/*
 * Cuts frame f out of a horizontal strip at x f * width, so with width 16 frame 2 starts at 32.
 * The draw methods keep one shared frame counter and advance it once per delay calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of equal size side by side in one image, drawn with x at the centre and y at the bottom.
 */
public final class Sprite {

	private final Image image;
	private final int frames, width, height;
	private int frame, delayCount;

	public Sprite(String path, int frames, int width, int height) {
		image = GameUtil.loadImage(path);
		this.frames = frames;
		this.width = width;
		this.height = height;
	}

	public void draw(Graphics g, int x, int y) {
		draw(g, x, y, 1);
	}

	/**
	 * Shows the next frame every delay calls.
	 */
	public void draw(Graphics g, int x, int y, int delay) {
		drawFrame(frame, g, x, y);
		// Every call counts, so drawing one Sprite twice a frame advances it twice as fast.
		if (++delayCount >= delay) {
			delayCount = 0;
			frame = (frame + 1) % frames;
		}
	}

	public void drawFrame(int f, Graphics g, int x, int y) {
		g.drawRegion(image, f * width, 0, width, height, 0, x, y, Graphics.HCENTER | Graphics.BOTTOM);
	}
}
