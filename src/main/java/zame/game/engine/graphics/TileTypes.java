package zame.game.engine.graphics;

/**
 * Atlas indices of tiles that give light.
 */
public final class TileTypes {
	public static final int[] lightWalls = {};
	public static final int[] lightObjects = {};
	public static final int[] lightDecorations = {};
	public static final int[] lightCeilings = {};
}
