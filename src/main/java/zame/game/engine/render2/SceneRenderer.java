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
		// Bit 0x20 of hiddenFlags suppresses the whole map.
		if ((world.hiddenFlags & 0x20) != 0) { return; }

		float cx;
		// Mirroring flips which screen side the map sits on.
		if (game.renderSettings.mirrorScreen) { cx = 12.0f - game.ratio * 30.0f; } else { cx = game.ratio * 30.0f - 12.0f; }
		float camX = view.cameraX;
		float camY = view.cameraY;

		renderer.resetBatch();
		renderer.setColorAndAlpha(1.0f, 1.0f, 1.0f, 0.75f);
		{
			renderer.setQuadDefaults(-10.5f, -10.5f, 10.5f, 10.5f);
		}
		renderer.placeQuad0(3);
		renderer.setOrtho(game.ratio * -30.0f, game.ratio * 30.0f, -30.0f, 30.0f, 0.0f, 1.0f);
		renderer.gl.glTranslatef(cx, 18.0f, 0.0f);
		renderer.drawBatch(156, 2);

		renderer.resetBatch();

		// Everything under view.dirty is an overlay drawn only while that flag is set.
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
		Line l = (Line)world.autoMapLines.first();
		while (l != null) {
			if (l.door != null) {
				float x0 = l.startX;
				float y0 = l.startY;
				float x1 = l.endX;
				float y1 = l.endY;
				// Cell-bound lines move along their own axis by the cell's current offset. Y is
				// negated throughout because map rows grow downward.
				if (l.vertical) { y0 += l.door.openPos; } else { x0 += l.door.openPos; }
				renderer.addLine(x0, -y0, x1, -y1);
			} else {
				renderer.addLine(l.startX, -l.startY, l.endX, -l.endY);
			}
			l = (Line)l.next;
		}

		int[][] flags = world.cellFlags;
		int[][] lflags = world.decals;
		boolean[][] visibilityFlags = view.occupied;
		// lphase repeats 0..1 every 1000 ms of elapsed time and drives every looping animation
		// below.
		float lphase = (game.elapsedTime % 1000) / 1000.0f;
		Actor door = world.visitedCells.first();
		while (door != null) {
			int light = lflags[door.y][door.x];
			if (light != 0) {
				float x = door.x;
				float y = door.y;
				float lightTime = 0.5f;
				float tnow = lphase;
				float trev = 1.0f - lphase;
				// tphase starts at -0.5 + 0.5·lphase and gains 0.5 per chevron, so the two
				// chevrons stay half a cell apart. Alpha rises on the first and falls on the
				// second.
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

			door = (Actor)door.next;
		}

		renderer.setColorAndAlpha(1.0f, 1.0f, 1.0f, 1.0f);
		Marker trace = (Marker)map.markerPool.first();
		while (trace != null) {
			if (visibilityFlags[trace.cellY][trace.cellX]) {
				if (trace.hasPrev) {
					// A marker eases in from its previous step and out toward its next step over
					// one lphase cycle.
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
			trace = (Marker)trace.next;
		}

		renderer.setAlpha(0.5f);
		Actor wall = (Actor)world.visitedCells.first();
		while (wall != null) {
			if ((flags[wall.y][wall.x] & 0x20008) != 0) {
				float x = wall.x + 0.25f, y = wall.y + 0.25f;
				renderer.addLine(x, -y, x + 0.5f, -y);
				renderer.addLine(x + 0.5f, -y, x + 0.5f, -y - 0.5f);
				renderer.addLine(x + 0.5f, -y - 0.5f, x, -y - 0.5f);
				renderer.addLine(x, -y - 0.5f, x, -y);
			}
			wall = (Actor)wall.next;
		}
		Actor door1 = (Actor)world.visitedCells.first();
		while (door1 != null) {
			if ((flags[door1.y][door1.x] & 4) != 0) {
				float x = door1.x, y = door1.y;
				renderer.addLine(x + 0.5f, -y - 0.25f, x + 0.75f, -y - 0.5f);
				renderer.addLine(x + 0.75f, -y - 0.5f, x + 0.5f, -y - 0.75f);
				renderer.addLine(x + 0.5f, -y - 0.75f, x + 0.25f, -y - 0.5f);
				renderer.addLine(x + 0.25f, -y - 0.5f, x + 0.5f, -y - 0.25f);
			}
			door1 = (Actor)door1.next;
		}

		// living ghosts are marked on a circle around the camera, in their direction
		renderer.setColorAndAlpha(1.0f, 0.0f, 0.0f, 0.5f);
		Ghost c2 = (Ghost)world.ghosts.first();
		while (c2 != null) {
			if (c2.health > 0) {
				float x = c2.x - camX;
				float y = c2.y - camY;
				// Clamping len avoids dividing by zero when a ghost stands on the camera. Every
				// living ghost is placed 9.95 units from the camera.
				float len = Math.max(1.0e-9f, (float)Math.sqrt(x * x + y * y));
				drawMarker(x / len * 9.95f + camX, y / len * 9.95f + camY);
			}
			c2 = (Ghost)c2.next;
		}

		if (view.dirty) {
			renderer.setAlpha(1.0f);
			Ghost c = (Ghost)world.ghosts.first();
			while (c != null) {
				if (c.health <= 0) {
					renderer.setColorFirstTwo(0.5f, 0.0f, 0.5f);
				} else if (c.alerted) {
					renderer.setColorFirstTwo(1.0f, 0.0f, 0.0f);
				} else {
					renderer.setColorFirstTwo(0.0f, 0.0f, 1.0f);
				}
				// Angle is in degrees; 0.017453292 is π/180.
				float ex = (float)Math.cos(c.angle * 0.017453292f) * 0.75f;
				float ey = (float)Math.sin(c.angle * 0.017453292f) * 0.75f;
				renderer.addLine(c.x, -c.y, c.x + ex, -c.y + ey);
				ex = (float)(ex * 0.25);
				ey = (float)(ey * 0.25);
				renderer.addLine(c.x + ey, -c.y - ex, c.x - ey, -c.y + ex);
				c = (Ghost)c.next;
			}

			renderer.setColorFirstTwo(1.0f, 0.0f, 0.5f);
			Beam ball = (Beam)world.beams.first();
			while (ball != null) {
				float x = ball.x;
				float y = ball.y;
				renderer.addLine(x, -y + 0.125f, x + 0.125f, -y);
				renderer.addLine(x + 0.125f, -y, x, -y - 0.125f);
				renderer.addLine(x, -y - 0.125f, x - 0.125f, -y);
				renderer.addLine(x - 0.125f, -y, x, -y + 0.125f);
				ball = (Beam)ball.next;
			}

			renderer.setColorFirstTwo(1.0f, 0.5f, 0.5f);
			for (Orb key = world.orbs.first(); key != null; key = (Orb)key.next) {
				float x = key.x;
				float y = key.y;
				renderer.addLine(x, -y + 0.125f, x + 0.125f, -y);
				renderer.addLine(x + 0.125f, -y, x, -y - 0.125f);
				renderer.addLine(x, -y - 0.125f, x - 0.125f, -y);
				renderer.addLine(x - 0.125f, -y, x, -y + 0.125f);
			}

			// arrows are released after being drawn for more than 10 frames
			Arrow arrow = (Arrow)view.fxPool.first();
			while (arrow != null) {
				// next is read before the arrow can be released, so the walk never follows a
				// released node.
				Arrow next = (Arrow)arrow.next;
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
				renderer.addLine(segment.startX, -(float)segment.startY, segment.endX, -(float)segment.endY);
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

		{
			{
				// This triangle is drawn after the map transform is popped, so it does not turn or
				// shift with the map.
				renderer.resetBatch();
				renderer.setColorFour(1.0f, 1.0f, 1.0f, 1.0f);
				renderer.addLine(-0.4f, -0.5f, 0.0f, 0.5f);
				renderer.addLine(0.0f, 0.5f, 0.4f, -0.5f);
				renderer.addLine(-0.4f, -0.5f, 0.4f, -0.5f);
				renderer.draw(272);
			}
		}
	}

	private void drawMarker(float x, float y) {
		renderer.setQuadDefaults(x - 0.15f, -(y - 0.15f), x + 0.15f, -(y + 0.15f));
		renderer.flushVertices();
	}

	/**
	 * Builds line and segment data once per map edge. The marks grid remembers what was emitted,
	 * so repeated calls add nothing twice.
	 */
	public void updateWallMarks() {
		int[][] map_hWallFound = world.walls;
		int[][] map_hp = world.cellFlags;
		int[][] tmp_cMarks = world.autoMapFlags;
		Cell[][] map_hCell = map.cells;
		boolean[][] hActorAddRemove = view.occupied;

		int y = 0, height = world.height;
		while (y < height) {
			int x = 0, width = world.width;
			while (x < width) {
				int wall = map_hWallFound[y][x];
				int mask = map_hp[y][x];
				Cell cell = map_hCell[y][x];

				// A solid cell emits an edge toward every non-solid neighbour.
				if ((mask & 1) != 0) {
					for (int i = 0; i < 4; i++) {
						int ax = x + Direction.sideX[i];
						int ay = y + Direction.sideY[i];
						if (ax > 0 && ay > 0 && ax < width && ay < height && (map_hp[ay][ax] & 1) == 0) {
							int _bit;
							int x0 = x + Direction.cornerX[i];
							int y0 = y + Direction.cornerY[i];
							// Edge i runs from corner i to corner i+1. It is keyed at its lower
							// corner, with bit 1 for i = 0 or 2 and bit 2 for i = 1 or 3, so an
							// edge two cells share is emitted only once.
							int idx = (i + 1) % 4;
							int x1 = x + Direction.cornerX[idx];
							int y1 = y + Direction.cornerY[idx];
							int minx = (x0 < x1 ? x0 : x1);
							int miny = (y0 < y1 ? y0 : y1);
							if (i == 0 || i == 2) { _bit = 1; } else { _bit = 2; }
							// The mark is set only when the pool has room. If the pool is full,
							// the edge stays unmarked and is retried on a later call.
							if ((tmp_cMarks[miny][minx] & _bit) == 0) {
								if (world.autoMapLines.canAdd()) {
									tmp_cMarks[miny][minx] |= _bit;
									int _xs = x0, _ys = y0, _xf = x1, _yf = y1;
									view.addSegment(_xs, _ys, _xf, _yf, 0);
								}
							}
						}
					}
				} else {
					if ((mask & 0x1000) != 0) {
						float line_tx_i;
						float line_ty_i;
						float line_tx_f;
						float line_ty_f;
						boolean line_static;
						// 0x2000 picks a vertical line through the cell centre; otherwise the line
						// is horizontal. Bit 4 records that this cell's line exists.
						line_static = ((mask & 0x2000) != 0);
						if (line_static) {
							line_tx_i = x + 0.5f;
							line_ty_i = y + 0.0f;
							line_tx_f = line_tx_i;
							line_ty_f = line_ty_i + 1.0f;
						} else {
							line_tx_i = x + 0.0f;
							line_ty_i = y + 0.5f;
							line_tx_f = line_tx_i + 1.0f;
							line_ty_f = line_ty_i;
						}

						if ((tmp_cMarks[y][x] & 4) == 0) {
							if (world.autoMapLines.canAdd()) {
								tmp_cMarks[y][x] |= 4;
								Line o = world.autoMapLines.add();
								o.startX = line_tx_i;
								o.startY = line_ty_i;
								o.endX = line_tx_f;
								o.endY = line_ty_f;
								o.vertical = line_static;
								o.type = 1;
								o.doorUid = -1;
								o.door = null;
							}
						}
					} else if ((mask & 0x200) != 0 && wall != 0) {
						for (int i = 0; i < 4; i++) {
							int ax = x + Direction.sideX[i];
							int ay = y + Direction.sideY[i];
							if (ax > 0 && ay > 0 && ax < width && ay < height && (map_hp[ay][ax] & 0x201) == 0) {
								int _bit;
								int x0 = x + Direction.cornerX[i];
								int y0 = y + Direction.cornerY[i];
								int idx = (i + 1) % 4;
								int x1 = x + Direction.cornerX[idx];
								int y1 = y + Direction.cornerY[idx];
								int minx = (x0 < x1 ? x0 : x1);
								int miny = (y0 < y1 ? y0 : y1);
								if (i == 0 || i == 2) { _bit = 1; } else { _bit = 2; }
								if ((tmp_cMarks[miny][minx] & _bit) == 0) {
									if (world.autoMapLines.canAdd()) {
										tmp_cMarks[miny][minx] |= _bit;
										int _xs = x0, _ys = y0, _xf = x1, _yf = y1;
										view.addSegment(_xs, _ys, _xf, _yf, 1);
									}
								}
							}
						}
					} else {
						if (cell != null) {
							float line_tx_i;
							float line_ty_i;
							float line_tx_f;
							float line_ty_f;
							line_tx_i = cell.x;
							line_ty_i = cell.y;
							if (cell.vertical) {
								line_tx_i += 0.5f;
							} else {
								line_ty_i += 0.5f;
							}
							if (cell.vertical) {
								line_tx_f = line_tx_i + 0.0f;
								line_ty_f = line_ty_i + 1.0f;
							} else {
								line_tx_f = line_tx_i + 1.0f;
								line_ty_f = line_ty_i + 0.0f;
							}

							if ((tmp_cMarks[cell.y][cell.x] & 4) == 0) {
								if (world.autoMapLines.canAdd()) {
									tmp_cMarks[cell.y][cell.x] |= 4;
									Line o = world.autoMapLines.add();
									o.startX = line_tx_i;
									o.startY = line_ty_i;
									o.endX = line_tx_f;
									o.endY = line_ty_f;
									o.vertical = cell.vertical;
									// kind 2 lines keep their cell so draw can apply the cell's
									// offset.
									o.type = 2;
									o.doorUid = cell.uid;
									o.door = cell;
								}
							}
						}
					}
				}

				if ((mask & 1) == 0) {
					// The occupied flag keeps a non-solid cell from getting a second actor.
					if (!hActorAddRemove[y][x]) {
						if (world.visitedCells.canAdd()) {
							hActorAddRemove[y][x] = true;
							Actor genwall = world.visitedCells.add();
							genwall.setPosition(x, y);
						}
					}
				}

				x++;
			}
			y++;
		}
	}

	void drawMapIcon(OverlayRenderer overlay) {
		// The icon shows only when 0x20 is shown and not hidden; mirroring swaps its side.
		if ((world.hiddenFlags & 0x20) == 0 && (world.shownFlags & 0x20) != 0) {
			float offset = game.screenWidth / game.ratio * 0.75f * 0.5f;
			overlay.drawIcon(!game.renderSettings.mirrorScreen ? game.screenWidth - offset : offset, game.screenHeight * 0.75f * 0.5f, 0.1f, game.renderSettings.mirrorScreen, false, 19);
			return;
		}
	}

	// walks downhill on the distance map from the player's cell, placing a marker on every passable step
	public void tracePath() {
		// Markers are cleared on every call. A negative target clears them and draws no path.
		if (map.skipPathTrace) { return; }
		map.markerPool.clear();
		if (world.targetX < 0 || world.targetY < 0) { return; }
		int[][] hMap = map.distanceMap;
		int xn = world.width - 1, yn = world.height - 1;

		int xp = (int)world.posX, yp = (int)world.posY;
		int minimum = hMap[yp][xp];
		int xp0 = xp, yp0 = yp;
		while (true) {
			int yo = yp;
			if (yp > 0 && hMap[yp - 1][xp] < minimum) { minimum = hMap[yp - 1][xp]; yo = yp - 1; }
			if (yp < yn && hMap[yp + 1][xp] < minimum) { minimum = hMap[yp + 1][xp]; yo = yp + 1; }
			int xo = xp;
			if (xp > 0 && hMap[yp][xp - 1] < minimum) { minimum = hMap[yp][xp - 1]; xo = xp - 1; yo = yp; }
			if (xp < xn && hMap[yp][xp + 1] < minimum) { minimum = hMap[yp][xp + 1]; xo = xp + 1; yo = yp; }
			// No neighbour is lower, so the walk ends here. The final marker points at itself, and
			// it is added only if at least one step was taken.
			if (xo == xp && yo == yp) {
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
				// A full marker pool ends the trace early.
				if (o == null) { return; }
				o.set(xp0, yp0, xp, yp, xo, yo);
			}
			xp0 = xp; yp0 = yp; xp = xo; yp = yo;
		}
	}
}
