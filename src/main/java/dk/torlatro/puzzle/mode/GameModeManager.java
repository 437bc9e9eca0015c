/*
 * Drives the interactive screen in two modes and ends it by setting mode 3. In mode 1 a fling
 * moves a 16.16 fixed-point position whose horizontal shift turns SpinWheel, then the position
 * settles on the nearest wheel item. In mode 2, swipe angles scroll the carousel or return to mode
 * 1. TouchInput calls the press, swipe, launch and button methods. GameMain calls startMode on
 * entry and update every frame, then polls isDone and reads the reward tier and index. setMode
 * pushes each mode to the scene components and sets the touch row limit.
 */
package dk.torlatro.puzzle.mode;

import dk.torlatro.app.geom.Point;
import dk.torlatro.app.puzzle.GameMain;
import dk.torlatro.app.puzzle.input.TouchInput;
import dk.torlatro.ui.scene.Carousel;
import dk.torlatro.ui.scene.PositionGrid;
import dk.torlatro.ui.scene.ProgressPanel;
import dk.torlatro.ui.scene.SceneManager;
import dk.torlatro.ui.scene.Scenery;
import dk.torlatro.ui.scene.SpinWheel;
import dk.torlatro.rflib.audio.AudioManager;
import dk.torlatro.rflib.data.SpriteAnimator;
import dk.torlatro.rflib.data.TrigTable;

/**
 * Game mode controller for the two interactive modes (1 and 2).
 * Mode 3 means a choice has been made and the screen is finished.
 */
public final class GameModeManager {

    /**
     * Angle in degrees as produced by TouchInput, used with TrigTable.
     */
    private static int aimAngle;
    /**
     * Fixed-point speed of the fling; launch caps it at 100000.
     */
    private static int power;
    /**
     * 0 is idle, 1 is flight with linear decay, and 2 is settling with decay and snapping to the
     * wheel.
     */
    private static int phase = 0;
    private static Point position;
    /**
     * posX seen at the previous update; the difference gives the per-frame shift passed to
     * SpinWheel or Carousel.
     */
    private static int lastX;
    private static int rewardIndex;
    /**
     * Mode 2 latch so that one strong swipe triggers one action. Only a launch, or a swipe that
     * neither pauses nor resumes, clears it.
     */
    private static boolean armed;
    /**
     * 0 means none, and 1 to 4 are set by setReward; GameMain maps the tier to a link.
     */
    private static int rewardTier;
    private static int mode;

    public static void clearEffects() {
        SceneManager.release();
    }

    /**
     * The fields, including a fresh position, are set before setMode because setMode calls
     * TouchInput.showScreen. That can release a held touch, which reaches onPress or launch and
     * reads position. Target 0 starts mode 1, and any other value starts mode 2.
     */
    public static void startMode(int target) {
        SceneManager.initialize();
        aimAngle = 0;
        power = 0;
        phase = 0;
        position = new Point();
        lastX = 0;
        rewardIndex = 0;
        armed = false;
        rewardTier = 0;
        if (target == 0) {
            setMode(1);
        } else {
            setMode(2);
        }
    }

    /**
     * Acts only in mode 1 while no panel is moving. It clears power, and when idle with y from 341
     * to 440, x below 112 launches at angle 0 and x above 204 at angle 180. In both cases the
     * launch starts from the current position with strength 40960 (40960 clamped to 32768..65536).
     * The range in between tries to switch to mode two.
     */
    public static void onPress(int x, int y) {
        if (mode == 1 && !GameMain.isAnimating()) {
            power = 0;
            if (phase == 0 && y > 340 && y < 441) {
                int strength = Math.min(65536, Math.max(32768, 40960));
                if (x < 112) {
                    launch(position.posX >> 16, position.posY >> 16, 0, strength);
                } else if (x > 204) {
                    launch(position.posX >> 16, position.posY >> 16, 180, strength);
                } else {
                    switchToModeTwo();
                }
            }
        }
    }

    /**
     * Mode 1 moves the position straight to the touch and stops any flight. In mode 2 only a swipe
     * stronger than 32768 acts. An angle of 171 to 189 pauses and 351 to 359 or 0 to 9 resumes,
     * leaving the latch set. An angle of 251 to 289 returns to mode 1, and any other angle clears
     * the latch with no effect.
     */
    public static void onSwipe(int x, int y, int angle, int strength) {
        SceneManager.setPointA(x, y);
        switch (mode) {
            case 1:
                position.posX = x << 16;
                position.posY = y << 16;
                power = strength;
                aimAngle = angle;
                phase = 0;
                return;
            case 2:
                if (!armed && strength > 32768) {
                    armed = true;
                    // after pause/resume the swipe stays armed until launch clears it
                    if (angle > 170 && angle < 190) {
                        pause();
                        return;
                    }
                    if (angle > 250 && angle < 290) {
                        SceneManager.setPointC(x, y);
                        AudioManager.play(8);
                        setMode(1);
                        power = 0;
                        aimAngle = 0;
                        lastX = position.posX;
                    } else if (angle > 350 || angle < 10) {
                        resume();
                        return;
                    }
                    armed = false;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public static boolean isDone() {
        return mode == 3;
    }

    /**
     * While power is positive, the horizontal shift since the last frame drives SpinWheel in mode
     * 1 or Carousel in mode 2. A zero deltaTime returns before the scene tick and physics, so a
     * repeated timestamp changes nothing.
     */
    public static void update(int deltaTime) {
        SceneManager.setPointB(aimAngle, power);
        if (power > 0) {
            if (mode == 1) {
                SpinWheel.advance(position.posX - lastX);
            } else if (mode == 2) {
                Carousel.advanceTime(position.posX - lastX);
            }
        }
        lastX = position.posX;
        if (deltaTime == 0) {
            return;
        }
        SceneManager.tick(deltaTime);
        switch (phase) {
            case 0:
            default:
                return;
            case 1:
                // Power falls by 200 per time unit. For example, 40960 with deltaTime 16 becomes
                // 37760. Below 200*deltaTime power is left as is and settling starts, and power
                // under 10000 also moves on to settling.
                if (power < 10000) {
                    phase = 2;
                }
                if (power < 200 * deltaTime) {
                    phase = 2;
                } else {
                    power -= 200 * deltaTime;
                }
                // The fixed-point product of power and sin or cos of the angle, scaled by
                // deltaTime, gives the step. y is subtracted, so a positive cos component moves up
                // the screen.
                int xForce = SpriteAnimator.multiplyFixed(power, TrigTable.sin(aimAngle));
                int yForce = SpriteAnimator.multiplyFixed(power, TrigTable.cos(aimAngle));
                int newXForce = xForce * deltaTime;
                int newYForce = yForce * deltaTime;
                position.posX = newXForce + position.posX;
                position.posY -= newYForce;
                if (power > 0) {
                    SceneManager.setPointA(position.posX >> 16, position.posY >> 16);
                    return;
                } else {
                    phase = 2;
                    return;
                }
            case 2:
                if (mode == 1) {
                    // Power keeps 192/256 per frame, so 40960 becomes 30720.
                    power = (power * 192) >> 8;
                    int delta = SpriteAnimator.multiplyFixed(power, TrigTable.sin(aimAngle)) * deltaTime;
                    position.posX += delta;
                    // Adds a pull of the step minus a quarter of the distance to the nearest wheel
                    // item, in 16.16, and feeds that pull to the wheel. A pull of 0 ends settling,
                    // and the stage changes only when the selected item differs from the stored
                    // rewardIndex.
                    int pull = delta - ((SpinWheel.getNearestDistance() << 16) / 4);
                    position.posX += pull;
                    SpinWheel.advance(pull);
                    SceneManager.setPointA(position.posX >> 16, position.posY >> 16);
                    if (pull == 0) {
                        phase = 0;
                        int selected = SpinWheel.getSelectedItem();
                        if (selected != rewardIndex) {
                            rewardIndex = selected;
                            SceneManager.setStage(selected);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }

    /**
     * In mode 1 this starts a flight from (x, y) with power capped at 100000. In mode 2 it only
     * clears the swipe latch, so the next strong swipe can act again.
     */
    public static void launch(int x, int y, int aimAngle, int power) {
        SceneManager.setPointA(x, y);
        switch (mode) {
            case 1:
                position.posX = x << 16;
                position.posY = y << 16;
                GameModeManager.aimAngle = aimAngle;
                GameModeManager.power = Math.min(100000, power);
                phase = 1;
                return;
            default:
                return;
            case 2:
                armed = false;
                return;
        }
    }

    /**
     * In mode 1 this ends the screen without touching rewardTier, so GameMain opens no link unless
     * setReward chose one earlier. In mode 2 it returns to mode 1 with power and angle cleared.
     */
    public static void advance() {
        switch (mode) {
            default:
                return;
            case 1:
                mode = 3;
                return;
            case 2:
                SceneManager.setPointC(0, 0);
                setMode(1);
                AudioManager.play(8);
                power = 0;
                aimAngle = 0;
                return;
        }
    }

    /**
     * Only acts in modes 1 and 2. Buttons 0 to 3 finish the screen with tiers 1, 2, 3 and 4.
     * Button 4 switches to mode two instead.
     */
    public static void setReward(int button) {
        if (mode == 1 || mode == 2) {
            // Runs for every button, including 4 and unknown ones, before the tier is chosen.
            Scenery.stepTimer(button);
            switch (button) {
                case 0:
                    rewardTier = 1;
                    mode = 3;
                    return;
                case 1:
                    rewardTier = 2;
                    mode = 3;
                    return;
                case 2:
                    rewardTier = 3;
                    mode = 3;
                    return;
                case 3:
                    rewardTier = 4;
                    mode = 3;
                    return;
                case 4:
                    switchToModeTwo();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Only mode 2 reacts: it scrolls the carousel and changes the progress panel with 2, where
     * resume uses 3.
     */
    public static void pause() {
        switch (mode) {
            default:
                return;
            case 2:
                Carousel.scroll(2);
                ProgressPanel.changeLevel(2);
                return;
        }
    }

    /**
     * Modes 1 and 2 configure all scene components and set the minimum touch row to 336 and 120
     * respectively. Mode 3 and others only store the mode.
     */
    private static void setMode(int target) {
        mode = target;
        switch (target) {
            case 1:
                TouchInput.showScreen(1);
                Scenery.setMode(1);
                PositionGrid.setSelected(1);
                ProgressPanel.setStage(1);
                SpinWheel.setState(0);
                Carousel.setMode(1);
                TouchInput.setRowLimit(336);
                return;
            case 2:
                TouchInput.showScreen(2);
                Scenery.setMode(2);
                PositionGrid.setSelected(2);
                ProgressPanel.setStage(2);
                SpinWheel.setState(1);
                Carousel.setMode(2);
                TouchInput.setRowLimit(120);
                return;
            default:
                return;
        }
    }

    public static void resume() {
        switch (mode) {
            default:
                return;
            case 2:
                Carousel.scroll(3);
                ProgressPanel.changeLevel(3);
                return;
        }
    }

    public static int getRewardIndex() {
        return rewardIndex;
    }

    public static int getRewardTier() {
        return rewardTier;
    }

    /**
     * Switches only when Carousel.isModeOne() holds, playing sound 8 first.
     */
    private static void switchToModeTwo() {
        if (Carousel.isModeOne()) {
            AudioManager.play(8);
            setMode(2);
        }
    }

}
