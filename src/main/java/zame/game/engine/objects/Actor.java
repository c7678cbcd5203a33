/*
 * Serializable grid coordinate that is linked through next for a Pool; the link is transient
 * because the Pool writes items one by one.
 */
package zame.game.engine.objects;

import java.io.Serializable;

/**
 * A map cell position, as listed by the visibility pass and kept in World.visitedCells.
 */
public class Actor implements Serializable {
	public transient Actor next;
	public int x;
	public int y;

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void copyFrom(Actor other) {
		x = other.x;
		y = other.y;
	}
}
