/*
 * Loads three drawable atlases and uploads each into a fixed renderer slot; the Engine calls load
 * after each GL surface is created.
 */
package zame.game.engine.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import zame.game.R;

/**
 * Uploads the texture atlases into the renderer's slots: 2 the main atlas (15 x 15 cells, as
 * placeQuad0 to placeQuad11 address it), 36 and 37 the ghost atlases (7 cells per row, as
 * placeQuad12 addresses them).
 */
public final class Textures {
	public static void load(Renderer renderer, Context context) {
		upload(renderer, context, 2, R.drawable.texmap);
		upload(renderer, context, 36, R.drawable.texmap_ghosts_1);
		upload(renderer, context, 37, R.drawable.texmap_ghosts_2);
	}

	private static void upload(Renderer renderer, Context context, int slot, int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		renderer.uploadBitmap(slot, bitmap);
		// Recycled as soon as uploadBitmap returns, so the renderer must not keep the bitmap.
		bitmap.recycle();
	}
}
