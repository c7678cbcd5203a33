/*
 * Loads the click and the two music tracks into one SoundPool at construction. setScreen keeps at
 * most one looping music stream, held in musicStream, and restarts or stops it when the sound
 * setting has changed between calls. The load listener calls setScreen again so that music
 * requested before loading finished starts once it can.
 */
package zame.game.feature.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;

import zame.game.R;

/**
 * Plays the sounds and each screen's looping music while the "sound" setting (on unless turned
 * off) is on.
 */
public class SoundManager {
	private final SharedPreferences prefs;
	@SuppressWarnings("deprecation")
	private final SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	/** By number: 0 the click. */
	private final int[] sounds;
	/** By Screen. */
	private final int[] music;
	/** Whose music plays (null: none); set through setScreen. */
	public Screen screen;
	/**
	 * 0 when no music plays; setScreen compares it with the setting to notice that sound was
	 * switched on or off.
	 */
	private int musicStream;

	public SoundManager(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		sounds = new int[] {soundPool.load(context, R.raw.click, 1)};
		music = new int[] {soundPool.load(context, R.raw.menu, 1), soundPool.load(context, R.raw.game, 1)};
		// Loading takes a while on a device; play fails until then, so the music starts once loaded.
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool pool, int sampleId, int status) {
				// A failed play leaves musicStream at 0, so each later load tries again; once a
				// stream runs, setScreen returns early.
				if (screen != null)
					setScreen(screen);
			}
		});
	}

	public void playSound(int sound) {
		if (prefs.getBoolean("sound", true))
			soundPool.play(sounds[sound], 1, 1, 0, 0, 1);
	}

	/**
	 * Plays the screen's music, or stops it when sound is off or the screen is null; goes on
	 * playing what already plays.
	 */
	public void setScreen(Screen screen) {
		boolean on = prefs.getBoolean("sound", true);
		// Same screen, sound on and a stream running: nothing changes. Same screen but sound
		// turned off since: it falls through and stops the stream.
		if (screen == this.screen && (musicStream != 0) == on)
			return;
		// Stops the old stream before starting another, so two tracks never overlap.
		soundPool.stop(musicStream);
		// Loop -1 repeats the track until it is stopped.
		musicStream = (on && screen != null) ? soundPool.play(music[screen.ordinal()], 1, 1, 1, -1, 1) : 0;
		this.screen = screen;
	}
}
