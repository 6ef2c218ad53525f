/*
 * Reads throttle, yaw, pitch and roll from two on-screen sticks. The joystick mode is read from
 * AppSettings on attach, and it decides which stick gives throttle and which gives pitch. Yaw
 * always comes from the left stick's x and roll from the right stick's x. Each getter reads a
 * stick's position into one shared PointF, then passes one axis through a shaping method of the
 * base class.
 */
package com.melnovio.control;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;
import com.melnovio.widget.JoyStickView;
import com.dalrorio.remote.BaseControlFragment;

/**
 * Two sticks. Joystick mode 0 (mode 1 of a transmitter): left stick pitch and yaw, right stick
 * throttle and roll. Mode 1 (mode 2): left stick throttle and yaw, right stick pitch and roll.
 */
public class JoyStickControlFragment extends BaseControlFragment {
	private JoyStickView leftStick;
	private JoyStickView rightStick;
	private int joystickMode;
	/**
	 * Reused by every getter, so no point is allocated per read. A returned point holds its values
	 * only until the next call to position.
	 */
	private PointF stickPoint = new PointF();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		joystickMode = AppSettings.getInstance(activity).getJoystickMode();
		// Only when the drone_face_switch resource flag is false is the base class's faceDirection
		// set to -1; otherwise it keeps its base value.
		if (!getResources().getBoolean(R.bool.drone_face_switch)) {
			faceDirection = -1;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_joystick_rc, container, false);
		leftStick = (JoyStickView) v.findViewById(R.id.left_stick);
		rightStick = (JoyStickView) v.findViewById(R.id.right_stick);
		leftStick.setStickImages(R.drawable.rc_stick_bg_port, R.drawable.rc_stick_handler_port_normal);
		rightStick.setStickImages(R.drawable.rc_stick_bg_port, R.drawable.rc_stick_handler_port_normal);
		return v;
	}

	/**
	 * A null stick, as before onCreateView has run, reads as the centre (0, 0), so the getters
	 * return the centred value instead of failing.
	 */
	private PointF position(JoyStickView stick) {
		if (stick == null) {
			stickPoint.set(0, 0);
		} else {
			stick.getStickPosition(stickPoint);
		}
		return stickPoint;
	}

	@Override
	public float getThrottle() {
		// Mode 0 takes throttle from the right stick's y; any other mode takes it from the left
		// stick's y.
		return moderateAxisValue(position(joystickMode == 0 ? rightStick : leftStick).y);
	}

	@Override
	public float getYaw() {
		return mirror3DAxisYaw(position(leftStick).x);
	}

	@Override
	public float getPitch() {
		return mirror3DAxisPitch(position(joystickMode == 0 ? leftStick : rightStick).y);
	}

	@Override
	public float getRoll() {
		return mirror3DAxisRoll(position(rightStick).x);
	}
}
