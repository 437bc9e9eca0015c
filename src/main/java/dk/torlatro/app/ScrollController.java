/*
 * Tracks one touch drag in shared static state. start records the press, onDrag moves offsetX and
 * offsetY by whole units and keeps an average velocity, endDrag marks a quick release, and
 * updateMomentum then keeps moving the offsets with a decaying velocity. checkMovement decides
 * whether the touch stayed close enough to its start to count as a tap, and pollInput ages that
 * tap across frames. Positions and velocities are 16.16 fixed-point values, as the shifts by 16
 * show; offsets can be clamped to the bounds given to setBounds.
 */
package dk.torlatro.app;

import dk.torlatro.rflib.data.SpriteAnimator;
import dk.torlatro.rflib.input.KeyState;
import dk.torlatro.rflib.input.TouchInput;

public final class ScrollController {
    private static int velocityY;
    private static int stepX;
    private static int stepY;
    public static boolean clampEnabled;
    public static int offsetX;
    public static int offsetY;
    // Set once a tap has been seen by one pollInput; GameFlow clears it when it loads a level.
    public static boolean ready;
    private static int startX;
    private static int startY;
    private static int lastX;
    private static int lastY;
    private static int deltaX;
    private static int deltaY;
    private static boolean tracking;
    private static boolean quickRelease;
    private static boolean tapped;
    private static long lastTouchTime;
    private static long startTime;
    private static int frameCount;
    private static int velocityX;
    // Touch zone tables, seven values per zone
    private static int[][]   zoneTables      = { {2, 0, 0, 65535, 65535, 1, 0, 3, 0, 0, 65535, 65535, 2048, 0}, {1, 0, 0, 65535, 65535, 120, 0, 2, 0, 0, 65535, 65535, 1, 0, 3, 0, 57343, 8192, 8192, 2048, 0, 3, 57343, 57343, 8192, 8192, 4096, 0}, {3, 65535, 65535, 1, 1, 32, 0, 3, 65535, 65535, 1, 1, 64, 0, 0, 65535, 65535, 1, 1, 8, 0, 0, 65535, 65535, 1, 1, 16, 0, 2, 0, 0, 65535, 65535, 1, 0}, {3, 0, 56063, 8192, 9472, 2048, 0, 3, 57343, 56063, 8192, 9472, 4096, 0, 2, 0, 0, 65535, 65535, 1, 0}, {3, 65535, 65535, 1, 1, 32, 0, 3, 65535, 65535, 1, 1, 64, 0, 0, 65535, 65535, 1, 1, 8, 0, 0, 65535, 65535, 1, 1, 16, 0, 3, 0, 56063, 8192, 9472, 2048, 0, 3, 57343, 56063, 8192, 9472, 4096, 0, 2, 0, 0, 65535, 65535, 1, 0}, {2, 0, 0, 65535, 65535, 1, 0, 3, 0, 57343, 8192, 8192, 2048, 0, 3, 57343, 57343, 8192, 8192, 4096, 0}, {0, 0, 0, 65535, 57343, 1, 0, 3, 0, 57343, 8192, 8192, 2048, 0, 3, 57343, 57343, 8192, 8192, 4096, 0} };
    private static int maxX       = -320;

    private static int maxY       = -480;
    private static int minX       = 320;

    private static int minY       = 480;
    /**
     * Gives the same value as setFriction(5), since 327680 is 5 * 65536; updateMomentum multiplies
     * the velocity by this factor on each call.
     */
    private static int decay      = 65536 - SpriteAnimator.divideFixed(327680, 0x640000);
    /**
     * Most milliseconds between the last onDrag and endDrag for the release to count as quick.
     */
    private static int flickWindow = 50;
    private static int holdTime   = 120;
    /**
     * Per-axis tap limit: 15 whole units in 16.16.
     */
    private static int tapRadius  = 983040;
    /**
     * One whole unit: a decayed velocity below this is set to zero.
     */
    private static int stopThreshold = 65536;

    public static void resetOffset() {
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * Re-arms one of the four seven-value entries in zone table 2. The slot is chosen so that
     * entry's sixth value equals code, for example 64 picks the entry starting at index 7. Other
     * codes do nothing. The change persists and is seen by any later selectZones(2).
     */
    public static void enableSlot(int code) {
        int slot;
        if (code == 32) {
            slot = 0;
        } else if (code == 64) {
            slot = 7;
        } else if (code == 8) {
            slot = 14;
        } else if (code == 16) {
            slot = 21;
        } else
            return;
        zoneTables[2][slot + 1] = 65535;
        zoneTables[2][slot + 2] = 65535;
        zoneTables[2][slot + 3] = 1;
        zoneTables[2][slot + 4] = 1;
    }

    /**
     * Re-arms all four slots 32, 64, 8 and 16, as PauseControl.pauseFor does.
     */
    public static void enableSlot() {
        enableSlot(32);
        enableSlot(64);
        enableSlot(8);
        enableSlot(16);
    }

    /**
     * Called at the start of each GameFlow frame, which has no clearTapped at its end as the menus
     * have: a tap stays for the frame after its release and is dropped at the next poll.
     */
    public static void pollInput() {
        if (ready)
            tapped = false;
        ready = tapped;
    }

    /**
     * Must run on press before any onDrag. Zeroing lastTouchTime means a press released with no
     * move is never a quick release, because the time elapsed since 0 is far above flickWindow.
     */
    public static void start(int x, int y) {
        startX    = x;
        startY    = y;
        lastX     = x;
        lastY     = y;
        velocityX = 0;
        velocityY = 0;
        stepX     = 0;
        stepY     = 0;
        deltaX    = 0;
        deltaY    = 0;
        lastTouchTime = 0L;
        frameCount    = 0;
        quickRelease  = false;
        tracking      = true;
        startTime     = System.currentTimeMillis();
    }

    /**
     * Each bound is stored negated, so clampOffset compares the offsets against the negatives of
     * the values passed in.
     */
    public static void setBounds(int right, int left, int bottom, int top) {
        maxX = -right;
        minX = -left;
        maxY = -bottom;
        minY = -top;
    }

    /**
     * Momentum in updateMomentum is enabled only by a release soon after a drag move; tracking is
     * cleared either way, so checkMovement stops changing tapped.
     */
    public static void endDrag() {
        if (System.currentTimeMillis() - lastTouchTime < flickWindow)
            quickRelease = true;
        tracking = false;
    }

    /**
     * idx picks one of the seven tables, 0 to 6; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void selectZones(int idx) {
        TouchInput.setZones(idx, zoneTables[idx]);
    }

    /**
     * Each move adds the whole units between the two positions, so the fractions of slow moves add
     * up: two 0.5-unit moves from 0 add 1.
     */
    public static void onDrag(int x, int y) {
        deltaX  = x - startX;
        deltaY  = y - startY;
        offsetX += (x >> 16) - (lastX >> 16);
        offsetY += (y >> 16) - (lastY >> 16);
        if (clampEnabled)
            clampOffset();
        lastX = x;
        lastY = y;
        frameCount++;
        // Velocity is the total displacement since start divided by the number of moves, an
        // average per move: 10 units over 5 moves gives 2 units.
        velocityX     = SpriteAnimator.divideFixed(deltaX, frameCount * 65536);
        velocityY     = SpriteAnimator.divideFixed(deltaY, frameCount * 65536);
        lastTouchTime = System.currentTimeMillis();
    }

    /**
     * Tests the press position, not the current one, against a rectangle in whole units that
     * includes its edges.
     */
    public static boolean hitTest(int x, int y, int w, int h) {
        int px = startX >> 16;
        int py = startY >> 16;
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }

    public static void clearTapped() {
        tapped = false;
    }

    public static void setFriction(int friction) {
        decay = 65536 - SpriteAnimator.divideFixed(friction * 65536, 0x640000);
    }

    public static boolean isTracking() {
        return tracking;
    }

    public static void repressKeys(int keys) {
        KeyState.releaseKeys(keys);
        KeyState.pressKeys(keys);
    }

    public static boolean isTapped() {
        return tapped;
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /**
     * While tracking, tapped holds only while the drag from the press stays under tapRadius on
     * both axes; once it leaves, tapped stays false until a later call sees it back inside.
     */
    public static void checkMovement() {
        if (tracking)
            if (abs(deltaX) < tapRadius && abs(deltaY) < tapRadius) {
                tapped = true;
                if (System.currentTimeMillis() - startTime >= holdTime)
                    ;
            } else {
                tapped = false;
            }
    }

    /**
     * Decay runs on every call, but the offsets move only after a quick release, each time by the
     * whole-unit part of the velocity: a velocity of 3.5 units gives a step of 3.
     */
    public static void updateMomentum() {
        if (abs(velocityX) > 0 && abs(velocityX = SpriteAnimator.multiplyFixed(velocityX, decay)) < stopThreshold)
            velocityX = 0;
        if (abs(velocityY) > 0 && abs(velocityY = SpriteAnimator.multiplyFixed(velocityY, decay)) < stopThreshold)
            velocityY = 0;
        if (quickRelease) {
            stepX = velocityX >> 16;
            stepY = velocityY >> 16;
            offsetX += stepX;
            offsetY += stepY;
            if (clampEnabled)
                clampOffset();
        }
    }

    /**
     * Hitting a bound also zeroes that axis's velocity and step, so momentum stops at the edge
     * instead of pressing against it.
     */
    private static void clampOffset() {
        if (offsetX < minX) {
            offsetX   = minX;
            velocityX = 0;
            stepX     = 0;
        } else if (offsetX > maxX) {
            offsetX   = maxX;
            velocityX = 0;
            stepX     = 0;
        }
        if (offsetY < minY) {
            offsetY   = minY;
            velocityY = 0;
            stepY     = 0;
        } else if (offsetY > maxY) {
            offsetY   = maxY;
            velocityY = 0;
            stepY     = 0;
        }
    }
}
