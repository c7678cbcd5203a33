/*
 * A single check box for the mirror option. It shows the engine's current setting, and on each
 * change it plays the click, updates the engine at once and stores the choice, which MainActivity
 * reads on the next start.
 */
package zame.game.feature.options;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import zame.game.R;
import zame.game.core.fragment.BaseFragment;

/** Options: mirror screen on or off, kept as the "mirror" setting. */
public class OptionsFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.options_fragment, container, false);
		CheckBox mirror = root.findViewById(R.id.mirror);
		// Set before the listener is attached, so filling in the box plays no click and writes
		// nothing.
		mirror.setChecked(activity.engine.renderSettings.mirrorScreen);
		mirror.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				activity.soundManager.playSound(0);
				activity.engine.renderSettings.mirrorScreen = checked;
				// apply writes in the background; the engine's value has already changed by then.
				PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("mirror", checked).apply();
			}
		});
		return root;
	}
}
