package dk.torlatro.rflib.font;

import dk.torlatro.rflib.io.BfcFile;

public final class Font
{
     // <editor-fold defaultstate="collapsed" desc=" Static Variables ">
    public static int[] avgWidth;
    public static int[] charSpacing;
    public static int[] lineHeight;
    public static int[] baseline;
    protected static int[] fontIds;
    protected static int[] leading;
    protected static short[][] glyphX;
    protected static byte[][] glyphWidths;
    protected static byte[][] glyphRow;
    public static short[][] charIndex;
    private static boolean[] loaded;
               // </editor-fold>
    public static int fitChars(int width, int fontIdx, String text, int start)
    {
        if (loaded[fontIdx]) {
            int totalW = width;
            int len = text.length();
            char c;
            int i = start;
            for (; i < len; i++) {
                c = text.charAt(i);
                // The tables hold codes 0..255; any other character counts as '?'.
                if (c > 255) c = '?';
                if (c < 0) {
                    return (i - start) + 1;
                }
                totalW -= Font.glyphWidths[fontIdx][c];
                if (totalW < 0) {
                    break;
                }
                totalW -= Font.charSpacing[fontIdx];
            }
            return i - start;
        }
        else {
            return (width + Font.charSpacing[fontIdx]) / (Font.avgWidth[fontIdx] + Font.charSpacing[fontIdx]);
        }
    }

    public static int measureWidth(String text, int fontIdx)
    {
        if (!loaded[fontIdx]) {
            return text.length() * (Font.avgWidth[fontIdx] + Font.charSpacing[fontIdx]) - Font.charSpacing[fontIdx];
        }
        int len = text.length();
        int w = 0;
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            w += Font.glyphWidths[fontIdx][c > 255 ? '?' : c];
        }
        return w + (len - 1) * Font.charSpacing[fontIdx];
    }

    public static void allocate()
    {
        charIndex = new short[4][];
        avgWidth = new int[4];
        lineHeight = new int[4];
        charSpacing = new int[4];
        baseline = new int[4];
        loaded = new boolean[4];
        fontIds = new int[4];
        for (int i = 0; i < 4; i++) {
            fontIds[i] = -1;
        }
        leading = new int[4];
        glyphX = new short[4][];
        glyphWidths = new byte[4][];
        glyphRow = new byte[4][];
    }
    public static void loadFont(int id, short textureId, short widthFile, byte defaultWidth, short indexFile, int spacing, int lead)
    {
        Font.charIndex[id] = new short[256];
        Font.glyphWidths[id] = new byte[256];
        byte[] widths = BfcFile.readFile(widthFile);
        short[] chars = BfcFile.readShortArray(indexFile);
        int count = chars.length;
        Font.fontIds[id] = textureId;
        TextureCache.loadTexture(Font.fontIds[id]);
        Font.glyphX[id] = new short[count];
        Font.glyphRow[id] = new byte[count];
        for (short c = 0; c < 256; c++) {
            Font.charIndex[id][c] = -1;
            Font.glyphWidths[id][c] = defaultWidth;
        }
        int texWidth = TextureCache.getWidth(Font.fontIds[id]);
        short x = 0;
        int row = 0;
        for (short i = 0; i < count; i++) {
            short c = chars[i];
            Font.charIndex[id][c] = i;
            Font.glyphWidths[id][c] = widths[i];
            if (widths[i] + x > texWidth) {
                x = 0;
                row++;
            }
            Font.glyphRow[id][i] = (byte) row;
            Font.glyphX[id][i] = x;
            x += widths[i];
        }
        Font.lineHeight[id] = TextureCache.getHeight(Font.fontIds[id]) / (row + 1);
        Font.avgWidth[id] = TextureCache.getWidth(Font.fontIds[id]) / count;
        Font.charSpacing[id] = spacing;
        Font.leading[id] = lead;
        Font.loaded[id] = true;

        if (!loaded[id]) {
            Font.avgWidth[id] = 0;
        }
    }

    public static boolean isLoaded(int fontId)
    {
        return fontIds[fontId] >= 0;
    }

    public static String[] wrapLines(int width, String text, int fontIdx)
    {
        int[] lineStarts;
        if (Font.fontIds[fontIdx] == -1) {
            // Without a font there is nothing to draw the text with: no lines.
            lineStarts = new int[0];
        } else {
            int textLength = text.length();
            // Each line starts at its own index of the text.
            int capacity = textLength;
            if (capacity < 10) {
                capacity = 10;
            }
            int[] startIdx = new int[capacity];
            int startCount = 0;
            int nlCount = 0;
            int prevIdxOffset = 0;
            boolean needAdvSubstr = false;
            boolean atStart = true;
            int i = 0;
            for (; i < textLength; i += prevIdxOffset) {
                char c = text.charAt(i);
                switch (c) {
                    case ' ':
                        prevIdxOffset = 1;
                        needAdvSubstr = false;
                        break;                    
                    case '\u000f':
                        prevIdxOffset = 1;
                        needAdvSubstr = false;
                        break;
                    case '\n':
                        if (atStart == false && nlCount > 0) {
                            startIdx[startCount++] = i;
                        }
                        nlCount++;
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
                    atStart = false;
                    int nlIdx = -1;
                    int w = Font.fitChars(width, fontIdx, text, i) + i;
                    if (w > textLength) {
                        w = textLength;
                    }
                    int idx = w;
                    //Find existing NL
                    int t = i;
                    for (; t < w; t++) {
                        char ch = text.charAt(t);
                        if (ch == '\n') {
                            nlIdx = t;
                            break;
                        }else
                        if (ch == ' ' || ch == '\u000f') {
                            nlIdx = t;
                        }
                    }
                                           
                    
                    if ((t < textLength) && (nlIdx > 0)) {
                        idx = nlIdx;
                    }
                    
                    if (idx >= 99999) {
                        idx = 99999;
                        textLength = 0;
                    }

                    if (i > idx) {
                        i = idx;
                    }
                    startIdx[startCount++] = i;

                    i = idx;
                }

                needAdvSubstr = false;
            }

            lineStarts = new int[startCount];
            for (int a = 0; a < startCount; a++) {
                lineStarts[a] = startIdx[a];
            }
        }        

        String[] lines = new String[lineStarts.length];
        for (int i = 0; i < lineStarts.length; i++) {
            if (i == lineStarts.length - 1) {
                lines[i] = text.substring(lineStarts[i]);
            } else {
                lines[i] = text.substring(lineStarts[i], lineStarts[i + 1]);
            }
        }
        return lines;
    }
}
