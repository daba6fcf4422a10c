/**
 *
 * Holds the high score table.
 */
final class HighScores
{
	public static String[] names=new String[10];
	public static int[] scores=new int[10];
	
	/**
	 * Setup default data
	 */
	public static final void reset()
	{
		for (int i = 0; i < 10; i++)
		{
			names[i] = new String("FREE");
			// Defaults run 100, 90 down to 10, highest first.
			scores[i] = 100-i*10;
		}
	}
	
	/**
	 * Check if this will go into the list and insert it if yes
	 * @param instName
	 * @param instScore
	 */
	public static final void addScore(String instName, int instScore)
	{
		// A score must beat the last entry; a tie with it does not enter.
		if (instScore>scores[9])
		{
			//do the shift
			int i=0;
			for (i=9; i>0; i--)
			{
				// Ties with an existing score go below it.
				if (instScore<=scores[i-1]) break;
				//clone entry to later position
				names[i]=names[i-1];
				scores[i]=scores[i-1];
			}
			
			//insert last because we clone towards first
			names[i]=instName;
			scores[i]=instScore;
		}
	}
}
