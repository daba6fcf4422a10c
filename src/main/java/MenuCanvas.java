import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * the canvas for in-game menus
 *
 */
final class MenuCanvas extends Canvas implements Runnable
{
	// slide-in offsets of the intro transition, in percent of half the screen width
	private static final int easeSteps[] = new int[]
	{ 100, 95, 80, 50, 25, 15, 10, 5, 2 };

	//title displayed at bottom left
	public static String title;
	//text displayed at bottom right
	public static String footer;
	// text displayed at top
	public static String subtitle;

	//reference to the main class
	private static JuggleNoidMIDlet midlet;
	private static MenuCanvas instance;
	//menu animation thread
	private static Thread thread;

	/**
	 * Starts true, so run waits on this canvas's monitor until show clears it and notifies.
	 */
	private static boolean paused;

	//1 = transition into the menu, 2 = menu, 3 = good-bye screen
	public static int screenMode;

	/** Index (0-based) of the current selected item. */
	private static int selected;

	// scroll animation countdown, -1 when idle
	private static int scrollTimer;
	// direction of scrolling (+1 or -1)
	private static int scrollDir;
	//transition title to menu progress
	private static int animStep;

	// the list of the menu items localized text descriptors
	private static String items[];

	// icon frame for each menu item
	private static int iconIndices[];

	// the iconSheet shared by items
	private static TileSheet iconSheet;
	// logo image
	private static Image logo;

	private static int screenWidth, screenHeight, centerX, centerY;
	private static boolean keyUp;
	private static int pendingAction;

	private static int ringOffsets[],ringPos,menuTop;
	
	// sign and swap factors for the 8 octants of the ring
	static final int[][] directions =
	{
		{1,1,1},
		{-1,1,1},
		{-1,1,-1},
		{1,1,-1},

		{1,-1,-1},
		{-1,-1,-1},
		{-1,-1,1},
		{1,-1,1}
	};

	MenuCanvas(JuggleNoidMIDlet m)
	{
		midlet = m;
		setFullScreenMode(true);
		paused = true;
		title = null;
		footer = null;
		loadImages();

		screenWidth = midlet.screenWidth;
		screenHeight = midlet.screenHeight;
		centerX = midlet.screenWidth >> 1;
		centerY = midlet.screenHeight >> 1;
		
		// Used both as ring radius and as the ring centre's distance below the selected slot. A
		// 128-pixel-wide screen gives 96.
		menuTop = screenWidth*75/100;
		computeRing(menuTop);
		
		scrollTimer = 0;

		instance = this;
		// The thread loops for the canvas's whole life and only waits while paused.
		thread = new Thread(this);
		thread.start();
	}

	private static void loadImages()
	{
		try
		{
			// icons:
			iconSheet = new TileSheet(Image.createImage("/icons.png"), 16, 16);
			// logo:
			logo = Image.createImage("/menu_hd.png");
		}
		catch (IOException e)
		{
		}
	}

	public final void show()
	{
		JuggleNoidMIDlet.display.setCurrent(this);
		// Same monitor that run waits on.
		synchronized (this)
		{
			paused = false;
			notify();
		}
	}

	public final void pause()
	{
		synchronized (this)
		{
			paused = true;
		}
		serviceRepaints();
	}
	
	public static final void setItems(boolean doTransition, String menuItems[], int menuIcons[])
	{
		items = menuItems;
		iconIndices = menuIcons;
		selected = 0;
		pendingAction = 0;

		if (doTransition)
		{
			screenMode = 1;
			animStep = 0;
			scrollDir = 0;
		} else
		{
			screenMode = 2;
			scrollTimer = 0;
		}

		// Any action left over from the previous menu is dropped rather than repeated.
		keyUp = true;
	}

	public static final void setSelectedIndex(int i)
	{
		selected = i;
	}

	/**
	 * Animates and repaints the menu every 60 ms while it is not paused.
	 */
	public final void run()
	{
		while (true)
		{
			try
			{
				if (!paused)
				{
					long l = System.currentTimeMillis(); // used for frame pacing

					if (screenMode == 2)
					{
						// Counts down to -1, which means idle. 5 gives six frames of scrolling.
						if (scrollTimer >= 0) scrollTimer--;
					} else if (screenMode == 1)
					{
						animStep++;
						if (animStep >= easeSteps.length) screenMode = 2;
					}

					if (screenMode == 2 && pendingAction != 0)
					{
						// Input is applied only when idle. While a key stays down the action
						// repeats, one item per finished scroll, and is dropped once released.
						if (scrollTimer == -1) applyInput();
						if (keyUp) pendingAction = 0;
					}

					if (!paused)
					{
						repaint();
						serviceRepaints(); // force the painting immediately
					}
					// keep each frame at least 60 ms long
					l = 60 - (System.currentTimeMillis() - l); 
					if (l > 0) try
					{
						Thread.sleep(l);
					}
					catch (InterruptedException ours) {}
				}
				// wait releases the monitor. Any exception, including an interrupt, is swallowed
				// and the loop goes on.
				if (paused) synchronized (this)
				{
					// Checked again under the monitor, so a show between the check above and this
					// wait is not lost.
					if (paused) this.wait();
				}

			}
			catch (Exception e){}
		}
	}
	
	private static void drawBackground(Graphics g)
	{	
		g.setColor(0xd1be92);
		g.fillRect(0,0,screenWidth,screenHeight);
		int left = (screenWidth-GameScreen.background.getWidth())/2;
		int top = (screenHeight-GameScreen.background.getHeight())/2;
		g.drawImage(GameScreen.background,left,top,0);
	}
	
	/**
	 * Draw all menu options top, bottom, middle selected.
	 */
	private static void drawMenuItems(Graphics g, int itemsTop)
	{
		// compute selected item position:
		int x = centerX - (iconSheet.getFrameWidth() >> 1);
		int y = 12+centerY - iconSheet.getFrameHeight();
		if (y<itemsTop) y = itemsTop;

		// draw icons:
		for (int i = 0; i < items.length; i++)
		{
			// A relative index puts the selected item at offset 0. Null means the item is off the
			// shown half of the ring.
			int offset[] = positionOf(i - selected);
			if (offset != null)
			{
				int itemX = x + offset[0];
				int itemY = y + offset[1];
				if (itemX > -iconSheet.getFrameWidth() && itemX < screenWidth
						+ iconSheet.getFrameWidth() && itemY > -iconSheet.getFrameHeight()
						&& itemY < screenHeight + iconSheet.getFrameHeight())
				{
					itemY += 5 + 3;
					iconSheet.drawFrame(g, itemX, itemY, iconIndices[i]);
				}
			}
		}

		// draw label:
		if (screenMode == 2 && scrollTimer == -1) BitmapFont.drawStringCentered(g,centerX, y, items[selected]);
	}

	//init the circle coords - it assume screen width will not change (handles only portrate mode)
	private static void computeRing(int ringRadius)
	{
		// midpoint circle algorithm, storing y for each x of one octant:
		int decision = 0;
		int x = 0;
		int i = 0;
		int y = ringRadius;
		// One octant needs fewer than ringRadius entries, so this buffer is large enough.
		int d1[] = new int[ringRadius];
		while (i<=y)
		{
			if (decision<0) decision = decision + 4*i+6;
			// otherwise, choose SE
			else 
			{
				decision = decision + 4*(i-y)+10;
				y--;
			}
			i++;			
			d1[x++] = y;
		}
		// The last sample is dropped. ringOffsets then covers one octant, so 8 * length is the
		// full circle.
		ringOffsets = new int[x-1];
		for (i=0; i<x-1; i++) ringOffsets[i] = d1[i];
	}

	// computes the position of a menu item with relative index in the carroussel
	private static int[] positionOf(int i)
	{
		int pos[] = new int[2];
		// items are 32 steps apart on the ring
		i=i*32;
		// Items more than half a circle away are not drawn.
		if (Math.abs(i) >= 4*ringOffsets.length) return null;

		ringPos = (-i) % (8*ringOffsets.length);

		if (screenMode == 2)
		{
			// The shift shrinks by 6 per remaining tick. With scrollTimer 5 it starts 30 of the 32
			// steps back.
			if (scrollTimer > -1) ringPos += (-scrollTimer) * 6*scrollDir	;
		} else if (screenMode == 1)
		{
			ringPos -= screenWidth/2 * easeSteps[animStep] / 100;
		}
		//correct 0 offset index
		ringPos-=4*ringOffsets.length;

		//loop over full 360 because it can shift
		if (Math.abs(ringPos) >= 8*ringOffsets.length) ringPos = ringPos % (8*ringOffsets.length);
		if (ringPos < 0) ringPos = 8*ringOffsets.length + ringPos;
		
		// Octant 0..7. Odd octants walk the table backwards so the curve stays continuous.
		int currentExt = ringPos / ringOffsets.length;
		ringPos = ringPos % ringOffsets.length;

		int dir1 = directions[currentExt % 8][0];
		int dir2 = directions[currentExt % 8][1];
		int dir3 = directions[currentExt % 8][2];

		int aa,bb;
		if (currentExt % 2 == 0)
		{
			aa =ringPos;
			bb = ringOffsets[ringPos];
		} else
		{
			aa = ringOffsets.length - ringPos - 1;
			bb = ringOffsets[ringOffsets.length - ringPos - 1];
		}

		//swap
		if (dir1<0)
		{
			int t = aa;
			aa = bb;
			bb = t;
		}
		pos[0] = aa*dir2;
		pos[1] =  bb*dir3+menuTop;
		return pos;
	}

	public final void paint(Graphics g)
	{
		if (GameScreen.background==null) return;
		if (screenMode == 3)
		{
			g.setColor(0xd1be92);
			g.fillRect(0,0,screenWidth,screenHeight);
			BitmapFont.drawStringCentered(g,centerX,centerY, Strings.getText(Strings.GOOD_BYE));
		} else
		{
			drawBackground(g);
			int logoTop = 4;
			// Logo top is 4, 8 or 12 pixels depending on screen height.
			if (screenHeight > 128) logoTop += 4;
			if (screenHeight > 160) logoTop += 4;
	
			if (screenMode == 2)
			{
				// Subtraction binds tighter than >>, so this centres the logo.
				g.drawImage(logo, screenWidth - logo.getWidth() >> 1, logoTop,0);
				if (subtitle != null) BitmapFont.drawStringCentered(g,centerX,logoTop+logo.getHeight()+3,subtitle);
			}
			
			drawMenuItems(g, logoTop + logo.getHeight()+2);
	
			BitmapFont.drawString(g,4,screenHeight-BitmapFont.CHAR_HEIGHT-4,title);
			BitmapFont.drawStringRight(g,screenWidth-4,screenHeight-BitmapFont.CHAR_HEIGHT-4,footer);
		}
	}

	public final void keyPressed(int keyCode)
	{
		keyUp = false;
		
		if (screenMode == 2 && scrollTimer < 0)
		{
			// Soft keys act at once, without the action queue, and only while the menu is idle.
			if (keyCode == -6)
				midlet.onMenuSelect(selected);
			else
			{
				if (keyCode == -7)
					midlet.onBack();
				else
					pendingAction = this.getGameAction(keyCode);
			}
		}
	}

	public final void keyReleased(int keyCode)
	{
		keyUp = true;
	}

	public static final void applyInput()
	{
		switch (pendingAction)
		{
		case Canvas.UP:
		case Canvas.LEFT:
			// No wrap. At the first item it stays at 0 without scrolling, and the last item is
			// likewise held.
			if (--selected==-1)
				selected = 0;
			else
			{
				scrollTimer = 5;
				scrollDir = -1;
			}
			break;

		case Canvas.DOWN:
		case Canvas.RIGHT:
			if (selected < items.length - 1)
			{
				selected++;
				scrollTimer = 5;
				scrollDir = 1;
			}
			break;

		case Canvas.FIRE:
			// Marks the key as released so run clears the action and selection does not repeat.
			keyUp = true;
			midlet.onMenuSelect(selected);
			break;

		default:
			// Any other action stops scrolling.
			scrollTimer = -1;
		}
	}
}
