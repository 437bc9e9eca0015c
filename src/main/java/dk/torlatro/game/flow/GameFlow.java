/*
 * Runs the level screen one frame at a time. update() polls input and service replies and finishes
 * a pending reload or level reset once a transition ends. It then advances the level clock, steps
 * an intro state machine that pans the camera back along the trigger path before play, projects
 * the camera into screen space, draws the world and draws overlays such as the path label, level
 * banner, progress screen and slide-in sprite. All state sits in static fields here and on
 * WorldUpdater, CameraController, LoadingScreen and TransitionScreen, so the order of steps inside
 * update() matters. startLevel() either resumes from the menu or calls loadLevel(), which reads
 * the level file, builds tile tables through loadSpawnTables() and re-arms the intro;
 * unloadLevel() drops the per-level arrays before a reload.
 */
package dk.torlatro.game.flow;

import dk.torlatro.app.BoundedCounter;
import dk.torlatro.game.Pointer;
import dk.torlatro.app.ScrollController;
import dk.torlatro.loading.LoadingScreen;
import dk.torlatro.tilemap.TileMap;
import dk.torlatro.tilemap.Camera;
import dk.torlatro.camera.CameraController;
import dk.torlatro.camera.MapLoader;
import dk.torlatro.camera.MarkerRenderer;
import dk.torlatro.camera.Moves;
import dk.torlatro.camera.Pieces;
import dk.torlatro.camera.Scroller;
import dk.torlatro.camera.SpriteManager;
import dk.torlatro.camera.Sprites;
import dk.torlatro.camera.WorldUpdater;
import dk.torlatro.rflib.font.Font;
import dk.torlatro.rflib.font.TextRenderer;
import dk.torlatro.rflib.font.TextureCache;
import dk.torlatro.rflib.font.Texture;
import dk.torlatro.rflib.input.Anchor;
import dk.torlatro.rflib.input.KeyState;
import dk.torlatro.rflib.io.BfcFile;
import dk.torlatro.rflib.leaderboard.social.OsaoService;
import dk.torlatro.rflib.data.StringTable;
import dk.torlatro.rflib.timing.FrameLimiter;
import dk.torlatro.rflib.timing.GameClock;

public final class GameFlow
{
    /**
     * Wall-clock milliseconds at which the current slide-in or slide-out began; the slide block
     * measures elapsed time against System.currentTimeMillis(), not the level clock.
     */
    private static long startTime;
    private static boolean slidingIn;
    private static boolean slidingOut;
    private static boolean slideActive;
    /**
     * Last x reached by the slide-in, used as the start x of the slide-out so it leaves from where
     * the sprite stopped.
     */
    private static int slidePosition;
    /**
     * Set once the slide-in reaches x 160; until then input in state 4 is ignored and no prompt is
     * shown.
     */
    private static boolean slideArrived;
    public static boolean frozen;
    public static boolean paused;
    public static boolean loadRequested;
    public static boolean levelPending;
    public static boolean advanceRequested;
    public static boolean levelComplete;
    /**
     * Screen phase: 4 shows the slide-in, 2 waits at the path start, 3 pans along the path, 1 runs
     * the world; 5 and 6 change scrolling, prompts and overlays.
     */
    public static int state;
    public static boolean restartRequested;
    public static boolean fromMenu;
    public static boolean levelReady;
    public static short[] tileCounts;
    public static short[] tileData;
    /**
     * Index into MapLoader.triggerTiles for the intro path; it starts at triggerCount + 1 and each
     * confirmed step lowers it by one, so reaching 0 ends the intro.
     */
    public static int pathIndex;
    public static boolean ready;
    public static String[] tilesetNames;
    public static int[] tileValues;
    public static byte[][][] levelData;
    /**
     * Cleared by loadLevel so that the first intro frame of update() places the camera and picks
     * the starting state exactly once.
     */
    private static boolean introDone;
    /**
     * Tells update() to unload and reload the level once the running transition has finished.
     */
    private static boolean reloadRequested;
    private static boolean playing;
    /**
     * Milliseconds the level banner has been shown; -1 hides it until loadLevel sets it back to 0.
     */
    private static int messageTimer;
    private static int[][][] spawnData;
    private static int[] tileTimes;
    public static int[] sineTable = { 0, 7, 12, 17, 20, 23, 24, 23, 22, 19, 16, 11, 4, 0 };
    /**
     * Tileset whose tables are built; -1 forces loadSpawnTables to rebuild them.
     */
    private static int loadedTileset = -1;
    private static int gridSize = 27;
    
    /**
     * Runs one frame. Deferred loads run first, then the clock, then the intro or play logic, then
     * camera projection, drawing and overlays, and finally transition requests, pointer taps,
     * momentum and frame limiting.
     */
    public static void update() {
        OsaoService.processResponses();
        ScrollController.pollInput();
        // Deferred work waits until the transition is inactive and finished. A reload takes
        // priority over a level reset, and completeFade() is called on every such frame either
        // way.
        if (!TransitionScreen.active && TransitionScreen.finished) {
            if (GameFlow.reloadRequested) {
                unloadLevel(true);
                loadLevel();
                GameFlow.reloadRequested = false;
            }
            else if (GameFlow.levelPending) {
                WorldUpdater.resetLevel();
                // Recentres the camera on the cursor's tile; adding 32768 puts it at the middle of
                // the tile in 16.16 fixed point.
                CameraController.moveTo(Sprites.cursorX + 32768, Sprites.cursorY + 32768);
                ScrollController.selectZones(1);
                GameFlow.levelPending = false;
            }
            TransitionScreen.completeFade();
        }
        if (TransitionScreen.active) {
            // savedTime keeps the previous frame's time and startTime takes the new one, so their
            // difference is the frame delta.
            WorldUpdater.savedTime = WorldUpdater.startTime;
            WorldUpdater.startTime = GameClock.elapsed();
            // If the clock ever reads lower than before, time is pushed 30 ms forward so the delta
            // can never be negative.
            if (WorldUpdater.startTime < WorldUpdater.savedTime) {
                WorldUpdater.startTime = WorldUpdater.savedTime + 30L;
            }
            if (WorldUpdater.paused) {
                WorldUpdater.progress = 0;
            }
            else {
                // The delta is capped at 50 ms so a stall advances the level clock by at most 50;
                // for example a 120 ms gap adds only 50 to currentTime. A paused world gets 0.
                WorldUpdater.progress = (int)(WorldUpdater.startTime - WorldUpdater.savedTime);
                if (WorldUpdater.progress > 50) {
                    WorldUpdater.progress = 50;
                }
                WorldUpdater.currentTime += WorldUpdater.progress;
            }
            if (GameFlow.playing) {
                // First intro frame after a load: it shows the loading screen, pauses the world
                // and puts the camera on the path's first tile at index triggerCount + 1.
                if (!GameFlow.introDone) {
                    LoadingScreen.active = true;
                    LoadingScreen.startTime = -1000L;
                    GameFlow.levelReady = false;
                    WorldUpdater.paused = true;
                    GameFlow.pathIndex = MapLoader.triggerCount + 1;
                    // A tile index splits into column = index % mapWidth and row = index /
                    // mapWidth; for example index 47 with width 20 gives column 7, row 2.
                    final int col = MapLoader.triggerTiles[MapLoader.triggerCount + 1] % MapLoader.mapWidth;
                    final int row = MapLoader.triggerTiles[MapLoader.triggerCount + 1] / MapLoader.mapWidth;
                    // Coordinates are 16.16 fixed point; +32768 centres on the tile
                    if (CameraController.clampX) {
                        CameraController.targetX = (col << 16) + 32768;
                        CameraController.clampedX = CameraController.targetX;
                        CameraController.lastX = CameraController.targetX;
                        Camera.centerX = CameraController.targetX;
                    }
                    if (CameraController.clampY) {
                        CameraController.targetY = (row << 16) + 32768;
                        CameraController.clampedY = CameraController.targetY;
                        CameraController.lastY = CameraController.targetY;
                        Camera.centerY = CameraController.targetY;
                    }
                    // Clamping, settling and setPosition run now so the jump shows on this same
                    // frame.
                    CameraController.clampTarget();
                    CameraController.clampLast();
                    CameraController.settle();
                    Camera.setPosition(Camera.centerX, Camera.centerY);
                    // Only level 1 opens with the slide-in sprite (state 4) and starts its
                    // wall-clock timer; other levels go straight to waiting at the path start.
                    if (GameController.currentLevel == 1) {
                        GameFlow.state = 4;
                        GameFlow.slidingIn = true;
                        GameFlow.slidingOut = false;
                        GameFlow.slideActive = true;
                        GameFlow.slideArrived = false;
                        GameFlow.startTime = System.currentTimeMillis();
                    }
                    else {
                        GameFlow.state = 2;
                    }
                    GameFlow.introDone = true;
                    TextRenderer.setRgbColor(255, 255, 255);
                    ScrollController.selectZones(0);
                }
                // Intro input is taken only when the loading screen is off or its progress equals
                // 102400, which is 100 in the same 10-bit fixed point that the progress >> 10 ==
                // 100 check uses below.
                if (!LoadingScreen.active || LoadingScreen.progress == 102400) {
                    if (GameFlow.state == 4) {
                        // Leaving state 4 needs the advance input and a finished slide-in; it then
                        // starts the slide-out from the stored position and moves to state 2.
                        if ((KeyState.wasPressed(1) || KeyState.wasReleased(2048)) && GameFlow.slideArrived) {
                            GameFlow.state = 2;
                            GameFlow.slidingOut = true;
                            GameFlow.slidingIn = false;
                            GameFlow.startTime = System.currentTimeMillis();
                        }
                    }
                    else if (GameFlow.state == 2) {
                        // The first confirmed step pans from the start tile (triggerCount + 1) to
                        // index triggerCount. lastX/lastY hold the origin, target and clamped hold
                        // the destination, and moving lets CameraController run the pan.
                        if (KeyState.wasPressed(1) || KeyState.wasReleased(2048)) {
                            GameFlow.state = 3;
                            --GameFlow.pathIndex;
                            final int col = MapLoader.triggerTiles[MapLoader.triggerCount + 1] % MapLoader.mapWidth;
                            final int row = MapLoader.triggerTiles[MapLoader.triggerCount + 1] / MapLoader.mapWidth;
                            final int nextCol = MapLoader.triggerTiles[GameFlow.pathIndex] % MapLoader.mapWidth;
                            final int nextRow = MapLoader.triggerTiles[GameFlow.pathIndex] / MapLoader.mapWidth;
                            if (CameraController.clampX) {
                                CameraController.lastX = (col << 16) + 32768;
                                CameraController.clampedX = (nextCol << 16) + 32768;
                                CameraController.targetX = CameraController.clampedX;
                            }
                            if (CameraController.clampY) {
                                CameraController.lastY = (row << 16) + 32768;
                                CameraController.clampedY = (nextRow << 16) + 32768;
                                CameraController.targetY = CameraController.clampedY;
                            }
                            CameraController.clampTarget();
                            CameraController.clampLast();
                            CameraController.moving = true;
                        }
                    }
                    else if (GameFlow.state == 3) {
                        // A later step is taken only once the path has been entered (pathIndex <=
                        // triggerCount), the last position equals the target, and the advance
                        // input arrives. It pans from tile pathIndex + 1 to tile pathIndex.
                        if (GameFlow.pathIndex <= MapLoader.triggerCount && CameraController.lastX == CameraController.targetX && CameraController.lastY == CameraController.targetY && (KeyState.wasPressed(1) || KeyState.wasReleased(2048))) {
                            --GameFlow.pathIndex;
                            final int col = MapLoader.triggerTiles[GameFlow.pathIndex + 1] % MapLoader.mapWidth;
                            final int row = MapLoader.triggerTiles[GameFlow.pathIndex + 1] / MapLoader.mapWidth;
                            final int nextCol = MapLoader.triggerTiles[GameFlow.pathIndex] % MapLoader.mapWidth;
                            final int nextRow = MapLoader.triggerTiles[GameFlow.pathIndex] / MapLoader.mapWidth;
                            if (CameraController.clampX) {
                                CameraController.lastX = (col << 16) + 32768;
                                CameraController.clampedX = (nextCol << 16) + 32768;
                                CameraController.targetX = CameraController.clampedX;
                            }
                            if (CameraController.clampY) {
                                CameraController.lastY = (row << 16) + 32768;
                                CameraController.clampedY = (nextRow << 16) + 32768;
                                CameraController.targetY = CameraController.clampedY;
                            }
                            CameraController.clampTarget();
                            CameraController.clampLast();
                            CameraController.moving = true;
                        }
                        // When the camera centre lands on the target, the last position is synced
                        // to it. At index 0 the intro ends: playing is cleared, state becomes 1
                        // and the loading overlay is timed from now.
                        if (Camera.centerX == CameraController.targetX && Camera.centerY == CameraController.targetY) {
                            CameraController.lastX = Camera.centerX;
                            CameraController.lastY = Camera.centerY;
                            if (GameFlow.pathIndex == 0) {
                                GameFlow.playing = false;
                                GameFlow.state = 1;
                                LoadingScreen.pending = true;
                                LoadingScreen.startTime = WorldUpdater.startTime;
                            }
                        }
                    }
                    // This check runs after the state branch, so play is unpaused on the same
                    // frame the path ends.
                    if (GameFlow.state == 1) {
                        GameFlow.levelReady = true;
                        WorldUpdater.paused = false;
                        ScrollController.selectZones(1);
                    }
                }
            }
            else if (!LoadingScreen.active || (GameFlow.state == 5 && LoadingScreen.progress >> 10 == 100)) {
                Scroller.update();
            }
            if (GameFlow.state == 1) {
                // During play, a level reset is queued when a sprite fell off or a focus sprite
                // exists, but only once Sprites.state is -1. The queued reset then runs after the
                // next finished transition.
                if (Sprites.fellOff || SpriteManager.focusSprite >= 0) {
                    if (Sprites.state == -1) {
                        GameFlow.levelPending = true;
                    }
                }
                if (!LoadingScreen.active) {
                    WorldUpdater.update();
                }
                // In play the camera is nudged toward the clamped point; during the intro it is
                // nudged toward the pan target.
                CameraController.nudge(CameraController.clampedX, CameraController.clampedY);
            }
            else if (GameFlow.state == 6) {
                WorldUpdater.progress = 0;
            }
            else if (GameFlow.playing) {
                CameraController.nudge(CameraController.targetX, CameraController.targetY);
            }
        }
        // A matched move is drawn into the tile map once and the flag cleared, so each match is
        // applied a single time.
        if (Moves.matched) {
            TileMap.drawTile(Moves.lastX, Moves.lastY, (byte)Moves.lastKind);
            TileMap.scroll();
            Moves.matched = false;
        }
        CameraController.settle();
        Camera.setPosition(Camera.centerX, Camera.centerY);
        // The next* values left after setPosition become the centre and height used by the
        // projection below.
        Camera.centerX = Camera.nextX;
        Camera.centerY = Camera.nextY;
        Camera.fixedZ = Camera.nextZ;
        // 16.16 split: for a centre of 0x38000 the whole tile is 3 and the fraction 0x8000, half a
        // tile.
        final int worldFracX = Camera.centerX & 0xFFFF;
        final int worldFracY = Camera.centerY & 0xFFFF;
        final int heightFrac = Camera.fixedZ & 0xFFFF;
        final int worldX = Camera.centerX >> 16;
        final int worldY = Camera.centerY >> 16;
        final int worldZ = Camera.fixedZ >> 16;
        // Project the world position to a screen offset for the active projection
        if (TileMap.projection == 0) {
            // Isometric case: x moves by isoStepX per tile of (worldY - worldX) and y rises by
            // isoStepY per tile of (worldX + worldY). Fractions are scaled and shifted right by 16
            // for sub-tile motion. For example with isoStepX 16, worldX 3, worldY 1 and no
            // fractions, x = screenWidth/2 - 48.
            Camera.x = -TileMap.isoStepX - TileMap.isoStepX * worldX + TileMap.isoStepX * worldY + ((-(TileMap.isoStepX * worldFracX) + TileMap.isoStepX * worldFracY) >> 16) + (TileMap.screenWidth >> 1);
            final int wholeY = -(worldX * TileMap.isoStepY) - worldY * TileMap.isoStepY + TileMap.heightScale * worldZ;
            Camera.y = ((-(worldFracX * TileMap.isoStepY) - worldFracY * TileMap.isoStepY + TileMap.heightScale * heightFrac) >> 16) + wholeY + (TileMap.screenHeight >> 1);
        }
        else if (TileMap.projection == 1) {
            // Projection 1 uses stepX alone for x and isoStepY plus height for y.
            final int wholeX = -(worldX * TileMap.stepX);
            Camera.x = (-(worldFracX * TileMap.stepX) >> 16) + wholeX + (TileMap.screenWidth >> 1);
            Camera.y = -(TileMap.isoStepY * worldY) + TileMap.heightScale * worldZ + ((-(worldFracY * TileMap.isoStepY) + heightFrac * TileMap.heightScale) >> 16) + (TileMap.screenHeight >> 1);
        }
        else if (TileMap.projection == 2) {
            // Projection 2 is a flat grid that uses rowStep for y and ignores height.
            final int wholeX = -(TileMap.stepX * worldX);
            Camera.x = (-(worldFracX * TileMap.stepX) >> 16) + wholeX + (TileMap.screenWidth >> 1);
            Camera.y = -(TileMap.rowStep * worldY) + (-(worldFracY * TileMap.rowStep) >> 16) + (TileMap.screenHeight >> 1);
        }
        // The pointer is set up lazily on the first frame, before the world is drawn.
        if (!Pointer.ready) {
            Pointer.initialize();
        }
        updateWorld();
        // Outside the path states, a paused world that is not in the intro gets four edge sprites
        // pulsing. The pulse is (startTime / 170) % 8, stepping 0..7 every 170 ms; at 1000 ms it
        // is 5.
        if (GameFlow.state != 2 && GameFlow.state != 3) {
            if (WorldUpdater.paused && !GameFlow.playing) {
                TextRenderer.setRgbColor(0, 0, 0);
                final int pulse = (int)(WorldUpdater.startTime / 170L) % 8;
                TextureCache.drawSprite(55, 143, 2 + pulse);
                TextureCache.drawSprite(56, 143, 456 - pulse);
                TextureCache.drawSprite(57, 2 + pulse, 223);
                TextureCache.drawSprite(58, 284 - pulse, 223);
            }
        }
        else if (GameFlow.pathIndex > 0) {
            // The path label sits at tile pathIndex. Its offset from the camera in tiles is scaled
            // by 27 px and added to the screen centre 160,240; a tile one to the right of centre
            // gives (65536 * 27 >> 16) = 27, so the marker is drawn at x 200.
            final int col = MapLoader.triggerTiles[GameFlow.pathIndex] % MapLoader.mapWidth;
            final int row = MapLoader.triggerTiles[GameFlow.pathIndex] / MapLoader.mapWidth;
            final int cellX = col << 16;
            final int cellY = row << 16;
            final int anchorX = ((cellX - Camera.centerX) * 27 >> 16) + 160 + 2;
            int anchorY = ((cellY - Camera.centerY) * 27 >> 16) + 240 + 6 + 27;
            TextureCache.drawSprite(612, ((cellX - Camera.centerX) * 27 >> 16) + 160 + 13, ((cellY - Camera.centerY) * 27 >> 16) + 240 + 13);
            String actionText = "";
            if (GameFlow.state == 2) {
                actionText = StringTable.lookup(65538);
            }
            else if (GameFlow.state == 3) {
                actionText = StringTable.lookup(65540);
            }
            // The label is centred under the marker and clamped: its left edge is at least 10, and
            // it is pulled back when its left edge plus half its width passes 310. Vertically it
            // stays between barSize and 480 - barSize minus one line.
            final int halfWidth = Font.measureWidth(actionText, 1) / 2;
            final int textX = anchorX + (11 - halfWidth);
            anchorY += 17;
            final int clampedX = textX < 10 ? 10 : textX + halfWidth > 310 ? 310 - halfWidth : textX;
            final int bottom = 480 - LoadingScreen.barSize;
            TextRenderer.drawText(clampedX, Font.lineHeight[1] + anchorY > bottom ? bottom - Font.lineHeight[1] : anchorY < LoadingScreen.barSize ? LoadingScreen.barSize : anchorY, actionText, 1);
            // The test reduces to: loading screen off, or progress full. An anchor is only chosen
            // while no pan is running.
            if (!LoadingScreen.active || (LoadingScreen.active && LoadingScreen.progress == 102400)) {
                if (!CameraController.moving) {
                    Anchor.chooseAnchor(-1, -1, true);
                }
            }
        }
        // A start time of -1000 makes the overlay show at once. showPrompt depends on state: in 2
        // and 3 it needs Sprites.state 8 or a resting camera on a live path, and in 4 a finished
        // slide-in.
        if (LoadingScreen.active && LoadingScreen.startTime <= WorldUpdater.startTime) {
            String status = StringTable.lookup(65541);
            boolean showPrompt = false;
            switch (GameFlow.state) {
                case 2:
                case 3: {
                    if (Sprites.state == 8 || (GameFlow.pathIndex > 0 && !CameraController.moving)) {
                        showPrompt = true;
                    }
                    break;
                }
                case 4: {
                    if (GameFlow.slideArrived) {
                        showPrompt = true;
                        break;
                    }
                    break;
                }
                case 5: {
                    if (Sprites.state == 8 || (GameFlow.pathIndex > 0 && !CameraController.moving)) {
                        // In state 5 the prompt is shown only while no level state exists or it is
                        // not done (done: the lookup found a friend to pass).
                        showPrompt = (WorldUpdater.levelState == null || !WorldUpdater.levelState.hasMatch());
                        break;
                    }
                    break;
                }
            }
            LoadingScreen.drawProgress(!LoadingScreen.pending, status, showPrompt);
        }
        if (GameFlow.state == 2 || GameFlow.state == 3) {
            if (GameFlow.messageTimer != -1) {
                // The banner timer adds the raw frame delta, not the 50 ms-capped one, and hides
                // the banner after 8000 ms.
                GameFlow.messageTimer += (int)(WorldUpdater.startTime - WorldUpdater.savedTime);
                String bannerText = StringTable.lookup(65537) + " " + GameController.currentLevel;
                int textX = 160 - Font.measureWidth(bannerText, 1) / 2;
                final int centerY = LoadingScreen.barSize >> 1;
                final int baseY = centerY - Font.lineHeight[1] / 2;
                int textY = baseY + Font.lineHeight[1] / 10;
                final int boxWidth = Font.measureWidth(bannerText, 1);
                final int boxHeight = Font.lineHeight[1];
                TextRenderer.setRgbColor(0, 0, 0);
                // The black box is 3 px wider than the text on each side and 1 px taller than a
                // line.
                TextRenderer.fillRect(textX - 3, textY, boxWidth + 6, boxHeight + 1);
                TextureCache.drawSprite(79, 160, centerY);
                TextRenderer.drawText(textX, textY, bannerText, 1);
                if (GameFlow.messageTimer >= 8000) {
                    GameFlow.messageTimer = -1;
                }
            }
        }
        else if (GameFlow.state == 5 && LoadingScreen.isComplete()) {
            final String endLevelText = StringTable.lookup(65544);
            final int textX = 160 - Font.measureWidth(endLevelText, 1) / 2;
            final int baseY = 120 - Font.lineHeight[1] / 2;
            final int textY = baseY + Font.lineHeight[1] / 10;
            // Bit 0x100 of the millisecond clock flips every 256 ms and swaps the end-of-level
            // sprite and font.
            final boolean blink = (System.currentTimeMillis() & 0x100L) > 0L;
            if (blink) {
                TextureCache.drawSprite(80, 160, 120);
                TextRenderer.drawText(textX, textY, endLevelText, 1);
            }
            else {
                TextureCache.drawSprite(79, 160, 120);
                TextRenderer.drawText(textX, textY, endLevelText, 0);
            }
        }
        if (GameFlow.levelReady) {
            if (!LoadingScreen.active) {
                Anchor.chooseAnchor(2, 0, false);
            }
        }
        // The anchor stores the camera centre used for this frame's drawing.
        CameraController.anchorX = Camera.centerX;
        CameraController.anchorY = Camera.centerY;
        // A restart outranks a load. State 6 returns to 1 before the transition, and the flag is
        // not cleared here.
        if (GameFlow.restartRequested) {
            GameController.pendingRedraw = true;
            if (GameFlow.state == 6) {
                GameFlow.state = 1;
            }
            TransitionScreen.beginTransition(0, 2);
        }
        else if (GameFlow.loadRequested) {
            // Advancing happens only while a transition runs. At level 5 it sets levelComplete and
            // transitions to the menu. Below 5 it raises the level and asks for a reload, which
            // the deferred block performs after the fade. saveKey() is called in both cases.
            if (GameFlow.advanceRequested && TransitionScreen.active) {
                if (GameController.currentLevel == 5) {
                    GameFlow.levelComplete = true;
                }
                else if (GameController.currentLevel < 5) {
                    GameController.currentLevel++;
                    GameFlow.reloadRequested = true;
                }
                Texture.saveKey();
                if (GameFlow.levelComplete) {
                    MenuScreen.requested = true;
                    TransitionScreen.beginTransition(7, 0);
                }
                else {
                    TransitionScreen.startFadeIn();
                }
            }
        }
        else if (TransitionScreen.active && GameFlow.levelPending) {
            TransitionScreen.startFadeIn();
        }
        if (GameFlow.slideActive) {
            final int elapsed = (int)(System.currentTimeMillis() - GameFlow.startTime);
            int slideX = 0;
            if (GameFlow.slidingIn) {
                // The slide-in interpolates x from 470 to 160 over 1000 ms, and reaching 160 or
                // less marks arrival. The slide-out runs from the stored x to -150 and ends the
                // slide, though the sprite is still drawn on that last frame.
                slideX = BoundedCounter.interpolate(2, 470, 160, elapsed, 1000);
                GameFlow.slidePosition = slideX;
                if (slideX <= 160) {
                    GameFlow.slideArrived = true;
                }
            }
            else if (GameFlow.slidingOut) {
                slideX = BoundedCounter.interpolate(1, GameFlow.slidePosition, -150, elapsed, 1000);
                if (slideX <= -150) {
                    GameFlow.slideActive = false;
                }
            }
            TextureCache.drawSprite(611, slideX, 240);
        }
        // A queued tap is retried every frame while the pointer is idle, until tapAt() accepts it.
        if (Pointer.pendingTap) {
            if (!Pointer.isBusy()) {
                if (Pointer.tapAt(0, Pointer.cursorX, Pointer.cursorY)) {
                    Pointer.pendingTap = false;
                }
            }
        }
        ScrollController.updateMomentum();
        // Frame limiting comes last so it covers the whole frame's work.
        FrameLimiter.limitFrame();
    }
    
    /**
     * Drops the level's arrays and tile map so they can be collected before the next load. A full
     * unload, or an unload while paused, clears MapLoader's transient data with true; otherwise
     * false.
     */
    public static void unloadLevel(final boolean full) {
        GameFlow.levelData = null;
        Moves.cells = null;
        Moves.queue = null;
        Moves.events = null;
        SpriteManager.spriteData = null;
        SpriteManager.spriteFlags = null;
        SpriteManager.queueCells = null;
        SpriteManager.spriteTimers = null;
        MarkerRenderer.frames = null;
        MarkerRenderer.active = null;
        Pieces.reset();
        TileMap.release();
        if (full) {
            MapLoader.clearTransient(true);
        }
        else if (GameFlow.paused) {
            MapLoader.clearTransient(true);
        }
        else {
            MapLoader.clearTransient(false);
        }
        System.gc();
        Thread.yield();
    }
    
    /**
     * Draws the map, pieces and markers, then sprites. Sprites are always updated, but skipped in
     * drawing when Sprites.state is 9 with altState 4, or when state is -1 with a nonzero
     * lastTime.
     */
    public static void updateWorld() {
        TileMap.render();
        Pieces.draw();
        MarkerRenderer.updateMarkers();
        if (Sprites.state == 9 && Sprites.altState == 4) {
            SpriteManager.updateSprites();
        }
        else {
            SpriteManager.updateSprites();
            if (Sprites.lastTime == 0L || Sprites.state != -1) {
                Sprites.render();
            }
        }
    }
    
    /**
     * Coming from the menu keeps the loaded level. In state 1 it saves the camera to Scroller,
     * recentres and enables zones 1; otherwise zones 0. It then clears restartRequested. Any other
     * entry reloads the level. Friction is 15 in a level and 5 after endLevel().
     */
    public static void startLevel() {
        GameController.sceneActive = true;
        TextureCache.loadTexture(610);
        TextureCache.loadRange(611, 2);
        if (GameFlow.fromMenu) {
            if (GameFlow.state == 1) {
                ScrollController.enableSlot();
                Scroller.savedX = Camera.centerX;
                Scroller.savedY = Camera.centerY;
                Scroller.centerView();
                ScrollController.selectZones(1);
            }
            else {
                ScrollController.selectZones(0);
            }
            GameFlow.restartRequested = false;
        }
        else {
            GameFlow.reloadRequested = true;
            loadLevel();
            ScrollController.enableSlot();
            ScrollController.ready = false;
        }
        ScrollController.setFriction(15);
        GameController.sceneActive = true;
    }
    
    public static void endLevel() {
        GameController.sceneActive = false;
        GameController.pendingRedraw = true;
        ScrollController.setFriction(5);
    }
    
    /**
     * The file name comes from the level number, for example level 3 gives "lvl_nr_3.sld". The map
     * sizes and tileset are read from TileMap right after MapLoader.loadLevel, before the tables
     * that depend on them are built.
     */
    private static void loadLevel() {
        GameFlow.levelData = MapLoader.loadLevel("lvl_nr_" + GameController.currentLevel + ".sld");
        MapLoader.mapWidth = TileMap.mapWidth;
        MapLoader.mapHeight = TileMap.mapHeight;
        loadSpawnTables();
        Sprites.loadSequences();
        MarkerRenderer.loadFrames(TileMap.tileset);
        TextureCache.loadRange(591, 13);
        Pieces.setVariant(TileMap.tileset);
        SpriteManager.queueCells = new short[SpriteManager.spriteCount];
        TileMap.initialize(0, GameFlow.gridSize, GameFlow.levelData, GameFlow.tileValues, GameFlow.spawnData, GameFlow.tileTimes);
        KeyState.clearKeys();
        // Re-arms the intro: playing on, introDone off, banner timer at 0 and the loading screen
        // shown at once through the -1000 start time.
        GameFlow.levelPending = true;
        GameFlow.playing = true;
        GameFlow.messageTimer = 0;
        GameFlow.introDone = false;
        LoadingScreen.progress = 0;
        LoadingScreen.active = true;
        LoadingScreen.pending = false;
        LoadingScreen.startTime = -1000L;
        WorldUpdater.resetLevel();
        // Places the camera on the path's start tile centre, the same point the intro setup jumps
        // to.
        CameraController.moveTo((MapLoader.triggerTiles[MapLoader.triggerCount + 1] % MapLoader.mapWidth << 16) + 32768, (MapLoader.triggerTiles[MapLoader.triggerCount + 1] / MapLoader.mapWidth << 16) + 32768);
        ScrollController.selectZones(1);
        // Both flags are cleared so the deferred reload and reset in update() do not run again for
        // this load.
        GameFlow.reloadRequested = false;
        GameFlow.levelPending = false;
    }
    
    /**
     * Builds per-tile values, spawn slots and spawn times for the current tileset. Only tilesets 0
     * and 1 have tables, and tileset 1 also needs more than one tileset name.
     */
    private static void loadSpawnTables() {
        int[][] spawnAt = null;
        short[] spawnValues = null;
        // Tables are kept while the same tileset stays loaded
        if (GameFlow.loadedTileset == TileMap.tileset) {
            return;
        }
        // The tables are marked invalid while they are rebuilt, and loadedTileset is set again
        // only after the loop succeeds.
        GameFlow.loadedTileset = -1;
        GameFlow.tileValues = null;
        GameFlow.spawnData = null;
        GameFlow.tileTimes = null;
        System.gc();
        Thread.yield();
        GameFlow.tileValues = new int[GameFlow.tileCounts[TileMap.tileset]];
        GameFlow.spawnData = new int[GameFlow.tileCounts[TileMap.tileset]][][];
        int[] spawnTiming = null;
        if (TileMap.tileset == 0) {
            // Pairs of (tile index, slot count) in ascending tile order, with spawnTiming giving
            // each entry's time in the same order.
            spawnAt = new int[][] { { 4, 4 }, { 5, 4 }, { 10, 4 }, { 11, 4 }, { 12, 4 }, { 13, 4 }, { 14, 4 }, { 15, 4 }, { 18, 4 }, { 19, 4 }, { 22, 4 }, { 23, 4 }, { 24, 4 }, { 25, 4 }, { 26, 4 }, { 29, 4 }, { 32, 4 }, { 35, 4 }, { 38, 4 }, { 39, 4 }, { 52, 4 }, { 53, 4 }, { 54, 4 }, { 75, 4 } };
            spawnTiming = new int[] { 1300, 1300, 1300, 1000, 1000, 1000, 1000, 1500, 1300, 1300, 1300, 1300, 1300, 1300, 1300, 1300, 1300, 1300, 1300, 1300, 2300, 2300, 2300, 2000 };
            TextureCache.loadRange(84, 246);
            spawnValues = BfcFile.readShortArray((short)20546);
        }
        else if (GameFlow.tilesetNames.length > 1 && TileMap.tileset == 1) {
            spawnAt = new int[][] { { 1, 2 }, { 11, 4 }, { 12, 4 }, { 13, 4 }, { 14, 4 }, { 52, 2 }, { 53, 2 }, { 54, 2 }, { 55, 4 }, { 56, 4 }, { 57, 4 }, { 58, 4 }, { 60, 4 }, { 61, 4 }, { 62, 4 }, { 63, 4 }, { 75, 4 } };
            spawnTiming = new int[] { 900, 1000, 1000, 1000, 1000, 900, 900, 900, 1800, 1800, 1800, 1800, 1800, 1800, 1800, 1800, 2000 };
            TextureCache.loadRange(330, 181);
            spawnValues = BfcFile.readShortArray((short)15238);
        }
        GameFlow.tileTimes = new int[GameFlow.tileCounts[TileMap.tileset]];
        final int total = GameFlow.tileCounts[TileMap.tileset];
        int spawnIndex = 0;
        int valueIndex = 0;
        // Walks tiles in order, taking spawnValues one after another: a listed tile takes two
        // values per slot, any other tile takes one. For tileset 0, tiles 0 to 3 take values 0 to
        // 3, then tile 4 takes eight for its four slots. Only the next listed entry is compared,
        // so the list must stay sorted.
        for (int tile = 0; tile < total; ++tile) {
            if (spawnAt != null && spawnIndex < spawnAt.length && tile == spawnAt[spawnIndex][0]) {
                GameFlow.tileTimes[tile] = spawnTiming[spawnIndex];
                GameFlow.spawnData[tile] = new int[spawnAt[spawnIndex][1]][2];
                for (int slot = 0; slot < spawnAt[spawnIndex][1]; ++slot) {
                    GameFlow.spawnData[tile][slot][0] = spawnValues[valueIndex++];
                    GameFlow.spawnData[tile][slot][1] = spawnValues[valueIndex++];
                }
                ++spawnIndex;
            }
            else {
                // Listed spawn tiles skip this branch and keep a tile value of 0.
                GameFlow.tileValues[tile] = spawnValues[valueIndex++];
            }
        }
        System.gc();
        Thread.yield();
        GameFlow.loadedTileset = TileMap.tileset;
    }
}
