/*
 * Door state kept in World.cells and indexed by CellGrid; Engine.canStand sets opening when the
 * player presses against the door.
 */
package zame.game.engine.objects;

import java.io.Serializable;

/**
 * A door on the centre line of its cell. openPos runs from 0 (closed) to 1 (slid fully aside).
 */
public class Cell implements Serializable {
	public transient Cell next;
	public int x;
	public int y;
	public boolean vertical;
	public int texture;
	public float openPos;
	public int uid;
	public boolean opening;

	/**
	 * One frame's move of a door that was asked to open.
	 */
	public void update() {
		if (opening && openPos < 1.0f) {
			// 0.05 per call: a closed door is fully open after 20 calls.
			openPos = Math.min(1.0f, openPos + 0.05f);
		}
	}
}
