/*
 * Hosts a GameView that is created fresh with each view, and passes the fragment's resume and
 * pause on to it.
 */
package zame.game.feature.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import zame.game.core.fragment.BaseFragment;
import zame.game.feature.episode.GameView;

/** The game screen: GameView filling it. */
public class GameFragment extends BaseFragment {
	private GameView gameView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		gameView = new GameView(activity);
		return gameView;
	}

	@Override
	public void onResume() {
		super.onResume();
		gameView.onResume();
		// Taken on every resume so key events reach the game view again after another screen or a
		// dialog has had focus.
		gameView.requestFocus();
	}

	@Override
	public void onPause() {
		gameView.onPause();
		// The keys' releases and the rest of a drag go elsewhere now: what was gathered ends.
		activity.engine.input.reset();
		super.onPause();
	}
}
