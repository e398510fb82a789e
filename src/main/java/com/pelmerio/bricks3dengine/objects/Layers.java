package com.pelmerio.bricks3dengine.objects;

/**
 * A 32-bit set of layer flags. The raycaster skips objects on {@link #IGNORE_RAYCAST}, which the
 * editing tools set on the object being dragged while they pick the drop point.
 */
public class Layers {

    public static final int IGNORE_RAYCAST = 27;

    private int mask = 0;

    public void set(int layer) {
        mask |= 1 << layer;
    }

    public void unset(int layer) {
        mask &= ~(1 << layer);
    }

    public boolean isSet(int layer) {
        return (mask & (1 << layer)) != 0;
    }

    public void clear() {
        mask = 0;
    }

    /**
     * Whether the two sets share a layer.
     */
    public boolean test(Layers layers) {
        return (mask & layers.mask) != 0;
    }

    public void copy(Layers layers) {
        mask = layers.mask;
    }
}
