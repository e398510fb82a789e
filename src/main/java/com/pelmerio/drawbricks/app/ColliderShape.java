/*
 * Names the kind of collision shape a piece uses and builds its geometry lazily on the first
 * getGeometry call. MODEL loads polyhedra from the OBJ file under models/collider_shape named
 * after the piece's file and merges their geometries into one; every other type gets a 32-unit
 * cube. The first result is cached, and getPolyhedronShapes returns null until a MODEL geometry
 * has been built.
 */
package com.pelmerio.drawbricks.app;

import android.content.Context;

import com.pelmerio.bricks3dengine.geometries.CubeGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.drawbricks.piece.Piece;

import java.util.ArrayList;

public class ColliderShape {
    public enum Type {
        BOX, SLOPE, ARCH, CONE, CYLINDER, MODEL
    }

    public final Type type;
    private Geometry geometry;
    private ArrayList<PolyhedronShape> polyhedronShapes;

    public ColliderShape(Type type) {
        this.type = type;
    }

    public ColliderShape(String name) {
        // Enum valueOf throws IllegalArgumentException for a name that matches no constant.
        type = Type.valueOf(name);
    }

    public Geometry getGeometry(Piece piece) {
        // Once cached, the piece passed in is ignored, so later calls return the first piece's
        // geometry.
        if (geometry != null)
            return geometry;
        
        if (type == Type.MODEL) {
            Context context = piece.getBuilder().getContext();
            polyhedronShapes = new ArrayList<>();
            OBJLoader.load(context, "models/collider_shape/" + piece.getFilename(), polyhedronShapes);
            geometry = new Geometry();

            for (PolyhedronShape shape : polyhedronShapes) {
                Geometry geometry = shape.toGeometry();
                this.geometry.merge(geometry);
            }
        } else {
            geometry = new CubeGeometry(32, 32, 32);
        }

        // Only vertex positions are kept; normals and UVs are cleared from the built geometry.
        geometry.normals.clear();
        geometry.uvs.clear();
        return geometry;
    }

    public ArrayList<PolyhedronShape> getPolyhedronShapes() {
        return polyhedronShapes;
    }
}
