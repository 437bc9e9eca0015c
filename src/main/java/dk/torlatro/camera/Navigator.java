/*
 * Resolves one straight move of the player from the cursor tile. navigate picks a direction from
 * Sprites.state, walks tile by tile toward the map edge and asks probeTile what each tile does,
 * while probeSide decides the block kinds. Results go into shared statics rather than return
 * values: the stopping column or row in Sprites.targetXAlt or targetYAlt, flags such as fellOff,
 * reachedGoal, teleportPending and swapMode, sprite tiles queued in SpriteManager, and a pushed
 * piece in Pieces. Tile kinds are the low six bits of MapLoader.tileFlags, and cursor positions
 * are 16.16 fixed point, so shifting right by 16 gives the tile.
 */
package dk.torlatro.camera;

import dk.torlatro.animation.CounterPair;
import dk.torlatro.game.flow.GameFlow;

public final class Navigator {
   /**
    * Only states 1 to 4 move (1 left, 2 right, 3 up, 4 down, going by the scan steps below). The
    * flags are reset before the state check, so any other state still clears them.
    */
   public static void navigate() {
      int column = Sprites.cursorX >> 16;
      int row = Sprites.cursorY >> 16;
      Sprites.offsetB = -1;
      // fellOff stays true unless a probe stops the walk, so a walk that reaches the map edge
      // leaves it set.
      Sprites.fellOff = true;
      WorldUpdater.swapMode = false;
      Sprites.teleportPending = false;
      Pieces.cursor = -1;
      // Scan from the tile next to the cursor towards the map edge in the current direction.
      int end;
      int step;
      int position;
      int fixed;
      if(Sprites.state == 3) {
         end = -1;
         step = -1;
         position = row - 1;
         fixed = column;
      } else if(Sprites.state == 4) {
         end = MapLoader.mapHeight;
         step = 1;
         position = row + 1;
         fixed = column;
      } else if(Sprites.state == 1) {
         end = -1;
         step = -1;
         position = column - 1;
         fixed = row;
      } else {
         if(Sprites.state != 2) {
            return;
         }

         end = MapLoader.mapWidth;
         step = 1;
         position = column + 1;
         fixed = row;
      }

      // Pieces.cursor becomes the first slot whose two coordinates are both zero, or stays -1 when
      // all maxSlots are in use.
      int slotIndex = 0;

      while(slotIndex < Pieces.maxSlots) {
         if(Pieces.slots[slotIndex][0] == 0 && Pieces.slots[slotIndex][1] == 0) {
            Pieces.cursor = slotIndex;
            break;
         }

         ++slotIndex;
      }

      if(Sprites.state == 1 || Sprites.state == 2) {
         Sprites.targetX = Sprites.cursorX >> 16;

         // The walk continues only while targetXAlt is -1, so a probe that records a column
         // without stopping still ends it. Sprite and kind 16 tiles reset it to -1 so the walk
         // goes on.
         do {
            if(position == end) {
               break;
            }

            // Move cells on the path are queued. When the level byte there is above 120, the
            // queued start is the tile one step back.
            if(Moves.contains(position, row)) {
               if(GameFlow.levelData[row][position][0] > 120) {
                  Moves.enqueue(position - step, fixed, position, fixed);
               } else {
                  Moves.enqueue(position, fixed, position, fixed);
               }
            }

            if(probeTile(position, fixed, column, true)) {
               Sprites.fellOff = false;
               break;
            }

            position += step;
         } while(Sprites.targetXAlt == -1);

         // A piece found by probeTile goes into the free slot, as tile coordinates in columns 0
         // and 1 and as 16.16 positions at positionIndex. This is skipped while a piece is moving
         // or when no slot is free.
         if(Pieces.kind > 0 && Pieces.cursor >= 0 && !Pieces.moving) {
            Pieces.slot = Pieces.cursor;
            Pieces.slots[Pieces.cursor][0] = Sprites.targetXAlt;
            Pieces.slots[Pieces.cursor][1] = Sprites.cursorY >> 16;
            Pieces.slots[Pieces.cursor][Pieces.positionIndex] = Sprites.targetXAlt << 16;
            Pieces.slots[Pieces.cursor][Pieces.positionIndex + 1] = Sprites.cursorY;
            Pieces.move(true);
         }

         // offsetA is half the travel in 16.16. For example, column 3 to 7 gives (4 << 16) / 2 =
         // 131072.
         Sprites.offsetA = (CounterPair.absolute(Sprites.targetXAlt - Sprites.targetX) << 16) / 2;
      } else {
         // The vertical walk mirrors the horizontal one, with rows in place of columns.
         Sprites.targetY = Sprites.cursorY >> 16;

         do {
            if(position == end) {
               break;
            }

            if(Moves.contains(column, position)) {
               if(GameFlow.levelData[position][column][0] > 120) {
                  Moves.enqueue(fixed, position - step, fixed, position);
               } else {
                  Moves.enqueue(fixed, position, fixed, position);
               }
            }

            // probeTile gets the cursor row and column in both directions; only position advances.
            if(probeTile(position, row, fixed, false)) {
               Sprites.fellOff = false;
               break;
            }

            position += step;
         } while(Sprites.targetYAlt == -1);

         if(Pieces.kind > 0 && Pieces.cursor >= 0 && !Pieces.moving) {
            Pieces.slot = Pieces.cursor;
            Pieces.slots[Pieces.cursor][0] = Sprites.cursorX >> 16;
            Pieces.slots[Pieces.cursor][1] = Sprites.targetYAlt;
            Pieces.slots[Pieces.cursor][Pieces.positionIndex] = Sprites.cursorX;
            Pieces.slots[Pieces.cursor][Pieces.positionIndex + 1] = Sprites.targetYAlt << 16;
            Pieces.move(false);
         }

         Sprites.offsetA = (CounterPair.absolute(Sprites.targetYAlt - Sprites.targetY) << 16) / 2;
      }

   }

   // Returns true when the probed tile stops the scan.
   private static boolean probeTile(int position, int row, int column, boolean horizontal) {
      byte step;
      // step points along the walk, -1 for left and up, and is used to pull a stop back to the
      // tile before an obstacle.
      if(Sprites.state != 3 && Sprites.state != 1) {
         step = 1;
      } else {
         step = -1;
      }

      if(horizontal) {
         int index = MapLoader.mapWidth * row + position;
         // Out-of-range probes and tile index 0 never stop the walk.
         if(index <= 0 || row >= MapLoader.mapHeight || column >= MapLoader.mapWidth) {
            return false;
         }

         // offsetB always holds the last tile actually probed.
         Sprites.offsetB = index;
         if((MapLoader.tileFlags[index] & 63) <= 0) {
            return false;
         }

         // Kind 7 records the column without stopping, which still ends navigate's loop because
         // targetXAlt is no longer -1.
         if((MapLoader.tileFlags[index] & 63) == 7) {
            Sprites.targetXAlt = index % MapLoader.mapWidth;
            return false;
         }

         Sprites.targetXAlt = index % MapLoader.mapWidth;
         // Kinds 1 and 11 block a horizontal move one tile short: moving right into a wall at
         // column 6 ends at column 5.
         if((MapLoader.tileFlags[index] & 63) == 1 || (MapLoader.tileFlags[index] & 63) == 11) {
            Sprites.targetXAlt -= step;
            return true;
         }

         // Kinds 14 and 15 are pushable. Any kind not named in the chain below falls to the final
         // return and stops the walk on this tile.
         if((MapLoader.tileFlags[index] & 63) != 14 && (MapLoader.tileFlags[index] & 63) != 15) {
            if((MapLoader.tileFlags[index] & 63) >= 2 && (MapLoader.tileFlags[index] & 63) <= 5) {
               WorldUpdater.swapMode = true;
               return true;
            }

            if((MapLoader.tileFlags[index] & 63) != 10 && (MapLoader.tileFlags[index] & 63) != 8 && (MapLoader.tileFlags[index] & 63) != 9) {
               if((MapLoader.tileFlags[index] & 63) == 13) {
                  Sprites.reachedGoal = true;
                  return true;
               }

               if((MapLoader.tileFlags[index] & 63) == 6) {
                  Sprites.teleportPending = true;
                  return true;
               }

               // Sprite tiles are passed over, but the walk position (a column, not a tile index)
               // is queued at queueTail, and the queue head starts at 0 if it was negative.
               if((MapLoader.tileFlags[index] & 63) == 12) {
                  Sprites.targetXAlt = -1;
                  if(SpriteManager.queueHead < 0) {
                     SpriteManager.queueHead = 0;
                  }

                  SpriteManager.queueCells[SpriteManager.queueTail] = (short)position;
                  ++SpriteManager.queueTail;
                  return false;
               }

               // Kind 16 is passed over and sets flagged; the vertical branch has no such case, so
               // there kind 16 stops the walk.
               if((MapLoader.tileFlags[index] & 63) == 16) {
                  Sprites.targetXAlt = -1;
                  Sprites.flagged = true;
                  return false;
               }
            } else if(probeSide(index, true)) {
               Sprites.targetXAlt = -1;
               return false;
            }
         } else {
            // The piece moves only if the tile after it is empty and the one after that is not
            // kind 7. Then Pieces gets its tile and kind, and the player stops on the piece's
            // column. Otherwise the player stops one short and Pieces.moving is set.
            if((MapLoader.tileFlags[index + step] & 63) <= 0 && (MapLoader.tileFlags[step * 2 + index] & 63) != 7) {
               Pieces.column = Sprites.targetXAlt;
               Pieces.row = row;
               Pieces.dirty = true;
               if((MapLoader.tileFlags[index] & 63) == 14) {
                  Pieces.kind = 14;
                  return true;
               }

               Pieces.kind = 15;
               return true;
            }

            Sprites.targetXAlt -= step;
            Pieces.moving = true;
            return true;
         }
      } else {
         // Vertical probes use position as the row. Kind 9 blocks here in place of 11, and 8, 10
         // and 11 go to probeSide.
         int index = MapLoader.mapWidth * position + column;
         if(index <= 0 || row >= MapLoader.mapHeight || column >= MapLoader.mapWidth) {
            return false;
         }

         Sprites.offsetB = index;
         if((MapLoader.tileFlags[index] & 63) <= 0) {
            return false;
         }

         if((MapLoader.tileFlags[index] & 63) == 7) {
            Sprites.targetYAlt = index / MapLoader.mapWidth;
            return false;
         }

         Sprites.targetYAlt = index / MapLoader.mapWidth;
         if((MapLoader.tileFlags[index] & 63) == 1 || (MapLoader.tileFlags[index] & 63) == 9) {
            Sprites.targetYAlt -= step;
            return true;
         }

         if((MapLoader.tileFlags[index] & 63) != 14 && (MapLoader.tileFlags[index] & 63) != 15) {
            if((MapLoader.tileFlags[index] & 63) >= 2 && (MapLoader.tileFlags[index] & 63) <= 5) {
               WorldUpdater.swapMode = true;
               return true;
            }

            if((MapLoader.tileFlags[index] & 63) != 8 && (MapLoader.tileFlags[index] & 63) != 10 && (MapLoader.tileFlags[index] & 63) != 11) {
               if((MapLoader.tileFlags[index] & 63) == 13) {
                  Sprites.reachedGoal = true;
                  return true;
               }

               if((MapLoader.tileFlags[index] & 63) == 6) {
                  Sprites.teleportPending = true;
                  return true;
               }

               if((MapLoader.tileFlags[index] & 63) == 12) {
                  Sprites.targetYAlt = -1;
                  if(SpriteManager.queueHead < 0) {
                     SpriteManager.queueHead = 0;
                  }

                  SpriteManager.queueCells[SpriteManager.queueTail] = (short)position;
                  ++SpriteManager.queueTail;
                  return false;
               }
            } else if(probeSide(index, false)) {
               Sprites.targetYAlt = -1;
               return false;
            }
         } else {
            // A row ahead is mapWidth * step away in the flat index.
            if((MapLoader.tileFlags[MapLoader.mapWidth * step + index] & 63) <= 0 && (MapLoader.tileFlags[step * 2 * MapLoader.mapWidth + index] & 63) != 7) {
               Pieces.column = column;
               Pieces.row = Sprites.targetYAlt;
               Pieces.dirty = true;
               if((MapLoader.tileFlags[index] & 63) == 14) {
                  Pieces.kind = 14;
                  return true;
               }

               Pieces.kind = 15;
               return true;
            }

            Sprites.targetYAlt -= step;
            Pieces.moving = true;
            return true;
         }
      }

      return true;
   }

   /**
    * Returns true when the player may pass through the block tile; false makes probeTile stop the
    * walk. pausedA is set on entry and cleared only when the block stops the player two tiles
    * short: moving right into kind 8 at column 9 targets column 7. Horizontally kind 10 passes;
    * vertically kind 8 passes and kinds 10 and 11 stop.
    */
   private static boolean probeSide(int index, boolean horizontal) {
      Sprites.pausedA = true;
      if(horizontal) {
         if((MapLoader.tileFlags[index] & 63) == 10) {
            return true;
         }

         if((MapLoader.tileFlags[index] & 63) == 8 || (MapLoader.tileFlags[index] & 63) == 9) {
            Sprites.targetXAlt = index % MapLoader.mapWidth;
            if(Sprites.state == 2) {
               Sprites.targetXAlt -= 2;
            } else if(Sprites.state == 1) {
               Sprites.targetXAlt += 2;
            }

            Sprites.pausedA = false;
            return false;
         }
      } else {
         if((MapLoader.tileFlags[index] & 63) == 8) {
            return true;
         }

         if((MapLoader.tileFlags[index] & 63) == 10 || (MapLoader.tileFlags[index] & 63) == 11) {
            Sprites.targetYAlt = index / MapLoader.mapWidth;
            if(Sprites.state == 4) {
               Sprites.targetYAlt -= 2;
            } else if(Sprites.state == 3) {
               Sprites.targetYAlt += 2;
            }

            Sprites.pausedA = false;
         }
      }

      return false;
   }
}
