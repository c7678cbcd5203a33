/*
 * Static helpers for angles and grid sight lines. The two angle methods turn a cosine term and the
 * sign of y into a radian angle in [0, 2π]. isLineClear walks a segment through an integer cell
 * grid and stops at the first cell that has any bit of a mask set.
 */
package zame.game.engine.geometry;

public final class GeometryUtil {
	public static float vectorAngle(float x, float y) {
		float length = (float)Math.sqrt(x * x + y * y);
		// The length is clamped to 1e-9 so a zero vector cannot divide by zero. For (0, 0),
		// acos(0) = π/2 and y is not negative, so the result is 3π/2.
		float a = (float)Math.acos(x / (length < 1e-9f ? 1e-9f : length));
		// Negative y keeps acos in [0, π]; otherwise the angle is mirrored into [π, 2π]. For (1,
		// 1), acos(1/√2) = π/4, so the method returns 7π/4.
		if (y < 0.0f) { return a; } else { return 2.0f * (float)Math.PI - a; }
	}

	public static float angleFromCos(float cosine, float y, float length) {
		float a = (float)Math.acos(cosine / (length < 1e-9f ? 1e-9f : length));
		if (y < 0.0f) { return a; } else { return 2.0f * (float)Math.PI - a; }
	}

	public static boolean isLineClear(int width, int height, int[][] cells, float x0, float y0, float x1, float y1, int what) {
		int x0i = (int)x0;
		int y0i = (int)y0;
		int x1i = (int)x1;
		int y1i = (int)y1;
		int xm = width - 1;
		int ym = height - 1;

		// Any endpoint on or beyond the border ring fails at once, which keeps both stepping loops
		// inside the array.
		if (x0i <= 0 || x0i >= xm || y0i <= 0 || y0i >= ym || x1i <= 0 || x1i >= xm || y1i <= 0 || y1i >= ym) {
			return false;
		}

		// This pass tests the cell entered at each column boundary. For x0 = 2.3 and x1 = 4.7,
		// xstep is 1 and fpart is 0.7, so columns 3 and 4 are sampled and the loop stops at xlimit
		// 5.
		if (x0i != x1i) {
			int xstep = -1;
			float fpart = x0 - x0i;
			if (x1i > x0i) { xstep = 1; fpart = 1.0f - fpart; }
			float dydx = (y1 - y0) / (x1 >= x0 ? x1 - x0 : x0 - x1);
			float yis = dydx * fpart + y0;
			int xis = x0i + xstep;
			int xlimit = x1i + xstep;
			while (true) {
				if ((cells[(int)yis][xis] & what) != 0) { return false; }
				yis += dydx;
				xis += xstep;
				if (xis == xlimit) { break; }
			}
		}

		// The same walk is repeated over row boundaries, so cells entered vertically are also
		// checked.
		if (y0i != y1i) {
			int ystep = -1;
			float fpart = y0 - y0i;
			if (y1i > y0i) { ystep = 1; fpart = 1.0f - fpart; }
			float dxdy = (x1 - x0) / (y1 >= y0 ? y1 - y0 : y0 - y1);
			float xis = dxdy * fpart + x0;
			int yis = y0i + ystep;
			int ylimit = y1i + ystep;
			while (true) {
				if ((cells[yis][(int)xis] & what) != 0) { return false; }
				xis += dxdy;
				yis += ystep;
				if (yis == ylimit) { break; }
			}
		}

		return true;
	}
}
