/*
 * Moves queued cell triggers forward as the piece cursor travels. enqueue packs a source cell and
 * a destination cell into one queue word. processQueue fires each entry once Sprites.cursorX and
 * cursorY have reached its destination, in the direction given by Sprites.state. Firing calls
 * applyCell, which looks the source up in the cells table to find a target tile and a type and
 * rewrites that tile's 6-bit code; processQueue then plays a sound if the tile changed. applyCell
 * also records timed events, activates a matching marker and restarts MarkerRenderer's hold timer.
 * Entries are consumed strictly in queue order from head, so they must be queued in the order the
 * cursor reaches them.
 */
package dk.torlatro.camera;

import dk.torlatro.app.MusicManager;
import dk.torlatro.game.flow.GameFlow;

public final class Moves {

    /**
     * Pairs of words: cells[2i] is the key, with x in the low 16 bits and y in the high 16, and
     * cells[2i+1] is the packed target read by applyCell. A zero key ends the table for contains
     * and applyCell, so a trigger at (0, 0) cannot be stored.
     */
    public static int[] cells;
    /**
     * One word per entry as built by enqueue; 0 marks a free or consumed slot.
     */
    public static int[] queue;
    /**
     * Rows of three written by applyCell: target cell index, expiry time (currentTime + 700) and
     * source cell index; eventCount is the next free row.
     */
    public static int[][] events;
    public static int cellCount;
    /**
     * Number of entries not yet fired; processQueue stops when it reaches 0, and applyCell
     * decrements it for types 0 to 2.
     */
    public static int pending;
    public static int head;
    public static int eventCount;
    public static int eventTile;
    public static int eventRestoreTile;
    public static int eventFallbackTile;
    public static int lastX;
    public static int lastY;
    public static boolean matched;
    /**
     * Set by applyCell to the source cell's level value plus 3, so 76 or 77.
     */
    public static int lastKind;

    /**
     * Chooses the sound in processQueue: true plays sound 3, false plays sound 2.
     */
    private static boolean flipped;
    private static boolean changed;

    private static int curX;
    private static int curY;
    private static int curType;

    /**
     * Each pass reads the entry at head and splits its destination half into x and y with
     * mapWidth. For example, with mapWidth 20 and a low half of 45, destX is 5 and destY is 2; in
     * state 2 or 4 the entry fires once cursorX is at least 5 << 16 and cursorY at least 2 << 16.
     * The first entry not yet reached ends the loop, so later entries wait even if the cursor has
     * passed them.
     */
    public static void processQueue() {
        boolean done = false;
        while (!done) {
            if (pending == 0) {
                break;
            }
            int destX = (queue[head] & 0xFFFF) % MapLoader.mapWidth;
            int destY = (queue[head] & 0xFFFF) / MapLoader.mapWidth;
            // States 2 and 4 move toward larger coordinates, so an entry fires when the cursor is
            // at or past the destination on both axes.
            if (Sprites.state == 4 || Sprites.state == 2) {
                if (Sprites.cursorX >= destX << 16 && Sprites.cursorY >= destY << 16) {
                    int sourceX = (queue[head] >> 16) % MapLoader.mapWidth;
                    int sourceY = (queue[head] >> 16) / MapLoader.mapWidth;
                    applyCell(sourceX, sourceY);
                    if (changed) {
                        if (flipped) {
                            MusicManager.playSound(3, MusicManager.maxVolume);
                        } else {
                            MusicManager.playSound(2, MusicManager.maxVolume);
                        }
                        MusicManager.played = true;
                    }
                    // Zeroing the slot lets enqueue reuse it; head then moves on to the next
                    // entry.
                    queue[head] = 0;
                    head++;
                } else {
                    done = true;
                }
            } else if (Sprites.state == 3 || Sprites.state == 1) {
                if (Sprites.cursorX > destX << 16 || Sprites.cursorY > destY << 16) {
                    done = true;
                } else {
                    int sourceX = (queue[head] >> 16) % MapLoader.mapWidth;
                    int sourceY = (queue[head] >> 16) / MapLoader.mapWidth;
                    applyCell(sourceX, sourceY);
                    if (changed) {
                        if (flipped) {
                            MusicManager.playSound(3, MusicManager.maxVolume);
                        } else {
                            MusicManager.playSound(2, MusicManager.maxVolume);
                        }
                        MusicManager.played = true;
                    }
                    queue[head] = 0;
                    head++;
                }
            } else {
                done = true;
            }
        }
    }

    /**
     * Linear scan of the cells keys that stops at the first zero key; returns true if a key
     * matches x in its low half and y in its high half.
     */
    public static boolean contains(int x, int y) {
        boolean found = false;
        for (int index = 0; index < cellCount; index++) {
            if ((cells[index * 2] & 0xFFFF) != 0 || (cells[index * 2] >> 16) != 0) {
                if ((cells[index * 2] & 0xFFFF) == x && (cells[index * 2] >> 16) == y) {
                    found = true;
                    break;
                }
            } else {
                break;
            }
        }
        return found;
    }

    public static void enqueue(int destX, int destY, int sourceX, int sourceY) {
        // Indices must stay below 65536, and the source below 32768, because processQueue reads it
        // with a signed shift. Source and destination both 0 would pack to 0, which marks a free
        // slot. The entry takes the first free slot from head on, where processQueue reaches it.
        // When the queue is full, nothing is stored and pending is unchanged.
        int sourceIndex = MapLoader.mapWidth * sourceY + sourceX;
        int destIndex = MapLoader.mapWidth * destY + destX;
        // high half: source cell, low half: destination cell
        int cell = sourceIndex << 16 | destIndex;
        for (int i = head; i < queue.length; i++) {
            if (queue[i] == 0) {
                queue[i] = cell;
                pending++;
                break;
            }
        }
    }

    /**
     * Finds the first key equal to the source and unpacks its target, then applies the type's tile
     * change.
     */
    private static void applyCell(int sourceX, int sourceY) {
        boolean handled = false;
        for (int index = 0; index < cellCount; index++) {
            if ((cells[index * 2] & 0xFFFF) != 0 || (cells[index * 2] >> 16) != 0) {
                if ((cells[index * 2] & 0xFFFF) == sourceX && (cells[index * 2] >> 16) == sourceY) {
                    // packed target: x in bits 20..29, y in bits 10..19, type in bits 0..9
                    curX = (cells[index * 2 + 1] >> 20) & 0x3FF;
                    curY = (cells[index * 2 + 1] >> 10) & 0x3FF;
                    curType = cells[index * 2 + 1] & 0x3FF;
                    break;
                }
            } else {
                break;
            }
        }

        // Each type toggles the target's low 6 bits within the 8/9 and 10/11 pairs, while the mask
        // & ~0x3F keeps every higher flag bit. For example, 0x00400008 with type 0 becomes
        // 0x00400009.
        int curIndex = curY * MapLoader.mapWidth + curX;
        switch (curType) {
            // Type 0 toggles both ways; flipped is true when the new code is 8 or 10.
            case 0: {
                int tile = MapLoader.tileFlags[curIndex] & 0x3F;
                changed = true;
                if (tile == 8) {
                    MapLoader.tileFlags[curIndex] = (MapLoader.tileFlags[curIndex] & ~0x3F) | 0x09;
                    handled = true;
                    flipped = false;
                } else if (tile == 9) {
                    MapLoader.tileFlags[curIndex] = (MapLoader.tileFlags[curIndex] & ~0x3F) | 0x08;
                    handled = true;
                    flipped = true;
                } else if (tile == 10) {
                    MapLoader.tileFlags[curIndex] = (MapLoader.tileFlags[curIndex] & ~0x3F) | 0x0B;
                    handled = true;
                    flipped = false;
                } else if (tile == 11) {
                    MapLoader.tileFlags[curIndex] = (MapLoader.tileFlags[curIndex] & ~0x3F) | 0x0A;
                    handled = true;
                    flipped = true;
                }
                pending--;
                break;
            }
            // Type 1 only turns 9 into 8 and 11 into 10; any other code leaves the tile alone and
            // sets changed to false.
            case 1: {
                int tile = MapLoader.tileFlags[curIndex] & 0x3F;
                changed = true;
                if (tile == 9) {
                    MapLoader.tileFlags[curIndex] = (MapLoader.tileFlags[curIndex] & ~0x3F) | 0x08;
                    handled = true;
                } else if (tile == 11) {
                    MapLoader.tileFlags[curIndex] = (MapLoader.tileFlags[curIndex] & ~0x3F) | 0x0A;
                    handled = true;
                } else {
                    changed = false;
                }
                flipped = true;
                pending--;
                break;
            }
            // Type 2 only turns 8 into 9 and 10 into 11, the reverse of type 1.
            case 2: {
                int tile = MapLoader.tileFlags[curIndex] & 0x3F;
                changed = true;
                if (tile == 8) {
                    MapLoader.tileFlags[curIndex] = (MapLoader.tileFlags[curIndex] & ~0x3F) | 0x09;
                    handled = true;
                } else if (tile == 10) {
                    MapLoader.tileFlags[curIndex] = (MapLoader.tileFlags[curIndex] & ~0x3F) | 0x0B;
                    handled = true;
                } else {
                    changed = false;
                }
                flipped = false;
                pending--;
                break;
            }
            default:
                changed = false;
                break;
        }

        // When the tile changed and the source cell's level value is 73 or 74, the source is
        // remembered in lastX and lastY and an event row is added that expires 700 time units
        // later.
        if (handled) {
            int prevIndex = MapLoader.mapWidth * sourceY + sourceX;
            int prevTile = GameFlow.levelData[sourceY][sourceX][1];
            if (prevTile == 73 || prevTile == 74) {
                lastX = sourceX;
                lastY = sourceY;
                lastKind = prevTile + 3;
                matched = true;
                events[eventCount][0] = curIndex;
                events[eventCount][1] = (int) (WorldUpdater.currentTime + 700L);
                events[eventCount][2] = prevIndex;
                eventCount++;
            }
        }

        // Activates the first marker whose entity code holds the target, with x in bits 0..9 and y
        // in bits 10..19; nothing is activated when the tile was not handled.
        for (int i = 0; i < MapLoader.blockCount; i++) {
            if (handled && (MapLoader.entityCodes[i] & 0x3FF) == curX && (MapLoader.entityCodes[i] >> 10 & 0x3FF) == curY) {
                MarkerRenderer.active[i] = true;
                break;
            }
        }

        // Runs on every call, whether or not a tile changed.
        MarkerRenderer.holdStartTime = WorldUpdater.currentTime;
        MarkerRenderer.holdState++;
    }
}
