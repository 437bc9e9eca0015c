/*
 * Runs one screen that shows the game mode's scene between two sliding panels and hands a choice
 * made there to the browser. enterState must run first: it clears input, starts a mode in
 * GameModeManager, opens the panels to phase 1 and loads sounds and textures; reset unloads the
 * sounds again. Each update advances input and the mode, repaints the scene and panels, then
 * limits the frame. When the mode reports done, the panels close, and once both have stopped the
 * link for the reward is opened and ModuleStepper returns to its previous step.
 */
package dk.torlatro.app.puzzle;

import dk.torlatro.app.BoundedCounter;
import dk.torlatro.app.puzzle.input.TouchInput;
import dk.torlatro.puzzle.mode.GameModeManager;
import dk.torlatro.ui.scene.SceneManager;
import dk.torlatro.ui.scene.SpriteDrawer;
import dk.torlatro.rflib.audio.AudioManager;
import dk.torlatro.rflib.font.TextRenderer;
import dk.torlatro.rflib.font.TextureCache;
import dk.torlatro.rflib.io.HttpPoster;
import dk.torlatro.rflib.timing.FrameLimiter;
import dk.torlatro.rflib.timing.GameClock;
import dk.torlatro.rflib.timing.ModuleStepper;

public final class GameMain {

    /**
     * Indexed by GameModeManager.getRewardIndex() when the reward tier is 2; marketUrls below
     * serves tier 1 and videoUrls tier 3.
     */
    private static String[] freeMarketUrls = {
            "market://details?id=example.app.gameonefree",
            "market://details?id=example.app.gametwofree"};
    private static String[] marketUrls = {
            "market://details?id=example.app.gameone",
            "market://details?id=example.app.gametwo"};
    private static String[] videoUrls = {
            "http://www.youtube.com/watch?v=qOe6ZGvXBDk",
            "http://www.youtube.com/watch?v=Tc11Gcz-Rzk"};
    private static String siteUrl = "http://www.site.example";

    /**
     * 0 while the mode is running, 1 once it is done and the panels are closing towards the link
     * step.
     */
    private static int state;

    /**
     * Clock reading of the previous update; it is not cleared on entry, so the first delta covers
     * all time since it was last set, or since the clock started.
     */
    private static long lastFrameTime;
    private static int frameDelta;
    /**
     * Last phase passed to setPanel; draw shows sprite 8 for every phase except 0.
     */
    private static int panelPhase;

    /**
     * Both counters are created on first use by ensurePanels and hold the panels' current edge
     * positions on the 320x480 screen.
     */
    private static BoundedCounter topPanel;
    private static BoundedCounter bottomPanel;

    public static void reset() {
        GameModeManager.clearEffects();
        AudioManager.unload(9);
        AudioManager.unload(8);
    }

    /**
     * Input is reset before startMode, so a touch held over from an earlier state cannot reach the
     * new mode.
     */
    public static void enterState(int targetState) {
        state = 0;
        TouchInput.reset();
        GameModeManager.startMode(targetState);
        setPanel(1);
        AudioManager.load(9);
        AudioManager.load(8);
        // Loads textures 29 to 47, then 10 to 28, which covers all ids from 10 to 47.
        for (int i = 0; i < 19; i++) {
            TextureCache.loadTexture(i + 29);
        }
        for (int i = 0; i < 19; i++) {
            TextureCache.loadTexture(i + 10);
        }
    }

    public static void onTouchDrag(int x, int y) {
        TouchInput.onDrag(x, y);
    }

    public static void onTouchEvent(int type, int x, int y) {
        TouchInput.onEvent(type, x, y);
    }

    public static void update() {
        long now = GameClock.elapsed();
        frameDelta = (int) (now - lastFrameTime);
        lastFrameTime = now;
        TouchInput.update();
        GameModeManager.update(frameDelta);
        // Clears the whole 320x480 screen to white before the scene and panels are drawn on top.
        TextRenderer.setDrawColor(0xffffff);
        TextRenderer.fillRect(0, 0, 320, 480);
        SceneManager.render();
        draw();
        FrameLimiter.limitFrame();
        if (state == 1) {
            // once the panels have closed, open the chosen link and return to the previous step
            if (!isAnimating()) {
                // Tier 1 comes from setReward button 0, tier 2 from button 1, tier 3 from button 2
                // and tier 4 from button 3. Tier 0 means no button chose a reward, so no link is
                // opened.
                int tier = GameModeManager.getRewardTier();
                int index = GameModeManager.getRewardIndex();
                String url;
                switch (tier) {
                    case 1:
                        url = marketUrls[index];
                        break;
                    case 2:
                        url = freeMarketUrls[index];
                        break;
                    case 3:
                        url = videoUrls[index];
                        break;
                    case 4:
                        url = siteUrl;
                        break;
                    default:
                        url = null;
                        break;
                }
                // Sends both panels off screen: the top edge goes to -28 and the bottom edge to
                // 504, below the 480-pixel screen.
                setPanel(0);
                if (url != null) {
                    HttpPoster.openInBrowser(url);
                }
                ModuleStepper.setStep(ModuleStepper.previousStep, 0);
            }
        } else if (GameModeManager.isDone()) {
            state = 1;
            // Both panels head for 240, the middle of the screen, and meet there. isAnimating then
            // stays true until both have arrived.
            setPanel(2);
        }
    }

    /**
     * Phase 0 hides both panels, phase 1 shows a 28-pixel top strip, and phase 2 closes both
     * panels to the middle. ensurePanels also steps both counters once here, so a phase change
     * moves them one step in addition to the step in draw.
     */
    public static void setPanel(int phase) {
        panelPhase = phase;
        ensurePanels();
        switch (phase) {
            default:
                break;
            case 0:
                topPanel.setTarget(-28);
                bottomPanel.setTarget(504);
                break;
            case 1:
                topPanel.setTarget(28);
                bottomPanel.setTarget(504);
                break;
            case 2:
                topPanel.setTarget(240);
                bottomPanel.setTarget(240);
                break;
        }
    }

    public static void onTouchRelease(int type, int x, int y) {
        TouchInput.onRelease(type, x, y);
    }

    /**
     * Used by GameModeManager.onPress to ignore presses while a panel is still sliding.
     */
    public static boolean isAnimating() {
        return topPanel.isMoving() || bottomPanel.isMoving();
    }

    /**
     * The bottom panel fills green from its edge down to the screen bottom, and the top panel
     * fills white from 0 to its edge. Sprites 3 and 4 are centred at x 160 on those edges. Sprite
     * 8's x is 28 minus the top edge, so it sits at 0 when the top is at 28 and at -212 when it is
     * at 240.
     */
    public static void draw() {
        ensurePanels();
        TextRenderer.setDrawColor(0x38C01D);
        TextRenderer.fillRect(0, bottomPanel.getValue(), 320, 480);
        SpriteDrawer.draw(3, 160, bottomPanel.getValue());
        TextRenderer.setDrawColor(0xffffff);
        TextRenderer.fillRect(0, 0, 320, topPanel.getValue());
        SpriteDrawer.draw(4, 160, topPanel.getValue());
        if (panelPhase != 0) {
            SpriteDrawer.draw(8, 28 - topPanel.getValue(), topPanel.getValue());
        }
    }

    /**
     * Creates the counters lazily at their off-screen starts (-28 and 504) and advances each by
     * one update per call.
     */
    private static void ensurePanels() {
        if (topPanel == null) {
            topPanel = new BoundedCounter(-28, 30);
            bottomPanel = new BoundedCounter(504, 30);
        }
        topPanel.update();
        bottomPanel.update();
    }

}
