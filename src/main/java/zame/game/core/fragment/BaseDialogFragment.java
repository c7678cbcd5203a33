package zame.game.core.fragment;

import android.app.DialogFragment;
import android.content.Context;

import zame.game.feature.main.MainActivity;
import zame.game.feature.sound.SoundManager;

public abstract class BaseDialogFragment extends DialogFragment {
	public boolean isInactive;
	public boolean isConfirmed;
	protected MainActivity activity;
	protected SoundManager soundManager;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (MainActivity)context;
		soundManager = activity.soundManager;
	}

	public int getDialogTheme() {
		return 0;
	}
}
