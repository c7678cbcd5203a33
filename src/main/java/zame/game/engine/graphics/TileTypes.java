/*
 * Per-layer tables of the atlas indices treated as light sources; each holds one index.
 */
package zame.game.engine.graphics;

/**
 * Atlas indices of tiles that give light.
 */
public final class TileTypes {
	public static final int[] lightWalls = {41};
	public static final int[] lightObjects = {81};
	public static final int[] lightDecorations = {111};
	public static final int[] lightCeilings = {71};
}
