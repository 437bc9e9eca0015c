package dk.torlatro.android;

import android.graphics.Bitmap;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stands in for the device's OpenGL ES 1.x context (GL10), which the host has not got. It answers
 * the calls TextRenderer and TextureCache make: texture names, binds, uploads of RGB565, RGBA8888
 * and RGBA5551 pixels (kept per texture name as a Bitmap that PMGraphics draws from), deletes,
 * glGetError and glGetString. Any other call throws, so an unanswered call shows.
 */
public final class GlStandIn
{
    private static final Map<Integer, Bitmap> textures = new HashMap<Integer, Bitmap>();
    private static int lastName;
    private static int bound;

    /** The pixels uploaded for a texture name, or null. */
    public static synchronized Bitmap texture(int name)
    {
        return textures.get(name);
    }

    /**
     * A new context, as the device makes when the surface comes back after a pause: the textures
     * of the old one are gone (their names draw nothing), so the game must upload them again.
     */
    public static synchronized GL10 create()
    {
        textures.clear();
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> call(proxy, method.getName(), args));
    }

    private static synchronized Object call(Object proxy, String name, Object[] a)
    {
        switch (name) {
            case "glGenTextures":
                for (int i = 0; i < (Integer) a[0]; i++) {
                    ((int[]) a[1])[(Integer) a[2] + i] = ++lastName;
                }
                return null;
            case "glBindTexture":
                bound = (Integer) a[1];
                return null;
            case "glTexParameterf":
                return null;
            case "glTexImage2D":
                textures.put(bound, decode((Integer) a[3], (Integer) a[4], (Integer) a[7], (ByteBuffer) a[8]));
                return null;
            case "glDeleteTextures":
                for (int i = 0; i < (Integer) a[0]; i++) {
                    textures.remove(((int[]) a[1])[(Integer) a[2] + i]);
                }
                return null;
            case "glGetError":
                return GL10.GL_NO_ERROR;
            case "glGetString":
                return (Integer) a[0] == GL10.GL_RENDERER ? "GlStandIn (Android Bitmap)" : "";
            case "toString":
                return "GlStandIn";
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == a[0];
            default:
                throw new UnsupportedOperationException("GlStandIn: " + name);
        }
    }

    /** 16-bit pixels are read in the device's byte order (little-endian). */
    private static Bitmap decode(int w, int h, int type, ByteBuffer buffer)
    {
        ByteBuffer b = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        b.position(0);
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            int p;
            switch (type) {
                case GL10.GL_UNSIGNED_SHORT_5_6_5:
                    p = b.getShort() & 0xFFFF;
                    argb[i] = 0xFF000000 | five(p >> 11) << 16 | ((p >> 5 & 0x3F) * 255 / 63) << 8 | five(p);
                    break;
                case GL10.GL_UNSIGNED_SHORT_5_5_5_1:
                    p = b.getShort() & 0xFFFF;
                    argb[i] = ((p & 1) == 0 ? 0 : 0xFF000000) | five(p >> 11) << 16 | five(p >> 6) << 8 | five(p >> 1);
                    break;
                default: // GL_UNSIGNED_BYTE: R, G, B, A
                    argb[i] = (b.get() & 0xFF) << 16 | (b.get() & 0xFF) << 8 | (b.get() & 0xFF);
                    argb[i] |= (b.get() & 0xFF) << 24;
                    break;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int five(int v)
    {
        return (v & 0x1F) * 255 / 31;
    }
}
