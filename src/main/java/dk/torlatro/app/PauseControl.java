/*
 * Shows a full-screen panel with a title looked up by id and a second line below it. pauseFor
 * loads the strings and sets active, update repaints, and clear tears the screen down and resets
 * scene and controller state.
 */
package dk.torlatro.app;

import dk.torlatro.game.flow.GameController;
import dk.torlatro.game.flow.TransitionScreen;
import dk.torlatro.rflib.data.SceneTable;
import dk.torlatro.rflib.data.StringTable;
import dk.torlatro.rflib.font.Font;
import dk.torlatro.rflib.font.TextRenderer;

// Full-screen screen showing two centered lines of text.
public final class PauseControl
{
    private static boolean needsRedraw;
    private static String titleText;
    private static String subtitleText;
    private static int titleId;
    private static int subtitleId;
    private static int textHeight;
    private static int progress;
    private static int rowHeight;
    public static boolean active = false;

    public static void update()
    {
        // The screen redraws every frame unless a transition is in instant mode or active. In that
        // case it draws only after pauseFor.
        if (!TransitionScreen.instantMode && !TransitionScreen.active)
        {
            needsRedraw = true;
        }
        if (needsRedraw)
        {
            TextRenderer.setRgbColor(0x2C, 0x4C, 0x70);
            // Resets the clip to the full 320x480 canvas before the fill.
            TextRenderer.setClip(0, 320, 480);
            TextRenderer.fillRect(0, 0, 320, 480);
            drawCentered(titleText, 0);
            drawCentered(subtitleText, 2);
            needsRedraw = false;
            TextRenderer.setRgbColor(0x2C, 0x4C, 0x70);
            // Repaints the bottom 34-pixel strip from y 446 in the background colour after the
            // text is drawn.
            TextRenderer.setClip(446, 320, 34);
            TextRenderer.fillRect(0, 446, 320, 34);
        }
    }

    public static void pauseFor(int id)
    {
        // Enables the four scroll controller slots 32, 64, 8 and 16 while the screen is shown.
        ScrollController.enableSlot(32);
        ScrollController.enableSlot(64);
        ScrollController.enableSlot(8);
        ScrollController.enableSlot(16);
        titleId = id;
        subtitleId = 262145;
        progress = 0;
        rowHeight = 40;
        textHeight = 34;
        titleText = StringTable.lookup(titleId);
        subtitleText = StringTable.lookup(subtitleId);
        // Forces one full repaint on the next update, even during a transition.
        needsRedraw = true;
        active = true;
    }

    private static void drawCentered(String s, int line)
    {
        int y = line * rowHeight + (480 - (rowHeight * 3 + 24 + textHeight)) / 2;
        TextRenderer.drawText(160 - Font.measureWidth(s, 0) / 2, y, s, 0);
    }

    public static void clear()
    {
        TextRenderer.setClip(0, 320, 480);
        active = false;
        titleText = null;
        subtitleText = null;
        SplashScreen.reset();
        SceneTable.frameIndex = 0;
        GameController.phase = -1;
        // Runs garbage collection and yields the thread after the two strings are dropped.
        System.gc();
        Thread.yield();
    }
}
