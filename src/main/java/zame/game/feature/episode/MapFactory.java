/*
 * Builds and draws the small level map shown on the episode screen. generateMap seeds a Random
 * from the episode and uses depth-first backtracking to lay out a self-avoiding path of the
 * requested number of cells on a 9x5 grid. normalize then moves the path to the origin and records
 * its bounding box. renderMap centres that box on a 360x150 bitmap with 40x30 px cells, links each
 * cell to the next, and highlights the cells before a given index.
 */
package zame.game.feature.episode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import zame.game.R;
import zame.game.core.util.BitmapUtils;

@SuppressWarnings("WeakerAccess")
final class MapFactory
{
	static Bitmap renderMap(Map map, int currentCell, MapImages images)
	{
		// Centres the map on the grid: a width of 3 gives floor((9 - 3) / 2 * 40) = 120 px, and a
		// full height of 5 gives 0.
		float offsetX = (float)Math.floor(((9 - map.width) / 2f) * 40f);
		float offsetY = (float)Math.floor(((5 - map.height) / 2f) * 30f);
		// Nine 40 px columns by five 30 px rows.
		Bitmap bitmap = BitmapUtils.createBitmap(360, 150, "Can't alloc bitmap for map");

		Canvas canvas = new Canvas(bitmap);

		List<MapCell> mapCells = map.cells;
		int cellNum = -1;
		for (MapCell mapCell : mapCells)
		{
			cellNum++;

			// Every cell except the last draws the link to the next one. The link image is placed
			// at the smaller coordinate of the pair, so a link between x 2 and x 3 is drawn at
			// column 2.
			if(cellNum < mapCells.size() - 1)
			{
				MapCell childMapCell = mapCells.get(cellNum + 1);
				if (childMapCell.x == mapCell.x)
				{
					if(childMapCell.y < mapCell.y)
						canvas.drawBitmap(images.verticalLinkImage, offsetX + mapCell.x * 40, offsetY + childMapCell.y * 30, null);
					else
						canvas.drawBitmap(images.verticalLinkImage, offsetX + mapCell.x * 40, offsetY + mapCell.y * 30, null);
				}
				else
				{
					if(childMapCell.x < mapCell.x)
						canvas.drawBitmap(images.horizontalLinkImage, offsetX + childMapCell.x * 40, offsetY + mapCell.y * 30, null);
					else
						canvas.drawBitmap(images.horizontalLinkImage, offsetX + mapCell.x * 40, offsetY + mapCell.y * 30, null);
				}
			}

			// Drawn after its link so the cell covers the link's end. With currentCell 2, cells 0
			// and 1 use the highlight image.
			canvas.drawBitmap((cellNum < currentCell) ? images.cellHighlightImage : images.cellImage, offsetX + mapCell.x * 40, offsetY + mapCell.y * 30, null);
		}

		return(bitmap);
	}

	static Map generateMap(int seed, int size)
	{
		// Negative episodes are moved far from the positive ones: -1 becomes 101 and then 121,
		// while episode 1 becomes 21.
		if(seed < 0)
			seed = 100 - seed;
		seed += 20;

		Random random = new Random(seed);
		int w = 9;
		int h = 5;
		boolean[][] grid = new boolean[h][w];

		Map map = new Map();
		// The path starts at the grid centre, (4, 2).
		int startX = w / 2;
		int startY = h / 2;

		// On failure, for example more than 45 cells, backtracking has removed every cell, so the
		// map stays empty with width and height 0. A size of 0 or less still yields one cell.
		if(carvePath(random, grid, startX, startY, map.cells, size))
			normalize(map);

		return(map);
	}

	private static boolean carvePath(Random random, boolean[][] grid, int x, int y, List<MapCell> cells, int size)
	{
		// Off-grid or already-visited cells end this branch.
		if((x < 0) || (y < 0) || (x >= 9) || (y >= 5) || grid[y][x])
			return(false);

		grid[y][x] = true;
		cells.add(new MapCell(x, y));

		if(size <= 1)
			return(true); // Hurray! All cells are filled

		// Try the four directions in random order
		int closeCells = 4;
		boolean[] usedDirs = {false, false, false, false};
		do
		{
			// dirToTake picks one of the directions not yet tried. The loop below skips used slots
			// until it reaches that one: with usedDirs {true, false, false, false} and dirToTake
			// 1, n ends at 2.
			int dirToTake = random.nextInt(closeCells); // From 0 to closeCells - 1
			int n = 0;
			while(usedDirs[n] || (dirToTake > 0))
			{
				if(!usedDirs[n])
					dirToTake--;
				n++;
			}

			int newX = x;
			int newY = y;
			// 0 is up, 1 right, 2 down and 3 left, since rows grow downward when drawn.
			switch(n)
			{
				case 0:
					newY--;
					break;
				case 1:
					newX++;
					break;
				case 2:
					newY++;
					break;
				case 3:
					newX--;
					break;
			}

			usedDirs[n] = true;

			// size - 1 cells are still needed after this one.
			if(carvePath(random, grid, newX, newY, cells, size - 1))
				return true; // All cells are filled further

		} while(--closeCells > 0); // Backtrack

		// Undoes this cell so another branch can pass through it.
		cells.remove(cells.size() - 1);
		grid[y][x] = false; // No way

		return(false);
	}

	private static void normalize(Map map)
	{
		// Width and height become the largest shifted coordinate plus one, after every cell is
		// moved so the smallest x and y become 0.
		map.width = 0;
		map.height = 0;

		int ox = 9;
		int oy = 5;
		for(MapCell mapCell: map.cells)
		{
			if(mapCell.x < ox)
				ox = mapCell.x;
			if(mapCell.y < oy)
				oy = mapCell.y;
		}
		for(MapCell mapCell: map.cells)
		{
			mapCell.x -= ox;
			mapCell.y -= oy;

			if(mapCell.x + 1 > map.width)
				map.width = mapCell.x + 1;
			if(mapCell.y + 1 > map.height)
				map.height = mapCell.y + 1;
		}
	}

	static class MapImages
	{
		/**
		 * Decoded once and shared by every renderMap call made with this instance.
		 */
		Bitmap cellImage;
		Bitmap cellHighlightImage;
		Bitmap horizontalLinkImage;
		Bitmap verticalLinkImage;

		MapImages(Resources resources)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			cellImage= BitmapFactory.decodeResource(resources, R.drawable.map_cell, options);
			cellHighlightImage = BitmapFactory.decodeResource(resources, R.drawable.map_cell_hl, options);
			horizontalLinkImage = BitmapFactory.decodeResource(resources, R.drawable.map_conn_hor, options);
			verticalLinkImage = BitmapFactory.decodeResource(resources, R.drawable.map_conn_vert, options);
		}
	}

	static class Map
	{
		/**
		 * Cells in path order, which is also level order; width and height stay 0 until normalize
		 * runs.
		 */
		List<MapCell> cells = new ArrayList<>();
		int width = 0;
		int height = 0;
	}

	/**
	 * Mutable because normalize shifts the coordinates in place.
	 */
	private static class MapCell
	{
		int x;
		int y;
		MapCell(int x, int y)
		{
			this.x = x;
			this.y = y;
		}
	}
}
