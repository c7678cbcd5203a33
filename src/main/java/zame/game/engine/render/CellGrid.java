package zame.game.engine.render;

import zame.game.core.pool.Pool;
import zame.game.engine.Attachable;
import zame.game.engine.Engine;
import zame.game.engine.objects.Cell;
import zame.game.engine.objects.Marker;

public class CellGrid implements Attachable {
	public Cell[][] cells = new Cell[64][64];
	public Pool<Marker> markerPool = new Pool<>(Marker.class, 256);
	public boolean skipPathTrace;
	public int[][] distanceMap = new int[64][64];

	@Override
	public void attach(Engine engine) {
	}
}
