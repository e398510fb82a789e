/*
 * Groups the integers 0 to size minus one into disjoint sets. union puts the smaller set under the
 * larger root, and find halves paths as it walks. resize must run before find or union, and reset
 * makes every element its own set again.
 */
package com.pelmerio.bricks3dphysics.core;

public class UnionFind {
    private int[] id;
    private int[] sz;
    private int size;

    public UnionFind() {
        size = 0;
    }

    public void resize(int newSize) {
        size = newSize;
        id = new int[newSize];
        sz = new int[newSize];
        reset();
    }

    public void reset() {
        for(int i = 0; i < size; i++) {
            id[i] = i;
            sz[i] = 1;
        }
    }

    public int find(int p) {
        // A negative index gives -1 instead of being used as an array index.
        if (p < 0) {
            return -1;
        }

        while(p != id[p]) {
            // With id = [0,0,1,2], find(3) sets id[3] to 1 and id[1] to 0, then returns 0 after
            // two steps.
            id[p] = id[id[p]];
            p = id[p];
        }

        return p;
    }

    public void union(int p, int q) {
        int i = find(p);
        int j = find(q);

        if (i == j) return;

        if (sz[i] < sz[j]) {
            id[i] = j;
            sz[j] += sz[i];
        } else {
            id[j] = i;
            sz[i] += sz[j];
        }
    }

    public int size() {
        return size;
    }
}
