/*
 * Renders a grid of stacked tiles from static state shared by every method, using the Camera
 * position. initialize first clears old state with release, then stores the caller's tile and
 * sprite arrays, sets fixed step sizes and top-down projection, marks which tile types have
 * frames, and builds a 5x5 ring of dirty-cell flags. render runs scroll to flag the cells exposed
 * by camera movement, chooses each animated type's current frame from GameClock, then walks rows
 * and columns around the camera and draws each stack's layers through drawFrame. drawTile writes
 * one tile type into a stack and draws it at once. render, scroll and drawTile need initialize to
 * have run, because they read the arrays it sets.
 */
package dk.torlatro.tilemap;

import dk.torlatro.rflib.font.TextureCache;
import dk.torlatro.rflib.timing.GameClock;

/**
 * Tile map renderer with isometric, top-down and flat projections.
 */
public final class TileMap {

    // Renderer state
    private static int viewLimitY;
    /**
     * Per tile type, true when frames has an entry for it; sized from frames in initialize.
     */
    private static boolean[] hasFrames;
    /**
     * Current frame per tile type; -1 until render first picks one.
     */
    private static byte[] frameIndex;
    /**
     * Per cell, a byte stack or null for an empty cell; index 0 holds the stack's top height and
     * indices 1 and up hold tile types, which index the per-type arrays.
     */
    private static byte[][][] tiles;
    private static int[] images;
    /**
     * Per tile type, an array of frames, each holding at least three sprite ids that drawFrame
     * picks by face bit.
     */
    private static int[][][] frames;
    /**
     * Per tile type, the animation period in GameClock ticks; render divides by it, so it must be
     * non-zero for any type that has frames.
     */
    private static int[] frameLengths;

    /**
     * Half-width and half-height, in tiles, of the range render walks around the camera tile.
     */
    private static int columns;
    private static int rows;
    /**
     * Pixel offsets that drawFrame adds to the side-face sprites.
     */
    private static int originX;
    private static int originY;

    public static int rowStep;      // Y step per row (flat projection)
    public static int stepX;        // X step per column
    public static int isoStepX;     // iso projection X factor
    public static int isoStepY;     // Y step per row (isometric and top-down)
    public static int heightScale;  // height multiplier

    public static int screenWidth;
    public static int screenHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static int projection;    // 0=isometric, 1=top-down, 2=flat

    // Per-cell dirty flags (for scroll optimization)
    private static int[][] scratch;
    /**
     * Makes the next scroll flag the whole ring instead of only the newly exposed cells.
     */
    private static boolean reset;
    /**
     * Ring of dirty flags, viewRows by viewCols, indexed relative to cellCol and cellRow.
     */
    private static boolean[][] visited;
    private static boolean animated;

    private static int viewCols;
    private static int viewRows;
    private static int cellWidth;
    private static int cellHeight;
    /**
     * Ring origin: the cell that currently maps to the view's top-left corner.
     */
    private static int cellCol;
    private static int cellRow;
    /**
     * Pixel movement left over below one cell, kept in [0, cellWidth) and [0, cellHeight).
     */
    private static int subX;
    private static int subY;
    /**
     * Camera position seen by the previous scroll.
     */
    private static int lastX;
    private static int lastY;
    /**
     * One screen width plus one cell; with the fixed size this is 400.
     */
    private static int limitX;

    public static int tileset;

    static {
        tileset = -1;
    }

    // Selects which parts of a stacked tile are drawn: bit 1 and bit 2 for the
    // side faces not hidden by a neighbour, bit 4 for the top face.
    private static byte computeEdgeMask(int col, int row, int tileZ) {
        // The neighbour tests below treat a stack as covering heights from its top value t[0] down
        // to t[0] - length + 1.
        byte[][] srcRow = tiles[row];
        // Height of the given layer: layer 1 sits at the stack's top value, and each higher layer
        // number is one step lower.
        int tHere = srcRow[col][0] - (tileZ - 1);
        // The top-face bit is set only for layer 1, or for every layer in flat projection.
        int inset = (tileZ == 1 || projection == 2) ? 4 : 0;
        byte mask;

        if (projection == 0) {
            // At the right map edge or beside an empty cell, the face is always drawn.
            if (col + 1 >= mapWidth || srcRow[col + 1] == null) {
                mask = (byte)(1 | inset);
            } else {
                byte tNext = srcRow[col + 1][0];
                int nextBase = tNext - srcRow[col + 1].length + 1;
                mask = (tHere <= tNext && tHere >= nextBase) ? (byte)(0 | inset) : (byte)(1 | inset);
            }
        } else {
            mask = (byte) inset;
        }

        if (projection != 2) {
            // Only the next row is checked, and at the bottom map edge the face is always drawn.
            byte[] belowStack = row + 1 < mapHeight ? tiles[row + 1][col] : null;
            if (belowStack != null) {
                byte tBelow = belowStack[0];
                int belowBase = tBelow - belowStack.length + 1;
                if (tHere <= tBelow && tHere >= belowBase) {
                    // no bit
                } else {
                    mask |= 2;
                }
            } else {
                mask |= 2;
            }
        }

        return mask;
    }

    public static void scroll() {
        // Movement since the last call in screen pixels (positive when the camera coordinate
        // drops), plus the leftover that was below a full cell.
        int dx = (lastX - Camera.x) + subX;
        int dy = (lastY - Camera.y) + subY;

        // A move of a screen plus a cell or more in either direction, or a pending reset, flags
        // the whole ring instead.
        if (reset || dx >= limitX || dy >= viewLimitY
                || lastX - Camera.x <= -limitX
                || lastY - Camera.y <= -viewLimitY) {

            cellCol = 0;
            cellRow = 0;
            subX = 0;
            subY = 0;
            lastX = Camera.x;
            lastY = Camera.y;
            reset = false;

            for (int r = 0; r < viewRows; r++) {
                boolean[] rowVis = visited[r];
                for (int c = 0; c < viewCols; c++) {
                    rowVis[c] = true;
                }
            }
        } else {
            lastX = Camera.x;
            lastY = Camera.y;
            int startCol = cellCol;
            int startRow = cellRow;

            // Moves the ring origin by whole cells and wraps it to the grid size. A jump stays under
            // five cells, so adding the grid size keeps the origin from going negative.
            cellCol = (dx / cellWidth + cellCol + viewCols) % viewCols;
            cellRow = (dy / cellHeight + cellRow + viewRows) % viewRows;

            int signedColStep = dx / cellWidth;
            int signedRowStep = dy / cellHeight;
            subX = dx % cellWidth;
            subY = dy % cellHeight;

            // Java's / and % round toward zero, so a negative dx can leave a negative remainder.
            // Stepping one cell back and adding cellWidth keeps subX in [0, cellWidth). For
            // example, dx=-10 with cellWidth=80 gives a step of -1 and subX=70, and dx=-80 a step
            // of -1 and subX=0.
            if (subX < 0) {
                cellCol = (cellCol - 1 + viewCols) % viewCols;
                subX += cellWidth;
                signedColStep--;
            }
            if (subY < 0) {
                cellRow = (cellRow - 1 + viewRows) % viewRows;
                subY += cellHeight;
                signedRowStep--;
            }
            // When the origin moved back, the exposed cells start at the new origin; when it moved
            // forward, they start at the old one.
            if (signedColStep < 0) {
                startCol = cellCol;
            }
            if (signedRowStep < 0) {
                startRow = cellRow;
            }

            int absRowStep = Math.abs(signedRowStep);
            // Flags each exposed row through the wraparound; a step of 2 from row 4 flags rows 4
            // and 0.
            for (int iy = startRow; iy < startRow + absRowStep; iy++) {
                boolean[] rowVis = visited[iy % viewRows];
                for (int ix = 0; ix < viewCols; ix++) {
                    rowVis[ix % viewCols] = true;
                }
            }

            int absColStep = Math.abs(signedColStep);
            for (int ix = startCol; ix < startCol + absColStep; ix++) {
                for (int iy = 0; iy < viewRows; iy++) {
                    visited[iy][ix % viewCols] = true;
                }
            }
        }
    }

    public static void drawTile(int col, int row, byte tileType) {
        // Index 1 is the stack's first layer; the height at index 0 is left unchanged.
        tiles[row][col][1] = tileType;

        int tileZ = tiles[row][col][0] - 0;

        int tmpX;
        int tmpY;

        if (projection == 0) {
            tmpX = -isoStepX - isoStepX * col + isoStepX * row;
            tmpY = -isoStepY * col - isoStepY * row + heightScale * tileZ;
        } else if (projection == 1) {
            tmpX = -(stepX * col);
            tmpY = -isoStepY * row + heightScale * tileZ;
        } else if (projection == 2) {
            tmpX = -(stepX * col);
            tmpY = -(rowStep * row);
        } else {
            tmpX = tmpY = 0;
        }

        // Any projection value other than 0, 1 or 2 puts the tile at the camera position.
        int sx = -tmpX + Camera.x;
        int sy = -tmpY + Camera.y;

        if (animated && hasFrames[tileType]) {
            // The mask is passed negated. drawFrame flips negative flags back, so either sign
            // selects the same faces. The mask is the one of layer 1, the layer just written.
            drawFrame(tileType, sx, sy, (byte)(-computeEdgeMask(col, row, 1)));
        } else {
            // This branch only runs when drawFrame takes its static-image path, which ignores
            // flags.
            drawFrame(tileType, sx, sy, (byte)0xF8);
        }
    }

    private static void drawFrame(int type, int x, int y, byte flags) {
        if (flags < 0) {
            flags = (byte)(-flags);
        }

        // Types without frames, or a renderer with animation off, draw one static image and ignore
        // flags.
        boolean isAnimated = hasFrames[type];
        if (!animated || !isAnimated) {
            // Static image fallback
            TextureCache.drawSprite(images[type], x, y);
            return;
        }

        int[][] frame = frames[type];
        byte frameNo = frameIndex[type];

        // Bit 1 draws frame entry 2 shifted by both origin offsets, bit 2 draws entry 1 shifted
        // down by originY, and bit 4 draws entry 0 unshifted.
        if ((flags & 0x01) != 0) {
            TextureCache.drawSprite(frame[frameNo][2], originX + x, originY + y);
        }
        if ((flags & 0x02) != 0) {
            TextureCache.drawSprite(frame[frameNo][1], x, originY + y);
        }
        if ((flags & 0x04) != 0) {
            TextureCache.drawSprite(frame[frameNo][0], x, y);
        }
    }

    /**
     * Initialize the tile map renderer.
     */
    public static boolean initialize(int type, int oy, byte[][][] tileData,
            int[] imgs, int[][][] frm, int[] frmLengths) {

        // release nulls scratch, so the grid block below runs on every call.
        release();

        tiles = tileData;
        images = imgs;
        frames = frm;
        frameLengths = frmLengths;

        isoStepY = 27;
        heightScale = 27;
        int hs = 27;
        projection = 1;

        originX = 0;
        originY = oy;
        // tiles must hold at least one row, and its length is taken as the width of every row.
        mapWidth = tiles[0].length;
        mapHeight = tiles.length;

        // Visible tile range around the camera
        int calcCols = 320 / mapWidth + 4;
        // Example: a 40-wide map gives 320 / 40 + 4 = 12 columns on each side of the camera tile.
        int calcRows = 480 / mapHeight + 4;

        mapWidth = tiles[0].length;
        mapHeight = tiles.length;

        // Screen dimensions are fixed
        screenWidth = 320;
        screenHeight = 480;

        // Size of the dirty-cell grid
        viewCols = 5;
        viewRows = 5;

        columns = calcCols;
        rows = calcRows;

        // Enable animation
        animated = true;

        stepX = hs;           // 27
        isoStepX = 13;
        rowStep = hs * 2;     // 54
        reset = true;

        if (animated) {
            hasFrames = new boolean[frames.length];
            frameIndex = new byte[frames.length];
            for (int i = 0; i < hasFrames.length; i++) {
                if (frames[i] != null) {
                    hasFrames[i] = true;
                } else {
                    hasFrames[i] = false;
                }
                // -1 makes the first render take a frame for this type whatever the clock shows.
                frameIndex[i] = -1;
            }
        }

        if (scratch == null) {
            // With the fixed 320x480 screen this passes and gives 80x120-pixel cells, limitX 400
            // and viewLimitY 600.
            if (screenWidth % 4 != 0 || screenHeight % 4 != 0) {
                return false;
            }
            cellWidth = screenWidth / 4;
            cellHeight = screenHeight / 4;
            limitX = screenWidth + cellWidth;
            viewLimitY = screenHeight + cellHeight;

            visited = new boolean[viewRows][viewCols];
            scratch = new int[viewRows][viewCols];
        }

        return true;
    }

    /**
     * Draw the tile map.
     */
    public static void render() {
        int clockTicks = (int) GameClock.elapsed();
        scroll();

        // Update animation frames
        if (animated) {
            for (int i = 0; i < frames.length; i++) {
                int[][] typeFrames = frames[i];
                if (typeFrames != null) {
                    int animLen = frameLengths[i];
                    // Maps the clock's place in the period onto a frame; with animLen 1000, 4
                    // frames and 2600 ticks, 600 * 4 / 1000 selects frame 2.
                    int newFrame = (clockTicks % animLen) * typeFrames.length / animLen;
                    byte currentFrame = frameIndex[i];
                    // A new index is stored only when the frame arrays at the old and new index
                    // are different objects.
                    if (currentFrame == -1 || (currentFrame != (byte) newFrame
                            && typeFrames[currentFrame] != typeFrames[newFrame])) {
                        frameIndex[i] = (byte) newFrame;
                    }
                }
            }
        }

        // Extract fractional and integer parts of camera position
        int camFracX = Camera.centerX & 0xFFFF;
        int camFracY = Camera.centerY & 0xFFFF;
        int camFracZ = Camera.fixedZ & 0xFFFF;
        int camIntX = Camera.centerX >> 16;
        int camIntY = Camera.centerY >> 16;
        int camIntZ = Camera.fixedZ >> 16;

        int offX;
        int offY;

        // Calculate scroll offset and screen position based on projection
        if (projection == 0) {
            // Isometric projection
            int scrollX = (isoStepX * camFracX - isoStepX * camFracY) >> 16;
            int scrollY = (isoStepY * camFracX + isoStepY * camFracY - heightScale * camFracZ) >> 16;

            offX = -isoStepX - isoStepX * columns + isoStepX * rows + (screenWidth >> 1) - scrollX;
            offY = -isoStepY * columns - isoStepY * rows + heightScale * camIntZ + (screenHeight >> 1) - scrollY;
        } else if (projection == 1) {
            // Top-down projection
            int scrollX = (stepX * camFracX) >> 16;
            // Example: stepX 27 and a half-tile fraction of 32768 give a 13-pixel scroll.
            int scrollY = (isoStepY * camFracY - heightScale * camFracZ) >> 16;

            // offX and offY are the screen position of the tile at startCol in the current row,
            // placed so the camera tile falls at the screen centre.
            offX = -(stepX * columns) + (screenWidth >> 1) - scrollX;
            offY = -(isoStepY * rows) + heightScale * camIntZ + (screenHeight >> 1) - scrollY;
        } else if (projection == 2) {
            // Flat projection
            int scrollX = (stepX * camFracX) >> 16;
            int scrollY = (rowStep * camFracY) >> 16;

            offX = -(stepX * columns) + (screenWidth >> 1) - scrollX;
            offY = -(rowStep * rows) + (screenHeight >> 1) - scrollY;
        } else {
            offX = offY = 0;
        }

        // Determine tile iteration bounds
        int startRow = camIntY - rows;
        int endRow = camIntY + rows;
        int startCol = camIntX - columns;
        int endCol = camIntX + columns;

        // Draw tiles row by row
        for (int row = startRow; row <= endRow; row++) {
            if (row >= 0 && row < mapHeight) {
                int pixelY = offY;
                int pixelX = offX;

                for (int col = startCol; col <= endCol; col++) {
                    if (col >= 0 && col < mapWidth) {
                        byte[][] tileRow = tiles[row];

                        if (tileRow[col] != null) {
                            // The stack length includes the height byte, so tileHeight - 1 layers
                            // are drawn.
                            int tileHeight = tileRow[col].length;

                            // Calculate starting Y of the tile stack
                            int stackTopY = projection != 2
                                    ? pixelY + heightScale * (tileHeight - 1)
                                    : pixelY;

                            // Draw tiles from bottom to top
                            byte[] tileStack = tileRow[col];
                            int layer = tileHeight - 1;

                            int drawY = stackTopY;
                            // Layers go from the highest index down to 1. Outside flat projection,
                            // each one is drawn heightScale * t[0] above a base that rises by
                            // heightScale per layer. With three entries, top 2, heightScale 27 and
                            // pixelY 100, layer 2 goes at 73 and layer 1 at 46.
                            while (layer > 0) {
                                int nextY;
                                if (projection != 2) {
                                    nextY = drawY - heightScale;
                                    drawY = nextY - heightScale * tileStack[0];
                                } else {
                                    nextY = drawY;
                                }

                                byte tileType = tileStack[layer];

                                if (animated && hasFrames[tileType]) {
                                    drawFrame(tileType, pixelX, drawY,
                                            computeEdgeMask(col, row, layer));
                                } else {
                                    // Static tiles take drawFrame's image path, so a zero mask
                                    // draws them in full.
                                    drawFrame(tileType, pixelX, drawY, (byte) 0);
                                }

                                layer--;
                                drawY = nextY;
                            }
                        }
                    }

                    // Advance pixel position
                    if (projection == 0) {
                        pixelX += isoStepX;
                        pixelY += isoStepY;
                    } else {
                        pixelX += stepX;
                    }
                }
            }

            // Advance to next row
            if (projection == 0) {
                offX -= isoStepX;
                offY += isoStepY;
            } else if (projection == 1) {
                offY += isoStepY;
            } else if (projection == 2) {
                offY += rowStep;
            }
        }
    }

    /**
     * Release resources and reset state.
     */
    public static void release() {
        // Scalar settings, Camera values and the reset flag are left as they are; only array
        // references are dropped.
        visited = null;
        scratch = null;
        hasFrames = null;
        frameIndex = null;
        tiles = null;
        images = null;
        frames = null;
        frameLengths = null;
    }
}
