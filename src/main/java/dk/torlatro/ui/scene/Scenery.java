/*
 * Animates four background sprites between per-mode positions and gives three of them a scale
 * pulse through Shaker timers. setMode() moves all four sprites toward the position row for a mode
 * and restarts a randomized cycle. scroll() is called with the frame time, adds it to the elapsed
 * time and steps every animator, restarting the cycle only in mode 2. setFrameIndex() chooses
 * between two sprite sets for the first two sprites. initialize() must run before any other call,
 * because the other methods dereference the objects it creates.
 */
package dk.torlatro.ui.scene;

import dk.torlatro.app.Shaker;
import dk.torlatro.animation.CounterPair;
import dk.torlatro.rflib.data.LcgRandom;

public final class Scenery {

    private static CounterPair cloudOne;
    private static CounterPair cloudTwo;
    private static CounterPair cloudThree;
    private static CounterPair cloudFour;

    /**
     * Redrawn as 2500 plus nextShort() * 5000 >> 16; for example a value of 32768 adds 2500,
     * giving 5000.
     */
    private static int cycleLength;
    private static int elapsed;
    private static int frameIndex;

    private static int[] frameSpritesA;
    private static int screenHeight = 480;
    private static int screenWidth = 320;
    private static int mode;
    private static int[][] cloudOneOffsets;
    private static int[][] cloudTwoOffsets;
    private static int[][] cloudThreeOffsets;
    private static int[][] cloudFourOffsets;

    private static Shaker timerOne;
    private static Shaker timerTwo;
    private static Shaker timerThree;
    private static int[] frameSpritesB;

    static {
        // Rows are modes 0..2 and each row is an (x, y) pair. At 320 by 480, modes 0 and 1 place
        // this sprite at (368, 312), and mode 2 places it at (272, 182).
        cloudOneOffsets = new int[][] { { screenWidth * 115 / 100, screenHeight * 65 / 100 },
                { screenWidth * 115 / 100, screenHeight * 65 / 100 },
                { screenWidth * 85 / 100, screenHeight * 38 / 100 } };

        // -15% of the width is -48 pixels, so in modes 0 and 1 this sprite sits left of the
        // screen; mode 2 brings it in to (48, 182).
        cloudTwoOffsets = new int[][] { { screenWidth * -15 / 100, screenHeight * 65 / 100 },
                { screenWidth * -15 / 100, screenHeight * 65 / 100 },
                { screenWidth * 15 / 100, screenHeight * 38 / 100 } };

        // Identical in every mode, at (352, -48), so mode changes leave this sprite where it is.
        cloudThreeOffsets = new int[][] { { screenWidth * 110 / 100, screenHeight * -10 / 100 },
                { screenWidth * 110 / 100, screenHeight * -10 / 100 },
                { screenWidth * 110 / 100, screenHeight * -10 / 100 } };

        // Modes 0 and 1 give (352, 312) and mode 2 gives (230, 206).
        cloudFourOffsets = new int[][] { { screenWidth * 110 / 100, screenHeight * 65 / 100 },
                { screenWidth * 110 / 100, screenHeight * 65 / 100 },
                { screenWidth * 72 / 100, screenHeight * 43 / 100 } };

        frameSpritesA = new int[] { 11, 30 };

        frameSpritesB = new int[] { 10, 29 };
    }

    public Scenery() {
    }

    public static void initialize() {
        // All four sprites start at their mode 0 positions; the setMode(1) call below then sets
        // mode 1 targets.
        cloudOne = new CounterPair(cloudOneOffsets[0][0], cloudOneOffsets[0][1]);
        cloudTwo = new CounterPair(cloudTwoOffsets[0][0], cloudTwoOffsets[0][1]);
        cloudThree = new CounterPair(cloudThreeOffsets[0][0], cloudThreeOffsets[0][1]);
        cloudFour = new CounterPair(cloudFourOffsets[0][0], cloudFourOffsets[0][1]);

        // Must follow the CounterPair creation, because setMode() dereferences all four.
        setMode(1);
        elapsed = 0;
        cycleLength = 2500 + (LcgRandom.nextShort() * 5000 >> 16);
        frameIndex = 0;
        timerOne = new Shaker();
        timerTwo = new Shaker();
        timerThree = new Shaker();
    }

    /**
     * newMode must be 0..2. Every mode change also restarts the random cycle.
     */
    public static void setMode(int newMode) {
        elapsed = 0;
        cycleLength = 2500 + (LcgRandom.nextShort() * 5000 >> 16);

        mode = newMode;
        cloudOne.setPosition(cloudOneOffsets[newMode][0], cloudOneOffsets[newMode][1]);
        cloudTwo.setPosition(cloudTwoOffsets[newMode][0], cloudTwoOffsets[newMode][1]);
        cloudThree.setPosition(cloudThreeOffsets[newMode][0], cloudThreeOffsets[newMode][1]);
        cloudFour.setPosition(cloudFourOffsets[newMode][0], cloudFourOffsets[newMode][1]);
    }

    public static void release() {
        cloudOne = null;
        cloudTwo = null;
        timerOne = null;
        timerTwo = null;
        timerThree = null;
        cloudThree = null;
        cloudFour = null;
    }

    public static void scroll(int deltaTime) {
        elapsed += deltaTime;

        // The cycle restarts only in mode 2; in other modes the elapsed time keeps growing until
        // setMode() clears it.
        if (elapsed > cycleLength && mode == 2) {
            elapsed = 0;
            cycleLength = 2500 + (LcgRandom.nextShort() * 5000 >> 16);
        }

        cloudOne.update();
        cloudTwo.update();
        cloudThree.update();
        cloudFour.update();
        timerOne.step();
        timerTwo.step();
        timerThree.step();
    }

    public static void render() {
        // 65536 is a scale of 1.0; each Shaker adds its current offset to it.
        SpriteDrawer.drawSpriteFaded(frameSpritesA[frameIndex], cloudOne.snapshot().posX, cloudOne.snapshot().posY, 65536 + timerOne.getValue());
        SpriteDrawer.drawSpriteFaded(frameSpritesB[frameIndex], cloudTwo.snapshot().posX, cloudTwo.snapshot().posY, 65536 + timerTwo.getValue());
        SpriteDrawer.drawSpriteFaded(2, cloudThree.snapshot().posX, cloudThree.snapshot().posY, 65536 + timerThree.getValue());
        SpriteDrawer.drawSprite(9, cloudFour.snapshot().posX, cloudFour.snapshot().posY);
    }

    /**
     * Index 0, 1 or 2 restarts the pulse on the first, second or third sprite; any other value
     * does nothing.
     */
    public static void stepTimer(int index) {
        switch (index) {
            case 0:
                timerOne.reset();
                break;
            case 1:
                timerTwo.reset();
                break;
            case 2:
                timerThree.reset();
                break;
            default:
                break;
        }
    }

    /**
     * Must be 0 or 1, since it indexes both two-entry sprite tables.
     */
    public static void setFrameIndex(int index) {
        frameIndex = index;
    }
}
