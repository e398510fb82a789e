/*
 * A list of contact points that can report the smallest distance from any of them to a given
 * point. An empty list gives Float.MAX_VALUE.
 */
package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

public class ContactPointList extends ArrayList<Vector3> {
    public float closestDistanceTo(Vector3 point) {
        float closestDistance = Float.MAX_VALUE;

        for (int i = size() - 1; i >= 0; i--) {
            float distance = get(i).distanceTo(point);
            if (distance < closestDistance) {
                closestDistance = distance;
            }
        }

        return closestDistance;
    }
}
