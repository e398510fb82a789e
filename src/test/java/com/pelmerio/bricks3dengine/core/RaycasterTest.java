package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.InstancedMeshMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Points;
import com.pelmerio.bricks3dengine.objects.Sprite;

import org.junit.Test;

import java.util.Arrays;

/**
 * Picking as the editing tools use it: the nearest hit along a ray, through transformed parents,
 * with hidden layers, back faces, instances and the camera's screen ray.
 */
public class RaycasterTest {

    private static final float EPS = 1e-4f;

    /**
     * A square of half-size 1 in the XY plane facing +Z, as two triangles.
     */
    private static Geometry quad(boolean indexed) {
        if (indexed) {
            return new Geometry()
                    .setVertices(new float[]{-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0})
                    .setIndices(new short[]{0, 1, 2, 0, 2, 3});
        }
        return new Geometry().setVertices(new float[]{
                -1, -1, 0, 1, -1, 0, 1, 1, 0,
                -1, -1, 0, 1, 1, 0, -1, 1, 0});
    }

    private static Raycaster ray(float x, float y) {
        return new Raycaster().set(new Vector3(x, y, 10), new Vector3(x, y, -100));
    }

    @Test
    public void nearestHitWinsThroughTransformedParents() {
        Object3D parent = new Object3D();
        parent.position.set(0, 0, -20);
        parent.scale.set(2, 2, 2);
        Mesh far = new Mesh(quad(false), null);
        parent.addChild(far);
        Mesh near = new Mesh(quad(true), null);
        near.position.set(0, 0, -5);

        // The far quad comes first in the list; the near one still wins.
        RaycastHit<Object3D> hit = ray(0.5f, -0.5f).intersectObjects(Arrays.asList(parent, near));
        assertTrue(hit.hasHit);
        assertSame(near, hit.object);
        assertEquals(15, hit.distance, EPS);
        assertEquals(-5, hit.point.z, EPS);
        assertEquals(1, hit.normal.z, EPS);
        // Lower-right half: the first triangle of the index list.
        assertEquals(0, hit.faceIndex);

        // Past the near quad's edge, but inside the far one, which the parent doubles in size.
        hit = ray(1.5f, 1.5f).intersectObjects(Arrays.asList(near, parent));
        assertSame(far, hit.object);
        assertEquals(30, hit.distance, EPS);
        assertEquals(1.5f, hit.point.x, EPS);
        // Upper-left half of the unindexed quad: the second triangle starts at float 9.
        hit = ray(-0.5f, 0.5f).intersectObjects(Arrays.asList(parent));
        assertEquals(9, hit.faceIndex);

        // Within one geometry too: the farther triangle comes last.
        Mesh layered = new Mesh(new Geometry().setVertices(new float[]{
                -1, -1, 0, 1, -1, 0, 1, 1, 0,
                -1, -1, -2, 1, -1, -2, 1, 1, -2}), null);
        hit = ray(0.5f, -0.5f).intersectObject(layered);
        assertEquals(10, hit.distance, EPS);
        assertEquals(0, hit.faceIndex);

        // The layer the tools set on a dragged object hides it and its subtree.
        near.layers.set(27);
        assertSame(far, ray(0, 0).intersectObjects(Arrays.asList(parent, near)).object);
        parent.layers.set(27);
        assertFalse(ray(0, 0).intersectObjects(Arrays.asList(parent, near)).hasHit);
    }

    @Test
    public void backFacesAreSkippedUnlessCullingIsOff() {
        Mesh turned = new Mesh(quad(false), null);
        turned.position.set(0, 0, -5);
        turned.rotateY((float) Math.PI);
        Mesh behind = new Mesh(quad(false), null);
        behind.position.set(0, 0, -8);

        Raycaster raycaster = ray(0.25f, 0.25f);
        assertSame(behind, raycaster.intersectObjects(Arrays.asList(turned, behind)).object);

        raycaster.setBackfaceCulling(false);
        RaycastHit<Object3D> hit = raycaster.intersectObjects(Arrays.asList(turned, behind));
        assertSame(turned, hit.object);
        // The normal is the face's own, which points away from the ray here.
        assertEquals(-1, hit.normal.z, EPS);

        // A ray that ends before the surface misses it.
        raycaster.setFar(4);
        assertFalse(raycaster.intersectObject(turned).hasHit);
    }

    @Test
    public void instancesReportTheNearestVisibleOne() {
        InstancedMesh mesh = new InstancedMesh(new InstancedGeometry(quad(true)), new InstancedMeshMaterial());
        mesh.position.set(0, 0, -2);
        int farId = mesh.addSubMesh(0xFF0000, new Vector3(0, 0, -6), new com.pelmerio.bricks3dengine.math.Quaternion(), new Vector3(1, 1, 1));
        int nearId = mesh.addSubMesh(0x00FF00, new Vector3(3, 0, -1), new com.pelmerio.bricks3dengine.math.Quaternion(), new Vector3(4, 1, 1));

        RaycastHit<Object3D> hit = ray(0, 0).intersectObject(mesh);
        assertSame(mesh, hit.object);
        // The near instance reaches x = 0 only through its scale of 4 (3 - 4 = -1).
        assertEquals(mesh.indexOfSubMeshId(nearId), hit.objectIndex);
        assertEquals(13, hit.distance, EPS);

        mesh.updateSubMesh(nearId, false);
        hit = ray(0, 0).intersectObject(mesh);
        assertEquals(mesh.indexOfSubMeshId(farId), hit.objectIndex);
        assertEquals(18, hit.distance, EPS);

        // Removing the first instance moves the other to index 0.
        mesh.removeSubMesh(farId);
        assertEquals(0, mesh.indexOfSubMeshId(nearId));
        assertFalse(ray(0, 0).intersectObject(mesh).hasHit);
    }

    @Test
    public void terrainHitsNameTheCellUnderThePoint() {
        // Heights 100 * i + j over a 3 by 3 grid 10 apart: a plane, so any split of the cells
        // gives the same surface.
        float[][] heights = new float[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) heights[i][j] = 100 * i + j;
        }
        HeightfieldGeometry geometry = new HeightfieldGeometry(heights, 10);
        Mesh terrain = new Mesh(geometry, null);

        // x = 3 and 7 lie between columns j = 1 and 2, z = -7 and -3 between rows i = 0 and 1:
        // one point in each triangle of that cell.
        float[][] points = {{3, -7, 31.3f}, {7, -3, 71.7f}};
        for (float[] p : points) {
            Raycaster raycaster = new Raycaster().set(new Vector3(p[0], 1000, p[1]), new Vector3(p[0], -1000, p[1]));
            RaycastHit<Object3D> hit = raycaster.intersectObject(terrain);
            assertTrue(hit.hasHit);
            assertEquals(p[2], hit.point.y, 1e-3f);
            assertEquals(p[2], geometry.helper.getHeightAt(p[0], p[1]), 1e-3f);
            // The sculpt tool reads the cell's first sample back from the face index.
            assertEquals(3, hit.faceIndex);
            assertEquals(100 * 0 + 1, geometry.getHeightAt(hit.faceIndex % 3, hit.faceIndex / 3), EPS);
        }
    }

    @Test
    public void screenRaysPickSpritesLinesAndPoints() {
        PerspectiveCamera camera = new PerspectiveCamera(90, 2, 1, 100);
        camera.position.set(0, 0, 10);
        camera.lookAt(new Vector3());

        Raycaster raycaster = new Raycaster();
        raycaster.setFromCamera(0, 0, camera);
        assertEquals(10, raycaster.origin.z, EPS);
        assertEquals(-1, raycaster.direction.z, EPS);
        // At the right edge, tan(45 degrees) times the aspect of 2.
        raycaster.setFromCamera(1, 0, camera);
        assertEquals(-2, raycaster.direction.x / raycaster.direction.z, EPS);

        Mesh ground = new Mesh(quad(false), null);
        ground.scale.set(100, 100, 1);
        raycaster.setFromCamera(0.5f, 0.5f, camera);
        RaycastHit<Object3D> hit = raycaster.intersectObject(ground);
        assertEquals(10, hit.point.x, 1e-3f);
        assertEquals(5, hit.point.y, 1e-3f);

        Sprite sprite = new Sprite();
        sprite.setWidth(2);
        sprite.setHeight(2);
        sprite.position.set(6, 0, 1);
        // A sprite faces the camera: 0.3 across half the view is 5.4 right at 9 away.
        raycaster.setFromCamera(0.3f, 0, camera);
        assertSame(sprite, raycaster.intersectObjects(Arrays.asList(ground, sprite)).object);
        raycaster.setFromCamera(0.5f, 0, camera);
        assertSame(ground, raycaster.intersectObjects(Arrays.asList(ground, sprite)).object);

        Line line = new Line(Arrays.asList(new Vector3(-5, 0.5f, 2), new Vector3(5, 0.5f, 2)), null);
        Points points = new Points(new Geometry().setVertices(new float[]{0, -0.5f, 6}), null);
        raycaster.setFromCamera(0, 0, camera);
        hit = raycaster.intersectObjects(Arrays.asList(ground, line));
        assertSame(line, hit.object);
        assertEquals(8, hit.distance, EPS);
        assertEquals(0.5f, hit.point.y, EPS);
        assertSame(points, raycaster.intersectObjects(Arrays.asList(ground, line, points)).object);
    }
}
