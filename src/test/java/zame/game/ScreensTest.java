/*
 * Runs MainActivity's screens from start to finish under Robolectric: menu, options, achievements,
 * episode selection, the game view, the quit dialog, sound and ad banners. It taps views and sends
 * key events the way a user would. After every tap and every key press the main looper is idled,
 * so posted work has run before the next assertion. Sound is checked by reading the SoundPool
 * inside activity.soundManager and counting, through its Robolectric shadow, how often each raw
 * resource was played. restart destroys the activity and builds a new one, which shows what is
 * kept on disk and what is rebuilt.
 */
package zame.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.appodeal.ads.BannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import zame.game.engine.state.World;
import zame.game.feature.episode.GameView;
import zame.game.feature.main.MainActivity;

/** The screens as MainActivity joins them, driven as a person would. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume and makes it visible; the
		// idle that follows lets the work it posted run.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	private void restart() {
		// Runs the old activity through pause, stop and destroy first, so anything the next
		// instance shows must have been saved or rebuilt.
		controller.pause().stop().destroy();
		start();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view(int id) {
		return activity.getWindow().getDecorView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView)view(id)).getText().toString();
	}

	private View focus() {
		return activity.getWindow().getDecorView().findFocus();
	}

	private void tap(int id) {
		view(id).performClick();
		idle();
	}

	private void key(int code) {
		// Sends a whole press, down then up, so a handler that acts on either one fires.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	private SoundPool pool() {
		// The pool is a private field read by its name, so renaming it breaks every playback
		// count. It is read again on each call, which means that after restart the counts come
		// from the new activity's pool.
		return (SoundPool)ReflectionHelpers.getField(activity.soundManager, "soundPool");
	}

	private int played(int resId) {
		return shadowOf(pool()).getResourcePlaybacks(resId).size();
	}

	/** One frame's walk of the player. */
	private float walk() {
		// Runs the same input update a frame would, then reads move, the step that update worked
		// out.
		activity.engine.input.update();
		return activity.engine.input.move;
	}

	@Test
	public void startsOnMenuBouncingWithMusic() {
		assertNotNull(view(R.id.play_wrapper).getAnimation());
		// The menu music has played exactly once by the time the activity is set up.
		assertEquals(1, played(R.raw.menu));
		assertEquals("Sound: on", text(R.id.sound));
	}

	@Test
	public void menuAndEpisodeScreenBannersShowAndLeaveWithThem() {
		assertTrue(((ViewGroup)view(R.id.banner_wrapper)).getChildAt(0) instanceof BannerView);
		tap(R.id.play);
		ViewGroup wrapper = (ViewGroup)view(R.id.banner_wrapper);
		assertTrue(wrapper.getChildAt(0) instanceof BannerView);
		tap(R.id.kontinue);
		// Continuing into the game empties the banner wrapper, so no ad stays over the game.
		assertEquals(0, wrapper.getChildCount());
	}

	@Test
	public void menuButtonsOpenScreensAndAddressesWithClicks() {
		tap(R.id.options);
		assertNotNull(view(R.id.mirror));
		key(KeyEvent.KEYCODE_BACK);
		// The total is set on the world directly, so the achievements screen must read it when it
		// opens.
		activity.engine.world.totalKills = 7;
		tap(R.id.achievements);
		assertEquals("Kills: 7 Items: 0 Time: 0:00:00 Secrets: 0 Deaths: 0", text(R.id.totals));
		key(KeyEvent.KEYCODE_BACK);
		String hosts = "";
		for (int id : new int[] {R.id.like_vk, R.id.like_facebook, R.id.like_telegram}) {
			tap(id);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			hosts += intent.getData().getHost() + " ";
		}
		assertEquals("vk.com www.facebook.com t.me ", hosts);
		// The five clicks come from options, achievements and the three like buttons. The back
		// keys played none.
		assertEquals(5, played(R.raw.click));

		tap(R.id.sound);
		assertEquals("Sound: off", text(R.id.sound));
		tap(R.id.play);
		// With sound off, tapping play adds no click.
		assertEquals(5, played(R.raw.click));
		assertNotNull(view(R.id.kontinue));
		tap(R.id.back);
		tap(R.id.sound);
		assertEquals("Sound: on", text(R.id.sound));
		// Turning sound back on plays its own click and starts the menu music again, so there are
		// 6 clicks and 2 menu playbacks.
		assertEquals(6, played(R.raw.click));
		assertEquals(2, played(R.raw.menu));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void episodeScreenShowsTotalsTitleAndBlinkingMap() throws Exception {
		tap(R.id.play);
		assertEquals("Tutorial", text(R.id.episode));
		assertEquals("Kills: 0 Items: 0 Time: 0:00:00 Secrets: 0 Deaths: 0", text(R.id.info));
		assertNotNull(((ImageView)view(R.id.character)).getDrawable());
		ImageView first = (ImageView)view(R.id.image_1);
		ImageView second = (ImageView)view(R.id.image_2);
		Bitmap map = ((BitmapDrawable)first.getDrawable()).getBitmap();
		// The two images are different frames of a blinking map.
		assertFalse(map.sameAs(((BitmapDrawable)second.getDrawable()).getBitmap()));
		// The tutorial's one cell, unscaled at any density: 40x30 at (160, 60).
		assertEquals(0, map.getPixel(205, 95));
		// Waits in steps of 50 ms of real time, up to 40 of them (2 s), until the first frame is
		// hidden, idling the looper after each step.
		for (int i = 0; i < 40 && first.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(View.VISIBLE, second.getVisibility());
		tap(R.id.back);
		// Each frame would show 250 ms: one looked at every 50 ms would be seen.
		for (int i = 0; i < 12; i++) {
			Thread.sleep(50);
			idle();
			assertEquals(View.VISIBLE, second.getVisibility());
		}

		World world = activity.engine.world;
		world.totalKills = 3;
		world.totalItems = 4;
		// 3 661 000 ms is 1 h 1 min 1 s, shown below as 1:01:01.
		world.totalTime = 3661000;
		world.totalSecrets = 1;
		world.totalDeaths = 2;
		world.levelName = "e02m01";
		world.needEpisodeSelect = true;
		// With needEpisodeSelect saved as true, tapping play after the restart opens the episode
		// screen for e02m01.
		activity.engine.saveGame();
		restart();
		// Set on the Level loaded after the restart and before the episode screen reads it, so the
		// title shown is the one for episode 4.
		App.instance.levels.getLevel("e02m01").episode = 4;
		tap(R.id.play);
		assertEquals("Maze", text(R.id.episode));
		assertEquals("Kills: 3 Items: 4 Time: 1:01:01 Secrets: 1 Deaths: 2", text(R.id.info));
		// Choosing the map starts the game and clears the select flag.
		tap(R.id.image_1);
		assertTrue(focus() instanceof GameView);
		assertFalse(activity.engine.world.needEpisodeSelect);
	}

	@Test
	public void gameScreenTakesKeysAndBackAsksToQuit() {
		tap(R.id.play);
		tap(R.id.kontinue);
		View game = focus();
		View content = view(android.R.id.content);
		assertTrue(game instanceof GameView);
		// The game view fills the whole content area.
		assertEquals(content.getWidth() + "x" + content.getHeight(), game.getWidth() + "x" + game.getHeight());
		assertEquals(1, played(R.raw.game));
		// A key held when the app goes away, or when the dialog comes, walks no more.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		// 0.06 is the step of one frame while the key is held.
		assertEquals(0.06f, walk(), 0);
		controller.pause().resume();
		// Pausing drops the held key, and resuming starts the game music again, making it the
		// second play.
		assertEquals(0, walk(), 0);
		assertEquals(2, played(R.raw.game));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));

		key(KeyEvent.KEYCODE_BACK);
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		// The quit dialog also drops the key that was pressed again above.
		assertEquals(0, walk(), 0);
		assertEquals(2, played(R.raw.menu));
		// Coming back plays the dialog's music again, not the game's under it.
		controller.pause().resume();
		// Resuming under the dialog plays the menu music again, not the game music.
		assertEquals(3, played(R.raw.menu));
		assertEquals(2, played(R.raw.game));
		// The negative button goes back into the game without saving, so the game music plays a
		// third time.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(3, played(R.raw.game));
		assertFalse(activity.hasSavedGame());

		key(KeyEvent.KEYCODE_BACK);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.hasSavedGame());
		assertNotNull(view(R.id.play));
		tap(R.id.play);
		assertTrue(focus() instanceof GameView);

		// Destroyed under the dialog: the old activity's game music does not start.
		key(KeyEvent.KEYCODE_BACK);
		// The old pool is kept so it can still be read after restart has replaced the activity.
		SoundPool old = pool();
		int games = played(R.raw.game);
		restart();
		assertEquals(games, shadowOf(old).getResourcePlaybacks(R.raw.game).size());
	}

	@Test
	public void settingsAndSavedGameOutlastRestart() {
		tap(R.id.options);
		tap(R.id.mirror);
		assertTrue(activity.engine.renderSettings.mirrorScreen);
		key(KeyEvent.KEYCODE_BACK);
		tap(R.id.sound);
		// Starts and quits a game without any taps, which leaves a saved game behind.
		activity.continueGame();
		activity.quitGame();
		restart();
		assertTrue(activity.engine.renderSettings.mirrorScreen);
		assertEquals("Sound: off", text(R.id.sound));
		// The sound setting survived the restart, so no menu music plays.
		assertEquals(0, played(R.raw.menu));
		assertTrue(activity.hasSavedGame());
		tap(R.id.options);
		assertTrue(((android.widget.CheckBox)view(R.id.mirror)).isChecked());
	}
}
