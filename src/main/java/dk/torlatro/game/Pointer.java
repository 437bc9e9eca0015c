package dk.torlatro.game;

import dk.torlatro.rflib.input.TouchSlot;
import dk.torlatro.rflib.input.TouchTracker;

/**
 * A tap waiting to be delivered at (cursorX, cursorY) in screen pixels. GameFlow hands it to the
 * touch tracker with tapAt once no touch is held, and then clears pendingTap.
 */
public final class Pointer
{
    public static boolean ready;
    public static boolean pendingTap;
    public static int cursorX;
    public static int cursorY;

    public static void initialize() {
        pendingTap = false;
        ready = true;
    }

    /**
     * True while a touch slot is in use, so a delivered tap would mix with a real touch.
     */
    public static boolean isBusy() {
        for (TouchSlot slot : TouchTracker.previousSlots) {
            if (slot != null && slot.state != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Presses and releases pointer id at (x, y) within one frame (slot state 4).
     */
    public static boolean tapAt(int id, int x, int y) {
        TouchTracker.touchDown(id, x, y);
        TouchTracker.touchUp(id, x, y);
        return true;
    }
}
