/*
 * Provides appendString, which copies a String array into a new one that is one element longer,
 * and a small stepping effect. reset starts the effect, each step call multiplies an amplitude of
 * 32768 by the next factor from a ten-entry table, and getValue returns the result, which is zero
 * once the steps run out.
 */
package dk.torlatro.app;

import dk.torlatro.app.table.ValueTable;
import dk.torlatro.rflib.data.SpriteAnimator;

public final class Shaker
{
    // Per-step factors applied to the amplitude
    private int[] table;
    private int steps;
    private int index;
    private int amplitude;
    private int value;

    public static String[] appendString(String[] existing, String item)
    {
        String[] result;
        if (existing == null)
        {
            result = new String[] { item };
        }
        else
        {
            int n = existing.length;
            result = new String[n + 1];
            int i = 0;
            while (i < n)
            {
                result[i] = existing[i];
                i++;
            }
            result[n] = item;
        }
        return result;
    }

    public Shaker()
    {
        this.steps = 10;
        // Setting index to steps makes the shaker start idle, so step yields 0 until reset is
        // called.
        this.index = 10;
        this.amplitude = 0;
        this.value = 0;
        this.table = ValueTable.buildTable(10);
    }

    public final void reset()
    {
        this.index = 0;
        this.amplitude = 32768;
    }

    public final int getValue()
    {
        return this.value;
    }

    public final void step()
    {
        // index is incremented before it is read, so after reset the first step uses table[1] and
        // table[0] is never read.
        this.index++;
        if (this.index < this.steps)
        {
            this.value = SpriteAnimator.multiplyFixed(this.amplitude, this.table[this.index]);
        }
        else
        {
            this.value = 0;
        }
    }
}
