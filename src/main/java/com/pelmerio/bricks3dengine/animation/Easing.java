package com.pelmerio.bricks3dengine.animation;

/**
 * Easing curves (Robert Penner's equations). The constant names are also used as plain strings,
 * e.g. as button tags read back through valueOf.
 */
public enum Easing {
    quadEaseIn {
        @Override
        protected float ease(float x) {
            return x * x;
        }
    },
    quadEaseOut {
        @Override
        protected float ease(float x) {
            return -x * (x - 2);
        }
    },
    cubicEaseIn {
        @Override
        protected float ease(float x) {
            return x * x * x;
        }
    },
    cubicEaseOut {
        @Override
        protected float ease(float x) {
            x -= 1;
            return x * x * x + 1;
        }
    },
    cubicEaseInOut {
        @Override
        protected float ease(float x) {
            x *= 2;
            if (x < 1) {
                return 0.5f * x * x * x;
            }
            x -= 2;
            return 0.5f * (x * x * x + 2);
        }
    },
    quartEaseIn {
        @Override
        protected float ease(float x) {
            return x * x * x * x;
        }
    },
    quintEaseOut {
        @Override
        protected float ease(float x) {
            x -= 1;
            return x * x * x * x * x + 1;
        }
    },
    circEaseIn {
        @Override
        protected float ease(float x) {
            return (float) -(Math.sqrt(1 - x * x) - 1);
        }
    },
    circEaseOut {
        @Override
        protected float ease(float x) {
            x -= 1;
            return (float) Math.sqrt(1 - x * x);
        }
    },
    expoEaseOut {
        @Override
        protected float ease(float x) {
            return x == 1 ? 1 : (float) (1 - Math.pow(2, -10 * x));
        }
    };

    /**
     * The curve on 0..1, with ease(0) = 0 and ease(1) = 1.
     */
    protected abstract float ease(float x);

    /**
     * The value at time t of a change c from b over duration d. t is clamped to 0..d, so a time
     * past the end gives b + c; a duration of 0 or less also gives b + c.
     */
    public float calculate(float t, float b, float c, float d) {
        if (d <= 0) {
            return b + c;
        }
        float x = t / d;
        if (x <= 0) {
            return b;
        }
        if (x >= 1) {
            return b + c;
        }
        return b + c * ease(x);
    }
}
