package zame.game.engine.input;

import android.view.MotionEvent;

import zame.game.engine.Attachable;
import zame.game.engine.Engine;

public class InputHandler implements Attachable {
	@Override
	public void attach(Engine engine) {
	}

	public boolean onKeyDown(int keyCode) {
		return false;
	}

	public boolean onKeyUp(int keyCode) {
		return false;
	}

	public void onTouchEvent(MotionEvent event) {
	}

	public void onTrackballEvent(MotionEvent event) {
	}
}
