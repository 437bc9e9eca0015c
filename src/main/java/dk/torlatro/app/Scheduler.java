/*
 * Draws a scrolling ranked table of names and scores, or a message when the device is offline or
 * the list is empty. Callers fill three parallel arrays through clearEntries and addEntry, call
 * layout to set font, paging and scroll origin, then call paint each frame. paint also measures
 * the content height and feeds scroll limits back to ScrollController, so each frame's scrollbar
 * depends on the previous frame's result.
 */
package dk.torlatro.app;

import android.content.Context;
import android.net.ConnectivityManager;

import dk.torlatro.game.flow.GameLoop;
import dk.torlatro.puzzleislandsfree.PMActivity;
import dk.torlatro.rflib.data.SpriteAnimator;
import dk.torlatro.rflib.data.StringTable;
import dk.torlatro.rflib.font.Font;
import dk.torlatro.rflib.font.TextRenderer;
import dk.torlatro.rflib.font.TextureCache;

// Scrollable list screen of ranked entries with name and score columns.
public final class Scheduler
{
    private static int itemHeight;
    private static int[] pageStarts;
    private static int itemsPerPage;
    private static int contentHeight;
    private static int fontIndex;
    private static int topMargin;
    private static int footerHeight;
    /**
     * entryIds, entryNames and entryScores are kept the same length, with index i holding one row.
     */
    private static int[] entryIds = new int[0];
    private static String[] entryNames = new String[0];
    private static String[] entryScores = new String[0];

    public static void clearEntries()
    {
        entryIds = new int[0];
        entryNames = new String[0];
        entryScores = new String[0];
    }

    public static void addEntry(int rank, String name, String score)
    {
        // Append rank
        int[] newRanks;
        // A null array is treated as empty, so the new rank becomes the only element.
        if (entryIds == null)
        {
            newRanks = new int[] { rank };
        }
        else
        {
            int n = entryIds.length;
            newRanks = new int[n + 1];
            int i = 0;
            while (i < n)
            {
                newRanks[i] = entryIds[i];
                i++;
            }
            newRanks[n] = rank;
        }
        entryIds = newRanks;
        // Append name and score in parallel
        entryNames = Shaker.appendString(entryNames, name);
        entryScores = Shaker.appendString(entryScores, score);
    }

    private static void drawLines(String[] lines)
    {
        int lineH = Font.lineHeight[fontIndex];
        int top = (480 - lines.length * lineH) / 2;
        for (int i = 0; i < lines.length; i++)
        {
            TextRenderer.drawText(32768, top + i * lineH, lines[i], fontIndex);
        }
    }

    public static void layout()
    {
        fontIndex = 3;
        itemHeight = 34;
        int usable = 456 - itemHeight - Font.baseline[fontIndex];
        itemsPerPage = usable / (Font.lineHeight[fontIndex] + Font.baseline[fontIndex]);
        // One slot is kept per page plus spare, with unused slots left at -1. For example, a line
        // height of 20 and a baseline of 4 give 17 items per page, and 40 entries then fill [0,
        // 17, 34, -1].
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
        ScrollController.resetOffset();
        topMargin = SplashScreen.bounceY + SplashScreen.titleHeight + 10;
        // The list scrolls from topMargin, which sits 10 pixels below the bouncing title.
        ScrollController.offsetY = topMargin;
        ScrollController.clampEnabled = true;
    }

    public static void paint()
    {
        SplashScreen.render(false);
        GameLoop.update();
        // Tiles the 320x480 canvas with 64-pixel blocks.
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
        // contentHeight here still holds the previous paint's value, since it is only recomputed
        // near the end of this method; on the first paint it is 0.
        int scrollRange = contentHeight - 480 + topMargin + Font.lineHeight[fontIndex];
        // The thumb's y is 158 plus the scrolled distance (topMargin - offsetY) scaled by 9830400
        // / (scrollRange * 65536), with the operands in 16.16 form and the result shifted back to
        // pixels.
        TextureCache.drawSprite(82, 307,
            158 + (SpriteAnimator.multiplyFixed(SpriteAnimator.divideFixed(9830400, scrollRange * 65536), scrollFraction) >> 16));
        // The footer spans from the view's top edge to the screen bottom, plus 10 pixels.
        footerHeight = 480 - (GameLoop.view.currentY - GameLoop.view.halfHeight) + 10;
        int y = ScrollController.offsetY + Font.lineHeight[fontIndex];
        TextRenderer.setClip(topMargin, 320, 480 - footerHeight - topMargin);
        TextRenderer.drawText(32768, y, StringTable.lookup(327690), fontIndex);
        y += Font.lineHeight[fontIndex] * 2;
        ConnectivityManager cm = (ConnectivityManager) PMActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        // getActiveNetworkInfo() can return null, so it is tested before isConnectedOrConnecting.
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting())
        {
            connected = true;
        }
        if (connected)
        {
            if (entryNames.length == 0)
            {
                // Connected but no results
                String[] wrapped = Font.wrapLines(250, StringTable.lookup(327694), fontIndex);
                drawLines(wrapped);
                y += Font.lineHeight[fontIndex] * (wrapped.length + 1);
            }
            else
            {
                // Column headers
                TextRenderer.drawText(35, y, StringTable.lookup(327691), fontIndex);
                TextRenderer.drawText(32768, y, StringTable.lookup(327692), fontIndex);
                String header = StringTable.lookup(327693);
                TextRenderer.drawText(320 - Font.measureWidth(header, fontIndex) - 35, y, header, fontIndex);
                y += Font.lineHeight[fontIndex] * 2;
                // Names start after the width of eight spaces past the 35-pixel margin, which
                // leaves room for the rank text.
                int nameX = Font.measureWidth("        ", fontIndex) + 35;
                int nameWidth = 250 - Font.measureWidth("        ", fontIndex);
                for (int i = 0; i < entryNames.length; i++)
                {
                    int captionWidth = nameWidth - Font.measureWidth(entryScores[i], fontIndex);
                    if (Font.measureWidth(entryNames[i], fontIndex) > captionWidth)
                    {
                        // The name is cut to the characters that fit with ".." appended, and the
                        // shortened name is written back into entryNames, so later frames draw it
                        // without cutting it again.
                        int charIdx = Font.fitChars(captionWidth, fontIndex, entryNames[i] + ".." , 0);
                        entryNames[i] = entryNames[i].substring(0, charIdx - 3) + "..";
                    }
                    TextRenderer.drawText(35, y + i * Font.lineHeight[fontIndex], entryIds[i] + ". ", fontIndex);
                    TextRenderer.drawText(nameX, y + i * Font.lineHeight[fontIndex], entryNames[i], fontIndex);
                    // Scores are right-aligned 35 pixels from the right edge.
                    TextRenderer.drawText(320 - Font.measureWidth(entryScores[i], fontIndex) - 35, y + i * Font.lineHeight[fontIndex], entryScores[i], fontIndex);
                }
            }
        }
        else
        {
            // Offline message
            String[] wrapped = Font.wrapLines(250, StringTable.lookup(327695), fontIndex);
            drawLines(wrapped);
            y += Font.lineHeight[fontIndex] * (wrapped.length + 1);
        }
        TextRenderer.setClip(0, 320, 480);
        // The height counts the drawn lines from the header down, plus one line for each entry and
        // one extra line.
        contentHeight = y - (ScrollController.offsetY + Font.lineHeight[fontIndex]) + Font.lineHeight[fontIndex] + Font.lineHeight[fontIndex] * (entryNames.length + 1);
        int viewportH = 480 - (topMargin + footerHeight);
        if (contentHeight < viewportH)
        {
            // Both of the last two bounds are -topMargin when the content fits, which leaves no
            // range to scroll.
            ScrollController.setBounds(0, 0, -topMargin, -topMargin);
        }
        else
        {
            ScrollController.setBounds(0, 0, -topMargin, contentHeight - 480 + topMargin - footerHeight);
        }
    }
}
