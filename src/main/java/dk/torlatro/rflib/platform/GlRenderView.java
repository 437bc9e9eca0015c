/*
 * Runs the game on the GL render thread and routes Android input and lifecycle events to the
 * shared static modules. The constructor sets up the renderer and starts audio. Surface callbacks
 * bind the text renderer and centre the play area. onDrawFrame uses frameStage to run startup over
 * the first frames and then steps modules each frame. Keys go to KeyState, touches to TouchInput,
 * and pause and resume to the audio thread when it exists.
 */
package dk.torlatro.rflib.platform;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import dk.torlatro.puzzleislandsfree.PMActivity;
import dk.torlatro.puzzleislandsfree.RenderView;
import dk.torlatro.rflib.audio.AudioManager;
import dk.torlatro.rflib.data.TrigTable;
import dk.torlatro.rflib.font.TextRenderer;
import dk.torlatro.rflib.font.TextureCache;
import dk.torlatro.rflib.input.KeyState;
import dk.torlatro.rflib.input.TouchInput;
import dk.torlatro.rflib.timing.ModuleStepper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GlRenderView extends RenderView {
		
	/**
	 * Goes 0, 1, 2, 3 and then stays at 3; onSurfaceCreated reads it to tell whether startup
	 * already finished.
	 */
	private int frameStage = 0;

	public GlRenderView(Context context) {
		super(context);
		setEGLConfigChooser(true);
		this.setRenderer(this);				
		
		PMOS.determineAPI();
		
		AudioManager.init();
	}

	@Override
	public final void release() {
		
		TextRenderer.deinit();
		AudioManager.shutdown();
	}
	

	@Override
	public final void onDrawFrame(GL10 gl) {

		TextRenderer.resetTarget();
		
		switch (frameStage) {
			case 0:
				frameStage = 1;
				TextRenderer.setRgbColor(0, 0, 0);
				TextRenderer.clear();
			break;
			case 1:
				TouchInput.init();
				ModuleStepper.reset();
				TrigTable.init();
				frameStage = 2;
			break;
			case 2: 
				PMActivity.removeLastViewOnUiThread();
				frameStage = 3;
			break;
		}
		
		// Stage 1 sets frameStage to 2 before this check, so stepping begins on that same frame.
		if (frameStage > 1) {

			// Steps repeat within one frame until one marks the text renderer dirty, so each frame
			// ends with new output.
			while (!TextRenderer.isDirty()) {
				TouchInput.update();
				ModuleStepper.step();
				
				// A step of -1 on either side means the module chain has ended, so the activity
				// finishes and no more stepping happens.
				if (ModuleStepper.pendingStep == -1 || ModuleStepper.currentStep == -1) {
					PMActivity.finishOnUiThread();
					return;
				}
			}
		}
	}
		
	
	
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key is consumed here and never reaches KeyState.
		return keyCode == KeyEvent.KEYCODE_SEARCH ? true : KeyState.onKeyDown(event);
	}
    
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_SEARCH ? true : KeyState.onKeyUp(event);
	}
	
    
	@Override
	public final void onPause() {
		super.onPause();
		
		if (AudioManager.thread != null) {
			AudioManager.thread.requestPause();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (AudioManager.thread != null) {			
			AudioManager.thread.requestResume();
		}
	}

	
	@Override
	public final void onSurfaceChanged(GL10 glObj, int swidth, int sheight) {
		
		// Centres a 320x480 area; for example, a 480x800 surface gives offsets 80 and 160, and a
		// smaller surface gives negative offsets.
		TouchInput.offsetX = (swidth-320)/2;
		TouchInput.offsetY = (sheight-480)/2; 

		DisplayMetrics metrics = new DisplayMetrics();
		PMActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Any density above 1.0 counts as high.
		boolean isDensityHigh = (metrics.density > 1f);
		TextRenderer.setScreen(TouchInput.offsetX, TouchInput.offsetY, isDensityHigh);
		
		
	}

	@Override
	public final void onSurfaceCreated(GL10 glObj, EGLConfig eGLConfig) {
		TextRenderer.bindGl(glObj);
		TextRenderer.initRenderer();
		// Only a surface re-created after startup clears cached textures, since they belonged to
		// the previous GL context.
		if (frameStage == 3) {
			TextureCache.deleteAllTextures();
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		TouchInput.onTouch(event);
		
		// Sleep for a bit before handling the next input event.
		try{Thread.sleep(33);}catch(InterruptedException e){}
		
		// Every touch is reported as handled.
		return true;
	}
}
