/*
 * Tracks pieces that slide across the tile map in up to maxSlots parallel slots. move scans from
 * the piece's cell to find where it stops, then marks that cell with bit 0x40000000 and the kind.
 * capture then starts the slide: it saves the travel state, moves the item's index bits from the
 * origin tile to the destination tile and starts a sound. update advances each active slot's 16.16
 * position every frame and, on arrival, clears the marking bit and empties the slot. draw renders
 * resting items at their tiles and sliding ones at their slot positions; after reset the arrays
 * must be allocated again before any of these run.
 */
package dk.torlatro.camera;

import dk.torlatro.app.MusicManager;
import dk.torlatro.animation.CounterPair;
import dk.torlatro.tilemap.Camera;
import dk.torlatro.rflib.audio.AudioManager;
import dk.torlatro.rflib.font.TextureCache;

public final class Pieces {

    /**
     * One row per item; [2] holds its map index in the low 16 bits, plus 0x10000000 for kind 15
     * pieces, and draw reads the same flag from [0] for sliding pieces.
     */
    public static int[][] items;
    /**
     * One row per slot: [0],[1] origin tile, [2],[3] current 16.16 position, [4],[5] target tile
     * and [6] the Sprites.state copied at capture; a 0 in [6] means the slot is idle.
     */
    public static int[][] slots;
    /**
     * Item index of each slot's piece, taken from tile bits 22..27; update sets it to -1 on
     * arrival.
     */
    public static int[] slotOwners;
    public static int count;
    public static int cursor;
    /**
     * Number of slots currently sliding; capture increments it and update decrements it on
     * arrival.
     */
    public static int liveCount;
    public static int column;
    public static int row;
    public static int kind;
    public static int slot;
    public static boolean moving;
    public static boolean dirty;
    /**
     * Start time for the two-frame animation in draw; update zeroes it when the last slide ends.
     */
    public static long lastHitTime;

    /**
     * Column offsets into a slots row, as laid out for slots.
     */
    public static int positionIndex = 2;
    private static int targetIndex = 4;
    private static int stateIndex = 6;
    public static int maxSlots = 3;
    private static int[] spriteFrames = new int[2];
    private static int plainSprite;

    public static void reset() {
        items = null;
        slots = null;
        slotOwners = null;
    }

    /**
     * Loads six textures starting at 604 and picks the resting sprite and the two animation
     * frames; variant 1 uses 605, 608 and 609, and any other value uses 604, 606 and 607.
     */
    public static void setVariant(int variant) {
        TextureCache.loadRange(604, 6);
        if (variant == 1) {
            plainSprite = 605;
            spriteFrames[0] = 608;
            spriteFrames[1] = 609;
        } else {
            plainSprite = 604;
            spriteFrames[0] = 606;
            spriteFrames[1] = 607;
        }
    }

    /**
     * Direction follows Sprites.state: states 1 and 3 step by -1, the others by +1, and the wall
     * check looks two cells ahead. The loop stops only on a nonzero or type 7 cell, so one must
     * lie ahead within the map.
     */
    public static void move(boolean horizontal) {
        int dir;
        int wallDir;
        if (Sprites.state == 3 || Sprites.state == 1) {
            dir = -1;
            wallDir = -2;
        } else {
            dir = 1;
            wallDir = 2;
        }

        if (horizontal) {
            int col = column;
            int candidate;
            // advance while the cell ahead is empty and no type 7 tile lies two steps ahead
            do {
                col += dir;
                candidate = row * MapLoader.mapWidth + col;
            } while ((MapLoader.tileFlags[candidate + dir] & 0x3F) <= 0
                    && (MapLoader.tileFlags[candidate + wallDir] & 0x3F) != 7
                    && kind != 14);

            // Example: with column 3, dir +1 and a nonzero code at column 5, col becomes 4, the
            // check sees column 5 and stops, so the target is column 4. Kind 14 always stops after
            // one step. The target row comes from the cursor, not from row.
            slots[cursor][targetIndex] = col;
            slots[cursor][targetIndex + 1] = Sprites.cursorY >> 16;
            int mapIndex = slots[cursor][targetIndex + 1] * MapLoader.mapWidth + slots[cursor][targetIndex];
            // Overwrites the whole tile word; capture later ORs the item index into it, and update
            // clears bit 0x40000000 on arrival.
            MapLoader.tileFlags[mapIndex] = 0x40000000 | kind;
        } else {
            int rowCandidate = row;
            int candidate;
            do {
                rowCandidate += dir;
                candidate = MapLoader.mapWidth * rowCandidate + column;
            } while ((MapLoader.tileFlags[MapLoader.mapWidth * dir + candidate] & 0x3F) <= 0
                    && (MapLoader.tileFlags[candidate + MapLoader.mapWidth * wallDir] & 0x3F) != 7
                    && kind != 14);

            slots[cursor][targetIndex] = Sprites.cursorX >> 16;
            slots[cursor][targetIndex + 1] = rowCandidate;
            int mapIndex = slots[cursor][targetIndex + 1] * MapLoader.mapWidth + slots[cursor][targetIndex];
            MapLoader.tileFlags[mapIndex] = 0x40000000 | kind;
        }
    }

    /**
     * States 1 and 2 measure along x and states 3 and 4 along y, in 16.16 units. The slide is
     * captured while the cursor is still within one tile of the start. With targetX 8 and
     * targetXAlt 3 the span is 5 << 16, so capture fires while the cursor is more than 4 << 16
     * from 8, that is, below 4 << 16 on that side.
     */
    public static void capture() {
        int slotDistance;
        int cursorDistance;
        if (Sprites.state == 1 || Sprites.state == 2) {
            slotDistance = CounterPair.absolute((Sprites.targetX << 16) - (Sprites.targetXAlt << 16));
            cursorDistance = CounterPair.absolute((Sprites.targetX << 16) - Sprites.cursorX);
        } else {
            slotDistance = CounterPair.absolute((Sprites.targetY << 16) - (Sprites.targetYAlt << 16));
            cursorDistance = CounterPair.absolute((Sprites.targetY << 16) - Sprites.cursorY);
        }

        if (cursorDistance > slotDistance - 65536) {
            int originIndex = MapLoader.mapWidth * slots[slot][1] + slots[slot][0];
            int destIndex = MapLoader.mapWidth * slots[slot][targetIndex + 1] + slots[slot][targetIndex];
            // From here on, update moves this slot every frame.
            slots[slot][stateIndex] = Sprites.state;
            // item index is stored in bits 22..27 of the tile word
            slotOwners[slot] = (MapLoader.tileFlags[originIndex] & 0xFC00000) >> 22;
            if (kind == 15) {
                items[slotOwners[slot]][2] = 0x10000000 | destIndex;
            } else {
                items[slotOwners[slot]][2] = destIndex;
            }
            // The item's bits move with it: the origin tile is cleared, and the destination, which
            // already holds 0x40000000 | kind from move, gains the index.
            MapLoader.tileFlags[originIndex] = 0;
            MapLoader.tileFlags[destIndex] |= (slotOwners[slot] << 22);
            dirty = false;
            liveCount++;
            lastHitTime = WorldUpdater.currentTime;

            // Only one sound starts while musicPlaying stays set (MusicManager.update clears it
            // once no piece moves). For kind 15, the handle is kept per slot so update can stop it
            // on arrival.
            if (!MusicManager.musicPlaying) {
                if (kind == 15) {
                    MusicManager.channelVolumes[slot] = MusicManager.playSound(7, MusicManager.maxVolume);
                } else {
                    MusicManager.playSound(1, MusicManager.maxVolume);
                }
                MusicManager.musicPlaying = true;
            }
        }
    }

    /**
     * Advances every slot with a nonzero state and finishes those that have covered their span.
     */
    public static void update() {
        for (int index = 0; index < maxSlots; index++) {
            int slotState = slots[index][stateIndex];

            if (slotState > 0) {
                int direction = (slotState == 1 || slotState == 3) ? 1 : -1;
                // 262144 is 4 << 16, so each 1000 of progress moves four tiles; a progress of 16
                // moves 4194 units. The position falls for states 1 and 3 and rises for states 2
                // and 4.
                long travelSpeed = WorldUpdater.progress * 262144 / 1000;
                int cursorDistance;
                int slotDistance;

                if (slotState == 1 || slotState == 2) {
                    slotDistance = CounterPair.absolute((slots[index][targetIndex] << 16) - (slots[index][0] << 16));
                    slots[index][positionIndex] -= direction * (int) travelSpeed;
                    cursorDistance = CounterPair.absolute(slots[index][positionIndex] - (slots[index][0] << 16));
                } else {
                    slotDistance = CounterPair.absolute((slots[index][targetIndex + 1] << 16) - (slots[index][1] << 16));
                    slots[index][positionIndex + 1] -= direction * (int) travelSpeed;
                    cursorDistance = CounterPair.absolute(slots[index][positionIndex + 1] - (slots[index][1] << 16));
                }

                // Arrival comes when the distance from the origin reaches the span to the target.
                // The XOR clears the 0x40000000 set by move so draw shows the item at rest, and
                // the whole slot row, state included, is zeroed so the slot is idle again.
                if (cursorDistance >= slotDistance) {
                    int mapIndex = slots[index][targetIndex + 1] * MapLoader.mapWidth + slots[index][targetIndex];
                    MapLoader.tileFlags[mapIndex] ^= 0x40000000;
                    liveCount--;
                    slotOwners[index] = -1;
                    if (liveCount == 0) {
                        lastHitTime = 0L;
                    }
                    for (int i = slots[index].length - 1; i >= 0; i--) {
                        slots[index][i] = 0;
                    }
                    // Stops the kind 15 sound that capture stored for this slot, if there is one.
                    if (index < MusicManager.channelVolumes.length && MusicManager.channelVolumes[index] != 0) {
                        AudioManager.stop(MusicManager.channelVolumes[index]);
                        MusicManager.channelVolumes[index] = 0;
                    }
                }
            }
        }
    }

    /**
     * Tiles are 27 pixels and the camera centre maps to (160, 240); anything more than 27 pixels
     * outside a 320 by 480 area is skipped.
     */
    public static void draw() {
        for (int itemIndex = 0; itemIndex < count; itemIndex++) {
            int mapIndex = items[itemIndex][2] & 0xFFFF;

            // Items whose tile still carries 0x40000000 are sliding and are drawn in the second
            // loop instead.
            if ((MapLoader.tileFlags[mapIndex] & 0x40000000) == 0) {
                int tileX = mapIndex % MapLoader.mapWidth;
                int tileY = mapIndex / MapLoader.mapWidth;
                int screenX = 160 + ((((tileX << 16) - Camera.centerX) * 27) >> 16);
                int screenY = 240 + ((((tileY << 16) - Camera.centerY) * 27) >> 16);
                if (!(screenX < -27) && !(screenX > 320) && !(screenY < -27) && !(screenY > 480)) {
                    if ((items[itemIndex][2] & 0x10000000) > 0) {
                        TextureCache.drawSprite(spriteFrames[0], screenX, screenY);
                    } else {
                        TextureCache.drawSprite(plainSprite, screenX, screenY);
                    }
                }
            }
        }

        // Sliding pieces are drawn at their 16.16 slot position; slots with a zero x or y
        // coordinate are skipped.
        if (liveCount > 0) {
            for (int slotIndex = 0; slotIndex < maxSlots; slotIndex++) {
                int slotX = slots[slotIndex][positionIndex];
                int slotY = slots[slotIndex][positionIndex + 1];
                if (slotX != 0 && slotY != 0 && slots[slotIndex][stateIndex] != 0) {
                    int screenX = 160 + (((slotX - Camera.centerX) * 27) >> 16);
                    int screenY = 240 + (((slotY - Camera.centerY) * 27) >> 16);
                    if (!(screenX < -27) && !(screenX > 320) && !(screenY < -27) && !(screenY > 480)) {
                        // (elapsed + 64) % 256 / 128 gives 0 or 1 and switches every 128 time
                        // units: elapsed 100 gives 164 / 128 = 1, and elapsed 200 gives 8 / 128 =
                        // 0.
                        int spriteIndex = (int) (WorldUpdater.currentTime - lastHitTime + (4L * 16L)) % (4 * 64) / (4 * 32);
                        int ownerIndex = slotOwners[slotIndex];
                        // Only items flagged 0x10000000 in [0] animate; the others use the resting
                        // sprite.
                        if ((items[ownerIndex][0] & 0x10000000) > 0) {
                            if (spriteIndex > spriteFrames.length - 1) {
                                spriteIndex = 0;
                            }
                            TextureCache.drawSprite(spriteFrames[spriteIndex], screenX, screenY);
                        } else {
                            TextureCache.drawSprite(plainSprite, screenX, screenY);
                        }
                    }
                }
            }
        }
    }
}
