package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.Wheel;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the physics state for debugging. Each drawing is a named child of the parent: it is made on
 * the first call and moved, or replaced, on the next ones, so the methods can run every step.
 */
public class DebugDraw {

    private DebugDraw() {
    }

    /**
     * A see-through material whose colour is picked from the id, so neighbouring ids differ.
     */
    public static Material createMaterial(int id) {
        // Golden-ratio steps spread the hues of consecutive ids around the wheel.
        float hue = (id * 0.618034f) % 1;
        MeshLambertMaterial material = new MeshLambertMaterial(hsvToRgb(hue, 0.8f, 0.95f));
        material.setTransparent(true);
        material.setOpacity(0.5f);
        return material;
    }

    private static int hsvToRgb(float hue, float saturation, float value) {
        float h = hue * 6;
        int sector = (int) Math.floor(h) % 6;
        float f = h - (float) Math.floor(h);
        float p = value * (1 - saturation);
        float q = value * (1 - f * saturation);
        float t = value * (1 - (1 - f) * saturation);
        float r, g, b;
        switch (sector) {
            case 0: r = value; g = t; b = p; break;
            case 1: r = q; g = value; b = p; break;
            case 2: r = p; g = value; b = t; break;
            case 3: r = p; g = q; b = value; break;
            case 4: r = t; g = p; b = value; break;
            default: r = value; g = p; b = q; break;
        }
        return ((int) (r * 255) << 16) | ((int) (g * 255) << 8) | (int) (b * 255);
    }

    /**
     * Draws one shape of a body where the body holds it now.
     */
    public static void drawShape(Object3D parent, Body body, ShapeChild shapeChild) {
        String name = "debugShape-" + body.id + "-" + shapeChild.id;
        Object3D object = parent.getChildByName(name);
        if (object == null) {
            object = new Mesh(shapeChild.shape.toGeometry(), createMaterial(shapeChild.id));
            object.setName(name);
            parent.addChild(object);
        }
        shapeChild.getWorldPosition(body.position, body.quaternion, object.position);
        shapeChild.getWorldQuaternion(body.quaternion, object.quaternion);
    }

    /**
     * Draws every shape of a body.
     */
    public static void drawBody(Object3D parent, Body body) {
        for (int i = 0; i < body.children.size(); i++) {
            drawShape(parent, body, body.children.get(i));
        }
    }

    /**
     * Draws the shapes of a wheel on its chassis and the point its ray hits.
     */
    public static void drawWheel(Object3D parent, Wheel wheel) {
        Body chassis = wheel.getChassisBody();
        if (chassis != null && wheel.getShapes() != null) {
            for (ShapeChild shapeChild : wheel.getShapes()) {
                drawShape(parent, chassis, shapeChild);
            }
        }
        int id = System.identityHashCode(wheel);
        if (wheel.isOnGround()) {
            drawPoint(parent, wheel.raycastHit.point, 0x00FFFF, Math.max(1, wheel.getRadius() * 0.2f), id);
        } else {
            removeChild(parent, "debugPoint-" + id);
        }
    }

    /**
     * Draws the pivots of a constraint as spheres of the given size and a line between them.
     */
    public static void drawConstraint(Object3D parent, Constraint constraint, float size) {
        Vector3 pivotA = new Vector3().copy(constraint.localPointA).applyQuaternion(constraint.bodyA.quaternion).add(constraint.bodyA.position);
        Vector3 pivotB = new Vector3().copy(constraint.localPointB).applyQuaternion(constraint.bodyB.quaternion).add(constraint.bodyB.position);
        int id = System.identityHashCode(constraint);
        drawPoint(parent, pivotA, 0xFF0000, size, id * 2);
        drawPoint(parent, pivotB, 0x0000FF, size, id * 2 + 1);

        ArrayList<Vector3> points = new ArrayList<>();
        points.add(pivotA);
        points.add(pivotB);
        drawLine(parent, points, id);
    }

    /**
     * Draws a path through the points, replacing the earlier path of the same id.
     */
    public static void drawLine(Object3D parent, List<Vector3> points, int id) {
        String name = "debugLine-" + id;
        removeChild(parent, name);
        if (points.size() < 2) {
            return;
        }
        // The line is drawn as separate segments, each point repeated as the start of the next.
        ArrayList<Vector3> segments = new ArrayList<>();
        for (int i = 1; i < points.size(); i++) {
            segments.add(points.get(i - 1).clone());
            segments.add(points.get(i).clone());
        }
        Line line = new Line(segments, new LineMaterial(0xFFFF00, 2));
        line.setName(name);
        parent.addChild(line);
    }

    /**
     * Draws a sphere of the given diameter at position.
     */
    public static void drawPoint(Object3D parent, Vector3 position, int color, float size, int id) {
        String name = "debugPoint-" + id;
        Object3D object = parent.getChildByName(name);
        if (object == null) {
            object = new Mesh(new SphereGeometry(size / 2), new MeshLambertMaterial(color));
            object.setName(name);
            parent.addChild(object);
        }
        object.position.copy(position);
    }

    private static void removeChild(Object3D parent, String name) {
        Object3D object = parent.getChildByName(name);
        if (object != null) {
            parent.removeChild(object);
        }
    }
}
