/*
 * Draws a row of seven alternating items placed on a cylinder. Screen X, alpha and scale are
 * derived from each item's horizontal offset, and items are drawn from the farthest to the
 * nearest. advance() moves a 16.16 scroll offset, and render() turns it into a sub-slot slide plus
 * a starting index into an eight-entry cycle of item kinds. render() also records the kind
 * selected in this frame, and the next update() plays a sound when that kind differs from before.
 * setState() picks shown (0) or hidden (1) targets for the row height and the radius.
 */
package dk.torlatro.ui.scene;

import dk.torlatro.app.BoundedCounter;
import dk.torlatro.app.FixedMath;
import dk.torlatro.rflib.audio.AudioManager;
import dk.torlatro.rflib.font.TextureCache;

public final class SpinWheel {

    private static int centerX = 160;
    private static int centerY = 240;
    private static int screenWidth = 320;
    private static int screenHeight = 480;

    private static int nearestDistance;
    /**
     * Scroll offset in 16.16 pixels; only the integer part (>> 16) is used when placing items.
     */
    private static int scrollOffset;
    private static int selectedItem;
    /**
     * render() copies selectedItem into this field before it picks a new one, so update() sees a
     * change only for the frame in which the selection moved.
     */
    private static int lastSelected;

    private static BoundedCounter spinTimer;
    private static BoundedCounter itemY;
    private static BoundedCounter radius;

    private static boolean[] placed;
    private static int[] itemOrder;
    private static int[] radiusByState;
    private static int[] itemYByState;
    private static int[] itemCycle;
    private static int[] itemSprites;

    static {
        // State 0 gives a radius of 128 (80% of 160); state 1 gives a radius of 1, which collapses
        // the items onto the center line.
        radiusByState = new int[] { centerX * 80 / 100, 1 };

        // State 0 places items at Y 393, while state 1 places them at 527, below the 480-pixel
        // height.
        itemYByState = new int[] { screenHeight * 82 / 100, screenHeight + 47 };

        itemSprites = new int[] { 14, 33 };

        itemCycle = new int[] { 0, 1, 0, 1, 0, 1, 0, 1 };
    }

    public SpinWheel() {
    }

    public static void initialize() {
        spinTimer = new BoundedCounter(0, 60);
        placed = new boolean[7];
        itemOrder = new int[7];
        scrollOffset = 0;
        nearestDistance = 0;
        selectedItem = 0;
        lastSelected = 0;
        itemY = new BoundedCounter(itemYByState[1], 30);
        radius = new BoundedCounter(radiusByState[1], 15);
        // The counters start at the hidden values, so targeting state 0 here makes the row slide
        // into view.
        setState(0);
    }

    public static void advance(int delta) {
        // Half of the delta is added, in the offset's 16.16 units.
        scrollOffset += delta / 2;
    }

    public static void release() {
        spinTimer = null;
        itemY = null;
    }

    public static void setState(int state) {
        itemY.setTarget(itemYByState[state]);
        radius.setTarget(radiusByState[state]);
    }

    public static void update() {
        spinTimer.update();
        itemY.update();
        radius.update();

        if (lastSelected != selectedItem) {
            AudioManager.play(9);
            lastSelected = selectedItem;
        }
    }

    public static void render() {
        // The width/width factor cancels out, so spacing is a third of the item texture's width.
        int spacing = TextureCache.getWidth(itemSprites[0]) / 3 * screenWidth / screenWidth;
        // Seven slots span centerX ± 3 slots, and the remainder of the scroll within one slot
        // slides them all.
        int startX = centerX - spacing * 3 + (scrollOffset >> 16) % spacing;

        int[] order = itemOrder;
        int slotWidth = TextureCache.getWidth(itemSprites[0]) / 3 * screenWidth / screenWidth;
        int slotsScrolled = scrollOffset >> 16;
        slotsScrolled /= slotWidth;
        int cycleIndex = wrapIndex(slotsScrolled);

        for (int n = order.length - 1; n >= 0; n--) {
            cycleIndex++;
            cycleIndex = wrapIndex(cycleIndex);
            // Kinds are filled from the last slot backwards, stepping through the cycle from the
            // wrapped slot count.
            order[n] = itemCycle[cycleIndex];
        }

        for (int i1 = 0; i1 < placed.length; i1++) {
            placed[i1] = false;
        }

        nearestDistance = 65536;
        lastSelected = selectedItem;

        // Draw the farthest items first so the nearest ones end up on top
        for (int pass = 0; pass < 7; pass++) {
            int farthestDistance = 0;
            int farthest = 0;

            for (int slot = 0; slot < 7; slot++) {
                int distance = Math.abs(spacing * slot + startX - centerX);
                // Uses >= so that, when distances tie, the later slot wins; placed[] keeps each
                // slot to one draw per frame.
                if (distance >= farthestDistance && !placed[slot]) {
                    farthestDistance = distance;
                    farthest = slot;
                }
            }

            placed[farthest] = true;
            int itemX = spacing * farthest + startX;
            int kind = order[farthest];
            int offset = itemX - centerX;
            // The offset becomes a fraction of the screen width times 360. Example: 40 px → 40 ×
            // 65536 / 320 = 8192 → × 360 = 2949120, which is 45 degrees.
            offset = offset * 65536 / screenWidth;
            offset *= 360;
            // Angle in 16.16 fixed-point degrees, limited to +/-90
            offset = Math.max(-5898240, Math.min(5898240, offset));
            int drawX = FixedMath.sinFixed(offset);
            int cosine = FixedMath.cosFixed(offset);
            // Continuing at 45° with radius 128: sin ≈ 0.707 moves the item about 90 px, so drawX
            // is about 250.
            drawX = drawX * radius.getValue() / 65536 + centerX;
            // Alpha follows the cosine, so at 45° it is about 180 and at 90° it is 0.
            int alpha = cosine * 255 / 65536;
            int scale = Math.abs(centerX - drawX) / 2;
            // Shrinks with distance from the center: at drawX 250, half the gap is 45, and (160 -
            // 45) × 65536 / 160 = 47104, about 0.72.
            scale = (centerX - scale) * 65536 / centerX * screenWidth / screenWidth;

            TextureCache.drawRotatedScaled(itemSprites[kind], drawX, itemY.getValue(), alpha, scale);
            offset = itemX - centerX;

            if (offset < Math.abs(nearestDistance)) {
                nearestDistance = offset;
                // The kind that passes this test on the last such pass becomes the selection that
                // update() reports with a sound.
                selectedItem = order[farthest];
            }
        }
    }

    /**
     * Brings any index into 0..7 by repeated steps of 8; for example -3 becomes 5, and 17 becomes
     * 1.
     */
    private static int wrapIndex(int index) {
        while (index >= itemCycle.length || index < 0) {
            if (index >= itemCycle.length) {
                index -= itemCycle.length;
            }

            if (index < 0) {
                index += itemCycle.length;
            }
        }

        return index;
    }

    public static int getNearestDistance() {
        return nearestDistance;
    }

    public static int getSelectedItem() {
        return selectedItem;
    }
}
