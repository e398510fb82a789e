/*
 * Builds a floor variant whose plane is split into an 8 by 8 grid of segments. Two straight lines
 * pass through the origin, one along X and one along Z. The plane carries a repeating checkerboard
 * image at 0.6 opacity. It keeps the base update, so theme and color changes leave it as built.
 */
package com.pelmerio.drawbricks.floor;

import android.content.Context;

import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;

import java.util.ArrayList;

public class CheckerboardFloor extends Floor {
    public CheckerboardFloor(Context context, String id) {
        super(context, id);

        // Replaces the base plane with one of the same size that has 8 segments per side, turned
        // the same quarter turn about X.
        PlaneGeometry planeGeometry = new PlaneGeometry(size * 2, size * 2, 8, 8);
        planeGeometry.rotateX(-1.5707964f);
        mesh.setGeometry(planeGeometry);

        // For small, size 512 gives step 64, so the loop emits 17 points from -512 to 512 on each
        // axis.
        int step = size / 8;

        ArrayList<Vector3> points1 = new ArrayList<>();
        ArrayList<Vector3> points2 = new ArrayList<>();

        for (int x = -size; x <= size; x += step) {
            points1.add(new Vector3(x, 0, 0));
            points2.add(new Vector3(0, 0, x));
        }

        LineMaterial lineMaterial = new LineMaterial(0, 1);

        lines = new Line[2];
        lines[0] = new Line(points1, lineMaterial).setConnectedLines(true);
        lines[1] = new Line(points2, lineMaterial).setConnectedLines(true);

        Texture checkerboardTexture = new Texture(context, "textures/floor/checkerboard.png");
        checkerboardTexture.setTileMode(Texture.TileMode.REPEAT);
        // Integer halving: small (16 divisions) repeats the image 8 times per side.
        checkerboardTexture.repeat.set(divisions / 2, divisions / 2);

        MeshMaterial meshMaterial = (MeshMaterial) mesh.getMaterial();
        meshMaterial.setOpacity(0.6f);
        meshMaterial.setTexture(checkerboardTexture);
    }
}
