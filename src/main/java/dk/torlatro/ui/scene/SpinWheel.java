package dk.torlatro.ui.scene;

import dk.torlatro.app.BoundedCounter;
import dk.torlatro.app.FixedMath;
import dk.torlatro.rflib.audio.AudioManager;
import dk.torlatro.rflib.font.TextureCache;

/**
 * Seven items across the screen, mapped onto a cylinder and filled from an 8-entry repeating
 * cycle.
 */
public final class SpinWheel {

    private static int centerX = 160;
    private static int centerY = 240;
    private static int screenWidth = 320;
    private static int screenHeight = 480;

    private static int nearestDistance;
    private static int scrollOffset;
    private static int selectedItem;
    private static int lastSelected;

    private static BoundedCounter spinTimer;
    private static BoundedCounter primaryTimer;
    private static BoundedCounter secondaryTimer;

    private static boolean[] placed;
    private static int[] itemOrder;
    private static int[] primaryStops;
    private static int[] primaryValues;
    private static int[] itemCycle;
    private static int[] itemSprites;

    static {
        // Cylinder radius per state. 160*80/100 = 128, and state 1 collapses it to 1 px.
        primaryStops = new int[] { centerX * 80 / 100, 1 };

        // Item y per state: 393, or 527, which is below the 480-px screen.
        primaryValues = new int[] { screenHeight * 82 / 100, screenHeight + 47 };

        itemSprites = new int[] { 14, 33 };

        itemCycle = new int[] { 0, 1, 0, 1, 0, 1, 0, 1 };
    }

    public SpinWheel() {
    }

    public static void initialize() {
        spinTimer = new BoundedCounter(0, 60);
        // Both arrays must stay 7 long to match the fixed loops in render().
        placed = new boolean[7];
        itemOrder = new int[7];
        scrollOffset = 0;
        nearestDistance = 0;
        selectedItem = 0;
        lastSelected = 0;
        primaryTimer = new BoundedCounter(primaryValues[1], 30);
        secondaryTimer = new BoundedCounter(primaryStops[1], 15);
        // Starts at state-1 values and targets state 0, so the wheel slides in.
        setState(0);
    }

    /**
     * 16.16 offset: one item step is spacing*65536 units.
     */
    public static void advance(int p0) {
        scrollOffset += p0 / 2;
    }

    public static void release() {
        spinTimer = null;
        primaryTimer = null;
    }

    public static void setState(int p0) {
        primaryTimer.setTarget(primaryValues[p0]);
        secondaryTimer.setTarget(primaryStops[p0]);
    }

    public static void update() {
        spinTimer.update();
        primaryTimer.update();
        secondaryTimer.update();

        // render() stores the old choice before picking a new one, so the sound plays once per
        // change.
        if (lastSelected != selectedItem) {
            AudioManager.play(9);
            lastSelected = selectedItem;
        }
    }

    public static void render() {
        // Spacing is a third of the sprite width, e.g. 96 -> 32. The start x is then 160 - 96 +
        // (scroll px % 32).
        int i = TextureCache.getWidth(itemSprites[0]) / 3 * screenWidth / screenWidth;
        int j = centerX - i * 3 + (scrollOffset >> 16) % i;

        int[] ai = itemOrder;
        int k = TextureCache.getWidth(itemSprites[0]) / 3 * screenWidth / screenWidth;
        // Whole slots scrolled. Items are filled right to left with successive cycle entries.
        int l = scrollOffset >> 16;
        l /= k;
        int m = wrapIndex(l);

        for (int n = ai.length - 1; n >= 0; n--) {
            m++;
            m = wrapIndex(m);
            ai[n] = itemCycle[m];
        }

        for (int i1 = 0; i1 < placed.length; i1++) {
            placed[i1] = false;
        }

        nearestDistance = 65536;
        lastSelected = selectedItem;

        // Draw the farthest items first so the nearest ones end up on top
        for (int j1 = 0; j1 < 7; j1++) {
            int k1 = 0;
            int l1 = 0;

            for (int i2 = 0; i2 < 7; i2++) {
                int j2 = Math.abs(i * i2 + j - centerX);
                if (j2 >= k1 && !placed[i2]) {
                    k1 = j2;
                    l1 = i2;
                }
            }

            placed[l1] = true;
            int i3 = i * l1 + j;
            int k2 = ai[l1];
            int k3 = i3 - centerX;
            // Degrees in 16.16: an 80 px offset gives 80*65536/320*360 = 5898240, i.e. 90°.
            k3 = k3 * 65536 / screenWidth;
            k3 *= 360;
            // Angle in 16.16 fixed-point degrees, limited to +/-90
            k3 = Math.max(-5898240, Math.min(5898240, k3));
            int l3 = FixedMath.sinFixed(k3);
            int i4 = FixedMath.cosFixed(k3);
            l3 = l3 * secondaryTimer.getValue() / 65536 + centerX;
            // Alpha from cosine: 255 at the centre and 0 at ±90°.
            int j4 = i4 * 255 / 65536;
            int k4 = Math.abs(centerX - l3) / 2;
            // Scale drops with distance from the centre. At 128 px, (160-64)*65536/160 = 39321,
            // about 0.6.
            k4 = (centerX - k4) * 65536 / centerX * screenWidth / screenWidth;

            TextureCache.drawRotatedScaled(itemSprites[k2], l3, primaryTimer.getValue(), j4, k4);
            k3 = i3 - centerX;

            if (k3 < Math.abs(nearestDistance)) {
                nearestDistance = k3;
                selectedItem = ai[l1];
            }
        }
    }

    /**
     * Folds any index into 0..7, e.g. -1 -> 7 and 17 -> 1.
     */
    private static int wrapIndex(int p0) {
        while (p0 >= itemCycle.length || p0 < 0) {
            if (p0 >= itemCycle.length) {
                p0 -= itemCycle.length;
            }

            if (p0 < 0) {
                p0 += itemCycle.length;
            }
        }

        return p0;
    }

    public static int getNearestDistance() {
        return nearestDistance;
    }

    public static int getSelectedItem() {
        return selectedItem;
    }
}
