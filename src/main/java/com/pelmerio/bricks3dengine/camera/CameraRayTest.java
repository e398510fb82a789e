package com.pelmerio.bricks3dengine.camera;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Layers;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Keeps a following camera from ending up behind walls: a ray from the point the camera looks at
 * to where the camera wants to be is cast in the physics world, ignoring the target bodies (the
 * character or vehicles followed); on a hit the camera comes forward to just before it.
 */
public class CameraRayTest {

    /**
     * How far in front of the obstacle the camera stops.
     */
    public static final float MARGIN = 8f;

    private final World world;
    private final ArrayList<Body> targetBodies = new ArrayList<>();
    private final RaycastHit<Body> hit = new RaycastHit<>();

    public CameraRayTest(World world, Body... targetBodies) {
        this.world = world;
        Collections.addAll(this.targetBodies, targetBodies);
    }

    /**
     * The only body ignored from now on.
     */
    public void setTargetBody(Body body) {
        targetBodies.clear();
        if (body != null) targetBodies.add(body);
    }

    /**
     * Moves position toward from when something lies between them; returns whether it did.
     */
    public boolean test(Vector3 from, Vector3 position) {
        for (Body body : targetBodies) {
            if (body != null) body.layers.set(Layers.IGNORE_RAYCAST);
        }
        hit.reset();
        try {
            world.raycast(from, position, hit);
        } finally {
            for (Body body : targetBodies) {
                if (body != null) body.layers.unset(Layers.IGNORE_RAYCAST);
            }
        }
        if (!hit.hasHit) return false;

        float dx = from.x - hit.point.x, dy = from.y - hit.point.y, dz = from.z - hit.point.z;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float step = Math.min(MARGIN, length);
        if (length > 0) {
            position.set(hit.point.x + dx / length * step, hit.point.y + dy / length * step, hit.point.z + dz / length * step);
        } else {
            position.copy(from);
        }
        return true;
    }
}
