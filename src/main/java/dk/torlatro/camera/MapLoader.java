/*
 * Reads a level file through BfcFile into a per-tile array of layer bytes and, in the same pass,
 * fills the shared static tables the rest of the game reads: tileFlags for tile kinds, plus
 * sprite, cell, block, pair, trigger and piece records and the start tile. In each tile record,
 * negative marker bytes and their operands are moved into those tables, and the bytes before them
 * become the tile's layers. After the pass, pair tiles with matching ids are linked by a group
 * number stored in tileFlags. clearTransient nulls the entity, pair and trigger tables, and nulls
 * tileFlags only when asked to.
 */
package dk.torlatro.camera;

import dk.torlatro.game.flow.GameController;
import dk.torlatro.game.flow.GameFlow;
import dk.torlatro.tilemap.TileMap;
import dk.torlatro.rflib.io.BfcFile;

public final class MapLoader {
   public static int startTile = 0;
   public static int startIndex = 0;
   /**
    * One int per tile, indexed row * width + column. The low six bits hold a kind (12 sprite, 6
    * pair, 1 beside a block) and bits 6 to 11 hold a pair group.
    */
   public static int[] tileFlags = null;
   public static int mapWidth;
   public static int mapHeight;
   /**
    * Block records packed as type << 20 | row << 10 | column; blockCount of them, with room for 8.
    */
   public static int[] entityCodes;
   public static int blockCount;
   public static int triggerCount;
   private static int pairCount;
   /**
    * Each entry is a tile index and a pair id; pairCount of them, with room for 20, read back by
    * the grouping pass at the end of loadLevel.
    */
   private static short[][] pairs;
   private static int startX;
   private static int startY;
   /**
    * Tile index per trigger slot; slot 0 also receives the start tile.
    */
   public static short[] triggerTiles;
   public static long lastTick;

   /**
    * tileFlags is kept unless clearFlags is true, because Navigator reads it while the player
    * moves.
    */
   public static void clearTransient(boolean clearFlags) {
      entityCodes = null;
      pairs = null;
      triggerTiles = null;
      if(clearFlags) {
         tileFlags = null;
      }

   }

   public static byte[][][] loadLevel(String fileName) {
      BfcFile.openFile(fileName);
      // The header is three bytes: width, height and a tileset byte.
      TileMap.mapWidth = BfcFile.readByte();
      TileMap.mapHeight = BfcFile.readByte();
      TileMap.tileset = BfcFile.readByte();
      // The tileset byte just read is replaced by the per-level value from GameFlow.tileData,
      // indexed from level 1. The read must still happen so that the tile records after it start
      // at the right byte.
      TileMap.tileset = GameFlow.tileData[GameController.currentLevel - 1];
      // Both tables are row-major; the inner byte array stays null for any tile whose record
      // length is zero.
      byte[][][] tiles = new byte[TileMap.mapHeight][TileMap.mapWidth][];
      tileFlags = new int[TileMap.mapWidth * TileMap.mapHeight];
      // Every marker branch writes at its count and then increments it, so all counts must start
      // at zero.
      Moves.cellCount = 0;
      SpriteManager.spriteCount = 0;
      blockCount = 0;
      pairCount = 0;
      triggerCount = 0;
      Pieces.count = 0;
      // Fixed capacities: 4 sprites, 8 blocks, 20 pairs, 22 trigger slots, 6 cells of two ints
      // each and 40 pieces. A level must stay within these counts.
      SpriteManager.spriteData = new int[4][2];
      SpriteManager.spriteFlags = new boolean[4];
      SpriteManager.spriteTimers = new long[4][3];
      entityCodes = new int[8];
      pairs = new short[20][2];
      // The move queue is sized to the longer map side, so a 12 by 9 map gets 12 slots.
      if(TileMap.mapWidth > TileMap.mapHeight) {
         Moves.queue = new int[TileMap.mapWidth];
      } else {
         Moves.queue = new int[TileMap.mapHeight];
      }

      triggerTiles = new short[22];
      Moves.cells = new int[12];
      Moves.events = new int[2][3];
      Pieces.items = new int[40][3];

      for(int row = 0; row < TileMap.mapHeight; ++row) {
         int column;
         for(column = 0; column < TileMap.mapWidth; ++column) {
            int tileIndex = TileMap.mapWidth * row + column;
            // Each tile is a length byte followed by that many bytes. Byte 0 counts as a layer
            // byte, and the marker scan starts at byte 1.
            byte dataLength = BfcFile.readByte();
            if(dataLength != 0) {
               byte[] data = new byte[dataLength];

               for(int i = 0; i < dataLength; ++i) {
                  data[i] = BfcFile.readByte();
               }

               boolean hasSprite = false;
               boolean hasCell = false;
               boolean hasPair = false;
               boolean hasTrigger = false;
               boolean hasStart = false;
               boolean hasPiece = false;
               boolean hasBlock = false;
               int length = data.length;

               // Negative bytes mark entity records embedded in the tile data.
               for(int pos = 1; pos != length; ++pos) {
                  // The loop ends only when pos equals length exactly, so each marker's operands
                  // must fit inside the record. Each branch moves pos past its own operands.
                  if(data[pos] == -10) {
                     tileFlags[tileIndex] = 12;
                     // The high nibble 1 (1 << 28) is the sprite kind that SpriteManager animates,
                     // and the tile index sits in the low bits.
                     SpriteManager.spriteData[SpriteManager.spriteCount][0] = 268435456 | tileIndex;
                     // The three operand bytes become 10-bit active, idle and phase fields. For
                     // example, bytes 20, 10 and 5 give 20 << 20 | 10 << 10 | 5.
                     int timing = data[pos + 1] << 20 | data[pos + 2] << 10 | data[pos + 3];
                     SpriteManager.spriteData[SpriteManager.spriteCount][1] = timing;
                     ++SpriteManager.spriteCount;
                     hasSprite = true;
                     pos += 3;
                  } else if(data[pos] != -11 && data[pos] != -12) {
                     if(data[pos] == -13) {
                        // A cell stores its own position as row << 16 + column and its target as x
                        // << 20 + y << 10 + type, two ints per cell.
                        int targetX = data[pos + 1];
                        int targetY = data[pos + 2];
                        int targetType = data[pos + 3];
                        int cellIndex = Moves.cellCount * 2;
                        Moves.cells[cellIndex] = (row << 16) + column;
                        Moves.cells[cellIndex + 1] = (targetX << 20) + (targetY << 10) + targetType;
                        ++Moves.cellCount;
                        hasCell = true;
                        pos += 3;
                     } else if(data[pos] == -14) {
                        // Kind 6 makes Navigator set teleportPending; the id byte is matched later
                        // by the grouping pass.
                        tileFlags[tileIndex] = 6;
                        pairs[pairCount][0] = (short)tileIndex;
                        pairs[pairCount][1] = (short)data[pos + 1];
                        ++pairCount;
                        hasPair = true;
                        ++pos;
                     } else if(data[pos] == -15) {
                        // The slot byte indexes triggerTiles directly, so it must be below 22.
                        byte triggerSlot = data[pos + 1];
                        triggerTiles[triggerSlot] = (short)tileIndex;
                        ++triggerCount;
                        hasTrigger = true;
                        ++pos;
                     } else if(data[pos] == -16) {
                        // The start tile is written to triggerTiles[0], startTile and startIndex.
                        // Whichever of a slot-0 trigger and the start marker comes later wins slot
                        // 0.
                        startX = column;
                        startY = row;
                        triggerTiles[0] = (short)(startY * TileMap.mapWidth + startX);
                        startTile = startY * TileMap.mapWidth + startX;
                        startIndex = startY * TileMap.mapWidth + startX;
                        hasStart = true;
                     } else if(data[pos] == -17) {
                        // A piece fills all three columns of its row with the tile index; marker
                        // -18 adds the 1 << 28 bit to tell the two piece kinds apart.
                        for(int i = 0; i < 3; ++i) {
                           Pieces.items[Pieces.count][i] = tileIndex;
                        }

                        ++Pieces.count;
                        hasPiece = true;
                     } else if(data[pos] == -18) {
                        for(int i = 0; i < 3; ++i) {
                           Pieces.items[Pieces.count][i] = 268435456 | tileIndex;
                        }

                        ++Pieces.count;
                        hasPiece = true;
                     }
                  } else {
                     int blockType;
                     // -11 marks the tiles left and right of it with kind 1, and -12 the tiles
                     // above and below. Operand 1 picks type 8 or 10, and any other value picks 9
                     // or 11. Neighbour indices are not range-checked.
                     if(data[pos] == -11) {
                        if(data[pos + 1] == 1) {
                           blockType = 8;
                        } else {
                           blockType = 9;
                        }

                        tileFlags[tileIndex - 1] = 1;
                        tileFlags[tileIndex + 1] = 1;
                     } else {
                        if(data[pos + 1] == 1) {
                           blockType = 10;
                        } else {
                           blockType = 11;
                        }

                        tileFlags[tileIndex - TileMap.mapWidth] = 1;
                        tileFlags[TileMap.mapWidth + tileIndex] = 1;
                     }

                     // Example: type 9 at row 3, column 7 packs to 9 << 20 | 3 << 10 | 7 =
                     // 9440263.
                     int blockCode = blockType << 20 | row << 10 | column;
                     entityCodes[blockCount] = blockCode;
                     ++blockCount;
                     hasBlock = true;
                     ++pos;
                  }
               }

               // Each kind that is present strips its marker and operands from the end once,
               // whatever its count: sprite and cell 4 bytes, block, pair and trigger 2, start or
               // piece 1. This relies on markers trailing the layer bytes. For example, record [2,
               // 30, 31, -14, 5] keeps 3 bytes.
               if(hasSprite) {
                  length -= 4;
               }

               if(hasBlock) {
                  length -= 2;
               }

               if(hasPair) {
                  length -= 2;
               }

               if(hasTrigger) {
                  length -= 2;
               }

               if(hasCell) {
                  length -= 4;
               }

               if(hasStart || hasPiece) {
                  --length;
               }

               // On tileset 1, a 56 or 58 swallows the byte after it, so the array is one shorter
               // when data[1] is one of them.
               if(TileMap.tileset == 1) {
                  if(data[1] != 56 && data[1] != 58) {
                     tiles[row][column] = new byte[length];
                  } else {
                     tiles[row][column] = new byte[length - 1];
                  }
               } else {
                  tiles[row][column] = new byte[length];
               }

               boolean skipNext = false;
               int skipped = 0;

               for(int index = 0; index < length; ++index) {
                  if(TileMap.tileset == 1) {
                     if(skipNext) {
                        skipNext = false;
                        ++skipped;
                     } else if(data[index] == 56) {
                        tiles[row][column][0] = (byte)(data[0] - 1);
                        tiles[row][column][index] = (byte)((row + column) % 3 + 56);
                        skipNext = true;
                     } else if(data[index] == 58) {
                        tiles[row][column][0] = (byte)(data[0] - 1);
                        tiles[row][column][index] = 60;
                        skipNext = true;
                     } else {
                        tiles[row][column][index - skipped] = data[index];
                     }
                  } else {
                     tiles[row][column][index] = data[index];
                  }
               }
            }
         }
      }

      // Tiles sharing the same pair id get a common group number in bits 6 to 11.
      int group = 1;

      // Mask 4032 covers bits 6 to 11, so a tile already grouped is skipped and both tiles of a
      // matched pair are not grouped again. Example: id 5 at tiles 10 and 30 adds 1 << 6 to both,
      // turning flags 6 into 70.
      for(int first = 0; first < pairCount; ++first) {
         if((tileFlags[pairs[first][0]] & 4032) <= 0) {
            for(int second = 0; second < pairCount; ++second) {
               if(pairs[first][1] == pairs[second][1] && first != second) {
                  tileFlags[pairs[first][0]] |= group << 6;
                  tileFlags[pairs[second][0]] |= group << 6;
                  ++group;
                  break;
               }
            }
         }
      }

      // The caller gets only the layer array; the other results stay in the static fields.
      return tiles;
   }
}
