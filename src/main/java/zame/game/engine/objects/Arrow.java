/*
 * Automap debug line from (x0, y0) to (x1, y1), with a type and an age, linkable in a Pool.
 */
package zame.game.engine.objects;

import java.io.Serializable;

/**
 * A short-lived debug line drawn on the automap.
 */
public class Arrow implements Serializable {
	public transient Arrow next;
	public float x0;
	public float y0;
	public float x1;
	public float y1;
	public int type;
	public int age;
}
