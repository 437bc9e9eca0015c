/*
 * Keeps a cursor sprite over a 2-by-3 grid of screen positions that is built from percentage
 * tables when initialize() runs. setRow() and setSelected() each change one grid coordinate and
 * send the cursor to the matching cell, update() advances it, and render() draws the sprite for
 * the current row. initialize() must run first, because the cursor and the grids are created
 * there.
 */
package dk.torlatro.ui.scene;

import dk.torlatro.animation.CounterPair;

public final class PositionGrid {

    private static CounterPair cursor;
    private static int screenHeight = 480;
    private static int screenWidth = 320;
    private static int row;
    private static int selected;
    private static int[][] positionX;
    private static int[][] positionY;

    private static int[] scaleXRow0;
    private static int[] scaleXRow1;
    private static int[] scaleYRow0;
    private static int[] scaleYRow1;

    private static int[] spriteIds;

    static {
        scaleXRow0 = new int[] { 50, 50, 50 };
        scaleXRow1 = new int[] { 50, 50, 50 };

        // Percentages of the screen height, truncated toward zero: -47 gives -225, 55 gives 264
        // and 20 gives 96 pixels at height 480.
        scaleYRow0 = new int[] { -47, 55, 20 };
        scaleYRow1 = new int[] { -47, 55, 20 };

        spriteIds = new int[] { 15, 34 };
    }

    public PositionGrid() {
    }

    public static void initialize() {
        // Both rows take the length of row 0 of the X table, so all four percentage tables need
        // the same length.
        positionX = new int[][] { new int[scaleXRow0.length], new int[scaleXRow0.length] };
        positionY = new int[][] { new int[scaleXRow0.length], new int[scaleXRow0.length] };

        // Percentages of the screen size to pixel positions
        for (int i = 0; i < positionY[0].length; i++) {
            positionX[0][i] = screenWidth * scaleXRow0[i] / 100;
            positionX[1][i] = screenWidth * scaleXRow1[i] / 100;
            positionY[0][i] = screenHeight * scaleYRow0[i] / 100;
            positionY[1][i] = screenHeight * scaleYRow1[i] / 100;
        }

        row = 0;
        selected = 1;
        // The cursor is built at a placeholder point, and setSelected(1) moves it straight to
        // (160, 264).
        cursor = new CounterPair(positionX[0][row], positionX[0][row]);
        setSelected(selected);
    }

    /**
     * slot must be 0..2. The current row is kept.
     */
    public static void setSelected(int slot) {
        selected = slot;
        cursor.setPosition(positionX[row][selected], positionY[row][selected]);
    }

    public static void release() {
        cursor = null;
    }

    /**
     * newRow must be 0 or 1. The selected slot is kept.
     */
    public static void setRow(int newRow) {
        row = newRow;
        cursor.setPosition(positionX[row][selected], positionY[row][selected]);
    }

    public static void update() {
        cursor.update();
    }

    public static void render() {
        // The row also chooses the sprite, so the row must be a valid index into spriteIds.
        SpriteDrawer.drawSprite(spriteIds[row], cursor.snapshot().posX, cursor.snapshot().posY);
    }
}
