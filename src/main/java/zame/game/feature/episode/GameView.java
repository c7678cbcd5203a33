/*
 * Hosts the game's GL surface and passes its renderer callbacks straight to the activity's Engine.
 * Key, touch and trackball input goes to the engine's InputHandler. The context passed in must be
 * a MainActivity, because init casts it to reach the engine.
 */
package zame.game.feature.episode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import zame.game.core.util.BitmapUtils;
import zame.game.core.widget.GlSurfaceView;
import zame.game.engine.Engine;
import zame.game.engine.input.InputHandler;
import zame.game.feature.main.MainActivity;

@SuppressWarnings({"EmptyCatchBlock", "unused"})
public class GameView extends GlSurfaceView implements GlSurfaceView.GlRenderer {
	private Engine engine;
	private InputHandler input;

	public GameView(Context context) {
		super(context);
		init(context);
	}

	public void init(Context context)
	{
		// Throws ClassCastException if the view is built with any context that is not a
		// MainActivity.
		engine = ((MainActivity)context).engine;
		input = engine.input;
		setEglConfigChooser(8, 8, 8, 8, 16, 8);
		setFocusable(true);
		requestFocus();
		setFocusableInTouchMode(true);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		engine.onSurfaceCreated(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		engine.onSurfaceChanged(gl, w, h);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		engine.onDrawFrame(gl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only keys that BitmapUtils.canUseKey accepts reach the input handler. Rejected or
		// unhandled keys fall through to the default view handling.
		if((BitmapUtils.canUseKey(keyCode) && input.onKeyDown(keyCode)))
			return true;
		return(super.onKeyDown(keyCode, event));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if((BitmapUtils.canUseKey(keyCode) && input.onKeyUp(keyCode)))
			return true;
		return(super.onKeyUp(keyCode, event));
	}

	@SuppressLint({"ObsoleteSdkInt", "ClickableViewAccessibility"})
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		input.onTouchEvent(event);
		// Sleep here a bit
		try
		{
			// Blocks the UI thread for 16 ms before Froyo and 1 ms after it on every touch event,
			// which limits how fast touches arrive.
			Thread.sleep((Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) ? 16 : 1);
		}
		catch(InterruptedException ignored)
		{}
		// Every touch is consumed, whether or not the input handler acted on it.
		return(true);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		input.onTrackballEvent(event);
		return(true);
	}
}
