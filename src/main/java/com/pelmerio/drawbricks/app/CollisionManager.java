/*
 * Checks a 3D object against every other object the activity holds and, unless asked only to
 * detect, lifts it so it rests on whatever it overlaps. The moved object's bounding box is shrunk
 * before testing, and the others are visited from lowest to highest, so each lift is tested
 * against the objects above it. Two reusable boxes hold the moved object's bounds and the bounds
 * of the one being tested.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CollisionManager {

    private final BaseActivity activity;
    private final Box3 boundingBox1 = new Box3();
    private final Box3 boundingBox2 = new Box3();
    /**
     * Passed to expandByScalar as a negative amount, so the moved object's box is shrunk by 0.6
     * rather than grown, and objects that only touch do not count as overlapping.
     */
    private final float FATTEN_FACTOR = -0.6f;
    private final Comparator<Object3D> sortComparator = new Comparator<Object3D>() {
        @Override
        public int compare(Object3D c1, Object3D c2) {
            return Float.compare(c1.position.y, c2.position.y);
        }
    };

    public CollisionManager(BaseActivity activity) {
        this.activity = activity;
    }

    public boolean test(Object3D object, boolean earlySayNo) {
        boolean result = false;

        boundingBox1.setFromObject(object);
        // Taken before shrinking, so this is half the object's real height. For an object 2 tall
        // it is 1.
        float halfHeight = (boundingBox1.getSize().y / 2f);
        boundingBox1.expandByScalar(FATTEN_FACTOR);

        List<Object3D> objects = activity.getObjects();
        // Sorts the activity's own list in place by position.y, lowest first. A lift onto a low
        // object can then be caught by a higher one later in the same pass.
        Collections.sort(objects, sortComparator);
        int objectCount = objects.size();

        for (int i = 0; i < objectCount; i++) {
            Object3D testObject = objects.get(i);
            if (testObject == object) continue;

            if (testObject.getGeometry() instanceof PlaneGeometry) {
                // For an object 2 tall, a plane at y=0 and a box bottom below 0, position.y
                // becomes 0 + 1 = 1.
                if (boundingBox1.min.y < testObject.position.y) {
                    if (earlySayNo) return true;
                    else {
                        result = true;
                        object.position.y = testObject.position.y + halfHeight;
                        // The box is rebuilt after each lift, so later objects are tested against
                        // the new height.
                        boundingBox1.setFromObject(object);
                        boundingBox1.expandByScalar(FATTEN_FACTOR);
                    }
                }
            } else {
                boundingBox2.setFromObject(testObject);
                if (boundingBox2.intersects(boundingBox1)) {
                    // In detect-only mode the first overlap returns at once and the object is left
                    // where it was.
                    if (earlySayNo) return true;
                    else {
                        result = true;
                        object.position.y = boundingBox2.max.y + halfHeight;
                        boundingBox1.setFromObject(object);
                        boundingBox1.expandByScalar(FATTEN_FACTOR);
                    }
                }
            }
        }

        return result;
    }

    public boolean test(Object3D object) {
        return test(object, false);
    }

}
