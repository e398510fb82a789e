package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * One instance of an InstancedMesh: its own copy of a transform, and either a colour (untextured
 * batches) or a tile offset into the batch's texture. The id is given when the instance is added
 * to a mesh and stays the same while other instances come and go; -1 before that.
 */
public class SubMesh {
    public final Vector3 position = new Vector3();
    public final Quaternion quaternion = new Quaternion();
    public final Vector3 scale = new Vector3(1, 1, 1);
    public final Vector2 tileOffset = new Vector2();
    private int color = 0xFFFFFF;
    private boolean visible = true;
    private int id = -1;
    private Object tag;

    public SubMesh(int color, Vector3 position, Quaternion quaternion, Vector3 scale) {
        this.color = color;
        setTransform(position, quaternion, scale);
    }

    public SubMesh(Vector2 tileOffset, Vector3 position, Quaternion quaternion, Vector3 scale) {
        this.tileOffset.copy(tileOffset);
        setTransform(position, quaternion, scale);
    }

    /**
     * Null arguments keep the current values.
     */
    public void setTransform(Vector3 position, Quaternion quaternion, Vector3 scale) {
        if (position != null) this.position.copy(position);
        if (quaternion != null) this.quaternion.copy(quaternion);
        if (scale != null) this.scale.copy(scale);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
