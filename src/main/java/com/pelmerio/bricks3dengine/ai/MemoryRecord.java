package com.pelmerio.bricks3dengine.ai;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * What an agent remembers of one entity: where and when it last sensed it, and a tag for the
 * caller.
 */
public class MemoryRecord {

    public final Vector3 lastSensedPosition = new Vector3();

    private final Object entity;
    private float lastSensedTime = -Float.MAX_VALUE;
    private Object tag;

    public MemoryRecord(Object entity) {
        this.entity = entity;
    }

    public Object getEntity() {
        return entity;
    }

    public float getLastSensedTime() {
        return lastSensedTime;
    }

    public void setLastSensedTime(float lastSensedTime) {
        this.lastSensedTime = lastSensedTime;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
