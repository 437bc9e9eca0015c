/*
 * Handles per-frame input for play, the free-scrolling view and the level-end screen, chosen by
 * GameFlow.state. In state 1, key bits 32, 64, 8 and 16 set Sprites.state to a direction code for
 * Navigator once the player is idle. A toggle switches to state 6, saving the camera centre in
 * CameraController.spanX/Y and in savedX/savedY; after that the camera follows ScrollController's
 * offset until a second toggle restores it. In state 5, a press, a tap or a finished pending load
 * either starts the level state's CompletionFlag and waits, or requests the next level.
 */
package dk.torlatro.camera;

import dk.torlatro.app.ScrollController;
import dk.torlatro.game.flow.GameFlow;
import dk.torlatro.tilemap.Camera;
import dk.torlatro.rflib.input.Anchor;
import dk.torlatro.rflib.input.KeyState;
import dk.torlatro.rflib.leaderboard.CompletionFlag;

public final class Scroller {
   /**
    * Last direction key seen, as a Sprites.state code; keys are read into it only while it differs
    * from Sprites.state.
    */
   public static int direction = 0;
   public static int savedX = 0;
   public static int savedY = 0;
   private static CompletionFlag pendingLoad = null;

   public static void update() {
      if(GameFlow.state == 1 || GameFlow.state == 6) {
         // An anchor result of 0 acts like key bit 4, and a result of 1 acts like key bit 1.
         int anchor = Anchor.chooseAnchor(1, 0, true);
         if(!WorldUpdater.paused && direction != Sprites.state) {
            // Key bits map to Sprites.state codes: 32 to 3 (an upward walk in Navigator), 64 to 4,
            // 8 to 1 and 16 to 2.
            if(KeyState.wasPressed(32)) {
               direction = 3;
            } else if(KeyState.wasPressed(64)) {
               direction = 4;
            } else if(KeyState.wasPressed(8)) {
               direction = 1;
            } else if(KeyState.wasPressed(16)) {
               direction = 2;
            }
         }

         if(anchor == 0 || KeyState.wasPressed(4)) {
            // While scrolling, spanX/Y already hold the centre saved on entry, so they are left
            // alone.
            if(!WorldUpdater.paused) {
               CameraController.spanX = Camera.centerX;
               CameraController.spanY = Camera.centerY;
            }

            GameFlow.restartRequested = true;
         }

         // Toggle between playing and the free-scrolling view.
         if(KeyState.wasPressed(1) || anchor == 1) {
            // paused is read here and flipped afterwards, so this branch leaves the scroll view
            // and the other branch enters it.
            if(WorldUpdater.paused) {
               GameFlow.levelReady = true;
               Camera.centerX = CameraController.spanX;
               Camera.centerY = CameraController.spanY;
               GameFlow.state = 1;
               ScrollController.selectZones(1);
            } else {
               GameFlow.levelReady = false;
               CameraController.spanX = Camera.centerX;
               CameraController.spanY = Camera.centerY;
               CameraController.moving = true;
               GameFlow.state = 6;
               ScrollController.selectZones(5);
               ScrollController.resetOffset();
               savedX = Camera.centerX;
               savedY = Camera.centerY;
               // centerView bounds the scroll offset relative to the centre just saved.
               centerView();
            }

            WorldUpdater.paused = !WorldUpdater.paused;
         }

         if(!WorldUpdater.paused) {
            // lastTime is set by a death and cleared by resetLevel: the dead player takes no move.
            if(Sprites.state == -1 && Sprites.lastTime == 0L) {
               if(KeyState.wasPressed(32)) {
                  Sprites.state = 3;
               } else if(KeyState.wasPressed(64)) {
                  Sprites.state = 4;
               } else if(KeyState.wasPressed(8)) {
                  Sprites.state = 1;
               } else if(KeyState.wasPressed(16)) {
                  Sprites.state = 2;
               }
            }

            // startTime is stamped only on the first frame that a move is in progress.
            if(Sprites.state >= 1 && Sprites.state <= 4) {
               if(Sprites.startTime == 0L) {
                  Sprites.startTime = WorldUpdater.currentTime;
               }
            }
         } else {
            // One offset unit moves the camera 2427 units, e.g. offsetX 2 gives Camera.centerX =
            // savedX - 4854.
            Camera.centerX = savedX - ScrollController.offsetX * 2427;
            Camera.centerY = savedY - ScrollController.offsetY * 2427;
         }
      } else if(GameFlow.state == 5) {
         if(KeyState.wasPressed(1) || ScrollController.isTapped() || pendingLoad != null && pendingLoad.isCompleted()) {
            // A level state that is not ready is started and dropped. Its CompletionFlag brings
            // control back here when complete, and the next pass takes the else branch to request
            // the load.
            if(WorldUpdater.levelState != null && !WorldUpdater.levelState.isReady()) {
               pendingLoad = WorldUpdater.levelState.start();
               WorldUpdater.levelState = null;
            } else {
               pendingLoad = null;
               GameFlow.loadRequested = true;
               GameFlow.levelPending = false;
               GameFlow.advanceRequested = true;
            }
         }
      }

   }

   public static void centerView() {
      ScrollController.clampEnabled = true;
      // Each bound is the distance from the centre to a camera limit in offset units, truncated
      // toward zero. For example, minX 10000 below the centre gives -10000 / 2427 = -4.
      ScrollController.setBounds((CameraController.minX - Camera.centerX) / 2427, (CameraController.maxX - Camera.centerX) / 2427, (CameraController.minY - Camera.centerY) / 2427, (CameraController.maxY - Camera.centerY) / 2427);
   }
}
