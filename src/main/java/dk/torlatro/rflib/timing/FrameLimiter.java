package dk.torlatro.rflib.timing;

import android.os.SystemClock;

import dk.torlatro.app.GameMain;
import dk.torlatro.rflib.audio.AudioManager;
import dk.torlatro.rflib.font.TextRenderer;
import dk.torlatro.rflib.input.Anchor;
import dk.torlatro.rflib.input.KeyState;

public final class FrameLimiter
{
    private static long lastFrameTime;

    public FrameLimiter()
    {
    }

    public static void limitFrame()
    {
        AudioManager.refresh();
        Anchor.drawAnchors();
        KeyState.advanceFrame();
        GameMain.clearFrame();
        TextRenderer.flush();
        long now = System.currentTimeMillis();
        // Wait out the rest of a ~17 ms frame, leaving a 3 ms margin
        if(now - lastFrameTime < 17L)
        {
            // Example: if 5 ms have passed, waitMs = 17 - 5 - 3 = 9. The loop sleeps 1 ms at a
            // time and stops 1 ms short of that target. At 15–16 ms, waitMs is negative and there
            // is no wait.
            int waitMs = (int)(17L - (now - lastFrameTime)) - 3;
            long waitStart = System.currentTimeMillis();
            long waitEnd = waitStart + (long)waitMs;
            for(long time = waitStart; time + 1L < waitEnd; time = System.currentTimeMillis())
                SystemClock.sleep(1L);

        }
        // The time is taken after the wait, so the next frame's budget counts from here.
        // lastFrameTime starts at 0, so the first call never waits.
        lastFrameTime = System.currentTimeMillis();
    }
}
