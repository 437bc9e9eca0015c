/*
 * Drives a level panel that slides vertically, plus two side labels that slide in from the screen
 * edges. changeLevel() starts a step and sends the panel to its parked offset. Once that slide
 * stops, update() takes the settled carousel page as the new level and sends the panel back to its
 * shown offset. setStage() shows or hides the side labels, and refreshIconSet() swaps between the
 * two icon sets whenever SceneManager's stage changes. initialize() must run first, and it also
 * decides shownState, which render() needs.
 */
package dk.torlatro.ui.scene;

import dk.torlatro.app.BoundedCounter;
import dk.torlatro.app.Shaker;
import dk.torlatro.rflib.audio.AudioManager;

public final class ProgressPanel {

    private static BoundedCounter leftBar;
    private static BoundedCounter rightBar;
    private static BoundedCounter slideTimer;
    private static BoundedCounter scrollTimer;
    /**
     * The level that render() actually draws; it changes only when a carousel page is confirmed.
     */
    private static int currentLevel;

    private static int[] activeIds;
    private static int level;
    /**
     * Set by changeLevel(); cleared only after the panel has stopped and the carousel reports a
     * page of 0 or above.
     */
    private static boolean pendingSelect;
    private static int[] iconIdsB;
    private static int[] iconIdsA;
    private static int barEndX;
    private static int barEndShownX;
    private static int barHiddenX;
    private static int barShownX;
    private static int[] panelOffsets;

    private static Shaker leftCounter;
    private static Shaker rightCounter;
    /**
     * The SceneManager stage whose icon set is active; -1 forces refreshIconSet() to pick a set on
     * its next call.
     */
    private static int shownState;
    private static int[] labelIds;
    private static int screenWidth;
    private static int[] labelIdsAlt;

    static {
        // The hidden X positions (-16 and 336) lie outside the 320-pixel width; the shown
        // positions are 16 and 304.
        barHiddenX = -16;
        barShownX = 16;
        barEndX = 336;
        barEndShownX = 304;

        // Panel Y offsets by stage: 576 parks the panel and 432 shows it; the label row is also
        // drawn at 432.
        panelOffsets = new int[] { 576, 576, 432 };

        iconIdsA = new int[] { 20, 21, 22 };

        iconIdsB = new int[] { 39, 40, 41 };

        labelIds = new int[] { 23, 42 };
        labelIdsAlt = new int[] { 24, 43 };
        screenWidth = 320;
    }

    public ProgressPanel() {
    }

    public static void initialize() {
        slideTimer = new BoundedCounter(0, 20);
        scrollTimer = new BoundedCounter(panelOffsets[0], 20);
        shownState = -1;
        level = 0;
        currentLevel = 0;
        leftCounter = new Shaker();
        rightCounter = new Shaker();
        leftBar = new BoundedCounter(barHiddenX, 10);
        rightBar = new BoundedCounter(barEndX, 10);
        // setStage() runs before refreshIconSet(), so shownState is still -1 here; render() needs
        // the refresh to have set it.
        setStage(1);
        refreshIconSet();
    }

    /**
     * stage must be 0..2. Stage 2 shows the bars and resets the level; other stages hide them and
     * restore the last chosen level.
     */
    public static void setStage(int stage) {
        scrollTimer.setTarget(panelOffsets[stage]);

        if (stage == 2) {
            slideTimer.reset(0);
            currentLevel = 0;
            level = 0;
            pendingSelect = false;
            leftBar.setTarget(barShownX);
            rightBar.setTarget(barEndShownX);
            return;
        }

        leftBar.setTarget(barHiddenX);
        rightBar.setTarget(barEndX);
        level = currentLevel;
        // Overrides the target set at the top, so stages 0 and 1 both park the panel at 576.
        scrollTimer.setTarget(panelOffsets[1]);
    }

    public static void release() {
        slideTimer = null;
        scrollTimer = null;
        leftBar = null;
        rightBar = null;
        leftCounter = null;
        rightCounter = null;
    }

    /**
     * Direction 2 steps forward and 3 steps back, and each starts the matching side label's Shaker
     * and plays sound 9. Any other direction still parks the panel and requests a new selection.
     */
    public static void changeLevel(int direction) {
        switch (direction) {
            case 2:
                level++;
                rightCounter.reset();
                AudioManager.play(9);
                break;
            case 3:
                leftCounter.reset();
                level--;
                AudioManager.play(9);
                break;
            default:
                break;
        }

        scrollTimer.setTarget(panelOffsets[1]);
        pendingSelect = true;
    }

    public static void update() {
        slideTimer.update();
        scrollTimer.update();
        refreshIconSet();
        leftBar.update();
        rightBar.update();
        leftCounter.step();
        rightCounter.step();

        // Waits until the panel has finished parking, so the new icon swaps in while it is out of
        // view.
        if (!pendingSelect || scrollTimer.isMoving()) {
            return;
        }

        int page = Carousel.currentPage();
        // A negative page means the carousel is still wrapping, so the request stays pending and
        // is retried on the next frame.
        if (page >= 0) {
            pendingSelect = false;
            level = page;
            currentLevel = page;
            scrollTimer.setTarget(panelOffsets[2]);
        }
    }

    public static void render() {
        int panelY = scrollTimer.getValue();
        SpriteDrawer.draw(activeIds[currentLevel], screenWidth / 2, panelY);

        int barY = panelOffsets[2];
        // 65536 is a scale of 1.0; the Shaker value is added as a 16.16 offset to it.
        SpriteDrawer.drawFaded(labelIds[shownState], leftBar.getValue(), barY, 65536 + leftCounter.getValue());
        SpriteDrawer.drawFaded(labelIdsAlt[shownState], rightBar.getValue(), barY, 65536 + rightCounter.getValue());
    }

    /**
     * Icon set B is used for stage 1, and set A for every other stage.
     */
    private static void refreshIconSet() {
        int i = SceneManager.getStage();
        if (shownState == i) {
            return;
        }

        switch (i) {
            case 1:
                activeIds = iconIdsB;
                break;
            default:
                activeIds = iconIdsA;
                break;
        }

        shownState = i;
    }
}
