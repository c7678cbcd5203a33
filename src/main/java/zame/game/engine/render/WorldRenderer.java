/*
 * Draws a tile-grid world in 3D each frame and keeps the auto-map and visited-cell records that
 * the drawing uncovers. update() re-links auto-map lines, beams and orbs to the doors and ghosts
 * whose uids they hold, rebuilds the occupied grid from world.visitedCells, and fills the
 * half-tile lightMap from per-tile light values. render() then samples that map, plus a
 * camera-distance falloff, to colour quads, so the map reflects the world only as of the last
 * update() call. render() copies the camera from world and engine, lets Direction compute visible
 * cells and wall segments, sets the frustum and GL transforms, and draws layers in a fixed order:
 * decals, terrain, walls, doors, living ghosts, one shared batch of orbs, beams and objects, dead
 * ghosts, then particles. drawWalls, drawDoors and drawObjects also append to world.autoMapLines,
 * guarded by bits in world.autoMapFlags so each edge or door is recorded once, and addSegment
 * merges touching collinear edges into longer lines.
 */
package zame.game.engine.render;

import zame.game.core.pool.Pool;
import zame.game.engine.Attachable;
import zame.game.engine.Engine;
import zame.game.engine.graphics.Renderer;
import zame.game.engine.graphics.TileTypes;
import zame.game.engine.objects.Actor;
import zame.game.engine.objects.Arrow;
import zame.game.engine.objects.Beam;
import zame.game.engine.objects.Cell;
import zame.game.engine.objects.Ghost;
import zame.game.engine.objects.Line;
import zame.game.engine.objects.Marker2;
import zame.game.engine.objects.Orb;
import zame.game.engine.objects.Particle;
import zame.game.engine.state.World;

/**
 * Per-frame renderer bound to one Engine by attach(), which must run before update() or render()
 * since both read the world, renderer and grid it caches; the public camera fields are overwritten
 * at the start of every render() call.
 */
public class WorldRenderer implements Attachable {
    /**
     * Half the width of the near plane at distance 0.1 for a 50-degree view: tan(25°) · 0.1 ≈
     * 0.0466. render() passes it to setFrustum with near 0.1 and divides the vertical bounds by
     * engine.ratio.
     */
    private static final float NEAR_HALF_SIZE = (float) Math.tan(Math.toRadians(50) / 2) * 0.1f;

    public boolean                  dirty;
    public float                    cameraX;
    public float                    cameraY;
    public float                    cameraAngle;

    private Engine                  engine;
    private World                   world;
    private Renderer                renderer;
    private CellGrid grid;

    private float                   scrollX;
    private float                   scrollY;
    private float                   halfWidth;
    private float                   halfHeight;
    public Direction visibility = new Direction();

    /**
     * True for each cell already stored in world.visitedCells, so drawWalls stores a cell only
     * once; update() rebuilds it from that list. The fixed 64×64 size means world.width and
     * world.height must stay at most 64.
     */
    public boolean[][]              occupied = new boolean[64][64];

    public Pool<Arrow>              fxPool = new Pool<>(Arrow.class, 1536);

    /**
     * Since sin(x + π/2) equals cos(x), the table falls from 0.75 at the camera to 0.5 at distance
     * 5 and about 0.25 near distance 10.
     */
    private float[]                 falloff = new float[1000];
    /**
     * Light sums at half-tile spacing: sample [2y][2x] is the top-left corner of tile (x, y) and
     * [2y+1][2x+1] its centre, so a 64-tile side needs 2 · 64 + 1 = 129 samples.
     */
    private float[][]               lightMap = new float[129][129];

    /**
     * Live particles; drawParticles draws each once per frame and removes it when its life count
     * reaches zero.
     */
    public Pool<Particle>           particlePool = new Pool<>(Particle.class, 512);

    public WorldRenderer() {
        // distance falloff lookup, indexed by distance * 100
        for (int i = 0; i < 1000; i++)
            falloff[i] = (float) Math.sin(i / 1000.0f * (float) Math.PI + (float) Math.PI / 2) * 0.25f + 0.5f;
    }

    @Override
    public void attach(Engine engine) {
        // These references are set only here, so a replaced engine.world is seen only after
        // another attach().
        this.engine = engine;
        world = engine.world;
        renderer = engine.renderer;
        grid = engine.cellGrid;
        
        visibility.attach(engine);
    }

    /**
     * Rebuilds the derived state that render() reads: uid links, the occupied grid and the light
     * map. The uid lookups are linear scans, costing lines × cells plus (beams + orbs) × ghosts
     * comparisons.
     */
    public void update() {
        Line line;
        // Lines with doorUid >= 0 are the door lines made by drawDoors; their door reference is
        // looked up again by uid so it points at the current Cell with that uid.
        for (line = world.autoMapLines.first(); line != null; line = line.next) {
            if (line.doorUid >= 0) {
                Cell cell = world.cells.first();

                for (; cell != null; cell = cell.next)
                    if (cell.uid == line.doorUid) {
                        line.door = cell;
                        break;
                    }

                // The uid is cleared to -1 only when line.door is still null, that is, nothing
                // matched now and no door was set before; later passes then skip this line.
                if (line.door == null)
                    line.doorUid = -1;
            }
        }
        
        Beam beam;
        // Beams and orbs get the same uid lookup in world.ghosts; when no ghost matches, the
        // existing ghost reference is left as it was.
        for (beam = world.beams.first(); beam != null; beam = beam.next) {
            if (beam.ghostUid >= 0) {
                Ghost ghost = world.ghosts.first();

                for (; ghost != null; ghost = ghost.next)
                    if (ghost.uid == beam.ghostUid) {
                        beam.ghost = ghost;
                        break;
                    }
            }
        }
        
        Orb orb;
        for (orb = world.orbs.first(); orb != null; orb = orb.next) {
            if (orb.ghostUid >= 0) {
                Ghost ghost = world.ghosts.first();

                for (; ghost != null; ghost = ghost.next)
                    if (ghost.uid == orb.ghostUid) {
                        orb.ghost = ghost;
                        break;
                    }
            }
        }
        
        // Clears the world-sized area before re-marking each cell in world.visitedCells.
        for (int i = 0; i < world.height; i++) {
            for (int j = 0; j < world.width; j++)
                occupied[i][j] = false;
        }
        
        Actor actor;
        for (actor = world.visitedCells.first(); actor != null; actor = actor.next)
            occupied[actor.y][actor.x] = true;
        
        // The light map needs one more row and column than twice the world size, because the last
        // tile's 3×3 block reaches index 2 · width.
        for (int i = 0; i < world.height * 2 + 1; i++) {
            for (int j = 0; j < world.width * 2 + 1; j++)
                lightMap[i][j] = 0.0f;
        }
        
        // Each tile spreads its tileLight value over its 3×3 block, so a sample on a shared edge
        // or corner sums the values of every tile touching it.
        for (int i = 0; i < world.height; i++) {
            for (int j = 0; j < world.width; j++)
                addLight(j, i,tileLight(j, i));
        }
    }

    /**
     * Returns 0 to 3 for one tile: a base of 0.5 for a door cell, otherwise 1.0 when the 4 bit is
     * set or when the first matching bit among 16384, 1 and 8 names a decoration, wall or object
     * texture found in the matching TileTypes light list; then +1.0 if any ceiling quarter is a
     * light ceiling and +1.0 for any decal. Example: a listed light wall under a light ceiling
     * with a decal scores 1 + 1 + 1 = 3.
     */
    float tileLight(int x, int y) {
        float n = 0.0f;
        int flags = world.cellFlags[y][x];
        Cell cell = grid.cells[y][x];

        // A door cell skips every flag test, so its base stays 0.5 even when the flag bits would
        // match a light texture.
        if (cell != null)
            n = 0.5f;
        else {
            if ((flags & 4) != 0)
                n = 1.0f;
            else if ((flags & 16384) != 0) {
                int t = world.objects[y][x];
                int i = 0;

                for (int len = TileTypes.lightDecorations.length; i < len; i++)
                    if (TileTypes.lightDecorations[i] == t) {
                        n = 1.0f;
                        break;
                    }
            } else {
                int i;
                int len;
                
                if ((flags & 1) != 0) {
                    int t = world.walls[y][x];
                    i = 0;

                    for (len = TileTypes.lightWalls.length; i < len; i++)
                        if (TileTypes.lightWalls[i] == t) {
                            n = 1.0f;
                            break;
                        }
                } else if ((flags & 8) != 0) {
                    int t = world.objects[y][x];
                    i = 0;

                    for (len = TileTypes.lightObjects.length; i < len; i++)
                        if (TileTypes.lightObjects[i] == t) {
                            n = 1.0f;
                            break;
                        }
                }
            }
        }

        // The ceiling and decal bonuses apply to every tile, door cells included; the break adds
        // at most 1.0 even when several quarters are light ceilings.
        int h0 = world.ceil0[y][x];
        int h1 = world.ceil1[y][x];
        int h2 = world.ceil2[y][x];
        int h3 = world.ceil3[y][x];

        for (int i = 0, len = TileTypes.lightCeilings.length; i < len; i++) {
            int v = TileTypes.lightCeilings[i];

            if (h0 == v || h1 == v || h2 == v || h3 == v) {
                n += 1.0f;
                break;
            }
        }

        if (world.decals[y][x] != 0)
            n += 1.0f;

        return n;
    }

    /**
     * Adds n to the samples from [2y][2x] to [2y+2][2x+2]. Example: tile (3, 5) touches rows 10–12
     * and columns 6–8, with its centre at [11][7]. x and y must lie in 0..63 or the index runs
     * past the 129-wide map.
     */
    public void addLight(int x, int y, float n) {
        x *= 2;
        y *= 2;

        lightMap[y][x] += n;
        lightMap[y][x + 1] += n;
        lightMap[y][x + 2] += n;
        lightMap[y + 1][x] += n;
        lightMap[y + 1][x + 1] += n;
        lightMap[y + 1][x + 2] += n;
        lightMap[y + 2][x] += n;
        lightMap[y + 2][x + 1] += n;
        lightMap[y + 2][x + 2] += n;
    }
    
    /**
     * Light at a world point: distance falloff plus the nearest light-map sample, because floor((v
     * + 0.25) · 2) rounds 2v to the nearest integer. Example: point (3.4, 5.0) reads [10][7], the
     * midpoint of tile (3, 5)'s top edge; at distance 2.5 the falloff index is 250, about 0.677.
     * The sum can exceed 1.
     */
    private float sampleLight(float x, float y) {
        float dx = x - cameraX;
        float dy = y - cameraY;
        // Distances of 10 or more all clamp to the last entry on the next line.
        int dist = (int) (((float) Math.sqrt(dx * dx + dy * dy)) * 100.0f);

        try {
            float distFalloff = falloff[dist < 0 ? 0 : (dist > 999 ? 999 : dist)];
            // A coordinate at or below -0.75, or past the map's last sample, gives an index out of
            // range; the catch then returns 0, so such points are drawn dark instead of ending the
            // frame.
            float light = lightMap[(int) ((y + 0.25f) * 2.0f)][(int) ((x + 0.25f) * 2.0f)];

            return distFalloff + light;
        } catch (ArrayIndexOutOfBoundsException e) {
            return 0.0f;
        }
    }
    
    /**
     * Sets the quad's colour from the light at its two end points, scaled by a factor from the
     * camera angle relative to the quad's axis. The angle is folded into 0..90 and mapped linearly
     * from 1.0 at 0° to 0.5 at 90°. Example: camera 120° on a vertical quad folds to 60, factor 1
     * − 60 · 0.5 / 90 ≈ 0.667; a horizontal quad adds 270 first, 390 % 360 = 30, factor ≈ 0.833.
     */
    private void drawLightQuad(float x0, float y0, float x1, float y1, boolean vertical) {
        int rotated = ((int) cameraAngle) + (vertical ? 0 : 270);
        
        rotated %= 360;

        // Folds to the distance from the nearer of 0° and 180°: 100 becomes 80, 200 becomes 20,
        // 300 becomes 60.
        if (rotated > 90) {
            if (rotated < 180)
                rotated = 180 - rotated;
            else if (rotated < 270)
                rotated = rotated - 180;
            else
                rotated = 360 - rotated;
        }

        float na = 1.0f - (rotated * 0.5f / 90.0f);
        
        renderer.setColorAlpha(sampleLight(x0, y0) * na, sampleLight(x1, y1) * na);
    }

    /**
     * Records a grid edge on the auto-map by extending a matching line or adding a new one. A
     * match is a non-door line with the same orientation and type that has an end point at either
     * end of the segment; that end point moves to the segment's other end. Same orientation plus a
     * shared point makes them collinear. Points are compared after int truncation. Example: line
     * (2,0)–(4,0) plus segment (4,0)–(5,0) becomes (2,0)–(5,0).
     */
    public void addSegment(int x0, int y0, int x1, int y1, int type) {
        boolean vertical = x0 == x1;
        Line line;
        
        for (line = world.autoMapLines.first(); line != null; line = line.next) {
            if (line.door != null)
                continue;
            
            if (line.vertical != vertical || line.type != type)
                continue;

            if ((int) line.startX == x0 && (int) line.startY == y0) {
                line.startX = x1;
                line.startY = y1;
                break;
            } else if ((int) line.endX == x0 && (int) line.endY == y0) {
                line.endX = x1;
                line.endY = y1;
                break;
            } else if ((int) line.startX == x1 && (int) line.startY == y1) {
                line.startX = x0;
                line.startY = y0;
                break;
            } else if ((int) line.endX == x1 && (int) line.endY == y1) {
                line.endX = x0;
                line.endY = y0;
                break;
            }
        }
        
        // Nothing matched, so the segment becomes a line of its own; callers check canAdd() before
        // calling, which covers this add.
        if (line == null) {
            line = world.autoMapLines.add();
            line.startX = x0;
            line.startY = y0;
            line.endX = x1;
            line.endY = y1;
            line.vertical = vertical;
            line.type = type;
            line.doorUid = -1;
            line.door = null;
            return;
        }
        
        // The extended line may now touch another line, so touching lines are merged one at a
        // time: the other line takes over this line's far end and this line is removed. Example: A
        // (0,0)–(3,0) after extension and B (3,0)–(5,0): B's start takes A's start, giving B
        // (0,0)–(5,0), and A is dropped; the loop repeats from B until nothing touches.
        while (true) {
            Line other;
            
            for (other = world.autoMapLines.first(); other != null; other = other.next) {
                if (other == line)
                    continue;
                
                if (other.door != null)
                    continue;
                
                if (other.vertical != line.vertical || other.type != line.type)
                    continue;

                if ((int) other.startX == (int) line.startX && (int) other.startY == (int) line.startY) {
                    other.startX = line.endX;
                    other.startY = line.endY;
                    break;
                } else if ((int) other.endX == (int) line.startX && (int) other.endY == (int) line.startY) {
                    other.endX = line.endX;
                    other.endY = line.endY;
                    break;
                } else if ((int) other.startX == (int) line.endX && (int) other.startY == (int) line.endY) {
                    other.startX = line.startX;
                    other.startY = line.startY;
                    break;
                } else if ((int) other.endX == (int) line.endX && (int) other.endY == (int) line.endY) {
                    other.endX = line.startX;
                    other.endY = line.startY;
                    break;
                }
            }
            
            // No touching line is left, so the chain is fully merged.
            if (other == null)
                break;
            
            world.autoMapLines.remove(line);
            line = other;
        }
    }

    /**
     * Draws the wall segments Direction found visible and, on the way, records new edges on the
     * auto-map and copies newly seen cells into world.visitedCells; all quads share one batch
     * flushed at the end.
     */
    private void drawWalls() {
        renderer.resetBatch();
        renderer.setQuadBottom(-0.4f, 0.4f);
        
        Direction.Segment[] list = visibility.segments;
        Cell[][] grid = this.grid.cells;
        int[][] marks = world.autoMapFlags;

        int total = visibility.segmentsCount;

        for (int i = 0; i < total; i++) {
            Direction.Segment segment = list[i];
            Cell cell;
            int flag;
            
            // A vertical segment uses auto-map bit 2 and checks for a door cell in the column left
            // of x when startY < endY, or at x otherwise; a horizontal one uses bit 1 and checks
            // the row at y or the row above.
            if (segment.startX == segment.endX) {
                flag = 2;
                cell = (segment.startY < segment.endY) ?
                       grid[segment.startY][segment.startX - 1] :
                       grid[segment.endY][segment.startX];
            } else {
                flag = 1;
                cell = (segment.startX < segment.endX) ?
                        grid[segment.startY][segment.startX] :
                        grid[segment.startY - 1][segment.endX];
            }
            
            // Marks are keyed by the segment's smaller corner, so an edge maps to the same flag
            // bit whichever way it runs.
            int x = (segment.startX < segment.endX) ? segment.startX : segment.endX;
            int y = (segment.startY < segment.endY) ? segment.startY : segment.endY;
            
            // The mark is set only when a line can still be added, so with a full list the edge
            // stays unmarked and is retried on a later frame.
            if ((marks[y][x] & flag) == 0 && world.autoMapLines.canAdd()) {
                marks[y][x] |= flag;
                addSegment(segment.startX, segment.startY, segment.endX, segment.endY, 0);
            }
            
            renderer.setQuadFlipped(segment.startX, segment.startY, segment.endX, segment.endY);
            drawLightQuad(segment.startX, segment.startY, segment.endX, segment.endY, segment.startX == segment.endX);

            // Beside a door cell the wall uses texture 159 plus the door's texture; otherwise the
            // segment's own texture, through placeQuad6 when Direction marked it flipped.
            if (cell != null)
                renderer.placeQuad0(159 + cell.texture);
            else if (segment.flipped)
                renderer.placeQuad6(segment.texture);
            else {
                renderer.placeQuad0(segment.texture);
            }
        }

        // occupied keeps a cell from being stored twice; it is updated together with
        // world.visitedCells here and rebuilt from that list by update().
        Actor[] alist = visibility.cells;

        for (int i = 0, len = visibility.visitedCount; i < len; i++) {
            Actor a = alist[i];

            if (!occupied[a.y][a.x] && world.visitedCells.canAdd()) {
                occupied[a.y][a.x] = true;

                Actor visited = world.visitedCells.add();
                visited.copyFrom(a);
            }
        }

        renderer.drawBatch(71, 2);
    }

    /**
     * Draws each visible door cell as a thin slab centred in its tile and slid along its own axis
     * by openPos, and records each door once on the auto-map as a type 2 line linked to its cell.
     */
    private void drawDoors() {
        renderer.resetBatch();
        renderer.setQuadBottom(-0.4f, 0.4f);
        
        Actor[] alist = visibility.cells;
        Cell[][] grid = this.grid.cells;
        int[][] marks = world.autoMapFlags;

        for (int i = 0, len = visibility.cellsCount; i < len; i++) {
            Actor a = alist[i];
            Cell cell = grid[a.y][a.x];
            
            if (cell == null)
                continue;
            
            float x0, x1, y0, y1;
            
            // The door's centre line: a vertical door lies at x + 0.5 across the tile's height, a
            // horizontal one at y + 0.5 across its width.
            if (cell.vertical) {
                x1 = x0 = cell.x + 0.5f;
                y0 = cell.y;
                y1 = cell.y + 1;
            } else {
                x0 = cell.x;
                x1 = cell.x + 1;
                y1 = y0 = cell.y + 0.5f;
            }
            
            // Bit 4 marks the door; the line stores both the uid and the cell so update() can
            // re-link it by uid.
            if ((marks[cell.y][cell.x] & 4) == 0 && world.autoMapLines.canAdd()) {
                marks[cell.y][cell.x] |= 4;
                
                Line line = world.autoMapLines.add();
                line.startX = x0;
                line.startY = y0;
                line.endX = x1;
                line.endY = y1;
                line.vertical = cell.vertical;
                line.type = 2;
                line.doorUid = cell.uid;
                line.door = cell;
            }
            
            float ax, ay, bx, by, cx, cy, dx, dy;
            
            // Faces a–b and c–d are the slab's two sides, 0.05 apart, and a–c is its leading edge.
            // Example: vertical door in cell (4, 7) with openPos 0.3: x0 = 4.5, faces at x 4.475
            // and 4.525 spanning y 7.3 to 8.3.
            if (cell.vertical) {
                bx = ax = x0 - 0.025f;
                ay = y0 + cell.openPos;
                dx = cx = x0 + 0.025f;
                by = y1 + cell.openPos;
                cy = y0 + cell.openPos;
                dy = y1 + cell.openPos;
                y0 += cell.openPos;
                y1 += cell.openPos;
            } else {
                ax = x0 + cell.openPos;
                bx = x1 + cell.openPos;
                cx = x0 + cell.openPos;
                dx = x1 + cell.openPos;
                ay = by = y0 - 0.025f;
                cy = dy = y0 + 0.025f;
                x0 += cell.openPos;
                x1 += cell.openPos;
            }

            // Light is taken along the shifted centre line, and both faces reuse that colour.
            drawLightQuad(x0, y0, x1, y1, cell.vertical);
            renderer.setQuadFlipped(ax, ay, bx, by);
            renderer.placeQuad0(151 + cell.texture);
            renderer.setQuadFlipped(cx, cy, dx, dy);
            renderer.placeQuad0(151 + cell.texture);
            // The edge strip runs across the door, so its light uses the opposite orientation; the
            // colours are then halved, which darkens only the strip placed next, since both faces
            // were already placed.
            drawLightQuad(ax, ay, cx, cy, !cell.vertical);

            renderer.color0R *= 0.5f;
            renderer.color0G *= 0.5f;
            renderer.color0B *= 0.5f;
            renderer.color1R *= 0.5f;
            renderer.color1G *= 0.5f;
            renderer.color1B *= 0.5f;
            renderer.color2R *= 0.5f;
            renderer.color2G *= 0.5f;
            renderer.color2B *= 0.5f;
            renderer.color3R *= 0.5f;
            renderer.color3G *= 0.5f;
            renderer.color3B *= 0.5f;

            renderer.setQuadFlipped(ax, ay, cx, cy);
            renderer.placeQuad1(159 + cell.texture);
        }
        
        renderer.drawBatch(66, 2);
    }

    /**
     * Draws cell contents chosen by flag bits: marker stacks, centred billboards, thin panels
     * across the cell centre, and blocks with up to four side faces; panels and block sides are
     * also recorded on the auto-map as type 1 lines.
     */
    private void drawObjects() {
        Actor[] alist = visibility.cells;
        int[][] flags = world.cellFlags;
        int[][] objects = world.objects;
        int[][] marks = world.autoMapFlags;

        renderer.setQuadBottom(-0.4f, 0.4f);

        // Marker sprites shift by -0.01 · (scrollX, scrollY), the opposite sign to the dead ghosts'
        // shift in drawSprites.
        float scrollFxX = -scrollX * 0.01f;
        float scrollFxY = -scrollY * 0.01f;
        float x, y;

        for (int i = 0, len = visibility.cellsCount; i < len; i++) {
            Actor a = alist[i];
            int mask = flags[a.y][a.x];
            int object = objects[a.y][a.x];

            if ((mask & 4) != 0) {
                Marker2 marker = world.markers.get(a.y).get(a.x);
                int total = marker.count;

                if (total == 0)
                    continue;

                float cx = a.x + 0.5f;
                float cy = a.y + 0.5f;

                renderer.setColorUniform(sampleLight(cx, cy));

                // A single marker gets the scroll shift; several are spread on a circle of radius
                // 0.25 without it. Example: three markers sit at 0°, 120° and 240°, offsets (0.25,
                // 0), (-0.125, 0.217) and (-0.125, -0.217).
                if (total == 1) {
                    renderer.setQuadFlipped(cx - halfWidth + scrollFxX, cy - halfHeight + scrollFxY,
                                            cx + halfWidth + scrollFxX, cy + halfHeight + scrollFxY);
                    renderer.placeQuad0(marker.getTexture(0));
                } else {
                    for (int j = 0; j < total; j++) {
                        x = cx + (float) Math.cos((float) Math.PI * 2 * j / total) * 0.25f;
                        y = cy + (float) Math.sin((float) Math.PI * 2 * j / total) * 0.25f;
                        renderer.setQuadFlipped(x - halfWidth, y - halfHeight,
                                                x + halfWidth, y + halfHeight);
                        renderer.placeQuad0(marker.getTexture(j));
                    }
                }
            } else if ((mask & 147464) != 0) {
                // A billboard one tile wide centred in the cell, since halfWidth and halfHeight
                // form half a unit vector across the view direction; it is lit by one sample at
                // the centre.
                renderer.setQuadFlipped(a.x + 0.5f - halfWidth, a.y + 0.5f - halfHeight,
                                        a.x + 0.5f + halfWidth, a.y + 0.5f + halfHeight);
                renderer.setColorUniform(sampleLight(a.x + 0.5f, a.y + 0.5f));
                renderer.placeQuad0(object);
            } else if ((mask & 4096) != 0) {
                // Bit 8192 picks the panel's orientation; the panel lies on the cell's centre
                // line, and its auto-map line is added directly, not merged through addSegment.
                boolean vertical = (mask & 8192) != 0;
                float x0, y0, x1, y1;
                
                if (vertical) {
                    x0 = x1 = a.x + 0.5f;
                    y0 = a.y;
                    y1 = a.y + 1;
                } else {
                    x0 = a.x;
                    x1 = a.x + 1;
                    y1 = y0 = a.y + 0.5f;
                }
                
                if ((marks[a.y][a.x] & 4) == 0 && world.autoMapLines.canAdd()) {
                    marks[a.y][a.x] |= 4;
                    
                    Line line = world.autoMapLines.add();
                    line.startX = x0;
                    line.startY = y0;
                    line.endX = x1;
                    line.endY = y1;
                    line.vertical = vertical;
                    line.type = 1;
                    line.doorUid = -1;
                    line.door = null;
                }
                
                renderer.setQuadFlipped(x0, y0, x1, y1);
                drawLightQuad(x0, y0, x1, y1, vertical);
                renderer.placeQuad0(object);
            } else if ((mask & 512) != 0 && (mask & 65536) == 0) {
                if (object == 0)
                    continue;

                // A side is drawn only when the neighbour across it has neither the 512 bit nor
                // the 1 bit, so faces between two such cells or against walls are skipped; the
                // face runs from corner j to corner j + 1 of Direction's tables.
                for (int j = 0; j < 4; j++) {
                    if ((flags[a.y + Direction.sideY[j]][a.x + Direction.sideX[j]] & 513) != 0)
                        continue;

                    int x0 = a.x + Direction.cornerX[j];
                    int y0 = a.y + Direction.cornerY[j];
                    int x1 = a.x + Direction.cornerX[(j + 1) % 4];
                    int y1 = a.y + Direction.cornerY[(j + 1) % 4];

                    renderer.setQuadFlipped(x0, y0, x1, y1);
                    
                    int minX = x0 < x1 ? x0 : x1;
                    int minY = y0 < y1 ? y0 : y1;
                    // Sides 1 and 3 are treated as vertical edges (bit 2, vertical lighting) and
                    // sides 0 and 2 as horizontal (bit 1); sides 0 and 3 use placeQuad6, the
                    // others placeQuad0.
                    int flag = (j != 1 && j != 3) ? 1 : 2;
                    
                    if ((marks[minY][minX] & flag) == 0 && world.autoMapLines.canAdd()) {
                        marks[minY][minX] |= flag;
                        addSegment(x0, y0, x1, y1, 1);
                    }
                    
                    drawLightQuad(x0, y0, x1, y1, (j == 1 || j == 3));
                    if (j == 0 || j == 3)
                        renderer.placeQuad6(object);
                    else {
                        renderer.placeQuad0(object);
                    }
                }
            }
        }
    }

    /**
     * Draws ghosts whose texture lies in this layer's block of 48 frames. dead false draws living
     * ghosts, dead true dead ones.
     */
    private void drawSprites(long time, int layer, boolean dead) {
        // Ghost quads use a top bound of 0.3 instead of the 0.4 used for walls and objects.
        renderer.resetBatch();
        renderer.setQuadBottom(-0.4f, 0.3f);

        // Layer 0 covers textures 0–47 and layer 1 covers 48–95; n below is the frame offset
        // inside that block.
        int firstTexture = layer * 3 * 16;
        int lastTexture = firstTexture + (3 * 16) - 1;

        boolean[][] visible = visibility.visible;
        
        float offsetX = dead ? scrollX * 0.01f : 0.0f;
        float offsetY = dead ? scrollY * 0.01f : 0.0f;

        for (Ghost g = world.ghosts.first();
             g != null;
             g = g.next) {

            if (dead) {
                if (g.health > 0)
                    continue;
            } else {
                if (g.health <= 0)
                    continue;
            }

            if (g.texture < firstTexture || g.texture > lastTexture)
                continue;

            // A ghost counts as visible when its current cell is, or else its previous cell; a
            // negative previous coordinate means there is none.
            if (!visible[g.cellY][g.cellX]) {
                if (g.prevCellY < 0 || g.prevCellX < 0 || !visible[g.prevCellY][g.prevCellX])
                    continue;
            }

            int n = g.texture - firstTexture;

            // Living frames: 15 while attacking and not hit; otherwise 2 when aiming or 0–3 from
            // the facing, plus 8 while hit, or plus 4 when moving and time % 800 is over 400.
            if (g.health > 0) {
                if (g.hitTimeout <= 0 && g.attackTimeout > 0)
                    n += 15;
                else {
                    // Picks one of four views from the camera angle relative to the ghost's dir,
                    // in 90° steps with a 45° margin. Example: camera 100° and dir 1 give (100 +
                    // 405 − 90) % 360 = 55, / 90 = 0; dir 0 gives 145 / 90 = 1.
                    if (g.aiming)
                        n += 2;
                    else if (g.directional)
                        n += ((((int) cameraAngle) + 360 + 45) - (g.dir * 90)) % 360 / 90;

                    if (g.hitTimeout > 0)
                        n += 8;
                    else {
                        if (!g.standing && (time % 800L > 400L))
                            n += 4;
                    }
                }
            } else {
                // dieTime is stamped on the first frame a dead ghost is drawn, so rendering writes
                // ghost state; 0 means not yet stamped, and a negative value shows the last frame
                // at once.
                if (g.dieTime == 0L)
                    g.dieTime = time;

                // Death frames 12, 13, 14 advance every 150 time units and stop at 14. Example:
                // 320 after dieTime gives 320 / 150 = 2, frame 14; 100 after gives frame 12.
                n += 12 + ((g.dieTime < 0L) ? 2 : Math.min(2L, (time - g.dieTime) / 150L));
            }

            // Sprites are three quarters of a tile wide, with dead ones shifted by the offsets
            // above.
            float x0 = g.x - halfWidth * 0.75f + offsetX;
            float y0 = g.y - halfHeight * 0.75f + offsetY;
            float x1 = g.x + halfWidth * 0.75f + offsetX;
            float y1 = g.y + halfHeight * 0.75f + offsetY;

            renderer.setQuadFlipped(x0, y0, x1, y1);
            renderer.setColorUniform(sampleLight(g.x, g.y));
            renderer.placeQuad12(n);
        }

        renderer.drawBatch(70, 36 + layer);
    }

    /**
     * Draws floor decals on cells without a wall, each coloured from its four corner samples.
     */
    private void drawDecals() {
        Actor[] alist = visibility.cells;
        int[][] walls = world.walls;
        int[][] decals = world.decals;
        
        renderer.resetBatch();
        // -0.39 is 0.01 above the floor depth of -0.4 used in drawTerrain, so a decal and the
        // floor under it do not share a plane.
        renderer.setDepth(-0.39000002f);

        for (int i = 0, len = visibility.cellsCount; i < len; i++) {
            Actor a = alist[i];

            int decal = decals[a.y][a.x];

            if (walls[a.y][a.x] > 0 || decal == 0)
                continue;

            float x0 = a.x;
            float x1 = a.x + 1;
            float y0 = a.y;
            float y1 = a.y + 1;

            float light00 = sampleLight(x0, y1);
            float light01 = sampleLight(x0, y0);
            float light10 = sampleLight(x1, y0);
            float light11 = sampleLight(x1, y1);

            renderer.setColorMixed(light00, light01, light10, light11);
            // World y is negated here, matching render()'s translate by +cameraY.
            renderer.setQuadTopLeft(x0, -y1, x1, -y0);
            renderer.placeQuad0(decal);
        }

        renderer.drawBatch(70, 2);
    }

    /**
     * Draws floor and ceiling for each visible cell without a wall, and for every visible cell the
     * short side faces where a ceiling quarter is present on one side and absent on the other.
     * Floor and ceiling each have four quarter textures; when all four match, one full quad is
     * drawn, otherwise each non-zero quarter gets its own. Light is sampled at nine points per
     * cell: corners, edge midpoints and centre.
     */
    private void drawTerrain() {
        Actor[] alist = visibility.cells;
        int[][] walls = world.walls;
        int[][] h0tile = world.floor0;
        int[][] h1tile = world.floor1;
        int[][] h2tile = world.floor2;
        int[][] h3tile = world.floor3;
        int[][] h4tile = world.ceil0;
        int[][] h5tile = world.ceil1;
        int[][] h6tile = world.ceil2;
        int[][] h7tile = world.ceil3;
        
        renderer.resetBatch();
        
        for (int i = 0, total = visibility.cellsCount; i < total; i++) {
            Actor a = alist[i];

            int h0t = h0tile[a.y][a.x];
            int h1t = h1tile[a.y][a.x];
            int h2t = h2tile[a.y][a.x];
            int h3t = h3tile[a.y][a.x];
            int h4t = h4tile[a.y][a.x];
            int h5t = h5tile[a.y][a.x];
            int h6t = h6tile[a.y][a.x];
            int h7t = h7tile[a.y][a.x];

            float x0 = a.x;
            float x1 = a.x + 1;
            float y0 = a.y;
            float y1 = a.y + 1;
            float xm = x0 + 0.5f;
            float ym = y0 + 0.5f;

            float light00 = sampleLight(x0, y0);
            float light01 = sampleLight(x0, y1);
            float light10 = sampleLight(x1, y0);
            float light11 = sampleLight(x1, y1);
            float light0m = sampleLight(x0, ym);
            float lightm0 = sampleLight(xm, y0);
            float lightmm = sampleLight(xm, ym);
            float lightm1 = sampleLight(xm, y1);
            float light1m = sampleLight(x1, ym);

            // Texture 0 means nothing is drawn for that part.
            if (walls[a.y][a.x] <= 0) {
                renderer.setDepth(-0.4f);
                
                if (h0t == h1t && h0t == h2t && h0t == h3t) {
                    if (h0t != 0) {
                        renderer.setColorMixed(light01, light00, light10, light11);
                        renderer.setQuadTopLeft(x0, -y1, x1, -y0);
                        renderer.placeQuad0(h0t);
                    }
                } else {
                    // Quarter layout: h0 covers x0..xm, y0..ym; h1 xm..x1, y0..ym; h2 x0..xm,
                    // ym..y1; h3 xm..x1, ym..y1, each coloured from its own four of the nine
                    // samples.
                    if (h0t != 0) {
                        renderer.setColorMixed(light0m, light00, lightm0, lightmm);
                        renderer.setQuadTopLeft(x0, -ym, xm, -y0);
                        renderer.placeQuad2(h0t);
                    }
                    if (h1t != 0) {
                        renderer.setColorMixed(lightmm, lightm0, light10, light1m);
                        renderer.setQuadTopLeft(xm, -ym, x1, -y0);
                        renderer.placeQuad3(h1t);
                    }
                    if (h2t != 0) {
                        renderer.setColorMixed(light01, light0m, lightmm, lightm1);
                        renderer.setQuadTopLeft(x0, -y1, xm, -ym);
                        renderer.placeQuad4(h2t);
                    }
                    if (h3t != 0) {
                        renderer.setColorMixed(lightm1, lightmm, light1m, light11);
                        renderer.setQuadTopLeft(xm, -y1, x1, -ym);
                        renderer.placeQuad5(h3t);
                    }
                }

                // The ceiling is drawn at depth 0.4 with x given from x1 to x0, and ceil0–ceil3
                // follow the floor's quarter layout.
                renderer.setDepth(0.4f);
                
                if (h4t == h5t && h4t == h6t && h4t == h7t) {
                    if (h4t != 0) {
                        renderer.setColorMixed(light11, light10, light00, light01);
                        renderer.setQuadTopLeft(x1, -y1, x0, -y0);
                        renderer.placeQuad6(h4t);
                    }
                } else {
                    if (h4t != 0) {
                        renderer.setColorMixed(lightmm, lightm0, light00, light0m);
                        renderer.setQuadTopLeft(xm, -ym, x0, -y0);
                        renderer.placeQuad7(h4t);
                    }
                    if (h5t != 0) {
                        renderer.setColorMixed(light1m, light10, lightm0, lightmm);
                        renderer.setQuadTopLeft(x1, -ym, xm, -y0);
                        renderer.placeQuad8(h5t);
                    }
                    if (h6t != 0) {
                        renderer.setColorMixed(lightm1, lightmm, light0m, light01);
                        renderer.setQuadTopLeft(xm, -y1, x0, -ym);
                        renderer.placeQuad9(h6t);
                    }
                    if (h7t != 0) {
                        renderer.setColorMixed(light11, light1m, lightmm, lightm1);
                        renderer.setQuadTopLeft(x1, -y1, xm, -ym);
                        renderer.placeQuad10(h7t);
                    }
                }
            }

            // side faces where neighbouring ceiling quarters differ
            renderer.vertex0Z = 0.45000002f;
            // The strip spans depth 0.4 to 0.45 (vertices 0 and 1 at 0.45, vertices 2 and 3 at
            // -0.4 + 0.8), a step just above the ceiling plane; this block runs for every visible
            // cell, wall or not.
            renderer.vertex1Z = 0.45000002f;
            renderer.vertex2Z = -0.4f + 0.8f;
            renderer.vertex3Z = -0.4f + 0.8f;

            // Side faces use half of the matching light samples.
            float lightb0 = light00 * 0.5f;
            float lightb1 = light01 * 0.5f;
            float lightb2 = light11 * 0.5f;
            float lightb3 = light0m * 0.5f;
            float lightb4 = lightm0 * 0.5f;
            float lightb5 = lightmm * 0.5f;
            float lightb6 = lightm1 * 0.5f;
            float lightb7 = light1m * 0.5f;

            // Against the left neighbour, this cell's ceil0 pairs with that cell's ceil1 and ceil2
            // with its ceil3; a face is drawn when exactly one of the pair is zero and uses the
            // non-zero texture. Right and upper edges are handled when that neighbour is the
            // current cell.
            if (a.x > 0) {
                int xh1t = h5tile[a.y][a.x - 1];
                int xh3t = h7tile[a.y][a.x - 1];

                if ((xh1t == 0 && h4t != 0) || (xh1t != 0 && h4t == 0)) {
                    renderer.setColorMixed(lightb0, lightb3, lightb3, lightb0);
                    renderer.setQuadTopLeft(x0, -y0, x0, -ym);
                    if (h4t != 0)
                        renderer.placeQuad2(h4t);
                    else {
                        renderer.placeQuad3(xh1t);
                    }
                }

                if ((xh3t == 0 && h6t != 0) || (xh3t != 0 && h6t == 0)) {
                    renderer.setColorMixed(lightb3, lightb1, lightb1, lightb3);
                    renderer.setQuadTopLeft(x0, -ym, x0, -y1);
                    if (h6t != 0)
                        renderer.placeQuad4(h6t);
                    else {
                        renderer.placeQuad5(xh3t);
                    }
                }
            }

            // Against the cell below (y + 1), this cell's ceil2 and ceil3 pair with that cell's
            // ceil0 and ceil1.
            if (a.y < world.height - 1) {
                int xh2t = h4tile[a.y + 1][a.x];
                int xh3t = h5tile[a.y + 1][a.x];

                if ((xh2t == 0 && h6t != 0) || (xh2t != 0 && h6t == 0)) {
                    renderer.setColorMixed(lightb1, lightb6, lightb6, lightb1);
                    renderer.setQuadTopRight(x0, -y1, xm, -y1);
                    if (h6t != 0)
                        renderer.placeQuad4(h6t);
                    else {
                        renderer.placeQuad2(xh2t);
                    }
                }

                if ((xh3t == 0 && h7t != 0) || (xh3t != 0 && h7t == 0)) {
                    renderer.setColorMixed(lightb6, lightb2, lightb2, lightb6);
                    renderer.setQuadTopRight(xm, -y1, x1, -y1);
                    if (h7t != 0)
                        renderer.placeQuad5(h7t);
                    else {
                        renderer.placeQuad3(xh3t);
                    }
                }
            }

            // Inside the cell the same test runs on four internal edges: ceil0/ceil1 and
            // ceil2/ceil3 on the line at xm, ceil0/ceil2 and ceil1/ceil3 on the line at ym.
            if ((h4t == 0 && h5t != 0) || (h4t != 0 && h5t == 0)) {
                renderer.setColorMixed(lightb4, lightb5, lightb5, lightb4);
                renderer.setQuadTopLeft(xm, -y0, xm, -ym);
                if (h5t != 0)
                    renderer.placeQuad3(h5t);
                else {
                    renderer.placeQuad2(h4t);
                }
            }

            if ((h6t == 0 && h7t != 0) || (h6t != 0 && h7t == 0)) {
                renderer.setColorMixed(lightb5, lightb6, lightb6, lightb5);
                renderer.setQuadTopLeft(xm, -ym, xm, -y1);
                if (h7t != 0)
                    renderer.placeQuad5(h7t);
                else {
                    renderer.placeQuad4(h6t);
                }
            }

            if ((h4t == 0 && h6t != 0) || (h4t != 0 && h6t == 0)) {
                renderer.setColorMixed(lightb3, lightb5, lightb5, lightb3);
                renderer.setQuadTopRight(x0, -ym, xm, -ym);
                if (h6t != 0)
                    renderer.placeQuad4(h6t);
                else {
                    renderer.placeQuad2(h4t);
                }
            }

            if ((h5t == 0 && h7t != 0) || (h5t != 0 && h7t == 0)) {
                renderer.setColorMixed(lightb5, lightb7, lightb7, lightb5);
                renderer.setQuadTopRight(xm, -ym, x1, -ym);
                if (h7t != 0)
                    renderer.placeQuad5(h7t);
                else {
                    renderer.placeQuad3(h5t);
                }
            }
        }

        renderer.drawBatch(66, 2);
    }

    /**
     * Appends each visible beam with a non-negative frame as a rotated quad using texture 29 +
     * frame.
     */
    private void drawBeams() {
        boolean[][] visible = visibility.visible;
        
        for (Beam b = world.beams.first(); b != null; b = b.next) {
            int frame = b.getFrame();
            
            if (frame < 0)
                continue;
            
            // Beams and orbs are culled by the visible flag of the cell containing them.
            if (!visible[(int) b.y][(int) b.x]) 
                continue;
            
            // The depth range moves with sin of (tick / duration) · 1.5π, by up to 0.2; when that
            // ratio is 1/3 the angle is π/2 and the range moves from -0.4..0.4 to -0.2..0.6.
            double angle = (b.tick / b.type.duration) * Math.PI * 1.5f; 
            float angleOffset = (float) Math.sin(angle) * 0.2f;
            
            renderer.setQuadRotated(b.x - halfWidth,
                                    b.y - halfHeight, 
                                    b.x + halfWidth,
                                    b.y + halfHeight,
                                    -0.4f + angleOffset,
                                    0.4f + angleOffset);
            
            renderer.setColorUniform(sampleLight(b.x, b.y));
            renderer.placeQuad0(29 + frame);
        }
    }
    
    /**
     * Appends each visible orb with a non-negative frame as a billboard using texture 33 + frame
     * and the wall height bounds.
     */
    private void drawOrbs() {
        boolean[][] visible = visibility.visible;
        
        renderer.setQuadBottom(-0.4f, 0.4f);
        
        Orb orb;
        for (orb = world.orbs.first(); orb != null; orb = orb.next) {
            int frame = orb.getFrame();
            
            if (frame < 0)
                continue;
            
            if (!visible[(int) orb.y][(int) orb.x])
                continue;
            
            renderer.setQuadFlipped(orb.x - halfWidth, orb.y - halfHeight, orb.x + halfWidth, orb.y + halfHeight);
            renderer.setColorUniform(sampleLight(orb.x, orb.y));
            renderer.placeQuad0(33 + frame);
        }
    }
    
    /**
     * Draws and ages every live particle: one quad each, sized by distance from the camera and
     * faded by remaining life; life then drops by one per call, so lifetime is counted in rendered
     * frames.
     */
    private void drawParticles() {
        renderer.resetBatch();
        renderer.setColorThree(1.0f, 1.0f, 1.0f);

        for (Particle p = particlePool.first(); p != null; ) {
            // next is saved first because p may be removed below.
            Particle next = p.next;

            float dx = p.x - cameraX;
            float dy = p.y - cameraY;
            // Size grows with distance: 0.005 at the camera and 0.005 + 0.045 = 0.05 at distance
            // 10.
            float size = (float) Math.sqrt(dx * dx + dy * dy) / 10.0f * 0.045f + 0.005f;

            // Particles are pushed sideways by offset half-widths and shift by -0.01 · scroll,
            // like single markers.
            float x = p.x + halfWidth * p.offset - scrollX * 0.01f;
            float y = p.y + halfHeight * p.offset - scrollY * 0.01f;
            // z scales to depth by -0.4, and the quad's depth half-extent is size · 0.5.
            float depth = p.z * -0.4f;
            float depthRA = size * 0.4f * 1.25f;

            renderer.setQuadRotated(x - halfWidth * size, y - halfHeight * size,
                                    x + halfWidth * size, y + halfHeight * size,
                                    depth - depthRA, depth + depthRA);
            // Life 10 gives alpha 1.0 and life 5 gives 0.5.
            renderer.setAlphaAll(p.life / 10.0f);
            renderer.flushVertices();

            if ((p.life -= 1L) <= 0L)
                particlePool.remove(p);

            p = next;
        }

        renderer.draw(18);
    }
    
    /**
     * Draws one frame: dbx offsets the view along GL y and da tilts it about the x axis, both on
     * top of the camera taken from world.
     */
    public void render(long time, float dbx, float da) {
        cameraX = world.posX;
        cameraY = world.posY;
        cameraAngle = world.angle;
        // scroll is the view direction with y flipped from engine.dirY; halfWidth/halfHeight is
        // that vector turned 90° and halved, the sideways half extent for billboards. Example:
        // dirX 1, dirY 0 gives halfWidth 0 and halfHeight 0.5, so sprites span y − 0.5 to y + 0.5.
        scrollX = engine.dirX;
        scrollY = -engine.dirY;
        halfWidth = -scrollY * 0.5f;
        halfHeight = scrollX * 0.5f;
        
        // Cells are updated before visibility and drawing, so drawDoors reads state set for this
        // frame.
        for (Cell cell = world.cells.first(); cell != null; cell = cell.next)
            cell.update();
        
        // Fills visibility.cells, segments and visible, which every draw method below reads.
        visibility.compute(cameraX, cameraY, engine.viewAngle, 0.7679449f);
        
        // Horizontal bounds are ±NEAR_HALF_SIZE and vertical ones are divided by engine.ratio;
        // near 0.1, far 100.
        renderer.setFrustum(-NEAR_HALF_SIZE,
                             NEAR_HALF_SIZE,
                            -NEAR_HALF_SIZE / engine.ratio,
                             NEAR_HALF_SIZE / engine.ratio,
                             0.1f,
                             100.0f);

        // The transforms act on vertices in reverse order: the world is moved so the camera sits
        // at the origin with y negated (hence +cameraY), turned by 90 − cameraAngle about z,
        // tilted by da, then offset by dbx and moved 0.1 back.
        renderer.gl.glTranslatef(0, dbx, -0.1f);
        renderer.gl.glRotatef(da, 1.0f, 0.0f, 0.0f);
        renderer.gl.glRotatef(90 - cameraAngle, 0.0f, 0.0f, 1.0f);
        renderer.gl.glTranslatef(-cameraX, cameraY, 0.0f);

        renderer.setAlphaAll(1.0f);

        // Decals, floor and ceiling, walls and doors go first, then living ghosts; dead ghosts
        // follow the shared batch and particles come last.
        drawDecals();
        drawTerrain();
        drawWalls();
        drawDoors();
        
        drawSprites(time, 0, false);
        drawSprites(time, 1, false);
        
        // Orbs, beams and objects all append to this one batch, and none of them resets it. The
        // drawBatch call below flushes all three, so a resetBatch inside any of them would discard
        // the ones drawn before it.
        renderer.resetBatch();
        
        drawOrbs();
        drawBeams();
        drawObjects();
        
        renderer.drawBatch(70, 2);
   
        drawSprites(time, 0, true);
        drawSprites(time, 1, true);
        
        drawParticles();
    }
}
