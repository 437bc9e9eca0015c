/*
 * Owns the scene's five sub-components and drives them in a fixed order on each frame.
 * initialize() and release() create and free them all, tick() advances them, and render() draws
 * the stage backdrop and then each part. A stage change works in two phases. setStage() plays a
 * sound and sends Scenery, PositionGrid and Carousel to their outgoing state 0. Once the
 * carousel's bottom layer settles, the carousel calls resume(), which applies the new stage's
 * sprite sets and brings the parts back to state 1.
 */
package dk.torlatro.ui.scene;

import dk.torlatro.app.BoundedCounter;
import dk.torlatro.app.geom.Point;
import dk.torlatro.rflib.audio.AudioManager;
import dk.torlatro.rflib.font.TextureCache;

public final class SceneManager {

    private static int[] stageSprites;
    private static BoundedCounter timer;

    private static Point pointA;
    private static Point pointB;
    private static Point pointC;

    private static int centerX = 160;
    private static int centerY = 240;

    /**
     * 0 or 1; indexes every two-entry sprite table in the scene classes.
     */
    private static int stage;

    static {
        stageSprites = new int[] { 28, 47 };
    }

    public SceneManager() {
    }

    public static void initialize() {
        SpinWheel.initialize();
        PositionGrid.initialize();
        ProgressPanel.initialize();
        Scenery.initialize();
        Carousel.initialize();
        timer = new BoundedCounter(0, 6);
        pointA = new Point();
        pointB = new Point();
        pointC = new Point();
        // Set after the parts are initialized; ProgressPanel.initialize() has already read
        // whatever stage value was current at that moment.
        stage = 0;
    }

    public static void tick(int deltaTime) {
        SpinWheel.update();
        PositionGrid.update();
        ProgressPanel.update();
        // Scenery receives the frame time; the other parts advance by one step per tick.
        Scenery.scroll(deltaTime);
        Carousel.update();
        timer.update();
    }

    public static void setPointB(int angle, int power) {
        pointB.posX = angle;
        pointB.posY = power;
    }

    public static void release() {
        SpinWheel.release();
        PositionGrid.release();
        ProgressPanel.release();
        Scenery.release();
        Carousel.release();
        timer = null;

        // Unloads texture ids 10 through 28 and then 29 through 47, which together span the two
        // stage sprite sets.
        for (int i = 0; i < 19; i++) {
            TextureCache.unloadTexture(i + 10);
        }

        for (int i = 0; i < 19; i++) {
            TextureCache.unloadTexture(i + 29);
        }
    }

    public static void setPointA(int x, int y) {
        pointA.posX = x;
        pointA.posY = y;
    }

    public static void setStage(int newStage) {
        AudioManager.play(8);
        stage = newStage;
        Scenery.setMode(0);
        PositionGrid.setSelected(0);
        // Carousel.update() calls resume() once its variant-0 slide has finished.
        Carousel.setMode(0);
    }

    public static void setPointC(int x, int y) {
        pointC.posX = x;
        pointC.posY = y;
    }

    public static void render() {
        SpriteDrawer.draw(stageSprites[stage], centerX, centerY);
        Carousel.render();
        PositionGrid.render();
        Scenery.render();
        SpinWheel.render();
        ProgressPanel.render();

        // The timer's value is passed in the position that SpinWheel uses for alpha; 10485760 is
        // 160 × 65536.
        TextureCache.drawRotatedScaled(7, 0, 0, timer.getValue(), 10485760);
    }

    public static int getStage() {
        return stage;
    }

    public static void resume() {
        AudioManager.play(8);
        // Stage is used as a sprite-set index by Scenery, PositionGrid and Carousel, so it must be
        // 0 or 1 here.
        Scenery.setFrameIndex(stage);
        PositionGrid.setRow(stage);
        Carousel.setVariant(stage);
        Scenery.setMode(1);
        PositionGrid.setSelected(1);
        Carousel.setMode(1);
    }
}
