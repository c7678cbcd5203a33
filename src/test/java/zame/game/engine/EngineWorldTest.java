/*
 * Checks the world the engine builds from level files. newGame loads the tutorial e00m00 into
 * World's arrays. The shown flags fill the visited cells and the automap, and the distance map and
 * traced path lead to the exit. Exits carry the player through the levels, asking for an episode
 * choice and saving at each new episode. A save and load round trip rebuilds the links between
 * objects. setUp only creates MainActivity and calls newGame, so every test starts on a freshly
 * loaded tutorial.
 */
package zame.game.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zame.game.App;
import zame.game.R;
import zame.game.engine.objects.Actor;
import zame.game.engine.objects.Cell;
import zame.game.engine.objects.Ghost;
import zame.game.engine.objects.Line;
import zame.game.engine.objects.Marker;
import zame.game.engine.state.Level;
import zame.game.engine.state.World;
import zame.game.feature.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class EngineWorldTest {
	private MainActivity activity;
	private Engine engine;
	private World world;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).create().get();
		engine = activity.engine;
		world = engine.world;
		engine.newGame();
	}

	private int count(Object first) throws ReflectiveOperationException {
		int n = 0;
		// Walks any linked list through its public next field, read by reflection; a null head
		// counts 0.
		for (Object o = first; o != null; o = o.getClass().getField("next").get(o)) {
			n++;
		}
		return n;
	}

	@Test
	public void newGameLoadsTutorialFromItsFile() {
		assertEquals("e00m00", world.levelName);
		// The floats are compared with a delta of 0, so these values must match exactly.
		assertArrayEquals(new float[] {12, 10, 1.5f, 1.5f, 270, 10, 6, 0x20, 0},
			new float[] {world.width, world.height, world.posX, world.posY, world.angle, world.targetX, world.targetY, world.shownFlags, world.hiddenFlags}, 0);
		// wall, light wall, object, block object, decoration, thin wall, vertical thin wall: flags and atlas index
		assertArrayEquals(new int[] {1, 40, 1, 41, 8, 80, 0x200, 100, 0x4000, 110, 0x1000, 130, 0x3000, 131},
			new int[] {world.cellFlags[0][0], world.walls[0][0], world.cellFlags[4][6], world.walls[4][6], world.cellFlags[2][2], world.objects[2][2],
				world.cellFlags[2][7], world.objects[2][7], world.cellFlags[2][9], world.objects[2][9], world.cellFlags[6][2], world.objects[6][2],
				world.cellFlags[7][7], world.objects[7][7]});
		// floor and ceiling quarters (light ceiling at 3,1; an open ceiling quarter at 9,7), floor arrows
		assertArrayEquals(new int[] {60, 61, 62, 63, 71, 71, 71, 71, 70, 0, 70, 0, 37, 36},
			new int[] {world.floor0[1][3], world.floor1[1][3], world.floor2[1][3], world.floor3[1][3], world.ceil0[1][3], world.ceil1[1][3],
				world.ceil2[1][3], world.ceil3[1][3], world.ceil0[7][9], world.ceil1[7][9], world.ceil2[7][9], world.ceil3[7][9],
				world.decals[6][7], world.decals[8][3]});
		// two items in one cell
		assertEquals(4, world.cellFlags[7][3]);
		// Markers are looked up by row first, then column.
		assertEquals(2, world.markers.get(7).get(3).count);
		assertEquals(121, world.markers.get(7).get(3).getTexture(1));
		// doors in the grid
		Cell door = engine.cellGrid.cells[4][2];
		assertFalse(door.vertical);
		assertEquals(1, door.texture);
		assertTrue(engine.cellGrid.cells[2][5].vertical);
		// ghosts living and dead; WorldRenderer.update linked the beam and the orb to them
		Ghost dead = world.ghosts.first();
		Ghost living = dead.next;
		assertArrayEquals(new float[] {8.5f, 1.5f, 0, 100, 180, 8.5f, 7.5f, 48, 0}, new float[] {living.x, living.y, living.texture,
			living.health, living.angle, dead.x, dead.y, dead.texture, dead.health}, 0);
		// nothing walks them: the renderer shows them standing
		assertTrue(living.standing);
		assertSame(living, world.beams.first().ghost);
		assertSame(dead, world.orbs.first().ghost);
		// Linking the orb to the dead ghost leaves the orb at frame 0.
		assertEquals(0, world.orbs.first().getFrame());
	}

	@Test
	public void shownFlagsRevealTheMap() throws ReflectiveOperationException {
		// every cell that is no solid wall is visited, every door is on the automap
		int open = 0;
		for (int y = 0; y < world.height; y++) {
			for (int x = 0; x < world.width; x++) {
				// A cell counts as open when flag bit 1 is clear.
				open += ((world.cellFlags[y][x] & 1) == 0) ? 1 : 0;
			}
		}
		assertEquals(open, count(world.visitedCells.first()));
		int doors = 0;
		for (Line line = world.autoMapLines.first(); line != null; line = line.next) {
			// A door line has type 2, and its door must be the grid cell at its start point.
			doors += (line.type == 2 && line.door == engine.cellGrid.cells[(int)line.startY][(int)line.startX]) ? 1 : 0;
		}
		assertEquals(3, doors);
	}

	@Test
	public void distanceMapLeadsThroughDoorsToTheExit() throws ReflectiveOperationException {
		int[][] d = engine.cellGrid.distanceMap;
		// exit, door, start; solid wall, object, block object and thin wall never lie on the way
		assertArrayEquals(new int[] {0, 10, 14}, new int[] {d[6][10], d[4][2], d[1][1]});
		for (int[] cell : new int[][] {{0, 0}, {2, 2}, {2, 7}, {6, 2}}) {
			// Integer.MAX_VALUE marks a cell that cannot be reached.
			assertEquals(Integer.MAX_VALUE, d[cell[0]][cell[1]]);
		}
		engine.sceneRenderer.tracePath();
		Marker last = engine.cellGrid.markerPool.first();
		// A start 14 steps away gives 15 markers, counting both ends; the head of the pool sits on
		// the exit.
		assertEquals(15, count(last));
		assertArrayEquals(new int[] {10, 6}, new int[] {last.cellX, last.cellY});
	}

	@Test
	public void exitsLeadThroughEveryLevelAndNewEpisodesAreSaved() {
		// No save exists yet, so loadGame reports false.
		assertFalse(engine.loadGame());
		ArrayList<String> names = new ArrayList<>();
		ArrayList<Boolean> selects = new ArrayList<>();
		// The player starts away from the target, so this call leaves the level unchanged and
		// e00m00 is the first name recorded.
		engine.checkExit();
		for (int i = 0; i < 5; i++) {
			names.add(world.levelName);
			world.needEpisodeSelect = false;
			// Putting the player in the middle of the target cell triggers the exit.
			world.posX = world.targetX + 0.5f;
			world.posY = world.targetY + 0.5f;
			engine.checkExit();
			selects.add(world.needEpisodeSelect);
			if (i == 0) {
				// a new episode: saved, its Level data, the hidden map of e01m01
				assertTrue(new File(activity.getFilesDir(), Engine.SAVE_NAME).exists());
				activity.getFragmentManager().executePendingTransactions();
				assertTrue(activity.selectEpisodeFragment.isAdded());
				Level level = App.instance.levels.getLevel(world.levelName);
				assertArrayEquals(new int[] {1, 0, 2, R.drawable.character_1, 0x20}, new int[] {level.episode, level.episodeLevel,
					level.episodeLevelsCount, level.characterResId, world.hiddenFlags});
				assertEquals(null, world.visitedCells.first());
			}
		}
		assertEquals(Arrays.asList("e00m00", "e01m01", "e01m02", "e02m01", "e03m01"), names);
		// The flag is true at each new episode: e00m00 to e01m01, e01m02 to e02m01, and e02m01 to
		// e03m01. The fifth exit keeps e03m01 and leaves the flag false.
		assertEquals(Arrays.asList(true, false, true, true, false), selects);
		assertEquals("e03m01", world.levelName);
	}

	@Test
	public void savedWorldComesBackWithItsLinks() {
		world.totalKills = 5;
		world.posX = 3.25f;
		Cell door = engine.cellGrid.cells[2][5];
		door.openPos = 0.5f;
		// a full list of visited cells goes out and comes back whole
		while (world.visitedCells.canAdd()) {
			world.visitedCells.add().setPosition(1, 1);
		}
		engine.saveGame();
		// newGame runs before the load, so every value checked must come from the save file.
		engine.newGame();
		assertTrue(engine.loadGame());
		assertEquals(5, world.totalKills);
		assertEquals(3.25f, world.posX, 0);
		Cell loaded = engine.cellGrid.cells[2][5];
		assertEquals(0.5f, loaded.openPos, 0);
		for (Line line = world.autoMapLines.first(); line != null; line = line.next) {
			// Lines find their door again through doorUid, which matches the door cell's uid after
			// loading.
			if (line.doorUid == loaded.uid) {
				assertSame(loaded, line.door);
			}
		}
		assertSame(world.ghosts.first(), world.orbs.first().ghost);
		Actor visited = world.visitedCells.first();
		// After loading, the occupied grid is rebuilt from the visited cells.
		assertTrue(engine.worldRenderer.occupied[visited.y][visited.x]);
		assertFalse(world.visitedCells.canAdd());
	}
}
