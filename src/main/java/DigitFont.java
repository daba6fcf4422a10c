import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class DigitFont
{
	private static TileSheet font;
	/** how much to draw a digit to the right of current position. */
	public static int advance = -1;
	/** font height, the height of the font image. */
	public static int glyphHeight = -1;

	/** Loads the digit font image. */
	public static final void loadFont()
	{
		try
		{
			Image sheet = Image.createImage("/font01.png");
			//glyph height is the image height
			glyphHeight = sheet.getHeight();
			// A 7-pixel-high sheet uses 4-pixel-wide glyphs; any other height uses 3.
			if (glyphHeight==7) 
				advance = 4;
			else
				advance = 3;
			font = new TileSheet(sheet, advance, glyphHeight);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Gets the index of the last digit of the number (digit count minus one).
	 */
	public static final int lastDigitIndex(int number)
	{
		int dCount = 0;
		while (number>0)
		{
			number = number/10;
			dCount++;
		}
		// 305 gives 2. Zero and negative numbers give -1.
		return dCount-1;
	}
	
	/**
	 * draws a number starting from the last digit at the specified position and spacing.
	 * @param digitIndex position of the last digit, counted in digit widths to the right of x.
	 */
	public static final void drawNumber(Graphics g, int x, int y, int number, int digitIndex)
	{
		// Zero is drawn as one digit. Negative numbers draw nothing.
		if (number==0)
		{
			font.selectFrame(0);
			// Each digit takes advance + 1 pixels. With advance 4 and digitIndex 2, the digit
			// lands at x + 10.
			font.setPosition(x + digitIndex * (advance + 1), y);
			font.draw(g);
		} else
		{
			while (number>0)
			{
				int current = number;
				number = number/10;
				
				//getting the digit by removing tens multipals
				current = current-number*10;
				// The frame index is the digit value. 305 draws 5, 0, 3 from right to left.
				font.selectFrame(current);
				font.setPosition(x + digitIndex * (advance + 1), y);
				font.draw(g);
				
				digitIndex--;
			}
		}
	}
}
