package zame.game.core.util;

import android.content.Context;
import android.graphics.Bitmap;

public final class BitmapUtils {
	public static Bitmap createBitmap(int width, int height, String errorMessage) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	public static String formatTime(long totalTime) {
		return "";
	}

	public static boolean canUseKey(int keyCode) {
		return true;
	}

	public static void openBrowser(Context context, String uri) {
	}
}
