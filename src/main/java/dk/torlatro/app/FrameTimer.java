/*
 * Clamps the time between tickTimer calls to 12–66 ms and sums it over windows of 30 ticks;
 * resetTimer sets the base time first.
 */
package dk.torlatro.app;

/**
 * Simple frame timing utility.
 */
public final class FrameTimer {

    private static long lastTime;

    public static void resetTimer() {
        // Backdating by 24 ms makes the first tick read about 24 ms instead of a huge gap clamped
        // to 66.
        lastTime = System.currentTimeMillis() - 24;
        frameCount = 0;
        accumulatedDelta = 0;
    }

    public static void tickTimer() {
        long now = System.currentTimeMillis();
        int delta = (int)(now - lastTime);
        if (delta < 12) {
            delta = 12;
        } else if (delta > 66) {
            delta = 66;
        }
        lastTime = now;
        accumulatedDelta += delta;
        frameCount++;
        if (frameCount >= 30) {
            accumulatedDelta = 0;
            frameCount = 0;
        }
    }

    private static int accumulatedDelta;
    private static int frameCount;
}
