import java.io.IOException;
import java.io.InputStream;

/**
 * The bricks of the running level, grid[row][column]: 0 empty, 1 to 7 bricks worth a point (5
 * drops a bonus, 6 takes two hits), 8 never breaks, above 8 a brick in the middle of breaking.
 */
final class Board {
	public static byte[][] grid;

	public static final void init() {
		grid = new byte[7][10];
	}

	/**
	 * Fills the grid with board number, 1 to 50, from levels.txt: 7 lines of 10 digits a board.
	 */
	public static final void load(int number) {
		try {
			InputStream in = Board.class.getResourceAsStream("/levels.txt");
			// Only digits count, so the line breaks between rows and boards are skipped.
			int first = (number - 1) * 70;
			int read = 0;
			int c;
			while (read < first + 70 && (c = in.read()) >= 0) {
				if (c >= '0' && c <= '9') {
					if (read >= first) {
						grid[(read - first) / 10][(read - first) % 10] = (byte) (c - '0');
					}
					read++;
				}
			}
			in.close();
		} catch (IOException e) {
		}
	}
}
