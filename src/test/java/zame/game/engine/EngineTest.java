package zame.game.engine;

import static org.junit.Assert.*;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import gl.HostGl;
import zame.game.engine.objects.Actor;
import zame.game.engine.objects.Cell;
import zame.game.engine.render.Direction;
import zame.game.engine.state.World;
import zame.game.feature.episode.GameView;
import zame.game.feature.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	// A door (D) between two rooms.
	private static final String[] MAP = {"#######", "#..#..#", "#..D..#", "#..#..#", "#######"};

	private Engine engine;
	private World world;
	private GameView view;
	private Cell door;

	@Before
	public void setUp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		engine = activity.engine;
		world = engine.world;
		world.width = 7;
		world.height = 5;
		for (int y = 0; y < 5; y++) {
			for (int x = 0; x < 7; x++) {
				char c = MAP[y].charAt(x);
				world.cellFlags[y][x] = (c == '#') ? 1 : 0;
				world.walls[y][x] = (c == '#') ? 5 + x : 0;
				world.floor0[y][x] = world.floor1[y][x] = world.floor2[y][x] = world.floor3[y][x] = (c == '#') ? 0 : 20;
			}
		}
		door = world.cells.add();
		door.x = 3;
		door.y = 2;
		door.vertical = true;
		engine.cellGrid.cells[2][3] = door;
		world.posX = 1.5f;
		world.posY = 2.5f;
		view = new GameView(activity);
		GL10 gl = HostGl.create();
		view.onSurfaceCreated(gl, null);
		view.onSurfaceChanged(gl, 800, 480);
	}

	private void frames(int count) {
		for (int i = 0; i < count; i++) {
			HostGl.calls.clear();
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			view.onDrawFrame(engine.renderer.gl);
		}
	}

	private void key(int keyCode, boolean down) {
		KeyEvent event = new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode);
		assertTrue(down ? view.onKeyDown(keyCode, event) : view.onKeyUp(keyCode, event));
	}

	@Test
	public void framesMoveThePlayerThroughADoorAndRecordWhatIsSeen() {
		frames(2);
		assertEquals(16, engine.elapsedTime);
		assertEquals(16, world.totalTime);

		// Looking east from (1, 2): the door stops the rays, the faces around are in view.
		Direction d = engine.worldRenderer.visibility;
		assertTrue(d.visitedCount > 0 && d.cellsCount > d.visitedCount && d.segmentsCount > 0);
		for (int i = 0; i < d.cellsCount; i++) {
			Actor a = d.cells[i];
			assertTrue(d.visible[a.y][a.x]);
			assertEquals(i >= d.visitedCount, world.cellFlags[a.y][a.x] == 1);
			assertTrue(a.x < 4);
		}
		for (int i = 0; i < d.segmentsCount; i++) {
			Direction.Segment s = d.segments[i];
			// drawWalls' rule: the cell on the face's side (o) is open and seen, the one across (w) the wall.
			boolean vertical = s.startX == s.endX;
			boolean forward = vertical ? s.startY < s.endY : s.startX < s.endX;
			int ox = vertical ? (forward ? s.startX - 1 : s.startX) : Math.min(s.startX, s.endX);
			int oy = vertical ? Math.min(s.startY, s.endY) : (forward ? s.startY : s.startY - 1);
			int wx = vertical ? (forward ? s.startX : s.startX - 1) : ox;
			int wy = vertical ? oy : (forward ? s.startY - 1 : s.startY);
			assertTrue(d.visible[oy][ox] && world.cellFlags[oy][ox] == 0);
			assertEquals(1, world.cellFlags[wy][wx]);
			assertEquals(world.walls[wy][wx], s.texture);
		}
		assertNotNull(world.autoMapLines.first());
		assertTrue(visited(1, 2));

		// Walking east: the door stops the player, opens, then lets the player through.
		assertFalse(engine.input.onKeyDown(KeyEvent.KEYCODE_Z));
		key(KeyEvent.KEYCODE_DPAD_UP, true);
		frames(25);
		assertEquals(2.77f, world.posX, 0.03f);
		assertTrue(door.openPos > 0.0f && door.openPos < 1.0f);
		frames(70);
		assertEquals(5.77f, world.posX, 0.03f);
		assertTrue(visited(5, 2));
		key(KeyEvent.KEYCODE_DPAD_UP, false);

		// Turning left to face north, then walking into the wall.
		key(KeyEvent.KEYCODE_DPAD_LEFT, true);
		frames(30);
		key(KeyEvent.KEYCODE_DPAD_LEFT, false);
		assertEquals(90.0f, world.angle, 0.01f);
		assertEquals(1.0f, engine.dirY, 0.001f);
		key(KeyEvent.KEYCODE_W, true);
		frames(40);
		assertEquals(1.23f, world.posY, 0.03f);
		assertEquals(5.77f, world.posX, 0.03f);
	}

	@Test
	public void touchAndTrackballSteer() {
		// Held 120 px left and 240 px (half the height) up from where it went down.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 240, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 280, 0, 0));
		frames(1);
		assertEquals(2.0f, world.angle, 0.001f);
		assertEquals(1.6f, world.posX, 0.001f);
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 280, 0, 0));
		MotionEvent ball = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 0, 0);
		ball.setSource(InputDevice.SOURCE_TRACKBALL);
		view.onTrackballEvent(ball);
		frames(2);
		assertEquals(353.0f, world.angle, 0.001f);
		assertEquals(1.6f, world.posX, 0.001f);
	}

	@Test
	public void minimapHudAndMirror() {
		frames(1);
		assertEquals(2, HostGl.counts().get("glOrthof").intValue());
		assertTrue(HostGl.calls.stream().anyMatch(c -> c.startsWith("glFrustumf(-")));
		assertFalse(hudDrawsIcon());
		world.hiddenFlags = 0x20;
		frames(1);
		assertEquals(1, HostGl.counts().get("glOrthof").intValue());

		// A level with the whole map shown: every open cell is on the automap, the HUD shows the icon.
		world.hiddenFlags = 0;
		world.shownFlags = 0x20;
		frames(1);
		assertTrue(hudDrawsIcon());
		int count = 0;
		for (Actor a = world.visitedCells.first(); a != null; a = a.next) {
			count++;
		}
		assertEquals(13, count);

		engine.renderSettings.mirrorScreen = true;
		frames(1);
		assertTrue(HostGl.calls.contains("glOrthof(800.0, 0.0, 0.0, 480.0, 0.0, 1.0)"));
		assertTrue(HostGl.calls.stream().anyMatch(c -> c.startsWith("glFrustumf(0.0")));
	}

	/** Whether the HUD's batch, the last one after the last glOrthof, drew textured triangles. */
	private boolean hudDrawsIcon() {
		int last = HostGl.calls.lastIndexOf(HostGl.calls.stream().filter(c -> c.startsWith("glOrthof")).reduce((a, b) -> b).get());
		return HostGl.calls.subList(last, HostGl.calls.size()).contains("glEnableClientState(32888)");
	}

	private boolean visited(int x, int y) {
		for (Actor a = world.visitedCells.first(); a != null; a = a.next) {
			if (a.x == x && a.y == y) {
				return true;
			}
		}
		return false;
	}
}
