package dk.torlatro.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Stands in for the game's native renderer (the natives of the "rflib" library behind
 * TextRenderer). It draws the 320x480 game screen with android.graphics.Canvas on the Bitmap
 * {@link #screen}, which the start can save as a PNG (real pixels only in Robolectric's native
 * graphics mode): fills and ellipses in the current colour, and images from the texture pixels
 * that GlStandIn kept, all within the clip. Frame contract: setTarget(-1) clears the dirty flag,
 * flush() sets it, isDirty() reads it.
 */
public final class PMGraphics
{
    public static Bitmap screen;
    private static Canvas canvas;
    private static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private static int color = 0xFF000000;
    private static int clipX, clipY, clipW = 320, clipH = 480;
    private static boolean dirty;

    public static void init()
    {
        if (screen == null) {
            screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(screen);
        }
    }

    /** Nothing native to free; the screen stays readable. */
    public static void deinit()
    {
    }

    public static void setColor(int rgb)
    {
        color = 0xFF000000 | rgb;
    }

    public static void setColor(int r, int g, int b)
    {
        color = 0xFF000000 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

    public static void setClip(int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    public static int getClipY()
    {
        return clipY;
    }

    public static int getClipHeight()
    {
        return clipH;
    }

    public static int getTargetWidth()
    {
        return 320;
    }

    public static int getTargetHeight()
    {
        return 480;
    }

    /** Only -1, the screen, is used: a new frame begins. */
    public static void setTarget(int target)
    {
        dirty = false;
    }

    /**
     * The device shows the 320x480 screen at offX/offY of a w x h surface; the screen Bitmap is
     * that 320x480 area itself, so there is nothing to change here.
     */
    public static void setScreen(int w, int h, int offX, int offY, boolean highDensity)
    {
    }

    public static boolean isDirty()
    {
        return dirty;
    }

    public static void flush()
    {
        dirty = true;
    }

    public static void clear()
    {
        begin().drawColor(color);
        canvas.restore();
    }

    public static void fillRect(int x, int y, int w, int h)
    {
        paint.setColor(color);
        begin().drawRect(x, y, x + w, y + h, paint);
        canvas.restore();
    }

    public static void fillArc(int x, int y, int w, int h, int start, int arc)
    {
        paint.setColor(color);
        begin().drawArc(new RectF(x, y, x + w, y + h), start, arc, true, paint);
        canvas.restore();
    }

    /**
     * u/v are 16.16 fractions of the power-of-two texture, scales 16.16 (65536 = 1.0). The image
     * (w x h, its top-left corner at offX/offY from the draw point) is flipped, turned clockwise by
     * rotDeg and scaled about the draw point x/y. fxMode 0 (RGB565), 1 (RGBA5551) and 2 (RGBA8888)
     * all blend by the pixels' own alpha, which is opaque or one bit for the first two.
     */
    public static void drawImage(int glTex, int fxMode, short w, short h, short offX, short offY, int u0, int v0,
            int u1, int v1, int x, int y, boolean flipH, int rotDeg, int opacity, int scaleX, int scaleY)
    {
        Bitmap tex = GlStandIn.texture(glTex);
        if (tex == null) {
            return;
        }
        int tw = tex.getWidth();
        int th = tex.getHeight();
        Rect src = new Rect(texel(u0, tw), texel(v0, th), texel(u1, tw), texel(v1, th));
        Canvas c = begin();
        c.translate(x, y);
        c.rotate(rotDeg);
        c.scale((flipH ? -scaleX : scaleX) / 65536f, scaleY / 65536f);
        paint.setAlpha(Math.max(0, Math.min(255, opacity)));
        c.drawBitmap(tex, src, new RectF(offX, offY, offX + w, offY + h), paint);
        canvas.restore();
    }

    private static int texel(int uv, int size)
    {
        return (int) (((long) uv * size + 32768) >> 16);
    }

    /** The canvas, clipped to the clip rectangle until the caller's canvas.restore(). */
    private static Canvas begin()
    {
        if (canvas == null) {
            init();
        }
        canvas.save();
        canvas.clipRect(clipX, clipY, clipX + clipW, clipY + clipH);
        return canvas;
    }
}
