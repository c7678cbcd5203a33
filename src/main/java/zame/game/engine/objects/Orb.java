/*
 * Serializable orb tied to a ghost by ghostUid and pooled through next.
 */
package zame.game.engine.objects;

import java.io.Serializable;

/**
 * A glowing orb, linked to the ghost ghostUid that carries it; shown while that ghost is dead.
 */
public class Orb implements Serializable {
	public transient Orb next;
	public float x;
	public float y;
	public int ghostUid = -1;
	public transient Ghost ghost;

	public int getFrame() {
		// With no linked ghost, the orb shows as well.
		return (ghost == null || ghost.health <= 0) ? 0 : -1;
	}
}
