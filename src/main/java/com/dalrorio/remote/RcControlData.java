package com.dalrorio.remote;

/**
 * The stick values of one pass of the control loop, kept for the flight log.
 */
public class RcControlData {
	public float throttle;
	public float aileron;
	public float elevator;
	public float yaw;

	public void update(float throttle, float yaw, float pitch, float roll) {
		this.throttle = throttle;
		this.yaw = yaw;
		this.elevator = pitch;
		this.aileron = roll;
	}
}
