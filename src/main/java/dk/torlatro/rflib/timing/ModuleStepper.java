/*
 * Runs one screen module at a time, numbered 0 to 7, and switches between them on request. setStep
 * records the next module. The next step() call then sends leave to the old module and enter to
 * the new one; a call with no pending switch sends update to the current module. A module with no
 * handler for a mode does nothing, and so does any number outside 0 to 7. While the current module
 * is -1, each step also stops and refreshes all audio.
 */
package dk.torlatro.rflib.timing;

import dk.torlatro.app.GameMain;
import dk.torlatro.game.flow.FadeTransition;
import dk.torlatro.game.flow.GameController;
import dk.torlatro.game.flow.GameFlow;
import dk.torlatro.game.flow.LevelScreen;
import dk.torlatro.game.flow.MenuScreen;
import dk.torlatro.game.flow.TextScroller;
import dk.torlatro.game.flow.TransitionScreen;
import dk.torlatro.rflib.audio.AudioManager;

public final class ModuleStepper
{
    private static boolean switchPending;

    private static int pendingArg;
    public static int currentStep;
    public static int previousStep;
    public static int pendingStep;

    /**
     * Only reloads resources; the module state is left unchanged.
     */
    public static void reset()
    {
        GameMain.loadResources();
    }

    /**
     * This only records the request. Calling it twice before step() keeps only the last step
     * and arg. The enter actions of modules 0, 5 and 6 read arg, so it must be set before the
     * switch happens.
     */
    public static void setStep(int step, int arg)
    {
        pendingStep = step;
        pendingArg = arg;
        switchPending = true;
    }

    public static void step()
    {
        if(switchPending)
        {
            switchPending = false;
            // Leave the old module before switching to the pending one
            dispatch(currentStep, 2);
            previousStep = currentStep;
            currentStep = pendingStep;
            // The entering module gets no update on this call. Example: with module 1 active,
            // setStep(5, 2) makes the next step() call GameFlow.endLevel and then
            // LevelScreen.start(2), and the call after that runs LevelScreen.update.
            dispatch(currentStep, 0);
        } else
        {
            dispatch(currentStep, 1);
        }
        // Switching to -1 leaves no module running, and audio is stopped on every step for as long
        // as it stays -1.
        if(currentStep == -1)
        {
            AudioManager.stopAll();
            AudioManager.refresh();
        }
    }

    // mode: 0 = enter, 1 = update, 2 = leave
    private static void dispatch(int module, int mode)
    {
        // Modules 0 and 5 ignore leave, and module 3 ignores enter.
        switch(module)
        {
        case 0: // '\0' GameController
            switch(mode)
            {
            case 0:
                GameController.enterLevel(pendingArg);
                break;

            case 1:
                GameController.update();
                break;
            }
            break;
        case 1: // '\001' GameFlow
            switch(mode)
            {
            case 0:
                GameFlow.startLevel();
                break;

            case 1:
                GameFlow.update();
                break;

            case 2:
                GameFlow.endLevel();
                break;
            }
            break;
        case 2: // '\002' TextScroller
            switch(mode)
            {
            case 0:
                TextScroller.init();
                break;

            case 1:
                TextScroller.render();
                break;

            case 2:
                TextScroller.dispose();
                break;
            }
            break;
        case 3: // '\003' TransitionScreen
            switch(mode)
            {
            case 0:
            default:
                break;

            case 1:
                TransitionScreen.finish();
                break;

            case 2:
                TransitionScreen.restoreReturn();
                break;
            }
            break;
        case 4: // '\004' FadeTransition
            switch(mode)
            {
            case 0:
                FadeTransition.start();
                break;

            case 1:
                FadeTransition.render();
                break;

            case 2:
                FadeTransition.stop();
                break;
            }
            break;
        case 5: // '\005' LevelScreen
            switch(mode)
            {
            case 0:
                LevelScreen.start(pendingArg);
                break;

            case 1:
                LevelScreen.update();
                break;
            }
            break;
        // Module 6 names the puzzle package's GameMain in full because the imported GameMain is a
        // different class.
        case 6: // '\006' dk.torlatro.app.puzzle.GameMain
            switch(mode)
            {
            case 0:
                dk.torlatro.app.puzzle.GameMain.enterState(pendingArg);
                break;

            case 1:
                dk.torlatro.app.puzzle.GameMain.update();
                break;

            case 2:
                dk.torlatro.app.puzzle.GameMain.reset();
                break;
            }
            break;
        case 7: // '\007' MenuScreen
            switch(mode)
            {
            case 0:
                MenuScreen.enter();
                break;

            case 1:
                MenuScreen.tick();
                break;

            case 2:
                MenuScreen.exit();
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * This sets a pending switch from -1 to pendingStep, which stays 0 unless setStep runs first,
     * so the first step() enters module 0 with arg 0.
     */
    static 
    {
        switchPending = true;
        currentStep = -1;
    }
}
