package tgk;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The timers' sound. MIDP 2.0 tones need no sound files.
 */
public final class e
{
	/* MIDP note numbers: C5 for the next repetition, C6 for the end of a run */
	private final static int NEXT_NOTE = 72, END_NOTE = 84;

	/**
	 * Sounds the next-repetition tone, or the longer end tone when last is true.
	 */
	final void play(boolean last)
	{
		try
		{
			Manager.playTone(last ? END_NOTE : NEXT_NOTE, last ? 1000 : 300, 100);
		} catch (MediaException ex)
		{
			Log.log(ex, ex);
		}
	}

	final void a()
	{
		// playTone holds nothing between tones, so there is nothing to release.
	}
}
