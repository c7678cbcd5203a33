package zame.game.feature.main;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import zame.game.engine.Engine;
import zame.game.feature.episode.EpisodeFragment;
import zame.game.feature.menu.MenuFragment;
import zame.game.feature.sound.SoundManager;

public class MainActivity extends Activity {
	public Engine engine;
	public SoundManager soundManager;
	public MenuFragment menuFragment;
	public EpisodeFragment selectEpisodeFragment;
	public Fragment optionsFragment;
	public Fragment achievementsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		engine = new Engine(this);
		soundManager = new SoundManager();
		menuFragment = MenuFragment.newInstance();
		selectEpisodeFragment = EpisodeFragment.newInstance();
	}

	public void showFragment(Fragment fragment) {
	}

	public boolean hasSavedGame() {
		return false;
	}

	public void continueGame() {
	}

	public void quitGame() {
	}
}
