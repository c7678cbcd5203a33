package zame.game.engine;

import javax.microedition.khronos.opengles.GL10;

import zame.game.engine.graphics.Renderer;
import zame.game.engine.input.InputHandler;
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

	private final MainActivity activity;

	public Engine(MainActivity activity) {
		this.activity = activity;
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
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	public void onDrawFrame(GL10 gl) {
	}
}
