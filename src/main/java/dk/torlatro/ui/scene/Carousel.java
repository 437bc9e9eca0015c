/*
 * Runs a horizontally sliding carousel of three pages, framed by layered sprites whose vertical
 * positions follow a per-variant offset table. All state is static, so initialize() must run
 * before any other call, and release() leaves the class unusable until initialize() runs again.
 * setMode() picks the offset row (variant 0..2), while setVariant() picks the sprite set (0 or 1).
 * update() advances every counter, wraps the page index around both ends and, once variant 0 has
 * settled, hands control back through SceneManager.resume(); render() then reads the counters.
 */
package dk.torlatro.ui.scene;

import dk.torlatro.app.BoundedCounter;
import dk.torlatro.rflib.data.SpriteAnimator;

public final class Carousel {

    private static int[] altPageIds;
    private static int[] backdropIds;
    private static int[] bottomLayerOffsets;
    /**
     * Its value is also the painter's Y position, and update() waits for it to stop moving before
     * leaving variant 0.
     */
    private static BoundedCounter bottomLayer;
    private static int centerX = 160;
    private static int centerY = 240;
    private static int elapsed;
    private static SpriteAnimator painter;
    /**
     * Points at either normalPageIds or altPageIds; applyVariant() swaps it on each update, so its
     * length is always 3.
     */
    private static int[] pageSprites;
    /**
     * Ranges from -1 to pageSprites.length; the two out-of-range values exist only while a
     * wrap-around slide is in progress.
     */
    private static int pageIndex;
    private static int pageWidth;
    private static short[] painterParams;
    private static int screenHeight = 480;
    private static int screenWidth = 320;
    private static BoundedCounter scrollOffset;
    private static BoundedCounter midLayer;
    private static BoundedCounter topLayer;
    private static BoundedCounter highLayer;
    private static BoundedCounter sideLayer;
    /**
     * Selects the sprite set (0 or 1) for every per-set id table and for the painter frame.
     */
    private static int mode;
    /**
     * Selects the row (0..2) of the layer offset tables; isModeOne() and the hand-off in update()
     * test this field, not mode.
     */
    private static int variant;

    private static int[] iconIds;
    private static int[] midLayerOffsets;
    private static int[] topLayerOffsets;
    private static int[] highLayerOffsets;
    private static int[] sideLayerOffsets;
    private static int[] labelIds;
    private static int[] normalPageIds;
    private static int[] frameIds;
    private static int[] shadowIds;

    public Carousel() {
    }

    /**
     * Layers start at row 1, and each counter is built with its offset for that row.
     */
    public static void initialize() {
        variant = 1;
        bottomLayer = new BoundedCounter(bottomLayerOffsets[variant], 20);
        midLayer = new BoundedCounter(midLayerOffsets[variant], 20);
        topLayer = new BoundedCounter(topLayerOffsets[variant], 20);
        highLayer = new BoundedCounter(highLayerOffsets[variant], 20);
        sideLayer = new BoundedCounter(sideLayerOffsets[variant], 20);
        // The painter must exist before applyVariant(), which queues a frame on it.
        painter = new SpriteAnimator(painterParams);
        painter.setPosition(centerX, centerY);
        applyVariant();
        elapsed = 0;
        pageIndex = 0;
        mode = 0;
        // The wrap tests in update() compare against screenWidth but move by pageWidth, so the two
        // must stay equal.
        pageWidth = screenWidth;
        scrollOffset = new BoundedCounter(0, 20);
    }

    /**
     * target must be 0..2, as it indexes the offset tables. Mode 2 also snaps the pages back to
     * the first one with no slide.
     */
    public static void setMode(int target) {
        // Only the layer targets change here; update() moves the layers toward them.
        variant = target;
        bottomLayer.setTarget(bottomLayerOffsets[target]);
        midLayer.setTarget(midLayerOffsets[target]);
        topLayer.setTarget(topLayerOffsets[target]);
        highLayer.setTarget(highLayerOffsets[target]);
        sideLayer.setTarget(sideLayerOffsets[target]);
        if (target == 2) {
            scrollOffset.reset(0);
            pageIndex = 0;
        }
    }

    public static void release() {
        bottomLayer = null;
        midLayer = null;
        topLayer = null;
        highLayer = null;
        painter = null;
        scrollOffset = null;
        sideLayer = null;
    }

    /**
     * Direction 2 moves one page forward and 3 moves one page back; any other value keeps the page
     * and only re-aims the slide.
     */
    public static void scroll(int direction) {
        switch (direction) {
            case 2:
                pageIndex++;
                break;
            case 3:
                pageIndex--;
                break;
            default:
                break;
        }

        // Allows one step past either end (-1 or 3 with three pages) so the slide can overshoot
        // before update() wraps it.
        pageIndex = Math.max(-1, Math.min(pageSprites.length, pageIndex));
        scrollOffset.setTarget(pageWidth * pageIndex);
    }

    public static void update() {
        bottomLayer.update();
        midLayer.update();
        topLayer.update();
        highLayer.update();
        sideLayer.update();
        painter.tick();
        painter.setPosition(centerX, bottomLayer.getValue());
        applyVariant();

        scrollOffset.update();

        // Wrap around past the last page back to the first one
        if (pageIndex >= pageSprites.length && scrollOffset.getValue() >= screenWidth * pageIndex) {
            pageIndex = 0;
            scrollOffset.reset(-pageWidth);
            scrollOffset.setTarget(pageWidth * pageIndex);
        }

        // Wrap around before the first page to the last one
        if (pageIndex < 0 && scrollOffset.getValue() <= -screenWidth) {
            pageIndex = pageSprites.length - 1;
            scrollOffset.reset(pageWidth * (pageIndex + 1));
            scrollOffset.setTarget(pageWidth * pageIndex);
        }

        // Variant 0 is the outgoing state that SceneManager.setStage() requests; once the bottom
        // layer stops, resume() applies the new stage and brings the layers back to row 1.
        if (variant == 0 && !bottomLayer.isMoving()) {
            SceneManager.resume();
        }
    }

    public static void advanceTime(int delta) {
        elapsed += delta;
    }

    public static void render() {
        painter.draw();
        SpriteDrawer.draw(backdropIds[mode], centerX, topLayer.getValue());

        for (int i = 0; i < pageSprites.length; i++) {
            // Page i is centered at i * pageWidth + pageWidth / 2 (for example 160, 480 and 800)
            // and is shifted left by the scroll offset.
            int x = i * pageWidth + pageWidth / 2;
            SpriteDrawer.draw(pageSprites[i], x - scrollOffset.getValue(), topLayer.getValue());
        }

        SpriteDrawer.draw(frameIds[mode], centerX, topLayer.getValue());
        SpriteDrawer.draw(shadowIds[mode], centerX, sideLayer.getValue());
        SpriteDrawer.draw(iconIds[mode], centerX, highLayer.getValue());
        SpriteDrawer.draw(labelIds[mode], centerX, midLayer.getValue());
    }

    public static void setVariant(int spriteSet) {
        mode = spriteSet;
    }

    public static int currentPage() {
        int i = pageIndex;
        // Reports -1 while a forward wrap is pending (index 3) and also for index -1, so callers
        // treat any negative value as no settled page.
        return i >= pageSprites.length ? -1 : i;
    }

    public static boolean isModeOne() {
        return variant == 1;
    }

    public static boolean isLastPage() {
        return pageIndex == pageSprites.length - 1;
    }

    /**
     * Runs on every update so a setVariant() change reaches the painter and the page sprites
     * within one frame.
     */
    private static void applyVariant() {
        painter.queueFrame(mode);

        switch (mode) {
            case 1:
                pageSprites = altPageIds;
                return;
            default:
                pageSprites = normalPageIds;
        }
    }

    static {
        // Relies on screenHeight being set by its field initializer, which runs first in textual
        // order. With 480 the bottom row is -240, 153, 0, and the mid row is 960, 379, 96.
        bottomLayerOffsets = new int[] { screenHeight * -50 / 100, screenHeight * 32 / 100, screenHeight * 0 / 100 };
        midLayerOffsets = new int[] { screenHeight * 200 / 100, screenHeight * 79 / 100, screenHeight * 20 / 100 };
        topLayerOffsets = new int[] { screenHeight * 200 / 100, screenHeight * 100 / 100, screenHeight * 42 / 100 };
        highLayerOffsets = new int[] { screenHeight * 200 / 100, screenHeight * 105 / 100, screenHeight * 95 / 100 };
        sideLayerOffsets = new int[] { screenHeight * 200 / 100, screenHeight * 110 / 100, screenHeight * 95 / 100 };

        painterParams = new short[] { -28005, -3224 };

        labelIds = new int[] { 12, 31 };
        iconIds = new int[] { 13, 32 };
        frameIds = new int[] { 26, 45 };
        shadowIds = new int[] { 27, 46 };
        backdropIds = new int[] { 25, 44 };
        normalPageIds = new int[] { 16, 17, 18 };
        altPageIds = new int[] { 35, 36, 37 };
    }
}
