/*
 * Moves an int from its value to a target over a fixed number of update calls, scaling the
 * distance by a factor table built once for that duration. setTarget starts a move, update
 * advances it one step, and reset jumps straight to a resting value; interpolate gives the same
 * kind of easing as a stateless function of elapsed time.
 */
package dk.torlatro.app;

import dk.torlatro.animation.PaletteBuilder;
import dk.torlatro.rflib.data.TrigTable;

/**
 * Eases value toward target over duration update() calls, using a precomputed table of 16.16
 * factors.
 */
public final class BoundedCounter
{
    private int value;
    private int startValue;
    private int target;
    private int delta;
    /**
     * Counts update calls since the move began; any value at or above duration means at rest.
     */
    private int elapsed;
    private int duration;
    private int curveType;
    private int[] curveTable;

    // Interpolates between start and end using a numbered easing curve.
    // elapsed >= duration → returns end; elapsed <= 0 → returns start.
    public static int interpolate(int curveType, int start, int end, int elapsed, int duration)
    {
        if (elapsed >= duration)
        {
            return end;
        }
        if (elapsed <= 0)
        {
            return start;
        }
        switch (curveType)
        {
            case 0:
                // Linear
                return (end - start) * elapsed / duration + start;

            case 1:
            {
                int t = elapsed * 90 / duration;
                return ((65536 - TrigTable.sin(t)) * (end - start) >> 16) + start;
            }

            case 2:
            {
                int t = elapsed * 90 / duration;
                return (TrigTable.cos(t) * (end - start) >> 16) + start;
            }

            case 3:
            {
                int t = elapsed * 180 / duration;
                // The move is split at t = 90, and each half uses half of the table value.
                if (t < 90)
                {
                    return (TrigTable.cos(t) / 2 * (end - start) >> 16) + start;
                }
                return ((65536 - TrigTable.cos(t) / 2) * (end - start) >> 16) + start;
            }

            case 4:
            {
                int t = elapsed * 180 / duration + 90;
                return ((32768 - TrigTable.cos(t) / 2) * (end - start) >> 16) + start;
            }

            default:
                return -1;
        }
    }

    public BoundedCounter()
    {
    }

    public BoundedCounter(int startValue, int duration)
    {
        this.duration = duration;
        // reset sets elapsed to duration, so the counter starts at rest and update only holds
        // value at target.
        reset(startValue);
        this.curveType = 2;
        // update reads the table at indexes 1 to duration - 1, so it must hold at least duration
        // entries.
        this.curveTable = PaletteBuilder.buildTable(duration, this.curveType);
    }

    public final int getValue()
    {
        return this.value;
    }

    public final void reset(int newValue)
    {
        this.value = newValue;
        this.startValue = newValue;
        this.target = newValue;
        this.elapsed = this.duration;
        this.delta = 0;
    }

    public final void update()
    {
        // With the no-arg constructor duration is 0 and curveTable is null, so elapsed is never
        // below duration and the table is never read.
        this.elapsed++;
        if (this.elapsed < this.duration)
        {
            // The long product keeps delta times a 16.16 factor from overflowing int before the
            // shift.
            this.value = this.startValue + (int) (((long) this.delta * this.curveTable[this.elapsed]) >> 16);
        }
        else
        {
            this.value = this.target;
        }
    }

    public final void setTarget(int newTarget)
    {
        if (Math.abs(this.target - newTarget) > 0)
        {
            // The move starts from the current value, not the old start, so retargeting mid-move
            // continues from where it is: at 40 heading to 100, setTarget(0) gives delta -40.
            this.startValue = this.value;
            this.target = newTarget;
            this.delta = newTarget - this.value;
            this.elapsed = 0;
        }
    }

    public final boolean isMoving()
    {
        return this.value != this.target;
    }
}
