/*
 * Hosts the game. onCreate stacks a full-screen GL render view under a splash image in a
 * RelativeLayout and publishes itself in the static instance, so other code can open assets and
 * post UI work. Static helpers post FinishActivityTask or RemoveViewTask to the UI thread; the
 * removal task pops the topmost view using viewCount, so its first call removes the splash. Pause
 * and resume are forwarded to the GL view, and onDestroy releases it and ends the process.
 */
package dk.torlatro.puzzleislandsfree;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import dk.torlatro.rflib.platform.GlRenderView;

import java.io.IOException;
import java.io.InputStream;

public class PMActivity extends Activity
{
	private RenderView glView;
	RelativeLayout layout;
	/**
	 * Counts the views added through addOverlay; RemoveViewTask uses it as the index of the next
	 * view to remove.
	 */
	int viewCount = 0;
	
	/**
	 * Set in onCreate and cleared in onDestroy. The static helpers and openAsset callers
	 * dereference it, so they need a live activity.
	 */
	public static PMActivity instance = null;
	
	public static void finishOnUiThread()
	{
		instance.runOnUiThread(new FinishActivityTask());
	}

	public static void removeLastViewOnUiThread()
	{
		instance.runOnUiThread(new RemoveViewTask());
	}
	
	private void addOverlay(View view)
	{
		layout.addView(view);
		view.bringToFront();
		viewCount++;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		instance = this;
		super.onCreate(savedInstanceState);
		// volume buttons control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// set to portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// hide the title bar and lay out over the whole screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		glView = new GlRenderView(this);
		glView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		glView.requestFocus();
		glView.setFocusableInTouchMode(true);
		glView.setId(1337);
		ImageView splash = new ImageView(this);
		splash.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		splash.setScaleType(ImageView.ScaleType.FIT_XY);
		splash.setImageResource(R.raw.splash);
		layout = new RelativeLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		layout.setGravity(Gravity.CENTER);
		// Added first, so it sits beneath the splash; viewCount ends at 2.
		addOverlay(glView);
		addOverlay(splash);
		// Attached last, since Android requires requestWindowFeature to come before
		// setContentView.
		setContentView(layout);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases the GL view's resources before System.exit terminates the process.
		glView.release();
		instance = null;
		System.exit(0);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// GLSurfaceView needs onPause and onResume forwarded to pause and restart its render
		// thread.
		glView.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		glView.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart(); 

	}

	@Override
	public void onStop() 
	{
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration conf)
	{
		super.onConfigurationChanged(conf);
	}
	public final InputStream openAsset(String name) throws IOException
	{
		return getAssets().open(name);
	}
}
