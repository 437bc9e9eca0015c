/*
 * Runs a screen with a grid of cells that switch randomly between three sprite sequences, plus an
 * animated sprite, the ground and a label whose letters bob on a sine table. init lays out the
 * grid, measures the label and forces every cell to a random state. render advances a screen clock
 * from GameClock, lets shuffle re-roll cells whose change time has passed, and draws everything. A
 * tap or a release of key 2048 starts the transition, and dispose drops the arrays.
 */
package dk.torlatro.game.flow;

import dk.torlatro.app.GameMain;
import dk.torlatro.app.ScrollController;
import dk.torlatro.app.SplashScreen;
import dk.torlatro.loading.Confetti;
import dk.torlatro.animation.CounterPair;
import dk.torlatro.camera.Sprites;
import dk.torlatro.camera.WorldUpdater;
import dk.torlatro.rflib.data.LcgRandom;
import dk.torlatro.rflib.data.StringTable;
import dk.torlatro.rflib.font.Font;
import dk.torlatro.rflib.font.TextRenderer;
import dk.torlatro.rflib.font.TextureCache;
import dk.torlatro.rflib.input.Anchor;
import dk.torlatro.rflib.input.KeyState;
import dk.torlatro.rflib.leaderboard.social.OsaoService;
import dk.torlatro.rflib.timing.FrameLimiter;
import dk.torlatro.rflib.timing.GameClock;

/**
 * Screen with a grid of randomly changing sprites at the bottom and a
 * bobbing line of text. A tap or key press moves on to the menu.
 */

public final class TextScroller {
	/**
	 * Column indexes into each buttons row: 0 is x, then y, state and next change time.
	 */
	private static int yIndex = 1;
	private static int stateIndex = 2;
	private static int timeIndex = 3;
	/**
	 * Always 10, because the loop in init stops at the first count whose 32-pixel cells fit in
	 * 320.
	 */
	private static int columns;
	private static int rows;
	/**
	 * Width of each label character, measured once in init.
	 */
	private static int[] charWidths;
	/**
	 * Half widths used to center cells, indexed by state - 1 after state 4 is folded to 3.
	 */
	private static int[] offsets;
	private static String label;
	private static int[][] buttons;



	public static void render() {
		OsaoService.processResponses();

		int labelWidth = Font.measureWidth(label, 0);
		int halfWidth = labelWidth / 2;


		// Adds the GameClock time since the previous frame to currentTime, which init restarts at
		// 0.
		WorldUpdater.savedTime = WorldUpdater.startTime;
		WorldUpdater.startTime = GameClock.elapsed();
		WorldUpdater.currentTime = WorldUpdater.currentTime + (WorldUpdater.startTime - WorldUpdater.savedTime);


		if (WorldUpdater.currentTime > 2000) {
			Anchor.chooseAnchor(1, -1, true);
		}


		TextRenderer.setRgbColor(99, 169, 252);
		TextRenderer.fillRect(0, 0, 320, 480);

		shuffle(false);








		if (Sprites.sequences != null) {
			int x = 160 - TextureCache.getWidth(Sprites.sequences[7][0]) / 2;
			// Sequence 7 shows a new frame every 250 ms and is centered by the width of its first
			// frame.
			int frame = (int) (WorldUpdater.currentTime / 250) % Sprites.sequences[7].length;
			TextureCache.drawSprite(Sprites.sequences[7][frame], x, 386);
		}


		SplashScreen.drawGround();


		// Drawing from the highest index down paints the top row first, because higher indices sit
		// higher on screen.
		for (int i = buttons.length - 1; i >= 0; i--) {
			int state = buttons[i][stateIndex];

			// Stored states are 1, 2 or 4: 4 maps to offsets[2], then 3 maps back to 4 so the
			// sprite comes from sequence 4.
			if (state == 4) {
				state = 3;
			}

			int x = buttons[i][0] - offsets[state - 1];
			int y = buttons[i][yIndex];

			if (state == 3) {
				state = 4;
			}

			boolean visible = false;

			if (i > buttons.length - 1 - columns) {
				// The middle cell(s) of the last row stay empty
				int idx;
				if (columns % 2 == 0) {
					// With 10 columns and 3 rows this gives cells 24 and 25, at x 176 and 144.
					idx = columns * (rows - 1) - 1 + columns / 2;
					if (i != idx && i != ++idx) {
						visible = true;
					}
				} else if (columns % 2 == 1) {
					idx = columns * (rows - 1) + columns / 2;
					if (i != idx) {
						visible = true;
					}
				}

				if (visible && Sprites.sequences != null) {
					TextureCache.drawSprite(Sprites.sequences[state][0], x, y);
				}
			} else if (Sprites.sequences != null) {
				TextureCache.drawSprite(Sprites.sequences[state][0], x, y);
			}

		}

		Confetti.update();

		int currentX = 160 - halfWidth;
		String text = label;
		int length = text.length();

		int charOffset = 0;

		for (int i = 0; i < length; i++) {
			// Each letter is placed 3 pixels closer than its measured width, while centering uses
			// the full label width.
			String ch = text.substring(i, i + 1);
			int drawX = currentX + charOffset;
			charOffset += charWidths[i] - 3;

			// Each letter lags 200 ms behind the previous one on a 1000 ms cycle. The angle keeps
			// 8 fraction bits, so phase 500 gives index sinTable.length / 2.
			int phase = (int) ((WorldUpdater.currentTime + i * 200) % 1000);
			int angle = (phase * GameMain.sinTable.length << 8) / 1000;
			int bobY = GameMain.sinTable[angle >> 8];

			bobY = bobY / 499 * 558 >> 8;

			TextRenderer.drawText(drawX, 180 - bobY, ch, 0);
		}

		Anchor.pickAnchor(-1);



		if (ScrollController.isTracking() || KeyState.wasReleased(2048)) {
			TransitionScreen.beginTransition(0, 1);
		}

		// Tap state is cleared every frame, so each tap is seen only once.
		ScrollController.clearTapped();

		FrameLimiter.limitFrame();
	}

	private static void shuffle(boolean force) {
		for (int i = buttons.length - 1; i >= 0; i--) {
			// Without force, a cell is skipped when the random byte is even, which staggers the
			// changes across frames.
			if (LcgRandom.nextByte() % 2 == 0 && !force) {
				continue;
			}

			int timeVal = buttons[i][timeIndex];

			if (WorldUpdater.currentTime >= timeVal || force) {
				int newState = CounterPair.randomInRange(1, 4);

				// State 3 is stored as 4, matching the sequences render draws for cells.
				if (newState == 3) {
					newState = 4;
				}

				buttons[i][stateIndex] = newState;
				// The next change comes 2000 minus a random 0 to 1000 ms later.
				buttons[i][timeIndex] = (int) (WorldUpdater.currentTime + (2000 - CounterPair.randomInRange(0, 1000)));
			}
		}
	}

	public static void init() {

		if (Sprites.sequences == null) {
			Sprites.loadSequences();
		}

		int i = 40;

		do {
			i--;
		} while (i * 32 > 320);

		columns = i;
		rows = 3;

		// With 10 columns this is 0, so the grid spans the full width.
		int startX = (320 - columns * 32) / 2;


		TextureCache.loadTexture(62);
		TextureCache.loadTexture(61);
		buttons = new int[columns * rows][4];
		offsets = new int[3];

		if (Sprites.sequences != null) {
			offsets[0] = TextureCache.getWidth(Sprites.sequences[1][0]) / 2;
			offsets[1] = TextureCache.getWidth(Sprites.sequences[2][0]) / 2;
			offsets[2] = TextureCache.getWidth(Sprites.sequences[4][0]) / 2;
		} else {
			offsets[0] = 5;
			offsets[1] = 5;
			offsets[2] = 5;
		}

		label = StringTable.lookup(65536);
		int labelLength = label.length();
		charWidths = new int[label.length()];

		for (i = buttons.length - 1; i >= 0; i--) {
			// Index 0 is the bottom-right cell, at x = 304 and y = 437; each row sits 16 pixels
			// higher, and every cell gets a small random jitter.
			int x = 320 - startX - i % columns * 32 - 16;
			int y = 453 - (i / columns * 16 + 16);
			int offsetX = CounterPair.randomInRange(0, 2) - 1;
			int offsetY = CounterPair.randomInRange(0, 2) - 1;
			buttons[i][0] = x + offsetX;
			buttons[i][yIndex] = y + offsetY;
		}


		for (i = 0; i < labelLength; i++) {
			String ch = label.substring(i, i + 1);
			charWidths[i] = Font.measureWidth(ch, 0);
		}


		GameClock.elapsed();
		// The forced shuffle gives every cell a state of at least 1 before render reads
		// offsets[state - 1]. It times the next changes from the time restarted at 0.
		WorldUpdater.currentTime = 0;
		shuffle(true);
		// Starting the clock after the shuffle makes the first render count time from this point.
		WorldUpdater.startTime = GameClock.elapsed();

		ScrollController.selectZones(2);


		TransitionScreen.completeFade();
	}

	public static void dispose() {

		// After these arrays are cleared, init must run again before render.
		GameFlow.levelComplete = false;
		charWidths = null;
		offsets = null;
		buttons = null;

		System.gc();
		Thread.yield();
	}
}
