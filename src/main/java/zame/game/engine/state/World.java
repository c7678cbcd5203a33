/*
 * Holds the totals carried across levels and everything about the current level: the grids of
 * per-cell data, the camera position and heading, and pools of level objects. It is Serializable
 * so it can be written out as one object. Every grid is allocated at the full 64 x 64, and only
 * width by height of it is in use. Direction reads cellFlags and walls from here when it casts its
 * rays.
 */
package zame.game.engine.state;

import java.io.Serializable;
import java.util.ArrayList;

import zame.game.core.pool.Pool;
import zame.game.engine.objects.Actor;
import zame.game.engine.objects.Beam;
import zame.game.engine.objects.Cell;
import zame.game.engine.objects.Ghost;
import zame.game.engine.objects.Line;
import zame.game.engine.objects.Marker2;
import zame.game.engine.objects.Orb;

/**
 * The whole game state: the player's totals and the current level. Arrays are indexed [y][x];
 * the map is at most 64 x 64.
 */
public class World implements Serializable {
	public String levelName = "e00m00";
	public int totalKills;
	public int totalItems;
	public long totalTime;
	public int totalSecrets;
	public int totalDeaths;
	public boolean needEpisodeSelect;

	public int width;
	public int height;
	public float posX;
	public float posY;
	public float angle;
	/**
	 * Both start at -1, outside any map.
	 */
	public int targetX = -1;
	public int targetY = -1;
	public int hiddenFlags;
	public int shownFlags;

	/**
	 * Per cell; Direction treats a set low bit as a solid cell.
	 */
	public int[][] cellFlags = new int[64][64];
	/**
	 * For a solid cell, the texture Direction gives to every face it shows toward an open cell.
	 */
	public int[][] walls = new int[64][64];
	public int[][] objects = new int[64][64];
	public int[][] decals = new int[64][64];
	public int[][] floor0 = new int[64][64];
	public int[][] floor1 = new int[64][64];
	public int[][] floor2 = new int[64][64];
	public int[][] floor3 = new int[64][64];
	public int[][] ceil0 = new int[64][64];
	public int[][] ceil1 = new int[64][64];
	public int[][] ceil2 = new int[64][64];
	public int[][] ceil3 = new int[64][64];
	public int[][] autoMapFlags = new int[64][64];
	public ArrayList<ArrayList<Marker2>> markers = new ArrayList<>();

	/**
	 * Pool sizes: 4096 automap lines, 256 of each object kind, and 64 * 64 visited cells, one per
	 * map cell.
	 */
	public Pool<Line> autoMapLines = new Pool<>(Line.class, 4096);
	public Pool<Cell> cells = new Pool<>(Cell.class, 256);
	public Pool<Ghost> ghosts = new Pool<>(Ghost.class, 256);
	public Pool<Beam> beams = new Pool<>(Beam.class, 256);
	public Pool<Orb> orbs = new Pool<>(Orb.class, 256);
	public Pool<Actor> visitedCells = new Pool<>(Actor.class, 64 * 64);
}
