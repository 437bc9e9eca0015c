/*
 * Draws the animated splash screen: a sky gradient, clouds, a title logo and tiled ground that
 * slide up from 240 px below over 2000 ms, plus a runner sprite that crosses the screen.
 * initialize runs once and is called lazily from render and drawBackground. render moves the
 * runner through phases kept in static fields: -1 waits a random delay, 0 or 1 enters from the
 * left or the right, 2 pauses for a three-frame animation, and 3 or 4 runs off before returning to
 * -1. When asked, render also calls bounce, which drops the localized title and sets bounceDone
 * once it settles; skip jumps straight to that end state.
 */
package dk.torlatro.app;

import dk.torlatro.animation.CounterPair;
import dk.torlatro.loading.Clouds;
import dk.torlatro.rflib.data.LcgRandom;
import dk.torlatro.rflib.data.LocaleSelector;
import dk.torlatro.rflib.data.SpriteAnimator;
import dk.torlatro.rflib.font.TextRenderer;
import dk.torlatro.rflib.font.TextureCache;

/**
 * Initial splash screen showing an animated loading graphic.
 * Title image is loaded per-language.
 */
public final class SplashScreen {

    /** Runner sprite ids, indexed by table row and frame */
    private static int[][] frameTable = {
        { 68, 69, 70, 71 },
        { 72, 73, 74, 75 },
        { 76, 77, 78 }
    };
    
    private static int titleWidth;
    private static int titleImageId;
    private static int padTop = 10;
    private static int padBottom = 18;
    /**
     * This is -1 until a run starts, then 0 for entering from the left or 1 from the right. Phase
     * 2 uses it as the frameTable row, and the shadow offset is chosen from it.
     */
    private static int direction;
    private static int phase;
    private static int slideY;
    public static int titleHeight;
    private static boolean bounceDone = false;

    /**
     * -1 marks that render has not yet recorded the slide-in start time.
     */
    private static long startTime = -1L;
    /**
     * The title's drop as a percentage of titleHeight: -100 draws the title exactly one height
     * above the screen top, and 0 draws it at the top.
     */
    public static int bounceY = -100;
    private static int bounceVelocity = 0;
    private static int slideOffset = 130;
    private static int logoX = 30;
    private static int centerX = 84;
    private static long phaseStart;
    
    private static final int OFFSCREEN_X = -5000;

    public static void initialize() {
        if (!initialized) {
            TextureCache.loadRange(61, 20);
            direction = -1;
            reset();
            System.currentTimeMillis();
            Clouds.init();
            loadTitleImage(LocaleSelector.detectLanguage());
            initialized = true;
        }
    }

    private static boolean animDone;
    private static int lastFrame;
    private static long now;
    
    public static void render(boolean bounceFlag) {
        if (!initialized) initialize();

        slideY = 66;
        now = System.currentTimeMillis();
        
        if (startTime == -1L) startTime = now;
        long elapsed = now - startTime;
        // Slides from 240 to 0 over 2000 ms; at 1000 ms elapsed the offset is 240 - 120 = 120.
        slideOffset = 240 - (int)elapsed * 240 / 2000;
        if (slideOffset < 0) slideOffset = 0;

        // Sky gradient from (0x63, 0xA9, 0xFC) downwards in 48 bands
        int gradR = SpriteAnimator.divideFixed(0x38 << 16, 48 << 16);
        // Each band adds 1/48 of the colour span in 16.16, so the last of the 48 ten-pixel bands
        // is just short of (0x9B, 0xC3, 0xFF).
        int gradG = SpriteAnimator.divideFixed(0x1A << 16, 48 << 16);
        int gradB = SpriteAnimator.divideFixed(0x03 << 16, 48 << 16);
        int rR = 0x63 << 16, rG = 0xA9 << 16, rB = 0xFC << 16;

        int step = 480 / 48;
        for (int y = 0; y < 480; y += step) {
            TextRenderer.setRgbColor(rR >> 16, rG >> 16, rB >> 16);
            TextRenderer.fillRect(0, y, 320, step);
            rR += gradR; rG += gradG; rB += gradB;
        }

        Clouds.draw(slideOffset, now);

        int titleDrawX = logoX;
        // With slideY set to 66 this is 331 - 49 = 282. The first clamp applies only when
        // titleHeight exceeds 282, and the second can never trigger.
        int titleDrawY = 331 - slideY * 3 / 4;

        if (titleDrawY < titleHeight) {
            titleDrawY = titleHeight + 2;
        } else if (titleDrawY + 149 < slideY) {
            titleDrawY = slideY - 149;
        }

        TextureCache.drawSprite(64, titleDrawX, titleDrawY + slideOffset);
        drawGround();

        int frameIdx = 0;
        int tableRow = 2;
        int xOffset = 0;

        // Once the delay has passed, xOffset is the distance travelled since phaseStart at 160 px
        // per second, so 500 ms gives 80. The first pass after a wait also picks phase 0 or 1.
        if (phaseStart < now) {
            xOffset = (int)(now - phaseStart) * 320 / 2000;

            if (waiting && phase == -1) {
                phase = LcgRandom.nextByte() % 2;
            }
        }

        if (!animDone) {
            // Unless phase 2 has frozen it, the frame steps through 0, 1, 2 every 100 ms by the
            // wall clock, so only the first three frames of rows 0 and 1 are ever shown.
            int runCycle = ScrollController.abs((int) now);
            frameIdx = runCycle / 100 % 3;
        } else {
            frameIdx = lastFrame;
        }

        switch (phase) {
            case -1:
                if (!waiting) {
                    // Arms a random delay of 500–2000 ms once per wait. Nothing is drawn in this
                    // phase, because drawing below requires phase >= 0.
                    phaseStart = now + CounterPair.randomInRange(500, 2000);
                    waiting = true;
                }
                xOffset = OFFSCREEN_X;
                tableRow = 2;
                frameIdx = 0;
                break;

            case 0:
                tableRow = 0;
                // The runner starts 84 px left of the edge and stops at 13 (centerX - 71), then
                // either pauses there as phase 2 or keeps running right as phase 3.
                xOffset += -centerX;
                if (direction == -1) direction = 0;
                if (xOffset >= centerX - 71) {
                    if (LcgRandom.nextByte() % 2 == 0) {
                        phase = 2;
                        animDone = true;
                        xOffset = centerX - 71;
                    } else {
                        phase = 3;
                        phaseStart = now;
                    }
                }
                lastFrame = frameIdx;
                break;

            case 1:
                tableRow = 1;
                // Mirror of phase 0: the runner starts at 404 and moves left to 84, then runs out
                // as phase 4.
                xOffset = centerX + 320 - xOffset;
                if (direction == -1) direction = 1;
                if (xOffset <= centerX) {
                    phase = 4;
                    phaseStart = now;
                }
                lastFrame = frameIdx;
                break;

            case 2:
                tableRow = direction;
                xOffset = centerX - 71;
                long frameDuration = 600;
                // The runner holds at 13 showing its direction row with the frozen frame for 700
                // ms. Then row 2 frames 0, 1 and 2 last 600 ms each, and at 2500 ms it moves to
                // phase 3 with phaseStart reset.
                if (now > phaseStart + 700 + frameDuration * 3) {
                    phase = 3;
                    animDone = false;
                    phaseStart = now;
                    frameIdx = 2;
                    tableRow = 2;
                } else if (now > phaseStart + 700 + frameDuration * 2) {
                    frameIdx = 2;
                    tableRow = 2;
                } else if (now > phaseStart + 700 + frameDuration) {
                    frameIdx = 1;
                    tableRow = 2;
                } else if (now > phaseStart + 700) {
                    frameIdx = 0;
                    tableRow = 2;
                }
                break;

            case 3:
                tableRow = 0;
                // Travel restarts from 13 because phaseStart was reset; past x 320 the cycle
                // returns to waiting with direction cleared.
                xOffset += centerX - 71;
                if (xOffset > 320) {
                    phase = -1;
                    direction = -1;
                    waiting = false;
                }
                break;

            case 4:
                tableRow = 1;
                // The runner starts at 84 and moves left, and the run ends once x drops below -71.
                xOffset = centerX - xOffset;
                if (xOffset < -71) {
                    phase = -1;
                    direction = -1;
                    waiting = false;
                }
                break;

            default:
                xOffset = 0;
                break;
        }

        if (phase >= 0) {
            // With slideY at 66 the ground line is 391 plus slideOffset.
            int groundY = 480 - slideY * 3 / 5 - 50 + slideOffset;
            // shadowSpace is -9 and Java truncates -9 / 2 to -4, so the shadow sits at x + 6 for
            // direction 0 and x + 14 for direction 1.
            int shadowSpace = 75 - padTop - padBottom - 56;
            int shadowX;

            if (direction == 0 || direction == 2 || direction == 3) {
                shadowX = shadowSpace / 2 + padTop;
            } else if (direction == 1 || direction == 4) {
                shadowX = shadowSpace / 2 + padBottom;
            } else {
                shadowX = 0;
            }

            TextRenderer.setRgbColor(0x66, 0x64, 0x3E);
            TextRenderer.fillCircle(shadowX + xOffset, groundY + 46, 56, 8);
            // Aligns each frame's bottom edge 50 px below groundY whatever the sprite's height.
            int groundOffset = 50 - TextureCache.getHeight(frameTable[tableRow][frameIdx]);
            TextureCache.drawSprite(frameTable[tableRow][frameIdx], xOffset, groundY + groundOffset);
        }

        if (bounceFlag) bounce();
    }

    public static void loadTitleImage(int language) {
        // A language outside 0–4 keeps the previous titleImageId.
        switch (language) {
            case 0:
                titleImageId = 625;
                break;
            case 1:
                titleImageId = 628;
                break;
            case 2:
                titleImageId = 626;
                break;
            case 3:
                titleImageId = 627;
                break;
            case 4:
                titleImageId = 629;
                break;
        }
        titleWidth = TextureCache.getWidth(titleImageId);
        titleHeight = TextureCache.getHeight(titleImageId);
    }

    public static void reset() {
        // With phase -1 and waiting false, the next render arms a new random delay.
        phase = -1;
        phaseStart -= 10000L;
        waiting = false;
        animDone = false;
    }

    public static void bounce() {
        if (slideOffset == 0) {
            // Gravity adds 1 per call, and the title only drops once the slide-in has finished.
            bounceVelocity++;
            bounceY += bounceVelocity;

            if (bounceY > 0) {
                bounceY = 0;
                // The speed reverses at 80% with truncation: 14 becomes -11, and a speed of 1
                // becomes 0, which ends the bounce.
                bounceVelocity = bounceVelocity * -80 / 100;
            }

            int drawX = 160 - titleWidth / 2;
            int drawY = bounceY * titleHeight / 100;
            TextureCache.drawSprite(titleImageId, drawX, drawY);

            // bounceDone is set only here and in skip.
            if (bounceY == 0 && bounceVelocity == 0) {
                bounceDone = true;
            }
        }
    }

    public static void drawBackground() {
        if (!initialized) initialize();
        TextRenderer.setRgbColor(0x63, 0xA9, 0xFC);
        TextRenderer.fillRect(0, 0, 320, 480);
    }

    public static void drawGround() {
        int tileX = 0;
        int i = 0;
        int groundY = 426;

        // Tiles are 40 px apart starting at -20, and the test uses the previous tile's x, so ten
        // tiles are drawn, the last at 340.
        while (tileX < 320) {
            tileX = i * 40 - 20;
            TextureCache.drawSprite(61, tileX, groundY + slideOffset);
            i++;
        }

        TextureCache.drawSprite(62, centerX - 88, groundY - 12 + slideOffset);
    }

    public static boolean isBounceDone() {
        return bounceDone;
    }

    public static void skip() {
        slideOffset = 0;
        bounceY = 0;
        bounceVelocity = 0;
        // Moving startTime back 2000 ms makes the next render compute slideOffset 0. If render has
        // not run yet, -2001 is not the -1 sentinel, so it is taken as the start time with the
        // same result.
        startTime -= 2000L;
        bounceDone = true;
    }
    
    private static boolean waiting = false;
    private static boolean initialized = false;
}
