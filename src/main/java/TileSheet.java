/*
 * Cuts an image into a grid of equal frames, numbered row by row from the top left. It draws a
 * frame by clipping to a frame-sized rectangle and shifting the whole image so that frame lands
 * inside it. Callers either call selectFrame and setPosition and then draw, or call drawFrame
 * once. Both restore the caller's clip afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileSheet {

	private Image image;

	private int frameX, frameY, imageWidth, imageHeight, frameWidth,
			frameHeight, columns, rows, drawX, drawY;

	public TileSheet(Image image, int frameWidth, int frameHeight) {
		setup(image, frameWidth, frameHeight);
		this.image = image;
	}

	private void setup(Image image, int frameWidth, int frameHeight) {
		drawY = drawX = 0;

		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;

		this.imageWidth = image.getWidth();
		this.imageHeight = image.getHeight();

		// Leftover pixels at the right and bottom edges that do not fill a whole frame are not
		// part of any frame.
		this.columns = imageWidth / frameWidth;
		this.rows = imageHeight / frameHeight;
	}

	public final void setPosition(int x, int y) {
		drawX = x;
		drawY = y;
	}

	public final void selectFrame(int iFrame) {
		// For an 80-pixel-wide image with 5-pixel frames there are 16 columns. Frame 65 is at row
		// 4 and column 1, so the source offset is (5, 20).
		frameY = (iFrame / columns) * frameHeight;
		frameX = (iFrame % columns) * frameWidth;
	}

	public final int getFrameWidth() {
		return frameWidth;
	}

	public final int getFrameHeight() {
		return frameHeight;
	}

	public final void draw(Graphics g) {
		int clipX = g.getClipX(), clipY = g.getClipY();
		int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();

		// The clip hides every part of the image except the chosen frame. The saved clip is put
		// back afterwards so later drawing is not limited to this cell.
		g.setClip(drawX, drawY, frameWidth, frameHeight);
		g.drawImage(image, drawX - frameX, drawY - frameY, 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void drawFrame(Graphics g, int x, int y, int iFrame) {
		int frameY = (iFrame / columns) * frameHeight;
		int frameX = (iFrame % columns) * frameWidth;
		int clipX = g.getClipX(), clipY = g.getClipY();
		int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();

		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(image, x - frameX, y - frameY, 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
