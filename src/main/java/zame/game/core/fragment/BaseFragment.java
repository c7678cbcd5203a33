/*
 * Base for the activity's full-screen fragments: binds them to MainActivity and turns resume and
 * pause into banner loading and a visibility callback for subclasses.
 */
package zame.game.core.fragment;

import android.app.Fragment;
import android.content.Context;

import zame.game.App;
import zame.game.feature.main.MainActivity;

public abstract class BaseFragment extends Fragment {
	public boolean isInactive;
	protected MainActivity activity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (MainActivity)context;
		// Restored by the system before the activity made its engine: not a screen the activity
		// shows, so it stays inert.
		isInactive = (activity.engine == null);
	}

	/**
	 * Puts the screen's banner up; called each time the screen shows. A screen without one takes
	 * the last screen's banner away: the screen coming in resumes before the one going out pauses.
	 */
	protected void loadBanner() {
		App.instance.adManager.hideBanner(activity);
	}

	/** Called with true when the screen shows (resumed), false when it leaves (paused). */
	public void onVisibleChanged(boolean visibleToUser) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Banner first, then the subclass hears it is visible; both come after super, when the
		// fragment counts as resumed.
		loadBanner();
		onVisibleChanged(true);
	}

	@Override
	public void onPause() {
		// Before super, so the subclass is told while the fragment still counts as resumed.
		onVisibleChanged(false);
		super.onPause();
	}
}
