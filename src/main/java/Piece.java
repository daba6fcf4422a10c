/**
 * helper class for drops and balls
 *
 */
class Piece
{
	
	/**
	 * SaveStore saves a piece's other fields only while count is above zero.
	 */
	public int startX;
	public int startY;
	public int moveDelay;
	public int moveStep;
	public int currentX;
	public int currentY;
	public int speed;
	public int spread;
	public int count;
	protected GameScreen owner;
}
