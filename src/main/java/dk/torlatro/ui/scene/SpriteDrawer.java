package dk.torlatro.ui.scene;

import dk.torlatro.rflib.data.SpriteAnimator;
import dk.torlatro.rflib.font.TextureCache;

/**
 * Thin wrappers over TextureCache.drawScaled. 65536 is unit scale in 16.16 fixed point.
 */
public final class SpriteDrawer {

    public SpriteDrawer() {
    }

    public static void draw(int p0, int p1, int p2) {
        TextureCache.drawScaled(p0, p1, p2, 65536);
    }

    /**
     * p3 is a 16.16 factor applied to the unit scale.
     */
    public static void drawFaded(int p0, int p1, int p2, int p3) {
        TextureCache.drawScaled(p0, p1, p2, SpriteAnimator.multiplyFixed(65536, p3));
    }

    public static void drawSprite(int p0, int p1, int p2) {
        TextureCache.drawScaled(p0, p1, p2, 65536);
    }

    public static void drawSpriteFaded(int p0, int p1, int p2, int p3) {
        TextureCache.drawScaled(p0, p1, p2, SpriteAnimator.multiplyFixed(65536, p3));
    }
}
