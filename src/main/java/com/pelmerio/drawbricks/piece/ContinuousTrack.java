/*
 * Lays out the links of a continuous track. buildMesh traces a closed rounded loop in 2D, then
 * places count copies of one link geometry at equal steps of the loop's parameter, each turned to
 * the loop's angle there. With OpenGL ES 3 support the copies form one instanced mesh; otherwise
 * they are separate child meshes. setCount must be called before buildMesh, which also stores the
 * loop for getPath.
 */
package com.pelmerio.drawbricks.piece;

import android.content.Context;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.InstancedMeshMaterial;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.extras.shape.Path;

public class ContinuousTrack {
    private int count;
    private Path path;
    private int defaultColor = 0x4D4D4D;
    private final boolean useInstancedMesh;

    public ContinuousTrack(Context context) {
        this.useInstancedMesh = GLView.supportsGLES3(context);
    }

    public Path getPath() {
        return path;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int value) {
        count = value;
    }

    public boolean isUseInstancedMesh() {
        return useInstancedMesh;
    }

    /**
     * E.g. width 200, height 100, radius 20 gives absX 68, absY 30 and absXY 80. Straights run
     * along y = ±30 from x -68 to 68. Curves through (±80, 0) close the ends, with control points
     * at the corners (±80, ±30).
     */
    public Object3D buildMesh(Geometry geometry, float width, float height, float radius) {
        final float halfWidth = width / 2;
        final float absX = halfWidth - 32;
        final float absY = height / 2 - radius;
        final float absXY = halfWidth - radius;

        path = new Path();
        path.moveTo(-absX, absY);
        path.lineTo(absX, absY);
        path.quadraticCurveTo(absXY, absY, absXY, 0);
        path.quadraticCurveTo(absXY, -absY, absX, -absY);
        path.lineTo(-absX, -absY);
        path.quadraticCurveTo(-absXY, -absY, -absXY, 0);
        path.quadraticCurveTo(-absXY, absY, -absX, absY);

        // A count of 0 makes step infinite and both loops skip, giving an empty object. t covers
        // [0, 1), so the last link stops one step short of the start.
        float step = 1f / count;

        Object3D contTrackObject;

        if (useInstancedMesh) {
            InstancedMeshMaterial material = new InstancedMeshMaterial();
            material.setUseSingleColor(true);
            material.setColor(defaultColor);

            contTrackObject = new InstancedMesh(new InstancedGeometry(geometry), material);

            float t = 0;
            for (int i = 0; i < count; i++, t += step) {
                Vector2 point = path.getPoint(t);
                float angle = path.getAngle(t);

                // Path x maps to world Z and path y to world Y, so the loop stands in the YZ plane
                // at X = 0.
                Vector3 position = new Vector3(0, point.y, point.x);
                Quaternion quaternion = new Quaternion();
                // Rotates about -X by the path angle plus π. The separate-mesh branch uses the
                // same rotation, so both modes orient links alike.
                quaternion.setFromAxisAngle(-1, 0, 0, (float) (angle + Math.PI));
                ((InstancedMesh) contTrackObject).addMesh(defaultColor, position, quaternion);
            }
        } else {
            contTrackObject = new Object3D();

            MeshLambertMaterial material = new MeshLambertMaterial(defaultColor);

            float t = 0;
            for (int i = 0; i < count; i++, t += step) {
                Vector2 point = path.getPoint(t);
                float angle = path.getAngle(t);

                // Every link mesh shares the one geometry and one material.
                Mesh mesh = new Mesh(geometry, material);
                mesh.setName("ContinuousTrack-" + i);
                mesh.position.set(0, point.y, point.x);
                mesh.quaternion.setFromAxisAngle(-1, 0, 0, (float) (angle + Math.PI));
                contTrackObject.addChild(mesh);
            }
        }

        contTrackObject.setName("ContinuousTrack");
        return contTrackObject;
    }
}
