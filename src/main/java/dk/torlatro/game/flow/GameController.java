/*
 * Runs the menu scenes. update is called once per frame: it draws the current mode's menu, passes
 * that frame's packed commands from SceneTable to processCommands, and drives TransitionScreen's
 * two-half wipe between modes. A mode change takes two steps. First, a returned scene id different
 * from currentMode becomes targetMode, the old mode's exit commands run and the covering half of
 * the wipe starts. Then, once that half ends, currentMode takes targetMode, the new mode's entry
 * commands run and the uncovering half starts. enterLevel sets up a mode directly, including the
 * one saved when the help button opened GameMain's panel. All state is static, and LevelScreen
 * reads resumeRequested to pick its transition variant.
 */
package dk.torlatro.game.flow;

import dk.torlatro.app.MenuItem;
import dk.torlatro.app.PauseControl;
import dk.torlatro.app.ScrollController;
import dk.torlatro.app.SoundTrack;
import dk.torlatro.app.SplashScreen;
import dk.torlatro.loading.LoadingScreen;
import dk.torlatro.app.puzzle.GameMain;
import dk.torlatro.camera.WorldUpdater;
import dk.torlatro.rflib.audio.AudioManager;
import dk.torlatro.rflib.timing.FrameLimiter;
import dk.torlatro.rflib.timing.ModuleStepper;
import dk.torlatro.rflib.data.LcgRandom;
import dk.torlatro.rflib.data.LocaleSelector;
import dk.torlatro.rflib.data.SceneTable;
import dk.torlatro.rflib.data.SpriteAnimator;
import dk.torlatro.rflib.data.StringTable;
import dk.torlatro.rflib.font.Font;
import dk.torlatro.rflib.font.TextRenderer;
import dk.torlatro.rflib.font.Texture;
import dk.torlatro.rflib.font.TextureCache;
import dk.torlatro.rflib.input.Anchor;
import dk.torlatro.rflib.input.KeyState;
import dk.torlatro.rflib.leaderboard.social.OsaoService;

/**
 * Scene controller for the game. Handles menu navigation, level management,
 * and in-game state. Processes scene frame commands that drive the game
 * flow: loading levels, changing menus, managing audio, and showing
 * transitions between scenes.
 */
public final class GameController {


    /** Level index currently selected in the level browser. */
    public static int currentLevel = 0;
    /** Reset to -1 on scene entry and set to 0 once the level browser has been drawn. */
    public static int phase;
    /** When set, the next update replays track 2 and clears the flag. */
    public static boolean pendingRedraw = false;
    /** Set when mode 2 issues a navigation command 6 or 7; selects the transition variant used by LevelScreen. */
    public static boolean resumeRequested = false;
    /** Commands fetched for the current frame. */
    private static int[] commandBuffer;

    /**
     * Menu items of the current mode, indexed like SceneTable entries; rebuilt by createSprites
     * and read by update for the first frameCount() entries.
     */
    private static MenuItem[] sprites;
    /** Toggles the sound on and off. */
    private static MenuItem soundToggle;
    /**
     * Opens GameMain panel 2 and records the mode to come back to; only created for modes 1 and 2.
     */
    private static MenuItem helpButton;
    /**
     * False until createSprites runs; invalidateSprites clears it on each entry to modes -1, 0, 1
     * or 2 so the items are rebuilt.
     */
    private static boolean spritesReady;
    /**
     * Makes enterLevel set up the GameFlow tile tables and call Texture.loadKey only on its first
     * real entry.
     */
    private static boolean firstRun = true;
    /**
     * While false, the next update repeats the entry reset; enterLevel and update set it, and
     * navigation command 1 clears it.
     */
    private static boolean entryResetDone = false;
    /**
     * Set by command 16 and by enterLevel; it only keeps enterLevel from disabling audio a second
     * time, and nothing in this class clears it.
     */
    private static boolean quitRequested = false;
    /**
     * Mode currently shown; only changes when the covering half of a wipe ends, or in enterLevel.
     */
    private static int currentMode = 0;
    /**
     * Mode seen on the last frame with no change pending; -1 after entry, so the first frames in a
     * mode count as a mode change.
     */
    private static int lastMode = -1;
    /**
     * Mode the scene is moving to; equal to currentMode when no change is pending.
     */
    private static int targetMode = -1;
    /**
     * Answer flag for the open dialog: command 21 sets it, commands 19 and 20 read it, commands 13
     * and 14 and the entry reset clear it.
     */
    private static boolean confirmPending;
    /**
     * True while the overlay opened by command 13 is shown; it blocks menu drawing, and update
     * drives PauseControl for it.
     */
    private static boolean tutorialActive;
    /**
     * True while the dialog opened by command 14 is shown; it blocks menu drawing like
     * tutorialActive.
     */
    private static boolean promptActive;
    /**
     * True while the SoundTrack overlay opened by command 12 is shown; it is closed when a wipe
     * enters any mode other than 4 or 5.
     */
    private static boolean musicActive;
    /**
     * Set when one of the three overlays opens and cleared when commands 6, 19 or 20 close it.
     */
    public static boolean sceneActive = false;
    /**
     * The returnStage value meaning "help panel open, come back to the saved mode".
     */
    private static int defaultReturn = 1;
    /**
     * Equals defaultReturn from the help-button tap until enterLevel restores savedMode and resets
     * it to 0; meanwhile update steps to module 6 once GameMain stops animating.
     */
    public static int returnStage = 0;
    private static int savedStep = 0;
    /**
     * currentMode and targetMode at the moment the help button was tapped, restored by enterLevel.
     */
    private static int savedMode = -1;
    private static int savedTarget = -1;

    public GameController() {
        super();
    }

    /**
     * Processes a batch of scene commands. Each command packs a category in
     * bits 16-23 (0=system, 1=navigation, 2=level management), an opcode in
     * bits 8-15 and a parameter in the low byte.
     *
     * @param sceneId current scene ID
     * @param commands scene command array from the frame data
     * @return the new scene ID after processing
     */
    public static int processCommands(int sceneId, int[] commands) {
        // A null batch leaves the scene id unchanged.
        if (commands != null) {

            // Only navigation commands (category 1) and system command 22 change the returned
            // scene id.
            int result = sceneId;
            for (int cmdIdx = 0; cmdIdx < commands.length; cmdIdx++)
            {
                // Checked before each command, so once a command yields 255 the rest of the batch
                // is ignored.
                if (result == 0xFF) break;

                // Example: 0x010300 has category 1, opcode 3 and parameter 0.
                int commandId = (commands[cmdIdx] & 0xff00) >> 8;
                int parameter = commands[cmdIdx] & 0xFF;
                // Low bytes above 127 are folded, so 0xFF gives -1 and 0xFE gives 0; -1 lets
                // level-step commands move backwards.
                if (parameter > 127) parameter = 254 - parameter;

                // Level step: currentLevel moves by the parameter and is kept between 1 and
                // WorldUpdater.levelIndex + 1. With levelIndex 4 and currentLevel 5, a step of +1
                // gives 6, which is clamped to 5. With currentLevel 1, a step of 0xFF (-1) gives
                // 0, which is raised to 1.
                if (((commands[cmdIdx] & 0xff0000) >> 16) == 2) {
                    if (commandId == 1) {
                        if ((currentLevel += parameter) > WorldUpdater.levelIndex + 1) {
                            currentLevel = WorldUpdater.levelIndex + 1;
                        } else {
                            if (currentLevel <= 0) currentLevel = 1;
                        }
                    }
                }
                // Navigation: the opcode itself becomes the new scene id, so 0x010300 asks for
                // scene 3.
                if (((commands[cmdIdx] & 0xff0000) >> 16) == 1) {
                    if (commandId == 1) {
                        // Makes the next update repeat the entry reset (phase, zones, frame index,
                        // confirmPending).
                        entryResetDone = false;
                    }
                    else if (commandId == 6 || commandId == 7) {
                        // Only leaving mode 2 this way sets resumeRequested, which LevelScreen
                        // reads to use variant 2 instead of 1.
                        if (currentMode == 2) {
                            resumeRequested = true;
                        }
                        TransitionScreen.beginTransition(5, 6);
                    }
                    result = commandId;
                }
                else if (((commands[cmdIdx] & 0xff0000) >> 16) == 0) {
                    switch (commandId)
                    {
                        // Leaves to module -1 with no wipe, audio off and the menu frozen; command
                        // 20 repeats these steps when its dialog is confirmed.
                        case 6: {
                            // With instantMode set, beginTransition calls ModuleStepper.setStep at
                            // once instead of starting a wipe, unless TransitionScreen already
                            // targets -1 with variant 0.
                            TransitionScreen.instantMode = true;
                            GameFlow.loadRequested = true;
                            GameFlow.levelPending = false;
                            // While GameFlow.frozen is true, update skips all drawing, transitions
                            // and frame limiting.
                            GameFlow.frozen = true;
                            AudioManager.setEnabled(false);
                            sceneActive = false;
                            PauseControl.clear();
                            Texture.saveKey();
                            TransitionScreen.beginTransition(-1, 0);
                            break;
                        }
                        case 3: {
                            // Jumps the level selector to the highest level allowed by the clamp
                            // in the level-step command.
                            currentLevel = WorldUpdater.levelIndex + 1;
                            break;
                        }
                        case 2: {
                            Texture.saveKey();
                            break;
                        }
                        case 4: {
                            TransitionScreen.beginTransition(1, 0);
                            break;
                        }
                        case 8: {
                            GameFlow.loadRequested = true;
                            GameFlow.levelPending = true;
                            // Starts a level load in the alternate layout and wipes to module 1;
                            // GameFlow.fromMenu marks that it came from the menu.
                            WorldUpdater.alternateLayout = true;
                            LoadingScreen.active = false;
                            GameFlow.state = 1;
                            GameFlow.levelComplete = false;
                            GameFlow.fromMenu = true;
                            TransitionScreen.beginTransition(1, 0);
                            break;
                        }

                        case 5: {
                            GameFlow.fromMenu = true;
                            TransitionScreen.beginTransition(1, 0);
                            break;
                        }
                        case 1: {
                            Texture.loadKey();
                            break;
                        }
                        case 0: {
                            GameFlow.loadRequested = true;
                            GameFlow.levelPending = false;
                            GameFlow.frozen = true;
                            Texture.saveKey();
                            // Leaves to module -1 directly through ModuleStepper, with no wipe.
                            ModuleStepper.setStep(-1, 0);
                            break;
                        }
                        case 7: {
                            GameFlow.loadRequested = true;
                            GameFlow.levelPending = false;
                            GameFlow.paused = true;
                            GameFlow.levelComplete = false;
                            GameFlow.fromMenu = false;
                            // Ends the level with GameFlow paused and fromMenu cleared; command 17
                            // later clears GameFlow.paused.
                            GameFlow.unloadLevel(false);
                            break;
                        }
                        case 21:
                        {
                            // Opening commands 13 and 14 clear this flag, so a confirming 21 has
                            // to come after the dialog is opened.
                            confirmPending = true;
                            break;
                        }
                        case 19:
                        {
                            // Both answers close the tutorial overlay and restore zones 2 and
                            // slots 8 and 16. A confirmed answer also sets WorldUpdater.levelIndex
                            // to 0 and calls Texture.saveKey.
                            if (confirmPending) {
                                tutorialActive = false;
                                PauseControl.clear();
                                WorldUpdater.levelIndex = 0;
                                Texture.saveKey();
                                ScrollController.selectZones(2);
                                ScrollController.enableSlot(8);
                                ScrollController.enableSlot(16);
                                sceneActive = false;
                            } else {
                                tutorialActive = false;
                                PauseControl.clear();
                                ScrollController.selectZones(2);
                                ScrollController.enableSlot(8);
                                ScrollController.enableSlot(16);
                                sceneActive = false;
                            }
                            break;
                        }
                        case 17:
                        {
                            ScrollController.enableSlot(32);
                            ScrollController.enableSlot(64);
                            GameFlow.paused = false;
                            break;
                        }
                        case 14:
                        {
                            // Ignored while PauseControl is already active, so a second dialog
                            // cannot stack on an open one.
                            if (!PauseControl.active) {
                                promptActive = true;
                                sceneActive = true;
                                confirmPending = false;
                                PauseControl.pauseFor(131079);
                            }
                            break;
                        }
                        case 20: /*!< Command 0x14: process dialog response. */
                        {
                            // Confirmed: the same exit as command 6 to module -1. Declined: only
                            // the prompt closes and the menu zones and slots come back.
                            if (confirmPending) {
                                promptActive = false;
                                TransitionScreen.instantMode = true;
                                GameFlow.loadRequested = true;
                                GameFlow.levelPending = false;
                                GameFlow.frozen = true;
                                AudioManager.setEnabled(false);
                                sceneActive = false;
                                PauseControl.clear();
                                Texture.saveKey();
                                TransitionScreen.beginTransition(-1, 0);
                            } else {
                                promptActive = false;
                                ScrollController.selectZones(2);
                                ScrollController.enableSlot(8);
                                ScrollController.enableSlot(16);
                                sceneActive = false;
                                PauseControl.clear();
                            }
                            break;
                        }
                        case 13:
                        {
                            // Same guard as command 14; the overlay is then driven each frame by
                            // PauseControl.update in update.
                            if (!PauseControl.active) {
                                tutorialActive = true;
                                sceneActive = true;
                                confirmPending = false;
                                PauseControl.pauseFor(262144);
                            }
                            break;
                        }
                        case 12:
                        {
                            // Opens the music overlay only if SoundTrack is not already showing.
                            if (!SoundTrack.active) {
                                musicActive = true;
                                sceneActive = true;
                                SoundTrack.enter();
                            }
                            break;
                        }
                        case 22:
                        {
                            // With WorldUpdater.levelIndex at 0, it wipes to module 1 with all
                            // audio stopped. Otherwise it switches to zones 4 and returns scene 3,
                            // the level browser.
                            if (WorldUpdater.levelIndex == 0) {
                                TransitionScreen.beginTransition(1, 0);
                                AudioManager.stopAll();
                                AudioManager.refresh();
                            } else {
                                if (commandId == 1) {
                                    entryResetDone = false;
                                }
                                ScrollController.selectZones(4);
                                result = 3;
                            }
                            break;
                        }
                        case 11: {
                            // The string table is emptied before the language changes. Parameters
                            // 0 to 4 choose a language; any other value, such as -1 from 0xFF,
                            // keeps the current language but is still passed to loadTitleImage.
                            StringTable.clear();
                            System.gc();
                            Thread.yield();
                            if (parameter == 0) LocaleSelector.setLanguage(0);
                            if (parameter == 1) LocaleSelector.setLanguage(1);
                            if (parameter == 2) LocaleSelector.setLanguage(2);
                            if (parameter == 3) LocaleSelector.setLanguage(3);
                            if (parameter == 4) LocaleSelector.setLanguage(4);
                            SplashScreen.loadTitleImage(parameter);
                            break;
                        }
                        case 23: {
                            // Moves the menu selection back to the first entry.
                            SceneTable.frameIndex = 0;
                            break;
                        }
                        case 16:
                        {
                            AudioManager.setEnabled(false);
                            // Sets quitRequested, so enterLevel does not disable audio a second
                            // time.
                            quitRequested = true;
                            break;
                        }
                        case 28: /*!< Command 0x1C: toggle the global sound on/off. */
                        {
                            // The same toggle as the sound button in update.
                            AudioManager.setEnabled(!AudioManager.isEnabled());
                            break;
                        }
                        case 9:
                        {
                            AudioManager.stopAll();
                            AudioManager.refresh();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            return result;
        } else {
            return sceneId;
        }
    }

    /**
     * Per-frame update of the menu scenes. Processes input, draws the current
     * menu, runs the scene commands and drives the transitions between scenes.
     */
    public static void update()
    {
        // Set by a help-button tap. Once GameMain's panel has finished animating, the module
        // switches to step 6 on every frame until enterLevel clears returnStage.
        if (returnStage == defaultReturn) {
            if (!GameMain.isAnimating()) {
                ModuleStepper.setStep(6, 0);
            }
        }

        OsaoService.processResponses();

        ScrollController.updateMomentum();

        // The entry reset; enterLevel does the same and sets the flag, so this branch only runs
        // after navigation command 1 clears it.
        if (!entryResetDone)
        {
            confirmPending = false;
            phase = -1;
            // Modes -1 and 0 skip SplashScreen.initialize and use only the plain background drawn
            // below.
            if (currentMode != -1 && currentMode != 0 && currentMode != -1) {
                SplashScreen.initialize();
            }
            ScrollController.selectZones(2);
            SceneTable.frameIndex = 0;
            entryResetDone = true;
        }

        // One-shot: restores zones 2 and clears the request.
        if (pendingRedraw)
        {
            ScrollController.selectZones(2);
            pendingRedraw = false;
        }

        // SceneTable follows the shown mode only while no change is pending.
        if (currentMode == targetMode)
        {
            SceneTable.select(currentMode);
        }

        // During the first frames in a mode, and only while no wipe is running, modes -1 and 3 get
        // slots 32 and 64 and modes 0, 1 and 2 get slots 8 and 16.
        if (currentMode != lastMode && TransitionScreen.active)
        {
            if (currentMode == -1 || currentMode == 3) {
                ScrollController.enableSlot(32);
                ScrollController.enableSlot(64);
            } else if (currentMode == 1 || currentMode == 2 || currentMode == 0 || currentMode == -1) {
                ScrollController.enableSlot(8);
                ScrollController.enableSlot(16);
            }
        }

        // ── Everything below is skipped while GameFlow is frozen ──
        if (!GameFlow.frozen) {

        // Breaking out of this block skips only drawing and menu input; scene commands and
        // transitions below still run.
        renderScene:
        {
        // Open overlays and modes 4 to 10 draw nothing here.
        if (tutorialActive || musicActive || promptActive || currentMode == 6 || currentMode == 7 || currentMode == 8 || currentMode == 9 || currentMode == 4 || currentMode == 5 || currentMode == 10) {
            break renderScene;
        } else if (currentMode == -1 || currentMode == 0 || currentMode == -1) {
            SplashScreen.drawBackground();
        } else {
            // Other modes draw the splash. While its bounce runs, key 1, key 2048 or a tap skips
            // it, and the keys are cleared so that press does not also reach the menu.
            SplashScreen.render(true);
            if (!SplashScreen.isBounceDone()) {
                if (KeyState.wasPressed(1) || KeyState.wasPressed(2048) || ScrollController.isTapped()) {
                    SplashScreen.skip();
                }
                KeyState.clearKeys();
                break renderScene;
            }
        }

        // Number of scene entries, used as the menu item count; sprites must hold at least this
        // many items.
        int itemCount = SceneTable.frameCount();
        if (currentMode == 3 || currentMode == -1)
        {
            // Sprite 80 is drawn while key 8 or 16 is held and sprite 79 otherwise, matching the
            // item sprite pair used in createSprites.
            if (KeyState.isDown(8) || KeyState.isDown(16)) {

                TextureCache.drawSprite(80, 160, 240);
            } else {
                TextureCache.drawSprite(79, 160, 240);
            }

            String scrollLabel = SceneTable.textAt(0);

            // Only slot 0 of the current entry's frame data is scanned, and only category 2
            // commands draw anything.
            int[] frameCmds = SceneTable.frameData[SceneTable.currentIndex][0];
            for (int fci = 0; fci < frameCmds.length; fci++)
            {
                if (((frameCmds[fci] & 0xff0000) >> 16) == 2)
                {
                    int capturedCI = fci;
                    int cmd = (frameCmds[capturedCI] & 0xff00) >> 8;
                    switch (cmd)
                    {
                        case 1:
                        {
                            TextRenderer.drawText(32768, 222 - Font.lineHeight[0], StringTable.lookup(65545), 0);
                            // The label and the number use font 1 while key 8 or 16 is held, so
                            // their widths are measured in that font.
                            int fontIndex = (KeyState.isDown(8) || KeyState.isDown(16)) ? 1 : 0;
                            int labelW = Font.measureWidth(scrollLabel, fontIndex);
                            int boxH = (Font.lineHeight[fontIndex] - Font.baseline[fontIndex] - 33);
                            int boxY = boxH / 2;
                            String numStr = " " + currentLevel;
                            int numW = Font.measureWidth(numStr, fontIndex);
                            // Example: a label 60 wide and a number 20 wide give totalW 156 and
                            // startX 82. The label is drawn at x 119 and the number at x 181.
                            int totalW = labelW + 68 + 8 + numW;
                            int startX = 160 - totalW / 2;
                            int baseY = 222 + Font.baseline[fontIndex];
                            // The left arrow is shown only above level 1 and the right arrow only
                            // below WorldUpdater.levelIndex + 1, the same bounds the level-step
                            // command clamps to. A touch on an arrow feeds key 8 or 16 back in.
                            if (currentLevel > 1)
                            {
                                TextureCache.drawSprite(57, 52, baseY + boxY);
                                if (ScrollController.isTracking())
                                {
                                    if (ScrollController.hitTest(50, baseY + boxY - 2, 38, 37))
                                    {
                                        ScrollController.repressKeys(8);
                                    }
                                }
                            }
                            if (currentLevel < WorldUpdater.levelIndex + 1)
                            {
                                TextureCache.drawSprite(58, 234, baseY + boxY);
                                if (ScrollController.isTracking())
                                {
                                    if (ScrollController.hitTest(232, baseY + boxY - 2, 38, 37))
                                    {
                                        ScrollController.repressKeys(16);
                                    }
                                }
                            }
                            int drawX = startX + 37;
                            TextRenderer.drawText(drawX, 222, scrollLabel, fontIndex);
                            drawX += labelW + 2;
                            TextRenderer.drawText(drawX, 222, numStr, fontIndex);
                            break;
                        }
                        default:
                            // Other category 2 opcodes re-enable slots 8 and 16 only on the first
                            // pass after entry or a mode change; phase is set to 0 right after.
                            if (phase != 0 || lastMode != currentMode)
                            {
                                ScrollController.enableSlot(8);
                                ScrollController.enableSlot(16);
                            }
                            break;
                    }
                }
            }
            phase = 0;
        }
        else if (currentMode == 1 || currentMode == 2 || currentMode == -1 || currentMode == 0)
        {
            // Items are only built while no wipe is running, and not in the middle of one.
            if (!spritesReady)
            {
                if (TransitionScreen.active)
                {
                    createSprites();
                }
            }

            if (spritesReady)
            {
                // Releasing key 64 or 32 with nothing selected selects the first entry; otherwise
                // the selection moves to SceneTable.frameIndex.
                if (KeyState.wasReleased(64))
                {
                    if (MenuItem.getSelected() == -1)
                    {
                        SceneTable.frameIndex = 0;
                    }
                    MenuItem.setSelected(SceneTable.frameIndex);
                }
                else if (KeyState.wasReleased(32))
                {
                    if (MenuItem.getSelected() == -1)
                    {
                        SceneTable.frameIndex = 0;
                    }
                    MenuItem.setSelected(SceneTable.frameIndex);
                }

                long timestamp = System.currentTimeMillis();
                for (int iIndex = 0; iIndex < itemCount; iIndex++)
                {
                    MenuItem btn = sprites[iIndex];
                    btn.update(timestamp);
                    boolean triggered = btn.isTriggered();
                    // Tapping a triggered item makes it the current entry and feeds key 1 back in,
                    // so the entry is activated through the scene commands.
                    if (currentMode != 3 && ScrollController.isTapped() && triggered)
                    {
                        SceneTable.frameIndex = iIndex;
                        ScrollController.repressKeys(1);
                    }
                    // An item is drawn pressed while a drag is tracking over it, and otherwise
                    // whenever MenuItem.isTapped reports it.
                    if (!ScrollController.isTracking() || !triggered)
                    {
                        if (!MenuItem.isTapped(btn))
                        {
                            btn.setPressed(false);
                        }
                        else
                        {
                            btn.setPressed(true);
                        }
                    }
                    else
                    {
                        btn.setPressed(true);
                    }
                    btn.draw();
                }

                GameLoop.update();

                if (soundToggle != null)
                {
                    soundToggle.draw();
                    // endDrag stops the same drag from toggling the sound again on the next frame;
                    // the button is shown pressed while audio is off.
                    if (ScrollController.isTracking() && soundToggle.isTriggered())
                    {
                        AudioManager.setEnabled(!AudioManager.isEnabled());
                        ScrollController.endDrag();
                    }
                    if (AudioManager.isEnabled())
                    {
                        soundToggle.setPressed(false);
                    }
                    else
                    {
                        soundToggle.setPressed(true);
                    }
                }
                if (helpButton != null)
                {
                    helpButton.update(timestamp);
                    if (currentMode != 3 && ScrollController.isTapped() && helpButton.isTriggered())
                    {
                        // Saves both modes and sets returnStage, which makes the top of update
                        // step to module 6; enterLevel later restores the saved modes.
                        savedMode = currentMode;
                        savedTarget = targetMode;
                        savedStep = 0;
                        GameMain.setPanel(2);
                        returnStage = defaultReturn;
                        ScrollController.endDrag();
                    }
                    if (!ScrollController.isTracking() || !helpButton.isTriggered())
                    {
                        if (!MenuItem.isTapped(helpButton))
                        {
                            helpButton.setPressed(false);
                        }
                        else
                        {
                            helpButton.setPressed(true);
                        }
                    }
                    else
                    {
                        helpButton.setPressed(true);
                    }
                    helpButton.draw();
                }

                GameMain.draw();
            }
        }
        } // end renderScene

        // When no wipe is running, the next frame's commands run against currentMode, and any
        // different returned id becomes the target.
        if (TransitionScreen.active)
        {
            int[] cmds = SceneTable.nextFrameData();
            commandBuffer = cmds;
            int newStage = processCommands(currentMode, commandBuffer);
            if (currentMode == 1 || currentMode == 2)
            {
                Anchor.pickAnchor(-1);
            }
            if (newStage != currentMode)
            {
                targetMode = newStage;
            }
        }

        // Skip all transition timing while splash bounce is playing
        if (currentMode == 1 && !SplashScreen.isBounceDone())
        {
            // While the mode 1 bounce plays, the overlay updates, the transitions and clearTapped
            // are all skipped, so a tap stays set for the skip check.
            Anchor.pickAnchor(-1);
            FrameLimiter.limitFrame();
        }
        else
        {

        // Update whichever overlay is open
        if (tutorialActive)
        {
            PauseControl.update();
        }
        else if (promptActive)
        {
            PauseControl.update();
        }
        else if (musicActive)
        {
            SoundTrack.draw();
        }

        // Only with no change pending does lastMode catch up, which ends the first-frame handling
        // above.
        if (currentMode == targetMode)
        {
            lastMode = currentMode;
        }

        // Starts a mode change: the old mode's exit commands in auxData slot 1 run, then the
        // covering half of the wipe starts, which sets TransitionScreen.active to false.
        if (currentMode != targetMode && TransitionScreen.active)
        {
            Anchor.pickAnchor(-1);
            processCommands(currentMode, SceneTable.auxData[currentMode][1]);
            TransitionScreen.startFadeIn();
        }

        // This holds after the covering half ends: TransitionScreen sets finished but leaves
        // active false until the uncovering half passes 2000.
        if (!TransitionScreen.active && TransitionScreen.finished)
        {
            currentMode = targetMode;
            if (targetMode == 255 || targetMode == -1)
            {
                // Targets 255 and -1 have no entry data, so the frame ends here without clearing
                // taps or limiting the frame.
                return;
            }
            // The new mode's entry commands in auxData slot 0 run before the uncovering half
            // starts.
            processCommands(targetMode, SceneTable.auxData[targetMode][0]);
            invalidateSprites();
            TransitionScreen.completeFade();
            // The music overlay only stays open when moving into mode 4 or 5.
            if (targetMode != 4 && targetMode != 5 && SoundTrack.active)
            {
                musicActive = false;
                SoundTrack.exit();
            }
        }

        ScrollController.clearTapped();
        FrameLimiter.limitFrame();
        } // end splash skip block
        } // end if (!GameFlow.frozen)
    }

    /**
     * Enters the menu scene given by mode, or the scene saved before the help
     * panel was opened. A mode of -1 or 255 leaves through the ModuleStepper.
     *
     * @param mode the scene mode to enter
     */
    public static void enterLevel(int mode)
    {

        // Resets GameLoop, clears resumeRequested and restores zones 2 before any mode is chosen.
        GameLoop.reset();

        resumeRequested = false;
        ScrollController.selectZones(2);

        // Modes -1 and 255 leave the menu through ModuleStepper instead of entering a mode.
        if (mode != -1 && mode != 255)
        {
            if (firstRun)
            {
                GameFlow.tileCounts = new short[]{78, 78};
                GameFlow.tileData = new short[]{0, 0, 0, 1, 1};
                GameFlow.tilesetNames = new String[]{"grass", "snow"};
                Texture.loadKey();
                firstRun = false;
            }

            // Coming back from the help panel, the saved modes win over the mode argument. A
            // negative mode other than -1 keeps the previous modes.
            if (returnStage == defaultReturn) {
                currentMode = savedMode;
                targetMode = savedTarget;
                returnStage = 0;
            } else if (mode >= 0) {
                currentMode = mode;
                targetMode = mode;
            }

            // Only reachable when the restored or kept mode is -1, since a mode argument of -1
            // never enters this branch.
            if (currentMode == -1 && !quitRequested) {
                AudioManager.setEnabled(false);
                quitRequested = true;
            }

            // Same reset as the entry step in update; entryResetDone is then set so update does not
            // repeat it.
            lastMode = -1;
            phase = -1;
            if (currentMode != -1 && currentMode != 0 && currentMode != -1) {
                SplashScreen.initialize();
            }
            ScrollController.selectZones(2);
            confirmPending = false;
            SceneTable.frameIndex = 0;
            entryResetDone = true;
            // Runs the entry commands and starts the uncovering half of the wipe straight away,
            // with no covering half before it.
            processCommands(targetMode, SceneTable.auxData[targetMode][0]);
            TransitionScreen.completeFade();
            invalidateSprites();
        }
        else
        {
            ModuleStepper.setStep(-1, 0);
        }
    }

    /**
     * Clears the spritesReady flag for the modes whose menu items createSprites
     * builds, so that they are rebuilt when the scene is shown again.
     */
    private static void invalidateSprites()
    {
        if (currentMode == 1 || currentMode == 2 || currentMode == -1 || currentMode == 0)
        {
            spritesReady = false;
        }
    }

    /**
     * Creates and positions all MenuItem sprites for the current scene.
     * For modes 1 and 2 the items use fixed layout arrays and are followed by
     * the sound toggle and the help button. Other modes get one item per scene
     * entry, sliding in alternately from the left and the right.
     */
    private static void createSprites()
    {
        // Set first, so update calls this only once per entry to a mode.
        spritesReady = true;
        MenuItem.clearAll();
        // appendWidget builds the array up from null, one item per entry.
        sprites = null;
        int[] posX;
        int[] posY;
        int[] endX;
        int[] endY;
        // Fixed start and end positions exist only for mode 1 (three items) and mode 2 (five
        // items), so those modes must not have more entries than that. Every item starts at (110,
        // 110).
        switch (currentMode)
        {
            case 1:
                posX = new int[]{110, 110, 110};
                posY = new int[]{110, 110, 110};
                endX = new int[]{45, 69, 76};
                endY = new int[]{40, 54, 71};
                break;
            case 2:
                posX = new int[]{110, 110, 110, 110, 110};
                posY = new int[]{110, 110, 110, 110, 110};
                endX = new int[]{28, 46, 72, 68, 78};
                endY = new int[]{29, 41, 53, 66, 79};
                break;
            default:
                posX = null;
                posY = null;
                endX = null;
                endY = null;
                break;
        }

        int itemCount = SceneTable.frameCount();
        if (currentMode != 1 && currentMode != 2)
        {
            // Items are spaced evenly: with 4 entries the spacing is 21, so items end at y 15, 36,
            // 57 and 78.
            int spacing = 85 / itemCount;
            for (int idx = 0; idx < itemCount; idx++)
            {
                // Each item gets a random slide duration, masked with MenuItem.randomMask and
                // raised to at least MenuItem.minRandom.
                int duration = LcgRandom.nextShort();
                int maskedDuration = duration & MenuItem.randomMask;
                if (maskedDuration < MenuItem.minRandom)
                {
                    maskedDuration = MenuItem.minRandom;
                }
                duration = maskedDuration;

                // Sprite 79's width as a share of 320, scaled to 100, using 16.16 fixed point as
                // the shifts show. For example, a width of 160 gives 50.
                int scaleX = SpriteAnimator.divideFixed(TextureCache.getWidth(79) << 16, 320 * 65536);
                scaleX = SpriteAnimator.multiplyFixed(scaleX, 100 * 65536);
                scaleX >>= 16;

                String label = SceneTable.textAt(idx);
                int startX;
                // Even items start off the left edge at -scaleX and odd items at 100 + scaleX; all
                // of them slide to x 50.
                if ((idx & 1) == 0)
                {
                    startX = -scaleX;
                }
                else
                {
                    startX = 100 + scaleX;
                }
                int itemY = 15 + idx * spacing;
                MenuItem item = new MenuItem(startX, itemY, 50, itemY, duration, 79, 80, label);
                sprites = MenuItem.appendWidget(sprites, item);
            }
        }
        else
        {
            for (int idx = 0; idx < itemCount; idx++)
            {
                int duration = LcgRandom.nextShort();
                duration &= MenuItem.randomMask;
                if (duration < MenuItem.minRandom)
                {
                    duration = MenuItem.minRandom;
                }
                // The last entry has no label and uses sprites 623 and 624 instead of 79 and 80.
                // normalSprite is passed before selectedSprite, so the order matches the other branch.
                String label = (idx < itemCount - 1) ? SceneTable.textAt(idx) : null;
                int selectedSprite, normalSprite;
                selectedSprite = (idx < itemCount - 1) ? 80 : 624;
                normalSprite = (idx < itemCount - 1) ? 79 : 623;

                MenuItem item = new MenuItem(posX[idx], posY[idx], endX[idx], endY[idx], duration, normalSprite, selectedSprite, label);
                sprites = MenuItem.appendWidget(sprites, item);
            }
            // GameLoop is started here only for modes 1 and 2, after their items are built.
            GameLoop.start();

            soundToggle = new MenuItem(614, 615);
            int bx = soundToggle.scaledWidth + 4;
            // For example, a scaled height of 40 places the sound toggle at y 472.
            int by = soundToggle.scaledHeight + 480 - 44 - 4;
            soundToggle.currentX = bx;
            soundToggle.currentY = by;

            int helpDuration = LcgRandom.nextShort();
            helpDuration &= MenuItem.randomMask;
            // Unlike the menu items, the help button's masked duration is not raised to
            // MenuItem.minRandom.
            helpButton = new MenuItem(120, 94, 82, 94, helpDuration, 1, 1);


        }
    }

}
