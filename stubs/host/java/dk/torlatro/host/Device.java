/*
 * Stand-in for the phone around the game (not part of the game): Robolectric is the Android host,
 * and this class plays what Robolectric lacks. It creates PMActivity, plays the GL render thread
 * (onSurfaceCreated, onSurfaceChanged at 480x800, onDrawFrame once a frame) with the GL stand-in,
 * runs the main looper between frames, feeds taps, swipes and keys as real MotionEvents and
 * KeyEvents through the render view, pauses and resumes the activity, and saves the screen as PNG.
 * The leaderboard server stand-in is started and the JVM's proxy settings point at it.
 *
 * As the start: mvn -q test -Dtest=Device -Dsteps="frames 60; shot logo; key ENTER; frames 100; ..." (README)
 * Steps: frames N | tap X Y | swipe X1 Y1 X2 Y2 | key ENTER|BACK|LEFT|RIGHT|UP|DOWN|CENTER|SEARCH |
 * pause | resume | shot NAME (X, Y in the game's 320x480 screen). -Dprogress.in / -Dprogress.out:
 * the saved progress (the private file PMDATA) handed in from, and out to, another run.
 * -Dleaderboard.scores=ID:Name:Score,...: players already on the leaderboard server's board "2".
 */
package dk.torlatro.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import dk.torlatro.android.GlStandIn;
import dk.torlatro.android.PMGraphics;
import dk.torlatro.camera.WorldUpdater;
import dk.torlatro.game.flow.GameController;
import dk.torlatro.puzzleislandsfree.PMActivity;
import dk.torlatro.rflib.leaderboard.social.FacebookSession;
import dk.torlatro.rflib.leaderboard.social.facebook.FacebookClient;
import dk.torlatro.rflib.platform.GlRenderView;
import dk.torlatro.rflib.timing.ModuleStepper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device
{
	public static final int WIDTH = 480, HEIGHT = 800, OFFSET_X = 80, OFFSET_Y = 160;
	/** From launch to the main menu, skipping the logo screen's fades with Enter. */
	public static final String TO_MENU = "frames 20; key ENTER; frames 100; key ENTER; frames 100; key ENTER; frames 250";

	public ActivityController<PMActivity> controller;
	public PMActivity activity;
	public GlRenderView view;
	public final List<String> links = new ArrayList<>();
	private final GL10 gl = GlStandIn.create();
	private LeaderboardServer server;

	/** The start: runs the steps of -Dsteps (default: boot to the main menu and save it). */
	@Test
	public void start() throws Exception
	{
		try
		{
			boot(System.getProperty("progress.in"));
			run(System.getProperty("steps", TO_MENU + "; shot menu"));
			System.out.println("links opened: " + links);
			List<String> stories = new ArrayList<>();
			for (android.os.Bundle story : FacebookClient.published)
				stories.add(story.getString("attachment"));
			System.out.println("feed stories: " + stories);
			System.out.println("signed in: " + (FacebookSession.session != null && FacebookSession.isLoggedIn()));
			System.out.println("finished: " + activity.isFinishing());
			System.out.println("saved progress: " + savedProgress());
			String out = System.getProperty("progress.out");
			if (out != null && progressFile().exists())
				Files.copy(progressFile().toPath(), new File(out).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		finally
		{
			shutdown();
		}
	}

	/** Starts the leaderboard server, hands in saved progress, creates the activity and its GL surface. */
	public void boot(String progress) throws Exception
	{
		server = LeaderboardServer.start();
		for (String player : System.getProperty("leaderboard.scores", "").split(","))
		{
			String[] p = player.trim().split(":");
			if (p.length == 3)
				server.addScore(p[0], p[1], "2", Integer.parseInt(p[2]));
		}
		controller = Robolectric.buildActivity(PMActivity.class);
		if (progress != null)
		{
			File file = new File(controller.get().getApplicationContext().getFilesDir(), "PMDATA");
			Files.copy(new File(progress).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		activity = controller.setup().get();
		view = (GlRenderView) activity.findViewById(1337);
		view.onSurfaceCreated(gl, null);
		view.onSurfaceChanged(gl, WIDTH, HEIGHT);
	}

	public void shutdown()
	{
		if (server != null)
			server.stop();
		server = null;
	}

	public LeaderboardServer server()
	{
		return server;
	}

	/** One frame of the render thread, then the UI thread's posted work. */
	public void frames(int n)
	{
		for (int i = 0; i < n && !activity.isFinishing(); i++)
		{
			view.onDrawFrame(gl);
			idle();
		}
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
			links.add(intent.getDataString());
	}

	private void touch(int action, int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x + OFFSET_X, y + OFFSET_Y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	public void tap(int x, int y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(3);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(3);
	}

	public void swipe(int x1, int y1, int x2, int y2)
	{
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		frames(1);
		for (int i = 1; i <= 4; i++)
		{
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
			frames(1);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		frames(3);
	}

	public void key(int code)
	{
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		frames(2);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		frames(2);
	}

	/** Saves the game's screen as target/screens/NAME.png. */
	public File shot(String name) throws Exception
	{
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			PMGraphics.screen.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Runs steps separated by ';', printing a line for each. */
	public void run(String steps) throws Exception
	{
		for (String step : steps.split(";"))
		{
			String[] w = step.trim().split("\\s+");
			switch (w[0])
			{
				case "": continue;
				case "frames": frames(Integer.parseInt(w[1])); break;
				case "tap": tap(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
				case "swipe": swipe(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])); break;
				case "key": key(KeyEvent.keyCodeFromString("KEYCODE_" + (w[1].matches("LEFT|RIGHT|UP|DOWN|CENTER") ? "DPAD_" : "") + w[1])); break;
				case "pause": controller.pause(); break;
				case "resume": controller.resume(); break;
				case "shot": System.out.println("screen saved: " + shot(w[1])); break;
				default: throw new IllegalArgumentException("unknown step: " + step);
			}
			System.out.println(step.trim() + " -> module " + ModuleStepper.currentStep + ", level " + GameController.currentLevel
					+ ", progress " + WorldUpdater.levelIndex + (links.isEmpty() ? "" : ", links " + links)
					+ (activity.isFinishing() ? ", finished" : ""));
		}
	}

	public File progressFile()
	{
		return new File(activity.getFilesDir(), "PMDATA");
	}

	/** The saved levelIndex (PMDATA holds it as 4 little-endian bytes), or -1 when nothing is saved. */
	public int savedProgress() throws Exception
	{
		if (!progressFile().exists())
			return -1;
		byte[] b = Files.readAllBytes(progressFile().toPath());
		return (b[0] & 255) | (b[1] & 255) << 8 | (b[2] & 255) << 16 | (b[3] & 255) << 24;
	}
}
