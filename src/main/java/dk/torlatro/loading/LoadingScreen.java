/*
 * Draws a loading transition: black bars grow in from the top and bottom edges over one second,
 * and a message is drawn only when they are full. Called with start false, the bars shrink back
 * over one second. Progress is a percentage in 10-bit fixed point, so 100<<10 means full. Elapsed
 * time is WorldUpdater.startTime minus startTime, capped at ten seconds.
 */
package dk.torlatro.loading;

import dk.torlatro.camera.WorldUpdater;
import dk.torlatro.rflib.font.Font;
import dk.torlatro.rflib.font.TextRenderer;

public final class LoadingScreen
{
    public static boolean active = false;
    public static boolean pending = false;
    public static int progress = 0;
    public static int barSize = 80;
    public static long startTime = 0;
    /**
     * Draw loading screen
     * 
     * @param start - start / quit loading screen
     * @param message - loading screen message
     */
    public static void drawProgress(boolean start, final String message, boolean draw_message)
    {
        // calculate percentage
        long t = WorldUpdater.startTime - startTime;
        // Do not update loading screen longer than 10 seconds
        if (t>10000) t=10000;
        if (start)
        {
            // At t = 500 ms this gives 100*512000/1000 = 51200, which is 50<<10; progress reaches
            // full at 1000 ms.
            progress = (int) (100 * (t<<10) / 1000);
            if (progress>100<<10) progress = 100<<10;
        }
        else
        {
            if (t<=0) t = 1;
            progress = (100<<10) - (int) (100 * (t<<10) / 1000);
            if (progress<=0)
            {
                progress = 0;
                // Both flags drop once the bars have fully withdrawn.
                active = false;
                pending = false;
            }
        }
        // At full progress each bar is barSize pixels tall, 80 by default.
        int bar_height = (barSize*progress/100)>>10;
        // Draw edge bars
        TextRenderer.setRgbColor(0, 0, 0);
        TextRenderer.fillRect(0, 0, 320, bar_height);
        TextRenderer.fillRect(0, 480 - bar_height, 320, bar_height);
        if ((progress>>10)==100 && draw_message)
        {
            int x = 160 - Font.measureWidth(message, 0)/2;
            // With barSize 80 this is 480 - 119/2 = 421.
            int y = 480 - (39+barSize)/2;
            Font.measureWidth(message, 0);
            TextRenderer.drawText(x, y, message, 0);
        }
    }
    public static boolean isComplete()
    {
        return (progress>>10)==100;
    }
}
