package dk.torlatro.tilemap;

/**
 * View state of the level map.
 *
 * <p>centerX, centerY and fixedZ are the world position of the view in 16.16, one tile being
 * 65536 and 27 pixels around the screen point (160, 240). Tiles are drawn shifted by 27 pixels per
 * unit of (height - z), so z stays at the floor height 120. setPosition stores the next position,
 * which GameFlow copies back into the view each frame before projecting it. x and y are the
 * screen pixels of the map origin, computed by GameFlow and used by TileMap.
 */
public final class Camera {

    public static int centerX;
    public static int centerY;
    public static int fixedZ = 120 << 16;

    public static int nextX;
    public static int nextY;
    public static int nextZ = 120 << 16;

    public static int x;
    public static int y;

    public static void setPosition(int posX, int posY) {
        nextX = posX;
        nextY = posY;
        nextZ = fixedZ;
    }
}
