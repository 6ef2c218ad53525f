/*
 * Turns one on-screen joystick plus phone tilt into the four flight axes for a single-hand motion
 * control mode. The accelerometer listener is registered in onAttach and removed in onDetach. Each
 * reading is scaled, clamped and negated, then kept in ten-slot histories per axis; it drives an
 * axis only while the stick is held and after a reading has moved more than the threshold away
 * from the history's average. Otherwise the axis is zero. The getters then combine that tilt state
 * with the stick position: stick y gives throttle, stick x gives yaw, and tilt gives pitch and
 * roll.
 */
package com.melnovio.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnovio.aeeduo.R;
import com.melnovio.widget.JoyStickView;
import com.dalrorio.remote.BaseControlFragment;

public class SingleHandMotionFragment extends BaseControlFragment implements JoyStickView.JoyStickListener {
	private static String TAG = "SingleHandMotionRC";

	/**
	 * Shared between the sensor callback, which writes it, and getPitch, which reads it, hence
	 * volatile; holds the X tilt normalized to -1..1, or 0 while no movement is flagged.
	 */
	private volatile float rollValue;

	private volatile float pitchValue;

	private volatile int lastAvgX = 999;
	private volatile int lastAvgY = 999;
	/**
	 * Ten-slot ring buffers of recent scaled readings; a 0 entry counts as an empty slot, so an
	 * average exists only once all ten slots hold non-zero values.
	 */
	private int historyY[] = {0,0,0,0,0,0,0,0,0,0};
	private int historyX[] = {0,0,0,0,0,0,0,0,0,0};
	private int indexY = 0;
	private int indexX = 0;
	/**
	 * Set to 1 when a reading departs from the average by more than the threshold; it is not
	 * cleared by later small departures, only by an incomplete history or by releasing the stick.
	 */
	private int moveFlagY = 0;
	private int moveFlagX = 0;
	/**
	 * Compared against scaled readings, so 30 means 0.30 in the sensor's own units.
	 */
	private final int threshold = 30;
	

	private JoyStickView joyStickView;
	private PointF stickPoint = new PointF();

	private SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Scales to hundredths, clamps to plus or minus 840 and then negates, since the
			// if/else maps v to -v: 2.5 becomes 250, then -250; 9.81 becomes 981, is clamped to
			// 840, then becomes -840.
			int tmpX = clamp((int) (event.values[0]*100));
			if (tmpX < 0) {
				tmpX = Math.abs(tmpX);
			}else{
				tmpX = -tmpX;
			}
			// Tilt only counts while the stick is held and the reading departs from the recent average
			if(joyStickView != null && joyStickView.isTouched()){
				// Wraps the index before the write, so slots 0 to 9 are filled in turn and the
				// oldest reading is overwritten.
				if(indexX > 9){indexX = 0;}
				historyX[indexX] = tmpX;
				indexX++;
				// The current reading is already in the history when averaged; for example, with
				// an average of 100 and a reading of 140, the difference of 40 exceeds 30 and sets
				// the flag.
				if(updateAverageX()){
					if(Math.abs(lastAvgX-tmpX)>threshold){
						moveFlagX = 1;
					}
				}else{
					moveFlagX = 0;
				}
			}
			else{
				// Clearing the history on release means a new hold must gather ten non-zero
				// readings before X movement can be flagged again; indexX keeps its position.
				for(int i=0; i<historyX.length; i++){
					historyX[i] = 0;
				}
				lastAvgX = 0;
				moveFlagX = 0;
			}
			
			// With no flag, normalize(0) gives 0; otherwise a reading of -250 gives -250/840,
			// about -0.298.
			if(moveFlagX == 0)
			{
				rollValue = normalize(moveFlagX);
			}
			else
			{
				rollValue = normalize(tmpX);
			}

			// The Y axis repeats the X pipeline on values[1] and writes pitchValue.
			int tmpY = clamp((int) (event.values[1]*100));
			if (tmpY < 0) {
				tmpY = Math.abs(tmpY);
			}else{
				tmpY = -tmpY;
			}
			if(joyStickView != null && joyStickView.isTouched()){
				if(indexY > 9){indexY = 0;}
				historyY[indexY] = tmpY;
				indexY++;
				if(updateAverageY()){
					if(Math.abs(lastAvgY-tmpY)>threshold){
						moveFlagY = 1;
					}
				}else{
					moveFlagY = 0;
					Log.v("test", "20200817-------iDiff(1)="+moveFlagY);
				}
			}
			else{
				// Unlike the X branch, this also rewinds indexY, so the next hold fills from slot
				// 0.
				lastAvgY = 0;
				indexY = 0;
				for(int i=0; i<historyY.length; i++){
					historyY[i] = 0;
				}
				moveFlagY = 0;
			}
			if(moveFlagY == 0)
			{
				pitchValue = normalize(moveFlagY);
			}
			else
			{
				pitchValue = normalize(tmpY);
			}
		}

		private float normalize(int value) {
			return value / (float) maxValue;
		}

		// Serves as both the clamp bound and the divisor, so normalized tilt always falls within
		// -1..1.
		private int maxValue=840;
		private int clamp(int value){
			if(value< -maxValue){return -maxValue;}
			if(value > maxValue){return maxValue;}
			return value;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

	};

	


	private void initViews(View v) {
		joyStickView = (JoyStickView) v.findViewById(R.id.joyStickView);
		joyStickView.setStickEnabled(true);
		joyStickView.setSize(0.55f);

		joyStickView.setMovable(true);
		joyStickView.setStickImages(R.drawable.rc_stick_bg_port,
				R.drawable.rc_stick_handler_port_normal);
		joyStickView.setJoyStickListener(this);
	}

	/**
	 * Sums from slot 0 until it meets a zero. Only when all ten slots are non-zero does it store
	 * the truncated mean in lastAvgY and return true; otherwise lastAvgY keeps its old value and
	 * the result is false.
	 */
	private boolean updateAverageY(){
		boolean b=false;
		int idx=0;
		int total=0;
		boolean enable=true;
		for(;idx<historyY.length;){
			if(historyY[idx] == 0){
				enable = false;
				break;
			}else{
				total+=historyY[idx];
				idx++;
			}
		}
		if(enable){
			int avg = total/(idx);
			lastAvgY = avg;
			b = true;
		}

		return b;
	}
	/**
	 * Mirrors updateAverageY for the X history and lastAvgX.
	 */
	private boolean updateAverageX(){
		boolean b=false;
		int idx=0;
		int total=0;
		boolean enable=true;
		for(;idx<historyX.length;){
			if(historyX[idx] == 0){
				enable = false;
				break;
			}else{
				total+=historyX[idx];
				idx++;
			}
		}
		if(enable){
			int avg = total/(idx);
			lastAvgX = avg;
			b = true;
		}
		return b;
	}

	@Override
	public float getThrottle() {
		if (joyStickView != null) {
			joyStickView.getStickPosition(stickPoint);
			return moderateAxisValue(stickPoint.y);
		}
		return 0.0f;
	}

	@Override
	public void onStickPressed(JoyStickView view) {
		if (view.equals(joyStickView)) {
			joyStickView.setStickImages(R.drawable.rc_stick_bg_port,
					R.drawable.rc_stick_handler_port_pressed);
		}
	}

	@Override
	public float getPitch() {
		if (joyStickView != null && joyStickView.isTouched()) {
			return mirror3DAxisPitch(rollValue);
		}
		return 0.0f;
	}

	@Override
	public void onStickReleased(JoyStickView view) {
		if (view.equals(joyStickView)) {
			joyStickView.setStickImages(R.drawable.rc_stick_bg_port,
					R.drawable.rc_stick_handler_port_normal);
		}
	}

	@Override
	public float getRoll() {
		if (joyStickView != null && joyStickView.isTouched()) {
			return mirror3DAxisRoll(pitchValue);
		}
		return 0.0f;
	}

	@Override
	public void onDoubleTap(JoyStickView view) {
		// The broadcast is skipped when the fragment is detached, since there is no activity to
		// send it.
		if (getActivity() != null) {
			getActivity()
					.sendBroadcast(new Intent("com.dalrorio.broadcast.double_tap"));
		}
	}

	@Override
	public float getYaw() {
		if (joyStickView != null) {
			joyStickView.getStickPosition(stickPoint);
			return mirror3DAxisYaw(stickPoint.x);
		}
		return 0.0f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		sensorManager = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		if (sensor != null) {
			sensorManager.registerListener(sensorListener, sensor,
					SensorManager.SENSOR_DELAY_UI);
		}
 		if (!getResources().getBoolean(R.bool.drone_face_switch)) {
			faceDirection = -1;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_singlehand_motion_rc,
				container, false);
		initViews(v);
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Unregisters only when onAttach found a sensor, matching the registration there.
		if (sensor != null) {
			sensorManager.unregisterListener(sensorListener, sensor);
		}

	}

	private SensorManager sensorManager;
	private Sensor sensor;

}
