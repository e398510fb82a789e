/*
 * Memoizes physics shapes and equipment per cache instance under string keys built from type and
 * parameters, so equal parameters return the same shared object. Callers share instances, so
 * changing a returned object affects every other holder.
 */
package com.pelmerio.drawbricks.app;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.pelmerio.bricks3dengine.physics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.ConeShape;
import com.pelmerio.bricks3dphysics.shapes.CylinderShape;
import com.pelmerio.bricks3dphysics.shapes.SlopeShape;
import com.pelmerio.drawbricks.charactercontrol.Equipment;

public class ObjectCache {
    private ArrayMap<String, Object> objects = new ArrayMap<>();

    public BoxShape getBoxShape(int width, int height, int depth) {
        // Example key: width 32, height 16, depth 32 gives "BoxShape-32-16-32".
        String k = "BoxShape-" + width + "-" + height + "-" + depth;
        if (!objects.containsKey(k))
            objects.put(k, new BoxShape(width, height, depth));
        return (BoxShape)objects.get(k);
    }

    public SlopeShape getSlopeShape(int width, int height, int depth, int baseDepth) {
        String k = "SlopeShape-" + width + "-" + height + "-" + depth + "-" + baseDepth;
        if (!objects.containsKey(k))
            objects.put(k, new SlopeShape(width, height, depth, baseDepth));
        return (SlopeShape)objects.get(k);
    }

    public ConeShape getConeShape(int radius, int height) {
        String k = "ConeShape-" + radius + "-" + height;
        // The constant 8 is not part of the key, so every cone with the same radius and height
        // shares one shape.
        if (!objects.containsKey(k))
            objects.put(k, new ConeShape(radius, height, 8));
        return (ConeShape)objects.get(k);
    }

    public CylinderShape getCylinderShape(int radius, int height) {
        String k = "CylinderShape-" + radius + "-" + height;
        // The same radius is passed for both ends, and only one radius is in the key.
        if (!objects.containsKey(k))
            objects.put(k, new CylinderShape(radius, radius, height, 8));
        return (CylinderShape)objects.get(k);
    }

    public Equipment getEquipment(Context context, String filename) {
        // Keyed by filename only, so the context from the first call is the one used for that
        // file.
        String k = "Equipment-" + filename;
        if (!objects.containsKey(k))
            objects.put(k, Equipment.getInstance(context, filename));
        return (Equipment) objects.get(k);
    }
}
