// Builds the asset banks src/main/assets/head.bfc and 0.bfc (read by rflib/io/BfcFile) from the
// plain input in tools/data (strings/<lang>.txt, scenes.txt, tiles.txt) and from placeholder art
// drawn here with java.awt (glyphs from Debian's DejaVu fonts). Run from the repository root:
//   java tools/data/MakeData.java [inputDir [outputDir]]
// Layouts follow the readers; see the comment above each part.
import java.awt.*;
import java.awt.geom.*;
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
    static final List<byte[]> texData = new ArrayList<>();

    public static void main(String[] a) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (a.length > 0) in = a[0];
        if (a.length > 1) out = a[1];
        art();
        tiles();
        pack();
        fonts();
        index();
        tables();
        strings();
        scenes();
        write();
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

    /** One solid shape (r rect, o rounded, e ellipse) with an optional outline and label. */
    static BufferedImage box(int w, int h, char s, int fill, int line, String label) {
        return pic(w, h, gr -> {
            Shape sh = s == 'e' ? new Ellipse2D.Float(0.5f, 0.5f, w - 1, h - 1)
                    : s == 'o' ? new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, Math.min(12, h / 2), Math.min(12, h / 2))
                    : new Rectangle2D.Float(0, 0, w, h);
            gr.setColor(c(fill));
            gr.fill(sh);
            if (line >= 0) {
                gr.setColor(c(line));
                gr.setStroke(new BasicStroke(2));
                gr.draw(sh);
            }
            if (label != null) text(gr, label, 2, 1, w - 4, h - 2, 16, fill);
        });
    }

    static Polygon tri(int w, int h, int dir) { // 0 up, 1 down, 2 left, 3 right
        int[] p = new int[][]{{w / 2, 0, w, h, 0, h}, {0, 0, w, 0, w / 2, h}, {0, h / 2, w, 0, w, h}, {0, 0, w, h / 2, 0, h}}[dir];
        return new Polygon(new int[]{p[0], p[2], p[4]}, new int[]{p[1], p[3], p[5]}, 3);
    }

    static BufferedImage arrow(int w, int h, int dir, String word) {
        return pic(w, h, gr -> {
            gr.setColor(c(0xFFD23F));
            gr.fill(tri(w, h, dir));
            gr.setColor(Color.BLACK);
            gr.draw(tri(w - 1, h - 1, dir));
            text(gr, word, 0, dir == 0 ? h / 3 : dir == 1 ? 0 : 0, w, dir < 2 ? h * 2 / 3 : h, 9, 0xFFD23F);
        });
    }

    static void tl(int id, BufferedImage b) { img[id] = b; off[id] = new int[]{0, 0}; }
    static void ce(int id, BufferedImage b) { img[id] = b; off[id] = new int[]{-b.getWidth() / 2, -b.getHeight() / 2}; }

    // ---------------------------------------------------------------- sprites 0..83, 511..629
    // Anchors: tl = drawn with its top-left at the draw point; ce = centred on it (the code draws
    // buttons, logos and full-screen pictures at their centre, tiles and pieces at the cell corner).
    static void art() {
        ce(0, pic(320, 480, gr -> { gr.drawImage(box(320, 480, 'r', 0x1B3A4B, -1, null), 0, 0, null);
            text(gr, "THE END\nend-of-game screen (0)", 10, 20, 300, 70, 24, 0x1B3A4B); }));
        ce(1, box(56, 36, 'o', 0x00897B, 0xFFFFFF, "HELP"));
        // more-games screen (module 6): stage sets 10..28 and 29..47
        for (int id : new int[]{2, 9, 10, 11, 29, 30}) ce(id, box(80, 40, 'e', 0xFFFFFF, 0xB0BEC5, "cloud"));
        ce(3, box(320, 24, 'r', 0x2E9C18, -1, "more games"));
        ce(4, box(320, 24, 'r', 0xE0E0E0, -1, "MORE GAMES"));
        for (int id : new int[]{5, 6, 19, 38, 59, 60, 63, 610, 619, 620, 621}) ce(id, box(24, 24, 'r', 0x9E9E9E, -1, "" + id));
        tl(7, box(2, 3, 'r', 0x000000, -1, null));
        img[8] = box(40, 30, 'o', 0xC62828, 0xFFFFFF, "BACK");
        off[8] = new int[]{0, -28}; // drawn at (28 - top, top): lands on its touch area 0..40 x 0..30
        String[] game = {"GAME ONE", "GAME TWO"};
        for (int st = 0; st < 2; st++) {
            int s = st, b = s * 19, tint = s == 0 ? 0x43A047 : 0xEF6C00;
            ce(12 + b, box(160, 60, 'o', tint, 0xFFFFFF, game[s] + "\n(tap: back)"));
            ce(13 + b, box(64, 40, 'o', tint, 0x000000, "icon " + (s + 1)));
            ce(14 + b, box(90, 90, 'e', tint, 0xFFFFFF, game[s].replace(' ', '\n')));
            ce(15 + b, pic(210, 120, gr -> { gr.setColor(c(tint)); gr.setStroke(new BasicStroke(4));
                gr.drawRoundRect(2, 2, 206, 116, 16, 16); text(gr, "tap: screens", 4, 4, 202, 24, 14, 0xFFFFFF); }));
            for (int p = 0; p < 3; p++) {
                ce(16 + b + p, box(160, 180, 'r', p == 0 ? 0x5C6BC0 : p == 1 ? 0x26A69A : 0x8D6E63, 0xFFFFFF,
                        game[s] + "\nscreen " + (p + 1)));
                ce(20 + b + p, box(240, 30, 'o', 0xFFFFFF, tint, game[s] + "  page " + (p + 1) + "/3"));
            }
            ce(23 + b, box(32, 30, 'o', 0xFFD23F, 0x000000, "<"));
            ce(24 + b, box(32, 30, 'o', 0xFFD23F, 0x000000, ">"));
            ce(25 + b, box(300, 260, 'o', 0x37474F, -1, null));
            ce(26 + b, pic(320, 320, gr -> { gr.setColor(Color.WHITE); gr.setStroke(new BasicStroke(4));
                gr.drawRoundRect(2, 2, 316, 316, 20, 20);
                gr.drawImage(box(60, 45, 'o', 0x2E7D32, 0xFFFFFF, "FREE"), 19, 117, null);
                gr.drawImage(box(60, 45, 'o', 0xF57C00, 0xFFFFFF, "BUY"), 246, 117, null);
                gr.drawImage(box(47, 49, 'o', 0xC62828, 0xFFFFFF, "VIDEO"), 134, 276, null); }));
            ce(27 + b, box(200, 16, 'e', 0x424242, -1, null));
            ce(28 + b, pic(320, 480, gr -> { gr.drawImage(box(320, 480, 'r', s == 0 ? 0xDCEDC8 : 0xFFE0B2, -1, null), 0, 0, null);
                text(gr, "more games: " + game[s].toLowerCase(), 10, 440, 300, 30, 14, 0xDCEDC8); }));
        }
        // corner keys (Anchor): 48 right key (back / restart), 49 left key (select), 50 left key in play (free look)
        tl(48, box(40, 26, 'o', 0xB71C1C, 0xFFFFFF, "BACK"));
        tl(49, box(40, 26, 'o', 0x2E7D32, 0xFFFFFF, "OK"));
        tl(50, box(40, 26, 'o', 0x6A1B9A, 0xFFFFFF, "VIEW"));
        // logo screen (FadeTransition shows 53, 52, 54 on white; 51 is loaded only)
        String[] logo = {"LOGO 51\n(spare)", "LOGO 2 of 3\npublisher", "LOGO 1 of 3\nstudio", "LOGO 3 of 3\nPUZZLE ISLANDS"};
        for (int i = 0; i < 4; i++) ce(51 + i, box(200, 130, 'o', i == 3 ? 0x0D47A1 : 0x263238, -1, logo[i]));
        tl(55, arrow(34, 22, 0, "UP"));
        tl(56, arrow(34, 22, 1, "DOWN"));
        tl(57, arrow(34, 34, 2, "PREV"));
        tl(58, arrow(34, 34, 3, "NEXT"));
        // main-menu backdrop (SplashScreen)
        tl(61, pic(40, 54, gr -> { gr.setColor(c(0xE0C068)); gr.fillRect(0, 0, 40, 54); gr.setColor(c(0x4CAF50)); gr.fillRect(0, 0, 40, 6); }));
        tl(62, box(100, 40, 'o', 0x795548, 0x3E2723, "HUT"));
        tl(64, box(260, 150, 'e', 0x66BB6A, 0x2E7D32, "ISLAND"));
        tl(65, box(100, 40, 'e', 0xFFFFFF, 0xCFD8DC, "cloud"));
        tl(66, box(80, 34, 'e', 0xFFFFFF, 0xCFD8DC, "cloud"));
        tl(67, box(60, 28, 'e', 0xFFFFFF, 0xCFD8DC, "cloud"));
        for (int i = 0; i < 11; i++)
            tl(68 + i, box(40, i % 2 == 0 ? 48 : 46, 'o', i < 4 ? 0xFB8C00 : i < 8 ? 0xF4511E : 0x8E24AA, 0x000000,
                    i < 4 ? "run\n>" : i < 8 ? "run\n<" : "stop"));
        ce(79, box(150, 40, 'o', 0x1E5AA8, 0xFFFFFF, null));
        ce(80, box(150, 40, 'o', 0x8E1B1B, 0xFFD23F, null));
        tl(81, box(10, 10, 'o', 0x90A4AE, -1, null));
        tl(82, box(10, 10, 'o', 0xFFFFFF, 0x263238, null));
        tl(83, box(10, 10, 'o', 0x90A4AE, -1, null));
        // player (camera/Sprites): rows of 2862 are 511..570, drawn centred in the 27 px cell
        String[] row = {"P", "<", ">", "^", "v", "T", "", "W", "X", "~", "~", "~", "~"};
        int[] len = {1, 4, 4, 4, 4, 4, 0, 4, 2, 9, 9, 6, 9};
        int id = 511;
        for (int r = 0; r < 13; r++)
            for (int f = 0; f < len[r]; f++, id++) {
                int sz = r == 7 ? 47 : r == 5 ? 21 - f * 4 : r >= 9 ? 21 - f * 12 / len[r] : 21;
                tl(id, box(sz, sz, 'e', r == 7 ? (f % 2 == 0 ? 0xFFC107 : 0xFFEB3B) : r == 5 ? 0xE040FB : r == 8 ? 0xE53935
                        : r >= 9 ? 0x0D47A1 : 0xFFEB3B, 0x000000, r == 7 ? "WIN" : row[r]));
            }
        tl(571, box(47, 47, 'e', 0xFFA000, 0x000000, "WIN"));
        for (int i = 0; i < 3; i++) ce(572 + i, box(16 - i * 4, 16 - i * 4, 'e', 0xFFFFFF, 0xE53935, null));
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
        // timed hazards (SpriteManager): frames 0-1 idle, 2-3 rising, 4-5 dangerous; 603 base (tileset 1)
        for (int t = 0; t < 2; t++)
            for (int f = 0; f < 6; f++) {
                int k = f / 2, ff = f;
                tl(591 + t * 6 + f, pic(27, 27, gr -> {
                    gr.setColor(c(new int[]{0x757575, 0xFF9800, 0xD50000}[k]));
                    int hh = 6 + k * 8 + (ff % 2) * 2;
                    for (int x = 0; x < 3; x++) gr.fillPolygon(new int[]{2 + x * 8, 6 + x * 8, 10 + x * 8}, new int[]{25, 25 - hh, 25}, 3);
                    if (k == 2) text(gr, "!", 0, 0, 27, 10, 9, 0xFFFFFF);
                }));
            }
        tl(603, box(27, 27, 'r', 0x455A64, -1, null));
        // pushable pieces (Pieces): 604/605 kind -17 (tileset 0/1), 606-607 / 608-609 kind -18 (two frames)
        tl(604, box(27, 27, 'o', 0x8D6E63, 0x3E2723, "box"));
        tl(605, box(27, 27, 'o', 0xB3E5FC, 0x01579B, "box"));
        for (int f = 0; f < 2; f++) {
            tl(606 + f, box(27 - f * 2, 27 - f * 2, 'e', 0x6D4C41, 0x000000, "rock"));
            tl(608 + f, box(27 - f * 2, 27 - f * 2, 'e', 0x81D4FA, 0x000000, "ice"));
        }
        ce(611, pic(280, 220, gr -> { gr.drawImage(box(280, 220, 'o', 0xFFF8E1, 0xFF6F00, null), 0, 0, null);
            text(gr, "TUTORIAL (611)\nSwipe or use the D-pad:\nyou slide until something\nstops you. Reach the gold\nstar (goal). Tap to go on.",
                    10, 8, 260, 204, 16, 0xFFF8E1); }));
        ce(612, pic(27, 27, gr -> { gr.setColor(c(0xFFEB3B)); gr.setStroke(new BasicStroke(4)); gr.drawOval(3, 3, 21, 21); }));
        tl(613, box(64, 64, 'r', 0x000000, -1, null));
        ce(614, box(48, 30, 'o', 0x2E7D32, 0xFFFFFF, "SOUND\nON"));
        ce(615, box(48, 30, 'o', 0xB71C1C, 0xFFFFFF, "SOUND\nOFF"));
        ce(616, box(110, 36, 'o', 0x3B5998, 0xFFFFFF, "SIGN IN"));
        ce(617, box(110, 36, 'o', 0x757575, 0xFFFFFF, "BUSY"));
        ce(618, box(110, 36, 'o', 0x3B5998, -1, "social row"));
        ce(622, box(110, 36, 'o', 0x3B5998, 0xFFFFFF, "SOCIAL"));
        ce(623, box(56, 56, 'e', 0x7B1FA2, 0xFFFFFF, "MORE"));
        ce(624, box(56, 56, 'e', 0x4A148C, 0xFFD23F, "MORE"));
        // title images: SplashScreen picks 625 en, 626 de, 627 es, 628 fr, 629 it
        String[][] title = {{"PUZZLE ISLANDS", "EN"}, {"PUZZLE-INSELN", "DE"}, {"ISLAS PUZZLE", "ES"}, {"\u00CELES PUZZLE", "FR"}, {"ISOLE PUZZLE", "IT"}};
        for (int i = 0; i < 5; i++) tl(625 + i, box(300, 90, 'o', 0xFF8F00, 0x4E342E, title[i][0] + "\ntitle " + title[i][1] + " (" + (625 + i) + ")"));
    }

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
                } else for (int f = 0; f < slots; f++) {
                    s.add((short) id);
                    tl(id++, face(ts, kind[t], f, false));
                    s.add((short) id);
                    tl(id++, face(ts, kind[t], f, true));
                }
            }
            stream[ts] = new short[s.size()];
            for (int i = 0; i < s.size(); i++) stream[ts][i] = s.get(i);
            if (id != (ts == 0 ? 330 : 511)) throw new IllegalStateException("tile sprite count " + id);
        }
        files.put((short) 20546, shorts(stream[0]));
        files.put((short) 15238, shorts(stream[1]));
    }

    /** One 27x27 face of a tile kind in tileset ts, animation frame f. */
    static BufferedImage face(int ts, String k, int f, boolean side) {
        int[] p = PAL[ts];
        int base = k.equals("wall") ? 2 : k.equals("water") ? 4 : 0;
        return pic(27, 27, gr -> {
            gr.setColor(c(p[base + (side ? 1 : 0)]));
            gr.fillRect(0, 0, 27, 27);
            gr.setColor(c(side ? 0x000000 : p[base + 1]));
            if (!k.equals("water")) gr.drawRect(0, 0, 26, 26);
            if (side) return;
            gr.setStroke(new BasicStroke(2));
            switch (k) {
                case "water" -> { gr.setColor(c(0xBBDEFB)); gr.drawArc(3 + f * 2, 8, 10, 8, 0, 180); gr.drawArc(12 - f, 16, 10, 8, 0, 180); }
                case "wall" -> { gr.setColor(c(0x424242)); gr.drawLine(0, 13, 26, 13); gr.drawLine(13, 0, 13, 13); gr.drawLine(7, 13, 7, 26); gr.drawLine(20, 13, 20, 26); }
                case "teleport" -> { gr.setColor(c(0xD500F9)); gr.setStroke(new BasicStroke(4)); gr.drawOval(4, 4, 19, 19); text(gr, "T", 4, 4, 19, 19, 10, 0xFFFFFF); }
                case "start" -> { gr.setColor(Color.WHITE); gr.fillOval(5, 5, 17, 17); text(gr, "S", 5, 5, 17, 17, 11, 0xFFFFFF); }
                case "hazard" -> { gr.setColor(c(0xB71C1C)); gr.setStroke(new BasicStroke(3)); gr.drawRect(4, 4, 19, 19); }
                case "flag" -> { gr.setColor(c(0x8E24AA)); gr.fillRect(7, 4, 2, 20); gr.fillPolygon(new int[]{9, 22, 9}, new int[]{4, 9, 14}, 3); }
                case "switch" -> { gr.setColor(c(0xE53935)); gr.fillOval(5, 5, 17, 17); gr.setColor(Color.BLACK); gr.drawOval(5, 5, 17, 17); }
                case "pressed" -> { gr.setColor(c(0x7F0000)); gr.fillOval(8, 8, 11, 11); }
                case "goal" -> {
                    double r = 12 - (f % 2) * 2;
                    Path2D.Double star = new Path2D.Double();
                    for (int i = 0; i < 10; i++) {
                        double a = Math.PI / 5 * i - Math.PI / 2, rr = i % 2 == 0 ? r : r * 0.45;
                        if (i == 0) star.moveTo(13.5 + rr * Math.cos(a), 13.5 + rr * Math.sin(a)); else star.lineTo(13.5 + rr * Math.cos(a), 13.5 + rr * Math.sin(a));
                    }
                    star.closePath();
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
        System.out.println(seen.size() + " distinct images, " + pages.size() + " pages, area " + seen.keySet().stream().mapToInt(k -> { String[] d = k.substring(0, k.indexOf(':')).split("x"); return Integer.parseInt(d[0]) * Integer.parseInt(d[1]); }).sum());
    }

    /**
     * Texture data (TextureCache.loadTexture): width, height as little-endian u16, then the rows:
     * format 12 RGBA8888 as R, G, B, A bytes; formats 11 RGB565 and 13 RGBA5551 (alpha in bit 0,
     * set where alpha >= 128) as little-endian u16, the byte order GL reads on the device. Rows below the last non-transparent one are left out.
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
            cos[i] = (short) Math.round(16384 * Math.cos(r)); // TrigTable: value << 2 is 16.16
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
        List<DataOut> sc = new ArrayList<>();
        List<int[]> head = new ArrayList<>();
        List<List<int[]>> lists = new ArrayList<>(), frames = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(in, "scenes.txt"), StandardCharsets.UTF_8)) {
            String t = line.trim();
            if (t.startsWith("#") || t.isEmpty()) continue;
            String[] w = t.split("\\s+");
            if (w[0].equals("scene")) {
                Map<String, Integer> kv = new HashMap<>();
                for (int i = 1; i < w.length; i++) kv.put(w[i].split("=")[0], Integer.parseInt(w[i].split("=")[1]));
                head.add(new int[]{kv.getOrDefault("loop", 0), kv.getOrDefault("base", 0), kv.getOrDefault("speed", 0)});
                lists.add(new ArrayList<>(List.of(new int[0], new int[0])));
                frames.add(new ArrayList<>());
            } else if (w[0].equals("enter") || w[0].equals("leave")) {
                lists.get(lists.size() - 1).set(w[0].equals("enter") ? 0 : 1, cmds(w, 1));
            } else if (w[0].equals("frame")) {
                String[] bi = w[1].split("\\.");
                int colon = Arrays.asList(w).indexOf(":");
                int[] f = cmds(w, colon + 1), r = new int[f.length + 3];
                r[0] = Integer.parseInt(bi[0]) << 16 | Integer.parseInt(bi[1]);
                for (int i = 2; i < colon; i++) r[w[i].startsWith("mask=") ? 1 : 2] = Integer.parseInt(w[i].substring(5));
                System.arraycopy(f, 0, r, 3, f.length);
                frames.get(frames.size() - 1).add(r);
            } else throw new IllegalArgumentException("scenes.txt: " + line);
        }
        DataOut o = new DataOut();
        o.b(head.size());
        for (int s = 0; s < head.size(); s++) {
            o.b(frames.get(s).size()); o.b(head.get(s)[0]); o.b(head.get(s)[1]); o.i(head.get(s)[2]); o.b(0);
            for (int[] l : lists.get(s)) { o.b(l.length); for (int v : l) o.i(v); }
            for (int[] f : frames.get(s)) {
                o.i(f[0]); o.b(f[1]); o.b(f[2]); o.b(f.length - 3);
                for (int i = 3; i < f.length; i++) o.i(f[i]);
            }
        }
        files.put((short) 4123, o.bytes());
        System.out.println("scenes: " + head.size());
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
        Files.createDirectories(Paths.get(out));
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
