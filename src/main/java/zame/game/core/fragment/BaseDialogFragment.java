/*
 * Base for the activity's dialogs: binds them to MainActivity, applies the subclass theme, and on
 * dismissal hands the sound back to the game screen. The activity is captured in onAttach and the
 * sound manager in onStart, so onDismiss relies on onStart having run.
 */
package zame.game.core.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import zame.game.feature.main.MainActivity;
import zame.game.feature.sound.Screen;
import zame.game.feature.sound.SoundManager;

public abstract class BaseDialogFragment extends DialogFragment {
	public boolean isInactive;
	/**
	 * Set by a dialog whose action went through; while it stays false, dismissal restores the
	 * game's sound screen.
	 */
	public boolean isConfirmed;
	protected MainActivity activity;
	protected SoundManager soundManager;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (MainActivity)context;
		// As in BaseFragment: one restored before the activity made its engine stays inert.
		isInactive = (activity.engine == null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the dialog is built, so a subclass's getDialogTheme() must not depend on its
		// views.
		setStyle(STYLE_NORMAL, getDialogTheme());
	}

	@Override
	public void onStart() {
		// Taken here, where a restored dialog too finds the activity set up.
		soundManager = activity.soundManager;
		super.onStart();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Closed without confirming while it shows: back to the game under the dialog, with its
		// sound. Not when the activity is destroyed under it.
		if (!isInactive && !isConfirmed && isResumed())
			soundManager.setScreen(Screen.GAME);
	}

	/** The dialog's theme for setStyle; 0 keeps the default. */
	public int getDialogTheme() {
		return 0;
	}
}
