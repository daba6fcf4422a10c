/*
 * Shows a titled, scrollable text page over the game background. setMessage wraps the text into
 * lines, sets lineCount through the static wrapText, and works out how many lines fit. paint skips
 * the lines above scrollOffset, draws the lines that fit, and adds a scrollbar when there are more
 * lines than fit. Up and down keys scroll, and the right soft key passes control to the owner's
 * continueGame. The paging fields are static, so they are shared by every instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class MessageCanvas extends Canvas {

	public JuggleNoidMIDlet owner;
	public String text;
	public static int visibleLines, lineCount, scrollOffset;
	private static int lineSpacing = 5;
	private static String footerText;
	private static int screenWidth, screenHeight;
	private static int lastKey = 0;

	MessageCanvas(JuggleNoidMIDlet owner) {
		this.owner = owner;
		setFullScreenMode(true);

		screenWidth = owner.screenWidth;
		screenHeight = owner.screenHeight;
		footerText = Strings.getText(Strings.BACK);
	}

	public final void setMessage(String title, String body) {
		// On a 128-pixel screen: (128 - 17) / 6 = 18 characters per line.
		int charsPerLine = (screenWidth - 12 - 5)
				/ BitmapFont.CHAR_WIDTH;

		// The leading newline leaves a blank first line, and the double newline puts a blank line
		// between the title and the body.
		text = wrapText("\n" + title + "\n\n" + body, charsPerLine);
		scrollOffset = 0;

		// With a height of 160 and spacing 5: (160 - 12) / (5 + 5) = 14 visible lines.
		visibleLines = (screenHeight - 12)
				/ (BitmapFont.CHAR_HEIGHT + lineSpacing);
	}

	public final void show() {
		JuggleNoidMIDlet.display.setCurrent(this);
	}

	public final void setLineSpacing(int value) {
		lineSpacing = value;
	}

	private void drawBackground(Graphics g) {
		g.setColor(0xD1BE92);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(GameScreen.background,
				(screenWidth - GameScreen.background.getWidth()) / 2,
				(screenHeight - GameScreen.background.getHeight()) / 2, 0);
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);

		drawBackground(g);

		int start = 0;

		// skip the lines scrolled out above
		for (int i = 0; i < scrollOffset; i++) {
			int nextLine = text.indexOf('\n', start) + 1;
			start = nextLine;
		}

		int nextLine = 0;

		for (int i = scrollOffset; i < scrollOffset + visibleLines
				&& i < lineCount; i++) {
			int endIndex = text.indexOf('\n', start);
			String line;

			if (endIndex >= 0) {
				line = text.substring(start, endIndex);
			} else {
				line = text.substring(start);
			}

			start = endIndex + 1;

			// Lines move 5 pixels left, making room for the scrollbar, unless the text fits with
			// room to spare. Each row is 5 + lineSpacing pixels below the one before it, starting
			// at y = 6.
			BitmapFont.drawStringCentered(g, (screenWidth / 2)
					- (lineCount < visibleLines ? 0
							: 5), 6
					+ (BitmapFont.CHAR_HEIGHT + lineSpacing) * (i - scrollOffset),
					line);
		}

		if (visibleLines < lineCount) {
			drawScrollbar(g);
		}

		BitmapFont.drawStringRight(g, screenWidth - 6,
				screenHeight - BitmapFont.CHAR_HEIGHT - 4, footerText);
	}

	public final void drawScrollbar(Graphics g) {
		// For 14 visible lines and spacing 5, the track is 14 * 5 + 13 * 5 = 135 pixels. With 28
		// lines the thumb is 14 * 135 / 28 = 67 pixels high. At an offset of 2 it sits at 2 * 135
		// / 28 + 1 = 10.
		int height = visibleLines * BitmapFont.CHAR_HEIGHT
				+ (visibleLines - 1) * lineSpacing;
		int barHeight = visibleLines * height / lineCount;
		int barY = scrollOffset * height / lineCount + 1;

		g.setColor(0x918E62);
		int x = screenWidth - BitmapFont.CHAR_WIDTH
				- BitmapFont.CHAR_WIDTH / 2;
		g.drawRect(x, 6, 5, height);

		g.setColor(0xFFFFFF);
		g.fillRect(x + 1, 6 + barY, 4, barHeight);
	}

	public final void keyRepeated(int keyCode) {
		// Auto-repeat scrolls only for the key most recently pressed.
		if (keyCode == lastKey) {
			keyPressed(keyCode);
		}
	}

	public final void keyPressed(int keyCode) {
		lastKey = keyCode;
		// right soft key
		if (keyCode == -7) {
			owner.continueGame();
			return;
		}
		int action = this.getGameAction(keyCode);

		switch (action) {
		case Canvas.UP:
			if (scrollOffset > 0) {
				scrollOffset--;
			}
			break;

		case Canvas.DOWN:
			// The offset stops at lineCount - visibleLines, so the last page stays full.
			if (scrollOffset + 1 + visibleLines <= lineCount) {
				scrollOffset++;
			}
			break;
		}

		repaint();
		serviceRepaints();
	}

	/**
	 * Wraps words greedily and keeps the newlines already in the text. Words are assumed to be
	 * split by single spaces. A word goes to a new line when the current length plus the word's
	 * length reaches width. With width 10, "hello world" becomes "hello", then a newline, then
	 * "world", because 5 + 5 = 10. lineCount starts again at 1 and is counted up for each newline
	 * written, which is the count that paint and the scrolling use.
	 */
	public static final String wrapText(String inputText, int width) {
		int delimIndex, spaceIndex, lineLength = 0;
		int startIndex = 0;
		String outputText = new String();
		lineCount = 1;

		while (true) {
			boolean isNewLine = false;

			spaceIndex = inputText.indexOf(' ', startIndex);
			delimIndex = inputText.indexOf('\n', startIndex);

			// A newline is handled first when it comes before the next space, or when no space is
			// left.
			if ((delimIndex >= 0) && (delimIndex < spaceIndex || spaceIndex < 0)) {
				isNewLine = true;
				String word = inputText.substring(startIndex, delimIndex);

				if (lineLength + word.length() >= width) {
					outputText += '\n';
					lineCount++;
				}

				if (lineLength > 0) {
					word = ' ' + word;
				}

				outputText = outputText + word + '\n';
				// Moves past the newline. The next line then starts empty.
				startIndex += delimIndex - startIndex + 1;
				lineLength = 0;
				lineCount++;
			}

			if (!isNewLine) {
				String word = spaceIndex >= 0 ? inputText.substring(startIndex,
						spaceIndex) : inputText.substring(startIndex);
				// When no space is left this sets startIndex to 0, but the loop ends below before
				// it is used again.
				startIndex = spaceIndex + 1;

				if (lineLength + word.length() >= width) {
					outputText = outputText + '\n' + word;
					lineLength = 0;
					lineCount++;
				} else {
					if (lineLength > 0) {
						word = ' ' + word;
					}
					outputText += word;

				}

				lineLength += word.length();

				if (spaceIndex == -1) {
					break;
				}
			}
		}

		return outputText;
	}
}
