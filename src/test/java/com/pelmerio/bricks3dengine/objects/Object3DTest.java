package com.pelmerio.bricks3dengine.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.junit.Test;

/**
 * World transforms through the scene graph, which pieces, bones and cameras are placed by.
 */
public class Object3DTest {

    private static final float EPS = 1e-4f;

    private static void assertVector(float x, float y, float z, Vector3 v) {
        assertEquals(x, v.x, EPS);
        assertEquals(y, v.y, EPS);
        assertEquals(z, v.z, EPS);
    }

    @Test
    public void worldMatricesComposeParentTransforms() {
        Object3D root = new Object3D();
        root.position.set(0, 5, 0);
        Object3D parent = new Object3D();
        parent.position.set(10, 0, 0);
        // A quarter turn about +Y takes +X to -Z.
        parent.quaternion.setFromAxisAngle(Vector3.up, (float) Math.PI / 2);
        parent.scale.set(2, 2, 2);
        Object3D child = new Object3D();
        child.position.set(1, 0, 0);
        root.addChild(parent);
        parent.addChild(child);

        root.updateMatrix();
        // Column-major: the translation sits in entries 12 to 14.
        assertEquals(10, child.matrixWorld[12], EPS);
        assertEquals(5, child.matrixWorld[13], EPS);
        assertEquals(-2, child.matrixWorld[14], EPS);
        // The child's local x axis is the parent's, turned to -Z and doubled.
        assertEquals(-2, child.matrixWorld[2], EPS);

        // World values come from the current local transforms, without a matrix update.
        root.position.set(0, 0, 0);
        assertVector(10, 0, -2, child.getWorldPosition(new Vector3()));
        child.quaternion.setFromAxisAngle(Vector3.up, (float) Math.PI / 2);
        Vector3 forward = child.getWorldDirection(new Vector3());
        // Two quarter turns about +Y take +Z to -Z.
        assertVector(0, 0, -1, forward);
        Quaternion world = child.getWorldQuaternion(new Quaternion());
        assertVector(0, 0, -1, new Vector3(0, 0, 1).applyQuaternion(world));

        // Reparenting keeps the local transform; the world position follows the new parent.
        Object3D other = new Object3D();
        other.position.set(0, 0, 7);
        child.setParent(other);
        assertSame(other, child.getParent());
        assertEquals(0, parent.getChildCount());
        assertVector(1, 0, 7, child.getWorldPosition(new Vector3()));
        child.remove();
        assertNull(child.getParent());
        assertVector(1, 0, 0, child.getWorldPosition(new Vector3()));
    }

    @Test
    public void lookAtAndLocalMovesUseTheObjectsOwnAxes() {
        Mesh mesh = new Mesh();
        mesh.position.set(0, 0, 0);
        mesh.lookAt(new Vector3(10, 0, 0));
        // Objects point +Z at the target.
        assertVector(1, 0, 0, mesh.getWorldDirection(new Vector3()));
        mesh.translateZ(3);
        assertVector(3, 0, 0, mesh.position);

        PerspectiveCamera camera = new PerspectiveCamera(45, 1, 1, 100);
        camera.position.set(0, 10, 10);
        camera.lookAt(new Vector3());
        // Cameras look down their -Z axis.
        Vector3 direction = camera.getWorldDirection(new Vector3());
        float s = (float) Math.sqrt(0.5);
        assertVector(0, -s, -s, direction);

        // Turning about a pivot in the object's frame keeps the pivot where it was.
        Object3D door = new Object3D();
        door.position.set(5, 0, 0);
        door.setRotation(0, (float) Math.PI / 2, 0, -1, 0, 0);
        assertVector(4, 0, 0, new Vector3(-1, 0, 0).applyQuaternion(door.quaternion).add(door.position));
        // The door's far edge (local +1) swings from x = 6 to z = -2 around the hinge at x = 4.
        assertVector(4, 0, -2, new Vector3(1, 0, 0).applyQuaternion(door.quaternion).add(door.position));
    }
}
