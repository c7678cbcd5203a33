/*
 * Casts a fan of rays from the camera over the map to collect the cells it can see and the wall
 * faces next to them, for the renderer to draw. compute first clears the visible flags of the
 * previous call's cells, then walks RAYS + 1 rays from cell border to cell border until each
 * leaves the map, meets a solid cell or meets a closed door. A second pass then checks the four
 * sides of every visited cell, listing solid neighbours and adding one segment per solid side.
 * attach must run before compute, since world and grid come from the engine. The visible grid and
 * the cells and segments arrays are reused on every call.
 */
package zame.game.engine.render;

import zame.game.engine.Attachable;
import zame.game.engine.Engine;
import zame.game.engine.objects.Actor;
import zame.game.engine.objects.Cell;
import zame.game.engine.state.World;

/**
 * What the camera sees, found by casting rays across the field of view. cells holds first the
 * visitedCount cells the rays crossed (open cells; a ray stops in a closed door's cell), then the
 * solid cells next to them, up to cellsCount. segments holds the faces between those: each the
 * edge of the open cell from its corner i to corner i + 1 where side i is solid, so that the open
 * cell lies on the side drawWalls looks at.
 */
public class Direction implements Attachable {
	/**
	 * The number of gaps across the field of view, so RAYS + 1 rays are cast and both edges are
	 * included; with a half fov of 0.5 the rays are 1/160 radian apart.
	 */
	private static final int RAYS = 160;

	/**
	 * Corners of a cell in order; edge i runs from corner i to corner i + 1, and side i is the
	 * neighbour across edge i.
	 */
	public static final int[] cornerX = {0, 1, 1, 0};
	public static final int[] cornerY = {0, 0, 1, 1};
	/**
	 * Side 0 is up (y - 1), 1 is right, 2 is down and 3 is left, matching the edges: edge 0 runs
	 * from (0,0) to (1,0), the top edge, whose neighbour is side 0.
	 */
	public static final int[] sideX = {0, 1, 0, -1};
	public static final int[] sideY = {-1, 0, 1, 0};

	public static class Segment {
		public int startX;
		public int startY;
		public int endX;
		public int endY;
		public boolean flipped;
		public int texture;
	}

	/**
	 * Preallocated so compute only moves entries; 64 * 64 is enough because visible keeps any cell
	 * from being listed twice.
	 */
	public Actor[] cells = new Actor[64 * 64];
	public int cellsCount;
	public int visitedCount;
	/**
	 * Four per cell, the most one visited cell can add.
	 */
	public Segment[] segments = new Segment[64 * 64 * 4];
	public int segmentsCount;
	/**
	 * Indexed [y][x]; it is true exactly for the cells listed in cells, because compute clears
	 * only those, so the two must stay in step.
	 */
	public boolean[][] visible = new boolean[64][64];

	private World world;
	private CellGrid grid;

	public Direction() {
		for (int i = 0; i < cells.length; i++) {
			cells[i] = new Actor();
		}

		for (int i = 0; i < segments.length; i++) {
			segments[i] = new Segment();
		}
	}

	@Override
	public void attach(Engine engine) {
		world = engine.world;
		grid = engine.cellGrid;
	}

	/**
	 * angle is the heading in radians; in map coordinates it points along (cos, -sin).
	 */
	public void compute(float x, float y, float angle, float halfFov) {
		// Clears only the cells set by the last call, not the whole 64 x 64 grid.
		for (int i = 0; i < cellsCount; i++) {
			visible[cells[i].y][cells[i].x] = false;
		}

		cellsCount = 0;
		segmentsCount = 0;

		for (int r = 0; r <= RAYS; r++) {
			// r = 0 gives angle - halfFov, r = RAYS gives angle + halfFov, and r = 80 gives the
			// heading itself.
			float a = angle - halfFov + halfFov * 2.0f * r / RAYS;
			float dx = (float)Math.cos(a);
			float dy = -(float)Math.sin(a);
			// Ray length to cross one cell along x and along y, and to the first border of each.
			float unitX = 1.0f / Math.max(Math.abs(dx), 1e-6f);
			float unitY = 1.0f / Math.max(Math.abs(dy), 1e-6f);
			int cx = (int)x;
			int cy = (int)y;
			// Ray length to the first vertical grid line: x = 2.25 heading along +x with dx = 1
			// gives (3 - 2.25) * 1 = 0.75.
			float nextX = ((dx < 0.0f) ? x - cx : cx + 1 - x) * unitX;
			float nextY = ((dy < 0.0f) ? y - cy : cy + 1 - y) * unitY;

			// Ends at the map edge or at a cell with the low flag bit set; that solid cell is not
			// listed here but by the side pass below.
			while (cx >= 0 && cy >= 0 && cx < world.width && cy < world.height && (world.cellFlags[cy][cx] & 1) == 0) {
				// Many rays cross the same cells near the camera; the visible flag keeps each cell
				// listed once.
				if (!visible[cy][cx]) {
					visible[cy][cx] = true;
					cells[cellsCount++].setPosition(cx, cy);
				}

				Cell door = grid.cells[cy][cx];

				// A door cell is still listed, but a door with openPos at zero or below ends the
				// ray, so nothing behind a closed door is seen.
				if (door != null && door.openPos <= 0.0f) {
					break;
				}

				// Steps into whichever neighbour's border the ray reaches first; on a tie it steps
				// along y.
				if (nextX < nextY) {
					nextX += unitX;
					cx += (dx < 0.0f) ? -1 : 1;
				} else {
					nextY += unitY;
					cy += (dy < 0.0f) ? -1 : 1;
				}
			}
		}

		// Entries from here up to cellsCount are the solid neighbours added below.
		visitedCount = cellsCount;

		// Only the visited cells are scanned; the solid cells appended during this loop lie past
		// visitedCount.
		for (int i = 0; i < visitedCount; i++) {
			Actor a = cells[i];

			for (int j = 0; j < 4; j++) {
				int sx = a.x + sideX[j];
				int sy = a.y + sideY[j];

				// Skips neighbours that are off the map or open: a shared edge with an open cell
				// is not a wall.
				if (sx < 0 || sy < 0 || sx >= world.width || sy >= world.height || (world.cellFlags[sy][sx] & 1) == 0) {
					continue;
				}

				// A solid cell next to several visible cells is listed once, but it still gets a
				// segment for each of them.
				if (!visible[sy][sx]) {
					visible[sy][sx] = true;
					cells[cellsCount++].setPosition(sx, sy);
				}

				Segment segment = segments[segmentsCount++];
				// Cell (5,7) with a wall on side 1 gives the edge from (6,7) to (6,8).
				segment.startX = a.x + cornerX[j];
				segment.startY = a.y + cornerY[j];
				segment.endX = a.x + cornerX[(j + 1) % 4];
				segment.endY = a.y + cornerY[(j + 1) % 4];
				// As on block objects, a texture runs along -x on horizontal faces and along +y on
				// vertical ones.
				segment.flipped = (j == 0 || j == 3);
				// Takes the texture of the solid neighbour, not of the visible cell.
				segment.texture = world.walls[sy][sx];
			}
		}
	}
}
