/*
 * Per-level grids derived from the World after every load: which door stands in each cell, and how
 * many steps each cell is from the exit. update() clears both, places the doors from World.cells,
 * then runs a breadth-first search outward from the target.
 */
package zame.game.engine.render;

import zame.game.core.pool.Pool;
import zame.game.engine.Attachable;
import zame.game.engine.Engine;
import zame.game.engine.objects.Cell;
import zame.game.engine.objects.Marker;
import zame.game.engine.state.World;

public class CellGrid implements Attachable {
	/** Cell flags that block the way: solid wall, object, block object, thin wall. Doors do not. */
	public static final int BLOCKING = 1 | 8 | 0x200 | 0x1000;

	public Cell[][] cells = new Cell[64][64];
	public Pool<Marker> markerPool = new Pool<>(Marker.class, 256);
	public boolean skipPathTrace;
	public int[][] distanceMap = new int[64][64];

	private World world;

	@Override
	public void attach(Engine engine) {
		world = engine.world;
	}

	/**
	 * After every load: the door at each cell, and the steps from each cell to the target over
	 * cells without BLOCKING flags; Integer.MAX_VALUE where the target can't be reached. The
	 * level's border ring is solid, so the walk never leaves the map.
	 */
	public void update() {
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				cells[y][x] = null;
				distanceMap[y][x] = Integer.MAX_VALUE;
			}
		}
		for (Cell cell = world.cells.first(); cell != null; cell = cell.next) {
			cells[cell.y][cell.x] = cell;
		}
		// With no exit line, every distance stays at Integer.MAX_VALUE.
		if (world.targetX < 0 || world.targetY < 0) {
			return;
		}
		// Each cell enters the queue once, when it first gets a distance, so 64 * 64 entries
		// always suffice; each entry is encoded as y * 64 + x.
		int[] queue = new int[64 * 64];
		int head = 0;
		int tail = 0;
		distanceMap[world.targetY][world.targetX] = 0;
		queue[tail++] = world.targetY * 64 + world.targetX;
		while (head < tail) {
			int x = queue[head] % 64;
			int y = queue[head++] / 64;
			for (int i = 0; i < 4; i++) {
				int ax = x + Direction.sideX[i];
				int ay = y + Direction.sideY[i];
				// A cell is enqueued only while unvisited, and breadth-first order makes that
				// first distance the shortest: a cell three moves from the exit gets 3.
				if ((world.cellFlags[ay][ax] & BLOCKING) == 0 && distanceMap[ay][ax] == Integer.MAX_VALUE) {
					distanceMap[ay][ax] = distanceMap[y][x] + 1;
					queue[tail++] = ay * 64 + ax;
				}
			}
		}
	}
}
