/*
 * Drives the four flight axes from eight hold-to-move buttons arranged in opposing pairs, using
 * one shared touch listener. Pressing a button vibrates and writes that direction's preset from
 * AppSettings into one base-class axis field. A release, a cancel or sliding off the button writes
 * the idle preset back. While one button of a pair is being touched, its opposite is disabled. The
 * getters scale the stored axis values by speedScale, and flip pitch, roll and yaw by
 * faceDirection.
 */
package com.melnovio.control;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;
import com.dalrorio.remote.BaseControlFragment;

public class SingleHandSelfieFragment extends BaseControlFragment implements
		View.OnTouchListener {
	private static String TAG = "SingleHandSelfieFragment";

	private Button btnUp;
	private Button btnDown;
	private Button btnTurnLeft;
	private Button btnTurnRight;
	private Button btnTowardsLeft;
	private Button btnTowardsRight;
	private Button btnForward;
	private Button btnBackward;

	protected Vibrator vibrator;

	/**
	 * Passed to Vibrator.vibrate as alternating off/on durations in milliseconds, starting with a
	 * 100 ms delay.
	 */
	protected long[] vibratePattern = { 100, 10, 100, 80 };

	/**
	 * Supplies the per-direction presets and the idle value; set in onAttach, so it is available
	 * before any button exists.
	 */
	private AppSettings motionValues;

	/**
	 * Every button shares this fragment as its touch listener, and onTouch tells them apart by
	 * identity.
	 */
	private void initButtons(View v) {
		btnUp = (Button) v.findViewById(R.id.btn_up);
		btnDown = (Button) v.findViewById(R.id.btn_down);
		btnTurnLeft = (Button) v.findViewById(R.id.btn_turn_left);
		btnTurnRight = (Button) v.findViewById(R.id.btn_turn_right);
		btnTowardsLeft = (Button) v.findViewById(R.id.btn_towards_left);
		btnTowardsRight = (Button) v.findViewById(R.id.btn_towards_right);

		btnForward = (Button) v.findViewById(R.id.btn_forward);
		btnBackward = (Button) v.findViewById(R.id.btn_backward);

		btnUp.setOnTouchListener(this);
		btnDown.setOnTouchListener(this);

		btnTurnLeft.setOnTouchListener(this);
		btnTurnRight.setOnTouchListener(this);

		btnTowardsLeft.setOnTouchListener(this);
		btnTowardsRight.setOnTouchListener(this);

		btnForward.setOnTouchListener(this);
		btnBackward.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float newValue;
		int action = event.getAction();
		if (v.equals(btnUp)) {
			// Runs on every event before the switch. A cancel ends the hold as a release does; any
			// other action returns early and leaves both the axis value and the opposite button.
			btnDown.setEnabled(false);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				vibrate(vibratePattern, -1);
				newValue = motionValues.ascendValue;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				btnDown.setEnabled(true);
				newValue = motionValues.idleValue;
				break;
			case MotionEvent.ACTION_MOVE:
				// Once the finger leaves the button, the Button clears its pressed state, so this
				// move is treated like a release.
				if (!btnUp.isPressed()) {
					btnDown.setEnabled(true);
					newValue = motionValues.idleValue;
				} else {
					/** while the finger moves on the pressed button, the
					 * throttle value is left unchanged */
					return false;
				}
				break;
			default:
				return false;
			}
			throttle = newValue;
		} else if (v.equals(btnDown)) {
			btnUp.setEnabled(false);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				vibrate(vibratePattern, -1);
				newValue = motionValues.descendValue;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				btnUp.setEnabled(true);
				newValue = motionValues.idleValue;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!btnDown.isPressed()) {
					btnUp.setEnabled(true);
					newValue = motionValues.idleValue;
				} else {
					return false;
				}
				break;
			default:
				return false;
			}
			throttle = newValue;
		} else if (v.equals(btnTurnLeft)) {
			btnTurnRight.setEnabled(false);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				vibrate(vibratePattern, -1);
				newValue = motionValues.turnLeftValue;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				btnTurnRight.setEnabled(true);
				newValue = motionValues.idleValue;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!btnTurnLeft.isPressed()) {
					btnTurnRight.setEnabled(true);
					newValue = motionValues.idleValue;
				} else {
					return false;
				}
				break;
			default:
				return false;
			}
			yaw = newValue;
		} else if (v.equals(btnTurnRight)) {
			btnTurnLeft.setEnabled(false);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				vibrate(vibratePattern, -1);
				newValue = motionValues.turnRightValue;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				btnTurnLeft.setEnabled(true);
				newValue = motionValues.idleValue;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!btnTurnRight.isPressed()) {
					btnTurnLeft.setEnabled(true);
					newValue = motionValues.idleValue;
				} else {
					return false;
				}
				break;
			default:
				return false;
			}
			yaw = newValue;
		} else if (v.equals(btnTowardsLeft)) {
			btnTowardsRight.setEnabled(false);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				vibrate(vibratePattern, -1);
				newValue = motionValues.leftValue;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				btnTowardsRight.setEnabled(true);
				newValue = motionValues.idleValue;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!btnTowardsLeft.isPressed()) {
					btnTowardsRight.setEnabled(true);
					newValue = motionValues.idleValue;
				} else {
					return false;
				}
				break;
			default:
				return false;
			}
			pitch = newValue;
		} else if (v.equals(btnTowardsRight)) {
			btnTowardsLeft.setEnabled(false);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				vibrate(vibratePattern, -1);
				newValue = motionValues.rightValue;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				btnTowardsLeft.setEnabled(true);
				newValue = motionValues.idleValue;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!btnTowardsRight.isPressed()) {
					btnTowardsLeft.setEnabled(true);
					newValue = motionValues.idleValue;
				} else {
					return false;
				}
				break;
			default:
				return false;
			}
			pitch = newValue;
		} else if (v.equals(btnForward)) {
			btnBackward.setEnabled(false);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				vibrate(vibratePattern, -1);
				newValue = motionValues.forwardValue;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				btnBackward.setEnabled(true);
				newValue = motionValues.idleValue;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!btnForward.isPressed()) {
					btnBackward.setEnabled(true);
					newValue = motionValues.idleValue;
				} else {
					return false;
				}
				break;
			default:
				return false;
			}
			roll = newValue;
		} else if (v.equals(btnBackward)) {
			btnForward.setEnabled(false);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				vibrate(vibratePattern, -1);
				newValue = motionValues.backwardValue;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				btnForward.setEnabled(true);
				newValue = motionValues.idleValue;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!btnBackward.isPressed()) {
					btnForward.setEnabled(true);
					newValue = motionValues.idleValue;
				} else {
					return false;
				}
				break;
			default:
				return false;
			}
			roll = newValue;
		} else {
			// Touches on any other view change nothing.
			return false;
		}

		return false;
	}

	@Override
	public float getThrottle() {
		return throttle * speedScale;
	}

	protected void vibrate(long[] pattern, int repeat) {
		// A repeat index of -1 plays the pattern once.
		vibrator.vibrate(pattern, repeat);
	}

	@Override
	public float getPitch() {
		// With faceDirection at -1, a pitch of 0.5 and a speedScale of 1 give -0.5.
		return pitch * speedScale * faceDirection;
	}

	@Override
	public float getRoll() {
		return roll * speedScale * faceDirection;
	}

	@Override
	public float getYaw() {
		return yaw * speedScale * faceDirection;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		vibrator = (Vibrator) getActivity().getSystemService(
				Context.VIBRATOR_SERVICE);
		motionValues = AppSettings.getInstance(getActivity());

		if (!getResources().getBoolean(R.bool.drone_face_switch)) {
			faceDirection = -1;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_singlehand_selfie,
				container, false);
		initButtons(v);
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
