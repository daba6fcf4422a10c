/**
 * helper class for drops and balls
 *
 */
class Piece
{
	
	/**
	 * SaveStore saves a piece's other fields only while state is above zero.
	 */
	public int startX;
	public int startY;
	public int drawnLeft;
	public int drawnTop;
	public int currentX;
	public int currentY;
	public int speedX;
	public int speedY;
	public int state;
	protected GameScreen owner;
}
