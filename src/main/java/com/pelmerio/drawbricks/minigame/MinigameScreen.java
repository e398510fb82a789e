package com.pelmerio.drawbricks.minigame;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * The screen of a computer or arcade machine piece: a GLCanvas shown on a quad laid over the
 * piece's "Screen" marker, facing away from the piece's centre. It places the minigame camera in
 * front of the screen and turns touches on it into canvas pixels (x right, y down).
 */
public class MinigameScreen {
    public final GLCanvas canvas;
    public final Mesh mesh;
    /**
     * The quad's size in the piece's units.
     */
    public final float width;
    public final float height;

    private final PieceView pieceView;
    private final Vector3 center = new Vector3();
    private final Vector3 normal = new Vector3();
    private final Vector3 up = new Vector3();

    public MinigameScreen(PieceView pieceView, int canvasWidth, int canvasHeight) {
        this.pieceView = pieceView;
        Marker marker = pieceView.piece.getMarkerByName("Screen");
        marker.getCenter(center);

        float[] vertices = marker.vertices;
        if (vertices != null && vertices.length >= 9) {
            Vector3 a = new Vector3(vertices[0], vertices[1], vertices[2]);
            Vector3 b = new Vector3(vertices[3], vertices[4], vertices[5]);
            Vector3 c = new Vector3(vertices[6], vertices[7], vertices[8]);
            normal.crossVectors(b.sub(a), c.sub(a)).normalize();
        } else {
            marker.getDirection(normal);
        }
        // The screen faces out of the piece.
        if (normal.dot(center) < 0) {
            normal.negate();
        }
        // A screen lying flat has its top toward -z; a standing one toward +y.
        if (Math.abs(normal.y) > 0.9f) {
            up.set(0, 0, -1);
        } else {
            up.set(0, 1, 0).sub(normal.clone().multiply(normal.y)).normalize();
        }
        Vector3 right = new Vector3().crossVectors(up, normal).normalize();

        float w = marker.getSize();
        float h = marker.getSize();
        if (vertices != null) {
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            Vector3 v = new Vector3();
            for (int i = 0; i + 2 < vertices.length; i += 3) {
                v.set(vertices[i], vertices[i + 1], vertices[i + 2]).sub(center);
                minX = Math.min(minX, v.dot(right));
                maxX = Math.max(maxX, v.dot(right));
                minY = Math.min(minY, v.dot(up));
                maxY = Math.max(maxY, v.dot(up));
            }
            w = maxX - minX;
            h = maxY - minY;
        }
        width = w;
        height = h;

        canvas = new GLCanvas(canvasWidth, canvasHeight);
        canvas.clear(Color.BLACK);
        mesh = new Mesh(new PlaneGeometry(width, height), new MeshMaterial(canvas.getRenderTarget()));
        mesh.position.copy(normal).multiply(0.1f).add(center);
        mesh.quaternion.lookAt(normal, up);
        pieceView.viewMesh.addChild(mesh);
    }

    /**
     * Puts the camera in front of the screen, far enough to see all of it.
     */
    public void setupCamera(PerspectiveCamera camera) {
        Quaternion quaternion = pieceView.viewMesh.quaternion;
        Vector3 worldCenter = center.clone().transform(pieceView.viewMesh.position, quaternion);
        Vector3 worldNormal = normal.clone().applyQuaternion(quaternion);
        float aspect = camera.getAspect() > 0 ? camera.getAspect() : 1;
        float size = Math.max(height, width / aspect);
        // tan(22.5°) for the 45° field of view, and a margin around the screen.
        float distance = size / (2 * 0.41421357f) * 1.15f;
        camera.position.copy(worldNormal).multiply(distance).add(worldCenter);
        camera.up.copy(up).applyQuaternion(quaternion);
        camera.lookAt(worldCenter);
    }

    /**
     * The canvas pixel under a touch, or null when the ray misses the screen.
     */
    public Vector2 pick(Raycaster raycaster, Vector2 target) {
        RaycastHit<Object3D> hit = raycaster.intersectObject(mesh);
        if (!hit.hasHit) return null;
        Vector3 local = Transform.worldPointToLocal(mesh.getWorldPosition(), mesh.getWorldQuaternion(), hit.point.clone());
        return target.set((local.x / width + 0.5f) * canvas.getWidth(), (0.5f - local.y / height) * canvas.getHeight());
    }

    public void destroy() {
        mesh.remove();
        mesh.getGeometry().onDestroy();
        mesh.getMaterial().onDestroy();
        canvas.onDestroy();
    }
}
