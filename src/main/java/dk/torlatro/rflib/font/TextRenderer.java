package dk.torlatro.rflib.font;

import dk.torlatro.android.PMGraphics;
import dk.torlatro.rflib.data.SpriteAnimator;

import javax.microedition.khronos.opengles.GL10;

public final class TextRenderer
{
    public static GL10 gl;
    public static boolean fastPath;
    static {
        System.loadLibrary("rflib");
        fastPath=true;
    }

    // <editor-fold defaultstate="collapsed" desc=" Text Renderer ">
    // Draws word-wrapped text with font 3 starting at y; returns the index where drawing stopped, or -2 if the font is not loaded.
    public static int drawWrapped(int y, String text)
    {
        int firstChar = -2;
        if (!Font.isLoaded(3)) {
            return firstChar;
        }
        int height = 300;
        int intendedX = 56;
        int textWidth = 200;
        int len = text.length();
        int nlCount = 0;
        int prevIdxOffset = 0;
        boolean needAdvSubstr = false;
        boolean atStart = true;
        int i = 0;
        for (int maxY = height - (Font.lineHeight[3] + Font.leading[3] - 1); i < len && maxY > y; i += prevIdxOffset) {
            char c = text.charAt(i);
            switch (c) {
                case ' ':
                    prevIdxOffset = 1;
                    needAdvSubstr = false;
                    break;
                case '\n':
                    if (!atStart && nlCount > 0) {
                        y += Font.lineHeight[3] + Font.leading[3];
                        if (y > maxY) {
                            return i;
                        }
                    }
                    nlCount++;
                    prevIdxOffset = 1;
                    needAdvSubstr = false;
                    break;
                case '\u000f':
                    prevIdxOffset = 1;
                    needAdvSubstr = false;
                    break;
                default:
                    nlCount = 0;
                    prevIdxOffset = 0;
                    needAdvSubstr = true;
                    break;
            }
            if (needAdvSubstr) {
                int idx = -1;
                int w = Font.fitChars(textWidth, 3, text, i) + i;
                if (w > len) {
                    w = len;
                }
                int t;
                for (t = i; t < w; t++) {
                    if (text.charAt(t) == '\n') {
                        idx = t;
                        break;
                    } else {
                        if (text.charAt(t) == ' ' || text.charAt(t) == '\u000f') {
                            idx = t;
                        }
                    }
                }
                if (t >= len || idx <= 0 || text.charAt(t) == ' ' || text.charAt(t) == '\u000f') {
                    idx = t;
                }
                if (idx >= 200) {
                    idx = 200;
                    len = 0;
                }
                if (i > idx) {
                    i = idx;
                }
                drawGlyphs(intendedX, y, text, 3, i, idx);
                y += Font.lineHeight[3] + Font.leading[3];
                i = idx;
                prevIdxOffset = 0;
                atStart = false;
            }
            needAdvSubstr = false;
        }
        if (i < len && (text.charAt(i) != ' ' && text.charAt(i) != '\u000f')) {
            return i;
        }
        return i + 1;
    }

    public static final void initRenderer()
    {
        PMGraphics.init();
    }

    public static final void setDrawColor(int pmColor)
    {
        PMGraphics.setColor(pmColor);
    }

    public static final void setRgbColor(int red, int green, int blue)
    {
        PMGraphics.setColor(red, green, blue);
    }

    public static final void fillRect(int x, int y, int w, int h)
    {
        PMGraphics.fillRect(x, y, w, h);
    }

    public static void drawText(int x, int y, String text, int fontIdx)
    {
        drawGlyphs(x, y, text, fontIdx, 0, text.length());
    }
    private static void drawGlyphs(int x, int y, String text, int fontIdx, int startIdx, int endIdx)
    {
        int viewportH = PMGraphics.getClipHeight();
        int offsetY = PMGraphics.getClipY();
        if (Font.lineHeight[fontIdx] + y < offsetY || viewportH + offsetY < y) {
            return;
        }
        if (x == 32768) {
            x = (PMGraphics.getTargetWidth() - Font.measureWidth(text, fontIdx)) / 2;
        }
        TextureCache.loadTexture(Font.fontIds[fontIdx]);
        short t = TextureCache.sprites[Font.fontIds[fontIdx]].textureIndex;
        int blend = TextureCache.formats[t] & 0xF;
        int blendMode = 0;
        switch (blend) {
            case Texture.PM_FORMAT_RGBA8888:
                blendMode = Texture.BLEND_SIMPLE;
                break;
            case Texture.PM_FORMAT_RGBA5551:
                blendMode = fastPath ? Texture.BLEND_FAST : Texture.BLEND_SIMPLE;
                break;
        }
        int i = startIdx;
        for (; i < endIdx; i++) {
            char c = text.charAt(i);
            // The font tables hold codes 0..255; any other character is drawn as '?'.
            if (c > 255) c = '?';
            int nextX;
            if (x <= PMGraphics.getTargetWidth() && c != '\u000f') {
                short idx = Font.charIndex[fontIdx][c];
                if (Font.glyphWidths[fontIdx] == null) {
                    nextX = Font.avgWidth[fontIdx] + x + Font.charSpacing[fontIdx];
                } else {
                    nextX = Font.glyphWidths[fontIdx][c] + x + Font.charSpacing[fontIdx];
                }
                if (idx != -1) {
                    int cropH = Font.lineHeight[fontIdx];
                    int cropW;
                    if (Font.glyphWidths[fontIdx] == null) {
                        cropW = Font.avgWidth[fontIdx];
                    } else {
                        cropW = Font.glyphWidths[fontIdx][c];
                    }
                    Texture tex = TextureCache.textures[t];
                    int u0 = SpriteAnimator.multiplyFixed(Font.glyphX[fontIdx][idx] << 16, tex.scaleX);
                    int v0 = SpriteAnimator.multiplyFixed(Font.glyphRow[fontIdx][idx] * Font.lineHeight[fontIdx] << 16, tex.scaleY);
                    int u1 = SpriteAnimator.multiplyFixed(cropW << 16, tex.scaleX) + u0;
                    int v1 = v0 + SpriteAnimator.multiplyFixed(cropH << 16, tex.scaleY);
                    drawImage(tex.glId, blendMode, (short) cropW, (short) cropH, (short) 0, (short) 0, u0, v0, u1, v1, x, y, false, 0, 255, 65536, 65536);
                }
            } else {
                nextX = x;
            }
            x = nextX;
        }
    }

    public static final void drawImage(int textureId, int fxMode, short cropWidth, short cropHeight, short offsetX, short offsetY, int u0, int v0, int u1, int v1, int drawX, int drawY, boolean flipH, int rotation, int opacity, int scaleX, int scaleY)
    {
        PMGraphics.drawImage(textureId, fxMode, cropWidth, cropHeight, offsetX, offsetY, u0, v0, u1, v1, drawX, drawY, flipH, rotation, opacity, scaleX, scaleY);
    }

    // </editor-fold>
    
    public static final void setScreen(int camX, int camY, boolean repaintAll)
    {
        PMGraphics.setScreen(320, 480, camX, camY, repaintAll);
    }
    public static void bindGl(GL10 g){
        gl=g;
        String gpu = g.glGetString(GL10.GL_RENDERER) ;
        if(gpu.contains("PowerVR")){
            fastPath=false;
        }else if(gpu.contains("PixelFlinger")){

        }else if(gpu.contains("FIMG")){

        }
    }
    public static final void clear()
    {
        PMGraphics.clear();
    }
    public static final void setClip(int y, int w, int h)
    {
        PMGraphics.setClip(0, y, w, h);
    }
    public static final void fillCircle(int x, int y, int w, int h)
    {
        PMGraphics.fillArc(x, y, w, h, 0, 360);
    }
    public static final void flush()
    {
        PMGraphics.flush();
    }
    public static final void deinit()
    {
        PMGraphics.deinit();
    }
    public static final boolean isDirty()
    {
        return PMGraphics.isDirty();
    }
    public static final int getTargetWidth()
    {
        return PMGraphics.getTargetWidth();
    }
    public static final int getTargetHeight()
    {
        return PMGraphics.getTargetHeight();
    }

    public static final void resetTarget()
    {
        PMGraphics.setTarget(-1);
    }
}
