/*
 * Steps a hinge motor through a fixed sequence of rotation frames. Each frame either drives the
 * hinge to a target angle or, when it has no angle, only waits for its delay. An angled frame with
 * a delay holds the motor at zero velocity until that delay passes. update must be called each
 * step with the same hinge, since progress lives in the frame index and elapsed time kept here;
 * without repeat, the motor is stopped once the last frame is passed.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dphysics.constraints.HingeConstraint;

class RotationFrameManager {

    private float elapsedTime;
    /**
     * Stored as a byte, so the index only reaches up to 127.
     */
    private byte currentFrameIndex = 0;
    private final RotationFrame[] frames;
    /**
     * Set when a non-repeating sequence wraps around; only reset clears it.
     */
    private boolean ended = false;
    private final boolean repeat;

    public RotationFrameManager(float[] frames, boolean repeat) {
        // Integer division drops any trailing values that do not fill a whole frame.
        this.frames = new RotationFrame[frames.length / 3];
        this.repeat = repeat;

        float currentAngle = 0f;

        // each frame is stored as (angle, delay, invert)
        for (int i = 0; i < this.frames.length; i++) {
            int index = i * 3;

            float angle = frames[index];
            // Angles are relative, so targets accumulate: input [90,0,0, 0,2,0, -90,0,1] gives a
            // target of 90, then a wait with delay 2 and no angle, then a target of 0 with invert
            // set.
            currentAngle = currentAngle + angle;

            // A zero angle marks a wait frame, stored as Float.MAX_VALUE, and leaves the running
            // total unchanged; invert is true only for an exact 1.
            this.frames[i] = new RotationFrame(angle != 0 ? currentAngle : Float.MAX_VALUE, frames[index + 1], frames[index + 2] == 1f);
        }
    }

    public void update(float delta, HingeConstraint hingeConstraint) {
        RotationFrame currentFrame = frames[currentFrameIndex];

        // The hinge angle is converted to degrees and compared with the target by isAlmostEquals,
        // with 1 as its third argument.
        if (currentFrame.hasAngle() && Mathf.isAlmostEquals(Mathf.toDegrees(hingeConstraint.getCurrentAngle()), currentFrame.targetAngle, 1)) {
            if (++currentFrameIndex >= frames.length) {
                currentFrameIndex = 0;

                if (!repeat)
                    ended = true;
            }

            currentFrame = frames[currentFrameIndex];
            elapsedTime = 0f;
        }

        if (currentFrame.invert) {
            hingeConstraint.setMotorTargetVelocity(hingeConstraint.getMotorTargetVelocity() * -1);
        }

        // While elapsed time has not passed the delay, an angled frame keeps the motor at zero
        // velocity; a wait frame advances to the next frame once the delay is exceeded.
        if (currentFrame.delay > 0 || !currentFrame.hasAngle()) {
            if (elapsedTime <= currentFrame.delay) {
                if (currentFrame.hasAngle())
                    hingeConstraint.setMotorTargetVelocity(0);
            } else {
                if (!currentFrame.hasAngle()) {
                    if (++currentFrameIndex >= frames.length) {
                        currentFrameIndex = 0;

                        if (!repeat)
                            ended = true;
                    }
                    elapsedTime = 0f;
                }
            }
            elapsedTime += delta;
        }

        if (!ended) {
            float motorTargetVelocity = hingeConstraint.getMotorTargetVelocity();
            // A zero velocity, as left during a delay, skips the drive call.
            if (motorTargetVelocity != 0 && currentFrame.hasAngle()) {
                hingeConstraint.setMotorTargetAngle(Mathf.toRadians(currentFrame.targetAngle), delta, motorTargetVelocity);
            }
        } else {
            hingeConstraint.setMotorTargetVelocity(0);
        }
    }

    /**
     * Only the ended flag is cleared; the frame index and elapsed time continue from where they
     * were.
     */
    public void reset() {
        ended = false;
    }

    private static class RotationFrame {
        private final float targetAngle;
        private final float delay;
        private final boolean invert;

        public RotationFrame(float targetAngle, float delay, boolean invert) {
            this.targetAngle = targetAngle;
            this.delay = delay;
            this.invert = invert;
        }

        /**
         * False for wait frames, whose target holds the Float.MAX_VALUE marker.
         */
        public boolean hasAngle() {
            return targetAngle != Float.MAX_VALUE;
        }
    }

}
