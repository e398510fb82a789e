package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A continuous track: the model's frame and wheels (one "Wheel" marker with its group per wheel)
 * with elementCount links laid round them. The links loop around the first and the last wheel
 * (along z) at a radius of the wheel's plus half a link. Each link has its own bone (0 to
 * elementCount - 1), the frame the next one, and the wheel of group g bone elementCount + g, which
 * the vehicle turns.
 */
public class ContinuousTrackPiece extends VehicleWheelPiece {
    private static final byte LINK_THICKNESS = 8;

    private byte elementCount = 16;

    public ContinuousTrackPiece(PieceHelper helper) {
        super(helper);
    }

    public byte getElementCount() {
        return elementCount;
    }

    public void setElementCount(byte elementCount) {
        this.elementCount = elementCount;
    }

    @Override
    public Geometry getGeometry() {
        if (cachedGeometry == null) {
            cachedGeometry = createGeometry();
        }
        return cachedGeometry;
    }

    @Override
    public Geometry createGeometry() {
        Geometry model = new Geometry();
        ArrayList<Marker> markers = new ArrayList<>();
        OBJLoader.load(helper.context, "models/model/" + filename, (state, rawObject) -> {
            if (rawObject.name.startsWith("Marker")) {
                markers.add(new Marker(rawObject.name, rawObject.vertices));
            } else if (rawObject.name.startsWith("Model")) {
                rawObject.createGeometry(model);
            }
            return null;
        });
        Collections.sort(markers);
        this.markers = markers;

        // The wheels at both ends of the track.
        Marker first = null;
        Marker last = null;
        int maxGroup = 0;
        for (Marker marker : markers) {
            if (!marker.name.equals("Wheel") || marker.groups == null) continue;
            if (first == null || marker.center.z < first.center.z) first = marker;
            if (last == null || marker.center.z > last.center.z) last = marker;
            maxGroup = Math.max(maxGroup, marker.groups[0]);
            marker.boneIndex = (byte) (elementCount + marker.groups[0]);
        }

        // The frame and the wheels move with the bone of their group.
        float[] boneIndices = new float[model.vertices.count()];
        for (int i = 0; i < boneIndices.length; i++) {
            boneIndices[i] = elementCount + (model.groups.isEmpty() ? 0 : model.groups.get(i));
        }
        model.setBoneIndices(boneIndices);

        Bone[] bones = new Bone[elementCount + 1 + maxGroup];
        for (int i = 0; i < bones.length; i++) {
            bones[i] = new Bone();
        }
        for (Marker marker : markers) {
            if (marker.boneIndex >= elementCount) {
                marker.getCenter(bones[marker.boneIndex].position);
            }
        }

        Geometry geometry = model;
        if (first != null) {
            float startZ = first.center.z;
            float endZ = last.center.z;
            float centerY = first.center.y;
            float straight = endZ - startZ;
            float outerRadius = first.getRadius() + LINK_THICKNESS;
            float linkLength = (straight * 2 + (float) Math.PI * 2 * (outerRadius - LINK_THICKNESS / 2f)) / elementCount * 0.85f;
            // Round the wheels the straight links' outer corners must stay within the outer
            // radius, so their middle runs a little lower than half a link above the wheel.
            float radius = (float) Math.sqrt(outerRadius * outerRadius - linkLength * linkLength / 4) - LINK_THICKNESS / 2f;
            float length = straight * 2 + (float) Math.PI * 2 * radius;
            Vector3 point = new Vector3();
            for (int i = 0; i < elementCount; i++) {
                // The links start on top at the back and go forward, round the front wheel and
                // back underneath; each is turned along the loop.
                float distance = length * (i + 0.5f) / elementCount;
                float angle;
                if (distance < straight) {
                    point.set(0, centerY + radius, startZ + distance);
                    angle = 0;
                } else if (distance < straight + Math.PI * radius) {
                    angle = (distance - straight) / radius;
                    point.set(0, centerY + radius * (float) Math.cos(angle), endZ + radius * (float) Math.sin(angle));
                } else if (distance < straight * 2 + Math.PI * radius) {
                    point.set(0, centerY - radius, endZ - (distance - straight - (float) Math.PI * radius));
                    angle = (float) Math.PI;
                } else {
                    angle = (float) Math.PI + (distance - straight * 2 - (float) Math.PI * radius) / radius;
                    point.set(0, centerY + radius * (float) Math.cos(angle), startZ + radius * (float) Math.sin(angle));
                }
                Geometry link = new BoxGeometry(width, LINK_THICKNESS, linkLength)
                        .rotateX(angle)
                        .translate(point.x, point.y, point.z);
                link.uvs.clear();
                link.setBoneIndices(i);
                geometry.merge(link);
                bones[i].position.copy(point);
            }
        }

        // No bone has a parent, so the positions are already local.
        geometry.setBones(bones);
        return geometry;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        // Throws ClassCastException unless source is a ContinuousTrackPiece.
        ContinuousTrackPiece from = (ContinuousTrackPiece) source;
        elementCount = from.elementCount;
        return this;
    }
}
