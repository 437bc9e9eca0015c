/*
 * Runs the splash sequence as a per-frame render call driven by wall-clock time. start loads
 * textures and records the start time. Each render takes the current step's image and advances a
 * phase machine (0 fade-in, 2 hold, 1 fade-out, 3 end) by comparing milliseconds since phaseTime.
 * It then draws the image with the resulting alpha and scale. After the end phase of the last step
 * it hands over to TransitionScreen once.
 */
package dk.torlatro.game.flow;

import dk.torlatro.app.GameMain;
import dk.torlatro.app.ScrollController;
import dk.torlatro.rflib.data.LocaleSelector;
import dk.torlatro.rflib.data.SpriteAnimator;
import dk.torlatro.rflib.font.TextRenderer;
import dk.torlatro.rflib.font.TextureCache;
import dk.torlatro.rflib.input.KeyState;
import dk.torlatro.rflib.timing.FrameLimiter;

/**
 * Splash sequence. Shows each image in turn with fade in, hold and fade out,
 * optionally growing it over time, then moves on to the menu.
 */
public final class FadeTransition {

	/**
	 * Time of start(); scaling uses the time since then, not since the current step began.
	 */
	private static long startTime;
	/**
	 * When the current phase began; -1 means the next fade-in frame sets it.
	 */
	private static long phaseTime;
	private static boolean finished;

	private static int fadeDuration;
	private static int holdDuration;
	private static int stepDelay;
	private static int alpha;
	private static int phase;
	private static int step;
	private static int centerX;
	private static int centerY;
	private static int timeScale;

	/**
	 * Phase numbers; fade-in is the literal 0.
	 */
	private static int fadeOut;
	private static int hold;
	private static int fadeEnd;

	/**
	 * Parallel arrays indexed by step; each must be as long as imageIds.
	 */
	private static int[] imageIds;
	private static int[] scaleEnabled;
	private static int[] fadeEnabled;
	private static int[] reverseFade;
	private static int[] holdTimes;
	private static int[] scaleStart;
	private static int[] growthRates;
	private static boolean skippable;

	static {
		fadeDuration = 800;
		holdDuration = 2000;
		stepDelay = 400;
		centerX = 160;
		centerY = 240;
		startTime = -1L;
		phaseTime = -1L;
		finished = false;
		timeScale = 65536000;
		phase = 0;
		fadeOut = 1;
		hold = 2;
		fadeEnd = 3;
		step = 0;
		imageIds = new int[]{53, 52, 54};
		scaleEnabled = new int[]{1, 0, 1};
		scaleStart = new int[]{65536, 0, 65536};

		// Per-step growth amounts, which render turns into a per-millisecond rate by dividing by
		// timeScale.
		growthRates = new int[]{SpriteAnimator.divideFixed(327680, 6553600), 0,
				SpriteAnimator.divideFixed(65536, 6553600)};

		fadeEnabled = new int[]{1, 1, 1};
		reverseFade = new int[]{1, 1, 1};
		holdTimes = new int[]{1200, 1200, 4000};
		skippable = true;
	}

	public static void render() {
		TextRenderer.setDrawColor(16777215);
		TextRenderer.fillRect(0, 0, 320, 480);

		int elapsed = (int) (System.currentTimeMillis() - startTime);
		int phaseElapsed = (int) (System.currentTimeMillis() - phaseTime);

		// Skipping is possible only during fade-in, and it jumps straight to fade-out, which starts
		// at the alpha reached so far (0 before the step's first frame).
		if ((ScrollController.isTracking() || KeyState.wasPressed(1)) && skippable && phase == 0) {
			phase = fadeOut;
			// Fade-out is positioned to match the current alpha: 300 ms into an 800 ms fade-in
			// gives alpha 95, and starting fade-out at 500 ms gives 255 - 159 = 96.
			phaseElapsed = phaseTime == -1L ? fadeDuration : Math.max(0, fadeDuration - phaseElapsed);
			phaseTime = System.currentTimeMillis() - phaseElapsed;
		}

		int scale;

		// Scaling steps start from scaleStart and grow with the time since start(); other steps
		// draw at 65536.
		if (scaleEnabled[step] == 1) {
			int base = scaleStart[step];
			int ratePerMs = SpriteAnimator.divideFixed(growthRates[step], timeScale);
			scale = SpriteAnimator.multiplyFixed(ratePerMs, elapsed * 65536) + base;
		} else {
			scale = 65536;
		}

		if (fadeEnabled[step] == 1) {
			if (phase == 0) {
				if (phaseTime == -1L) {
					phaseTime = System.currentTimeMillis();
					phaseElapsed = (int) (System.currentTimeMillis() - phaseTime);
				}

				// The phase moves on once more than fadeDuration has passed, but this frame still
				// draws with the clamped alpha.
				if (phaseElapsed > fadeDuration) {
					phase = hold;
					phaseTime = System.currentTimeMillis();
				}

				// Example: 400 ms into an 800 ms fade gives 400 * 255 / 800 = 127.
				alpha = phaseElapsed * 255 / fadeDuration;

				if (alpha >= 255) {
					alpha = 255;
				}
			} else if (reverseFade[step] == 1) {
				if (phase == hold) {
					if (phaseElapsed > holdTimes[step]) {
						phase = fadeOut;
						phaseTime = System.currentTimeMillis();
					}
				} else if (phase == fadeOut) {
					if (phaseElapsed > fadeDuration) {
						phase = fadeEnd;
						phaseTime = System.currentTimeMillis();
					}

					alpha = 255 - phaseElapsed * 255 / fadeDuration;

					if (alpha <= 0) {
						alpha = 0;
					}
				}
			} else {
				// Without a reverse fade, the image keeps its last alpha until its hold time
				// passes, then ends without fading out.
				if (System.currentTimeMillis() - phaseTime > holdTimes[step]) {
					phase = fadeEnd;
				}
			}
		} else {
			// Steps without fading show at full alpha and end after holdDuration.
			alpha = 255;

			if (phaseTime == -1L) {
				phaseTime = System.currentTimeMillis();
			}

			if (System.currentTimeMillis() - phaseTime > holdDuration) {
				phase = fadeEnd;
			}
		}

		// During the end phase the image is not drawn, leaving the white background for stepDelay.
		if (phase != fadeEnd) {
			TextureCache.drawRotatedScaled(imageIds[step], centerX, centerY, alpha, scale);
		}

		if (phase == fadeEnd) {
			// The last step finishes at once. Earlier steps wait stepDelay, then set phaseTime to
			// -1 so the next fade-in times itself from its first frame.
			if (step + 1 >= imageIds.length) {
				finished = true;
			} else if (System.currentTimeMillis() - phaseTime > stepDelay) {
				phaseTime = -1L;
				phase = 0;
				step++;
			}
		}

		if (finished) {
			// After finishing, the final image is drawn again every frame with the last alpha and
			// scale.
			TextureCache.drawRotatedScaled(imageIds[step], centerX, centerY, alpha, scale);
			ScrollController.endDrag();

			// spinnerVisible makes the language setup and the transition run only on the first
			// finished frame.
			if (!GameMain.spinnerVisible) {
				GameMain.spinnerVisible = true;
				LocaleSelector.setLanguage(LocaleSelector.detectLanguage());
				TransitionScreen.beginTransition(0, 1);
			}
		}

		FrameLimiter.limitFrame();
	}

	public static void start() {
		TextureCache.loadRange(51, 4);

		startTime = System.currentTimeMillis();
		// Setting phaseTime here times the first fade-in from start() rather than from its first
		// render.
		phaseTime = System.currentTimeMillis();
		startTime = System.currentTimeMillis();

		ScrollController.selectZones(2);
	}

	public static void stop() {
		System.gc();
		Thread.yield();
	}
}
