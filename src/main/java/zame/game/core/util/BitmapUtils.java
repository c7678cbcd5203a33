/*
 * Static helpers: ARGB bitmap creation that turns memory exhaustion into an exception carrying the
 * caller's message, milliseconds formatted as a clock, a filter for system keys, and opening a
 * link in a viewer app.
 */
package zame.game.core.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;

import java.util.Locale;

public final class BitmapUtils {
	public static Bitmap createBitmap(int width, int height, String errorMessage) {
		try {
			return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			throw new RuntimeException(errorMessage, e);
		}
	}

	/** Milliseconds as h:mm:ss. */
	public static String formatTime(long totalTime) {
		long seconds = totalTime / 1000;
		// For example, 3,725,000 ms is 3725 s, which gives 1:02:05; hours do not wrap, so 100
		// hours gives 100:00:00.
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	/** False for the keys the system must keep. */
	public static boolean canUseKey(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_CALL:
			case KeyEvent.KEYCODE_ENDCALL:
			case KeyEvent.KEYCODE_SEARCH:
				return false;
		}
		return true;
	}

	public static void openBrowser(Context context, String uri) {
		// Opens whichever app handles ACTION_VIEW for the parsed URI.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}
}
