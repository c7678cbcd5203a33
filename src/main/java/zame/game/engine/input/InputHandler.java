package zame.game.engine.input;

import android.view.KeyEvent;
import android.view.MotionEvent;

import zame.game.engine.Attachable;
import zame.game.engine.Engine;

/**
 * Keys, touch and trackball, gathered into one frame's turn and move. Keys: up/down or W/S walk,
 * left/right or A/D turn. Touch: a finger held away from where it went down walks (up/down) and
 * turns (left/right), the further the faster. Trackball: each roll turns or walks a little.
 */
public class InputHandler implements Attachable {
	private static final float MOVE_STEP = 0.06f;
	private static final float TURN_STEP = 3.0f;

	/** Set by update() for the frame: degrees to turn left, cells to walk forward. */
	public float turn;
	public float move;

	private Engine engine;
	private boolean forward;
	private boolean backward;
	private boolean left;
	private boolean right;
	private boolean touching;
	private float downX;
	private float downY;
	private float touchX;
	private float touchY;
	private float ballTurn;
	private float ballMove;

	@Override
	public void attach(Engine engine) {
		this.engine = engine;
	}

	public boolean onKeyDown(int keyCode) {
		return setKey(keyCode, true);
	}

	public boolean onKeyUp(int keyCode) {
		return setKey(keyCode, false);
	}

	private boolean setKey(int keyCode, boolean down) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_W:
				forward = down;
				return true;

			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_S:
				backward = down;
				return true;

			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_A:
				left = down;
				return true;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_D:
				right = down;
				return true;
		}

		return false;
	}

	public void onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				touching = true;
				// fall through

			case MotionEvent.ACTION_MOVE:
				touchX = event.getX();
				touchY = event.getY();
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touching = false;
				break;
		}
	}

	public void onTrackballEvent(MotionEvent event) {
		// Trackball events give relative moves; they add up until the next frame.
		ballTurn -= event.getX() * TURN_STEP * 3.0f;
		ballMove -= event.getY() * MOVE_STEP * 3.0f;
	}

	/**
	 * Called once per frame by the Engine: sets turn and move, and uses up the trackball's rolls.
	 * A finger held half the screen height away turns 4 degrees and walks 0.1 cells a frame.
	 */
	public void update() {
		turn = (left ? TURN_STEP : 0.0f) - (right ? TURN_STEP : 0.0f) + ballTurn;
		move = (forward ? MOVE_STEP : 0.0f) - (backward ? MOVE_STEP : 0.0f) + ballMove;
		ballTurn = 0.0f;
		ballMove = 0.0f;

		if (touching) {
			turn += (downX - touchX) / engine.screenHeight * 8.0f;
			move += (downY - touchY) / engine.screenHeight * 0.2f;
		}
	}
}
