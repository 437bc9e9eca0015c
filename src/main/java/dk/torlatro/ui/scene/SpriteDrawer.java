/*
 * Thin wrappers over TextureCache.drawScaled. The plain variants draw at unit scale 65536, and the
 * faded variants draw at the given 16.16 scale, applied through SpriteAnimator.multiplyFixed.
 */
package dk.torlatro.ui.scene;

import dk.torlatro.rflib.data.SpriteAnimator;
import dk.torlatro.rflib.font.TextureCache;

public final class SpriteDrawer {

    public SpriteDrawer() {
    }

    public static void draw(int id, int x, int y) {
        TextureCache.drawScaled(id, x, y, 65536);
    }

    /**
     * scale is a 16.16 factor applied to the unit scale.
     */
    public static void drawFaded(int id, int x, int y, int scale) {
        TextureCache.drawScaled(id, x, y, SpriteAnimator.multiplyFixed(65536, scale));
    }

    /**
     * Makes the same call as draw().
     */
    public static void drawSprite(int id, int x, int y) {
        TextureCache.drawScaled(id, x, y, 65536);
    }

    /**
     * Makes the same call as drawFaded().
     */
    public static void drawSpriteFaded(int id, int x, int y, int scale) {
        TextureCache.drawScaled(id, x, y, SpriteAnimator.multiplyFixed(65536, scale));
    }
}
