/*
 * Draws text from a sheet of 5x5 glyphs, where each character code is used directly as the frame
 * number and each character advances the pen 6 pixels. loadFont must run before any drawing. The
 * centered and right-aligned variants only move the starting x by the string's pixel width.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
	public static final int CHAR_WIDTH = 6;
	public static final int CHAR_HEIGHT = 5;

	private static TileSheet font;

	public static final void loadFont() {
		try {
			Image fontImage = Image.createImage("/font00.png");
			font = new TileSheet(fontImage, 5, 5);
		} catch (Exception e) {
		}
	}

	public static final void drawString(Graphics g, int x, int y, String text) {
		int i, width = 0;

		if (text.length() > 0) {
			char c;

			for (i = 0; i < text.length(); i++) {
				// the frame index is the character code
				if ((c = text.charAt(i)) > ' ') {
					font.selectFrame(c);
					font.setPosition(x + width, y);
					font.draw(g);
				}
				width += CHAR_WIDTH;
			}
		}
	}

	public static final void drawStringCentered(Graphics g, int x, int y,
			String text) {
		// For "ABC", 3 * 6 / 2 = 9, so drawing starts 9 pixels left of x.
		drawString(g, x - text.length() * CHAR_WIDTH / 2, y, text);
	}

	public static final void drawStringRight(Graphics g, int x, int y,
			String text) {
		drawString(g, x - text.length() * CHAR_WIDTH, y, text);
	}
}
