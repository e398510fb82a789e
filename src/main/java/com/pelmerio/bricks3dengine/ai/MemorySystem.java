package com.pelmerio.bricks3dengine.ai;

import java.util.ArrayList;

/**
 * An agent's short-term memory: one record per sensed entity. A record is valid while it was
 * sensed no longer ago than the memory span (seconds, on the caller's clock).
 */
public class MemorySystem {

    private static final float MEMORY_SPAN = 3.0f;

    private final Agent owner;
    private final ArrayList<MemoryRecord> records = new ArrayList<>();

    public MemorySystem(Agent owner) {
        this.owner = owner;
    }

    public Agent getOwner() {
        return owner;
    }

    /**
     * The record of entity, made if there is none yet.
     */
    public MemoryRecord addRecord(Object entity) {
        MemoryRecord record = getRecord(entity);
        if (record == null) {
            record = new MemoryRecord(entity);
            records.add(record);
        }
        return record;
    }

    public boolean hasRecord(Object entity) {
        return getRecord(entity) != null;
    }

    public void removeRecord(Object entity) {
        MemoryRecord record = getRecord(entity);
        if (record != null) {
            records.remove(record);
        }
    }

    private MemoryRecord getRecord(Object entity) {
        for (MemoryRecord record : records) {
            if (record.getEntity() == entity) {
                return record;
            }
        }
        return null;
    }

    private boolean isValid(MemoryRecord record, float time) {
        return time - record.getLastSensedTime() <= MEMORY_SPAN;
    }

    /**
     * Forgets the records not sensed within the memory span.
     */
    public void removeInvalidRecords(float time) {
        for (int i = records.size() - 1; i >= 0; i--) {
            if (!isValid(records.get(i), time)) {
                records.remove(i);
            }
        }
    }

    /**
     * The valid record sensed last (the first such on a tie), or null.
     */
    public MemoryRecord getCurrentValidRecord(float time) {
        MemoryRecord current = null;
        for (MemoryRecord record : records) {
            if (isValid(record, time) && (current == null || record.getLastSensedTime() > current.getLastSensedTime())) {
                current = record;
            }
        }
        return current;
    }
}
