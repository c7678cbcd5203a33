/*
 * Saved ghost state. A level load sets its position, uid, texture, health and angle and stands it
 * at its cell's centre; uid is the number that beams and orbs name in ghostUid.
 */
package zame.game.engine.objects;

import java.io.Serializable;

public class Ghost implements Serializable {
	public transient Ghost next;
	public float x;
	public float y;
	public int health;
	public boolean alerted;
	public float angle;
	public int uid;
	public int texture;
	public int cellX;
	public int cellY;
	public int prevCellX = -1;
	public int prevCellY = -1;
	public int hitTimeout;
	public int attackTimeout;
	public boolean aiming;
	public boolean directional;
	public boolean standing;
	public int dir;
	public long dieTime;
}
