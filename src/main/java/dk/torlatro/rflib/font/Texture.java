/*
 * Wraps one OpenGL texture handle, with its width and height rounded up to powers of two and
 * per-axis scales derived from those padded sizes, which TextureCache and TextRenderer use to turn
 * pixel positions into texture coordinates. It also has two static helpers that store
 * WorldUpdater.levelIndex in LocalStorage as four bytes and read it back.
 */
package dk.torlatro.rflib.font;

import dk.torlatro.camera.WorldUpdater;
import dk.torlatro.rflib.data.SpriteAnimator;
import dk.torlatro.rflib.io.LocalStorage;

public final class Texture
{
    public static final int BLEND_SIMPLE = 2;
    public static final int BLEND_FAST = 1;
    public static final int PM_FORMAT_RGBA8888 = 12;
    public static final int PM_FORMAT_RGB565 = 11;
    public static final int PM_FORMAT_RGBA5551 = 13;
    public int glId;
    public short width;
    public short height;
    public int scaleX;
    public int scaleY;

    public Texture()
    {
    }

    public Texture(int textureId, short texWidth, short texHeight)
    {
        glId = textureId;
        width = nextPowerOfTwo(texWidth);
        height = nextPowerOfTwo(texHeight);
        scaleX = SpriteAnimator.divideFixed(65536, width << 16);
        scaleY = SpriteAnimator.divideFixed(65536, height << 16);
    }

    /**
     * Spreads the highest set bit into every lower bit, then adds one. Example: 100 becomes 99,
     * then 127, then 128. The first decrement keeps an exact power such as 64 at 64.
     */
    private static short nextPowerOfTwo(short i)
    {
        i--;
        i |= i >> 1;
        i |= i >> 2;
        i |= i >> 4;
        i |= i >> 8;
        i |= i >> 16;
        return ++i;
    }
    public static void saveKey()
    {
        // Low byte first; the reader below expects this order.
        byte[] data = new byte[4];
        data[0] = (byte) WorldUpdater.levelIndex;
        data[1] = (byte) (WorldUpdater.levelIndex >> 8);
        data[2] = (byte) (WorldUpdater.levelIndex >> 16);
        data[3] = (byte) (WorldUpdater.levelIndex >> 24);
        LocalStorage.save(data);
    }

    public static boolean loadKey()
    {
        byte[] mem = LocalStorage.load();
        if (mem == null) {
            return false;
        }
        // Masking each byte undoes Java's sign extension of negative bytes; stored data shorter
        // than four bytes throws and returns false.
        try {
            int value = mem[0] & 0xFF;
            value += (mem[1] << 8) & 0xFF00;
            value += (mem[2] << 16) & 0xFF0000;
            WorldUpdater.levelIndex = value + ((mem[3] << 24) & 0xFF000000);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
