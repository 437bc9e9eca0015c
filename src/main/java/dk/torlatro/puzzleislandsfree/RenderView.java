/*
 * GLSurfaceView that serves as its own Renderer; subclasses must also implement release.
 */
package dk.torlatro.puzzleislandsfree;

import android.content.Context;
import android.opengl.GLSurfaceView;

public abstract class RenderView extends GLSurfaceView implements GLSurfaceView.Renderer
{
	public RenderView(Context context) 
	{
		super(context);
	}

	public abstract void release();
}
