package zame.game.engine;

import android.os.SystemClock;

import javax.microedition.khronos.opengles.GL10;

import zame.game.engine.graphics.Renderer;
import zame.game.engine.graphics.Textures;
import zame.game.engine.input.InputHandler;
import zame.game.engine.objects.Cell;
import zame.game.engine.render.CellGrid;
import zame.game.engine.render.WorldRenderer;
import zame.game.engine.render2.OverlayRenderer;
import zame.game.engine.render2.SceneRenderer;
import zame.game.engine.state.World;
import zame.game.feature.main.MainActivity;

public class Engine {
	public World world = new World();
	public RenderSettings renderSettings = new RenderSettings();
	public Renderer renderer = new Renderer();
	public CellGrid cellGrid = new CellGrid();
	public WorldRenderer worldRenderer = new WorldRenderer();
	public SceneRenderer sceneRenderer = new SceneRenderer();
	public OverlayRenderer overlayRenderer = new OverlayRenderer();
	public InputHandler input = new InputHandler();
	public boolean mirrorDisabled;
	public float dirX;
	public float dirY;
	public float viewAngle;
	public float ratio = 1.0f;
	public long elapsedTime;
	public int screenWidth;
	public int screenHeight;

	/** Cell flags the player can't walk through: solid wall, object, block object, thin wall. */
	private static final int PASS_BLOCKING = 0x1 | 0x8 | 0x200 | 0x1000;

	private final MainActivity activity;
	private long lastTime;

	public Engine(MainActivity activity) {
		this.activity = activity;
		renderer.attach(this);
		cellGrid.attach(this);
		worldRenderer.attach(this);
		sceneRenderer.attach(this);
		overlayRenderer.attach(this);
		input.attach(this);
	}

	/** Starts a new game on the first level. */
	public void newGame() {
	}

	/** Writes the whole World to the app's files. */
	public void saveGame() {
	}

	/** Reads the saved World back; false when there is none. */
	public boolean loadGame() {
		return false;
	}

	/** Per frame: loads the next level once the player stands on the exit. */
	void checkExit() {
	}

	public void onSurfaceCreated(GL10 gl) {
		renderer.initialize(gl);
		Textures.load(renderer, activity);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		renderer.setViewport(width, height);
		ratio = (float)width / height;
		screenWidth = width;
		screenHeight = height;
	}

	public void onDrawFrame(GL10 gl) {
		// A pause in drawing (the game left and resumed) counts as one short frame, not as play.
		long now = SystemClock.uptimeMillis();
		long delta = (lastTime == 0) ? 0 : Math.min(now - lastTime, 100);
		lastTime = now;
		elapsedTime += delta;
		world.totalTime += delta;

		// The player turns, then walks along the heading, one axis at a time so a wall stops only
		// the blocked part of the step.
		input.update();
		world.angle = (world.angle + input.turn + 360.0f) % 360.0f;
		float a = (float)Math.toRadians(world.angle);
		float stepX = (float)Math.cos(a) * input.move;
		float stepY = -(float)Math.sin(a) * input.move;

		if (canStand(world.posX + stepX, world.posY)) {
			world.posX += stepX;
		}

		if (canStand(world.posX, world.posY + stepY)) {
			world.posY += stepY;
		}

		checkExit();

		// After checkExit, which may have put the player into another level.
		viewAngle = (float)Math.toRadians(world.angle);
		dirX = (float)Math.cos(viewAngle);
		dirY = (float)Math.sin(viewAngle);

		renderer.clearBuffers();
		// WorldRenderer.render places the camera in the PROJECTION matrix.
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		worldRenderer.render(elapsedTime, 0.0f, -90.0f);

		if ((world.shownFlags & 0x20) != 0) {
			sceneRenderer.updateWallMarks();
		}

		sceneRenderer.tracePath();
		sceneRenderer.draw();
		overlayRenderer.draw();
	}

	/**
	 * Whether the player, reaching 0.2 around (x, y), fits there. A door in the way is asked to
	 * open, and lets the player through once fully open.
	 */
	private boolean canStand(float x, float y) {
		for (int i = 0; i < 4; i++) {
			int cx = (int)(x + (((i & 1) == 0) ? -0.2f : 0.2f));
			int cy = (int)(y + (((i & 2) == 0) ? -0.2f : 0.2f));
			Cell door = cellGrid.cells[cy][cx];

			if (door != null) {
				door.opening = true;

				if (door.openPos < 1.0f) {
					return false;
				}
			} else if ((world.cellFlags[cy][cx] & PASS_BLOCKING) != 0) {
				return false;
			}
		}

		return true;
	}
}
