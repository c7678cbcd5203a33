/*
 * Runs the game: owns the World and the components that draw it and read input, loads levels from
 * text assets, saves and restores the World, and steps one frame per draw call on the GL thread.
 * Every component gets the same Engine through attach() in the constructor and keeps its World, so
 * a load refills that World in place instead of replacing it. Each frame turns and moves the
 * player from input, checks the exit, then draws the scene and overlay. levelLoaded() rebuilds the
 * door grid and distances after every load.
 */
package zame.game.engine;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import zame.game.App;
import zame.game.engine.graphics.Renderer;
import zame.game.engine.graphics.Textures;
import zame.game.engine.input.InputHandler;
import zame.game.engine.objects.Beam;
import zame.game.engine.objects.Cell;
import zame.game.engine.objects.Ghost;
import zame.game.engine.objects.Marker2;
import zame.game.engine.objects.Orb;
import zame.game.engine.render.CellGrid;
import zame.game.engine.render.WorldRenderer;
import zame.game.engine.render2.OverlayRenderer;
import zame.game.engine.render2.SceneRenderer;
import zame.game.engine.state.Level;
import zame.game.engine.state.Levels;
import zame.game.engine.state.World;
import zame.game.feature.main.MainActivity;

public class Engine {
	/** The saved game's file in the app's files folder. */
	public static final String SAVE_NAME = "world.save";

	/**
	 * Shared by reference with every attached component; only its fields are ever replaced, never
	 * the object.
	 */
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
	/**
	 * Uptime of the previous frame; it is 0 until the first frame, which therefore counts no time.
	 */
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
		world.totalKills = 0;
		world.totalItems = 0;
		world.totalTime = 0;
		world.totalSecrets = 0;
		world.totalDeaths = 0;
		world.needEpisodeSelect = false;
		// The running totals are reset here because loadLevel leaves them alone, just as it does
		// on every level change.
		loadLevel("e00m00");
	}

	/** Writes the whole World to the app's files. */
	public void saveGame() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(activity.getFilesDir(), SAVE_NAME)))) {
			out.writeObject(world);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads the saved World back; false when there is none. */
	public boolean loadGame() {
		File file = new File(activity.getFilesDir(), SAVE_NAME);
		if (!file.exists()) {
			return false;
		}
		// The renderers hold this World, so the saved one is copied into it.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			World saved = (World)in.readObject();
			// Only public fields are copied; non-public fields of the current World keep their
			// values.
			for (Field field : World.class.getFields()) {
				field.set(world, field.get(saved));
			}
		} catch (IOException | ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		// Rebuilds the door grid and distance map, which live outside the World and are not saved.
		levelLoaded();
		return true;
	}

	/**
	 * Per frame: loads the next level once the player stands on the exit: eNNmNN with the next
	 * NN, else the first level of the next episode; after the last level the player stays.
	 */
	void checkExit() {
		if ((int)world.posX != world.targetX || (int)world.posY != world.targetY) {
			return;
		}
		Levels levels = App.instance.levels;
		// For example, e01m03 gives episode 01 and map 03, hence e01m04; when that level does not
		// exist, e02m01 is tried.
		int episode = Integer.parseInt(world.levelName.substring(1, 3));
		String next = String.format(Locale.US, "e%02dm%02d", episode, Integer.parseInt(world.levelName.substring(4)) + 1);
		if (levels.getLevel(next) == null) {
			next = String.format(Locale.US, "e%02dm01", episode + 1);
		}
		Level nextLevel = levels.getLevel(next);
		if (nextLevel == null) {
			return;
		}
		// Looked up before loadLevel, which overwrites world.levelName.
		Level level = levels.getLevel(world.levelName);
		loadLevel(next);
		if (nextLevel.episode != level.episode) {
			world.needEpisodeSelect = true;
			// Saved with needEpisodeSelect set, so the flag survives a restart.
			saveGame();
			// onDrawFrame runs on the GL thread, so showing the fragment is posted to the UI
			// thread.
			activity.runOnUiThread(() -> activity.showFragment(activity.selectEpisodeFragment));
		}
	}

	/** Fills World in place from assets/levels/NAME.txt (its format is told in e00m00.txt). */
	private void loadLevel(String name) {
		// In the order of a "cell" line's numbers.
		int[][][] grids = {world.cellFlags, world.walls, world.objects, world.decals, world.floor0, world.floor1, world.floor2,
			world.floor3, world.ceil0, world.ceil1, world.ceil2, world.ceil3};
		// Zeroed in place, so cells outside the new level's map read 0 and the World keeps the
		// same arrays.
		for (int[][] grid : grids) {
			for (int[] row : grid) {
				Arrays.fill(row, 0);
			}
		}
		for (int[] row : world.autoMapFlags) {
			Arrays.fill(row, 0);
		}
		world.markers.clear();
		// Rebuilt as 64 rows of 64 nulls, so an item line can set any cell by row and column.
		for (int y = 0; y < 64; y++) {
			world.markers.add(new ArrayList<>(Collections.nCopies(64, (Marker2)null)));
		}
		world.autoMapLines.clear();
		world.cells.clear();
		world.ghosts.clear();
		world.beams.clear();
		world.orbs.clear();
		world.visitedCells.clear();
		world.levelName = name;
		world.width = 0;
		world.height = 0;
		// -1 stands for no exit line: checkExit then never matches, and CellGrid skips the
		// distance search.
		world.targetX = -1;
		world.targetY = -1;
		world.hiddenFlags = 0;
		world.shownFlags = 0;

		HashMap<Character, int[]> legend = new HashMap<>();
		boolean inMap = false;
		int doors = 0;
		int ghosts = 0;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("levels/" + name + ".txt")))) {
			for (String line; (line = reader.readLine()) != null; ) {
				// Every non-empty line after the map keyword is a row, so the map ends only at an
				// empty line or the end of the file; each row goes to y = height, and width is
				// taken from the last row.
				if (inMap && !line.isEmpty()) {
					for (int x = 0; x < line.length(); x++) {
						// Each character picks the 12 values that its cell line defined, one per
						// grid in the order of grids.
						int[] v = legend.get(line.charAt(x));
						for (int i = 0; i < 12; i++) {
							grids[i][world.height][x] = v[i];
						}
					}
					world.width = line.length();
					world.height++;
					continue;
				}
				inMap = false;
				// Unknown keywords and empty lines fall through the switch and are ignored.
				String[] a = line.split(" ");
				switch (a[0]) {
					case "start":
						world.posX = Float.parseFloat(a[1]);
						world.posY = Float.parseFloat(a[2]);
						world.angle = Float.parseFloat(a[3]);
						break;
					case "exit":
						world.targetX = Integer.parseInt(a[1]);
						world.targetY = Integer.parseInt(a[2]);
						break;
					case "hidden":
						// Integer.decode accepts decimal, hex with 0x or #, and octal with a
						// leading 0.
						world.hiddenFlags = Integer.decode(a[1]);
						break;
					case "shown":
						world.shownFlags = Integer.decode(a[1]);
						break;
					case "cell":
						int[] v = new int[12];
						for (int i = 0; i < 12; i++) {
							v[i] = Integer.decode(a[i + 2]);
						}
						legend.put(a[1].charAt(0), v);
						break;
					case "map":
						inMap = true;
						break;
					case "door":
						Cell door = world.cells.add();
						door.x = Integer.parseInt(a[1]);
						door.y = Integer.parseInt(a[2]);
						door.vertical = a[3].equals("1");
						door.texture = Integer.parseInt(a[4]);
						// Door and ghost uids count from 0 in file order; beam and orb lines refer
						// to ghosts by this number.
						door.uid = doors++;
						break;
					case "ghost":
						Ghost ghost = world.ghosts.add();
						ghost.cellX = Integer.parseInt(a[1]);
						ghost.cellY = Integer.parseInt(a[2]);
						// Placed at the centre of its cell: cell 4 gives 4.5.
						ghost.x = ghost.cellX + 0.5f;
						ghost.y = ghost.cellY + 0.5f;
						ghost.texture = Integer.parseInt(a[3]);
						ghost.health = Integer.parseInt(a[4]);
						ghost.angle = Float.parseFloat(a[5]);
						// Nothing walks a ghost here: it stands.
						ghost.standing = true;
						ghost.uid = ghosts++;
						break;
					case "beam":
						Beam beam = world.beams.add();
						beam.x = Float.parseFloat(a[1]);
						beam.y = Float.parseFloat(a[2]);
						beam.ghostUid = Integer.parseInt(a[3]);
						break;
					case "orb":
						Orb orb = world.orbs.add();
						orb.x = Float.parseFloat(a[1]);
						orb.y = Float.parseFloat(a[2]);
						orb.ghostUid = Integer.parseInt(a[3]);
						break;
					case "item":
						int x = Integer.parseInt(a[1]);
						int y = Integer.parseInt(a[2]);
						Marker2 items = world.markers.get(y).get(x);
						if (items == null) {
							items = new Marker2();
							world.markers.get(y).set(x, items);
						}
						items.textures[items.count++] = Integer.parseInt(a[3]);
						world.cellFlags[y][x] |= 4;
						break;
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Shared with loadGame, so a fresh level and a restored one get the same rebuild.
		levelLoaded();
	}

	/** After every load: the grid, the renderer's links and lights, and a shown map. */
	private void levelLoaded() {
		cellGrid.update();
		worldRenderer.update();
		if ((world.shownFlags & 0x20) != 0) {
			sceneRenderer.updateWallMarks();
		}
	}

	public void onSurfaceCreated(GL10 gl) {
		renderer.initialize(gl);
		Textures.load(renderer, activity);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		renderer.setViewport(width, height);
		// Width over height; for example, 1920 by 1080 gives about 1.78.
		ratio = (float)width / height;
		screenWidth = width;
		screenHeight = height;
	}

	public void onDrawFrame(GL10 gl) {
		// A pause in drawing (the game left and resumed) counts as one short frame, not as play.
		long now = SystemClock.uptimeMillis();
		// For example, a 5 s pause gives 100 and a 16 ms frame gives 16.
		long delta = (lastTime == 0) ? 0 : Math.min(now - lastTime, 100);
		lastTime = now;
		elapsedTime += delta;
		world.totalTime += delta;

		// The player turns, then walks along the heading, one axis at a time so a wall stops only
		// the blocked part of the step.
		input.update();
		// Adding 360 keeps the result between 0 and 360 while angle + turn stays above -360: angle
		// 2 with turn -3 gives 359.
		world.angle = (world.angle + input.turn + 360.0f) % 360.0f;
		float a = (float)Math.toRadians(world.angle);
		float stepX = (float)Math.cos(a) * input.move;
		// Negated because y grows down the map: heading 90 with move 0.06 gives stepX of about 0
		// and stepY of -0.06.
		float stepY = -(float)Math.sin(a) * input.move;

		if (canStand(world.posX + stepX, world.posY)) {
			world.posX += stepX;
		}

		if (canStand(world.posX, world.posY + stepY)) {
			world.posY += stepY;
		}

		// After the move, so reaching the exit cell loads the next level within this frame.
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
			// Bit 0 of i picks the left or right edge and bit 1 the top or bottom, giving the four
			// corners of a 0.4-wide box; at x = 3.1 the corners fall in columns 2 and 3.
			int cx = (int)(x + (((i & 1) == 0) ? -0.2f : 0.2f));
			int cy = (int)(y + (((i & 2) == 0) ? -0.2f : 0.2f));
			Cell door = cellGrid.cells[cy][cx];

			if (door != null) {
				// Set on every touch, even when the move then fails; the door's own update slides
				// it open over later frames.
				door.opening = true;

				if (door.openPos < 1.0f) {
					return false;
				}
			} else if ((world.cellFlags[cy][cx] & CellGrid.BLOCKING) != 0) {
				return false;
			}
		}

		return true;
	}
}
