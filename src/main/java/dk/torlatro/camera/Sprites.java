/*
 * Draws the player sprite each frame from animation sequences that loadSequences loads once.
 * render picks a sequence by state, or by altState for a short while after lastTime, and chooses a
 * frame from elapsed time. It then centres the sprite in its 27-pixel tile and, for timed states,
 * sets state to -1 once the animation has run. Moves and Pieces read state to know the travel
 * direction, and read cursorX and cursorY as the 16.16 fixed-point map position.
 */
package dk.torlatro.camera;

import dk.torlatro.app.MusicManager;
import dk.torlatro.game.flow.GameFlow;
import dk.torlatro.animation.CounterPair;
import dk.torlatro.tilemap.Camera;
import dk.torlatro.rflib.font.TextureCache;
import dk.torlatro.rflib.io.BfcFile;

public final class Sprites {

    /**
     * Frame tables indexed by sequence number: rows 1 to 4 serve the movement states, 5 the drop,
     * 7 state 8, 8 state 9, and 9 to 12 states 10 to 13.
     */
    public static int[][] sequences;

    public static int delay;
    public static long startTime;
    public static long lastTime;
    public static long nextTime;

    /**
     * -1 is idle; states 1 to 4 are directions of travel, with 1 and 3 heading toward smaller
     * coordinates.
     */
    public static int state;
    /**
     * Last movement sequence shown, reused for the single frame drawn in states -1 and 7.
     */
    public static int seqIndex;
    public static int altState;
    public static int offsetA;
    public static int offsetB;
    public static boolean pausedA;
    public static boolean teleportPending;
    public static boolean finished;
    public static boolean flagged;
    /** Slid into water or off the map (Navigator); resetLevel clears it. */
    public static boolean fellOff;
    /** Stopped on the goal, tile flag 13 (Navigator). */
    public static boolean reachedGoal;
    public static int posX;
    /**
     * 16.16 fixed-point map position.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Tile coordinates; Pieces.capture shifts them to 16.16.
     */
    public static int targetX;
    public static int targetY;
    public static int targetXAlt;
    public static int targetYAlt;

    /**
     * The lengths table fixes how many frames each row takes, 60 in all, read in row order from
     * one short array; row 6 is empty. The tables are built only once, but the texture range is
     * loaded on every call.
     */
    public static void loadSequences() {
        TextureCache.loadRange(511, 64);

        if (sequences == null) {
            short[] lengths = new short[]{
                1, 4, 4, 4, 4, 4, 0, 4, 2, 9, 9, 6, 9
            };
            sequences = new int[lengths.length][];
            for (int i = 0; i < lengths.length; i++) {
                sequences[i] = new int[lengths[i]];
            }

            short[] flat = BfcFile.readShortArray((short) 0xB2E);
            int index = 0;
            for (int row = 0; row < sequences.length; row++) {
                for (int col = 0; col < sequences[row].length; col++) {
                    sequences[row][col] = flat[index++];
                }
            }
        }
    }

    public static void render() {
        // 16.16 fixed-point world position relative to the camera, scaled to screen pixels
        int localX = cursorX - Camera.centerX;
        int localY = cursorY - Camera.centerY;
        int drawX = 160 + ((localX * 27) >> 16);
        int drawY = 240 + ((localY * 27) >> 16);
        int spriteId = -1;
        int overlayId = 0;
        int frameSeq = 0;
        int nextSeq = 0;
        boolean looping = false;
        boolean done = false;
        int displayState = state;

        // Within 200 time units of lastTime, and only once currentTime is past 200 with a focus
        // sprite set, altState is shown instead of state.
        if (WorldUpdater.currentTime - lastTime < 200L && WorldUpdater.currentTime > 200L
                && SpriteManager.focusSprite >= 0) {
            displayState = altState;
        }
        // Walking frames cycle over each sequence with a period argument of 500; frameSeq stays 0
        // while paused.
        if (!WorldUpdater.paused && (displayState == 1 || displayState == 2 || displayState == 3 || displayState == 4)) {
            frameSeq = CounterPair.timeToIndex(startTime, 500, sequences[displayState].length, true);
        }

        switch (displayState) {
            // Idle shows the first frame of the last direction used.
            case -1:
                spriteId = sequences[seqIndex][0];
                break;
            case 1:
                spriteId = sequences[1][frameSeq];
                seqIndex = 1;
                break;
            case 2:
                spriteId = sequences[2][frameSeq];
                seqIndex = 2;
                break;
            case 3:
                spriteId = sequences[3][frameSeq];
                seqIndex = 3;
                break;
            case 4:
                spriteId = sequences[4][frameSeq];
                seqIndex = 4;
                break;
            // Advances one frame every 250 after lastTick; past the end, spriteId is -1 and
            // nothing is drawn.
            case 5:
                int dropFrame = (int) ((WorldUpdater.currentTime - MapLoader.lastTick) / 250L);
                spriteId = (dropFrame < sequences[5].length) ? sequences[5][dropFrame] : -1;
                seqIndex = 2;
                break;
            // Raises the sprite along the sine table over 800 time units; with a 32-entry table,
            // 400 elapsed gives index 16. Once the index clamps to the last entry, GameFlow.ready
            // is set.
            case 7:
                spriteId = sequences[seqIndex][0];
                int bobIndex = (int) (WorldUpdater.currentTime - MapLoader.lastTick);
                bobIndex = ((bobIndex * GameFlow.sineTable.length) / 800);
                if (bobIndex >= GameFlow.sineTable.length) {
                    bobIndex = GameFlow.sineTable.length - 1;
                }
                drawY -= GameFlow.sineTable[bobIndex];
                if (bobIndex == GameFlow.sineTable.length - 1) {
                    GameFlow.ready = true;
                }
                break;
            // Draws tile value 0 at the trigger tile after the last counted one. It shows sprite
            // 571 until delay has gathered 250 of progress, then cycles sequence 7 every 250.
            case 8:
                int goalScreenX = 160 + ((((MapLoader.triggerTiles[MapLoader.triggerCount + 1] % MapLoader.mapWidth) << 16) - Camera.centerX) * 27 >> 16);
                int goalScreenY = 240 + ((((MapLoader.triggerTiles[MapLoader.triggerCount + 1] / MapLoader.mapWidth) << 16) - Camera.centerY) * 27 >> 16);
                TextureCache.drawSprite(GameFlow.tileValues[0], goalScreenX, goalScreenY + 1);
                if (delay < 250) {
                    delay += WorldUpdater.progress;
                    spriteId = 571;
                } else {
                    int goalFrame = (int) (((WorldUpdater.startTime - (nextTime + 250L) + 750L) / 250L)) % sequences[7].length;
                    spriteId = sequences[7][goalFrame];
                }
                break;
            // Alternates two frames of sequence 8 and ends the state after 1400.
            case 9:
                overlayId = CounterPair.timeToIndex(lastTime, 350, 2, true);
                spriteId = sequences[8][overlayId];
                if (WorldUpdater.currentTime - lastTime >= 1400L) {
                    done = true;
                }
                break;
            // States 10 to 13 only choose a sequence and the frame at which music is requested;
            // the shared block below plays it over 600 and then ends the state.
            case 10:
                overlayId = 0;
                frameSeq = 9;
                nextSeq = 4;
                looping = true;
                break;
            case 11:
                overlayId = 0;
                frameSeq = 10;
                nextSeq = 4;
                looping = true;
                break;
            case 12:
                overlayId = 0;
                frameSeq = 11;
                nextSeq = 1;
                looping = true;
                break;
            case 13:
                overlayId = 0;
                frameSeq = 12;
                nextSeq = 4;
                looping = true;
                break;
        }

        if (looping) {
            if (sequences[frameSeq].length > 0) {
                overlayId = CounterPair.timeToIndex(lastTime, 600, sequences[frameSeq].length, false);
                spriteId = sequences[frameSeq][overlayId];
            }
            if (overlayId == nextSeq) {
                MusicManager.musicRequested = true;
            }
            if (WorldUpdater.currentTime - lastTime >= 600L) {
                done = true;
            }
        }

        // States without a case, such as 6, leave spriteId at -1 and draw nothing. Sprites are
        // centred in the 27-pixel tile, so a width of 21 gives an offset of 3, except in state 8;
        // all are then lifted 5 pixels.
        if (spriteId >= 0) {
            int width = TextureCache.getWidth(spriteId);
            int height = TextureCache.getHeight(spriteId);
            int renderX;
            int renderY;
            if (state == 8) {
                renderX = drawX - 10;
                renderY = drawY - 16;
            } else {
                renderX = drawX + (27 - width) / 2;
                renderY = drawY + (27 - height) / 2;
            }
            renderY -= 5;
            TextureCache.drawSprite(spriteId, renderX, renderY);
            // During the first 175 of state 9, three flash frames from 572 are drawn 13 pixels
            // toward the side given by altState (1 left, 2 right, 3 up, otherwise down), then
            // shifted 13 right and down.
            if (state == 9 && WorldUpdater.currentTime < lastTime + 175L) {
                int flashSprite = 572 + CounterPair.timeToIndex(lastTime, 175, 3, false);
                drawX = 160 + ((localX * 27) >> 16);
                drawY = 240 + ((localY * 27) >> 16);
                if (altState == 1) {
                    drawX -= 13;
                } else if (altState == 2) {
                    drawX += 13;
                } else if (altState == 3) {
                    drawY -= 13;
                } else {
                    drawY += 13;
                }
                drawX += 13;
                drawY += 13;
                TextureCache.drawSprite(flashSprite, drawX, drawY);
            }
        }

        // Timed states end here and return to idle, whose frame then comes from seqIndex.
        if (done) {
            state = -1;
        }
    }
}
