/*
 * A game is a Map of tiles and a set of Actors that stand on one tile and carry a fractional
 * progress toward the next. The machine calls start to reset everything, then update with its time
 * step and canvas on each frame. update moves the player from the d-pad, counts down the
 * frightened timer, moves the ghosts, checks for catches and draws. Movement and drawing share one
 * scratch Point and the map, and the wall outlines come from WallParser once, in the constructor.
 */
package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame;

import android.graphics.Point;

import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.drawbricks.minigame.arcademachine.ArcadeMachineMinigame;

import java.util.ArrayList;
import java.util.Random;

/**
 * A maze game: the player runs through the maze with the d-pad and eats its dots while ghosts
 * roam it. A power dot makes the ghosts eatable for a while; a ghost that catches the player costs
 * a life, and the game ends with the last one. Eating every dot lays them out again. The walls
 * are drawn along the outlines WallParser finds in the map.
 */
public class ArcadeGame implements ArcadeMachineMinigame.Game {
    /**
     * 20 by 15 tiles of 16 pixels give the machine's 320 by 240 canvas.
     */
    public static final float TILE_SIZE = 16;
    public static final int DOT_POINTS = 10;
    public static final int POWER_DOT_POINTS = 50;
    public static final int GHOST_POINTS = 200;
    public static final float FRIGHTENED_TIME = 6;
    /**
     * Speeds are in tiles per unit of delta; while frightened, ghosts move at half of GHOST_SPEED,
     * 2 tiles per unit.
     */
    private static final float PLAYER_SPEED = 5;
    private static final float GHOST_SPEED = 4;
    /**
     * Every row has 20 characters; its two 'G' starts give two ghosts, and the single 'P' sets the
     * player's start.
     */
    private static final String[] LAYOUT = {
            "####################",
            "#o.......##.......o#",
            "#.##.###.##.###.##.#",
            "#..................#",
            "#.##.#.######.#.##.#",
            "#....#...##...#....#",
            "####.### ## ###.####",
            "####.#   GG   #.####",
            "####.# ###### #.####",
            "#........P.........#",
            "#.##.###.##.###.##.#",
            "#o.#............#.o#",
            "#..#.#.######.#.#..#",
            "#....#...##...#....#",
            "####################",
    };

    /**
     * Something that moves from tile to tile: it stands on tile (x, y) and is progress (0 to 1)
     * of the way to the next tile in its direction (-1: standing still).
     */
    public static class Actor {
        /**
         * direction uses the codes of Map.getDirectionPoint: 0 up, 1 right, 2 down, 3 left.
         */
        public int x, y;
        public byte direction = -1;
        public float progress = 0;

        /**
         * Example: x = 3, facing right, progress 0.5 gives (3 + 1 * 0.5 + 0.5) * 16 = 64, halfway
         * between the tile centres 56 and 72; a standing actor sits at its tile centre.
         */
        public float getPixelX(Map map, Point dp) {
            map.getDirectionPoint(dp, direction);
            return (x + dp.x * progress + 0.5f) * map.tileSize;
        }

        public float getPixelY(Map map, Point dp) {
            map.getDirectionPoint(dp, direction);
            return (y + dp.y * progress + 0.5f) * map.tileSize;
        }
    }

    private final ArcadeMachineMinigame.Input input;
    private final Map map = new Map(LAYOUT, TILE_SIZE);
    /**
     * map.reset rebuilds the tiles from the same rows, so these outlines stay valid for every
     * round.
     */
    private final ArrayList<ArrayList<Vector4>> walls;
    private final Actor player = new Actor();
    private final Actor[] ghosts;
    /**
     * Overwritten by each call of getPixelX, getPixelY, canGo and advance, so a value in it holds
     * only until the next such call.
     */
    private final Point dp = new Point();
    private final Random random = new Random();
    private int score = 0;
    private int lives = 3;
    /**
     * Counted down in update; a power dot sets it to FRIGHTENED_TIME, and placeActors clears it.
     */
    private float frightenedTime = 0;
    private boolean gameOver = false;

    public ArcadeGame(ArcadeMachineMinigame.Input input) {
        this.input = input;
        WallParser wallParser = new WallParser(map);
        wallParser.parse();
        walls = wallParser.paths;
        // One ghost for each 'G' the map found, each indexed like its start in ghostStarts.
        ghosts = new Actor[map.ghostStarts.length];
        for (int i = 0; i < ghosts.length; i++) {
            ghosts[i] = new Actor();
        }
    }

    @Override
    public String getTitle() {
        return "MAZE";
    }

    public Map getMap() {
        return map;
    }

    public Actor getPlayer() {
        return player;
    }

    public int getLives() {
        return lives;
    }

    @Override
    public int getScore() {
        return score;
    }

    @Override
    public boolean isGameOver() {
        return gameOver;
    }

    @Override
    public void start() {
        // Dots, score, lives and positions all go back to their first state, with every actor
        // standing still.
        map.reset();
        score = 0;
        lives = 3;
        gameOver = false;
        placeActors();
    }

    private void placeActors() {
        place(player, map.playerStart);
        for (int i = 0; i < ghosts.length; i++) {
            place(ghosts[i], map.ghostStarts[i]);
        }
        frightenedTime = 0;
    }

    private static void place(Actor actor, Point tile) {
        actor.x = tile.x;
        actor.y = tile.y;
        actor.direction = -1;
        actor.progress = 0;
    }

    /**
     * The direction the d-pad points to, or -1 in its dead zone.
     */
    private byte getRequestedDirection() {
        float x = input.getX();
        float y = input.getY();
        // Both axes under 0.35 mean no request; otherwise the larger axis wins, with y up
        // positive, so x = 0.2, y = -0.8 gives 2 (down).
        if (Math.abs(x) < 0.35f && Math.abs(y) < 0.35f) return -1;
        if (Math.abs(x) > Math.abs(y)) return (byte) (x > 0 ? 1 : 3);
        return (byte) (y > 0 ? 0 : 2);
    }

    private boolean canGo(Actor actor, byte direction) {
        if (direction < 0) return false;
        map.getDirectionPoint(dp, direction);
        // Tiles outside the map read as walls through getTile, so no move leaves the grid.
        return map.isWalkable(actor.x + dp.x, actor.y + dp.y);
    }

    /**
     * Moves the actor; returns true each time it arrives on a tile.
     */
    private boolean advance(Actor actor, float tiles) {
        if (actor.direction < 0) return false;
        // Progress over 1 is dropped: 0.95 + 0.1 = 1.05 steps one tile and restarts at 0, so an
        // actor moves at most one tile per call.
        actor.progress += tiles;
        if (actor.progress < 1) return false;
        map.getDirectionPoint(dp, actor.direction);
        actor.x += dp.x;
        actor.y += dp.y;
        actor.progress = 0;
        return true;
    }

    private void updatePlayer(float delta) {
        byte requested = getRequestedDirection();
        // Turning back is allowed halfway between tiles.
        if (requested >= 0 && player.direction >= 0 && requested == (player.direction + 2) % 4 && player.progress > 0) {
            // Trace: on (5,9) heading right with progress 0.3, the player becomes tile (6,9)
            // heading left with progress 0.7; pixel x stays (5 + 0.3 + 0.5) * 16 = (6 - 0.7 + 0.5)
            // * 16 = 92.8.
            map.getDirectionPoint(dp, player.direction);
            player.x += dp.x;
            player.y += dp.y;
            player.progress = 1 - player.progress;
            player.direction = requested;
        }
        // On a tile or standing: take the requested way if it is open, else keep going if that is
        // open, else stop. A centred d-pad (-1) never opens, so the player keeps running to the
        // next wall.
        if (player.direction < 0 || player.progress == 0) {
            if (canGo(player, requested)) {
                player.direction = requested;
            } else if (!canGo(player, player.direction)) {
                player.direction = -1;
            }
        }
        // On arrival the player eats and chooses again in the same call, so a turn does not wait
        // for the next frame.
        if (advance(player, PLAYER_SPEED * delta)) {
            eat(player.x, player.y);
            if (canGo(player, requested)) {
                player.direction = requested;
            } else if (!canGo(player, player.direction)) {
                player.direction = -1;
            }
        }
    }

    /**
     * Eats what lies on a tile; the dots come back once all are eaten.
     */
    public void eat(int x, int y) {
        int tile = map.getTile(x, y);
        if (tile == Map.DOT) {
            score += DOT_POINTS;
        } else if (tile == Map.POWER_DOT) {
            score += POWER_DOT_POINTS;
            // A second power dot restarts the timer at its full length.
            frightenedTime = FRIGHTENED_TIME;
        } else {
            return;
        }
        map.setTile(x, y, Map.FLOOR);
        // After the last dot, the actors also go back to their starts and the frightened time
        // ends; score and lives are kept.
        if (map.countDots() == 0) {
            map.reset();
            placeActors();
        }
    }

    private void updateGhost(Actor ghost, float delta) {
        float speed = frightenedTime > 0 ? GHOST_SPEED * 0.5f : GHOST_SPEED;
        // A ghost chooses a way while standing, as it does after being placed, and again on each
        // tile it arrives at.
        if (ghost.direction < 0 || advance(ghost, speed * delta)) {
            // At each tile a ghost takes a random way on, turning back only at a dead end.
            byte[] ways = new byte[4];
            int count = 0;
            for (byte direction = 0; direction < 4; direction++) {
                if (canGo(ghost, direction) && (ghost.direction < 0 || direction != (ghost.direction + 2) % 4)) {
                    ways[count++] = direction;
                }
            }
            // No count means the only open way is back, so it turns around.
            ghost.direction = count > 0 ? ways[random.nextInt(count)] : (byte) ((ghost.direction + 2) % 4);
        }
    }

    @Override
    public void update(float delta, GLCanvas canvas) {
        if (!gameOver) {
            updatePlayer(delta);
            // The ghosts' speed and the catch check below both see the timer after this step.
            frightenedTime = Math.max(0, frightenedTime - delta);
            for (Actor ghost : ghosts) {
                updateGhost(ghost, delta);
            }
            checkGhosts();
        }
        // Drawing goes on after game over, so the last frame stays on screen.
        draw(canvas);
    }

    private void checkGhosts() {
        float px = player.getPixelX(map, dp);
        float py = player.getPixelY(map, dp);
        for (int i = 0; i < ghosts.length; i++) {
            Actor ghost = ghosts[i];
            float dx = ghost.getPixelX(map, dp) - px;
            float dy = ghost.getPixelY(map, dp) - py;
            // 16 * 16 * 0.5 = 128: centres closer than about 11.3 pixels, 0.71 of a tile, count as
            // a catch.
            if (dx * dx + dy * dy < TILE_SIZE * TILE_SIZE * 0.5f) {
                if (frightenedTime > 0) {
                    score += GHOST_POINTS;
                    // An eaten ghost goes back to its start standing still and picks a way on its
                    // next update.
                    place(ghost, map.ghostStarts[i]);
                } else {
                    lives--;
                    if (lives <= 0) {
                        gameOver = true;
                    } else {
                        placeActors();
                    }
                    // After a catch the other ghosts are not checked this frame, so one frame
                    // costs at most one life.
                    return;
                }
            }
        }
    }

    private void draw(GLCanvas canvas) {
        // Walls: each path goes through its fragments' start points, turning at their corners.
        canvas.setPaintStyle(GLCanvas.PaintStyle.STROKE);
        canvas.setStrokeWidth(2);
        canvas.setColor(0x2962FF);
        for (ArrayList<Vector4> path : walls) {
            canvas.beginPath();
            for (int i = 0; i < path.size(); i++) {
                Vector4 point = path.get(i);
                if (i == 0) {
                    canvas.moveTo(point.x, point.y);
                } else {
                    // A NaN z marks a point with no corner before it.
                    if (!Float.isNaN(point.z)) {
                        canvas.lineTo(point.z, point.w);
                    }
                    canvas.lineTo(point.x, point.y);
                }
            }
            canvas.closePath();
            canvas.drawPath();
        }

        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        canvas.setColor(0xFFE0B2);
        for (int y = 0; y < map.height; y++) {
            for (int x = 0; x < map.width; x++) {
                int tile = map.getTile(x, y);
                if (tile == Map.DOT || tile == Map.POWER_DOT) {
                    // Radius 2 for a dot and 5 for a power dot, at the tile centre.
                    canvas.drawCircle((x + 0.5f) * TILE_SIZE, (y + 0.5f) * TILE_SIZE, tile == Map.DOT ? 2 : 5);
                }
            }
        }

        // All ghosts are blue while frightened and red otherwise, with a radius of 7.2 pixels, the
        // same as the player.
        canvas.setColor(frightenedTime > 0 ? 0x2979FF : 0xFF1744);
        for (Actor ghost : ghosts) {
            canvas.drawCircle(ghost.getPixelX(map, dp), ghost.getPixelY(map, dp), TILE_SIZE * 0.45f);
        }
        canvas.setColor(0xFFEA00);
        canvas.drawCircle(player.getPixelX(map, dp), player.getPixelY(map, dp), TILE_SIZE * 0.45f);

        canvas.setColor(0xFFFFFF);
        canvas.setTextSize(10);
        // Bottom-left, 4 pixels in and 2 pixels above the canvas bottom, drawn over the maze's
        // last row.
        canvas.drawText("SCORE " + score + "  LIVES " + lives, 4, canvas.getHeight() - 2,
                GLCanvas.HorizontalAlign.LEFT, GLCanvas.VerticalAlign.BOTTOM);
    }
}
