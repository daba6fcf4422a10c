import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Small helper class used to keep storage specific operations in one place.
 * Unique identifer is used to make sure the saved data is associated with specific game instance.
 */
public final class SaveStore {

	/**
	 * Must be set through setup before loading or saving, since loadData and writeData read and
	 * write fields through it.
	 */
	public static JuggleNoidMIDlet midlet;
	/** unique identifer used for opening and closing the current record/file. */
	private static String recordName;
	private static RecordStore store;
	/**
	 * Set only by openForWriting; hasSavedData opens the store without touching this flag.
	 */
	private static boolean storeOpen;

	/**
	 * Sets the unique identifer needed for storing data. Use different record ids if more records are needed.
	 */
	public static final void setup(JuggleNoidMIDlet mid, String instRecordName)
	{
		midlet = mid;
		recordName = instRecordName;
	}
	
	/**
	 * Checks if the current store has no records.
	 * @throws Exception
	 */
	public static final boolean isEmpty() throws Exception
	{
		// Requires the store to be open already.
		if (store.getNumRecords() > 0) return false;
		return true;
	}

	/**
	 * Checks if there is none or some stored data.
	 * @return true if there is some saved data. False if the store is empty.
	 * @throws Exception
	 */
	public static final boolean hasSavedData() throws Exception
	{
		try
		{
			try
			{
				// Opens without creating, so a missing store ends in the not-found catch and
				// counts as no saved data.
				store = RecordStore.openRecordStore(recordName, false);
				if (isEmpty())
				{
					// An empty store counts as no saved data and is removed. It is closed first, as
					// an open store cannot be deleted, and then forgotten, so no later delete looks
					// for it.
					store.closeRecordStore();
					deleteStore();
					store = null;
					return false;
				}
				else
					return true;
			}
			catch (RecordStoreNotFoundException e)
			{
			}
			catch (Exception e)
			{
				throw new Exception(recordName + ": RMS got exception during open: " + e);
			}
			return false;
		}
		finally
		{
			try
			{
				// Close errors are ignored so they never replace the result. This includes the
				// not-found case, where the store was never reopened.
				store.closeRecordStore();
			}
			catch (Exception ignore)
			{
			}
		}
	}

	/**
	 * Opens the current record for writing. If the record was already opened, it is closed and opened again.
	 * @param instDeleteFirst deletes the current store if any.
	 * @throws Exception
	 */
	public static final void openForWriting(boolean instDeleteFirst) throws Exception
	{
		try
		{
			// Each open must be matched by a close, so any earlier open is released before
			// reopening.
			if (storeOpen) closeStore();
			if (instDeleteFirst) deleteStore();
			store = RecordStore.openRecordStore(recordName, true);
			storeOpen = true;
		}
		catch (Exception e)
		{
			throw new Exception(recordName + ": RMS got exception during open: " + e);
		}
	}

	/**
	 * Closes the current store.
	 * @throws Exception
	 */
	public static final void closeStore() throws Exception
	{
		if (store != null)
		{
			try
			{
				store.closeRecordStore();
				storeOpen = false;
			}
			catch (Exception e)
			{
				throw new Exception(recordName + ": RMS got exception during close: " + e);
			}
		}
	}

	/**
	 * Deletes the current store.
	 * @throws Exception
	 */
	public static final void deleteStore() throws Exception
	{
		// Deletes by name, but only once a store has been opened at least once.
		if (store != null)
		{
			try
			{
				RecordStore.deleteRecordStore(recordName);
			}
			catch (Exception e)
			{
				throw new Exception(recordName + ". RMS got exception during delete: " + e);
			}
		}
	}
	
	/**
	 * Sets default values for sound and vibra.
	 */
	public static final void resetSettings()
	{
		Feedback.soundOn = 1;
		Feedback.vibraOn = 0;
	}
	
	/**
	 * Loads the Settings if any existing records, otherwise sets default settings.
	 * @throws Exception
	 */
	public static final void loadSettings() throws Exception
	{
		try
		{
			// hasSavedData closes the store on every path, and loadData reopens it itself.
			if (hasSavedData()) loadData();
			else resetSettings();
			if (store != null) closeStore();
		}
		catch (Exception e)
		{
			// Any load failure falls back to default sound and vibra settings. The player name and
			// high scores keep whatever they held.
			resetSettings();
		}
	}

	/**
	 * Writes the current data to the current record.
	 * @throws Exception
	 */
	public static final void saveSettings() throws Exception
	{
		try
		{
			writeData();
			// writeData leaves the store open, so it is closed here.
			if (store != null) closeStore();
		}
		catch (Exception e)
		{
			// A failed write still closes the store it opened.
			if (storeOpen) closeStore();
			throw new Exception(recordName + "Exception updating Settings: " + e);
		}
	}

	/**
	 * Loads the settings, high scores and, if saved, the running game from the current record.
	 * @throws Exception
	 */
	protected static final void loadData() throws Exception
	{
		try
		{
			// Reads record 1, the only record writeData ever adds to the store.
			openForWriting(false);
			byte[] b = store.getRecord(1);

			DataInputStream is = new DataInputStream(new ByteArrayInputStream(b, 0, b.length));
			
			// The first int must equal midlet.saveVersion, as written by writeData. On a mismatch
			// nothing else is read and current values stay.
			if (is.readInt() == midlet.saveVersion)
			{
				Feedback.soundOn = is.readInt();
				Feedback.vibraOn = is.readInt();
				

				// Strings are an int length followed by that many 2-byte chars. "AB" takes 4 + 4 =
				// 8 bytes; an empty name is just the 0.
				int nameLength = is.readInt();
				midlet.playerName = "";
				for (int i = 0; i < nameLength; i++)
					midlet.playerName = midlet.playerName + is.readChar();
				
				for (int j = 0; j < 10; j++)
				{
					int nameLength2 = is.readInt();
					HighScores.names[j] = "";
					for (int k = 0; k < nameLength2; k++)
						HighScores.names[j] = HighScores.names[j] + is.readChar();
					HighScores.scores[j] = is.readInt();
				}
				midlet.unlockedLevels = is.readInt();
				midlet.levelState = is.readInt();
				//if continuing from previous game session
				if (midlet.levelState == JuggleNoidMIDlet.STATE_LEVEL_STARTED)
				{
					GameScreen.lives = is.readInt();
					GameScreen.score = is.readInt();
					GameScreen.scorePanelX = is.readInt();
					GameScreen.level = is.readInt();
					// Column-major order, 10 x 7 = 70 bytes, matching the loop order in writeData.
					for (int col = 0; col < 10; col++)
					{
						for (int row = 0; row < 7; row++)
							Board.grid[row][col] = is.readByte();
					}
					GameScreen.throwState = is.readInt();
	
					GameScreen.throwTimer = is.readInt();
					GameScreen.handOffset = is.readInt();
					GameScreen.paddleX = is.readInt();
					// prevPaddleX is not saved, so it starts equal to paddleX.
					GameScreen.prevPaddleX = GameScreen.paddleX;
					GameScreen.cartFrame = is.readInt();
					GameScreen.replaceState = is.readInt();
					GameScreen.swapProgress = is.readInt();
					
					for (int k = 0; k < 5; k++)
					{
						// Position, speedX, speedY and kind follow only when state is above zero.
						// The saved position restores both start and current.
						GameScreen.balls[k].state = is.readInt();
						if (GameScreen.balls[k].state > 0)
						{
							GameScreen.balls[k].startX = is.readInt();
							GameScreen.balls[k].currentX = GameScreen.balls[k].startX;
							GameScreen.balls[k].startY = is.readInt();
							GameScreen.balls[k].currentY = GameScreen.balls[k].startY;
							GameScreen.balls[k].speedX = is.readInt();
							GameScreen.balls[k].speedY = is.readInt();
							GameScreen.balls[k].kind = is.readInt();
						}
					}
					for (int k = 0; k < 8; k++)
					{
						GameScreen.projectiles[k].state = is.readInt();
						if (GameScreen.projectiles[k].state > 0)
						{
							GameScreen.projectiles[k].startX = is.readInt();
							GameScreen.projectiles[k].currentX = GameScreen.projectiles[k].startX;
							GameScreen.projectiles[k].startY = is.readInt();
							GameScreen.projectiles[k].currentY = GameScreen.projectiles[k].startY;
							// Projectiles store kind before speedY, which is the reverse of balls.
							GameScreen.projectiles[k].kind = is.readInt();
							GameScreen.projectiles[k].speedY = is.readInt();
						}
					}
					GameScreen.hands[0] = is.readInt();
					GameScreen.hands[1] = is.readInt();
					
					// Set only when a running game was restored.
					JuggleNoidMIDlet.levelStarted = true;
				}
			}
		}
		catch (Exception e)
		{
			throw new Exception(recordName + ": loadData(): " + e);
		}
	}

	/**
	 * Writes the current data.
	 * @throws Exception
	 */
	protected static final void writeData() throws Exception
	{
		try
		{
			// Deleting first means addRecord below goes into a fresh store, which gives record ID
			// 1, the one loadData reads.
			openForWriting(true);
			ByteArrayOutputStream bos;
			DataOutputStream os;
			bos = new ByteArrayOutputStream();
			os = new DataOutputStream(bos);
			
			// Field order here is the file format. Every change must be mirrored in loadData in
			// the same order.
			os.writeInt(midlet.saveVersion);
			os.writeInt(Feedback.soundOn);
			os.writeInt(Feedback.vibraOn);
			
			os.writeInt(midlet.playerName.length());
			os.writeChars(midlet.playerName);
			for (int i = 0; i < 10; i++)
			{
				// Every HighScores.names entry must be non-null here.
				os.writeInt(HighScores.names[i].length());
				os.writeChars(HighScores.names[i]);
				os.writeInt(HighScores.scores[i]);
			}
			os.writeInt(midlet.unlockedLevels);
			os.writeInt(midlet.levelState);
			
			//if saving in game screen
			if (midlet.levelState == JuggleNoidMIDlet.STATE_LEVEL_STARTED)
			{
				os.writeInt(GameScreen.lives);
				os.writeInt(GameScreen.score);
				os.writeInt(GameScreen.scorePanelX);
				os.writeInt(GameScreen.level);
				for (int col = 0; col < 10; col++)
				{
					for (int row = 0; row < 7; row++)
						os.writeByte(Board.grid[row][col]);
				}
				os.writeInt(GameScreen.throwState);

				os.writeInt(GameScreen.throwTimer);
				os.writeInt(GameScreen.handOffset);
				os.writeInt(GameScreen.paddleX);
				os.writeInt(GameScreen.cartFrame);
				os.writeInt(GameScreen.replaceState);
				os.writeInt(GameScreen.swapProgress);

				for (int i = 0; i < 5; i++)
				{
					os.writeInt(GameScreen.balls[i].state);
					if (GameScreen.balls[i].state > 0)
					{
						os.writeInt(GameScreen.balls[i].currentX);
						os.writeInt(GameScreen.balls[i].currentY);
						os.writeInt(GameScreen.balls[i].speedX);
						os.writeInt(GameScreen.balls[i].speedY);
						os.writeInt(GameScreen.balls[i].kind);
					}
				}
				for (int i = 0; i < 8; i++)
				{
					os.writeInt(GameScreen.projectiles[i].state);
					if (GameScreen.projectiles[i].state > 0)
					{
						os.writeInt(GameScreen.projectiles[i].currentX);
						os.writeInt(GameScreen.projectiles[i].currentY);
						os.writeInt(GameScreen.projectiles[i].kind);
						os.writeInt(GameScreen.projectiles[i].speedY);
					}
				}
				os.writeInt(GameScreen.hands[0]);
				os.writeInt(GameScreen.hands[1]);
			}
			// Closing before toByteArray ensures the array holds every byte written.
			os.flush();
			os.close();
			byte[] b = bos.toByteArray();
			store.addRecord(b, 0, b.length);
		}
		catch (Exception e)
		{
			throw new Exception(recordName + ": updateData(): " + e);
		}
	}

}
