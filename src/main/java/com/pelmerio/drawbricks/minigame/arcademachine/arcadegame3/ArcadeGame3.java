package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame3;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.drawbricks.minigame.arcademachine.ArcadeMachineMinigame;

import java.util.ArrayList;
import java.util.Random;

/**
 * A space rocks game on a field that wraps at its edges: the d-pad turns the ship (left, right)
 * and thrusts (up), the action button fires. Shots break big rocks into two smaller ones and
 * small rocks into nothing; a rock that touches the ship costs a life. Clearing the field brings
 * a wave with one rock more.
 */
public class ArcadeGame3 implements ArcadeMachineMinigame.Game {
    public static final int[] ROCK_POINTS = {20, 50, 100};
    private static final byte[] SHIP_POINTS = {0, -8, 6, 7, 0, 4, -6, 7};
    private static final byte[] ROCK_SHAPE = {0, -10, 7, -7, 10, -1, 8, 7, 1, 10, -6, 8, -10, 2, -8, -6};
    private static final byte[] SHOT_POINTS = {0, -2, 1, 0, 0, 2, -1, 0};
    private static final float TURN_SPEED = 240;
    private static final float THRUST = 160;
    private static final float SHOT_SPEED = 260;
    private static final float SHOT_LIFE = 1;
    private static final float FIRE_INTERVAL = 0.25f;
    private static final float SAFE_TIME = 2;

    /**
     * The player's ship; a rock that touches it costs a life, except for a while after it comes
     * back.
     */
    public class Ship extends Sprite {
        private float safeTime = 0;

        Ship() {
            super(ArcadeGame3.this, SHIP_POINTS, "Ship");
        }

        @Override
        protected void preMove(float delta) {
            safeTime = Math.max(0, safeTime - delta);
            float x = input.getX();
            angularVelocity = Math.abs(x) > 0.35f ? Math.signum(x) * TURN_SPEED : 0;
            if (input.getY() > 0.35f) {
                float radians = Mathf.toRadians(rotation);
                acceleration.set((float) Math.sin(radians) * THRUST, -(float) Math.cos(radians) * THRUST);
            } else {
                acceleration.set(0, 0);
                // Drift slows down without thrust.
                linearVelocity.multiplyScalar(1 - Math.min(1, delta * 0.5f));
            }
        }

        @Override
        public void onCollision(Sprite otherSprite) {
            if (!destroyed && !otherSprite.destroyed && safeTime <= 0) {
                loseLife();
                safeTime = SAFE_TIME;
            }
        }
    }

    /**
     * A rock; size 2 is the biggest, 0 the smallest. Rocks test the ship and the shots against
     * their outline.
     */
    public class Rock extends Sprite {
        public final int size;

        Rock(int size) {
            super(ArcadeGame3.this, ROCK_SHAPE, "Rock");
            collidesWith.add("Ship");
            collidesWith.add("Shot");
            this.size = size;
            scale = 1 + size;
        }

        @Override
        public void onCollision(Sprite otherSprite) {
            if (destroyed || otherSprite.destroyed) return;
            if (otherSprite instanceof Shot) {
                otherSprite.destroy();
                breakRock(this);
            }
        }
    }

    /**
     * A shot of the ship; it breaks the first rock it touches and fades after SHOT_LIFE.
     */
    public class Shot extends Sprite {
        private float life = SHOT_LIFE;

        Shot() {
            super(ArcadeGame3.this, SHOT_POINTS, "Shot");
        }

        @Override
        protected void preMove(float delta) {
            life -= delta;
            if (life <= 0) destroy();
        }
    }

    private final ArcadeMachineMinigame.Input input;
    private final float width;
    private final float height;
    private final ArrayList<Sprite> sprites = new ArrayList<>();
    private final ArrayList<Sprite> added = new ArrayList<>();
    private final Random random = new Random();
    private Ship ship;
    private int score = 0;
    private int lives = 3;
    private int wave = 0;
    private float fireTime = 0;
    private boolean gameOver = false;

    public ArcadeGame3(ArcadeMachineMinigame.Input input, float width, float height) {
        this.input = input;
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public String getTitle() {
        return "SPACE ROCKS";
    }

    @Override
    public int getScore() {
        return score;
    }

    public int getLives() {
        return lives;
    }

    public Ship getShip() {
        return ship;
    }

    public ArrayList<Sprite> getSprites() {
        return sprites;
    }

    @Override
    public boolean isGameOver() {
        return gameOver;
    }

    @Override
    public void start() {
        sprites.clear();
        added.clear();
        score = 0;
        lives = 3;
        wave = 0;
        gameOver = false;
        ship = new Ship();
        resetShip();
        sprites.add(ship);
        nextWave();
    }

    private void resetShip() {
        ship.position.set(width / 2, height / 2);
        ship.linearVelocity.set(0, 0);
        ship.rotation = 0;
    }

    private void nextWave() {
        wave++;
        for (int i = 0; i < 2 + wave; i++) {
            Rock rock = new Rock(2);
            // Along the edges, away from the ship in the middle.
            if (random.nextBoolean()) {
                rock.position.set(random.nextFloat() * width, 0);
            } else {
                rock.position.set(0, random.nextFloat() * height);
            }
            float angle = random.nextFloat() * 6.2831855f;
            float speed = 20 + random.nextFloat() * 20 + wave * 4;
            rock.linearVelocity.set((float) Math.cos(angle) * speed, (float) Math.sin(angle) * speed);
            rock.angularVelocity = random.nextFloat() * 90 - 45;
            added.add(rock);
        }
    }

    /**
     * Scores a rock and puts two smaller ones in its place.
     */
    void breakRock(Rock rock) {
        rock.destroy();
        score += ROCK_POINTS[rock.size];
        if (rock.size == 0) return;
        for (int i = 0; i < 2; i++) {
            Rock piece = new Rock(rock.size - 1);
            piece.position.copy(rock.position);
            float angle = random.nextFloat() * 6.2831855f;
            float speed = (float) Math.sqrt(rock.linearVelocity.lengthSq()) * 1.3f + 10;
            piece.linearVelocity.set((float) Math.cos(angle) * speed, (float) Math.sin(angle) * speed);
            piece.angularVelocity = rock.angularVelocity * 1.5f;
            added.add(piece);
        }
    }

    void loseLife() {
        lives--;
        if (lives <= 0) {
            gameOver = true;
            ship.destroy();
        } else {
            resetShip();
        }
    }

    private void fire() {
        Shot shot = new Shot();
        float radians = Mathf.toRadians(ship.rotation);
        float sin = (float) Math.sin(radians);
        float cos = (float) Math.cos(radians);
        shot.position.set(ship.position.x + sin * 8, ship.position.y - cos * 8);
        shot.linearVelocity.set(ship.linearVelocity.x + sin * SHOT_SPEED, ship.linearVelocity.y - cos * SHOT_SPEED);
        added.add(shot);
    }

    /**
     * The live sprites that the sprite tests against: those whose name it collides with, near
     * enough for their bounding circles to touch.
     */
    public ArrayList<Sprite> findCollisionCandidates(Sprite sprite) {
        ArrayList<Sprite> candidates = new ArrayList<>();
        if (sprite.destroyed || sprite.collidesWith.isEmpty()) return candidates;
        for (Sprite other : sprites) {
            if (other == sprite || other.destroyed || !sprite.collidesWith.contains(other.name)) continue;
            float reach = sprite.boundingRadius * sprite.scale + other.boundingRadius * other.scale + 1;
            if (other.position.distanceTo(sprite.position) <= reach) {
                candidates.add(other);
            }
        }
        return candidates;
    }

    @Override
    public void update(float delta, GLCanvas canvas) {
        if (!gameOver) {
            fireTime -= delta;
            if (input.isAction() && fireTime <= 0) {
                fire();
                fireTime = FIRE_INTERVAL;
            }
        }

        // New sprites get their outline at once, so nothing is tested against an unplaced one.
        for (Sprite sprite : added) {
            sprite.updateMatrix();
            sprite.transformPoints();
            sprites.add(sprite);
        }
        added.clear();
        for (int i = 0; i < sprites.size(); i++) {
            sprites.get(i).update(delta, canvas);
        }
        for (int i = sprites.size() - 1; i >= 0; i--) {
            if (sprites.get(i).destroyed) sprites.remove(i);
        }

        if (!gameOver) {
            boolean rocksLeft = false;
            for (Sprite sprite : sprites) {
                if (sprite instanceof Rock) rocksLeft = true;
            }
            for (Sprite sprite : added) {
                if (sprite instanceof Rock) rocksLeft = true;
            }
            if (!rocksLeft) nextWave();
        }

        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        canvas.setColor(0xFFFFFF);
        canvas.setTextSize(10);
        canvas.drawText("SCORE " + score + "  LIVES " + lives, 4, 4,
                GLCanvas.HorizontalAlign.LEFT, GLCanvas.VerticalAlign.TOP);
    }
}
