package com.pelmerio.drawbricks.minigame.foosball;

/**
 * Where the ball will cross the line of a rod, in the table's plane: x across the table, z along
 * it. The ball travels in a straight line and bounces off the side walls (at minX and maxX) like a
 * mirror, so its x is folded back into the walls' range.
 */
public class Prediction {
    /**
     * The x of the crossing; only meaningful while valid.
     */
    public float x;
    /**
     * Seconds until the crossing.
     */
    public float time;
    /**
     * Whether the ball moves toward the line at all.
     */
    public boolean valid;

    /**
     * @return whether the ball reaches the line z = lineZ; x and time then tell where and when.
     */
    public boolean compute(float ballX, float ballZ, float velocityX, float velocityZ, float lineZ, float minX, float maxX) {
        float distance = lineZ - ballZ;
        valid = (velocityZ != 0 && Math.signum(distance) == Math.signum(velocityZ)) || distance == 0;
        if (!valid) {
            return false;
        }
        time = velocityZ != 0 ? distance / velocityZ : 0;
        x = fold(ballX + velocityX * time, minX, maxX);
        return true;
    }

    /**
     * Folds x into [min, max] as repeated bounces between the two walls would, e.g. with walls at
     * 0 and 10, 12 gives 8 and -3 gives 3.
     */
    public static float fold(float x, float min, float max) {
        float width = max - min;
        if (width <= 0) {
            return min;
        }
        float period = 2 * width;
        float t = (x - min) % period;
        if (t < 0) {
            t += period;
        }
        return min + (t <= width ? t : period - t);
    }
}
