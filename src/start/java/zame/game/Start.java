/*
 * Drives MainActivity under Robolectric from a text script. start reads the commands, sets up the
 * activity, and for each line that is neither blank nor a # comment it clears the recorded GL
 * calls, runs the command, idles the main looper and prints the screen. run sends input to the
 * front window that window() finds, and frames feeds a GameView through its GL callbacks with a
 * HostGl context. print walks the view tree for texts and, while a game view shows, adds the
 * world's level, cell and heading and the GL call counts. The controller and the surface and gl
 * set up for frames carry over between commands.
 */
package zame.game;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import gl.HostGl;
import zame.game.engine.state.World;
import zame.game.feature.episode.GameView;
import zame.game.feature.main.MainActivity;

/**
 * Starts the app as a device would and plays the host's part for typed commands, one a line (or
 * ';'-separated), from -Dscript=FILE or -Dcommands="...": tap ID, back, key KEYCODE_NAME, touch X Y,
 * drag X0 Y0 X1 Y1, frames N, wait MS, png PATH, restart. After each it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Start {
	/**
	 * Replaced on restart; every lookup goes through it, so each one sees the current activity.
	 */
	private ActivityController<MainActivity> controller;
	/**
	 * The GameView that gl was last set up for; a different view gets a fresh setup.
	 */
	private GameView surface;
	private GL10 gl;

	@Test
	public void start() throws Exception {
		String script = System.getProperty("script");
		// script takes precedence over commands; with neither, the text is empty and no commands
		// run.
		String commands = (script != null) ? new String(Files.readAllBytes(Paths.get(script))) : System.getProperty("commands", "");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Lets the work posted during setup run before the first print.
		idle(0);
		print("start");
		// Both ';' and newlines separate commands, so "back; wait 500" runs two of them.
		for (String line : commands.split("[;\n]")) {
			String[] a = line.trim().split("\\s+");
			// A blank line splits to a single empty word; lines starting with # are comments.
			if (a[0].isEmpty() || a[0].startsWith("#"))
				continue;
			// Cleared so the gl line printed afterwards counts only this command's calls.
			HostGl.calls.clear();
			run(a);
			idle(0);
			print(line.trim());
		}
	}

	private void run(String[] a) throws Exception {
		View window = window();
		switch (a[0]) {
			case "tap":
				// Looked up in the app's package first and then in android's, so both app and
				// platform ids work.
				int id = window.getResources().getIdentifier(a[1], "id", "zame.game");
				window.findViewById((id != 0) ? id : window.getResources().getIdentifier(a[1], "id", "android")).performClick();
				break;
			case "back":
			case "key":
				int code = a[0].equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.keyCodeFromString(a[1]);
				// Keys go to the window in front, which hands them to its focused view.
				window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				break;
			case "touch":
			case "drag":
				// last points at the final X Y pair: "touch 10 20" gives last 1, a down and an up
				// at (10,20); "drag 10 20 300 20" gives last 3 and adds a move to (300,20).
				int last = a.length - 2;
				touch(window, MotionEvent.ACTION_DOWN, a[1], a[2]);
				if (last > 1)
					touch(window, MotionEvent.ACTION_MOVE, a[last], a[last + 1]);
				touch(window, MotionEvent.ACTION_UP, a[last], a[last + 1]);
				break;
			case "frames":
				// Searched only in the activity's window, not in a dialog.
				GameView view = find(controller.get().getWindow().getDecorView());
				// A new view is a new surface: the GL thread creates it and gives its size first.
				if (view != null && view != surface) {
					surface = view;
					gl = HostGl.create();
					view.onSurfaceCreated(gl, null);
					view.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
				}
				// A device's GL thread stops drawing once the game screen pauses.
				for (int i = (view != null) ? Integer.parseInt(a[1]) : 0; i > 0 && view.isShown(); i--) {
					view.onDrawFrame(gl);
					idle(16);
				}
				break;
			case "wait":
				idle(Integer.parseInt(a[1]));
				break;
			case "png":
				// Draws the activity's window, then any dialog's window centred over it, into one
				// ARGB bitmap saved as PNG.
				View decor = controller.get().getWindow().getDecorView();
				Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				decor.draw(canvas);
				// An 800 x 480 decor with a 400 x 200 dialog shifts the canvas by (200, 140).
				canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
				if (window != decor)
					window.draw(canvas);
				try (FileOutputStream out = new FileOutputStream(a[1])) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				break;
			case "restart":
				// Runs the full teardown before building a new activity, which then comes up
				// through onCreate and shows the menu.
				controller.pause().stop().destroy();
				controller = Robolectric.buildActivity(MainActivity.class).setup();
				break;
			default:
				System.out.println("unknown command: " + a[0]);
		}
	}

	/** The window in front: the dialog's when one shows. */
	private View window() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Falls back to the activity's window when no dialog was shown or the latest one is
		// dismissed.
		return ((dialog != null) && dialog.isShowing()) ? dialog.getWindow().getDecorView() : controller.get().getWindow().getDecorView();
	}

	private void touch(View window, int action, String x, String y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are equal, and the meta state is 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, Float.parseFloat(x), Float.parseFloat(y), 0);
		window.dispatchTouchEvent(event);
		event.recycle();
		// Each touch step is followed by 16 ms, so a drag's steps are spaced like frames.
		idle(16);
	}

	private void idle(int ms) {
		// Advances Robolectric's clock by ms and runs the tasks due in that time; 0 runs only what
		// is due now.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private static GameView find(View view) {
		// A hidden GameView counts as none, so frames and print ignore the game once its screen is
		// gone.
		if (view instanceof GameView)
			return view.isShown() ? (GameView)view : null;
		GameView found = null;
		// Depth-first, stopping at the first match.
		for (int i = 0; (view instanceof ViewGroup) && (found == null) && i < ((ViewGroup)view).getChildCount(); i++)
			found = find(((ViewGroup)view).getChildAt(i));
		return found;
	}

	private void print(String command) {
		View decor = controller.get().getWindow().getDecorView();
		StringBuilder out = new StringBuilder("> " + command + "\n");
		texts(decor, out);
		if (window() != decor)
			texts(window(), out.append(out.toString().endsWith("\n") ? "[dialog] " : "\n[dialog] "));
		if (find(decor) != null) {
			World world = controller.get().engine.world;
			// The position is truncated to its cell, and the heading is printed with no decimals.
			out.append(String.format("%slevel %s  cell %d,%d  heading %.0f", out.toString().endsWith("\n") ? "" : "\n", world.levelName, (int)world.posX, (int)world.posY, world.angle));
			if (!HostGl.calls.isEmpty())
				out.append("\ngl ").append(HostGl.counts());
		}
		System.out.println(out);
	}

	/** The visible texts, buttons in brackets, check boxes with their state. */
	private static void texts(View view, StringBuilder out) {
		if (!view.isShown())
			return;
		// Empty texts are skipped; a CheckBox is both a CompoundButton and a Button, so it prints
		// as "[[x] text]".
		if (view instanceof TextView && ((TextView)view).length() > 0) {
			String text = ((TextView)view).getText().toString();
			if (view instanceof CompoundButton)
				text = (((CompoundButton)view).isChecked() ? "[x] " : "[ ] ") + text;
			out.append((view instanceof Button) ? "[" + text + "]  " : text + "  ");
		}
		for (int i = 0; (view instanceof ViewGroup) && i < ((ViewGroup)view).getChildCount(); i++)
			texts(((ViewGroup)view).getChildAt(i), out);
	}
}
