/*
 * Builds a cockpit piece from a model file or, when no filename is set, from a curved or sloped
 * front piece that GeometryExtruder insets and extrudes. getGeometry caches the procedural result
 * in cachedGeometry. createMaterial relies on that cache to split faces between a plain material
 * and a reflective one. The curved flag and front offset shape the geometry, are carried over by
 * copy and appear in getName.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.GeometryExtruder;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

public class CockpitPiece extends ModelPiece implements BaseCockpitPiece {

    private boolean curved = false;
    private float frontOffset = 1;

    public CockpitPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    public void setCurved(boolean curved) {
        this.curved = curved;
    }

    public void setFrontOffset(float frontOffset) {
        this.frontOffset = frontOffset;
    }

    @Override
    public Geometry getGeometry() {
        if (filename != null)
            return super.getGeometry();
        if (cachedGeometry == null)
            cachedGeometry = createGeometry();
        return cachedGeometry;
    }

    @Override
    public Geometry createGeometry() {
        if (filename != null)
            return null;

        // Half extents of the piece, e.g. 64 for a width of 128; the (short) cast drops any
        // fraction.
        int width = (short) (this.width / 2);
        int height = (short) (this.height / 2);
        int depth = (short) (this.depth / 2);

        GeometryExtruder.Options options = new GeometryExtruder.Options();
        options.insetThickness = 4;
        options.extrudeAmount = -2;
        options.markFaces = true;
        // Extrusion passes run only when curveSegments exceeds 6; otherwise the front geometry is
        // returned unextruded, though the curved case is still indexed and merged.
        boolean clipPlanesEnabled = helper.curveSegments > 6;

        if (curved) {
            options.maxAngleInDegrees = 60;

            float sideOffset = this.width < 128 ? 0.5f : 1;
            CurvedFrontPiece curvedFrontPiece = new CurvedFrontPiece(helper);
            curvedFrontPiece.setSideOffset(sideOffset);
            curvedFrontPiece.setTopOffset(this.height > 64 ? 1.5f : 1.25f);
            curvedFrontPiece.setFrontOffset(frontOffset);
            curvedFrontPiece.width = this.width;
            curvedFrontPiece.height = this.height;
            curvedFrontPiece.depth = this.depth;

            // For width 128, height 64 and depth 96 the halves are 64, 32 and 48, and sideOffset
            // is 1, so w = 64 - 32 = 32, h = 24 and d = 16.
            float w = width - sideOffset * 32;
            float h = height - 8;
            float d = depth - 32;

            Geometry cockpitGeometry = curvedFrontPiece.createGeometry();

            if (clipPlanesEnabled) {
                // Three passes share the forward and up planes but use different x anchors: -w and
                // w, then w and width - 2, then -width + 2 and -w; each pass extrudes the previous
                // result.
                options.clipPlanes = new Plane[]{
                        new Plane(Vector3.right, new Vector3(-w, 0, 0)),
                        new Plane(Vector3.left, new Vector3(w, 0, 0)),
                        new Plane(Vector3.forward, new Vector3(0, 0, -d)),
                        new Plane(Vector3.up, new Vector3(0, -h, 0))
                };
                cockpitGeometry = GeometryExtruder.extrude(cockpitGeometry, options);

                options.clipPlanes = new Plane[]{
                        new Plane(Vector3.right, new Vector3(w, 0, 0)),
                        new Plane(Vector3.left, new Vector3(width - 2, 0, 0)),
                        new Plane(Vector3.forward, new Vector3(0, 0, -d)),
                        new Plane(Vector3.up, new Vector3(0, -h, 0))
                };
                cockpitGeometry = GeometryExtruder.extrude(cockpitGeometry, options);

                options.clipPlanes = new Plane[]{
                        new Plane(Vector3.left, new Vector3(-w, 0, 0)),
                        new Plane(Vector3.right, new Vector3(-width + 2, 0, 0)),
                        new Plane(Vector3.forward, new Vector3(0, 0, -d)),
                        new Plane(Vector3.up, new Vector3(0, -h, 0))
                };
                cockpitGeometry = GeometryExtruder.extrude(cockpitGeometry, options);
            }

            // Converts to indexed form and merges vertices within PieceHelper.MERGE_ANGLE, passing
            // along the curved front's clip planes.
            return cockpitGeometry
                    .toIndexed()
                    .mergeVertices(PieceHelper.MERGE_ANGLE, curvedFrontPiece.getClipPlanes());
        } else {
            SlopeFrontPiece slopeFrontPiece = new SlopeFrontPiece(helper);
            slopeFrontPiece.setFrontOffset(frontOffset);
            slopeFrontPiece.setBevelEnd(false);
            slopeFrontPiece.width = this.width;
            slopeFrontPiece.height = this.height;
            slopeFrontPiece.depth = this.depth;

            Geometry cockpitGeometry = slopeFrontPiece.createGeometry();
            if (clipPlanesEnabled) {
                // A single pass with planes two units inside the right, left, top, bottom and
                // front half extents; no backward-facing plane is given.
                options.clipPlanes = new Plane[]{
                        new Plane(Vector3.right, new Vector3(-width + 2, 0, 0)),
                        new Plane(Vector3.left, new Vector3(width - 2, 0, 0)),
                        new Plane(Vector3.up, new Vector3(0, -height + 2, 0)),
                        new Plane(Vector3.down, new Vector3(0, height - 2, 0)),
                        new Plane(Vector3.forward, new Vector3(0, 0, -depth + 2)),
                };
                cockpitGeometry = GeometryExtruder.extrude(cockpitGeometry, options);
            }
            return cockpitGeometry;
        }
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);

        // The cast throws ClassCastException unless source is a CockpitPiece.
        CockpitPiece cockpitSource = (CockpitPiece) source;
        curved = cockpitSource.curved;
        frontOffset = cockpitSource.frontOffset;

        return this;
    }

    @Override
    public Material createMaterial(int... colors) {
        if (filename != null)
            return super.createMaterial(colors);

        // Builds cachedGeometry if needed, since createFromGeometry below reads it directly.
        getGeometry();

        // Two colors result: index 0 for the plain material in slot 0, and index 1 for the
        // reflective material in slot 1, which uses the cube environment texture at reflectivity
        // 0.2.
        int[] parsedColors = PieceHelper.parseColors(new Object[]{0, 1}, colors);

        MeshGouraudMaterial reflectionMaterial = (MeshGouraudMaterial) super.createMaterial(parsedColors[1]);
        reflectionMaterial.setEnvironmentTexture(helper.getCubeReflectionTexture());
        reflectionMaterial.setReflectivity(0.2f);

        return MultiMaterial.createFromGeometry(cachedGeometry, new Material[]{
                super.createMaterial(parsedColors[0]),
                reflectionMaterial});
    }

    @Override
    public String getName() {
        // Appends the curved flag and front offset, e.g. "-1-1.0" for a curved piece with the
        // default offset, so variants get distinct names.
        return super.getName() + "-" + (curved ? 1 : 0) + "-" + frontOffset;
    }
}
