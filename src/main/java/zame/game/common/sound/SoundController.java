/*
 * Binds a menu text view to the boolean sound preference: a tap flips the stored value, sets up
 * the menu's sound again and relabels the view. init() must run before attach() or onShow(), as
 * both read prefs.
 */
package zame.game.common.sound;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import zame.game.App;
import zame.game.R;
import zame.game.feature.main.MainActivity;
import zame.game.feature.sound.Screen;

/** The menu's sound on/off control: the "sound" setting that SoundManager follows. */
public class SoundController {
	private SharedPreferences prefs;
	private TextView view;

	public void init() {
		prefs = PreferenceManager.getDefaultSharedPreferences(App.instance);
	}

	public void attach(ViewGroup root, final MainActivity activity) {
		view = root.findViewById(R.id.sound);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An unset value reads as on, so the first tap turns sound off; apply() updates
				// the in-memory value at once, so onShow() below already reads the new value.
				prefs.edit().putBoolean("sound", !prefs.getBoolean("sound", true)).apply();
				activity.soundManager.setScreen(Screen.MENU);
				activity.soundManager.playSound(0);
				onShow();
			}
		});
	}

	/** Shows whether sound is on. */
	public void onShow() {
		view.setText(prefs.getBoolean("sound", true) ? R.string.sound_on : R.string.sound_off);
	}
}
