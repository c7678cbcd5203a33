/*
 * The Engine forwards Android key, touch and trackball events here between frames and calls
 * update() once per frame, which folds them into turn and move. Keys are kept as bit masks, while
 * touch and trackball add up into pending amounts that update() spends: turning all at once,
 * walking capped per frame.
 */
package zame.game.engine.input;

import android.view.KeyEvent;
import android.view.MotionEvent;

import zame.game.engine.Attachable;
import zame.game.engine.Engine;

/**
 * Keys, touch and trackball, gathered into one frame's turn and move. Keys: up/down or W/S walk,
 * left/right or A/D turn, while held (a press shorter than a frame still counts for one frame).
 * Touch: a drag turns by its sideways part (a screen height turns 180 degrees) and walks by its
 * upward or downward part (a screen height walks 4 cells). Trackball: each roll turns or walks a
 * little. Walking that touch or trackball asked for goes on over the next frames at key speed.
 */
public class InputHandler implements Attachable {
	private static final float MOVE_STEP = 0.06f;
	private static final float TURN_STEP = 3.0f;

	/** Set by update() for the frame: degrees to turn left, cells to walk forward. */
	public float turn;
	public float move;

	private Engine engine;
	/** Bits of the keys held and of the keys pressed since the last frame: 1 forward, 2 back, 4 left, 8 right. */
	private int keys;
	private int pressed;
	private float lastX;
	private float lastY;
	private float pendingTurn;
	private float pendingMove;

	@Override
	public void attach(Engine engine) {
		this.engine = engine;
	}

	public boolean onKeyDown(int keyCode) {
		int bit = keyBit(keyCode);
		keys |= bit;
		pressed |= bit;
		// True when the key is one of the eight mapped keys, which tells the caller the key was
		// handled.
		return (bit != 0);
	}

	public boolean onKeyUp(int keyCode) {
		int bit = keyBit(keyCode);
		keys &= ~bit;
		return (bit != 0);
	}

	private static int keyBit(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_W:
				return 1;

			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_S:
				return 2;

			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_A:
				return 4;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_D:
				return 8;
		}

		return 0;
	}

	public void onTouchEvent(MotionEvent event) {
		// ACTION_DOWN only records the start point, so a new touch does not jump from where the
		// last one ended.
		if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
			// A finger moving left turns left and one moving up walks forward: a leftward drag of
			// a quarter screen height turns 45 degrees.
			pendingTurn += (lastX - event.getX()) / engine.screenHeight * 180.0f;
			pendingMove += (lastY - event.getY()) / engine.screenHeight * 4.0f;
		}

		lastX = event.getX();
		lastY = event.getY();
	}

	public void onTrackballEvent(MotionEvent event) {
		// Trackball events give relative moves.
		pendingTurn -= event.getX() * TURN_STEP * 3.0f;
		pendingMove -= event.getY() * MOVE_STEP * 3.0f;
	}

	/** Ends the input gathered so far: keys held, and what a drag or a roll has still to walk. */
	public void reset() {
		keys = 0;
		pressed = 0;
		pendingTurn = 0.0f;
		pendingMove = 0.0f;
	}

	/**
	 * Called once per frame by the Engine: sets turn and move.
	 */
	public void update() {
		int k = keys | pressed;
		// Requested walking is spent at most 0.06 per frame: a pending 1.0 takes 16 full steps and
		// a last 0.04, so 17 frames.
		float step = Math.max(-MOVE_STEP, Math.min(MOVE_STEP, pendingMove));

		// Holding both turn keys, or both walk keys, cancels them out.
		turn = (((k & 4) != 0) ? TURN_STEP : 0.0f) - (((k & 8) != 0) ? TURN_STEP : 0.0f) + pendingTurn;
		move = (((k & 1) != 0) ? MOVE_STEP : 0.0f) - (((k & 2) != 0) ? MOVE_STEP : 0.0f) + step;
		pressed = 0;
		pendingTurn = 0.0f;
		pendingMove -= step;
	}
}
