package dk.torlatro.game.flow;

import dk.torlatro.app.MenuItem;
import dk.torlatro.app.ScrollController;
import dk.torlatro.app.sequencer.EventTrack;
import dk.torlatro.rflib.font.TextureCache;
import dk.torlatro.rflib.leaderboard.TaskGate;
import dk.torlatro.rflib.leaderboard.social.FacebookSession;

/**
 * Row of service buttons placed under a header item. Tapping a button starts
 * its service task, or runs the service's action when it is already ready.
 * While a task is active the buttons are disabled and the EventTrack
 * animation is drawn over the header.
 *
 * @see MenuItem for the header and buttons
 * @see EventTrack for the busy animation
 */

public final class GameLoop {


	public static MenuItem view;
	private static MenuItem[] buttons;
	private static EventTrack busyTrack;

	private static int lastTime;
	private static boolean started;
	private static boolean active;
	private static boolean running;

	/**
	 * These are parallel per-button arrays. serviceIds[i] is the service id passed to TaskGate and to
	 * the action switch.
	 */
	private static int[] normalSprites = { 616};
	private static int[] selectedSprites = { 617};
	private static int[] serviceIds = { TaskGate.TASK_FACEBOOK_AUTHORIZE};




	private static int slideDuration = 1000;
	private static int headerX = 50;
	private static int headerY = 94;


	public static void update() {
		if (!running) return;

		long time = System.currentTimeMillis();
		view.update(time);


		int totalWidth;
		// A single button sits at the header position. Otherwise the row is shifted left by half
		// of count * spacing of the first item.
		if (buttons.length == 1) {
			totalWidth = 0;
		} else {
			totalWidth = (buttons.length * buttons[0].scaledWidth) / 2;
		}

		int x = view.currentX - totalWidth;

		for (int i = 0; i < buttons.length; i++) {
			MenuItem item = buttons[i];
			item.currentX = x + (item.scaledWidth + 3) * i - 2;
			item.currentY = view.currentY - 1;
			item.update(time);

			if (ScrollController.isTapped() && item.isTriggered()) {
				// A tap starts the service task. If the service is already ready, it runs the
				// service action instead.
				if (!TaskGate.isSourceReady(serviceIds[i])) {
					TaskGate.dispatch(serviceIds[i]);
				} else {
					switch (serviceIds[i]) {
						case TaskGate.TASK_FACEBOOK_AUTHORIZE:
							FacebookSession.authorize();
							break;
					}
				}
			}

			// A button shows as active while its service is not ready.
			if (!TaskGate.isSourceReady(serviceIds[i])) {
				item.setPressed(true);
			} else {
				item.setPressed(false);
			}
		}

		TextureCache.drawSprite(622, view.currentX, view.currentY);

		if (busyTrack != null) {
			// The truncation to int is harmless for deltas, because int subtraction wraps.
			// lastTime updates every frame even while idle, so the first active frame covers only
			// one frame.
			int currentTime = (int) System.currentTimeMillis();
			int elapsed = currentTime - lastTime;
			lastTime = currentTime;

			if (TaskGate.isActive()) {
				active = true;

				// These run only on the idle-to-busy edge, restarting the animation and disabling
				// the buttons once. The else branch re-enables them on the opposite edge.
				if (!started) {
					started = true;


					busyTrack.reset(0);

					for (int i = 0; i < serviceIds.length; i++) {
						buttons[i].visible = false;
					}
				}
			} else {
				if (started) {
					started = false;

					for (int i = 0; i < serviceIds.length; i++) {
						buttons[i].visible = true;
					}
				}
			}

			// active stays true after the task ends, until the animation finishes and is rewound.
			if (active) {
				busyTrack.update(elapsed);
			}

			if (busyTrack.isFinished()) {
				busyTrack.reset(0);
				active = false;
			}
		} else {

			// The track is created on the first frame; animation starts from the next frame.
			busyTrack = EventTrack.create();
		}

		if (started) {
			if (busyTrack != null) {
				int viewX = view.currentX;
				int y = view.currentY;
				busyTrack.dispatch(viewX, y);
			} else {
				busyTrack = EventTrack.create();
			}
		}
	}

	public static void start() {
		running = true;
		// Cleared so that append rebuilds the button array from scratch on each start.
		buttons = null;
		started = false;
		view = new MenuItem(headerX, 110, headerX, headerY, slideDuration, 618, -1);

		for (int i = 0; i < serviceIds.length; i++) {
			MenuItem item = new MenuItem(normalSprites[i], selectedSprites[i]);
			buttons = MenuItem.appendWidget(buttons, item);
		}

	}

	public static void reset() {

		if (busyTrack == null) {
			busyTrack = EventTrack.create();
		}

		busyTrack.reset(0);
	}

}
