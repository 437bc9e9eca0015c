/*
 * Advances one frame of a grid level and rebuilds level state from the raw map. update moves a
 * fixed-point cursor (65536 per cell) along one axis, updates the queued sprites it crosses, fires
 * timed tile events and, when a move ends, resets the move fields and picks the next state.
 * resetLevel fills MapLoader.tileFlags from GameFlow.levelData, sets the camera bounds and
 * restores every shared flag, so it runs before update. handleTileEvent and update share a
 * link-tile sequence: state 5 waits one second, the second handleTileEvent call jumps to the
 * partner tile in state 6, and state 7 waits for GameFlow.ready before going idle.
 */
package dk.torlatro.camera;

import dk.torlatro.app.MusicManager;
import dk.torlatro.app.ScrollController;
import dk.torlatro.app.ShareHelper;
import dk.torlatro.animation.CounterPair;
import dk.torlatro.game.flow.GameController;
import dk.torlatro.game.flow.GameFlow;
import dk.torlatro.game.flow.TransitionScreen;
import dk.torlatro.loading.LoadingScreen;
import dk.torlatro.rflib.audio.AudioManager;
import dk.torlatro.rflib.leaderboard.Leaderboard;
import dk.torlatro.rflib.timing.GameClock;
import dk.torlatro.rflib.data.SpriteAnimator;

import java.lang.reflect.Array;

public final class WorldUpdater {

	/**
	 * When true, update does nothing; resetLevel clears it.
	 */
	public static boolean paused;
	/**
	 * Chooses column 0 of Pieces.items over column 1 as the restored position and makes entity
	 * cells ignore their bit-30 marker; resetLevel clears it at its end, so it affects a single
	 * reset.
	 */
	public static boolean alternateLayout;
	/**
	 * When set, a finished move may be turned by the direction code at Sprites.offsetB instead of
	 * going idle.
	 */
	public static boolean swapMode;
	/**
	 * Raised on reaching the goal only while the result stays below 5, so it stops at 4.
	 */
	public static int levelIndex;
	/**
	 * Latched while SpriteManager.focusSprite is non-negative and cleared once the end-of-move
	 * block has run.
	 */
	private static boolean collisionHit;
	public static long currentTime;
	public static long savedTime;
	public static long startTime;
	/**
	 * Multiplies the step length, which is then divided by 1000; zero still moves by the 1024
	 * minimum.
	 */
	public static int progress;
	public static ShareHelper levelState;
	/**
	 * Keeps Navigator.navigate to one call per move; cleared when the move ends or the level
	 * resets.
	 */
	private static boolean stepDone;

	/**
	 * The cursor is moved before the end-of-move test, so a snap onto the target ends the move in
	 * the same frame.
	 */
	public static void update() {
		int i;
		if (!paused) {
			// State 5 holds the cursor on a link tile for just over 1000 ms after
			// MapLoader.lastTick, then the second handleTileEvent call performs the jump.
			if (Sprites.state == 5) {
				if (currentTime - MapLoader.lastTick > 1000L) {
					Sprites.state = 6;
					CameraController.lastMoveTime = currentTime;
					handleTileEvent();
				}
			} else if (Sprites.state == 6) {
				// State 6 waits for the camera to stop before the arrival sound and state 7.
				if (!CameraController.moving) {
					Sprites.state = 7;
					MapLoader.lastTick = currentTime;
					MusicManager.playSound(4, MusicManager.maxVolume);
					MusicManager.dispatched = true;
				}
			} else if (Sprites.state == 7) {
				if (GameFlow.ready) {
					Sprites.state = -1;
				}
			} else if (Sprites.state != -1 && !stepDone && Sprites.lastTime == 0L) {
				Navigator.navigate();
				stepDone = true;
				if (CameraController.clampX && (Sprites.state == 1 || Sprites.state == 2) || CameraController.clampY && (Sprites.state == 3 || Sprites.state == 4)) {
					CameraController.moving = true;
					CameraController.lastMoveTime = currentTime;
				}
				if (CameraController.clampX && (Sprites.state == 1 || Sprites.state == 2)) {
					CameraController.targetX = (Sprites.targetXAlt << 16) + 32768;
					CameraController.clampTarget();
				}
				if (CameraController.clampY && (Sprites.state == 3 || Sprites.state == 4)) {
					CameraController.targetY = (Sprites.targetYAlt << 16) + 32768;
					CameraController.clampTarget();
				}
			}
			// queueCells holds one column (horizontal states 1, 2) or row (vertical states 3, 4)
			// per entry, and queueHead is the next entry not yet passed.
			if (SpriteManager.queueHead >= 0) {
				int cursor;
				if (Sprites.state == 3 || Sprites.state == 4) {
					cursor = Sprites.cursorY;
				} else {
					cursor = Sprites.cursorX;
				}
				// Both indices stay 0 when no sprite sits on the matching cell, so sprite 0 then
				// takes the updates below.
				int nextIndex = 0;
				int prevIndex = 0;
				i = 0;
				while (i < SpriteManager.spriteCount) {
					// The low 16 bits of a sprite's first word are its cell index; the bits read
					// by >> 28 hold its status.
					int cell = SpriteManager.spriteData[i][0] & 0xffff;
					int cellX = cell % MapLoader.mapWidth;
					int cellY = cell / MapLoader.mapWidth;
					if (SpriteManager.queueHead > 0) {
						if (Sprites.state == 1 || Sprites.state == 2) {
							if (cellX == SpriteManager.queueCells[SpriteManager.queueHead - 1] && cellY == Sprites.cursorY >> 16) {
								prevIndex = i;
							}
						} else if (cellY == SpriteManager.queueCells[SpriteManager.queueHead - 1] && cellX == Sprites.cursorX >> 16) {
							prevIndex = i;
						}
					}
					if (SpriteManager.queueHead < SpriteManager.spriteCount && SpriteManager.queueCells[SpriteManager.queueHead] >= 0) {
						if (Sprites.state == 1 || Sprites.state == 2) {
							if (cellX == SpriteManager.queueCells[SpriteManager.queueHead] && cellY == Sprites.cursorY >> 16) {
								nextIndex = i;
							}
						} else if (cellY == SpriteManager.queueCells[SpriteManager.queueHead] && cellX == Sprites.cursorX >> 16) {
							nextIndex = i;
						}
					}
					i++;
				}
				int dist;
				// More than one cell past the previous queued cell, that sprite's status becomes 3
				// (805306368 is 3 << 28) with its cell index kept.
				if (SpriteManager.queueHead > 0) {
					if (Sprites.state == 3 || Sprites.state == 1) {
						dist = (SpriteManager.queueCells[SpriteManager.queueHead - 1] << 16) - cursor;
					} else {
						dist = cursor - (SpriteManager.queueCells[SpriteManager.queueHead - 1] << 16);
					}
					if (dist > 65535) {
						SpriteManager.spriteData[prevIndex][0] = (SpriteManager.spriteData[prevIndex][0] & 0xffff) | 805306368;
					}
				}
				// dist is how far the cursor has gone past the next queued cell's origin; states 1
				// and 3 move toward smaller coordinates, so their subtraction is reversed.
				if (SpriteManager.queueHead != SpriteManager.spriteCount) {
					if (SpriteManager.queueCells[SpriteManager.queueHead] >= 0) {
						if (Sprites.state == 3 || Sprites.state == 1) {
							dist = cursor - (SpriteManager.queueCells[SpriteManager.queueHead] << 16);
						} else {
							dist = (SpriteManager.queueCells[SpriteManager.queueHead] << 16) - cursor;
						}
						// Within one cell, a flagged sprite with status 1 stops the move by
						// becoming the focus sprite and cancelling a pending teleport; an
						// unflagged sprite gets status 2 (536870912 is 2 << 28).
						if (dist <= 65535) {
							if (SpriteManager.spriteFlags[nextIndex]) {
								if (SpriteManager.spriteData[nextIndex][0] >> 28 == 1) {
									Sprites.teleportPending = false;
									SpriteManager.focusSprite = nextIndex;
									Sprites.altState = Sprites.state;
									if (Sprites.state == 3 && Sprites.cursorY - dist < 49151) {
										Sprites.cursorY = 49151 + dist;
									} else if (Sprites.state == 4 && Sprites.cursorY - dist < 49151) {
										Sprites.cursorY = dist - 49151;
									} else if (Sprites.state == 1 && Sprites.cursorX - dist < 49151) {
										Sprites.cursorX = 49151 + dist;
									} else if (Sprites.state == 2 && Sprites.cursorX - dist < 49151) {
										Sprites.cursorX = dist - 49151;
									}
								}
							} else {
								SpriteManager.spriteData[nextIndex][0] = (SpriteManager.spriteData[nextIndex][0] & 0xffff) | 536870912;
							}
						}
					} else {
						dist = 0;
					}
					// Negative dist means the cursor is beyond the cell's origin, so the head
					// advances; an empty entry sets dist to 0 and never advances.
					if (dist < 0) {
						SpriteManager.queueHead++;
					}
				}
			}
			// Only the four movement states (1/2 horizontal, 3/4 vertical) move the cursor
			if (Sprites.state == 1 || Sprites.state == 2 || Sprites.state == 3 || Sprites.state == 4) {
				int travelled;
				int toTarget;
				// travelled is the total path length in fixed point minus what remains to the
				// target, i.e. the distance covered so far.
				if (Sprites.state == 1 || Sprites.state == 2) {
					travelled = CounterPair.absolute(Sprites.targetXAlt - Sprites.targetX) << 16;
					toTarget = CounterPair.absolute((Sprites.targetXAlt << 16) - Sprites.cursorX);
				} else {
					travelled = CounterPair.absolute(Sprites.targetYAlt - Sprites.targetY) << 16;
					toTarget = CounterPair.absolute((Sprites.targetYAlt << 16) - Sprites.cursorY);
				}
				travelled -= toTarget;
				int speed;
				int limit;
				// Below half a cell of offsetA, the top speed of 262144 (four cells) is scaled by
				// offsetA as a whole percentage of 32768, and offsetA becomes the easing window.
				// Example: offsetA 16384 gives 50 percent, speed 131072; progress 16 then gives
				// 131072 * 16 / 1000 = 2097.
				if (32768 > Sprites.offsetA) {
					speed = 262144;
					speed = speed * (Sprites.offsetA * 100 / 32768) / 100;
					limit = Sprites.offsetA;
				} else {
					speed = 262144;
					limit = 32768;
				}
				long stepLength = speed * progress / 1000;
				// At the very start, travelled becomes half a cell, which with the default limit
				// of 32768 skips the ease-in for this frame.
				if (travelled == 0) {
					travelled = 32768;
				}
				// Ease in at the start and ease out near the target
				if (travelled < limit) {
					// Example: limit 32768, travelled 8192 and stepLength 2097 give 2097 * 8192 /
					// 32768 = 524, which the floor below raises to 1024.
					stepLength = travelled * stepLength / limit;
				} else if (toTarget < limit) {
					stepLength = toTarget * stepLength / limit;
				}
				if (stepLength <= 1024L) {
					stepLength = 1024L;
				}
				if (Sprites.state == 3) {
					Sprites.cursorY -= (int) stepLength;
				} else if (Sprites.state == 4) {
					Sprites.cursorY += (int) stepLength;
				} else if (Sprites.state == 1) {
					Sprites.cursorX -= (int) stepLength;
				} else if (Sprites.state == 2) {
					Sprites.cursorX += (int) stepLength;
				}
				int overshootX;
				int overshootY;
				if (Sprites.state == 1 || Sprites.state == 2) {
					// Path length minus distance from the start turns negative only once the
					// cursor has passed the target; the other axis is forced to 0 so only the
					// moving axis can snap.
					overshootX = CounterPair.absolute(Sprites.targetXAlt - Sprites.targetX << 16);
					overshootX -= CounterPair.absolute(Sprites.cursorX - (Sprites.targetX << 16));
					overshootY = 0;
				} else {
					overshootY = CounterPair.absolute(Sprites.targetYAlt - Sprites.targetY << 16);
					overshootY -= CounterPair.absolute(Sprites.cursorY - (Sprites.targetY << 16));
					overshootX = 0;
				}
				// Snap to the target when it was passed
				if (overshootX < 0) {
					Sprites.cursorX = Sprites.targetXAlt << 16;
				} else if (overshootY < 0) {
					Sprites.cursorY = Sprites.targetYAlt << 16;
				}
				// The cell a quarter cell (16384) to one side of the cursor's centre is read, the
				// side depending on direction and finished. finished flips on entering or leaving
				// a cell whose second byte is 17, but only after moving more than 0.75 cell
				// (49152) from posX, which stops it toggling on a boundary.
				if (Sprites.flagged) {
					int side;
					if (Sprites.state == 2) {
						if (Sprites.finished) {
							side = -1;
						} else {
							side = 1;
						}
					} else if (Sprites.finished) {
						side = 1;
					} else {
						side = -1;
					}
					byte[] cell = GameFlow.levelData[Sprites.cursorY >> 16][(Sprites.cursorX + 0x8000 + side * 16384) >> 16];
					int tile = cell == null ? -1 : cell[1];
					if (tile == 17 && !Sprites.finished) {
						if (CounterPair.absolute(Sprites.posX - Sprites.cursorX) > 49152) {
							Sprites.finished = true;
							Sprites.posX = Sprites.cursorX;
						}
					} else {
						tile = cell == null ? -1 : cell[1];
						if (tile != 17 && Sprites.finished) {
							if (CounterPair.absolute(Sprites.posX - Sprites.cursorX) > 49152) {
								Sprites.finished = false;
								Sprites.posX = Sprites.cursorX;
							}
						}
					}
				}
			}
			if (Pieces.dirty && SpriteManager.focusSprite == -1) {
				Pieces.capture();
			}
			if (Pieces.liveCount > 0) {
				Pieces.update();
			}
			MusicManager.update();
			if (CameraController.moving) {
				if (CameraController.clampX) {
					CameraController.clampedX = Sprites.cursorX + 0x8000;
				}
				if (CameraController.clampY) {
					CameraController.clampedY = Sprites.cursorY + 0x8000;
				}
			}
			if (Moves.pending > 0) {
				Moves.processQueue();
			}
			// Each event row holds a due time in slot 1 and a cell index in slot 2, zero time
			// marking a free row. A due event records its cell with the restore kind when the
			// level cell shows eventTile and the fallback kind otherwise, sets matched and frees
			// its row.
			if (Moves.eventCount > 0) {
				i = 0;
				while (i < Moves.events.length) {
					if (Moves.events[i][1] != 0 && currentTime >= Moves.events[i][1]) {
						int evX = Moves.events[i][2] % MapLoader.mapWidth;
						int evY = Moves.events[i][2] / MapLoader.mapWidth;
						if (GameFlow.levelData[evY][evX][1] == Moves.eventTile) {
							Moves.lastX = evX;
							Moves.lastY = evY;
							Moves.lastKind = Moves.eventRestoreTile;
							Moves.matched = true;
							Moves.events[i][0] = 0;
							Moves.events[i][1] = 0;
							Moves.events[i][2] = 0;
							Moves.eventCount--;
						} else {
							Moves.lastX = evX;
							Moves.lastY = evY;
							Moves.lastKind = Moves.eventFallbackTile;
							Moves.matched = true;
							Moves.events[i][0] = 0;
							Moves.events[i][1] = 0;
							Moves.events[i][2] = 0;
							Moves.eventCount--;
						}
					}
					i++;
				}
			}
			if (SpriteManager.focusSprite >= 0) {
				collisionHit = true;
			}
			// Fallen (10 to 13) and collided (9) states skip the end-of-move logic and play sound
			// 0 once while emitPending is set and the channel is free.
			if (Sprites.state == 10 || Sprites.state == 11 || Sprites.state == 12 || Sprites.state == 13 || Sprites.state == 9) {
				if (MusicManager.emitPending && !MusicManager.busy) {
					MusicManager.playSound(0, MusicManager.maxVolume);
					MusicManager.busy = true;
					MusicManager.emitPending = false;
				}
			} else if (!GameFlow.loadRequested && (collisionHit || Sprites.cursorX - (Sprites.targetXAlt << 16) == 0 || Sprites.cursorY - (Sprites.targetYAlt << 16) == 0)) {
				// A pending teleport runs the link-tile check, which may park the move in state 5,
				// and drops any buffered direction.
				if (Sprites.teleportPending) {
					handleTileEvent();
					Scroller.direction = -1;
					MusicManager.playSound(5, MusicManager.maxVolume);
					MusicManager.dispatched = true;
				}
				Moves.head = 0;
				Sprites.offsetA = 0;
				stepDone = false;
				Sprites.targetX = -1;
				Sprites.targetY = -1;
				Sprites.targetXAlt = -1;
				Sprites.targetYAlt = -1;
				SpriteManager.queueTail = 0;
				SpriteManager.queueHead = -1;
				Pieces.kind = 0;
				if (SpriteManager.focusSprite == -1) {
					Pieces.slot = -1;
				}
				Sprites.startTime = 0L;
				Sprites.posX = 0;
				i = 0;
				// Sprites left at status 2 during this move become status 3, and every queue entry
				// is emptied.
				while (i < SpriteManager.spriteCount) {
					if (SpriteManager.spriteData[i][0] >> 28 == 2) {
						SpriteManager.spriteData[i][0] = (SpriteManager.spriteData[i][0] & 0xffff) | 805306368;
					}
					SpriteManager.queueCells[i] = -1;
					i++;
				}
				i = SpriteManager.spriteTimers.length - 1;
				while (i >= 0) {
					int timer = SpriteManager.spriteTimers[i].length - 1;
					while (timer >= 0) {
						SpriteManager.spriteTimers[i][timer] = 0L;
						--timer;
					}
					--i;
				}
				// Without a special condition the cursor goes idle; swap mode instead turns the
				// move by the direction code 2 to 5 (map tiles 11 to 14) at Sprites.offsetB.
				// Example: code 2 turns state 2 into 3 and state 4 into 1; other states are kept.
				if (!Sprites.fellOff && !swapMode && !Sprites.pausedA && Sprites.state != 5) {
					Sprites.state = -1;
				} else if (swapMode) {
					if ((MapLoader.tileFlags[Sprites.offsetB] & 63) == 2) {
						if (Sprites.state == 2) {
							Sprites.state = 3;
						} else if (Sprites.state == 4) {
							Sprites.state = 1;
						}
					} else if ((MapLoader.tileFlags[Sprites.offsetB] & 63) == 3) {
						if (Sprites.state == 1) {
							Sprites.state = 3;
						} else if (Sprites.state == 4) {
							Sprites.state = 2;
						}
					} else if ((MapLoader.tileFlags[Sprites.offsetB] & 63) == 4) {
						if (Sprites.state == 1) {
							Sprites.state = 4;
						} else if (Sprites.state == 3) {
							Sprites.state = 2;
						}
					} else if ((MapLoader.tileFlags[Sprites.offsetB] & 63) == 5) {
						if (Sprites.state == 2) {
							Sprites.state = 4;
						} else if (Sprites.state == 3) {
							Sprites.state = 1;
						}
					}
					Scroller.direction = -1;
					Sprites.startTime = currentTime;
				}
				// Reaching the goal plays sound 6, enters state 8 and unlocks the next level only
				// when the newest unlocked level was played. Example: levelIndex 2 with
				// currentLevel 3 submits level 3 and raises levelIndex to 3.
				if (Sprites.reachedGoal) {
					LoadingScreen.active = true;
					LoadingScreen.startTime = startTime + TransitionScreen.fadeDuration + 100L;
					MusicManager.completed = true;
					AudioManager.setVolume(0, MusicManager.maxVolume);
					MusicManager.playSound(6, MusicManager.maxVolume);
					MusicManager.busy = true;
					MusicManager.dispatched = false;
					Sprites.reachedGoal = false;
					Sprites.state = 8;
					GameFlow.state = 5;
					ScrollController.selectZones(0);
					if (GameController.currentLevel == levelIndex + 1) {
						levelState = new ShareHelper(levelIndex + 1);
						Leaderboard.fetchLeaderboard(levelState);
						if (levelIndex + 1 < 5) {
							levelIndex++;
						}
					}
					GameFlow.levelReady = false;
					Scroller.direction = -1;
					Sprites.nextTime = startTime;
				} else if (SpriteManager.focusSprite >= 0) {
					if (Sprites.lastTime == 0L) {
						Sprites.state = 9;
						Sprites.lastTime = currentTime;
						MusicManager.emitPending = true;
					}
				} else if (Sprites.fellOff) {
					if (Sprites.state == 1) {
						Sprites.state = 10;
					} else if (Sprites.state == 2) {
						Sprites.state = 11;
					} else if (Sprites.state == 3) {
						Sprites.state = 12;
					} else if (Sprites.state == 4) {
						Sprites.state = 13;
					}
					Sprites.lastTime = currentTime;
				}
				Sprites.pausedA = false;
				Sprites.teleportPending = false;
				collisionHit = false;
				Pieces.moving = false;
				// A direction buffered during the move starts at once, but only when the cursor
				// went idle with no timed state pending.
				if (Scroller.direction != -1 && Sprites.state == -1 && Sprites.lastTime == 0L) {
					Sprites.state = Scroller.direction;
					Scroller.direction = -1;
				}
			}
		}
	}

	/**
	 * Rebuilds tile flags, camera bounds and runtime flags from the map and piece data, then
	 * places the cursor on MapLoader.startIndex.
	 */
	public static void resetLevel() {
		// Min starts at 500 and max at 0 so the first non-null cell sets both.
		CameraController.minX = 500;
		CameraController.maxX = 0;
		CameraController.minY = 500;
		CameraController.maxY = 0;
		// A tile whose second byte is 75 is written to the slot one past the last trigger, so the
		// last such tile in scan order wins.
		GameFlow.pathIndex = MapLoader.triggerCount + 1;
		int row = 0;
		while (row < GameFlow.levelData.length) {
			int col = 0;
			while (col < GameFlow.levelData[row].length) {
				int cellIndex = MapLoader.mapWidth * row + col;
				if (GameFlow.levelData[row][col] != null) {
					// First byte above 120 gives code 1; exactly 120 maps second bytes 11 to 14 to
					// direction codes 2 to 5, 17 to 16 and 75 to 13; lower or null gives 7. The
					// bounds cover non-null cells only.
					if (GameFlow.levelData[row][col][0] > 120) {
						MapLoader.tileFlags[cellIndex] = 1;
					} else if (GameFlow.levelData[row][col][0] == 120) {
						if (GameFlow.levelData[row][col][1] == 75) {
							MapLoader.tileFlags[cellIndex] = 13;
							MapLoader.triggerTiles[MapLoader.triggerCount + 1] = (short) cellIndex;
						} else if (GameFlow.levelData[row][col][1] == 11) {
							MapLoader.tileFlags[cellIndex] = 2;
						} else if (GameFlow.levelData[row][col][1] == 12) {
							MapLoader.tileFlags[cellIndex] = 3;
						} else if (GameFlow.levelData[row][col][1] == 13) {
							MapLoader.tileFlags[cellIndex] = 4;
						} else if (GameFlow.levelData[row][col][1] == 14) {
							MapLoader.tileFlags[cellIndex] = 5;
						} else if (GameFlow.levelData[row][col][1] == 17) {
							MapLoader.tileFlags[cellIndex] = 16;
						}
					} else {
						MapLoader.tileFlags[cellIndex] = 7;
					}
					if (col < CameraController.minX) {
						CameraController.minX = col;
					}
					if (col > CameraController.maxX) {
						CameraController.maxX = col;
					}
					if (row < CameraController.minY) {
						CameraController.minY = row;
					}
					if (row > CameraController.maxY) {
						CameraController.maxY = row;
					}
				} else {
					MapLoader.tileFlags[cellIndex] = 7;
				}
				col++;
			}
			row++;
		}
		int index = 0;
		while (index < MapLoader.tileFlags.length) {
			// Codes 14 and 15 mark piece cells, so old ones are cleared before the pieces are
			// placed again.
			if ((MapLoader.tileFlags[index] & 63) == 15 || (MapLoader.tileFlags[index] & 63) == 14) {
				MapLoader.tileFlags[index] = 0;
			}
			++index;
		}
		// Column 2 of each item becomes its current position; handleTileEvent later copies column
		// 2 into column 1 when the start advances.
		if (alternateLayout) {
			index = 0;
			while (index < Pieces.items.length) {
				Pieces.items[index][2] = Pieces.items[index][0];
				index++;
			}
		} else {
			index = 0;
			while (index < Pieces.items.length) {
				Pieces.items[index][2] = Pieces.items[index][1];
				index++;
			}
		}
		index = 0;
		int tileIndex;
		// Each piece writes its index into bits 22 and up, with code 15 when bit 28 of the item is
		// set and 14 otherwise. Example: piece 3 without bit 28 gives 3 << 22 | 14 = 12582926.
		while (index < Pieces.count) {
			if (alternateLayout) {
				tileIndex = Pieces.items[index][0] & 0xffff;
				if ((Pieces.items[index][0] & 268435456) > 0) {
					MapLoader.tileFlags[tileIndex] = index << 22 | 15;
				} else {
					MapLoader.tileFlags[tileIndex] = index << 22 | 14;
				}
			} else {
				tileIndex = Pieces.items[index][1] & 0xffff;
				if ((Pieces.items[index][1] & 268435456) > 0) {
					MapLoader.tileFlags[tileIndex] = index << 22 | 15;
				} else {
					MapLoader.tileFlags[tileIndex] = index << 22 | 14;
				}
			}
			index++;
		}
		int[] dimensions = new int[]{Pieces.maxSlots, 7};
		Pieces.slots = (int[][]) Array.newInstance(Integer.TYPE, dimensions);
		MusicManager.channelVolumes = new int[Pieces.maxSlots];
		// slotOwners is allocated once, so its length stays at the first maxSlots seen while slots
		// and channelVolumes follow the current value.
		if (Pieces.slotOwners == null) {
			Pieces.slotOwners = new int[Pieces.maxSlots];
		}
		index = 0;
		while (index < Pieces.slotOwners.length) {
			Pieces.slotOwners[index] = -1;
			index++;
		}
		MarkerRenderer.active = new boolean[8];
		index = 0;
		while (index < MarkerRenderer.active.length) {
			MarkerRenderer.active[index] = false;
			index++;
		}
		// Entity codes: bits 0-9 column, bits 10-19 row, bits 20+ type
		index = 0;
		// At most eight entity codes are read, stopping at the first non-positive one. A cell
		// carrying bit 30 from handleTileEvent keeps it outside the alternate layout and swaps its
		// type in pairs, 8 with 9 and 10 with 11; otherwise the cell takes the entity type.
		while (index < 8 && MapLoader.entityCodes[index] > 0) {
			tileIndex = (MapLoader.entityCodes[index] & 0x3ff) + ((MapLoader.entityCodes[index] >> 10 & 0x3ff) * MapLoader.mapWidth);
			int entityType = MapLoader.entityCodes[index] >> 20;
			if ((MapLoader.tileFlags[tileIndex] & 1073741824) > 0 && !alternateLayout) {
				if (entityType == 8) {
					MapLoader.tileFlags[tileIndex] = 1073741833;
				} else if (entityType == 9) {
					MapLoader.tileFlags[tileIndex] = 1073741832;
				} else if (entityType == 10) {
					MapLoader.tileFlags[tileIndex] = 1073741835;
				} else if (entityType == 11) {
					MapLoader.tileFlags[tileIndex] = 1073741834;
				}
			} else {
				MapLoader.tileFlags[tileIndex] = entityType;
			}
			index++;
		}
		// Bounds become fixed point so they compare directly with the cursor.
		CameraController.minX <<= 16;
		CameraController.maxX <<= 16;
		CameraController.minY <<= 16;
		CameraController.maxY <<= 16;
		Moves.eventRestoreTile = 73;
		Moves.eventFallbackTile = 74;
		Moves.eventTile = 76;
		GameFlow.levelPending = true;
		GameFlow.advanceRequested = false;
		GameFlow.loadRequested = false;
		GameFlow.state = 1;
		GameFlow.levelReady = true;
		Scroller.direction = -1;
		Sprites.lastTime = 0L;
		Sprites.nextTime = 0L;
		paused = false;
		Sprites.fellOff = false;
		Sprites.reachedGoal = false;
		Sprites.pausedA = false;
		Pieces.kind = 0;
		Pieces.column = 0;
		Pieces.row = 0;
		Pieces.liveCount = 0;
		Pieces.slot = -1;
		Sprites.finished = false;
		Sprites.flagged = false;
		Sprites.posX = 0;
		stepDone = false;
		Moves.pending = 0;
		Moves.head = 0;
		Moves.eventCount = 0;
		Sprites.state = -1;
		Sprites.altState = -1;
		swapMode = false;
		Sprites.offsetA = 0;
		collisionHit = false;
		CameraController.moving = false;
		GameFlow.ready = true;
		GameFlow.restartRequested = false;
		Pieces.moving = false;
		Pieces.dirty = false;
		Sprites.delay = 0;
		SpriteManager.timerScratch = 0L;
		SpriteManager.queueHead = -1;
		SpriteManager.queueTail = 0;
		SpriteManager.focusSprite = -1;
		SpriteManager.focusState = -1;
		MarkerRenderer.holdStartTime = -1L;
		MarkerRenderer.holdState = 0;
		Sprites.targetX = -1;
		Sprites.targetY = -1;
		Sprites.targetXAlt = -1;
		Sprites.targetYAlt = -1;
		if (alternateLayout) {
			MapLoader.startIndex = MapLoader.startTile;
		}
		Sprites.cursorX = (MapLoader.startIndex % MapLoader.mapWidth) << 16;
		Sprites.cursorY = (MapLoader.startIndex / MapLoader.mapWidth) << 16;
		Sprites.seqIndex = 2;
		MusicManager.levelDone = false;
		MusicManager.busy = false;
		MusicManager.dispatched = false;
		MusicManager.emitPending = false;
		index = 0;
		while (index < Moves.queue.length) {
			Moves.queue[index] = 0;
			++index;
		}
		// An axis clamps only when the map spans more than the divideFixed result; then min moves
		// in by the reserve plus 2427, and max moves in by the reserve minus 2427 and out by one
		// cell to reach the far edge of the last cell.
		if (SpriteAnimator.divideFixed(20971520, 1769472) < CameraController.maxX - CameraController.minX) {
			CameraController.clampX = true;
		} else {
			CameraController.clampX = false;
		}
		if (SpriteAnimator.divideFixed(31457280, 1769472) < CameraController.maxY - CameraController.minY) {
			CameraController.clampY = true;
		} else {
			CameraController.clampY = false;
		}
		// Defaults are computed before those adjustments; example minX 0 and maxX 10 << 16 give
		// 327680 + 32768 = 360448.
		CameraController.defaultX = CameraController.minX + (CameraController.maxX - CameraController.minX) / 2 + 32768;
		CameraController.defaultY = CameraController.minY + (CameraController.maxY - CameraController.minY) / 2 + 32768;
		CameraController.reserveX = SpriteAnimator.divideFixed(10485760, 1769472);
		CameraController.reserveY = SpriteAnimator.divideFixed(15728640, 1769472);
		if (CameraController.clampX) {
			CameraController.minX += CameraController.reserveX + 2427;
			CameraController.maxX -= CameraController.reserveX - 2427;
			CameraController.maxX += 65536;
		}
		if (CameraController.clampY) {
			CameraController.minY += CameraController.reserveY + 2427;
			CameraController.maxY -= CameraController.reserveY - 2427;
			CameraController.maxY += 65536;
		}
		index = 0;
		while (index < SpriteManager.queueCells.length) {
			SpriteManager.queueCells[index] = -1;
			++index;
		}
		index = SpriteManager.spriteTimers.length - 1;
		while (index >= 0) {
			int timer = SpriteManager.spriteTimers[index].length - 1;
			while (timer >= 0) {
				SpriteManager.spriteTimers[index][timer] = 0L;
				--timer;
			}
			--index;
		}
		// Every sprite starts with status 1 (268435456 is 1 << 28), the status that can stop a
		// move in update.
		index = 0;
		while (index < SpriteManager.spriteCount) {
			SpriteManager.spriteData[index][0] = (SpriteManager.spriteData[index][0] & 0xffff) | 268435456;
			++index;
		}
		alternateLayout = false;
		Pieces.lastHitTime = 0L;
		Sprites.startTime = 0L;
		startTime = GameClock.elapsed();
		currentTime = 0L;
		CameraController.lastMoveTime = 0L;
	}

	/**
	 * Handles arrival on a link tile (code 6 in the low six flag bits). The first call parks the
	 * move in state 5 and returns without moving the camera; the call from state 6 jumps to the
	 * first other tile in row-major order whose bits 6 to 11 match. Every other path sets
	 * CameraController.moving, which state 6 waits on.
	 */
	private static void handleTileEvent() {
		int cy = Sprites.cursorY >> 16;
		int cx = Sprites.cursorX >> 16;
		int currentTile = cy * MapLoader.mapWidth + cx;
		int currentFlags = MapLoader.tileFlags[currentTile] & 63;
		if (currentFlags == 6 && Sprites.state != -1) {
			if (Sprites.state != 6) {
				GameFlow.ready = false;
				Sprites.state = 5;
				MapLoader.lastTick = currentTime;
				return;
			}
			// Bits 6-11 link a tile to its partner tile
			int linkGroup = MapLoader.tileFlags[currentTile] & 4032;
			int matched = 0;
			int advanced = 0;
			int row = 0;
			search: while (row < MapLoader.mapHeight) {
				int col = 0;
				while (col < MapLoader.mapWidth) {
					int tile = MapLoader.mapWidth * row + col;
					if (tile != currentTile) {
						if ((MapLoader.tileFlags[tile] & 4032) == linkGroup) {
							// The cursor goes to the partner cell's corner and the camera to its
							// centre, with the clamped follow point set to the same place at once.
							CameraController.targetX = Sprites.cursorX = col << 16;
							CameraController.targetY = Sprites.cursorY = row << 16;
							CameraController.targetX += 32768;
							CameraController.targetY += 32768;
							CameraController.clampTarget();
							CameraController.clampedX = CameraController.targetX;
							CameraController.clampedY = CameraController.targetY;
							// The partner becomes the new start only when it follows the current
							// start tile in triggerTiles; otherwise startIndex is kept.
							boolean passedStart = false;
							int trigger = 0;
							while (trigger <= MapLoader.triggerCount) {
								if (MapLoader.triggerTiles[trigger] == MapLoader.startIndex) {
									passedStart = true;
								} else if (MapLoader.triggerTiles[trigger] == tile && passedStart) {
									MapLoader.startIndex = tile;
									advanced = 1;
									break;
								}
								trigger++;
							}
							matched = 1;
							break search;
						}
						if (matched != 0) {
							break search;
						}
					}
					col++;
				}
				row++;
			}
			// After advancing, entity cells whose type no longer matches get bit 30, which
			// resetLevel reads, and item positions in column 2 are saved into column 1.
			if (advanced != 0) {
				int entry = 0;
				while (entry < 8 && MapLoader.entityCodes[entry] > 0) {
					int entityTile = (MapLoader.entityCodes[entry] & 0x3ff) + ((MapLoader.entityCodes[entry] >> 10 & 0x3ff) * MapLoader.mapWidth);
					int entityType = MapLoader.entityCodes[entry] >> 20;
					if ((MapLoader.tileFlags[entityTile] & 63) != entityType) {
						MapLoader.tileFlags[entityTile] |= 1073741824;
					}
					entry++;
				}
				entry = 0;
				while (entry < Pieces.items.length) {
					Pieces.items[entry][1] = Pieces.items[entry][2];
					entry++;
				}
			}
		}
		CameraController.moving = true;
	}
}
