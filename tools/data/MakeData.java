// Builds the asset banks src/main/assets/head.bfc and 0.bfc (read by rflib/io/BfcFile) from the
// plain input in tools/data (strings/<lang>.txt, scenes.txt, sprites.txt, tiles.txt) and from
// placeholder art drawn with java.awt (glyphs from Debian's DejaVu fonts). Run from the repository root:
//   java tools/data/MakeData.java [inputDir [outputDir]]
// Layouts follow the readers; see the comment above each part.
import java.awt.*;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.function.Consumer;

public class MakeData {
    static String in = "tools/data", out = "src/main/assets";
    static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans";
    static final int N = 634, PAGE = 512;
    static final Map<Short, byte[]> files = new LinkedHashMap<>(); // entry id -> data; one array may serve several ids
    static final BufferedImage[] img = new BufferedImage[N];
    static final int[][] off = new int[N][];      // offsetX, offsetY added to the draw point
    static final int[][] spr = new int[N][];      // texture, srcX, srcY

    public static void main(String[] a) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (a.length > 0) in = a[0];
        if (a.length > 1) out = a[1];
        art(); tiles(); pack(); fonts(); index(); tables(); strings(); scenes(); write();
    }

    // ---------------------------------------------------------------- drawing helpers
    static Graphics2D g(BufferedImage b) {
        Graphics2D g = b.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    static BufferedImage pic(int w, int h, Consumer<Graphics2D> p) {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gr = g(b);
        p.accept(gr);
        gr.dispose();
        return b;
    }

    static Color c(int rgb) { return new Color(rgb); }

    static boolean dark(int rgb) {
        return ((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000 < 150;
    }

    /** Centred text in the box (x,y,w,h), lines split at \n, largest bold size up to max that fits. */
    static void text(Graphics2D g, String s, int x, int y, int w, int h, int max, int bg) {
        String[] ls = s.split("\n");
        Font f = null;
        FontMetrics fm = null;
        for (int size = max; size >= 6; size--) {
            f = new Font("DejaVu Sans", Font.BOLD, size);
            fm = g.getFontMetrics(f);
            int wide = 0;
            for (String l : ls) wide = Math.max(wide, fm.stringWidth(l));
            if (wide <= w - 2 && fm.getHeight() * ls.length <= h) break;
        }
        g.setFont(f);
        g.setColor(dark(bg) ? Color.WHITE : Color.BLACK);
        int lh = fm.getHeight(), ty = y + (h - lh * ls.length) / 2 + fm.getAscent();
        for (String l : ls) {
            g.drawString(l, x + (w - fm.stringWidth(l)) / 2, ty);
            ty += lh;
        }
    }

    /** One solid shape (r rect, o rounded, e ellipse; colour -1 = none) with a centred label. */
    static BufferedImage box(int w, int h, char s, int fill, int line, String label) {
        return pic(w, h, gr -> {
            Shape sh = s == 'e' ? new Ellipse2D.Float(1, 1, w - 2, h - 2)
                    : s == 'o' ? new RoundRectangle2D.Float(1, 1, w - 2, h - 2, Math.min(12, h / 2), Math.min(12, h / 2))
                    : new Rectangle2D.Float(0, 0, w, h);
            gr.setColor(c(fill));
            if (fill >= 0) gr.fill(sh);
            gr.setColor(c(line));
            gr.setStroke(new BasicStroke(2));
            if (line >= 0) gr.draw(sh);
            if (label != null) text(gr, label, 2, 1, w - 4, h - 2, Math.min(30, h * 7 / 10 / label.split("\n").length), fill < 0 ? 0xFFFFFF : fill);
        });
    }

    static void tl(int id, BufferedImage b) { img[id] = b; off[id] = new int[2]; }
    static void ce(int id, BufferedImage b) { img[id] = b; off[id] = new int[]{-b.getWidth() / 2, -b.getHeight() / 2}; }

    // ---------------------------------------------------------------- sprites 0..83, 511..629
    // The plain ones come from sprites.txt; these are drawn in loops or from several parts. Anchors:
    // tl = top-left corner at the draw point, ce = centred on it, as the code places each.
    static void art() throws IOException {
        for (String l : Files.readAllLines(Paths.get(in, "sprites.txt"), StandardCharsets.UTF_8)) {
            String[] w = l.trim().split("\\s+", 7);
            if (l.startsWith("#") || w.length < 7) continue;
            for (String id : w[0].split(",")) {
                int i = Integer.parseInt(id), x = Integer.parseInt(w[2].split("x")[0]), y = Integer.parseInt(w[2].split("x")[1]);
                img[i] = box(x, y, w[3].charAt(0), hex(w[4]), hex(w[5]), w[6].equals("-") ? null : w[6].replace("\\n", "\n").replace("#", id));
                String[] o = (w[1].equals("t") ? "0,0" : w[1].equals("c") ? -x / 2 + "," + -y / 2 : w[1]).split(",");
                off[i] = new int[]{Integer.parseInt(o[0]), Integer.parseInt(o[1])};
            }
        }
        ce(0, pic(320, 480, gr -> { gr.drawImage(box(320, 480, 'r', 0x1B3A4B, -1, null), 0, 0, null);
            text(gr, "THE END\nend-of-game screen (0)", 10, 20, 300, 70, 24, 0x1B3A4B); }));
        for (int b : new int[]{26, 45}) // more-games frame with its FREE, BUY and VIDEO buttons where their touch areas are
            ce(b, pic(320, 320, gr -> { gr.setColor(Color.WHITE); gr.setStroke(new BasicStroke(4));
                gr.drawRoundRect(2, 2, 316, 316, 20, 20);
                gr.drawImage(box(60, 45, 'o', 0x2E7D32, 0xFFFFFF, "FREE"), 19, 117, null);
                gr.drawImage(box(60, 45, 'o', 0xF57C00, 0xFFFFFF, "BUY"), 246, 117, null);
                gr.drawImage(box(47, 49, 'o', 0xC62828, 0xFFFFFF, "VIDEO"), 134, 276, null); }));
        tl(61, pic(40, 54, gr -> { gr.setColor(c(0xE0C068)); gr.fillRect(0, 0, 40, 54); gr.setColor(c(0x4CAF50)); gr.fillRect(0, 0, 40, 6); }));
        ce(612, pic(27, 27, gr -> { gr.setColor(c(0xFFEB3B)); gr.setStroke(new BasicStroke(4)); gr.drawOval(3, 3, 21, 21); }));
        // player (camera/Sprites): the rows of 2862 are 511..570 (idle, left, right, up, down,
        // teleport, -, win, hit, sinking x4), drawn centred in the 27 px cell
        String[] row = {"P", "<", ">", "^", "v", "T", "", "WIN", "X", "~", "~", "~", "~"};
        int[] len = {1, 4, 4, 4, 4, 4, 0, 4, 2, 9, 9, 6, 9};
        int id = 511;
        for (int r = 0; r < 13; r++)
            for (int f = 0; f < len[r]; f++, id++) {
                int sz = r == 7 ? 47 : r == 5 ? 21 - f * 4 : r >= 9 ? 21 - f * 12 / len[r] : 21;
                tl(id, box(sz, sz, 'e', r == 7 ? (f % 2 == 0 ? 0xFFC107 : 0xFFEB3B) : r == 5 ? 0xE040FB : r == 8 ? 0xE53935
                        : r >= 9 ? 0x0D47A1 : 0xFFEB3B, 0x000000, row[r]));
            }
        // gate markers (MarkerRenderer): per tileset 4 column frames (drawn one cell up, 27x81) then
        // 4 row frames (drawn one cell left, 81x27); frame 0 open ... frame 3 closed
        for (int t = 0; t < 2; t++)
            for (int o = 0; o < 2; o++)
                for (int f = 0; f < 4; f++) {
                    int ff = f, w = o == 0 ? 27 : 81, h = o == 0 ? 81 : 27, col = t == 0 ? 0x5D4037 : 0x37474F;
                    tl(575 + t * 8 + o * 4 + f, pic(w, h, gr -> {
                        gr.setColor(c(col));
                        if (w == 27) gr.fillRect(12, 0, 3, 81); else gr.fillRect(0, 12, 81, 3);
                        int x = w == 27 ? 0 : 27, y = w == 27 ? 27 : 0;
                        gr.setColor(c(new int[]{0x00E676, 0xFFEB3B, 0xFF9800, 0xD50000}[ff]));
                        if (ff == 0) { gr.setStroke(new BasicStroke(3)); gr.drawRect(x + 2, y + 2, 23, 23); }
                        else gr.fillRect(x + 1, y + 1 + (3 - ff) * 8, 25, 25 - (3 - ff) * 8);
                        text(gr, ff == 0 ? "open" : ff == 3 ? "shut" : "", x, y, 27, 27, 8, ff == 0 ? 0x5DBB4C : 0xD50000);
                    }));
                }
        // timed hazards (SpriteManager): tileset 0 591-596, tileset 1 597-602; frames 0-1 idle,
        // 2-3 rising, 4-5 dangerous
        for (int f = 0; f < 12; f++) {
            int k = f % 6 / 2, ff = f;
            tl(591 + f, pic(27, 27, gr -> {
                gr.setColor(c(new int[]{0x757575, 0xFF9800, 0xD50000}[k]));
                int hh = 6 + k * 8 + (ff % 2) * 2;
                for (int x = 0; x < 3; x++) gr.fillPolygon(new int[]{2 + x * 8, 6 + x * 8, 10 + x * 8}, new int[]{25, 25 - hh, 25}, 3);
                if (k == 2) text(gr, "!", 0, 0, 27, 10, 9, 0xFFFFFF);
            }));
        }
    }

    static int hex(String s) { return s.equals("-") ? -1 : Integer.parseInt(s, 16); }

    // ---------------------------------------------------------------- tiles 84..510
    // GameFlow.loadSpawnTables reads one s16 stream per tileset over types 0..77: a static type
    // takes one sprite (27x54: top face, then its side below), an animated type takes two per slot
    // (top face 27x27 drawn at the cell, side face 27x27 drawn 27 px lower by TileMap.drawFrame).
    static final int[][] ANIM = {
        {4, 4, 5, 4, 10, 4, 11, 4, 12, 4, 13, 4, 14, 4, 15, 4, 18, 4, 19, 4, 22, 4, 23, 4, 24, 4, 25, 4, 26, 4, 29, 4,
         32, 4, 35, 4, 38, 4, 39, 4, 52, 4, 53, 4, 54, 4, 75, 4},
        {1, 2, 11, 4, 12, 4, 13, 4, 14, 4, 52, 2, 53, 2, 54, 2, 55, 4, 56, 4, 57, 4, 58, 4, 60, 4, 61, 4, 62, 4, 63, 4, 75, 4}};
    static final int[][] PAL = { // floor top/side, wall top/side, water top/side
        {0x5DBB4C, 0x8B5A2B, 0x9E9E9E, 0x5D4037, 0x2E86DE, 0x1F5FA0},
        {0xEAF6FB, 0x9FB6C3, 0x78909C, 0x37474F, 0x1E4FA8, 0x163A7A}};

    static void tiles() throws IOException {
        String[] kind = new String[78];
        for (int t = 0; t < 78; t++) kind[t] = new String[]{"floor", "wall", "water"}[t % 3];
        for (String l : Files.readAllLines(Paths.get(in, "tiles.txt"))) {
            String[] p = l.trim().split("\\s+");
            if (l.startsWith("#") || p.length < 2) continue;
            for (int i = 1; i < p.length; i++) {
                String[] r = p[i].split("-");
                for (int t = Integer.parseInt(r[0]); t <= Integer.parseInt(r[r.length - 1]); t++) kind[t] = p[0];
            }
        }
        int id = 84;
        short[][] stream = new short[2][];
        for (int ts = 0; ts < 2; ts++) {
            List<Short> s = new ArrayList<>();
            for (int t = 0; t < 78; t++) {
                int slots = 0;
                for (int i = 0; i < ANIM[ts].length; i += 2) if (ANIM[ts][i] == t) slots = ANIM[ts][i + 1];
                if (slots == 0) {
                    BufferedImage b = new BufferedImage(27, 54, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D gr = g(b);
                    gr.drawImage(face(ts, kind[t], 0, false), 0, 0, null);
                    gr.drawImage(face(ts, kind[t], 0, true), 0, 27, null);
                    s.add((short) id);
                    tl(id++, b);
                } else for (int f = 0; f < 2 * slots; f++) {
                    s.add((short) id);
                    tl(id++, face(ts, kind[t], f / 2, f % 2 == 1));
                }
                for (int i = s.size() - Math.max(1, 2 * slots); kind[t].equals("water") && i < s.size(); i++) off[s.get(i)][1] = -27;
            }
            stream[ts] = new short[s.size()];
            for (int i = 0; i < s.size(); i++) stream[ts][i] = s.get(i);
            if (id != (ts == 0 ? 330 : 511)) throw new IllegalStateException("tile sprite count " + id);
        }
        files.put((short) 20546, shorts(stream[0]));
        files.put((short) 15238, shorts(stream[1]));
    }

    /**
     * One 27x27 face of a tile kind in tileset ts, animation frame f. Kinds show on their own cell:
     * a wall (height 121, drawn a cell up) shows its side face and only a lip on
     * the cell behind; water (height 119, drawn a cell down) is shifted up by its offsetY.
     */
    static BufferedImage face(int ts, String k, int f, boolean side) {
        int[] p = PAL[ts];
        boolean wall = k.equals("wall"), water = k.equals("water");
        int base = wall ? 2 : water ? 4 : 0;
        return pic(27, 27, gr -> {
            if (wall && !side) { gr.setColor(c(p[2])); gr.fillRect(0, 21, 27, 6); return; }
            gr.setColor(c(p[base + (side && !wall ? 1 : 0)]));
            gr.fillRect(0, 0, 27, 27);
            gr.setColor(c(side && !wall ? 0x000000 : p[base + 1]));
            if (!water && !wall) gr.drawRect(0, 0, 26, 26);
            if (side && !wall) return;
            gr.setStroke(new BasicStroke(2));
            switch (k) {
                case "teleport" -> { gr.setColor(c(0xD500F9)); gr.setStroke(new BasicStroke(4)); gr.drawOval(4, 4, 19, 19); text(gr, "T", 4, 4, 19, 19, 10, 0xFFFFFF); }
                case "gate" -> { gr.setColor(c(0x424242)); gr.fillRect(1, 1, 25, 4); gr.fillRect(1, 22, 25, 4); }
                case "hazard" -> { gr.setColor(c(0xB71C1C)); gr.setStroke(new BasicStroke(3)); gr.drawRect(4, 4, 19, 19); }
                case "flag" -> { gr.setColor(c(0x8E24AA)); gr.fillRect(7, 4, 2, 20); gr.fillPolygon(new int[]{9, 22, 9}, new int[]{4, 9, 14}, 3); }
                case "switch" -> { gr.setColor(c(0xE53935)); gr.fillOval(5, 5, 17, 17); gr.setColor(Color.BLACK); gr.drawOval(5, 5, 17, 17); }
                case "pressed" -> { gr.setColor(c(0x7F0000)); gr.fillOval(8, 8, 11, 11); }
                case "goal" -> { // a star, pulsing over the frames
                    Polygon star = new Polygon();
                    for (int i = 0; i < 10; i++) star.addPoint((int) Math.round(13.5 + (12 - f % 2 * 2) * (i % 2 == 0 ? 1 : 0.45) * Math.cos(Math.PI / 5 * i - Math.PI / 2)),
                            (int) Math.round(13.5 + (12 - f % 2 * 2) * (i % 2 == 0 ? 1 : 0.45) * Math.sin(Math.PI / 5 * i - Math.PI / 2)));
                    gr.setColor(c(0xFFC107)); gr.fill(star); gr.setColor(Color.BLACK); gr.setStroke(new BasicStroke(1)); gr.draw(star);
                }
                default -> {
                    if (!k.startsWith("turn")) break;
                    // bar from the middle of one side to the centre, then out through the other
                    gr.setColor(c(f % 2 == 0 ? 0xFF6D00 : 0xFFAB40));
                    gr.setStroke(new BasicStroke(7, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
                    int x = k.contains("left") ? 0 : 27, y = k.contains("up") ? 0 : 27;
                    gr.drawPolyline(new int[]{x, 13, 13}, new int[]{13, 13, y}, 3);
                }
            }
        });
    }

    // ---------------------------------------------------------------- packing
    static final List<int[]> tex = new ArrayList<>(); // format, data id (as int)

    /**
     * Packs the distinct sprite images into 512x512 RGBA5551 pages (best-fitting shelf first),
     * equal images sharing pixels; full-screen pictures get an RGB565 texture each.
     */
    static void pack() {
        Map<String, int[]> seen = new HashMap<>();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < N; i++) if (img[i] != null) ids.add(i);
        ids.sort((p, q) -> img[q].getHeight() - img[p].getHeight());
        List<BufferedImage> pages = new ArrayList<>();
        List<Integer> used = new ArrayList<>();
        List<int[]> shelves = new ArrayList<>(); // page, y, height, next x
        for (int i : ids) {
            BufferedImage b = img[i];
            int w = b.getWidth(), h = b.getHeight();
            String key = w + "x" + h + ":" + Arrays.toString(b.getRGB(0, 0, w, h, null, 0, w));
            int[] at = seen.get(key);
            if (at == null && w == 320 && h == 480) {
                at = new int[]{texture(b, 11), 0, 0};
            } else if (at == null) {
                int[] sh = null;
                for (int[] s : shelves) if (s[2] >= h && s[3] + w <= PAGE && (sh == null || s[2] < sh[2])) sh = s;
                if (sh == null) {
                    int p = 0;
                    while (p < used.size() && used.get(p) + h > PAGE) p++;
                    if (p == used.size()) { pages.add(new BufferedImage(PAGE, PAGE, BufferedImage.TYPE_INT_ARGB)); used.add(0); }
                    shelves.add(sh = new int[]{p, used.get(p), h, 0});
                    used.set(p, used.get(p) + h + 1);
                }
                Graphics2D pg = pages.get(sh[0]).createGraphics();
                pg.drawImage(b, sh[3], sh[1], null);
                pg.dispose();
                at = new int[]{-1 - sh[0], sh[3], sh[1]};
                sh[3] += w + 1;
            }
            seen.put(key, at);
            spr[i] = at;
        }
        int first = tex.size();
        for (BufferedImage p : pages) texture(p, 13);
        for (int i = 0; i < N; i++) if (spr[i] != null && spr[i][0] < 0) spr[i] = new int[]{first - 1 - spr[i][0], spr[i][1], spr[i][2]};
        System.out.println(seen.size() + " distinct images, " + pages.size() + " pages");
    }

    /**
     * Texture data (TextureCache.loadTexture): width, height as little-endian u16, then the rows
     * (those below the last non-transparent one left out): format 12 RGBA8888 as R, G, B, A bytes;
     * 11 RGB565 and 13 RGBA5551 (alpha bit 0) as little-endian u16, the byte order GL reads.
     */
    static int texture(BufferedImage p, int format) {
        int w = p.getWidth(), h = 0;
        for (int yy = 0; yy < p.getHeight(); yy++) for (int xx = 0; xx < w; xx++) if ((p.getRGB(xx, yy) >>> 24) != 0) h = yy + 1;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(w); o.write(w >> 8); o.write(h); o.write(h >> 8);
        for (int yy = 0; yy < h; yy++)
            for (int xx = 0; xx < w; xx++) {
                int v = p.getRGB(xx, yy), v16 = format == 11 ? (v >> 8 & 0xF800) | (v >> 5 & 0x7E0) | (v >> 3 & 0x1F)
                        : v >>> 31 == 0 ? 0 : (v >> 8 & 0xF800) | (v >> 5 & 0x7C0) | (v >> 2 & 0x3E) | 1;
                if (format != 12) { o.write(v16); o.write(v16 >> 8); }
                else { o.write(v >> 16); o.write(v >> 8); o.write(v); o.write(v >>> 24); }
            }
        int dataId = 1000 + tex.size();
        tex.add(new int[]{format, dataId});
        files.put((short) dataId, o.toByteArray());
        return tex.size() - 1;
    }

    // ---------------------------------------------------------------- fonts 0..3
    // Font.loadFont: index file = N s16 char codes, width file = N s8; glyphs packed left to right
    // in rows as wide as the font sprite (a row breaks where width + x passes it), line height =
    // sprite height / rows; the sprite sits at (0,0) of its own texture. Glyph widths include
    // -spacing px of padding, which holds the outline.
    static void fonts() throws Exception {
        font(0, 630, (short) 65, (short) 20125, "-Bold", 15, 3, 0xFFFFFF);
        font(1, 631, (short) -31113, (short) -14165, "-Bold", 15, 3, 0xFFE14D);
        font(2, 632, (short) 24743, (short) 11899, "", 11, 1, 0xFFFFFF);
        font(3, 633, (short) -16847, (short) -3859, "", 13, 2, 0xFFFFFF);
    }

    static void font(int n, int sprite, short widthId, short indexId, String face, float size, int pad, int rgb) throws Exception {
        Font f = Font.createFont(Font.TRUETYPE_FONT, new File(DEJAVU + face + ".ttf")).deriveFont(size);
        FontMetrics fm = g(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)).getFontMetrics(f);
        List<Character> cs = new ArrayList<>();
        for (char ch = 32; ch < 256; ch++) if (ch < 127 || ch >= 160) cs.add(ch);
        int W = 256, lh = fm.getAscent() + fm.getDescent() + 2, x = 0, row = 0;
        byte[] wid = new byte[cs.size()];
        short[] idx = new short[cs.size()];
        int[][] pos = new int[cs.size()][];
        for (int i = 0; i < cs.size(); i++) {
            wid[i] = (byte) (fm.charWidth(cs.get(i)) + pad);
            idx[i] = (short) (char) cs.get(i);
            if (wid[i] + x > W) { x = 0; row++; }
            pos[i] = new int[]{x, row};
            x += wid[i];
        }
        int rows = row + 1;
        BufferedImage b = pic(W, rows * lh, gr -> {
            gr.setFont(f);
            for (int i = 0; i < pos.length; i++) {
                String s = "" + cs.get(i);
                int gx = pos[i][0] + pad / 2, gy = pos[i][1] * lh + 1 + fm.getAscent();
                gr.setClip(pos[i][0], pos[i][1] * lh, wid[i], lh);
                gr.setColor(Color.BLACK);
                for (int d = 0; d < 9 && pad >= 2; d++) gr.drawString(s, gx + d % 3 - 1, gy + d / 3 - 1);
                if (pad < 2) gr.drawString(s, gx + 1, gy + 1);
                gr.setColor(c(rgb));
                gr.drawString(s, gx, gy);
            }
        });
        img[sprite] = b;
        off[sprite] = new int[]{0, 0};
        spr[sprite] = new int[]{texture(b, 12), 0, 0};
        files.put(widthId, wid);
        files.put(indexId, shorts(idx));
        System.out.println("font " + n + ": " + cs.size() + " glyphs, line height " + lh + ", " + rows + " rows");
    }

    // ---------------------------------------------------------------- sprite index 4278
    // TextureCache.loadIndex: s16 S, s16 T; S x 8 s16 (texture, w, h, flags, srcX, srcY,
    // offsetX, offsetY); T x (u8 format, s16 data id, s16 size). Flags 0xFF00 = drawn as is.
    static void index() {
        DataOut o = new DataOut();
        o.s(N); o.s(tex.size());
        for (int i = 0; i < N; i++) {
            if (img[i] == null) throw new IllegalStateException("no sprite " + i);
            o.s(spr[i][0]); o.s(img[i].getWidth()); o.s(img[i].getHeight()); o.s(0xFF00);
            o.s(spr[i][1]); o.s(spr[i][2]); o.s(off[i][0]); o.s(off[i][1]);
        }
        for (int[] t : tex) { o.b(t[0]); o.s(t[1]); o.s(Math.min(32767, files.get((short) t[1]).length)); }
        files.put((short) 4278, o.bytes());
    }

    // ---------------------------------------------------------------- other tables
    static void tables() {
        short[] cos = new short[360], sin = new short[360], kc = new short[360];
        for (int i = 0; i < 360; i++) {
            double r = Math.toRadians(i);
            // TrigTable.init: entry << 2 is 16.16; its sin(i) gives entry i and cos(i) entry i - 90,
            // which FixedMath and BoundedCounter use rightly with cosine content
            cos[i] = (short) Math.round(16384 * Math.cos(r));
            sin[i] = (short) Math.round(1000 * Math.sin(r));
            kc[i] = (short) Math.round(1000 * Math.cos(r));
        }
        files.put(crc("cos.bin"), shorts(cos));
        files.put(crc("sm_sin.bin"), shorts(sin));
        files.put(crc("sm_cos.bin"), shorts(kc));
        // EventTrack 51 and the Timelines -28005/-3224: duration 1 frame, no flags, no sprites,
        // no slots, no records (one blob, shared)
        byte[] empty = {0, 1, 0, 0, 0, 0, 0, 0};
        for (short id : new short[]{51, -28005, -3224}) files.put(id, empty);
        short[] seq = new short[60], gate0 = new short[8], gate1 = new short[8];
        for (int i = 0; i < 60; i++) seq[i] = (short) (511 + i);   // Sprites.loadSequences
        for (int i = 0; i < 8; i++) { gate0[i] = (short) (575 + i); gate1[i] = (short) (583 + i); }
        files.put((short) 2862, shorts(seq));
        files.put((short) 17221, shorts(gate0));               // MarkerRenderer, tileset 0
        files.put((short) 2413, shorts(gate1));                // tileset 1
    }

    // ---------------------------------------------------------------- strings (StringTable)
    // u8 encoding 1 (a byte a char), u8 block count k, k u16 block offsets counted from the end of
    // the offset table; each block: u16 n, n x (u16 length, u16 0), then the n strings.
    static final String[] LANG = {"en", "fr", "de", "es", "it"};
    static final short[] KEY = {133, -24943, -9097, 3400, 20266};

    static void strings() throws IOException {
        Path en = Paths.get(in, "strings", "en.txt");
        for (int l = 0; l < 5; l++) {
            Path p = Paths.get(in, "strings", LANG[l] + ".txt");
            if (!Files.exists(p)) { System.out.println("no " + p + ": using en"); p = en; }
            TreeMap<Integer, TreeMap<Integer, String>> blocks = new TreeMap<>();
            for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                if (line.startsWith("#") || line.isBlank()) continue;
                int tab = line.indexOf('\t'), dot = line.indexOf('.');
                if (tab < 0 || dot < 0 || dot > tab) throw new IllegalArgumentException(p + ": " + line);
                blocks.computeIfAbsent(Integer.parseInt(line.substring(0, dot).trim()), k -> new TreeMap<>())
                        .put(Integer.parseInt(line.substring(dot + 1, tab).trim()), line.substring(tab + 1).replace("\r", "").replace("\\n", "\n"));
            }
            int k = blocks.isEmpty() ? 0 : blocks.lastKey() + 1;
            DataOut body = new DataOut();
            int[] offs = new int[k];
            for (int b = 0; b < k; b++) {
                offs[b] = body.size();
                TreeMap<Integer, String> m = blocks.getOrDefault(b, new TreeMap<>());
                int n = m.isEmpty() ? 0 : m.lastKey() + 1;
                body.s(n);
                for (int i = 0; i < n; i++) { body.s(m.getOrDefault(i, "").length()); body.s(0); }
                for (int i = 0; i < n; i++)
                    for (char ch : m.getOrDefault(i, "").toCharArray()) {
                        if (ch > 255) System.out.println(p + ": char " + (int) ch + " above 255 in " + b + "." + i + ", written as ?");
                        body.b(ch > 255 ? '?' : ch);
                    }
            }
            DataOut o = new DataOut();
            o.b(1); o.b(k);
            for (int v : offs) o.s(v);
            o.raw(body.bytes());
            files.put(KEY[l], o.bytes());
        }
    }

    // ---------------------------------------------------------------- scenes 4123 (SceneTable.load)
    // u8 scene count; per scene: u8 frame count, u8 loop, u8 base, s32 speed, 1 spare byte, enter and
    // leave lists (u8 n + n s32); then per frame: s32 string id, s8 mask, s8 flag, u8 n + n s32.
    static void scenes() throws IOException {
        DataOut o = new DataOut(), hd = null, fr = null;
        int count = 0, n = 0;
        int[][] lists = null;
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(in, "scenes.txt"), StandardCharsets.UTF_8));
        lines.add("scene");
        for (String line : lines) {
            String[] w = line.trim().split("\\s+");
            if (w[0].startsWith("#") || w[0].isEmpty()) continue;
            if (w[0].equals("scene")) {
                if (fr != null) { // the scene before: frame count, header, lists, frames
                    o.b(n); o.raw(hd.bytes());
                    for (int[] l : lists) { o.b(l.length); for (int v : l) o.i(v); }
                    o.raw(fr.bytes());
                }
                if (w.length == 1) break;
                Map<String, Integer> kv = new HashMap<>();
                for (int i = 1; i < w.length; i++) kv.put(w[i].split("=")[0], Integer.parseInt(w[i].split("=")[1]));
                hd = new DataOut();
                hd.b(kv.getOrDefault("loop", 0)); hd.b(kv.getOrDefault("base", 0)); hd.i(kv.getOrDefault("speed", 0)); hd.b(0);
                fr = new DataOut();
                lists = new int[][]{{}, {}};
                n = 0;
                count++;
            } else if (w[0].equals("enter") || w[0].equals("leave")) {
                lists[w[0].equals("enter") ? 0 : 1] = cmds(w, 1);
            } else if (w[0].equals("frame")) {
                String[] bi = w[1].split("\\.");
                int colon = Arrays.asList(w).indexOf(":"), mask = 0, flag = 0;
                for (int i = 2; i < colon; i++) if (w[i].startsWith("mask=")) mask = Integer.parseInt(w[i].substring(5)); else flag = Integer.parseInt(w[i].substring(5));
                int[] c = cmds(w, colon + 1);
                fr.i(Integer.parseInt(bi[0]) << 16 | Integer.parseInt(bi[1])); fr.b(mask); fr.b(flag); fr.b(c.length);
                for (int v : c) fr.i(v);
                n++;
            } else throw new IllegalArgumentException("scenes.txt: " + line);
        }
        DataOut r = new DataOut();
        r.b(count); r.raw(o.bytes());
        files.put((short) 4123, r.bytes());
        System.out.println("scenes: " + count);
    }

    static int[] cmds(String[] w, int from) {
        int[] r = new int[w.length - from];
        for (int i = from; i < w.length; i++) {
            String[] p = w[i].split(":");
            r[i - from] = p.length == 3 ? Integer.parseInt(p[0]) << 16 | Integer.parseInt(p[1]) << 8 | Integer.parseInt(p[2]) : Integer.parseInt(w[i]);
        }
        return r;
    }

    // ---------------------------------------------------------------- banks
    // head.bfc: u16 count, then per entry id s16, flags u8 (0: read whole on first use), offset
    // u24, bank u8 (0 = 0.bfc), size u24; all big-endian. Entries sharing a blob share its offset.
    static void write() throws IOException {
        DataOut h = new DataOut(), bank = new DataOut();
        Map<byte[], Integer> at = new IdentityHashMap<>();
        h.s(files.size());
        for (Map.Entry<Short, byte[]> e : files.entrySet()) {
            byte[] d = e.getValue();
            if (!at.containsKey(d)) { at.put(d, bank.size()); bank.raw(d); }
            int o = at.get(d);
            h.s(e.getKey()); h.b(0); h.b(o >> 16); h.s(o); h.b(0); h.b(d.length >> 16); h.s(d.length);
        }
        Files.write(Paths.get(out, "head.bfc"), h.bytes());
        Files.write(Paths.get(out, "0.bfc"), bank.bytes());
        System.out.println(files.size() + " entries, 0.bfc " + bank.size() + " bytes, " + tex.size() + " textures");
    }

    /** BfcFile.crc16: CRC-16 CCITT (poly 0x1021, start 0xFFFF), each char as two bytes. */
    static short crc(String s) {
        int r = 0xFFFF;
        for (char ch : s.toCharArray())
            for (int b : new int[]{ch >> 8, ch & 255}) {
                r ^= b << 8;
                for (int i = 0; i < 8; i++) r = (r & 0x8000) != 0 ? (r << 1 ^ 0x1021) & 0xFFFF : r << 1 & 0xFFFF;
            }
        return (short) r;
    }

    static byte[] shorts(short[] v) {
        DataOut o = new DataOut();
        for (short s : v) o.s(s);
        return o.bytes();
    }

    static class DataOut {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        void b(int v) { b.write(v); }
        void s(int v) { b.write(v >> 8); b.write(v); }
        void i(int v) { s(v >> 16); s(v); }
        void raw(byte[] d) { b.write(d, 0, d.length); }
        int size() { return b.size(); }
        byte[] bytes() { return b.toByteArray(); }
    }
}
