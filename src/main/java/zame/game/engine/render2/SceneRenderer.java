/*
 * Draws the automap overlay and keeps its data up to date. attach must run first, because it
 * caches the engine's renderer, cell grid, world renderer and world for every other method. draw
 * queues lines for explored walls, doors, decal chevrons, path markers and visited cells holding
 * objects or items, plus ghost markers on a ring, with extra geometry while view.dirty is set. It
 * then rotates the map to the camera heading and adds a fixed player triangle on top.
 * updateWallMarks fills autoMapLines and visitedCells from the grid, using autoMapFlags bits to
 * avoid duplicates, and tracePath fills the marker pool that draw animates.
 */
package zame.game.engine.render2;

import zame.game.engine.Attachable;
import zame.game.engine.Engine;
import zame.game.engine.graphics.Renderer;
import zame.game.engine.objects.Actor;
import zame.game.engine.objects.Arrow;
import zame.game.engine.objects.Beam;
import zame.game.engine.objects.Cell;
import zame.game.engine.objects.Ghost;
import zame.game.engine.objects.Line;
import zame.game.engine.objects.Marker;
import zame.game.engine.objects.Orb;
import zame.game.engine.render.CellGrid;
import zame.game.engine.render.Direction;
import zame.game.engine.render.WorldRenderer;
import zame.game.engine.state.World;

public class SceneRenderer implements Attachable {
	private Engine game;
	private Renderer renderer;
	private CellGrid map;
	private WorldRenderer view;
	private World world;

	@Override
	public void attach(Engine game) {
		this.game = game;
		renderer = game.renderer;
		map = game.cellGrid;
		view = game.worldRenderer;
		world = game.world;
	}

	public void draw() {
		// Bit 0x20 of hiddenFlags suppresses the whole map; drawMapIcon checks the same bit.
		if ((world.hiddenFlags & 0x20) != 0) { return; }

		float cx;
		// The ortho view spans ±ratio*30 horizontally. With ratio 1.5, cx is 33, placing the map
		// centre 12 units from the right edge, or at -33 when the screen is mirrored.
		if (game.renderSettings.mirrorScreen) { cx = 12.0f - game.ratio * 30.0f; } else { cx = game.ratio * 30.0f - 12.0f; }
		float camX = view.cameraX;
		float camY = view.cameraY;

		renderer.resetBatch();
		renderer.setColorAndAlpha(1.0f, 1.0f, 1.0f, 0.75f);
		renderer.setQuadDefaults(-10.5f, -10.5f, 10.5f, 10.5f);
		renderer.placeQuad0(3);
		renderer.setOrtho(game.ratio * -30.0f, game.ratio * 30.0f, -30.0f, 30.0f, 0.0f, 1.0f);
		renderer.gl.glTranslatef(cx, 18.0f, 0.0f);
		renderer.drawBatch(156, 2);

		renderer.resetBatch();

		// The visibility cells are drawn as crosses: the first visitedCount entries in bright
		// green and the rest, up to cellsCount, in a dimmer colour.
		if (view.dirty) {
			renderer.setColorFour(0.0f, 1.0f, 0.0f, 1.0f);
			for (int i = 0, n = view.visibility.visitedCount; i < n; i++) {
				Actor a = view.visibility.cells[i];
				renderer.addLine(a.x, -a.y, a.x + 1.0f, -a.y - 1.0f);
				renderer.addLine(a.x, -a.y - 1.0f, a.x + 1.0f, -a.y);
			}

			renderer.setColorFirstTwo(0.0f, 0.5f, 0.0f);
			for (int i = view.visibility.visitedCount, n = view.visibility.cellsCount; i < n; i++) {
				Actor a = view.visibility.cells[i];
				renderer.addLine(a.x, -a.y, a.x + 1.0f, -a.y - 1.0f);
				renderer.addLine(a.x, -a.y - 1.0f, a.x + 1.0f, -a.y);
			}
		}

		renderer.setColorFour(1.0f, 1.0f, 1.0f, 0.75f);
		Line line = world.autoMapLines.first();
		while (line != null) {
			if (line.door != null) {
				float x0 = line.startX;
				float y0 = line.startY;
				float x1 = line.endX;
				float y1 = line.endY;
				// The start point moves by door.openPos along the line's axis, so the drawn door
				// shrinks as it opens. A horizontal door from x 3 to 4 with openPos 0.5 is drawn
				// from 3.5 to 4.
				if (line.vertical) { y0 += line.door.openPos; } else { x0 += line.door.openPos; }
				renderer.addLine(x0, -y0, x1, -y1);
			} else {
				renderer.addLine(line.startX, -line.startY, line.endX, -line.endY);
			}
			line = line.next;
		}

		int[][] flags = world.cellFlags;
		int[][] decals = world.decals;
		boolean[][] occupied = view.occupied;
		// lphase repeats from 0 to 1 every 1000 units of elapsedTime; for example, 2250 gives
		// 0.25.
		float lphase = (game.elapsedTime % 1000) / 1000.0f;
		Actor arrowCell = world.visitedCells.first();
		while (arrowCell != null) {
			// Only decal values 36 to 39 choose a chevron orientation; other non-zero values draw
			// nothing.
			int light = decals[arrowCell.y][arrowCell.x];
			if (light != 0) {
				float x = arrowCell.x;
				float y = arrowCell.y;
				float lightTime = 0.5f;
				float tnow = lphase;
				float trev = 1.0f - lphase;
				// tphase starts in [-0.5, 0) and moves 0.5 for the second chevron. With lphase
				// 0.4, the offsets are -0.3 and 0.2 and the alphas are 0.4 and 0.6.
				float tphase = -lightTime + lphase * lightTime;
				// two chevrons per cell, sliding and fading in the light's direction
				for (int f = 0; f < 2; f++) {
					renderer.setAlpha(f == 0 ? tnow : trev);
					switch (light) {
						case 36: {
							renderer.addLine(x + 0.25f, -(y + 0.75f - tphase), x + 0.5f, -(y + 0.25f - tphase));
							renderer.addLine(x + 0.5f, -(y + 0.25f - tphase), x + 0.75f, -(y + 0.75f - tphase));
							break;
						}
						case 37: {
							renderer.addLine(x + 0.25f + tphase, -(y + 0.75f), x + 0.75f + tphase, -(y + 0.5f));
							renderer.addLine(x + 0.75f + tphase, -(y + 0.5f), x + 0.25f + tphase, -(y + 0.25f));
							break;
						}
						case 38: {
							renderer.addLine(x + 0.25f, -(y + 0.25f + tphase), x + 0.5f, -(y + 0.75f + tphase));
							renderer.addLine(x + 0.5f, -(y + 0.75f + tphase), x + 0.75f, -(y + 0.25f + tphase));
							break;
						}
						case 39: {
							renderer.addLine(x + 0.75f - tphase, -(y + 0.75f), x + 0.25f - tphase, -(y + 0.5f));
							renderer.addLine(x + 0.25f - tphase, -(y + 0.5f), x + 0.75f - tphase, -(y + 0.25f));
							break;
						}
					}
					tphase += lightTime;
				}
			}

			arrowCell = arrowCell.next;
		}

		renderer.setColorAndAlpha(1.0f, 1.0f, 1.0f, 1.0f);
		Marker trace = map.markerPool.first();
		while (trace != null) {
			// Markers show only in cells that updateWallMarks has flagged in occupied.
			if (occupied[trace.cellY][trace.cellX]) {
				if (trace.hasPrev) {
					// The incoming dot slides from trace + prevD at lphase 0 to the trace point at
					// lphase 1, while the outgoing dot moves from the point toward nextD. Together
					// they make the path appear to flow each cycle.
					float dt = 1.0f - lphase;
					float x = trace.x + trace.prevDx * dt;
					float y = trace.y + trace.prevDy * dt;
					drawMarker(x, y);
				}
				if (trace.hasNext) {
					float dt = lphase;
					float x = trace.x + trace.nextDx * dt;
					float y = trace.y + trace.nextDy * dt;
					drawMarker(x, y);
				}
			}
			trace = trace.next;
		}

		renderer.setAlpha(0.5f);
		Actor objectCell = world.visitedCells.first();
		while (objectCell != null) {
			// Cells with any bit of 0x20008 get a 0.5-wide square centred in the cell; cells with
			// bit 4 in the next loop get a diamond.
			if ((flags[objectCell.y][objectCell.x] & 0x20008) != 0) {
				float x = objectCell.x + 0.25f, y = objectCell.y + 0.25f;
				renderer.addLine(x, -y, x + 0.5f, -y);
				renderer.addLine(x + 0.5f, -y, x + 0.5f, -y - 0.5f);
				renderer.addLine(x + 0.5f, -y - 0.5f, x, -y - 0.5f);
				renderer.addLine(x, -y - 0.5f, x, -y);
			}
			objectCell = objectCell.next;
		}
		Actor itemCell = world.visitedCells.first();
		while (itemCell != null) {
			if ((flags[itemCell.y][itemCell.x] & 4) != 0) {
				float x = itemCell.x, y = itemCell.y;
				renderer.addLine(x + 0.5f, -y - 0.25f, x + 0.75f, -y - 0.5f);
				renderer.addLine(x + 0.75f, -y - 0.5f, x + 0.5f, -y - 0.75f);
				renderer.addLine(x + 0.5f, -y - 0.75f, x + 0.25f, -y - 0.5f);
				renderer.addLine(x + 0.25f, -y - 0.5f, x + 0.5f, -y - 0.25f);
			}
			itemCell = itemCell.next;
		}

		// living ghosts are marked on a circle around the camera, in their direction
		renderer.setColorAndAlpha(1.0f, 0.0f, 0.0f, 0.5f);
		Ghost ghost = world.ghosts.first();
		while (ghost != null) {
			if (ghost.health > 0) {
				float x = ghost.x - camX;
				float y = ghost.y - camY;
				// Each ghost is projected onto a ring of radius 9.95 around the camera. A ghost 3
				// right and 4 down is 5 away, so its marker lands at the camera plus (5.97, 7.96).
				float len = Math.max(1.0e-9f, (float)Math.sqrt(x * x + y * y));
				drawMarker(x / len * 9.95f + camX, y / len * 9.95f + camY);
			}
			ghost = ghost.next;
		}

		if (view.dirty) {
			renderer.setAlpha(1.0f);
			Ghost g = world.ghosts.first();
			while (g != null) {
				if (g.health <= 0) {
					renderer.setColorFirstTwo(0.5f, 0.0f, 0.5f);
				} else if (g.alerted) {
					renderer.setColorFirstTwo(1.0f, 0.0f, 0.0f);
				} else {
					renderer.setColorFirstTwo(0.0f, 0.0f, 1.0f);
				}
				// The angle in degrees is converted to radians and gives a 0.75-long heading line.
				// That vector, scaled to a quarter, is then swapped into a perpendicular crossbar
				// 0.375 long.
				float ex = (float)Math.cos(g.angle * 0.017453292f) * 0.75f;
				float ey = (float)Math.sin(g.angle * 0.017453292f) * 0.75f;
				renderer.addLine(g.x, -g.y, g.x + ex, -g.y + ey);
				ex *= 0.25f;
				ey *= 0.25f;
				renderer.addLine(g.x + ey, -g.y - ex, g.x - ey, -g.y + ex);
				g = g.next;
			}

			renderer.setColorFirstTwo(1.0f, 0.0f, 0.5f);
			Beam beam = world.beams.first();
			while (beam != null) {
				float x = beam.x;
				float y = beam.y;
				renderer.addLine(x, -y + 0.125f, x + 0.125f, -y);
				renderer.addLine(x + 0.125f, -y, x, -y - 0.125f);
				renderer.addLine(x, -y - 0.125f, x - 0.125f, -y);
				renderer.addLine(x - 0.125f, -y, x, -y + 0.125f);
				beam = beam.next;
			}

			renderer.setColorFirstTwo(1.0f, 0.5f, 0.5f);
			for (Orb orb = world.orbs.first(); orb != null; orb = orb.next) {
				float x = orb.x;
				float y = orb.y;
				renderer.addLine(x, -y + 0.125f, x + 0.125f, -y);
				renderer.addLine(x + 0.125f, -y, x, -y - 0.125f);
				renderer.addLine(x, -y - 0.125f, x - 0.125f, -y);
				renderer.addLine(x - 0.125f, -y, x, -y + 0.125f);
			}

			// arrows are released after being drawn for more than 10 frames
			Arrow arrow = view.fxPool.first();
			while (arrow != null) {
				// next is read before remove, so the walk can continue even if removal relinks
				// this arrow.
				Arrow next = arrow.next;
				if (arrow.type == 1) {
					renderer.setColorFirstTwo(0.0f, 1.0f, 0.0f);
				} else if (arrow.type == 2) {
					renderer.setColorFirstTwo(0.5f, 0.5f, 0.5f);
				} else if (arrow.type == 4) {
					renderer.setColorFirstTwo(0.0f, 1.0f, 0.0f);
				} else if (arrow.type == 5) {
					renderer.setColorFirstTwo(1.0f, 0.0f, 0.0f);
				} else {
					renderer.setColorFirstTwo(0.0f, 0.0f, 1.0f);
				}
				renderer.addLine(arrow.x0, -arrow.y0, arrow.x1, -arrow.y1);
				arrow.age++;
				if (arrow.age > 10) {
					view.fxPool.remove(arrow);
				}
				arrow = next;
			}

			renderer.setColorFour(1.0f, 1.0f, 0.0f, 1.0f);
			for (int i = 0, n = view.visibility.segmentsCount; i < n; i++) {
				Direction.Segment segment = view.visibility.segments[i];
				renderer.addLine(segment.startX, -segment.startY, segment.endX, -segment.endY);
			}
		}

		renderer.flushVertices();

		// Rotating by 90 - cameraAngle turns the map so the camera heading points up. camY is
		// added, not subtracted, because world y is drawn negated. The push keeps the map's place
		// for the player's triangle below.
		renderer.pushMatrix();
		renderer.gl.glRotatef(90.0f - view.cameraAngle, 0.0f, 0.0f, 1.0f);
		renderer.gl.glTranslatef(-camX, camY, 0.0f);

		renderer.draw(272);

		renderer.popMatrix();

		renderer.resetBatch();
		renderer.setColorFour(1.0f, 1.0f, 1.0f, 1.0f);
		// The triangle is drawn after popMatrix and is not rotated. Its tip sits at (0, 0.5),
		// pointing up, which is the direction the rotated map puts the camera heading.
		renderer.addLine(-0.4f, -0.5f, 0.0f, 0.5f);
		renderer.addLine(0.0f, 0.5f, 0.4f, -0.5f);
		renderer.addLine(-0.4f, -0.5f, 0.4f, -0.5f);
		renderer.draw(272);
	}

	/**
	 * Emits a 0.3-unit square centred on the world point, with y negated like every other vertex.
	 */
	private void drawMarker(float x, float y) {
		renderer.setQuadDefaults(x - 0.15f, -(y - 0.15f), x + 0.15f, -(y + 0.15f));
		renderer.flushVertices();
	}

	/**
	 * Scans every cell once. Cells with bit 1 set outline the edges shared with neighbours where
	 * bit 1 is clear. Cells with bit 0x1000 get a centre line of type 1. Cells with bit 0x200 and
	 * a non-zero wall outline edges toward neighbours lacking 0x201. Any other cell with a door
	 * object gets a type 2 line tied to that door. Finally, each cell without bit 1 joins
	 * visitedCells once.
	 */
	public void updateWallMarks() {
		int[][] walls = world.walls;
		int[][] flags = world.cellFlags;
		int[][] marks = world.autoMapFlags;
		Cell[][] cells = map.cells;
		boolean[][] occupied = view.occupied;

		int y = 0, height = world.height;
		while (y < height) {
			int x = 0, width = world.width;
			while (x < width) {
				int wall = walls[y][x];
				int mask = flags[y][x];
				Cell cell = cells[y][x];

				if ((mask & 1) != 0) {
					for (int i = 0; i < 4; i++) {
						int ax = x + Direction.sideX[i];
						int ay = y + Direction.sideY[i];
						// The neighbour test uses > 0, so neighbours in row 0 or column 0 never
						// produce an edge.
						if (ax > 0 && ay > 0 && ax < width && ay < height && (flags[ay][ax] & 1) == 0) {
							int bit;
							int x0 = x + Direction.cornerX[i];
							int y0 = y + Direction.cornerY[i];
							// Each edge runs from corner i to corner (i + 1) % 4 and is recorded
							// on the cell at the smaller corner coordinates, bit 1 for sides 0 and
							// 2 and bit 2 for sides 1 and 3.
							int idx = (i + 1) % 4;
							int x1 = x + Direction.cornerX[idx];
							int y1 = y + Direction.cornerY[idx];
							int minx = (x0 < x1 ? x0 : x1);
							int miny = (y0 < y1 ? y0 : y1);
							if (i == 0 || i == 2) { bit = 1; } else { bit = 2; }
							if ((marks[miny][minx] & bit) == 0) {
								// The mark is set only when a line can be added, so an edge
								// skipped because the list is full is retried on a later call.
								if (world.autoMapLines.canAdd()) {
									marks[miny][minx] |= bit;
									view.addSegment(x0, y0, x1, y1, 0);
								}
							}
						}
					}
				} else {
					if ((mask & 0x1000) != 0) {
						float startX;
						float startY;
						float endX;
						float endY;
						boolean vertical;
						// Bit 0x2000 picks the orientation of a line through the cell centre.
						// Vertical at (5, 2) gives (5.5, 2) to (5.5, 3).
						vertical = ((mask & 0x2000) != 0);
						if (vertical) {
							startX = x + 0.5f;
							startY = y + 0.0f;
							endX = startX;
							endY = startY + 1.0f;
						} else {
							startX = x + 0.0f;
							startY = y + 0.5f;
							endX = startX + 1.0f;
							endY = startY;
						}

						if ((marks[y][x] & 4) == 0) {
							if (world.autoMapLines.canAdd()) {
								marks[y][x] |= 4;
								Line o = world.autoMapLines.add();
								o.startX = startX;
								o.startY = startY;
								o.endX = endX;
								o.endY = endY;
								o.vertical = vertical;
								o.type = 1;
								o.doorUid = -1;
								o.door = null;
							}
						}
					} else if ((mask & 0x200) != 0 && wall != 0) {
						for (int i = 0; i < 4; i++) {
							int ax = x + Direction.sideX[i];
							int ay = y + Direction.sideY[i];
							if (ax > 0 && ay > 0 && ax < width && ay < height && (flags[ay][ax] & 0x201) == 0) {
								int bit;
								int x0 = x + Direction.cornerX[i];
								int y0 = y + Direction.cornerY[i];
								int idx = (i + 1) % 4;
								int x1 = x + Direction.cornerX[idx];
								int y1 = y + Direction.cornerY[idx];
								int minx = (x0 < x1 ? x0 : x1);
								int miny = (y0 < y1 ? y0 : y1);
								if (i == 0 || i == 2) { bit = 1; } else { bit = 2; }
								if ((marks[miny][minx] & bit) == 0) {
									if (world.autoMapLines.canAdd()) {
										marks[miny][minx] |= bit;
										view.addSegment(x0, y0, x1, y1, 1);
									}
								}
							}
						}
					} else {
						// The line is placed and marked by the door cell's own coordinates.
						// Keeping door and doorUid lets draw shift the line by openPos.
						if (cell != null) {
							float startX;
							float startY;
							float endX;
							float endY;
							startX = cell.x;
							startY = cell.y;
							if (cell.vertical) {
								startX += 0.5f;
							} else {
								startY += 0.5f;
							}
							if (cell.vertical) {
								endX = startX + 0.0f;
								endY = startY + 1.0f;
							} else {
								endX = startX + 1.0f;
								endY = startY + 0.0f;
							}

							if ((marks[cell.y][cell.x] & 4) == 0) {
								if (world.autoMapLines.canAdd()) {
									marks[cell.y][cell.x] |= 4;
									Line o = world.autoMapLines.add();
									o.startX = startX;
									o.startY = startY;
									o.endX = endX;
									o.endY = endY;
									o.vertical = cell.vertical;
									o.type = 2;
									o.doorUid = cell.uid;
									o.door = cell;
								}
							}
						}
					}
				}

				// occupied prevents repeats and is set only when visitedCells has room, so cells
				// left out are added on later calls.
				if ((mask & 1) == 0) {
					if (!occupied[y][x]) {
						if (world.visitedCells.canAdd()) {
							occupied[y][x] = true;
							Actor visited = world.visitedCells.add();
							visited.setPosition(x, y);
						}
					}
				}

				x++;
			}
			y++;
		}
	}

	void drawMapIcon(OverlayRenderer overlay) {
		if ((world.hiddenFlags & 0x20) == 0 && (world.shownFlags & 0x20) != 0) {
			// The icon sits at the same relative spot as the map. With screenWidth 1600 and ratio
			// 1.6, offset is 375, so x is 1225, or 375 when mirrored, and y is screenHeight *
			// 0.375.
			float offset = game.screenWidth / game.ratio * 0.75f * 0.5f;
			overlay.drawIcon(!game.renderSettings.mirrorScreen ? game.screenWidth - offset : offset, game.screenHeight * 0.75f * 0.5f, 0.1f, game.renderSettings.mirrorScreen, false, 19);
		}
	}

	// walks downhill on the distance map from the player's cell, placing a marker on every passable step
	public void tracePath() {
		// When skipPathTrace is set, the previous markers stay; a negative target clears them and
		// draws no path.
		if (map.skipPathTrace) { return; }
		map.markerPool.clear();
		if (world.targetX < 0 || world.targetY < 0) { return; }
		int[][] hMap = map.distanceMap;
		int xn = world.width - 1, yn = world.height - 1;

		int xp = (int)world.posX, yp = (int)world.posY;
		// minimum carries across steps, so each move must strictly lower the distance value. The
		// walk therefore ends at the first cell with no smaller neighbour.
		int minimum = hMap[yp][xp];
		int xp0 = xp, yp0 = yp;
		while (true) {
			int yo = yp;
			if (yp > 0 && hMap[yp - 1][xp] < minimum) { minimum = hMap[yp - 1][xp]; yo = yp - 1; }
			if (yp < yn && hMap[yp + 1][xp] < minimum) { minimum = hMap[yp + 1][xp]; yo = yp + 1; }
			int xo = xp;
			// Horizontal checks run after vertical ones and override them. From value 6, with 5
			// above and 4 to the left, the step goes left.
			if (xp > 0 && hMap[yp][xp - 1] < minimum) { minimum = hMap[yp][xp - 1]; xo = xp - 1; yo = yp; }
			if (xp < xn && hMap[yp][xp + 1] < minimum) { minimum = hMap[yp][xp + 1]; xo = xp + 1; yo = yp; }
			if (xo == xp && yo == yp) {
				// The final marker points to its own cell as next. It is added only if the walk
				// moved and the last cell has bit 1 clear.
				if ((xp0 != xp || yp0 != yp) && (world.cellFlags[yp][xp] & 1) == 0) {
					Marker o = map.markerPool.add();
					if (o != null) {
						o.set(xp0, yp0, xp, yp, xp, yp);
					}
				}
				return;
			}
			if ((world.cellFlags[yp][xp] & 1) == 0) {
				Marker o = map.markerPool.add();
				// A full pool ends the trace early, leaving the rest of the path unmarked.
				if (o == null) { return; }
				o.set(xp0, yp0, xp, yp, xo, yo);
			}
			// The current cell becomes the previous one, so the next marker links back to it.
			xp0 = xp; yp0 = yp; xp = xo; yp = yo;
		}
	}
}
