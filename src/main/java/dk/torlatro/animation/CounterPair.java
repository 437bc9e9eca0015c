package dk.torlatro.animation;

import dk.torlatro.app.BoundedCounter;
import dk.torlatro.app.geom.Point;
import dk.torlatro.camera.WorldUpdater;
import dk.torlatro.rflib.data.LcgRandom;

/**
 * Pair of X/Y counters, plus small integer math helpers.
 */
public final class CounterPair {

    private BoundedCounter xCounter;
    private BoundedCounter yCounter;

    public CounterPair() {
    }

    public CounterPair(int xStart, int yStart) {
        // Both counters are created only by this constructor. After the no-argument constructor,
        // the instance methods have no counters to use.
        xCounter = new BoundedCounter(xStart, 20);
        yCounter = new BoundedCounter(yStart, 20);
    }

    /**
     * Absolute value.
     */
    public static int absolute(int value) {
        // For Integer.MIN_VALUE, -value overflows and the result stays negative.
        return value < 0 ? -value : value;
    }

    /**
     * Map a time interval to an array index.
     *
     * @param startTime     timestamp when the interval started
     * @param intervalMs    total interval duration
     * @param numSamples    number of sample slots
     * @param wrap          true = wrap around, false = clamp
     * @return index into the sample array
     */
    public static int timeToIndex(long startTime, int intervalMs,
                                   int numSamples, boolean wrap) {
        int result;
        if (wrap) {
            long elapsed = WorldUpdater.currentTime - startTime;
            // Scales elapsed time into sample slots. For example, elapsed=500, intervalMs=999 and
            // 10 samples give 500*10/1000 = 5, and the % wraps later cycles back to 0.
            int scaled = (int) ((elapsed * numSamples << 16) / (intervalMs + 1) >> 16);
            result = scaled % numSamples;
        } else {
            long elapsed = WorldUpdater.currentTime - startTime;
            if (elapsed >= intervalMs) {
                result = numSamples - 1;
            } else {
                // intervalMs must be at least numSamples, otherwise the divisor is 0.
                int idx = (int) (elapsed / (intervalMs / numSamples));
                result = (idx >= numSamples) ? numSamples - 1 : idx;
            }
        }
        return result;
    }

    /**
     * Absolute difference between two values after applying abs() to each.
     */
    public static int absDifference(int a, int b) {
        // Compares magnitudes only. For example, (-5, 3) gives 2.
        return absolute(absolute(b) - absolute(a));
    }

    /**
     * Random integer in range [min, max].
     */
    public static int randomInRange(int min, int max) {
        // The range size is max - min + 1, so 3..5 uses a modulus of 3.
        return LcgRandom.nextShort() % (max + 1 - min) + min;
    }

    /**
     * Get current X, Y values as a Point.
     */
    public final Point snapshot() {
        return new Point(xCounter.getValue(), yCounter.getValue());
    }

    /**
     * Set both counters to the given values.
     */
    public final void setPosition(int x, int y) {
        xCounter.setTarget(x);
        yCounter.setTarget(y);
    }

    /**
     * Steps both counters.
     */
    public final void update() {
        xCounter.update();
        yCounter.update();
    }
}
