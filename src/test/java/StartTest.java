/*
 * Starts the game, waits until the game screen is shown, and presses the right soft key then up to
 * reach the main menu. It checks that sound stays off and that the menu lists the five expected
 * items in order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashKeysBringTheMainMenu() throws Exception {
		Phone.start();
		Phone.waitFor(() -> JuggleNoidMIDlet.display.getCurrent() == Phone.game);
		Phone.game.keyPressed(Phone.RIGHT_SOFT);
		// Waits until the private splashStep field reaches 1 before the next key is pressed.
		Phone.waitFor(() -> ((Integer) Phone.read(GameScreen.class, "splashStep")) == 1);
		assertEquals(0, Feedback.soundOn);
		Phone.game.keyPressed(Phone.key(javax.microedition.lcdui.Canvas.UP));
		Phone.waitForMenu();
		assertArrayEquals(new String[] { "New game", "Settings", "Instructions", "High Scores", "About" },
				(String[]) Phone.read(MenuCanvas.class, "items"));
	}
}
