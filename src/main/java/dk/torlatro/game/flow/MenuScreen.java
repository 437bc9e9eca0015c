package dk.torlatro.game.flow;

import dk.torlatro.app.FrameTimer;
import dk.torlatro.app.ScrollController;
import dk.torlatro.app.puzzle.GameMain;
import dk.torlatro.rflib.data.StringTable;
import dk.torlatro.rflib.font.TextRenderer;
import dk.torlatro.rflib.font.TextureCache;
import dk.torlatro.rflib.input.Anchor;
import dk.torlatro.rflib.input.KeyState;
import dk.torlatro.rflib.timing.FrameLimiter;
import dk.torlatro.rflib.timing.ModuleStepper;

/**
 * Screen shown before handing over to module step 6. When requested and
 * confirmed, it opens panel 2 and switches to step 6 once the panel has
 * stopped animating; otherwise it goes to step 2, which ends in step 0.
 */

public final class MenuScreen {


	private static int state;


	public static boolean requested = false;
	private static int result = 0;


	public static void enter() {
		// State runs 0 -> 1 (waiting for the anchor choice) -> 2 (on to step 2) or 3 (waiting
		// for the panel, then step 6).
		MenuScreen.state = 0;

		FrameTimer.resetTimer();
		KeyState.clearKeys();

		int prev = ModuleStepper.previousStep;
		// Returning from step 6 goes straight to step 2 without showing this screen.
		if (prev == 6) {
			ModuleStepper.setStep(2, 0);
			GameController.returnStage = 3;
		} else {
			ScrollController.selectZones(6);
		}
	}

	public static void exit() {
		TextureCache.deleteAllTextures();
	}

	public static void tick() {
		// Nothing is ticked while the previous step is 6, because enter has already switched away.
		if (ModuleStepper.previousStep == 6) return;

		FrameTimer.tickTimer();

		switch (state) {
			case 2:
				ModuleStepper.setStep(2, 0);
				draw();
				break;

			case 1: {
				// Without a request, the state is set to 2, but the anchor choice is still handled
				// this frame.
				if (!requested) {
					state = 2;
				}
				int anchor = Anchor.chooseAnchor(1, 0, true);

				if (anchor == 1) {
					if (requested) {
						result = 1;
						GameMain.setPanel(2);
						state = 3;
						// Cleared so that a later entry shows the prompt only when asked again.
						requested = false;
					} else {
						state = 2;
					}
				} else if (anchor == 0) {
					state = 2;
				}
				draw();
				break;
			}
			case 3:
				if (!GameMain.isAnimating()) {
					// Called on every tick in state 3 once the panel has stopped animating.
					ModuleStepper.setStep(6, result);
				}
				draw();
				break;

			case 0:
				state = 1;
				draw();
				break;
		}

		FrameLimiter.limitFrame();
	}

	private static void draw() {
		int prev = ModuleStepper.previousStep;
		if (prev != 6) {

			TextureCache.drawSprite(0, 160, 240);

			TextRenderer.drawWrapped(100, StringTable.lookup(393216));
			GameMain.draw();


		} else {

			// Returning from step 6 shows only a black full screen.
			TextRenderer.setRgbColor(0, 0, 0);
			TextRenderer.fillRect(0, 0, 320, 480);
		}
	}
}
