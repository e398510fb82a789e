/*
 * Debug feature flags as distinct powers of two that can be ORed into one mask; isEnabled returns
 * false for every flag, so each guarded debug path is skipped.
 */
package com.pelmerio.drawbricks.app;

/**
 * Bit flags for debugging features.
 */
public abstract class DebugMode {

    /**
     * The empty mask, with no bit set.
     */
    public static final int DISABLED = 0;

    public static final int PIECE_COLLIDER = 0x01;

    public static final int VEHICLE_CONSTRAINT = 0x02;

    public static final int VEHICLE_ENGINE = 0x04;

    public static final int VEHICLE_WHEEL = 0x08;

    public static final int VEHICLE_PIECE_GROUP = 0x10;

    public static final int MINIGAME = 0x20;

    public static final int AI = 0x40;

    public static final int SIMPLE_COLLISION_DETECTOR = 0x80;

    public static final int CHARACTER_WEAPON = 0x0100;

    public static final int LOCALHOST_COMMUNITY_BUILDINGS = 0x0200;

    public static final int TOUCH_DESTROY_VEHICLE_PIECE = 0x0400;

    public static boolean isEnabled(int flag) {
        return false;
    }
}
