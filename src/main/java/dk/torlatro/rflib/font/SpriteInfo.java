package dk.torlatro.rflib.font;

/**
 * One entry of the sprite index that TextureCache.loadIndex reads: its texture slot, size, flags,
 * place in the texture and draw offset, plus the texture coordinates and blend mode that
 * TextureCache.drawSpriteFull computes on first draw.
 */
public final class SpriteInfo
{
    public short textureIndex;
    public short width;
    public short height;
    public short flags;
    public short srcX;
    public short srcY;
    public short offsetX;
    public short offsetY;
    /**
     * -1 until the coordinates have been computed.
     */
    public int u0 = -1;
    public int v0;
    public int u1;
    public int v1;
    public int blendMode;
}
