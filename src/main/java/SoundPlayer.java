import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * An abstraction of sound and midi devices.
 *
 */
final class SoundPlayer
{
	/**
	 * Any kind other than 0 is treated as ott.
	 */
	private int kind;//0=midi 1=ott
	/** instance of sound device. */
	public Sound tone;
	/** instance of player - must be with some level of abstraction. */
	public Player player;
	private String name;

	SoundPlayer(String name, int kind)
	{
		this.kind = kind;
		this.name = name;
		loadResource();
	}

	/**
	 * loads the device with the specified name if any.
	 */
	private void loadResource()
	{
		if (kind==0)
		{
			loadMidi(name);
		} else
		{
			//check if a sound of this name is available
			InputStream inputStream = null;
			// The resource is opened once only to test that it exists, then opened again for
			// reading.
			if ((inputStream = getClass().getResourceAsStream("/" + name + ".ott"))!=null)
			{
				DataInputStream dataInputStream =
						new DataInputStream(getClass().getResourceAsStream("/" + name + ".ott"));
				int i,j;
				byte dst[]=new byte[300]; // larger byte array than needed
				i=0;
				j = 1;
				// Reads until readByte throws, normally at end of stream.
				while( j != 0) {
						try {
						byte b=dataInputStream.readByte();
						i++;
						dst[i-1]=b;
						} catch (Exception ex) {
								j=0;
						}
				}
				// Trims the buffer to the bytes actually read before building the tone.
				byte dst2[]=new byte[i]; // byte array of exact size
				for (j=0;j<i;j++) {
						dst2[j]=dst[j];
				}
				try {
						inputStream.close();
						dataInputStream.close();
				} catch (Exception ex) {}
				tone = new Sound(dst2, Sound.FORMAT_TONE);
				tone.setGain(50);
				
			}
		}
	}

	public final void stop()
	{
		if (player!=null)
		{
			try
			{
				player.stop();
				if (kind==0)
				{
					// Only MIDI players are deallocated; play prefetches them again before
					// starting.
					player.deallocate();
				}
			}
			catch (Exception e){}
		}
	}

	public final void play()
	{
		// Stopping first lets play restart a sound already running.
		if (player!=null) stop();
		try
		{
			if (kind==0)
			{
				if (player != null)
				{
					player.prefetch();
					player.start();
				}
			} else
			{
				// Plays the tone once.
				if (tone != null) tone.play(1);
			}
		}
		catch (Exception e)
		{
		}
	}

	public final boolean isPlaying()
	{
		if (kind==0)
		{
			if (player==null) return false;
			else if (player.getState()==Player.STARTED) return true;
		} else
		{
			if (tone==null) return false;
			else if (tone.getState()==Sound.SOUND_PLAYING) return true;
		}
		return false;
	}

	/**
	 * Attempts to load the midi file with the specified name. Files must be in root directory and with the mid xtension.
	 * No exception is thown if no file found.
	 * @param instName
	 */
	private void loadMidi(String instName)
	{
		try
		{
			// On failure player stays null, so play and isPlaying do nothing.
			player = Manager.createPlayer(getClass().getResourceAsStream("/" + instName + ".mid"), "audio/midi");
			player.realize();
			VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
			// Volume 80 on the 0..100 scale, only when the device offers the control.
			if (vol!=null) vol.setLevel(80);
		}
		catch (Exception e){}
	}

}
