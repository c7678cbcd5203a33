/*
 * Serializable particle data with position, offset and lifetime, linkable into a Pool.
 */
package zame.game.engine.objects;

import java.io.Serializable;

public class Particle implements Serializable {
	public transient Particle next;
	public float x;
	public float y;
	public float z;
	public float offset;
	public long life;
}
