/*
 * GLSurfaceView subclass whose config setup also installs the view itself as the renderer when the
 * subclass implements GlRenderer.
 */
package zame.game.core.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * A GLSurfaceView that draws through itself when it is also its GlRenderer.
 */
public class GlSurfaceView extends GLSurfaceView {
	public interface GlRenderer extends GLSurfaceView.Renderer {
	}

	public GlSurfaceView(Context context) {
		super(context);
	}

	/**
	 * Chooses the EGL config, then starts drawing: the renderer must come after the config.
	 */
	public void setEglConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
		setEGLConfigChooser(red, green, blue, alpha, depth, stencil);
		// A subclass that is not a GlRenderer must call setRenderer itself, after this method.
		if (this instanceof GlRenderer)
			setRenderer((GlRenderer)this);
	}
}
