/*
 * Shows a long text, wrapped into lines, as a scrolling list under the bouncing title, with a
 * scrollbar at the right. enter wraps the text, pages it and sets the scroll limits, draw paints
 * each frame from that state, and exit releases the lines and resets the scroll zones and
 * controller state. draw must come after enter, since it reads entryNames and contentHeight set
 * there.
 */
package dk.torlatro.app;

import dk.torlatro.game.flow.GameController;
import dk.torlatro.rflib.data.SceneTable;
import dk.torlatro.rflib.data.SpriteAnimator;
import dk.torlatro.rflib.data.StringTable;
import dk.torlatro.rflib.font.Font;
import dk.torlatro.rflib.font.TextRenderer;
import dk.torlatro.rflib.font.TextureCache;

public final class SoundTrack
{
    private static String[] entryNames;
    private static int itemWidth;
    private static int itemHeight;
    private static int[] pageStarts;
    private static int itemsPerPage;
    private static int contentHeight;
    private static int fontIndex;
    private static int topMargin;
    public static boolean active = false;
    /**
     * Vertical padding in pixels above the first line; it is counted twice in contentHeight, once
     * for the top and once for the bottom.
     */
    private static int rowOffset = 40;

    public static void draw()
    {
        SplashScreen.render(false);
        for (int sx = 0; sx < 320; sx += 64)
        {
            for (int sy = 0; sy < 480; sy += 64)
            {
                TextureCache.drawInverted(sx, sy);
            }
        }
        SplashScreen.bounce();
        // Top scrollbar background
        TextureCache.drawSprite(81, 307, 148);
        // Bottom scrollbar background
        TextureCache.drawSprite(83, 307, 325);
        // Scrollbar thumb
        int scrollFraction = (topMargin - ScrollController.offsetY) * 65536;
        // The thumb moves 160 pixels below y 158 in proportion to the scrolled distance over the
        // scroll range, computed in 16.16 form.
        TextureCache.drawSprite(82, 307,
            158 + (SpriteAnimator.multiplyFixed(SpriteAnimator.divideFixed(160 * 65536, (contentHeight - 480 + topMargin) * 65536), scrollFraction) >> 16));
        // The clip starts at topMargin, so lines scrolled above the title are hidden.
        TextRenderer.setClip(topMargin, 320, 480);
        for (int i = 0; i < entryNames.length; i++)
        {
            TextRenderer.drawText(35, ScrollController.offsetY + Font.lineHeight[fontIndex] * i + rowOffset, entryNames[i], fontIndex);
        }
    }

    public static void enter()
    {
        fontIndex = 3;
        itemWidth = 250;
        active = true;
        itemHeight = 34;
        TextureCache.loadRange(81, 3);
        entryNames = Font.wrapLines(itemWidth, StringTable.lookup(196608), fontIndex);
        int usable = 456 - itemHeight - Font.baseline[fontIndex];
        itemsPerPage = usable / (Font.lineHeight[fontIndex] + Font.baseline[fontIndex]);
        // The paging is the same as Scheduler.layout: slots start at -1 and hold the first line
        // index of each page.
        pageStarts = new int[entryNames.length / itemsPerPage + 2];
        for (int i = 0; i < pageStarts.length; i++)
        {
            pageStarts[i] = -1;
        }
        pageStarts[0] = 0;
        int page = 0;
        int offset = 0;
        while (offset < entryNames.length - itemsPerPage)
        {
            offset += itemsPerPage;
            page++;
            pageStarts[page] = offset;
        }
        ScrollController.selectZones(3);
        // For example, 30 lines of 20 pixels give 80 + 600 = 680.
        contentHeight = rowOffset * 2 + entryNames.length * Font.lineHeight[fontIndex];
        ScrollController.resetOffset();
        topMargin = SplashScreen.bounceY + SplashScreen.titleHeight + 10;
        ScrollController.offsetY = topMargin;
        ScrollController.clampEnabled = true;
        // The lower limit stays at -topMargin and the upper limit is contentHeight - 480, so with
        // 680 the list can scroll 200 pixels.
        ScrollController.setBounds(0, 0, -topMargin, contentHeight - 480);
    }

    public static void exit()
    {
        TextRenderer.setClip(0, 320, 480);
        active = false;
        pageStarts = null;
        entryNames = null;
        // Returns to zone table 2 and re-enables scroll slots 8 and 16 for the screen that
        // follows.
        ScrollController.selectZones(2);
        ScrollController.enableSlot(8);
        ScrollController.enableSlot(16);
        SceneTable.frameIndex = 0;
        GameController.phase = -1;
        GameController.sceneActive = false;
        System.gc();
        Thread.yield();
    }
}
