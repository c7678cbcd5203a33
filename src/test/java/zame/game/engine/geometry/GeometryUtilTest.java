/*
 * Checks GeometryUtil's angle helpers and its line-of-sight test, isLineClear, on a 6x6 grid that
 * has one wall at row 3, column 3.
 */
package zame.game.engine.geometry;

import static org.junit.Assert.*;

import org.junit.Test;

public class GeometryUtilTest {
	@Test
	public void anglesAndLinesOfSight() {
		// The vector (1, 1) gives 7π/4 and (1, -1) gives π/4.
		assertEquals(7 * Math.PI / 4, GeometryUtil.vectorAngle(1, 1), 1e-5);
		assertEquals(Math.PI / 4, GeometryUtil.vectorAngle(1, -1), 1e-5);
		// -1/2 is the cosine of 2π/3. With a positive second argument, the result is 2π minus that
		// angle.
		assertEquals(2 * Math.PI / 3, GeometryUtil.angleFromCos(-1, -1, 2), 1e-5);
		assertEquals(2 * Math.PI - 2 * Math.PI / 3, GeometryUtil.angleFromCos(-1, 1, 2), 1e-5);

		int[][] cells = new int[6][6];
		cells[3][3] = 1;
		assertTrue(GeometryUtil.isLineClear(6, 6, cells, 1.5f, 1.5f, 4.5f, 2.5f, 1));
		assertFalse(GeometryUtil.isLineClear(6, 6, cells, 1.5f, 3.5f, 4.5f, 3.5f, 1));
		// Within one column only the row pass can find the wall.
		assertFalse(GeometryUtil.isLineClear(6, 6, cells, 3.5f, 1.5f, 3.5f, 4.5f, 1));
		assertTrue(GeometryUtil.isLineClear(6, 6, cells, 3.5f, 1.5f, 3.5f, 4.5f, 2));
		// An end on the border ring is never clear.
		assertFalse(GeometryUtil.isLineClear(6, 6, cells, 0.5f, 1.5f, 2.5f, 1.5f, 1));
	}
}
