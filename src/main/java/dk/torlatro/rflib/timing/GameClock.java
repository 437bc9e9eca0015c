/*
 * Gives milliseconds since start(), moving the start forward whenever more than a second passes
 * between calls, so the gap is not counted.
 */
package dk.torlatro.rflib.timing;

public final class GameClock
{

    private static long startTime;
    private static long cachedElapsed;
    private static long lastElapsed;

    public static void start() {
        startTime = System.currentTimeMillis() - 0L;
        // With -1, each call reads the clock afresh instead of returning a cached value.
        cachedElapsed = -1L;
        lastElapsed = 0L;
    }

    public static long elapsed() {
        long elapsed;
        if(cachedElapsed == -1L)
        {
            elapsed = System.currentTimeMillis() - startTime;
            // Skip gaps of more than a second (e.g. while paused)
            if(elapsed - 1000L > lastElapsed)
            {
                // Example: with last 5000 and now 8000, startTime moves 3000 ms later, so elapsed
                // returns to about 5000.
                startTime += elapsed - lastElapsed;
                elapsed = System.currentTimeMillis() - startTime;
            }
            lastElapsed = elapsed;
        } else
        {
            elapsed = cachedElapsed;
        }
        return elapsed;
    }
}
