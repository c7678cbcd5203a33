package zame.game.engine.render;

import zame.game.engine.Attachable;
import zame.game.engine.Engine;
import zame.game.engine.objects.Actor;

/**
 * What the camera sees: the cells in view and the wall faces in view.
 */
public class Direction implements Attachable {
	/**
	 * Corners of a cell in order; edge i runs from corner i to corner i + 1, and side i is the
	 * neighbour across edge i.
	 */
	public static final int[] cornerX = {0, 1, 1, 0};
	public static final int[] cornerY = {0, 0, 1, 1};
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

	public Actor[] cells = new Actor[64 * 64];
	public int cellsCount;
	public int visitedCount;
	public Segment[] segments = new Segment[64 * 64 * 4];
	public int segmentsCount;
	public boolean[][] visible = new boolean[64][64];

	@Override
	public void attach(Engine engine) {
	}

	public void compute(float x, float y, float angle, float halfFov) {
	}
}
