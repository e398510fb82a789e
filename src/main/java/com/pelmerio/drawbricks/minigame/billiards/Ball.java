package com.pelmerio.drawbricks.minigame.billiards;

import com.pelmerio.bricks3dengine.material.MeshPhongMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * A ball on the billiards table: a mesh driven by a sphere body of the minigame's world. A ball
 * that drops below the pockets' plane has fallen into a pocket: it leaves the table and scores
 * POINTS times the score multiplier, which then grows by one for the next ball of the turn.
 */
public class Ball {
    public static final int POINTS = 100;
    public static final float MASS = 1.7f;

    public final BilliardsMinigame minigame;
    public final Mesh mesh;
    public final Body body;
    public boolean fallen = false;
    /**
     * Where the ball starts, in world space.
     */
    protected final Vector3 startPosition = new Vector3();

    /**
     * @param position the start position in the table piece's space.
     */
    public Ball(BilliardsMinigame minigame, int color, Vector3 position) {
        this.minigame = minigame;
        PieceView pieceView = minigame.getPieceView();
        startPosition.copy(position).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);

        MeshPhongMaterial material = new MeshPhongMaterial(color);
        material.setShininess(60);
        mesh = new Mesh(minigame.ballGeometry, material);
        mesh.position.copy(startPosition);
        minigame.scene.addChild(mesh);

        body = new Body();
        body.setMass(MASS);
        body.setAllowSleep(true);
        // Rolling resistance, so a slow ball comes to rest.
        body.setLinearDamping(0.3f);
        body.setAngularDamping(0.3f);
        body.setCCDEnabled(true);
        body.addShape(minigame.ballShape);
        body.position.copy(startPosition);
        body.setVisualObject(mesh);
        minigame.world.addBody(body);
    }

    /**
     * Puts the ball back at its start, at rest and on the table.
     */
    public void reset() {
        if (fallen) {
            minigame.world.addBody(body);
        }
        fallen = false;
        mesh.setVisible(true);
        mesh.position.copy(startPosition);
        mesh.quaternion.identity();
        body.position.copy(startPosition);
        body.quaternion.identity();
        body.linearVelocity.setZero();
        body.angularVelocity.setZero();
    }

    public boolean isBelowPockets() {
        return minigame.holePlane.distanceToPoint(body.position) < 0;
    }

    public void update() {
        if (!fallen && isBelowPockets()) {
            fallen = true;
            mesh.setVisible(false);
            minigame.world.removeBody(body);
            onFall();
        }
    }

    protected void onFall() {
        int multiplier = minigame.hudsScore.getMultiplier();
        minigame.hudsScore.setValue(minigame.hudsScore.getValue() + POINTS * multiplier);
        minigame.hudsScore.setMultiplier(multiplier + 1);
        minigame.turnHitCount++;
    }

    public void destroy() {
        minigame.world.removeBody(body);
        mesh.remove();
        mesh.getMaterial().onDestroy();
    }
}
