/*
 * Advances one shared 48-bit linear congruential state; nextByte returns its top 8 bits and
 * nextShort its top 16.
 */
package dk.torlatro.rflib.data;

public final class LcgRandom
{

    public static long seed;

    public static final int nextByte()
    {
        seed = seed * 25214903917L + 11L & 0xffffffffffffL;
        return (int)(seed >>> 40);
    }

    public static final int nextShort()
    {
        seed = seed * 25214903917L + 11L & 0xffffffffffffL;
        return (int)(seed >>> 32);
    }

}
