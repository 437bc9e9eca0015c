package dk.torlatro.camera;

import dk.torlatro.animation.CounterPair;
import dk.torlatro.game.flow.GameFlow;
import dk.torlatro.tilemap.Camera;
import dk.torlatro.rflib.data.SpriteAnimator;

/**
 * Camera controller that steps the map camera toward a destination, clamps
 * it to per-axis bounds and snaps it onto the destination once it is within
 * the dead zone.
 */
public final class CameraController {

    // === Constants ===
    private static final int  DRAG_SENSITIVITY          =  20000;
    private static final int  SPRING_DAMPING_DIVISOR    =   8192;
    /**
     * Used as ~DEAD_ZONE_MASK: an absolute difference with no bits above the low ten, that is
     * below 1024, counts as inside the dead zone; 1023 is inside, 1024 is not.
     */
    private static final int  DEAD_ZONE_MASK            =  0x3FF;
    /**
     * Compared with WorldUpdater.currentTime - lastMoveTime in checkArrival; only a gap
     * strictly greater than this lets state 1 stop following near the prediction anchor.
     */
    private static final long DRAG_INACTIVITY_TIMEOUT_MS = 2000L;

    // === Tracking state ===
    public static int anchorX;
    public static int anchorY;
    /** Half the view size in 16.16, narrowing the bounds on a clamped axis (resetLevel). */
    public static int reserveX;
    public static int reserveY;
    public static int targetX;
    public static int targetY;
    public static int lastX;
    public static int lastY;

    // === Cursor state and bounds ===
    public static int clampedX;
    public static int clampedY;
    /** Position used on an axis that has no bounds. */
    public static int defaultX;
    public static int defaultY;
    public static int minX;
    public static int minY;
    public static int maxX;
    public static int maxY;

    // === Per-axis enable flags ===
    public static boolean clampX;
    public static boolean clampY;
    public static boolean moving;

    // === Drag inactivity timestamp ===
    public static long lastMoveTime;

    // === Play position kept while the free-scrolling view (state 6) is open ===
    public static int spanX;
    public static int spanY;

    /**
     * Settle -- finalize camera position for the current frame.
     *
     * <p>Clamps the position to the bounds of each bounded axis, runs
     * checkArrival and stops following once the camera sits on its
     * destination.
     */
    public static void settle() {
        // Clamping writes the cursor too, so cursor and camera agree on a clamped axis; an axis
        // already inside its bounds leaves the cursor untouched.
        if (clampX) {
            if (Camera.centerX < minX) {
                Camera.centerX = clampedX = minX;
            } else if (Camera.centerX > maxX) {
                Camera.centerX = clampedX = maxX;
            }
        }
        if (clampY) {
            if (Camera.centerY < minY) {
                Camera.centerY = clampedY = minY;
            } else if (Camera.centerY > maxY) {
                Camera.centerY = clampedY = maxY;
            }
        }
        // Runs after clamping so the dead-zone test compares the clamped position with the
        // destination.
        checkArrival();
        // checkArrival reports an axis that already sits exactly on its destination as not
        // arrived, so this exact comparison is what stops following in that case; state 6 keeps
        // following.
        if (Camera.centerX == targetX && Camera.centerY == targetY && GameFlow.state != 6) {
            moving = false;
        }
    }

    /**
     * Instantly move the camera to the given position.
     *
     * <p>Sets the camera position, settles it, and makes the destination,
     * cursor and previous destination match it. An axis without bounds
     * uses its fixed position instead.
     *
     * @param x target X position in fixed-point world units
     * @param y target Y position in fixed-point world units
     */
    public static void moveTo(final int x, final int y) {
        Camera.centerX = x;
        Camera.centerY = y;
        // Settling first clamps a bounded axis, so the values copied below are the clamped
        // position, not the raw argument.
        settle();
        if (clampX) {
            clampedX = Camera.centerX;
            targetX = Camera.centerX;
            lastX = Camera.centerX;
        } else {
            // An axis without bounds ignores both the argument and the settled value; camera,
            // cursor and both destinations take the fixed position.
            clampedX = defaultX;
            targetX = defaultX;
            lastX = defaultX;
            Camera.centerX = defaultX;
        }
        if (clampY) {
            clampedY = Camera.centerY;
            targetY = Camera.centerY;
            lastY = Camera.centerY;
        } else {
            clampedY = defaultY;
            targetY = defaultY;
            lastY = defaultY;
            Camera.centerY = defaultY;
        }
        // Pushes the final position, including any fixed-axis override made after settle.
        Camera.setPosition(Camera.centerX, Camera.centerY);
    }

    /**
     * Clamp the previous destination to the bounds of each bounded axis.
     */
    public static void clampLast() {
        if (clampX) {
            if (lastX < minX) {
                lastX = minX;
            } else if (lastX > maxX) {
                lastX = maxX;
            }
        }
        if (clampY) {
            if (lastY < minY) {
                lastY = minY;
            } else if (lastY > maxY) {
                lastY = maxY;
            }
        }
    }

    /**
     * Step the camera toward the given point while following is active.
     *
     * <p>Scales the offset to the point, caps the step length at
     * DRAG_SENSITIVITY, moves each bounded axis and runs checkArrival.
     *
     * @param inputX horizontal target in fixed-point
     * @param inputY vertical target in fixed-point
     */
    public static void nudge(final int inputX, final int inputY) {
        // Does nothing once following has stopped, so the camera stays where checkArrival left it.
        if (moving) {
            int deltaX = SpriteAnimator.multiplyFixed(inputX - Camera.centerX, SPRING_DAMPING_DIVISOR);
            int deltaY = SpriteAnimator.multiplyFixed(inputY - Camera.centerY, SPRING_DAMPING_DIVISOR);
            int magnitude = SpriteAnimator.fixedMagnitude(deltaX, deltaY);
            // Both components are rescaled by DRAG_SENSITIVITY over the magnitude, so a long step
            // is shortened to that length with its direction kept; shorter steps are used
            // unchanged.
            if (magnitude > DRAG_SENSITIVITY) {
                deltaX = SpriteAnimator.divideFixed(SpriteAnimator.multiplyFixed(deltaX, DRAG_SENSITIVITY), magnitude);
                deltaY = SpriteAnimator.divideFixed(SpriteAnimator.multiplyFixed(deltaY, DRAG_SENSITIVITY), magnitude);
            }
            // An axis without bounds never moves here.
            if (clampX) {
                Camera.centerX = deltaX + Camera.centerX;
            }
            if (clampY) {
                Camera.centerY = deltaY + Camera.centerY;
            }
            // Snaps an axis onto the destination once the step brings it within 1024, and may stop
            // following.
            checkArrival();
        }
    }

    /**
     * Clamp the destination to the bounds of each bounded axis.
     */
    public static void clampTarget() {
        if (clampX) {
            if (targetX < minX) {
                targetX = minX;
            } else if (targetX > maxX) {
                targetX = maxX;
            }
        }
        if (clampY) {
            if (targetY < minY) {
                targetY = minY;
            } else if (targetY > maxY) {
                targetY = maxY;
            }
        }
    }

    /**
     * Snap to the destination when close enough.
     *
     * <p>An absolute difference below 1024 counts as the dead zone. An axis
     * that is inside the dead zone but not yet on the destination snaps onto
     * it and counts as arrived; an axis without bounds always counts as
     * arrived. Following stops when both axes arrived, or in state 1 when
     * the camera is within the dead zone of the prediction anchor and the
     * last drag is older than the inactivity timeout.
     */
    private static void checkArrival() {
        final boolean checkIfXArrived;
        if (clampX) {
            // Snaps only when the difference is nonzero, and moves the cursor along with the
            // camera.
            if ((CounterPair.absDifference(Camera.centerX, targetX) & ~DEAD_ZONE_MASK) == 0) {
                if (Camera.centerX != targetX) {
                    Camera.centerX = clampedX = targetX;
                    checkIfXArrived = true;
                } else {
                    checkIfXArrived = false;
                }
            } else {
                checkIfXArrived = false;
            }
        } else {
            // An unbounded axis is never compared, so it never holds back arrival.
            checkIfXArrived = true;
        }

        final boolean checkIfYArrived;
        if (clampY) {
            if ((CounterPair.absDifference(Camera.centerY, targetY) & ~DEAD_ZONE_MASK) == 0) {
                if (Camera.centerY != targetY) {
                    Camera.centerY = clampedY = targetY;
                    checkIfYArrived = true;
                } else {
                    checkIfYArrived = false;
                }
            } else {
                checkIfYArrived = false;
            }
        } else {
            checkIfYArrived = true;
        }

        // In state 1 following also stops when the camera is within 1024 of the prediction anchor
        // on both axes and no drag happened for more than 2000 ms, even if the destination is
        // still far away.
        if (GameFlow.state == 1
                && (CounterPair.absDifference(Camera.centerX, anchorX) & ~DEAD_ZONE_MASK) == 0
                && (CounterPair.absDifference(Camera.centerY, anchorY) & ~DEAD_ZONE_MASK) == 0
                && WorldUpdater.currentTime - lastMoveTime > DRAG_INACTIVITY_TIMEOUT_MS) {
            moving = false;
        }

        // In state 6 arrival never stops following, neither here nor in settle.
        if (checkIfXArrived && checkIfYArrived && GameFlow.state != 6) {
            moving = false;
        }
    }
}
