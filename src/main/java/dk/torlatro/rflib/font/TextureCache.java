/*
 * Reads one index resource that lists sprites (rectangles on shared textures) and the textures
 * they live on, then uploads each texture to OpenGL the first time a sprite on it is loaded or
 * drawn, and caches it in textures until it is deleted. loadIndex must run before any other call,
 * and TextRenderer.gl must already be set before textures are loaded or deleted. Every public
 * method that takes an id takes a sprite id and reaches the texture through that sprite's
 * textureIndex. drawSpriteFull turns the sprite's pixel rectangle into texture coordinates once,
 * keeps them on the SpriteInfo, and hands them to TextRenderer.drawImage.
 */
package dk.torlatro.rflib.font;

import dk.torlatro.rflib.data.SpriteAnimator;
import dk.torlatro.rflib.io.BfcFile;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class TextureCache
{
    /**
     * Indexed by sprite id; several sprites may share one texture.
     */
    public static SpriteInfo[] sprites;
    /**
     * Indexed by texture index; null means not uploaded to GL yet.
     */
    public static Texture[] textures;
    /**
     * The low four bits pick the pixel format that loadTexture and drawSpriteFull switch on.
     */
    public static byte[] formats;
    private static int spriteCount;
    private static int textureCount;
    /**
     * The value given to BfcFile.selectFile to reach each texture's pixel data.
     */
    private static short[] textureOffsets;
    private static short[] textureSizes;
    /**
     * One-slot array for glGenTextures and glDeleteTextures; every load and delete overwrites it.
     */
    private static int[] scratch = new int[1];

    /**
     * A negative id gives 0 instead of an array index error.
     */
    public static int getWidth(int id)
    {
        if (id < 0) {
            return 0;
        }
        return sprites[id].width;
    }

    public static int getHeight(int id)
    {
        if (id < 0) {
            return 0;
        }
        return sprites[id].height;
    }

    /**
     * The reads must follow the resource layout: sprite count, texture count, eight shorts per
     * sprite, then a format byte and two shorts per texture.
     */
    public static void loadIndex()
    {
        BfcFile.selectFile((short) 4278);
        spriteCount = BfcFile.readShort();
        textureCount = BfcFile.readShort();
        sprites = new SpriteInfo[spriteCount];
        textures = new Texture[textureCount];
        formats = new byte[textureCount];
        textureOffsets = new short[textureCount];
        textureSizes = new short[textureCount];
        for (int i = 0; i < spriteCount; i++) {
            sprites[i] = new SpriteInfo();
            sprites[i].textureIndex = BfcFile.readShort();
            sprites[i].width = BfcFile.readShort();
            sprites[i].height = BfcFile.readShort();
            sprites[i].flags = BfcFile.readShort();
            sprites[i].srcX = BfcFile.readShort();
            sprites[i].srcY = BfcFile.readShort();
            sprites[i].offsetX = BfcFile.readShort();
            sprites[i].offsetY = BfcFile.readShort();
        }
        for (int i = 0; i < textureCount; i++) {
            formats[i] = BfcFile.readByte();
            textureOffsets[i] = BfcFile.readShort();
            textureSizes[i] = BfcFile.readShort();
        }
    }

    /**
     * Takes a sprite id, so it frees the texture shared by every sprite on it; the next
     * drawSpriteFull on any of them uploads it again.
     */
    public static void unloadTexture(int id)
    {
        if (id >= 0) {
            short t = sprites[id].textureIndex;
            Texture texture = textures[t];
            if (texture != null) {
                scratch[0] = texture.glId;
                TextRenderer.gl.glDeleteTextures(1, scratch, 0);
                textures[t] = null;
            }
        }
    }

    public static void loadAll(int[] ids)
    {
        for (int i = 0; i < ids.length; i++) {
            loadTexture(ids[i]);
        }
    }

    /**
     * Loads sprite ids first to first+count-1; a count of 0 or less loads nothing.
     */
    public static void loadRange(int first, int count)
    {
        int last = first + count;
        for (int i = first; i < last; i++) {
            loadTexture(i);
        }
    }

    /**
     * After the GL names are deleted and the references dropped, it asks for a collection and
     * yields so that the freed memory can be reclaimed.
     */
    public static void deleteAllTextures()
    {
        for (int t = 0; t < textures.length; t++) {
            Texture texture = textures[t];
            if (texture != null) {
                scratch[0] = texture.glId;
                TextRenderer.gl.glDeleteTextures(1, scratch, 0);
                textures[t] = null;
            }
        }
        System.gc();
        Thread.yield();
    }

    public static void loadTexture(int id)
    {
        if (id >= 0) {
            short t = sprites[id].textureIndex;
            // A texture already uploaded is left alone; a format code outside the three cases
            // below leaves the slot null.
            if (textures[t] == null) {               
                switch (formats[t] & 0x0F) {
                    case Texture.PM_FORMAT_RGB565:
                        TextRenderer.gl.glGenTextures(1, scratch, 0);
                        BfcFile.selectFile(textureOffsets[t]);
                        // The stored width and height need their two bytes swapped before use.
                        short w = BfcFile.swapBytes(BfcFile.readShort());
                        short h = BfcFile.swapBytes(BfcFile.readShort());
                        // The slot is filled before the pixels are uploaded, so later calls see
                        // this texture as loaded.
                        Texture texture = new Texture(scratch[0], w, h);
                        textures[t] = texture;
                        // The buffer has the padded power-of-two size, and each stored row is
                        // copied to the start of a padded row. Example: w=100, h=50 gives a 128x64
                        // texture, a 16384-byte buffer, 200 bytes read per row and a step of 256;
                        // the padding stays zero.
                        byte[] buffer = new byte[texture.width * texture.height * 2];
                        int dstOffset = 0;
                        int pitch = w << 1;
                        int dstPitch = texture.width << 1;
                        for (int i = 0; i < h; i++) {
                            BfcFile.readBytes(buffer, dstOffset, pitch);
                            dstOffset += dstPitch;
                        }
                        ByteBuffer b = ByteBuffer.wrap(buffer);
                        TextRenderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.glId);
                        // Linear filtering and clamping to the edge stop sampling from wrapping
                        // around to the opposite side of the texture.
                        TextRenderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                        TextRenderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                        TextRenderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                        TextRenderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                        // Two bytes per pixel, packed as 5-6-5 RGB.
                        TextRenderer.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, texture.width, texture.height, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, b);
                        int error = TextRenderer.gl.glGetError();
                        if (error != 0) {
                            String s = "Texture load error " + error;
                        }
                        // Unbinds so that later GL calls do not change this texture.
                        TextRenderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
                        break;
                    case Texture.PM_FORMAT_RGBA8888:
                        TextRenderer.gl.glGenTextures(1, scratch, 0);
                        BfcFile.selectFile(textureOffsets[t]);
                        w = BfcFile.swapBytes(BfcFile.readShort());
                        h = BfcFile.swapBytes(BfcFile.readShort());
                        texture = new Texture(scratch[0], w, h);
                        textures[t] = texture;
                        buffer = new byte[texture.width * texture.height * 4];
                        dstOffset = 0;
                        // Four bytes per pixel, so a row of width w is w<<2 bytes.
                        pitch = w << 2;
                        dstPitch = texture.width << 2;
                        for (int i = 0; i < h; i++) {
                            BfcFile.readBytes(buffer, dstOffset, pitch);
                            dstOffset += dstPitch;
                        }
                        b = ByteBuffer.wrap(buffer);
                        TextRenderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.glId);
                        TextRenderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                        TextRenderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                        TextRenderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                        TextRenderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                        TextRenderer.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texture.width, texture.height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, b);
                        error = TextRenderer.gl.glGetError();
                        if (error != 0) {
                            String s = "Texture load error " + error;
                        }
                        TextRenderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
                        break;
                    case Texture.PM_FORMAT_RGBA5551:
                        TextRenderer.gl.glGenTextures(1, scratch, 0);
                        BfcFile.selectFile(textureOffsets[t]);
                        w = BfcFile.swapBytes(BfcFile.readShort());
                        h = BfcFile.swapBytes(BfcFile.readShort());
                        texture = new Texture(scratch[0], w, h);
                        textures[t] = texture;
                        buffer = new byte[texture.width * texture.height * 2];
                        dstOffset = 0;
                        // Two bytes per pixel, uploaded as RGBA with 5-5-5-1 packing.
                        pitch = w << 1;
                        dstPitch = texture.width << 1;
                        for (int i = 0; i < h; i++) {
                            BfcFile.readBytes(buffer, dstOffset, pitch);
                            dstOffset += dstPitch;
                        }
                        b = ByteBuffer.wrap(buffer);
                        TextRenderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.glId);
                        TextRenderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                        TextRenderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                        TextRenderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                        TextRenderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                        TextRenderer.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texture.width, texture.height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_5_5_5_1, b);
                        error = TextRenderer.gl.glGetError();
                        if (error != 0) {
                            String s = "Texture load error " + error;
                        }
                        TextRenderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
                        break;                    
                }
            }
        }
    }

    public static void drawSprite(int id, int x1, int y1)
    {
        // 65536 is a scale of 1.0 in 16.16, and 255 is full opacity.
        drawSpriteFull(id, x1, y1, false, 0, 255, 65536, 65536);

    }
    public static void drawScaled(int id, int x1, int y1, int scale)
    {
        drawSpriteFull(id, x1, y1, false, 0, 255, scale,scale);

    }
    public static void drawRotatedScaled(int id, int x1, int y1, int opacity, int scale)
    {
        drawSpriteFull(id, x1, y1, false, 0, opacity, scale,scale);
    }

    public static void drawScaledXY(int id, int x1, int y1, int scaleX, int scaleY)
    {
        drawSpriteFull(id, x1, y1, false, 0, 255, scaleX,scaleY);
    }

    /**
     * Draws sprite 613 at opacity 180 with no scaling.
     */
    public static void drawInverted(int x1, int y1)
    {
        drawSpriteFull(613, x1, y1, false, 0, 180, 65536, 65536);
    }
    /**
     * baseScaleX and baseScaleY are 16.16 scales, where 65536 means 1.0. A sprite whose flags
     * equal 0xFF00 skips the flag transform.
     */
    public static void drawSpriteFull(int id, int x1, int y1, boolean flipH, int rotation, int opacity, int baseScaleX, int baseScaleY)
    {
        // A negative id draws nothing.
        if (id >= 0) {
            SpriteInfo sprite = sprites[id];
            Texture texture = textures[sprite.textureIndex];
            // Uploads the texture on demand; if that fails (an unhandled format), nothing is
            // drawn.
            if (texture == null) {
                loadTexture(id);
                texture = textures[sprite.textureIndex];                
                if (texture == null) {
                    return;           
                }
            }
            int scaleX = baseScaleX;
            int scaleY = baseScaleY;
            if ((sprite.flags & 0xFFFF) != 65280) {
                // Bit 0 toggles the horizontal flip, and bits 1–2 add quarter turns. Example:
                // flags 0xFF03 toggle flipH, add 90 degrees, swap the scales, and opacity 255
                // becomes 254.
                int flip = (sprite.flags & 0x6) >> 1;
                flipH ^= (sprite.flags & 0x1) > 0;
                rotation += flip * 90;
                // The high byte scales opacity as opacity*byte/256. Example: opacity 255 with byte
                // 0x80 gives 127.
                opacity = opacity * (sprite.flags & 0xFF00) >> 16;
                // After an odd number of quarter turns the sprite's axes trade places, so the x
                // and y scales are swapped.
                if ((flip & 0x1) == 1) {
                    scaleX = baseScaleY;
                    scaleY = baseScaleX;
                }
            }
            // Brings the angle into 0..359; for example, -90 becomes 270 and 450 becomes 90.
            rotation %= 360;
            if (rotation < 0) {
                rotation += 360;
            }
            int blend = formats[sprite.textureIndex] & 0xF;
            // Textures whose format code is 2 are not drawn here.
            if (blend != 2) {
                // u0 == -1 means no texture coordinates have been worked out for this sprite yet;
                // after the first draw they and the blend mode stay on the sprite, so the blend
                // mode keeps the fastPath value from that draw.
                if (sprite.u0 == -1) {
                    int fxMode = 0;
                    // RGBA8888 uses simple blending, RGBA5551 uses fast blending only when
                    // fastPath is on, and RGB565 keeps mode 0.
                    switch (blend) {
                        case Texture.PM_FORMAT_RGBA8888:
                            fxMode = Texture.BLEND_SIMPLE;
                            break;
                        case Texture.PM_FORMAT_RGBA5551:
                            fxMode = TextRenderer.fastPath ? Texture.BLEND_FAST : Texture.BLEND_SIMPLE;
                            break;
                    }
                    sprite.blendMode = fxMode;
                    // Scaling the edges of the pixel rectangle by the padded texture size gives
                    // the texture coordinates for srcX..srcX+width and srcY..srcY+height.
                    sprite.u0 = SpriteAnimator.multiplyFixed(sprite.srcX << 16, texture.scaleX);
                    sprite.v0 = SpriteAnimator.multiplyFixed(sprite.srcY << 16, texture.scaleY);
                    sprite.u1 = SpriteAnimator.multiplyFixed((sprite.srcX + sprite.width) << 16, texture.scaleX);
                    sprite.v1 = SpriteAnimator.multiplyFixed((sprite.srcY + sprite.height) << 16, texture.scaleY);
                }
                TextRenderer.drawImage(texture.glId, sprite.blendMode, sprite.width, sprite.height, sprite.offsetX, sprite.offsetY, sprite.u0, sprite.v0, sprite.u1, sprite.v1, x1, y1, flipH, rotation, opacity, scaleX, scaleY);
            }
        }
    }
}
