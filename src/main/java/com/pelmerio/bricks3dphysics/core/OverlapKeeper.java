/*
 * Tracks which shape pairs overlap in the current step and in the step before, so that the start
 * and end of each contact can be reported. Each step calls update first, which returns the older
 * records to the pool and swaps the two dictionaries. It then calls set for every overlapping
 * pair. After that, getNewOverlaps and getEndOverlaps compare the two steps.
 */
package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.core.Pool;
import com.pelmerio.bricks3dengine.core.TupleDictionary;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

public class OverlapKeeper {
    private TupleDictionary<OverlapKeeperRecord> current;
    private TupleDictionary<OverlapKeeperRecord> last;

    private final Pool<OverlapKeeperRecord> recordPool;

    public OverlapKeeper() {
        current = new TupleDictionary<>();
        last = new TupleDictionary<>();

        recordPool = new Pool<>(OverlapKeeperRecord.class);
    }

    /**
     * Records of the last step go back to the pool here, so a record handed out earlier must not
     * be kept past the next update.
     */
    public void update() {
        final int size = last.size();
        for (int i = 0; i < size; i++) {
            final OverlapKeeperRecord record = last.valueAt(i);
            if (record != null) {
                recordPool.free(record);
            }
        }

        final TupleDictionary<OverlapKeeperRecord> tmp = current;
        current = last;
        last = tmp;

        current.clear();
    }

    public void set(Body bi, Body bj, ShapeChild shapeA, ShapeChild shapeB) {
        // A pair that was already set in this step keeps its first record and bodies.
        if (!current.has(shapeA.id, shapeB.id)) {
            final OverlapKeeperRecord record = recordPool.get();
            record.set(bi, bj, shapeA, shapeB);
            current.put(shapeA.id, shapeB.id, record);
        }
    }

    public OverlapKeeperRecord get(ShapeChild shapeA, ShapeChild shapeB) {
        return current.get(shapeA.id, shapeB.id);
    }

    public boolean isNewOverlap(ShapeChild shapeA, ShapeChild shapeB) {
        return (!last.has(shapeA.id, shapeB.id) && current.has(shapeA.id, shapeB.id));
    }

    public void getNewOverlaps(Callback<OverlapKeeperRecord> callback) {
        getDiff(last, current, callback);
    }

    public void getEndOverlaps(Callback<OverlapKeeperRecord> callback) {
        getDiff(current, last, callback);
    }

    /**
     * Calls back with each entry of b whose key is missing from a. New overlaps are those in
     * current but not in last, and ended overlaps are the reverse.
     */
    private void getDiff(TupleDictionary<OverlapKeeperRecord> a, TupleDictionary<OverlapKeeperRecord> b,
                         Callback<OverlapKeeperRecord> callback) {
        final int size = b.size();
        for (int i = 0; i < size; i++) {
            final int key = b.keyAt(i);
            if (!a.has(key)) {
                callback.call(b.get(key));
            }
        }
    }
}
