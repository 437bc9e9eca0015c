/*
 * Loads shared startup resources, routes touch input and draws a full-screen loading overlay.
 * loadResources seeds the random generator, reads the sine and cosine tables, textures, fonts and
 * audio, then starts the social services. Touch press, drag and release go to the puzzle module
 * when ModuleStepper.currentStep is 6; otherwise positions are scaled by the matching TouchInput
 * area and passed to ScrollController. drawSpinner relies on the tables from loadResources and
 * keeps its angle between frames in the static rotation field.
 */
package dk.torlatro.app;

import dk.torlatro.camera.WorldUpdater;
import dk.torlatro.game.flow.GameController;
import dk.torlatro.game.flow.TransitionScreen;
import dk.torlatro.rflib.audio.AudioManager;
import dk.torlatro.rflib.data.LcgRandom;
import dk.torlatro.rflib.data.SceneTable;
import dk.torlatro.rflib.data.SpriteAnimator;
import dk.torlatro.rflib.data.StringTable;
import dk.torlatro.rflib.data.TrigTable;
import dk.torlatro.rflib.font.Font;
import dk.torlatro.rflib.font.TextRenderer;
import dk.torlatro.rflib.font.TextureCache;
import dk.torlatro.rflib.font.Texture;
import dk.torlatro.rflib.input.Anchor;
import dk.torlatro.rflib.input.KeyState;
import dk.torlatro.rflib.input.TouchInput;
import dk.torlatro.rflib.io.BfcFile;
import dk.torlatro.rflib.leaderboard.Leaderboard;
import dk.torlatro.rflib.leaderboard.social.FacebookSession;
import dk.torlatro.rflib.leaderboard.social.OsaoService;
import dk.torlatro.rflib.timing.GameClock;
import dk.torlatro.rflib.timing.ModuleStepper;

/**
 * Master game controller.
 * Handles resource loading, input routing, and the spinner animation.
 */
public final class GameMain {

    /**
     * Loaded by loadResources and kept across later calls; drawSpinner indexes both tables by an
     * angle in degrees, 0 to 359.
     */
    public static short[] sinTable;
    private static short[] cosTable;
    /** Rotation angle for the spinner */
    private static int rotation = 0;
    /** Whether to show the spinner */
    public static boolean spinnerVisible = false;
    /** Coordinate scale factors */
    private static int canvasWidth = 320 << 16,
                       canvasHeight = 480 << 16;

    /**
     * Load core resources and initialize the game.
     */
    public static void loadResources() {
        // Reset to 0 on every load, so the random sequence restarts from the same seed.
        LcgRandom.seed = 0L;
        GameClock.start();
        BfcFile.loadHeader();
        // The null checks keep tables read by an earlier call instead of reading the file again;
        // each font below is guarded the same way.
        if (sinTable == null) {
            sinTable = BfcFile.readShortsByName("sm_sin.bin");
        }
        if (cosTable == null) {
            cosTable = BfcFile.readShortsByName("sm_cos.bin");
        }
        TextureCache.loadIndex();
        Anchor.resetAnchors();
        Anchor.setAnchorImage(1, 49);
        Anchor.setAnchorImage(0, 48);
        Anchor.setAnchorImage(2, 50);
        TextureCache.loadRange(48, 3);
        MusicManager.loadChannels();
        TrigTable.init();
        SceneTable.load();

        Font.allocate();
        if (!Font.isLoaded(1)) {
            Font.loadFont(1, (short) 631, (short) -31113, (byte) 10, (short) -14165, -3, -1);
        }
        if (!Font.isLoaded(0)) {
            Font.loadFont(0, (short) 630, (short) 65, (byte) 10, (short) 20125, -3, -1);
        }
        if (!Font.isLoaded(2)) {
            Font.loadFont(2, (short) 632, (short) 24743, (byte) 4, (short) 11899, -1, -2);
        }
        if (!Font.isLoaded(3)) {
            Font.loadFont(3, (short) 633, (short) -16847, (byte) 6, (short) -3859, -2, -1);
        }

        StringTable.setKey((short) 133);

        AudioManager.setEnabled(true);

        TextureCache.loadRange(55, 6);

        ModuleStepper.setStep(4, 0);
       
        Texture.loadKey();
        OsaoService.initRequests();
        FacebookSession.login();
    }

    /**
     * Route a touch drag to the active module, scaled by the matching touch area.
     */
    public static void onTouchDrag(int zoneId, int finalX, int finalY) {
        // Step 6 sends the raw coordinates to the puzzle module's own handler, and any other step
        // scales them first. A drag whose zone matches no area is dropped.
        if (ModuleStepper.currentStep != 6) {
            // areas holds 7 ints per touch area: field 5 is matched against zoneId, and fields 3
            // and 4 scale x and y. Only the first match moves the drag.
            for (int i = 0; i < TouchInput.areas.length; i += 7) {
                if (TouchInput.areas[i + 5] == zoneId) {
                    // Both factors are 16.16; canvasWidth is 320.0 and canvasHeight is 480.0.
                    finalX = SpriteAnimator.multiplyFixed(
                            SpriteAnimator.multiplyFixed(finalX, TouchInput.areas[i + 3]), canvasWidth);
                    finalY = SpriteAnimator.multiplyFixed(
                            SpriteAnimator.multiplyFixed(finalY, TouchInput.areas[i + 4]), canvasHeight);
                    ScrollController.onDrag(finalX, finalY);
                    return;
                }
            }
        } else {
            dk.torlatro.app.puzzle.GameMain.onTouchDrag(finalX, finalY);
        }
    }

    /**
     * Submit score to leaderboard.
     */
    public static void submitScore(boolean submit) {
        // Sends the level index itself as the score, and only when submit is true and the index is
        // positive.
        if (submit && WorldUpdater.levelIndex > 0 && submit) {
            Leaderboard.submitScore(WorldUpdater.levelIndex);
        }
    }

    /**
     * Reset the clip and update the transition screen.
     */
    public static void clearFrame() {
        TextRenderer.setClip(0, 320, 480);
        TransitionScreen.updateFade();
    }

    /**
     * Route a touch press to the active module, scaled by every matching touch area.
     */
    public static void onTouchEvent(int zoneId, int finalX, int finalY) {
        if (ModuleStepper.currentStep != 6) {
            // Unlike onTouchDrag there is no early return. If two areas match,
            // ScrollController.start is called twice, in array order.
            for (int i = 0; i < TouchInput.areas.length; i += 7) {
                if (TouchInput.areas[i + 5] == zoneId) {
                    int scaledX = SpriteAnimator.multiplyFixed(
                            SpriteAnimator.multiplyFixed(finalX, TouchInput.areas[i + 3]), canvasWidth);
                    int scaledY = SpriteAnimator.multiplyFixed(
                            SpriteAnimator.multiplyFixed(finalY, TouchInput.areas[i + 4]), canvasHeight);
                    ScrollController.start(scaledX, scaledY);
                }
            }
        } else {
            // The puzzle module also receives zoneId here, which its drag handler does not.
            dk.torlatro.app.puzzle.GameMain.onTouchEvent(zoneId, finalX, finalY);
        }
    }

    /**
     * Draw loading spinner overlay.
     */
    public static void drawSpinner() {
        if (spinnerVisible) {
            // While a scene is active, the screen is only filled with a solid colour. The dashes,
            // the rotation step, the flush and the key clearing are all skipped.
            if (GameController.sceneActive) {
                TextRenderer.setRgbColor(0x2C, 0x4C, 0x70);
                TextRenderer.setClip(0, 320, 480);
                TextRenderer.fillRect(0, 0, 320, 480);
            } else {
                int numDashes = 8;
                // Eight dashes 45 degrees apart make one full circle.
                int angleStep = 45;
                int centerX = 160;
                int current = GameMain.rotation;

                TextRenderer.setDrawColor(0);
                TextRenderer.setClip(0, 320, 480);
                TextRenderer.fillRect(0, 0, 320, 480);
                TextRenderer.setDrawColor(0x2B81C1);

                for (int d = 0; d < numDashes; d++) {
                    // current is always below 360 + 45 when it reaches this check, so one
                    // subtraction keeps the table index in 0–359.
                    if (current >= 360) {
                        current -= 360;
                    }

                    // Dashes lie on an ellipse centred at x 160; a cos entry of 1000 would place a
                    // dash 160 px right of centre.
                    int dashX = cosTable[current] * 160 / 1000 + centerX;
                    // A sin entry of 1000 gives wave 240, so dashY is 312 with half-sizes 24 by 6.
                    // An entry of -1000 gives dashY 408 with 56 by 20, so dashes lower on screen
                    // are drawn larger.
                    int wave = sinTable[current] * 480 / 2000;
                    int dashY = 360 - wave / 5;
                    int ellipseW = 40 - wave / 15;
                    int ellipseH = 13 - wave / 34;
                    // Subtracting the half-sizes and passing double them as width and height
                    // centres each ellipse on its dash point.
                    TextRenderer.fillCircle(dashX - ellipseW, dashY - ellipseH,
                            ellipseW * 2, ellipseH * 2);
                    current += angleStep;
                }

                // Advancing 7 degrees per drawn frame turns the ring, and the wrap below keeps
                // rotation under 360 for the index check.
                GameMain.rotation += 7;

                if (GameMain.rotation >= 360) {
                    GameMain.rotation -= 360;
                }

                TextRenderer.flush();
                KeyState.clearKeys();
            }
        }
    }

    /**
     * Route a touch release to the active module.
     */
    public static void onTouchRelease(int zoneId, int finalX, int finalY) {
        if (ModuleStepper.currentStep != 6) {
            // Outside step 6, zoneId and the release position are not used; only the puzzle module
            // receives them.
            ScrollController.checkMovement();
            KeyState.releaseKeys(0);
            ScrollController.endDrag();
        } else {
            dk.torlatro.app.puzzle.GameMain.onTouchRelease(zoneId, finalX, finalY);
        }
    }
}
