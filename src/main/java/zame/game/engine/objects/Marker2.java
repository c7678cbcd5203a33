/*
 * Up to four item textures for one map cell, filled by the level load in file order.
 */
package zame.game.engine.objects;

import java.io.Serializable;

/**
 * The items lying in one cell, as atlas indices.
 */
public class Marker2 implements Serializable {
	public int count;
	public int[] textures = new int[4];

	public int getTexture(int index) {
		return textures[index];
	}
}
