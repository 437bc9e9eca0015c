package dk.torlatro.app;

import dk.torlatro.rflib.data.SpriteAnimator;
import dk.torlatro.rflib.data.TrigTable;

/**
 * 16.16 fixed-point math utilities.
 */
public final class FixedMath {

    /**
     * Linearly interpolate TrigTable.cos at a 16.16 fixed-point angle in degrees.
     */
    public static int sinFixed(int angle) {
        // Adds 360 degrees per pass, so very negative angles take many passes.
        while (angle < 0) {
            angle += 360 << 16;
        }

        int idx = angle >> 16;
        // angle is non-negative here, so this is the low 16 bits. For example, 30.5 degrees gives
        // idx 30 and frac 32768, an even mix of entries 30 and 31. 359 blends with 0.
        int frac = angle % (1 << 16);
        int s = TrigTable.cos(idx % 360);
        int e = TrigTable.cos((idx + 1) % 360);
        return SpriteAnimator.multiplyFixed(s, (1 << 16) - frac)
                + SpriteAnimator.multiplyFixed(e, frac);
    }

    /**
     * Approximates atan2(y, x) as 16.16 fixed-point radians with a cubic polynomial.
     */
    public static int atan2Fixed(int y, int x) {
        int absY = y < 0 ? -y : y;
        // Zero becomes 1/65536 so the division below is never 0/0 when x is 0.
        if (absY == 0) {
            absY++;
        }
        if (x >= 0) {
            // An absY equal to x gives t = 0 and a result of 51471.
            int t = SpriteAnimator.divideFixed(x - absY, absY + x);
            int result = SpriteAnimator.multiplyFixed(12865, powFixed(t, 3))
                    - SpriteAnimator.multiplyFixed(64337, t) + 51471;
            return y < 0 ? -result : result;
        } else {
            int t = SpriteAnimator.divideFixed(x + absY, absY - x);
            int result = SpriteAnimator.multiplyFixed(12865, powFixed(t, 3))
                    - SpriteAnimator.multiplyFixed(64337, t) + 154413;
            return y < 0 ? -result : result;
        }
    }

    /**
     * exp of 1 or less returns base; exp 3 gives base cubed.
     */
    private static int powFixed(int base, int exp) {
        int result = base;
        for (; exp > 1; exp--) {
            result = SpriteAnimator.multiplyFixed(result, base);
        }
        return result;
    }

    /**
     * Linearly interpolate TrigTable.sin at a 16.16 fixed-point angle in degrees.
     */
    public static int cosFixed(int angle) {
        while (angle < 0) {
            angle += 360 << 16;
        }

        int idx = angle >> 16;
        int frac = angle % (1 << 16);
        int s = TrigTable.sin(idx % 360);
        int e = TrigTable.sin((idx + 1) % 360);
        return SpriteAnimator.multiplyFixed(s, (1 << 16) - frac)
                + SpriteAnimator.multiplyFixed(e, frac);
    }
}
