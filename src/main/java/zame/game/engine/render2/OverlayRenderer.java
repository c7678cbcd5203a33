/*
 * Draws the HUD in one batch. draw sets a pixel projection, resets the batch, lets the scene
 * renderer call back into drawIcon for the map icon, and then flushes the batch. attach must run
 * first to supply the engine and renderer.
 */
package zame.game.engine.render2;

import zame.game.engine.Attachable;
import zame.game.engine.Engine;
import zame.game.engine.graphics.Renderer;

/**
 * The HUD, drawn last over the frame in screen pixels (y growing downward).
 */
public class OverlayRenderer implements Attachable {
	private Engine engine;
	private Renderer renderer;

	@Override
	public void attach(Engine engine) {
		this.engine = engine;
		renderer = engine.renderer;
	}

	public void draw() {
		// Bottom is screenHeight and top is 0, which makes y grow downward.
		renderer.setOrtho(0.0f, engine.screenWidth, engine.screenHeight, 0.0f, 0.0f, 1.0f);
		renderer.resetBatch();
		engine.sceneRenderer.drawMapIcon(this);
		renderer.drawBatch(20, 2);
	}

	/**
	 * A main-atlas cell centred on (x, y), size times the screen height across; mirrored flips it
	 * left to right, pressed darkens it.
	 */
	public void drawIcon(float x, float y, float size, boolean mirrored, boolean pressed, int icon) {
		// Half the side in pixels: size 0.1 on a 480 px tall screen gives 24, so a 48 px square.
		float half = size * engine.screenHeight * 0.5f;
		float shade = pressed ? 0.5f : 1.0f;

		renderer.setColorAndAlpha(shade, shade, shade, 1.0f);
		// The quad's "top" takes the cell's bottom row, so with y downward it goes to the larger y.
		renderer.setQuadDefaults(x - half, y + half, x + half, y - half);

		if (mirrored) {
			renderer.placeQuad6(icon);
		} else {
			renderer.placeQuad0(icon);
		}
	}
}
