// Builds the levels src/main/assets/lvl_nr_1.sld .. lvl_nr_5.sld from the plain grids in
// tools/data/levels/lvl_nr_N.txt. Run from the repository root: java tools/data/MakeLevels.java
//
// The .sld layout is the one camera/MapLoader reads (BfcFile opens it as a plain asset, since its
// name's crc16 is not in head.bfc): s8 width, s8 height, s8 unused (the tileset is written there,
// the game takes it from GameController's table), then per cell, row by row: s8 length L and L
// bytes: the height (above 120 wall, 120 floor, below 120 water), the tile types (the first one is
// the top; the numbers follow tools/data/tiles.txt, the placeholder art), then the entity records.
//
// Input: lines starting with # are comments; "tileset N"; legend lines "<char> = <bytes>", where a
// byte is a number or a record name (below), and everything after a # is a comment; the grid rows
// between the lines "map" and "end", one character a cell. Each grid is written set in a margin of
// water (an island) that covers the screen; the cells named in the level files are the grid's.
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public class MakeLevels {
    // Record names and the codes MapLoader reads: hazard active idle phase (units of 100 ms), gatev /
    // gateh state (1 open; gatev is passed vertically, gateh horizontally), switch column row kind
    // (0 toggle, 1 open, 2 close), teleport pairId, slot n (intro path and
    // checkpoint slot), start, piece (pushed one cell), slider (pushed until it stops).
    static final Map<String, Integer> CODES = Map.of("hazard", -10, "gatev", -11, "gateh", -12,
            "switch", -13, "teleport", -14, "slot", -15, "start", -16, "piece", -17, "slider", -18);

    public static void main(String[] args) throws Exception {
        for (int n = 1; n <= 5; n++) {
            String name = "lvl_nr_" + n;
            int tileset = -1;
            Map<Character, byte[]> legend = new HashMap<>();
            List<String> grid = new ArrayList<>();
            boolean inMap = false;
            for (String line : Files.readAllLines(Path.of("tools/data/levels/" + name + ".txt"))) {
                String t = line.trim();
                if (inMap) {
                    if (t.equals("end")) inMap = false; else grid.add(t);
                } else if (t.equals("map")) {
                    inMap = true;
                } else if (t.startsWith("tileset ")) {
                    tileset = Integer.parseInt(t.substring(8).trim());
                } else if (t.length() > 2 && t.charAt(2) == '=') {
                    String[] words = t.substring(3).replaceAll("#.*", "").trim().split("\\s+");
                    byte[] cell = new byte[words.length];
                    for (int i = 0; i < words.length; i++) {
                        int v = CODES.containsKey(words[i]) ? CODES.get(words[i]) : Integer.parseInt(words[i]);
                        check(v >= -128 && v <= 127, name + ": byte out of range: " + t);
                        cell[i] = (byte) v;
                    }
                    legend.put(t.charAt(0), cell);
                } else {
                    check(t.isEmpty() || t.startsWith("#"), name + ": unreadable line: " + t);
                }
            }
            // Each level is an island: the grid is centred in a margin of water at least as big as
            // the screen (320 x 480 px is 11.9 x 17.8 cells of 27 px; the camera then stays inside
            // the map), so the map covers the screen wherever the camera stands. Cell 0 stays a
            // wall; switch records move with their gates. The game's cells are the grid's shifted
            // by the margin.
            int padX = Math.max(0, 14 - grid.get(0).length() + 1) / 2, padY = Math.max(0, 20 - grid.size() + 1) / 2;
            legend.put('\u0001', new byte[] {119, 6});
            legend.put('\u0002', new byte[] {121, 3});
            for (byte[] cell : legend.values())
                if (cell.length > 4 && cell[cell.length - 4] == -13) { cell[cell.length - 3] += padX; cell[cell.length - 2] += padY; }
            String sea = "\u0001".repeat(grid.get(0).length() + 2 * padX), side = "\u0001".repeat(padX);
            grid.replaceAll(r -> side + r + side);
            for (int i = 0; i < padY; i++) { grid.add(0, sea); grid.add(sea); }
            grid.set(0, "\u0002" + grid.get(0).substring(1));
            int w = grid.get(0).length(), h = grid.size(), starts = 0, goals = 0;
            check(tileset == 0 || tileset == 1, name + ": tileset 0 or 1");
            check(w < 128 && h < 128, name + ": too big");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(w);
            out.write(h);
            out.write(tileset);
            for (int row = 0; row < h; row++) {
                check(grid.get(row).length() == w, name + ": row " + row + " is not " + w + " wide");
                for (int col = 0; col < w; col++) {
                    byte[] cell = legend.get(grid.get(row).charAt(col));
                    check(cell != null, name + ": no legend for '" + grid.get(row).charAt(col) + "'");
                    String at = name + " (" + col + "," + row + "): ";
                    boolean border = row == 0 || col == 0 || row == h - 1 || col == w - 1;
                    check(!border || cell[0] != 120, at + "the border must be wall or water");
                    check(row + col > 0 || cell[0] > 120, at + "cell 0 must be a wall");
                    for (int i = 1; i < cell.length && cell[i] >= 0; i++) {
                        check(tileset == 0 || (cell[i] != 56 && cell[i] != 58), at + "types 56/58 are remapped in tileset 1");
                        goals += cell[0] == 120 && cell[i] == 75 ? 1 : 0;
                    }
                    for (int i = 1; i < cell.length; i++) {
                        starts += cell[i] == -16 ? 1 : 0;
                    }
                    out.write(cell.length);
                    out.write(cell);
                }
            }
            check(starts == 1 && goals > 0, name + ": needs one start and a goal");
            Files.write(Path.of("src/main/assets/" + name + ".sld"), out.toByteArray());
            System.out.println(name + ".sld: " + w + "x" + h + ", tileset " + tileset + ", " + out.size() + " bytes");
        }
    }

    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
