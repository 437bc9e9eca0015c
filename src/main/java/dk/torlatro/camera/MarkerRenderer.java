package dk.torlatro.camera;

import dk.torlatro.animation.CounterPair;
import dk.torlatro.tilemap.Camera;
import dk.torlatro.rflib.font.TextureCache;
import dk.torlatro.rflib.io.BfcFile;

/**
 * Marker rendering at map cell positions.
 *
 * <p>Markers come in two orientations, column (cell flags 10 and 11) and
 * row (cell flags 8 and 9), each with four animation frames.
 */
public final class MarkerRenderer {

    // === Constants ===
    private static final short ANIM_SPRITE_ID    = 17221;
    private static final short ELEMENT_SPRITE_ID =  2413;

    /** Cell size in screen pixels. */
    private static final int CELL_SIZE = 27;
    /** Screen center X in pixels. */
    private static final int SCREEN_CENTER_X   = 160;
    /** Screen center Y in pixels. */
    private static final int SCREEN_CENTER_Y   = 240;
    /** Animation step duration in milliseconds. */
    private static final int DOWN_UP_MS        = 500;

    // === Marker frame references [orientation(0=column,1=row)][frame 0..3] ===
    public static int[][] frames;

    // === Per-marker animation flags ===
    public static boolean[] active;

    // === Marker animation timing ===
    public static long holdStartTime;

    /** When 1, a finished marker animation resets this to 0 and holdStartTime to -1. */
    public static int holdState;

    /**
     * Update and render all markers.
     *
     * <p>Walks the entity codes until the first non-positive one. For each
     * marker the animation frame is taken from the hold timer while it is
     * active; the animation ends at frame 3 (flags 9 and 11) or frame 0
     * (flags 8 and 10). The tile position is converted to screen pixels and
     * the matching column or row frame is drawn.
     */
    public static void updateMarkers() {
        // entityCodes[index] stores (tileX | (tileY << 10))
        for (int index = 0; index < MapLoader.blockCount && MapLoader.entityCodes[index] > 0; index++) {
            // Decode tile coordinates from packed entity code (10 bits each)
            int selTileX = MapLoader.entityCodes[index] & 0x3FF;
            // Bits 10 to 19 hold tileY and bits 0 to 9 tileX, so each lies in 0..1023; for example
            // code 0x1405 gives tileX 5 and tileY 5.
            int selTileY = (MapLoader.entityCodes[index] & 0xFFC00) >> 10;
            // Flat array index: row-major
            int selTileIndex = (MapLoader.mapWidth * selTileY) + selTileX;

            // Read tile property flags from the lower 6 bits
            int markerCellFlags = MapLoader.tileFlags[selTileIndex] & 0x3F;

            // Animation frame counter: -1 means marker is not animating
            int markerFrame = -1;

            // Flags 10 and 11: column markers
            if (markerCellFlags == 10 || markerCellFlags == 11) {
                // Every active marker reads the same holdStartTime, so all of them show the same
                // frame index at once.
                if (active[index]) {
                    // Index from elapsed time in 500 ms steps over four frames; a marker stops
                    // animating only when the index reaches the end frame of its direction.
                    int markerIndex = CounterPair.timeToIndex(holdStartTime, DOWN_UP_MS, 4, false);
                    if (markerCellFlags == 11) {
                        // Flag 11: counts up and stops at 3
                        markerFrame = markerIndex;
                        if (markerFrame == 3) {
                            active[index] = false;
                            // Only a finishing marker resets the hold; a holdState other than 1
                            // leaves holdStartTime running.
                            if (holdState == 1) {
                                holdState = 0;
                                holdStartTime = -1;
                            }
                        }
                    } else {
                        // Flag 10: counts down from 3 to 0
                        markerFrame = 3 - markerIndex;
                        if (markerFrame == 0) {
                            active[index] = false;
                            if (holdState == 1) {
                                holdState = 0;
                                holdStartTime = -1;
                            }
                        }
                    }
                }
            } else if (active[index]) {
                // Row markers (flags 8 or 9)
                int markerNumber = CounterPair.timeToIndex(holdStartTime, DOWN_UP_MS, 4, false);
                if (markerCellFlags == 9) {
                    // Flag 9: counts up and stops at 3
                    markerFrame = markerNumber;
                    if (markerFrame == 3) {
                        active[index] = false;
                        if (holdState == 1) {
                            holdState = 0;
                            holdStartTime = -1;
                        }
                    }
                } else {
                    // Other flags: count down from 3 to 0
                    markerFrame = 3 - markerNumber;
                    if (markerFrame == 0) {
                        active[index] = false;
                        if (holdState == 1) {
                            holdState = 0;
                            holdStartTime = -1;
                        }
                    }
                }
            }

            // Convert tile-grid coordinates to screen-pixel position:
            // scale the offset from the camera by 27/65536 and shift by the screen center
            int screenX = ((((selTileX << 16) - Camera.centerX) * CELL_SIZE) >> 16) + SCREEN_CENTER_X;
            // Tile coordinates are shifted into 16.16 fixed point to match Camera.center. Example:
            // tileX 12 with Camera.centerX 655360 (tile 10) gives (786432 - 655360) * 27 >> 16 =
            // 54, so screenX is 214. The product stays within int while the offset is under about
            // 1213 tiles.
            int screenY = ((((selTileY << 16) - Camera.centerY) * CELL_SIZE) >> 16) + SCREEN_CENTER_Y;

            // Without animation the frame stays -1, and the rest frame is the one the animation
            // ends on: 0 for flags 8 and 10, 3 for flags 9 and 11, so a finished marker does not
            // jump.
            if (markerCellFlags == 10) {
                // Flag 10: column marker, default frame 0
                int markerFrameIndex = (markerFrame == -1) ? 0 : markerFrame;
                // Column markers are drawn one cell (27 px) above the tile position; row markers
                // are drawn one cell to the left.
                TextureCache.drawSprite(frames[0][markerFrameIndex], screenX, screenY - CELL_SIZE);
            } else if (markerCellFlags == 11) {
                // Flag 11: column marker, default frame 3
                int markerFrameIndex = (markerFrame == -1) ? 3 : markerFrame;
                TextureCache.drawSprite(frames[0][markerFrameIndex], screenX, screenY - CELL_SIZE);
            } else if (markerCellFlags == 8) {
                // Flag 8: row marker, default frame 0
                int markerFrameIndex = (markerFrame == -1) ? 0 : markerFrame;
                TextureCache.drawSprite(frames[1][markerFrameIndex], screenX - CELL_SIZE, screenY);
            } else if (markerCellFlags == 9) {
                // Flag 9: row marker, default frame 3
                int markerFrameIndex = (markerFrame == -1) ? 3 : markerFrame;
                TextureCache.drawSprite(frames[1][markerFrameIndex], screenX - CELL_SIZE, screenY);
            }
        }
    }

    /**
     * Load marker sprite frames into the texture cache.
     *
     * @param tile 0 selects the first sprite set, any other value the second
     */
    public static void loadFrames(int tile) {
        // Runs on every call, even when the frames are already loaded.
        TextureCache.loadRange(575, 16);
        // Frames load only once; after that the tile argument has no effect until frames is set
        // back to null.
        if (frames == null) {
            // Two orientations x four animation frames each
            frames = new int[2][4];
            short[] queue;
            if (tile == 0) {
                queue = BfcFile.readShortArray(ANIM_SPRITE_ID);
            } else {
                queue = BfcFile.readShortArray(ELEMENT_SPRITE_ID);
            }

            int queueIndex = 0;
            for (int y = 0; y < frames.length; y++) {
                for (int x = 0; x < frames[y].length; x++) {
                    // Filled row by row: the first four shorts become the column frames and the
                    // next four the row frames, so the sprite list must hold at least eight
                    // entries.
                    frames[y][x] = queue[queueIndex];
                    queueIndex++;
                }
            }
        }
    }
}
