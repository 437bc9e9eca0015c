/*
 * Plays one of several Timeline objects chosen by index and provides static 16.16 fixed-point
 * helpers. queueFrame loads the next timeline at once, and the following tick swaps it in instead
 * of advancing. Every other tick advances the current timeline by the milliseconds since the
 * previous tick. draw moves the current timeline's tracks by the position given to setPosition
 * minus the origin.
 */
package dk.torlatro.rflib.data;

import dk.torlatro.app.geom.Point;
import dk.torlatro.timeline.Timeline;

public final class SpriteAnimator
{

    private short frames[];
    private int frameCount;
    private int currentIndex;
    private int state;
    private Timeline currentFrame;
    private Timeline prevFrame;
    private Timeline nextFrame;
    private int nextIndex;
    private Point origin;
    private Point position;
    private boolean hasPosition;
    private long lastTickMillis;

    public SpriteAnimator()
    {
    }

    public SpriteAnimator(short timelineIds[])
    {
        state = 0;
        position = new Point();
        hasPosition = true;
        currentIndex = -1;
        frames = timelineIds;
        frameCount = timelineIds.length;
        currentIndex = 0;
        currentFrame = Timeline.create(frames[currentIndex]);
        currentFrame.prepareResources();
        origin = new Point();
        lastTickMillis = System.currentTimeMillis();
    }

    // 16.16 fixed-point multiply
    public static final int multiplyFixed(int i, int j)
    {
        // Example: 1.5 (98304) times 2.0 (131072) gives 3.0 (196608).
        long l = (long)i * (long)j;
        return (int)(l >> 16);
    }

    // 16.16 fixed-point divide, saturating on division by zero
    public static final int divideFixed(int i, int j)
    {
        // Example: 1.0 (65536) divided by 2.0 (131072) gives 0.5 (32768).
        if(j == 0)
            return 0x7fffffff;
        else
            return (int)(((long)i << 16) / (long)j);
    }

    // Length of the 16.16 vector (i, j) by digit-wise integer square root
    public static final int fixedMagnitude(int i, int j)
    {
        long xSquared = (long)i * (long)i >> 16;
        long ySquared = (long)j * (long)j >> 16;
        long sum = xSquared + ySquared;
        long place = 0L;
        long nextPlace = 1L;
        long quotient = sum;
        // Finds the largest power of 100 not above the sum, so the root can be built one decimal
        // digit per pair of digits in the sum.
        while(quotient > 0L)
        {
            place = nextPlace;
            nextPlace *= 100L;
            quotient = sum / nextPlace;
        }
        long root = 0L;
        long prefix;
        long candidate;
        long base;
        for(; place > 0L; place /= 100L)
        {
            prefix = sum / place;
            base = root * 10L;
            // Keeps the largest next digit whose square still fits the prefix. Example: 3.0 and
            // 4.0 give sum 1638400 and root 1280, and 1280 << 8 = 327680, which is 5.0; a zero sum
            // gives 0.
            for(candidate = base; candidate < base + 10L && candidate * candidate <= prefix; candidate++)
                root = candidate;

        }

        return (int)(root << 8);
    }

    public final void tick()
    {
        int i = (int)(System.currentTimeMillis() - lastTickMillis);
        // A replaced timeline is kept only for the one tick after the swap.
        if(prevFrame != null)
            prevFrame = null;
        switch(state)
        {
        case 0:
            currentFrame.advance(i);
            break;

        // The new timeline is not advanced on the tick that swaps it in.
        case 1:
            prevFrame = currentFrame;
            currentFrame = nextFrame;
            currentIndex = nextIndex;
            state = 0;
            break;
        }
        lastTickMillis = System.currentTimeMillis();
    }

    public final void queueFrame(int i)
    {
        // Out-of-range indexes and the current index are ignored, and a second call before tick
        // replaces the queued timeline.
        if(i >= 0 && i < frameCount && i != currentIndex)
        {
            nextFrame = Timeline.create(frames[i]);
            nextFrame.prepareResources();
            nextIndex = i;
            state = 1;
        }
    }

    public final void draw()
    {
        Point point = origin;
        if(hasPosition)
        {
            int i = position.posX - point.posX;
            int j = position.posY - point.posY;
            currentFrame.moveTracks(i, j, 0);
        }
    }

    public final void setPosition(int i, int j)
    {
        position.posX = i;
        position.posY = j;
    }
}
