/*
 * Keeps the throttle, yaw, roll and pitch stick values that the getters expose, with helpers that
 * turn a raw axis value into a scaled one. speedScale, mode and faceDirection are loaded from
 * AppSettings in onAttach or loadSettings, and zeroed in onDetach. After detach, every helper
 * returns 0.
 */
package com.dalrorio.remote;

import android.app.Activity;

import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;

public abstract class BaseControlFragment extends android.support.v4.app.Fragment {
	
	protected float speedScale;
	protected int mode;
	protected int faceDirection;
	
	protected float throttle=0, yaw=0, roll=0, pitch=0;
	
	/**
	 * Values within (-0.2, 0.2) become 0, values beyond 0.95 or -0.95
	 * become 1 or -1, the result is scaled by the speed setting.
	 * 
	 * @param originalAixsValue
	 * @return moderated value
	 */
	protected float moderateAxisValue(float originalAixsValue){
		// With speedScale 0.6: 0.1 gives 0, 0.5 gives 0.3, and 0.97 gives 0.6. Exactly 0.2 is
		// outside the open dead zone and passes through as 0.2 times the scale.
		float moderatedAxisValue = 1;
		if(originalAixsValue > -0.2 && originalAixsValue < 0.2){
			moderatedAxisValue = 0;
		}else if(originalAixsValue > 0.95){
			moderatedAxisValue = 1;
		} else if (originalAixsValue < -0.95) {
			moderatedAxisValue = -1;
		}else{
			moderatedAxisValue = originalAixsValue;
		}
		return moderatedAxisValue*speedScale;
	}
	
	/**
	 * Repeats the onAttach loading. getResources needs the fragment to be attached.
	 */
	public void loadSettings(Activity activity){
		AppSettings appSettings = AppSettings.getInstance(activity);
		speedScale = appSettings.getSpeedScale();
		mode = appSettings.getMode();
		if(getResources().getBoolean(R.bool.drone_face_switch))
		{
			faceDirection = appSettings.getDroneFace() == 0 ? 1 : -1 ; 
		}
	}
	/**getter */
	public float getThrottle() {
		return throttle;
	}
	/**getter */
	public float getPitch() {
		return pitch;
	}
	/**getter */
	public float getRoll() {
		return roll;
	}	
	/**getter */
	public float getYaw() {
		return yaw;
	}
	
	/**
	 * Same mapping as moderateAxisValue, times faceDirection. A drone face of 0 keeps the sign and
	 * any other value flips it. If drone_face_switch is false, faceDirection keeps its default 0,
	 * so this returns 0.
	 */
	protected float mirror3DAxisPitch(float originalAixsValue){
		float processedAxisValue = 1;
		if(originalAixsValue > -0.2 && originalAixsValue < 0.2){
			processedAxisValue = 0;
		}else if(originalAixsValue > 0.95){
			processedAxisValue = 1;
		} else if (originalAixsValue < -0.95) {
			processedAxisValue = -1;
		}else{
			processedAxisValue = originalAixsValue;
		}
		return processedAxisValue*speedScale*faceDirection;
	}
	
	protected float mirror3DAxisRoll(float originalAixsValue){
		float processedAxisValue = 1;
		if(originalAixsValue > -0.2 && originalAixsValue < 0.2){
			processedAxisValue = 0;
		}else if(originalAixsValue > 0.95){
			processedAxisValue = 1;
		} else if (originalAixsValue < -0.95) {
			processedAxisValue = -1;
		}else{
			processedAxisValue = originalAixsValue;
		}
		return processedAxisValue*speedScale*faceDirection;
	}
	
	protected float mirror3DAxisYaw(float originalAixsValue){
		float processedAxisValue = 1;
		if(originalAixsValue > -0.2 && originalAixsValue < 0.2){
			processedAxisValue = 0;
		}else if(originalAixsValue > 0.95){
			processedAxisValue = 1;
		} else if (originalAixsValue < -0.95) {
			processedAxisValue = -1;
		}else{
			processedAxisValue = originalAixsValue;
		}
		return processedAxisValue*speedScale*faceDirection;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		AppSettings appSettings = AppSettings.getInstance(activity);
		speedScale = appSettings.getSpeedScale();
		mode = appSettings.getMode();
		if(getResources().getBoolean(R.bool.drone_face_switch))
		{
			faceDirection = appSettings.getDroneFace() == 0 ? 1 : -1 ; 
		}
	}
	@Override
	public void onDetach() {
		super.onDetach();
		speedScale = 0;
		mode = 0;
		faceDirection=0;
	}
}
