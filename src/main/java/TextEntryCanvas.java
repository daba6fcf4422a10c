import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * the canvas for entering the player name
 *
 */
final class TextEntryCanvas extends Canvas 
{

	//reference to the main class
	private JuggleNoidMIDlet midlet;
	//score passed back together with the entered name
	private int score;
	//what is written so far
	private String text;
	//the blinking "_"
	private int blinkTimer;
	//if some letter is waiting to be added to the text - the user have pressed key and have not on other key in time
	private int pendingFlag;
	//the index of currently active key
	private int keyIndex;
	//the index of the letter to pick from the keyLetter
	private int charIndex;
	/**
	 * Left soft key label (OK) and right soft key label (CLEAR).
	 */
	private String titleText;
	private String footerText;
	
	//letters cycled through by each number key
	private String keyLetters[]={" 0",".1","abc2","def3","ghi4","jkl5", "mno6","pqrs7","tuv8","wxyz9"};
	
	/**
	 * 
	 * @param midlet the main class for this canvas
	 */
	TextEntryCanvas(JuggleNoidMIDlet midlet)
	{
		this.midlet = midlet;
		setFullScreenMode(true);
		titleText = Strings.getText(Strings.OK);
		footerText = Strings.getText(Strings.CLEAR);
	}
	
	public final void show()
	{
		JuggleNoidMIDlet.display.setCurrent(this);
	}
	
	public final void begin(String saveStoreName, int score)
	{
		GameScreen.loadRandomBackground();
		this.score = score;
		text = midlet.playerName;
		blinkTimer=10;
		// 10 means no key is active. It is one past the last keyLetters entry, so it is only
		// indexed while pendingFlag is 1.
		keyIndex = 10;
		pendingFlag = 0;
	}
	
	/**
	 * updates the blinking
	 *
	 */
	public final void tick()
	{
		blinkTimer++;
		// The cursor cycles 0..60 and shows the underscore above 5. It stays hidden while text
		// plus the pending letter fills all 10 characters.
		if (blinkTimer>60 || text.length()+pendingFlag>=10) blinkTimer=0;
		// A pending letter commits once about 15 ticks pass without another press. For the tenth
		// character, the reset above holds blinkTimer at 0, so that letter commits only on submit.
		if (blinkTimer>15 && pendingFlag==1)
		{
			text=text+keyLetters[keyIndex].charAt(charIndex);
			pendingFlag=0;
			charIndex=0;
			keyIndex = 10;
		}
		repaint();
		serviceRepaints();//force update at once
	}
	
	public final void paint(Graphics g) 
	{
		g.setClip(0,0,midlet.screenWidth,midlet.screenHeight);
		//background
		g.setColor(0xd1be92);
		g.fillRect(0,0,midlet.screenWidth,midlet.screenHeight);
		g.drawImage(GameScreen.background,(midlet.screenWidth-GameScreen.background.getWidth())/2,(midlet.screenHeight-GameScreen.background.getHeight())/2,0);
		
		//top
		BitmapFont.drawStringCentered(g,midlet.screenWidth/2,10,Strings.getText(Strings.HIGH_SCORE));

		BitmapFont.drawStringCentered(g,midlet.screenWidth/2,20,Strings.getText(Strings.ENTER_NAME));
		
		int inputBoxTop = midlet.screenHeight/2-10;
		//text
		g.setColor(0xffffff);
		g.drawRect(6,inputBoxTop+1,midlet.screenWidth-12,18);
		g.setColor(0);
		g.drawRect(5,inputBoxTop,midlet.screenWidth-10,20);
		BitmapFont.drawString(g,10,inputBoxTop+7,text+(pendingFlag==1?""+keyLetters[keyIndex].charAt(charIndex):"")+(blinkTimer<=5?"":"_"));
		
		//start button only if write at least 1 letter
		if (text.length()>0) BitmapFont.drawString(g,6,midlet.screenHeight-BitmapFont.CHAR_HEIGHT-4,titleText);
		BitmapFont.drawStringRight(g,midlet.screenWidth-6,midlet.screenHeight-BitmapFont.CHAR_HEIGHT-4,footerText);
	}

	protected final void keyPressed(int keyCode) 
	{
		// -7 and -8 both delete.
		if (keyCode != -7 && keyCode != -8)
		{
			//start new game only if write at least 1 letter and not if pressed a number
			if ((keyCode == -6 || this.getGameAction(keyCode)==Canvas.FIRE) && text.length()>0 && (keyCode<KEY_NUM0 || keyCode>KEY_NUM9))
			{
				//make sure the character that is waiting to get into the main text is appended before checking
				if (pendingFlag==1) text=text+keyLetters[keyIndex].charAt(charIndex);
				midlet.submitScore(text, score);
				pendingFlag = 0;
				return;
			}
			// At most 10 characters, counting the pending letter; the pending letter's own key still
			// cycles it.
			if ((text.length()+pendingFlag<10 || keyIndex==keyCode-KEY_NUM0) && keyCode>=KEY_NUM0 && keyCode<=KEY_NUM9)
			{
				if (keyIndex==keyCode-KEY_NUM0)
				{
					charIndex++;
					// Repeated presses cycle and wrap. Key 2 gives a, b, c, 2, then a again.
					if (charIndex>=keyLetters[keyIndex].length()) charIndex=0;
				} else
				{
					//put the pending character in the main text first
					if (keyIndex<10)
					{
						text=text+keyLetters[keyIndex].charAt(charIndex);
						charIndex=0;
					}
				}
				// KEY_NUM0..KEY_NUM9 are consecutive codes, so this yields 0..9.
				keyIndex=keyCode-KEY_NUM0;
				pendingFlag=1;
				blinkTimer=0;
			}
		} else
		{
			//remove previous character
			if (pendingFlag == 1)
			{
				// Delete first drops only the pending letter, leaving committed text as is.
				charIndex = 0;
				keyIndex = 10;
				pendingFlag = 0;
			} else
			{
				if (text.length()>0) text = text.substring(0,text.length()-1);
			}
			//show the cursor
			blinkTimer=10;
		}
		repaint();
		serviceRepaints();//force update at once
	}
}
