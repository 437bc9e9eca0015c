/*
 * Draws six clouds that scroll at per-cloud speeds across a 480-pixel-wide view, wrapping on a
 * 640-pixel cycle. init must run before draw: it loads the three cloud sprites, lays out fixed
 * starting x and y offsets and stamps the start time from which draw measures elapsed time.
 */
package dk.torlatro.loading;

import dk.torlatro.rflib.data.LcgRandom;
import dk.torlatro.rflib.font.TextureCache;

public final class Clouds 
{
    private static int xOffsets[];
    private static int yOffsets[];
    private static int speeds[];
    private static long startMillis;
    private static int spriteTypes[] = { 65, 66, 67 };
    private static int spriteOrder[] = new int[] { 2, 1, 0, 2, 1, 0 };
    private static final int CLOUD_WIDTH = 640;

    public static void init()
    {
        // Passes the three cloud sprite ids to TextureCache.loadAll before the positions are
        // reset.
        TextureCache.loadAll(spriteTypes);
        
        //allocate cloud offsets
        if (xOffsets == null)
        {
            xOffsets = new int[6];
        }
        for (int i = 0; i < 6; i++)
        {
            // Spaces the clouds 106 px apart, starting at 53 - 160 = -107, so cloud 5 starts at
            // 423.
            xOffsets[i] = ((i * (CLOUD_WIDTH / 6)) + (CLOUD_WIDTH / 12)) - 160;
        }
        if (yOffsets == null)
        {
            yOffsets = new int[6];
        }
        for (int i = 0; i < 6; i++)
        {
            // Cycles the rows through 80, 32, -16, 128, 80, 32 for i = 0..5.
            yOffsets[i] = (((i * 3) + 2) % 4) * 48 - 16;
        }

        //allocate and randomize cloud speeds
        if (speeds == null)
        {
            // Speeds are drawn only on first allocation, so later init calls keep them and reset
            // only the positions and the start time.
            speeds = new int[6];
            for (int i = 0; i < 6; i++)
            {
                speeds[i] = ((LcgRandom.nextByte() % 10) + 16) - 5;
            }
        }
        startMillis = System.currentTimeMillis();
    }

    public static void draw(int y, long t)
    {
        for (int i = 0; i < 6; i++)
        {
            // Gives the pixels travelled in 16.16 fixed point, with speed in pixels per second:
            // speed 14 after 2500 ms gives 35.
            int xOffset = (int) (((long)speeds[i]<<16) * (t - startMillis) / 1000>>16);
            // Wraps the position into the 640-pixel cycle. Cloud 0 at -107 that has moved 35 px
            // gives -622 % 640 = -622, plus 480 = -142.
            int drawPosX = ((xOffsets[i] - 480 - xOffset) % CLOUD_WIDTH) + 480;
            if (drawPosX < -160)
            {
                drawPosX = drawPosX - (-160) + CLOUD_WIDTH;
            }
            int cloud = spriteOrder[i];
            int type = spriteTypes[cloud];
            // Skips sprites that lie entirely outside columns 0..479.
            if ((drawPosX + TextureCache.getWidth(type)) >= 0 && drawPosX < 480)
            {
                TextureCache.drawSprite(type, drawPosX, yOffsets[i] + y);
            }
        }
    }
}
