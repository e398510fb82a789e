/*
 * Holds the state shared by every floor. A size key picks a division count, the world size is 32
 * units per division, and a flat square mesh twice that size is centered on the origin. Subclasses
 * fill lines and the material in their constructors and may override update to react to theme and
 * colors.
 */
package com.pelmerio.drawbricks.floor;

import android.content.Context;

import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;

import java.util.LinkedHashMap;

public abstract class Floor {
    public static final LinkedHashMap<String, Integer> sizes = new LinkedHashMap<String, Integer>() {{
        put("small", 16);
        put("medium", 32);
        put("large", 64);
        put("maximum", 1024);
    }};

    public final String id;
    public final int divisions, size;
    public final Mesh mesh;
    protected Line[] lines;

    public Floor(Context context, String id) {
        this.id = id;

        // id must be a key of sizes; any other id yields null here, and unboxing it throws
        // NullPointerException.
        divisions = sizes.get(id);
        // E.g. medium: 32 divisions give size 1024, so the plane is 2048 wide.
        size = divisions * 32;

        PlaneGeometry planeGeometry = new PlaneGeometry(size * 2, size * 2);
        planeGeometry.rotateX(-1.5707964f);
        mesh = new Mesh(planeGeometry, new MeshMaterial());
    }

    public Line[] getLines() {
        return lines;
    }

    public void setVisible(boolean value) {
        mesh.setVisible(value);

        // lines stays null until a subclass sets it.
        if (lines != null) {
            for (Line line : lines) {
                line.setVisible(value);
            }
        }
    }

    public Box3 getWorldBox() {
        Box3 worldBox = new Box3();
        worldBox.min.set(-size, 0, -size);
        // Height is twice size, so medium spans (-1024, 0, -1024) to (1024, 2048, 1024).
        worldBox.max.set(size, size * 2, size);
        return worldBox;
    }

    public void update(boolean isDarkTheme, int color1, int color2) {

    }
}
