package zame.game;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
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
 * ';'-separated) from -Dscript=FILE or -Dcommands="...": tap ID, back, key KEYCODE_NAME, touch X Y,
 * drag X0 Y0 X1 Y1, frames N, wait MS, png PATH, restart. After each it prints what the screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Start {
	private ActivityController<MainActivity> controller;
	private GameView surface;
	private GL10 gl;

	@Test
	public void start() throws Exception {
		String script = System.getProperty("script");
		String commands = (script != null) ? new String(Files.readAllBytes(Paths.get(script))) : System.getProperty("commands", "");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle(0);
		print("start");
		for (String line : commands.split("[;\n]")) {
			String[] a = line.trim().split("\\s+");
			if (a[0].isEmpty() || a[0].startsWith("#"))
				continue;
			HostGl.calls.clear();
			run(a);
			idle(0);
			print(line.trim());
		}
	}

	private void run(String[] a) throws Exception {
		switch (a[0]) {
			case "tap":
				View root = window();
				int id = root.getResources().getIdentifier(a[1], "id", "zame.game");
				root.findViewById(id != 0 ? id : root.getResources().getIdentifier(a[1], "id", "android")).performClick();
				break;
			case "back":
				key(KeyEvent.KEYCODE_BACK);
				break;
			case "key":
				key(KeyEvent.keyCodeFromString(a[1]));
				break;
			case "touch":
				touch(MotionEvent.ACTION_DOWN, a[1], a[2]);
				touch(MotionEvent.ACTION_UP, a[1], a[2]);
				break;
			case "drag":
				touch(MotionEvent.ACTION_DOWN, a[1], a[2]);
				touch(MotionEvent.ACTION_MOVE, a[3], a[4]);
				touch(MotionEvent.ACTION_UP, a[3], a[4]);
				break;
			case "frames":
				GameView view = gameView();
				if (view == null)
					break;
				// A new view is a new surface: the GL thread creates it and gives its size first.
				if (view != surface) {
					surface = view;
					gl = HostGl.create();
					view.onSurfaceCreated(gl, null);
					view.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
				}
				for (int i = Integer.parseInt(a[1]); i > 0; i--) {
					view.onDrawFrame(gl);
					idle(16);
				}
				break;
			case "wait":
				idle(Integer.parseInt(a[1]));
				break;
			case "png":
				View decor = controller.get().getWindow().getDecorView();
				Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				decor.draw(canvas);
				if (window() != decor) {
					canvas.translate((decor.getWidth() - window().getWidth()) / 2f, (decor.getHeight() - window().getHeight()) / 2f);
					window().draw(canvas);
				}
				try (FileOutputStream out = new FileOutputStream(a[1])) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				break;
			case "restart":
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
		return ((dialog != null) && dialog.isShowing()) ? dialog.getWindow().getDecorView() : controller.get().getWindow().getDecorView();
	}

	private void key(int code) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			KeyEvent event = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, code, 0);
			if ((dialog != null) && dialog.isShowing())
				dialog.dispatchKeyEvent(event);
			else
				controller.get().dispatchKeyEvent(event);
		}
	}

	private void touch(int action, String x, String y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, Float.parseFloat(x), Float.parseFloat(y), 0);
		window().dispatchTouchEvent(event);
		event.recycle();
		idle(16);
	}

	private void idle(int ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		ShadowLooper.shadowMainLooper().idle();
	}

	private GameView gameView() {
		return find(controller.get().getWindow().getDecorView());
	}

	private static GameView find(View view) {
		if (view instanceof GameView)
			return view.isShown() ? (GameView)view : null;
		for (int i = 0; (view instanceof ViewGroup) && i < ((ViewGroup)view).getChildCount(); i++) {
			GameView found = find(((ViewGroup)view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private void print(String command) {
		StringBuilder out = new StringBuilder("> " + command + "\n");
		texts(controller.get().getWindow().getDecorView(), out);
		if (window() != controller.get().getWindow().getDecorView())
			texts(window(), out.append("\n[dialog] "));
		if (gameView() != null) {
			World world = controller.get().engine.world;
			out.append(String.format("\nlevel %s  cell %d,%d  heading %.0f", world.levelName, (int)world.posX, (int)world.posY, world.angle));
			if (!HostGl.calls.isEmpty())
				out.append("\ngl ").append(HostGl.counts());
		}
		System.out.println(out);
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			String text = ((TextView)view).getText().toString();
			if (view instanceof CompoundButton)
				text = (((CompoundButton)view).isChecked() ? "[x] " : "[ ] ") + text;
			out.append((view instanceof Button) ? "[" + text + "]  " : text.isEmpty() ? "" : text + "  ");
		}
		for (int i = 0; (view instanceof ViewGroup) && i < ((ViewGroup)view).getChildCount(); i++)
			texts(((ViewGroup)view).getChildAt(i), out);
	}
}
