package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.math.Box2;

import java.util.ArrayList;

/**
 * The pinball machine model the pinball minigame is played on. Besides the cabinet (group 0) and
 * the screen (group 1), each moving or scoring part of the playfield is a model object named
 * "Model-<Element>" (Playfield, Ball, Hole, SpringCap1, SpringCap2, FlipperPivotL, FlipperL,
 * FlipperPivotR, FlipperR, Bumper1...) with a group of its own; the minigame takes each part out by
 * its group. A flipper's pivot has the group just before the flipper's.
 */
public class PinballMachinePiece extends ModelPiece {
    /**
     * The playfield rises toward the back (-z) by TILT. Parts are turned by ANGLE + π/2 about x
     * to lie along it: this turns +y into the playfield's up-hill direction and +z into its normal.
     */
    private static final float TILT = 0.1f;
    public static final float ANGLE = (float) Math.PI + TILT;

    /**
     * A part of the playfield: its name, its group and its extent on the playfield, x across and
     * y up-hill.
     */
    public static class Element {
        public final String name;
        public final int group;
        public final Box2 boundingBox = new Box2();

        public Element(String name, int group) {
            this.name = name;
            this.group = group;
        }
    }

    public final ArrayList<Element> elements = new ArrayList<>();

    public PinballMachinePiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry getGeometry() {
        Geometry geometry = super.getGeometry();
        if (elements.isEmpty() && filename != null) {
            loadElements();
        }
        return geometry;
    }

    private void loadElements() {
        // The up-hill direction on the playfield.
        float upY = (float) -Math.sin(ANGLE);
        float upZ = (float) Math.cos(ANGLE);
        OBJLoader.load(helper.context, "models/model/" + filename, (state, rawObject) -> {
            if (rawObject.name.startsWith("Model-") && !rawObject.groups.isEmpty()) {
                Element element = new Element(rawObject.name.substring(6), Math.round(rawObject.groups.get(0)));
                for (int i = 0; i + 2 < rawObject.vertices.size(); i += 3) {
                    float x = rawObject.vertices.get(i);
                    float y = rawObject.vertices.get(i + 1) * upY + rawObject.vertices.get(i + 2) * upZ;
                    element.boundingBox.min.set(Math.min(element.boundingBox.min.x, x), Math.min(element.boundingBox.min.y, y));
                    element.boundingBox.max.set(Math.max(element.boundingBox.max.x, x), Math.max(element.boundingBox.max.y, y));
                }
                elements.add(element);
            }
            return null;
        });
    }

    /**
     * The part with the given name, or null.
     */
    public Element findElement(String name) {
        getGeometry();
        for (Element element : elements) {
            if (element.name.equals(name)) {
                return element;
            }
        }
        return null;
    }
}
