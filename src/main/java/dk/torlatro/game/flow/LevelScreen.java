package dk.torlatro.game.flow;

import dk.torlatro.app.DebugLogger;
import dk.torlatro.app.Scheduler;
import dk.torlatro.app.ScrollController;
import dk.torlatro.rflib.timing.FrameLimiter;
import dk.torlatro.rflib.timing.ModuleStepper;
import dk.torlatro.rflib.data.SceneTable;
import dk.torlatro.rflib.leaderboard.Leaderboard;
import dk.torlatro.rflib.leaderboard.social.OsaoService;

/**
 * Simple scene controller: runs the scene commands and the transitions
 * between scenes while the Scheduler ticks, then limits the frame rate.
 */
public final class LevelScreen {

    private static int currentMode;
    /**
     * Differs from currentMode while a change is pending.
     */
    private static int targetMode;

    /**
     * Per-frame loop body: processes service responses, scroll momentum,
     * scene commands and transitions, then limits the frame rate.
     */
    public static void update()
    {
        // ── Update ──
        OsaoService.processResponses();
        ScrollController.updateMomentum();
        Scheduler.paint();

        // ── Scene commands ──
        if (TransitionScreen.active)
        {
            // Commands are read only while no wipe runs. A new scene starts a wipe back to the
            // previous module step: variant 2 when GameController recorded a resume request, 1
            // otherwise.
            int[] cmds = SceneTable.nextFrameData();
            int newMode = GameController.processCommands(currentMode, cmds);
            if (newMode != currentMode)
            {
                targetMode = newMode;
                if (GameController.resumeRequested) {
                    TransitionScreen.beginTransition(ModuleStepper.previousStep, 2);
                } else {
                    TransitionScreen.beginTransition(ModuleStepper.previousStep, 1);
                }
            }
        }

        // ── Transition tick ──
        if (currentMode != targetMode && TransitionScreen.active)
        {
            TransitionScreen.startFadeIn();
        }
        // Switches mode once the cover half has finished, then starts uncovering.
        if (!TransitionScreen.active && TransitionScreen.finished)
        {
            currentMode = targetMode;
            TransitionScreen.completeFade();
        }
        ScrollController.clearTapped();

        // ── Frame limiting ──
        FrameLimiter.limitFrame();
    }

    /**
     * Called when this scene is about to become active: selects the scene,
     * passes a new DebugLogger to Leaderboard.fetchLeaderboard() and starts
     * the Scheduler.
     *
     * @param mode the scene mode ID
     */
    public static void start(int mode)
    {
        currentMode = mode;
        targetMode = mode;
        SceneTable.select(mode);
        Leaderboard.fetchLeaderboard(new DebugLogger());
        Scheduler.layout();
    }
}
