/*
 * Serializable automap line linked through next for a Pool; a door line saves doorUid, while its
 * door reference is transient.
 */
package zame.game.engine.objects;

import java.io.Serializable;

/**
 * An automap line: type 0 wall, 1 thin wall or block object, 2 door (door linked by doorUid).
 */
public class Line implements Serializable {
	public transient Line next;
	public float startX;
	public float startY;
	public float endX;
	public float endY;
	public boolean vertical;
	public int type;
	public int doorUid;
	public transient Cell door;
}
