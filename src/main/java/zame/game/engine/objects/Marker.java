/*
 * Path dot placed by set() and pooled in CellGrid's marker pool through next.
 */
package zame.game.engine.objects;

import java.io.Serializable;

/**
 * A dot of the traced path: its cell's centre, and the offsets to the centres of the cells before
 * and after it.
 */
public class Marker implements Serializable {
	public transient Marker next;
	public int cellX;
	public int cellY;
	public float x;
	public float y;
	public boolean hasPrev;
	public boolean hasNext;
	public float prevDx;
	public float prevDy;
	public float nextDx;
	public float nextDy;

	public void set(int prevX, int prevY, int x, int y, int nextX, int nextY) {
		cellX = x;
		cellY = y;
		this.x = x + 0.5f;
		this.y = y + 0.5f;
		// A neighbour equal to the cell itself marks that end of the path: set(2,3, 3,3, 3,3)
		// gives a centre of 3.5, 3.5, prevDx of -0.5 and no next.
		hasPrev = (prevX != x || prevY != y);
		hasNext = (nextX != x || nextY != y);
		// Half a cell towards each neighbour, so the dots of two cells meet on their border.
		prevDx = (prevX - x) * 0.5f;
		prevDy = (prevY - y) * 0.5f;
		nextDx = (nextX - x) * 0.5f;
		nextDy = (nextY - y) * 0.5f;
	}
}
