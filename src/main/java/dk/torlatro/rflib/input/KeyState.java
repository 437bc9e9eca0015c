package dk.torlatro.rflib.input;

import android.view.KeyEvent;

/**
 * Remembers which keys are currently pressed, or were pressed in this frame
 * 
 * Each key is a bit in a mask; masks with bit 31 set address the extended key set.
 * In-game, call wasPressed() or isDown() to find out if a key was just pressed or is
 * currently down. When changing screens, call pressKeys() and releaseKeys() with the
 * appropriate flags
 * */
public final class KeyState
{
    // Bit 31 of a mask selects the extended key set
    private static int downKeys = 0; // current key actions, ie in-game key flags
    /**
     * Masks of the previous frame, used by wasPressed and wasReleased.
     */
    private static int prevDownKeys = 0;
    public static int pendingDownKeys = 0; // key flags applied on the next frame
                                           
    public static int pendingUpKeys = 0;
    private static int downExtKeys = 0;
    private static int prevDownExtKeys = 0;
    private static int pendingDownExtKeys = 0;
    private static int pendingUpExtKeys = 0;

    // Row i lists the Android key codes mapped to bit i
    private static short[][] keyCodeMap = {
		{ 66, 62, 23 }, // Enter, space, direction pad centre
		{ 0 },
		{ 4 }, // Back
		{ 21 }, // Direction pad left
		{ 22 }, // Direction pad right
		{ 19 }, // Direction pad up
		{ 20 }, // Direction pad down
		{ 0 },
		{ 0 },
		{ 0 },
		{ 0 },
		{ -6 },
		{ 4 } // Back
	};

    /**
     * downKeys takes pendingDownKeys before releases are removed. A key pressed and released
     * within one frame therefore still reads as down for that frame. It drops out of the pending
     * mask for the frame after.
     */
    public static synchronized void advanceFrame()
    {
        prevDownKeys = downKeys;
        downKeys = pendingDownKeys;
        pendingDownKeys &= ~pendingUpKeys;
        pendingUpKeys = 0;

        prevDownExtKeys = downExtKeys;
        downExtKeys = pendingDownExtKeys;
        pendingDownExtKeys &= ~pendingUpExtKeys;
        pendingUpExtKeys = 0;
    }

    /**
     * Bit 31 routes the mask to the extended set and is stripped. For example, 0x80000002 sets
     * extended bit 1.
     */
    public static synchronized void pressKeys(int mask)
    {
        if ((mask & 0x80000000) != 0)
            pendingDownExtKeys |= mask & (~ 0x80000000);
        else
            pendingDownKeys |= mask;
    }

    public static synchronized boolean onKeyDown(KeyEvent event)
    {
        int keyCode = mapKeyCode(event.getKeyCode());
        pendingDownKeys |= keyCode;
        // Unmapped keys give 0x40000000, so the result is true only for mapped keys. Bit 30 still
        // lands in pendingDownKeys.
        return keyCode != 0x40000000;
    }

    public static synchronized void clearKeys()
    {
        downKeys = 0;
        prevDownKeys = 0;
        pendingDownKeys = 0;
        pendingUpKeys = 0;
        downExtKeys = 0;
        prevDownExtKeys = 0;
        pendingDownExtKeys = 0;
        pendingUpExtKeys = 0;
    }

    public static synchronized void releaseKeys(int mask)
    {
        if ((mask & 0x80000000) != 0)
            pendingUpExtKeys |= mask & (~ 0x80000000);
        else
            pendingUpKeys |= mask;
    }

    public static synchronized boolean onKeyUp(KeyEvent event)
    {
        int keyCode = mapKeyCode(event.getKeyCode());
        pendingUpKeys |= keyCode;
        return keyCode != 0x40000000;
    }

    // returns true if any of the keys in the given mask were down the last frame
    public static boolean isDown(int mask)
    {
        if ((mask & 0x80000000) != 0)
        {
            int extKeys = mask & (~ 0x80000000);
            // extKeys has bit 31 cleared, so > 0 means the same as != 0.
            return (extKeys & downExtKeys) > 0;
        }
        else
        {
            return (downKeys & mask) != 0;
        }
    }

    // returns true if any of the keys in the given mask were down last frame
    // but none of them were down the frame before
    public static boolean wasPressed(int mask)
    {
        if ((mask & 0x80000000) != 0)
        {
            int extKeys = mask & (~ 0x80000000);
            return (downExtKeys & extKeys) != 0 && (prevDownExtKeys & extKeys) == 0;
        }
        else
        {
            return (downKeys & mask) != 0 && (prevDownKeys & mask) == 0;
        }
    }

    // returns true if any of the keys in the given mask were down in the
    // previous frame but none of them are down in
    // the current frame
    public static boolean wasReleased(int mask)
    {
        if ((mask & 0x80000000) != 0)
        {
            int extKeys = mask & (~ 0x80000000);
            return (prevDownExtKeys & extKeys) != 0 && (downExtKeys & extKeys) == 0;
        }
        else
        {
            return (prevDownKeys & mask) != 0 && (downKeys & mask) == 0;
        }
    }

    /**
     * A code listed in several rows sets each of their bits. Code 4 (Back) is in rows 2 and 12,
     * giving 0x1004; 66 gives 1.
     */
    private static int mapKeyCode(int argKeyCode)
    {
        int mask = 0;
        for (int i = 0; i < keyCodeMap.length; i++)
        {
            for (int k = 0; k < keyCodeMap[i].length; k++)
            {
                if (argKeyCode == keyCodeMap[i][k])
                {
                    mask |= (1 << i);
                }
            }
        }

        if (mask == 0) // not a key we're interested in, set bit 30 to flag
            // that it is unmapped
            mask = 0x40000000;

        return mask;
    }
}
