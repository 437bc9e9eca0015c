/*
 * Animates and draws the level's sprite tiles each frame. A sprite's tile index is in the low 16
 * bits of spriteData[i][0], its kind in the top four bits, and spriteData[i][1] holds the active,
 * idle and phase times packed by MapLoader. A kind-1 sprite cycles between an idle loop and an
 * active phase with opening, looping and closing parts. spriteTimers keep when each part began, so
 * CounterPair.timeToIndex can pick frames from that moment.
 */
package dk.torlatro.camera;

import dk.torlatro.animation.CounterPair;
import dk.torlatro.tilemap.Camera;
import dk.torlatro.tilemap.TileMap;
import dk.torlatro.rflib.font.TextureCache;

public final class SpriteManager {
   public static int[][] spriteData = null;
   public static int spriteCount = 0;
   public static boolean[] spriteFlags = null;
   /**
    * Per sprite: [0] idle loop start, [1] start of an opening or closing part (0 when none is
    * running), [2] active loop start.
    */
   public static long[][] spriteTimers = null;
   public static int focusState;
   /**
    * The focus sprite shows a fixed frame, latched from the first frame computed while focusState
    * is -1.
    */
   public static int focusSprite = 0;
   public static short[] queueCells;
   public static int queueHead;
   public static int queueTail = 0;
   public static long timerScratch;

   public static void updateSprites() {
      for(int sprite = 0; sprite < spriteCount; ++sprite) {
         // Tile coordinates go to 16.16 relative to the camera centre, then scale at 27 pixels per
         // tile around screen point 160, 240. Column 5 with centerX at column 3 gives (2 << 16) *
         // 27 >> 16 = 54, so x is 214.
         int screenX = ((((spriteData[sprite][0] & 0xffff) % MapLoader.mapWidth << 16) - Camera.centerX) * 27 >> 16) + 160;
         int screenY = ((((spriteData[sprite][0] & 0xffff) / MapLoader.mapWidth << 16) - Camera.centerY) * 27 >> 16) + 240;
         // Sprites wholly outside the 320 by 480 area, allowing 27 pixels for their size, skip
         // both drawing and timer updates.
         if(screenX >= -27 && screenX <= 320 && screenY >= -27 && screenY <= 480) {
            // Timing fields are stored in units of 100 ms.
            int activeTime = (spriteData[sprite][1] >> 20 & 1023) * 100;
            int idleTime = (spriteData[sprite][1] >> 10 & 1023) * 100;
            int phaseOffset = (spriteData[sprite][1] & 1023) * 100;
            // The cycle is idle time then active time: idle 1000 and active 2000 give a 3000 ms
            // cycle whose active part is above 1000.
            int cycleTime = (int)(WorldUpdater.currentTime + phaseOffset) % (idleTime + activeTime);
            int frame;
            if(cycleTime > idleTime && spriteData[sprite][0] >> 28 == 1) {
               // The first 300 ms of the active part open and the last 300 ms close. Each part
               // backdates timer [1] by the time already spent in it, so a sprite that scrolls
               // into view mid-part starts on the right frame.
               if(cycleTime <= idleTime + 300) {
                  if(spriteTimers[sprite][1] == 0L) {
                     spriteTimers[sprite][0] = 0L;
                     spriteTimers[sprite][1] = WorldUpdater.currentTime - (cycleTime - idleTime);
                  }

                  frame = CounterPair.timeToIndex(spriteTimers[sprite][1], 300, 2, false) + 2;
               } else if(cycleTime > activeTime + idleTime - 300) {
                  if(spriteTimers[sprite][1] == 0L) {
                     spriteTimers[sprite][2] = 0L;
                     spriteTimers[sprite][1] = WorldUpdater.currentTime - (cycleTime - (activeTime + idleTime - 300));
                  }

                  frame = 4 - (CounterPair.timeToIndex(spriteTimers[sprite][1], 300, 2, false) + 1);
               } else {
                  // Reaching the loop ends the opening part and backdates timer [2] to 300 ms
                  // after the active part began.
                  if(spriteTimers[sprite][1] > 0L) {
                     spriteTimers[sprite][1] = 0L;
                     spriteTimers[sprite][2] = WorldUpdater.currentTime - (cycleTime - (idleTime + 300));
                  }

                  timerScratch = spriteTimers[sprite][2];
                  frame = CounterPair.timeToIndex(timerScratch, 400, 2, true) + 4;
               }

               spriteFlags[sprite] = true;
            } else {
               // Ending a transition backdates the idle timer to the start of the current cycle.
               if(spriteTimers[sprite][1] > 0L) {
                  spriteTimers[sprite][1] = 0L;
                  spriteTimers[sprite][0] = WorldUpdater.currentTime - cycleTime;
               }

               timerScratch = spriteTimers[sprite][0];
               // Kind 3 returns to kind 1 during the idle part, keeping only the tile index below.
               if(spriteData[sprite][0] >> 28 == 3 && cycleTime < idleTime) {
                  spriteData[sprite][0] = 268435456 | spriteData[sprite][0] & 0xffff;
               }

               frame = CounterPair.timeToIndex(timerScratch, 500, 2, true);
               spriteFlags[sprite] = false;
            }

            if(sprite == focusSprite) {
               if(focusState == -1) {
                  focusState = frame;
               }

               frame = focusState;
            }

            if(TileMap.tileset == 1) {
               TextureCache.drawSprite(603, screenX, screenY);
            }

            // Sprites.render runs once for each visible sprite while Sprites is in state 9 with
            // altState 4, after any base sprite and before the frame drawn over it.
            if(Sprites.state == 9 && Sprites.altState == 4) {
               Sprites.render();
            }

            if(TileMap.tileset == 1) {
               TextureCache.drawSprite(frame + 597, screenX, screenY);
            } else {
               TextureCache.drawSprite(frame + 591, screenX, screenY);
            }
         }
      }

   }
}
