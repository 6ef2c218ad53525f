package com.dalrorio.network;

/**
 * Temperature at the start and the end of a calibration (MSG_TEMPERTURE_CALIB).
 */
public class TempertureCalibStatus {
    public final float tempStart;
    public final float tempEnd;

    public TempertureCalibStatus(float tempStart, float tempEnd) {
        this.tempStart = tempStart;
        this.tempEnd = tempEnd;
    }
}
