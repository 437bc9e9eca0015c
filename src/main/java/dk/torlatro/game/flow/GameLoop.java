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
	private static MenuItem[] objects;
	private static EventTrack currentView;

	private static int lastTime;
	private static boolean started;
	private static boolean active;
	private static boolean running;

	/**
	 * These are parallel per-button arrays. counts[i] is the service id passed to TaskGate and to
	 * the action switch.
	 */
	private static int[] firstIds = { 616};
	private static int[] secondIds = { 617};
	private static int[] counts = { 1};




	private static int width = 1000;
	private static int margin = 50;
	private static int height = 94;


	public static void update() {
		if (!running) return;

		long time = System.currentTimeMillis();
		view.update(time);


		int totalWidth;
		// A single button sits at the header position. Otherwise the row is shifted left by half
		// of count * spacing of the first item.
		if (objects.length == 1) {
			totalWidth = 0;
		} else {
			totalWidth = (objects.length * objects[0].scaledWidth) / 2;
		}

		int x = view.currentX - totalWidth;

		for (int i = 0; i < objects.length; i++) {
			MenuItem item = objects[i];
			item.currentX = x + (item.scaledWidth + 3) * i - 2;
			item.currentY = view.currentY - 1;
			item.update(time);

			if (ScrollController.isTapped() && item.isTriggered()) {
				// A tap starts the service task. If the service is already ready, it runs the
				// service action instead.
				if (!TaskGate.isSourceReady(counts[i])) {
					TaskGate.dispatch(counts[i]);
				} else {
					switch (counts[i]) {
						case 1:
							FacebookSession.authorize();
							break;
					}
				}
			}

			// A button shows as active while its service is not ready.
			if (!TaskGate.isSourceReady(counts[i])) {
				item.setPressed(true);
			} else {
				item.setPressed(false);
			}
		}

		TextureCache.drawSprite(622, view.currentX, view.currentY);

		if (currentView != null) {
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


					currentView.reset(0);

					for (int i = 0; i < counts.length; i++) {
						objects[i].visible = false;
					}
				}
			} else {
				if (started) {
					started = false;

					for (int i = 0; i < counts.length; i++) {
						objects[i].visible = true;
					}
				}
			}

			// active stays true after the task ends, until the animation finishes and is rewound.
			if (active) {
				currentView.update(elapsed);
			}

			if (currentView.isFinished()) {
				currentView.reset(0);
				active = false;
			}
		} else {

			// The track is created on the first frame; animation starts from the next frame.
			currentView = EventTrack.create();
		}

		if (started) {
			if (currentView != null) {
				int x2 = view.currentX;
				int y = view.currentY;
				currentView.dispatch(x2, y);
			} else {
				currentView = EventTrack.create();
			}
		}
	}

	public static void start() {
		running = true;
		// Cleared so that append rebuilds the button array from scratch on each start.
		objects = null;
		started = false;
		view = new MenuItem(margin, 110, margin, height, width, 618, -1);

		for (int i = 0; i < counts.length; i++) {
			MenuItem item = new MenuItem(firstIds[i], secondIds[i]);
			objects = MenuItem.appendWidget(objects, item);
		}

	}

	public static void reset() {

		if (currentView == null) {
			currentView = EventTrack.create();
		}

		currentView.reset(0);
	}

}
