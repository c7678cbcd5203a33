/*
 * Plays the tutorial level frame by frame through GameView's GL callbacks on a GL10 made by
 * HostGl. HostGl.calls records each GL call as text, so the tests can check what a frame drew.
 * setUp creates MainActivity without resuming it, starts a new game and sizes the surface to
 * 800x480. frames empties the call log and moves Robolectric's clock 16 ms before each
 * onDrawFrame, so the log holds only the last frame. The tests steer with keys, touch and the
 * trackball, then check position, angle, the visibility lists and the GL calls.
 */
package zame.game.engine;

import static org.junit.Assert.*;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.Arrays;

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

/** Frames of the tutorial level (e00m00), drawn on the GL stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	private Engine engine;
	private World world;
	private GameView view;

	@Before
	public void setUp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		engine = activity.engine;
		world = engine.world;
		engine.newGame();
		view = new GameView(activity);
		GL10 gl = HostGl.create();
		view.onSurfaceCreated(gl, null);
		view.onSurfaceChanged(gl, 800, 480);
	}

	private void frames(int count) {
		for (int i = 0; i < count; i++) {
			// Only the last frame's calls stay in the log, and both hudDrawsIcon and HostGl.counts
			// depend on that.
			HostGl.calls.clear();
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			view.onDrawFrame(engine.renderer.gl);
		}
	}

	private void key(int keyCode, boolean down) {
		KeyEvent event = new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode);
		// The view must report each key as handled; otherwise the test fails here.
		assertTrue(down ? view.onKeyDown(keyCode, event) : view.onKeyUp(keyCode, event));
	}

	@Test
	public void framesWalkThroughADoorAndRecordWhatIsSeen() {
		frames(2);
		// The clock moved 32 ms over two frames but only 16 ms was counted, so one of the two
		// frames adds no time.
		assertEquals(16, engine.elapsedTime);
		assertEquals(16, world.totalTime);

		// The tutorial shows its whole map at load: forget it to see what frames record. Facing
		// south (270) above the door at (2, 4).
		world.visitedCells.clear();
		world.autoMapLines.clear();
		for (int[] row : world.autoMapFlags) {
			Arrays.fill(row, 0);
		}
		// Runs after the clearing so the renderer's own state matches the emptied world.
		engine.worldRenderer.update();
		world.posX = 2.5f;
		world.posY = 3.5f;
		frames(1);
		Direction d = engine.worldRenderer.visibility;
		assertTrue(d.visitedCount > 0 && d.cellsCount > d.visitedCount && d.segmentsCount > 0);
		for (int i = 0; i < d.cellsCount; i++) {
			Actor a = d.cells[i];
			assertTrue(d.visible[a.y][a.x] && a.y <= 4);
			// The visible cells are ordered: the first visitedCount are open (flag bit 1 clear),
			// and the rest are walls.
			assertEquals(i >= d.visitedCount, (world.cellFlags[a.y][a.x] & 1) != 0);
		}
		for (int i = 0; i < d.segmentsCount; i++) {
			Direction.Segment s = d.segments[i];
			// drawWalls' rule: the cell on the face's side (o) is open and seen, the one across (w) the wall.
			boolean vertical = s.startX == s.endX;
			boolean forward = vertical ? s.startY < s.endY : s.startX < s.endX;
			// Example: a vertical segment from (3, 1) to (3, 2) runs forward, so the open cell is
			// (2, 1) and the wall is (3, 1).
			int ox = vertical ? (forward ? s.startX - 1 : s.startX) : Math.min(s.startX, s.endX);
			int oy = vertical ? Math.min(s.startY, s.endY) : (forward ? s.startY : s.startY - 1);
			int wx = vertical ? (forward ? s.startX : s.startX - 1) : ox;
			int wy = vertical ? oy : (forward ? s.startY - 1 : s.startY);
			assertTrue(d.visible[oy][ox] && (world.cellFlags[oy][ox] & 1) == 0);
			assertEquals(1, world.cellFlags[wy][wx] & 1);
			assertEquals(world.walls[wy][wx], s.texture);
		}
		assertNotNull(world.autoMapLines.first());
		assertTrue(visited(2, 3));

		// Walking south: the door stops the player, opens, lets the player through; a thin wall
		// at (2, 6) stops the player again.
		assertFalse(engine.input.onKeyDown(KeyEvent.KEYCODE_Z));
		key(KeyEvent.KEYCODE_DPAD_UP, true);
		frames(15);
		Cell door = engine.cellGrid.cells[4][2];
		// After 15 frames (240 ms) the player is held at 3.77 while the door is partly open.
		assertEquals(3.77f, world.posY, 0.03f);
		assertTrue(door.openPos > 0.0f && door.openPos < 1.0f);
		frames(60);
		// After 60 more frames the player has passed the door and is stopped at 5.77 by the thin
		// wall.
		assertEquals(5.77f, world.posY, 0.03f);
		assertTrue(visited(2, 5));
		key(KeyEvent.KEYCODE_DPAD_UP, false);

		// A quarter turn left faces east; walking on into the wall.
		key(KeyEvent.KEYCODE_DPAD_LEFT, true);
		frames(30);
		key(KeyEvent.KEYCODE_DPAD_LEFT, false);
		// Turning left raises the angle: 90 degrees over 30 frames, from 270 to 360, which wraps
		// to 0.
		assertEquals(0.0f, world.angle, 0.01f);
		assertEquals(1.0f, engine.dirX, 0.001f);
		key(KeyEvent.KEYCODE_W, true);
		frames(50);
		// Walking east from 2.5, the player stops against the wall at 4.77.
		assertEquals(4.77f, world.posX, 0.03f);
		assertEquals(5.77f, world.posY, 0.03f);
	}

	@Test
	public void touchTrackballAndShortKeyPressesSteer() {
		// A drag 24 px (a twentieth of the height) left and up: 9 degrees left, 0.2 cells on at 0.06 a frame.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 240, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 376, 216, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 376, 216, 0));
		frames(1);
		// 270 plus 9 degrees to the left gives 279.
		assertEquals(279.0f, world.angle, 0.001f);
		// 0.98769 is cos 9°, the part of the 0.06 step that still goes south after the turn.
		assertEquals(1.5f + 0.06f * 0.98769f, world.posY, 0.001f);
		frames(4);
		// The 0.2 cells are used up at 0.06 a frame (0.06, 0.12, 0.18, then 0.2), so the fifth
		// frame adds nothing.
		assertEquals(1.5f + 0.2f * 0.98769f, world.posY, 0.001f);

		// A trackball roll right; a key pressed and let go between two frames still walks a step.
		MotionEvent ball = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 0, 0);
		ball.setSource(InputDevice.SOURCE_TRACKBALL);
		view.onTrackballEvent(ball);
		key(KeyEvent.KEYCODE_DPAD_UP, true);
		key(KeyEvent.KEYCODE_DPAD_UP, false);
		frames(2);
		// The trackball roll right turns the 9 degrees back, so the player faces 270 again.
		assertEquals(270.0f, world.angle, 0.001f);
		// The press between frames still adds one 0.06 step, now straight south.
		assertEquals(1.5f + 0.2f * 0.98769f + 0.06f, world.posY, 0.001f);
	}

	@Test
	public void minimapPathHudAndMirror() {
		// The tutorial shows its map: the minimap, the path's last dot on the exit, the HUD's icon.
		frames(1);
		assertEquals(2, HostGl.counts().get("glOrthof").intValue());
		assertEquals(world.targetX, engine.cellGrid.markerPool.first().cellX);
		assertTrue(HostGl.calls.stream().anyMatch(c -> c.startsWith("glFrustumf(-")));
		assertTrue(hudDrawsIcon());
		world.shownFlags = 0;
		frames(1);
		assertFalse(hudDrawsIcon());
		world.hiddenFlags = 0x20;
		frames(1);
		// Hidden flag 0x20 removes one of the two orthographic passes.
		assertEquals(1, HostGl.counts().get("glOrthof").intValue());

		engine.renderSettings.mirrorScreen = true;
		frames(1);
		// Mirroring swaps left and right in the projection: left becomes 800 and right becomes 0.
		assertTrue(HostGl.calls.contains("glOrthof(800.0, 0.0, 0.0, 480.0, 0.0, 1.0)"));
		assertTrue(HostGl.calls.stream().anyMatch(c -> c.startsWith("glFrustumf(0.0")));
	}

	/** Whether the HUD's batch, after the last glOrthof, drew textured triangles. */
	private boolean hudDrawsIcon() {
		int last = 0;
		for (int i = 0; i < HostGl.calls.size(); i++) {
			last = HostGl.calls.get(i).startsWith("glOrthof") ? i : last;
		}
		// 32888 is GL_TEXTURE_COORD_ARRAY, so this checks whether a textured batch was drawn after
		// the last switch to the orthographic pass.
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
