/*
 * Supplies bullet physics bodies, reusing released ones when the pool has any and otherwise
 * building new ones. Every body built here shares one sphere shape, one single-vertex geometry and
 * one textured point material, so each bullet only adds its own body and mesh.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.ObjectPool;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.PointsMaterial;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.objects.Points;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

public class BulletPool extends ObjectPool<Body> {
    private final PointsMaterial material;
    private final Geometry geometry;
    private final SphereShape sphereShape = new SphereShape(16.0f);

    public BulletPool(@NonNull final MainActivity activity) {
        super(Body.class);

        // A single vertex at the origin makes each Points mesh draw one sprite.
        this.geometry = new Geometry() {{
            this.setVertices(new float[]{0, 0, 0});
        }};

        final Texture texture = new Texture(activity, R.drawable.cannon_bullet);
        texture.setFilter(Texture.Filter.NEAREST);

        this.material = new PointsMaterial(texture);
        this.material.setTransparent(true);
        this.material.setDepthMask(false);
        this.material.setTexture(texture);
        this.material.setSize(32);
    }

    @NonNull
    @Override
    public Body get() {
        // A new body is built only when the pool is empty; otherwise super.get() hands back a
        // released one.
        if (this.isEmpty()) {
            final Body body = new Body();
            body.setMass(500);
            // Collision response is off, so the bullet does not push other bodies away on contact.
            body.setCollisionResponse(false);
            body.addShape(this.sphereShape);

            final Points bulletMesh = new Points(this.geometry, material);
            bulletMesh.setRenderOrder(1);
            body.attachObject(bulletMesh);

            return body;
        }

        return super.get();
    }
}
