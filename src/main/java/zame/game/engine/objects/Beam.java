/*
 * Serializable projectile state; after a load, ghost is null and ghostUid names the beam's owner.
 */
package zame.game.engine.objects;

import java.io.Serializable;

/**
 * A shot on its way, fired by the ghost ghostUid; tick counts its frames up to type.duration.
 */
public class Beam implements Serializable {
	public enum Type {
		FIRE(40.0f);

		public final float duration;

		Type(float duration) {
			this.duration = duration;
		}
	}

	public transient Beam next;
	public float x;
	public float y;
	public float tick;
	public Type type = Type.FIRE;
	public int ghostUid = -1;
	public transient Ghost ghost;

	/**
	 * One of four frames, cycling every four ticks; -1 once the beam has run its time.
	 */
	public int getFrame() {
		// Tick 13 gives 13 / 4 = 3, so frame 3; tick 17 gives 4 % 4 = 0; tick 40 or later gives
		// -1.
		return (tick < type.duration) ? ((int)tick / 4) % 4 : -1;
	}
}
