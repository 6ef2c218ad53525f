package com.melnovio.control;

/**
 * The motion mode of the dual-hand screen: the single-hand motion control, a stick for throttle
 * and yaw and the phone's tilt for pitch and roll while the stick is held.
 */
public class SensorControlFragment extends SingleHandMotionFragment {
}
