/*
 * Orders pairs by nodeId1, then nodeId2: (1,5) comes before (2,0), (2,0) before (2,3), and equal
 * ids compare as 0.
 */
package com.pelmerio.bricks3dengine.physics.collision;

public class Pair implements Comparable<Pair> {

    public int nodeId1;
    public int nodeId2;

    @Override
    public int compareTo(Pair otherPair) {
        int result;
        if (nodeId1 < otherPair.nodeId1) {
            result = -1;
        } else if (nodeId1 == otherPair.nodeId1) {
            result = nodeId2 < otherPair.nodeId2 ? -1 : (nodeId2 == otherPair.nodeId2 ? 0 : 1);
        } else {
            result = 1;
        }

        return result;
    }
}
