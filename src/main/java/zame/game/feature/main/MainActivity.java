/*
 * The app's single activity. onCreate builds the engine, the sound manager and every screen once,
 * and showFragment switches between the screens while remembering which one shows. Back on the
 * game opens the quit dialog, back on another screen returns to the menu, and back on the menu
 * leaves. Pausing saves the current music screen and silences it, and resuming restores it.
 * continueGame and quitGame move between the menu and the game, and quitGame saves first.
 */
package zame.game.feature.main;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;

import zame.game.App;
import zame.game.engine.Engine;
import zame.game.feature.achievements.AchievementsFragment;
import zame.game.feature.episode.EpisodeFragment;
import zame.game.feature.game.GameFragment;
import zame.game.feature.menu.MenuFragment;
import zame.game.feature.menu.QuitDialogFragment;
import zame.game.feature.options.OptionsFragment;
import zame.game.feature.sound.Screen;
import zame.game.feature.sound.SoundManager;

public class MainActivity extends Activity {
	public Engine engine;
	public SoundManager soundManager;
	public MenuFragment menuFragment;
	public EpisodeFragment selectEpisodeFragment;
	public Fragment optionsFragment;
	public Fragment achievementsFragment;
	private Fragment gameFragment;
	private Fragment shownFragment;
	/**
	 * The music screen held across a pause and restored in onResume.
	 */
	private Screen pausedScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		engine = new Engine(this);
		// The saved game's totals show on the episode screen before it resumes.
		engine.loadGame();
		// Uses the same "mirror" setting that OptionsFragment writes.
		engine.renderSettings.mirrorScreen = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("mirror", false);
		soundManager = new SoundManager(this);
		menuFragment = MenuFragment.newInstance();
		selectEpisodeFragment = EpisodeFragment.newInstance();
		optionsFragment = new OptionsFragment();
		achievementsFragment = new AchievementsFragment();
		gameFragment = new GameFragment();
		App.instance.adManager.init(this, null);
		// Every start shows the menu first.
		showFragment(menuFragment);
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.instance.adManager.resume(this);
		// The music that played before going away; the screens resuming after this keep it.
		soundManager.setScreen(pausedScreen);
	}

	@Override
	protected void onPause() {
		App.instance.adManager.pause();
		// Silent while away.
		pausedScreen = soundManager.screen;
		soundManager.setScreen(null);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		if (shownFragment == gameFragment) {
			// The keys' releases go to the dialog: what the game gathered ends.
			engine.input.reset();
			QuitDialogFragment.newInstance().show(getFragmentManager(), null);
		} else if (shownFragment != menuFragment)
			showFragment(menuFragment);
		else
			super.onBackPressed();
	}

	public void showFragment(Fragment fragment) {
		shownFragment = fragment;
		// shownFragment is set before the transaction commits, so back presses already see the new
		// screen.
		getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	public boolean hasSavedGame() {
		// A saved game exists exactly when this file is in the app's files directory.
		return new File(getFilesDir(), Engine.SAVE_NAME).exists();
	}

	/** Plays on from the game in hand, the saved one or else a new one. */
	public void continueGame() {
		// With a save on disk, the world loaded in onCreate (or played since) carries on; with
		// none, a new game starts.
		if (!hasSavedGame())
			engine.newGame();
		engine.world.needEpisodeSelect = false;
		soundManager.setScreen(Screen.GAME);
		showFragment(gameFragment);
	}

	/** Saves the game and returns to the menu. */
	public void quitGame() {
		engine.saveGame();
		showFragment(menuFragment);
	}
}
