/*
 * Moves, transforms, draws and collision-tests a vector-outline sprite whose shape is one or more
 * polygons stored as byte x,y pairs. update fixes the per-frame order: move applies acceleration
 * and velocity and wraps the position around the game area, updateMatrix builds the world matrix,
 * transformPoints maps every vertex through it, draw strokes the result, and only then are the
 * game's collision candidates tested, so collisions always use this frame's points. Children share
 * the parent's matrix: updateMatrix, transformPoints and draw recurse into them after handling the
 * parent, so a child's matrix is built from an already updated parent.
 */
package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmerio.bricks3dengine.core.Cloneable;
import com.pelmerio.bricks3dengine.extras.shape.ShapeUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.XForm;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Sprite implements Cloneable<Sprite> {
    protected final ArcadeGame3 game;
    /**
     * Each inner array is one closed polygon written as consecutive x,y byte pairs in local
     * coordinates.
     */
    protected final byte[][] points;
    protected final ArrayList<String> collidesWith = new ArrayList<>();
    /**
     * Matrix rebuilt by updateMatrix each frame; children read it as their parent transform, so it
     * must be current before theirs is built.
     */
    public final float[] xform;
    public final String name;

    protected final Vector2 linearVelocity = new Vector2();
    protected float angularVelocity = 0.0f;
    protected final Vector2 acceleration = new Vector2();

    protected final Vector2 position = new Vector2();
    protected float rotation = 0.0f;
    protected float scale = 1.0f;
    protected float boundingRadius = 0.0f;
    protected boolean visible = true;
    protected float strokeWidth = 1.0f;
    protected boolean destroyed = false;

    protected Sprite parent;
    protected final ArrayList<Sprite> children = new ArrayList<>();

    /**
     * One preallocated Vector2 per vertex, reused by transformPoints every frame; null when there
     * are no polygons, which makes draw and transformPoints do nothing.
     */
    private final Vector2[][] transformedPoints;

    public Sprite(@NonNull ArcadeGame3 game, @NonNull byte[][] points, @Nullable String name) {
        this.xform = XForm.getInstance();
        this.game = game;
        this.points = points;
        if (points != null && points.length > 0) {
            this.transformedPoints = new Vector2[points.length][];
            for (int i = 0; i < points.length; i++) {
                // Two bytes per vertex, so an 8-byte polygon gets 4 vectors.
                this.transformedPoints[i] = new Vector2[points[i].length / 2];
                for (int j = 0; j < this.transformedPoints[i].length; j++) {
                    this.transformedPoints[i][j] = new Vector2();
                }
            }
        } else {
            this.transformedPoints = null;
        }
        computeBoundingRadius();
        // Unnamed sprites take the simple name of their runtime class, so a subclass is named
        // after itself.
        this.name = name == null ? this.getClass().getSimpleName() : name;
    }

    public Sprite(@NonNull ArcadeGame3 game, @NonNull byte[] vertices) {
        this(game, new byte[][]{vertices}, null);
    }

    public Sprite(@NonNull ArcadeGame3 game, @NonNull byte[][] points) {
        this(game, points, null);
    }

    public Sprite(@NonNull ArcadeGame3 game, @NonNull byte[] vertices, @Nullable String name) {
        this(game, new byte[][]{vertices}, name);
    }

    /**
     * Takes the largest squared distance of any vertex from the local origin and one square root
     * at the end; vertices (3,4) and (1,1) give 5. The result is in unscaled local units.
     */
    public void computeBoundingRadius() {
        if (this.points == null) {
            return;
        }
        float maxRadiusSq = 0.0f;
        Vector2 v = new Vector2();
        for (int i = 0; i < this.points.length; i++) {
            for (int j = 0; j < this.points[i].length; j += 2) {
                v.set(this.points[i][j], this.points[i][j + 1]);
                maxRadiusSq = Math.max(maxRadiusSq, v.lengthSq());
            }
        }
        this.boundingRadius = (float) Math.sqrt(maxRadiusSq);
    }

    protected void preMove(float delta) {
    }

    /**
     * Wraps each axis to the opposite edge once it leaves 0..width or 0..height; a value exactly
     * on an edge is kept.
     */
    protected void postMove() {
        if (this.position.x > this.game.getWidth()) {
            this.position.x = 0;
        } else if (this.position.x < 0) {
            this.position.x = this.game.getWidth();
        }
        if (this.position.y > this.game.getHeight()) {
            this.position.y = 0;
        } else if (this.position.y < 0) {
            this.position.y = this.game.getHeight();
        }
    }

    /**
     * Builds translation, uniform scale and rotation (stored in degrees, converted to radians) and
     * combines it with the parent's matrix; a hidden sprite returns early, so its children are not
     * updated either.
     */
    public void updateMatrix() {
        if (!this.visible) return;
        XForm.makeTransform(this.xform, this.position.x, this.position.y, this.scale, this.scale, Mathf.toRadians(this.rotation));
        if (this.parent != null) {
            XForm.multiply(this.xform, this.parent.xform, this.xform);
        }
        for (Sprite child : this.children) {
            child.updateMatrix();
        }
    }

    /**
     * Updates the sprite's velocity, position, and rotation.
     *
     * @param delta Delta time.
     */
    protected void move(float delta) {
        if (!this.visible) return;
        this.preMove(delta);
        // Velocity is updated before position, so the new velocity moves the sprite this step:
        // acceleration 10, delta 0.1 and velocity 0 give velocity 1 and a 0.1 move.
        this.linearVelocity.multiplyAdd(delta, this.acceleration);
        this.position.multiplyAdd(delta, this.linearVelocity);
        this.rotation += this.angularVelocity * delta;
        // One correction per step keeps rotation around 0..360, e.g. 365 becomes 5.
        if (this.rotation > 360.f) {
            this.rotation -= 360.0f;
        } else if (this.rotation < 0.0f) {
            this.rotation += 360.0f;
        }
        this.postMove();
    }

    /**
     * Transforms the points of the sprite's polygon.
     */
    protected void transformPoints() {
        if (!this.visible || this.transformedPoints == null) {
            return;
        }

        for (int i = 0; i < this.points.length; i++) {
            // k counts vertices while j steps through byte pairs.
            int k = 0;
            for (int j = 0; j < this.points[i].length; j += 2) {
                this.transformedPoints[i][k++].set(this.points[i][j], this.points[i][j + 1]).applyXForm(this.xform);
            }
        }

        for (Sprite child : this.children) {
            child.transformPoints();
        }
    }

    protected void update(float delta, GLCanvas canvas) {
        this.move(delta);
        this.updateMatrix();
        this.transformPoints();
        this.draw(canvas);
        // Runs after draw so both sprites' transformed points belong to this frame.
        for (Sprite candidate : this.game.findCollisionCandidates(this)) {
            this.checkCollision(candidate);
        }
    }

    /**
     * Ignores null and children already attached here; detaching first keeps a child in only one
     * parent's list.
     */
    public void addChild(Sprite child) {
        if (child == null || child.parent == this) {
            return;
        }
        this.removeChild(child);
        child.parent = this;
        this.children.add(child);
    }

    /**
     * Detaches the child from whatever parent it has, not only this sprite.
     */
    public void removeChild(Sprite child) {
        if (child.parent != null) {
            child.parent.children.remove(child);
            child.parent = null;
        }
    }

    /**
     * Each polygon becomes a closed white subpath, all stroked in one drawPath call; children are
     * drawn afterwards, on top.
     */
    public void draw(GLCanvas canvas) {
        if (!this.visible || this.transformedPoints == null) {
            return;
        }
        canvas.setStrokeWidth(this.strokeWidth);
        canvas.setPaintStyle(GLCanvas.PaintStyle.STROKE);
        canvas.setColor(0xffffff);
        canvas.beginPath();
        for (int i = 0; i < this.transformedPoints.length; i++) {
            canvas.moveTo(this.transformedPoints[i][0].x, this.transformedPoints[i][0].y);
            for (int j = 1; j < this.transformedPoints[i].length; j++) {
                canvas.lineTo(this.transformedPoints[i][j].x, this.transformedPoints[i][j].y);
            }
            canvas.closePath();
        }

        canvas.drawPath();

        for (Sprite child : this.children) {
            child.draw(canvas);
        }
    }

    /**
     * Uses only the first polygon of each sprite and tests whether any vertex of the other lies
     * inside this one; on the first hit both sprites are notified, other first, and testing stops,
     * so a pair is reported at most once per call.
     */
    private void checkCollision(Sprite other) {
        if (other.transformedPoints == null) {
            return;
        }
        for (Vector2 point : other.transformedPoints[0]) {
            List<Vector2> polygon = Arrays.asList(this.transformedPoints[0]);
            if (ShapeUtils.isPointInPolygon(point, polygon)) {
                other.onCollision(this);
                this.onCollision(other);
                return;
            }
        }
    }

    /**
     * Hiding the sprite makes move, updateMatrix, transformPoints and draw skip it.
     */
    public void destroy() {
        this.visible = false;
        this.destroyed = true;
    }

    @Override
    public Sprite copy(Sprite source) {
        this.linearVelocity.copy(source.linearVelocity);
        this.angularVelocity = source.angularVelocity;
        this.acceleration.copy(source.acceleration);
        this.position.copy(source.position);
        this.rotation = source.rotation;
        this.scale = source.scale;
        this.visible = source.visible;
        this.strokeWidth = source.strokeWidth;
        this.collidesWith.clear();
        this.collidesWith.addAll(source.collidesWith);
        return this;
    }

    @NonNull
    @Override
    public Sprite clone() {
        // Shares the same points array and name but starts with default motion state; copy
        // transfers the rest.
        return new Sprite(game, this.points, this.name);
    }

    public void onCollision(Sprite otherSprite) {
    }
}
