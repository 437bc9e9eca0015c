package dk.torlatro.game.flow;

import dk.torlatro.app.puzzle.GameMain;
import dk.torlatro.rflib.timing.FrameLimiter;
import dk.torlatro.rflib.timing.GameClock;
import dk.torlatro.rflib.timing.ModuleStepper;
import dk.torlatro.rflib.font.TextRenderer;
import dk.torlatro.rflib.leaderboard.social.OsaoService;

/**
 * Scene transition handler. Runs a wipe between scenes in two halves of
 * 0.5 s each: the first half covers the screen and switches the module,
 * the second half uncovers it again.
 */
public final class TransitionScreen {

    private static int frameCount = 0;
    /**
     * Module step saved by beginTransition for restoreReturn.
     */
    private static int savedReturn = -1;
    public static int fadeDuration;
    private static int progressBase;
    private static long accumulatedTime;
    private static long lastTick;
    private static int fadeProgress;
    private static int currentMode;
    private static int pendingLevel;
    private static boolean switchModule;
    public static boolean active = true;
    public static boolean finished = false;
    public static boolean instantMode = false;
    /**
     * Width of the wiped area in pixels.
     */
    private static int barWidth;

    static {
        savedReturn = -1;
        currentMode = -1;
        active = true;
        finished = false;
        instantMode = false;
        barWidth = 420;
    }

    /**
     * Processes pending service responses and enforces the frame rate via
     * limitFrame().
     */
    public static void finish()
    {
        OsaoService.processResponses();
        FrameLimiter.limitFrame();
    }

    /**
     * Begin a scene transition. Only triggers if (newMode != currentMode)
     * or (newLevel != pendingLevel).
     *
     * In instant mode: changes module immediately via ModuleStepper.setStep().
     * In non-instant mode: saves current return scene (ModuleStepper.currentStep),
     * sets currentMode, pendingLevel, frameCount=0, then calls startFadeIn().
     *
     * @param newMode destination scene mode
     * @param newLevel destination scene variant
     */
    public static void beginTransition(int newMode, int newLevel)
    {
        // A call that repeats the current mode and level is ignored. In the initial state (mode
        // -1, level 0) that includes beginTransition(-1, 0).
        if (newMode == currentMode && pendingLevel == newLevel)
        {
            return;
        }
        // Instant mode switches the module at once and keeps the stored mode, level and wipe
        // state.
        if (instantMode)
        {
            ModuleStepper.setStep(newMode, newLevel);
            return;
        }
        // The same mode means only the level changes, so the module is not switched at the half
        // point.
        if (currentMode == newMode)
        {
            switchModule = false;
        }
        else
        {
            switchModule = true;
        }
        savedReturn = ModuleStepper.currentStep;
        currentMode = newMode;
        pendingLevel = newLevel;
        frameCount = 0;
        startFadeIn();
    }

    /**
     * Restore the saved return scene (set by beginTransition).
     * Zeroes pendingLevel, restores ModuleStepper.currentStep from savedReturn
     * and sets progressBase to 1000.
     */
    public static void restoreReturn()
    {
        pendingLevel = 0;
        ModuleStepper.currentStep = savedReturn;
        // Makes updateFade count from the half point.
        progressBase = 1000;
    }

    /**
     * Start the first half of the wipe.
     * Sets accumulatedTime=0, lastTick=current-10, fadeDuration=500,
     * progressBase=0, fadeProgress=0. When fadeProgress passes 1000 in
     * updateFade() the pending module is loaded.
     */
    public static void startFadeIn()
    {
        accumulatedTime = 0L;
        progressBase = 0;
        fadeProgress = 0;
        fadeDuration = 500;
        // Backdated 10 ms so the first frame advances the wipe by a small step; a zero gap would
        // count as 40 ms.
        lastTick = System.currentTimeMillis() - 10L;
        active = false;
        finished = false;
        GameClock.elapsed();
    }

    /**
     * Start the second half of the wipe, which uncovers the screen.
     * Sets fadeProgress=1000, progressBase=1000 and restarts the timer.
     */
    public static void completeFade()
    {
        accumulatedTime = 0L;
        progressBase = 1000;
        fadeProgress = 1000;
        fadeDuration = 500;
        lastTick = System.currentTimeMillis() - 10L;
        active = false;
        finished = false;
    }

    /**
     * Per-frame fade rendering. Computes dt = min(current-lastTick, 40ms),
     * accumulates dt, updates fadeProgress.
     *
     * Phases in one call:
     * 1. PROGRESS: accumulatedTime += dt; fadeProgress = progressBase + 1000*accumulatedTime/fadeDuration
     * 2. FIRST HALF COMPLETE: if (progressBase==0 && fadeProgress > 1000) → progressBase=1000, finished=true.
     *    If switchModule: ModuleStepper.setStep(currentMode, pendingLevel)
     * 3. OVERFLOW: if fadeProgress > 2000 → active=true, finished=true, nothing is drawn.
     * 4. LEVEL TICK: if (fadeProgress < 1000 && previousStep==1 && currentStep!=0)
     *    → GameFlow.updateWorld()
     * 5. RENDER WIPE: x = (fadeProgress * barWidth)/1000. Fill black from
     *    x-barWidth to x and draw narrowing strips beside the edge.
     */
    public static void updateFade()
    {
        if (active)
        {
            return;
        }
        if (instantMode)
        {
            return;
        }
        // finished, set at the half point, holds the screen covered until completeFade starts the
        // second half.
        if (finished)
        {
            return;
        }
        long now = System.currentTimeMillis();
        int dt = (int)(now - lastTick);
        // Gaps over 40 ms, and zero gaps, count as 40 ms. That is at most 80 progress units per
        // frame with the 500 ms half; a 16 ms frame adds 32.
        if (dt > 40 || dt == 0)
        {
            dt = 40;
        }
        accumulatedTime += (long)dt;
        fadeProgress = (int)((long)progressBase + (accumulatedTime * 1000L) / (long)fadeDuration);
        // The first half is clamped to exactly 1000. The module switches there only when
        // beginTransition asked for it.
        if (progressBase == 0 && fadeProgress > 1000)
        {
            progressBase = 1000;
            fadeProgress = 1000;
            finished = true;
            if (switchModule)
            {
                ModuleStepper.setStep(currentMode, pendingLevel);
                switchModule = false;
            }
        }
        // Past 2000 the wipe ends and nothing is drawn.
        if (fadeProgress > 2000)
        {
            active = true;
            finished = true;
        }
        else
        {
            if (fadeProgress < 1000)
            {
                // The world keeps updating under the first half while leaving module 1 for a
                // nonzero step.
                if (ModuleStepper.previousStep == 1 && ModuleStepper.currentStep != 0)
                {
                    GameFlow.updateWorld();
                }
            }
            // Black covers x-barWidth to x. Progress 500 gives x 210; progress 1500 gives x 630,
            // with black from 210 to 630.
            int x = (fadeProgress * barWidth) / 1000;
            TextRenderer.setDrawColor(0);
            TextRenderer.setClip(0, barWidth, 480);
            TextRenderer.fillRect(x - barWidth, 0, barWidth, 480);
            int offset = x + 1;
            // In the second half the strips sit left of the trailing edge, the first one from
            // x-427 to x-421.
            if (fadeProgress > 1000)
            {
                offset = barWidth + 1;
                int width = 6;
                while (width > 0)
                {
                    TextRenderer.fillRect(x - offset - width, 0, width, 480);
                    // offset grows by 8, so the strips are 8 pixels apart and narrow from 6 to 1.
                    offset += 8 - width + width;
                    width--;
                }
            }
            else
            {
                // In the first half the strips lead the edge, starting at x+1.
                int width = 6;
                while (width > 0)
                {
                    TextRenderer.fillRect(offset, 0, width, 480);
                    offset += 8 - width + width;
                    width--;
                }
            }
        }
        lastTick = now;
        GameMain.draw();
    }
}
